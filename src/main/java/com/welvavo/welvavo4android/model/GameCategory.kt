/*
 * Category with an id defaulting to 0 and a lateinit name.
 */
package com.welvavo.welvavo4android.model

import com.google.gson.annotations.SerializedName

/**
 * 描述：游戏分类对象
 */
class GameCategory{
    @SerializedName("id")
    var id = 0
    @SerializedName("name")
    lateinit var name: String

}
