/*
 * Inflates its layout once, wires the confirm button to dismiss, and fills in the hours text each
 * time showDialog is called.
 */
package com.welvavo.welvavo4android.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.base.BaseDialog

/**
 * Shows the shared-reward time the server has granted (in hours).
 */
class DialogReceivedShared(context: Context) : BaseDialog(context) {
    private val root: View = LayoutInflater.from(context).inflate(R.layout.dialog_received_shared, null)

    init {
        setContentView(root)
        root.findViewById<View>(R.id.tv_confirm).setOnClickListener { dismiss() }
    }

    fun showDialog(time: String) {
        // The value is shown as given with an hour suffix, so "3" becomes "3小时"; no parsing or
        // check is done.
        root.findViewById<TextView>(R.id.tv_time).text = "${time}小时"
        show()
    }
}
