/*
 * Dialog that uses the dialog_untran theme by default and cannot be cancelled by back or an
 * outside touch.
 */
package com.welvavo.welvavo4android.base

import android.app.Dialog
import android.content.Context

import com.welvavo.welvavo4android.R

open class BaseDialog(
    ctx: Context,
    theme: Int = R.style.dialog_untran
) : Dialog(ctx, theme) {

    init {
       setCanceledOnTouchOutside(false)
        setCancelable(false)
    }
}
