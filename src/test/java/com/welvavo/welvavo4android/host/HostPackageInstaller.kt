package com.welvavo.welvavo4android.host

import android.app.Application
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * The system package installer as on a device, for an app without install rights: an ACTION_VIEW of an APK opens
 * the installer's screen; a committed session (ShadowHostInstallerSession keeps the APKs written to it) answers
 * STATUS_PENDING_USER_ACTION with the installer's confirm intent. accept(intent) is the user tapping "install" on
 * that screen: the package of the (base) APK is installed in the PackageManager, a session's status receiver
 * hears STATUS_SUCCESS, and PACKAGE_ADDED is broadcast.
 */
object HostPackageInstaller {
    const val CONFIRM_INSTALL = "android.content.pm.action.CONFIRM_INSTALL"
    internal val sessions = ConcurrentHashMap<Int, Pair<Map<String, ByteArray>, IntentSender>>()

    /** Installs what [intent], as the app started it, shows; returns the package name. */
    fun accept(intent: Intent): String {
        val app = RuntimeEnvironment.getApplication()
        return when (intent.action) {
            Intent.ACTION_VIEW -> {
                check(intent.type == "application/vnd.android.package-archive") { "not an APK: $intent" }
                install(app, app.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })
            }
            CONFIRM_INSTALL -> {
                val (apks, receiver) = sessions.remove(intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1))
                    ?: error("no such session: $intent")
                val base = apks.filterKeys { !it.startsWith("split") }.values.single()
                install(app, base).also {
                    send(receiver, PackageInstaller.STATUS_SUCCESS, Intent().putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, it))
                }
            }
            else -> error("not an install: $intent")
        }
    }

    internal fun send(receiver: IntentSender, status: Int, extras: Intent) {
        receiver.sendIntent(RuntimeEnvironment.getApplication(), 0, extras.putExtra(PackageInstaller.EXTRA_STATUS, status), null, null, null)
    }

    private fun install(app: Application, apk: ByteArray): String {
        val file = File.createTempFile("install", ".apk", app.cacheDir).apply { writeBytes(apk) }
        val info = app.packageManager.getPackageArchiveInfo(file.path, 0) ?: error("not an APK")
        file.delete()
        val replacing = runCatching { app.packageManager.getPackageInfo(info.packageName, 0) }.isSuccess
        shadowOf(app.packageManager).installPackage(info)
        app.sendBroadcast(
            Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", info.packageName, null))
                .putExtra(Intent.EXTRA_REPLACING, replacing)
        )
        return info.packageName
    }
}

/** A session of the host's package installer (HostPackageInstaller). Registered in robolectric.properties. */
@Implements(PackageInstaller.Session::class)
class ShadowHostInstallerSession : ShadowPackageInstaller.ShadowSession() {
    private val apks = LinkedHashMap<String, ByteArrayOutputStream>()

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream =
        ByteArrayOutputStream().also { apks[name] = it }

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        val id = ShadowPackageInstaller.ShadowSession::class.java.getDeclaredField("sessionId")
            .apply { isAccessible = true }.getInt(this)
        HostPackageInstaller.sessions[id] = apks.mapValues { it.value.toByteArray() } to statusReceiver
        HostPackageInstaller.send(
            statusReceiver, PackageInstaller.STATUS_PENDING_USER_ACTION,
            Intent().putExtra(Intent.EXTRA_INTENT, Intent(HostPackageInstaller.CONFIRM_INSTALL).putExtra(PackageInstaller.EXTRA_SESSION_ID, id))
        )
    }
}
