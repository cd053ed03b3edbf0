/*
 * Retrofit interface that redeems a card number, sending the card, token, channel and os as query
 * parameters; os defaults to android.
 */
package com.welvavo.welvavo4android.service.retrofit

import com.welvavo.welvavo4android.model.BaseModel
import retrofit2.Call
import retrofit2.http.POST
import retrofit2.http.Query

interface  CardService {
    @POST("api/card/useCard")
    fun useCard(@Query("cardNo") cardNo:String, @Query("token") token: String, @Query("channelId") channelId: String, @Query("os") os: String="android"): Call<BaseModel<Any>>
}
