/*
 * Click handler that installs an already downloaded game package: it turns the DownloadInfo's
 * local file name into a File and passes it, with the game's id, to Utils.installApk.
 */
package com.welvavo.welvavo4android.activity

import android.view.View

import com.welvavo.welvavo4android.model.OnlineGame
import com.welvavo.welvavo4android.storage.DownloadInfo
import com.welvavo.welvavo4android.util.UriUtils
import com.welvavo.welvavo4android.util.Utils

class ChangeViewByStateListener(
    private val activity: GameInfoActivity,
    private val info: DownloadInfo,
    private val data: OnlineGame
) : View.OnClickListener {

    override fun onClick(v: View) {
        // The install call is wrapped in a block handed to installGamePermissions, which decides
        // when, or whether, it runs.
        activity.installGame.installGamePermissions {
            Utils.installApk(
                activity,
                UriUtils.uri2File(
                    activity,
                    info.localFilename
                ),
                data.id
            )
        }
    }
}
