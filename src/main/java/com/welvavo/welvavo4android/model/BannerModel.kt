/*
 * Describes a banner using Gson field names, and saves one instance in shared preferences as JSON
 * under "baner_key". Reading bannerModel parses that text again, so each read gives a fresh copy
 * of the last saved value.
 */
package com.welvavo.welvavo4android.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.welvavo.welvavo4android.common.Constants
import java.io.Serializable

class BannerModel :Serializable{

    @SerializedName("enable")
    var enable = false
        /**
         * Only this class can assign enable, but Gson still fills it from JSON through reflection.
         */
        private set

    @SerializedName("startDate")
    var startDate: String? = null

    @SerializedName("endDate")
    var endDate: String? = null

    @SerializedName("img")
    var img = ""

    @SerializedName("shareImg")
    var shareImg = ""

    @SerializedName("url")
    var url = ""

    @SerializedName("title")
    var title: String? = null

    companion object {
        fun setBannerModel(bannerModel: BannerModel?) {
            val editor = Constants.sp.edit()
            editor.putString("baner_key", Gson().toJson(bannerModel))
            editor.apply()
        }

        fun getBannerModel() = bannerModel

        val bannerModel: BannerModel?
            @JvmName("bannerModel") get() {
                // Stays null when nothing is stored or the stored text fails to parse, because the
                // exception is swallowed.
                var bannerModel: BannerModel? = null
                val s = Constants.sp.getString("baner_key", null)
                if (s != null) {
                    try {
                        bannerModel = Gson().fromJson<BannerModel>(s, BannerModel::class.java)
                    } catch (e: Exception) {
                    }

                }
                return bannerModel
            }
    }

}
