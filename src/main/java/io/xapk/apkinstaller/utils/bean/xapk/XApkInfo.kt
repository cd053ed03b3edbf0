package io.xapk.apkinstaller.utils.bean.xapk

/**
 * XAPK 文件（APK 与 OBB 数据包的压缩包），label 为应用名
 */
class XApkInfo(var path: String, var label: String)
