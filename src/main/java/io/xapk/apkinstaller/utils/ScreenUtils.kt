package io.xapk.apkinstaller.utils

import android.content.Context

object ScreenUtils {

    fun dip2px(context: Context, dpValue: Float): Int {
        return (dpValue * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
