package io.xapk.apkinstaller.utils.asset

/**
 * 导出 XAPK 的进度阶段
 */
enum class XApkOutputStatus {
    CreateTempDir, CopyApk, CopyObb, Zip
}
