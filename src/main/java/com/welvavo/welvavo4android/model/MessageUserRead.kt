package com.welvavo.welvavo4android.model

/**
 * 已读消息，messageIds 为逗号分隔的消息 id
 */
data class MessageUserRead(var messageIds: String = "")
