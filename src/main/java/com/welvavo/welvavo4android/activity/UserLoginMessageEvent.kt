/*
 * Carries one login token as a read-only value.
 */
package com.welvavo.welvavo4android.activity

class UserLoginMessageEvent(val token: String) {
}
