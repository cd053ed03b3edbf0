/*
 * Supplies the banner library's BannerAdapter with Circular items. It inflates item_game_banner
 * for each page and passes the item to GameBannerHolder.bind to fill it.
 */
package com.welvavo.welvavo4android.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.model.Circular
import com.youth.banner.adapter.BannerAdapter

/*-----------------------------------------------------------|
 | @function: 游戏轮播图适配器
|-----------------------------------------------------------*/
class GameBannerAdapter(var data: MutableList<Circular>?) : BannerAdapter<Circular, GameBannerHolder>(data) {

    override fun onCreateHolder(parent: ViewGroup?, viewType: Int): GameBannerHolder {
        // The parent is asserted non-null and given with attachToRoot false. The page's layout
        // attributes are resolved against the parent, and attaching is left to the banner.
        return GameBannerHolder(
            LayoutInflater.from(parent!!.context)
                .inflate(R.layout.item_game_banner, parent, false)
        )
    }

    override fun onBindView(
        holder: GameBannerHolder?,
        data: Circular?,
        position: Int,
        size: Int
    ) {
        holder?.bind(data)
    }

}
