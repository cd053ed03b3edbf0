/*
 * Shows a RecyclerView list of games whose downloads are tracked by MyDownloadManager, each row
 * with an icon, name, size, progress bar, state label and one action button. onBindViewHolder
 * fills the fields that do not change and the delete click. onViewAttachedToWindow looks up the
 * download record by appId, drops it if its URL no longer matches the game's downloadUrl, draws
 * the row once and registers a listener that redraws it on later changes. changeViewByState maps a
 * download status to label, button text and click action, so both the first draw and later updates
 * go through it.
 */
package com.welvavo.welvavo4android.fragment

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.text.format.Formatter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.welvavo.welvavo4android.MyApplication
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.config.GlideApp
import com.welvavo.welvavo4android.model.OnlineGame
import com.welvavo.welvavo4android.storage.DownloadInfo
import com.welvavo.welvavo4android.storage.DownloadListener
import com.welvavo.welvavo4android.storage.MyDownloadManager
import com.welvavo.welvavo4android.util.PermissionsUtils
import com.welvavo.welvavo4android.util.UriUtils
import com.welvavo.welvavo4android.util.Utils
import com.umeng.analytics.MobclickAgent

import io.xapk.apkinstaller.utils.ScreenUtils

class DownLoadFinishAdapter(private val taskList: List<OnlineGame>): RecyclerView.Adapter<DownLoadFinishAdapter.DownLoadViewHolder>() {

    /**
     * Set from the parent in onCreateViewHolder, so it stays null until the first holder is
     * created.
     */
    private var context: Context? = null

    companion object {
        val TAG: String = DownLoadFinishAdapter::class.java.simpleName
        /**
         * Lazy, so the corner radius in pixels is computed from the application context on first
         * use and then shared by every instance.
         */
        val glideOption: RequestOptions by lazy {
            RequestOptions.bitmapTransform(RoundedCorners(ScreenUtils.dip2px(MyApplication.context, 14f)))
        }
    }

    /**
     * Lazy and built from context!!, so it must not be read before onCreateViewHolder has run, and
     * it keeps the first context it was built with.
     */
    val installGame: PermissionsUtils by lazy { PermissionsUtils(context!!) }


    class DownLoadViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownLoadViewHolder {
        context=parent.context
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_donwloading, parent, false)
        return DownLoadViewHolder(view)
    }

    /**
     * Binds only the parts that do not depend on download state; progress, status label and button
     * are drawn in onViewAttachedToWindow.
     */
    override fun onBindViewHolder(holder: DownLoadViewHolder, position: Int) {
        val data = taskList[position]
        holder.itemView.run {
            GlideApp.with(context)
                .applyDefaultRequestOptions(DownLoadingAdapter.glideOption)
                .load(data.logoUrl + "?x-oss-process=style/w100h100")
                .into(findViewById<ImageView>(R.id.iv_icon))
            val tvName = findViewById<TextView>(R.id.tv_name)
            tvName.setText(data.name)
            val tvSize = findViewById<TextView>(R.id.tv_size)
            // A negative size is shown by its absolute value, so -1048576 and 1048576 format the
            // same way.
            tvSize.setText(
                Formatter.formatFileSize(
                    context,
                    if (data.size < 0) -data.size else data.size
                )
            )
            val deleteView = findViewById<View>(R.id.iv_delete)
            // Removes the download record keyed by appId, then redraws the row at the position
            // captured when it was bound.
            deleteView.setOnClickListener {
                MyDownloadManager.removeByTag(data.appId)
                notifyItemChanged(position)
            }
        }
    }

    override fun getItemCount(): Int {
        return taskList.size
    }


    /**
     * Runs each time the row enters the window, so the state shown comes from a fresh query rather
     * than from bind.
     */
    override fun onViewAttachedToWindow(holder: DownLoadViewHolder) {
        super.onViewAttachedToWindow(holder)
        var position = holder.absoluteAdapterPosition
        val data = taskList[position]
        // 检查预下载内容是否有更新
        var downLoadInfo = MyDownloadManager.queryByTag(data.appId)
        // The record counts as stale only when it has a local file, the game has a non-empty URL
        // and the two URLs differ. For example, a kept file paired with a new downloadUrl gets
        // removed, and the row then shows as if nothing had been downloaded.
        if (downLoadInfo?.localFilename.isNullOrEmpty().not()
            && data.downloadUrl.isNullOrEmpty().not()
            && data.downloadUrl != downLoadInfo?.uri
        ) {
            val localName = downLoadInfo?.localFilename
            MyDownloadManager.remove(downLoadInfo!!.id)
            // Clearing the record sends changeViewByState to its else branch and skips listener
            // registration below.
            downLoadInfo = null
            Log.i(
                TAG,
                "pre download version expired,localName:" + localName + ",remoteName:" + data.downloadUrl + ",remove"
            )
        }
        // 先显示初始状态
        changeViewByState(holder.itemView!!, downLoadInfo, data)
        if (downLoadInfo != null) {
            // The listener may be called off the main thread, so it only checks the view and then
            // posts the redraw.
            val listener = object : DownloadListener {
                override fun downloadInfoChanged(info: DownloadInfo) {
                    // Once the row has left the window, the listener clears itself for this appId
                    // and draws nothing.
                    if (!holder.itemView!!.isAttachedToWindow) {
                        MyDownloadManager.setDownloadListener(
                            data.appId,
                            null
                        )
                        return
                    }
                    // The tag holds the appId of the game last attached to this recycled view. If
                    // another game now owns the view, this listener detaches so it does not draw
                    // over that row.
                    val tag = holder.itemView!!.tag as? String
                    if (tag != null && tag != data.appId) {
                        MyDownloadManager.setDownloadListener(
                            data.appId,
                            null
                        )
                        return
                    }
                    // Posting runs the redraw on the view's UI thread.
                    holder.itemView!!.post(Runnable {
                        changeViewByState(
                            holder.itemView!!,
                            info, data
                        )
                    })
                }
            }
            // Registered under appId, the same key the checks above use to set it back to null.
            MyDownloadManager.setDownloadListener(data.appId, listener)
        }
        // Set after registration, so the listener's tag check compares against the game this view
        // now shows.
        holder.itemView!!.tag = data.appId
    }


    /**
     * Every branch rewrites delete visibility, label, button text and click listener, so a
     * recycled view keeps nothing from its earlier state.
     */
    fun changeViewByState(
        itemView: View,
        downLoadInfo: DownloadInfo?,
        data: OnlineGame,
    ) {
        val progressBar = itemView.findViewById<ProgressBar>(R.id.progress_bar)
        // With no record, progress shows 0.
        progressBar.progress = downLoadInfo?.downloadPercent ?: 0
        // A null record gives a null status, which falls through to the else branch.
        val status = downLoadInfo?.status
        when (status) {
            // Paused: the button resumes the download by its record id.
            DownloadManager.STATUS_PAUSED -> {
                itemView.findViewById<View>(R.id.iv_delete).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tv_state).text = "暂停"
                itemView.findViewById<TextView>(R.id.btn_download).text = "继续"
                itemView.findViewById<TextView>(R.id.btn_download)
                    .setOnClickListener { v: View? ->
                        MyDownloadManager.resume(downLoadInfo!!.id)
                    }
            }
            // Running: the button pauses the download by its record id.
            DownloadManager.STATUS_RUNNING -> {
                itemView.findViewById<View>(R.id.iv_delete).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tv_state).text = "下载中"
                itemView.findViewById<TextView>(R.id.btn_download).text = "暂停"
                itemView.findViewById<TextView>(R.id.btn_download)
                    .setOnClickListener { v: View? ->
                        MyDownloadManager.pause(downLoadInfo!!.id)
                    }
            }
            // Pending: the button text is blanked and its click is cleared, so it does nothing.
            DownloadManager.STATUS_PENDING -> {
                itemView.findViewById<View>(R.id.iv_delete).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tv_state).text = "等待中"
                itemView.findViewById<TextView>(R.id.btn_download).text = ""
                itemView.findViewById<TextView>(R.id.btn_download).setOnClickListener(null)
            }
            // Failed is handled like pending: blank button with no click action.
            DownloadManager.STATUS_FAILED -> {
                itemView.findViewById<View>(R.id.iv_delete).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tv_state).text = "错误"
                itemView.findViewById<TextView>(R.id.btn_download).text = ""
                itemView.findViewById<TextView>(R.id.btn_download).setOnClickListener(null)
            }
            // The install click first runs installGamePermissions. Its block turns the local
            // filename into a file and installs it with the game id. Casting itemView.context to
            // Activity requires the list to be hosted with an Activity context.
            DownloadManager.STATUS_SUCCESSFUL -> {
                itemView.findViewById<View>(R.id.iv_delete).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tv_state).text = "完成"
                itemView.findViewById<TextView>(R.id.btn_download).text = "安装"
                itemView.findViewById<TextView>(R.id.btn_download)
                    .setOnClickListener {
                        installGame.installGamePermissions {
                            Utils.installApk(
                                itemView.context,
                                UriUtils.uri2File(
                                    itemView.context as Activity,
                                    downLoadInfo!!.localFilename
                                ),
                                data.id
                            ) //APK安装方法

                        }
                    }
            }
            // 未知状态
            1000 -> {
                // Status 1000 is not one of the platform DownloadManager status values; it shows
                // the unknown label with no button action.
                itemView.findViewById<View>(R.id.iv_delete).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tv_state).text = "未知"
                itemView.findViewById<TextView>(R.id.btn_download).text = ""
                itemView.findViewById<TextView>(R.id.btn_download).setOnClickListener(null)
            }
            else -> {
                // No record or an unmatched status: delete is hidden and the button starts a new
                // download.
                itemView.findViewById<View>(R.id.iv_delete).visibility = View.INVISIBLE
                itemView.findViewById<TextView>(R.id.tv_state).text = ""
                itemView.findViewById<TextView>(R.id.btn_download).text = "更新"
                itemView.findViewById<TextView>(R.id.btn_download)
                    .setOnClickListener {
                        Log.i(TAG, "开始更新")
                        // Adds the game under its appId, then redraws the row whose index is found
                        // by looking the game up in taskList.
                        MyDownloadManager.add(data.appId, data, false)
                        val index = taskList.indexOf(data)
                        notifyItemChanged(index)
                        // Reports a game_update event carrying the game's name and download URL.
                        MobclickAgent.onEventObject(context, "game_update",
                            mapOf("name" to data.name, "uri" to data.downloadUrl))
                    }
            }
        }
    }

}
