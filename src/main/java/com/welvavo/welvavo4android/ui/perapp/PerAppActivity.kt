/*
 * Hosts the per-app preference screen: it inflates activity_per_app, then places a PerAppFragment
 * into the content_per_app container.
 */
package com.welvavo.welvavo4android.ui.perapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.welvavo.welvavo4android.R

class PerAppActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_per_app)

        // This runs on every onCreate, because savedInstanceState is not consulted.
        supportFragmentManager.beginTransaction()
                .add(R.id.content_per_app, PerAppFragment())
                .commit()
    }
}
