package com.welvavo.welvavo4android.model

/**
 * 充值数据的数据类
 */
data class RechargeBean (
    var gameId: Int = 0,
    var logo: String? = null,
    var displayName: String? = null,
    var externalLink: String? = null,
    var url: String? = null
)
