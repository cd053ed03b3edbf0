/*
 * Declares two POST lookups that return one summoner wrapped in BaseModel, found either by name or
 * by PUUID on a given platform.
 */
package com.welvavo.welvavo4android.service.retrofit.tft

import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.tft.Summoner
import retrofit2.Call
import retrofit2.http.POST
import retrofit2.http.Path

interface SummonerService {

    /**
     * The name goes into a path segment, so Retrofit URL-encodes it and spaces or non-ASCII
     * characters are escaped.
     */
    @POST("tft/summoner/findByName/{platForm}/{name}")
    fun findByName(@Path("platForm") platForm: String, @Path("name") name: String): Call<BaseModel<Summoner>>

    /**
     *  通过加密的召唤师PUUID,查询召唤师
     */
    @POST("tft/summoner/findByPuuid/{platForm}/{puuid}")
    fun findByPuuid(@Path("platForm") platForm: String, @Path("puuid") puuid: String): Call<BaseModel<Summoner>>
}
