/*
 * Tracks game downloads run by the system DownloadManager, keyed by a caller-chosen tag, and
 * reports their progress and outcome. init must run first: it stores the context, loads the
 * tag-to-record map saved in shared preferences as JSON, drops saved records and system downloads
 * that no longer match each other, then registers a content observer on the downloads provider and
 * a package-added receiver. add enqueues a request and records it under its tag, and each change
 * made here to downloadRecords is followed by saveRecord so the saved copy stays in step. The
 * observer forwards every change to the listener for that download id and sends analytics once per
 * status change. The receiver clears the record whose tag matches a newly installed package.
 */
package com.welvavo.welvavo4android.storage

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import android.webkit.URLUtil
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.common.Constants
import com.welvavo.welvavo4android.model.OnlineGame
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.util.DownloadFailed
import com.welvavo.welvavo4android.util.LogUploadHttp
import com.umeng.analytics.MobclickAgent
import com.umeng.umcrash.UMCrash
import io.xapk.apkinstaller.utils.io.FsUtils
import java.io.File
import java.util.concurrent.ConcurrentHashMap

object MyDownloadManager {

    private val TAG: String = MyDownloadManager::class.java.simpleName

    /**
     * Shared-preferences key under which saveRecord stores downloadRecords as JSON and init reads
     * it back.
     */
    private const val DOWNLOAD_TASK_KEY = "download_task_key"

    private const val MAX_DOWNLOAD_COUNT = 3

    /**
     * Downloads provider URI; pause and resume append a download id to it, and the observer
     * watches it with descendants, so change URIs end in the download id.
     */
    private val CONTENT_URI = Uri.parse("content://downloads/my_downloads")

    /**
     * Resolved lazily from mContext, so the first access must come after init.
     */
    private val downloadManager by lazy {
        mContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    }
    
    /**
     * Tag to record, holding the download id and the game; this map is the only link from a tag to
     * its system download.
     */
    val downloadRecords by lazy { 
        ConcurrentHashMap<String, DownloadRecord>()
    }
    
    /**
     * Listeners are keyed by download id, not tag; setDownloadListener does the translation, so a
     * listener can only be attached after add has recorded that tag.
     */
    internal val downloadListener by lazy {
        ConcurrentHashMap<Long, DownloadListener>()
    }

    /**
     * Last status the observer saw per download id, so analytics fire only on a status change; a
     * missing entry reads as -1.
     */
    internal val downloadState by lazy {
        ConcurrentHashMap<Long, Int>()
    }

    /**
     * Same list as getInstalled; the JvmName gives Java callers a method named installed().
     */
    val installed: List<OnlineGame>
        @JvmName("installed") get() = getInstalled()

    fun getInstalled(): List<OnlineGame> {
        return OnlineGame.gameList
    }

    /**
     * Replaces in place every entry with the same id, then writes the whole list back; a game with
     * no matching id is not added.
     */
    fun refreshInstalled(onlineGame: OnlineGame) {
        val gameList = OnlineGame.gameList
        gameList.forEachIndexed { index, game ->
            if(game.id == onlineGame.id){
                gameList[index] = onlineGame
            }
        }
        OnlineGame.setGameList(gameList)
    }

    fun refreshInstalled(data: List<OnlineGame>): List<OnlineGame> {
        OnlineGame.setGameList(data)
        return getInstalled()
    }

    /**
     * Set only by init; any call that reaches mContext or downloadManager before init throws, as
     * lateinit requires.
     */
    private lateinit var mContext: Context

    fun init(context: Context) {
        this.mContext = context
        // An unfiltered query returns every download this app can see, including ones left over
        // from earlier runs.
        val query = DownloadManager.Query()
        val cursor = downloadManager.query(query)
        cursor.move(-1)
        val downloadInfoLocalList = mutableListOf<DownloadInfo>()

        //关闭了游戏、手机重启 后，记录downloadId
        while (cursor.moveToNext()) {
            val downloadInfo = cursorToModel(cursor)
            downloadInfoLocalList.add(downloadInfo)
        }
        cursor.close()

        val downloadTasksJson = Constants.sp.getString(DOWNLOAD_TASK_KEY, null)
        downloadTasksJson?.let {
            val type = object : TypeToken<Map<String, DownloadRecord>>() {}.type
            try {
                Log.d(TAG, "download history:$it")
                val records: Map<String, DownloadRecord> = Gson().fromJson(it, type)

                //history中已不存在的downloadId和记录删除
                records.forEach {
                    // A saved record is kept only if its download id is still in the system list;
                    // otherwise the system entry is removed too. Example: saved ids 5 and 9 with
                    // only 5 in the system list keeps the record for 5 and calls remove(9).
                    val downloadInfo = downloadInfoLocalList.firstOrNull { d ->
                        d.id == it.value.downloadId
                    }
                    if (downloadInfo != null) {
                        downloadRecords[it.key] = it.value
                    } else {
                        Log.d(TAG, "init remove downloadId:" + it.value.downloadId)
                        downloadManager.remove(it.value.downloadId)
                    }
                }
            } catch (e: Exception) {
                // Malformed JSON is only logged; downloadRecords keeps whatever was filled so far,
                // and saveRecord below rewrites the preference from it.
                Log.e(TAG, "get download task failed", e)
            }
            saveRecord()
        }
        // Second pass: a system download whose URI matches no kept record's downloadUrl is
        // removed. With no records at all, all() is true for every download, so every system
        // download is removed.
        downloadInfoLocalList
            .filter { downloadRecords.values.all { d -> d.onlineGame.downloadUrl != it.uri } }
            .forEach {
                Log.d(TAG, "delete download history:$it")
                downloadManager.remove(it.id)
            }

        // Descendants are included so per-download URIs reach onChange.
        mContext.contentResolver.registerContentObserver(CONTENT_URI, true, mContentObserver)

        // The package data scheme is needed because package broadcasts carry a package: data URI
        // and would not match a filter without it.
        context.registerReceiver(broadcastReceiver, IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addDataScheme("package")
        })
    }

    /**
     * A null listener unregisters. A tag without a record is only logged, so calling this before
     * add has no effect.
     */
    public fun setDownloadListener(tag: String, listener: DownloadListener?) {
        downloadRecords[tag]?.downloadId?.let { downloadId ->
            if (listener == null) {
                downloadListener.remove(downloadId)
            } else {
                downloadListener[downloadId] = listener
                Log.d(TAG, "$tag,$downloadId  set download listener")
            }
        } ?: Log.w(TAG, "$tag not in download records")
    }

    /**
     * Serializes the whole map each time; apply writes to disk asynchronously.
     */
    private fun saveRecord() {
        Constants.sp.edit()
            .putString(DOWNLOAD_TASK_KEY, Gson().toJson(downloadRecords))
            .apply()
    }

    /**
     * Reads the row at the cursor's current position, so the caller must already have moved onto a
     * row.
     */
    private fun cursorToModel(c: Cursor): DownloadInfo {
        return DownloadInfo().apply {
            id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID))
            uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI))
            localFilename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
            status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))
            totalSize = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            bytesSoFar = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON))
            title = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE))
            description = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION))
            mediaProviderUri =
                c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIAPROVIDER_URI))
            mediaType = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE))
            lastModifiedTimestamp =
                c.getLong(c.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP))
        }
    }

    /**
     * Returns null when the system no longer knows the id, for example after remove.
     */
    fun query(downloadId: Long): DownloadInfo? {
        val query = DownloadManager.Query()
            .setFilterById(downloadId)
        val cursor = downloadManager.query(query)
        var info: DownloadInfo? = null
        if (cursor.moveToFirst()) {
            info = cursorToModel(cursor)
        }
        cursor.close()
        return info
    }

    /**
     * Null when the tag has no record or its download no longer exists.
     */
    fun queryByTag(tag: String): DownloadInfo? {
        var info: DownloadInfo? = null
        val downloadId = downloadRecords[tag]?.downloadId
        if (downloadId != null) {
            val query = DownloadManager.Query()
                .setFilterById(downloadId)
            val cursor = downloadManager.query(query)
            if (cursor.moveToFirst()) {
                info = cursorToModel(cursor)
            }
            cursor.close()
        }
        return info
    }

    fun add(tag: String, data: OnlineGame, onlyWifi: Boolean = true) {
        // Both guards return before anything is enqueued or recorded, showing a toast instead.
        if (!FsUtils.isSdUsable()) {
            Toast.makeText(mContext, "无法获取外部存储文件目录", Toast.LENGTH_SHORT).show()
            return
        }
        if(User.isNotLogin()) {
            Toast.makeText(mContext, "请先登录再进行操作", Toast.LENGTH_LONG).show()
            return
        }
        val uri = Uri.parse(data.downloadUrl)
        // The file name is guessed from the URL alone; the File only supplies that name, and the
        // real destination is set by setDestinationInExternalFilesDir.
        val name =
            URLUtil.guessFileName(data.downloadUrl, null, null)
        val externalFilesDir =
            mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        val file = File(externalFilesDir, name)
        val request = DownloadManager.Request(uri)
            .apply {
                setTitle("${data.name}(${data.versionName})")
                setAllowedNetworkTypes(
                    if (onlyWifi) DownloadManager.Request.NETWORK_WIFI else DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
                setAllowedOverRoaming(true)
                setAllowedOverMetered(true)
                setDestinationInExternalFilesDir(
                    mContext,
                    Environment.DIRECTORY_DOWNLOADS,
                    file.name
                )
            }

        // The record is written and saved right after enqueue, so adding again with the same tag
        // overwrites the record and the earlier download is no longer reachable by tag.
        val downloadId = downloadManager.enqueue(request)
        downloadRecords[tag] = DownloadRecord(downloadId, data)
        saveRecord()

        LogUploadHttp.instance.game(1001, data.id)

        MobclickAgent.onEvent(mContext, "game_download_start", mapOf("name" to data.name.toString()))

    }

    /**
     * Removes the system download and every record pointing at it; ConcurrentHashMap permits
     * removing entries during forEach.
     */
    fun remove(downloadId: Long) {
        downloadManager.remove(downloadId)
        downloadRecords.forEach {
            if (it.value.downloadId == downloadId) {
                downloadRecords.remove(it.key)
                saveRecord()
            }
        }
    }

    /**
     * The record and its saved copy are dropped even when the system download is already gone;
     * returns the info read before removal, or null.
     */
    fun removeByTag(tag: String): DownloadInfo? {
        val info = queryByTag(tag)
        if(info != null) {
            val ret = downloadManager.remove(info.id)
            Log.d(TAG, "downloadId:" + info.id + " removed :" + ret)
        }
        downloadRecords.remove(tag)
        saveRecord()
        return info
    }

    /**
     * Returns 0 when no record has this id; if several records share it, the last one iterated
     * wins.
     */
    fun getGameId(downloadId: Long): Int {
        var gameId = 0
        downloadRecords.forEach {
            if (it.value.downloadId == downloadId) {
                gameId = it.value.onlineGame.id
            }
        }
        return gameId
    }

    /**
     * Writes the control and status columns directly on the download's provider row rather than
     * through the DownloadManager API; ret is the number of rows updated.
     */
    fun pause(downloadId: Long) {
        val values = ContentValues()
        values.put("control", 1)
        values.put("status", 193)
        val ret =
            mContext.contentResolver.update(
                ContentUris.withAppendedId(
                    CONTENT_URI,
                    downloadId
                ), values, null, null
            )
        Log.d(TAG, "pause downloadId:" + downloadId + ",ret:" + ret)
    }

    /**
     * Does nothing for an unknown tag; resumeByTag behaves the same way.
     */
    fun pauseByTag(tag: String) {
        val downloadId = downloadRecords[tag]?.downloadId
        downloadId?.let {
            pause(it)
        }
    }

    /**
     * Same row update as pause with the other control and status values.
     */
    fun resume(downloadId: Long) {
        val values = ContentValues()
        values.put("control", 0)
        values.put("status", 192)
        val ret = mContext.contentResolver.update(
            ContentUris.withAppendedId(
                CONTENT_URI,
                downloadId
            ), values, null, null)
        Log.d(TAG, "resume downloadId:$downloadId,ret:$ret")
    }

    fun resumeByTag(tag: String) {
        val downloadId = downloadRecords[tag]?.downloadId
        downloadId?.let {
            resume(it)
        }
    }

    /**
     * With a null Handler, onChange is not posted to any looper, so it can run off the main
     * thread; the concurrent maps are what it reads and writes.
     */
    private val mContentObserver: ContentObserver by lazy {
        object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                Log.d(TAG, "selfChange=$selfChange,uri=$uri")
                if(uri == null) {
                    return
                }
                // Change URIs whose last segment is not a number, such as the collection URI
                // itself, are ignored.
                val downloadId = uri.lastPathSegment?.toLongOrNull() ?: return
                query(downloadId)?.apply {
                    // The listener gets every change, including progress updates whose status is
                    // unchanged; only the analytics below are limited to status changes.
                    val listener = downloadListener[downloadId]
                    listener?.downloadInfoChanged(this)

                    if (listener == null) {
                        Log.i(TAG, "downloadInfo  $downloadId 's listener is null")
                    }

                    // Example: progress updates while running repeat the same status, so only the
                    // first reaches the when block, and a later move to successful or failed
                    // passes once.
                    val lastState = downloadState[downloadId] ?: -1
                    if (lastState == status) {
                        return
                    }
                    downloadState[downloadId] = status

                    //更新日志
                    when (status) {
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            // timeNext shares one timestamp across all downloads, so this report
                            // is skipped if any other call came within 100 ms.
                            timeNext {  

                                LogUploadHttp.instance.game(1002, getGameId(downloadId))

                                //umeng 下载完成
                                MobclickAgent.onEvent(mContext, "game_download_complete", mapOf("name" to title))
                            }
                        }
                        DownloadManager.STATUS_FAILED -> {
                            timeNext {  
                                // The message pairs the failure reason code with the text
                                // DownloadFailed gives for it.
                                val errorMsg = "$reason:${DownloadFailed.statusResultMessage(reason)}"

                                LogUploadHttp.instance.game(1003, getGameId(downloadId), errorMsg)

                                UMCrash.generateCustomLog(errorMsg, "game_download_fail")

                                //umeng 下载失败 、记录错误
                                MobclickAgent.onEvent(mContext, "game_download_fail",
                                    mapOf("name" to title, "reason" to errorMsg))

                            }
                        }
                        else -> {
                        }
                    }
                }
            }
        }
    } 
    
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_PACKAGE_ADDED -> {
                    // The package name is used as the tag, so only downloads added with their
                    // package name as tag are matched here, and only they are reported.
                    val packageName = intent.data?.schemeSpecificPart ?: return
                    // 0 means no recorded download was found, and the install report is sent only
                    // otherwise.
                    val downloadId = queryByTag(packageName)?.id ?: 0L

                    if (downloadId != 0L) LogUploadHttp.instance.game(1005, getGameId(downloadId))

                    // Removes the record and the system download; the toast and analytics run only
                    // when a download was found under this tag.
                    val downloadInfo = removeByTag(packageName)
                    if (downloadInfo != null) {
                        Toast.makeText(mContext,
                            "成功安装${downloadInfo.title},\n快使用${mContext.getString(R.string.app_name)}加速吧",
                            Toast.LENGTH_SHORT)
                            .show()
                        //umeng 游戏安装完成
                        MobclickAgent.onEvent(mContext, "game_install_complete", mapOf("manufacturer" to Build.MANUFACTURER))

                    }

                }
            }
        }
    }

    /**
     * Shared by every caller of timeNext, across all downloads.
     */
    private var lastTime = 0L

    fun timeNext(onNext: () -> Unit) {
        // 距上次调用超过100毫秒才执行 onNext
        var now = System.currentTimeMillis()
        if (now - lastTime > 100) {
            onNext()
        }
        // lastTime is updated even when onNext was skipped, so a run of calls under 100 ms apart
        // suppresses all but the first. Example: calls at t, t+50 and t+140 run only the first,
        // since t+140 is 90 ms after t+50.
        lastTime = now
    }
}
