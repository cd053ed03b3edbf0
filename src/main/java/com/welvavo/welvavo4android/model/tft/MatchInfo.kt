/*
 * Match info mapped by Gson through SerializedName keys. Kotlin defaults stay in place when a key
 * is missing. isRankQueue is derived from queueId alone.
 */
package com.welvavo.welvavo4android.model.tft

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class MatchInfo : Serializable {
    //游戏开始时间
    @SerializedName("game_datetime")
    var gameDateTime = 0L

    //游戏时长
    @SerializedName("game_length")
    var gameLength: Double? = null

    @SerializedName("game_variation")
    var gameVariation: String? = null

    //游戏版本
    @SerializedName("game_version")
    var gameVersion: String? = null

    //队列ID
    @SerializedName("queue_id")
    var queueId = 0

    @SerializedName("participants")
    var participants: List<MatchInfoParticipant>? = null

    /**
     * Checks only for the value 1100, so a missing queue_id leaves 0 and the result is false.
     */
    fun isRankQueue(): Boolean = queueId == 1100

}
