/*
 * Checks the typed code and the stored login token, asks the subclass's submit for the request and
 * reports the outcome. On success it posts UserInfoUpdatedEvent so listeners reload the user, then
 * closes the screen. Any failure leaves the screen open for another try.
 */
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

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A screen with one code to enter and one request that spends it for the signed-in user (the invite code, the
 * recharge card). [action] names the request in its toasts ("绑定" → "绑定成功" / "绑定失败:...").
 */
abstract class CodeInputActivity(
    private val layout: Int,
    private val inputId: Int,
    private val emptyHint: String,
    private val action: String,
) : BaseActivity() {

    /** The request that spends [code]. */
    abstract fun submit(token: String, code: String): Call<BaseModel<Any>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layout)
        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            // The code is trimmed first, so a code of only spaces counts as empty and shows the
            // subclass's hint.
            val code = findViewById<EditText>(inputId).text.toString().trim()
            if (code.isEmpty()) {
                Toast.makeText(this, emptyHint, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val token = User.getLoginToken()
            if (token.isNullOrEmpty()) {
                Toast.makeText(this, "未登录或登录已失效请重新登录", Toast.LENGTH_LONG).show()
                // The login screen opens on top and this screen stays, so the user comes back to
                // the same code after signing in.
                startActivity(Intent(this, LoginActivity::class.java))
                return@setOnClickListener
            }
            send(token, code)
        }
    }

    private fun send(token: String, code: String) {
        loadingDialog.show()
        submit(token, code).enqueue(object : Callback<BaseModel<Any>> {
            override fun onResponse(call: Call<BaseModel<Any>>, response: Response<BaseModel<Any>>) {
                // A reply that reaches a destroyed screen is dropped before it touches the dialog
                // or shows a toast.
                if (isDestroy) return
                loadingDialog.dismiss()
                val model = response.body()
                // Success needs all three: an HTTP 2xx, a parsed body and code 0. The server's msg
                // is shown if it is non-empty; otherwise the action word is used, so "兑换" gives
                // "兑换成功".
                if (response.isSuccessful && model != null && model.code == 0) {
                    Toast.makeText(this@CodeInputActivity, model.msg?.takeIf { it.isNotEmpty() } ?: "${action}成功", Toast.LENGTH_SHORT).show()
                    // The bonus or card time changes the user's expiry
                    EventBus.getDefault().post(MainActivity.Companion.UserInfoUpdatedEvent())
                    finish()
                } else {
                    // When there is no body, as on an HTTP error, model is null and the toast
                    // reads "<action>失败:null".
                    Toast.makeText(this@CodeInputActivity, "${action}失败:${model?.msg}", Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: Call<BaseModel<Any>>, t: Throwable) {
                if (isDestroy) return
                loadingDialog.dismiss()
                Toast.makeText(this@CodeInputActivity, "连接服务器异常...", Toast.LENGTH_LONG).show()
                Log.e(this@CodeInputActivity.javaClass.simpleName, "$action onFailure", t)
            }
        })
    }
}
