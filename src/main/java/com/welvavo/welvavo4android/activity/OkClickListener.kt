/*
 * Button listener that does nothing; AlertDialog still dismisses the dialog on click.
 */
package com.welvavo.welvavo4android.activity

import android.content.DialogInterface

object OkClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {}
}
