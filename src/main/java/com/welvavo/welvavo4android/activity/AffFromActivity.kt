package com.welvavo.welvavo4android.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.service.retrofit.UserService

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Binds the invite code of the friend who brought the user in.
 */
class AffFromActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_aff_from)
        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            val affCode = findViewById<EditText>(R.id.et_aff_code).text.toString().trim()
            if (affCode.isEmpty()) {
                Toast.makeText(this, "请输入邀请码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val token = User.getLoginToken()
            if (token.isNullOrEmpty()) {
                Toast.makeText(this, "未登录或登录已失效请重新登录", Toast.LENGTH_LONG).show()
                startActivity(Intent(this, LoginActivity::class.java))
                return@setOnClickListener
            }
            bindAffFrom(token, affCode)
        }
    }

    private fun bindAffFrom(token: String, affCode: String) {
        loadingDialog.show()
        Retrofit.Builder()
            .baseUrl("https://api.speedapp.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(UserService::class.java)
            .bindUserAffFrom4Mobile(token, affCode, getString(R.string.channel_id))
            .enqueue(object : Callback<BaseModel<Any>> {
                override fun onResponse(call: Call<BaseModel<Any>>, response: Response<BaseModel<Any>>) {
                    if (isDestroy) return
                    loadingDialog.dismiss()
                    val model = response.body()
                    if (response.isSuccessful && model != null && model.code == 0) {
                        Toast.makeText(this@AffFromActivity, model.msg?.takeIf { it.isNotEmpty() } ?: "绑定成功", Toast.LENGTH_SHORT).show()
                        // The bonus time changes the user's expiry
                        EventBus.getDefault().post(MainActivity.Companion.UserInfoUpdatedEvent())
                        finish()
                    } else {
                        Toast.makeText(this@AffFromActivity, "绑定失败:${model?.msg}", Toast.LENGTH_LONG).show()
                    }
                }

                override fun onFailure(call: Call<BaseModel<Any>>, t: Throwable) {
                    if (isDestroy) return
                    loadingDialog.dismiss()
                    Toast.makeText(this@AffFromActivity, "连接服务器异常...", Toast.LENGTH_LONG).show()
                    Log.e(TAG, "bindUserAffFrom4Mobile onFailure", t)
                }
            })
    }

    companion object {
        private val TAG = AffFromActivity::class.java.simpleName
    }
}
