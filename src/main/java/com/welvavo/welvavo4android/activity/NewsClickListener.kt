/*
 * Click handler that opens a notice in WebViewActivity, passing its title and url as extras and
 * starting it from the text view's context.
 */
package com.welvavo.welvavo4android.activity

import android.content.Intent
import android.view.View
import android.widget.TextView

import com.welvavo.welvavo4android.model.Notice

class NewsClickListener(private val textView: TextView, private val notice: Notice) :
    View.OnClickListener {

    override fun onClick(v: View) {
        val context = textView.context
        val intent = Intent(textView.context, WebViewActivity::class.java)
        intent.putExtra("title", notice.title)
        intent.putExtra("url", notice.url)
        context.startActivity(intent)
    }

}
