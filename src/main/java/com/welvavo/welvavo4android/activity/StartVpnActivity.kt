/*
 * Asks for the system VPN consent and, once it is granted, starts SimpleVpnService, then closes;
 * the activity exists only for this handshake.
 */
package com.welvavo.welvavo4android.activity

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle

import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.service.SimpleVpnService

class StartVpnActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_vpn)
        // prepare returns a consent intent only when permission is still missing.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            startActivityForResult(intent, 1)
        } else {
            // Existing consent takes the same path as the user approving.
            onActivityResult(1, RESULT_OK, null)
        }
    }

    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        // A declined or cancelled consent dialog skips the service start; the activity finishes
        // either way.
        if (result == RESULT_OK) {
            val intent = Intent(this, SimpleVpnService::class.java)
            startService(intent)
        }

        finish()
    }
}
