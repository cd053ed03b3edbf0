/*
 * Click handler for the region selector of the game detail screen. It opens a picker filled with
 * the game's regions and preselects the current selectRegion. A pick requires a logged-in user. If
 * another game is being accelerated, the handler only shows a warning. Otherwise it stores the
 * region on activity.data, shows it in the text view and opens SpeederActivity2 with the game.
 * Without a login it sends the user to LoginActivity.
 */
package com.welvavo.welvavo4android.activity

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.welvavo.welvavo4android.model.TrafficStatsGo
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.picker.RegionOptionData


import org.jaaksi.pickerview.dataset.OptionDataSet
import org.jaaksi.pickerview.dialog.DefaultPickerDialog
import org.jaaksi.pickerview.picker.OptionPicker

class GameTypeClickListener(private val textView: TextView, private val activity: GameInfoActivity) :
    View.OnClickListener {

    override fun onClick(v: View) {
        val regionOptions = activity.data.regions.map { RegionOptionData(it) }.toList()
        val selectRegion = activity.data.selectRegion
        val picker = OptionPicker.Builder(textView.context, 1,
            object : OptionPicker.OnOptionSelectListener {

                override fun onOptionSelect(
                    picker: OptionPicker,
                    positions: IntArray,
                    values: Array<OptionDataSet>
                ) {
                    // Both the user and the token must be set; if either is null, the user counts
                    // as not logged in.
                    if (User.loginUser != null && User.loginToken != null) {
                        val tsg: TrafficStatsGo? = activity.trafficStatsGo
                        // Another game is already being accelerated
                        if (tsg != null && tsg.appId != activity.data.appId) {
                            AlertDialog.Builder(textView.context)
                                .setMessage(tsg.name + "正在加速,请先停止加速")
                                .setPositiveButton("好的", OkClickListener)
                                .show()
                            return
                        }
                        val region = (values[0] as RegionOptionData).value
                        // The region is stored before the intent is built, so the onlineGame extra
                        // carries the new selection.
                        activity.data.selectRegion = region
                        textView.text = region
                        activity.startActivity(
                            Intent(
                                activity,
                                SpeederActivity2::class.java
                            ).apply {
                                putExtra("onlineGame", activity.data)
                            })
                    } else {
                        Toast.makeText(
                            textView.context,
                            "未登录或登录已失效请重新登录", Toast.LENGTH_SHORT
                        ).show()
                        // isGoToLogin is set on the activity before LoginActivity opens; the
                        // picked region is not saved in this branch.
                        activity.isGoToLogin = true
                        textView.context.startActivity(
                            Intent(
                                textView.context,
                                LoginActivity::class.java
                            )
                        )
                    }
                }
            }).create()
        picker.setData(regionOptions)
        picker.setSelectedWithValues(selectRegion)
        val dialog = picker.dialog() as DefaultPickerDialog
        dialog.titleView.text = "选择区服"
        val window = dialog.window
        window?.setDimAmount(0.2f)
        picker.show()
    }
}
