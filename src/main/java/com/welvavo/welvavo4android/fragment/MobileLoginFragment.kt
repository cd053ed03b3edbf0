/*
 * Phone-number login page. The login button requires the privacy checkbox and then hands the
 * number and password to LoginActivity.mobileLogin. A text link asks the host activity to switch
 * to the forget page. As on that page, the fragment is registered on EventBus from onCreate to
 * onDestroy. A one-click-login event fills the number field and disables editing.
 */
package com.welvavo.welvavo4android.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.LoginActivity
import com.welvavo.welvavo4android.activity.UserOneClickLoginMessageEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MobileLoginFragment : Fragment() {

    private val TAG = this::class.java.simpleName

    /**
     * Both getters read their field at click time through requireView.
     */
    private val mobile: String
        get() {
            return requireView().findViewById<EditText>(R.id.et_mobile).text.toString()
        }

    private val password: String
        get() {
            return requireView().findViewById<EditText>(R.id.et_password).text.toString()
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated with no parent; the fragment manager attaches it.
        return inflater.inflate(R.layout.fragment_login_mobile_login, null)
    }

    /**
     * initView runs here, after onCreateView, so requireView returns the inflated layout.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    /**
     * Pairs with the register call in onCreate.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    private fun initView() {
        requireView().findViewById<Button>(R.id.btn_mobile_login).setOnClickListener {
            val cbAcceptPrivate = requireView().findViewById<CheckBox>(R.id.cb_accept_private)
            if (!cbAcceptPrivate.isChecked) {
                Toast.makeText(context, "必须先同意相关服务和隐私政策", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // No emptiness check is made here.
            LoginActivity.mobileLogin(context, mobile, password)
        }
        // The cast requires the host activity to be LoginActivity; any other host throws
        // ClassCastException on tap.
        requireView().findViewById<TextView>(R.id.tv_mobile_forget).setOnClickListener {
            (this.activity as LoginActivity).switchToPage(LoginActivity.PAGE_FORGET)
        }
    }

    /**
     * Delivered on the main thread because it changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOneClickLogin(event: UserOneClickLoginMessageEvent) {
        Log.d(TAG,"onOneClickLogin")
        // Reaches a page whose view is gone (on the back stack): nothing to fill then.
        if (view == null) return
        requireView().findViewById<EditText>(R.id.et_mobile).isEnabled = false
        requireView().findViewById<EditText>(R.id.et_mobile).setText(event.mobile)
    }
}
