/*
 * Wraps a mutable list of OnlineGame entries under one data property.
 */
package com.welvavo.welvavo4android.model

data class GamedetailBean(var data: MutableList<OnlineGame>)
