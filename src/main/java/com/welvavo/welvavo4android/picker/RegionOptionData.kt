/*
 * Wraps one region string as a leaf picker option, giving it as both value and display text, with
 * no sub-options.
 */
package com.welvavo.welvavo4android.picker

import org.jaaksi.pickerview.dataset.OptionDataSet

class RegionOptionData(private val region:String):OptionDataSet {
    override fun getValue(): String {
        return region
    }

    override fun getCharSequence(): CharSequence {
        return region
    }

    override fun getSubs(): MutableList<out OptionDataSet>? {
        return null
    }

}
