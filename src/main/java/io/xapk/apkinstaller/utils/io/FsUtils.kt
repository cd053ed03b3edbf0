package io.xapk.apkinstaller.utils.io

import android.os.Environment

object FsUtils {

    /**
     * 外部存储是否已挂载可读写
     */
    fun isSdUsable(): Boolean {
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }
}
