/*
 * Holds startup values as strings: a nullable token, user and game ids, server region, rule URL
 * and shadowsocks-related fields.
 */
package com.welvavo.welvavo4android.model

data class InitInfoModel(
        var token :String?,var user_id:String, var game_id: String,
        var server_region: String,
        var rule_url: String,
        var roit_sgp: String,
        var shadowsocks: String,
        var shadowsocksws: String,
        var shadowsocksws_id: String
)
