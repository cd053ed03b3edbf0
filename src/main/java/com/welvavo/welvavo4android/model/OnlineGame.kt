/*
 * Holds one game's server description, which Gson fills through the serialized JSON key names, and
 * derives update, region and tag data from it. The update checks compare the server versionCode
 * with a local code passed in by the caller. selectRegion keeps a per-app choice in shared
 * preferences keyed by appId, so appId must be set before the region is read or written. The
 * companion stores the whole list as a JSON array in a file under the app's files directory and
 * parses it back on every read.
 */
package com.welvavo.welvavo4android.model

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.welvavo.welvavo4android.MyApplication
import com.welvavo.welvavo4android.common.Constants
import java.io.File
import java.io.Serializable
import java.util.Date
import kotlin.io.readText
import kotlin.io.writeText

class OnlineGame() : Serializable {
    /**
     * Both conditions must hold: with checkUpdate 1, versionCode 12 and local 10 this returns
     * true, while checkUpdate 0 gives false whatever the versions are.
     */
    fun isNeedUpdate(localVersionCode: Int): Boolean {
        return checkUpdate == 1 && versionCode > localVersionCode
    }

    /**
     * Adds the mustUpdate check to the isNeedUpdate conditions, so any forced update also counts
     * as a needed update.
     */
    fun isForceUpdate(localVersionCode: Int): Boolean {
        return checkUpdate == 1 && mustUpdate == 1 && versionCode > localVersionCode
    }

    @SerializedName("default_line")
    var defaultLine: Int = 0

    @SerializedName("rule_url")
    lateinit var ruleUrl: String

    @SerializedName("rule_url2")
    lateinit var ruleUrl2: String

    @SerializedName("app_id")
    lateinit var appId: String

    @SerializedName("client_must_update")
    var mustUpdate: Int = 0

    lateinit var name: String

    @SerializedName("logo_tag_expire_at")
    var logoTagExpireAt: Date? = null

    @SerializedName("depend_apps")
    lateinit var dependApps: String

    @SerializedName("client_check_update")
    var checkUpdate: Int = 0

    @SerializedName("android_version_code")
    var versionCode: Long = 0

    @SerializedName("logo_url")
    var logoUrl: String? = null

    @SerializedName("size")
    var size: Long = 0

    @SerializedName("logo_tag_url")
    var logoTagUrl: String? = null

    @SerializedName("background_url")
    var backgroundUrl: String? = null

    @SerializedName("free_until")
    var freeUntil: Date? = null
    var id: Int = 0
    var token: String? = null

    @SerializedName("download_url")
    var downloadUrl: String? = null

    @SerializedName("showname")
    var showname: String? = null

    @SerializedName("issubscribe")
    var issubscribe = false

    @SerializedName("tags")
    var tags = ""

    @SerializedName("category")
    var category = ""


    @SerializedName("versionurl")
    var versionurl: String? = null

    @SerializedName("latest_version")
    var latest_version: String? = null

    @SerializedName("banner_imgurl")
    var banner_imgurl: String? = null

    @SerializedName("latest_version_createtime")
    var latest_version_createtime: String? = null

    @SerializedName("android_version_name")
    var versionName = ""

    @SerializedName("server_regions")
    var serverRegions = ""

    @SerializedName("version_desc")
    var version_desc: String? = null

    @SerializedName("version_tag")
    var version_tag: String? = null

    @SerializedName("version_detail")
    var version_detail: String? = null

    @SerializedName("version_history")
    var version_history: String? = null
    var status = Status.UNKNOWN

    /**
     * The key embeds appId, so each app keeps its own region; reading returns null until a region
     * is saved, and apply writes asynchronously.
     */
    var selectRegion: String?
        get() = Constants.sp.getString(String.format("preference_%s_region", appId), null)
        set(region) {
            Constants.sp.edit().putString(String.format("preference_%s_region", appId), region)
                .apply()
        }

    /**
     * An empty serverRegions splits into a list holding one empty string rather than an empty
     * list; "a,b" gives ["a", "b"].
     */
    val regions: List<String>
        get() = serverRegions.split(",")

    val tagsArray: List<String>
        get() = tags.split(",")

    enum class Status {
        UNKNOWN, SPEEDING, NEED_UPDATE, READY_TO_SPEED, DOWNLOADING, READY_TO_INSTALL
    }

    companion object {
        /**
         * Built on first access, and the empty file is created then, so the first read finds it.
         */
        private val gameInfoFile by lazy {
            val dir = MyApplication.app.filesDir
            File(dir.absolutePath, "gameInfo.txt").apply {
                if (!exists()) {
                    createNewFile()
                }
            }
        }

        /**
         * Replaces the file's whole content with the new list; nothing is merged.
         */
        fun setGameList(gameList: List<OnlineGame>) {
            val json = gson.toJson(gameList)
            gameInfoFile.writeText(json)
        }

        /**
         * Every access re-reads and parses the file into a new list; an empty file yields null
         * from Gson and malformed JSON is swallowed, so both end as an empty list.
         */
        val gameList: MutableList<OnlineGame>
            get() {
                val gameList = mutableListOf<OnlineGame>()
                try {
                    val list = gson.fromJson<List<OnlineGame>>(
                        gameInfoFile.readText(),
                        object : TypeToken<List<OnlineGame>?>() {}.type
                    )
                    if (list != null) {
                        gameList.addAll(list)
                    }
                } catch (e: JsonSyntaxException) {
                }
                return gameList;
            }

        /**
         * One Gson instance is shared by the read and write paths and is created on first use.
         */
        val gson by lazy {
            Gson()
        }

    }

}
