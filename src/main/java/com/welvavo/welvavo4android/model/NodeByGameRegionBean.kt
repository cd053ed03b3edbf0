/*
 * Server node description with every value, ping and port included, as a String.
 */
package com.welvavo.welvavo4android.model

data class NodeByGameRegionBean (var load:String,var ping:String,var maxClient:String,var name:String,var serverAddress: String,var server_port:String,var id:String,var turn:String)
