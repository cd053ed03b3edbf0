/*
 * Declares reporting endpoints: fetching a latency list, posting a latency report as a JSON body,
 * and posting game, play and user events as query parameters. The event calls fill user_id from
 * the logged-in user when the caller omits it.
 */
package com.welvavo.welvavo4android.service.retrofit

import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.LatenBean
import com.welvavo.welvavo4android.model.LogUploadBean
import com.welvavo.welvavo4android.model.User
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * description: log上传
 */
interface LogUploadService {


    @GET("api/tun2socks/get_laten_list")
    fun getLatenList(): Call<BaseModel<List<LatenBean>>>

    /**
     * These headers apply only to latency, whose RequestBody must already hold the JSON the server
     * expects.
     */
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json"
    )
    @POST("api/report/latency")
    fun latency(@Body body: RequestBody): Call<LogUploadBean>

    /**
     * Kotlin evaluates the user_id default at each call, so it reflects whoever is logged in at
     * that moment, and becomes 0 when loginUser or its id is null.
     */
    @POST("api/report/game")
    fun game(
        @Query("code") code: Int,
        @Query("game_id") game_id: Int,
        @Query("user_id") user_id: Int = User.loginUser?.id ?: 0,
        @Query("error_msg") error_msg: String = ""
    ): Call<LogUploadBean>

    /**
     * The user_id parameter type is Int? here, unlike in game and user, but the default still
     * supplies 0 when no user is logged in.
     */
    @POST("api/report/play")
    fun play(
        @Query("code") code: Int,
        @Query("game_id") game_id: Int,
        @Query("user_id") user_id: Int? = User.loginUser?.id ?: 0,
        @Query("error_msg") error_msg: String = ""
    ): Call<LogUploadBean>

    @POST("api/report/user")
    fun user(
        @Query("code") code: Int,
        @Query("user_id") user_id: Int = User.loginUser?.id ?: 0,
        @Query("error_msg") error_msg: String = ""
    ): Call<LogUploadBean>
}
