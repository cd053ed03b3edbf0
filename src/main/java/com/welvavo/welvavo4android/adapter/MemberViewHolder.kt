/*
 * Fills one row of a membership-plan list from a Goods item and handles tapping it. The row is
 * styled as selected or not by comparing its position with the selectedPosition held by the owning
 * MemberAdapter, and that adapter also decides whether a coupon badge shows. A tap stores the new
 * position in the adapter and refreshes the whole list, which rebinds every row. Rebinding the
 * selected row then reports its Goods through the adapter's onSelected callback. getAvgPriceText
 * turns the total price and duration into a per-unit price label.
 */
package com.welvavo.welvavo4android.adapter

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.model.Goods
import java.text.DecimalFormat

class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * "0.##" prints at most two decimals and drops trailing zeros, e.g. 12.5f shows as 12.5 and
     * 10.0f as 10.
     */
    private val priceFormat = DecimalFormat("0.##")
    fun bind(bean: Goods, position: Int) {
        // The cast throws unless the holder is bound by a MemberAdapter.
        val adapter = bindingAdapter as MemberAdapter
        itemView.findViewById<ImageView>(R.id.iv_discount_coupon).visibility =
             if (adapter.getCoupon(bean) != null)   View.VISIBLE else View.GONE
        // The selected row gets the image background and all-white text; the other rows get the
        // shape background and grey and green text.
        if (adapter.selectedPosition == position) {
            itemView.findViewById<ConstraintLayout>(R.id.cl_root).setBackgroundResource(R.mipmap.ic_mermber_bg)
            itemView.findViewById<TextView>(R.id.tv_time).setTextColor(Color.parseColor("#FFFFFF"))
            itemView.findViewById<View>(R.id.view_line).setBackgroundColor(Color.parseColor("#FFFFFF"))
            itemView.findViewById<TextView>(R.id.tv_money_number).setTextColor(Color.parseColor("#FFFFFF"))
            itemView.findViewById<TextView>(R.id.tv_money_title).setTextColor(Color.parseColor("#FFFFFF"))
            itemView.findViewById<TextView>(R.id.tv_total_price).setTextColor(Color.parseColor("#FFFFFF"))
        } else {
            itemView.findViewById<ConstraintLayout>(R.id.cl_root).setBackgroundResource(R.drawable.shape_member)
            itemView.findViewById<TextView>(R.id.tv_time).setTextColor(Color.parseColor("#ffa2a4b4"))
            itemView.findViewById<View>(R.id.view_line).setBackgroundColor(Color.parseColor("#E4EBF4"))
            itemView.findViewById<TextView>(R.id.tv_money_number).setTextColor(Color.parseColor("#ff14d19b"))
            itemView.findViewById<TextView>(R.id.tv_money_title).setTextColor(Color.parseColor("#ff14d19b"))
            itemView.findViewById<TextView>(R.id.tv_total_price).setTextColor(Color.parseColor("#ff14d19b"))
        }
        // The spacer shows on even positions only (0, 2, 4 …).
        if (position % 2 == 0) {
            itemView.findViewById<View>(R.id.view_space).visibility = View.VISIBLE
        } else {
            itemView.findViewById<View>(R.id.view_space).visibility = View.GONE
        }
        itemView.findViewById<TextView>(R.id.tv_time).text = bean.name
        getAvgPriceText(itemView.findViewById(R.id.tv_money_number), itemView.findViewById(R.id.tv_money_title), bean.timeType, bean.timeLength, bean.price)
        itemView.findViewById<TextView>(R.id.tv_total_price).text = "合计: " + bean.price + "元"
        // This runs on every bind of the selected row, so after a tap the callback fires once the
        // list has been refreshed.
        if (adapter.selectedPosition == position) {
            adapter.onSelected.invoke(bean)
        }
        // The position is captured at bind time. A full refresh is used so the old and new
        // selected rows are both restyled.
        itemView.findViewById<ConstraintLayout>(R.id.cl_root).setOnClickListener {
            if (adapter.selectedPosition != position) {
                adapter.selectedPosition = position
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * The label is chosen from timeType and timeLength, where timeType 1 counts in hours and 2
     * counts in months, and it is divided into the total price.
     */
    private fun getAvgPriceText(tvMoneyNumber: TextView, tvMoneyTitle: TextView, timeType: Int, timeLength: Int, totalPrice: Float) {
        when (timeType) {
            1 ->
                //按小时
                if (timeLength <= 24) {
                    tvMoneyNumber.text = "¥" + priceFormat.format(totalPrice / timeLength)
                    tvMoneyTitle.text = "元/小时"
                } else if (timeLength == 24 * 7) {
                    tvMoneyNumber.text = "¥" + totalPrice
                    tvMoneyTitle.text = "元/周"
                } else if (timeLength >= 24 * 30) {
                    tvMoneyNumber.text = "¥" + priceFormat.format(totalPrice / (timeLength / (24 * 30)))
                    tvMoneyTitle.text = "元/月"
                } else {
                    // timeLength / 24 is integer division, so 36 hours counts as 1 day and 50
                    // hours as 2 days.
                    val priceAvg: Float = totalPrice / (timeLength / 24)

                    //天
                    if (priceAvg >= 1) {
                        tvMoneyNumber.text = "¥" + priceFormat.format(priceAvg)
                        tvMoneyTitle.text = "元/天"
                    } else {
                        tvMoneyNumber.text = "¥" + priceFormat.format(totalPrice)
                        tvMoneyTitle.text = "元"
                    }
                }

            //按月
            2 -> {
                // A monthly plan divides the total by the number of months.
                tvMoneyNumber.text = "¥" + priceFormat.format(totalPrice / timeLength)
                tvMoneyTitle.text = "元/月"
            }
            else -> {
                // An unknown timeType leaves both labels empty.
                tvMoneyNumber.text = ""
                tvMoneyTitle.text = ""
            }
        }
    }
}
