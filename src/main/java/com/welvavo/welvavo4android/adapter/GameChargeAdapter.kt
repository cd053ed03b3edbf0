/*
 * Adapts a non-null list of RechargeBean entries to a RecyclerView. It inflates item_game_charge
 * against the parent without attaching it and passes each entry to GameChargeViewHolder.bind.
 */
package com.welvavo.welvavo4android.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.model.RechargeBean

/*-----------------------------------------------------------|
 | @function: 游戏充值列表适配器
|-----------------------------------------------------------*/
class GameChargeAdapter(var data: List<RechargeBean>) :
    RecyclerView.Adapter<GameChargeViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GameChargeViewHolder {
        return GameChargeViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_game_charge, parent, false
            )
        )
    }

    /**
     * The list is a var. After it is replaced, the adapter must be notified before the
     * RecyclerView sees the new size.
     */
    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: GameChargeViewHolder, position: Int) {
        holder.bind(data[position])
    }

}
