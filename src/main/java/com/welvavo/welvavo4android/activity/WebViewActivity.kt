/*
 * Shows one web page inside an AgentWeb view and lets that page call back into native screens and
 * picture sharing. onCreate sets the layout and then runs initData, which builds the URL from
 * intent extras and the login token and calls initAgentWeb; initView wires the title-bar buttons
 * afterwards. Page script reaches native code through the "android" object (AndroidInterface),
 * whose methods switch to the UI thread; pictureFile leads to sharePictures, which decodes a
 * base64 image into the shared bitmap field and then saves it to the gallery or shares it. The
 * bitmap is recycled and set to null when a save or share ends, and again in onStop and onDestroy.
 * An error flag set by the WebViewClient keeps the share button hidden once loading reaches 100.
 */
package com.welvavo.welvavo4android.activity

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.RelativeLayout
import android.widget.Toast

import com.welvavo.welvavo4android.MyApplication
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.model.BannerModel
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.threeparty.WXUtil
import com.welvavo.welvavo4android.util.IntentUtils
import com.just.agentweb.AgentWeb
import com.just.agentweb.WebChromeClient
import com.just.agentweb.WebViewClient
import com.meiqia.meiqiasdk.util.MQIntentBuilder
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.bugly.crashreport.CrashReport
import com.umeng.analytics.MobclickAgent
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage

import io.xapk.apkinstaller.utils.toast.SimpleToast

import kotlinx.android.synthetic.main.activity_webview.*

import org.greenrobot.eventbus.EventBus

import java.util.Base64

/**
 * @Description: webView加載页面
 */

class WebViewActivity : BaseActivity() {
    private var mAgentWeb: AgentWeb? = null
    /**
     * Holds the page's pending file-chooser callback between onShowFileChooser and
     * onActivityResult, and is cleared after one answer so each request is answered once.
     */
    private var mUploadMessageForAndroid5 //Android的5.0对象
            : ValueCallback<Array<Uri>>? = null
    /**
     * Decoded picture shared by sharePictures, downloadPic and wechatShare; it is set to null
     * after recycling so later code never reuses a recycled bitmap.
     */
    var bitmap: Bitmap? = null
    /**
     * Set by either error callback and never reset, so after any failed load the share button
     * stays hidden for this activity.
     */
    private var receivedError: Boolean = false
    /**
     * Created in a field initializer, so it is bound to this activity from construction; only
     * downloadPic uses it.
     */
    val permissions = RxPermissions(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        // initData must follow setContentView because it writes tv_title and iv_support and
        // attaches the web view to rl_webview.
        initData()
        initView()
    }

    private fun initData() {
        // Missing extras become empty strings; an empty title is later replaced by the page title
        // in onPageFinished.
        var title = intent.getStringExtra("title") ?: ""
        var url = intent.getStringExtra("url") ?: ""
        val type = intent?.getStringExtra("type") ?: ""
        val token = User.getLoginToken()
        //拼接url后面的token和设备号
        if (isWelvavoHost(url) && token!= null && !token.isEmpty())
            url += if (url.contains("?")) "&token=${token}&device=Android&version=167"
                   else "?token=${token}&device=Android&version=167"
        // Any non-empty type replaces the title with the stored banner title, or with empty when
        // there is none; only type "1" also appends from=recharge, after the token parameters.
        if (type.isNotEmpty()) {
            title = BannerModel.getBannerModel()?.title ?: ""
            if (type == "1") //充值
                url += if (url.contains("?")) "&from=recharge" else "?from=recharge"
        }
        tv_title.text = title
        initAgentWeb(url)
        //需要时显示联系客服按钮
        if (intent.getBooleanExtra("for_support", false))
            iv_support.visibility = View.VISIBLE //联系客服
        //友盟统计(不带token)
        MobclickAgent.onEventObject(this, "h5_open", mapOf(Pair("title", title), Pair("url", url.replace("token=${token}&", ""))))
    }

    private fun isWelvavoHost(url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") return false
        val labels = uri.host?.lowercase()?.split('.') ?: return false
        return labels.size >= 2 && labels[labels.size - 2] == "welvavo"
    }

    /**
     * The back arrow first steps back in web history and finishes the activity only when there is
     * no earlier page.
     */
    private fun initView() {
        //联系客服
        iv_support.setOnClickListener {
            // Opens the support chat with the logged-in user's name, or the fallback label when
            // nobody is logged in.
            MQIntentBuilder(this)
                    .setClientInfo(hashMapOf(Pair("name", User.getLoginUser()?.userName ?: "未登录"))) //昵称
                    .build().also(this::startActivity)
        }
        //分享
        tv_share.setOnClickListener { startActivity(Intent(this, ShareActivity::class.java)) }
        //退出
        tv_quit.setOnClickListener { finish() }
        //返回
        tv_title_left_back.setOnClickListener { mAgentWeb?.let { if (!it.back()) finish() } }
    }

    /**
     * Builds the web view to fill rl_webview with the two clients defined below, starts loading
     * url, then changes settings and registers the script bridge.
     */
    private fun initAgentWeb(url: String) {
        val agentWeb = AgentWeb.with(this)
                .setAgentWebParent(rl_webview, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .setWebChromeClient(mWebChromeClient)
                .setWebViewClient(mWebViewClient)
                .createAgentWeb()
                .ready()
                .go(url)
        agentWeb.agentWebSettings.webSettings.run {
            blockNetworkImage = false//解决图片不显示
            allowFileAccess = true //设置可以访问文件
            allowFileAccessFromFileURLs = true //设置可以支持通过URL获取本地文件键值
            allowUniversalAccessFromFileURLs = false //设置不能支持通过URL获取本地文件键值
            // LOAD_NO_CACHE makes every load go to the network instead of the WebView cache.
            cacheMode = WebSettings.LOAD_NO_CACHE //不使用缓存
            domStorageEnabled = true //开启DOM缓存
        }

        // Page script calls these methods as window.android.<method>(...).
        agentWeb.jsInterfaceHolder.addJavaObject("android", AndroidInterface(this))

        // Assigned last, so mAgentWeb stays null until setup is done; the lifecycle overrides
        // reach it with safe calls.
        mAgentWeb = agentWeb
    }

    /**
     * WebView invokes bridge methods on a background thread, so each method checks that the
     * context is this activity and posts its work with runOnUiThread; with any other Context they
     * do nothing.
     */
    class AndroidInterface(val mContext: Context) {
        @JavascriptInterface
        fun goToCharge() {
            if (mContext is WebViewActivity) {
                mContext.runOnUiThread {
                    mContext.startActivity(Intent(mContext, PayChargeActivity::class.java))
                    // Closes the web page once the recharge screen is started, so that screen
                    // replaces it in the back stack.
                    mContext.finish()
                }
            }
        }

        @JavascriptInterface
        fun goToGameInfo(gameId: String?) {
            if (mContext is WebViewActivity) {
                mContext.runOnUiThread {
                    // Asks MyApplication to close an existing game-detail screen before starting a
                    // new one with gameId, which may be null.
                    MyApplication.destroyActivity("GameInfoActivity") //销毁游戏详情界面
                    mContext.startActivity(Intent(mContext, GameInfoActivity::class.java).putExtra("game_id", gameId))
                    mContext.finish()
                }
            }
        }

        @JavascriptInterface
        fun goToBrowser(url: String?) {
            if (mContext is WebViewActivity) {
                mContext.runOnUiThread { IntentUtils.goToBrowser(mContext, url) }
            }
        }

        @JavascriptInterface
        fun openGooglePlay(app_id: String) {
            if (mContext is WebViewActivity) {
                mContext.runOnUiThread {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://play.google.com/store/apps/details?id=$app_id")
                    // Binding the intent to this package makes the link open in the store app
                    // rather than a browser.
                    intent.setPackage("com.android.vending")
                    mContext.startActivity(intent)
                }
            }
        }

        @JavascriptInterface
        fun needUpdateUserInfo() {
            if (mContext is WebViewActivity) {
                // Posts UserInfoUpdatedEvent(2) on the default EventBus so subscribers reload the
                // user info.
                mContext.runOnUiThread { EventBus.getDefault().post(MainActivity.Companion.UserInfoUpdatedEvent(2)) }
            }
        }

        /**
         * platform selects the action in sharePictures: "download", "wechat" or "moment"; any
         * other value shows an error toast.
         */
        @JavascriptInterface
        fun pictureFile(base64: String?, platform: String?) {
            if (mContext is WebViewActivity) {
                mContext.runOnUiThread { mContext.sharePictures(base64, platform) }
            }
        }
    }


    /**
     * 处理文件上传的WebChromeClient实现类
     */
    private val mWebChromeClient = object : WebChromeClient() {
        // Every file input opens the gallery image picker whatever fileChooserParams asks for;
        // returning true commits to answering filePathCallback, which onActivityResult does.
        override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: android.webkit.WebChromeClient.FileChooserParams?): Boolean {
            mUploadMessageForAndroid5 = filePathCallback
            val i = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(Intent.createChooser(i, "请选择图片"), FILECHOOSER_RESULTCODE_FOR_ANDROID_5)
            return true
        }

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            // Runs on every progress step and turns on the crash reporter's JavaScript monitoring
            // for this view.
            CrashReport.setJavascriptMonitor(view, true)
            super.onProgressChanged(view, newProgress)
            // The share button appears only at 100 percent, with no error so far and with the
            // "share" extra set to true.
            if (newProgress == 100 && !receivedError && intent.getBooleanExtra("share", false))
                tv_share.visibility = View.VISIBLE
        }
    }

    /**
     * 处理各种通知&请求事件
     */
    private val mWebViewClient = object : WebViewClient() {

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            // Called for failed subresources as well as the main page, so any failed request
            // blocks the share button.
            receivedError = true
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            // SSL problems count as load errors for the share button too.
            super.onReceivedSslError(view, handler, error)
            receivedError = true
        }

        //没有传入标题时使用网页标题
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            val title = intent?.getStringExtra("title")
            // The page title replaces the header when no title was passed or when the passed title
            // is that one label; this runs after every finished page, so in-page navigation
            // updates the header as well.
            if (title == "战绩查询" || title.isNullOrEmpty()) {
                val webTitle = view?.title
                if (webTitle != null)
                    tv_title.text = webTitle
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
            // No pending chooser means nothing to answer.
            if (null == mUploadMessageForAndroid5) return

            val result = intent?.data

            // A cancelled pick returns no data, so an empty array is sent and the pending request
            // still ends.
            if (result != null)
                mUploadMessageForAndroid5!!.onReceiveValue(arrayOf(result))
            else
                mUploadMessageForAndroid5!!.onReceiveValue(arrayOf())
            // Cleared so a later result cannot reach the same callback twice.
            mUploadMessageForAndroid5 = null
        }
        super.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // AgentWeb gets the key first (the back key walks web history); unhandled keys fall
        // through to the default behaviour.
        return if (mAgentWeb!!.handleKeyEvent(keyCode, event)) true else super.onKeyDown(keyCode, event)
    }

    /**
     * Runs on the UI thread via pictureFile: validate the arguments, decode, show loadingDialog,
     * then dispatch; every path that showed the dialog dismisses it.
     */
    fun sharePictures(base64: String?, shareType: String?) {
        //判断是否销毁
        if (isDestroy()) return
        //判断图片参数是否为空
        if (base64.isNullOrEmpty() || shareType.isNullOrEmpty()) {
            Toast.makeText(this, "获取参数为空", Toast.LENGTH_SHORT).show()
            return
        }
        //转换成bitmap
        bitmap = convertStr2Bitmaph5(base64)
        // A failed decode leaves the field null and stops before the dialog is shown.
        if (bitmap == null) {
            Toast.makeText(this, "转换成bitmap为空", Toast.LENGTH_SHORT).show()
            return
        }
        //弹出加载Dialog
        loadingDialog.show()
        //根据参数赋值上传类型
        when (shareType) {
            "download" -> downloadPic() //下载图片
            "wechat" -> wechatShare(shareType) //分享好友
            "moment" -> wechatShare(shareType) //分享朋友圈
            else -> Toast.makeText(this, "获取H5传递参数错误", Toast.LENGTH_SHORT).show()
                    .apply { loadingDialog.dismiss() }
        }
    }

    /**
     * 保存图片到本地
     */
    private fun downloadPic() {
        // RxPermissions emits a single true only when both storage permissions are granted.
        permissions.request(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE).subscribe { granted ->
            if (granted) {
                // The save runs on a background thread, so both callbacks switch back to the UI
                // thread, skip work if the activity is destroyed, and free the bitmap.
                savePictures(bitmap!!, {
                    runOnUiThread {
                        if (isDestroy()) return@runOnUiThread
                        Toast.makeText(this, "下载图片失败", Toast.LENGTH_LONG).show()
                        loadingDialog.dismiss()
                        //回收资源
                        bitmap?.recycle()
                        bitmap = null
                    }
                }, {
                    runOnUiThread {
                        if (isDestroy()) return@runOnUiThread
                        SimpleToast.defaultShow(this, "下载图片成功,请到相册中查看")
                        loadingDialog.dismiss()
                        //回收资源
                        bitmap?.recycle()
                        bitmap = null
                    }
                })
            } else {
                loadingDialog.dismiss()
                // When permission is refused, the dialog's button opens this app's system settings
                // page so the user can grant it there.
                AlertDialog.Builder(this).setMessage("保存图片到手机中需要获取外置储存读写权限,请在接下来弹出的对话框中运行获取权限")
                        .setPositiveButton("确定") { _, _ ->
                            startActivity(Intent().apply {
                                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                data = Uri.fromParts("package", packageName, null)
                            })
                        }
                        .show()
            }
        }
    }

    /**
     * 微信分享
     */
    private fun wechatShare(shareType: String) {
        // Without the client app installed, the share stops and the dialog closes; otherwise
        // "wechat" maps to WEIXIN and any other type reaching here ("moment") to WEIXIN_CIRCLE.
        if (!WXUtil.isWXAppInstalled()) {
            Toast.makeText(this, "您还未安装微信客户端！", Toast.LENGTH_SHORT).show()
            loadingDialog.dismiss()
        } else {
            //设置分享参数
            val platform = if (shareType == "wechat") SHARE_MEDIA.WEIXIN else SHARE_MEDIA.WEIXIN_CIRCLE
            // The same bitmap serves as both the shared image and its thumbnail.
            val image = UMImage(this, bitmap)
            image.setThumb(UMImage(this, bitmap))
            //发起分享
            ShareAction(this).withMedia(image)
                    .setPlatform(platform).setCallback(object : UMShareListener {
                        // onResult, onError and onCancel each free the bitmap and close the
                        // dialog; onStart does nothing, so the dialog stays up while sharing runs.
                        override fun onResult(p0: SHARE_MEDIA?) {
                            bitmap?.recycle()
                            bitmap = null
                            if (loadingDialog.isShowing)
                                loadingDialog.dismiss()
                        }

                        override fun onError(p0: SHARE_MEDIA?, p1: Throwable?) {
                            bitmap?.recycle()
                            bitmap = null
                            if (loadingDialog.isShowing)
                                loadingDialog.dismiss()
                        }

                        override fun onCancel(p0: SHARE_MEDIA?) {
                            bitmap?.recycle()
                            bitmap = null
                            if (loadingDialog.isShowing)
                                loadingDialog.dismiss()
                        }

                        override fun onStart(p0: SHARE_MEDIA?) {}
                    }).share()
        }
    }

    /**
     * 前端返回的base64转bitmap
     */
    private fun convertStr2Bitmaph5(str: String): Bitmap?{
        var bitmap: Bitmap? = null
        try {
            // Keeps the text after the last comma, so "data:image/png;base64,AAAA" becomes "AAAA";
            // with no comma, lastIndexOf gives -1 and the whole string is used.
            val base64 = str.substring(str.lastIndexOf(",") + 1)
            // Invalid base64 throws IllegalArgumentException, a RuntimeException caught below, so
            // the result is null; decodeByteArray also returns null for bytes that are not an
            // image.
            val decodeBytes = Base64.getDecoder().decode(base64)
            bitmap = BitmapFactory.decodeByteArray(decodeBytes, 0, decodeBytes.size)
        } catch (e: java.lang.RuntimeException) {
            e.printStackTrace()
        }
        return bitmap
    }

    /**
     * 保存图片到相册
     */
    fun savePictures(bitmap: Bitmap, onFailure: () -> Unit, onResponse: () -> Unit) = Thread {
        // Each call starts a new thread, so both callbacks run off the UI thread; a null row URI
        // from the insert goes straight to onFailure.
        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
        uri?.let { contentResolver.openOutputStream(it).use {
            // Writes JPEG at quality 100, and compress's return value picks which callback runs.
            val success = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            if (success) onResponse() else onFailure()}
        } ?: onFailure()
    }.start()

    override fun onPause() {
        // Pauses the web view before the activity's own pause handling.
        mAgentWeb?.webLifeCycle?.onPause()
        super.onPause()
    }

    override fun onResume() {
        mAgentWeb?.webLifeCycle?.onResume()
        super.onResume()
    }

    /**
     * The bitmap is released whenever the activity stops; a later pictureFile call decodes a new
     * one.
     */
    override fun onStop() {
        super.onStop()
        //回收资源
        bitmap?.recycle()
        bitmap = null
    }

    override fun onDestroy() {
        bitmap?.recycle()
        bitmap = null
        // Destroys the web view before the activity is torn down.
        mAgentWeb?.webLifeCycle?.onDestroy()
        super.onDestroy()
    }

    companion object {
        /**
         * Request code that links the chooser launched in onShowFileChooser to its
         * onActivityResult branch.
         */
        const val FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 2
        val TAG: String= WebViewActivity::class.java.simpleName
    }

}
