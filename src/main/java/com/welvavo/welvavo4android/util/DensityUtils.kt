package com.welvavo.welvavo4android.util

import android.content.Context

object DensityUtils {

    fun dp2px(context: Context, dpVal: Int): Int {
        return (dpVal * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
