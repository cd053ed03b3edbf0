/*
 * Declares the account endpoints: login by password, by SMS code, by a third-party token or by
 * WeChat code; registration; requesting a verify code; and resetting a password. Each returns a
 * BaseModel<Any>, so callers must interpret the data payload themselves.
 */
package com.welvavo.welvavo4android.service.retrofit

import com.welvavo.welvavo4android.model.BaseModel
import retrofit2.Call
import retrofit2.http.POST
import retrofit2.http.Query

/**
 *description：登陆
 */
interface LoginService {

    /**
     * fromMobile defaults to true, so callers normally pass only the phone number and password.
     */
    @POST("api/user/mobileLogin")
    fun mobileLogin(@Query("username") mobile: String, @Query("password") password: String
                    ,@Query("fromMobile") fromMobile: Boolean= true): Call<BaseModel<Any>>

    /**
     * The SMS login needs a code from getVerifyCode first, plus the channelId.
     */
    @POST("api/user/mobileLoginBySms")
    fun mobileLoginBySms(@Query("username") mobile: String, @Query("verifyCode") verifyCode: String,@Query("channelId") channelId: String
                            ,@Query("fromMobile") fromMobile: Boolean= true): Call<BaseModel<Any>>
    /**
     * thirdToken comes from an external one-click login step; the server exchanges it for a
     * session.
     */
    @POST("api/user/oneClickLogin")
    fun oneClickLogin(@Query("thirdToken") thirdToken: String,@Query("channelId") channelId: String
                     ,@Query("fromMobile") fromMobile: Boolean= true): Call<BaseModel<Any>>

    /**
     * Registration sends the verify code together with the invite code affCodeMobile; unlike the
     * login calls, it has no fromMobile flag.
     */
    @POST("api/register/mobile")
    fun mobile(@Query("username") mobile: String, @Query("password") password: String,
               @Query("verifyCode") verifyCode: String,@Query("affCodeMobile") affCodeMobile: String): Call<BaseModel<Any>>

    /**
     * type，验证码类型
     */
    @POST("api/verifyCode/getVerifyCode")
    fun getVerifyCode(@Query("mobile") mobile: String, @Query("captcha") captcha: String,@Query("key") key: String,@Query("type") type: Int= 1): Call<BaseModel<Any>>

    /**
     * The reset also requires a verify code obtained from getVerifyCode.
     */
    @POST("api/register/updatePwd")
    fun updatePwd(@Query("username") mobile: String, @Query("newPwd") password: String
                  ,@Query("verifyCode") verifyCode: String): Call<BaseModel<Any>>

    /**
     * 微信登陆回调
     */
    @POST("api/common/wxLoginCallback")
    fun wxLoginCallback(@Query("code") code: String,@Query("os") os: String= "android"): Call<BaseModel<Any>>

}
