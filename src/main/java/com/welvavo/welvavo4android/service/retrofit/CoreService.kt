/*
 * Retrofit interface for tunnel setup. It fetches the initial tunnel info as a raw body, the line
 * nodes for a game and region, and the bypass settings for a region. Parameters are sent as query
 * strings, except the init-info token, which goes in a header.
 */
package com.welvavo.welvavo4android.service.retrofit

import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.BypassSSBean
import com.welvavo.welvavo4android.model.NodeByGameRegionBean
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface CoreService {

    /**
     * The body stays a raw ResponseBody, so callers parse it themselves. Retrofit omits the
     * jwt-token header and rule_url when they are left at their null defaults.
     */
    @POST("api/tun2socks/get_init_info")
    fun getInitInfo(
        @Header("jwt-token") token:String?=null,
        @Query("user_id") user_id:String,
        @Query("game_id") game_id:String,
        @Query("server_region") server_region:String,
        @Query("rule_url") rule_url:String?=null,
        @Query("roit_sgp") roit_sgp:String,
        @Query("shadowsocks") shadowsocks:String,
        @Query("shadowsocksws") shadowsocksws:String,
        @Query("shadowsocksws_id") shadowsocksws_id:String
        ): Call<ResponseBody>


    @POST("api/node/findLineNodeByGameRegion")
    fun findLineNodeByGameRegion(@Query("token") token:String?,
                                 @Query("gameId") game_id:String,
                                 @Query("region") region:String,
                                 @Query("auto") auto:String):Call<BaseModel<List<NodeByGameRegionBean>>>

    /**
     * region is required; a null token is left out of the query.
     */
    @POST("api/node/getBypassSS")
    fun getBypassSS(@Query("token") token:String?,
                                 @Query("region") region:String):Call<BaseModel<BypassSSBean>>

}
