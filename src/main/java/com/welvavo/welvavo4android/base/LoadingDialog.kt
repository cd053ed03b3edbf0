/*
 * Loading dialog that cannot be cancelled and shows frame_loading_dialog with a fixed tip text.
 */
package com.welvavo.welvavo4android.base

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.welvavo.welvavo4android.R

class LoadingDialog(ctx: Context) : BaseDialog(ctx) {
    private val loadingView by lazy {
        LayoutInflater.from(context)
            .inflate(R.layout.frame_loading_dialog, null, false)
    }
    /**
     * Reading tvTip here makes the lazy loadingView inflate during construction, before init runs.
     */
    private var tvTip : TextView = loadingView.findViewById(R.id.tvTip)
    init {
        tvTip.text = "加载中..."
        setContentView(loadingView)
    }
}
