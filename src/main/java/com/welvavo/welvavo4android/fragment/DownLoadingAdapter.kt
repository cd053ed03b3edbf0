/*
 * Shows a RecyclerView list of games that are queued for download or are downloading, with each
 * row reflecting the state that MyDownloadManager reports for the game's appId. When a row is
 * attached to the window, the adapter looks up the download by tag and discards it if its uri no
 * longer matches the game's downloadUrl. It then paints the row through changeViewByState and
 * registers a listener that repaints the row as updates arrive. Binding fills the static fields
 * and the delete action, which removes both the download and the list entry. The context captured
 * in onCreateViewHolder must be set before installGame is first used.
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
import com.tbruyelle.rxpermissions2.RxPermissions

import io.xapk.apkinstaller.utils.ScreenUtils

import kotlinx.android.synthetic.main.item_donwloading.view.*

class DownLoadingAdapter(
    private val taskList: MutableList<OnlineGame>,
    val permissions: RxPermissions,
    val block: () -> Unit
) :
    RecyclerView.Adapter<DownLoadingAdapter.DownLoadViewHolder>() {
    // Set from the parent in onCreateViewHolder, so it stays null until the first view holder is
    // created.
    private var context: Context? = null
    // Time of the last delete tap, shared by all rows.
    var lastTime = System.currentTimeMillis()
    // Created on first use, which happens only from an install click, and by then context has been
    // set.
    private val installGame: PermissionsUtils by lazy {
        PermissionsUtils(context!!)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownLoadViewHolder {
        context = parent.context
        val inflate =
            LayoutInflater.from(parent.context).inflate(R.layout.item_donwloading, parent, false)
        return DownLoadViewHolder(inflate)
    }

    // Row state is painted here, from live download state each time the row becomes visible, so
    // the listener belongs to a row that is actually on screen.
    override fun onViewAttachedToWindow(holder: DownLoadViewHolder) {
        super.onViewAttachedToWindow(holder)
        val game = taskList[holder.absoluteAdapterPosition]
        var downloadInfo = MyDownloadManager.queryByTag(game.appId)
        // A download whose stored uri differs from the game's current downloadUrl is treated as
        // stale and removed from the manager, and the row is drawn as if no download existed. For
        // example, a stored uri ending in v1.apk while the game now points to v2.apk makes the row
        // fall back to the plain download button.
        if (downloadInfo != null && !downloadInfo.localFilename.isNullOrEmpty() && !game.downloadUrl.isNullOrEmpty() && game.downloadUrl != downloadInfo.uri) {
            MyDownloadManager.remove(downloadInfo.id)
            downloadInfo = null
            Log.i(
                TAG,
                "pre download version expired,localName:${downloadInfo?.localFilename},remoteName:${game.downloadUrl},remove"
            )
        }
        changeViewByState(holder.itemView, downloadInfo, game)
        // Only rows that already have a download get a listener, and it is keyed by appId.
        if (downloadInfo != null) {
            MyDownloadManager.setDownloadListener(game.appId, object : DownloadListener {
                override fun downloadInfoChanged(info: DownloadInfo) {
                    val itemView = holder.itemView
                    // The listener removes itself once the row is detached, or once the row has
                    // been tagged with another game. Otherwise it posts the repaint to the view,
                    // so the repaint runs on the UI thread.
                    if (itemView.isAttachedToWindow) {
                        val tag = itemView.tag
                        // A tag that is not a String means the row has not been tagged yet, which
                        // is the case on its first attach because the tag is written after this
                        // listener is registered.
                        if (tag !is String || tag == game.appId) {
                            holder.itemView.post {
                                changeViewByState(itemView, info, game)
                            }
                        } else {
                            MyDownloadManager.setDownloadListener(game.appId, null)
                        }
                    } else {
                        MyDownloadManager.setDownloadListener(game.appId, null)
                    }
                }
            })
        }
        // Records which game this row now shows, for the listener check above.
        holder.itemView.tag = game.appId
    }

    // Resets the button and the progress bar, then picks the labels, delete-icon visibility and
    // click action from the DownloadManager status. A null downloadInfo falls into the else
    // branch.
    private fun changeViewByState(
        itemView: View,
        downloadInfo: DownloadInfo?,
        game: OnlineGame
    ) {
        Log.d(
            TAG,
            "${game.appId} task changeViewByState ${downloadInfo?.status}, ${downloadInfo?.bytesSoFar}/${downloadInfo?.totalSize}"
        )
        // Clearing the click listener first keeps an action from an earlier state from firing in
        // states that set no action.
        itemView.btn_download.setOnClickListener(null)
        itemView.btn_download.text = "下载"
        // A null downloadInfo draws an empty bar.
        itemView.progress_bar.progress = downloadInfo?.downloadPercent ?: 0
        when (downloadInfo?.status) {
            DownloadManager.STATUS_PAUSED -> {
                itemView.iv_delete.visibility = View.VISIBLE
                itemView.tv_state.text = "暂停"
                itemView.btn_download.text = "继续"
                itemView.btn_download.setOnClickListener {
                    MyDownloadManager.resume(downloadInfo.id)
                }
            }
            DownloadManager.STATUS_PENDING -> {
                itemView.iv_delete.visibility = View.VISIBLE
                itemView.tv_state.text = "等待中"
                itemView.btn_download.text = "等待中"
                itemView.btn_download.setOnClickListener(null)
            }
            DownloadManager.STATUS_RUNNING -> {
                itemView.iv_delete.visibility = View.VISIBLE
                itemView.tv_state.text = "下载中"
                itemView.btn_download.text = "暂停"
                itemView.btn_download.setOnClickListener {
                    MyDownloadManager.pause(downloadInfo.id)
                }
            }
            DownloadManager.STATUS_FAILED -> {
                itemView.iv_delete.visibility = View.VISIBLE
                itemView.tv_state.text = "错误"
                itemView.btn_download.text = "错误"
                itemView.btn_download.setOnClickListener(null)
            }
            DownloadManager.STATUS_SUCCESSFUL -> {
                itemView.iv_delete.visibility = View.VISIBLE
                itemView.tv_state.text = "完成"
                itemView.btn_download.text = "安装"
                // Installing goes through the permission helper first, then turns the stored
                // localFilename into a File and passes it, with game.id, to Utils.installApk.
                itemView.btn_download.setOnClickListener {
                    installGame.installGamePermissions {
                        Utils.installApk(
                            itemView.context,
                            UriUtils.uri2File(
                                itemView.context as Activity,
                                downloadInfo.localFilename
                            ), game.id
                        )
                    }
                }
            }
            1000 -> {//未知
                itemView.iv_delete.visibility = View.VISIBLE
                itemView.tv_state.text = "未知"
                itemView.btn_download.text = "未知"
                itemView.btn_download.setOnClickListener(null)
            }
            else -> {
                // With no known download, the delete icon is hidden, and the button enqueues the
                // game under its appId and redraws the row.
                itemView.iv_delete.visibility = View.INVISIBLE
                itemView.tv_state.text = ""
                itemView.btn_download.text = "下载"
                itemView.btn_download.setOnClickListener {
                    MyDownloadManager.add(game.appId, game, false)
                    // The row is found by indexOf, so the right row is refreshed even after
                    // earlier rows were deleted.
                    notifyItemChanged(taskList.indexOf(game))
                }
            }
        }
    }

    override fun onBindViewHolder(holder: DownLoadViewHolder, position: Int) {
        val game = taskList[position]
        val itemView = holder.itemView
        // The logo URL gets a 100x100 style suffix and is drawn with the rounded corners from
        // glideOption.
        GlideApp.with(itemView.context!!).applyDefaultRequestOptions(glideOption)
            .load("${game.logoUrl}?x-oss-process=style/w100h100").into(itemView.iv_icon)
        itemView.tv_name.text = game.name
        // A negative size is shown by its absolute value, so -2048 is formatted the same as 2048
        // bytes.
        itemView.tv_size.text = Formatter.formatFileSize(
            itemView.context,
            if (game.size < 0) -game.size else game.size
        )
        itemView.iv_delete.setOnClickListener {
            val current = System.currentTimeMillis()
            // The tap is ignored if it came within 500 ms of the previous tap or if position is
            // out of range. Either way, lastTime is updated and block runs.
            if (current - lastTime > 500 && taskList.isNotEmpty() && position <= taskList.size - 1) {
                MyDownloadManager.removeByTag(game.appId)
                taskList.removeAt(position)
                notifyItemRemoved(position)
                // Rows after the removed one are rebound, so their delete handlers capture their
                // shifted positions.
                notifyItemRangeChanged(position, taskList.size)
            }
            lastTime = current
            // The caller's callback runs after every delete tap, including ignored ones.
            block()
        }
    }

    override fun getItemCount() = taskList.size

    class DownLoadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        val TAG: String = DownLoadingAdapter::class.java.simpleName
        /**
         * Built once, on first use, from the application context: corners of 14 dp converted to
         * pixels.
         */
        val glideOption: RequestOptions by lazy {
            RequestOptions.bitmapTransform(
                RoundedCorners(
                    ScreenUtils.dip2px(
                        MyApplication.context,
                        14f
                    )
                )
            )
        }
    }
}
