// Stand-in for Umeng's vivo push channel registrar: the vendor push service is not here, so it registers nothing.
package org.android.agoo.vivo

import android.content.Context

object VivoRegister {
    fun register(context: Context) {}
}
