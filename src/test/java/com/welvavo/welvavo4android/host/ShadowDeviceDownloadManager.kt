package com.welvavo.welvavo4android.host

import android.app.Application
import android.app.DownloadManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * DownloadManager as on a device: each enqueued request is really fetched (from the stand-in server) into its
 * destination file on a worker thread, with distinct ids, status, reason and bytes so far in a cursor of the
 * device's columns, and a change notified on content://downloads/my_downloads/<id> after each step. A request
 * allowed on Wi-Fi only waits (paused, queued for Wi-Fi) while the active network is not Wi-Fi; writing
 * control=1/0 to the provider row pauses and resumes (resumed with a Range request); remove stops the
 * transfer and deletes the file. Every new application (test) starts with no downloads, on mounted storage.
 * Registered for every test in robolectric.properties.
 */
@Implements(DownloadManager::class)
class ShadowDeviceDownloadManager {

    @Implementation
    fun enqueue(request: DownloadManager.Request): Long = Downloads.enqueue(Shadow.extract(request))

    @Implementation
    fun remove(vararg ids: Long): Int = ids.count { Downloads.remove(it) }

    @Implementation
    fun query(query: DownloadManager.Query): Cursor =
        Downloads.query(Shadow.extract<ShadowDownloadManager.ShadowQuery>(query).ids)

    companion object {
        /** The network sends no more than this many bytes of each download until it is set higher (a slow link). */
        @JvmStatic
        @Volatile
        var holdAfterBytes = Long.MAX_VALUE
    }

    private class Row(val id: Long, val app: Application, request: ShadowDownloadManager.ShadowRequest) {
        val uri = request.uri.toString()
        val file = File(request.destination.path!!)
        val title = request.title?.toString()
        val description = request.description?.toString()
        val wifiOnly = request.allowedNetworkTypes == DownloadManager.Request.NETWORK_WIFI
        @Volatile var status = DownloadManager.STATUS_PENDING
        @Volatile var reason = 0
        @Volatile var total = -1L
        @Volatile var bytes = 0L
        @Volatile var mediaType: String? = null
        @Volatile var modified = System.currentTimeMillis()
        @Volatile var paused = false
        @Volatile var removed = false
        var worker: Thread? = null
    }

    private object Downloads {
        val CONTENT_URI: Uri = Uri.parse("content://downloads/my_downloads")
        val COLUMNS = arrayOf(
            DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI,
            DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
            DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
            DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_DESCRIPTION, DownloadManager.COLUMN_MEDIAPROVIDER_URI,
            DownloadManager.COLUMN_MEDIA_TYPE, DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP
        )
        private val rows = LinkedHashMap<Long, Row>()
        private var app: Application? = null
        private var nextId = 1L

        /** The rows of the current application; a new one (the next test) starts empty, with the provider. */
        @Synchronized
        fun rows(): MutableMap<Long, Row> {
            val now = RuntimeEnvironment.getApplication()
            if (now !== app) {
                rows.values.forEach { it.removed = true; it.worker?.interrupt() }
                rows.clear()
                app = now
                holdAfterBytes = Long.MAX_VALUE
                // a device's shared storage, where downloads go, is mounted
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
                ShadowContentResolver.registerProviderInternal("downloads", Provider())
            }
            return rows
        }

        fun enqueue(request: ShadowDownloadManager.ShadowRequest): Long {
            val row = synchronized(this) { rows().let { Row(nextId++, app!!, request).also { row -> it[row.id] = row } } }
            notify(row)
            row.worker = Thread({ run(row) }, "download-${row.id}").apply { isDaemon = true; start() }
            return row.id
        }

        fun remove(id: Long): Boolean {
            val row = synchronized(this) { rows().remove(id) } ?: return false
            row.removed = true
            row.worker?.interrupt()
            row.file.delete()
            notify(row)
            return true
        }

        @Synchronized
        fun query(ids: LongArray?): Cursor {
            val cursor = MatrixCursor(COLUMNS)
            rows().values.filter { ids == null || it.id in ids }.forEach {
                cursor.addRow(arrayOf<Any?>(
                    it.id, it.uri, Uri.fromFile(it.file).toString(), it.file.path, it.status, it.reason, it.total,
                    it.bytes, it.title, it.description, null, it.mediaType, it.modified
                ))
            }
            return cursor
        }

        /** The provider's row update: control 1 pauses, 0 resumes (other columns are the system's own). */
        fun control(id: Long, control: Int?): Int {
            val row = synchronized(this) { rows()[id] } ?: return 0
            if (control != null) row.paused = control == 1
            row.worker?.interrupt()
            return 1
        }

        private fun notify(row: Row) {
            row.modified = System.currentTimeMillis()
            row.app.contentResolver.notifyChange(ContentUris.withAppendedId(CONTENT_URI, row.id), null)
        }

        private fun set(row: Row, status: Int, reason: Int = 0) {
            if (row.removed || row.status == status && row.reason == reason) return
            row.status = status
            row.reason = reason
            notify(row)
        }

        private fun onWifi(app: Application): Boolean =
            (app.getSystemService(ConnectivityManager::class.java)).activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI

        private fun run(row: Row) {
            while (!row.removed) {
                when {
                    row.paused -> set(row, DownloadManager.STATUS_PAUSED, DownloadManager.PAUSED_UNKNOWN)
                    row.wifiOnly && !onWifi(row.app) ->
                        set(row, DownloadManager.STATUS_PAUSED, DownloadManager.PAUSED_QUEUED_FOR_WIFI)
                    transfer(row) -> return
                }
                try {
                    Thread.sleep(20)
                } catch (e: InterruptedException) {
                }
            }
        }

        /** One connection: true when the download has ended (done or failed), false when paused or removed. */
        private fun transfer(row: Row): Boolean {
            val connection = URL(row.uri).openConnection() as HttpURLConnection
            try {
                if (row.bytes > 0) connection.setRequestProperty("Range", "bytes=${row.bytes}-")
                val code = connection.responseCode
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    set(row, DownloadManager.STATUS_FAILED, if (code >= 400) code else DownloadManager.ERROR_UNHANDLED_HTTP_CODE)
                    return true
                }
                // a server that does not resume sends it all again
                if (code == HttpURLConnection.HTTP_OK) row.bytes = 0
                val length = connection.contentLengthLong
                row.total = if (length < 0) -1 else row.bytes + length
                row.mediaType = connection.contentType
                set(row, DownloadManager.STATUS_RUNNING)
                row.file.parentFile?.mkdirs()
                val buffer = ByteArray(512)
                FileOutputStream(row.file, row.bytes > 0).use { out ->
                    connection.inputStream.use { input ->
                        while (true) {
                            while (row.bytes >= holdAfterBytes && !row.paused && !row.removed) Thread.sleep(20)
                            if (row.paused || row.removed) return false
                            val n = input.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                            row.bytes += n
                            notify(row)
                        }
                    }
                }
                if (row.total < 0) row.total = row.bytes
                set(row, DownloadManager.STATUS_SUCCESSFUL)
            } catch (e: InterruptedException) {
                return false
            } catch (e: IOException) {
                set(row, DownloadManager.STATUS_FAILED, DownloadManager.ERROR_HTTP_DATA_ERROR)
            } finally {
                connection.disconnect()
            }
            return true
        }
    }

    /** The system's download provider: the rows an app may write (control). */
    class Provider : ContentProvider() {
        override fun onCreate() = true
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) =
            Downloads.control(ContentUris.parseId(uri), values?.getAsInteger("control"))
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    }
}
