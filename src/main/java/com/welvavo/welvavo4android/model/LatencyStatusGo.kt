/*
 * Gson maps snake_case JSON keys onto these camelCase latency counters, each starting at zero.
 */
package com.welvavo.welvavo4android.model

import com.google.gson.annotations.SerializedName

class LatencyStatusGo {
    @SerializedName("counter")
    var counter: Int = 0

    @SerializedName("latency_avg")
    var latencyAvg: Int = 0

    @SerializedName("success_counter")
    var successCounter: Int = 0
}
