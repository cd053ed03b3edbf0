package com.welvavo.welvavo4android.util

import android.content.Context
import android.net.ConnectivityManager

class NetUtils(private val context: Context) {

    /**
     * 当前是否有可用网络
     */
    val NETWORK_ENABLE: Boolean
        get() {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return connectivityManager.activeNetworkInfo?.isConnected == true
        }
}
