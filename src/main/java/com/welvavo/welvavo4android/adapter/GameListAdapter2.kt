/*
 * Shows a RecyclerView list of online games: each row has a cover, tags, a notice, news links and
 * one action button whose label, icon, colour and click depend on whether the game is installed
 * and whether a speeding session is active. onBindViewHolder fills the static content through
 * GameListViewHolder.bind. onViewAttachedToWindow sets the button each time a row comes on screen,
 * reading the trafficStatsGo supplied through setTrafficStatsGo. Clicks lead to region selection,
 * the login screen, SpeederActivity2, DownloadActivity or a download prompt, and speeding is gated
 * on User.loginUser and User.loginToken. changeViewByState and askForDownload map a DownloadInfo
 * status to the button and queue downloads through MyDownloadManager.
 */
package com.welvavo.welvavo4android.adapter

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.format.Formatter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.welvavo.welvavo4android.MyApplication
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.DownloadActivity
import com.welvavo.welvavo4android.activity.GameInfoActivity
import com.welvavo.welvavo4android.activity.LoginActivity
import com.welvavo.welvavo4android.activity.SpeederActivity2
import com.welvavo.welvavo4android.activity.WebViewActivity
import com.welvavo.welvavo4android.model.Notice
import com.welvavo.welvavo4android.model.OnlineGame
import com.welvavo.welvavo4android.model.TrafficStatsGo
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.picker.RegionOptionData
import com.welvavo.welvavo4android.storage.DownloadInfo
import com.welvavo.welvavo4android.storage.MyDownloadManager
import com.welvavo.welvavo4android.util.PermissionsUtils
import com.welvavo.welvavo4android.util.UriUtils
import com.welvavo.welvavo4android.util.Utils
import com.tbruyelle.rxpermissions2.RxPermissions
import com.umeng.analytics.MobclickAgent

import io.xapk.apkinstaller.utils.ScreenUtils

import java.text.DecimalFormat
import java.util.Calendar

import org.jaaksi.pickerview.dataset.OptionDataSet
import org.jaaksi.pickerview.dialog.DefaultPickerDialog
import org.jaaksi.pickerview.picker.OptionPicker

/**
 * noticeList supplies at most one notice per row and newsList every matching news item, both
 * matched on Notice.gameId against OnlineGame.id; listData is replaced only through
 * notifySetListDataChanged.
 */
class GameListAdapter2(
    val context: Context,
    var listData: List<OnlineGame>,
    val noticeList: List<Notice>,
    val newsList: List<Notice>,
    val permissions: RxPermissions,
) : RecyclerView.Adapter<GameListAdapter2.GameListViewHolder>() {

    /**
     * Swaps the whole list and redraws every row, since no per-item difference is computed.
     */
    fun notifySetListDataChanged(listData: List<OnlineGame>) {
        this.listData = listData
        notifyDataSetChanged()
    }

    private val TAG = javaClass.simpleName
    /**
     * Current speeding session, or null when none is set. It is read each time a row is attached
     * and when a speed request is checked, so a change shows only on rows attached or redrawn
     * afterwards.
     */
    private var trafficStatsGo: TrafficStatsGo? = null

    fun setTrafficStatsGo(trafficStatsGo: TrafficStatsGo?) {
        this.trafficStatsGo = trafficStatsGo
    }

    /**
     * Created on first use, since it needs the adapter's context; used only to wrap installation
     * of a downloaded APK in its permission request.
     */
    private val installGame by lazy { PermissionsUtils(context) }

    /**
     * Each row inflates fragment_game_list_item and gets this adapter passed to its holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GameListViewHolder {
        return GameListViewHolder(
            this,
            LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_game_list_item, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return listData.size
    }

    override fun onBindViewHolder(holder: GameListViewHolder, position: Int) {
        // Example: for a game with id 7, every news item with gameId 7 goes to the row's menu in
        // list order, while among notices with gameId 7 only the last one in noticeList is shown.
        val data = listData[position]
        val notices = newsList.filter { notice -> notice.gameId == data.id }
        val notice = noticeList.findLast { it.gameId == data.id }
        holder.bind(data, notices, notice)
    }

    override fun onBindViewHolder(
        holder: GameListViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // A partial update carrying payloads leaves the row untouched; only a call with no
        // payloads rebinds it fully. The button state is set separately in onViewAttachedToWindow.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        }
    }

    /**
     * Every row of the installed game is redrawn, so its button shows the installed state.
     */
    fun onPackageAdded(packageName: String) {
        // Matches on appId, so every row whose appId equals the package name is notified, and a
        // name with no match changes nothing.
        listData.forEachIndexed { i, onlineGame ->
            if (onlineGame.appId == packageName) {
                notifyItemChanged(i)
            }
        }
    }

    /**
     * Queues the game under its appId. onlyWifi defaults to true, so callers must pass false to
     * allow mobile data. An analytics event named game_download records the game name and download
     * URL.
     */
    internal fun downloadApk(context: Context, onlineGame: OnlineGame, onlyWifi: Boolean = true) {
        MyDownloadManager.add(onlineGame.appId, onlineGame, onlyWifi)
        MobclickAgent.onEventObject(
            context, "game_download", mapOf(
                "name" to onlineGame.name,
                "uri" to onlineGame.downloadUrl
            )
        )
    }

    /**
     * Sets the action button each time the row comes on screen rather than in onBindViewHolder, so
     * it reflects installation and trafficStatsGo as they are at that moment.
     */
    override fun onViewAttachedToWindow(holder: GameListViewHolder) {
        Log.d(TAG, "onViewAttachedToWindow position:${holder.absoluteAdapterPosition}")
        super.onViewAttachedToWindow(holder)
        // Skips the row when its position lies outside the current list, for example after listData
        // was replaced with a shorter one, or when a removed row is attached for its animation (-1).
        if (holder.absoluteAdapterPosition !in listData.indices) return
        val data = listData[holder.absoluteAdapterPosition]
        val context = holder.itemView.context
        // A non-null package info means the game is installed on this device; null leads to the
        // not-installed state at the end of this method.
        val packageInfo = Utils.getPackageInfo(context, data.appId)

        // Listeners and background are reset first because holders are recycled; without this a
        // row could keep the click action or background of a game it showed before.
        holder.itemView.findViewById<Chronometer>(R.id.btn_speeder)
            .setOnClickListener(null)
        holder.itemView.findViewById<Chronometer>(R.id.btn_speeder)
            .setBackgroundResource(R.drawable.bg_btn_operate)
        holder.itemView.findViewById<View>(R.id.vw_region).setOnClickListener(null)
        if (packageInfo != null) {
            // 本机安装了此游戏
            // 0. 此游戏正在加速中
            if (trafficStatsGo?.isRunning == true && trafficStatsGo?.appId == data.appId) {
                // Only the game whose appId matches a running session gets the speeding label. Its
                // click goes straight to SpeederActivity2 without the login or region checks of
                // readyToSpeed.
                holder.itemView.findViewById<Chronometer>(R.id.btn_speeder)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                holder.itemView.findViewById<Chronometer>(R.id.btn_speeder)
                    .text = "加速中"
                // Progress 0 of 1 makes the colour check below pick green text, which the final
                // speeding check then turns white.
                holder.itemView.findViewById<ProgressBar>(R.id.pb_download).max = 1
                holder.itemView.findViewById<ProgressBar>(R.id.pb_download).progress = 0
                holder.itemView.findViewById<Chronometer>(R.id.btn_speeder)
                    .setOnClickListener {
                        goToSpeeding(holder.itemView.context, data)
                    }
            } else if (data.isForceUpdate(packageInfo.versionCode)) {
                //1. 查看版本更新,需要强制更新
                holder.itemView.findViewById<Chronometer>(R.id.btn_speeder)
                    .text = "加速"
                // A forced update sends the user to DownloadActivity with forUpdate and the appId
                // instead of starting speeding.
                holder.itemView.findViewById<Chronometer>(R.id.btn_speeder)
                    .setOnClickListener {
                        context.startActivity(Intent(context, DownloadActivity::class.java).apply {
                            putExtra("forUpdate", true)
                            putExtra("appId", data.appId)
                        })
                    }
            } else {
                //2. 是否支持分区
                holder.itemView.findViewById<Chronometer>(R.id.btn_speeder)
                    .text = "加速"
                // Progress 1 of 1 gives a ratio of exactly 1.0, so the colour check below makes
                // this button white text on bg_btn_operate2.
                holder.itemView.findViewById<ProgressBar>(R.id.pb_download).max = 1
                holder.itemView.findViewById<ProgressBar>(R.id.pb_download).progress = 1
                holder.itemView.findViewById<Chronometer>(R.id.btn_speeder).setOnClickListener {
                    // Example: a game with three regions and no selectRegion opens the picker
                    // first; with one region, or once a region is chosen, the click goes to
                    // readyToSpeed.
                    if (data.regions.size > 1 && data.selectRegion == null) {
                        // 有多个分区且尚未选择时,先弹出区服选择
                        holder.itemView.findViewById<View>(R.id.vw_region).callOnClick()
                        return@setOnClickListener
                    }
                    readyToSpeed(holder.itemView.context, data)
                }
                // More than one region adds the region icon at the end of the button and makes
                // vw_region open a picker; a single region shows the lightning icon at the start
                // and hides vw_region.
                if (data.regions.size > 1) {
                    holder.itemView.findViewById<Chronometer>(R.id.btn_speeder)
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(
                            0,
                            0,
                            R.mipmap.ic_speeder_regions,
                            0
                        )
                    holder.itemView.findViewById<View>(R.id.vw_region).visibility = View.VISIBLE
                    holder.itemView.findViewById<View>(R.id.vw_region)
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                // Each region string is wrapped as a picker option; the current
                                // selectRegion, possibly null, is passed as the preselected value
                                // below.
                                val regions = data.regions.map { RegionOptionData(it) }
                                val selectValue = data.selectRegion
                                // 创建Picker,单级选项
                                val picker = OptionPicker.Builder(
                                    holder.itemView.findViewById<Chronometer>(R.id.btn_speeder).context,
                                    1,
                                    object : OptionPicker.OnOptionSelectListener {
                                        // Runs the same login and busy checks as readyToSpeed,
                                        // then stores the chosen region and opens SpeederActivity2
                                        // directly.
                                        override fun onOptionSelect(
                                            optionPicker: OptionPicker,
                                            selected: IntArray,
                                            optionDataSets: Array<out OptionDataSet>?
                                        ) {
                                            //选择回调，一般我们只使用其中一个即可
                                            if (User.loginUser != null && User.loginToken != null) {
                                                // 登录有效
                                                val trafficStatsGo = trafficStatsGo
                                                // Blocks whenever a session object for another appId
                                                // is set, whether or not its isRunning flag is true.
                                                if (trafficStatsGo != null && trafficStatsGo.appId != data.appId) {
                                                    // 其他的游戏正在加速
                                                    AlertDialog.Builder(holder.itemView.findViewById<Chronometer>(R.id.btn_speeder).context)
                                                        .setMessage("${trafficStatsGo.name}正在加速,请先停止加速")
                                                        .setPositiveButton("好的") { dialog, which -> }
                                                        .show()
                                                    return
                                                }
                                                // With a one-level picker only the first selected
                                                // data set is read; its value becomes selectRegion.
                                                val value =
                                                    (optionDataSets!![0] as RegionOptionData).value
                                                // Stored on the OnlineGame object held in listData,
                                                // so the choice survives recycling and is shown
                                                // again by the selectRegion check below when the row
                                                // is next attached.
                                                data.selectRegion = value
                                                // 选中区服生效
                                                holder.itemView.findViewById<Chronometer>(R.id.btn_speeder)
                                                    .text = value
                                                // Starts SpeederActivity2 right after the choice, so
                                                // picking a region also begins speeding.
                                                holder.itemView.findViewById<Chronometer>(R.id.btn_speeder)
                                                    .context.apply {
                                                        val intent = Intent(
                                                            this,
                                                            SpeederActivity2::class.java
                                                        )
                                                        intent.putExtra("onlineGame", data)
                                                        startActivity(intent)
                                                    }
                                            } else {
                                                // Without login the choice is discarded:
                                                // selectRegion is not stored, and LoginActivity
                                                // opens.
                                                Toast.makeText(
                                                    holder.itemView.findViewById<Chronometer>(R.id.btn_speeder).context,
                                                    "未登录或登录已失效请重新登录",
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                                holder.itemView.findViewById<Chronometer>(R.id.btn_speeder).context.startActivity(
                                                    Intent(
                                                        holder.itemView.findViewById<Chronometer>(
                                                            R.id.btn_speeder
                                                        ).context, LoginActivity::class.java
                                                    )
                                                )
                                            }
                                        }
                                    })
                                    .create()
                                //将数据设置给 Picker
                                picker.setData(regions)

                                // 默认选中值
                                picker.setSelectedWithValues(selectValue)
                                // The cast expects the picker's default dialog; the title and a
                                // light dim of 0.2 are applied before the picker is shown.
                                val dialog = picker.dialog() as DefaultPickerDialog
                                dialog.titleView.text = "选择区服"
                                dialog.window?.setDimAmount(0.2f)
                                picker.show()
                            }
                        })
                    // A chosen region replaces the 加速 label as the button text.
                    if (data.selectRegion != null) {
                        holder.itemView.findViewById<Chronometer>(R.id.btn_speeder).text = "${
                            data.selectRegion
                        }"
                    }
                } else {
                    holder.itemView.findViewById<Chronometer>(R.id.btn_speeder)
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(
                            R.mipmap.ic_speeder_lightning,
                            0,
                            0,
                            0
                        )
                    holder.itemView.findViewById<View>(R.id.vw_region).visibility = View.GONE
                    holder.itemView.findViewById<View>(R.id.vw_region).setOnClickListener(null)
                }

            }
            // 判断进度
            if (holder.itemView.findViewById<ProgressBar>(R.id.pb_download).progress.toFloat() /
                holder.itemView.findViewById<ProgressBar>(R.id.pb_download).max.toFloat() != 1.0f
            ) {
                // The progress bar doubles as a flag here: a full bar (ratio exactly 1.0) gets
                // white text on bg_btn_operate2, and anything else keeps green text on
                // bg_btn_operate.
                holder.itemView.findViewById<Chronometer>(R.id.btn_speeder)
                    .setTextColor(Color.parseColor("#2ED297"))
            } else {
                holder.itemView.findViewById<Chronometer>(R.id.btn_speeder)
                    .setTextColor(Color.parseColor("#FFFFFF"))
                holder.itemView.findViewById<Chronometer>(R.id.btn_speeder)
                    .setBackgroundResource(R.drawable.bg_btn_operate2)
            }
            // Applied after the ratio check so a speeding row always ends as white text on
            // bg_btn_operate2, even though its bar was set to 0 of 1.
            if (this.trafficStatsGo?.isRunning == true && trafficStatsGo?.appId == data.appId) {
                holder.itemView.findViewById<Chronometer>(R.id.btn_speeder)
                    .setTextColor(Color.parseColor("#FFFFFF"))
                holder.itemView.findViewById<Chronometer>(R.id.btn_speeder)
                    .setBackgroundResource(R.drawable.bg_btn_operate2)
            }
            // Returns so the not-installed settings below never overwrite an installed row.
            return
        }

        // 本机没有安装此游戏
        holder.itemView.findViewById<Chronometer>(R.id.btn_speeder).text = "加速"
        // When downloadUrl is null, the click listener cleared above stays null, so the button
        // then does nothing.
        holder.itemView.findViewById<Chronometer>(R.id.btn_speeder)
            .setTextColor(Color.parseColor("#2ED297"))

        if (data.downloadUrl != null) {
            holder.itemView.findViewById<Chronometer>(R.id.btn_speeder).setOnClickListener {
                // With a download URL the click only shows a long toast saying the game is not
                // installed; nothing is downloaded from here.
                Toast.makeText(this@GameListAdapter2.context, "本机没有安装此游戏", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Opens the speeding screen for the game with no login or busy check; it is called only for
     * the row that is already speeding.
     */
    private fun goToSpeeding(context: Context, data: OnlineGame) {
        val intent = Intent(context, SpeederActivity2::class.java)
        intent.putExtra("onlineGame", data)
        context.startActivity(intent)
    }

    /**
     * Gate before speeding: loginUser and loginToken must both be non-null, and no session for
     * another game may be set. Example: with a session for appId A set, pressing the button of
     * game B shows a dialog naming A and stops. For game A itself, or with no session,
     * SpeederActivity2 opens with the game as the onlineGame extra.
     */
    private fun readyToSpeed(context: Context, data: OnlineGame) {
        if (User.loginUser != null && User.loginToken != null) {
            // 登录有效
            val trafficStatsGo = trafficStatsGo
            if (trafficStatsGo != null && trafficStatsGo.appId != data.appId) {
                // 其他的游戏正在加速
                AlertDialog.Builder(context)
                    .setMessage("${trafficStatsGo.name}正在加速,请先停止加速")
                    .setPositiveButton("好的") { dialog, which -> }
                    .show()
                return
            }

            val intent = Intent(
                context,
                SpeederActivity2::class.java
            )
            intent.putExtra("onlineGame", data)
            context.startActivity(intent)
        } else {
            // Without login the user is told to log in again and sent to LoginActivity; nothing
            // else starts.
            Toast.makeText(context, "未登录或登录已失效请重新登录", Toast.LENGTH_SHORT)
                .show()
            context.startActivity(
                Intent(
                    context,
                    LoginActivity::class.java
                )
            )
        }
    }

    /**
     * Maps a DownloadInfo status, compared with android.app.DownloadManager status constants, to
     * the button label, icon, progress bar and click action; a null info or status means no
     * download exists yet.
     */
    private fun changeViewByState(itemView: View, info: DownloadInfo?, data: OnlineGame) {
        Log.d(
            TAG,
            "${data.appId} task changeViewByState ${info?.status}, ${info?.bytesSoFar}/${info?.totalSize}"
        )
        // Cleared first so a status not handled by the when leaves the button inert rather than
        // keeping an old listener.
        itemView.findViewById<Chronometer>(R.id.btn_speeder).setOnClickListener(null)
        when (info?.status) {
            null -> {
                // not found,welcome to download
                itemView.findViewById<Chronometer>(R.id.btn_speeder).text = "下载"
                itemView.findViewById<Chronometer>(R.id.btn_speeder)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(
                        R.mipmap.ic_speeder_download, 0, 0, 0
                    )
                // No download yet: the bar is empty, and a click goes through askForDownload's
                // login, disclaimer and network prompts.
                itemView.findViewById<ProgressBar>(R.id.pb_download).max = 1
                itemView.findViewById<ProgressBar>(R.id.pb_download).progress = 0
                itemView.findViewById<Chronometer>(R.id.btn_speeder).setOnClickListener {
                    Log.d(TAG, "download ${data.downloadUrl}")
                    askForDownload(data)
                }
            }
            DownloadManager.STATUS_PENDING -> {
                // the download is waiting to start
                itemView.findViewById<Chronometer>(R.id.btn_speeder).text = "等待"
                itemView.findViewById<Chronometer>(R.id.btn_speeder)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(
                        R.mipmap.ic_speeder_download,
                        0, 0, 0
                    )
                itemView.findViewById<ProgressBar>(R.id.pb_download).max = 1
                itemView.findViewById<ProgressBar>(R.id.pb_download).progress = 0
                // Pending and running downloads send clicks to DownloadActivity rather than
                // starting anything.
                itemView.findViewById<Chronometer>(R.id.btn_speeder).setOnClickListener {
                    context.startActivity(Intent(context, DownloadActivity::class.java))
                }
            }
            DownloadManager.STATUS_RUNNING -> {
                itemView.findViewById<Chronometer>(R.id.btn_speeder)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(
                        R.mipmap.ic_speeder_download,
                        0, 0, 0
                    )
                // Example: 25 MB of 100 MB gives 25.0, shown as a bar of 25 of 100 and the label
                // 25.0%; abs keeps both non-negative if either size is negative.
                val progress =
                    100f * info!!.bytesSoFar / info.totalSize
                itemView.findViewById<ProgressBar>(R.id.pb_download).max = 100
                itemView.findViewById<ProgressBar>(R.id.pb_download).progress =
                    kotlin.math.abs(progress).toInt()
                itemView.findViewById<Chronometer>(R.id.btn_speeder).text =
                    "${DecimalFormat("##0.0").format(kotlin.math.abs(progress))}%"
                itemView.findViewById<Chronometer>(R.id.btn_speeder).setOnClickListener {
                    context.startActivity(Intent(context, DownloadActivity::class.java))
                }
            }
            DownloadManager.STATUS_PAUSED -> {
                itemView.findViewById<Chronometer>(R.id.btn_speeder)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(
                        R.mipmap.ic_speeder_download,
                        0, 0, 0
                    )
                itemView.findViewById<Chronometer>(R.id.btn_speeder).text =
                    "继续"
                itemView.findViewById<ProgressBar>(R.id.pb_download).max = 100
                // Paused keeps its progress on a 0 to 100 scale, and a click asks again to
                // download, which adds the game through MyDownloadManager once more.
                itemView.findViewById<ProgressBar>(R.id.pb_download).progress =
                    (100f * info!!.bytesSoFar / info.totalSize).toInt()
                itemView.findViewById<Chronometer>(R.id.btn_speeder).setOnClickListener {
                    askForDownload(data)
                }
            }
            DownloadManager.STATUS_SUCCESSFUL -> {
                itemView.findViewById<Chronometer>(R.id.btn_speeder)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                itemView.findViewById<Chronometer>(R.id.btn_speeder).text =
                    "安装"
                itemView.findViewById<Chronometer>(R.id.btn_speeder)
                    .setTextColor(Color.parseColor("#2ED297"))
                itemView.findViewById<ProgressBar>(R.id.pb_download).max = 1
                itemView.findViewById<ProgressBar>(R.id.pb_download).progress = 0
                // A finished download offers installation: the click requests install permission
                // through installGame and then installs the file at localFilename. The cast in
                // uri2File needs context to be an Activity.
                itemView.findViewById<Chronometer>(R.id.btn_speeder).setOnClickListener {
                    installGame.installGamePermissions {
                        Utils.installApk(
                            context,
                            UriUtils.uri2File(
                                context as Activity,
                                info!!.localFilename
                            ),
                            data.id
                        )
                    }
                }
            }
            DownloadManager.STATUS_FAILED -> {
                // A failed download offers a retry through the same confirmation as a fresh
                // download.
                itemView.findViewById<Chronometer>(R.id.btn_speeder).text = "重试"
                itemView.findViewById<Chronometer>(R.id.btn_speeder)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(
                        R.mipmap.ic_speeder_download,
                        0, 0, 0
                    )
                itemView.findViewById<ProgressBar>(R.id.pb_download).max = 1
                itemView.findViewById<ProgressBar>(R.id.pb_download).progress = 0
                itemView.findViewById<Chronometer>(R.id.btn_speeder).setOnClickListener {
                    askForDownload(data)
                }
            }
        }
        // Only the text colour is adjusted here: any bar short of full gets green text. Unlike
        // onViewAttachedToWindow, a full bar leaves colour and background unchanged.
        if (itemView.findViewById<ProgressBar>(R.id.pb_download).progress.toFloat() /
            itemView.findViewById<ProgressBar>(R.id.pb_download).max.toFloat() != 1.0f
        ) {
            itemView.findViewById<Chronometer>(R.id.btn_speeder)
                .setTextColor(Color.parseColor("#2ED297"))
        }
    }

    /**
     * Returns silently without a download URL and sends a logged-out user to LoginActivity.
     * Otherwise a disclaimer dialog asks for confirmation; on mobile data a second dialog shows
     * the game size, taken from abs(data.size), and lets the user start now or wait for Wi-Fi.
     */
    private fun askForDownload(data: OnlineGame) {
        if (data.downloadUrl.isNullOrEmpty()) return
        if (User.isNotLogin()) {
            Toast.makeText(context, "未登录或登录已失效请重新登录", Toast.LENGTH_SHORT)
                .show()
            context.startActivity(
                Intent(
                    context,
                    LoginActivity::class.java
                )
            )
            return
        }
        // Position taken before the dialogs so the row can be redrawn after queuing; indexOf
        // compares with OnlineGame.equals.
        val index = listData.indexOf(data)
        AlertDialog.Builder(context)
            .setTitle("来自第三方的下载")
            .setMessage("下载资源由第三方提供，若该资源侵犯了您的合法权益，请与我们联系，我们会尽快和您沟通并解决该问题。")
            .setPositiveButton("下载") { _, _ ->
                if (!MyApplication.app.isWifiConnected()) {
                    // On mobile data 继续下载 queues with onlyWifi false and 等待WIFI keeps the default
                    // true; on Wi-Fi the download is queued with onlyWifi false.
                    AlertDialog.Builder(context)
                        .setMessage("正在使用非WIFI网络添加完预计${Formatter.formatFileSize(context, kotlin.math.abs(data.size))}流量")
                        .setPositiveButton("继续下载") { _, _ ->
                            downloadApk(context, data, onlyWifi = false)
                            notifyItemChanged(index)
                        }
                        .setNegativeButton("等待WIFI") { _, _ ->
                            downloadApk(context, data)
                            notifyItemChanged(index)
                        }
                        .show()
                } else {
                    downloadApk(context, data, false)
                    notifyItemChanged(index)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Fills a row's static content; the action button is set by the adapter in
     * onViewAttachedToWindow.
     */
    class GameListViewHolder(private val gameListAdapter: GameListAdapter2, itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val TAG = javaClass.simpleName
        /**
         * Four fixed tag slots, looked up once per holder on first use.
         */
        private val tagsView by lazy {
            arrayOf<TextView>(
                itemView.findViewById(R.id.tv_tag1),
                itemView.findViewById(R.id.tv_tag2),
                itemView.findViewById(R.id.tv_tag3),
                itemView.findViewById(R.id.tv_tag4)
            )
        }

        companion object {
            /**
             * Shared by every holder and created on first use: rounds image corners by 14 dp
             * converted to pixels with the application context.
             */
            val glideOption: RequestOptions by lazy {
                RequestOptions
                    .bitmapTransform(
                        RoundedCorners(
                            ScreenUtils.dip2px(MyApplication.context, 14f)
                        )
                    )
            }
        }

        /**
         * Game last passed to bind.
         */
        private var data: OnlineGame? = null

        fun bind(data: OnlineGame, newsList: List<Notice>?, notice: Notice?) {
            Log.d(TAG, "bind ")
            this.data = data

            itemView.findViewById<TextView>(R.id.tv_name).text = data.name
            itemView.findViewById<TextView>(R.id.tv_name).isSelected = true

            // Example: tags [a, b] show tv_tag1 and tv_tag2 with those texts and hide tv_tag3 and
            // tv_tag4; a fifth tag or more has no slot and is not shown.
            data.tagsArray?.let { tagList ->
                if (!tagList.isNullOrEmpty()) {
                    tagsView.forEachIndexed { index, tv ->
                        if (tagList.size - 1 >= index) {
                            tv.text = tagList[index]
                            tv.visibility = View.VISIBLE
                        } else {
                            tv.visibility = View.GONE
                        }
                    }
                }
            }

            // The logo URL gets an image-processing query appended before loading into iv_cover
            // with rounded corners.
            Glide.with(itemView.context).load("${data.logoUrl}?x-oss-process=style/w100h100")
                .apply(glideOption)
                .into(itemView.findViewById(R.id.iv_cover))
            // The logo badge is shown only while logoTagExpireAt lies after the current time and
            // logoTagUrl is non-empty; a null expiry hides it.
            if (data.logoTagExpireAt?.after(Calendar.getInstance().time) == true && !data.logoTagUrl.isNullOrEmpty()) {
                itemView.findViewById<ImageView>(R.id.tv_logo_tag).visibility = View.VISIBLE
                Glide.with(itemView.context).load("${data.logoTagUrl}?x-oss-process=style/h50")
                    .apply(glideOption)
                    .into(itemView.findViewById(R.id.tv_logo_tag))
            } else {
                itemView.findViewById<ImageView>(R.id.tv_logo_tag).visibility = View.GONE
            }
            // The notice bar appears only when a notice was matched; its click opens
            // WebViewActivity with the notice title and URL as extras.
            notice?.let { _ ->
                itemView.findViewById<TextView>(R.id.tv_notice).text = notice.title
                itemView.findViewById<RelativeLayout>(R.id.rl_notice).setOnClickListener {
                    itemView.findViewById<TextView>(R.id.tv_notice).context.apply {
                        val intent = Intent(
                            itemView.findViewById<TextView>(R.id.tv_notice).context,
                            WebViewActivity::class.java
                        )
                        intent.putExtra("title", notice.title)
                        intent.putExtra("url", notice.url)
                        startActivity(intent)
                    }
                }
                itemView.findViewById<RelativeLayout>(R.id.rl_notice).visibility = View.VISIBLE
            } ?: run {
                itemView.findViewById<RelativeLayout>(R.id.rl_notice).visibility =
                    View.GONE
            }
            // Each child of ll_menus_list must be a TextView. Example: three children and two news
            // items fill and show the first two and hide the third; news items beyond the child
            // count are not shown.
            if (!newsList.isNullOrEmpty()) {
                itemView.findViewById<LinearLayout>(R.id.ll_menus_list).visibility = View.VISIBLE
                for (i in 0 until itemView.findViewById<LinearLayout>(R.id.ll_menus_list).childCount) {
                    if (newsList.size - 1 >= i) {
                        val txt =
                            (itemView.findViewById<LinearLayout>(R.id.ll_menus_list)
                                .getChildAt(i) as TextView)
                        val notice = newsList[i]
                        txt.text = notice.title

                        txt.setOnClickListener { view ->
                            view.context.apply {
                                val intent = Intent(
                                    txt.context,
                                    WebViewActivity::class.java
                                )
                                intent.putExtra("title", notice.title)
                                intent.putExtra("url", notice.url)
                                startActivity(intent)
                            }
                        }
                        itemView.findViewById<LinearLayout>(R.id.ll_menus_list).getChildAt(i).visibility =
                            View.VISIBLE
                    } else {
                        itemView.findViewById<LinearLayout>(R.id.ll_menus_list).getChildAt(i).visibility =
                            View.GONE
                    }
                }
            } else {
                itemView.findViewById<LinearLayout>(R.id.ll_menus_list).visibility = View.GONE
            }
            // Tapping the cover opens GameInfoActivity with the game id passed as a string under
            // game_id.
            itemView.findViewById<FrameLayout>(R.id.rl_cover).setOnClickListener {
                it.context.apply {
                    val intent = Intent(it.context, GameInfoActivity::class.java)
                    intent.putExtra("game_id", data.id.toString())
                    startActivity(intent)
                }
            }
        }
    }
}
