/*
 * Carries one time value, kept as a string, with data-class equality.
 */
package com.welvavo.welvavo4android.model

data class ReceivedsharedBean (
    val time: String
)
