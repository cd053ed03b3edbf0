/*
 * Retrofit callback for the notice list request of the game detail screen. A successful reply is
 * scanned for a notice whose game id matches the screen's game_id; if one is found, its title
 * fills the notice text, and tapping the text opens the notice URL in WebViewActivity. Both
 * callbacks share the activity's pendingRequests counter with its other requests. Whichever
 * callback brings the counter to zero hides the content overlay and dismisses the loading dialog.
 */
package com.welvavo.welvavo4android.activity

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.Notice

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * pendingRequests counts the requests still out. Whichever callback brings it to zero closes the
 * loading dialog.
 */
class GameNoticeCallback(private val activity: GameInfoActivity) : Callback<BaseModel<List<Notice>>> {

    override fun onFailure(call: Call<BaseModel<List<Notice>>>, t: Throwable) {
        // Returning before the decrement means a destroyed screen never changes the counter or
        // touches its views.
        if (activity.isDestroy()) return

        activity.pendingRequests--

        Toast.makeText(activity, "连接服务器异常...", Toast.LENGTH_LONG).show()

        if (activity.pendingRequests == 0) {
            activity.findViewById<FrameLayout>(R.id.cdl_content).visibility = View.GONE
            activity.loadingDialog.dismiss()
        }
    }

    override fun onResponse(call: Call<BaseModel<List<Notice>>>, response: Response<BaseModel<List<Notice>>>?) {
        if (activity.isDestroy()) return

        activity.pendingRequests--

        if (response != null) {
            val model: BaseModel<List<Notice>>? = response.body()
            if (model != null) {
                val data: List<Notice>? = model.data
                if (data != null) {
                    var notice: Notice? = null

                    // The last notice belonging to this game wins
                    val iterator = data.listIterator(data.size)
                    // Walking from the end picks the last match: for game ids [5, 7, 5] and
                    // game_id "5", the third notice is used.
                    while (iterator.hasPrevious()) {
                        val item = iterator.previous()
                        // gameId is formatted as text so it can be compared with the string
                        // game_id.
                        if ("${item.gameId}" == activity.game_id) {
                            notice = item
                            break
                        }
                    }

                    if (notice != null) {
                        val tvNotice = activity.findViewById<TextView>(R.id.tv_notice)
                        tvNotice.text = notice.title

                        tvNotice.setOnClickListener {
                            val intent = Intent(activity, WebViewActivity::class.java)
                            intent.putExtra("title", notice?.title)
                            intent.putExtra("url", notice?.url)
                            activity.startActivity(intent)
                        }

                        val rlNotice = activity.findViewById<LinearLayout>(R.id.rl_notice)
                        rlNotice.visibility = View.VISIBLE
                    }
                }
            }
        }
        if (activity.pendingRequests == 0) {
            val contentDialogLayout = activity.findViewById<FrameLayout>(R.id.cdl_content)
            contentDialogLayout.visibility = View.GONE
            activity.loadingDialog.dismiss()
        }
    }

}
