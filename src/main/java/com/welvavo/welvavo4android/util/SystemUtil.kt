/*
 * Reads the Android OS release version string and device brand from android.os.Build.
 */
package com.welvavo.welvavo4android.util

import android.os.Build

class SystemUtil {
    companion object {
        fun getSystemVersion(): String {
            return Build.VERSION.RELEASE
        }

        fun getSystemBrand(): String {
            return Build.BRAND
        }
    }
}
