// Stand-in for Umeng share's platform names (the WeChat ones the app shares to).
package com.umeng.socialize.bean

enum class SHARE_MEDIA { WEIXIN, WEIXIN_CIRCLE }
