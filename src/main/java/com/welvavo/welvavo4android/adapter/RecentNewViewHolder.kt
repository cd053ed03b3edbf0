/*
 * Binds one News item, which may be null, to a list row. It loads the first comma-separated banner
 * image with rounded corners, shows the title and a yyyy-MM-dd date, and opens WebViewActivity
 * with the title and url when the row is tapped.
 */
package com.welvavo.welvavo4android.adapter

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.WebViewActivity
import com.welvavo.welvavo4android.model.News
import com.welvavo.welvavo4android.util.DateUtils

class RecentNewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
    private val iv_icon:ImageView = itemView.findViewById(R.id.iv_icon)
    private val tv_content:TextView = itemView.findViewById(R.id.tv_content)
    private val tv_data:TextView = itemView.findViewById(R.id.tv_data)
    private val view:View = itemView.findViewById(R.id.view)
    fun bind(data: News?,position:Int){
        // Only the row at position 0 shows this view. Both branches are set because a recycled row
        // keeps the visibility from its previous bind.
        if(position > 0){
            view.visibility = View.GONE
        }else{
            view.visibility = View.VISIBLE
        }

        if(data != null){
            // For example, "a.jpg,b.jpg" splits into two entries, and only a.jpg is loaded.
            val images = data.banner_imgurl?.split(",")
            if(images != null && images.isNotEmpty()){
                Glide.with(itemView.context)
                    .load(images[0])
                    .apply(RequestOptions.bitmapTransform(RoundedCorners(12)))
                    .into(iv_icon)
            }

        }
        tv_content.text = data?.title
        // The date is parsed and formatted with the same pattern, so tv_data shows only the day
        // part.
        val date = DateUtils.getDate(data?.createtime,"yyyy-MM-dd")
        val str = DateUtils.dateToStr(date,"yyyy-MM-dd")
        tv_data.text = str
        // The listener captures this bind's data, and rebinding replaces it.
        itemView.setOnClickListener {
            val context = itemView.context
            val intent = Intent(itemView.context, WebViewActivity::class.java)
            intent.putExtra("title",data?.title)
            intent.putExtra("url", data?.url)
            context.startActivity(intent)
        }
    }
}
