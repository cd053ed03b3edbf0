/*
 * Holds one latency result, every measure kept as a string.
 */
package com.welvavo.welvavo4android.model

data class LatencyModel(
        var avg:String,var c:String, var ip:String,
        var lost:String, var max:String,var min: String, var p: String,
        var url:String
)
