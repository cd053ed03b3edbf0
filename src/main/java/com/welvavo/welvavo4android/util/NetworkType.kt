/*
 * Connection states: unknown, disconnected, Wi-Fi, or a mobile data generation.
 */
package com.welvavo.welvavo4android.util

enum class NetworkType {
    UNKNOWN,
    DISCONNECTION,
    WIFI,
    DATA2G,
    DATA3G,
    DATA4G,
    DATA5G
}
