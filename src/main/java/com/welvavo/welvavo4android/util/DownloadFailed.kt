/*
 * Maps a DownloadManager failure reason code to a Chinese message for display. Only the listed
 * ERROR_ constants get their own text. Any other code, including HTTP status codes that
 * DownloadManager can report as a reason, keeps the unknown-error default.
 */
package com.welvavo.welvavo4android.util

import android.app.DownloadManager

/**
 * 下载失败状态码
 */
object DownloadFailed {
    /**
     * 根据状态码获取结果信息
     */
    fun statusResultMessage(reason: Int): String {
        var result = "未知异常"
        when (reason) {
            //文件错误
            DownloadManager.ERROR_FILE_ERROR -> result = "文件错误"
            //未处理的code
            DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> result = "未处理的HttpCode"
            //数据数据错误
            DownloadManager.ERROR_HTTP_DATA_ERROR -> result = "处理数据错误"
            //太多重定向
            DownloadManager.ERROR_TOO_MANY_REDIRECTS -> result = "太多重定向"
            //存储空间不足
            DownloadManager.ERROR_INSUFFICIENT_SPACE -> result = "存储空间不足"
            //未找到指定的外部存储设备。
            DownloadManager.ERROR_DEVICE_NOT_FOUND -> result = "未找到外部存储设备"
            //暂时性错误,无法恢复下载
            DownloadManager.ERROR_CANNOT_RESUME -> result = "暂时性错误,无法恢复下载"
            //文件已经存在
            DownloadManager.ERROR_FILE_ALREADY_EXISTS -> result = "文件已存在"
        }

        return result
    }
}
