/*
 * Companion details for a participant, filled by Gson from contentId, skinId and species keys.
 */
package com.welvavo.welvavo4android.model.tft

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class MatchInfoParticipantCompanion : Serializable {

    /**
     * contentId and species are lateinit, so reading either one before it is set throws.
     */
    @SerializedName("content_id")
    lateinit var contentId: String

    @SerializedName("skin_id")
    var skinId: Int = 0

    //物种
    @SerializedName("species")
    lateinit var species: String
}
