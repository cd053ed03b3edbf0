package com.welvavo.welvavo4android.web

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.LoginActivity
import com.welvavo.welvavo4android.activity.MainActivity
import com.welvavo.welvavo4android.common.Constants
import com.welvavo.welvavo4android.fragment.ProfileAdapter
import com.welvavo.welvavo4android.model.User
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What the message and web tests do alike: a fresh server and store, signing in, waiting for answers, the "我的" menu. */
object Steps {
    val app get() = RuntimeEnvironment.getApplication()

    fun reset() {
        server.Server.reset()
        // Constants.sp is bound once per JVM, but each test has its own application and data folder: bind it to this one
        val sp = Constants::class.java.getDeclaredField("sp\$delegate").apply { isAccessible = true }.get(null)
        sp.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(sp, PreferenceManager.getDefaultSharedPreferences(app))
        Constants.sp.edit().clear().commit()
        Constants.isInitData = false
    }

    fun signIn() {
        LoginActivity.mobileLogin(app, "13800000001", "abc12345")
        waitFor { User.getLoginToken() }
    }

    fun <T> waitFor(value: () -> T?): T {
        repeat(750) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            value()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    fun startedFrom(click: () -> Unit): Intent {
        shadowOf(app).clearNextStartedActivities()
        click()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity
    }

    /** Opens "我的" and scrolls its menu to the entry. */
    fun profileEntry(main: MainActivity, title: String): View {
        waitFor { User.getLoginUser() }
        main.switchToTab(2)
        val menu = waitFor { main.findViewById<RecyclerView>(R.id.rv_profile_menu)?.takeIf { it.adapter != null } }
        val index = (menu.adapter as ProfileAdapter).profileMenus.indexOfFirst { it.title == title }
        menu.scrollToPosition(index)
        return waitFor { menu.findViewHolderForAdapterPosition(index)?.itemView }
    }
}
