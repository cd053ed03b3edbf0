/*
 * About screen that shows the app version and links out to web pages. The title tap turns on the
 * remote-log preference. The Weibo and agreement rows open WebViewActivity with URLs from
 * Settings4Mobile, and the update row asks Bugly to check for an upgrade. After the listeners are
 * wired, the update badge is set from Bugly's cached upgrade info.
 */
package com.welvavo.welvavo4android.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.common.Constants
import com.welvavo.welvavo4android.model.Settings4Mobile
import com.tencent.bugly.beta.Beta

class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        initView()
        initData()
    }

    /**
     * The badge is only touched when upgrade info exists; with null, the layout's default
     * visibility stays. For example, an upgrade versionCode of 168 shows the badge and 167 hides
     * it.
     */
    private fun initData() {
        val upgradeInfo = Beta.getUpgradeInfo()
        if (upgradeInfo != null) {
            val tv = findViewById<TextView>(R.id.tv_update_badge)
            // 167 is the version code of this build
            tv.visibility = if (upgradeInfo.versionCode > 167) View.VISIBLE else View.GONE
        }
    }

    private fun initView() {
        findViewById<TextView>(R.id.tv_title).setOnClickListener {
            // Writes only when the flag is still false, so the toast appears on the first enabling
            // tap only. Later taps do nothing, and nothing on this screen turns the flag off.
            if (Constants.sp.getBoolean(getString(R.string.settings_remote_log), false).not()) {
                Constants.sp.edit().putBoolean(getString(R.string.settings_remote_log), true).apply()
                Toast.makeText(this, "已打开加速调试远程日志", Toast.LENGTH_LONG).show()
            }
        }
        val tv = findViewById<TextView>(R.id.tv_app_version)
        tv.text =
                "v1.15.3(167)"
        findViewById<RelativeLayout>(R.id.rl_weibo).setOnClickListener {
            // A null settings object and a null weibo_url both skip navigation silently.
            val weiboUrl = Settings4Mobile.getSettings4Mobile()?.weibo_url
            if (weiboUrl != null) {
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("title", "好快加速器微博")
                intent.putExtra("url", weiboUrl)
                startActivity(intent)
            }
        }
        findViewById<TextView>(R.id.tv_private).setOnClickListener {
            // Uses the same "title" and "url" extras as the Weibo row, so WebViewActivity reads
            // both the same way.
            val url = Settings4Mobile.getSettings4Mobile()?.user_agreement
            if (url != null) {
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("title", "用户协议")
                intent.putExtra("url", url)
                startActivity(intent)
            }
        }
        findViewById<RelativeLayout>(R.id.rl_update).setOnClickListener {
            Beta.checkUpgrade()
        }
    }
}
