/*
 * Adapts a nullable list of CategoriesChild games to a RecyclerView, with one
 * GameBoutiqueViewHolder per item. CategoriesViewHolder sets it as the horizontal inner list of
 * each category row.
 */
package com.welvavo.welvavo4android.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.model.CategoriesChild

/*-----------------------------------------------------------|
 | @function: 发现页各分类页面内游戏精选列表适配器
|-----------------------------------------------------------*/
class GameBoutiqueAdapter(val list: List<CategoriesChild>?) :
    RecyclerView.Adapter<GameBoutiqueViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GameBoutiqueViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_game_boutique, null)
        return GameBoutiqueViewHolder(view)
    }

    override fun onBindViewHolder(holder: GameBoutiqueViewHolder, position: Int) {
        // The position is passed on because the holder shows its marker view only on the first
        // item.
        holder.bind(list?.get(position), position)
    }

    override fun getItemCount(): Int = list?.size ?: 0

}
