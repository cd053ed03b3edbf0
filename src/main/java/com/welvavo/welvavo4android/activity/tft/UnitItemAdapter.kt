/*
 * Shows a list of MatchInfoParticipantUnit values as rows of a RecyclerView. onCreateViewHolder
 * inflates the row layout. onBindViewHolder takes the unit at the position and passes it to
 * ViewHolder.bind, which fills that row. bind loads the head image and up to three item images
 * through Glide, sets tier icons and backgrounds by rarity, and shows as many tier icons as the
 * unit's tier. Rows are recycled, so bind must set every view it uses again on each call.
 */
package com.welvavo.welvavo4android.activity.tft

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.model.tft.MatchInfoParticipantUnit
import com.welvavo.welvavo4android.util.TftUtil
import kotlinx.android.synthetic.main.layout_tft_list_unit_and_item2.view.*

class UnitItemAdapter(val units: List<MatchInfoParticipantUnit>) :
    RecyclerView.Adapter<UnitItemAdapter.ViewHolder>() {

    // Inflates a new row view without attaching it to parent. RecyclerView adds the view itself
    // and later reuses this holder for other positions through onBindViewHolder.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.layout_tft_list_unit_and_item2, null)
        return ViewHolder(itemView)
    }

    // The row count comes straight from units, so onBindViewHolder only receives positions from 0
    // until units.size.
    override fun getItemCount(): Int {
        return units.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val unit = units[position]
        holder.bind(unit)
    }

    // Holds one row view and refills it for whichever unit it is bound to. Nothing from an earlier
    // unit is cleared except by the assignments in bind.
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(unit: MatchInfoParticipantUnit) {
            // The head image reference comes from TftUtil by character id. Only values starting
            // with http get the resize suffix, and that test also matches https. All other values
            // are loaded exactly as returned.
            var characterImg = TftUtil.getChampionHead(unit.characterId)
            // Remote images are requested in a 100x100 resized style
            characterImg = if (characterImg.startsWith("http")) {
                characterImg + "?x-oss-process=style/w100h100"
            } else {
                characterImg
            }
            // Loading into iv_unit_head replaces any Glide request still pending on that view for
            // a previous unit of this recycled row.
            Glide.with(itemView)
                .load(characterImg)
                .into(itemView.iv_unit_head)
            // Each rarity from 0 to 4 picks one tier icon for all three tier views, one head
            // background, and one item background for all three slots. For example, rarity 2 uses
            // ic_unit_tier_rarity_2 and bg_tft_match_unit_item2. Any other rarity matches no
            // branch, so those views keep the resources from this row's last bind.
            when (unit.rarity) {
                0 -> {
                    itemView.iv_unit_tier1.setImageResource(R.mipmap.ic_unit_tier_rarity_0)
                    itemView.iv_unit_tier2.setImageResource(R.mipmap.ic_unit_tier_rarity_0)
                    itemView.iv_unit_tier3.setImageResource(R.mipmap.ic_unit_tier_rarity_0)

                    itemView.iv_unit_head.setBackgroundResource(R.drawable.bg_tft_match_unit_0)
                    itemView.iv_unit_item0.setBackgroundResource(R.drawable.bg_tft_match_unit_item0)
                    itemView.iv_unit_item1.setBackgroundResource(R.drawable.bg_tft_match_unit_item0)
                    itemView.iv_unit_item2.setBackgroundResource(R.drawable.bg_tft_match_unit_item0)
                }
                1 -> {
                    itemView.iv_unit_tier1.setImageResource(R.mipmap.ic_unit_tier_rarity_1)
                    itemView.iv_unit_tier2.setImageResource(R.mipmap.ic_unit_tier_rarity_1)
                    itemView.iv_unit_tier3.setImageResource(R.mipmap.ic_unit_tier_rarity_1)

                    itemView.iv_unit_head.setBackgroundResource(R.drawable.bg_tft_match_unit_1)
                    itemView.iv_unit_item0.setBackgroundResource(R.drawable.bg_tft_match_unit_item1)
                    itemView.iv_unit_item1.setBackgroundResource(R.drawable.bg_tft_match_unit_item1)
                    itemView.iv_unit_item2.setBackgroundResource(R.drawable.bg_tft_match_unit_item1)
                }
                2 -> {
                    itemView.iv_unit_tier1.setImageResource(R.mipmap.ic_unit_tier_rarity_2)
                    itemView.iv_unit_tier2.setImageResource(R.mipmap.ic_unit_tier_rarity_2)
                    itemView.iv_unit_tier3.setImageResource(R.mipmap.ic_unit_tier_rarity_2)

                    itemView.iv_unit_head.setBackgroundResource(R.drawable.bg_tft_match_unit_2)
                    itemView.iv_unit_item0.setBackgroundResource(R.drawable.bg_tft_match_unit_item2)
                    itemView.iv_unit_item1.setBackgroundResource(R.drawable.bg_tft_match_unit_item2)
                    itemView.iv_unit_item2.setBackgroundResource(R.drawable.bg_tft_match_unit_item2)
                }
                3 -> {
                    itemView.iv_unit_tier1.setImageResource(R.mipmap.ic_unit_tier_rarity_3)
                    itemView.iv_unit_tier2.setImageResource(R.mipmap.ic_unit_tier_rarity_3)
                    itemView.iv_unit_tier3.setImageResource(R.mipmap.ic_unit_tier_rarity_3)

                    itemView.iv_unit_head.setBackgroundResource(R.drawable.bg_tft_match_unit_3)
                    itemView.iv_unit_item0.setBackgroundResource(R.drawable.bg_tft_match_unit_item3)
                    itemView.iv_unit_item1.setBackgroundResource(R.drawable.bg_tft_match_unit_item3)
                    itemView.iv_unit_item2.setBackgroundResource(R.drawable.bg_tft_match_unit_item3)
                }
                4 -> {
                    itemView.iv_unit_tier1.setImageResource(R.mipmap.ic_unit_tier_rarity_4)
                    itemView.iv_unit_tier2.setImageResource(R.mipmap.ic_unit_tier_rarity_4)
                    itemView.iv_unit_tier3.setImageResource(R.mipmap.ic_unit_tier_rarity_4)

                    itemView.iv_unit_head.setBackgroundResource(R.drawable.bg_tft_match_unit_4)
                    itemView.iv_unit_item0.setBackgroundResource(R.drawable.bg_tft_match_unit_item4)
                    itemView.iv_unit_item1.setBackgroundResource(R.drawable.bg_tft_match_unit_item4)
                    itemView.iv_unit_item2.setBackgroundResource(R.drawable.bg_tft_match_unit_item4)
                }
            }

            // The tier decides how many tier icons show, counted from the first. Tier 2 shows
            // tier1 and tier2 and hides tier3, and a tier of 0 or below hides all three.
            itemView.iv_unit_tier1.visibility = if (unit.tier >= 1) View.VISIBLE else View.GONE
            itemView.iv_unit_tier2.visibility = if (unit.tier >= 2) View.VISIBLE else View.GONE
            itemView.iv_unit_tier3.visibility = if (unit.tier >= 3) View.VISIBLE else View.GONE

            // An item id of 999 marks an empty slot
            itemView.iv_unit_item0.visibility = if (unit.items.size >= 1 && unit.items[0] != 999) {
                Glide.with(itemView)
                    .load(TftUtil.getItemImg(unit.items[0]))
                    .into(itemView.iv_unit_item0)
                View.VISIBLE
            } else {
                View.GONE
            }

            // The second slot follows the same rule, and its image is only requested when the slot
            // will be visible.
            itemView.iv_unit_item1.visibility = if (unit.items.size >= 2 && unit.items[1] != 999) {
                Glide.with(itemView)
                    .load(TftUtil.getItemImg(unit.items[1]))
                    .into(itemView.iv_unit_item1)
                View.VISIBLE
            } else {
                View.GONE
            }

            // This is the third and last slot, so items beyond index 2 are never shown.
            itemView.iv_unit_item2.visibility = if (unit.items.size >= 3 && unit.items[2] != 999) {
                Glide.with(itemView)
                    .load(TftUtil.getItemImg(unit.items[2]))
                    .into(itemView.iv_unit_item2)
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }
}
