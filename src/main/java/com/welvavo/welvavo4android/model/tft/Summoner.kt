/*
 * Summoner profile filled by Gson, together with platform and request timestamps. Unlike the match
 * classes, it is not Serializable.
 */
package com.welvavo.welvavo4android.model.tft

import com.google.gson.annotations.SerializedName

/**
 * All five String fields are lateinit and throw if read before being set, while the request
 * timestamps are nullable and stay null until assigned.
 */
class Summoner {
    //召唤师id
    @SerializedName("id")
    lateinit var id: String

    //召唤师名字
    @SerializedName("name")
    lateinit var name: String

    //puuid
    @SerializedName("puuid")
    lateinit var puuid: String

    //accountId
    @SerializedName("accountId")
    lateinit var accountId: String

    //头像id
    @SerializedName("profileIconId")
    var profileIconId = 0

    //召唤师等级
    @SerializedName("summonerLevel")
    var summonerLevel: Int = 0

    //修订日期
    @SerializedName("revisionDate")
    var revisionDate: Long = 0

    //平台
    @SerializedName("platForm")
    lateinit var platForm: String

    //服务器请求失败时间戳
    @SerializedName("reqFailTime")
    var reqFailTime: Long? = null

    //服务器请求成功时间戳
    @SerializedName("reqSuccessTime")
    var reqSuccessTime: Long? = null
}
