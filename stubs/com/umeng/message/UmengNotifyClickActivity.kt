// Stand-in for Umeng push's notification-click activity: no pushes arrive here, so onMessage is only a hook.
package com.umeng.message

import android.app.Activity
import android.content.Intent

open class UmengNotifyClickActivity : Activity() {
    open fun onMessage(intent: Intent?) {}
}
