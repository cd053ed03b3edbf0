/*
 * Starts the Bugly SDK with the given context and allows Beta upgrade prompts to appear over
 * MainActivity.
 */
package com.welvavo.welvavo4android.util

import android.content.Context
import com.welvavo.welvavo4android.activity.MainActivity
import com.tencent.bugly.Bugly
import com.tencent.bugly.beta.Beta

object BuglyHelper {

    fun initBuglySDK(context: Context) {
        Bugly.init(context, "YOUR_BUGLY_APP_ID", false)
        Beta.canShowUpgradeActs.add(MainActivity::class.java)
    }
}
