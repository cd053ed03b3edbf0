/*
 * Robolectric tests for the share flow. The first test follows the "我要分享" entry in "我的" to the web
 * share page. It finishes the page's loading so the share button shows, then opens the share
 * screen and checks the user's share link and the toast shown when WeChat is missing. The second
 * test signs in three times and checks that the received-share reward dialog appears once and that
 * the server store extends the expiry only once. Each test starts from Steps.reset, so store and
 * preferences are fresh; waitFor and startedFrom run the main looper between steps.
 */
package com.welvavo.welvavo4android.web

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.LoginActivity
import com.welvavo.welvavo4android.activity.MainActivity
import com.welvavo.welvavo4android.activity.ShareActivity
import com.welvavo.welvavo4android.activity.WebViewActivity
import com.welvavo.welvavo4android.dialog.DialogReceivedShared
import com.welvavo.welvavo4android.host.HostTestRunner
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.web.Steps.app
import com.welvavo.welvavo4android.web.Steps.profileEntry
import com.welvavo.welvavo4android.web.Steps.signIn
import com.welvavo.welvavo4android.web.Steps.startedFrom
import com.welvavo.welvavo4android.web.Steps.waitFor
import kotlinx.android.synthetic.main.activity_webview.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(HostTestRunner::class)
class ShareTest {
    @Before
    fun reset() = Steps.reset()

    /**
     * Collects every dialog Robolectric recorded as shown during this test that is a
     * DialogReceivedShared; the size of this list is how many times the reward was offered.
     */
    private fun rewardDialogs() = ShadowDialog.getShownDialogs().filterIsInstance<DialogReceivedShared>()

    /**
     * Reads user 1001's expiry straight from the test server's store, so the checks see what the
     * server granted, not what the app displays.
     */
    private fun expiry() = server.Store.users.first { it.id == 1001 }.expiration_time_4_mobile

    @Test
    fun shareFromProfileOpensTheSharePageThenSendsTheUsersLinkToWeChat() {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val entry = profileEntry(main.get(), "我要分享")
        val sharePage = startedFrom { entry.performClick() }
        main.destroy()
        assertEquals(WebViewActivity::class.java.name, sharePage.component!!.className)

        val page = Robolectric.buildActivity(WebViewActivity::class.java, sharePage).setup().get()
        var web: View = page.rl_webview
        // The WebView sits somewhere below rl_webview; following first children down reaches it,
        // and the cast fails if a non-group without a WebView is met.
        while (web !is WebView) web = (web as ViewGroup).getChildAt(0)
        assertEquals("https://static.app.example/h5/activities/index.html#/share", shadowOf(web).lastLoadedUrl)
        assertEquals(View.GONE, page.tv_share.visibility)
        // Reporting 100 percent progress to the chrome client is what turns tv_share from GONE to
        // VISIBLE.
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        assertEquals(View.VISIBLE, page.tv_share.visibility)

        val toShare = startedFrom { page.tv_share.performClick() }
        val share = Robolectric.buildActivity(ShareActivity::class.java, toShare).setup().get()
        // The link text starts empty and is filled in later; takeIf turns empty into null so that
        // waitFor keeps polling.
        val link = waitFor { share.findViewById<TextView>(R.id.tv_share_url).text.toString().takeIf { it.isNotEmpty() } }
        assertEquals("https://static.app.example/h5/activities/index.html#/share?aff=A1001", link)
        share.findViewById<View>(R.id.tv_share_wechat).performClick()
        assertEquals("您还未安装微信客户端！", ShadowToast.getTextOfLatestToast())
        // Without WeChat the share screen only shows the toast and stays open.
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
        // One day of gift shows as this expiry in the store.
        assertEquals("2036-01-01 23:59:59", expiry())
        dialog.findViewById<View>(R.id.tv_confirm).performClick()
        assertTrue(!dialog.isShowing)
        login.destroy()

        // signed in again: the app asks no more; signed out and in: the server has nothing more to give
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup()
        LoginActivity.mobileLogin(app, "13800000001", "abc12345")
        // isFinishing is a Boolean, so takeIf maps false to null and waitFor polls until the
        // screen finishes.
        waitFor { again.get().isFinishing.takeIf { it } }
        again.destroy()
        // Clearing the saved user makes the next sign-in a fresh one, so the server is asked again
        // and must grant nothing more.
        User.clearLoginUser()
        val signedOut = Robolectric.buildActivity(LoginActivity::class.java).setup()
        LoginActivity.mobileLogin(app, "13800000001", "abc12345")
        waitFor { User.receivedShared.takeIf { it } }
        signedOut.destroy()
        // Runs anything still queued on the main thread, so a second reward dialog would be shown
        // before the count.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, rewardDialogs().size)
        assertEquals("2036-01-01 23:59:59", expiry())
        main.destroy()
    }
}
