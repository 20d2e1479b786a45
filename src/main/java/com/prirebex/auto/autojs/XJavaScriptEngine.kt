/*
 * Script engine that runs file sources with an encrypted-file header by decrypting them in memory.
 * Every other source goes to the loop-based parent engine.
 */
package com.prirebex.auto.autojs

import android.content.Context
import com.stardust.autojs.engine.LoopBasedJavaScriptEngine
import com.stardust.autojs.engine.encryption.ScriptEncryption
import com.stardust.autojs.script.EncryptedScriptFileHeader
import com.stardust.autojs.script.JavaScriptFileSource
import com.stardust.autojs.script.ScriptSource
import com.stardust.autojs.script.StringScriptSource
import com.stardust.pio.PFiles
import java.io.File
import java.security.GeneralSecurityException

class XJavaScriptEngine(context: Context): LoopBasedJavaScriptEngine(context) {

    override fun execute(source: ScriptSource, callback: ExecuteCallback?) {
        if (source is JavaScriptFileSource) {
            try {
                // A true result means the file was handled, even when decryption failed, so the
                // parent never runs it. An exception while reading also ends the call without
                // running anything.
                if (execute(source.file)) {
                    return
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                return
            }
        }
        super.execute(source, callback)
    }

    private fun execute(file: File): Boolean {
        val bytes = PFiles.readBytes(file.path)
        // Files without the header return false, so the caller falls back to the parent's normal
        // execution.
        if (!EncryptedScriptFileHeader.isValidFile(bytes)) {
            return false
        }
        try {
            // 跳过8字节文件头后解密
            val source = StringScriptSource(file.name, String(ScriptEncryption.decrypt(bytes, 8), Charsets.UTF_8))
            // The bytes after the header are decrypted, read as UTF-8, and run under the file's
            // name through the parent's one-argument execute.
            super.execute(source)
        } catch (e: GeneralSecurityException) {
            e.printStackTrace()
        }
        return true
    }
}
