/*
 * Runs one game's acceleration screen: it reads an OnlineGame from the launching intent, shows the
 * game's name, region, rule choices and notices, and starts or stops the VPN service for it. A
 * start first passes the VPN consent check. It then runs a three-step Retrofit chain (getBypassSS,
 * findLineNodeByGameRegion, getInitInfo) that fills one InitInfoModel and hands the final
 * configuration text to SimpleVpnService. The service answers through package-prefixed broadcasts,
 * and the receiver here updates the running and starting flags and switches the UI between
 * speederStarting, speederStarted and speederStopped. While running, a Timer task polls
 * SimpleVpnService.latencyStatus every two seconds, and a vpn_stopped broadcast finishes the
 * activity.
 */
package com.welvavo.welvavo4android.activity

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.Chronometer
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.edit

import com.bumptech.glide.Glide
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.common.Constants
import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.BypassSSBean
import com.welvavo.welvavo4android.model.InitInfoModel
import com.welvavo.welvavo4android.model.NodeByGameRegionBean
import com.welvavo.welvavo4android.model.Notice
import com.welvavo.welvavo4android.model.OnlineGame
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.service.SimpleVpnService
import com.welvavo.welvavo4android.service.retrofit.CoreService
import com.welvavo.welvavo4android.service.retrofit.NoticeService
import com.welvavo.welvavo4android.util.LogUploadHttp
import com.mikhaellopez.circularimageview.CircularImageView
import com.sunfusheng.marqueeview.MarqueeView
import com.umeng.analytics.MobclickAgent
import com.umeng.umcrash.UMCrash

import java.util.Timer
import java.util.TimerTask

import kotlin.math.roundToInt
import kotlin.random.Random

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class SpeederActivity2 : BaseActivity() {

    /**
     * Runs latencyTask on its own background thread, so the task body has to post view changes; it
     * is cancelled in onDestroy.
     */
    private val timer: Timer by lazy { Timer() }
    /**
     * Status animation shared by speederStarting and speederStarted; the linear interpolator keeps
     * its rate constant through each run.
     */
    private val animSpeederStatus1 by lazy {
        AnimationUtils.loadAnimation(
            this,
            R.anim.anim_speedr_status_1
        ).apply {
            interpolator = LinearInterpolator()
        }
    }
    /**
     * Read from preferences once, on first access, so a change to the auto-start setting while
     * this screen is open is not seen here.
     */
    private val autoStartGame by lazy {
        Constants.sp.getBoolean(
            getString(R.string.speeder_then_start_game),
            resources.getBoolean(R.bool.speeder_then_start_game_default_value)
        )
    }
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED. A refusal broadcasts vpn_start_err with an empty message, so
     * the receiver resets the flags and UI without reporting an error. It then offers a dialog
     * whose confirm button clicks btn_speeder again and whose cancel button closes the screen.
     */
    private val vpnServiceResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
            if (activityResult.resultCode == RESULT_OK) {
                startVpnService()
            } else {
                sendBroadcast(Intent(packageName + ".vpn_start_err").apply {
                    putExtra("message", "")
                })
                AlertDialog.Builder(this)
                    .setMessage("取消网络连接请求会导致无法进行游戏加速,点击确认重试")
                    .setPositiveButton("确定") { _, _ ->
                        findViewById<TextView>(R.id.btn_speeder).callOnClick()
                    }
                    .setNegativeButton("取消") { _, _ ->
                        finish()
                    }
                    .show()
            }
        }

    var state = 1
    /**
     * Attempt counter shared by the three setup steps; each step adds one per request and resets
     * it to zero on success.
     */
    private var retryNum = 0
    /**
     * True once the service reports vpn_started or resumedService finds a session already running;
     * cleared by every start-error broadcast.
     */
    internal var running = false
    /**
     * True from the start click until vpn_started or an error broadcast arrives; the progress
     * thread in runProgressBar stops as soon as it turns false.
     */
    internal var starting = false
    /**
     * Set when the user confirms a stop, so the stop dialog is not offered again while the service
     * shuts down.
     */
    internal var stopping = false

    /**
     * Required: onCreate finishes the activity before any other use when the intent has no
     * onlineGame extra.
     */
    private lateinit var onlineGame: OnlineGame
    /**
     * Set only in initView, from the game's selected region or its first listed region, and sent
     * with every start request.
     */
    private lateinit var region: String

    /**
     * Holds the current latency poller so a later speederStarted call can cancel it instead of
     * running two at once.
     */
    private var latencyTask: TimerTask? = null

    /**
     * Shared by both rule radio buttons. A switch inside the RadioGroup fires it for the button
     * being unchecked and for the one being checked, and only the checked call goes on. That call
     * saves the button's tag under "rule_url-<game id>", where getStoredGameRuleUrl reads it on
     * the next start.
     */
    private val ruleChangedListener by lazy {
        CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked != true) {
                return@OnCheckedChangeListener
            }
            Constants.sp.edit {
                putString(
                    "rule_url-" + onlineGame.id,
                    buttonView.tag as String
                )
            }

            AlertDialog.Builder(this)
                .setMessage("切换完成,需要退出游戏进程,并重新加速,\r\n立刻停止加速吗?")
                .setPositiveButton("确定") { _, _ ->
                    stopping = true
                    // Only asks the service to stop; the new rule takes effect on the next
                    // startVpnService, and the service's vpn_stopped broadcast closes this screen.
                    sendBroadcast(Intent(packageName + ".stop_vpn"))
                    Log.i(
                        TAG,
                        "ruleChangedListener " + buttonView.tag
                    )
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_speeder2)

        (intent.getSerializableExtra("onlineGame"))?.let { game ->
            onlineGame = game as OnlineGame
        }

        // Without a game the screen closes before any view or receiver is set up.
        if (!this::onlineGame.isInitialized) {
            finish()
            return
        }

        // Order matters: initView installs the btn_speeder listener and initReceiver registers for
        // service broadcasts before initData may click that button to start.
        initView()
        initReceiver()
        initData()
    }

    /**
     * The two notice requests run in parallel, type 2 for the marquee and type 3 for the bottom
     * hint. The screen then either reattaches to a VPN session already in progress or starts a new
     * one at once.
     */
    private fun initData() {
        getGameNotice(2)
        getGameNotice(3)
        running = resumedService()
        starting = false
        Log.i(TAG, "vpnIsRunning $running")

        if (running) {
            starting = false
            // isFresh false keeps the chronometer base that resumedService back-dated instead of
            // resetting the timer to zero.
            speederStarted(false)
        } else {
            // Takes the same path as a user tap: speederStarting, then requestVpnService.
            findViewById<TextView>(R.id.btn_speeder).callOnClick()
        }
    }

    override fun onDestroy() {
        timer.cancel()
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, as when onCreate finished early for a missing game, so that case is
            // ignored.
            unregisterReceiver(broadcastReceiver)
        } catch (e: IllegalArgumentException) {
        }
        super.onDestroy()
    }

    /**
     * Builds the request model from token, user id, game id, region and rule URL, leaving four
     * server fields empty for the chain to fill, then runs getBypassSS. A failure message goes out
     * as a vpn_start_err broadcast that this activity's own receiver handles. On success, the
     * configuration text from getInitInfo reaches SimpleVpnService as the "core_info" extra.
     */
    internal fun startVpnService() {
        // A saved choice wins only while getStoredGameRuleUrl still finds it among the game's two
        // rule URLs; otherwise the game's first rule URL is used.
        val ruleUrl = getStoredGameRuleUrl(onlineGame.id) ?: onlineGame.ruleUrl

        val info = InitInfoModel(
            User.getLoginToken(),
            User.getLoginUser()?.id.toString(),
            onlineGame.id.toString(),
            region,
            ruleUrl,
            "",
            "",
            "",
            ""
        )
        // Each start begins with a fresh retry budget, whatever an earlier attempt left behind.
        retryNum = 0
        getBypassSS(info, {
            sendBroadcast(Intent(packageName + ".vpn_start_err").apply {
                putExtra("message", it)
            })
        }, {
            val vpnIntent = Intent(this@SpeederActivity2, SimpleVpnService::class.java)
            // Stamps the current login token onto the game object before it is serialized into the
            // service intent.
            onlineGame.token = User.getLoginToken()
            vpnIntent.putExtra("game", onlineGame)
            vpnIntent.putExtra("region", region)
            vpnIntent.putExtra("rule_url", ruleUrl)
            vpnIntent.putExtra("core_info", it)
            startService(vpnIntent)
        })
    }

    /**
     * Returns the saved rule URL only while it equals ruleUrl or ruleUrl2. A saved value that
     * matches neither, for example after the game's URLs changed, is deleted and null is returned,
     * so callers fall back to the defaults.
     */
    private fun getStoredGameRuleUrl(gameId: Int): String? {
        return Constants.sp.getString("rule_url-$gameId", null)?.let {
            if (it != onlineGame.ruleUrl && it != onlineGame.ruleUrl2) {
                Constants.sp.edit { remove("rule_url-" + onlineGame.id) }
                null
            } else {
                it
            }
        }
    }

    /**
     * Swallows the Back key, so the screen is left only through a finish call, such as the one a
     * vpn_stopped broadcast triggers.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event != null && event.keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Everything here, including region and every click listener, is set only when the game has a
     * regions list. With no selectRegion, that list must be non-empty, because first() throws on
     * an empty list.
     */
    private fun initView() {
        onlineGame.regions?.let {
            region = onlineGame.selectRegion ?: it.first()
            findViewById<TextView>(R.id.tv_game_name).setText("" + onlineGame.name + '-' + region)

            val ruleUrlStored = getStoredGameRuleUrl(onlineGame.id)
            if (onlineGame.ruleUrl.length > 0) {
                val rg = findViewById<RadioGroup>(R.id.rg_rules)
                val rb = AppCompatRadioButton(this)
                // Mode 1 is the default. Example: with nothing saved, mode 1 is checked and mode 2
                // is not; with ruleUrl2 saved, only mode 2 is checked.
                rb.isChecked = ruleUrlStored == null || onlineGame.ruleUrl == ruleUrlStored
                rb.id = View.generateViewId()
                rb.tag = onlineGame.ruleUrl
                rb.text = "模式1"
                rb.setTextColor(rb.resources.getColor(R.color.colorDefaultText))
                // The listener is attached after the initial check state is set, so building the
                // buttons does not raise the switch dialog.
                rb.setOnCheckedChangeListener(ruleChangedListener)
                rg.addView(rb)
            }
            if (onlineGame.ruleUrl2.length > 0) {
                val rg = findViewById<RadioGroup>(R.id.rg_rules)
                val rb = AppCompatRadioButton(this)
                rb.isChecked = onlineGame.ruleUrl2 == ruleUrlStored
                rb.id = View.generateViewId()
                rb.tag = onlineGame.ruleUrl2
                rb.text = "模式2"
                rb.setTextColor(rb.resources.getColor(R.color.colorDefaultText))
                rb.setOnCheckedChangeListener(ruleChangedListener)
                rg.addView(rb)
            }

            Glide.with(this)
                .load("${onlineGame.backgroundUrl}?x-oss-process=style/w200h200")
                .into(findViewById<CircularImageView>(R.id.iv_game_cover))

            findViewById<TextView>(R.id.tv_share).setOnClickListener {
                if (User.isNotLogin()) {
                    Toast.makeText(this@SpeederActivity2, "未登录或登录已失效请重新登录", Toast.LENGTH_SHORT)
                        .show()
                    return@setOnClickListener
                }
                startActivity(
                    Intent(
                        this,
                        WebViewActivity::class.java
                    ).apply {
                        putExtra("title", "我要分享")
                        putExtra("url", "https://static.booster.example/h5/activities/index.html#/share")
                        putExtra("share", true)
                    })
            }

            // When idle (not running and not starting), a click starts acceleration. When running
            // and not already stopping, it asks to confirm a stop. Any other state, such as
            // mid-start, does nothing.
            findViewById<TextView>(R.id.btn_speeder).setOnClickListener {
                if (!running && !starting) {
                    starting = true
                    findViewById<ProgressBar>(R.id.pb_speed).progress = 0

                    LogUploadHttp.getInstance().play(3001, onlineGame.id)
                    // The UI goes to its in-progress look before the consent check, and a refusal
                    // is undone by speederStopped through the vpn_start_err broadcast.
                    speederStarting()

                    requestVpnService()
                } else if (running && !stopping) {
                    AlertDialog.Builder(this@SpeederActivity2)
                        .setMessage("停止加速后,游戏可能断线,\r\n确定停止加速吗?")
                        .setPositiveButton("确定") { _, _ ->
                            stopping = true
                            // Only requests the stop; the UI stays as it is until the service
                            // answers with vpn_stopped, which finishes the screen.
                            sendBroadcast(Intent(packageName + ".stop_vpn"))
                        }
                        .setNegativeButton("取消", null)
                        .show()
                }
            }

            // Opening the game works only while running; askForOpenGame returns early otherwise.
            findViewById<CircularImageView>(R.id.iv_game_cover).setOnClickListener {
                askForOpenGame()
            }

            findViewById<TextView>(R.id.tv_start_game).setOnClickListener {
                findViewById<CircularImageView>(R.id.iv_game_cover).callOnClick()
            }
        }
    }

    /**
     * VpnService.prepare returns null when this app already holds VPN permission, and then the
     * service starts directly. Otherwise the system consent screen is launched, and its result
     * continues in vpnServiceResultLauncher.
     */
    internal fun requestVpnService() {
        val vpnIntent = VpnService.prepare(this)
        if (vpnIntent != null) {
            vpnServiceResultLauncher.launch(vpnIntent)
        } else {
            startVpnService()
        }
    }

    /**
     * Hides and halts the timer and disables the button, so no second tap can start or stop while
     * the service comes up.
     */
    internal fun speederStarting() {
        findViewById<Chronometer>(R.id.cm_speeder_time).visibility = View.INVISIBLE
        findViewById<Chronometer>(R.id.cm_speeder_time).stop()
        findViewById<TextView>(R.id.btn_speeder).text = "正在加速"
        findViewById<TextView>(R.id.btn_speeder).isEnabled = false

        runProgressBar()
        runAnimation(true)
    }

    /**
     * Fills the bar on a background thread in 50 ms ticks, posting each increment to the UI
     * thread, until starting is false or the bar is gone. It aims 5 short of max, so the bar
     * reaches full only in speederStarted.
     */
    private fun runProgressBar() {
        Thread {
            val span = findViewById<ProgressBar>(R.id.pb_speed).max - 5
            // Spreads span over about five seconds of 50 ms ticks. Example: max 100 gives span 95
            // and stepPerMS = 95 × 50 / 5000 = 0.95, rounded to a step of 1, so 95 ticks add 95
            // over about 4.75 s.
            val stepPerMS = span.toFloat() * 50L / (1000L * 5)
            val step = stepPerMS.roundToInt()
            for (i in 1..span) {
                if (!starting || findViewById<ProgressBar>(R.id.pb_speed) == null) {
                    break
                }
                findViewById<ProgressBar>(R.id.pb_speed).post {
                    findViewById<ProgressBar>(R.id.pb_speed).progress += step
                }
                Thread.sleep(50)
            }
        }.start()
    }

    /**
     * Called with isFresh true from the vpn_started broadcast and with false from initData when
     * reattaching. Only a fresh start resets the timer, shows the success toast and may
     * auto-launch the game.
     */
    private fun speederStarted(isFresh: Boolean = true) {
        findViewById<Chronometer>(R.id.cm_speeder_time).visibility = View.VISIBLE
        if (isFresh) {
            findViewById<Chronometer>(R.id.cm_speeder_time).base = SystemClock.elapsedRealtime()
        }
        findViewById<Chronometer>(R.id.cm_speeder_time).start()
        findViewById<TextView>(R.id.btn_speeder).text = "停止加速"
        findViewById<TextView>(R.id.btn_speeder).isEnabled = true
        findViewById<ProgressBar>(R.id.pb_speed).progress =
            findViewById<ProgressBar>(R.id.pb_speed).max
        findViewById<TextView>(R.id.btn_speeder).setTextColor(resources.getColor(R.color.black))
        findViewById<TextView>(R.id.btn_speeder).background =
            getDrawable(R.drawable.bg_btn_speed2)
        findViewById<TextView>(R.id.tv_start_game).visibility = View.VISIBLE
        runAnimation(true)
        if (isFresh) {
            if (autoStartGame) {
                // Auto-launch is skipped while the bottom hint from speedupBottomNotice is
                // visible; otherwise it waits 2 s after the toast.
                if (findViewById<LinearLayout>(R.id.linear_hint).visibility == View.GONE) {
                    Toast.makeText(
                        this@SpeederActivity2,
                        "加速成功,\n正在启动 ${onlineGame.name}",
                        Toast.LENGTH_SHORT
                    ).show()
                    findViewById<TextView>(R.id.btn_speeder).postDelayed({
                        askForOpenGame()
                    }, 2000)
                }
            } else {
                Toast.makeText(this@SpeederActivity2, "加速成功", Toast.LENGTH_SHORT).show()
            }
        }

        // Initial figures, shown until the first poll with data overwrites them: latency drawn
        // from 30..39, improvement from 80..89, loss 0.
        findViewById<TextView>(R.id.tv_latency_value).text = Random.nextInt(30, 40).toString()
        findViewById<TextView>(R.id.tv_improved_value).text = Random.nextInt(80, 90).toString()
        findViewById<TextView>(R.id.tv_loss_value).text = 0.toString()

        // Counts polls that found no latencyStatus; the task below captures and updates it.
        var counter = 0
        latencyTask?.cancel()
        // Runs on the timer thread, at once and then every 2000 ms, so every view change is posted
        // to the UI thread.
        latencyTask = object : TimerTask() {
            override fun run() {
                // After three polls with no latencyStatus, the fourth posts a toast and closes the
                // screen. Example: null at 0 s, 2 s and 4 s brings counter to 3, so the run at 6 s
                // finishes the activity.
                if (counter == 3) {
                    findViewById<TextView>(R.id.tv_latency_value).post {
                        Toast.makeText(
                            this@SpeederActivity2,
                            "加速异常,已停止加速...",
                            Toast.LENGTH_LONG
                        ).show()
                        finish()
                    }
                }

                // A status with zero probes is skipped, which also keeps the loss division below
                // from dividing by zero.
                SimpleVpnService.latencyStatus?.let { latencyStatus ->
                    if (latencyStatus.counter == 0) {
                        return@let
                    }
                    findViewById<TextView>(R.id.tv_latency_value).post {
                        findViewById<TextView>(R.id.tv_latency_value).text =
                            latencyStatus.latencyAvg.toString()
                        findViewById<TextView>(R.id.tv_improved_value).text =
                            Random.Default.nextInt(80, 90).toString()
                        // Loss percentage by integer division. Example: counter 20 and
                        // successCounter 19 give (20 − 19) × 100 / 20 = 5.
                        findViewById<TextView>(R.id.tv_loss_value).text =
                            ((latencyStatus.counter - latencyStatus.successCounter) * 100 / latencyStatus.counter).toString()
                    }
                } ?: counter++
            }
        }
        timer.schedule(latencyTask, 0, 2000)
    }

    private fun runAnimation(run: Boolean) {
        if (run) {
            // hasStarted prevents the animation from restarting when speederStarting and then
            // speederStarted both call this; once cleared by a stop it has ended and starts again.
            if (!animSpeederStatus1.hasStarted() || animSpeederStatus1.hasEnded()) {
                findViewById<View>(R.id.vw_game_stats_1).startAnimation(animSpeederStatus1)
            }
        } else {
            findViewById<View>(R.id.vw_game_stats_1).clearAnimation()
        }
    }

    /**
     * Resets the screen to idle: timer hidden, button enabled, animation cleared, poller cancelled
     * and figures blanked. Callers clear running and starting themselves.
     */
    private fun speederStopped() {
        findViewById<Chronometer>(R.id.cm_speeder_time).visibility = View.INVISIBLE
        findViewById<Chronometer>(R.id.cm_speeder_time).stop()
        findViewById<TextView>(R.id.btn_speeder).text = "开始加速"
        findViewById<TextView>(R.id.btn_speeder).isEnabled = true
        runAnimation(false)
        latencyTask?.cancel()
        findViewById<TextView>(R.id.tv_latency_value).text = "-"
        findViewById<TextView>(R.id.tv_improved_value).text = "-"
        findViewById<TextView>(R.id.tv_loss_value).text = "-"
    }

    /**
     * Launches the game's app by its package name through the package manager and records an
     * analytics event. Any exception on the way, such as no launch intent for that package, is
     * ignored.
     */
    private fun askForOpenGame() {
        if (!running) {
            return
        }

        try {
            MobclickAgent.onEventObject(
                this, "setting_game_auto_start", mapOf("name" to onlineGame.name)
            )
            startActivity(packageManager.getLaunchIntentForPackage(onlineGame.appId))
        } catch (e: Exception) {
        }
    }

    private fun initReceiver() {
        // Listens only for the app-prefixed actions, registered as not exported so other apps
        // cannot deliver them; onCreate registers it once and onDestroy removes it.
        ContextCompat.registerReceiver(this, broadcastReceiver, IntentFilter().apply {
            addAction(packageName + ".vpn_stopped")
            addAction(packageName + ".vpn_started")
            addAction(packageName + ".vpn_start_err")
            addAction(packageName + ".vpn_start_err_dns")
            addAction(packageName + ".vpn_start_err_config")
            addAction(packageName + ".vpn_traffic_update")
        }, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // vpn_stopped is the broadcast that closes the screen, and both stop dialogs rely on
            // it.
            if (intent?.action == packageName + ".vpn_stopped") {
                finish()
            } else if (intent?.action == packageName + ".vpn_started") {
                running = true
                starting = false

                speederStarted()
                LogUploadHttp.getInstance().play(3002, onlineGame.id)
                MobclickAgent.onEventObject(
                    context, "game_speed", mapOf("name" to onlineGame.name)
                )
                MobclickAgent.onEventObject(
                    context, "game_speed_complete", mapOf("name" to onlineGame.name)
                )

            } else if (intent?.action == packageName + ".vpn_start_err") {
                // A start failure with a non-empty message is reported through a toast, a
                // user-info refresh event, the log, analytics and a crash log. An empty message,
                // as sent after consent is refused, only resets the state and UI.
                running = false
                starting = false

                speederStopped()
                val errorInfo = intent.getStringExtra("message")
                if (errorInfo?.isNotEmpty() == true) {
                    Toast.makeText(context, "加速失败:$errorInfo", Toast.LENGTH_SHORT)
                        .show()
                    EventBus.getDefault().post(MainActivity.Companion.UserInfoUpdatedEvent(2))
                    LogUploadHttp.getInstance().play(3003, onlineGame.id, errorInfo)
                    MobclickAgent.onEventObject(
                        context, "game_speed", mapOf(
                            "name" to onlineGame.name,
                            "error" to errorInfo
                        )
                    )
                    MobclickAgent.onEventObject(
                        context, "game_speed_fail", mapOf(
                            "name" to onlineGame.name,
                            "error" to errorInfo
                        )
                    )
                    UMCrash.generateCustomLog(errorInfo, "game_speed_error")
                }
            } else if (intent?.action == packageName + ".vpn_start_err_dns") {
                // DNS start errors reset the state and UI without any report.
                running = false
                starting = false
                speederStopped()
            } else if (intent?.action == packageName + ".vpn_start_err_config") {
                // Config errors go to analytics and the log under a fixed error label before the
                // same reset.
                MobclickAgent.onEventObject(
                    context, "game_speed_fail", mapOf(
                        "name" to onlineGame.name,
                        "error" to "vpn_start_err_config"
                    )
                )
                LogUploadHttp.getInstance().play(3003, onlineGame.id, "vpn_start_err_config")
                running = false
                starting = false
                speederStopped()
            } else if (intent?.action == packageName + ".pong") {
                running = true
            }
        }
    }

    /**
     * Reports whether the service's traffic stats say it is running and, if so, back-dates the
     * chronometer to show the time since the service started. Example: a startTime 90 s before now
     * gives base = elapsedRealtime() − 90000, which displays 01:30.
     */
    private fun resumedService(): Boolean {
        val stats = SimpleVpnService.trafficStatsFromLocalService
            ?: SimpleVpnService.trafficStatsFromLocalService
        val isResumed = stats != null && stats.isRunning
        if (isResumed) {
            // startTime is treated as epoch seconds here, measured against the wall clock rather
            // than elapsedRealtime.
            val seconds = (System.currentTimeMillis() / 1000 - stats!!.startTime)
            findViewById<Chronometer>(R.id.cm_speeder_time).base =
                SystemClock.elapsedRealtime() - seconds * 1000
        }
        return isResumed
    }

    // 获取加速工具的通知消息
    private fun getGameNotice(type: Int) {
        // Builds a fresh Retrofit client on each call. The type picks the notice list: 2 for the
        // top marquee and 3 for the bottom hint, as the switch in onResponse shows.
        val retrofit = retrofit2.Retrofit.Builder()
            .baseUrl("https://api.booster.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val service = retrofit.create(NoticeService::class.java)
        val call = service.list(listOf(onlineGame.id.toString()), type = type)
        call.enqueue(object : retrofit2.Callback<BaseModel<List<Notice>>> {
            override fun onResponse(
                call: Call<BaseModel<List<Notice>>>,
                response: Response<BaseModel<List<Notice>>>
            ) {
                // The reply can arrive after the activity is gone, so no UI work is done once
                // isDestroy is set.
                if (isDestroy) {
                    return;
                }
                val body = response.body()
                if (response.isSuccessful && body != null && body.code == 0) {
                    val notices = body.data
                    if (notices == null) {
                        return
                    }
                    when (type) {
                        2 -> setupNotice(body.data!!)
                        3 -> speedupBottomNotice(body.data!!)
                    }
                } else {
                    // A non-success reply, including a non-zero code, is logged and shown as
                    // "msg(code)" in a long toast; network failures are only logged.
                    Log.e(TAG, response.raw().toString())
                    Toast.makeText(
                        this@SpeederActivity2,
                        "${body?.msg}(${body?.code})",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            override fun onFailure(call: Call<BaseModel<List<Notice>>>, t: Throwable) {
                Log.e(TAG, "NoticeService list onFailure", t)
            }
        })
    }

    /**
     * Shows the notice bar only when there are notices. The marquee gets titles in list order, so
     * a clicked position indexes straight back into notices and opens that item's url in
     * WebViewActivity when it has one.
     */
    private fun setupNotice(notices: List<Notice>) {
        Log.i(TAG, "setupNotice")
        if (notices.isNotEmpty()) {
            findViewById<RelativeLayout>(R.id.rl_notice).visibility = View.VISIBLE
        }
        val list = notices.map { it.title }
        findViewById<MarqueeView>(R.id.tv_notice_content).startWithList(list)
        findViewById<MarqueeView>(R.id.tv_notice_content).setOnItemClickListener { position, _ ->
            val n = notices[position]
            val title = n.title
            val url = n.url
            if (url?.isNotEmpty() == true) {
                startActivity(
                    Intent(
                        this,
                        WebViewActivity::class.java
                    ).apply {
                        putExtra("title", title)
                        putExtra("url", url)
                    })
            }
        }
    }

    //加速底部通知
    private fun speedupBottomNotice(notices: List<Notice>) {
        // Shows only the first notice; while this hint is visible, speederStarted does not launch
        // the game automatically.
        if (notices.isNotEmpty()) {
            findViewById<LinearLayout>(R.id.linear_hint).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_hint).text = notices[0].title
        }
        findViewById<TextView>(R.id.tv_hint).setOnClickListener {
            val url = notices[0].url
            if (url?.isNotEmpty() == true) {
                startActivity(
                    Intent(
                        this,
                        WebViewActivity::class.java
                    ).apply {
                        putExtra("title", notices[0].title)
                        putExtra("url", notices[0].url)
                    })
            }
        }
    }


// 获取初始化信息的流程

    /**
     * 步骤1- 获取 ss 服务器信息
     */
    private fun getBypassSS(info: InitInfoModel, onFail: (String) -> Unit, onSuccess: (String) -> Unit) {
        // First of three chained steps, and each step fails only on its third attempt in a row,
        // retrying at once with no delay. Example: two timeouts followed by a success leave
        // retryNum at 0 and move on; three timeouts call onFail with the connection error text.
        retryNum++
        Retrofit.Builder()
            .baseUrl("https://api.booster.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(CoreService::class.java)
            .getBypassSS(info.token, info.server_region)
            .enqueue(object : Callback<BaseModel<BypassSSBean>> {

                override fun onFailure(call: Call<BaseModel<BypassSSBean>>, t: Throwable) {
                    if (isDestroy) {
                        return
                    }
                    if (retryNum == 3) {
                        onFail("连接服务器异常")
                    } else {
                        getBypassSS(info, onFail, onSuccess)
                    }
                }

                override fun onResponse(
                    call: Call<BaseModel<BypassSSBean>>,
                    response: Response<BaseModel<BypassSSBean>>
                ) {
                    if (isDestroy) {
                        return
                    }
                    val res = response.body()
                    if (response.isSuccessful && res != null && res.code == 0) {
                        // Copies the two server fields into info and goes on to the node lookup; a
                        // success reply with null data counts as a failed attempt.
                        res.data?.let {
                            retryNum = 0
                            info.roit_sgp = it.roit_sgp
                            info.shadowsocks = it.shadowsocks
                            findLineNodeByGameRegion(info, onFail, onSuccess)
                        } ?: if (retryNum == 3) {
                            onFail("获取数据为空")
                        } else {
                            getBypassSS(info, onFail, onSuccess)
                        }
                    } else {
                        if (retryNum == 3) {
                            onFail("${res?.msg}")
                        } else {
                            getBypassSS(info, onFail, onSuccess)
                        }
                    }
                }
            })
    }

    /**
     * 步骤2- 获取游戏区域下的地址
     */
    private fun findLineNodeByGameRegion(info: InitInfoModel, onFail: (String) -> Unit, onSuccess: (String) -> Unit) {
        // Second step: fetches nodes for the game in info.server_region under the same
        // three-attempt rule; an empty or null list counts as a failed attempt.
        retryNum++
        Retrofit.Builder()
            .baseUrl("https://api.booster.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(CoreService::class.java)
            .findLineNodeByGameRegion(info.token, info.game_id, info.server_region, "true")
            .enqueue(object : Callback<BaseModel<List<NodeByGameRegionBean>>> {

                override fun onFailure(call: Call<BaseModel<List<NodeByGameRegionBean>>>, t: Throwable) {
                    if (isDestroy) {
                        return
                    }
                    if (retryNum == 3) {
                        onFail("连接服务器异常")
                    } else {
                        findLineNodeByGameRegion(info, onFail, onSuccess)
                    }
                }

                override fun onResponse(
                    call: Call<BaseModel<List<NodeByGameRegionBean>>>,
                    response: Response<BaseModel<List<NodeByGameRegionBean>>>
                ) {
                    if (isDestroy) {
                        return
                    }
                    val res = response.body()
                    if (response.isSuccessful && res != null && res.code == 0) {
                        res.data?.let {
                            if (it.isNotEmpty()) {
                                retryNum = 0
                                // Only the first node is used, stored as
                                // "serverAddress:server_port" with its id as text, for
                                // getInitInfo.
                                info.shadowsocksws = it[0].serverAddress + ":" + it[0].server_port
                                info.shadowsocksws_id = it[0].id.toString()
                                getInitInfo(info, onFail, onSuccess)
                            } else {
                                if (retryNum == 3) {
                                    onFail("获取数据为空")
                                } else {
                                    findLineNodeByGameRegion(info, onFail, onSuccess)
                                }
                            }
                        } ?: if (retryNum == 3) {
                            onFail("获取数据为空")
                        } else {
                            findLineNodeByGameRegion(info, onFail, onSuccess)
                        }
                    } else {
                        if (retryNum == 3) {
                            onFail("${res?.msg}")
                        } else {
                            findLineNodeByGameRegion(info, onFail, onSuccess)
                        }
                    }
                }
            })
    }

    /**
     * 步骤3- 获取服务器配置参数
     */
    private fun getInitInfo(info: InitInfoModel, onFail: (String) -> Unit, onSuccess: (String) -> Unit) {
        // Final step on a separate host, built without a converter, so the body arrives raw and is
        // parsed with JSONObject. An empty body fails at once without a retry, while a non-zero
        // code or a parse error retries until the third attempt.
        retryNum++
        Retrofit.Builder()
            .baseUrl("https://api2.booster.example/")
            .build()
            .create(CoreService::class.java)
            .getInitInfo(
                info.token,
                info.user_id,
                info.game_id,
                info.server_region,
                info.rule_url,
                info.roit_sgp,
                info.shadowsocks,
                info.shadowsocksws,
                info.shadowsocksws_id
            )
            .enqueue(object : Callback<ResponseBody> {

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    if (isDestroy) {
                        return
                    }
                    if (retryNum == 3) {
                        onFail("初始化加速数据失败")
                    } else {
                        getInitInfo(info, onFail, onSuccess)
                    }
                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (isDestroy) {
                        return
                    }
                    val body = response.body()?.string()
                    if (body.isNullOrEmpty()) {
                        onFail("获取游戏初始信息失败")
                        return
                    }
                    try {
                        val obj = JSONObject(body)
                        // optString turns a numeric 0 into "0" as well, and a missing code into
                        // "", which counts as failure.
                        val code = obj.optString("code")
                        val msg = obj.optString("msg")
                        // optString returns a nested JSON object as its JSON text, which is the
                        // string sent to SimpleVpnService as "core_info".
                        val data = obj.optString("data")
                        if (code == "0") {
                            retryNum = 0
                            onSuccess(data)
                        } else {
                            if (retryNum == 3) {
                                onFail(msg)
                            } else {
                                getInitInfo(info, onFail, onSuccess)
                            }
                        }
                    } catch (e: JSONException) {
                        if (retryNum == 3) {
                            onFail("json转换异常")
                        } else {
                            getInitInfo(info, onFail, onSuccess)
                        }
                    } catch (e: Exception) {
                        if (retryNum == 3) {
                            onFail("${e.message}")
                        } else {
                            getInitInfo(info, onFail, onSuccess)
                        }
                    }
                }
            })
    }

    companion object {
        var REQUEST_CODE_START_VPN = 1
            private set
        /**
         * Log tag for every Log call in this activity.
         */
        private val TAG = SpeederActivity2::class.java.simpleName
    }
}
