package io.xapk.apkinstaller.utils.asset

import android.content.Context
import android.util.Log
import io.xapk.apkinstaller.utils.bean.ApksInfo
import io.xapk.apkinstaller.utils.bean.AssetInfo
import io.xapk.apkinstaller.utils.bean.apk.ApkInfo
import io.xapk.apkinstaller.utils.bean.xapk.XApkInfo
import org.json.JSONObject
import java.io.File
import java.util.zip.ZipFile

object AssetUtils {

    private val TAG = AssetUtils::class.java.simpleName

    /**
     * XAPK 根目录的 manifest.json 记有应用名（name）；文件无法解析时为 null
     */
    fun getSingleXApkAssetInfo(file: File): AssetInfo? {
        return try {
            ZipFile(file).use { zip ->
                val entry = zip.getEntry("manifest.json") ?: return null
                val manifest = JSONObject(zip.getInputStream(entry).reader().readText())
                AssetInfo(xApkInfo = XApkInfo(file.absolutePath, manifest.optString("name", "未知")))
            }
        } catch (e: Exception) {
            Log.w(TAG, "getSingleXApkAssetInfo failed:$file", e)
            null
        }
    }

    /**
     * APKS 是拆分 APK 的压缩包，apkNameArrays 为其中各 APK 的文件名；没有 APK 时为 null
     */
    fun getSingleApksAssetInfo(file: File): AssetInfo? {
        return try {
            ZipFile(file).use { zip ->
                val names = zip.entries().asSequence().map { it.name }
                    .filter { it.endsWith(".apk") }.toCollection(ArrayList())
                if (names.isEmpty()) null
                else AssetInfo(apksInfo = ApksInfo(file.name, file.lastModified(), file.absolutePath, file.length(), names))
            }
        } catch (e: Exception) {
            Log.w(TAG, "getSingleApksAssetInfo failed:$file", e)
            null
        }
    }

    /**
     * 读取 APK 的应用名；不是有效 APK 时为 null
     */
    fun getSingleApkAssetInfo(context: Context, file: File): AssetInfo? {
        val pm = context.packageManager
        val applicationInfo = pm.getPackageArchiveInfo(file.absolutePath, 0)?.applicationInfo ?: return null
        // 未安装的 APK 需指定源文件才能读取资源中的应用名
        applicationInfo.sourceDir = file.absolutePath
        applicationInfo.publicSourceDir = file.absolutePath
        return AssetInfo(apkInfo = ApkInfo(file.absolutePath, applicationInfo.loadLabel(pm).toString()))
    }
}
