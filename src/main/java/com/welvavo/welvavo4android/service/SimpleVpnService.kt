package com.welvavo.welvavo4android.service

import android.content.Intent
import android.net.VpnService
import android.util.Log
import com.welvavo.welvavo4android.model.LatencyStatusGo
import com.welvavo.welvavo4android.model.TrafficStatsGo

/**
 * 加速服务（运行在 :bg 进程），以广播回报启动结果：vpn_start_err(message) / vpn_start_err_config。
 * 加速通道（tun2socks）尚未接入：收到启动请求时如实回报失败并结束，不建立 VPN 接口。
 */
class SimpleVpnService : VpnService() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val coreInfo = intent?.getStringExtra("core_info")
        if (coreInfo.isNullOrEmpty()) {
            // 没有服务器下发的加速配置（例如从快捷开关启动）
            sendBroadcast(Intent("$packageName.vpn_start_err_config"))
        } else {
            Log.w(TAG, "tunnel not available, region:${intent.getStringExtra("region")}")
            sendBroadcast(Intent("$packageName.vpn_start_err").putExtra("message", "加速通道暂不可用"))
        }
        stopSelf()
        return START_NOT_STICKY
    }

    companion object {
        private val TAG = SimpleVpnService::class.java.simpleName

        /**
         * 加速中的延迟统计；没有运行中的加速时为 null
         */
        val latencyStatus: LatencyStatusGo?
            get() = null

        /**
         * 加速中的流量统计；没有运行中的加速时为 null
         */
        @get:JvmName("trafficStats")
        val trafficStatsFromLocalService: TrafficStatsGo?
            get() = getTrafficStatsFromLocalService()

        fun getTrafficStatsFromLocalService(): TrafficStatsGo? = null
    }
}
