/*
 * Copies the status, result text and memo out of the payment SDK's result map into three lateinit
 * fields, which toString then formats.
 */
package com.welvavo.welvavo4android.threeparty

import android.text.TextUtils

class AliPayResult(rawResult: Map<String, String>) {

    //支付结果码
    lateinit var resultStatus: String
    //支付结果文本
    lateinit var result: String
    //支付消息
    lateinit var memo: String

    /**
     * Any key other than the three known ones is ignored. If a key is absent, its field stays
     * uninitialized, and reading that field, including through toString, throws
     * UninitializedPropertyAccessException.
     */
    init {
        for (key in rawResult.keys) {
            if (TextUtils.equals(key, "resultStatus")) {
                resultStatus = rawResult[key]!!
            } else if (TextUtils.equals(key, "result")) {
                result = rawResult[key]!!
            } else if (TextUtils.equals(key, "memo")) {
                memo = rawResult[key]!!
            }
        }
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("resultStatus={").append(resultStatus)
            .append("};memo={").append(memo).append("};result={")
            .append(result).append("}")
        return sb.toString()
    }

}
