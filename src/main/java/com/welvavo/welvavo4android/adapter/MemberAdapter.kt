/*
 * Shows a list of Goods in item_member rows and passes each item and its position to
 * MemberViewHolder.bind. The adapter also keeps a selected position, starting at the first row,
 * and an optional coupon list.
 */
package com.welvavo.welvavo4android.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.model.Coupon
import com.welvavo.welvavo4android.model.Goods

class MemberAdapter(
    val data: List<Goods>,
    val onSelected: (Goods) -> Unit  // 回调选中事件
) : RecyclerView.Adapter<MemberViewHolder>() {
    var selectedPosition = 0
    var couponList: List<Coupon>? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_member, parent, false)
        return MemberViewHolder(view)
    }

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
        holder.bind(data[position], position)
    }

    // 该商品可用的面额最大的优惠券
    fun getCoupon(bean: Goods): Coupon? {
        return couponList
            ?.filter { it.leafClassId == bean.id.toString() }
            ?.maxByOrNull { it.couponMoney }
    }

}
