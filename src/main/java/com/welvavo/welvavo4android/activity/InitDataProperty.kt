/*
 * Mutable property reference bound to a GameInfoActivity that reads and writes its data field. It
 * reports the name data, GameInfoActivity as owner and the JVM signature of the getter.
 */
package com.welvavo.welvavo4android.activity

import com.welvavo.welvavo4android.model.OnlineGame

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class InitDataProperty(activity: GameInfoActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (this.receiver as GameInfoActivity).data
    }

    /**
     * The value is cast to a non-null OnlineGame, so passing null or another type throws.
     */
    override fun set(value: Any?) {
        (this.receiver as GameInfoActivity).data = value as OnlineGame
    }

    override val name: String
        get() = "data"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(GameInfoActivity::class.java)
    }

    override fun getSignature(): String {
        return "getData()Lcom/welvavo/welvavo4android/model/OnlineGame;"
    }
}
