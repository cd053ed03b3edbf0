package com.welvavo.welvavo4android.host

import android.app.DownloadManager
import android.database.Cursor
import android.database.CursorWrapper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager

/**
 * DownloadManager as on a device: a device's query cursor steps off its ends with move() (it stays before
 * the first row and answers false); Robolectric's cursor does not implement move at all.
 * Registered for every test in robolectric.properties.
 */
@Implements(DownloadManager::class)
class ShadowDeviceDownloadManager : ShadowDownloadManager() {

    @Implementation
    override fun query(query: DownloadManager.Query?): Cursor = DeviceCursor(super.query(query))

    private class DeviceCursor(cursor: Cursor) : CursorWrapper(cursor) {
        override fun move(offset: Int): Boolean = moveToPosition(position + offset)

        // Robolectric's cursor only steps forward
        override fun moveToPosition(position: Int): Boolean {
            if (position < 0 && this.position < 0) return false
            while (this.position < position) {
                if (!moveToNext()) return false
            }
            if (this.position != position) throw UnsupportedOperationException("backward move to $position")
            return true
        }
    }
}
