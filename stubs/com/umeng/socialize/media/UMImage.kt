// Stand-in for Umeng share's image media: the bitmap to share and its thumbnail.
package com.umeng.socialize.media

import android.content.Context
import android.graphics.Bitmap

class UMImage(context: Context, val bitmap: Bitmap?) {
    var thumb: UMImage? = null
        private set

    fun setThumb(thumb: UMImage) {
        this.thumb = thumb
    }
}
