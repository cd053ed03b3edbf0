/*
 * Receives the WeChat Pay result from the WeChat SDK. onCreate passes the launching intent to
 * WXUtil.wxApi with this activity as IWXAPIEventHandler, and the SDK calls back onResp. A
 * successful pay response posts a MessagePayEvent on the default EventBus. A cancel or any other
 * error is reported through LogUploadHttp instead. The activity finishes after every response.
 */
package com.welvavo.welvavo4android.wxapi

import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.welvavo.welvavo4android.threeparty.WXUtil
import com.welvavo.welvavo4android.util.LogUploadHttp
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

import org.greenrobot.eventbus.EventBus

class WXPayEntryActivity : AppCompatActivity(), IWXAPIEventHandler {
    private val TAG = WXPayEntryActivity::class.java.simpleName


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")
        val ret = WXUtil.wxApi.handleIntent(intent, this)
        Log.d(TAG, "handleIntent result:$ret")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d(TAG, "onNewIntent")
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResp(resp: BaseResp?) {
        Log.d(TAG, "onResp " + resp?.errCode + " " + resp?.errStr)
        when (resp?.type) {
            ConstantsAPI.COMMAND_PAY_BY_WX -> {
                if (resp?.errCode == BaseResp.ErrCode.ERR_OK) {
                    // The event carries no data, so subscribers learn only that payment succeeded.
                    EventBus.getDefault().post(WXUtil.Companion.MessagePayEvent())
                } else {
                    // A user cancel is logged under 2020 and every other failure under 2010, and
                    // both messages include the error code.
                    if (resp?.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                        LogUploadHttp.getInstance().user(2020, "微信支付用户取消:" + resp!!.errCode)
                    } else {
                        LogUploadHttp.getInstance().user(2010, "微信支付失败状态码:" + (resp?.errCode))
                    }
                }
            }
        }
        // Runs for every response type and outcome, including responses that are not pay
        // responses.
        this@WXPayEntryActivity.finish()
    }

    override fun onReq(baseReq: BaseReq?) {
        Log.d(TAG, "onReq " + baseReq?.type)
        when (baseReq?.type) {
            ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX -> {
            }
            ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX -> {
            }
        }
    }

}
