/*
 * Mutable record of one package file, holding its name, path, size, modification time and an
 * optional list of the APK names inside it.
 */
package io.xapk.apkinstaller.utils.bean

import java.util.ArrayList

class ApksInfo(
    var fileName: String,
    var lastModified: Long,
    var filePath: String,
    var fileSize: Long,
    var apkNameArrays: ArrayList<String>?
) {
    /**
     * Starts with empty strings, zero values and a null list.
     */
    constructor() : this("", 0L, "", 0L, null)
    constructor(
        fileName: String,
        filePath: String
    ) : this(fileName, 0L, filePath, 0L, null)
}
