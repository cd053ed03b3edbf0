/*
 * Top-level match record that joins an id with nullable metadata and info sections.
 */
package com.welvavo.welvavo4android.model.tft

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Reading id before it has been assigned throws, because it is lateinit.
 */
class MatchDetail : Serializable {
    //比赛id
    @SerializedName("id")
    lateinit var id: String

    @SerializedName("metadata")
    var metadata: MatchMetadata? = null

    @SerializedName("info")
    var info: MatchInfo? = null

}
