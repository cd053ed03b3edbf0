package com.welvavo.welvavo4android

import android.content.Intent
import com.welvavo.welvavo4android.host.HostTestRunner
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.storage.DownloadInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(HostTestRunner::class)
class MyApplicationTest {

    @Test
    fun onCreateSetsUpTheMainProcess() {
        val app = RuntimeEnvironment.getApplication()
        assertSame(app, MyApplication.app)
        // MyDownloadManager.init, run only in the main process, listens for installed games
        assertTrue(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(Intent.ACTION_PACKAGE_ADDED) })
    }

    @Test
    fun membershipRunsUntilTheLaterOfTheTwoDates() {
        val day = 24 * 3600 * 1000L
        val now = System.currentTimeMillis()
        fun user(pc: Long, mobile: Long?) = User().apply {
            userName = "13800000000"
            affCodeMobile = ""
            expirationTime = Date(pc)
            expirationTime4Mobile = mobile?.let { Date(it) }
        }
        User.setLoginUser(user(now - day, now + day))
        assertFalse(User.loginUser!!.isExpired())
        assertFalse(user(now + day, now - day).isExpired())
        assertTrue(user(now - day, now - 2 * day).isExpired())
        assertTrue(user(now - day, null).isExpired())
    }

    @Test
    fun downloadPercentIsZeroWhileTheSizeIsUnknown() {
        assertEquals(25, DownloadInfo(totalSize = 200, bytesSoFar = 50).downloadPercent)
        assertEquals(100, DownloadInfo(totalSize = 3_000_000_000, bytesSoFar = 3_000_000_000).downloadPercent)
        assertEquals(0, DownloadInfo(totalSize = -1, bytesSoFar = 50).downloadPercent)
    }
}
