/*
 * Shows one player's result in a single match, using a MatchDetail, that player's puuid and an
 * optional LeagueEntry taken from the launching Intent. onCreate stores the three extras in fields
 * before calling initView and initData, and both of those read the fields. initView wires the
 * share button, which hands the same three objects to SharePreviewActivity. initData fills the
 * screen from the participant whose puuid matches: queue type, start time, rank badge, placement,
 * companion icon, active traits, the unit grid, units holding items, level and total board cost.
 * The trait, unit and item rows are fixed slots in the layout; data beyond the slot count is
 * dropped and unused slots are hidden.
 */
package com.welvavo.welvavo4android.activity.tft

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.BaseActivity
import com.welvavo.welvavo4android.model.tft.LeagueEntry
import com.welvavo.welvavo4android.model.tft.MatchDetail
import com.welvavo.welvavo4android.model.tft.MatchInfoParticipantTrait
import com.welvavo.welvavo4android.model.tft.MatchInfoParticipantUnit
import com.welvavo.welvavo4android.util.TftUtil
import jp.wasabeef.glide.transformations.internal.Utils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.pow

class MatchSummonerActivity : BaseActivity() {
    companion object {
        /**
         * Intent keys for this screen; onCreate treats the match detail and puuid as required and
         * the league entry as optional.
         */
        val INTENT_MATCH_DETAIL = "intent_match_detail"
        val INTENT_MATCH_DETAIL_PUUID = "intent_match_detail_puuid"
        val INTENT_MATCH_SUMMONER_LEAGUE = "intent_match_summoner_league"

        /**
         * Formats a match time such as 03-15 20:05 in the device's default time zone; shared by
         * every instance through the companion object.
         */
        val sdf = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)

        /**
         * 召唤师头像和装备图标的圆角
         */
        val summonerIconGlideTs by lazy { RoundedCorners(Utils.toDp(6)) }
    }

    /**
     * Assigned once in onCreate before any view code runs; onCreate throws if the extra is absent.
     */
    private lateinit var matchDetail: MatchDetail

    /**
     * Null when the caller passed no league entry or another type; initData then hides the name
     * and tier views.
     */
    private var leagueEntry: LeagueEntry? = null

    // 当前正在查看的玩家puuid
    private lateinit var puuid: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_match_summoner)

        // The plain cast throws when the extra is missing, so callers must always supply a
        // MatchDetail.
        matchDetail = intent.getSerializableExtra(INTENT_MATCH_DETAIL) as MatchDetail
        // The safe cast turns a missing or mismatched extra into null instead of failing.
        leagueEntry = intent.getSerializableExtra(INTENT_MATCH_SUMMONER_LEAGUE) as? LeagueEntry
        // The non-null assertion makes the puuid mandatory; it is the key used to pick the
        // participant in initData.
        puuid = intent.getStringExtra(INTENT_MATCH_DETAIL_PUUID)!!

        // Both init calls depend on the three fields assigned above, so they must stay after the
        // extras are read.
        initView()
        initData()
    }

    private fun initView() {
        // Hides the detail arrow and spacer, which this screen has no use for.
        findViewById<View>(R.id.iv_go_to_detail).visibility = View.GONE
        findViewById<View>(R.id.vw_space).visibility = View.GONE
        // Forwards exactly the objects this screen received, under SharePreviewActivity's own
        // keys; a null leagueEntry is passed through as null.
        findViewById<TextView>(R.id.btn_share).setOnClickListener {
            Intent(
                this@MatchSummonerActivity,
                SharePreviewActivity::class.java
            ).run {
                putExtra(SharePreviewActivity.INTENT_MATCH_DETAIL, matchDetail)
                putExtra(SharePreviewActivity.INTENT_MATCH_SUMMONER_LEAGUE, leagueEntry)
                putExtra(SharePreviewActivity.INTENT_MATCH_DETAIL_PUUID, puuid)
                startActivity(this)
            }
        }
    }

    private fun initData() {
        // 对局信息 - 排位赛/匹配赛类型
        findViewById<TextView>(R.id.tv_queue_type).text = if (matchDetail.info?.isRankQueue() == true) {
            "排位赛"
        } else {
            "匹配赛"
        }

        // 对局信息 - 时间
        findViewById<TextView>(R.id.tv_time).text = Calendar.getInstance().run {
            // Uses a non-null assertion on info even though the queue-type line above tolerates a
            // null info, so a detail without info fails here.
            timeInMillis = matchDetail.info!!.gameDateTime
            sdf.format(time)
        }

        // 召唤师分数信息
        leagueEntry?.run {
            // Both views are made visible explicitly because the else branch below may have hidden
            // them.
            findViewById<TextView>(R.id.tv_summoner_name).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_summoner_tier).visibility = View.VISIBLE

            // 玩家名
            findViewById<TextView>(R.id.tv_summoner_name).text = summonerName
            findViewById<TextView>(R.id.tv_summoner_tier).setBackgroundResource(tierRes2)
            findViewById<TextView>(R.id.tv_summoner_tier).setTextColor(
                ContextCompat.getColor(
                    findViewById<TextView>(R.id.tv_summoner_tier).context,
                    tierColorRes
                )
            )
            findViewById<TextView>(R.id.tv_summoner_tier).text = tierAndRank
        } ?: let {
            // INVISIBLE rather than GONE keeps the header layout the same size when no league data
            // exists.
            findViewById<TextView>(R.id.tv_summoner_name).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tv_summoner_tier).visibility = View.INVISIBLE
        }

        // Picks the first participant with the viewed puuid; if none matches, the later non-null
        // assertions on the companion and level throw.
        val participantDetail = matchDetail.info?.participants?.firstOrNull { it.puuid == puuid }

        // 名次
        val placement: Int? = participantDetail?.placement

        // 当前英雄阵容用到的羁绊，根据激活等级和最高等级进行降序排列
        val tftTraitItemList: List<MatchInfoParticipantTrait>? =
            participantDetail?.traits?.filter { it.tierCurrent > 0 }?.sortedByDescending {
                // Sorts by fill ratio, so a trait at 2 of 3 (0.67) comes before one at 1 of 4
                // (0.25). A tierTotal of 0 gives Infinity, since tierCurrent is already above 0,
                // and that trait sorts first.
                it.tierCurrent.toFloat() / it.tierTotal.toFloat()
            }

        val units: List<MatchInfoParticipantUnit>? = participantDetail?.units

        // 当前英雄阵容中带装备的英雄，根据装备数量与星级的乘积降序排列
        val championList: List<MatchInfoParticipantUnit>? =
            units?.filter { it.items.isNotEmpty() }?.sortedByDescending {
                // Weights item count by star level: three items on a 2-star unit score 6, ahead of
                // two items on a 2-star unit (4). The sort is stable, so ties keep the
                // participant's original order.
                it.items.size * it.tier
            }

        // 名次
        findViewById<TextView>(R.id.tv_tier).text = "#$placement"
        // Only placements 1 and 2 get their own backgrounds; every other value, including null,
        // uses the third style.
        findViewById<TextView>(R.id.tv_tier).setBackgroundResource(
            when (placement) {
                1 -> R.drawable.bg_tft_top_tier1
                2 -> R.drawable.bg_tft_top_tier2
                else -> R.drawable.bg_tft_top_tier3
            }
        )

        // 召唤师头像
        val companionId = participantDetail?.companion?.contentId!!
        // A null path clears the image with resource 0, so no stale companion icon remains.
        val companionIconPath = TftUtil.getCompanionIconPath(companionId)
        if (companionIconPath == null) {
            findViewById<ImageView>(R.id.iv_summoner_icon).setImageResource(0)
        } else {
            // Adds an image-processing query asking for the 100x100 style, then center-crops
            // before applying the shared 6dp rounded corners.
            Glide.with(this)
                .load("$companionIconPath?x-oss-process=style/w100h100")
                .centerCrop()
                .apply(
                    RequestOptions.bitmapTransform(
                        summonerIconGlideTs
                    )
                )
                .into(findViewById<ImageView>(R.id.iv_summoner_icon))
        }

        // 羁绊
        if (!tftTraitItemList.isNullOrEmpty()) {
            // Walks the slots built into ll_traits, not the trait list, so at most childCount
            // traits are shown and spare slots become invisible.
            findViewById<LinearLayout>(R.id.ll_traits).run {
                for (index in 0 until childCount) {
                    val viewGroup = findViewById<LinearLayout>(R.id.ll_traits).getChildAt(
                        index
                    ) as ViewGroup
                    // Each slot is expected to hold the icon at child 0 and the count text at
                    // child 1; another layout structure would make these casts throw.
                    val ivTraitIcon = viewGroup.getChildAt(0) as ImageView
                    val tvTraitLevel = viewGroup.getChildAt(1) as TextView
                    if (index <= tftTraitItemList.size - 1) {
                        val tftTraitItem = tftTraitItemList[index]
                        when (tftTraitItem.tierCurrent) {
                            // The full-tier case is tested before 1, so a trait at 1 of 1 gets
                            // bg_trait_3, not bg_trait_1.
                            tftTraitItem.tierTotal -> {
                                viewGroup.setBackgroundResource(
                                    R.mipmap.bg_trait_3
                                )
                            }

                            1 -> {
                                viewGroup.setBackgroundResource(
                                    R.mipmap.bg_trait_1
                                )
                            }

                            else -> {
                                viewGroup.setBackgroundResource(
                                    R.mipmap.bg_trait_2
                                )
                            }
                        }

                        // 图标
                        Glide.with(ivTraitIcon)
                            .load(TftUtil.getTraitIcon(tftTraitItem.name))
                            .into(ivTraitIcon)

                        // 英雄数量
                        tvTraitLevel.text = tftTraitItem.numUnits.toString()

                        // Set on every filled slot because the same views may have been hidden
                        // earlier.
                        viewGroup.visibility = View.VISIBLE
                    } else {
                        viewGroup.visibility = View.INVISIBLE
                    }
                }
            }
        } else {
            // With no active trait the whole row is hidden instead of showing empty slots.
            findViewById<LinearLayout>(R.id.ll_traits).visibility = View.INVISIBLE
        }

        // 所有英雄
        if (units != null) {
            findViewById<GridLayout>(R.id.gv_units).run {
                // Same slot pattern as the traits: units fill grid children in order and the
                // remaining children are hidden.
                for (position in 0 until childCount) {
                    val view = findViewById<GridLayout>(R.id.gv_units).getChildAt(position)
                    if (position < units.size) {
                        val unit = units[position]
                        var resized = TftUtil.getChampionHead(unit.characterId)
                        // Only remote http paths get the resize query; other paths returned by
                        // TftUtil are loaded unchanged.
                        if (resized.startsWith("http")) {
                            resized = "$resized?x-oss-process=style/w100h100"
                        }
                        val championHead = (view as ViewGroup).getChildAt(0) as ImageView
                        val starsContainer = view.getChildAt(1) as ViewGroup
                        val tier1 = starsContainer.getChildAt(0) as ImageView
                        val tier2 = starsContainer.getChildAt(1) as ImageView
                        val tier3 = starsContainer.getChildAt(2) as ImageView
                        Glide.with(this@MatchSummonerActivity).load(resized).into(championHead)
                        // Rarity 0 to 4 picks matching star and frame resources; any other value
                        // leaves whatever the layout already had.
                        when (unit.rarity) {
                            0 -> {
                                tier1.setImageResource(R.mipmap.ic_unit_tier_rarity_0)
                                tier2.setImageResource(R.mipmap.ic_unit_tier_rarity_0)
                                tier3.setImageResource(R.mipmap.ic_unit_tier_rarity_0)
                                championHead.setBackgroundResource(R.drawable.bg_tft_match_unit_0)
                            }

                            1 -> {
                                tier1.setImageResource(R.mipmap.ic_unit_tier_rarity_1)
                                tier2.setImageResource(R.mipmap.ic_unit_tier_rarity_1)
                                tier3.setImageResource(R.mipmap.ic_unit_tier_rarity_1)
                                championHead.setBackgroundResource(R.drawable.bg_tft_match_unit_1)
                            }

                            2 -> {
                                tier1.setImageResource(R.mipmap.ic_unit_tier_rarity_2)
                                tier2.setImageResource(R.mipmap.ic_unit_tier_rarity_2)
                                tier3.setImageResource(R.mipmap.ic_unit_tier_rarity_2)
                                championHead.setBackgroundResource(R.drawable.bg_tft_match_unit_2)
                            }

                            3 -> {
                                tier1.setImageResource(R.mipmap.ic_unit_tier_rarity_3)
                                tier2.setImageResource(R.mipmap.ic_unit_tier_rarity_3)
                                tier3.setImageResource(R.mipmap.ic_unit_tier_rarity_3)
                                championHead.setBackgroundResource(R.drawable.bg_tft_match_unit_3)
                            }

                            4 -> {
                                tier1.setImageResource(R.mipmap.ic_unit_tier_rarity_4)
                                tier2.setImageResource(R.mipmap.ic_unit_tier_rarity_4)
                                tier3.setImageResource(R.mipmap.ic_unit_tier_rarity_4)
                                championHead.setBackgroundResource(R.drawable.bg_tft_match_unit_4)
                            }
                        }
                        // The star level decides how many of the three stars show, e.g. tier 2
                        // shows the first two and collapses the third.
                        tier1.visibility = if (unit.tier >= 1) View.VISIBLE else View.GONE
                        tier2.visibility = if (unit.tier >= 2) View.VISIBLE else View.GONE
                        tier3.visibility = if (unit.tier >= 3) View.VISIBLE else View.GONE

                        view.visibility = View.VISIBLE
                    } else {
                        view!!.visibility = View.INVISIBLE
                    }
                }
            }
        }

        // 带装备的英雄及其装备
        if (championList != null) {
            // Uses the order from championList, so the units with the highest item-count times
            // star score fill the first slots.
            findViewById<GridLayout>(R.id.gv_units_and_items).run {
                for (index in 0 until childCount) {
                    val viewGroup = findViewById<GridLayout>(R.id.gv_units_and_items).getChildAt(
                        index
                    ) as ViewGroup
                    if (index <= championList.size - 1) {
                        val championInfo = championList[index]
                        val items = championInfo.items
                        val ivChampionHead = viewGroup.getChildAt(0) as ImageView
                        var resized = TftUtil.getChampionHead(championInfo.characterId)
                        if (resized.startsWith("http")) {
                            resized = "$resized?x-oss-process=style/w100h100"
                        }
                        Glide.with(ivChampionHead).load(resized).into(ivChampionHead)

                        for (itemIndex in 0..2) {
                            // The three item icons sit at children 2 to 4 of each slot, and the
                            // champion head at child 0.
                            val ivChampionItem = (viewGroup.getChildAt(itemIndex + 2)) as ImageView
                            // 有装备
                            if (itemIndex <= items.size - 1 && items[itemIndex] != 999) {
                                ivChampionItem.visibility = View.VISIBLE
                                // 图标
                                Glide.with(ivChampionItem)
                                    .load(TftUtil.getItemImg(items[itemIndex]))
                                    .apply(
                                        RequestOptions.bitmapTransform(
                                            summonerIconGlideTs
                                        )
                                    )
                                    .into(ivChampionItem)
                            } else {
                                ivChampionItem.visibility = View.GONE
                            }
                        }

                        viewGroup.visibility = View.VISIBLE
                    } else {
                        // GONE collapses unused slots, so the grid shrinks to the units that hold
                        // items, unlike the unit grid above.
                        viewGroup.visibility = View.GONE
                    }
                }
            }
        }

        // 等级
        findViewById<TextView>(R.id.tv_level).text = participantDetail!!.level.toString()

        // 阵容总价：每个英雄的费用 × 3^(星级-1)
        findViewById<TextView>(R.id.tv_units_total_price).text = units?.run {
            // Example: a cost-2 champion at 3 stars adds 2 × 9 = 18 and a 1-star one adds 2. An
            // unknown champion adds 0, and tier 0 adds 0 because 3^-1 truncates to 0. A null unit
            // list makes the text "null".
            var totalPrice = 0
            forEach {
                totalPrice += (TftUtil.getChampionDetail(it.characterId)?.cost
                    ?: 0) * 3.0.pow(it.tier - 1).toInt()
            }
            totalPrice
        }.toString()
    }
}
