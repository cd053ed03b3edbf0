/*
 * Shows the per_app preference screen and stores its values in a private SharedPreferences file
 * named by the config_preference string, not in the default file.
 */
package com.welvavo.welvavo4android.ui.perapp

import android.content.Context
import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.welvavo.welvavo4android.R

class PerAppFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The name and mode must be set before setPreferencesFromResource so the inflated
        // preferences read and write that file.
        preferenceManager.sharedPreferencesName = getString(R.string.config_preference)
        preferenceManager.sharedPreferencesMode = Context.MODE_PRIVATE
        setPreferencesFromResource(R.xml.per_app, rootKey)
    }
}
