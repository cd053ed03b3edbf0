/*
 * Registers a new account by phone number: the user enters mobile, password, SMS code and an
 * optional referral code, must tick the privacy checkbox, and a successful registration goes
 * straight into a mobile login with the same credentials. The SMS code is requested through a
 * lazily built image-captcha dialog, where each refresh makes a random key, loads the captcha
 * image for that key, and the confirm button sends mobile, typed captcha and key together. The
 * fragment listens on the default EventBus from onCreate to onDestroy, so a one-click-login event
 * can prefill the number and code. Network callbacks check context first because they may arrive
 * after the fragment is detached.
 */
package com.welvavo.welvavo4android.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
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
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.LoginActivity
import com.welvavo.welvavo4android.activity.UserOneClickLoginMessageEvent
import com.welvavo.welvavo4android.config.GlideApp
import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.Settings4Mobile
import com.welvavo.welvavo4android.service.retrofit.LoginService

import java.util.UUID

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MobileRegisterFragment : Fragment() {
    val TAG = javaClass.simpleName

    /**
     * Read once on first access; null when the settings or the field are missing, and then the
     * button shows the plain label.
     */
    private val mobileGiftHours by lazy {
        Settings4Mobile.getSettings4Mobile()?.mobile_gift_hours2
    }
    /**
     * Built on first show, so it needs an attached context; building it is also what assigns
     * ivVerifyCaptcha and etVerifyCaptcha, so refreshDialogData must not run before this lazy
     * value is first touched.
     */
    private val captchaDialog: Dialog by lazy {
        // Set once the dialog is shown
        var positiveButton: Button? = null
        val builder = AlertDialog.Builder(context);
        builder
                .setTitle("输入图像验证码")

        val layout = View.inflate(builder.context, R.layout.dialog_register_verify_catcha, null)

        // Tapping the image swaps in a new key and image and clears the typed captcha.
        ivVerifyCaptcha = layout.findViewById<ImageView>(R.id.iv_verify_captcha).apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    refreshDialogData()
                }
            })

        }
        etVerifyCaptcha = layout.findViewById<EditText>(R.id.et_verify_captcha).apply {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(p0: CharSequence?, start: Int, before: Int, count: Int) {
                    // positiveButton is still null before the dialog's first show, so edits made
                    // then change nothing.
                    positiveButton?.isEnabled = !p0!!.isBlank()
                }

                override fun afterTextChanged(p0: Editable?) {
                }
            })
        }
        builder.setView(layout)
        // A null listener here, replaced in onShow by a listener set on the button itself, keeps
        // the dialog open after a click; it is only dismissed when the code request succeeds.
        builder.setPositiveButton("确定", null)
        builder.setNegativeButton("取消", null)
        val dialog = builder.create()
        dialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(p0: DialogInterface?) {
                // getButton only yields the button once the dialog is shown, which is why this
                // wiring lives in onShow.
                positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE).apply {
                    // Disabled until a captcha is entered.
                    isEnabled = false

                    setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            Log.d(TAG, "key:${key} verify:${etVerifyCaptcha.text}")
                            // The number is read from the form at click time, so edits made after
                            // opening the dialog are used.
                            val mobile = requireView().findViewById<EditText>(R.id.et_mobile).text.toString()

                            getVerifyCode(mobile,etVerifyCaptcha.text.toString(),key!!)
                        }

                    })
                }

                // Every show starts with a fresh key and image; clearing the field also runs the
                // watcher, which disables the button again.
                refreshDialogData()
            }

        })
        dialog
    }


    /**
     * Null until the first refresh; the same value goes into the captcha image URL and the code
     * request, pairing the image with the answer.
     */
    var key: String? = null
    lateinit var ivVerifyCaptcha: ImageView
    lateinit var etVerifyCaptcha: EditText
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login_mobile_register, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration spans view destruction, so events can arrive while the view is gone, which
        // onOneClickLogin checks for.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Each getter reads the live field text on every call; only the referral code is trimmed.
     */
    private fun getMobile(): String = requireView().findViewById<EditText>(R.id.et_mobile).text.toString()
    private fun getPassword(): String = requireView().findViewById<EditText>(R.id.et_password).text.toString()
    private fun getVerifyCode(): String = requireView().findViewById<EditText>(R.id.et_verify_code).text.toString()
    private fun getAffCodeMobile(): String = requireView().findViewById<EditText>(R.id.et_aff_code).text.toString().trim()
    /**
     * Until the checkbox first changes, the register button keeps whatever state the layout gives
     * it, which is why the register click re-checks the box.
     */
    private fun initView() {
        //隐私协议
        requireView().findViewById<CheckBox>(R.id.cb_accept_private).setOnCheckedChangeListener { buttonView, isChecked ->
            requireView().findViewById<Button>(R.id.btn_mobile_register).isEnabled = isChecked
            requireView().findViewById<Button>(R.id.btn_mobile_register).alpha = if (isChecked) 1f else 0.2f
        }


        //注册按钮
        requireView().findViewById<Button>(R.id.btn_mobile_register).apply {
            // For example, 24 gift hours puts 24 into the label, while 0, a negative value or null
            // gives the plain label.
            text = mobileGiftHours?.let { if (it > 0) "注册并领取${it}小时免费加速时长" else "注册" } ?: "注册"
        }
        //验证码
        requireView().findViewById<Button>(R.id.tv_mobile_verify_code).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Only an empty field is rejected; whitespace alone passes the length check.
                if (getMobile().length == 0) {
                    Toast.makeText(context, "手机不能为空", Toast.LENGTH_LONG).show()
                    return
                }
                captchaDialog.show()

            }
        })
        //注册
        requireView().findViewById<Button>(R.id.btn_mobile_register).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!requireView().findViewById<CheckBox>(R.id.cb_accept_private).isChecked) {
                    Toast.makeText(context, "必须先同意相关服务和隐私政策", Toast.LENGTH_LONG).show()
                    return
                }
                // Password and code are not checked locally; the server's code and msg decide the
                // outcome.
                mobileRegister(getMobile(), getPassword(), getVerifyCode(), getAffCodeMobile())
            }
        })

    }

    /**
     * A new Retrofit client is built per call. On code 0 the server message is shown and
     * LoginActivity.mobileLogin is started with the same mobile and password; a null body shows
     * nothing.
     */
    private fun mobileRegister(mobile: String, password: String, verifyCode: String, affCodeMobile: String) {
        val retrofit = Retrofit.Builder()
                .baseUrl("https://api.accel-service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        val loginService = retrofit.create(LoginService::class.java)
        loginService.mobile(mobile, password, verifyCode, affCodeMobile).enqueue(object : Callback<BaseModel<Any>> {
            override fun onFailure(call: Call<BaseModel<Any>>, t: Throwable) {
                // Callbacks can fire after the fragment is detached, when there is no context for
                // a toast.
                if (context == null) {
                    return
                }
                Toast.makeText(context, "连接服务器异常...", Toast.LENGTH_LONG).show()
            }

            override fun onResponse(call: Call<BaseModel<Any>>, response: Response<BaseModel<Any>>?) {
                if (context == null) { // fragment no longer attached
                    return
                }
                response?.body()?.apply {
                    if (code == 0) {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                        LoginActivity.mobileLogin(context, mobile, password)
                    } else {
                        Toast.makeText(context, "注册失败:${msg}", Toast.LENGTH_LONG).show()
                    }
                }
            }

        })

    }


    /**
     * Glide.with(this) ties the image load to this fragment's lifecycle. The key is replaced
     * before the URL is built, so the image and any later code request use the same new key.
     */
    internal fun refreshDialogData() {
        key = UUID.randomUUID().toString()
        GlideApp.with(this)
                .load("https://api.accel-service.example/api/register/getCaptcha?key=" + key)
                .into(ivVerifyCaptcha)
        etVerifyCaptcha.setText("")
    }


    /**
     * On code 0 the dialog is dismissed; on other codes it stays open with the same key and image,
     * so the user can retry or tap the image for a new one. Unlike registration, a null body here
     * shows the generic connection toast.
     */
    internal fun getVerifyCode(mobile: String, captcha: String,key:String) {

        val retrofit = Retrofit.Builder()
                .baseUrl("https://api.accel-service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        retrofit.create(LoginService::class.java).getVerifyCode(mobile,captcha,key).enqueue(
                object : Callback<BaseModel<Any>> {
                    override fun onFailure(call: Call<BaseModel<Any>>, t: Throwable) {
                        if (context == null) {
                            return
                        }
                        Toast.makeText(context, "连接服务器异常...", Toast.LENGTH_LONG).show()

                    }

                    override fun onResponse(call: Call<BaseModel<Any>>, response: Response<BaseModel<Any>>?) {
                        if (context == null) {
                            return
                        }
                        response?.body()?.apply {
                            if (code == 0) {
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                                captchaDialog.dismiss()
                            } else {
                                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                            }
                        } ?: Toast.makeText(context, "连接服务器异常...", Toast.LENGTH_LONG).show()
                    }

                }
        )
    }

    /**
     * Runs on the main thread. It hides the code row but writes the event's code into the hidden
     * field, so getVerifyCode() still sends it on register, and it disables the mobile field so
     * the submitted number stays the one from the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOneClickLogin(event: UserOneClickLoginMessageEvent) {
        Log.d(TAG,"onOneClickLogin")
        // Reaches a page whose view is gone (on the back stack): nothing to fill then.
        if (view == null) return
        requireView().findViewById<LinearLayout>(R.id.ll_verify_code).visibility = View.GONE
        requireView().findViewById<EditText>(R.id.et_verify_code).setText(event.regVerifyCode)

        requireView().findViewById<EditText>(R.id.et_mobile).isEnabled=false
        requireView().findViewById<EditText>(R.id.et_mobile).setText(event.mobile)
    }


}
