/*
 * News item record; orderIndex and url have no defaults, so any direct construction must supply
 * both.
 */
package com.welvavo.welvavo4android.model

data class News(
    var id:Int = 0,
     var title:String? = null,
    var banner_imgurl:String? = null,
    var content:String? = null,
    var os:String?=null,
    var createtime:String?=null,
    var game_id:Int = 0,
    var orderIndex:Int,
    val url:String

)
