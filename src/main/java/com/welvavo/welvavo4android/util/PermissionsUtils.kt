package com.welvavo.welvavo4android.util

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.tbruyelle.rxpermissions2.RxPermissions

class PermissionsUtils(private val context: Context) {

    /**
     * 申请存储读写权限，全部允许时执行 granted，否则执行 denied
     */
    fun readWritePermissions(granted: () -> Unit, denied: () -> Unit) {
        RxPermissions(context as FragmentActivity)
            .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .subscribe { if (it) granted() else denied() }
    }

    /**
     * 安装未知来源应用的权限：Android 8.0 起需在系统设置中允许本应用安装应用，已允许时直接执行 install
     */
    fun installGamePermissions(install: () -> Unit) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()) {
            install()
        } else {
            Toast.makeText(context, "请允许安装未知应用后，再点击安装", Toast.LENGTH_LONG).show()
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.packageName))
            )
        }
    }
}
