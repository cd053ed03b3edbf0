package io.xapk.apkinstaller.utils.bean.apk

class ApkInfo(var path: String, var label: String = "未知")
