/*
 * Drives the game detail screen against the test server. Each test builds GameInfoActivity for a
 * game id, runs the main looper until the cdl_content cover is hidden, then taps views and checks
 * the toasts and the intents they start. Catalogue.reset runs before each test, so the server,
 * preferences and installed list start from nothing, and every screen a test opens is kept so
 * tearDown can close it. started() drains the recorded launches, so each check on it sees only
 * launches made since the previous call.
 */
package com.welvavo.welvavo4android.catalogue

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.DownloadActivity
import com.welvavo.welvavo4android.activity.GameInfoActivity
import com.welvavo.welvavo4android.activity.LoginActivity
import com.welvavo.welvavo4android.activity.SpeederActivity2
import com.welvavo.welvavo4android.catalogue.Catalogue.clickText
import com.welvavo.welvavo4android.catalogue.Catalogue.idleUntil
import com.welvavo.welvavo4android.catalogue.Catalogue.latestDialog
import com.welvavo.welvavo4android.catalogue.Catalogue.started
import com.welvavo.welvavo4android.catalogue.Catalogue.texts
import com.welvavo.welvavo4android.host.HostTestRunner
import com.welvavo.welvavo4android.model.OnlineGame
import com.youth.banner.Banner
import org.jaaksi.pickerview.dialog.DefaultPickerDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(HostTestRunner::class)
class GameInfoTest {
    /**
     * Every controller a test opens, main screens from signIn and detail screens alike, so
     * tearDown can take each through pause, stop and destroy. A test that opens the same game
     * twice adds two entries.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    @Before
    fun setUp() = Catalogue.reset()

    @After
    fun tearDown() = screens.forEach { it.pause().stop().destroy() }

    /**
     * Keeps the main screen that Catalogue.signIn leaves open, so it is closed with the others.
     */
    private fun signIn() = screens.add(Catalogue.signIn())

    private fun detail(gameId: String): GameInfoActivity {
        // The game id goes in as the game_id string extra, the same extra a catalogue cover tap is
        // checked to carry in LibraryTest.
        val screen = Robolectric.buildActivity(GameInfoActivity::class.java, Intent().putExtra("game_id", gameId)).setup()
        screens.add(screen)
        // A hidden cover only marks the end of loading, not success: with every detail request
        // failing, the page still reaches this state.
        idleUntil("detail $gameId") { screen.get().findViewById<View>(R.id.cdl_content).visibility == View.GONE }
        // The loading dialog must already be closed when the cover hides, so no test goes on
        // tapping a screen that is still loading.
        assertFalse(screen.get().loadingDialog.isShowing)
        return screen.get()
    }

    private fun GameInfoActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun detailShowsTheGameWithNewsLinksAndNotice() {
        val info = detail("102")
        assertEquals("星海远征", info.text(R.id.tv_name))
        assertEquals(1, info.findViewById<Banner<*, *>>(R.id.banner).realCount)
        assertEquals(4, info.findViewById<RecyclerView>(R.id.recycler_recent_news).adapter!!.itemCount)
        assertTrue("星海攻略站" in info.findViewById<View>(R.id.ll_menus_list).texts())
        assertEquals("星海远征限时免费加速", info.text(R.id.tv_notice))
        assertEquals("关注", info.text(R.id.tv_subscribe))
        info.findViewById<View>(R.id.tv_notice).performClick()
        assertEquals("https://static.app.example/h5/help.html#free", started()!!.getStringExtra("url"))

        // not installed here
        info.findViewById<View>(R.id.tv_download_text).performClick()
        assertEquals("本机没有安装此游戏", ShadowToast.getTextOfLatestToast())
        // share needs sign-in
        info.findViewById<View>(R.id.cardview_share).performClick()
        assertEquals(LoginActivity::class.java.name, started()!!.component!!.className)
    }

    @Test
    fun followNeedsSignInAndToggles() {
        // a game without news, links or notice: the page still uncovers
        val info = detail("105")
        info.findViewById<View>(R.id.cardview).performClick()
        assertEquals("未登录或登录已失效请重新登录", ShadowToast.getTextOfLatestToast())
        assertEquals(LoginActivity::class.java.name, started()!!.component!!.className)

        signIn()
        info.findViewById<View>(R.id.cardview).performClick()
        // The label changes only after the server answers, so the test waits rather than reading
        // it at once.
        idleUntil("followed") { info.text(R.id.tv_subscribe) == "已关注" }
        assertEquals("已关注", detail("105").text(R.id.tv_subscribe))
        info.findViewById<View>(R.id.cardview).performClick()
        idleUntil("unfollowed") { info.text(R.id.tv_subscribe) == "关注" }
        assertEquals("关注", detail("105").text(R.id.tv_subscribe))
    }

    @Test
    fun aRegionIsChosenOncePerGameAndKept() {
        Catalogue.install("com.example.racer", 12)
        Catalogue.install("com.example.starsea", 201)
        signIn()
        val info = detail("101")
        assertEquals("加速", info.text(R.id.tv_download_text))
        info.findViewById<View>(R.id.linear_top).performClick()
        // The tap shows a dialog instead of starting a screen. latestDialog is the last dialog
        // Robolectric recorded.
        val picker = latestDialog() as DefaultPickerDialog
        assertEquals("选择区服", picker.titleView.text)
        picker.window!!.decorView.clickText("确定")
        val speeder = started()!!
        assertEquals(SpeederActivity2::class.java.name, speeder.component!!.className)
        assertEquals("国服", (speeder.getSerializableExtra("onlineGame") as OnlineGame).selectRegion)
        assertEquals("国服", info.text(R.id.tv_download_text))

        // kept: the next visit starts at once
        val again = detail("101")
        assertEquals("国服", again.text(R.id.tv_download_text))
        again.findViewById<View>(R.id.linear_top).performClick()
        assertEquals(SpeederActivity2::class.java.name, started()!!.component!!.className)
        // The latest dialog is still the first picker, now closed, so the second visit showed no
        // new picker.
        assertFalse(latestDialog()!!.isShowing)
        // per game: the other game still asks
        detail("102").findViewById<View>(R.id.linear_top).performClick()
        // Game 102's tap shows a fresh picker and starts nothing, so the kept region belongs to
        // game 101 only.
        assertTrue(latestDialog() is DefaultPickerDialog && latestDialog()!!.isShowing)
        assertNull(started())
    }

    @Test
    fun theMainButtonFollowsTheInstalledVersion() {
        Catalogue.install("com.example.legend", 310)
        Catalogue.install("com.example.starsea", 200)
        signIn()
        detail("103").findViewById<View>(R.id.rl_download).performClick()
        val speeder = started()!!
        assertEquals(SpeederActivity2::class.java.name, speeder.component!!.className)
        assertEquals(103, (speeder.getSerializableExtra("onlineGame") as OnlineGame).id)

        // an update is forced: no acceleration, the download screen's update tab for this game
        val forced = detail("102")
        forced.findViewById<View>(R.id.rl_download).performClick()
        // Null: with the forced update, the tap on rl_download starts nothing.
        assertNull(started())
        forced.findViewById<View>(R.id.tv_download_text).performClick()
        val update = started()!!
        assertEquals(DownloadActivity::class.java.name, update.component!!.className)
        // The game to update is named by its package in appId, with forUpdate set.
        assertEquals("com.example.starsea", update.getStringExtra("appId"))
        assertTrue(update.getBooleanExtra("forUpdate", false))
    }

    @Test
    fun withoutTheServerThePageStillUncovers() {
        signIn()
        // Set before the screen opens, so its very first requests already fail.
        for (path in listOf("admin/game/getgamedetail", "admin/gamenews/getnewslist", "api/notice/list")) server.Server.failing[path] = 0
        val info = detail("102")
        assertEquals("连接服务器异常...", ShadowToast.getTextOfLatestToast())
        // no game to follow: the tap does nothing
        info.findViewById<View>(R.id.cardview).performClick()
        // Counted on the server side, so zero shows the tap made no request at all, not merely
        // that no answer came.
        assertEquals(0, Catalogue.requests("admin/subscribegame/subscribe"))
    }

    @Test
    fun aGameInstalledWhileItsPageIsOpenStartsFromItsLabel() {
        signIn()
        val info = detail("103")
        Catalogue.install("com.example.legend", 310, broadcast = true)
        idleUntil("installed") { info.text(R.id.tv_download_text) == "加速" }
        // a finger on the label: the touch goes through linear_top to the label, or to linear_top if the label takes none
        val top = info.findViewById<View>(R.id.linear_top)
        val label = info.findViewById<View>(R.id.tv_download_text)
        assertTrue(label.width > 0)
        // Left and top are in the label's parent's coordinates. The event below goes to linear_top
        // at that point.
        val (x, y) = label.left + label.width / 2f to label.top + label.height / 2f
        // Drains earlier launches so the check below sees only the touch's launch.
        started()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A real down and up pair rather than performClick, so the touch goes through view
            // dispatch and any touch handling on the way.
            top.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))
        }
        // The always-true condition idles the looper once, so a click posted after ACTION_UP runs
        // before the launch is read.
        idleUntil { true }
        assertEquals(SpeederActivity2::class.java.name, started()?.component?.className)
    }
}
