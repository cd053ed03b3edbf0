/*
 * Gson fills these fields by their @SerializedName keys; gameId defaults to zero, and img and url
 * default to null.
 */
package com.welvavo.welvavo4android.model

import com.google.gson.annotations.SerializedName

class Notice {
    @SerializedName("createTime")
    lateinit var createTime:String
    @SerializedName("gameId")
    var gameId:Int = 0
    @SerializedName("img")
    var img:String? = null
    @SerializedName("title")
    lateinit var title:String
    @SerializedName("url")
    var url:String? = null
}
