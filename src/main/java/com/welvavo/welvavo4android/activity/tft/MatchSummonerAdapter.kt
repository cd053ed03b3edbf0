/*
 * Shows one row per participant of a single TFT match in a RecyclerView, ordered by placement. The
 * adapter holds the match detail and the league entries, and each view holder reaches back to them
 * through bindingAdapter, both while binding and when a row is tapped. Binding fills five things:
 * the rank block (only when a league entry matches the participant's puuid), the placement badge,
 * the companion icon and the unit grid, plus a click listener. The listener opens
 * MatchSummonerActivity with the match, that entry and the puuid. Rows are recycled, so bind sets
 * both the shown and the hidden state of most views it touches.
 */
package com.welvavo.welvavo4android.activity.tft

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.model.tft.LeagueEntry
import com.welvavo.welvavo4android.model.tft.MatchDetail
import com.welvavo.welvavo4android.model.tft.MatchInfoParticipant
import com.welvavo.welvavo4android.util.TftUtil

import jp.wasabeef.glide.transformations.internal.Utils

/**
 * leagueEntries is matched to participants by comparing each entry's id with a participant's
 * puuid, and it need not contain every participant.
 */
class MatchSummonerAdapter(val matchDetail: MatchDetail, val leagueEntries: List<LeagueEntry>): RecyclerView.Adapter<MatchSummonerAdapter.MatchAdapterViewHolder> () {

    // 赛事信息里的参赛人员
    private var participants: List<MatchInfoParticipant>

    init {
        // Sorted once, so placement 1 is row 0; ties keep their source order because sortedBy is
        // stable. The !! throws when info or participants is null, so the detail must be complete
        // before the adapter is built.
        participants = matchDetail.info!!.participants!!.sortedBy { it.placement }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MatchAdapterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_tft_match_summoner_item, parent, false)
        return MatchAdapterViewHolder(view)
    }

    override fun getItemCount(): Int {
        return participants.size
    }

    override fun onBindViewHolder(holder: MatchAdapterViewHolder, position: Int) {
        holder.bind(participants[position])
    }

    class MatchAdapterViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        companion object {
            /**
             * A single rounded-corner transform is shared by every holder and created on first
             * use, with the radius converted by Utils.toDp.
             */
            val summonerIconGlideTs by lazy { RoundedCorners(Utils.toDp(6)) }
        }

        fun bind(participant: MatchInfoParticipant) {
            // The cast fails if the holder is not currently attached to a MatchSummonerAdapter, so
            // bind must only run from onBindViewHolder.
            val adapter = bindingAdapter as MatchSummonerAdapter
            val leagueEntries = adapter.leagueEntries

            // 设置段位信息
            val leagueEntry = leagueEntries.firstOrNull { it.id == participant.puuid }
            // Only the first matching entry is used. INVISIBLE rather than GONE keeps the space,
            // so rows without rank data stay aligned. The VISIBLE calls undo a hide left by an
            // earlier binding of this recycled row.
            if (leagueEntry != null) {
                itemView.findViewById<TextView>(R.id.tv_summoner_name).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tv_summoner_tier).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tv_summoner_name).text = leagueEntry.summonerName
                itemView.findViewById<TextView>(R.id.tv_summoner_tier).setBackgroundResource(leagueEntry.tierRes2) // 大背景
                itemView.findViewById<TextView>(R.id.tv_summoner_tier).setTextColor(ContextCompat.getColor(itemView.context, leagueEntry.tierColorRes)) // 文本颜色
                itemView.findViewById<TextView>(R.id.tv_summoner_tier).text = leagueEntry.tierAndRank
            }else {
                itemView.findViewById<TextView>(R.id.tv_summoner_name).visibility = View.INVISIBLE
                itemView.findViewById<TextView>(R.id.tv_summoner_tier).visibility = View.INVISIBLE
            }

            // 排名
            val placement = participant.placement
            // For example, placement 1 shows "#1" on the tier1 background, while placement 5, or
            // any value above 2 and also 0, falls to the tier3 background.
            itemView.findViewById<TextView>(R.id.tv_tier).text = "#${placement}"
            itemView.findViewById<TextView>(R.id.tv_tier).setBackgroundResource(
                when(placement) {
                    1->R.drawable.bg_tft_top_tier1
                    2->R.drawable.bg_tft_top_tier2
                    else->R.drawable.bg_tft_top_tier3
                }
            )

            // The listener is replaced on every bind, so the captured participant and leagueEntry
            // always belong to the row's current data. leagueEntry may be null, and is then sent
            // as a null extra.
            itemView.findViewById<RelativeLayout>(R.id.rl_summoner_info).setOnClickListener {
                itemView.context.startActivity(Intent(itemView.context, MatchSummonerActivity::class.java).apply {
                    // The adapter is read again at tap time, not captured from the start of bind.
                    putExtra(MatchSummonerActivity.INTENT_MATCH_DETAIL, (bindingAdapter as MatchSummonerAdapter).matchDetail)
                    putExtra(MatchSummonerActivity.INTENT_MATCH_SUMMONER_LEAGUE, leagueEntry) // 当前召唤师联盟信息
                    putExtra(MatchSummonerActivity.INTENT_MATCH_DETAIL_PUUID, participant.puuid)
                })
            }


            // 召唤师图标
            val contentId = participant.companion?.contentId!!
            // The !! above throws when the participant has no companion or no contentId.
            val iconPath = TftUtil.getCompanionIconPath(contentId)
            if (iconPath == null) {
                // Clearing cancels a load still pending for a recycled row; resource 0 clears the
                // image it left.
                Glide.with(itemView).clear(itemView.findViewById<ImageView>(R.id.iv_summoner_icon))
                itemView.findViewById<ImageView>(R.id.iv_summoner_icon).setImageResource(0)
            }else {
                // The style query is appended to the icon path, then the image is center-cropped
                // before the shared rounded corners are applied.
                Glide.with(itemView)
                    .load("${iconPath}?x-oss-process=style/w100h100")
                    .centerCrop()
                    .apply(RequestOptions.bitmapTransform(summonerIconGlideTs))
                    .into(itemView.findViewById<ImageView>(R.id.iv_summoner_icon))
            }


            // 阵容信息
            val units = participant.units
            (units ?: emptyList()).apply {
                // The grid has a fixed set of slot views, and slot i shows units[i]. With 7 units
                // and 9 slots, slots 7 and 8 become INVISIBLE; units beyond the slot count are not
                // shown.
                val gv_units = itemView.findViewById<GridLayout>(R.id.gv_units)
                for (i in 0 until gv_units.childCount) {

                    val rl_unit = gv_units.getChildAt(i)
                    // size < i+1 is the same as i >= size, meaning no unit for this slot.
                    if (this.size < i+1) { rl_unit.visibility = View.INVISIBLE; continue}

                    val unit = this[i] // 单位信息

                    var championHead = TftUtil.getChampionHead(unit.characterId)
                    // Only remote URLs get the style query; any other head path is loaded
                    // unchanged.
                    if (championHead.startsWith("http")) {
                        championHead += "?x-oss-process=style/w100h100"
                    }

                    // These casts rely on the slot layout: child 0 is the unit image, and child 1
                    // is a group whose first three children are the star images. Reordering the
                    // layout breaks them.
                    val iv_unit = (rl_unit as ViewGroup).getChildAt(0) as ImageView
                    val ll_tiers = rl_unit.getChildAt(1) as ViewGroup
                    val iv_tier_1 = ll_tiers.getChildAt(0) as ImageView
                    val iv_tier_2 = ll_tiers.getChildAt(1) as ImageView
                    val iv_tier_3 = ll_tiers.getChildAt(2) as ImageView

                    Glide.with(itemView)
                        .load(championHead)
                        .into(iv_unit)

                    // Rarity 0 to 4 picks one pip image for all three stars and a matching frame
                    // behind the unit image.
                    when(unit.rarity) {
                        0->{
                            iv_tier_1.setImageResource(R.mipmap.ic_unit_tier_rarity_0)
                            iv_tier_2.setImageResource(R.mipmap.ic_unit_tier_rarity_0)
                            iv_tier_3.setImageResource(R.mipmap.ic_unit_tier_rarity_0)
                            iv_unit.setBackgroundResource(R.drawable.bg_tft_match_unit_0)
                        }
                        1->{
                            iv_tier_1.setImageResource(R.mipmap.ic_unit_tier_rarity_1)
                            iv_tier_2.setImageResource(R.mipmap.ic_unit_tier_rarity_1)
                            iv_tier_3.setImageResource(R.mipmap.ic_unit_tier_rarity_1)
                            iv_unit.setBackgroundResource(R.drawable.bg_tft_match_unit_1)
                        }
                        2->{
                            iv_tier_1.setImageResource(R.mipmap.ic_unit_tier_rarity_2)
                            iv_tier_2.setImageResource(R.mipmap.ic_unit_tier_rarity_2)
                            iv_tier_3.setImageResource(R.mipmap.ic_unit_tier_rarity_2)
                            iv_unit.setBackgroundResource(R.drawable.bg_tft_match_unit_2)
                        }
                        3->{
                            iv_tier_1.setImageResource(R.mipmap.ic_unit_tier_rarity_3)
                            iv_tier_2.setImageResource(R.mipmap.ic_unit_tier_rarity_3)
                            iv_tier_3.setImageResource(R.mipmap.ic_unit_tier_rarity_3)
                            iv_unit.setBackgroundResource(R.drawable.bg_tft_match_unit_3)
                        }
                        4->{
                            iv_tier_1.setImageResource(R.mipmap.ic_unit_tier_rarity_4)
                            iv_tier_2.setImageResource(R.mipmap.ic_unit_tier_rarity_4)
                            iv_tier_3.setImageResource(R.mipmap.ic_unit_tier_rarity_4)
                            iv_unit.setBackgroundResource(R.drawable.bg_tft_match_unit_4)
                        }
                    }
                    // tier is the number of stars shown; for example, tier 2 shows stars 1 and 2
                    // and hides star 3 with GONE.
                    iv_tier_1.visibility = if (unit.tier >= 1) View.VISIBLE else View.GONE
                    iv_tier_2.visibility = if (unit.tier >= 2) View.VISIBLE else View.GONE
                    iv_tier_3.visibility = if (unit.tier >= 3) View.VISIBLE else View.GONE
                    // Re-shown because a previous binding of this row may have hidden the slot.
                    rl_unit.visibility = View.VISIBLE

                }
            }

        }
    }
}
