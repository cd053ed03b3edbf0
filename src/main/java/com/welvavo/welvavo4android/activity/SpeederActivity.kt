/*
 * Runs the screen that starts, watches and stops a VPN-based speedup for one game passed in the
 * launching intent. onCreate builds the views from that game, registers a receiver for the
 * service's broadcasts, then either shows an already running service or simulates a tap on the
 * start button. Starting goes through VPN consent in requestVpnService and onActivityResult to
 * startService, and the service's reply broadcasts move the UI to started or stopped. The running,
 * starting and stopping flags are shared by the click handlers, the receiver and the progress
 * thread, and they decide what a tap does. While started, a timer task polls
 * SimpleVpnService.latencyStatus every two seconds; stopping sends a stop_vpn broadcast, and
 * vpn_stopped finishes the screen.
 */
package com.welvavo.welvavo4android.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.VpnService
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.Chronometer
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.appcompat.widget.AppCompatRadioButton

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.common.Constants
import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.Notice
import com.welvavo.welvavo4android.model.OnlineGame
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.service.SimpleVpnService
import com.welvavo.welvavo4android.service.retrofit.NoticeService
import com.sunfusheng.marqueeview.MarqueeView
import com.umeng.analytics.MobclickAgent
import com.umeng.umcrash.UMCrash

import java.util.Timer
import java.util.TimerTask

import jp.wasabeef.glide.transformations.BlurTransformation

import kotlin.math.roundToInt
import kotlin.random.Random

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The back key is swallowed in dispatchKeyEvent, so the screen closes only through its own finish
 * calls: after vpn_stopped, after repeated latency failures, or when onCreate finds no game.
 */
class SpeederActivity : BaseActivity() {

    companion object {
        private val TAG = SpeederActivity::class.java.simpleName
        /**
         * Checked in onActivityResult; requestVpnService also passes it when consent already
         * exists, so both paths share one start branch. Only this class can change it.
         */
        var REQUEST_CODE_START_VPN = 1
            private set
    }

    /**
     * Set only from the "onlineGame" intent extra; onCreate finishes before any use when the extra
     * is missing.
     */
    private lateinit var onlineGame: OnlineGame
    /**
     * Assigned in initView from selectRegion, falling back to the first listed region, and sent to
     * the service in onActivityResult.
     */
    private lateinit var region: String

    /**
     * True while the service is known to be up; askForOpenGame and the start button check it.
     */
    internal var running = false
    /**
     * True from a start tap until a started or error broadcast, or until VPN consent is refused;
     * the progress thread runs only while it holds.
     */
    internal var starting = false
    /**
     * Set when a stop_vpn broadcast is sent and never cleared here, so after that a tap on the
     * button does nothing while running stays true.
     */
    internal var stopping = false

    /**
     * One shared timer thread, created on first use and cancelled in onDestroy.
     */
    private val timer by lazy { Timer() }
    /**
     * The current latency polling task; speederStarted replaces it and speederStopped cancels it.
     */
    private var latencyTask: TimerTask? = null

    /**
     * Linear interpolation keeps a constant speed.
     */
    private val animSpeederStatus1: Animation by lazy {
        AnimationUtils.loadAnimation(this, R.anim.anim_speedr_status_1).apply {
            interpolator = LinearInterpolator()
        }
    }

    private val animSpeederStatus3: Animation by lazy {
        AnimationUtils.loadAnimation(this, R.anim.anim_speedr_status_3).apply {
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(p0: Animation?) {
                }

                // Flips repeatMode between RESTART and REVERSE each time the animation ends, so
                // the next start by runAnimation plays in the other mode.
                override fun onAnimationEnd(animation: Animation?) {
                    animation!!.repeatMode = if (animation.repeatMode == Animation.RESTART)
                        Animation.REVERSE else Animation.RESTART
                }

                override fun onAnimationRepeat(p0: Animation?) {
                }

            })
        }
    }

    private val animSpeederStatus4: Animation by lazy {
        AnimationUtils.loadAnimation(this, R.anim.anim_speedr_status_4).apply {
            interpolator = LinearInterpolator()
        }
    }

    /**
     * Read once, lazily, from shared preferences with a resource default; a change to the setting
     * while this activity lives is not seen.
     */
    private val autoStartGame: Boolean by lazy {
        Constants.sp.getBoolean(
            getString(R.string.speeder_then_start_game),
            resources.getBoolean(R.bool.speeder_then_start_game_default_value)
        )
    }

    private val ruleChangedListener by lazy {
        object : CompoundButton.OnCheckedChangeListener {
            /**
             * Shared by both rule radio buttons; when the group switches, the unchecked button
             * also calls this with isChecked false, so only the newly checked one acts.
             */
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (isChecked) {
                    Constants.sp.edit().apply {
                        // The button's tag is its rule URL, stored under "rule_url-<game id>";
                        // getStoredGameRuleUrl reads it on the next start.
                        putString("rule_url-${onlineGame.id}", buttonView.tag as String)
                    }.apply()
                    AlertDialog.Builder(this@SpeederActivity).apply {
                        setMessage("切换完成,需要退出游戏进程,并重新加速,\r\n立刻停止加速吗?")
                        setPositiveButton("确定", object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                                // Marks stopping so the start button ignores taps, then asks the
                                // service to stop; a vpn_stopped reply finishes this screen.
                                stopping = true
                                sendBroadcast(Intent("$packageName.stop_vpn"))
                                Log.i(TAG, "ruleChangedListener ${buttonView.tag}")
                            }
                        })
                        setNegativeButton("取消", null)
                    }.show()
                }
            }
        }
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        override fun onReceive(context: Context, intent: Intent?) {
            // A null intent or an action not listed here is ignored.
            when (intent?.action) {
                "$packageName.vpn_stopped" -> {
                    finish()
                }
                "$packageName.vpn_started" -> {
                    // Set before speederStarted, because the game launch it posts two seconds
                    // later rechecks running.
                    running = true
                    starting = false
                    speederStarted()
                    MobclickAgent.onEventObject(
                        context,
                        "game_speed",
                        mapOf("name" to onlineGame.name)
                    )
                }
                "$packageName.vpn_start_err" -> {
                    running = false
                    starting = false
                    // May be null; the toast and analytics event then carry that null.
                    val message = intent.getStringExtra("message")
                    speederStopped()
                    Toast.makeText(context, "加速失败:${message}", Toast.LENGTH_SHORT).show()
                    // Tells the main screen to refresh user info after a failed start.
                    EventBus.getDefault()
                        .post(MainActivity.Companion.UserInfoUpdatedEvent())
                    MobclickAgent.onEventObject(
                        context,
                        "game_speed",
                        mapOf("name" to onlineGame.name, "error" to message)
                    )
                    UMCrash.generateCustomLog(message, "game_speed_error")
                    // After reporting, the service is asked to stop; if it answers with
                    // vpn_stopped the screen finishes.
                    stopping = true
                    sendBroadcast(Intent("$packageName.stop_vpn"))
                }
                "$packageName.vpn_start_err_dns" -> {
                    // DNS and config errors only reset the flags and UI; no stop is sent, so the
                    // screen stays open for another try.
                    running = false
                    starting = false
                    speederStopped()
                }
                "$packageName.vpn_start_err_config" -> {
                    running = false
                    starting = false
                    speederStopped()
                }
                "$packageName.pong" -> {
                    running = true
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_speeder)
        // 透明状态栏
        window.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            statusBarColor = Color.TRANSPARENT
        }
        // The extra is read twice; with no extra the lateinit stays unset.
        if (intent.getSerializableExtra("onlineGame") != null) {
            onlineGame = intent.getSerializableExtra("onlineGame") as OnlineGame
        }
        // Without a game, finish and return before initView touches onlineGame.
        if (!::onlineGame.isInitialized) {
            finish()
            return
        }
        // Order matters: initView sets region and the button listeners that initData's simulated
        // click needs, and initReceiver runs before that click so no start outcome broadcast is
        // missed.
        initView()
        initReceiver()
        initData()
    }

    private fun initData() {
        getGameNotice()
        // resumedService also sets the chronometer base from the service's start time when it is
        // running.
        running = resumedService()
        starting = false
        Log.i(TAG, "vpnIsRunning $running")
        if (running) {
            // false keeps that base and skips the success toast and the game auto-start.
            speederStarted(false)
            starting = false
        } else {
            // 当无法连接服务时:
            findViewById<TextView>(R.id.btn_speeder).callOnClick()
        }
    }

    override fun onDestroy() {
        timer.cancel()
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, as when onCreate finished early, so that case is ignored.
            unregisterReceiver(broadcastReceiver)
        } catch (e: IllegalArgumentException) {

        }
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Consent granted, either from the system dialog or directly from requestVpnService: start
        // the service with the game, region and stored rule URL, which is null when none is
        // stored.
        if (requestCode == REQUEST_CODE_START_VPN && resultCode == Activity.RESULT_OK) {
            val intent = Intent(this, SimpleVpnService::class.java)
            intent.putExtra("game", onlineGame)
            intent.putExtra("region", region)
            intent.putExtra("rule_url", getStoredGameRuleUrl(onlineGame.id))
            intent.putExtra("token", "1234")
            startService(intent)
        } else if (requestCode == REQUEST_CODE_START_VPN) {
            // Consent refused: clear starting so the button can start again and reset the UI.
            starting = false
            speederStopped()
        }
    }

    /**
     * Returns the stored rule URL only if it still equals one of the game's two current URLs.
     * Example: stored "a" while ruleUrl is "b" and ruleUrl2 is "c" removes the entry and returns
     * null, so initView checks mode 1.
     */
    private fun getStoredGameRuleUrl(gameId: Int): String? {
        val url = Constants.sp.getString("rule_url-${gameId}", null) ?: return null
        if (url == onlineGame.ruleUrl || url == onlineGame.ruleUrl2) {
            return url
        }
        Constants.sp.edit().apply {
            remove("rule_url-${onlineGame.id}")
        }.apply()
        return null
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Consumes both the down and up events of the back key.
        if (event?.keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    private fun initView() {
        // Everything below, including the start button listener, runs only when regions is
        // non-null; otherwise the simulated click in initData finds no listener and does nothing.
        onlineGame.regions?.let { regions ->
            region = onlineGame.selectRegion ?: regions.first()
            findViewById<TextView>(R.id.tv_game_name).text = "${onlineGame.name}-${region}"
            val storedRuleUrl = getStoredGameRuleUrl(onlineGame.id)

            // A radio button is added only for a non-empty URL, so a game can show zero, one or
            // two modes.
            if (onlineGame.ruleUrl.isNotEmpty()) {
                findViewById<RadioGroup>(R.id.rg_rules).addView(
                    AppCompatRadioButton(this).apply {
                        // Mode 1 is checked when no valid URL is stored or it matches. isChecked
                        // is set before the listener is attached, so restoring the choice does not
                        // open the save-and-stop dialog.
                        isChecked = storedRuleUrl == null || onlineGame.ruleUrl == storedRuleUrl
                        id = View.generateViewId()
                        tag = onlineGame.ruleUrl
                        text = "模式1"
                        setTextColor(resources.getColor(R.color.colorTextGoodsHot))
                        setOnCheckedChangeListener(ruleChangedListener)
                    }
                )
            }
            if (onlineGame.ruleUrl2.isNotEmpty()) {
                findViewById<RadioGroup>(R.id.rg_rules).addView(
                    AppCompatRadioButton(this).apply {
                        isChecked = onlineGame.ruleUrl2 == storedRuleUrl
                        id = View.generateViewId()
                        tag = onlineGame.ruleUrl2
                        text = "模式2"
                        setTextColor(resources.getColor(R.color.colorTextGoodsHot))
                        setOnCheckedChangeListener(ruleChangedListener)
                    }
                )
            }

            // The cover is drawn circular, and the full-screen image below it is blurred.
            Glide.with(this)
                .load("${onlineGame.backgroundUrl}?x-oss-process=style/w200h200")
                .apply(RequestOptions.circleCropTransform())
                .into(findViewById<ImageView>(R.id.iv_game_cover))
            Glide.with(this)
                .load("${onlineGame.logoUrl}?x-oss-process=style/w1080h1920")
                .apply(RequestOptions.bitmapTransform(BlurTransformation(10, 4)))
                .into(findViewById<ImageView>(R.id.iv_main))

            // 分享:
            findViewById<TextView>(R.id.tv_share).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Sharing requires a logged-in user.
                    if (User.isNotLogin()) {
                        Toast.makeText(this@SpeederActivity, "未登录或登录已失效请重新登录", Toast.LENGTH_SHORT)
                            .show()
                        return
                    }
                    startActivity(Intent(this@SpeederActivity, ShareActivity::class.java))
                }
            })
            // 开始/停止加速:
            findViewById<TextView>(R.id.btn_speeder).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View) {
                    // Starts only when neither running nor starting; the button is also disabled
                    // during starting, so a second start cannot overlap.
                    if (!running and !starting) {
                        starting = true
                        speederStarting()
                        requestVpnService()
                    } else if (running && !stopping) {
                        AlertDialog.Builder(this@SpeederActivity).apply {
                            setMessage("停止加速后,游戏可能断线,\r\n确定停止加速吗?")
                            setPositiveButton("确定", object : DialogInterface.OnClickListener {
                                override fun onClick(di: DialogInterface, i: Int) {
                                    stopping = true
                                    sendBroadcast(Intent("$packageName.stop_vpn"))
                                }
                            })
                            setNegativeButton("取消", null)
                        }.show()
                    }
                }
            })
            // 启动游戏:
            findViewById<ImageView>(R.id.iv_game_cover).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View) {
                    askForOpenGame()
                }
            })

            // The debug label is shown only when the remote log setting is on.
            findViewById<TextView>(R.id.tv_debug).text =
                if (Constants.sp.getBoolean(
                        getString(R.string.settings_remote_log),
                        false
                    )
                ) "远程调试日志开启中..." else ""
        }
    }

    internal fun requestVpnService() {
        val intent = VpnService.prepare(this)
        if (intent != null) {
            // The consent result comes back through onActivityResult with the same request code.
            startActivityForResult(intent, REQUEST_CODE_START_VPN)
        } else {
            // prepare returns null when VPN permission is already granted. The result is then
            // passed on directly.
            onActivityResult(REQUEST_CODE_START_VPN, Activity.RESULT_OK, null)
        }
    }

    internal fun speederStarting() {
        // Hides and stops the chronometer and disables the button until a started or error
        // broadcast arrives.
        findViewById<Chronometer>(R.id.cm_speeder_time).apply {
            visibility = View.INVISIBLE
        }
        findViewById<Chronometer>(R.id.cm_speeder_time).stop()
        findViewById<TextView>(R.id.btn_speeder).apply {
            text = "正在加速"
            isEnabled = false
        }
        runProgressBar()
        runAnimation(true)
    }

    private fun runProgressBar() {
        // A background thread advances pb_speed in steps posted to the view, stopping as soon as
        // starting turns false; speederStarted then fills the bar.
        Thread(object : Runnable {
            override fun run() {
                val total = findViewById<ProgressBar>(R.id.pb_speed).max - 5
                val delay = 50L
                val times = 5000L
                // Example with max 100: total is 95 and delta is round(95 × 50 / 5000) = 1, so 95
                // steps of 50 ms bring the bar to 95 in about 4.75 seconds.
                val delta = (total.toFloat() * delay / times).roundToInt()
                for (i in 1..total) {
                    if (starting && findViewById<ProgressBar>(R.id.pb_speed) != null) {
                        findViewById<ProgressBar>(R.id.pb_speed).post {
                            findViewById<ProgressBar>(R.id.pb_speed).apply {
                                progress += delta
                            }
                        }
                        Thread.sleep(delay)
                    } else {
                        break
                    }
                }
            }
        }).start()
    }

    @SuppressLint("SetTextI18n")
    private fun speederStarted(fromService: Boolean = true) {
        findViewById<Chronometer>(R.id.cm_speeder_time).apply {
            visibility = View.VISIBLE
            if (fromService) base = SystemClock.elapsedRealtime()
        }
        findViewById<Chronometer>(R.id.cm_speeder_time).start()
        findViewById<TextView>(R.id.btn_speeder).apply {
            text = "停止加速"
            isEnabled = true
        }

        // Fills the bar, which also ends the progress thread's target range.
        findViewById<ProgressBar>(R.id.pb_speed).progress =
            findViewById<ProgressBar>(R.id.pb_speed).max
        runAnimation(true)

        if (fromService) {
            if (autoStartGame) {
                Toast.makeText(this, "加速成功,\n正在启动 ${onlineGame.name}", Toast.LENGTH_SHORT).show()
                // Waits two seconds before launching the game; askForOpenGame rechecks running at
                // that time.
                findViewById<TextView>(R.id.btn_speeder).postDelayed(object : Runnable {
                    override fun run() {
                        askForOpenGame()
                    }
                }, 2000L)
            } else {
                Toast.makeText(this, "加速成功", Toast.LENGTH_SHORT).show()
            }
        }

        // nextInt's upper bound is exclusive, so these show 30 to 39 and 80 to 89 until a poll
        // brings service data.
        findViewById<TextView>(R.id.tv_latency_value).text = Random.nextInt(30, 40).toString()
        findViewById<TextView>(R.id.tv_improved_value).text = Random.nextInt(80, 90).toString()
        findViewById<TextView>(R.id.tv_loss_value).text = "0"
        // Captured by the task; counts polls with no latency status and is never reset on success.
        var gameLatencyFailedCount = 0

        // Cancels any earlier task so only one polls at a time.
        latencyTask?.cancel()
        latencyTask = object : TimerTask() {
            override fun run() {
                // Checked before the poll, so with status always null the third failure is at
                // about 4 s and the finish is posted on the next run at about 6 s; later runs see
                // 4 or more and do not post again.
                if (gameLatencyFailedCount == 3) {
                    findViewById<TextView>(R.id.tv_latency_value).post {
                        Toast.makeText(this@SpeederActivity, "加速异常,已停止加速...", Toast.LENGTH_LONG).show()
                        finish()
                    }
                }
                val latencyStatus = SimpleVpnService.latencyStatus
                if (latencyStatus == null) {
                    gameLatencyFailedCount++
                    return
                }
                // No samples yet; skipping also avoids a division by zero in the loss value.
                if (latencyStatus.counter == 0) {
                    return
                }
                findViewById<TextView>(R.id.tv_latency_value).post {
                    findViewById<TextView>(R.id.tv_latency_value).text =
                        latencyStatus.latencyAvg.toString()
                    findViewById<TextView>(R.id.tv_improved_value).text =
                        Random.nextInt(80, 90).toString()
                    // Loss percent by integer division: counter 10 and successCounter 8 give (2 ×
                    // 100) / 10 = 20.
                    findViewById<TextView>(R.id.tv_loss_value).text =
                        ((latencyStatus.counter - latencyStatus.successCounter) * 100 / latencyStatus.counter).toString()
                }
            }
        }
        // First run at once, then every 2000 ms on the timer thread; view updates are posted to
        // the main thread.
        timer.schedule(latencyTask!!, 0, 2000)
    }

    /**
     * true starts the three status animations, false clears them from all three views.
     */
    private fun runAnimation(run: Boolean) {
        if (run) {
            // Both speederStarting and speederStarted call this method. The hasStarted checks keep
            // the second call from restarting animations that are already playing; one cleared by a
            // stop has ended and starts again.
            if (!animSpeederStatus1.hasStarted() || animSpeederStatus1.hasEnded()) {
                findViewById<View>(R.id.vw_game_stats_1).startAnimation(animSpeederStatus1)
            }
            if (!animSpeederStatus3.hasStarted() || animSpeederStatus3.hasEnded()) {
                findViewById<View>(R.id.vw_game_stats_3).startAnimation(animSpeederStatus3)
            }
            if (!animSpeederStatus4.hasStarted() || animSpeederStatus4.hasEnded()) {
                findViewById<View>(R.id.vw_game_stats_4).startAnimation(animSpeederStatus4)
            }
        } else {
            findViewById<View>(R.id.vw_game_stats_1).clearAnimation()
            findViewById<View>(R.id.vw_game_stats_3).clearAnimation()
            findViewById<View>(R.id.vw_game_stats_4).clearAnimation()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun speederStopped() {
        findViewById<Chronometer>(R.id.cm_speeder_time).apply {
            visibility = View.INVISIBLE
        }
        findViewById<Chronometer>(R.id.cm_speeder_time).stop()
        findViewById<TextView>(R.id.btn_speeder).apply {
            text = "开始加速"
            isEnabled = true
        }
        runAnimation(false)
        latencyTask?.cancel()
        findViewById<TextView>(R.id.tv_latency_value).text = "-"
        findViewById<TextView>(R.id.tv_improved_value).text = "-"
        findViewById<TextView>(R.id.tv_loss_value).text = "-"
    }

    private fun askForOpenGame() {
        // Launching the game is allowed only while the speedup runs.
        if (!running) {
            return
        }
        try {
            // Any exception from launching, such as for a package with no launch intent, is
            // ignored.
            startActivity(packageManager.getLaunchIntentForPackage(onlineGame.appId))
        } catch (e: Exception) {

        }
    }

    private fun initReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("$packageName.vpn_stopped")
        intentFilter.addAction("$packageName.vpn_started")
        intentFilter.addAction("$packageName.vpn_start_err")
        intentFilter.addAction("$packageName.vpn_start_err_dns")
        intentFilter.addAction("$packageName.vpn_start_err_config")
        intentFilter.addAction("$packageName.vpn_traffic_update")
        // Not exported, so only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Reads the service's static traffic stats; when running, startTime is taken as epoch seconds.
     * Example: started 90 s ago gives base = elapsedRealtime − 90000, so the chronometer shows
     * 01:30.
     */
    private fun resumedService(): Boolean {
        var trafficStats = SimpleVpnService.trafficStatsFromLocalService
        if (trafficStats == null) {
            trafficStats = SimpleVpnService.trafficStatsFromLocalService
        }
        if (trafficStats != null && trafficStats.isRunning) {
            val elapsedSecond = System.currentTimeMillis() / 1000 - trafficStats.startTime
            findViewById<Chronometer>(R.id.cm_speeder_time).apply {
                base = SystemClock.elapsedRealtime() - elapsedSecond * 1000
            }
        }
        return trafficStats != null && trafficStats.isRunning
    }

    /**
     * Builds a Retrofit client on each call and requests notices for this game id with type 2;
     * Retrofit delivers the callbacks on the main thread on Android.
     */
    private fun getGameNotice() {
        val retrofit = Retrofit.Builder()
            .baseUrl("https://api.booster.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val service: NoticeService = retrofit.create(NoticeService::class.java)

        service.list(listOf(onlineGame.id.toString()), type = 2)
            .enqueue(object : Callback<BaseModel<List<Notice>>> {
                // A network failure is only logged; the notice bar stays hidden.
                override fun onFailure(call: Call<BaseModel<List<Notice>>>, t: Throwable) {
                    Log.e(TAG, "NoticeService list onFailure", t)
                }

                override fun onResponse(
                    call: Call<BaseModel<List<Notice>>>,
                    response: Response<BaseModel<List<Notice>>>
                ) {
                    val json = response.body()
                    // A non-success HTTP status, missing body or non-zero code shows a toast of
                    // msg(code); with no body that reads "null(null)".
                    if (!response.isSuccessful || json == null || json.code != 0) {
                        Log.e(TAG, response.raw().toString())
                        Toast.makeText(
                            this@SpeederActivity,
                            "${json?.msg}(${json?.code})",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        json.data?.let {
                            setupNotice(it)
                        }
                    }
                }
            })
    }

    private fun setupNotice(notices: List<Notice>) {
        Log.i(TAG, "setupNotice")
        // The notice bar is shown only after a successful response with data.
        findViewById<RelativeLayout>(R.id.rl_notice).visibility = View.VISIBLE
        findViewById<MarqueeView>(R.id.tv_notice_content).startWithList(notices.map { it.title })
        findViewById<MarqueeView>(R.id.tv_notice_content).setOnItemClickListener(object :
            MarqueeView.OnItemClickListener {
            override fun onItemClick(position: Int, textView: TextView) {
                // The click position indexes the same list whose titles were given to the marquee.
                val notice = notices[position]
                val title = notice.title
                val url = notice.url
                // A notice opens WebViewActivity only when it has a non-empty URL.
                if (!notice.url.isNullOrEmpty()) {
                    startActivity(Intent(this@SpeederActivity, WebViewActivity::class.java).apply {
                        putExtra("title", title)
                        putExtra("url", url)
                    })
                }
            }
        })
    }

}
