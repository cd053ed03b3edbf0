/*
 * Retrofit interface that fetches the activities banner configuration JSON as a BannerModel, with
 * the body streamed.
 */
package com.welvavo.welvavo4android.service.retrofit

import com.welvavo.welvavo4android.model.BannerModel
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming

interface BannerService {

    @GET("activities/config.json")
    @Streaming
    fun getBanner():Call<BannerModel>
}
