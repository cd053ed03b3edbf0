/*
 * One trait entry for a participant, with a name, a unit count, a style and a current and total
 * tier.
 */
package com.welvavo.welvavo4android.model.tft

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every numeric field defaults to 0 when its key is missing, and name throws if it is read before
 * being set.
 */
class MatchInfoParticipantTrait : Serializable {
    //羁绊名称
    @SerializedName("name")
    lateinit var name: String

    //数量
    @SerializedName("num_units")
    var numUnits = 0

    //样式
    @SerializedName("style")
    var style = 0

    //当前层
    @SerializedName("tier_current")
    var tierCurrent = 0

    //总层
    @SerializedName("tier_total")
    var tierTotal = 0
}
