/*
 * Lets the user pick a server and enter a summoner name, looks that summoner up, and after
 * confirmation stores the summoner's puuid and the chosen platform key in Constants.sp. onCreate
 * wires the bind button and then starts an asynchronous request for the supported platforms, whose
 * map entries fill the spinner as TftServer items. The button handler passes the selected item's
 * key and the typed name to tftAccountBind. That method queries the summoner service and, on
 * success, asks for confirmation; confirming saves both values, sets RESULT_OK and finishes.
 * Failures from either request appear as a toast.
 */
package com.welvavo.welvavo4android.activity.tft

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.widget.AppCompatSpinner
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.BaseActivity
import com.welvavo.welvavo4android.common.Constants
import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.tft.Summoner
import com.welvavo.welvavo4android.service.retrofit.HaokuaiCallBack
import com.welvavo.welvavo4android.service.retrofit.tft.PlatFormService
import com.welvavo.welvavo4android.service.retrofit.tft.SummonerService
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AccountActivity : BaseActivity() {
    companion object {
        /**
         * Preference keys for the bound account; MatchActivity reads TFT_ACCOUNT_PUUID back from
         * the same Constants.sp.
         */
        val TFT_ACCOUNT_PUUID = "tft_account_puuid"
        val TFT_ACCOUNT_PLATFORM = "tft_account_platform"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tft_account)
        initView()
        initData()
    }


    private fun initView() {
        val bindBtn = findViewById<Button>(R.id.btn_tft_bind)
        bindBtn.setOnClickListener {
            val spinner = findViewById<AppCompatSpinner>(R.id.sp_server)
            // Spinner items are the TftServer objects built in initData, so the selection carries
            // the platform key while the list shows its name; before they arrive the tap does nothing.
            val platForm = (spinner.selectedItem as? TftServer ?: return@setOnClickListener).platFormKey
            val nameEt = findViewById<EditText>(R.id.et_summoner_id)
            // The name is sent exactly as typed, without trimming.
            val name = nameEt.text.toString()
            tftAccountBind(platForm,name)
        }
    }

    /**
     * Builds a new Retrofit client on every call and enqueues the lookup, so results arrive
     * through HaokuaiCallBack's onFinalSuccess or onFinalFail.
     */
    private fun tftAccountBind(platForm:String,name:String){
        Retrofit.Builder()
            .baseUrl("https://service.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(SummonerService::class.java)
            .findByName(platForm,name)
            .enqueue(object :HaokuaiCallBack<Summoner,BaseModel<Summoner>>(){
                override fun onFinalSuccess(data: Summoner?) {
                    // A null summoner ends the callback silently: no dialog, and the form stays as
                    // it was.
                    data ?: return
                    // The dialog shows the platform key rather than its display name, and the name
                    // as typed rather than anything returned by the service.
                    AlertDialog.Builder(this@AccountActivity)
                        .setTitle("确认是否绑定以下游戏ID?")
                        .setMessage("服务器:${platForm}\nID:${name}")
                        .setPositiveButton("确认绑定"){ _, _ ->
                            Constants.sp.edit().putString(TFT_ACCOUNT_PUUID,data.puuid).putString(TFT_ACCOUNT_PLATFORM,platForm).apply()
                            // The puuid comes from the lookup response, while the platform is the
                            // spinner key; apply writes both in the background.
                            Toast.makeText(this@AccountActivity,"绑定成功",Toast.LENGTH_LONG).show()
                            // Tells the caller that started this screen for a result that an
                            // account is now bound; the negative button only dismisses the dialog.
                            this@AccountActivity.setResult(Activity.RESULT_OK)
                            this@AccountActivity.finish()
                        }
                        .setNegativeButton("不用了",null)
                        .show()
                }
                override fun onFinalFail(code: Int, message: String?) {
                    // A null message is shown as the text "null" because of toString.
                    Toast.makeText(this@AccountActivity,message.toString(),Toast.LENGTH_LONG).show()
                }
            })
    }

    private fun initData() {
        Retrofit.Builder()
            .baseUrl("https://service.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PlatFormService::class.java)
            .allSupportPlatForm()
            .enqueue(object : HaokuaiCallBack<Map<String, String>, BaseModel<Map<String, String>>>() {
                override fun onFinalSuccess(data: Map<String, String>?) {
                    data ?: return
                    // Each map entry becomes one TftServer, with the key as the platform key and
                    // the value as the shown name, in the map's iteration order.
                    val ls = ArrayList<TftServer>()
                    for (entry in data.entries) {
                        ls.add(TftServer(entry.key, entry.value))
                    }
                    // If the map is empty the spinner has no items, selectedItem stays null, and
                    // the bind button does nothing.
                    findViewById<AppCompatSpinner>(R.id.sp_server).adapter = ArrayAdapter(
                        this@AccountActivity,
                        android.R.layout.simple_spinner_dropdown_item,
                        ls
                    )
                }

                override fun onFinalFail(code: Int, message: String?) {
                    Toast.makeText(this@AccountActivity,message.toString(),Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * ArrayAdapter displays each item's toString, so the list shows platFormName while platFormKey
     * travels with the selection.
     */
    class TftServer(val platFormKey: String, val platFormName: String) {
        override fun toString(): String {
            return platFormName
        }
    }
}
