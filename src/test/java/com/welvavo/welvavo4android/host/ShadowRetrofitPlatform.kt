package com.welvavo.welvavo4android.host

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Retrofit picks its platform once, from java.vm.name ("Dalvik" on a device). Under Robolectric this
 * makes it pick its Android platform, as on a device: enqueue callbacks are posted to the main looper.
 */
@Implements(className = ShadowRetrofitPlatform.PLATFORM, isInAndroidSdk = false)
class ShadowRetrofitPlatform {
    companion object {
        const val PLATFORM = "retrofit2.Platform"

        @JvmStatic
        @Implementation
        fun findPlatform(): Any {
            val android = Class.forName("$PLATFORM\$Android", true, ShadowRetrofitPlatform::class.java.classLoader)
            return android.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        }
    }
}
