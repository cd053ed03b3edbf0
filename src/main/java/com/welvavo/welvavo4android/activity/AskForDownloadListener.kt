/*
 * Handles the confirm button of a download prompt: on Wi-Fi it calls downloadApk and initGameType
 * at once. Otherwise it shows a warning with the expected mobile data use, and its two buttons
 * pass this listener to ContinueDownloadListener or WaitForWifiListener.
 */
package com.welvavo.welvavo4android.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.text.format.Formatter

import com.welvavo.welvavo4android.MyApplication
import com.welvavo.welvavo4android.model.OnlineGame

class AskForDownloadListener(
    val activity: GameInfoActivity,
    val data: OnlineGame
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        if (!MyApplication.app.isWifiConnected()) {
            // The size is shown as its absolute value, so a size of -2048 is formatted the same as
            // 2048 bytes; the message warns how much mobile data adding the game will use.
            AlertDialog.Builder(activity).setMessage(
                "正在使用非WIFI网络,添加完预计"
                        + Formatter.formatFileSize(
                    activity, if (data.size < 0) {
                        -data.size
                    } else {
                        data.size
                    }
                )
                        + "流量"
            )
                .setPositiveButton(
                    "继续下载",
                    ContinueDownloadListener(this)
                )
                .setNegativeButton(
                    "等待WIFI",
                    WaitForWifiListener(this)
                )
                .show()
        } else {
            activity.downloadApk(activity, data, false)
            activity.initGameType()
        }
    }
}
