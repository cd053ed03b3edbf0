/*
 * Shows a profile screen for a linked account, read from shared preferences as a platform and a
 * puuid. If no puuid is stored, it opens AccountActivity for a result and reloads once that
 * returns OK. Otherwise it fires three independent Retrofit requests, for the display name, the
 * league entry and the first page of matches. Match results are appended to the shared matches
 * list, which the MatchesAdapter already holds. Only after page 1 arrives does fillTop paint the
 * placement grid and head icon from that same list.
 */
package com.welvavo.welvavo4android.activity.tft

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.BaseActivity
import com.welvavo.welvavo4android.common.Constants
import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.tft.LeagueEntry
import com.welvavo.welvavo4android.model.tft.MatchDetail
import com.welvavo.welvavo4android.model.tft.PlatForm
import com.welvavo.welvavo4android.model.tft.Summoner
import com.welvavo.welvavo4android.service.retrofit.HaokuaiCallBack
import com.welvavo.welvavo4android.service.retrofit.tft.LeagueService
import com.welvavo.welvavo4android.service.retrofit.tft.MatchService
import com.welvavo.welvavo4android.service.retrofit.tft.SummonerService
import com.welvavo.welvavo4android.util.TftUtil

import jp.wasabeef.glide.transformations.CropCircleWithBorderTransformation
import jp.wasabeef.glide.transformations.internal.Utils

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class SummonerActivity : BaseActivity() {
    /**
     * Set by initData before any request is built; every service call passes both values as its
     * path or query arguments.
     */
    var platform = ""
    var puuid = ""
    /**
     * The same list instance is handed to MatchesAdapter, so addAll followed by
     * notifyDataSetChanged is enough to update the list on screen.
     */
    val matches = mutableListOf<MatchDetail>()

    /**
     * Lazy because getDrawable needs the activity's context; index 0 is for first place, 1 for
     * places 2 to 4, and 2 for any other place.
     */
    private val top20TierBg by lazy {
        listOf(
            getDrawable(R.drawable.bg_tft_top_tier1),
            getDrawable(R.drawable.bg_tft_top_tier2),
            getDrawable(R.drawable.bg_tft_top_tier3)
        )
    }

    companion object {
        val TAG: String = SummonerActivity::class.java.simpleName
        /**
         * Matched in onActivityResult to recognise the return from the account-binding screen.
         */
        var REQUEST_CODE_TFT_BIND = 1001
            private set
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tft_summoner)
        // Clears translucency and lets the window draw the status bar, so the transparent color
        // and the fullscreen layout flag below take effect and content sits under the status bar.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT

        // The layout manager must exist before initData attaches the adapter.
        initView()
        initData(true)
    }

    /**
     * Both callers pass true; with false, only another match page would be requested and appended
     * to the existing list.
     */
    private fun initData (refresh: Boolean) {
        platform = Constants.sp.getString(AccountActivity.TFT_ACCOUNT_PLATFORM, "")!!
        puuid = Constants.sp.getString(AccountActivity.TFT_ACCOUNT_PUUID, "")!!
        // An empty puuid means no account is bound, so nothing is loaded until the bind screen
        // returns.
        if (puuid.isEmpty()) {
            startActivityForResult(Intent(this, AccountActivity::class.java), REQUEST_CODE_TFT_BIND)
        } else {
            if (refresh) {
                // Clearing first keeps a re-bind from mixing the previous account's matches into
                // the new adapter's data.
                matches.clear()
                requestSummonerInfo()
                requestLeague()
                findViewById<RecyclerView>(R.id.rv_match).adapter = MatchesAdapter(matches, puuid)
            }
            TftUtil.initResource(true)
            TftUtil.initCompanionsConfig(true)
            // Requests 20 rows instead of the default 10; page 1 is what triggers fillTop.
            requestMatches(1, 20)
        }
    }

    private fun requestSummonerInfo() {
        Retrofit.Builder()
            .baseUrl("https://rank.service.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(SummonerService::class.java)
            .findByPuuid(platform, puuid).enqueue(object :
                HaokuaiCallBack<Summoner, BaseModel<Summoner>>() {
                override fun onFinalSuccess(data: Summoner?) {
                    // A null body leaves the previous name text in place.
                    if (data == null) {
                        return
                    }

                    findViewById<TextView>(R.id.iv_summoner_name).text = data.name
                }

                override fun onFinalFail(code: Int, message: String?) {
                    Toast.makeText(this@SummonerActivity, message.toString(), Toast.LENGTH_SHORT).show()
                }

            })
    }

    private fun requestLeague() {
        Retrofit.Builder()
            .baseUrl("https://rank.service.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(LeagueService::class.java)
            .entries(platform, puuid).enqueue(object :
                HaokuaiCallBack<List<LeagueEntry>, BaseModel<List<LeagueEntry>>>() {
                override fun onFinalSuccess(data: List<LeagueEntry>?) {
                    // Set even when there are no entries; a platform missing from serverMap yields
                    // null text.
                    findViewById<TextView>(R.id.tv_server_name).text = PlatForm.serverMap[platform]
                    if (data != null && data.isNotEmpty()) {
                        // Only the first entry is shown, using its tierRes1 background and
                        // tierAndRank label.
                        data.first().run {
                            findViewById<TextView>(R.id.tv_tier_rank).setBackgroundResource(tierRes1)
                            findViewById<TextView>(R.id.tv_tier_rank).text = tierAndRank
                        }
                    } else {
                        // A null or empty list shows a fixed fallback background and label
                        // instead.
                        findViewById<TextView>(R.id.tv_tier_rank).setBackgroundResource(R.mipmap.bg_tft_iron)
                        findViewById<TextView>(R.id.tv_tier_rank).text = "黑铁 V"
                    }
                }

                override fun onFinalFail(code: Int, message: String?) {
                    Toast.makeText(this@SummonerActivity, message.toString(), Toast.LENGTH_SHORT).show()
                }

            })
    }

    private fun requestMatches(page: Int, size: Int = 10) {
        Retrofit.Builder()
            .baseUrl("https://rank.service.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(MatchService::class.java)
            .list(platform, puuid, page, size).enqueue(object :
                HaokuaiCallBack<List<MatchDetail>, BaseModel<List<MatchDetail>>>() {
                override fun onFinalSuccess(data: List<MatchDetail>?) {
                    // A null list adds nothing and skips fillTop, so the grid keeps its layout
                    // defaults.
                    data?.let {
                        matches.addAll(it)
                        // Safe calls let this run even if the list view or its adapter is missing.
                        findViewById<RecyclerView>(R.id.rv_match)?.adapter?.notifyDataSetChanged()
                        if (page == 1) {
                            fillTop()
                        }
                    }
                }

                override fun onFinalFail(code: Int, message: String?) {
                    Toast.makeText(this@SummonerActivity, "requestMatches onFinalFail:$message($code)", Toast.LENGTH_LONG).show()
                }

            })
    }

    // Shows the placement of each recent match in the grid and loads the head icon from the latest match.
    private fun fillTop() {
        // Posting defers the loop until the grid's queued layout work has run, so its children are
        // in place.
        findViewById<GridLayout>(R.id.gv_units).post {
            for (i in 0 until findViewById<GridLayout>(R.id.gv_units).childCount) {
                (findViewById<GridLayout>(R.id.gv_units).getChildAt(i) as TextView).run {
                    // Child i shows matches[i]; with 3 matches and 5 children, children 0 to 2
                    // show and 3 to 4 are hidden.
                    if (matches.size >= i + 1) {
                        // Looks up this account's own participant by puuid; null if info,
                        // participants or a matching entry is absent.
                        val placement = matches[i].info?.participants?.firstOrNull { it.puuid == puuid }?.placement
                        if (placement != null) {
                            // For example, placement 3 falls in 2..4 and uses top20TierBg[1],
                            // while placement 6 uses top20TierBg[2].
                            setBackground(
                                if (placement == 1) top20TierBg[0]
                                else if (placement in 2..4) top20TierBg[1]
                                else top20TierBg[2]
                            )
                        }
                        text = placement.toString()
                        visibility = View.VISIBLE

                        // Only the first match in the list supplies the head icon.
                        if (i == 0) {
                            val companionId = matches[i].info?.participants?.firstOrNull { it.puuid == puuid }?.companion?.contentId
                            if (companionId != null && companionId.isNotEmpty()) {
                                // Loads the companion icon through TftUtil, adds a query string to
                                // the path, and crops it to a circle with a 4 dp white border.
                                TftUtil.getCompanionIconPath(companionId)?.let { companionIcon ->
                                    Glide.with(this@SummonerActivity).load("$companionIcon?x-oss-process=style/w200h200")
                                        .centerCrop()
                                        .apply(
                                            RequestOptions.bitmapTransform(
                                                CropCircleWithBorderTransformation(Utils.toDp(4), Color.parseColor("#ffffff"))
                                            )
                                        )
                                        .into(this@SummonerActivity.findViewById<ImageView>(R.id.iv_summoner_head))
                                }
                            }
                        }
                    } else {
                        // INVISIBLE keeps the empty cell's space in the grid, unlike GONE.
                        visibility = View.INVISIBLE
                    }
                }
            }
        }
    }

    private fun initView() {
        findViewById<RecyclerView>(R.id.rv_match).layoutManager = LinearLayoutManager(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed bind leaves the screen without loaded data.
        if (requestCode == REQUEST_CODE_TFT_BIND && resultCode == Activity.RESULT_OK) {
            initData(true)
        }
    }
}
