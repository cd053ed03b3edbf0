package com.welvavo.welvavo4android.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.fragment.ProfileFragment
import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.Notice
import com.welvavo.welvavo4android.model.Settings4Mobile
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.service.retrofit.HaokuaiCallBack
import com.welvavo.welvavo4android.service.retrofit.NoticeService
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_my.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MyActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my)

        initView()
        initData()

        // Registered after initData(), so the first profile load does not come from an event.
        EventBus.getDefault().register(this)

        MobclickAgent.onEvent(this, "my_info");
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy(), so no event reaches a destroyed activity.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    private fun initData() {
        val loginUser = User.getLoginUser()
        loginUser?.let {
            tv_user_name.text = it.userName
            tv_user_expire.text = it.expireTime4Display()
        }

        requestOnlineProfile()
    }

    override fun onResume() {
        super.onResume()
        // Pairs with onPageEnd() in onPause() under the same page name.
        MobclickAgent.onPageStart("我的信息点击");
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("我的信息点击");
    }

    private fun initView() {
        btn_logout.setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage("确定注销登录吗")
                .setPositiveButton("确定") { dialog, which ->
                    val loginUser = User.getLoginUser()
                    // Clearing and notifying happen only if a user was logged in. The posted event
                    // also reaches this activity's own subscriber, which reruns initData().
                    loginUser?.let {
                        User.clearLoginUser()
                        EventBus.getDefault().post(ProfileFragment.Companion.UserInfoLocalChangedEvent())
                        Toast.makeText(this@MyActivity, "退出登录完成", Toast.LENGTH_SHORT).show()

                        // [友盟统计]退出登录事件
                        MobclickAgent.onEvent(this, "my_logout")
                    }

                    // A missing settings object counts as 0, so the forced login screen needs both
                    // flags equal to 1 and no token left. The activity then finishes either way.
                    val is_android_show_login: Int = Settings4Mobile.getSettings4Mobile()?.is_android_show_login ?: 0
                    val is_android_mandatory_login: Int = Settings4Mobile.getSettings4Mobile()?.is_android_mandatory_login ?: 0
                    val show_mandatory_login = ( (is_android_show_login == 1) && (is_android_mandatory_login == 1) )

                    if ( show_mandatory_login && User.getLoginToken().isNullOrEmpty() ) {
                        startActivity(Intent(this@MyActivity, LoginActivity::class.java))
                    }

                    this@MyActivity.finish()
                }.setNegativeButton("取消") { dialog, which ->
                }.show()
        }

        rl_aff_from.setOnClickListener {
            startActivity(Intent(this, AffFromActivity::class.java))
        }
    }

    private fun requestOnlineProfile() {
        val api = Retrofit.Builder()
            .baseUrl("https://api.service.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(NoticeService::class.java)

        api.list(null, type = 11).enqueue(object : HaokuaiCallBack<List<Notice>, BaseModel<List<Notice>>>() {
            override fun onFinalSuccess(data: List<Notice>?) {
                // An empty or missing list leaves any existing adapter in place.
                if (data==null || data.isEmpty()) return
                // The reply may arrive after the view is gone or detached, so it is dropped in
                // that case.
                if (rv_info == null || !rv_info.isAttachedToWindow) return

                rv_info.layoutManager = LinearLayoutManager(this@MyActivity)
                rv_info.adapter = UserInfoAdapter(data.map {
                    UserInfo().apply {
                        title = it.title
                        url = it.url
                    }
                }.toList())
            }

            override fun onFinalFail(code: Int, message: String?) {
                Toast.makeText(this@MyActivity, message.toString(), Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Delivered on the main thread because initData() writes to views.
     */
    @Subscribe( threadMode = ThreadMode.MAIN )
    fun onUserInfoLocalChangedEvent(event: ProfileFragment.Companion.UserInfoLocalChangedEvent) {
        initData()
    }

}
