/*
 * One player's result within a match, filled by Gson. Scalar fields fall back to 0 or null, and
 * units and traits describe the player's board.
 */
package com.welvavo.welvavo4android.model.tft

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class MatchInfoParticipant : Serializable {
    //最后一轮
    @SerializedName("last_round")
    var lastRound = 0

    //最终排名
    @SerializedName("placement")
    var placement = 0

    //伙伴信息
    @SerializedName("companion")
    var companion: MatchInfoParticipantCompanion? = null

    //淘汰时间
    @SerializedName("time_eliminated")
    var timeEliminated: Double? = null

    //玩家
    @SerializedName("puuid")
    var puuid: String? = null

    //被淘汰玩家数量
    @SerializedName("players_eliminated")
    var playerEliminated = 0

    //剩余金币
    @SerializedName("gold_left")
    var goldLeft = 0

    /**
     * Defaults to 0 when the level key is absent.
     */
    @SerializedName("level")
    var level = 0

    /**
     * Null when the JSON has no units key, so callers must handle null as well as an empty list.
     */
    @SerializedName("units")
    var units: List<MatchInfoParticipantUnit>? = null

    /**
     * Defaults to 0 when the key is absent.
     */
    @SerializedName("total_damage_to_players")
    var totalDamageToPlayers = 0

    /**
     * Null when the JSON has no traits key, just like units.
     */
    @SerializedName("traits")
    var traits: List<MatchInfoParticipantTrait>? = null
}
