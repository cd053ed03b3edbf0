/*
 * Runs the download and install flow end to end against a host-side server (server.Server,
 * server.Store), a shadowed download manager and a shadowed package manager. Before each test the
 * server, shared preferences (including the persisted task map), MyDownloadManager's records and
 * the online game list are cleared. waitFor pumps the main looper until a condition holds or 15
 * seconds pass. Activities registered in screens are torn down after the test. The tests cover
 * starting downloads from the home list and the update screen; progress, pause, resume and delete;
 * Wi-Fi queueing; installing apk, xapk and apks files once install permission is given; the report
 * codes sent to the server; and rows that are reused or whose lists lose their views.
 */
package com.welvavo.welvavo4android.downloads

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.tbruyelle.rxpermissions2.RxPermissions
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.DownloadActivity
import com.welvavo.welvavo4android.activity.GameInfoActivity
import com.welvavo.welvavo4android.activity.LoginActivity
import com.welvavo.welvavo4android.activity.MainActivity
import com.welvavo.welvavo4android.common.Constants
import com.welvavo.welvavo4android.fragment.DownLoadFinishAdapter
import com.welvavo.welvavo4android.fragment.DownLoadingAdapter
import com.welvavo.welvavo4android.fragment.DownloadFinishFragment
import com.welvavo.welvavo4android.fragment.DownloadingFragment
import com.welvavo.welvavo4android.host.HostPackageInstaller
import com.welvavo.welvavo4android.host.HostTestRunner
import com.welvavo.welvavo4android.host.ShadowDeviceDownloadManager
import com.welvavo.welvavo4android.model.OnlineGame
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.storage.DownloadInfo
import com.welvavo.welvavo4android.storage.DownloadListener
import com.welvavo.welvavo4android.storage.MyDownloadManager
import com.welvavo.welvavo4android.util.UriUtils
import com.welvavo.welvavo4android.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.time.Duration

@RunWith(HostTestRunner::class)
class DownloadsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The three games differ only in id, package, name and file extension, which covers the apk,
     * xapk and apks install paths.
     */
    private val racer = game(101, "com.example.racer", "极速赛车", "racer.apk")
    private val starsea = game(102, "com.example.starsea", "星海远征", "starsea.xapk")
    private val legend = game(103, "com.example.legend", "幻境传说", "legend.apks")

    /**
     * signIn and downloadScreen add their controllers here so closeScreens can pause, stop and
     * destroy each one in lifecycle order after the test.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    @After
    fun closeScreens() = screens.forEach { it.pause().stop().destroy() }

    @Before
    fun reset() {
        // State shared between tests lives in the server, the preferences, the in-memory download
        // records and the static game list, so all four are cleared.
        server.Server.reset()
        Constants.sp.edit().clear().commit()
        MyDownloadManager.downloadRecords.clear()
        OnlineGame.setGameList(emptyList())
    }

    /**
     * Parses JSON so the fields go through the model's own Gson mapping; every game gets version
     * name 1.0, version code 201 and a download URL on the test host ending in the given file
     * name.
     */
    private fun game(id: Int, appId: String, name: String, file: String): OnlineGame = Gson().fromJson(
        """{"id":$id,"app_id":"$appId","name":"$name","android_version_name":"1.0",
        "download_url":"https://static.app.example/games/$file","client_check_update":1,"android_version_code":201}""",
        OnlineGame::class.java
    )

    /**
     * Each pass asserts that the deadline has not passed, advances the main looper 50 ms of shadow
     * time, then sleeps 10 ms of real time so background download and network threads can
     * progress.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** Signs in through the app; MainActivity then loads the user. */
    private fun signIn(): MainActivity {
        // The static login call works without a screen; MainActivity is built only once a token
        // exists, and the loaded user is awaited afterwards.
        LoginActivity.mobileLogin(app, "13800000001", "abc12345")
        waitFor("token") { User.getLoginToken() != null }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { screens.add(it) }.get()
        waitFor("user") { User.getLoginUser() != null }
        return main
    }

    /**
     * Reports a connected active network of the given ConnectivityManager type; the Wi-Fi test
     * switches between mobile and Wi-Fi with it.
     */
    private fun setNetwork(type: Int) = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
    )

    /** A game of an older version on the phone, launchable and using the network (as the home list wants). */
    private fun installOld(appId: String, version: Int) {
        val pm = shadowOf(app.packageManager)
        // Version 100 is below the 201 that every test game declares, so the installed game counts
        // as older.
        pm.installPackage(PackageInfo().apply {
            packageName = appId
            versionCode = version
            requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            applicationInfo = ApplicationInfo().apply { packageName = appId }
        })
        val main = ComponentName(appId, "$appId.Main")
        pm.addActivityIfNotPresent(main)
        // The MAIN/LAUNCHER filter on a component named appId.Main lets the package manager
        // resolve the package as launchable.
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * A list in an unattached activity may have no laid-out children, so it is measured at 1080
     * wide and up to 20000 tall and laid out by hand. The first child whose tv_name matches is
     * returned, or null when no child shows that name.
     */
    private fun RecyclerView.row(name: String): View? {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        layout(0, 0, measuredWidth, measuredHeight)
        return (0 until childCount).map { getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.tv_name).text == name }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The next screen started with [action] (other starts, such as permission requests, are passed over). */
    private fun started(vararg action: String): Intent? =
        generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action in action }

    /**
     * Fetches the same file from the test server so a saved download can be compared byte for
     * byte.
     */
    private fun serverBytes(file: String) = URL("https://static.app.example/games/$file").readBytes()

    /**
     * The default intent carries no extras; tests that need appId or forUpdate pass their own.
     */
    private fun downloadScreen(intent: Intent = Intent(app, DownloadActivity::class.java)) =
        Robolectric.buildActivity(DownloadActivity::class.java, intent).setup().also { screens.add(it) }.get()

    @Test
    fun homeUpdateOpensTheUpdateTabWhichDownloadsTheNewVersion() {
        // starsea at version 100 is older than the listed 201, so the home list offers it as an
        // update.
        installOld("com.example.starsea", 100)
        val main = signIn()
        // A lambda, so the fragment tagged "1" and its list are looked up afresh each time they
        // are read.
        val home = { main.supportFragmentManager.findFragmentByTag("1")!!.requireView().findViewById<RecyclerView>(R.id.listview) }
        waitFor("home list") { home().adapter!!.itemCount == 1 }
        home().row("星海远征")!!.findViewById<View>(R.id.btn_speeder).performClick()
        // Earlier starts are skipped until the one aimed at DownloadActivity, which must carry the
        // game's package in appId.
        val intent = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == DownloadActivity::class.java.name }
        assertEquals("com.example.starsea", intent.getStringExtra("appId"))

        val screen = downloadScreen(intent)
        // Coming from an update, the screen opens on tab 1, whose list is rv_download_finish.
        assertEquals(1, screen.findViewById<TabLayout>(R.id.tab_layout).selectedTabPosition)
        val list = screen.findViewById<RecyclerView>(R.id.rv_download_finish)
        waitFor("update downloaded") { list.row("星海远征")?.text(R.id.btn_download) == "安装" }
        val row = list.row("星海远征")!!
        assertEquals("完成", row.text(R.id.tv_state))
        assertEquals(100, row.findViewById<ProgressBar>(R.id.progress_bar).progress)
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "starsea.xapk")
        assertTrue(serverBytes("starsea.xapk").contentEquals(file.readBytes()))
        // The server must have received a report holding code=1001 and game_id=102.
        assertTrue(server.Store.reports.any { "code=1001 game_id=102" in it })
    }

    @Test
    fun downloadTabShowsProgressPausesResumesAndDeletes() {
        signIn()
        // The shadow download stops after 512 bytes, so the task stays running with progress
        // strictly between 0 and 100.
        ShadowDeviceDownloadManager.holdAfterBytes = 512
        MyDownloadManager.add(racer.appId, racer, false)
        val list = downloadScreen().findViewById<RecyclerView>(R.id.downloading_rv_downloading)
        waitFor("running") { list.row("极速赛车")?.text(R.id.tv_state) == "下载中" }
        val row = list.row("极速赛车")!!
        waitFor("progress") { row.findViewById<ProgressBar>(R.id.progress_bar).progress > 0 }
        assertTrue(row.findViewById<ProgressBar>(R.id.progress_bar).progress < 100)

        row.findViewById<View>(R.id.btn_download).performClick()
        waitFor("paused") { row.text(R.id.btn_download) == "继续" }
        assertEquals("暂停", row.text(R.id.tv_state))
        // Lifting the hold before resuming lets the same task run to completion.
        ShadowDeviceDownloadManager.holdAfterBytes = Long.MAX_VALUE
        row.findViewById<View>(R.id.btn_download).performClick()
        waitFor("done") { row.text(R.id.btn_download) == "安装" }
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "racer.apk")
        assertTrue(serverBytes("racer.apk").contentEquals(file.readBytes()))

        Thread.sleep(600)
        // Deleting a finished task removes the row, the file, the in-memory record and the
        // persisted entry, leaving "{}" in download_task_key and showing the no-data view.
        row.findViewById<View>(R.id.iv_delete).performClick()
        waitFor("deleted") { list.row("极速赛车") == null }
        assertFalse(file.exists())
        assertTrue(MyDownloadManager.downloadRecords.isEmpty())
        assertEquals("{}", Constants.sp.getString("download_task_key", null))
        assertEquals(View.VISIBLE, (list.parent as View).findViewById<View>(R.id.line_no_data).visibility)
    }

    @Test
    fun installsApkXapkAndApksAfterTheInstallPermissionIsGiven() {
        signIn()
        for (game in listOf(racer, starsea, legend)) MyDownloadManager.add(game.appId, game, false)
        val screen = downloadScreen()
        val list = screen.findViewById<RecyclerView>(R.id.downloading_rv_downloading)
        waitFor("downloads") { listOf("极速赛车", "星海远征", "幻境传说").all { list.row(it)?.text(R.id.btn_download) == "安装" } }

        // With the install permission not yet granted, the first click shows a toast and opens the
        // unknown-sources settings screen instead of an installer.
        list.row("极速赛车")!!.findViewById<View>(R.id.btn_download).performClick()
        assertEquals("请允许安装未知应用后，再点击安装", ShadowToast.getTextOfLatestToast())
        assertTrue(started(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) != null)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

        // Each file must end up installed with its own expected version code: 12, 201 and 310.
        for ((name, appId, version) in listOf(Triple("极速赛车", racer.appId, 12), Triple("星海远征", starsea.appId, 201), Triple("幻境传说", legend.appId, 310))) {
            list.row(name)!!.findViewById<View>(R.id.btn_download).performClick()
            var installer: Intent? = null
            waitFor("installer for $name") {
                // Either intent counts as the installer; the var lets the lambda hand the found
                // intent out of waitFor.
                installer = started(Intent.ACTION_VIEW, HostPackageInstaller.CONFIRM_INSTALL)
                installer != null
            }
            // The shadow installer accepts the request and returns the package it installed, which
            // must be the game's.
            assertEquals(appId, HostPackageInstaller.accept(installer!!))
            waitFor("$name installed") { list.row(name) == null }
            assertEquals(version, app.packageManager.getPackageInfo(appId, 0).versionCode)
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("成功安装幻境传说(1.0)"))
        // Installing the xapk must also place its OBB file under external storage at this path.
        val obb = "Android/obb/com.example.starsea/main.201.com.example.starsea.obb"
        assertTrue(File(Environment.getExternalStorageDirectory(), obb).isFile)
        assertTrue(MyDownloadManager.downloadRecords.isEmpty())
        // Every installed game must produce a report with code=1005 and its game id.
        waitFor("reports") { (101..103).all { id -> server.Store.reports.any { "code=1005 game_id=$id" in it } } }
    }

    @Test
    fun aDownloadQueuedForWifiWaitsForIt() {
        // Adding before sign-in is refused with a toast and leaves no record.
        MyDownloadManager.add(racer.appId, racer)
        assertEquals("请先登录再进行操作", ShadowToast.getTextOfLatestToast())
        assertTrue(MyDownloadManager.downloadRecords.isEmpty())

        signIn()
        setNetwork(ConnectivityManager.TYPE_MOBILE)
        val seen = mutableListOf<DownloadInfo>()
        // The two-argument add is used while only mobile data is available, and the task must
        // become paused with reason PAUSED_QUEUED_FOR_WIFI.
        MyDownloadManager.add(racer.appId, racer)
        MyDownloadManager.setDownloadListener(racer.appId, object : DownloadListener {
            // Reads of seen take the same lock the listener takes, since callbacks and reads need
            // not be on one thread.
            override fun downloadInfoChanged(downloadInfo: DownloadInfo) { synchronized(seen) { seen.add(downloadInfo) } }
        })
        waitFor("queued for Wi-Fi") { MyDownloadManager.queryByTag(racer.appId)?.reason == DownloadManager.PAUSED_QUEUED_FOR_WIFI }
        assertEquals(DownloadManager.STATUS_PAUSED, MyDownloadManager.queryByTag(racer.appId)!!.status)
        setNetwork(ConnectivityManager.TYPE_WIFI)
        waitFor("done") { MyDownloadManager.queryByTag(racer.appId)?.status == DownloadManager.STATUS_SUCCESSFUL }
        val percents = synchronized(seen) { seen.filter { it.status == DownloadManager.STATUS_RUNNING }.map { it.downloadPercent } }
        // Running percentages must never decrease, and at least one must fall strictly between 0
        // and 100.
        assertEquals(percents.sorted(), percents)
        assertTrue(percents.any { it in 1..99 })
        // The persisted task map must hold the id of the task the listener last reported.
        assertTrue(Constants.sp.getString("download_task_key", null)!!.contains("\"downloadId\":${seen.last().id}"))
    }

    @Test
    fun theRowButtonFollowsTheDownloadStatus() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val row = LayoutInflater.from(activity).inflate(R.layout.item_donwloading, null)
        val adapter = DownLoadFinishAdapter(listOf(racer))
        fun show(status: Int?): List<String> {
            // Calls the adapter's view update directly with a DownloadInfo of each status; null
            // means the game has no download.
            adapter.changeViewByState(row, status?.let { DownloadInfo(status = it) }, racer)
            return listOf(row.text(R.id.tv_state), row.text(R.id.btn_download))
        }
        assertEquals(listOf("暂停", "继续"), show(DownloadManager.STATUS_PAUSED))
        assertEquals(listOf("下载中", "暂停"), show(DownloadManager.STATUS_RUNNING))
        assertEquals(listOf("等待中", ""), show(DownloadManager.STATUS_PENDING))
        assertEquals(listOf("错误", ""), show(DownloadManager.STATUS_FAILED))
        // The successful case makes the delete icon visible; the null case then hides it, so the
        // order of these calls matters.
        assertEquals(listOf("完成", "安装"), show(DownloadManager.STATUS_SUCCESSFUL))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.iv_delete).visibility)
        assertEquals(listOf("", "更新"), show(null))
        assertEquals(View.INVISIBLE, row.findViewById<View>(R.id.iv_delete).visibility)
    }

    @Test
    fun theUpdateScreenResumesOnlyAPausedTask() {
        installOld(starsea.appId, 100)
        signIn()
        // The home tab's list (from the server) replaces the game list when it arrives; let it land first.
        waitFor("home list") { OnlineGame.gameList.isNotEmpty() }
        // Same id and package as starsea but pointing at a missing file, so its download fails.
        val broken = game(102, starsea.appId, "星海远征", "missing.xapk")
        OnlineGame.setGameList(listOf(broken))
        MyDownloadManager.add(broken.appId, broken, false)
        waitFor("failed") { MyDownloadManager.queryByTag(broken.appId)?.status == DownloadManager.STATUS_FAILED }
        val failedId = MyDownloadManager.queryByTag(broken.appId)!!.id
        val forUpdate = Intent(app, DownloadActivity::class.java).putExtra("forUpdate", true).putExtra("appId", starsea.appId)
        val list = downloadScreen(forUpdate).findViewById<RecyclerView>(R.id.rv_download_finish)
        waitFor("row") { list.row("星海远征")?.text(R.id.tv_state) == "错误" }
        // The failed task keeps reason 404, and the update screen leaves it in place under the
        // same download id.
        assertEquals(404, MyDownloadManager.queryByTag(broken.appId)!!.reason)
        assertEquals(failedId, MyDownloadManager.downloadRecords[starsea.appId]!!.downloadId)

        // The failed task is removed before a new starsea task is started and paused at 512 bytes.
        MyDownloadManager.removeByTag(starsea.appId)
        OnlineGame.setGameList(listOf(starsea))
        ShadowDeviceDownloadManager.holdAfterBytes = 512
        MyDownloadManager.add(starsea.appId, starsea, false)
        waitFor("running") { MyDownloadManager.queryByTag(starsea.appId)?.status == DownloadManager.STATUS_RUNNING }
        val pausedId = MyDownloadManager.queryByTag(starsea.appId)!!.id
        MyDownloadManager.pause(pausedId)
        waitFor("paused") { MyDownloadManager.queryByTag(starsea.appId)?.status == DownloadManager.STATUS_PAUSED }
        ShadowDeviceDownloadManager.holdAfterBytes = Long.MAX_VALUE
        // Opening the update screen with forUpdate resumes the paused task under its existing id
        // instead of starting another.
        downloadScreen(forUpdate)
        waitFor("resumed") { MyDownloadManager.queryByTag(starsea.appId)?.status == DownloadManager.STATUS_SUCCESSFUL }
        assertEquals(pausedId, MyDownloadManager.downloadRecords[starsea.appId]!!.downloadId)
    }

    @Test
    fun anUnknownOrMissingFileIsNotInstalled() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A .zip file is refused with a toast naming an unsupported install file type.
        Utils.installApk(activity, File(activity.cacheDir, "game.zip"), 101)
        assertEquals("不支持的安装文件类型", ShadowToast.getTextOfLatestToast())
        Utils.installApk(activity, null, 102)
        assertEquals("获取的安装地址为空或文件不存在", ShadowToast.getTextOfLatestToast())
        // a download's content URI with no row, or with a row that holds no file path (as on newer Android)
        Robolectric.setupContentProvider(PathlessProvider::class.java, "pathless")
        for (uri in listOf("content://pathless/none", "content://pathless/row")) {
            Utils.installApk(activity, UriUtils.uri2File(activity, uri), 103)
            assertEquals("获取的安装地址为空或文件不存在", ShadowToast.getTextOfLatestToast())
        }
        // Failures are reported with code 1006; the unsupported type report must carry its
        // message.
        waitFor("reports") {
            server.Store.reports.any { "code=1006 game_id=101" in it && "不支持的安装文件类型" in it } &&
                server.Store.reports.any { "code=1006 game_id=102" in it }
        }
        // No installer or other screen may have been started by any of these calls.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun onlyTheAppsOwnDownloadsAreReportedInstalled() {
        // A package that is not one of the app's downloads is announced as added.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", "com.other.app", null)))
        shadowOf(Looper.getMainLooper()).idle()
        // The game_id=7 report serves as a marker; once it arrives, no report with code 1005 may
        // have been sent for the unrelated package.
        Utils.installApk(app, null, 7)
        waitFor("a later report") { server.Store.reports.any { "game_id=7" in it } }
        assertFalse(server.Store.reports.toString(), server.Store.reports.any { "code=1005" in it })
    }

    @Test
    fun detailScreenSaysAGameNotOnThePhoneIsNotInstalled() {
        val detail = Robolectric.buildActivity(GameInfoActivity::class.java, Intent(app, GameInfoActivity::class.java).putExtra("game_id", "101")).setup().get()
        val button = detail.findViewById<TextView>(R.id.tv_download_text)
        // The button gets its listener only after the detail data loads, so its presence is
        // awaited before clicking.
        waitFor("detail") { button.hasOnClickListeners() }
        button.performClick()
        assertEquals("本机没有安装此游戏", ShadowToast.getTextOfLatestToast())
        assertTrue(MyDownloadManager.downloadRecords.isEmpty())
    }

    @Test
    fun aRowReusedForAGameWithoutADownloadShowsNoneOfTheOldGamesChanges() {
        signIn()
        ShadowDeviceDownloadManager.holdAfterBytes = 512
        MyDownloadManager.add(racer.appId, racer, false)
        val id = MyDownloadManager.queryByTag(racer.appId)!!.id
        val screen = Robolectric.buildActivity(FragmentActivity::class.java).setup().also { screens.add(it) }.get()
        // The same scenario runs once for each list adapter.
        val adapters = listOf<(MutableList<OnlineGame>) -> RecyclerView.Adapter<*>>(
            { DownLoadFinishAdapter(it) }, { DownLoadingAdapter(it, RxPermissions(screen)) {} })
        for ((round, make) in adapters.withIndex()) {
            val games = mutableListOf(racer)
            val list = RecyclerView(screen).apply { layoutManager = LinearLayoutManager(screen); adapter = make(games) }
            screen.setContentView(list)
            // The finish adapter's row shows racer running, and the downloading adapter's row
            // shows it paused after round 0 paused it.
            waitFor("racer's row") { list.row("极速赛车")?.text(R.id.tv_state) == listOf("下载中", "暂停")[round] }
            // the row's view now shows starsea, which has no download; then racer's download changes
            games[0] = starsea
            list.adapter!!.notifyDataSetChanged()
            waitFor("starsea's row") { list.row("星海远征") != null }
            // Round 0 pauses and round 1 resumes, so racer's status changes in both rounds while
            // its view shows starsea.
            if (round == 0) MyDownloadManager.pause(id) else MyDownloadManager.resume(id)
            val next = listOf(DownloadManager.STATUS_PAUSED, DownloadManager.STATUS_RUNNING)[round]
            waitFor("racer's change told") { MyDownloadManager.downloadState[id] == next }
            shadowOf(Looper.getMainLooper()).idle()
            // The change for racer must not reach the row now bound to starsea, whose state stays
            // empty.
            assertEquals("", list.row("星海远征")!!.text(R.id.tv_state))
        }
    }

    @Test
    fun anInstallWhileTheListsHaveNoViewIsTakenWhenTheyHaveOneAgain() {
        signIn()
        val fm = downloadScreen().supportFragmentManager
        val pages = fm.fragments.filter { it is DownloadingFragment || it is DownloadFinishFragment }
        assertEquals(2, pages.size)
        // Detaching both pages removes their views while the fragments stay in the manager.
        fm.beginTransaction().apply { pages.forEach { detach(it) } }.commitNow()
        installOld(racer.appId, 100)
        // The package-added broadcast for racer arrives while the lists have no view.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", racer.appId, null)))
        shadowOf(Looper.getMainLooper()).idle()
        fm.beginTransaction().apply { pages.forEach { attach(it) } }.commitNow()
        // Once reattached, the downloading page shows its no-data view.
        assertEquals(View.VISIBLE, pages.first { it is DownloadingFragment }.requireView().findViewById<View>(R.id.line_no_data).visibility)
    }

    /** A provider whose "row" has no file path in its data column, and whose other URIs have no row. */
    class PathlessProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Returns a cursor with the requested columns; only a URI ending in "row" gets a single
         * row whose one value is null, and every other URI gets no rows.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(projection).apply { if (uri.lastPathSegment == "row") addRow(arrayOf<Any?>(null)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
