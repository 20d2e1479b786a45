/*
 * A NanoHTTPD server on the loopback address that serves files from the folder named by
 * Constants.WEB_NAME under filesDir. The request URI, without its leading slash, names a file
 * under that folder, and an empty path means index.html. Missing files and directories get a 404.
 */
package com.prirebex.auto.utils

import com.prirebex.auto.Constants
import com.stardust.app.GlobalAppContext
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream
import java.net.URLConnection

/**
 * 本地文件服务：提供应用私有目录 webapp 下的文件
 */
class HttpService(port: Int) : NanoHTTPD("127.0.0.1", port) {

    override fun serve(session: IHTTPSession): Response {
        val root = File(GlobalAppContext.get().filesDir, Constants.WEB_NAME)
        // For example, "/" becomes "" and then "index.html", while "/js/app.js" resolves to
        // root/js/app.js.
        val file = File(root, session.uri.removePrefix("/").ifEmpty { "index.html" })
        if (!file.isFile) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")
        }
        // A file extension with no known type falls back to application/octet-stream.
        val mime = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
        return newFixedLengthResponse(Response.Status.OK, mime, FileInputStream(file), file.length())
    }
}
