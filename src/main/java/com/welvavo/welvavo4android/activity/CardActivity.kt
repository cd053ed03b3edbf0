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
import com.welvavo.welvavo4android.service.retrofit.CardService

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Redeems a recharge card: its time is added to the membership.
 */
class CardActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card)
        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            val cardNo = findViewById<EditText>(R.id.et_card_no).text.toString().trim()
            if (cardNo.isEmpty()) {
                Toast.makeText(this, "请输入卡号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val token = User.getLoginToken()
            if (token.isNullOrEmpty()) {
                Toast.makeText(this, "未登录或登录已失效请重新登录", Toast.LENGTH_LONG).show()
                startActivity(Intent(this, LoginActivity::class.java))
                return@setOnClickListener
            }
            useCard(token, cardNo)
        }
    }

    private fun useCard(token: String, cardNo: String) {
        loadingDialog.show()
        Retrofit.Builder()
            .baseUrl("https://api.payapp.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(CardService::class.java)
            .useCard(cardNo, token, getString(R.string.channel_id))
            .enqueue(object : Callback<BaseModel<Any>> {
                override fun onResponse(call: Call<BaseModel<Any>>, response: Response<BaseModel<Any>>) {
                    if (isDestroy) return
                    loadingDialog.dismiss()
                    val model = response.body()
                    if (response.isSuccessful && model != null && model.code == 0) {
                        Toast.makeText(this@CardActivity, model.msg?.takeIf { it.isNotEmpty() } ?: "兑换成功", Toast.LENGTH_SHORT).show()
                        // The card time changes the user's expiry
                        EventBus.getDefault().post(MainActivity.Companion.UserInfoUpdatedEvent())
                        finish()
                    } else {
                        Toast.makeText(this@CardActivity, "兑换失败:${model?.msg}", Toast.LENGTH_LONG).show()
                    }
                }

                override fun onFailure(call: Call<BaseModel<Any>>, t: Throwable) {
                    if (isDestroy) return
                    loadingDialog.dismiss()
                    Toast.makeText(this@CardActivity, "连接服务器异常...", Toast.LENGTH_LONG).show()
                    Log.e(TAG, "useCard onFailure", t)
                }
            })
    }

    companion object {
        private val TAG = CardActivity::class.java.simpleName
    }
}
