/*
 * Coupon filled by Gson from snake_case JSON keys and marked Serializable.
 */
package com.welvavo.welvavo4android.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Coupon : Serializable {

    @SerializedName("coupon_money")
    var couponMoney: Float = 0f
    /**
     * Reading couponName, couponEndPeriod or leafClassId before it is set throws
     * UninitializedPropertyAccessException, for example when the JSON lacks that key.
     */
    @SerializedName("coupon_name")
    lateinit var couponName: String
    @SerializedName("coupon_end_period")
    lateinit var couponEndPeriod: String
    @SerializedName("leaf_class_id")
    lateinit var leafClassId: String
    @SerializedName("coupon_tag_url")
    var couponTagUrl: String? = null
    @SerializedName("coupon_id")
    var couponId: Int = 0
    @SerializedName("receive_id")
    var receiveId: Int = 0
    @SerializedName("coupon_remarks")
    var couponRemarks: String? = null
    @SerializedName("coupon_setting_type")
    var settingType: Int = 0

}
