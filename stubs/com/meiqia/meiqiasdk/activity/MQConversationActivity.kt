// Stand-in for the Meiqia chat screen: the chat service is not here, so it shows the client info it was given.
package com.meiqia.meiqiasdk.activity

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

class MQConversationActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "在线客服"
        @Suppress("DEPRECATION", "UNCHECKED_CAST")
        val info = intent.getSerializableExtra(CLIENT_INFO) as? Map<String, String> ?: emptyMap()
        val pad = (16 * resources.displayMetrics.density).toInt()
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(TextView(this@MQConversationActivity).apply { text = "客服暂不可用" })
            for ((key, value) in info) {
                addView(TextView(this@MQConversationActivity).apply { text = "$key: $value" })
            }
        })
    }

    companion object {
        const val CLIENT_INFO = "client_info"
    }
}
