// Stand-in for Umeng crash reporting (UMCrash): a remote service, not here. Custom logs only go to the local log.
package com.umeng.umcrash

import android.util.Log

object UMCrash {
    fun generateCustomLog(message: String?, type: String) {
        Log.e(type, message ?: "")
    }
}
