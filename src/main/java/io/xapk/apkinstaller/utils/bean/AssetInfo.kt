package io.xapk.apkinstaller.utils.bean

import io.xapk.apkinstaller.utils.bean.apk.ApkInfo
import io.xapk.apkinstaller.utils.bean.xapk.XApkInfo

/**
 * 安装包解析结果，按文件类型只有其中一项
 */
class AssetInfo(
    val xApkInfo: XApkInfo? = null,
    val apksInfo: ApksInfo? = null,
    val apkInfo: ApkInfo? = null
)
