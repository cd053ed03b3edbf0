/*
 * Retrofit interface that lists game categories inside the BaseModel envelope, with os defaulting
 * to android.
 */
package com.welvavo.welvavo4android.service.retrofit

import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.GameCategory
import retrofit2.Call
import retrofit2.http.POST
import retrofit2.http.Query

interface GameCategoryService {
    @POST("api/gameCategory/list")
    fun list(@Query("os") os: String = "android"): Call<BaseModel<List<GameCategory>>>
}
