/*
 * Fills one game tile in a category's horizontal list with an icon and title text. The icon is
 * loaded through Glide with options shared from GameListAdapter2. A click on the icon area opens
 * GameInfoActivity for the game, and the bound position decides whether the marker view shows.
 */
package com.welvavo.welvavo4android.adapter

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.GameInfoActivity
import com.welvavo.welvavo4android.model.CategoriesChild

/*-----------------------------------------------------------|
 | @function: 发现页单个游戏条目视图
|-----------------------------------------------------------*/
class GameBoutiqueViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val linear_icons = itemView.findViewById<LinearLayout>(R.id.linear_icons)
    private val iv_icon = itemView.findViewById<ImageView>(R.id.iv_icon)
    private val tv_content = itemView.findViewById<TextView>(R.id.tv_content)
    private val view = itemView.findViewById<View>(R.id.view)

    fun bind(data: CategoriesChild?, position: Int) {

        // Loading into iv_icon replaces any earlier Glide request on that view, so a recycled tile
        // doesn't show the previous game's icon.
        Glide.with(itemView.context).load(data?.img)
            .apply(GameListAdapter2.GameListViewHolder.glideOption)
            .into(iv_icon)

        //只在第一个条目显示该视图
        if (position == 0) view.visibility = View.VISIBLE else view.visibility = View.GONE

        tv_content.setText(data?.title)

        // Only the linear_icons area reacts to clicks. The game id goes as a String extra.
        linear_icons.setOnClickListener {

            itemView.context.startActivity(Intent(itemView.context, GameInfoActivity::class.java).apply {
                putExtra("game_id", data?.game_id.toString())
            })

        }

    }

}
