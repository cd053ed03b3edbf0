// Stand-in for AgentWeb's WebChromeClient: moves AgentWeb's progress indicator.
package com.just.agentweb

import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar

open class WebChromeClient : android.webkit.WebChromeClient() {
    internal var indicator: ProgressBar? = null

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        indicator?.run {
            progress = newProgress
            visibility = if (newProgress < 100) View.VISIBLE else View.GONE
        }
    }
}
