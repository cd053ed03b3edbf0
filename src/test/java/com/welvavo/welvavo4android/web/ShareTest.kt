package com.welvavo.welvavo4android.web

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.LoginActivity
import com.welvavo.welvavo4android.activity.MainActivity
import com.welvavo.welvavo4android.activity.ShareActivity
import com.welvavo.welvavo4android.activity.WebViewActivity
import com.welvavo.welvavo4android.common.Constants
import com.welvavo.welvavo4android.dialog.DialogReceivedShared
import com.welvavo.welvavo4android.host.HostTestRunner
import com.welvavo.welvavo4android.model.User
import kotlinx.android.synthetic.main.activity_webview.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(HostTestRunner::class)
class ShareTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        server.Server.reset()
        Constants.sp.edit().clear().commit()
    }

    private fun <T> waitFor(value: () -> T?): T {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            value()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun startedFrom(click: () -> Unit): Intent {
        shadowOf(app).clearNextStartedActivities()
        click()
        return shadowOf(app).nextStartedActivity
    }

    private fun rewardDialogs() = ShadowDialog.getShownDialogs().filterIsInstance<DialogReceivedShared>()

    private fun expiry() = server.Store.users.first { it.id == 1001 }.expiration_time_4_mobile

    @Test
    fun shareFromProfileOpensTheSharePageThenSendsTheUsersLinkToWeChat() {
        LoginActivity.mobileLogin(app, "13800000001", "abc12345")
        waitFor { User.getLoginToken() }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { User.getLoginUser() }
        main.get().switchToTab(2)
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        val m = main.get().findViewById<RecyclerView>(R.id.rv_profile_menu)
        println("[j-msgweb] menu=$m frags=${main.get().supportFragmentManager.fragments} count=${m?.adapter?.itemCount} children=${m?.childCount} size=${m?.width}x${m?.height} shown=${m?.isShown} titles=${(0 until (m?.childCount ?: 0)).map { (m!!.getChildAt(it).findViewById<TextView>(R.id.tv_title)).text }}")
        val entry = waitFor {
            val menu = main.get().findViewById<RecyclerView>(R.id.rv_profile_menu) ?: return@waitFor null
            (0 until 10).mapNotNull { menu.findViewHolderForAdapterPosition(it)?.itemView }
                .firstOrNull { it.findViewById<TextView>(R.id.tv_title).text == "我要分享" }
        }
        val sharePage = startedFrom { entry.performClick() }
        main.destroy()
        assertEquals(WebViewActivity::class.java.name, sharePage.component!!.className)

        val page = Robolectric.buildActivity(WebViewActivity::class.java, sharePage).setup().get()
        var web: View = page.rl_webview
        while (web !is WebView) web = (web as ViewGroup).getChildAt(0)
        assertEquals("https://static.app.example/h5/activities/index.html#/share", shadowOf(web).lastLoadedUrl)
        assertEquals(View.GONE, page.tv_share.visibility)
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        assertEquals(View.VISIBLE, page.tv_share.visibility)

        val toShare = startedFrom { page.tv_share.performClick() }
        val share = Robolectric.buildActivity(ShareActivity::class.java, toShare).setup().get()
        val link = waitFor { share.findViewById<TextView>(R.id.tv_share_url).text.toString().takeIf { it.isNotEmpty() } }
        assertEquals("https://static.app.example/h5/activities/index.html#/share?aff=A1001", link)
        share.findViewById<View>(R.id.tv_share_wechat).performClick()
        assertEquals("您还未安装微信客户端！", ShadowToast.getTextOfLatestToast())
        assertTrue(!share.isFinishing)
    }

    @Test
    fun receivedShareRewardIsShownOnceAndItsTimeAddedOnce() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        LoginActivity.mobileLogin(app, "13800000001", "abc12345")
        // 13800000002 was invited by this user: one day of gift
        val dialog = waitFor { rewardDialogs().firstOrNull() }
        assertEquals("24小时", dialog.findViewById<TextView>(R.id.tv_time).text)
        assertEquals("2036-01-01 23:59:59", expiry())
        dialog.findViewById<View>(R.id.tv_confirm).performClick()
        assertTrue(!dialog.isShowing)
        login.destroy()

        // signed in again: the app asks no more; signed out and in: the server has nothing more to give
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup()
        LoginActivity.mobileLogin(app, "13800000001", "abc12345")
        waitFor { again.get().isFinishing.takeIf { it } }
        again.destroy()
        User.clearLoginUser()
        val signedOut = Robolectric.buildActivity(LoginActivity::class.java).setup()
        LoginActivity.mobileLogin(app, "13800000001", "abc12345")
        waitFor { User.rreceivedShared.takeIf { it } }
        signedOut.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, rewardDialogs().size)
        assertEquals("2036-01-01 23:59:59", expiry())
        main.destroy()
    }
}
