/*
 * Fetches the user's invite link when the screen opens and shows it; the two share buttons pass it
 * to WXUtil.wechatShare with the chat or the moments scene. The link is held in shareUrl, so a tap
 * before the reply arrives, or after a failed one, only shows a toast. The title and description
 * come from the stored Settings4Mobile.
 */
package com.welvavo.welvavo4android.activity

import android.os.Bundle
import android.util.Log
import android.widget.TextView
import android.widget.Toast

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.Settings4Mobile
import com.welvavo.welvavo4android.model.ShareUrlBean
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.service.retrofit.ShareService
import com.welvavo.welvavo4android.threeparty.WXUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Shares the user's own invite link (from the server) to a WeChat chat or to the moments.
 */
class ShareActivity : BaseActivity() {

    /**
     * Set only from a successful reply with a non-empty url; null means there is nothing to share
     * yet.
     */
    private var shareUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)
        findViewById<TextView>(R.id.tv_share_wechat).setOnClickListener { share(SendMessageToWX.Req.WXSceneSession) }
        findViewById<TextView>(R.id.tv_share_moment).setOnClickListener { share(SendMessageToWX.Req.WXSceneTimeline) }
        // Cancel just closes the screen. The link request is not cancelled, and its reply, if it
        // arrives after onDestroy, is dropped by the isDestroy check.
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener { finish() }
        loadShareUrl()
    }

    private fun loadShareUrl() {
        loadingDialog.show()
        Retrofit.Builder()
            .baseUrl("https://nodeapi2.speedbooster.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(ShareService::class.java)
            .getshareurl(User.getLoginToken())
            .enqueue(object : Callback<BaseModel<ShareUrlBean>> {
                override fun onResponse(call: Call<BaseModel<ShareUrlBean>>, response: Response<BaseModel<ShareUrlBean>>) {
                    if (isDestroy) return
                    loadingDialog.dismiss()
                    val model = response.body()
                    // A code-0 reply whose data or url is missing or empty goes to the error
                    // branch and shows the server's msg followed by "(0)".
                    if (response.isSuccessful && model != null && model.code == 0 && !model.data?.url.isNullOrEmpty()) {
                        shareUrl = model.data?.url
                        findViewById<TextView>(R.id.tv_share_url).text = shareUrl
                    } else {
                        Toast.makeText(this@ShareActivity, "${model?.msg}(${model?.code})", Toast.LENGTH_LONG).show()
                    }
                }

                override fun onFailure(call: Call<BaseModel<ShareUrlBean>>, t: Throwable) {
                    if (isDestroy) return
                    loadingDialog.dismiss()
                    Toast.makeText(this@ShareActivity, "连接服务器异常...", Toast.LENGTH_LONG).show()
                    Log.e(TAG, "getshareurl onFailure", t)
                }
            })
    }

    private fun share(scene: Int) {
        val url = shareUrl
        // The link check comes first, so with no link and no WeChat client the user sees the
        // missing-link toast.
        if (url == null) {
            Toast.makeText(this, "未获取到分享链接", Toast.LENGTH_SHORT).show()
            return
        }
        if (!WXUtil.isWXAppInstalled()) {
            Toast.makeText(this, "您还未安装微信客户端！", Toast.LENGTH_SHORT).show()
            return
        }
        val settings = Settings4Mobile.getSettings4Mobile()
        // Without stored settings, the title falls back to the app name and the description to an
        // empty string.
        WXUtil.wechatShare(url, settings?.aff_title ?: getString(R.string.app_name), settings?.aff_description ?: "", null, scene)
        // The screen closes right after handing over the share, without waiting for its outcome.
        finish()
    }

    companion object {
        private val TAG = ShareActivity::class.java.simpleName
    }
}
