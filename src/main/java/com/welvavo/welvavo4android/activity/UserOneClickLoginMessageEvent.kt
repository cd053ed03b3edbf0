/*
 * Carries a mobile string and a nullable regVerifyCode, both read-only.
 */
package com.welvavo.welvavo4android.activity

class UserOneClickLoginMessageEvent(val mobile: String, val regVerifyCode: String?) {
}
