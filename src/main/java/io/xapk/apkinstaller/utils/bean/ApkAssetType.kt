/*
 * Pairs each package kind with the file-name suffix it is recognised by, including the leading
 * dot.
 */
package io.xapk.apkinstaller.utils.bean

enum class ApkAssetType(val suffix: String) {
    Apk(".apk"),
    XAPK(".xapk"),
    Apks(".apks")
}
