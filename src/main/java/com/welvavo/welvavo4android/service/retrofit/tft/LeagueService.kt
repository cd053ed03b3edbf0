/*
 * Builds a POST call that fetches league entries for the given PUUIDs on one platform; the PUUIDs
 * travel together in a single path segment.
 */
package com.welvavo.welvavo4android.service.retrofit.tft

import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.tft.LeagueEntry
import retrofit2.Call
import retrofit2.http.POST
import retrofit2.http.Path

interface LeagueService {
    /**
     *  通过召唤师PUUID,查询段位信息
     */
    @POST("tft/league/{platForm}/{puuids}")
    fun entries(@Path("platForm") platForm: String, @Path("puuids") puuids: String): Call<BaseModel<List<LeagueEntry>>>
}
