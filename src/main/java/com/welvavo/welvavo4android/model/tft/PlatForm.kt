/*
 * Fixed table that maps platform codes to display labels.
 */
package com.welvavo.welvavo4android.model.tft

/**
 * 平台
 */
object PlatForm {
    /**
     * Looking up a code that is not listed returns null rather than a label.
     */
    val serverMap = mapOf(
        "BR1" to "巴西服",
        "EUN1" to "东欧服",
        "EUW1" to "西欧服",
        "JP1" to "日服",
        "KR" to "韩服",
        "LAN" to "北拉丁美服",
        "LAS" to "南拉丁美服",
        "NA1" to "美服",
        "OC1" to "澳服",
        "TR1" to "土耳其服",
        "RU" to "俄服"
    )
}
