/*
 * Wraps an optional list of SubscribeModel entries under the data field.
 */
package com.welvavo.welvavo4android.model

data class SubscribeList (
    var data: List<SubscribeModel>? = null
)
