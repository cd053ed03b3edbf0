/*
 * Holds one optional url string, which defaults to null when absent.
 */
package com.welvavo.welvavo4android.model

data class ShareUrlBean(
    var url: String? = null
)
