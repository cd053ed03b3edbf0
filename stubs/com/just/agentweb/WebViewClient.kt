// Stand-in for AgentWeb's WebViewClient: the plain android.webkit.WebViewClient behaviour.
package com.just.agentweb

open class WebViewClient : android.webkit.WebViewClient()
