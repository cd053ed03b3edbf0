/*
 * Lists Goods items in a RecyclerView by passing each item to GoodsViewHolder.bind. Bind fills in
 * the name, prices, discount detail and coupon badge, and picks background images from the goods'
 * time length. Coupons are kept on the adapter in couponList and matched to each item at bind
 * time, so the list must be set before rows are bound for coupons to appear. Tapping a row opens
 * PaymentActivity. If the goods has a url, tapping the discount text opens WebViewActivity
 * instead.
 */
package com.welvavo.welvavo4android.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.PaymentActivity
import com.welvavo.welvavo4android.activity.WebViewActivity
import com.welvavo.welvavo4android.model.Coupon
import com.welvavo.welvavo4android.model.Goods

import java.text.DecimalFormat

class GoodsAdapter() : RecyclerView.Adapter<GoodsAdapter.GoodsViewHolder>() {
    private val TAG = this.javaClass.simpleName
    private lateinit var listData: List<Goods>
    private lateinit var activity: Activity
    /**
     * Every holder reads this through bindingAdapter during bind. When it is null or has no match
     * for an item, that row's coupon badge is hidden and no coupon is sent to payment.
     */
    var couponList: List<Coupon>? = null

    constructor(listData: List<Goods>, activity: Activity) : this() {
        this.activity = activity
        this.listData = listData
    }

    /**
     * 创建ViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GoodsViewHolder =
        GoodsViewHolder(
            activity,
            LayoutInflater.from(parent.context).inflate(R.layout.layout_goods_list_item, null)
        )

    /**
     * 设置Item数量, 即循环次数
     */
    override fun getItemCount(): Int = listData.size


    /**
     * 重复执行填充方法
     */
    override fun onBindViewHolder(holder: GoodsViewHolder, position: Int) {
        holder.bind(listData[position], position, itemCount)
    }

    class GoodsViewHolder(private val activity: Activity, itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        private val TAG = this.javaClass.simpleName
        private lateinit var data: Goods
        private var coupon: Coupon? = null

        @SuppressLint("SetTextI18n")
        fun bind(data: Goods, position: Int, itemCount: Int) {
            this.data = data
            // Keeps the coupons whose leafClassId equals the goods id as a string, and the highest
            // couponMoney wins. For example, with coupons of 5 and 10 that match, the 10 coupon is
            // chosen. maxByOrNull gives null when nothing matches.
            coupon = (bindingAdapter as GoodsAdapter).couponList
                ?.filter { it.leafClassId == data.id.toString() }
                ?.maxByOrNull { it.couponMoney }

            itemView.setOnClickListener(this)
            itemView.findViewById<TextView>(R.id.tv_discount_info).text = data.detail
            //先设置为空，避免重复绑定
            itemView.findViewById<TextView>(R.id.tv_discount_info).setOnClickListener(null)
            // A non-empty url shows both discount labels, and tapping the first one opens a web
            // page titled with the detail text. Otherwise both labels are GONE.
            if (null != data.url && data.url!!.isNotEmpty()) {
                itemView.findViewById<TextView>(R.id.tv_discount_info).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tv_discount_info).setOnClickListener {
                    itemView.context.startActivity(
                        Intent(
                            itemView.context,
                            WebViewActivity::class.java
                        ).apply {
                            putExtra("title", data.detail)
                            putExtra("url", data.url)
                        })
                }
                itemView.findViewById<TextView>(R.id.tv_discount_info2).visibility = View.VISIBLE
            } else {
                itemView.findViewById<TextView>(R.id.tv_discount_info).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.tv_discount_info2).visibility = View.GONE
            }

            itemView.findViewById<TextView>(R.id.tv_name).text = data.name
            itemView.findViewById<TextView>(R.id.tv_total_price).text = "合计: ${data.price}元"
            itemView.findViewById<TextView>(R.id.tv_avg_price).text =
                getAvgPriceText(data.timeType, data.timeLength, data.price)


            //过滤合计价和月均价重复
            itemView.findViewById<TextView>(R.id.tv_total_price).visibility =
                if (itemView.findViewById<TextView>(R.id.tv_avg_price).text.contains("/")) {
                    // Only per-unit text (text containing "/") keeps the total line visible. The
                    // plain-total and empty results of getAvgPriceText hide it as INVISIBLE, which
                    // keeps its space.
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }

            //当前时长应显示的标签位置
            val index = tagImg.indexOfLast { data.timeLength > it.first }
            //所有标签都不满足, 则默认显示第一个标签
            val tag: Pair<Int, Array<Int>> = if (index == -1) tagImg.first() else tagImg[index]
            // timeLength is compared without regard to timeType. For example, 168 passes the 24
            // and 72 thresholds but not 720, so the index is 1 and the item4 set is used. A value
            // of 24 or less falls back to the first set.
            itemView.findViewById<RelativeLayout>(R.id.ll_goods).setBackgroundResource(tag.second[0])
            itemView.findViewById<TextView>(R.id.tv_discount_info).setBackgroundResource(tag.second[1])
            itemView.findViewById<TextView>(R.id.tv_discount_info2).setBackgroundResource(tag.second[2])

            itemView.findViewById<TextView>(R.id.tv_coupon_info).visibility =
                if (coupon != null) View.VISIBLE else View.GONE
        }


        /**
         * Bind assigns data before it attaches this listener, so a tap carries the last bound
         * goods. The coupon extra is added only when a coupon matched.
         */
        override fun onClick(v: View?) {
            v?.context?.let {
                it.startActivity(Intent(
                    v.context
                    , PaymentActivity::class.java
                ).apply {
                    putExtra(PaymentActivity.INTENT_EXTRA_GOODS, data)
                    coupon?.let { putExtra(PaymentActivity.INTENT_EXTRA_COUPON, it) }
                })
            }
        }

        companion object {
            /**
             * Thresholds in ascending order, each with a row background and two label backgrounds,
             * in that order. The indexOfLast lookup in bind depends on this ordering.
             */
            private val tagImg: Array<Pair<Int, Array<Int>>> = arrayOf(
                24 to arrayOf(
                    R.mipmap.bg_goods_item1
                    , R.mipmap.bg_goods_item1_tag1
                    , R.mipmap.bg_goods_item1_tag2
                ), 72 to arrayOf(
                    R.mipmap.bg_goods_item4
                    , R.mipmap.bg_goods_item4_tag1
                    , R.mipmap.bg_goods_item4_tag2
                ), 720 to arrayOf(
                    R.mipmap.bg_goods_item3
                    , R.mipmap.bg_goods_item3_tag1
                    , R.mipmap.bg_goods_item3_tag2
                ), 2160 to arrayOf(
                    R.mipmap.bg_goods_item2
                    , R.mipmap.bg_goods_item2_tag1
                    , R.mipmap.bg_goods_item2_tag2
                )
            )

            /**
             * Allows at most two decimals and drops trailing zeros: 2.5 stays 2.5, 3.0 becomes 3,
             * and 3.333 becomes 3.33.
             */
            private val priceFormat = DecimalFormat("0.##")


            //设置提示语: 几小时/天/周/月/年卡折合月均价多少
            fun getAvgPriceText(timeType: Int, timeLength: Int, totalPrice: Float): String {
                // Type 1 counts hours and type 2 counts months; any other type gives an empty
                // string. Dividing the Float price by an Int is float division, so a zero length
                // gives Infinity or NaN rather than an exception. From 720 hours on, the price is
                // split over whole 720-hour months, so 2160 hours at 90.0 gives ¥30元/月.
                return when (timeType) {
                    1 -> {//按小时
                        // For example, 12 hours at 6.0 gives ¥0.5元/小时. Exactly 168 hours prints
                        // the raw Float, such as ¥30.0元/周.
                        if (timeLength <= 24) {//24小时以内
                            "¥${priceFormat.format(totalPrice / timeLength)}元/小时"
                        } else if (timeLength == 168) {//周卡
                            "¥${totalPrice}元/周"
                        } else if (timeLength < 720) {
                            // timeLength / 24 is integer division, so 30 hours counts as one day.
                            // 72 hours at 15.0 gives ¥5元/天. Below 1 per day only the total is
                            // shown, with no "/", which hides the total line in bind.
                            val perDay = totalPrice / (timeLength / 24)
                            if (perDay >= 1.0f) {
                                "¥${priceFormat.format(perDay)}元/天"
                            } else {
                                "¥${priceFormat.format(totalPrice)}元"
                            }
                        } else {
                            "¥${priceFormat.format(totalPrice / (timeLength / 720))}元/月"
                        }
                    }
                    // For example, 3 months at 45.0 gives ¥15元/月.
                    2 -> {//按月
                        "¥${priceFormat.format(totalPrice / timeLength)}元/月"
                    }
                    else -> ""
                }
            }
        }
    }

}
