// Stand-in for Umeng push (PushAgent): there is no push service here, so registration fails.
package com.umeng.message

import android.content.Context

class PushAgent private constructor() {
    fun register(callback: IUmengRegisterCallback) {
        callback.onFailure("-1", "no push service")
    }

    companion object {
        private val instance = PushAgent()

        fun getInstance(context: Context): PushAgent = instance
    }
}
