/*
 * Prompt screen offering to pay or to share. On create it shows the loading dialog and asks the
 * game-library service whether the "recharge" test is on. The share button is shown only when the
 * first returned entry has status 1. Close finishes the screen, pay opens PayChargeActivity, and
 * share opens WebViewActivity with the share flag set.
 */
package com.welvavo.welvavo4android.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.gson.GsonBuilder
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.FindabTestBean
import com.welvavo.welvavo4android.model.FindabTestList
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.service.retrofit.GameLibraryService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AccelerateTheMaturityActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_accelerate_the_maturity)

        findabtest()
        findViewById<RelativeLayout>(R.id.rl_clear).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_go_to_pay).setOnClickListener {
            startActivity(Intent(this, PayChargeActivity::class.java))
            // Finishing after starting the pay screen keeps this prompt out of the back stack.
            finish()
        }
        findViewById<TextView>(R.id.tv_share).setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("title", "我要分享")
            intent.putExtra("url", "https://static.accel.example/h5/activities/index.html#/share")
            intent.putExtra("share", true)
            startActivity(intent)
        }
    }

    private fun findabtest() {
        loadingDialog.show()
        // A fresh Retrofit client is built for each call with its own base URL; Gson parses dates
        // as "yyyy-MM-dd HH:mm:ss".
        val retrofit = Retrofit.Builder()
                .baseUrl("https://nodeapi2.accel.example/")
                .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()))
                .build()
        val service = retrofit.create(GameLibraryService::class.java)
        // Sends the current login token and the "recharge" key; the reply arrives asynchronously
        // through the callback below.
        val call = service.findabtest(User.getLoginToken(), "recharge")
        call.enqueue(object : Callback<BaseModel<FindabTestList>> {
            override fun onFailure(call: Call<BaseModel<FindabTestList>>, t: Throwable) {
                // Callbacks can arrive after the activity is destroyed, so both paths return early
                // rather than touch its views or dialog. A failed request hides the share button.
                if (isDestroy()) return
                findViewById<TextView>(R.id.tv_share).visibility = View.GONE
                loadingDialog.dismiss()
            }

            override fun onResponse(call: Call<BaseModel<FindabTestList>>, response: Response<BaseModel<FindabTestList>>) {
                if (isDestroy()) return
                val body = response.body()
                if (response.isSuccessful && body != null && body.code == 0) {
                    // A null or empty list dismisses the dialog and returns without changing the
                    // share button, which keeps its layout default.
                    if (body.data?.data.isNullOrEmpty()) {
                        loadingDialog.dismiss()
                        return
                    }
                    // Only the first entry is consulted. For example, [{status:0},{status:1}]
                    // hides the button, and a null first entry hides it too.
                    val bean: FindabTestBean? = body.data?.data?.get(0)
                    if (bean != null && bean.status == 1) {
                        findViewById<TextView>(R.id.tv_share).visibility = View.VISIBLE
                    } else {
                        findViewById<TextView>(R.id.tv_share).visibility = View.GONE
                    }
                } else {
                    // An HTTP error, a null body or a nonzero code all hide the share button.
                    findViewById<TextView>(R.id.tv_share).visibility = View.GONE
                }
                // Every path that passes the destroy check dismisses the dialog.
                loadingDialog.dismiss()
            }
        })
    }
}
