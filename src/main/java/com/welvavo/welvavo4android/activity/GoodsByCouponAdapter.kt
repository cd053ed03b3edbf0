/*
 * Shows goods priced with one coupon and lets the user pick a single row. The adapter owns
 * selectedPos. Each holder reads it through bindingAdapter when it binds, and rewrites it when
 * clicked. A click notifies both the old and the new position, so both rows rebind and only the
 * new one shows the check mark. selectedGoods then hands the chosen item to the caller.
 */
package com.welvavo.welvavo4android.activity

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.model.Coupon
import com.welvavo.welvavo4android.model.Goods

class GoodsByCouponAdapter(val context: Context, val data: MutableList<Goods>, val coupon: Coupon) :
    RecyclerView.Adapter<GoodsByCouponAdapter.GoodsViewHolder>() {
    private val TAG = javaClass.simpleName
    /**
     * Starts at 0, so the first row is selected before any click. -1 is treated as no selection by
     * selectedGoods.
     */
    private var selectedPos = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GoodsViewHolder {
        val root = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_goods_list_item_with_coupon, null)
        return GoodsViewHolder(context, root)
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: GoodsViewHolder, position: Int) {
        holder.bind(data[position], position, coupon)
    }

    class GoodsViewHolder(private val context: Context, itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val TAG = javaClass.simpleName
        private var data: Goods? = null

        fun bind(data: Goods, position: Int, coupon: Coupon) {
            this.data = data
            // The cast means a holder only works when bound by a GoodsByCouponAdapter. A row is
            // selected when its position equals the adapter's selectedPos.
            itemView.isSelected = (bindingAdapter as GoodsByCouponAdapter).selectedPos == position
            itemView.setOnClickListener(this)
            val tvName =
                itemView.findViewById<TextView>(R.id.tv_name)!!
            tvName.text = data.name
            val tvOriginPrice =
                itemView.findViewById<TextView>(R.id.tv_origin_price)!!
            // toInt truncates, so a price of 29.9 shows as 29.
            tvOriginPrice.text = "原价:" + data.price.toInt() + "元"
            // Assigning instead of OR-ing drops any other paint flags on this view.
            tvOriginPrice.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
            val tvUsedCoupon =
                itemView.findViewById<TextView>(R.id.tv_used_coupon)!!
            tvUsedCoupon.text = "已用" + coupon.couponMoney.toInt() + "元券"
            val tvMoneyAmount =
                itemView.findViewById<TextView>(R.id.tv_money_amount)!!
            // The charged amount is price minus couponMoney, truncated. For example, 30.0 - 5.5 =
            // 24.5 shows as 24.
            tvMoneyAmount.text = "¥" + (data.price - coupon.couponMoney).toInt() + "元"
            val ivSelect =
                itemView.findViewById<ImageView>(R.id.iv_selected)!!
            ivSelect.visibility = if (itemView.isSelected) View.VISIBLE else View.GONE
        }

        override fun onClick(v: View?) {
            // Skips clicks while the holder's position is not yet known.
            if (absoluteAdapterPosition == RecyclerView.NO_POSITION) return
            (bindingAdapter as GoodsByCouponAdapter).notifyItemChanged((bindingAdapter as GoodsByCouponAdapter).selectedPos)
            (bindingAdapter as GoodsByCouponAdapter).selectedPos = absoluteAdapterPosition
            (bindingAdapter as GoodsByCouponAdapter).notifyItemChanged((bindingAdapter as GoodsByCouponAdapter).selectedPos)
        }
    }

    /**
     * Returns null for -1 or an empty list. Otherwise it indexes data at selectedPos directly.
     */
    val selectedGoods: Goods?
        get() =
            if (selectedPos == -1 || data.isEmpty()) {
                null
            } else data[selectedPos]
}
