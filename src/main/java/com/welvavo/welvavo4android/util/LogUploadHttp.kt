package com.welvavo.welvavo4android.util

import android.util.Log
import com.welvavo.welvavo4android.model.LatenBean
import com.welvavo.welvavo4android.model.LogUploadBean
import com.welvavo.welvavo4android.service.retrofit.LogUploadService
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 日志上报：用户、游戏下载安装、加速事件及测速结果
 */
class LogUploadHttp private constructor() {

    private val service: LogUploadService by lazy {
        Retrofit.Builder().baseUrl("https://api2.booster.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(LogUploadService::class.java)
    }

    // 上报不等结果，只记日志
    private val reportCallback = object : Callback<LogUploadBean> {
        override fun onFailure(call: Call<LogUploadBean>, t: Throwable) {
            Log.w(TAG, "report failed:${call.request().url()}", t)
        }

        override fun onResponse(call: Call<LogUploadBean>, response: Response<LogUploadBean>) {
            Log.d(TAG, "report ${call.request().url()}:${response.code()}")
        }
    }

    fun user(code: Int, errorMsg: String = "") {
        service.user(code, error_msg = errorMsg).enqueue(reportCallback)
    }

    fun game(code: Int, gameId: Int, errorMsg: String = "") {
        service.game(code, gameId, error_msg = errorMsg).enqueue(reportCallback)
    }

    fun play(code: Int, gameId: Int, errorMsg: String = "") {
        service.play(code, gameId, error_msg = errorMsg).enqueue(reportCallback)
    }

    /**
     * 测速服务器列表。在调用线程上同步请求（LatenService 的工作线程），失败时不回调
     */
    fun getLatenList(callback: (List<LatenBean>) -> Unit) {
        try {
            val body = service.getLatenList().execute().body()
            val list = body?.data
            if (body?.code == 0 && list != null) {
                callback(list)
            }
        } catch (e: Exception) {
            Log.e(TAG, "getLatenList failed", e)
        }
    }

    /**
     * 上传测速结果（JSON 数组），服务器应答后回调；同样在调用线程上同步请求
     */
    fun postLatency(json: String, callback: () -> Unit) {
        try {
            val body = RequestBody.create(MediaType.parse("application/json"), json)
            val response = service.latency(body).execute()
            Log.d(TAG, "latency uploaded:${response.code()}")
            callback()
        } catch (e: Exception) {
            Log.e(TAG, "postLatency failed", e)
        }
    }

    companion object {
        private val TAG = LogUploadHttp::class.java.simpleName

        @JvmField
        val instance = LogUploadHttp()

        fun getInstance() = instance
    }
}
