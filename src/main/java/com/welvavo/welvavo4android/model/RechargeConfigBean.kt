package com.welvavo.welvavo4android.model

/**
 * 充值布局数据的数据类
 */
data class RechargeConfigBean (
    var notice: NoticeBean? = null,
    var recharge: List<RechargeBean>? = null
)
