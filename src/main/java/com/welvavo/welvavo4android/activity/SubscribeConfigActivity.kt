/*
 * Lets the user enter a subscription URL, saves it, and downloads the configuration text from it
 * in the background. The click handler stores the URL under subscribe_config_url_key and runs
 * RetrieveConfigurationTask. Its doInBackground reads the page, and its onPostExecute, on the main
 * thread, saves any non-null text under preference_config_key and shows an alert. The saved URL is
 * put back into the field when the screen opens again.
 */
package com.welvavo.welvavo4android.activity

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.common.showAlert
import com.welvavo.welvavo4android.storage.Preferences

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL

import javax.net.ssl.HttpsURLConnection

class SubscribeConfigActivity : AppCompatActivity() {
    private lateinit var subUrl: EditText
    private lateinit var subBtn: Button

    class RetrieveConfigurationTask(private val ctx: Context) : AsyncTask<String, Void, String>() {

        override fun doInBackground(vararg params: String?): String? {
            try {
                if (params[0] != null) {
                    val url = URL(params[0])
                    // Only https URLs work; other schemes yield null.
                    val urlConnection = (url.openConnection() as? HttpsURLConnection) ?: return null
                    BufferedReader(InputStreamReader(urlConnection.inputStream)).use { reader ->
                        val buffer = StringBuffer()
                        var line = reader.readLine()
                        // readLine drops line terminators, so the lines are joined with no
                        // separator: a body of a, newline, b is stored as ab.
                        while (line != null) {
                            buffer.append(line)
                            line = reader.readLine()
                        }
                        reader.close()
                        return buffer.toString()
                    }
                }
            } catch (e: IOException) {
                // A malformed URL or a failed download yields null too.
                return null
            }
            return null
        }

        override fun onPostExecute(config: String?) {
            // A null result, from any failed download, stores nothing and shows no message, which
            // leaves the previous configuration in place.
            if (config != null) {
                Preferences.putString(ctx, "preference_config_key", config)
                showAlert(ctx, "Configuration updated!")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_subscribe_config)

        subUrl = findViewById(R.id.sub_url)
        subBtn = findViewById(R.id.sub_btn)

        val storedUrl = Preferences.getString(this, "subscribe_config_url_key", "")
        subUrl.setText(storedUrl)

        subBtn.setOnClickListener {
            val url = subUrl.getText().toString()
            // The URL is saved before the download starts, so it persists even when the fetch
            // fails.
            Preferences.putString(this, "subscribe_config_url_key", url)
            RetrieveConfigurationTask(this).execute(url)
        }
    }
}
