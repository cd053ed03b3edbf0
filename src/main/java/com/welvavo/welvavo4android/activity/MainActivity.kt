/*
 * Hosts bottom tab navigation: each tab shows one fragment, and fragments are added lazily, then
 * hidden or shown. On creation it fetches the user profile and banner data with Retrofit, stores
 * them in the User and BannerModel holders, and announces changes over EventBus. It may open the
 * login screen and starts a background service. It also refetches the user when a
 * UserInfoUpdatedEvent arrives. It exits on a second back press within three seconds, or on an
 * intent whose "appExit" extra is "1".
 */
package com.welvavo.welvavo4android.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.material.tabs.TabLayout
import com.google.gson.internal.LinkedTreeMap
import com.welvavo.welvavo4android.MyApplication
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.fragment.ProfileFragment
import com.welvavo.welvavo4android.model.BannerModel
import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.Settings4Mobile
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.service.LatenService
import com.welvavo.welvavo4android.service.retrofit.BannerService
import com.welvavo.welvavo4android.service.retrofit.UserService
import com.welvavo.welvavo4android.util.LogUploadHttp
import com.welvavo.welvavo4android.util.ManagerUtils
import com.welvavo.welvavo4android.util.PermissionsUtils
import com.tbruyelle.rxpermissions2.RxPermissions
import com.umeng.analytics.MobclickAgent

import io.xapk.apkinstaller.utils.toast.Duration
import io.xapk.apkinstaller.utils.toast.SimpleToast

import java.text.SimpleDateFormat
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MainActivity : BaseActivity() {
    val TAG = javaClass.simpleName
    val permissions = RxPermissions(this)
    private var mTabLayout: TabLayout? = null
    /**
     * Indexed by tab position. Each added fragment is tagged with its index as a string.
     */
    private var mFragments: Array<Fragment>? = null
    private var isWithPermission = false
    /**
     * Time of the last back press in milliseconds. Starting at 0 makes the first press always show
     * the hint.
     */
    private var lastTime: Long = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must be set before initView. A tab added as selected fires onTabSelected there, which
        // reads mFragments.
        mFragments = DataGenerator.getFragments()
        initView()
        initData()
        EventBus.getDefault().register(this)
        getBannerData()
        val settings4Mobile = Settings4Mobile.getSettings4Mobile()
        // Login is opened only when this setting is 1 and no token is stored. This activity stays
        // underneath.
        if (settings4Mobile?.is_android_show_login() == 1) {
            val loginToken = User.getLoginToken()
            if (loginToken == null || loginToken.isEmpty()) {
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }
        latenServiceStart()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A missing extra counts as "0", so ordinary intents keep the activity open.
        val exitFlag = intent?.getStringExtra("appExit") ?: "0"

        if (exitFlag == "1") {
            finish()
        }


    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onDestroy() {
        // Unregisters before super.onDestroy so no event is delivered to a destroyed activity.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    private fun initData() {
        // Runs after initView so that mTabLayout exists. If tab 1 is already the selected tab,
        // select() fires only onTabReselected and changes no fragment.
        switchToTab(1)
        getUserInfo()
        requestPermission()
    }

    private fun initView() {
        mTabLayout = findViewById<TabLayout>(R.id.bottom_tab_layout)!!
            .apply {
                addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab?) {
                        Log.i(TAG, "onTabSelected")
                        // After switching fragments, every tab is recolored: the chosen index gets
                        // its "pressed" icon and the others their "selector" icon.
                        onTabItemSelected(tab!!.position)
                        Log.i(TAG, "onTabReselected " + tab.position)
                        for (i in 0 until mTabLayout!!.tabCount) {
                            val tabAt = mTabLayout!!.getTabAt(i)!!
                            val customView = tabAt.customView!!
                            val imageView = customView.findViewById<ImageView>(R.id.tab_content_image)
                            val textView = customView.findViewById<TextView>(R.id.tab_content_text)

                            if (i == tab.position) {
                                imageView.setImageResource(DataGenerator.mTabRes[i]["pressed"] as Int)
                                textView.setTextColor(Color.parseColor("#14de9b"))
                            } else {
                                imageView.setImageResource(DataGenerator.mTabRes[i]["selector"] as Int)
                                textView.setTextColor(Color.parseColor("#C8CBDC"))
                            }
                        }
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab?) {
                        Log.i(TAG, "onTabUnselected")
                    }

                    override fun onTabReselected(tab: TabLayout.Tab?) {
                        Log.i(TAG, "onTabReselected")
                    }
                })
            }
        // Adds one tab per mTabRes entry. An entry whose "selected" value is true is added already
        // selected, which triggers onTabSelected for the tabs added so far.
        var i = 0
        val length = DataGenerator.mTabRes.size
        while (i < length) {
            mTabLayout!!.addTab(
                mTabLayout!!.newTab().setCustomView(DataGenerator.getTabView(this, i)),
                DataGenerator.mTabRes[i]["selected"] == true
            )
            ++i
        }

    }

    /**
     * Builds one transaction. Existing fragments are hidden or shown, and the selected one is
     * added only on its first visit, so its state survives tab switches. Fragments never visited
     * and not selected are left out.
     */
    private fun onTabItemSelected(position: Int) {
        val ft = supportFragmentManager.beginTransaction()
        for (i in mFragments!!.indices) {
            val fragment = supportFragmentManager.findFragmentByTag(i.toString())
            if (fragment != null) {
                if (i != position) {
                    Log.d(TAG, "fragment hide $i")
                    ft.hide(fragment)
                } else {
                    ft.show(fragment)
                }
            } else {
                if (i == position) {
                    ft.add(
                        R.id.home_container,
                        mFragments!![position]!!,
                        position.toString()
                    )
                    Log.d(TAG, "fragment add $position")
                }
            }
        }
        // commit() applies the transaction asynchronously on the main thread.
        ft.commit()
    }

    /**
     * Does nothing if the layout is not yet created or the position has no tab.
     */
    fun switchToTab(position: Int) {
        mTabLayout?.let {
            val tab = it.getTabAt(position)
            tab?.select()
        }
    }

    private fun requestPermission() {
        // Nothing happens on grant. On denial, a long toast explains the prompt.
        PermissionsUtils(this).readWritePermissions({ }) {
            SimpleToast.defaultShow(
                this,
                getString(R.string.read_write_permission_prompt),
                Duration.Long
            )
        }
    }

    /**
     * Delivered on the main thread, so the toasts and activity starts in getUserInfo are allowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserInfoUpdated(event: UserInfoUpdatedEvent) {
        getUserInfo(event.type)
    }

    // type 1 uploads a refresh log entry, type 2 opens the recharge screen when the account has expired
    private fun getUserInfo(type: Int = 0) {
        // Without a stored token, no request is made.
        val loginToken = User.getLoginToken() ?: return
        val retrofit = Retrofit.Builder()
            .baseUrl("https://api.speedapp.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val userService = retrofit.create(UserService::class.java)
        val userModelCall = userService.getUserInfo(loginToken)
        userModelCall.enqueue(object : Callback<BaseModel<Any>> {
            override fun onFailure(call: Call<BaseModel<Any>>?, t: Throwable?) {
                // Callbacks can arrive after the activity is destroyed. This guard stops toasts
                // and activity starts in that case.
                if (isDestroy) {
                    return
                }
                Toast.makeText(this@MainActivity, "连接服务器异常...", Toast.LENGTH_LONG)
                    .show()
                Log.e(TAG, "getUserInfo onFailure", t)
            }

            override fun onResponse(
                call: Call<BaseModel<Any>>?,
                response: Response<BaseModel<Any>>?
            ) {
                if (isDestroy) {
                    return
                }
                // A failed HTTP status, an empty body or a nonzero code all clear the stored login
                // and open the login screen.
                if (!response!!.isSuccessful || response.body() == null || response.body()!!.code != 0) {
                    Toast.makeText(
                        this@MainActivity,
                        response.body()?.msg,
                        Toast.LENGTH_LONG
                    ).show()
                    User.clearLoginUser()
                    startActivity(
                        Intent(
                            this@MainActivity,
                            LoginActivity::class.java
                        )
                    )
                    return
                }
                val userMap = response.body()?.data as LinkedTreeMap<*, *>
                val newUser = User()
                // Gson's untyped map holds numbers as doubles, so an id of 42 arrives as "42.0".
                // It goes through toFloat before toInt.
                newUser.id = userMap["id"].toString().toFloat().toInt()
                newUser.userName = userMap["username"].toString()
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                val expireDate = sdf.parse(userMap["expiration_time"].toString())
                newUser.expirationTime = expireDate
                newUser.expirationTime4Mobile =  SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                    .parse(userMap["expiration_time_4_mobile"].toString())
                newUser.remainSeconds = userMap["remainSeconds"].toString().toFloat().toInt()
                newUser.affCodeMobile = userMap["aff_code_mobile"].toString()

                // The user is stored before the event is posted, so ProfileFragment sees the new
                // data when it reacts.
                User.setLoginUser(newUser)
                EventBus.getDefault().post(ProfileFragment.Companion.UserInfoLocalChangedEvent())
                if (type == 1) {
                    LogUploadHttp.instance.user(2003)
                }
                // The expiry toast is shown for every type. The recharge screen opens only for
                // type 2.
                if (newUser.isExpired()){
                    if (type == 2) {
                        startActivity(
                            Intent(
                                this@MainActivity,
                                AccelerateTheMaturityActivity::class.java
                            )
                        )
                    }

                    Toast.makeText(this@MainActivity, "加速时长已到期，请充值后继续使用", Toast.LENGTH_LONG)
                        .show()
                }
            }
        })
    }

    private fun getBannerData() {
        val retrofit = Retrofit.Builder()
                .baseUrl("https://static.speedapp.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        val bannerService = retrofit.create(BannerService::class.java)
        val bannerCall = bannerService.getBanner()
        // Failures are ignored. A null body is stored as is and still announced.
        bannerCall.enqueue(object : Callback<BannerModel?> {
            override fun onFailure(call: Call<BannerModel?>, t: Throwable) { // NOOP
            }
            override fun onResponse(call: Call<BannerModel?>, response: Response<BannerModel?>) {
                if (isDestroy) {
                    return
                }
                val bannerModel = response.body()
                BannerModel.setBannerModel(bannerModel)
                EventBus.getDefault().post(BannerInfoUpdatedEvent() )
            }
        })
    }

    // starts the background service unless its ":ls" process is already running
    fun latenServiceStart(){
        // Looks up the service's separate process by name, to avoid a second start when it is
        // already running.
        if( !ManagerUtils.isProcessRunning(MyApplication.app, "com.welvavo.welvavo4android:ls")){
            startService(Intent(this, LatenService::class.java))
        }
    }

    override fun onBackPressed() {
        val currentTime = System.currentTimeMillis()
        // For example, with a press at 10000 ms, a press at 11500 ms (1500 apart) finishes. A
        // press at 14000 ms (4000 apart) only shows the hint again. lastTime moves on every press.
        if (currentTime - lastTime > 3000) {
            Toast.makeText(this, "再次按返回键退出", Toast.LENGTH_SHORT).show()
        } else {
            finish()
        }
        lastTime = currentTime
    }

    companion object {
        /**
         * type defaults to 0, which refreshes the user without logging or opening the recharge
         * screen.
         */
        class UserInfoUpdatedEvent(val type: Int = 0)
        class BannerInfoUpdatedEvent {}
    }


}
