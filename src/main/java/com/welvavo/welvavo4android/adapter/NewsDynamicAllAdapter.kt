/*
 * Shows a list of News items, one row each. The list can be swapped later through
 * notifySetListDataChanged, and a null list shows no rows.
 */
package com.welvavo.welvavo4android.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.model.News

class NewsDynamicAllAdapter(var list: List<News>?) : RecyclerView.Adapter<NewsDynamicAllViewHolder>(){

    /**
     * A null argument is ignored, so the current list and rows stay as they are. Otherwise the new
     * list is stored and the whole list is refreshed.
     */
    fun notifySetListDataChanged(list: List<News>?) {
        list?.apply {
            this@NewsDynamicAllAdapter.list = this
            notifyDataSetChanged()
        }
    }

    override fun onBindViewHolder(holder: NewsDynamicAllViewHolder, position: Int) {
        holder.bind(list?.get(position))
    }

    override fun getItemCount(): Int = list?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsDynamicAllViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_news_dynamic_all, parent, false)
        return NewsDynamicAllViewHolder(view)
    }
}
