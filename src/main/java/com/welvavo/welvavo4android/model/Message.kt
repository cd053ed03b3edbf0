/*
 * Gson fills these fields from snake_case JSON keys such as create_time and to_user, mapped by
 * @SerializedName.
 */
package com.welvavo.welvavo4android.model

import com.google.gson.annotations.SerializedName

class Message {
    @SerializedName("create_time")
     lateinit var createTime:String
    @SerializedName("id")
     var id : Int? =null
    @SerializedName("message")
     lateinit var message:String
    @SerializedName("to_user")
    var toUser : Int? =null
    @SerializedName("url")
    var url:String? = null
}
