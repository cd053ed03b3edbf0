/*
 * Serializable product record that Gson fills through the JSON keys named in each annotation; id
 * starts at 0 and the numeric fields timeType, timeLength, price and price4display start at -1 or
 * -0.00f.
 */
package com.welvavo.welvavo4android.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Goods : Serializable {
    @SerializedName("id")
    var id:Int = 0

    /**
     * Because these fields are lateinit, reading them before they are set throws
     * UninitializedPropertyAccessException.
     */
    @SerializedName("name")
    lateinit var name: String

    @SerializedName("os")
    lateinit var os:String

    @SerializedName("timeType")
    var timeType:Int = -1

    @SerializedName("timeLength")
    var timeLength:Int = -1

    @SerializedName("price")
    var price:Float = -0.00f

    @SerializedName("price4display")
    var price4display:Float= -0.00f

    @SerializedName("detail")
    var detail:String? = ""

    @SerializedName("url")
    var url:String? = ""

    @SerializedName("tag")
    var tag:String? = ""

    @SerializedName("goodsSn")
    lateinit var goodsSn:String
}
