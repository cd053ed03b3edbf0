// Stand-in for Umeng's Huawei push channel registrar: the vendor push service is not here, so it registers nothing.
package org.android.agoo.huawei

import android.app.Application

object HuaWeiRegister {
    fun register(application: Application) {}
}
