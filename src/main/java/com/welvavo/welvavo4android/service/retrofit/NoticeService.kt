/*
 * Declares the GET that lists notices, filtered by game ids, channel, os and type, with every
 * filter optional.
 */
package com.welvavo.welvavo4android.service.retrofit

import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.Notice
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * description: 公告
 */
interface NoticeService {

    /**
     * Retrofit omits null query values, so a null gameId drops the parameter, while a list sends
     * gameId repeatedly, once for each element.
     */
    @Streaming
    @GET("api/notice/list")
    fun list(@Query("gameId") gameId: List<String>?= null, @Query("channelId") channelId:String?=""
             , @Query("os") os:String?="android", @Query("type") type:Int?= 1): Call<BaseModel<List<Notice>>>
}
