/*
 * Metadata section of a match, holding its id, data version and the list of participant puuids.
 */
package com.welvavo.welvavo4android.model.tft

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Each field stays null when its key is absent.
 */
class MatchMetadata : Serializable {
    //比赛id
    @SerializedName("match_id")
    var matchId: String? = null

    //数据版本
    @SerializedName("data_version")
    var dataVersion: String? = null

    //全体玩家puuid
    @SerializedName("participants")
    var participants: List<String>? = null
}
