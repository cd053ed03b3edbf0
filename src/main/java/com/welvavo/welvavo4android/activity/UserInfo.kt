/*
 * Row data for UserInfoAdapter; only title and url are read there.
 */
package com.welvavo.welvavo4android.activity

internal class UserInfo {
    lateinit var title: String
    var value: String? = null
    var url: String? = null
    var activityClass: Class<*>? = null
}
