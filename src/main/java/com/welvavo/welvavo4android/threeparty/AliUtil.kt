/*
 * Starts a payment on a new thread, so the blocking payV2 call keeps the caller's thread free. The
 * returned status then decides the outcome: success is posted through EventBus as a
 * MessagePayEvent, while cancellation and every other status are logged through LogUploadHttp
 * under different codes. pay returns nothing, so callers learn about success only by subscribing
 * to MessagePayEvent.
 */
package com.welvavo.welvavo4android.threeparty

import android.app.Activity
import android.text.TextUtils
import com.alipay.sdk.app.PayTask
import com.welvavo.welvavo4android.util.LogUploadHttp
import org.greenrobot.eventbus.EventBus

class AliUtil {
    companion object {
        /**
         * Empty marker event that tells subscribers a payment succeeded but not which order.
         */
        class MessagePayEvent

        fun pay(activity: Activity, orderInfo: String) {
            Thread(Runnable {
                val payTask = PayTask(activity)
                // 调用支付接口，获取支付结果
                val result = payTask.payV2(orderInfo, true)
                // If the SDK map has no resultStatus, reading that field below throws on this
                // worker thread.
                val payResult = AliPayResult(result)
                val resultInfo = payResult.result// 同步返回需要验证的信息
                val resultStatus = payResult.resultStatus
                // 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    // The event is posted from the worker thread, so subscribers that update UI
                    // need a main-thread delivery mode.
                    EventBus.getDefault().post(MessagePayEvent())
                } else if (resultStatus == "6001") {
                    // 用户取消
                    var errorString = "支付宝支付取消:$resultStatus"
                    LogUploadHttp.getInstance()
                        .user(2021, errorString)
                } else {
                    // 其他值判断为支付失败
                    var errorString = "支付宝支付失败状态码:$resultStatus"
                    LogUploadHttp.getInstance()
                        .user(2013, errorString)

                }
            }).start()
        }


    }
}
