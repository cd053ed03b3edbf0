// Stand-in for the Meiqia chat SDK's intent builder: the intent opens MQConversationActivity with the client info.
package com.meiqia.meiqiasdk.util

import android.content.Context
import android.content.Intent
import com.meiqia.meiqiasdk.activity.MQConversationActivity

class MQIntentBuilder(private val context: Context) {
    private var clientInfo = HashMap<String, String>()

    fun setClientInfo(info: Map<String, String>): MQIntentBuilder = apply { clientInfo = HashMap(info) }

    fun build(): Intent = Intent(context, MQConversationActivity::class.java)
        .putExtra(MQConversationActivity.CLIENT_INFO, clientInfo)
}
