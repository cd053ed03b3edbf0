package com.welvavo.welvavo4android.util

import android.app.ActivityManager
import android.content.Context

class ManagerUtils {
    companion object {
        /**
         * 服务是否在运行
         *
         * @param service_Name 全类名
         */
        fun isServiceRunning(context: Context, service_Name: String): Boolean {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // A service matches only by its fully qualified class name. The package is not
            // compared.
            val serviceList = activityManager.getRunningServices(Integer.MAX_VALUE)
            val iterator = serviceList.iterator()
            while (iterator.hasNext()) {
                val runningServiceInfo = iterator.next()
                if (service_Name == runningServiceInfo.service.className) {
                    return true
                }
            }
            return false
        }

        /**
         * 该进程是否在运行（目前不做检测，始终返回false）
         *
         * @param proessName 全局名
         */
        fun isProessRunning(context: Context, proessName: String): Boolean {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            return false
        }

        /**
         * 服务进程是否在运行
         */
        fun isServiceAndProessRunning(context: Context): Boolean {
            // isProessRunning always returns false, so this result is always false.
            return (isServiceRunning(context, "com.welvavo.welvavo4android.service.SimpleVpnService")
                    && isProessRunning(context, "com.welvavo.welvavo4android:bg"))
        }
    }
}
