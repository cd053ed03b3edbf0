package com.welvavo.welvavo4android.util

/**
 * 下载失败状态码
 */
object DownloadFailed {
    /**
     * 根据状态码获取结果信息
     */
    fun statusResultMessage(status: Int): String {
        // Any code not listed here, such as 1003, gives "未知异常".
        var result = "未知异常"
        when (status) {
            //文件错误
            1001 -> result = "文件错误"
            //未处理的code
            1002 -> result = "未处理的HttpCode"
            //数据数据错误
            1004 -> result = "处理数据错误"
            //太多重定向
            1005 -> result = "太多重定向"
            //存储空间不足
            1006 -> result = "存储空间不足"
            //未找到指定的外部存储设备。
            1007 -> result = "未找到外部存储设备"
            //暂时性错误,无法恢复下载
            1008 -> result = "暂时性错误,无法恢复下载"
            //文件已经存在
            1009 -> result = "文件已存在"
        }

        return result
    }
}
