/*
 * Category entry with a title, an image and a game_id defaulting to 0.
 */
package com.welvavo.welvavo4android.model

data class CategoriesChild(var title: String?,
                           var img: String?,//图片
                           var game_id: Int=0//游戏id
)
