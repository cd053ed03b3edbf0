/*
 * Dialog button listener with an empty body; the dialog is still dismissed by AlertDialog when
 * pressed.
 */
package com.welvavo.welvavo4android.activity

import android.content.DialogInterface

object ReadyToSpeedClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {}
}
