/*
 * Holds an integer code, defaulting to zero, with data and message strings.
 */
package com.welvavo.welvavo4android.model

data class LogUploadBean(var code: Int = 0, var data: String, var msg: String)
