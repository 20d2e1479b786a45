/*
 * Downloads a zip from a URL and unpacks it into the app's files directory. downZip does both
 * steps on a new thread, so it returns at once. Callers learn that it finished only when the files
 * appear, and any failure is printed and then dropped.
 */
package com.prirebex.auto.utils

import android.app.Activity
import com.prirebex.auto.Constants
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URL
import java.util.zip.ZipInputStream

object ZipFileUtil {

    /**
     * 解压 zipFile 到 outPath 目录
     */
    fun UnZipFolder(zipFile: String, outPath: String) {
        val root = File(outPath)
        ZipInputStream(FileInputStream(zipFile)).use { zip ->
            var entry = zip.nextEntry
            // Entries are handled in stream order. Each file's parent directories are created,
            // because a zip may list a file before its directory entry or without one.
            while (entry != null) {
                val file = File(root, entry.name)
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    file.parentFile?.mkdirs()
                    // copyTo stops at the end of the current entry and leaves the zip stream open
                    // for the next entry.
                    FileOutputStream(file).use { zip.copyTo(it) }
                }
                entry = zip.nextEntry
            }
        }
    }

    /**
     * 下载zip到应用私有目录的 webapp.zip，再解压到 webapp
     */
    fun downZip(url: String, activity: Activity) {
        Thread {
            try {
                val dir = activity.filesDir.toString()
                // The download is fully written and closed before unzipping starts.
                URL(url).openStream().use { input ->
                    FileOutputStream(dir + Constants.WEB_ZIP_NAME).use { input.copyTo(it) }
                }
                UnZipFolder(dir + Constants.WEB_ZIP_NAME, dir + Constants.WEB_NAME)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }
}
