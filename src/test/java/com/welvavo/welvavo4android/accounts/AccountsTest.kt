/*
 * Runs the app's sign-in and account flows on the host JVM under Robolectric, against a local fake
 * server whose state each test resets. Tests open real activities, type into their fields, click
 * their views and then block in `until` while replies arrive on background threads and post back
 * to the main looper. The helpers build on each other: `page` finds the current login fragment's
 * view, `smsCode` reads the captcha and the SMS that the fake server stored, and `register`
 * combines them. Every controller opened through `main`, `open` or `next` goes into `controllers`,
 * so `close` can shut it afterwards. `server.Store` is only read while holding its lock, because
 * server calls run on other threads.
 */
package com.welvavo.welvavo4android.accounts

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.AffFromActivity
import com.welvavo.welvavo4android.activity.LoginActivity
import com.welvavo.welvavo4android.activity.MainActivity
import com.welvavo.welvavo4android.activity.MyActivity
import com.welvavo.welvavo4android.activity.UserOneClickLoginMessageEvent
import com.welvavo.welvavo4android.catalogue.Catalogue
import com.welvavo.welvavo4android.common.Constants
import com.welvavo.welvavo4android.host.HostTestRunner
import com.welvavo.welvavo4android.host.Launch
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.wxapi.WXEntryActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.SubscriberExceptionEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(HostTestRunner::class)
class AccountsTest {
    private val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun reset() {
        // Drops the users, captchas and SMS left by earlier tests, so each test starts from the
        // fake server's initial state.
        server.Server.reset()
        // `commit` writes synchronously, unlike `apply`, so a stored login from a previous test is
        // gone before the first activity reads the preferences.
        Constants.sp.edit().clear().commit()
        // Clears the flag that a previous test's launch may have left set.
        Constants.isInitData = false
        // a device has one; Robolectric leaves it unset
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
    }

    /**
     * `runCatching` lets one failing close leave the other controllers still to be closed.
     */
    @After
    fun close() = controllers.forEach { runCatching { it.close() } }

    /** Changes a setting of the server's channel (by reflection: the server's Gson is not the sandbox's). */
    private fun serverSetting(name: String, value: Any) {
        // Looks up the settings object of the channel keyed `android_default`. The `!!` makes the
        // test fail at once if the server has no such channel.
        val channel = (server.Store.settings as Map<*, *>)["android_default"]!!
        // Picks the `addProperty` overload. `true` resolves to `addProperty(String, Boolean)`,
        // while `1` is not a Boolean and resolves to the `Number` overload.
        val type = if (value is Boolean) Boolean::class.javaObjectType else Number::class.java
        channel.javaClass.getMethod("addProperty", String::class.java, type).invoke(channel, name, value)
    }

    /**
     * Fails the test at this point when `idleUntil` gives up before `done` returns true.
     */
    private fun until(done: () -> Boolean) = assertTrue(Launch.idleUntil(done))

    private fun main() = Launch.main().also { controllers += it }.get()

    /**
     * `setup()` takes the activity through create, start and resume, so its views exist once this
     * returns.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().also { controllers += it }.get()

    /** Opens the screen the activity has just started. */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        // Reads the intent the activity started and consumes it. The class name is checked before
        // the activity is built from that intent.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return open(type, intent)
    }

    private fun page(login: LoginActivity): View {
        // Runs pending main-looper work so the last fragment transaction has committed.
        // `requireView` then throws if the page has no view.
        shadowOf(Looper.getMainLooper()).idle()
        return login.supportFragmentManager.findFragmentById(R.id.fl_login_content)!!.requireView()
    }

    private fun type(view: View, id: Int, text: String) = view.findViewById<EditText>(id).setText(text)

    private fun click(view: View, id: Int) = view.findViewById<View>(id).performClick()

    private fun accept(page: View) {
        // Ticks the privacy checkbox. Every login or register click in these tests follows this
        // call, except the reset-password clicks.
        page.findViewById<CheckBox>(R.id.cb_accept_private).isChecked = true
    }

    /**
     * Returns null when no toast has been shown since the last `ShadowToast.reset`.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** Asks for an SMS code as a user does: the digits of the captcha image, then the code the SMS brings. */
    private fun smsCode(page: View, mobile: String): String {
        type(page, R.id.et_mobile, mobile)
        // Counts the captchas before the click, so the wait below sees the new captcha even when
        // earlier ones are still stored.
        val issued = synchronized(server.Store) { server.Store.captchas.size }
        click(page, R.id.tv_mobile_verify_code)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        until { synchronized(server.Store) { server.Store.captchas.size > issued } }
        // Takes the last value in the store's map as the captcha just issued.
        val captcha = synchronized(server.Store) { server.Store.captchas.values.last() }
        dialog.findViewById<EditText>(R.id.et_verify_captcha).setText(captcha)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The dialog only closes once the captcha has been accepted and the SMS request has been
        // answered.
        until { !dialog.isShowing }
        // Takes the first run of six digits in the SMS stored for this mobile. `getValue` throws
        // if no SMS was stored, and `!!` fails if the text has no six digits.
        return Regex("\\d{6}").find(synchronized(server.Store) { server.Store.sms.getValue(mobile) })!!.value
    }

    /**
     * Fills in the register page and submits it, but does not wait for the reply. Callers wait on
     * `isFinishing` themselves.
     */
    private fun register(mobile: String, password: String, inviter: String): LoginActivity {
        val login = open(LoginActivity::class.java)
        // Clicking through the decor view finds the tab anywhere in the activity's layout.
        click(login.window.decorView, R.id.tv_tab_register)
        val page = page(login)
        type(page, R.id.et_verify_code, smsCode(page, mobile))
        type(page, R.id.et_password, password)
        type(page, R.id.et_aff_code, inviter)
        accept(page)
        click(page, R.id.btn_mobile_register)
        return login
    }

    /**
     * Signs in without the UI, through the static `mobileLogin`, with the seeded account by
     * default. Returns once a token is stored.
     */
    private fun signIn(mobile: String = "13800000001", password: String = "abc12345") {
        LoginActivity.mobileLogin(RuntimeEnvironment.getApplication(), mobile, password)
        until { User.getLoginToken() != null }
    }

    private fun profile(main: MainActivity): View {
        // The profile tab is at index 2, and its fragment is added under the tag "2".
        main.findViewById<TabLayout>(R.id.bottom_tab_layout).getTabAt(2)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        return main.supportFragmentManager.findFragmentByTag("2")!!.requireView()
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** Taps menu row i of the "我的" tab and returns the intent it started. */
    private fun tapRow(main: MainActivity, profile: View, i: Int): Intent {
        val rows = profile.findViewById<RecyclerView>(R.id.rv_profile_menu)
        // Scrolling makes the RecyclerView bind a view holder for row i. The wait below covers the
        // layout pass that binding needs.
        rows.scrollToPosition(i)
        until { rows.findViewHolderForAdapterPosition(i) != null }
        // Clears earlier intents so the one returned is the one this tap started.
        shadowOf(main.application).clearNextStartedActivities()
        rows.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
        return shadowOf(main.application).nextStartedActivity
    }

    @Test
    fun passwordLoginSignsInAndTheProfileTabShowsTheUser() {
        // 1001's invitee has had its reward: the share lookup that sign-in starts beside getUserInfo adds no time,
        // so the expiry shown does not depend on which of the two the server answers first
        synchronized(server.Store) { server.Store.users.filter { it.aff_from == 1001 }.forEach { it.aff_rewarded = true } }
        // Launches with nothing stored, so the start-up flow opens LoginActivity.
        val main = main()
        // the channel's settings ask for a login at start when none is stored
        val login = next(main, LoginActivity::class.java)
        // Before sign-in, the profile tab shows the signed-out name.
        val profile = profile(main)
        assertEquals("未登录", text(profile, R.id.tv_user_name))
        click(login.window.decorView, R.id.tv_tab_password)
        val page = page(login)
        type(page, R.id.et_mobile, "13800000001")
        type(page, R.id.et_password, "abc12345")
        accept(page)
        click(page, R.id.btn_mobile_login)
        // Waits on both conditions, because the login screen closing and the profile refreshing
        // happen in separate steps.
        until { login.isFinishing && text(profile, R.id.tv_user_name) == "13800000001" }
        // Shows the expiry of the seeded account 13800000001.
        assertEquals("到期时间: 2035-12-31 23:59:59", text(profile, R.id.tv_user_expire))
        assertTrue(User.getLoginToken()!!.isNotEmpty())
    }

    @Test
    fun aWrongPasswordShowsTheServersMessageAndStaysSignedOut() {
        val login = open(LoginActivity::class.java)
        click(login.window.decorView, R.id.tv_tab_password)
        val page = page(login)
        type(page, R.id.et_mobile, "13800000001")
        // Differs from the stored "abc12345" by one trailing digit.
        type(page, R.id.et_password, "abc123456")
        accept(page)
        click(page, R.id.btn_mobile_login)
        until { toast() != null }
        assertEquals("登录失败:手机号或密码错误", toast())
        assertNull(User.getLoginToken())
        // A refused login leaves the login screen open.
        assertFalse(login.isFinishing)
    }

    @Test
    fun smsLoginWithTheCaptchaAndTheTextedCode() {
        val login = open(LoginActivity::class.java)
        // No tab is clicked here. The page shown first carries the SMS fields, and its submit
        // button is `btn_mobile_register`.
        val page = page(login)
        type(page, R.id.et_verify_code, smsCode(page, "13800000002"))
        accept(page)
        click(page, R.id.btn_mobile_register)
        until { login.isFinishing }
        assertTrue(User.getLoginToken()!!.isNotEmpty())
    }

    @Test
    fun verifyCodesAreCheckedAndGoodOnce() {
        val login = open(LoginActivity::class.java)
        val page = page(login)
        type(page, R.id.et_mobile, "13800000002")
        click(page, R.id.tv_mobile_verify_code)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Waits for a captcha to be issued, then types a wrong answer.
        until { synchronized(server.Store) { server.Store.captchas.isNotEmpty() } }
        dialog.findViewById<EditText>(R.id.et_verify_captcha).setText("x")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { toast() == "图形验证码错误" }
        // A wrong captcha keeps the dialog open for another try.
        assertTrue(dialog.isShowing)
        // Dismissing the dialog lets the next `smsCode` pick up the dialog it opens, through
        // `getLatestDialog`.
        dialog.dismiss()

        val code = smsCode(page, "13800000002")
        accept(page)
        // Toasts are reset before each attempt, so the wait in the loop only accepts a toast from
        // that attempt.
        ShadowToast.reset()
        // "000000" is refused and leaves the user signed out. The real code then signs in and
        // closes the login screen.
        for ((typed, signedIn) in listOf("000000" to false, code to true)) {
            type(page, R.id.et_verify_code, typed)
            click(page, R.id.btn_mobile_register)
            until { toast() != null && login.isFinishing == signedIn }
            assertEquals(signedIn, User.getLoginToken() != null)
            ShadowToast.reset()
        }

        // Signs out and tries the already-used code again on a fresh login screen. The server
        // refuses it.
        User.clearLoginUser()
        val again = page(open(LoginActivity::class.java))
        type(again, R.id.et_mobile, "13800000002")
        type(again, R.id.et_verify_code, code)
        accept(again)
        click(again, R.id.btn_mobile_register)
        until { toast() != null }
        assertEquals("验证码错误或已失效", toast())
        assertNull(User.getLoginToken())
    }

    @Test
    fun aHiddenCaptchaSendsTheSmsAtOnce() {
        // Sets `is_hide_captcha` to 1, which resolves to the Number overload. The splash runs
        // after the change, so the app starts with the new setting.
        serverSetting("is_hide_captcha", 1)
        Launch.splash()
        val page = page(open(LoginActivity::class.java))
        type(page, R.id.et_mobile, "13800000002")
        click(page, R.id.tv_mobile_verify_code)
        until { toast() == "验证码已发送" }
        // No captcha dialog is shown at all, yet the SMS is sent.
        assertNull(ShadowDialog.getLatestDialog())
    }

    /** What the event bus reports of subscribers that threw (it catches and logs their exceptions). */
    class Thrown {
        /**
         * Holds the simple class names of subscribers that threw, in the order the bus reported
         * them.
         */
        val by = mutableListOf<String>()

        @Subscribe
        fun on(event: SubscriberExceptionEvent) {
            by += event.causingSubscriber.javaClass.simpleName
        }
    }

    @Test
    fun aOneClickLoginSkipsThePagesOnTheBackStackAndSignsInOnTheOneBackFromIt() {
        val login = open(LoginActivity::class.java)
        val code = smsCode(page(login), "13800000002")
        val fm = login.supportFragmentManager
        for (p in listOf(LoginActivity.PAGE_PASSWORD, LoginActivity.PAGE_REGISTER, LoginActivity.PAGE_FORGET, LoginActivity.PAGE_SMS)) {
            login.switchToPage(p)
            page(login)
            // another page over it: the page stays, its view goes
            fm.beginTransaction().replace(R.id.fl_login_content, Fragment()).addToBackStack(null).commit()
            shadowOf(Looper.getMainLooper()).idle()
        }
        val thrown = Thrown().also { EventBus.getDefault().register(it) }
        // Unregisters in `finally`, so `Thrown` stays off the default bus even if `post` fails.
        try {
            EventBus.getDefault().post(UserOneClickLoginMessageEvent("13800000002", code))
        } finally {
            EventBus.getDefault().unregister(thrown)
        }
        assertEquals(emptyList<String>(), thrown.by)

        // Pops the last transaction, which brings the SMS page back with a new view.
        fm.popBackStack()
        val page = page(login)
        EventBus.getDefault().post(UserOneClickLoginMessageEvent("13800000002", code))
        // With a live view, the event fills in the mobile.
        assertEquals("13800000002", text(page, R.id.et_mobile))
        accept(page)
        click(page, R.id.btn_mobile_register)
        until { login.isFinishing }
        assertTrue(User.getLoginToken()!!.isNotEmpty())
    }

    @Test
    fun leavingTheResetPageBeforeItsAnswerComes() {
        // Submits a reset on the forget page with a made-up code and leaves the page while the
        // request is still running.
        val login = open(LoginActivity::class.java)
        login.switchToPage(LoginActivity.PAGE_FORGET)
        val page = page(login)
        type(page, R.id.et_mobile, "13900000001")
        type(page, R.id.et_verify_code, "000000")
        type(page, R.id.et_password, "word5678")
        type(page, R.id.et_password2, "word5678")
        click(page, R.id.btn_mobile_psd_update)
        // the user leaves the page before the server answers
        val fm = login.supportFragmentManager
        // `commitNow` removes the page synchronously, before any reply can be delivered.
        fm.beginTransaction().remove(fm.findFragmentById(R.id.fl_login_content)!!).commitNow()
        // the answer is posted to the main looper when OkHttp's thread, named after the host while it runs the call, is done
        until { Catalogue.requests("api/register/updatePwd") > 0 && Thread.getAllStackTraces().keys.none { it.name == "OkHttp https://api.app.example/..." } }
        shadowOf(Looper.getMainLooper()).idle()
        // The reply for the removed page shows no toast.
        assertNull(toast())
    }

    @Test
    fun registerSignsInAndAResetPasswordReplacesTheOldOne() {
        // Registers with the inviter code A1001, then waits for the sign-in to finish.
        val registered = register("13900000001", "pass1234", "A1001")
        until { registered.isFinishing }
        assertTrue(User.getLoginToken()!!.isNotEmpty())

        User.clearLoginUser()
        val login = open(LoginActivity::class.java)
        click(login.window.decorView, R.id.tv_tab_password)
        // The forget link on the password page switches to the reset page, which `page` then
        // returns.
        click(page(login), R.id.tv_mobile_forget)
        val page = page(login)
        type(page, R.id.et_verify_code, smsCode(page, "13900000001"))
        type(page, R.id.et_password, "word5678")
        type(page, R.id.et_password2, "word5678")
        click(page, R.id.btn_mobile_psd_update)
        until { login.isFinishing }
        assertTrue(User.getLoginToken()!!.isNotEmpty())

        User.clearLoginUser()
        // After the reset, the old password is refused.
        LoginActivity.mobileLogin(login, "13900000001", "pass1234")
        until { toast() == "登录失败:手机号或密码错误" }
        assertNull(User.getLoginToken())
    }

    @Test
    fun aRegisteredMobileCannotRegisterAgain() {
        val login = open(LoginActivity::class.java)
        click(login.window.decorView, R.id.tv_tab_register)
        val page = page(login)
        type(page, R.id.et_mobile, "13800000001")
        type(page, R.id.et_password, "pass1234")
        // The registration fails on the mobile, whatever code is typed.
        type(page, R.id.et_verify_code, "123456")
        accept(page)
        click(page, R.id.btn_mobile_register)
        until { toast() != null }
        assertEquals("注册失败:该手机号已注册", toast())
        assertNull(User.getLoginToken())
    }

    @Test
    fun weChatsAnswerSignsInWhenItNamesABoundAccount() {
        val login = open(LoginActivity::class.java)
        click(login.window.decorView, R.id.tv_wx_login)
        // the WeChat app is not installed here
        assertEquals("您还未安装微信客户端！", toast())

        // Round one: an openid bound to no account is refused. Round two: the bound one signs in.
        for ((code, reply) in listOf("wx-openid-unknown" to "登录失败:微信账号未绑定", "wx-openid-1001" to "登录成功")) {
            // WeChat's answer to the login request, as the WeChat SDK hands it to WXEntryActivity
            val entry = open(WXEntryActivity::class.java)
            // `WXEntryActivity` hands the answer on and finishes at once. The sign-in result
            // arrives later as a toast.
            entry.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; this.code = code })
            assertTrue(entry.isFinishing)
            until { toast() == reply }
        }
        // After the successful round, the login screen opened at the start closes.
        until { login.isFinishing }
        assertTrue(User.getLoginToken()!!.isNotEmpty())
    }

    @Test
    fun theProfileMenuNeedsASignedInUser() {
        // Turns on reservations, so the menu includes the reservation row.
        serverSetting("profile_reservation_enable", true)
        var main = main()
        var profile = profile(main)
        // While signed out, both the user-info header and row 0 lead to LoginActivity.
        profile.findViewById<View>(R.id.ll_user_info).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main.application).nextStartedActivity.component!!.className)
        assertEquals(LoginActivity::class.java.name, tapRow(main, profile, 0).component!!.className)
        // Closes and clears the signed-out controllers, so the signed-in main screen starts fresh
        // and `@After` closes nothing twice.
        close()
        controllers.clear()

        signIn()
        main = main()
        profile = profile(main)
        until { text(profile, R.id.tv_user_name) == "13800000001" }
        // Taps each row in turn. Each tap is recorded as the class's simple name and its `url`
        // extra; rows without a url end in a space.
        val rows = profile.findViewById<RecyclerView>(R.id.rv_profile_menu).adapter!!.itemCount
        val opened = (0 until rows).map { i ->
            tapRow(main, profile, i).let { "${it.component!!.shortClassName.substringAfterLast('.')} ${it.getStringExtra("url") ?: ""}" }
        }
        // Expects nine rows. Two of them open the same share page.
        assertEquals(
            listOf(
                "MyActivity ", "MessageActivity ", "PayChargeActivity ",
                "WebViewActivity https://static.app.example/h5/activities/index.html#/share",
                "WebViewActivity https://static.app.example/h5/activities/index.html#/share",
                "WebViewActivity https://static.app.example/h5/help.html#reservation",
                "SummonerActivity ", "WebViewActivity https://static.app.example/h5/help.html",
                "SettingsActivity "
            ),
            opened
        )
    }

    @Test
    fun myInfoShowsTheUserAndItsLinksAndSignOutForcesTheLogin() {
        // Sets `is_android_mandatory_login` to 1. With this setting, signing out is expected to
        // open the login screen.
        serverSetting("is_android_mandatory_login", 1)
        signIn()
        val main = main()
        val profile = profile(main)
        until { text(profile, R.id.tv_user_name) == "13800000001" }
        // The intent from row 0 is used to open MyActivity.
        val my = open(MyActivity::class.java, tapRow(main, profile, 0))
        assertEquals("13800000001", text(my.window.decorView, R.id.tv_user_name))
        assertEquals("2035-12-31 23:59:59", text(my.window.decorView, R.id.tv_user_expire))
        val links = my.findViewById<RecyclerView>(R.id.rv_info)
        until { links.childCount > 0 }
        // The first link row opens a WebView on the service help page.
        links.getChildAt(0).performClick()
        assertEquals("https://static.app.example/h5/help.html#service", shadowOf(my).nextStartedActivity.getStringExtra("url"))

        click(my.window.decorView, R.id.btn_logout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the sign-out's queued work, so the profile tab refreshes before the checks below.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(User.getLoginUser())
        assertEquals("未登录", text(profile, R.id.tv_user_name))
        assertEquals(LoginActivity::class.java.name, shadowOf(my).nextStartedActivity.component!!.className)
        assertTrue(my.isFinishing)
    }

    @Test
    fun anInviterCodeBindsOnce() {
        // Registers with an empty inviter code, so a binding can be made later.
        val registered = register("13900000002", "pass1234", "")
        until { registered.isFinishing }
        val main = main()
        val profile = profile(main)
        until { text(profile, R.id.tv_user_name) == "13900000002" }
        val my = open(MyActivity::class.java, tapRow(main, profile, 0))
        click(my.window.decorView, R.id.rl_aff_from)
        // The same intent opens AffFromActivity twice.
        val intent = shadowOf(my).nextStartedActivity
        // The first bind succeeds and closes the screen. The second is refused, and the screen
        // stays open.
        for ((reply, bound) in listOf("绑定成功，获得1天加速时长" to true, "绑定失败:已绑定过邀请码" to false)) {
            val aff = open(AffFromActivity::class.java, intent)
            type(aff.window.decorView, R.id.et_aff_code, "A1001")
            click(aff.window.decorView, R.id.btn_confirm)
            until { toast() == reply }
            assertEquals(bound, aff.isFinishing)
        }
    }

    @Test
    fun aTokenTheServerRefusesClearsTheUserAndOpensTheLogin() {
        signIn()
        // Resets the server after signing in, so the token stored on the device is unknown to it.
        // The main screen's start-up request is then refused.
        server.Server.reset()
        val main = main()
        until { User.getLoginToken() == null }
        assertEquals("登录已失效,请重新登录", toast())
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
