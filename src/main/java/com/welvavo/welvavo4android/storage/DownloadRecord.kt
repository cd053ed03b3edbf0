package com.welvavo.welvavo4android.storage

import com.welvavo.welvavo4android.model.OnlineGame

/**
 * 下载记录实体类
 */
class DownloadRecord(
    val downloadId: Long,
    /**
     *游戏在线信息
     */
    val onlineGame: OnlineGame
)
