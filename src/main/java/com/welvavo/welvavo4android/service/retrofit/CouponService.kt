/*
 * Retrofit interface for coupons. listByGoods takes a user, a goods item and a token, while list
 * needs only the token; both default os to android.
 */
package com.welvavo.welvavo4android.service.retrofit

import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.Coupon
import retrofit2.Call
import retrofit2.http.POST
import retrofit2.http.Query

interface CouponService {
    @POST("api/coupon/listByGoods")
    fun listByGoods(@Query("userId") userId:String, @Query("goodsId") goodsId:String, @Query("token")token:String,@Query("os") os: String = "android" ): Call<BaseModel<List<Coupon>>>

    @POST("api/coupon/list")
    fun list(@Query("token")token:String, @Query("os") os: String = "android"): Call<BaseModel<List<Coupon>>>
}
