/*
 * Data class holding a single integer status.
 */
package com.welvavo.welvavo4android.model

data class FindabTestBean(var status: Int)
