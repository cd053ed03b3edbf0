/*
 * Negative button of the non-Wi-Fi warning: calls the two-argument downloadApk, then initGameType.
 */
package com.welvavo.welvavo4android.activity

import android.content.DialogInterface

class WaitForWifiListener(private val listener: AskForDownloadListener) :
    DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        listener.activity.downloadApk(listener.activity, listener.data)
        listener.activity.initGameType()
    }
}
