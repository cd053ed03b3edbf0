package com.welvavo.welvavo4android.activity

import android.content.Context
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity

import com.welvavo.welvavo4android.base.LoadingDialog

open class BaseActivity : AppCompatActivity() {

    val loadingDialog: LoadingDialog by lazy { LoadingDialog(this) }

    /**
     * Set in onDestroy; request callbacks check it to drop replies that come after the screen is gone.
     */
    @get:JvmName("getIsDestroy")
    var isDestroy = false
        private set

    fun isDestroy(): Boolean = isDestroy

    fun hideKeyboard() {
        val view = currentFocus ?: window.decorView
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onDestroy() {
        isDestroy = true
        super.onDestroy()
    }
}
