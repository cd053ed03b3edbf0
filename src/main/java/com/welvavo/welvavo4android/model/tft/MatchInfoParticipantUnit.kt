/*
 * One unit on a participant's board, with its id, item ids, name, rarity and tier.
 */
package com.welvavo.welvavo4android.model.tft

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class MatchInfoParticipantUnit : Serializable {
    /**
     * characterId, items and name are lateinit, so a key missing from the JSON makes a later read
     * throw.
     */
    @SerializedName("character_id")
    lateinit var characterId: String

    //道具
    @SerializedName("items")
    lateinit var items: List<Int>

    //名字
    @SerializedName("name")
    lateinit var name: String

    //稀有度
    @SerializedName("rarity")
    var rarity = 0

    //星级
    @SerializedName("tier")
    var tier = 0
}
