/*
 * Hosts the settings screen and its logout button. SettingsFragment supplies the preference list
 * in content_settings, and the button is handled here. On click, a logged-in user is cleared, an
 * event tells subscribers that the local user changed, a toast confirms and an analytics event is
 * logged. If the mobile settings require both showing and mandatory login and no token remains,
 * LoginActivity is opened before this activity finishes.
 */
package com.welvavo.welvavo4android.ui.settings

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.BaseActivity
import com.welvavo.welvavo4android.activity.LoginActivity
import com.welvavo.welvavo4android.fragment.ProfileFragment
import com.welvavo.welvavo4android.model.Settings4Mobile
import com.welvavo.welvavo4android.model.User
import com.umeng.analytics.MobclickAgent
import org.greenrobot.eventbus.EventBus

class SettingsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        findViewById<TextView>(R.id.btn_logout).setOnClickListener {
            val loginUser = User.getLoginUser()
            // With no logged-in user the clear, event, toast and analytics steps are skipped, but
            // the mandatory-login check and finish still run.
            if (loginUser != null) {
                User.clearLoginUser()
                EventBus.getDefault().post(ProfileFragment.Companion.UserInfoLocalChangedEvent())
                Toast.makeText(this@SettingsActivity, "退出登录完成", Toast.LENGTH_SHORT).show()
                MobclickAgent.onEvent(this@SettingsActivity, "my_logout")
            }

            // Missing settings count as 0, so the redirect needs the settings object present with
            // both flags equal to 1.
            val isShow = Settings4Mobile.getSettings4Mobile()?.is_android_show_login() ?: 0
            val isMandatory = Settings4Mobile.getSettings4Mobile()?.is_android_mandatory_login() ?: 0
            //如果是Android强制登录，且已没有登录的token，则直接进入登录页面
            if (isShow == 1 && isMandatory == 1) {
                val loginToken = User.getLoginToken()
                // True when the token is null or empty; a non-empty token skips the redirect.
                if (loginToken?.isEmpty() != false) {
                    val intent = Intent(this@SettingsActivity, LoginActivity::class.java)
                    startActivity(intent)
                }
            }
            // Finishes whether or not the login page was started.
            finish()
        }

        supportFragmentManager
            .beginTransaction()
            .add(R.id.content_settings, SettingsFragment())
            .commit()
    }
}
