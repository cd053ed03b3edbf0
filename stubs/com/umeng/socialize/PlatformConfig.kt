// Stand-in for Umeng share's platform keys: keeps the WeChat app id for ShareAction.
package com.umeng.socialize

object PlatformConfig {
    var weixinId: String? = null
        private set

    fun setWeixin(appId: String, appSecret: String) {
        weixinId = appId
    }

    // Images go to WeChat as bytes, so no file provider is needed
    fun setWXFileProvider(authority: String) {}
}
