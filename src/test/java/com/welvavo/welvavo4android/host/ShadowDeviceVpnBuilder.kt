package com.welvavo.welvavo4android.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.util.ReflectionHelpers
import java.net.InetAddress

/**
 * VpnService.Builder as on a device, where the tun device is the system's: numeric addresses are parsed with the
 * JDK (Android's parser is not on the JVM), apps are checked with the package manager, and establish() answers null
 * while the app has no VPN consent (VpnService.prepare gives an Intent), else a pipe stands for the tun device.
 * The last established builder stays readable for tests. Registered in robolectric.properties.
 */
@Implements(VpnService.Builder::class)
class ShadowDeviceVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()

    private val service get() = ReflectionHelpers.getField<VpnService>(builder, "this$0")

    fun <T> config(field: String): T? = ReflectionHelpers.getField(ReflectionHelpers.getField<Any>(builder, "mConfig"), field)

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        addresses += prefix(address, prefixLength)
        return builder
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        routes += prefix(address, prefixLength)
        return builder
    }

    @Implementation
    fun verifyApp(packageName: String) {
        service.packageManager.getApplicationInfo(packageName, 0)
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (VpnService.prepare(service) != null) return null
        last = this
        val (tun, other) = ParcelFileDescriptor.createPipe()
        other.close()
        return tun
    }

    private fun prefix(address: String, prefixLength: Int): String {
        require(address.matches(Regex("[0-9a-fA-F:.]+"))) { "Bad address" }
        val parsed = InetAddress.getByName(address)
        require(prefixLength in 0..parsed.address.size * 8) { "Bad prefixLength" }
        return "${parsed.hostAddress}/$prefixLength"
    }

    companion object {
        @JvmStatic
        var last: ShadowDeviceVpnBuilder? = null

        @Resetter
        @JvmStatic
        fun reset() {
            last = null
        }
    }
}
