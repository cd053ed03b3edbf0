/*
 * Declares the user endpoints for loading profile information and binding an invite code, both
 * authorised by a token and returning an untyped BaseModel<Any>.
 */
package com.welvavo.welvavo4android.service.retrofit

import com.welvavo.welvavo4android.model.BaseModel
import retrofit2.Call
import retrofit2.http.POST
import retrofit2.http.Query

interface UserService {

    /**
     * Because data is typed as Any, Gson hands back a generic map or list, which the caller has to
     * read field by field.
     */
    @POST("api/user/getUserInfo")
    fun getUserInfo(@Query("token")token:String):Call<BaseModel<Any>>
    /**
     * 绑定用户邀请码
     */
    @POST("api/user/bindUserAffFrom4Mobile")
    fun bindUserAffFrom4Mobile(@Query("token")token:String,@Query("affCodeMobile") affCodeMobile: String,
                               @Query("channelId") channelId: String
    ):Call<BaseModel<Any>>
}
