/*
 * Declares one POST call that returns the server's supported platforms as a string-to-string map.
 */
package com.welvavo.welvavo4android.service.retrofit.tft

import com.welvavo.welvavo4android.model.BaseModel
import retrofit2.Call
import retrofit2.http.POST

interface PlatFormService {

    @POST("tft/allSupportPlatForm")
    fun allSupportPlatForm():Call<BaseModel<Map<String, String>>>
}
