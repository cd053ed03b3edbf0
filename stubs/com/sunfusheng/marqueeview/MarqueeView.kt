// Stand-in for MarqueeView: a ViewFlipper that shows the given texts one after another and reports item clicks.
package com.sunfusheng.marqueeview

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.TextView
import android.widget.ViewFlipper

class MarqueeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewFlipper(context, attrs) {
    private var listener: OnItemClickListener? = null

    /**
     * This stub reads no styling attributes from attrs, while the MarqueeView library takes its
     * interval, animation time and text style from them.
     */
    init {
        flipInterval = 3000
        inAnimation = slide(1f, 0f)
        outAnimation = slide(0f, -1f)
        setOnClickListener {
            val view = currentView as? TextView ?: return@setOnClickListener
            listener?.onItemClick(displayedChild, view)
        }
    }

    fun startWithList(list: List<CharSequence>) {
        stopFlipping()
        removeAllViews()
        for (text in list) {
            addView(TextView(context).apply {
                this.text = text
                setSingleLine()
                ellipsize = TextUtils.TruncateAt.END
                gravity = Gravity.CENTER_VERTICAL
            }, LayoutParams(-1, -1))
        }
        if (list.size > 1) startFlipping()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    private fun slide(fromY: Float, toY: Float): Animation =
        TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY).apply { duration = 500 }

    fun interface OnItemClickListener {
        fun onItemClick(position: Int, textView: TextView)
    }
}
