/*
 * Static helpers for reading a system property, looking up installed packages, checking the
 * current thread and starting a package install. installApk chooses an installer by file
 * extension. It asks AssetUtils to parse the file's metadata, and if that works it passes the
 * result to ViewUtils and records a MobclickAgent event. If parsing fails it installs from the
 * bare file path instead. Progress and errors are reported to LogUploadHttp with numeric codes and
 * the gameId.
 */
package com.welvavo.welvavo4android.util

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Looper
import android.util.Log
import android.widget.Toast

import com.umeng.analytics.MobclickAgent

import io.xapk.apkinstaller.utils.ViewUtils
import io.xapk.apkinstaller.utils.asset.AssetUtils
import io.xapk.apkinstaller.utils.bean.ApksInfo
import io.xapk.apkinstaller.utils.bean.apk.ApkInfo
import io.xapk.apkinstaller.utils.bean.xapk.XApkInfo

import java.io.File

object Utils {

    val TAG = Utils::class.java.simpleName

    /**
     * Calls the static android.os.SystemProperties.get(String) through reflection. Any failure,
     * such as a missing class, a denied access or a bad cast, is logged and gives null.
     */
    fun getSystemProperty(key: String): String? {
        var ret: String? = null
        try {
            val systemProperties = Class.forName("android.os.SystemProperties")
            val get = systemProperties.getDeclaredMethod(
                "get",
                String::class.java
            )
            // The receiver is null because get is a static method.
            ret = get.invoke(null, key) as String
        } catch (e: Exception) {
            Log.w("SAIUtils", "Unable to use SystemProperties.get", e)
        }
        return ret
    }

    fun appInstalled(context: Context, appId: String): Boolean {
        return getPackageInfo(context, appId) != null
    }

    /**
     * Flag 0 asks only for basic package info. Any exception, including a package that is not
     * found, gives null, and appInstalled reads null as not installed.
     */
    fun getPackageInfo(context: Context, appId: String): PackageInfo? {
        var packageInfo: PackageInfo? = null
        try {
            packageInfo = context.packageManager.getPackageInfo(appId, 0)
        } catch (e: Exception) {
        }
        return packageInfo
    }

    fun installApk(context: Context, downLoadFile: File?, gameId: Int) {
        // For a null file the code shows a toast, reports code 1006 and stops before any install
        // attempt.
        if (downLoadFile == null) {
            Toast.makeText(context, "获取的安装地址为空或文件不存在", Toast.LENGTH_LONG).show()
            LogUploadHttp.getInstance().game(1006, gameId, "获取的安装地址为空或文件不存在")
            return
        }
        Log.i(TAG, "installApk:${downLoadFile.path}")
        LogUploadHttp.getInstance().game(1004, gameId)
        // The match is on the text after the last dot and is case-sensitive, so "game.XAPK" goes
        // to the else branch.
        when (downLoadFile.extension) {
            "xapk" -> {
                // This is only a warning, and the install still goes ahead.
                if (MiuiUtils.isMiui() && !MiuiUtils.isMiuiOptimizationDisabled()) {
                    Toast.makeText(context, "安装前请确认MIUI优化已关闭", Toast.LENGTH_LONG).show()
                }
                // The return inside apply exits installApk, so the fallback below runs only when
                // any step of this chain yields null.
                AssetUtils.getSingleXApkAssetInfo(downLoadFile)?.xApkInfo?.apply {
                    ViewUtils.installXApk(context, this,gameId)
                    MobclickAgent.onEvent(context, "game_install_start", mapOf("name" to label, "type" to "xapk"))
                    return
                }
                // 解析失败时按未知应用直接安装，不上报统计
                ViewUtils.installXApk(context, XApkInfo(downLoadFile.absolutePath, "未知"), gameId)
            }
            "apks" -> {
                AssetUtils.getSingleApksAssetInfo(downLoadFile)?.apksInfo?.apply {
                    ViewUtils.installApks(context, this,gameId)
                    // The event name is the first entry of apkNameArrays, or null when that array
                    // is null or empty.
                    MobclickAgent.onEvent(context, "game_install_start", mapOf("name" to this.apkNameArrays?.firstOrNull(), "type" to "apks"))
                    return
                }
                ViewUtils.installApks(context, ApksInfo("未知", downLoadFile.absolutePath), gameId)
            }
            "apk" -> {
                AssetUtils.getSingleApkAssetInfo(context, downLoadFile)?.apkInfo?.apply {
                    // Unlike the other two branches, this path does not pass gameId to ViewUtils.
                    ViewUtils.installApk(context, this)
                    MobclickAgent.onEvent(context, "game_install_start", mapOf("name" to this.label, "type" to "apk"))
                    return
                }
                ViewUtils.installApk(context, ApkInfo(downLoadFile.absolutePath))
            }
            else -> {
                LogUploadHttp.getInstance().game(1006, gameId, "不支持的安装文件类型")
                Toast.makeText(context, "不支持的安装文件类型", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * 是否在主线程
     */
    fun isMainThread(): Boolean {
        // Compares the id of the main looper's thread with the id of the calling thread.
        return Looper.getMainLooper().thread.id == Thread.currentThread().id
    }

    /**
     * 输出在主线程还是子线程
     */
    fun logMainThread() {
        if (isMainThread())
            Log.d("TAGG", "在主线程中")
        else
            Log.d("TAGG", "在子线程中")
    }

}
