// Stand-in for Umeng analytics (MobclickAgent): a remote analytics service, not here. Events only go to the local log.
package com.umeng.analytics

import android.content.Context
import android.util.Log

object MobclickAgent {
    private const val TAG = "MobclickAgent"

    enum class PageMode { AUTO, MANUAL }

    fun setPageCollectionMode(mode: PageMode) {}

    fun onEvent(context: Context?, eventId: String) {
        Log.d(TAG, eventId)
    }

    fun onEvent(context: Context?, eventId: String, map: Map<String, String?>) {
        Log.d(TAG, "$eventId $map")
    }

    fun onEventObject(context: Context?, eventId: String, map: Map<String, Any?>) {
        Log.d(TAG, "$eventId $map")
    }

    fun onPageStart(page: String) {}

    fun onPageEnd(page: String) {}

    fun onResume(context: Context?) {}

    fun onPause(context: Context?) {}

    fun onProfileSignIn(provider: String?, userId: String?) {}
}
