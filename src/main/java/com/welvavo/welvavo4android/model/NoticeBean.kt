/*
 * Pairs a display name with a URL; both are required constructor parameters.
 */
package com.welvavo.welvavo4android.model

data class NoticeBean(var displayName:String,var url:String)
