/*
 * Adapts a nullable list of Categories to a RecyclerView, with one CategoriesViewHolder row per
 * entry. Binding hands the entry at each position to the holder, which fills the row itself.
 */
package com.welvavo.welvavo4android.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.model.Categories

/*-----------------------------------------------------------|
 | @function: 发现页面列表适配器
|-----------------------------------------------------------*/
class CategoriesAdapter(val data: MutableList<Categories>?) : RecyclerView.Adapter<CategoriesViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoriesViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)

        val view = layoutInflater.inflate(R.layout.item_categories, null)
        return CategoriesViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoriesViewHolder, position: Int) {
        holder.bind(data?.get(position))
    }

    /**
     * A null list yields zero rows, so RecyclerView never asks onBindViewHolder for a position in
     * a missing list.
     */
    override fun getItemCount(): Int = data?.size ?: 0

}
