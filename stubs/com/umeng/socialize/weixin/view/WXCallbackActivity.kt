// Stand-in for Umeng share's WeChat callback activity: passes WeChat's answer to a share on to ShareAction's listener.
package com.umeng.socialize.weixin.view

import android.app.Activity
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.umeng.socialize.ShareAction

open class WXCallbackActivity : Activity(), IWXAPIEventHandler {
    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        // Only share answers are passed on; Umeng's own activity also handles WeChat sign-in
        // answers.
        if (resp?.type != ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) return
        val (platform, listener) = ShareAction.pending ?: return
        ShareAction.pending = null
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> listener?.onResult(platform)
            BaseResp.ErrCode.ERR_USER_CANCEL -> listener?.onCancel(platform)
            else -> listener?.onError(platform, Throwable(resp.errStr))
        }
    }
}
