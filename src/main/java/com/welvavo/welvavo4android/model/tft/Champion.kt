/*
 * Gson-mapped champion with id, name, trait names and cost; its lateinit fields throw if read
 * before they are set.
 */
package com.welvavo.welvavo4android.model.tft

import com.google.gson.annotations.SerializedName

class Champion {
    @SerializedName("championId")
    lateinit var championId: String;
    @SerializedName("name")
    lateinit var name: String;
    @SerializedName("traits")
    lateinit var traits: List<String>;
    @SerializedName("cost")
    var cost: Int = 0;
}
