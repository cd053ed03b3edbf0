/*
 * Shows a splash screen that fetches mobile settings before opening MainActivity. onCreate skips
 * the fetch when Constants.isInitData is already set. Otherwise initData starts getSettings, whose
 * Retrofit callback stores the result in Settings4Mobile.settings4Mobile and calls nextMain, which
 * waits out the rest of a three-second minimum before switching screens. On an error reply, or on
 * a failure with no cached settings, a toast is shown and the activity closes.
 */
package com.welvavo.welvavo4android.activity

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import com.gyf.immersionbar.ImmersionBar
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.common.Constants
import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.Settings4Mobile
import com.welvavo.welvavo4android.service.retrofit.CommonService
import com.welvavo.welvavo4android.util.LogUploadHttp
import com.umeng.message.UmengNotifyClickActivity

import java.util.Calendar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class SplashActivity : UmengNotifyClickActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUploadHttp.getInstance().user(2001)
        ImmersionBar.with(this).statusBarDarkFont(true).init()
        setContentView(R.layout.activity_splash)
        // Once a fetch has succeeded this flag is true, so later entries go straight to
        // MainActivity with no network call and no delay.
        if (Constants.isInitData) {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        } else {
            initData()
        }
    }

    override fun onMessage(intent1: Intent?) {
        super.onMessage(intent1)
        intent.getStringExtra("body")
    }

    private fun initData() {
        getSettings()
        val tv_app_version = findViewById<TextView>(R.id.tv_app_version)
        tv_app_version.text = "v1.15.3(167)"
    }

    private fun getSettings() {
        // The splash screen stays for at least three seconds
        val calendar = Calendar.getInstance()
        // The deadline is fixed before the request starts, so network time counts toward the three
        // seconds rather than adding to them.
        calendar.add(Calendar.SECOND, 3)
        val wantNextTime = calendar.timeInMillis
        val channelId = getString(R.string.channel_id)
        // Each call builds its own Retrofit client; replies arrive on the main thread, which lets
        // the callbacks show toasts and call finish directly.
        val service = Retrofit.Builder().baseUrl("https://api.vpnapp.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(CommonService::class.java)
        service.getSettings4Mobile(channelId).enqueue(object : Callback<BaseModel<Settings4Mobile>> {
            override fun onFailure(call: Call<BaseModel<Settings4Mobile>>, t: Throwable) {
                // A cached copy of the settings, if present, lets the app continue even when the
                // network call fails.
                if (Settings4Mobile.settings4Mobile != null) {
                    nextMain(wantNextTime)
                } else {
                    Toast.makeText(this@SplashActivity, "获取初始化数据失败,请重新进入获取", Toast.LENGTH_LONG).show()
                    finish()
                }
            }

            override fun onResponse(call: Call<BaseModel<Settings4Mobile>>, response: Response<BaseModel<Settings4Mobile>>) {
                val baseModel = response.body()
                if (response.isSuccessful && baseModel != null && baseModel.code == 0) {
                    val data = baseModel.data
                    if (data != null) {
                        // The flag is set only here, on code 0 with data, so a reply that lacks
                        // data never marks initialisation as done.
                        Constants.isInitData = true
                        Settings4Mobile.settings4Mobile = data
                        nextMain(wantNextTime)
                    } else {
                        // Code 0 without data is handled like a network failure: the cached
                        // settings are used if present.
                        if (Settings4Mobile.settings4Mobile != null) {
                            nextMain(wantNextTime)
                        } else {
                            Toast.makeText(this@SplashActivity, "获取初始化数据失败,请重新进入获取", Toast.LENGTH_LONG).show()
                            finish()
                        }
                    }
                } else {
                    // A non-2xx reply shows the channel id and the raw error body, a nonzero code
                    // the server's message, then closes.
                    Toast.makeText(this@SplashActivity, channelId + ',' + (response.errorBody()?.string() ?: baseModel?.msg), Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        })
    }

    fun nextMain(wantNextTime: Long) {
        val calendar = Calendar.getInstance()
        // This is the remaining wait. If the reply came at 1.2 s, haveTime is 3000 − 1200 = 1800
        // ms; at 4 s it is −1000, which postDelayed treats as no delay.
        val haveTime = wantNextTime - calendar.timeInMillis
        val tv_app_version = findViewById<TextView>(R.id.tv_app_version)
        // Posting on a view runs the switch on the main thread, unless the user has left meanwhile.
        tv_app_version.postDelayed({
            if (isFinishing) return@postDelayed
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }, haveTime)
    }

    companion object {
        val TAG = SplashActivity::class.java.simpleName
    }
}
