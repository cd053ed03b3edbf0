/*
 * Holds a content id and a loadout icon string; both throw if read unset.
 */
package com.welvavo.welvavo4android.model.tft

class Companion {
    lateinit var contentId: String
    lateinit var loadoutsIcon:String
}
