package com.welvavo.welvavo4android

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.welvavo.welvavo4android.storage.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PreferencesTest {

    @Test
    fun storesInTheConfigFileAndFallsBackOnNullDefaults() {
        val context = RuntimeEnvironment.getApplication()
        assertFalse(Preferences.getBool(context, "vpn_is_running", null))
        assertEquals("", Preferences.getString(context, "preference_config_key", null))
        Preferences.putBool(context, "vpn_is_running", true)
        Preferences.putString(context, "preference_config_key", "https://config.example/a")
        val file = context.getSharedPreferences(context.getString(R.string.config_preference), 0)
        assertTrue(file.getBoolean("vpn_is_running", false))
        assertEquals("https://config.example/a", Preferences.getString(context, "preference_config_key", "x"))
    }
}
