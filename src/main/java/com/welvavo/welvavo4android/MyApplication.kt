/*
 * Application subclass that publishes itself and its context through companion fields at startup.
 * It runs a push pre-init in every process, and further SDK setup only when the process name
 * equals the package name. It also offers a lazily read device id, a Wi-Fi check, a socket file
 * path, and a name-keyed activity registry. Callers add activities to the registry, remove them,
 * and use it to finish a game-info screen. The companion app and context fields are lateinit, so
 * reading them before onCreate runs throws.
 */
package com.welvavo.welvavo4android

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import com.welvavo.welvavo4android.activity.GameInfoActivity
import com.welvavo.welvavo4android.storage.MyDownloadManager
import com.welvavo.welvavo4android.threeparty.PickerUtil
import com.welvavo.welvavo4android.util.BuglyHelper
import com.welvavo.welvavo4android.util.MQHelper
import com.welvavo.welvavo4android.util.PushHelper
import com.welvavo.welvavo4android.util.WXHelper
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.utils.UMUtils
import java.io.File

class MyApplication : Application() {

    /**
     * Read on first access from the secure ANDROID_ID setting and then cached for the life of this
     * process.
     */
    val deviceId: String by lazy {
        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Scans every running process for this pid. It returns an empty string when none matches,
     * which makes the main-process check in onCreate fail.
     */
    private fun getCurrentProcessName(): String {
        val pid = android.os.Process.myPid()

        val mActivityManager = applicationContext
                .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var processName = ""
        for (appProcess in mActivityManager.runningAppProcesses) {
            if (appProcess.pid == pid) {
                processName = appProcess.processName
            }
        }
        return processName
    }

    override fun onCreate() {
        super.onCreate()
        // These are assigned before any other setup, so later code can read MyApplication.app and
        // context; they are unset before this point.
        app = this
        context = applicationContext
        // Runs in every process, outside the main-process check below.
        PushHelper.preInit(this)
        // Third-party SDKs are only set up in the main process
        if (applicationContext.packageName == getCurrentProcessName()) {
            BuglyHelper.initBuglySDK(this)
            WXHelper.initWXSDK(this)
            MQHelper.initMQ(this)
            MyDownloadManager.init(this)
            PickerUtil.initDefaultPicker()
        }

    }

    /**
     * Compares Build.MANUFACTURER case-insensitively against two names. A null manufacturer gives
     * false rather than throwing.
     */
    fun isXiaomi(): Boolean {
        return "xiaomi".equals(Build.MANUFACTURER, ignoreCase = true) ||
                "blackshark".equals(Build.MANUFACTURER, ignoreCase = true)
    }

    fun isHuawei(): Boolean {
        return "huawei".equals(Build.MANUFACTURER, ignoreCase = true)
    }

    /**
     * Sets automatic page collection, then initialises push only when UMUtils reports the main
     * process.
     */
    private fun initPushSDK() {
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
        if (UMUtils.isMainProgress(this)) {
            PushHelper.init(applicationContext)
        }
    }


    private val connectivityManager: ConnectivityManager by lazy {
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * Returns false when there is no active network; otherwise it is true only for the Wi-Fi type.
     */
    fun isWifiConnected(): Boolean {
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI
    }

    /**
     * Lives in the app's private files directory; being lazy, filesDir is not touched until the
     * first read.
     */
    val vpnLocalSocketFile: File by lazy {
        File(filesDir.absolutePath, "vpnservice.socket")
    }

    companion object {
        lateinit var app: MyApplication
        val TAG = MyApplication::class.java.simpleName
        lateinit var context: Context
        /**
         * Keyed by a caller-chosen name, so adding the same name again replaces the earlier
         * activity. Entries stay until remove is called.
         */
        private val activityMap: HashMap<String, Activity> = HashMap<String, Activity>()

        /**
         * Finishes the activity only if the stored entry is a GameInfoActivity; missing names and
         * other types are ignored. The entry is not removed here.
         */
        fun destroyActivity(activityName: String) {
            val activity = activityMap[activityName]
            if (activity is GameInfoActivity) {
                activity.finish()
            }
        }

        fun addActivity(activityName: String, activity: Activity) {
            activityMap.put(activityName, activity)
        }

        fun remove(activityName: String) {
            activityMap.remove(activityName)
        }
    }

}
