/*
 * Shows one game's detail page and its action button. onCreate calls initData, which reads the
 * required game_id extra and starts four page loads: detail, news list, game news and notices.
 * pendingRequests counts those loads; each reply decrements it, and the reply that brings it to 0
 * hides the cdl_content cover and dismisses loadingDialog. When the detail arrives, initView
 * stores the first game in data and calls initGameType. initGameType sets the button's look and
 * click handlers from the install state, the local VPN's TrafficStatsGo snapshot, any forced
 * update and the region count. A broadcast receiver and onResume rerun initGameType only once data
 * is initialized, while subscribe, unSubscribe and getSubscribe keep the follow label in step with
 * the server.
 */
package com.welvavo.welvavo4android.activity

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.text.format.Formatter
import android.view.View
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.gson.GsonBuilder
import com.welvavo.welvavo4android.MyApplication
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.adapter.GameInfoBannerAdapter
import com.welvavo.welvavo4android.adapter.GameListAdapter2
import com.welvavo.welvavo4android.adapter.RecentNewAdapter
import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.GamedetailBean
import com.welvavo.welvavo4android.model.Notice
import com.welvavo.welvavo4android.model.OnlineGame
import com.welvavo.welvavo4android.model.News
import com.welvavo.welvavo4android.model.Subscribe
import com.welvavo.welvavo4android.model.SubscribeList
import com.welvavo.welvavo4android.model.TrafficStatsGo
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.service.SimpleVpnService
import com.welvavo.welvavo4android.service.retrofit.GameLibraryService
import com.welvavo.welvavo4android.service.retrofit.NoticeService
import com.welvavo.welvavo4android.storage.DownloadInfo
import com.welvavo.welvavo4android.storage.MyDownloadManager
import com.welvavo.welvavo4android.util.PermissionsUtils
import com.welvavo.welvavo4android.util.Utils
import com.welvavo.welvavo4android.view.ExpandableTextView
import com.umeng.analytics.MobclickAgent
import com.youth.banner.Banner
import com.youth.banner.config.BannerConfig
import com.youth.banner.config.IndicatorConfig
import com.youth.banner.indicator.CircleIndicator
import com.youth.banner.util.BannerUtils

import io.xapk.apkinstaller.utils.toast.SimpleToast

import java.text.DecimalFormat
import java.util.Calendar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Network callbacks below check isDestroy before anything else, so a reply that arrives after the
 * screen is gone never touches its views.
 */
class GameInfoActivity : BaseActivity(){

    /**
     * Set only in initView, from the first item of the detail list. Reading it earlier throws, so
     * every caller outside initView first checks this::data.isInitialized.
     */
    lateinit var data: OnlineGame
    private var menuList: MutableList<Notice>? = null
    private var noticeList: MutableList<Notice>? = null
    /**
     * Replaced in initData by the mandatory game_id extra before any request uses it. getGameNews
     * compares notice ids against this text.
     */
    var game_id: String = "0"
    /**
     * Counts page loads in flight. initData starts all four on the main thread before any Retrofit
     * reply can run there, so the count reaches 4 first. Each reply then steps it down 3, 2, 1, 0,
     * and only the reply that sees 0 closes the cover.
     */
    var pendingRequests = 0
    /**
     * Snapshot of the local VPN state. Taken in initData, refreshed on vpn_started and cleared on
     * vpn_stopped. initGameType and readyToSpeed read it to tell whether this game or another is
     * being sped up.
     */
    var trafficStatsGo: TrafficStatsGo? = null

    /**
     * Lazy, so the lookups run after setContentView. The four fixed views cap how many tags can
     * show.
     */
    private val tagsView by lazy {
        arrayOf<TextView>(
            findViewById(R.id.tv_tag1),
            findViewById(R.id.tv_tag2),
            findViewById(R.id.tv_tag3),
            findViewById(R.id.tv_tag4)
        )
    }

    /**
     * Set each time this screen launches LoginActivity, so onRestart knows to re-read the follow
     * state when the user comes back.
     */
    var isGoToLogin = false

    /**
     * 接收广播 刷新游戏类型
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        // All three actions only redraw the button, and only after data exists. Otherwise
        // initGameType would hit an uninitialized data.
        override fun onReceive(contxt: Context, intent: Intent?) {
            // Fires for any newly installed package, not only this game. initGameType re-checks
            // the install itself, so a redraw for an unrelated package changes nothing.
            if (intent?.action == "android.intent.action.PACKAGE_ADDED") {
                val packageData = intent?.data
                if (packageData?.schemeSpecificPart != null && this@GameInfoActivity::data.isInitialized) {
                    initGameType()
                }
            } else if (intent?.action == "$packageName.vpn_started") {//本地vpn开启广播
                // Fetches fresh stats so initGameType can see whether the running speed-up belongs
                // to this game.
                trafficStatsGo = SimpleVpnService.getTrafficStatsFromLocalService()
                if (this@GameInfoActivity::data.isInitialized) {
                    initGameType()
                }
            } else if (intent?.action == "$packageName.vpn_stopped") {//本地vpn停止广播
                // With the snapshot cleared, initGameType falls through to the install-based
                // branches.
                trafficStatsGo = null
                if (this@GameInfoActivity::data.isInitialized) {
                    initGameType()
                }
            }
        }
    }

    val installGame by lazy {
        PermissionsUtils(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers under a fixed key; onDestroy removes the same key.
        MyApplication.addActivity("GameInfoActivity", this)
        // The layout must be set before initData, because initData looks views up and attaches
        // listeners.
        setContentView(R.layout.activity_game_info)
        initData()

        MobclickAgent.onEvent(this, "game_info")
    }

    fun initData() {
        // 监听app安装
        registerReceiver(broadcastReceiver, IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            // Package-added broadcasts carry a package: data URI, so the filter must name that
            // scheme or it never matches.
            addDataScheme("package")
        })

        // 监听vpn状态
        ContextCompat.registerReceiver(this, broadcastReceiver, IntentFilter().apply {
            // Both actions are prefixed with this app's package name. RECEIVER_NOT_EXPORTED stops
            // other apps from sending them to this registration.
            addAction("$packageName.vpn_started")
            addAction("$packageName.vpn_stopped")
        }, ContextCompat.RECEIVER_NOT_EXPORTED)

        //关注
        findViewById<CardView>(R.id.cardview).setOnClickListener {
            if (User.loginUser != null) {
                if (this@GameInfoActivity::data.isInitialized) data.run {
                    // The current label decides the action: exactly 关注 subscribes, and any other
                    // text unsubscribes. initView, getSubscribe, subscribe and unSubscribe must
                    // keep writing these same strings.
                    val text = findViewById<TextView>(R.id.tv_subscribe).text
                    if (text == "关注")
                        subscribe()
                    else
                        unSubscribe()
                }

            } else {
                Toast.makeText(this, "未登录或登录已失效请重新登录", Toast.LENGTH_SHORT).show()
                // Set before opening login so that onRestart refreshes the follow label on return.
                isGoToLogin = true
                startActivity(Intent(this@GameInfoActivity, LoginActivity::class.java))
            }
        }

        findViewById<CardView>(R.id.cardview_share).setOnClickListener {
            // Sharing needs a logged-in user; otherwise this takes the same path to login as the
            // follow button.
            if (User.loginUser != null) {
                startActivity(Intent(this@GameInfoActivity, ShareActivity::class.java))
            } else {
                Toast.makeText(this, "未登录或登录已失效请重新登录", Toast.LENGTH_SHORT).show()
                isGoToLogin = true
                startActivity(Intent(this@GameInfoActivity, LoginActivity::class.java))
            }
        }

        findViewById<RelativeLayout>(R.id.relative_back).setOnClickListener {
            this.finish()
        }

        // Takes an initial snapshot so that the first initGameType can show a speed-up already
        // running before any broadcast arrives.
        trafficStatsGo = SimpleVpnService.getTrafficStatsFromLocalService()

        // The double bang throws if the extra is missing, so callers must always pass game_id.
        game_id = intent.getStringExtra("game_id")!!
        // The four loads start back to back, and none of their replies can run until initData
        // returns.
        getGameDetail()
        getNewslist()
        getGameNews()
        getGameNotice()
    }

    override fun onPause() {
        super.onPause()
        // Pairs with onPageStart in onResume so the analytics page time covers only the visible
        // period.
        MobclickAgent.onPageEnd("游戏详情")
    }

    override fun onRestart() {
        super.onRestart()
        // Runs only after a trip to login that ended with a token. getSubscribe then relabels the
        // follow button without showing a dialog.
        if (isGoToLogin && !User.loginToken.isNullOrEmpty() ) {
            getSubscribe()
        }
    }

    override fun onResume() {
        super.onResume()
        // Redraws the button on every return. For example, after the game was installed or a
        // speed-up was stopped on another screen.
        if (this::data.isInitialized) initGameType()
        MobclickAgent.onPageStart("游戏详情")
    }

    private fun getGameDetail() {
        // The increment comes before enqueue, so the count already includes this load when any
        // reply is handled.
        pendingRequests++
        //显示等待动画
        loadingDialog.show()
        // Only this loader sets a Gson date format, so Date fields such as logoTagExpireAt parse
        // from yyyy-MM-dd HH:mm:ss text. The other loaders use a plain converter.
        val retrofit = Retrofit.Builder().baseUrl("https://nodeapi2.example/")
            .addConverterFactory(
                GsonConverterFactory.create(
                    GsonBuilder()
                        .setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                )
            )
            .build()
        val service = retrofit.create(GameLibraryService::class.java)
        service.getGameDetail(User.loginToken, game_id)
            .enqueue(object : Callback<BaseModel<GamedetailBean>> {
                override fun onResponse(
                    call: Call<BaseModel<GamedetailBean>>,
                    response: Response<BaseModel<GamedetailBean>>
                ) {
                    // A late reply is dropped before it touches the counter or any view.
                    if (isDestroy) {
                        return
                    }
                    pendingRequests--
                    val bodyModel = response.body()
                    // Success needs an HTTP success, a body and code 0. Otherwise the toast shows
                    // msg(code); a missing body prints as null(null).
                    if (response.isSuccessful && bodyModel != null && bodyModel.code == 0) {
                        val detail = bodyModel.data
                        // An empty game list leaves the header blank, but the counter still drops
                        // and the cover can still close below.
                        if (detail?.data == null || detail.data.isNullOrEmpty()) {
                            // Nothing to show; the cover still closes below.
                        } else {
                            // initView uses only the first game of the list.
                            initView(bodyModel.data?.data)
                        }
                    } else {
                        Toast.makeText(
                            this@GameInfoActivity,
                            bodyModel?.msg.toString() + "(" + (bodyModel?.code?.toString()
                                ?: "null") + ")", Toast.LENGTH_LONG
                        ).show()
                    }

                    // Only the last of the four replies closes the cover. If the detail comes back
                    // second, it sees 2 and leaves the cover up.
                    if (pendingRequests == 0) {
                        this@GameInfoActivity.findViewById<FrameLayout>(R.id.cdl_content).visibility = View.GONE
                        this@GameInfoActivity.loadingDialog.dismiss()
                    }
                }

                // A transport failure counts as a finished load, so the cover still closes when
                // the others are done.
                override fun onFailure(call: Call<BaseModel<GamedetailBean>>, t: Throwable) {
                    if (isDestroy) {
                        return
                    }
                    pendingRequests--
                    Toast.makeText(this@GameInfoActivity, "连接服务器异常...", Toast.LENGTH_LONG)
                        .show()
                    if (pendingRequests == 0) {
                        this@GameInfoActivity.findViewById<FrameLayout>(R.id.cdl_content).visibility = View.GONE
                        loadingDialog.dismiss()
                    }
                }

            })
    }

    /**
     * A null or empty list leaves every view and data untouched. Otherwise it fills the header,
     * the banner, the badge, the follow button and the version card from the first game, then
     * finishes with initGameType.
     */
    fun initView(list: List<OnlineGame>?) {
        if (!list.isNullOrEmpty()) {
            // From here on the guarded refreshes in onReceive, onResume and the follow click
            // become active.
            data = list[0]
            //名字
            findViewById<TextView>(R.id.tv_name).text = data?.name
            //Tags
            if (!data?.tagsArray.isNullOrEmpty()) {
                // index is post-incremented inside the test, so the text uses index - 1. With 2
                // tags, views 0 and 1 show them and views 2 and 3 are hidden; tags beyond the
                // fourth are dropped. With no tags the views keep their layout visibility.
                var index = 0
                tagsView.forEach {
                    if (data?.tagsArray!!.size - 1 >= index++) {
                        it.text = data?.tagsArray!![index - 1]
                        it.visibility = View.VISIBLE
                    } else {
                        it.visibility = View.GONE
                    }
                }
            }
            findViewById<TextView>(R.id.tv_showname).text = data?.showname

            val banner = findViewById<Banner<String, GameInfoBannerAdapter>>(R.id.banner)
            // banner_imgurl holds comma-separated URLs, so "a,b" gives two pages. A null field
            // skips the banner, while an empty string splits into one empty entry and still sets
            // the adapter.
            val bannerList = data?.banner_imgurl?.split(",")
            if (!bannerList.isNullOrEmpty()) {
                // Pages rotate every 5000 ms, with a centered circle indicator raised 20dp from
                // the bottom.
                banner.setAdapter(GameInfoBannerAdapter(bannerList))
                    .setLoopTime(5000)
                    .setIndicator(CircleIndicator(banner.context))
                    .setIndicatorGravity(IndicatorConfig.Direction.CENTER)
                    .setIndicatorMargins(
                        IndicatorConfig.Margins(
                            0, 0, BannerConfig.INDICATOR_MARGIN,
                            BannerUtils.dp2px(20f).toInt()
                        )
                    )
            }
            // Appends an image style query to the logo URL. A null logoUrl becomes the text null
            // followed by the suffix, and Glide's options decide what shows then.
            Glide.with(this)
                .load("" + data?.logoUrl + "?x-oss-process=style/w100h100")
                .apply(GameListAdapter2.GameListViewHolder.glideOption)
                .into(findViewById<ImageView>(R.id.iv_cover))
            val calendar = Calendar.getInstance()
            // The badge shows only while logoTagExpireAt lies in the future and logoTagUrl is
            // non-empty. Every other case hides it.
            if (data?.logoTagExpireAt != null &&
                data?.logoTagExpireAt!!.after(calendar.time)
            ) {
                if (data?.logoTagUrl != null && data?.logoTagUrl!!.length > 0) {
                    findViewById<ImageView>(R.id.tv_logo_tag).visibility = View.VISIBLE
                    Glide.with(this)
                        .load(data?.logoTagUrl + "?x-oss-process=style/h50")
                        .apply(GameListAdapter2.GameListViewHolder.glideOption)
                        .into(findViewById<ImageView>(R.id.tv_logo_tag))
                } else {
                    findViewById<ImageView>(R.id.tv_logo_tag).visibility = View.GONE
                }
            } else {
                findViewById<ImageView>(R.id.tv_logo_tag).visibility = View.GONE
            }

            // A null issubscribe counts as not followed. Each branch sets the background, color
            // and icon, then yields the text that the follow click reads.
            findViewById<TextView>(R.id.tv_subscribe).text = when (data?.issubscribe) {
                true -> {
                    findViewById<LinearLayout>(R.id.line_subscribe).background = null
                    findViewById<TextView>(R.id.tv_subscribe).setTextColor(Color.parseColor("#A2A4B4"))
                    drawableLeft(
                        findViewById<TextView>(R.id.tv_subscribe),
                        R.mipmap.ic_right
                    )
                    "已关注"
                }
                else -> {
                    findViewById<LinearLayout>(R.id.line_subscribe).setBackgroundResource(R.drawable.shape_card_gray)
                    findViewById<TextView>(R.id.tv_subscribe).setTextColor(Color.parseColor("#14D19B"))
                    drawableLeft(
                        findViewById<TextView>(R.id.tv_subscribe),
                        R.mipmap.ic_add
                    )
                    "关注"
                }
            }

            // The card hides only when both fields are empty. The texts below are filled either
            // way.
            if (data?.latest_version.isNullOrEmpty() && data?.version_history.isNullOrEmpty()) {
                findViewById<CardView>(R.id.cardview_latest_version).visibility = View.GONE
            }

            // A null latest_version shows as 版本 null, because a string template prints null as
            // text.
            findViewById<TextView>(R.id.tv_latest_version).text = "版本 ${data?.latest_version}"

            // Without versionurl the history row hides and this method attaches no click to the
            // card. With it, a tap opens WebViewActivity with the game name and that URL.
            if (data?.versionurl.isNullOrEmpty()) {
                findViewById<LinearLayout>(R.id.linear_version_history).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.linear_version_history).visibility = View.VISIBLE
                findViewById<CardView>(R.id.cardview_latest_version).setOnClickListener {
                    startActivity(Intent(this@GameInfoActivity,
                        WebViewActivity::class.java).apply {
                        putExtra("title", this@GameInfoActivity.data.name)
                        putExtra("url", this@GameInfoActivity.data.versionurl)
                    })
                }
            }

            findViewById<TextView>(R.id.tv_version_history).text = data?.version_history
            // Null or blank history falls back to the placeholder text.
            if (findViewById<TextView>(R.id.tv_version_history).text.isNullOrBlank()) {
                findViewById<TextView>(R.id.tv_version_history).text = "暂无版本信息"
            }
            findViewById<TextView>(R.id.tv_version_desc).text = "最新版本 ${data?.latest_version}"
            // The size is passed as an absolute value, so -2048 and 2048 both format as 2048
            // bytes.
            findViewById<TextView>(R.id.tv_size).text =
                Formatter.formatFileSize(
                    this,
                    if (data!!.size >= 0) data!!.size else -data!!.size
                )
            findViewById<ExpandableTextView>(R.id.etv).text = data?.version_desc ?: ""
            // Called last because it reads data, which was set above.
            initGameType()
        }
    }

    /**
     * Chooses the button state in this order. Installed and being sped up shows a running timer.
     * Installed with a forced update sends only the label to the update screen. Installed
     * otherwise shows 加速, with region handling. Not installed lets the label toast when
     * downloadUrl exists.
     */
    internal fun initGameType() {
        // A null result from Utils.getPackageInfo selects the not-installed branch at the bottom.
        val packageInfo = Utils.getPackageInfo(this, data!!.appId)
        findViewById<RelativeLayout>(R.id.rl_download).let {
            // Clears the previous state's listeners so a stale handler cannot fire once the state
            // has changed; the label passes taps on to its button again.
            it.setOnClickListener(null)
            findViewById<TextView>(R.id.tv_download_text).run { setOnClickListener(null); isClickable = false }
            if (packageInfo != null) {
                // While the game is installed, null is passed as the download listener for its
                // appId.
                MyDownloadManager.setDownloadListener(data!!.appId, null)
                //判断VPN应用与本游戏是否属于同一应用
                if (trafficStatsGo != null && trafficStatsGo!!.isRunning && trafficStatsGo?.appId == data?.appId) {
                    // The timer replaces the label. speederTime sets its start point, and a tap
                    // opens SpeederActivity2 directly, without the checks in readyToSpeed.
                    it.setBackgroundResource(R.mipmap.ic_oval_speed_up)
                    findViewById<ProgressBar>(R.id.pb_download).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.linear_download_root).visibility = View.GONE
                    findViewById<Chronometer>(R.id.cm_speeder_time).visibility = View.VISIBLE
                    speederTime()
                    it.setOnClickListener {
                        goToSpeeding(this, data!!)
                    }

                } else {
                    // When isForceUpdate is true, rl_download keeps the null listener set above
                    // and only the text reacts, opening the download screen's update tab.
                    if (data!!.isForceUpdate(packageInfo.versionCode)) {
                        // 需要强制更新
                        findViewById<TextView>(R.id.tv_download_text).setOnClickListener {
                            // forUpdate true plus the appId tell DownloadActivity which update to
                            // show.
                            startActivity(Intent(this, DownloadActivity::class.java).apply {
                                putExtra("forUpdate", true)
                                putExtra("appId", this@GameInfoActivity.data!!.appId)
                            })
                        }
                    } else {
                        // 可以加速
                        it.setBackgroundResource(R.mipmap.ic_oval_speed_up)
                        findViewById<ProgressBar>(R.id.pb_download).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.linear_download_root).visibility = View.VISIBLE
                        findViewById<Chronometer>(R.id.cm_speeder_time).visibility = View.GONE
                        findViewById<ImageView>(R.id.iv_down_icon).setImageResource(R.mipmap.ic_speed_white)
                        findViewById<TextView>(R.id.tv_download_text).setTextColor(Color.parseColor("#ffffff"))
                        findViewById<TextView>(R.id.tv_download_text).text = "加速"
                        // A region already chosen replaces the 加速 label below.
                        val regionLabel = findViewById<TextView>(R.id.tv_download_text)
                        // linear_top is the start area for every case in this branch. rl_download
                        // either forwards to it or keeps no listener.
                        findViewById<LinearLayout>(R.id.linear_top).setOnClickListener {
                            // With several regions and none chosen, a click opens the region
                            // choice (linear_bottom's picker) instead of starting.
                            if (data!!.regions!!.size > 1 && data!!.selectRegion == null) {
                                // 有多个区域且未选择区域
                                findViewById<LinearLayout>(R.id.linear_bottom).callOnClick()
                            } else {
                                readyToSpeed(this, data!!)
                            }
                        }
                        // With more than one region, the arrow shows and linear_bottom gets the
                        // picker listener. A region already chosen overwrites the 加速 label.
                        if (data!!.regions.size > 1) {
                            // 有多个区域
                            findViewById<ImageView>(R.id.iv_arrow_down).visibility = View.VISIBLE

                            findViewById<LinearLayout>(R.id.linear_bottom).setOnClickListener(GameTypeClickListener(regionLabel,this))
                            data?.let {
                                it.selectRegion?.run { regionLabel.text = this }
                            }
                        } else {
                            // 只有一个区域
                            findViewById<ImageView>(R.id.iv_arrow_down).visibility = View.GONE
                            // With one region the whole button forwards to linear_top, so a tap
                            // anywhere starts the speed-up. With several regions rl_download keeps
                            // the null listener set above.
                            it.setOnClickListener {
                                findViewById<LinearLayout>(R.id.linear_top).callOnClick()
                            }
                        }
                    }
                }

            } else {
                // rl_download keeps no listener here and the button visuals stay as they were.
                // Only the label reacts, and only when downloadUrl is non-null.
                data!!.downloadUrl?.let {
                    findViewById<TextView>(R.id.tv_download_text).setOnClickListener {
                        Toast.makeText(this, "本机没有安装此游戏", Toast.LENGTH_LONG).show()
                    }
                }
            }

        }
    }

    /**
     * Works out how long the speed-up has been running from startTime, which is read as epoch
     * seconds. For example, with now at 1000 s and startTime at 940 s, diff is 60. The base goes
     * 60000 ms back, so the timer starts at 01:00.
     */
    private fun speederTime() {
        var trafficStatsGo = SimpleVpnService.getTrafficStatsFromLocalService()
        if (trafficStatsGo == null) trafficStatsGo = SimpleVpnService.getTrafficStatsFromLocalService()
        if (trafficStatsGo != null && trafficStatsGo.isRunning) {
            val diff = (System.currentTimeMillis() / 1000) - trafficStatsGo.startTime
            findViewById<Chronometer>(R.id.cm_speeder_time).base = SystemClock.elapsedRealtime() - diff * 1000
            findViewById<Chronometer>(R.id.cm_speeder_time).start()
        } else {
            findViewById<Chronometer>(R.id.cm_speeder_time).stop()
        }
    }

    /**
     * Reset by the not-downloaded state and set on the first 100 percent rendering. The completion
     * toast therefore shows once per download cycle.
     */
    var completionToastShown = false

    /**
     * Maps a download status to the button. Null info or status means not downloaded. Any other
     * value leaves the button as it was.
     */
    private fun changeViewByState(info: DownloadInfo?, game: OnlineGame) {
        // The not-downloaded state is the only one whose click needs a login. The other states'
        // clicks open DownloadActivity or go back through askForDownload.
        val status = info?.status
        if (info == null || status == null) {
            completionToastShown = false
            // 未下载
            findViewById<RelativeLayout>(R.id.rl_download).setBackgroundResource(R.mipmap.ic_oval)
            findViewById<ProgressBar>(R.id.pb_download).visibility = View.GONE
            findViewById<LinearLayout>(R.id.linear_download_root).visibility = View.VISIBLE
            findViewById<Chronometer>(R.id.cm_speeder_time).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_arrow_down).visibility = View.GONE
            findViewById<TextView>(R.id.tv_download_text).text = "下载"
            findViewById<TextView>(R.id.tv_download_text).setTextColor(Color.parseColor("#2ED297"))
            findViewById<ImageView>(R.id.iv_down_icon).setImageResource(R.mipmap.ic_speeder_download)

            findViewById<RelativeLayout>(R.id.rl_download).setOnClickListener {
                if (User.loginUser != null) {
                    askForDownload(game)
                } else {
                    Toast.makeText(this, "未登录或登录已失效请重新登录", Toast.LENGTH_SHORT).show()
                    isGoToLogin = true
                    startActivity(Intent(this@GameInfoActivity, LoginActivity::class.java))
                }
            }
        } else {
            when (status) {
                DownloadManager.STATUS_PENDING -> {
                    // 等待中
                    findViewById<RelativeLayout>(R.id.rl_download).setBackgroundResource(R.mipmap.ic_oval)
                    findViewById<ProgressBar>(R.id.pb_download).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.linear_download_root).visibility = View.VISIBLE
                    findViewById<Chronometer>(R.id.cm_speeder_time).visibility = View.GONE
                    findViewById<ImageView>(R.id.iv_arrow_down).visibility = View.GONE
                    findViewById<TextView>(R.id.tv_download_text).text = "等待中"
                    findViewById<ImageView>(R.id.iv_down_icon).setImageResource(R.mipmap.ic_speeder_download)
                    findViewById<TextView>(R.id.tv_download_text).setTextColor(Color.parseColor("#2ED297"))

                    // A pending download's tap opens the download list without extras.
                    findViewById<RelativeLayout>(R.id.rl_download).setOnClickListener {
                        startActivity(Intent(this, DownloadActivity::class.java))
                    }
                }
                DownloadManager.STATUS_RUNNING -> {
                    // 下载中
                    findViewById<RelativeLayout>(R.id.rl_download).setBackgroundResource(R.mipmap.ic_oval)
                    findViewById<ProgressBar>(R.id.pb_download).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.linear_download_root).visibility = View.VISIBLE
                    findViewById<Chronometer>(R.id.cm_speeder_time).visibility = View.GONE
                    findViewById<ImageView>(R.id.iv_arrow_down).visibility = View.GONE
                    findViewById<ImageView>(R.id.iv_down_icon).setImageResource(R.mipmap.ic_speeder_download)
                    findViewById<TextView>(R.id.tv_download_text).setTextColor(Color.parseColor("#2ED297"))
                    findViewById<ProgressBar>(R.id.pb_download).max = 100
                    // Progress is bytesSoFar over totalSize in float. For example, 512 of 2048
                    // gives 25.0 %, and the bar shows 25. Float division means a zero totalSize
                    // does not throw.
                    val p = Math.abs(info.bytesSoFar * 100.0f / info.totalSize)
                    val progress = p.toInt()
                    findViewById<ProgressBar>(R.id.pb_download).progress = progress
                    findViewById<TextView>(R.id.tv_download_text).text =
                        DecimalFormat("##0.0").format(p) + " %"

                    findViewById<RelativeLayout>(R.id.rl_download).setOnClickListener {
                        startActivity(Intent(this, DownloadActivity::class.java))
                    }

                    // completionToastShown lets the completion toast fire only once, even if status
                    // 2 is rendered again at 100.
                    if (progress == 100 && !completionToastShown) {
                        completionToastShown = true
                        SimpleToast.defaultShow(this, "应用下载完成,请手动点击安装")
                    }
                }
                DownloadManager.STATUS_PAUSED -> {
                    // 暂停
                    findViewById<RelativeLayout>(R.id.rl_download).setBackgroundResource(R.mipmap.ic_oval)
                    findViewById<ProgressBar>(R.id.pb_download).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.linear_download_root).visibility = View.VISIBLE
                    findViewById<Chronometer>(R.id.cm_speeder_time).visibility = View.GONE
                    findViewById<ImageView>(R.id.iv_arrow_down).visibility = View.GONE
                    findViewById<TextView>(R.id.tv_download_text).text = "继续"
                    findViewById<ImageView>(R.id.iv_down_icon).setImageResource(R.mipmap.ic_speeder_download)
                    findViewById<TextView>(R.id.tv_download_text).setTextColor(Color.parseColor("#2ED297"))
                    findViewById<ProgressBar>(R.id.pb_download).max = 100
                    findViewById<ProgressBar>(R.id.pb_download).progress =
                        (info.bytesSoFar * 100.0f / info.totalSize).toInt()

                    findViewById<RelativeLayout>(R.id.rl_download).setOnClickListener {
                        // Resuming goes through the same third-party download dialog, which
                        // returns at once if downloadUrl is empty.
                        askForDownload(game)
                    }
                }
                DownloadManager.STATUS_SUCCESSFUL -> {
                    // 下载完成
                    findViewById<RelativeLayout>(R.id.rl_download).setBackgroundResource(R.mipmap.ic_oval)
                    findViewById<ProgressBar>(R.id.pb_download).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.linear_download_root).visibility = View.VISIBLE
                    findViewById<Chronometer>(R.id.cm_speeder_time).visibility = View.GONE
                    findViewById<ImageView>(R.id.iv_arrow_down).visibility = View.GONE
                    findViewById<TextView>(R.id.tv_download_text).text = "安装"
                    findViewById<ImageView>(R.id.iv_down_icon).setImageResource(R.mipmap.ic_setup)
                    findViewById<TextView>(R.id.tv_download_text).setTextColor(Color.parseColor("#2ED297"))

                    findViewById<RelativeLayout>(R.id.rl_download).setOnClickListener(ChangeViewByStateListener(this, info, game))
                }
                DownloadManager.STATUS_FAILED -> {
                    // 下载失败
                    findViewById<RelativeLayout>(R.id.rl_download).setBackgroundResource(R.mipmap.ic_oval)
                    findViewById<ProgressBar>(R.id.pb_download).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.linear_download_root).visibility = View.VISIBLE
                    findViewById<Chronometer>(R.id.cm_speeder_time).visibility = View.GONE
                    findViewById<ImageView>(R.id.iv_arrow_down).visibility = View.GONE
                    findViewById<TextView>(R.id.tv_download_text).text = "重试"
                    findViewById<ImageView>(R.id.iv_down_icon).setImageResource(R.mipmap.ic_speeder_download)
                    findViewById<TextView>(R.id.tv_download_text).setTextColor(Color.parseColor("#2ED297"))

                    findViewById<RelativeLayout>(R.id.rl_download).setOnClickListener {
                        // Retry also goes through askForDownload, so it shows the same
                        // confirmation dialog before anything restarts.
                        askForDownload(game)
                    }
                }
            }
        }
    }

    private fun getNewslist() {
        // Counted in pendingRequests like the other page loads, so this reply can be the one that
        // closes the cover.
        pendingRequests++

        val retrofit = Retrofit.Builder().baseUrl("https://nodeapi2.example/")
            .addConverterFactory(GsonConverterFactory.create()).build()
        val service = retrofit.create(GameLibraryService::class.java)

        service.getNewslist(game_id).enqueue(object : Callback<BaseModel<List<News>>> {
            override fun onResponse(call: Call<BaseModel<List<News>>>, response: Response<BaseModel<List<News>>>) {
                if (isDestroy) {
                    return
                }
                pendingRequests--
                val bodyModel = response.body()
                if (response.isSuccessful && bodyModel != null && bodyModel.code == 0) {
                    // If data is missing, not a Collection or empty, the section stays as the
                    // layout defines it. The counter still drops below.
                    if (bodyModel.data !is Collection<*> || (bodyModel.data as Collection<*>).isNullOrEmpty()) {
                        // Nothing to show; the cover still closes below.
                    } else {
                        // The recent-news header hides only when this cast to List fails. That
                        // happens for a non-empty Collection that is not a List.
                        val data = bodyModel.data as? List<News>
                        if (data != null) {
                            with(findViewById<RecyclerView>(R.id.recycler_recent_news)) {
                                // A horizontal list, one RecentNewAdapter item per news entry.
                                layoutManager =
                                    LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

                                adapter = RecentNewAdapter(data)
                            }

                        } else {
                            findViewById<TextView>(R.id.tv_recent_news).visibility = View.GONE
                        }

                    }
                } else {
                    Toast.makeText(
                        this@GameInfoActivity,
                        bodyModel?.msg.toString() + "(" + (bodyModel?.code?.toString()
                            ?: "null") + ")", Toast.LENGTH_LONG
                    ).show()
                }

                if (pendingRequests == 0) {
                    this@GameInfoActivity.findViewById<FrameLayout>(R.id.cdl_content).visibility = View.GONE
                    this@GameInfoActivity.loadingDialog.dismiss()
                }
            }

            override fun onFailure(call: Call<BaseModel<List<News>>>, t: Throwable) {
                if (isDestroy) {
                    return
                }
                pendingRequests--
                Toast.makeText(this@GameInfoActivity, "连接服务器异常...", Toast.LENGTH_LONG).show()
                if (pendingRequests == 0) {
                    this@GameInfoActivity.findViewById<FrameLayout>(R.id.cdl_content).visibility = View.GONE
                    this@GameInfoActivity.loadingDialog.dismiss()
                }
            }

        })
    }

    private fun getGameNews(){

        pendingRequests++
        val retrofit = Retrofit.Builder().baseUrl("https://api.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        val noticeService = retrofit.create(NoticeService::class.java)
        // Asks for this game's notices with 7 as the last argument, where getGameNotice passes 8.
        val call = noticeService.list(listOf(game_id), null, null, 7)
        call.enqueue(object : Callback<BaseModel<List<Notice>>> {
            override fun onFailure(call: Call<BaseModel<List<Notice>>>, t: Throwable) {
                if (isDestroy) {
                    return
                }
                // Here the toast comes before the decrement. Order does not matter, since both run
                // before the zero check.
                Toast.makeText(this@GameInfoActivity, "连接服务器异常...", Toast.LENGTH_LONG).show()
                pendingRequests--
                if (pendingRequests == 0) {
                    this@GameInfoActivity.findViewById<FrameLayout>(R.id.cdl_content).visibility = View.GONE
                    this@GameInfoActivity.loadingDialog.dismiss()
                }
            }

            override fun onResponse(
                call: Call<BaseModel<List<Notice>>>,
                response: Response<BaseModel<List<Notice>>>
            ) {
                if (isDestroy) {
                    return
                }
                pendingRequests--
                val model = response.body()
                // Unlike the other loaders, this one checks neither isSuccessful nor the code. Any
                // non-null body with non-null data is used.
                if (model != null && model.data != null) {
                    // Keeps only notices whose gameId text equals game_id, so a gameId of 15
                    // matches "15".
                    val noticeList = model.data?.filter { it.gameId.toString() == game_id }
                    if (!noticeList.isNullOrEmpty()) {
                        this@GameInfoActivity.findViewById<LinearLayout>(R.id.ll_menus_list).visibility = View.VISIBLE
                        // Child i shows notice i. With 2 notices and 3 children, children 0 and 1
                        // show and child 2 hides; notices past the last child are dropped. Each
                        // child used must be a TextView, or the cast throws.
                        for (index in 0 until this@GameInfoActivity.findViewById<LinearLayout>(R.id.ll_menus_list).childCount) {
                            if (noticeList!!.size - 1 >= index) {
                                val view = this@GameInfoActivity.findViewById<LinearLayout>(R.id.ll_menus_list).getChildAt(index) as TextView
                                view.text = noticeList[index].title

                                view.setOnClickListener(NewsClickListener(view, noticeList[index]))
                                this@GameInfoActivity.findViewById<LinearLayout>(R.id.ll_menus_list).getChildAt(index).visibility = View.VISIBLE
                            } else {
                                this@GameInfoActivity.findViewById<LinearLayout>(R.id.ll_menus_list).getChildAt(index).visibility = View.GONE

                            }
                        }
                    }

                }
                if (pendingRequests == 0) {
                    this@GameInfoActivity.findViewById<FrameLayout>(R.id.cdl_content).visibility = View.GONE
                    this@GameInfoActivity.loadingDialog.dismiss()
                }

            }
        })
    }

    private fun getGameNotice() {
        // Counted like the other page loads. Its reply is handed to GameNoticeCallback together
        // with this activity.
        pendingRequests++

        val retrofit = Retrofit.Builder().baseUrl("https://api.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        val noticeService = retrofit.create(NoticeService::class.java)
        val call = noticeService.list(listOf(game_id), null, null, 8)
        call.enqueue(GameNoticeCallback(this))

    }

    private fun subscribe() {
        // Follow and unfollow use the loading dialog directly and leave pendingRequests alone.
        loadingDialog.show()
        val retrofit = Retrofit.Builder().baseUrl("https://nodeapi2.example/")
            .addConverterFactory(GsonConverterFactory.create()).build()
        val service = retrofit.create(GameLibraryService::class.java)
        service.subscribe(User.loginToken, game_id).enqueue(object : Callback<BaseModel<Subscribe>> {
            override fun onResponse(
                call: Call<BaseModel<Subscribe>>,
                response: Response<BaseModel<Subscribe>>
            ) {
                if (isDestroy) {
                    return
                }
                val bodyModel = response.body()
                // Restyles the button to the followed look used by initView. A failure leaves the
                // label alone, so the next tap tries to follow again.
                if (response.isSuccessful && bodyModel != null && bodyModel.code == 0) {
                    findViewById<TextView>(R.id.tv_subscribe).text = "已关注"
                    findViewById<TextView>(R.id.tv_subscribe).setTextColor(Color.parseColor("#A2A4B4"))
                    drawableLeft(
                        findViewById<TextView>(R.id.tv_subscribe),
                        R.mipmap.ic_right
                    )
                    findViewById<LinearLayout>(R.id.line_subscribe).background = null
                    Toast.makeText(this@GameInfoActivity, "关注成功...", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(
                        this@GameInfoActivity,
                        bodyModel?.msg.toString() + "(" + (bodyModel?.code?.toString()
                            ?: "null") + ")", Toast.LENGTH_LONG
                    ).show()
                }
                // The dialog is dismissed on both reply paths, so a failed follow does not leave
                // it open.
                loadingDialog?.dismiss()
            }

            override fun onFailure(call: Call<BaseModel<Subscribe>>, t: Throwable) {
                if (isDestroy) {
                    return
                }
                Toast.makeText(this@GameInfoActivity, "连接服务器异常...", Toast.LENGTH_LONG).show()
                loadingDialog?.dismiss()
            }

        })
    }

    private fun unSubscribe() {
        loadingDialog.show()
        val retrofit = Retrofit.Builder().baseUrl("https://nodeapi2.example/")
            .addConverterFactory(GsonConverterFactory.create()).build()
        val service = retrofit.create(GameLibraryService::class.java)
        service.unSubscribe(User.loginToken, game_id) .enqueue(object : Callback<BaseModel<Subscribe>> {
            override fun onResponse(
                call: Call<BaseModel<Subscribe>>,
                response: Response<BaseModel<Subscribe>>
            ) {
                if (isDestroy) {
                    return
                }
                val bodyModel = response.body()
                // Restores the not-followed look used by initView, so the next tap subscribes
                // again.
                if (response.isSuccessful && bodyModel != null && bodyModel.code == 0) {
                    findViewById<TextView>(R.id.tv_subscribe).text = "关注"
                    drawableLeft(
                        findViewById<TextView>(R.id.tv_subscribe),
                        R.mipmap.ic_add
                    )
                    findViewById<TextView>(R.id.tv_subscribe).setTextColor(Color.parseColor("#14D19B"))
                    findViewById<LinearLayout>(R.id.line_subscribe).setBackgroundResource(R.drawable.shape_card_gray)
                    Toast.makeText(this@GameInfoActivity, "取消关注成功...", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(
                        this@GameInfoActivity,
                        bodyModel?.msg.toString() + "(" + (bodyModel?.code?.toString() ?: "null") + ")",
                        Toast.LENGTH_LONG
                    ).show()
                }
                // Dismissed on success and error alike. The failure path below dismisses it too.
                loadingDialog?.dismiss()
            }

            override fun onFailure(call: Call<BaseModel<Subscribe>>, t: Throwable) {
                if (isDestroy) {
                    return
                }
                loadingDialog?.dismiss()
                Toast.makeText(this@GameInfoActivity, "连接服务器异常...", Toast.LENGTH_LONG).show()
            }

        })
    }

    private fun getSubscribe() {
        // Not counted in pendingRequests and shows no dialog. It only relabels the follow button.
        val retrofit = Retrofit.Builder().baseUrl("https://nodeapi2.example/")
            .addConverterFactory(GsonConverterFactory.create()).build()
        val service = retrofit.create(GameLibraryService::class.java)
        service.getSubscribe(User.loginToken, game_id)
            .enqueue(object : Callback<BaseModel<SubscribeList>> {
                override fun onResponse(
                    call: Call<BaseModel<SubscribeList>>,
                    response: Response<BaseModel<SubscribeList>>
                ) {
                    if (isDestroy) {
                        return
                    }
                    // A null or empty inner list means not followed; any element means followed.
                    val isFollow = response.body()?.data?.data
                    findViewById<TextView>(R.id.tv_subscribe).text = when {
                    isFollow.isNullOrEmpty() -> {
                        findViewById<LinearLayout>(R.id.line_subscribe)
                            .setBackgroundResource(R.drawable.shape_card_gray)
                        findViewById<TextView>(R.id.tv_subscribe).setTextColor(Color.parseColor("#14D19B"))
                        drawableLeft(
                            findViewById<TextView>(R.id.tv_subscribe),
                            R.mipmap.ic_add
                        )
                        "关注"
                    }
                    else -> {
                        findViewById<LinearLayout>(R.id.line_subscribe).background = null
                        findViewById<TextView>(R.id.tv_subscribe).setTextColor(Color.parseColor("#A2A4B4"))
                        drawableLeft(
                            findViewById<TextView>(R.id.tv_subscribe),
                            R.mipmap.ic_right
                        )
                        "已关注"
                    }
                    }
                }

                // A failure is ignored, so the label keeps its current text.
                override fun onFailure(call: Call<BaseModel<SubscribeList>>, t: Throwable) {
                }

            })
    }

    /**
     * 询问是否下载第三方游戏
     */

    private fun askForDownload(data: OnlineGame) {
        // A null or empty downloadUrl returns silently, with no dialog. 下载 hands off to
        // AskForDownloadListener, and 取消 only closes the dialog.
        if (data.downloadUrl.isNullOrEmpty()) return
        AlertDialog.Builder(this)
            .setTitle("来自第三方的下载")
            .setMessage("下载资源由第三方提供，若该资源侵犯了您的合法权益，请与我们联系，我们会尽快和您沟通并解决该问题。")
            .setPositiveButton("下载", AskForDownloadListener(this,data))
            .setNegativeButton("取消", null)
            .show()
    }

    private fun drawableLeft(view: TextView, resId: Int) {
        val drawable = this.resources.getDrawable(resId)
        // setCompoundDrawables draws with the drawable's own bounds, so they must be set first or
        // the icon does not appear.
        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        view.setCompoundDrawables(drawable, null, null, null)
    }

    /**
     * 开始下载apk
     * @param context
     * @param onlineGame
     * @param onlyWifi
     */
    fun downloadApk(context: Context, onlineGame: OnlineGame, onlyWifi: Boolean = true) {

        // Queues the download with MyDownloadManager under the game's appId. onlyWifi is true
        // unless the caller says otherwise.
        MyDownloadManager.add(onlineGame.appId, onlineGame, onlyWifi)

        // Logs a game_download analytics event carrying the game's name and download URL.
        MobclickAgent.onEventObject(context, "game_download", mapOf("name" to onlineGame.name, "uri" to onlineGame.downloadUrl))

    }


    /**
     * 跳转至加速方法
     */
    private fun goToSpeeding(context: Context, data: OnlineGame) {
        // Unlike readyToSpeed, this does no login check and no check for another game.
        val intent = Intent(context, SpeederActivity2::class.java)
        intent.putExtra("onlineGame", data)
        context.startActivity(intent)
    }

    /**
     * 准备加速方法
     */
    private fun readyToSpeed(context: Context, data: OnlineGame) {
        // Both the user and the token must be present, or the user is sent to login with
        // isGoToLogin set.
        if (User.loginUser != null && User.loginToken != null) {
            val trafficStatsGo = this.trafficStatsGo
            // Any non-null snapshot for a different appId blocks the start, whether or not it is
            // running. Only one game can be sped up from here at a time.
            if (trafficStatsGo != null && trafficStatsGo.appId != data.appId) {
                //其他游戏正在加速
                AlertDialog.Builder(context)
                    .setMessage("${trafficStatsGo.name}正在加速,请先停止加速")
                    .setPositiveButton("好的", ReadyToSpeedClickListener)
                    .show()
                return
            }
            val intent = Intent(context, SpeederActivity2::class.java)
            intent.putExtra("onlineGame", data)
            context.startActivity(intent)
        } else {
            Toast.makeText(context, "未登录或登录已失效请重新登录", Toast.LENGTH_SHORT).show()
            isGoToLogin = true
            context.startActivity(Intent(context, LoginActivity::class.java))
        }

    }

    /**
     * Undoes onCreate's registration under the same key and unregisters the receiver, so no
     * broadcast reaches this screen afterwards.
     */
    override fun onDestroy() {
        super.onDestroy()
        MyApplication.remove("GameInfoActivity")
        unregisterReceiver(broadcastReceiver)
    }
}
