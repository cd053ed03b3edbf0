/*
 * Shows one match's summoners. onCreate takes the match id from the intent, derives the platform
 * from it and reads the bound puuid from preferences. initData then runs two blocking requests on
 * a background thread: first the match detail, then league entries for every participant listed in
 * that detail. The second request depends on the first, so any failure stops the chain. Detail
 * failures show a toast, while entries failures end quietly. Results are applied on the UI thread
 * through a view post that fills the queue type, time and summoner list.
 */
package com.welvavo.welvavo4android.activity.tft

import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.BaseActivity
import com.welvavo.welvavo4android.common.Constants
import com.welvavo.welvavo4android.service.retrofit.tft.LeagueService
import com.welvavo.welvavo4android.service.retrofit.tft.MatchService
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class MatchActivity : BaseActivity() {
    companion object {
        val INTENT_MATCH_ID = "intent_match_id"
        /**
         * Formats the match start as month-day hour:minute; it is only used inside the UI-thread
         * post in initData.
         */
        val sdf = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
    }

    private lateinit var matchId: String
    private lateinit var platForm: String
    lateinit var puuid: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tft_match)
        // The !! throws if the extra is missing, so whoever starts this screen must pass
        // INTENT_MATCH_ID.
        matchId = intent.getStringExtra(INTENT_MATCH_ID)!!
        // The platform is the text before the first underscore, e.g. "ABC_123" gives "ABC"; an id
        // without an underscore yields the whole id.
        platForm = matchId.split("_")[0]
        // Falls back to an empty string when no account was bound through AccountActivity.
        puuid = Constants.sp.getString(AccountActivity.TFT_ACCOUNT_PUUID,"")!!
        initView()
        initData()
    }

    private fun initData() {
        // Both execute calls block, so they run on a plain thread; every UI change goes back
        // through runOnUiThread or a view post.
        Thread(object : Runnable {
            override fun run() {
                //获取match详情
                val matchResponse = try {
                    Retrofit.Builder()
                        .baseUrl("https://service.example/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                        .create(MatchService::class.java)
                        .detail(platForm, matchId)
                        .execute()
                } catch (e: Exception) {
                    runOnUiThread {
                        Toast.makeText(this@MatchActivity,"请求失败,稍后再试...",Toast.LENGTH_LONG).show()
                    }
                    return
                }
                if (!matchResponse.isSuccessful) {
                    //failed detail
                    runOnUiThread {
                        Toast.makeText(this@MatchActivity,"请求失败,稍后再试...",Toast.LENGTH_LONG).show()
                    }
                    return
                }
                // A null body gives a null code, which is not 0, so it counts as a failure and the
                // toast shows a null msg.
                if(matchResponse.body()?.code != 0){
                    //failed detail
                    runOnUiThread {
                        Toast.makeText(this@MatchActivity,matchResponse.body()?.msg,Toast.LENGTH_LONG).show()
                    }
                    return
                }
                val matchDetail = matchResponse.body()?.data ?: return
                // All participant ids go in one request joined by commas, e.g. three ids become
                // "a,b,c"; missing metadata or participants returns from run before any request.
                val entriesResponse = try {
                    Retrofit.Builder()
                        .baseUrl("https://service.example/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                        .create(LeagueService::class.java)
                        .entries(
                            platForm,
                            matchDetail.metadata?.participants?.joinToString(",") ?: return
                        ).execute()
                } catch (e: Exception) {
                    runOnUiThread {
                        Toast.makeText(this@MatchActivity,"请求失败,稍后再试...",Toast.LENGTH_LONG).show()
                    }
                    return
                }
                // Failures of the entries request return without a toast, leaving the screen
                // unfilled.
                if (!entriesResponse.isSuccessful) {
                    //failed entries
                    return
                }
                if(entriesResponse.body()?.code != 0){
                    //failed entries
                    return
                }
                val entries = entriesResponse.body()?.data ?: return

                // Skips all UI work if the activity was destroyed while the requests were running.
                findViewById<TextView>(R.id.tv_time)?.apply {
                    if (this@MatchActivity.isDestroyed) {
                        return
                    }
                }
                findViewById<TextView>(R.id.tv_time).post {
                    findViewById<TextView>(R.id.tv_queue_type).text =
                        if (matchDetail.info?.isRankQueue() == true) "排位赛" else "匹配赛"
                    // A null gameDateTime leaves the post block through return@post, so the queue
                    // type is set but the time and adapter are not.
                    findViewById<TextView>(R.id.tv_time).text =
                        sdf.format(
                            Calendar.getInstance()
                                .apply { timeInMillis = matchDetail.info?.gameDateTime ?: return@post }.time)
                    // The adapter receives both the match detail and the league entries fetched
                    // for its participants.
                    findViewById<RecyclerView>(R.id.rv_match_summoner).adapter =
                        MatchSummonerAdapter(matchDetail, entries)
                }
            }
        }).start()
    }


    private fun initView() {
        findViewById<RecyclerView>(R.id.rv_match_summoner).layoutManager =
            LinearLayoutManager(this)
    }
}
