package com.welvavo.welvavo4android.fragment

/**
 * One entry of the "我的" menu. iconResId wins over iconUrl; activityClass wins over url.
 */
class ProfileMenu(
    val iconResId: Int?,
    val iconUrl: String?,
    val title: String,
    val content: String?,
    val activityClass: Class<*>?,
    val url: String?
)
