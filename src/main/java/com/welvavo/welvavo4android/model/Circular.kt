/*
 * Item whose type and game_id default to 0 and whose text fields may be null.
 */
package com.welvavo.welvavo4android.model

data class Circular(var type: Int=0,
                    var title: String?=null,
                    var img: String?=null,
                    var desc: String?=null,
                    var game_id: Int=0,
                    var url: String?=null
)
