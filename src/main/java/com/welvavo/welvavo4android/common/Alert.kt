/*
 * Shows message in a modal dialog whose single confirm button is handled by OkClickListener.
 */
package com.welvavo.welvavo4android.common

import android.app.AlertDialog
import android.content.Context

import com.welvavo.welvavo4android.activity.OkClickListener

fun showAlert(ctx: Context, message: String) {
    AlertDialog.Builder(ctx)
        .setMessage(message)
        .setPositiveButton("确定", OkClickListener)
        .show()
}
