// Stand-in for Umeng's OPPO push channel registrar: the vendor push service is not here, so it registers nothing.
package org.android.agoo.oppo

import android.content.Context

object OppoRegister {
    fun register(context: Context, appId: String, appKey: String) {}
}
