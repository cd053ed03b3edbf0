/*
 * Sets up the WeChat SDK. It first calls WXUtil.wxInit, then registers the WeChat app ID and
 * secret and the FileProvider authority with the share platform's PlatformConfig, in that order.
 */
package com.welvavo.welvavo4android.util

import android.content.Context

import com.welvavo.welvavo4android.threeparty.WXUtil
import com.umeng.socialize.PlatformConfig

/**
 * @desc :微信SDK初始化
 */
object WXHelper {
    fun initWXSDK(context:Context){
        WXUtil.wxInit(context)
        //初始化微信授权
        // 第二个参数：WXAppSecret
        PlatformConfig.setWeixin(
            "YOUR_WX_APP_ID",
            "YOUR_WX_APP_SECRET"
        )
        //分享时要用
        PlatformConfig.setWXFileProvider("com.welvavo.welvavo4android.fileProvider")
    }
}
