// Stand-in for Umeng's Xiaomi push channel registrar: the vendor push service is not here, so it registers nothing.
package org.android.agoo.xiaomi

import android.content.Context

object MiPushRegistar {
    fun register(context: Context, appId: String, appKey: String) {}
}
