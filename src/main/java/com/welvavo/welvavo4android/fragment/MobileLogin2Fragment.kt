/*
 * Drives a phone-number login screen: the user enters an 11-digit number, asks for an SMS code
 * (directly or after an image captcha in a dialog), then sends number and code to log in. Each
 * request builds its own Retrofit LoginService, and every callback first checks context and
 * isFinish, so replies that arrive after the view is torn down are dropped. A successful login
 * stores the token in User.loginToken and posts UserLoginMessageEvent on EventBus. The fragment
 * also listens for UserOneClickLoginMessageEvent to pre-fill number and code, and the captcha
 * dialog shares key and two lateinit views with refreshDialogData.
 */
package com.welvavo.welvavo4android.fragment

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.gson.internal.LinkedTreeMap
import com.welvavo.welvavo4android.MyApplication
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.UserLoginMessageEvent
import com.welvavo.welvavo4android.activity.UserOneClickLoginMessageEvent
import com.welvavo.welvavo4android.activity.WebViewActivity
import com.welvavo.welvavo4android.config.GlideApp
import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.Settings4Mobile
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.service.retrofit.LoginService
import com.welvavo.welvavo4android.util.LogUploadHttp
import com.umeng.analytics.MobclickAgent

import java.util.UUID

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MobileLogin2Fragment : Fragment() {
    val TAG = javaClass.simpleName

    /**
     * Set true in onDestroyView and false again in onViewCreated; the network callbacks return
     * early while it is true, so late replies never touch a view that is gone.
     */
    var isFinish = false

    /**
     * Looked up on each access, so it always reads the current text; reading it while no view
     * exists throws from requireView.
     */
    private val mobile get() = requireView().findViewById<EditText>(R.id.et_mobile).text.toString()
    private val verifyCode get() = requireView().findViewById<EditText>(R.id.et_verify_code).text.toString()

    /**
     * Read once when the fragment is constructed: 1 skips the image captcha, while any other
     * value, or missing settings (giving 0), opens the captcha dialog.
     */
    private val isHideCaptcha: Int = Settings4Mobile.settings4Mobile?.is_hide_captcha ?: 0
    /**
     * Null when the settings are not loaded.
     */
    private val mobileGiftHours: Int? by lazy { Settings4Mobile.settings4Mobile?.mobile_gift_hours }

    /**
     * Assigned only when captchaDialog is first built, so refreshDialogData must not run before
     * that.
     */
    lateinit var ivVerifyCaptcha: ImageView
    lateinit var etVerifyCaptcha: EditText
    /**
     * Random id sent with the captcha image request and again with getVerifyCode, so the typed
     * captcha is paired with the image it came from.
     */
    var key: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_login_mobile_login2, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A page back from the back stack answers again.
        isFinish = false
        initView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered for the whole fragment lifetime, not just while the view exists, which is why
        // onOneClickLogin checks for a null view.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    private fun initView() {
        val cbAcceptPrivate: CheckBox = requireView().findViewById(R.id.cb_accept_private)
        // The submit button follows the agreement box; its click handler checks the box again as
        // well.
        cbAcceptPrivate.setOnCheckedChangeListener { _, isChecked ->
            requireView().findViewById<TextView>(R.id.btn_mobile_register).isEnabled = isChecked
        }

        // 用户协议
        requireView().findViewById<TextView>(R.id.tv_login_private).setOnClickListener {
            // When the settings or the agreement link are absent, the click does nothing.
            Settings4Mobile.settings4Mobile?.user_agreement?.also {
                startActivity(
                    Intent(
                        requireContext(),
                        WebViewActivity::class.java
                    ).apply {
                        putExtra("title", "用户协议")
                        putExtra("url", it)
                    })
            }
        }

        // 判断是否开启注册赠送
        val str = if (mobileGiftHours != null) {
            // Example: 24 gift hours shows the login label, while 0, a negative value or null
            // shows the register label.
            if (mobileGiftHours!! > 0) "立即登陆" else "注  册"
        } else {
            "注  册"
        }
        requireView().findViewById<TextView>(R.id.btn_mobile_register).text = str

        // 获取手机验证码
        requireView().findViewById<TextView>(R.id.tv_mobile_verify_code).setOnClickListener {
            if (mobile.isEmpty()) {
                Toast.makeText(context, "请输入手机号码", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // Only the length is checked: any 11 characters pass.
            if (mobile.length != 11) {
                Toast.makeText(context, "请输入正确手机号码", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // Focus moves to the code field so the SMS code can be typed next; with the captcha
            // hidden, fixed captcha and key values are sent.
            if (isHideCaptcha == 1) {
                requireView().findViewById<EditText>(R.id.et_verify_code).requestFocus()
                getVerifyCode(
                    requireView().findViewById<EditText>(R.id.et_mobile).text.toString(),
                    "123",
                    "123"
                )
            } else {
                // The dialog is built on first show and reused afterwards.
                captchaDialog.show()
            }
        }

        // 注册 / 登录
        requireView().findViewById<TextView>(R.id.btn_mobile_register).setOnClickListener {
            // Checks run in the order agreement, empty number, length, empty code; the first that
            // fails shows a toast and stops the submit.
            if (requireView().findViewById<CheckBox>(R.id.cb_accept_private).isChecked.not()) {
                Toast.makeText(context, "必须先同意相关服务和隐私政策", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            if (mobile.isEmpty()) {
                Toast.makeText(context, "请输入手机号码", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            if (mobile.length != 11) {
                Toast.makeText(context, "请输入正确手机号码", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            if (verifyCode.isEmpty()) {
                Toast.makeText(context, "请输入验证码", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            mobileLoginBySms(mobile, verifyCode)
        }
    }

    private fun mobileLoginBySms(mobile: String, verifyCode: String) {
        // Reports event 2002 before the request; both failure paths below report 2004.
        LogUploadHttp.instance.user(2002)
        Retrofit.Builder()
            .baseUrl("https://api.service.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(LoginService::class.java)
            .mobileLoginBySms(mobile, verifyCode, getString(R.string.channel_id))
            .enqueue(object : Callback<BaseModel<Any>> {
                override fun onResponse(
                    call: Call<BaseModel<Any>>,
                    response: Response<BaseModel<Any>>?
                ) {
                    // A null context means the fragment is detached, so the reply is ignored.
                    if (context != null) {
                        if (isFinish) return

                        // Success needs both an HTTP success and code 0. Gson decodes an Any
                        // payload into a LinkedTreeMap, so the token is read from it by key.
                        // Without a String token no login event is posted, but the server message
                        // is still shown.
                        if (response!!.isSuccessful && response.body()?.code == 0) {
                            ((response.body()?.data as LinkedTreeMap<*, *>)["token"] as? String)?.let {
                                // 保存状态
                                User.loginToken = it
                                // 登录成功
                                EventBus.getDefault().post(UserLoginMessageEvent(it))
                                // 统计
                                MobclickAgent.onEvent(context, "login_by_sms")
                                MobclickAgent.onProfileSignIn(
                                    MyApplication.app.deviceId,
                                    "sms"
                                )
                            }
                            response.body()!!.msg?.let {
                                if (it.isNotEmpty()) {
                                    Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
                                }
                            }
                        } else {
                            LogUploadHttp.instance.user(2004, response.body()?.msg.toString())
                            Toast.makeText(context, response.body()?.msg, Toast.LENGTH_LONG).show()
                        }
                    }
                }

                override fun onFailure(call: Call<BaseModel<Any>>, t: Throwable) {
                    if (context != null) {
                        if (isFinish) return

                        // Reached on transport errors, when no HTTP response was received.
                        LogUploadHttp.instance.user(2004, "连接服务器异常")

                        Toast.makeText(context, "连接服务器异常...", Toast.LENGTH_LONG).show()
                        Log.e(TAG, "mobileLoginBySms onFailure", t)
                    }
                }
            })
    }

    /**
     * Built lazily from the fragment's context. The positive button gets a null listener here and
     * its real listener in the show listener, so a tap does not close the dialog; only a
     * successful getVerifyCode dismisses it.
     */
    private val captchaDialog: AlertDialog by lazy {
        var buttonOK: Button? = null

        val builder = AlertDialog.Builder(context)
        builder.setTitle("输入图像验证码")

        val view = View.inflate(builder.context, R.layout.dialog_register_verify_catcha, null)
        ivVerifyCaptcha = view.findViewById(R.id.iv_verify_captcha)
        ivVerifyCaptcha.setOnClickListener { refreshDialogData() }
        etVerifyCaptcha = view.findViewById(R.id.et_verify_captcha)
        etVerifyCaptcha.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // OK is enabled only while the captcha text is not blank; buttonOK stays null
                // until the dialog first shows.
                buttonOK?.isEnabled = !s!!.isBlank()
            }
        })
        builder.setView(view)
        builder.setPositiveButton("确定", null)
        builder.setNegativeButton("取消", null)

        val dialog = builder.create()
        // Runs on every show: OK starts disabled, its handler is installed, and refreshDialogData
        // loads a new image under a new key.
        dialog.setOnShowListener {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.isEnabled = false
            button.setOnClickListener {
                if (button.context != null) {
                    Log.d(TAG, "key:$key verify:${etVerifyCaptcha.text}")
                    requireView().findViewById<EditText>(R.id.et_verify_code).requestFocus()
                    // key is non-null here because refreshDialogData set it when the dialog was
                    // shown.
                    getVerifyCode(
                        requireView().findViewById<EditText>(R.id.et_mobile).text.toString(),
                        etVerifyCaptcha.text.toString(),
                        key!!
                    )
                }
            }
            buttonOK = button
            refreshDialogData()
        }

        dialog
    }

    internal fun refreshDialogData() {
        // Each refresh, from a tap on the image or a new show, replaces the key, so the next
        // submit sends the key of the image now on screen.
        key = UUID.randomUUID().toString()
        GlideApp.with(this).load("https://api.service.example/api/register/getCaptcha?key=$key").into(
            ivVerifyCaptcha
        )
        // Clearing the text also disables OK again through the text watcher.
        etVerifyCaptcha.setText("")
    }

    /**
     * Shared by the hidden-captcha path and the dialog. On code 0 it shows the server message and
     * dismisses the dialog; on the hidden-captcha path that first access builds the dialog without
     * showing it.
     */
    internal fun getVerifyCode(mobile: String, captcha: String, key: String) {
        Retrofit.Builder()
            .baseUrl("https://api.service.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(LoginService::class.java)
            .getVerifyCode(mobile, captcha, key)
            .enqueue(object : Callback<BaseModel<Any>> {
                override fun onFailure(call: Call<BaseModel<Any>>, t: Throwable) {
                    if (context != null) {
                        if (isFinish) return
                        Toast.makeText(context, "连接服务器异常...", Toast.LENGTH_LONG).show()
                    }
                }

                override fun onResponse(
                    call: Call<BaseModel<Any>>,
                    response: Response<BaseModel<Any>>?
                ) {
                    if (context != null) {
                        if (isFinish) return
                        // A response without a body gets the same connection-error toast as a
                        // transport failure.
                        response?.also {
                            it.body()?.also { body ->
                                if (body.code == 0) {
                                    Toast.makeText(context, body.msg, Toast.LENGTH_SHORT).show()
                                    captchaDialog.dismiss()
                                } else {
                                    Toast.makeText(context, body.msg, Toast.LENGTH_LONG).show()
                                }
                            } ?: Toast.makeText(context, "连接服务器异常...", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            })
    }

    /**
     * Delivered on the main thread, so the handler can change views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOneClickLogin(event: UserOneClickLoginMessageEvent) {
        Log.d(TAG, "onOneClickLogin")
        // Reaches a page whose view is gone (on the back stack): nothing to fill then.
        if (view == null) return
        // 隐藏验证码的显示框
        requireView().findViewById<LinearLayout>(R.id.ll_verify_code).visibility = View.GONE
        // 将后台发给app的验证码填入edittext
        requireView().findViewById<EditText>(R.id.et_verify_code).setText(event.regVerifyCode)
        // The number field is locked so the number sent matches the code taken from the event.
        requireView().findViewById<EditText>(R.id.et_mobile).isEnabled = false
        requireView().findViewById<EditText>(R.id.et_mobile).setText(event.mobile)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // From here on, pending callbacks find isFinish true and return without touching the view.
        isFinish = true
    }
}
