/*
 * Opens a URL in a browser from an activity and shows a long toast, instead of throwing, for a
 * null URL or any launch failure. Before launching, hasPreferredApplication resolves the
 * activity's own starting intent. When only the system chooser would handle it, a browser class
 * name is set on that starting intent. The intent passed to startActivity is the new ACTION_VIEW
 * intent built here.
 */
package com.welvavo.welvavo4android.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

object IntentUtils {

    //打开安卓手机的浏览器
    fun goToBrowser(activity: AppCompatActivity, url: String?) {
        try {
            //安卓浏览器启动url地址
            if (url != null) {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.data = Uri.parse(url)
                //防止选择第三方浏览器导致其兼容性问题
                if (!hasPreferredApplication(activity, activity.intent)) {
                    activity.intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity")
                }
                activity.startActivity(intent)
            } else {
                Toast.makeText(activity, "打开手机的浏览器url地址为空", Toast.LENGTH_LONG).show()
            }

        } catch (e: Exception) {
            Toast.makeText(activity, "打开手机的浏览器失败", Toast.LENGTH_LONG).show()
        }

    }

    //防止选择第三方浏览器
    private fun hasPreferredApplication(context: Context, intent: Intent?): Boolean {
        val pm = context.packageManager
        // A null intent or a null resolution throws here; goToBrowser catches that exception and
        // shows the failure toast.
        val info = pm.resolveActivity(intent!!, PackageManager.MATCH_DEFAULT_ONLY)
        // A result in the android package means the system resolver would handle the intent, so no
        // default app is set.
        return "android" != info!!.activityInfo.packageName
    }
}
