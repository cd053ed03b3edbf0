/*
 * Holds one optional data string, which defaults to null when absent.
 */
package com.welvavo.welvavo4android.model

data class Subscribe (
    var data: String? = null
                                   )
