/*
 * Lets a user reset a password by phone number and then logs them straight in with the new
 * password. Tapping the code link opens a lazily built image-captcha dialog. Each time it is
 * shown, it makes a fresh random key and loads the captcha image for that key. Confirming sends
 * the number, the typed captcha and that key to request an SMS code. The update button sends the
 * number, new password and SMS code. The form values are read from the view on each access, and
 * the fragment stays on EventBus from onCreate to onDestroy so a one-click-login event can fill
 * and lock the number field.
 */
package com.welvavo.welvavo4android.fragment

import android.app.AlertDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.LoginActivity
import com.welvavo.welvavo4android.activity.UserOneClickLoginMessageEvent
import com.welvavo.welvavo4android.model.BaseModel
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

class MobileForgetFragment : Fragment() {

    val TAG = this::class.java.simpleName
    /**
     * Random key shared by the captcha image and the verify-code request; both must use the same
     * value. It stays null until the dialog is first shown, which is when the show listener calls
     * refreshDialogData.
     */
    private var key: String? = null
    /**
     * Built once, on first use, so the two lateinit views are assigned here before
     * refreshDialogData can touch them; calling refreshDialogData earlier would throw an
     * uninitialized-property error.
     */
    private val captchaDialog: AlertDialog by lazy {
        // Filled in by the show listener; until then the text watcher's safe call does nothing.
        var positiveButton: Button? = null

        val builder = AlertDialog.Builder(context)
        builder.setTitle("输入图像验证码")

        val layout =
            View.inflate(builder.context, R.layout.dialog_register_verify_catcha, null)
        ivVerifyCaptcha = layout.findViewById(R.id.iv_verify_captcha)
        // Tapping the image gets a new key and image, which also clears the typed captcha.
        ivVerifyCaptcha.setOnClickListener {
            refreshDialogData()
        }
        etVerifyCaptcha = layout.findViewById(R.id.et_verify_captcha)
        etVerifyCaptcha.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Confirm is enabled only for non-blank input, e.g. "  " keeps it disabled.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                positiveButton?.apply {
                    isEnabled = !s!!.isBlank()
                }
            }

        })
        builder.setView(layout)
        // Null listeners here; the real click handler is installed in the show listener and
        // replaces the default one, so a click does not close the dialog. Only a successful
        // getVerifyCode dismisses it.
        builder.setPositiveButton("确定", null)
        builder.setNegativeButton("取消", null)

        val dialog = builder.create()
        // Runs on every show: the button starts disabled and the key, image and input are reset.
        // positiveButton is set before refreshDialogData, so the cleared text re-disables it
        // through the watcher.
        dialog.setOnShowListener {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.isEnabled = false
            button.setOnClickListener {
                Log.d(TAG, "key:$key verify:${etVerifyCaptcha.text}")
                getVerifyCode(mobile, etVerifyCaptcha.text.toString(), key!!)
            }
            positiveButton = button
            refreshDialogData()
        }

        return@lazy dialog
    }
    private lateinit var ivVerifyCaptcha: ImageView
    private lateinit var etVerifyCaptcha: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    private fun initView() {
        requireView().findViewById<TextView>(R.id.tv_mobile_verify_code).setOnClickListener {
            // Only emptiness is checked; the format of the number is left to the server.
            if (mobile.isEmpty()) {
                Toast.makeText(context, "手机不能为空", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            captchaDialog.show()
        }
        requireView().findViewById<Button>(R.id.btn_mobile_psd_update).setOnClickListener {
            // The SMS code is not checked locally; an empty one is sent and the server decides.
            if (password.isEmpty()) {
                Toast.makeText(context, "密码不能为空!", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            if (password2 != password) {
                Toast.makeText(context, "两次输入的密码不一致,请重新输入!", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            mobilePasswordUpdate(mobile, password, verifyCode)
        }
    }

    /**
     * Builds a new Retrofit client on each call. On Android, Retrofit delivers enqueue callbacks
     * on the main thread, so the toasts here are allowed.
     */
    private fun mobilePasswordUpdate(mobile: String, password: String, verifyCode: String) {
        val retrofit = Retrofit.Builder()
            .baseUrl("https://api.app.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val service = retrofit.create(LoginService::class.java)
        service.updatePwd(mobile, password, verifyCode).enqueue(object : Callback<BaseModel<Any>> {
            override fun onFailure(call: Call<BaseModel<Any>>, t: Throwable) {
                // Context is null once the fragment is detached; a toast then would have nothing
                // to attach to.
                if (context == null) {
                    return
                }
                Toast.makeText(context, "连接服务器异常...", Toast.LENGTH_LONG).show()
            }

            override fun onResponse(
                call: Call<BaseModel<Any>>,
                response: Response<BaseModel<Any>>
            ) {
                // The answer can arrive after the user has left the page, and a toast needs a
                // context. A missing body is dropped with no toast.
                if (context == null) {
                    return
                }
                if (response == null || response.body() == null) {
                    return
                }
                val data = response.body()
                // A code of 0 means success; any other code shows the server's msg after a failure
                // prefix.
                if (data!!.code == 0) {
                    Toast.makeText(context, data.msg, Toast.LENGTH_SHORT).show()
                    // 密码重置后，立刻使用密码登录
                    LoginActivity.mobileLogin(context, mobile, password)
                } else {
                    Toast.makeText(context, "重置密码失败:${data.msg}", Toast.LENGTH_LONG).show()
                }
            }

        })
    }

    /**
     * Each getter re-reads its EditText, so values reflect the field at the moment of access;
     * requireView throws if the view is gone.
     */
    private val mobile: String
        get() {
            return requireView().findViewById<EditText>(R.id.et_mobile).text.toString()
        }

    private val password: String
        get() {
            return requireView().findViewById<EditText>(R.id.et_password).text.toString()
        }
    private val password2: String
        get() {
            return requireView().findViewById<EditText>(R.id.et_password2).text.toString()
        }
    private val verifyCode: String
        get() {
            return requireView().findViewById<EditText>(R.id.et_verify_code).text.toString()
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with no parent; the fragment manager attaches the view itself.
        return inflater.inflate(R.layout.fragment_login_mobile_forget, null)
    }

    /**
     * Example: each call yields a new UUID key, requests the captcha image with that key as a
     * query parameter, and empties the input.
     */
    fun refreshDialogData() {
        key = UUID.randomUUID().toString()
        val url = "https://api.app.example/api/register/getCaptcha?key=$key"
        Glide.with(this).load(url).into(ivVerifyCaptcha)
        etVerifyCaptcha.setText("")
    }

    /**
     * On success, shows the server's msg and closes the dialog. On a non-zero code or a failure,
     * the dialog stays open with the same key and image, so the user can retry without a new
     * captcha.
     */
    fun getVerifyCode(mobile: String, captcha: String, key: String) {
        val retrofit = Retrofit.Builder()
            .baseUrl("https://api.app.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val service = retrofit.create(LoginService::class.java)
        val call = service.getVerifyCode(mobile, captcha, key)
        call.enqueue(object : Callback<BaseModel<Any>> {
            override fun onResponse(
                call: Call<BaseModel<Any>>,
                response: Response<BaseModel<Any>>
            ) {
                if (context == null) {
                    return
                }
                // Unlike the password update, a missing body here shows the connection-error
                // toast.
                if (response == null || response.body() == null) {
                    Toast.makeText(context, "连接服务器异常...", Toast.LENGTH_LONG).show()
                    return
                }
                val data = response.body()
                if (data!!.code == 0) {
                    Toast.makeText(context, data.msg, Toast.LENGTH_SHORT).show()
                    captchaDialog.dismiss()
                } else {
                    Toast.makeText(context, data.msg, Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: Call<BaseModel<Any>>, t: Throwable) {
                if (context == null) {
                    return
                }
                Toast.makeText(context, "连接服务器异常...", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Delivered on the main thread, since it edits views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOneClickLogin(event: UserOneClickLoginMessageEvent) {
        Log.d(TAG,"onOneClickLogin")
        // Reaches a page whose view is gone (on the back stack): nothing to fill then.
        if (view == null) return
        requireView().findViewById<EditText>(R.id.et_mobile).isEnabled = false
        requireView().findViewById<EditText>(R.id.et_mobile).setText(event.mobile)
    }


    /**
     * Pairs with the register call in onCreate. Registration outlives the view, which is why the
     * event handler checks for a missing view.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
