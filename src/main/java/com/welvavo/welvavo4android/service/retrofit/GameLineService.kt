/*
 * Retrofit interface that fetches the nodes for a line id. Each node arrives as an untyped Gson
 * LinkedTreeMap, so callers read its fields by key.
 */
package com.welvavo.welvavo4android.service.retrofit

import com.google.gson.internal.LinkedTreeMap
import com.welvavo.welvavo4android.model.BaseModel
import retrofit2.Call
import retrofit2.http.POST
import retrofit2.http.Query

interface GameLineService {

    @POST("api/node/findLineNode")
    fun findLineNode(@Query("lineId") lineId:Int,
                   @Query("token") token:String):Call<BaseModel<List<LinkedTreeMap<String,Any>>>>
}
