/*
 * Sets process-wide static defaults in the picker library: item size, text sizes and colors,
 * background and center line. Only static fields change, so the new values apply to pickers that
 * read them after this runs.
 */
package com.welvavo.welvavo4android.threeparty

import android.graphics.Color
import org.jaaksi.pickerview.picker.BasePicker
import org.jaaksi.pickerview.widget.DefaultCenterDecoration
import org.jaaksi.pickerview.widget.PickerView

object PickerUtil {
    fun initDefaultPicker() {
        // 修改默认大小
        PickerView.sDefaultItemSize = 43
        PickerView.sOutTextSize = 14
        PickerView.sCenterTextSize = 14
        PickerView.sCenterColor = 0xFF2ED297.toInt()
        PickerView.sOutColor = 0x66000000
        BasePicker.sDefaultPickerBackgroundColor = Color.WHITE
        DefaultCenterDecoration.sDefaultLineWidth = 1f
        DefaultCenterDecoration.sDefaultLineColor = Color.parseColor("#00000000")
    }
}
