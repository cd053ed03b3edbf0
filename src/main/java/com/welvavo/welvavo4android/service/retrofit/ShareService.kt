/*
 * Declares two share endpoints, one returning a share URL and one returning received-share data,
 * both keyed by an optional token.
 */
package com.welvavo.welvavo4android.service.retrofit

import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.ReceivedsharedBean
import com.welvavo.welvavo4android.model.ShareUrlBean
import retrofit2.Call
import retrofit2.http.POST
import retrofit2.http.Query

interface ShareService{

    /**
     * With the default null token, Retrofit sends no token parameter at all.
     */
    @POST("admin/share/getshareurl")
    fun getshareurl(@Query("token") token: String?=null):Call<BaseModel<ShareUrlBean>>
    @POST("admin/share/receivedshared")
    fun receivedshared(@Query("token") token: String?=null):Call<BaseModel<ReceivedsharedBean>>
}
