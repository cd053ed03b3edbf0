/*
 * Models the logged-in account and keeps it, its token and a shared flag in Constants.sp
 * preferences. The companion serializes the whole User to JSON with Gson under preference_user and
 * parses it back on each read, so nothing is cached in memory. clearLoginUser removes all three
 * keys together. The instance methods choose between the PC and mobile expiry dates, both for the
 * expiry check and for display.
 */
package com.welvavo.welvavo4android.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.welvavo.welvavo4android.common.Constants
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class User : Serializable {
    val TAG = User::class.java.simpleName

    @SerializedName("id")
    var id: Int = 0
    @SerializedName("username")
    lateinit var userName: String
    @SerializedName("expiration_time")
    lateinit var expirationTime: Date
    @SerializedName("expiration_time_4_mobile")
    var expirationTime4Mobile: Date? = null
    @SerializedName("aff_code_mobile")
    lateinit var affCodeMobile: String
    @SerializedName("remainSeconds")
    var remainSeconds: Int = 0

    companion object {

        /**
         * Parses the stored JSON freshly on every call and returns null when nothing is stored.
         */
        fun getLoginUser(): User? {
            var user: User? = null
            val userStr = Constants.sp.getString("preference_user", null)
            if (userStr != null) {
                try {
                    user = Gson().fromJson(userStr, User::class.java)
                } catch (e: Exception) {
                    // 数据无法解析时视为未登录
                }

            }
            return user
        }

        /**
         * Same value as getLoginUser(); the JvmName stops this getter from clashing with
         * getLoginUser on the JVM.
         */
        val loginUser: User?
            @JvmName("loginUser") get() = getLoginUser()

        fun isNotLogin(): Boolean {
            return getLoginUser() == null
        }

        /**
         * Overwrites any stored user; apply() writes to disk asynchronously, but later reads in
         * this process already see the new JSON.
         */
        fun setLoginUser(user: User) {
            val prefsEditor = Constants.sp.edit()
            val json = Gson().toJson(user)
            prefsEditor.putString("preference_user", json)
            prefsEditor.apply()
        }

        fun getLoginToken(): String? {
            return Constants.sp.getString("preference_token", null)
        }

        /**
         * Stored separately from the user JSON, so the token and the user can each be present
         * without the other; setting null removes the key.
         */
        var loginToken: String?
            @JvmName("loginToken") get() = getLoginToken()
            set(token) {
                val prefsEditor = Constants.sp.edit()
                prefsEditor.putString("preference_token", token)
                prefsEditor.apply()
            }

        /**
         * Also resets receivedShared, because the getter falls back to false once its key is gone.
         */
        fun clearLoginUser() {
            val prefsEditor = Constants.sp.edit()
            prefsEditor.remove("preference_token")
            prefsEditor.remove("preference_user")
            prefsEditor.remove("receivedshared")
            prefsEditor.apply()
        }

        var receivedShared: Boolean
            get() = Constants.sp.getBoolean("receivedshared", false)
            set(value) {
                Constants.sp.edit().putBoolean("receivedshared", value).apply()
            }

        /**
         * 是否白名单用户
         */
        fun whiteList(): Boolean {
            // Compares userName exactly and case-sensitively with each Constants.whiteList entry;
            // returns false when no user is logged in.
            val user = User.getLoginUser()
            if (user != null) {
                for (name in Constants.whiteList) {
                    if (user.userName == name) {
                        return true
                    }
                }
            }
            return false
        }
    }

    /**
     * Uses the mobile expiry when it is set and not earlier than the PC expiry, so ties pick
     * mobile; e.g. PC on day 10 and mobile on day 20 compares day 20 with now.
     */
    fun isExpired(): Boolean {
        val expirationTime4PC = expirationTime
        var expTime: Date? = expirationTime4PC
        if (expirationTime4Mobile != null) {
            if (!expirationTime4PC.after(expirationTime4Mobile)) {// 相等为true
                expTime = expirationTime4Mobile
            }
        }
        // Expired only when the chosen time is strictly before now; the null fallback yields true.
        return expTime?.before(Calendar.getInstance().time) ?: true
    }

    /**
     * Picks the date the same way as isExpired, then formats it with a fixed pattern in the China
     * locale.
     */
    fun expireTime4Display(): String {
        val expirationTime4PC = expirationTime
        var expTime: Date? = expirationTime4PC
        if (expirationTime4Mobile != null) {
            if (!expirationTime4PC.after(expirationTime4Mobile)) {// 相等为true
                expTime = expirationTime4Mobile
            }
        }
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        return simpleDateFormat.format(expTime)
    }
}
