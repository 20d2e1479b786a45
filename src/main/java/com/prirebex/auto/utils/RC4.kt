/*
 * RC4 stream cipher: init permutes a 256-byte S-box from the key, and each encrypt call advances i
 * and j to produce keystream bytes XORed into the input. The S-box and indices persist, so
 * successive calls continue one stream, and decryption needs a fresh instance with the same key
 * fed the same data in order.
 */
package com.prirebex.auto.utils

import kotlin.experimental.xor

class RC4(key: ByteArray)
{
    private val sBox: ByteArray
    private val expandedKey: ByteArray
    private var keylen = 0
    private var i = 0
    private var j = 0
    fun encrypt(plaintext: ByteArray): ByteArray {
        val ciphertext = ByteArray(plaintext.size)
        // keystream generation; the S-box and both indices carry over between calls
        for (k in plaintext.indices)
        {
            // Kotlin Bytes are signed, so masking with 0xff keeps i, j and t in 0..255 even when
            // an S-box entry is negative.
            i = (i + 1) and 0xff
            j = (j + sBox[i]) and 0xff
            val temp = sBox[i]
            sBox[i] = sBox[j]
            sBox[j] = temp
            val t = (sBox[i] + sBox[j]) and 0xff
            ciphertext[k] = (plaintext[k] xor sBox[t])
        }
        return ciphertext
    }

    /**
     * XOR is its own inverse, so decryption reuses the keystream step.
     */
    fun decrypt(ciphertext: ByteArray): ByteArray {
        return encrypt(ciphertext)
    }

    init {
        require(!(key.size < 1 || key.size > 256)) { "key must be between 1 and 256 bytes" }
        sBox = ByteArray(256)
        expandedKey = ByteArray(256)
        keylen = key.size
        for (i in 0..255) {
            sBox[i] = i.toByte()
            expandedKey[i] = key[i % keylen]
        }
        // key scheduling
        var j = 0
        for (i in 0..255) {
            j = (j + sBox[i] + expandedKey[i]) and 0xff
            val temp = sBox[i]
            sBox[i] = sBox[j]
            sBox[j] = temp
        }
    }
}
