/*
 * Defines the callbacks that XAPK output work uses to report start, progress, completion and
 * errors, next to a lazily built handler on the main thread.
 */
package io.xapk.apkinstaller.utils.asset

import android.os.Handler
import android.os.Looper
import java.io.File

object XApkOutputUtils {

    private val TAG by lazy { XApkOutputUtils::class.java.simpleName }
    /**
     * Bound to the main Looper, so any work posted through it runs on the UI thread.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    interface XApkOutputProgressCallback {

        //tempDir: 这个APK的临时文件夹
        //xApkFile：用来存放XAPK文件的文件夹
        fun onStart()
        fun onProgress(xApkOutputStatus: XApkOutputStatus)
        fun onComped(tempDir: File, xApkFile: File)
        fun onError(tempDir: File? = null, xApkFile: File? = null)
    }

}
