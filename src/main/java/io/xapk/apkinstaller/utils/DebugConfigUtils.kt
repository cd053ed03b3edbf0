/*
 * Offers a single init hook that takes the Application and has an empty body.
 */
package io.xapk.apkinstaller.utils

import android.app.Application

object DebugConfigUtils {

    fun init(application: Application) {
    }
}
