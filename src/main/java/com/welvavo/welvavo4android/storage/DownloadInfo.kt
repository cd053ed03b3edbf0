package com.welvavo.welvavo4android.storage

/**
 * 系统下载记录（DownloadManager 的一行）
 */
data class DownloadInfo(
    var id: Long = 0,
    var uri: String? = null,
    var localFilename: String? = null,
    var status: Int = 0,
    var totalSize: Long = 0,
    var bytesSoFar: Long = 0,
    var reason: Int = 0,
    var title: String? = null,
    var description: String? = null,
    var mediaProviderUri: String? = null,
    var mediaType: String? = null,
    var lastModifiedTimestamp: Long = 0
) {
    /**
     * 下载进度（0-100），总大小未知（-1）时为 0
     */
    val downloadPercent: Int
        get() = if (totalSize > 0) (bytesSoFar * 100 / totalSize).toInt() else 0
}
