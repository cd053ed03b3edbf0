/*
 * Shows a list of coupons in a RecyclerView, one inflated row per entry, and opens
 * CouponLeafGoodsActivity with a coupon when its use button is tapped. The adapter only creates
 * holders and passes each position's Coupon to CouponViewHolder.bind. bind fills the row's amount,
 * type label, remarks, end date, days-left notice and optional tag image.
 */
package com.welvavo.welvavo4android.activity

import android.content.Context
import android.content.Intent
import android.text.format.DateFormat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.model.Coupon

import java.text.SimpleDateFormat
import java.util.Calendar

class CouponAdapter(val data: List<Coupon>, val context: Context) : RecyclerView.Adapter<CouponAdapter.CouponViewHolder>() {

    val TAG = this.javaClass.simpleName

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CouponViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_coupon_list_item, null)
        return CouponViewHolder(context, view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: CouponViewHolder, position: Int) {
        holder.bind(data[position], position)
    }

    class CouponViewHolder(val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(data: Coupon, position: Int) {
            // couponEndPeriod must match yyyy-MM-dd HH:mm:ss in the device's default time zone,
            // and a string that does not parse throws out of bind.
            val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(data.couponEndPeriod)

            val moneyView = itemView.findViewById<TextView>(R.id.tv_money_amount)
            // toInt drops the fraction, so an amount of 12.9 shows as ¥12.
            moneyView.text = "¥${data.couponMoney.toInt()}"

            val typeView = itemView.findViewById<TextView>(R.id.tv_type)
            // Only settingType 2 has a label, and any other value leaves the view blank.
            typeView.text = when(data.settingType) {
                2 -> "现金抵扣券"
                else -> ""
            }
            val remarksView = itemView.findViewById<TextView>(R.id.tv_remarks)
            remarksView.text = data.couponRemarks
            val endPeriodView = itemView.findViewById<TextView>(R.id.tv_end_period)
            endPeriodView.text = "有效期至 ${DateFormat.format("yyyy/MM/dd", date)}"
            val endTime = date.time
            // Whole days left, truncated toward zero: 36 hours ahead gives 1, while 12 hours ahead
            // or 12 hours past both give 0.
            val endPeriodDays = (endTime - Calendar.getInstance().time.time) / (86400 * 1000)
            Log.i("CouponViewHolder", "endPeriodDays:$endPeriodDays")
            val endPeriodDayView = itemView.findViewById<TextView>(R.id.tv_end_period_days)
            // Counts of 1 and 2 show their number and 0 shows the one-day text. A count of 3 or
            // more, or any negative count, shows nothing.
            endPeriodDayView.text = when(endPeriodDays) {
                in 1..2 -> "仅剩${endPeriodDays}天"
                0L ->  "仅剩1天"
                else -> ""
            }

            val couponTagUrl = data.couponTagUrl
            // The tag image is requested only for a non-empty URL, with a fixed query string
            // appended.
            if (couponTagUrl != null && couponTagUrl.isNotEmpty()) {
                Glide
                        .with(context)
                        .load(data.couponTagUrl + "?x-oss-process=style/w100h100")
                        .into(itemView.findViewById<ImageView>(R.id.iv_tag))
            }
            itemView.findViewById<TextView>(R.id.tv_use).setOnClickListener {
                context.startActivity(Intent(context, CouponLeafGoodsActivity::class.java).
                        putExtra(CouponLeafGoodsActivity.INTENT_EXTRA_COUPON, data))
            }
        }

    }

}
