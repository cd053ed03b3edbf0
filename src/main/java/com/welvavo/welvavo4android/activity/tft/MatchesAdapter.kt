/*
 * Turns a list of match details into RecyclerView rows for one player, identified by the puuid
 * given to the adapter. onCreateViewHolder inflates a row and onBindViewHolder hands the match at
 * that position to the holder's bind. bind reads the puuid back from the adapter that bound it and
 * finds that player's participant entry. It then fills the placement badge, the queue label, the
 * start time, a click target that opens MatchActivity, and a fixed grid of unit slots. All holders
 * share one date formatter held in a companion object.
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

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.model.tft.MatchDetail
import com.welvavo.welvavo4android.util.TftUtil

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class MatchesAdapter(
        private val matchList: List<MatchDetail>,
        private val puuid: String
) : RecyclerView.Adapter<MatchesAdapter.MatchesAdapterViewHolder>() {

    class MatchesAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(data: MatchDetail) {
            // bindingAdapter is set only while the holder is bound, so this cast works when bind
            // is reached through onBindViewHolder.
            val puuid = (bindingAdapter as MatchesAdapter).puuid
            // This yields null when info or participants is null or no participant has this puuid.
            // The rank is then null as well, and the unit list below is empty.
            val player = data.info?.participants?.firstOrNull { it.puuid == puuid }
            val rank = player?.placement
            itemView.findViewById<TextView>(R.id.tv_tier).text = "#" + rank

            itemView.findViewById<TextView>(R.id.tv_tier).setBackgroundResource(
                    when (rank) {
                        1 -> R.drawable.bg_tft_top_tier1
                        2 -> R.drawable.bg_tft_top_tier2
                        else ->  R.drawable.bg_tft_top_tier3
                    }
            )

            // isRankQueue must return true to pick the first label. A false result or a null info
            // picks the second.
            itemView.findViewById<TextView>(R.id.tv_game_type).text = if (data.info?.isRankQueue() == true) "排位赛" else "匹配赛"
            // A null info leaves the time empty. The format uses the device time zone.
            itemView.findViewById<TextView>(R.id.tv_time).text = data.info?.let { info -> sdf.format(
                    Calendar.getInstance().also { it.timeInMillis = info.gameDateTime }.time
            ) }

            // Each bind sets a new listener, which replaces the old one. A recycled row therefore
            // opens the match it shows now.
            itemView.findViewById<RelativeLayout>(R.id.rl_summoner_info).setOnClickListener {
                val intent = Intent(itemView.context, MatchActivity::class.java)
                    .also {
                    it.putExtra(MatchActivity.INTENT_MATCH_ID, data.id)
                }
                itemView.context.startActivity(intent)
            }

            (player?.units ?: emptyList()).let { units ->
                val boardLayout = itemView.findViewById<GridLayout>(R.id.gv_units)
                // The loop runs over the grid's fixed children, not over the units. With 10 slots
                // and 7 units, slots 0–6 are filled and 7–9 are hidden. Units past the last slot
                // are not drawn.
                val boardSize = boardLayout.childCount
                for (i in 0 until boardSize ) {
                    itemView.findViewById<GridLayout>(R.id.gv_units)
                            .getChildAt(i).also { child ->
                        if (units.size >= (i + 1)) {
                            val unit = units[i]
                            // Only URLs that start with "http" get the image-processing query
                            // appended. Other strings pass through unchanged.
                            val iconUrl = TftUtil.getChampionHead(unit.characterId).let { url ->
                                if (url.startsWith("http")) {
                                    url + "?x-oss-process=style/w100h100"
                                } else {
                                    url
                                }
                            }

                            // Each slot must be a ViewGroup with the icon at index 0 and a
                            // container of three star ImageViews at index 1. A layout with another
                            // shape makes these casts throw.
                            val unitIcon = (child as ViewGroup).getChildAt(0) as ImageView
                            val starsContainer = child.getChildAt(1) as ViewGroup
                            val star1 = starsContainer.getChildAt(0) as ImageView
                            val star2 = starsContainer.getChildAt(1) as ImageView
                            val star3 = starsContainer.getChildAt(2) as ImageView
                            // Glide ties the load to itemView. Loading into the same ImageView
                            // replaces any earlier request for it.
                            Glide.with(itemView).load(iconUrl).into(unitIcon)

                            // Rarities 0–4 set the star images and the icon background. Any other
                            // value leaves what the view already had, which on a recycled row
                            // comes from an earlier bind.
                            when (unit.rarity) {
                                0 -> {
                                    star1.setImageResource(R.mipmap.ic_unit_tier_rarity_0)
                                    star2.setImageResource(R.mipmap.ic_unit_tier_rarity_0)
                                    star3.setImageResource(R.mipmap.ic_unit_tier_rarity_0)

                                    unitIcon.setBackgroundResource(R.drawable.bg_tft_match_unit_0)
                                }
                                1 -> {
                                    star1.setImageResource(R.mipmap.ic_unit_tier_rarity_1)
                                    star2.setImageResource(R.mipmap.ic_unit_tier_rarity_1)
                                    star3.setImageResource(R.mipmap.ic_unit_tier_rarity_1)

                                    unitIcon.setBackgroundResource(R.drawable.bg_tft_match_unit_1)
                                }
                                2 -> {
                                    star1.setImageResource(R.mipmap.ic_unit_tier_rarity_2)
                                    star2.setImageResource(R.mipmap.ic_unit_tier_rarity_2)
                                    star3.setImageResource(R.mipmap.ic_unit_tier_rarity_2)

                                    unitIcon.setBackgroundResource(R.drawable.bg_tft_match_unit_2)
                                }
                                3 -> {
                                    star1.setImageResource(R.mipmap.ic_unit_tier_rarity_3)
                                    star2.setImageResource(R.mipmap.ic_unit_tier_rarity_3)
                                    star3.setImageResource(R.mipmap.ic_unit_tier_rarity_3)

                                    unitIcon.setBackgroundResource(R.drawable.bg_tft_match_unit_3)
                                }
                                4 -> {
                                    star1.setImageResource(R.mipmap.ic_unit_tier_rarity_4)
                                    star2.setImageResource(R.mipmap.ic_unit_tier_rarity_4)
                                    star3.setImageResource(R.mipmap.ic_unit_tier_rarity_4)

                                    unitIcon.setBackgroundResource(R.drawable.bg_tft_match_unit_4)
                                }

                            }

                            // tier sets how many stars show. Tier 2 shows star1 and star2, and
                            // tier 0 or below hides all three.
                            star1.visibility = if (unit.tier < 1) View.GONE else View.VISIBLE
                            star2.visibility = if (unit.tier < 2) View.GONE else View.VISIBLE
                            star3.visibility = if (unit.tier < 3) View.GONE else View.VISIBLE

                            // This is set explicitly because a recycled slot may have been hidden
                            // by an earlier bind.
                            child.visibility = View.VISIBLE
                        } else {
                            // INVISIBLE keeps the slot's space, so the grid does not reflow when a
                            // player has fewer units.
                            child!!.visibility = View.INVISIBLE
                        }
                    }

                }
            }

        }

        companion object {
            /**
             * One formatter serves every row, and bind only uses it while binding. The pattern has
             * no year.
             */
            val sdf = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MatchesAdapterViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so that the row's layout params resolve.
        val itemView =  LayoutInflater.from(parent.context).inflate(R.layout.fragment_tft_match_list_item, parent, false)
        return MatchesAdapterViewHolder(itemView)
    }

    override fun getItemCount(): Int = matchList.size

    /**
     * position indexes matchList directly. It stays in range because getItemCount reports the size
     * of the same list.
     */
    override fun onBindViewHolder(holder: MatchesAdapterViewHolder, position: Int) = holder.bind(matchList[position])
}
