/*
 * Declares the system-message endpoints, each authorised by a token: read status, unread count,
 * message list, and marking one or all messages as read.
 */
package com.welvavo.welvavo4android.service.retrofit

import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.Message
import com.welvavo.welvavo4android.model.MessageUserRead
import retrofit2.Call
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * description: 系统消息
 */
interface MessageService {

    @POST("api/message/getRead")
    fun getRead(@Query("token") token: String): Call<BaseModel<MessageUserRead>>

    /**
     * The count is a Long inside BaseModel, so a value such as 3 arrives as data = 3L.
     */
    @POST("api/message/getUnReadCount")
    fun getUnReadCount(@Query("token") token: String): Call<BaseModel<Long>>

    @POST("api/message/list")
    fun list(@Query("token") token: String): Call<BaseModel<List<Message>>>

    @POST("api/message/readAllMessage")
    fun readAllMessage(@Query("token") token: String): Call<BaseModel<Any>>

    /**
     * messageId is sent as a String query parameter even where ids may be numeric.
     */
    @POST("api/message/readMessage")
    fun readMessage(@Query("token") token: String, @Query("messageId") messageId: String): Call<BaseModel<Any>>
}
