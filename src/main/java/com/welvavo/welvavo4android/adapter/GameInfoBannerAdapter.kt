/*
 * Shows a list of screenshot URLs in a banner. Each page is a plain ImageView built in code and
 * filled by Glide from its URL string.
 */
package com.welvavo.welvavo4android.adapter

import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.youth.banner.adapter.BannerAdapter
import com.youth.banner.holder.BannerImageHolder

/*-----------------------------------------------------------|
 | @function: 游戏详情界面截图轮播适配器
|-----------------------------------------------------------*/
class GameInfoBannerAdapter(var list: List<String>) : BannerAdapter<String, BannerImageHolder>(list) {

    override fun onCreateHolder(parent: ViewGroup?, viewType: Int): BannerImageHolder {
        // The view fills the page and is center-cropped, so a screenshot of any aspect ratio
        // covers it without bars.
        val imageView = ImageView(parent!!.context)
        imageView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        return BannerImageHolder(imageView)
    }

    override fun onBindView(holder: BannerImageHolder?, data: String?, position: Int, size: Int) {
        // The holder is asserted non-null. Glide replaces any earlier load on that ImageView with
        // this page's URL.
        Glide.with(holder!!.imageView)
            .load(data)
            .into(holder.imageView)
    }

}
