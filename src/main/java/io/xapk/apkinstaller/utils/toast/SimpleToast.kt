package io.xapk.apkinstaller.utils.toast

import android.content.Context
import android.widget.Toast

object SimpleToast {

    fun defaultShow(context: Context, text: String, duration: Duration = Duration.Short) {
        Toast.makeText(
            context, text,
            if (duration == Duration.Long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
        ).show()
    }
}
