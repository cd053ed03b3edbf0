/*
 * Starts Umeng analytics and push messaging, then attaches the Xiaomi, Huawei, OPPO and vivo
 * vendor push channels. preInit turns off SDK logging and pre-initializes the SDK, then calls init
 * itself, so the whole chain runs from one preInit call. init configures the SDK for a phone
 * device, turns on automatic page collection, registers the device with PushAgent and finally
 * registers the vendor channels.
 */
package com.welvavo.welvavo4android.util

import android.app.Application
import android.content.Context
import android.util.Log
import com.welvavo.welvavo4android.R
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.IUmengRegisterCallback
import com.umeng.message.PushAgent
import org.android.agoo.huawei.HuaWeiRegister
import org.android.agoo.oppo.OppoRegister
import org.android.agoo.vivo.VivoRegister
import org.android.agoo.xiaomi.MiPushRegistar

class PushHelper {
    companion object {
        private val TAG = PushHelper::class.java.simpleName

        fun preInit(context: Context) {
            UMConfigure.setLogEnabled(false)
            UMConfigure.preInit(context, "YOUR_UMENG_APPKEY", context.getString(R.string.channel_id))
            init(context)
        }

        fun init(context: Context) {
            UMConfigure.init(context, "YOUR_UMENG_APPKEY", context.getString(R.string.channel_id), UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_MESSAGE_SECRET")
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
            // The registration result comes back through this callback; a success ignores the
            // device token, while a failure is only logged with both error strings.
            PushAgent.getInstance(context).register(object: IUmengRegisterCallback{
                override fun onSuccess(deviceToken: String) {
                }

                override fun onFailure(s: String, s1: String) {
                    Log.e(TAG, "\u6ce8\u518c\u5931\u8d25\uff1a--> s:$s,s1:$s1")
                }
            })
            registerDeviceChannel(context)
        }

        // Registers the vendor push channels (Xiaomi, Huawei, OPPO, vivo).
        private fun registerDeviceChannel(context: Context) {
            MiPushRegistar.register(context, "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY")

            // The cast needs the application context to be an Application, or it throws
            // ClassCastException.
            HuaWeiRegister.register(context.applicationContext as Application)

            OppoRegister.register(context, "YOUR_OPPO_APP_KEY", "YOUR_OPPO_APP_SECRET")

            VivoRegister.register(context)
        }
    }
}
