/*
 * Shows a fixed list of News items with the recent-news row layout. It passes each item and its
 * position to RecentNewViewHolder, and a null list shows no rows.
 */
package com.welvavo.welvavo4android.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.model.News

class RecentNewAdapter(val list: List<News>?) : RecyclerView.Adapter<RecentNewViewHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentNewViewHolder {
        // The row is inflated without a parent, so the root layout parameters from its XML are not
        // resolved against the RecyclerView.
        val view = LayoutInflater.from(parent.context).inflate( R.layout.item_recent_new, null)
        return RecentNewViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecentNewViewHolder, position: Int) {
        holder.bind(list?.get(position), position)
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }
}
