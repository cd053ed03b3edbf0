/*
 * Checks the home tab of the main screen. The tab lists the installed packages the server matches
 * to games, and keeps that list in step with package broadcasts, the VPN broadcasts and its own
 * view coming and going. Tests install packages before or after building MainActivity, wait on the
 * adapter count and read rows laid out by Catalogue.row. Failing api/game/listByPackages on the
 * server shows how the tab copes with a failed reload.
 */
package com.welvavo.welvavo4android.catalogue

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.recyclerview.widget.RecyclerView
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.LoginActivity
import com.welvavo.welvavo4android.activity.MainActivity
import com.welvavo.welvavo4android.catalogue.Catalogue.homeTab
import com.welvavo.welvavo4android.catalogue.Catalogue.idleUntil
import com.welvavo.welvavo4android.catalogue.Catalogue.started
import com.welvavo.welvavo4android.catalogue.Catalogue.row
import com.welvavo.welvavo4android.catalogue.Catalogue.texts
import com.welvavo.welvavo4android.host.HostTestRunner
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.storage.MyDownloadManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(HostTestRunner::class)
class HomeTest {
    /**
     * The one main screen a test opens. It is null if the test fails before building it, hence the
     * null checks in tearDown.
     */
    private var main: ActivityController<MainActivity>? = null

    @Before
    fun setUp() = Catalogue.reset()

    @After
    fun tearDown() {
        main?.pause()?.stop()?.destroy()
    }

    @Test
    fun homeListsTheInstalledGamesWithNewsAndNoticesAndFollowsInstalls() {
        Catalogue.install("com.example.racer", 12)
        Catalogue.install("com.example.starsea", 201)
        Catalogue.install("com.other.app", 1)
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val home = main!!.get().homeTab().requireView()
        val list = home.findViewById<RecyclerView>(R.id.listview)
        idleUntil("games") { list.adapter!!.itemCount == 2 }
        // The app's installed store holds the matched games, and their ids show which packages
        // matched.
        assertEquals(listOf(101, 102), MyDownloadManager.installed.map { it.id })
        // news (type 4) as menus, the notice (type 5) in the notice bar
        idleUntil("news") { list.row(0).texts().containsAll(listOf("赛车攻略", "极速赛车周末双倍积分")) }

        Catalogue.install("com.example.legend", 310, broadcast = true)
        idleUntil("installed game") { list.adapter!!.itemCount == 3 }

        // the lottery banner, inside its dates, needs sign-in
        idleUntil("banner") { home.findViewById<View>(R.id.image).visibility == View.VISIBLE }
        // Drains earlier launches so the next started() is the banner tap's.
        started()
        home.findViewById<View>(R.id.image).performClick()
        assertEquals(LoginActivity::class.java.name, started()!!.component!!.className)
        // Only logIn is used, not signIn, because the main screen already exists. That screen
        // fetches the user itself, which the wait on loginUser checks.
        Catalogue.logIn()
        idleUntil("user") { User.loginUser != null }
        home.findViewById<View>(R.id.image).performClick()
        val lottery = started()!!
        assertEquals("游戏抽奖", lottery.getStringExtra("title"))
        assertEquals("1", lottery.getStringExtra("type"))
    }

    @Test
    fun aRowRedrawnAfterItsGameIsRemovedDropsTheRegionButton() {
        Catalogue.install("com.example.racer", 12)
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val home = main!!.get().homeTab().requireView()
        val list = home.findViewById<RecyclerView>(R.id.listview)
        idleUntil("game") { list.adapter!!.itemCount == 1 }
        // two regions: the region picker on the button
        assertEquals(View.VISIBLE, list.row(0).findViewById<View>(R.id.vw_region).visibility)

        // removed while offline: the list keeps the row, drawn again when the acceleration stops
        server.Server.failing["api/game/listByPackages"] = 0
        // Removed from the package manager before the broadcast, so anything the app checks on the
        // broadcast already finds it gone.
        shadowOf(Catalogue.app.packageManager).deletePackage("com.example.racer")
        Catalogue.app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", "com.example.racer", null)))
        // Two requests, the first load and the reload the removal set off. Once the spinner is
        // off, the failed answer has been handled.
        idleUntil("reload failed") { Catalogue.requests("api/game/listByPackages") >= 2 && !home.findViewById<SwipeRefreshLayout>(R.id.srl_listview).isRefreshing }
        Catalogue.app.sendBroadcast(Intent(Catalogue.app.packageName + ".vpn_stopped"))
        // The always-true condition just idles the looper once, so the broadcast's work runs
        // before the row is read.
        idleUntil { true }
        val row = list.row(0)
        assertEquals(View.GONE, row.findViewById<View>(R.id.vw_region).visibility)
        // Index 2 of compoundDrawablesRelative is the end drawable.
        assertNull(row.findViewById<TextView>(R.id.btn_speeder).compoundDrawablesRelative[2])
    }

    @Test
    fun homeFollowsInstallsAndTheVpnWhileItsViewIsGone() {
        Catalogue.install("com.example.racer", 12)
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val fragments = main!!.get().supportFragmentManager
        val home = main!!.get().homeTab()
        idleUntil("games") { home.requireView().findViewById<RecyclerView>(R.id.listview).adapter!!.itemCount == 1 }
        // commitNow detaches at once, so the view is gone before the install below.
        fragments.beginTransaction().detach(home).commitNow()
        // an install answered first by a dropped connection, then by the list
        server.Server.failing["api/game/listByPackages"] = 0
        Catalogue.install("com.example.starsea", 201, broadcast = true)
        // lastRequestFailed is the fragment's own flag, readable without a view.
        idleUntil("failed answer") { home.lastRequestFailed }
        server.Server.failing.remove("api/game/listByPackages")
        // The same broadcast again, now that the path answers, makes the tab ask once more.
        Catalogue.app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", "com.example.starsea", null)))
        idleUntil("answer") { !home.lastRequestFailed }
        Catalogue.app.sendBroadcast(Intent("${Catalogue.app.packageName}.vpn_started"))
        idleUntil { true }
        fragments.beginTransaction().attach(home).commitNow()
        val list = home.requireView().findViewById<RecyclerView>(R.id.listview)
        idleUntil("games again") { list.adapter!!.itemCount == 2 }
    }
}
