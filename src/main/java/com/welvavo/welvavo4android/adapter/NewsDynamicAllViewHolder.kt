/*
 * Binds a News item to a row that shows its title, creation date and first banner image, and opens
 * it in WebViewActivity when the row is tapped.
 */
package com.welvavo.welvavo4android.adapter

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.WebViewActivity
import com.welvavo.welvavo4android.model.News
import com.welvavo.welvavo4android.util.DateUtils

class NewsDynamicAllViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

    fun bind(data: News?) {
        itemView.findViewById<TextView>(R.id.tv_content).text = data?.title
        // createtime is read with a yyyy-MM-dd pattern and written back out with the same pattern
        // through DateUtils.
        itemView.findViewById<TextView>(R.id.tv_data).text = DateUtils.dateToStr(DateUtils.getDate(data?.createtime, "yyyy-MM-dd"), "yyyy-MM-dd")
        // banner_imgurl holds comma-separated URLs, and only the first one is loaded, with corners
        // rounded by a 24-pixel radius.
        val urls = data?.banner_imgurl?.split(",")
        // With no title data or no banner value, no image load is started for this bind.
        if (!urls.isNullOrEmpty()) {
            Glide.with(itemView.context).load(urls[0]).apply(RequestOptions.bitmapTransform(RoundedCorners(24))).into(itemView.findViewById(R.id.iv_icon))
        }
        // The title and url are passed as extras to WebViewActivity under the keys "title" and
        // "url".
        itemView.setOnClickListener {
            val context: Context = itemView.context
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("title", data?.title)
            intent.putExtra("url", data?.url)
            context.startActivity(intent)
        }
    }
}
