/*
 * Reply envelope for server calls; the callers shown treat code 0 as success.
 */
package com.welvavo.welvavo4android.model

import java.io.Serializable

class BaseModel<T> : Serializable {
    var code: Int = 0
    var msg: String? = null
    var data: T? = null
    var confirm: String? = null
}
