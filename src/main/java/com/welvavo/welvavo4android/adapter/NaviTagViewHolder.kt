/*
 * Binds one tag row by setting its text, showing or hiding the delete icon, and connecting the
 * title and icon taps to the callbacks from the adapter.
 */
package com.welvavo.welvavo4android.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvavo.welvavo4android.R

class NaviTagViewHolder(itemview: View) : RecyclerView.ViewHolder(itemview) {
    /**
     * The views are looked up once when the holder is created and reused on every bind.
     */
    private val tv_title = itemview.findViewById<TextView>(R.id.tv_title)
    private val iv_delete = itemview.findViewById<ImageView>(R.id.iv_delete)
    fun bind(data: String?, isVisibleDelete : Boolean, blockOnclick: () -> Unit, blockDelete: () -> Unit) {
        tv_title.text = data
        if (isVisibleDelete) iv_delete.visibility = View.VISIBLE else iv_delete.visibility = View.GONE
        // Each bind replaces the previous listeners, so a recycled row calls only the callbacks
        // from its latest bind.
        tv_title.setOnClickListener {
            blockOnclick()
        }
        iv_delete.setOnClickListener {
            blockDelete()
        }
    }
}
