/*
 * Starts the app through the host's launch helpers and checks what the splash screen does with the
 * channel settings the server returns. On an accepted channel, the settings and banner are stored,
 * the main screen opens with three tabs on the middle one, a background service starts, and login
 * opens because no user is stored. On a refused channel, the splash closes with the server's
 * message, stores nothing and starts no screen.
 */
package com.welvavo.welvavo4android.start

import android.os.Looper
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.LoginActivity
import com.welvavo.welvavo4android.common.Constants
import com.welvavo.welvavo4android.fragment.GameLibraryFragment
import com.welvavo.welvavo4android.fragment.HomeFragment
import com.welvavo.welvavo4android.fragment.ProfileFragment
import com.welvavo.welvavo4android.host.HostTestRunner
import com.welvavo.welvavo4android.host.Launch
import com.welvavo.welvavo4android.model.BannerModel
import com.welvavo.welvavo4android.model.Settings4Mobile
import com.welvavo.welvavo4android.service.LatenService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(HostTestRunner::class)
class LaunchTest {

    /**
     * Besides the server and preferences, resets `Constants.isInitData`, a static flag that would
     * otherwise stay set from an earlier launch in the same process.
     */
    @Before
    fun reset() {
        server.Server.reset()
        Constants.sp.edit().clear().commit()
        Constants.isInitData = false
    }

    @Test
    fun splashStoresTheChannelSettingsAndOpensMainWithThreeTabs() {
        val controller = Launch.main()
        val main = controller.get()
        assertEquals("https://static.app.example/h5/help.html", Settings4Mobile.getSettings4Mobile()!!.profile_help_url)

        val tabs = main.findViewById<TabLayout>(R.id.bottom_tab_layout)
        val titles = (0 until tabs.tabCount).map {
            tabs.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.tab_content_text).text.toString()
        }
        assertEquals(listOf("游戏", "加速", "我的"), titles)
        // The middle tab is selected on start, and each tab's fragment is tagged with its
        // position.
        assertEquals(1, tabs.selectedTabPosition)
        assertTrue(main.supportFragmentManager.findFragmentByTag("1") is HomeFragment)
        tabs.getTabAt(2)!!.select()
        tabs.getTabAt(0)!!.select()
        // Tab selections commit fragment transactions on the main looper, so it is drained before
        // the fragments are looked up.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.supportFragmentManager.findFragmentByTag("2") is ProfileFragment)
        assertTrue(main.supportFragmentManager.findFragmentByTag("0") is GameLibraryFragment)

        assertEquals("游戏抽奖", BannerModel.getBannerModel()!!.title)
        assertEquals(LatenService::class.java.name, shadowOf(main.application).nextStartedService.component!!.className)
        // the channel asks for a login and none is stored
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // The first back press does not finish the main screen; the second one does.
        main.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
        controller.pause().stop().destroy()
    }

    @Test
    fun aRefusedChannelClosesTheSplashWithTheServersMessage() {
        // An empty settings map makes the server refuse the channel.
        server.Store.settings = emptyMap()
        val splash = Launch.splash().get()
        assertEquals("v1.15.3(167)", splash.findViewById<TextView>(R.id.tv_app_version).text)
        assertTrue(splash.isFinishing)
        assertNull(shadowOf(splash).nextStartedActivity)
        // A refused channel stores no settings.
        assertNull(Settings4Mobile.getSettings4Mobile())
        assertEquals("android_default,未知渠道:android_default", ShadowToast.getTextOfLatestToast())
    }
}
