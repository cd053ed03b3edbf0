/*
 * Callback interface that receives the current DownloadInfo each time a download's state changes.
 */
package com.welvavo.welvavo4android.storage

interface DownloadListener {
    fun downloadInfoChanged(downloadInfo: DownloadInfo)
}
