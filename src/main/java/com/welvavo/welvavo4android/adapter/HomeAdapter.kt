/*
 * Shows a list of online games, one row each, with a logo, a tag image that lapses at a set time,
 * news links and a notice, plus a speeder button. onBindViewHolder picks the news and the last
 * notice whose gameId matches the row's game and passes them to HomeViewHolder.bind. bind styles
 * the button from install state, trafficStats, forced update and region count, and sets every
 * listener. The button's onClick runs checks in a fixed order before opening SpeederActivity2.
 * trafficStats is shared by all rows, so a change shows only after rows are bound again.
 */
package com.welvavo.welvavo4android.adapter

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.welvavo.welvavo4android.util.Utils

import io.xapk.apkinstaller.utils.ScreenUtils

import java.util.Calendar

import kotlinx.android.synthetic.main.fragment_home_item.view.*

import org.jaaksi.pickerview.dataset.OptionDataSet
import org.jaaksi.pickerview.dialog.DefaultPickerDialog
import org.jaaksi.pickerview.picker.OptionPicker

/**
 * listData is read by getItemCount and onBindViewHolder, and by onClick's update check. newsList
 * and noticeList hold notices for all games and are filtered per row by gameId.
 */
class HomeAdapter(var listData: List<OnlineGame>, private val newsList: List<Notice>, private val noticeList: List<Notice>) :
    RecyclerView.Adapter<HomeAdapter.HomeViewHolder>() {
    private val TAG = javaClass.simpleName
    /**
     * Read by every holder in bind and onClick. When null, no row shows a running timer and no
     * game is blocked by another's session.
     */
    var trafficStats: TrafficStatsGo? = null

    /**
     * Holds the adapter to read trafficStats and listData at bind and click time. It is also the
     * click listener for btn_speeder.
     */
    class HomeViewHolder(private val homeAdapter: HomeAdapter, itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        companion object {
            /**
             * Built once on first use and shared by all holders. The 14 dp corner radius is turned
             * into pixels with the application context.
             */
            val glideOption: RequestOptions by lazy {
                RequestOptions.bitmapTransform(
                    RoundedCorners(ScreenUtils.dip2px(MyApplication.context, 14f))
                )
            }
        }

        private val TAG = javaClass.simpleName
        /**
         * Set by bind before any listener is attached, so onClick always sees the game of the
         * current binding.
         */
        private lateinit var data: OnlineGame
        fun bind(data: OnlineGame, newsList: List<Notice>?, notice: Notice?) {
            this.data = data
            itemView.tv_name.text = data.name

            Glide.with(itemView.context).load(data.logoUrl + "?x-oss-process=style/w100h100").apply(glideOption).into(itemView.iv_cover)
            // A null expiry counts as expired, so the tag stays hidden unless an expiry exists and
            // lies after now.
            val logoTagUnexpired = data.logoTagExpireAt?.after(Calendar.getInstance().time) ?: false
            if (logoTagUnexpired && !data.logoTagUrl.isNullOrEmpty()) {
                itemView.tv_logo_tag.visibility = View.VISIBLE
                // Uses GameListAdapter2's holder options, not this holder's rounded-corner ones.
                Glide.with(itemView.context).load(data.logoTagUrl + "?x-oss-process=style/h50").apply(GameListAdapter2.GameListViewHolder.glideOption).into(itemView.tv_logo_tag)
            } else {
                itemView.tv_logo_tag.visibility = View.GONE
            }
            // True only for a non-null, non-empty list. Captured by the expand listener, so each
            // binding toggles with its own value.
            var hasMenus = !newsList.isNullOrEmpty()
            val hasNotice = notice != null
            Log.d(TAG, "${data.name} hasMenus:${hasMenus} hasNotice:${hasNotice}")
            // The expand bar appears when either section has content, and both sections start
            // visible.
            itemView.rl_expand.visibility = when (hasMenus || hasNotice) {
                true -> View.VISIBLE
                false -> View.GONE
            }
            if (hasMenus) {
                itemView.ll_menus_list.visibility = View.VISIBLE
                // Child views of ll_menus_list cap the number of links, and each child is cast to
                // TextView. With 3 children and 5 news only the first 3 show. With 2 news,
                // children 0 and 1 show and child 2 is hidden.
                for (i in 0 until itemView.ll_menus_list.childCount) {
                    if (newsList!!.size - 1 >= i) {
                        val view = (itemView.ll_menus_list.getChildAt(i) as TextView)
                        view.text = newsList[i].title
                        // The listener captures this binding's list and index, so a reused row
                        // opens its current game's news.
                        view.setOnClickListener {
                            view.context.startActivity(Intent(view.context, WebViewActivity::class.java).apply {
                                putExtra("title", newsList[i].title)
                                putExtra("url", newsList[i].url)
                            })
                        }
                        itemView.ll_menus_list.getChildAt(i).visibility = View.VISIBLE
                    } else {
                        itemView.ll_menus_list.getChildAt(i).visibility = View.GONE
                    }
                }
            } else {
                itemView.ll_menus_list.visibility = View.GONE
            }
            if (hasNotice) {
                itemView.tv_notice.text = notice!!.title
                // Reset on each bind, so a reused row opens the notice of its current game.
                itemView.rl_notice.setOnClickListener {
                    itemView.tv_notice.context.startActivity(Intent(itemView.tv_notice.context, WebViewActivity::class.java).apply {
                        putExtra("title", notice.title)
                        putExtra("url", notice.url)
                    })
                }
                itemView.rl_notice.visibility = View.VISIBLE
            } else {
                itemView.rl_notice.visibility = View.GONE
            }

            // Region clicks are cleared here and set again only in the multi-region branch, so a
            // reused row drops an earlier game's picker.
            itemView.btn_speeder.setOnClickListener(this)
            itemView.vw_region.setOnClickListener(null)
            val btn_speeder = itemView.btn_speeder
            val context = btn_speeder.context
            if (Utils.appInstalled(context, data.appId)) {
                // Timer view only when this game's own session runs. Another game's running
                // session falls to the else branch, and onClick blocks it.
                if (homeAdapter.trafficStats != null && homeAdapter.trafficStats!!.isRunning && homeAdapter.trafficStats!!.appId == data.appId) {
                    // startTime is in epoch seconds and must be non-null while running. If it
                    // began 90 s ago, seconds is 90 and base is elapsedRealtime minus 90000 ms, so
                    // the count starts at 90 s elapsed.
                    val seconds = System.currentTimeMillis() / 1000 - homeAdapter.trafficStats!!.startTime!!
                    btn_speeder.base = SystemClock.elapsedRealtime() - seconds * 1000
                    btn_speeder.start()
                    btn_speeder.setBackgroundResource(R.drawable.bg_fragment_discovery_item_speeder_btn)
                    btn_speeder.setTextColor(Color.parseColor("#FFFFFF"))
                    btn_speeder.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                } else {
                    val packageInfo = Utils.getPackageInfo(context, data.appId)
                    // With no package info the version passed is -1.
                    val forceUpdate = data.isForceUpdate(packageInfo?.versionCode ?: -1)
                    if (forceUpdate) {
                        btn_speeder.stop()
                        btn_speeder.setText("更新")
                        btn_speeder.setTextColor(Color.parseColor("#2ed297"))
                        btn_speeder.setBackgroundResource(R.drawable.bg_list_download3)
                        btn_speeder.setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.ic_speeder_download, 0, 0, 0)
                    } else {
                        btn_speeder.stop()
                        btn_speeder.setText("加速")
                        btn_speeder.setTextColor(Color.parseColor("#ffffff"))
                        btn_speeder.setBackgroundResource(R.drawable.bg_fragment_discovery_item_speeder_btn)

                        // Only games with two or more regions get the region icon and the picker.
                        if (data.regions.size > 1) {
                            btn_speeder.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.ic_speeder_regions, 0)
                            itemView.vw_region.visibility = View.VISIBLE
                            itemView.vw_region.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    val list = data.regions.map { RegionOptionData(it) }
                                    val selectRegion = data.selectRegion
                                    // Selecting needs both a login user and a token. If either is
                                    // missing, the row shows a toast and opens LoginActivity, and
                                    // no region is stored.
                                    val picker = OptionPicker.Builder(btn_speeder.context, 1, object : OptionPicker.OnOptionSelectListener {
                                        override fun onOptionSelect(optionPicker: OptionPicker?, position: IntArray?, values: Array<out OptionDataSet>?) {
                                            if (User.getLoginUser() != null && User.getLoginToken() != null) {
                                                val selectRegion = (values!![0] as RegionOptionData).value
                                                // Written onto the OnlineGame object itself, so the
                                                // choice survives rebinding of this row and is later
                                                // passed to SpeederActivity2.
                                                data.selectRegion = selectRegion
                                                btn_speeder.setText(selectRegion)
                                                btn_speeder.context.startActivity(Intent(btn_speeder.context, SpeederActivity2::class.java).apply {
                                                    putExtra("onlineGame", data)
                                                })
                                            } else {
                                                Toast.makeText(btn_speeder.context, "未登录或登录已失效请重新登录", Toast.LENGTH_SHORT).show()
                                                btn_speeder.context.startActivity(Intent(btn_speeder.context, LoginActivity::class.java))
                                            }
                                        }
                                    }).create()
                                    picker.setData(list)
                                    // Preselects the earlier choice, which is null when none was
                                    // made.
                                    picker.setSelectedWithValues(selectRegion)
                                    val dialog = picker.dialog() as DefaultPickerDialog
                                    dialog.titleView.text = "选择区服"
                                    dialog.window?.setDimAmount(0.2f)
                                    picker.show()
                                }
                            })
                            // Once a region is chosen, its name replaces "加速" as the button label.
                            data.selectRegion?.let {
                                btn_speeder.setText(it)
                            }
                        } else {
                            // With one region or none, a lightning icon is shown and the region
                            // view is hidden and inert.
                            btn_speeder.setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.ic_speeder_lightning, 0, 0, 0)
                            itemView.vw_region.visibility = View.GONE
                            itemView.vw_region.setOnClickListener(null)
                        }
                    }
                }
            } else {
                // Not installed: the layout's plain button, as a recycled holder may still show
                // another game's timer, styling or region view.
                btn_speeder.stop()
                btn_speeder.setText("加速")
                btn_speeder.setTextColor(Color.parseColor("#ffffff"))
                btn_speeder.setBackgroundResource(R.drawable.bg_fragment_discovery_item_speeder_btn)
                btn_speeder.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                itemView.vw_region.visibility = View.GONE
            }

            // Clicking the expand bar toggles the sections and sets cb_expand to match.
            itemView.rl_expand.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // If a section that has content is hidden, sections that have content are shown.
                    // Otherwise both are collapsed.
                    if ((hasMenus && itemView.ll_menus_list.visibility == View.GONE) || (hasNotice && itemView.rl_notice.visibility == View.GONE)) {
                        if (hasMenus) {
                            itemView.ll_menus_list.visibility = View.VISIBLE
                        }
                        if (hasNotice) {
                            itemView.rl_notice.visibility = View.VISIBLE
                        }
                        itemView.cb_expand.isChecked = true
                    } else {
                        itemView.ll_menus_list.visibility = View.GONE
                        itemView.rl_notice.visibility = View.GONE
                        itemView.cb_expand.isChecked = false
                    }
                }
            })
            // Opens GameInfoActivity with the game id passed as a string.
            itemView.rl_cover.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    v!!.context.startActivity(Intent(v.context, GameInfoActivity::class.java).apply {
                        putExtra("game_id", data.id.toString())
                    })
                }

            })
        }

        /**
         * Checks run in order and each stops the flow: login, another game's running session,
         * forced update, then a pending region choice. Only when all pass is SpeederActivity2
         * opened.
         */
        override fun onClick(v: View?) {
            when (v?.id) {
                itemView.btn_speeder.id -> {
                    if (User.isNotLogin()) {
                        Toast.makeText(itemView.context, "未登录或登录已失效请重新登录", Toast.LENGTH_SHORT).show()
                        itemView.context.startActivity(Intent(itemView.context, LoginActivity::class.java))
                        return
                    }
                    // Blocks only when a different appId is running. A running session of this
                    // same game passes through and opens SpeederActivity2 again.
                    if (homeAdapter.trafficStats != null && homeAdapter.trafficStats!!.appId != data.appId && homeAdapter.trafficStats!!.isRunning) {
                        AlertDialog.Builder(itemView.context).setMessage("${homeAdapter.trafficStats!!.name}正在加速,请先停止加速").setPositiveButton("好的") { _, _ -> }.show()
                        return
                    }

                    val packageInfo = Utils.getPackageInfo(itemView.context, data.appId)
                    // No package info skips the update check and goes on to the region check.
                    if (packageInfo != null) {
                        // Any entry in listData with the same appId that demands an update forces
                        // the DownloadActivity flow, not just this row's object.
                        val mustUpdate = homeAdapter.listData.any { it.appId == (data.appId) && it.isForceUpdate(packageInfo.versionCode) }
                        if (mustUpdate) {
                            itemView.context.startActivity(Intent(itemView.context, DownloadActivity::class.java).apply {
                                putExtra("forUpdate", true)
                                putExtra("appId", this@HomeViewHolder.data.appId)
                            })
                            return
                        }
                    }
                    // With several regions and none chosen, the click opens the picker instead.
                    // The picker's callback then starts SpeederActivity2 after a choice.
                    if (data.regions.size > 1) {
                        if (data.selectRegion == null) {
                            itemView.vw_region.callOnClick()
                            return
                        }
                    }
                    itemView.context.startActivity(Intent(itemView.context, SpeederActivity2::class.java).apply {
                        putExtra("onlineGame", this@HomeViewHolder.data)
                    })
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeViewHolder {
        // Each holder gets the adapter for the shared state it reads.
        return HomeViewHolder(this, LayoutInflater.from(parent.context).inflate(R.layout.fragment_home_item, parent, false))
    }

    override fun getItemCount(): Int {
        return listData.size
    }

    override fun onBindViewHolder(holder: HomeViewHolder, position: Int) {
        val onlineGame = listData[position]
        // Filtered on every bind, so the cost grows with the size of newsList for each row shown.
        val newsList = this.newsList.filter { it.gameId == onlineGame.id }

        // When several notices match, the last one in noticeList order is shown. With no match it
        // is null and the notice section is hidden.
        val notice = this.noticeList.lastOrNull() { it.gameId == onlineGame.id }
        return holder.bind(onlineGame, newsList, notice)
    }
}
