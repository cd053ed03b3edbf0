package com.welvavo.welvavo4android.util

import android.app.Activity
import android.net.Uri
import android.provider.MediaStore
import java.io.File

object UriUtils {
    /**
     * Null for a null or empty string; otherwise the path comes from the MediaStore DATA column of
     * the first row, or null when there is no row or no path in it.
     */
    fun uri2File(activity: Activity, localFilename: String?): File? {
        if (localFilename.isNullOrEmpty()) return null
        val uri = Uri.parse(localFilename)
        return uri?.let {
            val fromFile: String? = it.let {
                val proj = arrayOf(MediaStore.Images.Media.DATA)
                val actualimagecursor = activity.managedQuery(it, proj, null, null, null)
                if (actualimagecursor == null) {
                    // With no cursor, the URI's own path is used; a URI without a path throws
                    // here.
                    it.path!!
                } else {
                    val actualImageColumnIndex = actualimagecursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                    if (actualimagecursor.moveToFirst()) actualimagecursor.getString(actualImageColumnIndex) else null
                }
            }
            fromFile?.let { path -> File(path) }
        }
    }
}
