/*
 * Builds the settings screen from the preferences XML and acts as click listener for its about
 * entry, which opens AboutActivity. The remote-log switch is shown only if it is already checked;
 * its visibility is set once, at creation, from its stored state.
 */
package com.welvavo.welvavo4android.ui.settings

import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.AboutActivity

class SettingsFragment : androidx.preference.PreferenceFragmentCompat(), Preference.OnPreferenceClickListener {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)
        findPreference<Preference>("about")?.onPreferenceClickListener = this

        findPreference<SwitchPreferenceCompat>(getString(R.string.settings_remote_log))?.apply {
            isVisible = isChecked
        }
    }

    override fun onPreferenceClick(preference: Preference): Boolean {
        // Only the about key is handled; returning false for any other key leaves the preference's
        // default click handling in place.
        return when(preference?.key) {
            "about"-> {
                val intent = Intent(context, AboutActivity::class.java)
                startActivity(intent)
                return true
            }
            else-> false
        }
    }
}
