/*
 * Hosts one login fragment at a time in fl_login_content and finishes on UserLoginMessageEvent.
 * The tabs pick the SMS, password and register pages; the forget page has no tab and is reached
 * through the public switchToPage. Password and WeChat logins both end in TokenCallback, which
 * stores the token and posts UserLoginMessageEvent. This activity, registered on EventBus, answers
 * that event by posting UserInfoUpdatedEvent(1) and closing. The current page index is kept across
 * recreation through the saved state.
 */
package com.welvavo.welvavo4android.activity

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.fragment.MobileForgetFragment
import com.welvavo.welvavo4android.fragment.MobileLogin2Fragment
import com.welvavo.welvavo4android.fragment.MobileLoginFragment
import com.welvavo.welvavo4android.fragment.MobileRegisterFragment
import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.service.retrofit.LoginService
import com.welvavo.welvavo4android.threeparty.WXUtil

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Hosts the login pages: 1 password login, 2 SMS login, 3 register, 4 forgotten password.
 */
class LoginActivity : BaseActivity() {

    /**
     * Written by switchToPage and saved under KEY_PAGE, so a recreated screen reopens the same
     * page.
     */
    private var page = PAGE_SMS

    /**
     * The map is lazy so the view lookups run after setContentView; its first access is the
     * listener loop in onCreate.
     */
    private val tabs by lazy {
        mapOf(
            PAGE_SMS to findViewById<TextView>(R.id.tv_tab_sms),
            PAGE_PASSWORD to findViewById<TextView>(R.id.tv_tab_password),
            PAGE_REGISTER to findViewById<TextView>(R.id.tv_tab_register)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        tabs.forEach { (index, tab) -> tab.setOnClickListener { switchToPage(index) } }
        findViewById<View>(R.id.tv_wx_login).setOnClickListener {
            if (WXUtil.isWXAppInstalled()) {
                WXUtil.login()
            } else {
                Toast.makeText(this, "您还未安装微信客户端！", Toast.LENGTH_SHORT).show()
            }
        }
        switchToPage(savedInstanceState?.getInt(KEY_PAGE) ?: PAGE_SMS)
        // Registered until onDestroy: the WeChat reply arrives while WXEntryActivity is on top.
        EventBus.getDefault().register(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_PAGE, page)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Any index other than 1, 3 or 4 opens the SMS fragment. The tab whose key equals index turns
     * dark and the others turn grey, so PAGE_FORGET, which has no tab, leaves all three grey.
     */
    fun switchToPage(index: Int) {
        page = index
        val fragment = when (index) {
            PAGE_PASSWORD -> MobileLoginFragment()
            PAGE_REGISTER -> MobileRegisterFragment()
            PAGE_FORGET -> MobileForgetFragment()
            else -> MobileLogin2Fragment()
        }
        supportFragmentManager.beginTransaction().replace(R.id.fl_login_content, fragment).commit()
        tabs.forEach { (i, tab) -> tab.setTextColor(Color.parseColor(if (i == index) "#020202" else "#a2a4b4")) }
    }

    /**
     * WeChat hands its auth code to WXEntryActivity, which posts it here; the server turns it into a token.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWXMessageLoginEvent(event: WXUtil.Companion.WXMessageLoginEvent) {
        loadingDialog.show()
        // The callback gets the application context, and onDone dismisses the dialog only while
        // this activity is still alive.
        loginService.wxLoginCallback(event.code).enqueue(TokenCallback(applicationContext) {
            if (!isDestroy) loadingDialog.dismiss()
        })
    }

    /**
     * Every way of logging in ends with this event once the token is stored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserLoginMessageEvent(event: UserLoginMessageEvent) {
        EventBus.getDefault().post(MainActivity.Companion.UserInfoUpdatedEvent(1))
        finish()
    }

    /**
     * Stores the token of a successful login and announces it; any other reply is shown as a toast.
     */
    private class TokenCallback(val context: Context, val onDone: () -> Unit = {}) : Callback<BaseModel<Any>> {
        // TokenCallback is nested without inner, so it keeps no reference to the activity. Its
        // toasts go through the context it is given, and onDone is the only way back to a caller.
        override fun onResponse(call: Call<BaseModel<Any>>, response: Response<BaseModel<Any>>) {
            // onDone runs first on both outcomes, before the reply is read.
            onDone()
            val body = response.body()
            // With data {"token":"abc"}, Gson yields a map and token is "abc". Missing data,
            // another shape or a non-string token leaves null, and the login counts as failed even
            // when code is 0.
            val token = (body?.data as? Map<*, *>)?.get("token") as? String
            if (response.isSuccessful && body?.code == 0 && token != null) {
                User.loginToken = token
                EventBus.getDefault().post(UserLoginMessageEvent(token))
                if (!body.msg.isNullOrEmpty()) Toast.makeText(context, body.msg, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "登录失败:${body?.msg}", Toast.LENGTH_LONG).show()
            }
        }

        override fun onFailure(call: Call<BaseModel<Any>>, t: Throwable) {
            onDone()
            Toast.makeText(context, "连接服务器异常...", Toast.LENGTH_LONG).show()
            Log.e(TAG, "login onFailure", t)
        }
    }

    companion object {
        private val TAG = LoginActivity::class.java.simpleName
        private const val KEY_PAGE = "page"
        const val PAGE_PASSWORD = 1
        const val PAGE_SMS = 2
        const val PAGE_REGISTER = 3
        const val PAGE_FORGET = 4

        /**
         * One client is shared by every call from this class and built on first use.
         */
        private val loginService: LoginService by lazy {
            Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(LoginService::class.java)
        }

        /**
         * Password login; also used by the register and reset pages once they have set the password.
         */
        fun mobileLogin(context: Context?, mobile: String, password: String) {
            // A null context sends nothing. Only the application context is kept, so the caller
            // may go away while the request runs.
            val appContext = context?.applicationContext ?: return
            loginService.mobileLogin(mobile, password).enqueue(TokenCallback(appContext))
        }
    }
}
