/*
 * Backs a Quick Settings tile that starts or stops the VPN and shows its state. Tapping an
 * inactive tile opens StartVpnActivity. Tapping it in any other state broadcasts a stop request.
 * While the tile is listening, one receiver handles VPN status broadcasts, and a ping is sent so
 * that a running VPN can answer with pong and mark the tile active. The receiver registered in
 * onStartListening is removed in onStopListening.
 */
package com.welvavo.welvavo4android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.StartVpnActivity
import com.welvavo.welvavo4android.storage.Preferences

class VpnTileService : TileService() {
    override fun onClick() {
        super.onClick()
        // Every state other than inactive, including unavailable, is treated as running and leads
        // to a stop request.
        if (qsTile.state == Tile.STATE_INACTIVE) {
            startVpn()
        } else {
            stopVpn()
        }
    }

    override fun onTileAdded() {
        super.onTileAdded()
        qsTile.state = Tile.STATE_INACTIVE
        qsTile.updateTile()
    }

    private fun startVpn() {
        val vpnStart = Intent(this, StartVpnActivity::class.java)
        // NEW_TASK is required because the activity is started from a service context rather than
        // from an activity.
        vpnStart.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(vpnStart)
    }

    private fun stopVpn() {
        sendBroadcast(Intent(packageName + ".stop_vpn"))
    }

    override fun onStartListening() {
        super.onStartListening()
        // The tile shows inactive until a started or pong broadcast arrives.
        qsTile.state = Tile.STATE_INACTIVE
        qsTile.updateTile()


        // One receiver is registered with five filters, and the single unregisterReceiver call
        // removes all of them.
        registerReceiver(broadcastReceiver, IntentFilter(packageName + ".vpn_stopped"))
        registerReceiver(broadcastReceiver, IntentFilter(packageName + ".vpn_started"))
        registerReceiver(broadcastReceiver, IntentFilter(packageName + ".vpn_start_err"))
        registerReceiver(broadcastReceiver, IntentFilter(packageName + ".vpn_start_err_dns"))
        registerReceiver(broadcastReceiver, IntentFilter(packageName + ".pong"))

        sendBroadcast(Intent(packageName + ".ping"))
    }

    override fun onStopListening() {
        super.onStopListening()
        unregisterReceiver(broadcastReceiver)
    }

    val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            val action = intent?.action
            if (action == packageName + ".vpn_stopped") {
                qsTile.state = Tile.STATE_INACTIVE
            } else if (action == packageName + ".vpn_started") {
                qsTile.state = Tile.STATE_ACTIVE
            } else if (action == packageName + ".vpn_start_err") {
                qsTile.state = Tile.STATE_INACTIVE
            } else if (action == packageName + ".vpn_start_err_dns") {
                qsTile.state = Tile.STATE_INACTIVE
            } else if (action == packageName + ".pong") {
                qsTile.state = Tile.STATE_ACTIVE
                // A pong reply also records in preferences that the VPN is running.
                Preferences.putBool(applicationContext, getString(R.string.vpn_is_running), true)
            } else {
                // Unrecognised actions fall back to inactive.
                qsTile.state = Tile.STATE_INACTIVE
            }
            qsTile.updateTile()
        }
    }
}
