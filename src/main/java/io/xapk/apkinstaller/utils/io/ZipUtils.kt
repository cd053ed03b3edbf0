package io.xapk.apkinstaller.utils.io

import java.io.File
import java.io.InputStream
import java.util.zip.ZipInputStream

object ZipUtils {

    interface IProgress {
        fun onStart()
        fun onProgress(currentOffset: Long)
        fun onComped()
        fun onError()
    }

    /**
     * 把 input 中的 zip 解压到 destDir。在新线程中读取（input 可能是边下边读的网络流），回调也在该线程
     */
    fun unZip(destDir: File, input: InputStream, progress: IProgress) {
        Thread {
            progress.onStart()
            try {
                val root = destDir.canonicalPath + File.separator
                var offset = 0L
                ZipInputStream(input.buffered()).use { zip ->
                    var entry = zip.nextEntry
                    while (entry != null) {
                        val file = File(destDir, entry.name)
                        if (!file.canonicalPath.startsWith(root)) {
                            throw IllegalStateException("zip entry outside target dir: ${entry.name}")
                        }
                        if (entry.isDirectory) {
                            file.mkdirs()
                        } else {
                            file.parentFile?.mkdirs()
                            file.outputStream().use { offset += zip.copyTo(it) }
                            progress.onProgress(offset)
                        }
                        entry = zip.nextEntry
                    }
                }
                progress.onComped()
            } catch (e: Exception) {
                progress.onError()
            }
        }.start()
    }
}
