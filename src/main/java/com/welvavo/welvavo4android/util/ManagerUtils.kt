/*
 * Checks whether a named service is running and combines that check with a process check into one
 * status query. isServiceRunning asks ActivityManager for running services and compares each
 * component's class name with the given fully qualified name. isServiceAndProcessRunning needs
 * both the VPN service check and the check for the :bg process name.
 */
package com.welvavo.welvavo4android.util

import android.app.ActivityManager
import android.content.Context

class ManagerUtils {
    companion object {
        /**
         * 服务是否在运行
         *
         * @param serviceName 全类名
         */
        fun isServiceRunning(context: Context, serviceName: String): Boolean {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // From API 26 on, this returns only the caller's own services; MAX_VALUE removes the
            // cap on list size.
            val serviceList = activityManager.getRunningServices(Integer.MAX_VALUE)
            val iterator = serviceList.iterator()
            while (iterator.hasNext()) {
                val runningServiceInfo = iterator.next()
                // Exact, case-sensitive match on the full class name; the first match returns
                // early, and an empty list gives false.
                if (serviceName == runningServiceInfo.service.className) {
                    return true
                }
            }
            return false
        }

        /**
         * 该进程是否在运行（目前不做检测，始终返回false）
         *
         * @param processName 全局名
         */
        fun isProcessRunning(context: Context, processName: String): Boolean {
            return false
        }

        /**
         * 服务进程是否在运行
         */
        fun isServiceAndProcessRunning(context: Context): Boolean {
            // isProcessRunning always returns false, so this result is always false.
            return (isServiceRunning(context, "com.welvavo.welvavo4android.service.SimpleVpnService")
                    && isProcessRunning(context, "com.welvavo.welvavo4android:bg"))
        }
    }
}
