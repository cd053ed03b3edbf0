/*
 * Receives WeChat SDK callbacks after a WeChat login round trip. onCreate passes the launching
 * intent to the shared WXUtil.wxApi with this activity as handler, and the SDK then calls onResp
 * or onReq. onResp turns a successful SendAuth response into a login event on the default
 * EventBus, and the activity closes after every response.
 */
package com.welvavo.welvavo4android.wxapi

import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.welvavo.welvavo4android.threeparty.WXUtil
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.umeng.socialize.weixin.view.WXCallbackActivity

import org.greenrobot.eventbus.EventBus

class WXEntryActivity : WXCallbackActivity() {
    private val TAG = WXEntryActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")
        val ret = WXUtil.wxApi.handleIntent(intent, this)
        // The boolean result only goes to the log; nothing else reads it.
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
        super.onResp(resp)
        Log.d(TAG, "onResp " + resp?.errCode + " " + resp?.errStr)
        when (resp?.type) {
            // A successful WeChat login hands the auth code on to the login flow
            ConstantsAPI.COMMAND_SENDAUTH -> if (resp?.errCode == BaseResp.ErrCode.ERR_OK) {
                // The cast relies on COMMAND_SENDAUTH responses being SendAuth.Resp objects.
                val code = (resp as SendAuth.Resp).code
                EventBus.getDefault().post(WXUtil.Companion.WXMessageLoginEvent(code))
            }
        }
        // Runs for every response type and error code, so a failed or cancelled login also closes
        // this screen.
        this@WXEntryActivity.finish()
    }

    override fun onReq(baseReq: BaseReq?) {
        super.onReq(baseReq)
        Log.d(TAG, "onReq " + baseReq?.type)
        when (baseReq?.type) {
            ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX -> {
            }
            ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX -> {
            }
        }
    }

}
