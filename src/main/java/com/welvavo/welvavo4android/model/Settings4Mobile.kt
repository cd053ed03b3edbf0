/*
 * Keeps the app's init settings as one JSON string in shared preferences under the key
 * preference_app_init_data, using Gson to convert in both directions. Reading settings4Mobile
 * calls getSettings4Mobile, which parses the stored text again on every access. Assigning it
 * serializes the object and writes it back.
 */
package com.welvavo.welvavo4android.model

import com.google.gson.Gson
import com.welvavo.welvavo4android.common.Constants

data class Settings4Mobile   (
    var weibo_url: String? = null,
    var mobile_gift_hours2: Int=0,
    var aff_gift_days: Int=0,
    var profile_reservation_url: String? = null,
    var aff_url: String? = null,
    var aff_description: String? = null,
    var user_agreement: String? = null,
    var aff_title: String? = null,
    var aff_bind_in_days: Int ,
    var profile_help_url: String? = null,
    var privacy_terms: String? = null,
    var is_ios_show_login: Int=0 ,
    var mobile_gift_hours: Int=0,
    var is_ios_mandatory_login: Int =0,
    var is_android_show_login: Int=0,
    var wechat_open:  String ,
    var is_android_mandatory_login: Int=0,
    var profile_reservation_enable: Boolean ,
    var is_hide_captcha: Int =0,
    var profile_reservation_img:String

){
    /**
     * Java callers see this as showLogin(), not the property's generated getter.
     */
    @JvmName("showLogin")
    fun is_android_show_login() = is_android_show_login

    @JvmName("mandatoryLogin")
    fun is_android_mandatory_login() = is_android_mandatory_login

    companion object {
        /**
         * 从本地sp中获取应用初始化数据
         */
        fun getSettings4Mobile(): Settings4Mobile? {
            // If the key was never saved, this returns null and no parsing happens.
            val jsonStr = Constants.sp.getString("preference_app_init_data", null)
            return if (jsonStr != null) {
                try {
                    Gson().fromJson(jsonStr, Settings4Mobile::class.java)
                } catch (e: Exception) {
                    null
                }

            } else null
        }

        /**
         * 保存应用初始化数据到SP
         */
        var settings4Mobile: Settings4Mobile?
            @JvmName("settings4Mobile") get() = getSettings4Mobile()
            set(settings4Mobile) {
                val editor = Constants.sp.edit()
                // Assigning null stores the JSON text null, which reads back as null.
                editor.putString("preference_app_init_data", Gson().toJson(settings4Mobile))
                // apply commits the change in the background without blocking.
                editor.apply()
            }
    }



}
