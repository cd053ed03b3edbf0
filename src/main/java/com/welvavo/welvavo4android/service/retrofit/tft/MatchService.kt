/*
 * Declares two POST calls for one platform: a paged list of match details for a PUUID, and a
 * single match detail looked up by its id.
 */
package com.welvavo.welvavo4android.service.retrofit.tft

import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.tft.MatchDetail
import retrofit2.Call
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface MatchService {
    /**
     * Page and size are sent as query parameters; Kotlin callers that omit size get 10 matches per
     * page.
     */
    @POST("tft/match/matches/{platForm}/{puuid}")
    fun list(
        @Path("platForm") platForm: String,
        @Path("puuid") puuid: String,
        @Query("page") page: Int,
        @Query("size") size: Int = 10
    ): Call<BaseModel<List<MatchDetail>>>

    @POST("tft/match/matchDetail/{platForm}/{matchId}")
    fun detail(@Path("platForm") platForm: String, @Path("matchId") matchId: String): Call<BaseModel<MatchDetail>>

}
