// Stand-in for the Meiqia chat SDK's setup: the remote chat service is not here, so init reports it unavailable.
package com.meiqia.meiqiasdk.util

import android.content.Context
import com.meiqia.core.callback.OnInitCallback

object MQConfig {
    fun init(context: Context, appKey: String, callback: OnInitCallback) {
        callback.onFailure(-1, "no chat service")
    }
}
