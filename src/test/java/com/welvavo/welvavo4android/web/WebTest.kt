/*
 * Robolectric tests of WebViewActivity and the screens that lead to it. They cover how the loaded
 * URL is built, back navigation, the file chooser, the page bridge registered as "android", saving
 * and sharing pictures, support chat from help, and the about and settings screens. open() builds
 * the intent: a String value is put as a string extra, and every other value is cast to Boolean.
 * web() walks down from rl_webview to the WebView and returns its shadow, which records loaded
 * URLs and goBack calls. Every test starts from Steps.reset. Tests that need the channel settings
 * first run the splash screen through loadSettings.
 */
package com.welvavo.welvavo4android.web

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.google.gson.Gson
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.AboutActivity
import com.welvavo.welvavo4android.activity.GameInfoActivity
import com.welvavo.welvavo4android.activity.MainActivity
import com.welvavo.welvavo4android.activity.PayChargeActivity
import com.welvavo.welvavo4android.activity.SplashActivity
import com.welvavo.welvavo4android.activity.WebViewActivity
import com.welvavo.welvavo4android.host.HostTestRunner
import com.welvavo.welvavo4android.model.BannerModel
import com.welvavo.welvavo4android.model.Settings4Mobile
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.ui.settings.SettingsActivity
import com.welvavo.welvavo4android.web.Steps.app
import com.welvavo.welvavo4android.web.Steps.profileEntry
import com.welvavo.welvavo4android.web.Steps.signIn
import com.welvavo.welvavo4android.web.Steps.startedFrom
import com.welvavo.welvavo4android.web.Steps.waitFor
import com.meiqia.meiqiasdk.activity.MQConversationActivity
import kotlinx.android.synthetic.main.activity_webview.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64

@RunWith(HostTestRunner::class)
class WebTest {
    /**
     * A page on a host that gets no token, so its loaded URL must equal this string exactly.
     */
    private val help = "https://static.app.example/h5/help.html"
    /**
     * Types of UserInfoUpdatedEvent received while this test object is registered on EventBus.
     */
    private val refreshes = mutableListOf<Int>()

    @Before
    fun reset() = Steps.reset()

    private fun open(vararg extras: Pair<String, Any>): WebViewActivity {
        val intent = Intent(app, WebViewActivity::class.java)
        // Only String and Boolean extras are supported here; any other value type throws
        // ClassCastException at the cast.
        for ((key, value) in extras) if (value is String) intent.putExtra(key, value) else intent.putExtra(key, value as Boolean)
        return open(intent)
    }

    private fun open(intent: Intent) = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()

    private fun web(activity: WebViewActivity): ShadowWebView {
        var view: View = activity.rl_webview
        while (view !is WebView) view = (view as ViewGroup).getChildAt(0)
        return shadowOf(view)
    }

    /**
     * The object registered on the WebView under "android"; calling its methods directly acts as
     * the page's JavaScript would.
     */
    private fun js(activity: WebViewActivity) = web(activity).getJavascriptInterface("android") as WebViewActivity.AndroidInterface

    /** A picture as the page hands it over: a PNG data URL. */
    private fun picture(): String {
        val png = ByteArrayOutputStream()
        // A blank 8x8 bitmap compressed to PNG; any valid PNG serves, since only the data URL form
        // matters to the calls.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray())
    }

    /** The splash screen stores the channel's settings, as at every start. */
    private fun loadSettings() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Polls until the splash screen has stored the settings.
        waitFor { Settings4Mobile.getSettings4Mobile() }
    }

    @Subscribe
    fun onUserInfoUpdated(event: MainActivity.Companion.UserInfoUpdatedEvent) {
        refreshes += event.type
    }

    @Test
    fun pageLoadsAndBackGoesBackInThePageBeforeLeavingIt() {
        val activity = open("title" to "帮助", "url" to help)
        val page = web(activity)
        assertEquals(help, page.lastLoadedUrl)
        assertEquals("帮助", activity.tv_title.text)

        page.setCanGoBack(true)
        // With canGoBack true, both the title's back button and the back key go back inside the
        // page: two goBack calls, and the activity stays open.
        activity.tv_title_left_back.performClick()
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(2, page.goBackInvocations)
        assertFalse(activity.isFinishing)

        page.setCanGoBack(false)
        activity.tv_title_left_back.performClick()
        // Once the page cannot go back, the back button finishes the activity and adds no goBack
        // call.
        assertEquals(2, page.goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileChooserHandsThePageTheOnePickedPicture() {
        val activity = open("url" to help)
        var picked: Array<Uri>? = null
        // Drives the chrome client's file chooser directly; the activity must start an activity
        // for result and pass the returned data URI to the callback.
        web(activity).webChromeClient.onShowFileChooser(null, ValueCallback { picked = it }, null)
        val chooser = shadowOf(activity).nextStartedActivityForResult
        val uri = Uri.parse("content://media/external/images/media/5")
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(listOf(uri), picked!!.toList())
    }

    @Test
    fun urlGetsTheTokenOnOwnHostsAndTheRechargeMarkAsAQuery() {
        signIn()
        val token = User.getLoginToken()
        // On own hosts these parameters are appended after "?" or, when a query exists, after "&":
        // /a becomes /a?token=…, and /a?b=1 becomes /a?b=1&token=….
        val own = "token=$token&device=Android&version=167"
        assertEquals("https://h5.welvavo.example/a?$own", web(open("url" to "https://h5.welvavo.example/a")).lastLoadedUrl)
        assertEquals("https://h5.welvavo.example/a?b=1&$own", web(open("url" to "https://h5.welvavo.example/a?b=1")).lastLoadedUrl)
        assertEquals(help, web(open("url" to help)).lastLoadedUrl)

        // the lucky-draw banner: type "1" (home banner) marks the recharge, type "2" (after a payment) does not
        val banner = Gson().fromJson(File(server.Server.dir, "data/files/activities/config.json").readText(), BannerModel::class.java)
        BannerModel.setBannerModel(banner)
        val recharge = open("title" to "游戏抽奖", "url" to banner.url, "type" to "1")
        // Type "1" appends from=recharge as the query.
        assertEquals("${banner.url}?from=recharge", web(recharge).lastLoadedUrl)
        assertEquals("游戏抽奖", recharge.tv_title.text)
        val afterPayment = open("title" to "x", "url" to banner.url, "type" to "2")
        assertEquals(banner.url, web(afterPayment).lastLoadedUrl)
        // Both banner pages show 游戏抽奖, even where the title extra was "x".
        assertEquals("游戏抽奖", afterPayment.tv_title.text)
        // the analytics event names the page, never the user's token
        val opened = ShadowLog.getLogsForTag("MobclickAgent").map { it.msg }.filter { it.startsWith("h5_open") }
        assertEquals(5, opened.size)
        // The list is the failure message, so a failing run prints the logged events.
        assertTrue(opened.toString(), opened.none { token!! in it })
    }

    @Test
    fun pageCallsOpenRechargeOrAGameClosingThePageAndRefreshTheUser() {
        val charge = open("url" to help)
        // goToCharge must start the recharge screen and finish the page that called it.
        val toCharge = startedFrom { js(charge).goToCharge() }
        assertEquals(PayChargeActivity::class.java.name, toCharge.component!!.className)
        assertTrue(charge.isFinishing)

        val game = open("url" to help)
        val toGame = startedFrom { js(game).goToGameInfo("101") }
        assertEquals(GameInfoActivity::class.java.name, toGame.component!!.className)
        // The game id goes on as the game_id extra.
        assertEquals("101", toGame.getStringExtra("game_id"))
        assertTrue(game.isFinishing)

        // Registering lets onUserInfoUpdated record events; unregistering in finally keeps the
        // default bus from holding this object after the test.
        EventBus.getDefault().register(this)
        try {
            js(open("url" to help)).needUpdateUserInfo()
            // Runs what was queued on the main thread before the event list is checked.
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            EventBus.getDefault().unregister(this)
        }
        // Exactly one refresh, of type 2.
        assertEquals(listOf(2), refreshes)
    }

    @Test
    fun pictureFromThePageIsSavedToTheGallery() {
        // Granted up front, so saving needs no permission prompt.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        val activity = open("url" to help)
        val resolver = shadowOf(activity.contentResolver)
        var writer: Thread? = null
        // Remembers the thread of the last write, so the test can check that the bytes were not
        // written on the main thread.
        val saved = object : ByteArrayOutputStream() {
            override fun write(b: ByteArray, off: Int, len: Int) = super.write(b, off, len).also { writer = Thread.currentThread() }
            override fun write(b: Int) = super.write(b).also { writer = Thread.currentThread() }
        }
        // The shadow resolver hands out this stream for the URI the test expects the first image
        // insert to return.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), saved)

        js(activity).pictureFile(picture(), "download")
        // Polls until any toast appears; the save runs off the main thread, so it needs time.
        waitFor { ShadowToast.getTextOfLatestToast() }
        // written away from the main thread, which stays free meanwhile
        assertTrue(writer != null && writer != Looper.getMainLooper().thread)
        assertEquals("下载图片成功,请到相册中查看", ShadowToast.getTextOfLatestToast())
        // Exactly one insert, into the external images table.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.insertStatements.single().uri)
        assertTrue(saved.size() > 0)
        // The loading dialog must be closed once the save has ended.
        assertFalse(activity.loadingDialog.isShowing)
    }

    @Test
    fun pictureShareWithoutWeChatEndsAsTheSdkSaysAndLeavesNoLoadingDialog() {
        val activity = open("url" to help)
        // Both platforms need WeChat, and both must end with the toast and a closed loading
        // dialog.
        for (platform in listOf("wechat", "moment")) {
            js(activity).pictureFile(picture(), platform)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("您还未安装微信客户端！", ShadowToast.getTextOfLatestToast())
            assertFalse(activity.loadingDialog.isShowing)
        }
    }

    @Test
    fun supportFromHelpOpensTheChatWithTheUsersName() {
        signIn()
        loadSettings()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val entry = profileEntry(main.get(), "帮助")
        val helpPage = startedFrom { entry.performClick() }
        main.destroy()
        // The help entry marks its page with for_support.
        assertTrue(helpPage.getBooleanExtra("for_support", false))

        val activity = open(helpPage)
        // With for_support set, the support icon is shown.
        assertEquals(View.VISIBLE, activity.iv_support.visibility)
        val chat = startedFrom { activity.iv_support.performClick() }
        assertEquals(MQConversationActivity::class.java.name, chat.component!!.className)
        val screen = Robolectric.buildActivity(MQConversationActivity::class.java, chat).setup().get()
        val texts = mutableListOf<CharSequence>()
        // Each direct child of the chat screen's root is read as a TextView; the user's phone
        // number must appear as its name.
        val root = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        for (i in 0 until root.childCount) texts += (root.getChildAt(i) as TextView).text
        assertTrue(texts.toString(), "name: 13800000001" in texts.map { it.toString() })
    }

    private fun settingsScreen(): PreferenceFragmentCompat {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Runs the queued fragment work, so that the preference fragment is found in
        // content_settings.
        shadowOf(Looper.getMainLooper()).idle()
        return settings.supportFragmentManager.findFragmentById(R.id.content_settings) as PreferenceFragmentCompat
    }

    @Test
    fun aboutFromSettingsShowsTheVersionTheLinksAndChecksForUpdates() {
        loadSettings()
        val toAbout = startedFrom { settingsScreen().findPreference<Preference>("about")!!.performClick() }
        val about = Robolectric.buildActivity(AboutActivity::class.java, toAbout).setup().get()
        // Version name followed by version code in brackets; the code matches the version=167
        // added to own-host URLs.
        assertEquals("v1.15.3(167)", about.findViewById<TextView>(R.id.tv_app_version).text)

        val weibo = startedFrom { about.findViewById<View>(R.id.rl_weibo).performClick() }
        assertEquals(WebViewActivity::class.java.name, weibo.component!!.className)
        assertEquals("https://static.app.example/h5/weibo.html", weibo.getStringExtra("url"))
        val agreement = startedFrom { about.findViewById<View>(R.id.tv_private).performClick() }
        assertEquals("用户协议", agreement.getStringExtra("title"))
        assertEquals("https://static.app.example/h5/agreement.html", agreement.getStringExtra("url"))

        // Bugly's upgrade check: with no upgrade server (and Beta not set up on this host) the SDK ends it itself
        about.findViewById<View>(R.id.rl_update).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The update check must leave the about screen open.
        assertFalse(about.isFinishing)
    }

    @Test
    fun tappingTheAboutTitleTurnsOnTheRemoteLogSwitchThatSettingsShows() {
        val key = app.getString(R.string.settings_remote_log)
        // The remote log switch is hidden at first.
        assertFalse(settingsScreen().findPreference<SwitchPreferenceCompat>(key)!!.isVisible)

        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        about.findViewById<View>(R.id.tv_title).performClick()
        // Tapping the about screen's title turns the remote log on and confirms it with this
        // toast.
        assertEquals("已打开加速调试远程日志", ShadowToast.getTextOfLatestToast())

        // A new settings screen reads the stored value, so the switch is now shown and on.
        val switch = settingsScreen().findPreference<SwitchPreferenceCompat>(key)!!
        assertTrue(switch.isVisible)
        assertTrue(switch.isChecked)
    }
}
