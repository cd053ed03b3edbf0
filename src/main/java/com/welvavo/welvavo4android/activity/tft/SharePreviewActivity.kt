/*
 * Builds a shareable card for one player's result in a single match, using a match, a player id
 * and an optional league entry passed in as intent extras. initData fills the views with queue
 * type, start time, server, league tier, placement, companion icon, active traits, units, level
 * and total unit cost. Tapping the title's right-hand text draws the whole scroll content into a
 * bitmap and passes it to the WeChat share helper. onCreate reads every extra before initView and
 * initData run, because both rely on matchDetail and puuid.
 */
package com.welvavo.welvavo4android.activity.tft

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.BaseActivity
import com.welvavo.welvavo4android.common.Constants
import com.welvavo.welvavo4android.model.tft.LeagueEntry
import com.welvavo.welvavo4android.model.tft.MatchDetail
import com.welvavo.welvavo4android.model.tft.PlatForm
import com.welvavo.welvavo4android.threeparty.WXUtil
import com.welvavo.welvavo4android.util.TftUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import jp.wasabeef.glide.transformations.CropCircleWithBorderTransformation
import jp.wasabeef.glide.transformations.internal.Utils
import kotlin.math.pow

class SharePreviewActivity : BaseActivity() {
    companion object {
        val TAG: String = SharePreviewActivity::class.java.simpleName
        var INTENT_MATCH_DETAIL = "intent_match_detail"
        var INTENT_MATCH_DETAIL_PUUID = "intent_match_detail_puuid"
        var INTENT_MATCH_SUMMONER_LEAGUE = "intent_match_summoner_league"
        /**
         * Shows month-day and 24-hour time with no year, and is shared by every instance through
         * the companion.
         */
        val sdf = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
        /**
         * Created on first use and then reused by every icon load; it crops to a circle with a 4dp
         * border in the given color.
         */
        val summonerIconGlideTs by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            CropCircleWithBorderTransformation(Utils.toDp(4), Color.parseColor("#D19A0E"))
        }
    }

    private lateinit var matchDetail: MatchDetail
    private var leagueEntry: LeagueEntry? = null
    private lateinit var puuid : String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_match_summoner_share)
        // A plain cast, so a missing or mistyped match extra throws here, while the league extra
        // below uses a safe cast and may be null.
        matchDetail = intent.getSerializableExtra(INTENT_MATCH_DETAIL) as MatchDetail
        leagueEntry = intent.getSerializableExtra(INTENT_MATCH_SUMMONER_LEAGUE) as? LeagueEntry
        puuid = intent.getStringExtra(INTENT_MATCH_DETAIL_PUUID)!!
        initView()
        initData()
    }

    private fun initView() {
        findViewById<TextView>(R.id.tv_title_right).setOnClickListener {
            // Height and width come from the scroll view's only child, so the full scrollable
            // content is drawn, not just the part on screen.
            val bitmap = getBitmapFromView(findViewById(R.id.rv_match_summoner), findViewById<NestedScrollView>(R.id.rv_match_summoner).getChildAt(0).height, findViewById<NestedScrollView>(R.id.rv_match_summoner).getChildAt(0).width)
            WXUtil.wechatSharePic(bitmap,"TFT战绩分享","",SendMessageToWX.Req.WXSceneSession)
            // The bitmap is recycled as soon as the share call returns, so it must not be used
            // after this line.
            bitmap.recycle()
        }
    }

    private fun initData() {
        Log.i(TAG, "initData ${matchDetail.id}")
        findViewById<TextView>(R.id.tv_queue_type).run {
            text = if (matchDetail.info?.isRankQueue() == true) "排位赛" else "匹配赛"
        }
        findViewById<TextView>(R.id.tv_time).run {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = matchDetail.info!!.gameDateTime
            text = sdf.format(calendar.time)
        }
        // The saved platform key is looked up in serverMap; a key with no entry sets null text,
        // which the TextView shows as empty.
        val curServer = Constants.sp.getString(AccountActivity.TFT_ACCOUNT_PLATFORM, "")!!
        findViewById<TextView>(R.id.tv_summoner_server).run {
            text = PlatForm.serverMap[curServer]
        }
        // With a league entry, the name and tier are shown and styled from the entry's resources;
        // without one, they become INVISIBLE, so the layout keeps their space.
        leagueEntry?.let { leagueEntry ->
            findViewById<TextView>(R.id.tv_summoner_name).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_summoner_tier).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_summoner_name).text = leagueEntry.summonerName
            findViewById<TextView>(R.id.tv_summoner_tier).setBackgroundResource(leagueEntry.tierRes2)
            findViewById<TextView>(R.id.tv_summoner_tier).setTextColor(
                ContextCompat.getColor(
                    findViewById<TextView>(
                        R.id.tv_summoner_tier
                    ).context, leagueEntry.tierColorRes
                )
            )
            findViewById<TextView>(R.id.tv_summoner_tier).text = leagueEntry.tierAndRank
        } ?: run {
            findViewById<TextView>(R.id.tv_summoner_name).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tv_summoner_tier).visibility = View.INVISIBLE
        }

        // Selects this player's row from the match by puuid; the later !! steps need a match here.
        val participant = matchDetail.info?.participants?.firstOrNull { it.puuid == puuid }
        // Drops traits that are not active, then orders them by how complete they are. toFloat
        // avoids integer division, so a trait at 2 of 3 (0.67) comes before one at 1 of 4 (0.25).
        val mTraits = participant?.traits?.filter {
            it.tierCurrent > 0
        }?.sortedByDescending {
            it.tierCurrent.toFloat() /  it.tierTotal
        }
        val mUnits = participant?.units
        findViewById<TextView>(R.id.tv_tier).run {
            text = participant?.placement.toString()
        }
        val companionIconPath = TftUtil.getCompanionIconPath(participant?.companion?.contentId!!)

        // Resource id 0 clears any previous image when no companion icon path is known.
        if (companionIconPath == null) {
            findViewById<ImageView>(R.id.iv_summoner_icon).setImageResource(0)
        } else {
            // A processing style query is appended to the icon URL before it is loaded with the
            // circular border crop.
            Glide.with(this@SharePreviewActivity)
                .load("$companionIconPath?x-oss-process=style/w100h100")
                .centerCrop()
                .apply(RequestOptions.bitmapTransform(summonerIconGlideTs))
                .into(findViewById<ImageView>(R.id.iv_summoner_icon))
        }

        if (mTraits.isNullOrEmpty()){
            findViewById<LinearLayout>(R.id.ll_traits).run {
                visibility = View.INVISIBLE
            }
        } else {
            findViewById<LinearLayout>(R.id.ll_traits).run {
                // The layout has a fixed number of slots, each holding an icon at index 0 and a
                // count at index 1. With 5 slots and 3 traits, slots 3 and 4 are hidden, and
                // traits beyond the slot count are never shown.
                for (i in 0 until childCount){
                    val ll = getChildAt(i) as ViewGroup
                    val ivTrait = ll.getChildAt(0) as ImageView
                    val tvTraitValue = ll.getChildAt(1) as TextView
                    if (i > mTraits.size - 1) {
                        ll.visibility = View.INVISIBLE
                        continue
                    }
                    val trait = mTraits[i]
                    // Branches are checked in order, so a trait with tierCurrent equal to
                    // tierTotal gets bg_trait_3 even when both are 1.
                    when(trait.tierCurrent) {
                        trait.tierTotal -> {
                            ll.setBackgroundResource(R.mipmap.bg_trait_3)
                        }
                        1 -> {
                            ll.setBackgroundResource(R.mipmap.bg_trait_1)
                        }
                        else -> {
                            ll.setBackgroundResource(R.mipmap.bg_trait_2)
                        }
                    }

                    Glide.with(ivTrait).load(TftUtil.getTraitIcon(trait.name)).into(ivTrait)
                    // Shows how many units count toward the trait, not its tier.
                    tvTraitValue.text = trait.numUnits.toString()

                    ll.visibility = View.VISIBLE
                }
            }
        }


        findViewById<RecyclerView>(R.id.rv_units).run {
            // Lays out the units six to a row.
            layoutManager = GridLayoutManager(this@SharePreviewActivity,6)
            adapter = UnitItemAdapter(participant!!.units!!)
        }

        findViewById<TextView>(R.id.tv_level).run {
            text = participant!!.level.toString()
        }

        findViewById<TextView>(R.id.tv_units_total_price).let {
            // Each unit adds its champion cost times 3^(tier-1), so a cost-4 unit adds 4 at tier
            // 1, 12 at tier 2 and 36 at tier 3. A champion with no detail adds 0.
            val totalPrice = mUnits?.let { units ->
                var totalPrice = 0
                units.forEach {
                    val championDetail = TftUtil.getChampionDetail(it.characterId)
                    totalPrice+= (championDetail?.cost ?: 0) * 3.0.pow((it.tier - 1)).toInt()
                }
                totalPrice
            }
            it.text = totalPrice.toString()
        }

    }

    /**
     * 将view按指定的高度、宽度绘制到Bitmap上。
     */
    private fun getBitmapFromView(view: View, height: Int, width: Int): Bitmap {
        // Width and height must be positive, or createBitmap throws.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // If the view has no background, the canvas is filled with white, so the shared image has
        // no transparent areas.
        val bgDrawable: Drawable? = view.background
        if (bgDrawable != null) {
            bgDrawable.draw(canvas)
        } else {
            canvas.drawColor(Color.WHITE)
        }
        view.draw(canvas)
        return bitmap
    }
}
