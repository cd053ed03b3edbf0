/*
 * Retrofit interface for game content: the home library JSON, news, A/B test lookup,
 * subscriptions, the game list and game detail. The GET calls are streamed. The POST calls still
 * send all their parameters as query strings.
 */
package com.welvavo.welvavo4android.service.retrofit

import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.FindabTestList
import com.welvavo.welvavo4android.model.GameLibraryModel
import com.welvavo.welvavo4android.model.GamedetailBean
import com.welvavo.welvavo4android.model.News
import com.welvavo.welvavo4android.model.NewsBean
import com.welvavo.welvavo4android.model.Subscribe
import com.welvavo.welvavo4android.model.SubscribeList
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming

interface GameLibraryService {

    @GET("cms/json/app.home.json")
    @Streaming
    fun getGameLibrary():Call<GameLibraryModel>

    /**
     * Here os is an integer defaulting to 3, and each page holds 10 items unless _limit is set.
     */
    @GET("admin/gamenews/getallnewslist")
    @Streaming
    fun getallnewslist(@Query("os")os:Int=3,@Query("_page")page:Int,@Query("_limit")_limit:Int=10):Call<BaseModel<NewsBean>>

    /**
     * Both overloads hit the same endpoint. This one takes game_id as an Int defaulting to 0, and
     * the next takes it as a String with no default. os defaults to the string 3 in both.
     */
    @GET("admin/gamenews/getnewslist")
    @Streaming
    fun getNewslist(@Query("game_id")game_id:Int=0,@Query("os")os:String="3"):Call<BaseModel<List<News>>>

    @GET("admin/gamenews/getnewslist")
    @Streaming
    fun getNewslist(@Query("game_id")game_id:String,@Query("os")os:String="3"):Call<BaseModel<List<News>>>


    @GET("admin/abtestlog/findabtest")
    @Streaming
    fun findabtest(@Query("token")token:String?,@Query("typename")typename:String, @Query("os")os:String="android"):Call<BaseModel<FindabTestList>>

    /**
     * The subscription calls take the same token and game_id pair, and Retrofit drops a null token
     * from the query.
     */
    @POST("admin/subscribegame/getlist")
    fun getSubscribe(@Query("token")token:String?,@Query("game_id")game_id:String):Call<BaseModel<SubscribeList>>

    @POST("admin/subscribegame/subscribe")
    fun subscribe(@Query("token")token:String?,@Query("game_id")game_id:String):Call<BaseModel<Subscribe>>

    @POST("admin/subscribegame/unsubscribe")
    fun unSubscribe(@Query("token")token:String?,@Query("game_id")game_id:String):Call<BaseModel<Subscribe>>

    /**
     * _search names os and android_disable, which this call also sends. getList adds disable. Both
     * request page 1 with a limit of 2000.
     */
    @POST("admin/game/list")
    fun getWhiteList( @Query("os")os:String="mobile",
                      @Query("_search")_search:String="os,android_disable",
                      @Query("android_disable")android_disable:Int=0,
                      @Query("_page")_page:String="1",
                      @Query("_limit")_limit:String="2000"
    ):Call<BaseModel<GamedetailBean>>

    @POST("admin/game/list")
    fun getList( @Query("disable")disable:String="0",
                 @Query("os")os:String="mobile",
                 @Query("_search")_search:String="os,android_disable,disable",
                 @Query("android_disable")android_disable:Int=0,
                 @Query("_page")_page:String="1",
                 @Query("_limit")_limit:String="2000"
    ):Call<BaseModel<GamedetailBean>>

    @POST("admin/game/getgamedetail")
    fun getGameDetail(@Query("token")token:String?,@Query("game_id")game_id:String):Call<BaseModel<GamedetailBean>>
}
