/*
 * Declares the Retrofit calls that fetch goods lists, either for a channel or for a coupon, each
 * sending a token and an os flag that defaults to "android".
 */
package com.welvavo.welvavo4android.service.retrofit

import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.Goods
import retrofit2.Call
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * description: 商品
 */
interface GoodsService {

    /**
     * The result arrives wrapped in BaseModel, so it can be handled by HaokuaiCallBack with DATA
     * set to List<Goods>.
     */
    @POST("api/goods/list")
    fun list(@Query("channelId") channelId:String,@Query("token") token:String,@Query("os") os:String= "android"): Call<BaseModel< List<Goods>>>

    @POST("api/goods/listByCoupon")
    fun listByCoupon( @Query("couponId") couponId:Int,@Query("token") token:String, @Query("os") os:String= "android"): Call<BaseModel<List<Goods>>>
}
