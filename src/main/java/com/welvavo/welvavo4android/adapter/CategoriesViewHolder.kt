/*
 * Fills one category row with its title, a horizontal nested list of the category's games, and a
 * link that opens DiscoverActivity for the category. Each bind call replaces the nested layout
 * manager and adapter, so a recycled row shows only the newly bound category's games.
 */
package com.welvavo.welvavo4android.adapter

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.DiscoverActivity
import com.welvavo.welvavo4android.model.Categories

/*-----------------------------------------------------------|
 | @function: 发现分页内各单独列表的ViewHolder
|-----------------------------------------------------------*/
class CategoriesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val tv_title = itemView.findViewById<TextView>(R.id.tv_title)
    private val recycler_content = itemView.findViewById<RecyclerView>(R.id.recycler_content)
    private val tv_boutique_examine = itemView.findViewById<TextView>(R.id.tv_boutique_examine)

    fun bind(data: Categories?) {

        tv_title.text = data?.cat_name

        recycler_content.layoutManager = LinearLayoutManager(recycler_content.context, LinearLayoutManager.HORIZONTAL, false)
        recycler_content.adapter = GameBoutiqueAdapter(data?.list)

        // The listener captures this bind's data, and a later bind replaces it. The category name
        // goes in the "title" extra.
        tv_boutique_examine.setOnClickListener {
            itemView.context.startActivity(Intent(itemView.context, DiscoverActivity::class.java).apply {
                putExtra("title", data?.cat_name)
            })
        }
    }

}
