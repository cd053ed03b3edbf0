package com.welvavo.welvavo4android.catalogue

import android.Manifest
import android.app.Dialog
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvavo.welvavo4android.activity.LoginActivity
import com.welvavo.welvavo4android.activity.MainActivity
import com.welvavo.welvavo4android.common.Constants
import com.welvavo.welvavo4android.fragment.GameLibraryFragment
import com.welvavo.welvavo4android.fragment.HomeFragment
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.storage.MyDownloadManager
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The catalogue tests' common steps: a fresh server and app state, waiting for answers, rows and taps. */
object Catalogue {
    val app get() = RuntimeEnvironment.getApplication()

    fun reset() {
        server.Server.reset()
        Constants.sp.edit().clear().commit()
        MyDownloadManager.refreshInstalled(emptyList())
    }

    /** Installs a game's package (a launchable app that uses the network), and tells the app as the system would. */
    fun install(pkg: String, versionCode: Int, broadcast: Boolean = false) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            this.versionCode = versionCode
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
            requestedPermissions = arrayOf(Manifest.permission.INTERNET)
        })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        if (broadcast) app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", pkg, null)))
    }

    /** Signs in as the user does: the login screen over the main screen, which then fetches the user. */
    fun signIn(): ActivityController<MainActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        logIn()
        idleUntil("user") { User.loginUser != null }
        return main
    }

    fun logIn() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        LoginActivity.mobileLogin(login.get(), "13800000001", "abc12345")
        idleUntil("signed in") { login.get().isFinishing }
        login.pause().stop().destroy()
    }

    /** The main screen's 游戏 tab, once its view is made. */
    fun MainActivity.libraryTab(): GameLibraryFragment {
        switchToTab(0)
        idleUntil("library") { supportFragmentManager.findFragmentByTag("0")?.view != null }
        return supportFragmentManager.findFragmentByTag("0") as GameLibraryFragment
    }

    /** The main screen's 加速 tab (the one it opens on), once its view is made. */
    fun MainActivity.homeTab(): HomeFragment {
        idleUntil("home") { supportFragmentManager.findFragmentByTag("1")?.view != null }
        return supportFragmentManager.findFragmentByTag("1") as HomeFragment
    }

    /** Drops the first [count] rows of the server's catalogue list [name] (of the server's own Gson classes: by reflection). */
    fun dropServerRows(name: String, count: Int = Int.MAX_VALUE) {
        val catalogue = server.Store::class.java.getMethod("getCatalogue").invoke(server.Store)
        val rows = catalogue.javaClass.getMethod("getAsJsonArray", String::class.java).invoke(catalogue, name)
        val size = rows.javaClass.getMethod("size")
        repeat(minOf(count, size.invoke(rows) as Int)) { rows.javaClass.getMethod("remove", Int::class.java).invoke(rows, 0) }
    }

    /** How many requests the server has had for [path] (it adds them while it holds the store). */
    fun requests(path: String) = synchronized(server.Store) { server.Store.requests.count { it == path } }

    /** Runs the main looper until [done] holds (network answers arrive on it), for at most 20 s. */
    fun idleUntil(what: String = "state", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out waiting for $what (toast: ${ShadowToast.getTextOfLatestToast()})", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** The row at [position], laid out. */
    fun RecyclerView.row(position: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        layout(0, 0, measuredWidth, measuredHeight)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    fun View.clickText(text: String) {
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        assertTrue("no $text", find(this)!!.performClick())
    }

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    /** A view's listener or state that the library keeps to itself. */
    @Suppress("UNCHECKED_CAST")
    fun <T> Any.field(owner: Class<*>, name: String): T = owner.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    /** The last screen started since the last call (permission requests left out). */
    fun started(): Intent? {
        var last: Intent? = null
        while (true) last = (shadowOf(app).nextStartedActivity ?: return last).takeIf { it.component != null } ?: last
    }
}
