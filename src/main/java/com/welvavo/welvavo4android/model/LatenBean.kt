/*
 * Pairs a server name with a count c and an IntArray p, and overrides equals and hashCode.
 */
package com.welvavo.welvavo4android.model

data class LatenBean(var server: String = "", var c: Int = 0, var p: IntArray) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LatenBean

        if (server != other.server) return false
        if (c != other.c) return false
        // contentEquals compares p element by element, where array equality would compare
        // references.
        if (!p.contentEquals(other.p)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = server.hashCode()
        result = 31 * result + c
        result = 31 * result + p.contentHashCode()
        return result
    }
}
