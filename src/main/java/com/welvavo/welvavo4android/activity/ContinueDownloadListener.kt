/*
 * Positive button of the non-Wi-Fi warning: calls downloadApk anyway with false as third argument,
 * then initGameType.
 */
package com.welvavo.welvavo4android.activity

import android.content.DialogInterface

class ContinueDownloadListener(private val listener: AskForDownloadListener) :
    DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        listener.activity.downloadApk(listener.activity, listener.data, false)
        listener.activity.initGameType()
    }

}
