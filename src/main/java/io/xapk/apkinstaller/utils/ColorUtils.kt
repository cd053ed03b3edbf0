/*
 * Resolves a theme attribute to a color int using the Context's theme.
 */
package io.xapk.apkinstaller.utils

import android.content.Context

object ColorUtils {

    fun getThemeColor(mContext: Context, attrRes: Int): Int {
        val typedArray = mContext.theme.obtainStyledAttributes(intArrayOf(attrRes))
        // Yields 0 when the attribute is missing or not a color.
        val themeColor = typedArray.getColor(0, 0)
        typedArray.recycle()
        return themeColor
    }

}
