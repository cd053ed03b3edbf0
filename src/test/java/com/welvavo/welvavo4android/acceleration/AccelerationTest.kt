package com.welvavo.welvavo4android.acceleration

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.service.quicksettings.Tile
import android.view.View
import android.widget.Chronometer
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.sunfusheng.marqueeview.MarqueeView
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.AboutActivity
import com.welvavo.welvavo4android.activity.DiscoverActivity
import com.welvavo.welvavo4android.activity.GameInfoActivity
import com.welvavo.welvavo4android.activity.LoginActivity
import com.welvavo.welvavo4android.activity.MainActivity
import com.welvavo.welvavo4android.activity.SpeederActivity
import com.welvavo.welvavo4android.activity.SpeederActivity2
import com.welvavo.welvavo4android.activity.StartVpnActivity
import com.welvavo.welvavo4android.activity.SubscribeConfigActivity
import com.welvavo.welvavo4android.catalogue.Catalogue
import com.welvavo.welvavo4android.common.Constants
import com.welvavo.welvavo4android.catalogue.Catalogue.idleUntil
import com.welvavo.welvavo4android.catalogue.Catalogue.libraryTab
import com.welvavo.welvavo4android.catalogue.Catalogue.requests
import com.welvavo.welvavo4android.catalogue.Catalogue.row
import com.welvavo.welvavo4android.host.HostTestRunner
import com.welvavo.welvavo4android.host.ShadowDeviceVpnBuilder
import com.welvavo.welvavo4android.model.OnlineGame
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.service.LatenService
import com.welvavo.welvavo4android.service.SimpleVpnService
import com.welvavo.welvavo4android.service.VpnTileService
import com.welvavo.welvavo4android.storage.Preferences
import com.welvavo.welvavo4android.ui.perapp.PerAppActivity
import com.welvavo.welvavo4android.ui.perapp.PerAppFragment
import com.welvavo.welvavo4android.ui.settings.SettingsActivity
import com.welvavo.welvavo4android.ui.settings.SettingsFragment
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.time.Duration

@RunWith(HostTestRunner::class)
class AccelerationTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private var service: ServiceController<SimpleVpnService>? = null
    private var startId = 0
    private val screens = mutableListOf<ActivityController<*>>()
    private lateinit var vpnIntent: Intent
    private val legend = OnlineGame().apply {
        id = 103; appId = "com.example.legend"; name = "幻境传说"; serverRegions = "国服"; ruleUrl = RULES; ruleUrl2 = ""
    }
    private val racer = OnlineGame().apply {
        id = 101; appId = "com.example.racer"; name = "极速赛车"; serverRegions = "国服,港服"; ruleUrl = RULES; ruleUrl2 = ""
    }

    @Before
    fun setUp() {
        Catalogue.reset()
        User.clearLoginUser()
        ShadowVpnService.setPrepareResult(null)
        // one store on a device; here Constants.sp would keep the first test's app
        Constants::class.java.getDeclaredField("sp\$delegate").apply { isAccessible = true }.get(Constants).let {
            it.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(it, PreferenceManager.getDefaultSharedPreferences(app))
        }
    }

    @After
    fun tearDown() {
        // stopped while the screens are open: the main screen's tabs live as long as the process (DataGenerator)
        if (SimpleVpnService.trafficStatsFromLocalService != null) stopVpn()
        shadowOf(Looper.getMainLooper()).idle()
        screens.forEach { it.pause().stop().destroy() }
        service?.destroy()
        idleUntil("tunnel closed") { SimpleVpnService.trafficStatsFromLocalService == null }
    }

    /** The broadcasts sent so far (the service sends from its own thread, Robolectric keeps them in a plain list). */
    private fun broadcasts(action: String): List<Intent> {
        while (true) {
            try {
                return shadowOf(app).broadcastIntents.toList().filter { it.action == "${app.packageName}.$action" }
            } catch (e: ConcurrentModificationException) {
            }
        }
    }

    private fun <T : Any> waitFor(what: String, get: () -> T?): T {
        var value: T? = null
        idleUntil(what) { get().also { value = it } != null }
        return value!!
    }

    private fun startedActivities() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    private fun started(service: Class<*>) =
        generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == service.name }

    /** Signs in as the user does: the login screen over the main screen, which then fetches the user. */
    private fun signIn(mobile: String = "13800000001", password: String = "abc12345") {
        screens.add(Robolectric.buildActivity(MainActivity::class.java).setup())
        LoginActivity.mobileLogin(Robolectric.buildActivity(LoginActivity::class.java).setup().get(), mobile, password)
        idleUntil("user") { User.loginUser != null }
    }

    /**
     * Runs the service the app started as the system would (Robolectric leaves that to the test): a start reaches
     * the running instance; one that stopped itself is destroyed and the next start makes a new one.
     */
    private fun runService(intent: Intent = started(SimpleVpnService::class.java)!!) {
        vpnIntent = intent
        service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let {
            it.destroy()
            service = null
        }
        service = (service ?: Robolectric.buildService(SimpleVpnService::class.java).create()).withIntent(intent).startCommand(0, ++startId)
    }

    private fun runService(game: OnlineGame, proxy: String, region: String = "国服") = runService(
        Intent(app, SimpleVpnService::class.java).putExtra("game", game).putExtra("region", region).putExtra("rule_url", RULES)
            .putExtra("core_info", """{"proxy":"$proxy","server_region":"$region"}""")
    )

    /**
     * Stops the tunnel and waits until the app's receivers have had vpn_stopped: Robolectric records it (the service sends
     * from its own thread) before it posts it to them, so the wait is on a receiver registered after theirs (posted in that order).
     */
    private fun stopVpn() {
        var stopped = false
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                stopped = true
            }
        }
        ContextCompat.registerReceiver(app, receiver, IntentFilter("${app.packageName}.vpn_stopped"), ContextCompat.RECEIVER_NOT_EXPORTED)
        app.sendBroadcast(Intent("${app.packageName}.stop_vpn"))
        idleUntil("stopped") { stopped }
        app.unregisterReceiver(receiver)
    }

    private fun speeder(game: OnlineGame) =
        Robolectric.buildActivity(SpeederActivity2::class.java, Intent().putExtra("onlineGame", game)).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun positive(dialog: AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The 加速 tab's row of the one installed game. */
    private fun homeRow(): View {
        val list = { (screens.first().get() as MainActivity).supportFragmentManager.findFragmentByTag("1")!!.requireView().findViewById<RecyclerView>(R.id.listview) }
        idleUntil("home row") { list().adapter!!.itemCount == 1 }
        return list().row(0)
    }

    /**
     * The user's way in: the game's page (or its row on the 加速 tab), "加速", the acceleration screen and its server
     * chain, then the service.
     */
    private fun accelerate(gameId: String, appId: String, fromHome: Boolean = false): Pair<GameInfoActivity?, SpeederActivity2> {
        Catalogue.install(appId, 310)
        signIn()
        val detail = if (fromHome) null else Robolectric.buildActivity(GameInfoActivity::class.java, Intent().putExtra("game_id", gameId)).setup().get()
        detail?.let { idleUntil("game page") { it.findViewById<View>(R.id.cdl_content).visibility == View.GONE } }
        return detail to tapToAccelerate(detail?.findViewById<View>(R.id.linear_top) ?: homeRow().findViewById<View>(R.id.btn_speeder))
    }

    /** Taps a 加速 button, then runs the acceleration screen it opened and the service until the game runs. */
    private fun tapToAccelerate(button: View): SpeederActivity2 {
        button.performClick()
        val speeder = Robolectric.buildActivity(
            SpeederActivity2::class.java, startedActivities().last { it.component?.className == SpeederActivity2::class.java.name }
        ).setup().get()
        runService(waitFor("service started") { started(SimpleVpnService::class.java) })
        idleUntil("running") { speeder.text(R.id.btn_speeder) == "停止加速" }
        return speeder
    }

    @Test
    fun gameDetailStartsTheTunnelThroughTheServerChain() {
        val (detail, speeder) = accelerate("103", "com.example.legend")
        assertEquals(1, requests("api/node/getBypassSS"))
        assertEquals(1, requests("api/node/findLineNodeByGameRegion"))
        val extras = vpnIntent.extras!!
        assertEquals("国服", extras.getString("region"))
        assertEquals(RULES, extras.getString("rule_url"))
        assertEquals(103, (extras.getSerializable("game") as OnlineGame).id)
        // the least loaded node of the region
        assertEquals("cn2.node.booster.example:443", JSONObject(extras.getString("core_info")!!).getString("proxy"))

        val tunnel = ShadowDeviceVpnBuilder.last!!
        assertEquals("幻境传说-国服", tunnel.config<String>("session"))
        assertEquals(listOf("0.0.0.0/0"), tunnel.routes)
        assertEquals(listOf(app.packageName), tunnel.config<List<String>>("disallowedApplications"))
        assertEquals(1, broadcasts("vpn_started").size)
        val stats = SimpleVpnService.getTrafficStatsFromLocalService()!!
        assertEquals("com.example.legend", stats.appId)
        assertTrue(stats.isRunning)
        // the game's page shows it running
        assertEquals(View.VISIBLE, detail!!.findViewById<View>(R.id.cm_speeder_time).visibility)
        // the setting speeder_then_start_game is on by default: the game is launched 2 s later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(listOf("com.example.legend"), startedActivities().map { it.component!!.packageName })
        assertFalse(speeder.isFinishing)
    }

    @Test
    fun runningScreenShowsTimeLatencyNoticesAndStops() {
        // its region chosen earlier: the 加速 tab's button opens the screen for this game
        racer.selectRegion = "港服"
        val (_, speeder) = accelerate("101", "com.example.racer", fromHome = true)
        assertEquals("港服", vpnIntent.getStringExtra("region"))
        idleUntil("row timer") { Regex("\\d\\d:\\d\\d").matches(homeRow().findViewById<Chronometer>(R.id.btn_speeder).text) }
        assertEquals(View.VISIBLE, speeder.findViewById<View>(R.id.rl_notice).visibility)
        assertEquals("加速前请关闭其他代理软件", (speeder.findViewById<MarqueeView>(R.id.tv_notice_content).currentView as TextView).text)
        assertEquals("港服节点维护 6月10日 2:00-4:00", speeder.text(R.id.tv_hint))
        // with the bottom notice shown the game is not launched by itself, "启动游戏" launches it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(startedActivities().isEmpty())
        speeder.findViewById<View>(R.id.tv_start_game).performClick()
        assertEquals("com.example.racer", startedActivities().single().component!!.packageName)

        // latency and loss come from the service every 2 s
        idleUntil("measured") { (SimpleVpnService.latencyStatus?.successCounter ?: 0) > 0 }
        idleUntil("latency shown") { speeder.text(R.id.tv_latency_value) == SimpleVpnService.latencyStatus!!.latencyAvg.toString() }
        assertEquals("0", speeder.text(R.id.tv_loss_value))

        // the screen opened again runs its timer from the service's start time (2 s and more ago), not from 0
        val again = speeder(racer)
        val shown = (SystemClock.elapsedRealtime() - again.findViewById<Chronometer>(R.id.cm_speeder_time).base) / 1000
        assertTrue("$shown s shown", shown >= 2)
        assertNull(started(SimpleVpnService::class.java))

        speeder.findViewById<View>(R.id.btn_speeder).performClick()
        positive()
        idleUntil("closed") { speeder.isFinishing && again.isFinishing }
        assertEquals(1, broadcasts("vpn_stopped").size)
        assertNull(SimpleVpnService.latencyStatus)
    }

    @Test
    fun allGamesPagesFollowTheTunnelWhileAPagerHasDroppedTheirViews() {
        Catalogue.install("com.example.legend", 310)
        Catalogue.install("com.example.racer", 310)
        racer.selectRegion = "国服"
        signIn()
        // 游戏 tab, 全部游戏
        val main = screens.first().get() as MainActivity
        val library = main.libraryTab()
        startedActivities()
        library.requireView().findViewById<View>(R.id.tv_game_library).performClick()
        val discover = Robolectric.buildActivity(DiscoverActivity::class.java, startedActivities().single()).setup().also { screens.add(it) }.get()
        val tabs = discover.findViewById<TabLayout>(R.id.tab_layout)
        idleUntil("tabs") { tabs.tabCount == 3 }
        fun page(tab: Int) = discover.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.main_vp}:$tab")!!
        /** Taps tab 角色扮演 then [tab], as a swipe does; the page two tabs away keeps its fragment but loses its view. */
        fun swipeTo(tab: Int, game: String): View {
            tabs.getTabAt(1)!!.select()
            tabs.getTabAt(tab)!!.select()
            assertNull(page(2 - tab).view)
            val list = page(tab).requireView().findViewById<RecyclerView>(R.id.listview)
            idleUntil(game) { list.adapter!!.itemCount == 2 }
            return (0..1).map { list.row(it) }.single { it.findViewById<TextView>(R.id.tv_name).text == game }.findViewById(R.id.btn_speeder)
        }

        val speeder = tapToAccelerate(swipeTo(2, "幻境传说"))
        assertTrue(SimpleVpnService.trafficStatsFromLocalService!!.isRunning)
        // back on 热门 (its view made again), another installed game waits for the first
        startedActivities()
        swipeTo(0, "极速赛车").performClick()
        assertEquals("no second speeder", emptyList<Intent>(), startedActivities())
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("幻境传说正在加速,请先停止加速", shadowOf(dialog).message.toString())
        positive(dialog)

        speeder.findViewById<View>(R.id.btn_speeder).performClick()
        positive()
        idleUntil("stopped") { speeder.isFinishing && broadcasts("vpn_stopped").size == 1 }
        assertFalse(discover.isFinishing || main.isFinishing)
    }

    @Test
    fun tileFollowsTheServiceAndStartsOrStops() {
        // the last acceleration is what a tap starts again
        runService(legend, "cn1.node.booster.example:443")
        idleUntil("started") { broadcasts("vpn_started").size == 1 }
        stopVpn()

        val tile = Robolectric.buildService(VpnTileService::class.java).create().get()
        tile.onStartListening()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        tile.onClick()
        val start = shadowOf(app).nextStartedActivity
        assertEquals(StartVpnActivity::class.java.name, start.component!!.className)
        val consent = Robolectric.buildActivity(StartVpnActivity::class.java, start).setup().get()
        assertTrue(consent.isFinishing)
        val bare = shadowOf(app).nextStartedService
        assertNull(bare.extras)
        runService(bare)
        idleUntil("tile on") { tile.qsTile.state == Tile.STATE_ACTIVE }
        assertEquals("幻境传说-国服", ShadowDeviceVpnBuilder.last!!.config<String>("session"))

        // shown again later: ping, and the running service answers pong
        tile.onStopListening()
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        idleUntil("pong") { tile.qsTile.state == Tile.STATE_ACTIVE }
        assertTrue(Preferences.getBool(app, app.getString(R.string.vpn_is_running), false))

        tile.onClick()
        idleUntil("tile off") { tile.qsTile.state == Tile.STATE_INACTIVE }
        assertEquals(2, broadcasts("vpn_stopped").size)
    }

    @Test
    fun latencyProbesAreUploadedOnceAndTheProcessEnds() {
        screens.add(Robolectric.buildActivity(MainActivity::class.java).setup())
        Robolectric.buildService(LatenService::class.java, started(LatenService::class.java)).create().startCommand(0, 1)
        idleUntil("uploaded") { ShadowProcess.wasKilled(Process.myPid()) }
        assertEquals(1, requests("api/report/latency"))
        val uploaded = JSONArray(synchronized(server.Store) { server.Store.latencies.toString() })
        val results = (0 until uploaded.length()).map { uploaded.getJSONObject(it) }
        // every node host on its port, measured (the stand-in's nodes are this machine)
        assertEquals(5, results.size)
        assertTrue(results.all { it.getString("p") == "443" && it.getString("lost") == "0" && it.getString("ip") == "127.0.0.1" })
    }

    @Test
    fun settingsHoldTheSwitchesTheAppReadsAndTheWayToPerAppAndLogout() {
        signIn()
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val settings = screen.supportFragmentManager.fragments.single() as SettingsFragment
        val autoStart = settings.findPreference<SwitchPreferenceCompat>(app.getString(R.string.speeder_then_start_game))!!
        assertTrue(autoStart.isChecked)
        autoStart.performClick()
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(autoStart.key, true))
        assertFalse(settings.findPreference<Preference>(app.getString(R.string.settings_remote_log))!!.isVisible)

        startedActivities()
        settings.findPreference<Preference>("about")!!.performClick()
        val about = Robolectric.buildActivity(AboutActivity::class.java, startedActivities().single()).setup().get()
        about.findViewById<View>(R.id.tv_title).performClick()
        assertEquals("已打开加速调试远程日志", ShadowToast.getTextOfLatestToast())
        val reopened = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val remoteLog = (reopened.supportFragmentManager.fragments.single() as SettingsFragment)
            .findPreference<SwitchPreferenceCompat>(app.getString(R.string.settings_remote_log))!!
        assertTrue(remoteLog.isVisible && remoteLog.isChecked)

        settings.findPreference<Preference>("per_app")!!.performClick()
        assertEquals(PerAppActivity::class.java.name, startedActivities().single().component!!.className)
        screen.findViewById<View>(R.id.btn_logout).performClick()
        assertNull(User.loginUser)
        assertEquals("退出登录完成", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun subscribedConfigAndPerAppListDriveTheNextStart() {
        Catalogue.install("com.example.legend", 310)
        runService(legend, "cn1.node.booster.example:443")
        idleUntil("started") { broadcasts("vpn_started").size == 1 }
        stopVpn()

        val subscribe = Robolectric.buildActivity(SubscribeConfigActivity::class.java).setup().get()
        // a URL that is not https stores nothing (the download runs at once here)
        val before = Preferences.getString(app, "preference_config_key", "")
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        subscribe.findViewById<EditText>(R.id.sub_url).setText("http://static.app.example/subscribe/hk.json")
        subscribe.findViewById<View>(R.id.sub_btn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, Preferences.getString(app, "preference_config_key", ""))
        subscribe.findViewById<EditText>(R.id.sub_url).setText("https://static.app.example/subscribe/hk.json")
        subscribe.findViewById<View>(R.id.sub_btn).performClick()
        val file = File(System.getProperty("server.dir"), "data/files/subscribe/hk.json").readText().trim()
        idleUntil("subscribed") { Preferences.getString(app, "preference_config_key", "") == file }

        val perApp = Robolectric.buildActivity(PerAppActivity::class.java).setup().get()
        val fragment = perApp.supportFragmentManager.fragments.single() as PerAppFragment
        fragment.findPreference<SwitchPreferenceCompat>("per_app_proxy")!!.performClick()
        assertTrue(Preferences.getBool(app, "per_app_proxy", false))

        runService(Intent(app, SimpleVpnService::class.java))
        idleUntil("started again") { broadcasts("vpn_started").size == 2 }
        val tunnel = ShadowDeviceVpnBuilder.last!!
        assertEquals("幻境传说-港服", tunnel.config<String>("session"))
        assertEquals(listOf("com.example.legend"), tunnel.config<List<String>>("allowedApplications"))
    }

    @Test
    fun chainGivesUpAfterThreeTries() {
        signIn("13800000002", "qwe12345")
        val screen = speeder(legend)
        idleUntil("failed") { screen.text(R.id.btn_speeder) == "开始加速" }
        assertEquals(1, requests("api/node/getBypassSS"))
        assertEquals(3, requests("api/node/findLineNodeByGameRegion"))
        assertEquals(0, requests("api/tun2socks/get_init_info"))
        assertEquals("加速失败:加速时长已到期，请充值后继续使用", ShadowToast.getTextOfLatestToast())
        assertNull(started(SimpleVpnService::class.java))
    }

    @Test
    fun refusedConsentReportsAndOffersARetry() {
        // the system's consent screen
        val consent = ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")
        shadowOf(app.packageManager).addActivityIfNotPresent(consent)
        ShadowVpnService.setPrepareResult(Intent().setComponent(consent))
        val screen = speeder(legend)
        val ask = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", broadcasts("vpn_start_err").single().getStringExtra("message"))
        assertEquals("开始加速", screen.text(R.id.btn_speeder))
        assertEquals(0, requests("api/node/getBypassSS"))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("取消网络连接请求会导致无法进行游戏加速,点击确认重试", shadowOf(dialog).message.toString())
        positive(dialog)
        assertEquals(consent, shadowOf(screen).nextStartedActivityForResult.intent.component)

        // a tunnel is not made without consent either
        runService(legend, "cn1.node.booster.example:443")
        idleUntil("refused") { broadcasts("vpn_start_err").size == 2 }
        assertEquals("未获得VPN连接授权", broadcasts("vpn_start_err").last().getStringExtra("message"))
    }

    @Test
    fun firstScreenComesBackToStartAfterARefusedConsentOrAStartError() {
        val consent = ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")
        shadowOf(app.packageManager).addActivityIfNotPresent(consent)
        ShadowVpnService.setPrepareResult(Intent().setComponent(consent))
        val screen = Robolectric.buildActivity(SpeederActivity::class.java, Intent().putExtra("onlineGame", legend)).setup()
            .also { screens.add(it) }.get()
        val button = screen.findViewById<TextView>(R.id.btn_speeder)
        val ask = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
        assertTrue(button.text == "开始加速" && button.isEnabled)

        // consent given, but the service has no config to start from
        ShadowVpnService.setPrepareResult(null)
        button.performClick()
        assertEquals("正在加速", button.text)
        runService()
        idleUntil("back to start") { button.text == "开始加速" && button.isEnabled }
        assertEquals(1, broadcasts("vpn_start_err_config").size)
    }

    @Test
    fun aNodeThatDoesNotResolveBringsTheScreenBackToStart() {
        signIn()
        val nodes = server.Store::class.java.getMethod("getNodes").invoke(server.Store)
        for (node in nodes.javaClass.getMethod("getAsJsonArray", String::class.java).invoke(nodes, "nodes") as Iterable<*>) {
            node!!.javaClass.getMethod("addProperty", String::class.java, String::class.java).invoke(node, "serverAddress", "gone.node.booster.example")
        }
        val screen = speeder(legend)
        runService(waitFor("service started") { started(SimpleVpnService::class.java) })
        val button = screen.findViewById<TextView>(R.id.btn_speeder)
        idleUntil("back to start") { button.text == "开始加速" && button.isEnabled }
        assertEquals(1, broadcasts("vpn_start_err_dns").size)
    }

    @Test
    fun oneGameAtATime() {
        Catalogue.install("com.example.racer", 12)
        signIn()
        runService(legend, "cn1.node.booster.example:443")
        idleUntil("started") { broadcasts("vpn_started").size == 1 }
        racer.selectRegion = "国服"
        val detail = Robolectric.buildActivity(GameInfoActivity::class.java, Intent().putExtra("game_id", "101")).setup().get()
        idleUntil("game page") { detail.findViewById<View>(R.id.cdl_content).visibility == View.GONE }
        startedActivities()
        detail.findViewById<View>(R.id.linear_top).performClick()
        assertEquals("幻境传说正在加速,请先停止加速", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message.toString())
        assertTrue(startedActivities().isEmpty())

        // the service holds to it too
        runService(racer, "cn1.node.booster.example:443")
        idleUntil("refused") { broadcasts("vpn_start_err").isNotEmpty() }
        assertEquals("幻境传说正在加速,请先停止加速", broadcasts("vpn_start_err").single().getStringExtra("message"))
        assertEquals("com.example.legend", SimpleVpnService.trafficStatsFromLocalService!!.appId)
    }

    @Test
    fun serviceNeedsAConfigAndANodeThatResolves() {
        runService(Intent(app, SimpleVpnService::class.java))
        idleUntil("no config") { broadcasts("vpn_start_err_config").size == 1 }
        runService(legend, "gone.node.booster.example:443")
        idleUntil("no node") { broadcasts("vpn_start_err_dns").size == 1 }
        assertNull(SimpleVpnService.trafficStatsFromLocalService)
        assertTrue(broadcasts("vpn_started").isEmpty())
    }

    companion object {
        const val RULES = "https://static.app.example/rules/default.txt"
    }
}
