/*
 * Declares three GET downloads whose bodies are streamed rather than buffered, so each caller must
 * read and close its ResponseBody. The paths resolve against the Retrofit base URL.
 */
package com.welvavo.welvavo4android.service.retrofit.tft

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming

interface ResourceService {
    @GET("tft/set3update.zip")
    @Streaming
    fun downloadSet(): Call<ResponseBody>

    @GET("tft/set-custom.zip")
    @Streaming
    fun downloadCustomSet(): Call<ResponseBody>

    @GET("pbe/plugins/rcp-be-lol-game-data/global/default/v1/companions.json")
    @Streaming
    fun downloadCompanionsConfig():Call<ResponseBody>
}
