/*
 * Retrofit interface for app-wide settings. A streamed GET fetches the Android recharge
 * configuration JSON, and a POST returns the mobile settings for a channel inside the BaseModel
 * envelope.
 */
package com.welvavo.welvavo4android.service.retrofit

import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.RechargeConfigBean
import com.welvavo.welvavo4android.model.Settings4Mobile
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming

interface CommonService {

    @GET("config/recharge_android.json")
    @Streaming
    fun getConfigRecharge():Call<RechargeConfigBean>

    @POST("api/common/getSettings4Mobile")
    fun getSettings4Mobile( @Query("channelId") channelId: String ):Call<BaseModel<Settings4Mobile>>
}
