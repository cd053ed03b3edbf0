package com.welvavo.welvavo4android.tft

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.recyclerview.widget.RecyclerView
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.LoginActivity
import com.welvavo.welvavo4android.activity.MainActivity
import com.welvavo.welvavo4android.activity.tft.AccountActivity
import com.welvavo.welvavo4android.activity.tft.MatchActivity
import com.welvavo.welvavo4android.activity.tft.MatchSummonerActivity
import com.welvavo.welvavo4android.activity.tft.SharePreviewActivity
import com.welvavo.welvavo4android.activity.tft.SummonerActivity
import com.welvavo.welvavo4android.common.Constants
import com.welvavo.welvavo4android.fragment.ProfileAdapter
import com.welvavo.welvavo4android.host.HostTestRunner
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.util.TftUtil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(HostTestRunner::class)
class TftTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        server.Server.reset()
        Constants.sp.edit().clear().commit()
    }

    private fun <T> waitFor(value: () -> T?): T {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            value()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun startedFrom(click: () -> Unit): Intent {
        shadowOf(app).clearNextStartedActivities()
        click()
        return shadowOf(app).nextStartedActivity
    }

    private fun rows(list: RecyclerView, count: Int) = waitFor {
        (0 until count).map { list.findViewHolderForAdapterPosition(it)?.itemView ?: return@waitFor null }
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun bindFromTheProfileMenu() {
        LoginActivity.mobileLogin(app, "13800000001", "abc12345")
        waitFor { User.getLoginToken() }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { User.getLoginUser() }
        main.get().switchToTab(2)
        val menu = waitFor { main.get().findViewById<RecyclerView>(R.id.rv_profile_menu)?.takeIf { it.adapter != null } }
        val position = (menu.adapter as ProfileAdapter).profileMenus.indexOfFirst { it.title == "战绩查询" }
        menu.scrollToPosition(position)
        val entry = waitFor { menu.findViewHolderForAdapterPosition(position)?.itemView }
        val toSummoner = startedFrom { entry.performClick() }
        println("started " + toSummoner)
        val summoner = Robolectric.buildActivity(SummonerActivity::class.java, toSummoner).setup().get()
        val toAccount = shadowOf(summoner).nextStartedActivityForResult
        println("for result " + toAccount.intent + " " + toAccount.requestCode)
        val account = synchronized(server.Store) {
            val account = Robolectric.buildActivity(AccountActivity::class.java, toAccount.intent).setup().get()
            try {
                account.findViewById<Button>(R.id.btn_tft_bind).performClick()
            } catch (e: Throwable) {
                println("early click: $e")
            }
            account
        }
        val spinner = account.findViewById<AppCompatSpinner>(R.id.sp_server)
        waitFor { spinner.adapter }
        println("spinner " + (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
        account.findViewById<EditText>(R.id.et_summoner_id).setText("Nobody")
        account.findViewById<Button>(R.id.btn_tft_bind).performClick()
        println("unknown toast " + waitFor { ShadowToast.getTextOfLatestToast() })
        account.findViewById<EditText>(R.id.et_summoner_id).setText("BlueMoon")
        account.findViewById<Button>(R.id.btn_tft_bind).performClick()
        val dialog = waitFor { ShadowAlertDialog.getLatestAlertDialog() } as AlertDialog
        println("dialog " + shadowOf(dialog).title + " / " + shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        println("sp " + Constants.sp.all + " result " + shadowOf(account).resultCode + " finishing " + account.isFinishing + " toast " + ShadowToast.getTextOfLatestToast())
        shadowOf(summoner).receiveResult(toAccount.intent, Activity.RESULT_OK, null)
        val matchRows = rows(summoner.findViewById(R.id.rv_match), 2)
        waitFor { text(summoner.window.decorView, R.id.tv_tier_rank).takeIf { it.isNotEmpty() } }
        waitFor { text(summoner.window.decorView, R.id.iv_summoner_name).takeIf { it.isNotEmpty() } }
        println("name " + text(summoner.window.decorView, R.id.iv_summoner_name) + " server " + text(summoner.window.decorView, R.id.tv_server_name) + " tier " + text(summoner.window.decorView, R.id.tv_tier_rank))
        println("rows " + matchRows.map { text(it, R.id.tv_tier) + " " + text(it, R.id.tv_game_type) + " " + text(it, R.id.tv_time) })
        val grid = summoner.findViewById<GridLayout>(R.id.gv_units)
        println("grid " + (0 until grid.childCount).map { (grid.getChildAt(it) as TextView).text.toString() + ":" + grid.getChildAt(it).visibility })
        println("obb " + app.obbDir + " " + TftUtil.tftSetDir)
        waitFor { TftUtil.getCompanionIconPath("c-002") }
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        println("obb files " + TftUtil.tftSetDir.parentFile.walk().toList())
        println("head tag " + summoner.findViewById<ImageView>(R.id.iv_summoner_head).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag))

        val toMatch = startedFrom { matchRows[0].findViewById<View>(R.id.rl_summoner_info).performClick() }
        println("to match " + toMatch + " " + toMatch.extras)
        val match = Robolectric.buildActivity(MatchActivity::class.java, toMatch).setup().get()
        val players = rows(match.findViewById(R.id.rv_match_summoner), 4)
        println("match " + text(match.window.decorView, R.id.tv_queue_type) + " " + text(match.window.decorView, R.id.tv_time))
        println("players " + players.map { text(it, R.id.tv_tier) + " " + text(it, R.id.tv_summoner_name) + " " + text(it, R.id.tv_summoner_tier) + " " + it.findViewById<View>(R.id.tv_summoner_tier).visibility })
        val toBoard = startedFrom { players[1].findViewById<View>(R.id.rl_summoner_info).performClick() }
        val board = Robolectric.buildActivity(MatchSummonerActivity::class.java, toBoard).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val d = board.window.decorView
        println("board " + text(d, R.id.tv_tier) + " " + text(d, R.id.tv_summoner_name) + " " + text(d, R.id.tv_summoner_tier) + " lvl " + text(d, R.id.tv_level) + " price " + text(d, R.id.tv_units_total_price))
        val traits = board.findViewById<LinearLayout>(R.id.ll_traits)
        println("traits " + (0 until traits.childCount).map { (traits.getChildAt(it) as android.view.ViewGroup).let { g -> (g.getChildAt(1) as TextView).text.toString() + ":" + g.visibility } })
        val units = board.findViewById<GridLayout>(R.id.gv_units)
        println("units " + (0 until units.childCount).map { units.getChildAt(it).visibility })
        val items = board.findViewById<GridLayout>(R.id.gv_units_and_items)
        println("items " + (0 until items.childCount).map { items.getChildAt(it).visibility })
        val toShare = startedFrom { board.findViewById<View>(R.id.btn_share).performClick() }
        val share = Robolectric.buildActivity(SharePreviewActivity::class.java, toShare).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val s = share.window.decorView
        println("share " + text(s, R.id.tv_tier) + " " + text(s, R.id.tv_summoner_server) + " " + text(s, R.id.tv_units_total_price))
        ShadowLog.clear()
        share.findViewById<View>(R.id.tv_title_right).performClick()
        println("log " + ShadowLog.getLogs().filter { "MicroMsg" in it.tag || "WX" in it.tag }.map { it.tag + ": " + it.msg })
    }
}
