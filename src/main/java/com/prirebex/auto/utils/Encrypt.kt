/*
 * Hashes the string's UTF-8 bytes with MD5 and returns 32 lowercase hex characters, or an empty
 * string if no MD5 provider exists.
 */
package com.prirebex.auto.utils

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object Encrypt {
    fun MD5(text: String) : String {
        try {
            val md = MessageDigest.getInstance("MD5")
            val digest = md.digest(text.toByteArray())
            val build =  StringBuffer()
            for(temp:Byte in digest)
            {
                // Masking with 0xFF maps a signed byte such as -1 to 255, giving "ff" rather than
                // a sign-extended hex string.
                val base =  Integer.toHexString(temp.toInt() and 0xFF)
                // Pads single digits, so 0x0A's "a" becomes "0a" and every byte stays two
                // characters.
                if(base.length < 2)
                {
                    build.append("0$base")
                }
                else
                {
                    build.append(base)
                }

            }
            return build.toString()
        } catch (ex: NoSuchAlgorithmException) {
            return ""
        }
    }
}
