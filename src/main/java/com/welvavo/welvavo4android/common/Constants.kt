package com.welvavo.welvavo4android.common

import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.welvavo.welvavo4android.MyApplication

object Constants {
    /**
     * The app's default preferences, the same store the Settings screen shows.
     */
    val sp: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(MyApplication.context)
    }

    var isInitData = false

    /**
     * 白名单用户名
     */
    val whiteList = arrayOf<String>()
}
