/*
 * Initialises the Meiqia customer-service SDK with a fixed app key; both callbacks are empty, so
 * the result of initialisation is ignored.
 */
package com.welvavo.welvavo4android.util

import android.content.Context
import com.meiqia.core.callback.OnInitCallback
import com.meiqia.meiqiasdk.util.MQConfig

object MQHelper {

    fun initMQ(context: Context) {
        MQConfig.init(context, "YOUR_MEIQIA_APP_KEY", object : OnInitCallback {
            override fun onSuccess(clientId: String) {
            }

            override fun onFailure(code: Int, message: String) {
            }
        })
    }
}
