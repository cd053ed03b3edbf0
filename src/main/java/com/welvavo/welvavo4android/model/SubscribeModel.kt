/*
 * Plain record tying a user_id to a game_id, with optional createtime.
 */
package com.welvavo.welvavo4android.model

data class SubscribeModel(
        var id: Int = 0,
        var game_id: Int = 0,
        var user_id: Int = 0,
        var createtime: String? = null
)
