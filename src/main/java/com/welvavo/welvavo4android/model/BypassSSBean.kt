/*
 * Data class pairing two mutable strings, roit_sgp and shadowsocks.
 */
package com.welvavo.welvavo4android.model

data class BypassSSBean(var roit_sgp: String,
                        var shadowsocks: String)
