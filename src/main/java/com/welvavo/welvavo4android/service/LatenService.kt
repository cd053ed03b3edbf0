/*
 * Measures latency to servers in the background and uploads the results. It fetches a server list,
 * probes each listed port through Tun2socks, parses each non-null result as JSON into a
 * LatencyModel, and collects them in latencyData. All of this runs inside the list callback. Once
 * the upload callback fires, the whole process is killed.
 */
package com.welvavo.welvavo4android.service

import android.app.IntentService
import android.content.Intent
import android.os.Process
import com.google.gson.Gson
import com.welvavo.welvavo4android.MyApplication
import com.welvavo.welvavo4android.model.LatencyModel
import com.welvavo.welvavo4android.util.LogUploadHttp
import com.welvavo.welvavo4android.util.NetUtils
import tun2socks.Tun2socks

class LatenService : IntentService("LatenService") {
    val latencyData: MutableList<LatencyModel> = ArrayList()
    val gson = Gson()
    override fun onHandleIntent(intent: Intent?) {
        LogUploadHttp.getInstance().getLatenList{it ->
            for (bean in it) {
                // Servers with no ports are skipped before any probing starts.
                if (bean.p.size == 0) {
                    continue
                }
                for (port in bean.p) {
                    // The network check runs once per port, so a lost connection skips the
                    // remaining probes rather than stopping the loop.
                    if (NetUtils(MyApplication.app).NETWORK_ENABLE) {
                        val latency = Tun2socks.laten(bean.server, bean.c, port)
                        if (latency != null) {
                            val latencyItem: LatencyModel = gson.fromJson(latency,LatencyModel::class.java)
                            latencyData.add(latencyItem)
                        }
                    }
                }
            }
            // When no probe produced a result, nothing is uploaded and the process keeps running.
            if(latencyData.size>0){
                val json=Gson().toJson(latencyData)
                LogUploadHttp.getInstance().postLatency(json){
                    // This ends the entire app process, not only this service.
                    Process.killProcess(Process.myPid())
                }
            }
        }
    }

}
