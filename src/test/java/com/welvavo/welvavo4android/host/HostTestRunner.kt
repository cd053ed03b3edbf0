package com.welvavo.welvavo4android.host

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric as the phone, with the app's server: the stand-in server (stubs/server, package `server`)
 * is started once per JVM and shared by every test class (the sandbox does not load its own copy), and
 * Retrofit delivers enqueue callbacks on the main looper as on a device (ShadowRetrofitPlatform).
 * Use: @RunWith(HostTestRunner::class); the host names resolve through the settings in surefire's argLine.
 */
class HostTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        server.Server.start()
    }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("server.")
            .addInstrumentedClass(ShadowRetrofitPlatform.PLATFORM)
            .build()

    override fun getExtraShadows(method: FrameworkMethod): Array<Class<*>> =
        arrayOf(*super.getExtraShadows(method), ShadowRetrofitPlatform::class.java)
}
