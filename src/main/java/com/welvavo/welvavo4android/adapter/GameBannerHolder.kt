/*
 * Fills one banner page from a Circular item with a Glide-loaded image, title and description
 * text, and a click action. A click opens a web page when game_id is 0 and a game detail screen
 * for any other id.
 */
package com.welvavo.welvavo4android.adapter

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.welvavo.welvavo4android.activity.GameInfoActivity
import com.welvavo.welvavo4android.activity.WebViewActivity
import com.welvavo.welvavo4android.model.Circular
import com.welvavo.welvavo4android.R

/*-----------------------------------------------------------|
 | @function: 游戏轮播图viewholder
|-----------------------------------------------------------*/
class GameBannerHolder(view: View) : RecyclerView.ViewHolder(view) {

    var imageView: ImageView = view.findViewById(R.id.image)
    var title: TextView = view.findViewById(com.welvavo.welvavo4android.R.id.tv_title)
    var content: TextView = view.findViewById(com.welvavo.welvavo4android.R.id.tv_content)

    fun bind(data: Circular?) {

        // DiskCacheStrategy.ALL keeps both the original and the decoded image on disk, so
        // revisited pages can load from the cache.
        Glide.with(imageView).load(data?.img)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(imageView)

        title.text = data?.title

        content.text = data?.desc

        itemView.setOnClickListener {

                // A game_id of 0 marks a link item. WebViewActivity opens with the item's title
                // and url, and nothing happens when the url is null or empty.
                if (data?.game_id == 0) {
                    if (!data?.url.isNullOrEmpty()) {
                        it.context.startActivity(Intent(it.context, WebViewActivity::class.java).apply {
                            putExtra("title", data?.title)
                            putExtra("url", data?.url)
                        })
                    }
                }else {
                    // The id is sent as a String extra, so a game_id of 42 becomes "42".
                    it.context.startActivity(Intent(it.context, GameInfoActivity::class.java).apply {
                        putExtra("game_id", data?.game_id.toString())
                    })
                }

            }

    }

}
