/*
 * Retrofit interface that lists online games, either by category or by package names, with os
 * defaulting to android. Retrofit sends the packages list as one repeated packages query parameter
 * per element.
 */
package com.welvavo.welvavo4android.service.retrofit

import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.OnlineGame
import retrofit2.Call
import retrofit2.http.POST
import retrofit2.http.Query

interface GameListService {
    @POST("api/game/list")
    fun gameList(@Query("os")os:String="android",
                 @Query("category")category:String):Call<BaseModel<List<OnlineGame>>>


    @POST("api/game/listByPackages")
    fun gameListByPackages(@Query("os")os:String="android",
                           @Query("packages")packages:List<String>
    ):Call<BaseModel<List<OnlineGame>>>

}
