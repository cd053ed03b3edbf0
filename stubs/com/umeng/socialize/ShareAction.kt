// Stand-in for Umeng share (ShareAction): hands an image share on to the WeChat SDK itself; WeChat's answer comes
// back through WXCallbackActivity.onResp.
package com.umeng.socialize

import android.app.Activity
import android.graphics.Bitmap
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage

class ShareAction(private val activity: Activity) {
    private var image: UMImage? = null
    private var platform: SHARE_MEDIA? = null
    private var listener: UMShareListener? = null

    fun withMedia(image: UMImage): ShareAction = apply { this.image = image }

    fun setPlatform(platform: SHARE_MEDIA): ShareAction = apply { this.platform = platform }

    fun setCallback(listener: UMShareListener): ShareAction = apply { this.listener = listener }

    /**
     * Only an image share to WeChat is carried out here, through the WeChat SDK; Umeng's
     * ShareAction also shares text, links and other media to more platforms.
     */
    fun share() {
        listener?.onStart(platform)
        val bitmap = image?.bitmap
        if (bitmap == null) {
            listener?.onError(platform, IllegalArgumentException("no image to share"))
            return
        }
        val msg = WXMediaMessage(WXImageObject(bitmap))
        image?.thumb?.bitmap?.let { msg.setThumbImage(scaled(it)) }
        val req = SendMessageToWX.Req()
        req.transaction = System.currentTimeMillis().toString()
        req.message = msg
        req.scene = if (platform == SHARE_MEDIA.WEIXIN_CIRCLE) SendMessageToWX.Req.WXSceneTimeline
                    else SendMessageToWX.Req.WXSceneSession
        val api = WXAPIFactory.createWXAPI(activity, PlatformConfig.weixinId, true)
        if (api.sendReq(req)) {
            pending = platform to listener
        } else {
            listener?.onError(platform, IllegalStateException("WeChat did not take the share"))
        }
    }

    // WeChat takes thumbnails of at most 32 KB
    private fun scaled(bitmap: Bitmap): Bitmap {
        val width = 120
        val height = maxOf(1, bitmap.height * width / maxOf(1, bitmap.width))
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }

    companion object {
        /** The share sent to WeChat whose answer is still to come. */
        internal var pending: Pair<SHARE_MEDIA?, UMShareListener?>? = null
    }
}
