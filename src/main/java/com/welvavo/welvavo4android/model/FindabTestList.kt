/*
 * Wraps a list of FindabTestBean entries in a field named data.
 */
package com.welvavo.welvavo4android.model

data class FindabTestList(var data: List<FindabTestBean>)
