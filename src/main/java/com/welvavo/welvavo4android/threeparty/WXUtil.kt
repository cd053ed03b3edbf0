/*
 * Holds one shared WeChat API handle and builds the login, payment and share requests sent through
 * it. wxInit must run first, because every other method reads the lateinit wxApi and throws
 * UninitializedPropertyAccessException if it is unset. Each sender only hands its request to the
 * WeChat app and returns at most whether that hand-off succeeded. Results, such as a login code,
 * arrive asynchronously rather than from these calls.
 */
package com.welvavo.welvavo4android.threeparty

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXUtil {
    companion object {
        private val TAG = WXUtil::class.java.simpleName
        lateinit var wxApi: IWXAPI

        class MessagePayEvent

        /**
         * Carries the authorization code from a login response; nothing in this class creates it.
         */
        class WXMessageLoginEvent(val code: String)

        fun wxInit(context: Context) {
            /**
             * The final argument tells the SDK to check the app's signature.
             */
            wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WEIXIN_APP_ID", true)
        }

        fun isWXAppInstalled():Boolean {
            return wxApi.isWXAppInstalled
        }

        /**
         * Returns only whether the request reached WeChat; the user's authorization code arrives
         * later through the response handler.
         */
        fun login():Boolean {
            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            // WeChat echoes state back in its response, so the handler can match the response to
            // this request.
            req.state = "app_wechat"
            val sendReq = wxApi.sendReq(req)
            Log.d(TAG,"sendReq result:$sendReq")
            return sendReq
        }

        fun pay(prepayId:String,nonceStr:String,timeStamp:String,signType:String,sign:String):Boolean {
            val req = PayReq()
            req.appId = "YOUR_WEIXIN_APP_ID"
            req.partnerId = "YOUR_WEIXIN_PARTNER_ID"
            // packageValue is the fixed "Sign=WXPay"; the nonce, timestamp and prepay id come from
            // the server's prepay order and must match the values sign was computed over.
            req.packageValue = "Sign=WXPay"
            req.nonceStr = nonceStr
            req.timeStamp = timeStamp
            req.prepayId = prepayId
            req.sign = sign
            return wxApi.sendReq(req)
        }

        /**
         *  分享网页
         */
        fun wechatShare(
            url: String,
            title: String,
            description: String,
            thumb: Bitmap?,
            scene: Int
        ) {
            val webpage = WXWebpageObject()
            webpage.webpageUrl = url
            val msg = WXMediaMessage(webpage)
            msg.title = title
            msg.description = description
            msg.setThumbImage(thumb)
            val req = SendMessageToWX.Req()
            // transaction is an id echoed in the response; the current millisecond time keeps it
            // distinct between shares started in different milliseconds.
            req.transaction = System.currentTimeMillis().toString()
            req.message = msg
            // scene selects the share target using the SDK's SendMessageToWX.Req scene constants.
            req.scene = scene
            wxApi.sendReq(req)
        }

        /**
         *  分享图片
         */
        fun wechatSharePic(
            bitmap: Bitmap, title: String, description: String,
            scene: Int
        ) {
            val msg = WXMediaMessage()
            // Only the image object is placed on the message; title is not used, and description
            // serves as the transaction id.
            msg.mediaObject = WXImageObject(bitmap)
            val req = SendMessageToWX.Req()
            req.transaction = description
            req.message = msg
            req.scene = scene
            wxApi.sendReq(req)
        }
    }
}
