/*
 * Adapts Retrofit's Callback so that callers see only two outcomes, onFinalSuccess with the
 * unwrapped data or onFinalFail with a code and message. A transport error, a non-2xx HTTP status
 * and a BaseModel whose code is not 0 are all routed to onFinalFail, each logged under TAG first.
 */
package com.welvavo.welvavo4android.service.retrofit

import android.util.Log
import com.welvavo.welvavo4android.model.BaseModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * description: retrofit2回调
 */
abstract class HaokuaiCallBack<DATA, T : BaseModel<DATA>> : Callback<T> {
    companion object {
        val TAG: String = HaokuaiCallBack::class.java.simpleName
    }


    /**
     * Code is -1 for a network or exception failure, the HTTP status for a non-2xx reply,
     * otherwise the server's BaseModel code.
     */
    abstract fun onFinalFail(code: Int, message: String?)

    abstract fun onFinalSuccess(data: DATA?)

    override fun onFailure(call: Call<T>, t: Throwable) {
        Log.e(TAG,"HaokuaiCallBack onFailure",t)
        onFinalFail(-1, t.message)
    }

    override fun onResponse(call: Call<T>, response: Response<T>) {
        if(!response.isSuccessful){
            Log.e(TAG,"HaokuaiCallBack onResponse,err:${response.raw()}")
            onFinalFail(response.code(), response.message())
            return
        }
        // A 2xx reply with code 0 counts as success; for example, code 5 with msg "x" calls
        // onFinalFail(5, "x").
        response.body()?.let{
            if(it.code == 0){
                onFinalSuccess(it.data)
            }else{
                Log.e(TAG,"HaokuaiCallBack onResponse,err:${response.raw()}")
                onFinalFail(it.code,it.msg)
            }
        }
    }
}
