/*
 * Fills one recharge row from a RechargeBean with a cover logo, the display name and two click
 * actions. Depending on externalLink, the pay button sends the bean's url either to
 * IntentUtils.goToBrowser or to WebViewActivity. The cover opens GameInfoActivity for the bean's
 * gameId.
 */
package com.welvavo.welvavo4android.adapter

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.GameInfoActivity
import com.welvavo.welvavo4android.activity.WebViewActivity
import com.welvavo.welvavo4android.model.RechargeBean
import com.welvavo.welvavo4android.util.IntentUtils

/*-----------------------------------------------------------|
 | @function: 游戏充值列表项ViewHolder
|-----------------------------------------------------------*/
class GameChargeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(bean: RechargeBean) {

        // A fixed query suffix is appended to the logo URL before loading, with Glide options
        // shared from HomeAdapter.
        Glide.with(itemView.context)
            .load(bean.logo + "?x-oss-process=style/w100h100")
            .apply(HomeAdapter.HomeViewHolder.glideOption)
            .into(itemView.findViewById<ImageView>(R.id.iv_cover))

        itemView.findViewById<TextView>(R.id.tv_title).text = bean.displayName

        itemView.findViewById<TextView>(R.id.tv_go_to_pay).setOnClickListener {

            val url = bean.url
            if (url != null) {

                // Only the string "1" selects the external path; any other value, null included,
                // opens the in-app WebViewActivity. The external path does nothing when the
                // context is not an AppCompatActivity.
                if (bean.externalLink == "1") {
                    val context = itemView.context
                    if (context is AppCompatActivity) {
                        IntentUtils.goToBrowser(context, url)
                    }
                } else {
                    itemView.context .startActivity(
                        Intent(itemView.context, WebViewActivity::class.java).apply {
                            // The page title is the display name followed by a fixed suffix.
                            putExtra("title", "${bean.displayName}游戏充值")
                            putExtra("url", bean.url)
                        })
                }

            } else {
                // A null url shows a short toast instead of navigating. An empty url still passes
                // this check.
                Toast.makeText(itemView.context, "获取的url地址为空", Toast.LENGTH_SHORT).show()
            }

        }

        itemView.findViewById<ImageView>(R.id.iv_cover).setOnClickListener {
            it.context.startActivity(Intent(it.context, GameInfoActivity::class.java).apply {
                putExtra("game_id", bean.gameId.toString())
            })
        }

    }

}
