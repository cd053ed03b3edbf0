/*
 * Turns a JSON config into a running tunnel. startVpn takes the proxy host:port, region and rule
 * url from it, builds the VPN interface, and hands the interface descriptor and the config to
 * Tun2socks. It then starts a latency timer and a local socket server. Starts and stops run in
 * order on one worker thread, while the timer and the socket thread share the latency figures
 * under a lock. Outcomes go out as broadcasts (vpn_started, vpn_start_err*, vpn_stopped), and
 * other processes read live stats through the companion, which queries the local socket.
 */
package com.welvavo.welvavo4android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.TrafficStats
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.Process
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.welvavo.welvavo4android.MyApplication
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.model.LatencyModel
import com.welvavo.welvavo4android.model.LatencyStatusGo
import com.welvavo.welvavo4android.model.OnlineGame
import com.welvavo.welvavo4android.model.TrafficStatsGo
import org.json.JSONObject
import tun2socks.Tun2socks
import java.io.IOException
import java.net.InetAddress
import java.net.URL
import java.net.UnknownHostException
import java.util.Timer
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlin.concurrent.timer

/**
 * 加速服务（运行在 :bg 进程）：按服务器下发的加速配置（core_info）建立 VPN 通道，交给 tun2socks；
 * 以广播回报状态，运行状态和延迟经 MyApplication.vpnLocalSocketFile 上的本地 socket 供其他进程读取。
 */
class SimpleVpnService : VpnService() {

    /**
     * One thread, so startVpn and stopVpn never overlap and tun is tested and set without a lock.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val gson = Gson()

    /**
     * Non-null only while a tunnel runs; volatile because the receiver reads it on the main
     * thread.
     */
    @Volatile
    private var tun: ParcelFileDescriptor? = null
    @Volatile
    private var stats: TrafficStatsGo? = null
    /**
     * Touched by the timer, socket and worker threads, always inside synchronized(latency), as is
     * latencySum.
     */
    private val latency = LatencyStatusGo()
    private var latencySum = 0L
    private var latencyTimer: Timer? = null
    private var localServer: LocalServerSocket? = null
    /**
     * This uid's byte counts when the tunnel came up; answer reports the growth since then.
     */
    private var rxStart = 0L
    private var txStart = 0L

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Stop is queued behind any pending start. A ping gets a pong only while a tunnel
            // runs, so no reply means not running.
            when (intent?.action) {
                "$packageName.stop_vpn" -> worker.execute { stopVpn() }
                "$packageName.ping" -> if (tun != null) sendBroadcast(Intent("$packageName.pong"))
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        ContextCompat.registerReceiver(this, receiver, IntentFilter().apply {
            addAction("$packageName.stop_vpn")
            addAction("$packageName.ping")
        }, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        worker.execute { startVpn(intent) }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        // 其他 VPN 应用接管了网络
        worker.execute { stopVpn() }
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        // shutdown still runs tasks already queued, so this stop executes.
        worker.execute { stopVpn() }
        worker.shutdown()
        super.onDestroy()
    }

    private fun startVpn(intent: Intent?) {
        val prefs = getSharedPreferences(getString(R.string.config_preference), Context.MODE_MULTI_PROCESS)
        val game = intent?.getSerializableExtra("game") as? OnlineGame
        var config = intent?.getStringExtra("core_info")
        val name: String?
        val appId: String?
        val fromScreen = game != null && !config.isNullOrEmpty()
        // Both the game and a non-empty config are needed; otherwise all three values come from
        // the last saved session.
        if (fromScreen) {
            name = game!!.name
            appId = game.appId
        } else {
            // 从快捷开关启动：沿用上次加速的游戏和配置
            config = prefs.getString(KEY_CONFIG, null)
            name = prefs.getString(KEY_GAME_NAME, null)
            appId = prefs.getString(KEY_APP_ID, null)
        }

        // A running tunnel is never replaced. The same game just re-announces vpn_started, another
        // game gets an error naming the running one, and the call ends either way.
        tun?.let {
            stats?.let { running ->
                if (running.appId == appId) {
                    sendBroadcast(Intent("$packageName.vpn_started"))
                } else {
                    // 一次只加速一个游戏，运行中的加速不受影响
                    sendBroadcast(Intent("$packageName.vpn_start_err").putExtra("message", "${running.name}正在加速,请先停止加速"))
                }
            }
            return
        }

        val core = try {
            // With no config, the !! throws inside the try, so it ends as the same config error as
            // bad JSON.
            JSONObject(config!!)
        } catch (e: Exception) {
            null
        }
        val proxy = core?.optString("proxy")
        // "h:1080" gives host "h" and port 1080. Without ':' the whole string is taken, which
        // fails toIntOrNull unless it is all digits and so ends as a config error.
        val port = proxy?.substringAfterLast(':')?.toIntOrNull()
        if (name == null || appId == null || port == null) {
            Log.w(TAG, "no usable config, game:$name")
            end(Intent("$packageName.vpn_start_err_config"))
            return
        }
        val host = proxy.substringBeforeLast(':')
        try {
            // An unknown node fails with its own broadcast before any interface is built.
            InetAddress.getByName(host)
        } catch (e: UnknownHostException) {
            Log.w(TAG, "node $host does not resolve")
            end(Intent("$packageName.vpn_start_err_dns"))
            return
        }
        // Extras win over the config. optString gives "" for a missing key, and an empty rule url
        // routes everything.
        val region = intent?.getStringExtra("region") ?: core!!.optString("server_region")
        val ruleUrl = intent?.getStringExtra("rule_url") ?: core!!.optString("rule_url")
        val routes = try {
            loadRoutes(ruleUrl)
        } catch (e: IOException) {
            // A malformed rule url is an IOException too and ends here.
            fail("获取加速规则失败")
            return
        }

        val fd = try {
            val builder = Builder()
                .setSession("$name-$region")
                .setMtu(MTU)
                .addAddress(TUN_ADDRESS, 32)
            routes.forEach { builder.addRoute(it.substringBefore('/'), it.substringAfter('/').toInt()) }
            setupApps(builder, prefs, appId)
            // establish returns null when the user has not granted this app VPN permission.
            builder.establish()
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "bad rules from $ruleUrl", e)
            end(Intent("$packageName.vpn_start_err_config"))
            return
        }
        if (fd == null) {
            fail("未获得VPN连接授权")
            return
        }
        // An empty returned string means the tunnel is up; any other text is the error that is
        // shown.
        val error = Tun2socks.startTunnel(fd.fd, config!!)
        if (error.isNotEmpty()) {
            fd.close()
            fail(error)
            return
        }

        try {
            startLocalServer()
        } catch (e: IOException) {
            Log.e(TAG, "local socket", e)
            Tun2socks.stopTunnel()
            fd.close()
            fail("加速服务启动失败")
            return
        }
        if (fromScreen) {
            // Only screen starts are saved, so a quick-toggle start reuses the last game chosen on
            // screen.
            prefs.edit().putString(KEY_CONFIG, config).putString(KEY_GAME_NAME, name).putString(KEY_APP_ID, appId).commit()
        }
        // Assigned only after every step has succeeded, so a failed start leaves tun null and the
        // next start tries afresh.
        tun = fd
        rxStart = TrafficStats.getUidRxBytes(Process.myUid())
        txStart = TrafficStats.getUidTxBytes(Process.myUid())
        stats = TrafficStatsGo().also {
            it.appId = appId
            it.name = name
            it.startTime = System.currentTimeMillis() / 1000
            it.isRunning = true
        }
        synchronized(latency) {
            latency.counter = 0
            latency.successCounter = 0
            latency.latencyAvg = 0
            latencySum = 0
        }
        // Daemon timer with no initial delay: the first probe runs at once, then every 2000 ms.
        latencyTimer = timer("vpn-latency", true, 0L, LATENCY_PERIOD_MS) { probe(host, port) }
        sendBroadcast(Intent("$packageName.vpn_started"))
    }

    private fun fail(message: String) {
        Log.w(TAG, "start failed: $message")
        end(Intent("$packageName.vpn_start_err").putExtra("message", message))
    }

    private fun end(state: Intent) {
        stopSelf()
        sendBroadcast(state)
    }

    /**
     * 规则文件每行一个走加速通道的网段（CIDR），# 开头为注释；没有规则地址时全部流量走加速通道
     */
    private fun loadRoutes(ruleUrl: String): List<String> {
        if (ruleUrl.isEmpty()) return listOf("0.0.0.0/0")
        val lines = URL(ruleUrl).openStream().bufferedReader().use { it.readLines() }
        return lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
    }

    /**
     * 分应用设置（PerAppFragment）：开启时只有所列应用和当前游戏走加速通道，否则除本应用外全部
     */
    private fun setupApps(builder: Builder, prefs: SharedPreferences, appId: String) {
        if (prefs.getBoolean(KEY_PER_APP, false)) {
            // Whitespace and commas both separate, and the game is always added. "a.b, c.d" with
            // game "c.d" yields a.b and c.d once each; an empty list leaves just the game.
            val apps = prefs.getString(KEY_PER_APP_LIST, "")!!.split(Regex("[\\s,]+")) + appId
            for (app in apps.filter { it.isNotEmpty() }.distinct()) {
                try {
                    builder.addAllowedApplication(app)
                } catch (e: PackageManager.NameNotFoundException) {
                    Log.i(TAG, "$app not installed")
                }
            }
        } else {
            // Keeps this app's own sockets, the tunnel's upstream included, outside the VPN.
            builder.addDisallowedApplication(packageName)
        }
    }

    private fun probe(host: String, port: Int) {
        val result = Tun2socks.laten(host, 1, port)?.let { gson.fromJson(it, LatencyModel::class.java) }
        synchronized(latency) {
            latency.counter++
            if (result != null && result.lost == "0") {
                latency.successCounter++
                latencySum += result.avg.toLong()
                // Integer mean over successful probes: averages of 30 and 45 give a sum of 75 and
                // a latencyAvg of 37, while counter also counts failures.
                latency.latencyAvg = (latencySum / latency.successCounter).toInt()
            }
        }
    }

    private fun startLocalServer() {
        val file = (application as MyApplication).vpnLocalSocketFile
        // A leftover socket file would make bind fail, so it is removed first.
        file.delete()
        val socket = LocalSocket()
        socket.bind(LocalSocketAddress(file.absolutePath, LocalSocketAddress.Namespace.FILESYSTEM))
        val server = LocalServerSocket(socket.fileDescriptor)
        localServer = server
        thread(isDaemon = true, name = "vpn-local-socket") {
            while (true) {
                val client = try {
                    server.accept()
                } catch (e: IOException) {
                    break
                }
                // Compared by identity. After stopVpn clears the field, the wake-up connection
                // from query("stop") lands here and ends the loop, which then closes both sockets.
                if (localServer !== server) {
                    client.close()
                    break
                }
                try {
                    client.use { answer(it) }
                } catch (e: IOException) {
                    Log.w(TAG, "local socket", e)
                }
            }
            server.close()
            socket.close()
        }
    }

    private fun answer(client: LocalSocket) {
        val reply = when (client.inputStream.bufferedReader().readLine()) {
            "traffic" -> stats?.let {
                // Clamped to 0..Int.MAX_VALUE because the fields are Int and the difference can be
                // negative; a growth of 3,000,000,000 bytes reports 2147483647.
                it.rx = (TrafficStats.getUidRxBytes(Process.myUid()) - rxStart).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
                it.tx = (TrafficStats.getUidTxBytes(Process.myUid()) - txStart).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
                gson.toJson(it)
            }
            "latency" -> synchronized(latency) { gson.toJson(latency) }
            else -> null
        }
        // Unknown requests and a stopped tunnel get an empty line, which query turns into null.
        client.outputStream.write("${reply ?: ""}\n".toByteArray())
    }

    private fun stopVpn() {
        // Stop can come from the broadcast, onRevoke and onDestroy; only the first finds tun set
        // and does the work.
        val fd = tun ?: return
        // Cleared first so ping and traffic requests report not running during teardown.
        tun = null
        stats = null
        latencyTimer?.cancel()
        Tun2socks.stopTunnel()
        fd.close()
        localServer?.let {
            localServer = null
            // 唤醒阻塞在 accept 上的线程，让它关闭 socket
            query("stop")
            (application as MyApplication).vpnLocalSocketFile.delete()
        }
        end(Intent("$packageName.vpn_stopped"))
    }

    companion object {
        private val TAG = SimpleVpnService::class.java.simpleName
        private const val TUN_ADDRESS = "10.8.0.2"
        private const val MTU = 1500
        private const val LATENCY_PERIOD_MS = 2000L
        private const val KEY_CONFIG = "preference_config_key"
        private const val KEY_GAME_NAME = "preference_last_game_name"
        private const val KEY_APP_ID = "preference_last_app_id"
        private const val KEY_PER_APP = "per_app_proxy"
        private const val KEY_PER_APP_LIST = "per_app_list"

        /**
         * 向加速服务的本地 socket 发一行请求，读一行应答；服务未运行时为 null
         */
        private fun query(request: String): String? = try {
            LocalSocket().use { socket ->
                socket.connect(
                    LocalSocketAddress(
                        MyApplication.app.vpnLocalSocketFile.absolutePath,
                        LocalSocketAddress.Namespace.FILESYSTEM
                    )
                )
                socket.outputStream.write("$request\n".toByteArray())
                socket.inputStream.bufferedReader().readLine()?.takeIf { it.isNotEmpty() }
            }
        } catch (e: IOException) {
            null
        }

        /**
         * 加速中的延迟统计；没有运行中的加速时为 null
         */
        val latencyStatus: LatencyStatusGo?
            get() = query("latency")?.let { Gson().fromJson(it, LatencyStatusGo::class.java) }

        /**
         * 加速中的流量统计；没有运行中的加速时为 null
         */
        @get:JvmName("trafficStats")
        val trafficStatsFromLocalService: TrafficStatsGo?
            get() = getTrafficStatsFromLocalService()

        fun getTrafficStatsFromLocalService(): TrafficStatsGo? =
            query("traffic")?.let { Gson().fromJson(it, TrafficStatsGo::class.java) }
    }
}
