/*
 * Declares the order-creation call, whose reply data is a Gson string map of payment fields.
 */
package com.welvavo.welvavo4android.service.retrofit

import com.google.gson.internal.LinkedTreeMap
import com.welvavo.welvavo4android.model.BaseModel
import retrofit2.Call
import retrofit2.http.POST
import retrofit2.http.Query

/**
 *description：订单
 */
interface OrderService {

    /**
     * A null couponReceiveId is left out of the query, so ordering without a coupon needs no extra
     * argument; the payType and tradeType values are passed through unchanged.
     */
    @POST("api/orders/createOrder")
    fun createOrder(@Query("goodsId") goodsId:String,@Query("token") token:String,@Query("payType") payType:Int,
                    @Query("channelId") channelId:String
                    , @Query("couponReceiveId")  couponReceiveId:String?= null
                    , @Query("appId")  appId:String ="YOUR_WECHAT_APP_ID"
                    , @Query("tradeType")  tradeType:String= "APP"
                    ): Call<BaseModel<LinkedTreeMap<String,String>>>
}
