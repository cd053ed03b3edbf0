package com.welvavo.welvavo4android.catalogue

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.LoginActivity
import com.welvavo.welvavo4android.activity.MainActivity
import com.welvavo.welvavo4android.catalogue.Catalogue.idleUntil
import com.welvavo.welvavo4android.catalogue.Catalogue.latestDialog
import com.welvavo.welvavo4android.catalogue.Catalogue.started
import com.welvavo.welvavo4android.catalogue.Catalogue.row
import com.welvavo.welvavo4android.catalogue.Catalogue.texts
import com.welvavo.welvavo4android.dialog.DialogReceivedShared
import com.welvavo.welvavo4android.host.HostTestRunner
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.storage.MyDownloadManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

@RunWith(HostTestRunner::class)
class HomeTest {
    private val screens = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun setUp() = Catalogue.reset()

    @After
    fun tearDown() = screens.forEach { it.pause().stop().destroy() }

    private fun home(main: ActivityController<MainActivity>): View {
        screens.add(main)
        idleUntil("home") { main.get().supportFragmentManager.findFragmentByTag("1")?.view != null }
        return main.get().supportFragmentManager.findFragmentByTag("1")!!.requireView()
    }


    @Test
    fun homeListsTheInstalledGamesWithNewsAndNoticesAndFollowsInstalls() {
        Catalogue.install("com.example.racer", 12)
        Catalogue.install("com.example.starsea", 201)
        Catalogue.install("com.other.app", 1)
        val home = home(Robolectric.buildActivity(MainActivity::class.java).setup())
        val list = home.findViewById<RecyclerView>(R.id.listview)
        idleUntil("games") { list.adapter!!.itemCount == 2 }
        assertEquals(listOf(101, 102), MyDownloadManager.installed.map { it.id })
        // news (type 4) as menus, the notice (type 5) in the notice bar
        idleUntil("news") { list.row(0).texts().containsAll(listOf("赛车攻略", "极速赛车周末双倍积分")) }

        Catalogue.install("com.example.legend", 310, broadcast = true)
        idleUntil("installed game") { list.adapter!!.itemCount == 3 }

        // the lottery banner, inside its dates, needs sign-in
        idleUntil("banner") { home.findViewById<View>(R.id.image).visibility == View.VISIBLE }
        started()
        home.findViewById<View>(R.id.image).performClick()
        assertEquals(LoginActivity::class.java.name, started()!!.component!!.className)
    }

    @Test
    fun signingInShowsTheSharedRewardOnce() {
        val home = home(Catalogue.signIn())
        idleUntil("reward") { (latestDialog() as? DialogReceivedShared)?.isShowing == true }
        val reward = latestDialog()!!
        assertEquals("24小时", reward.findViewById<TextView>(R.id.tv_time).text)
        reward.findViewById<View>(R.id.tv_confirm).performClick()
        assertFalse(reward.isShowing)
        assertTrue(User.rreceivedShared)

        idleUntil("banner") { home.findViewById<View>(R.id.image).visibility == View.VISIBLE }
        started()
        home.findViewById<View>(R.id.image).performClick()
        val lottery = started()!!
        assertEquals("游戏抽奖", lottery.getStringExtra("title"))
        assertEquals("1", lottery.getStringExtra("type"))

        // once only: the next sign-in does not ask, though the server would hand it out again
        server.Server.reset()
        Catalogue.logIn()
        val end = System.currentTimeMillis() + 1500
        idleUntil { System.currentTimeMillis() > end }
        assertFalse(server.Store.users.first { it.id == 1002 }.aff_rewarded)
        assertFalse(latestDialog() is DialogReceivedShared && latestDialog()!!.isShowing)
    }
}
