/*
 * Gson-mapped record of one app's received and sent counts, start time and running flag, keyed by
 * app_id and name.
 */
package com.welvavo.welvavo4android.model

import com.google.gson.annotations.SerializedName

class TrafficStatsGo {
    /**
     * lateinit, so reading appId before Gson or other code assigns it throws.
     */
    @SerializedName("app_id") lateinit  var appId: String
    @SerializedName("rx") var rx: Int = 0
    @SerializedName("tx") var tx: Int = 0
    @SerializedName("start_time") var startTime: Long = 0
    @SerializedName("is_running") var isRunning: Boolean = false
    @SerializedName("name")lateinit var name: String
}
