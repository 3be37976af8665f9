/*
 * Provides AES helpers built on javax.crypto and Android Base64. getEncrypt and encryptCBC
 * percent-encode the text with encodeURIComponent, encrypt it in CBC mode with the SecConfig key
 * and IV, and return Base64. decryptCBC reverses only the cipher and Base64 steps, so for their
 * output it returns the percent-encoded form. getDecrypt separately decrypts Base64 input in ECB
 * mode with a key held in the method.
 */
package com.torvemex.zmobile3.main.util.net.security.crypt

import android.util.Base64
import com.torvemex.zmobile3.setting.SecConfig
import java.net.URLEncoder
import java.io.UnsupportedEncodingException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES 암호화/복호화 유틸리티
 */
class Cryption {

    // 복호화
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
    fun getDecrypt(text: String) : String{
        val HashKey = "PLACEHOLDER_KEY_"
        // The key bytes must total 16, 24 or 32, otherwise init throws InvalidKeyException.
        val keySpec = SecretKeySpec(HashKey.toByteArray(), "AES")
        val byteText = Base64.decode(text,Base64.DEFAULT)

        val cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING")
        cipher.init(Cipher.DECRYPT_MODE, keySpec)
        val decryptData = cipher.doFinal(byteText)

        // String(bytes) decodes with the platform default charset.
        return String(decryptData)
    }

    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
    fun getEncrypt(text: String) : String{
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // 키는 16바이트로 잘라서 사용
        val keyBytes = ByteArray(16)
        val b = SecConfig.AES_CBC_KEY.toByteArray()
        var len = b.size
        if (len > keyBytes.size) {
            len = keyBytes.size
        }
        System.arraycopy(b, 0, keyBytes, 0, len)
        val keySpec = SecretKeySpec(keyBytes, "AES")
        // CBC needs a 16-byte IV, or init throws InvalidAlgorithmParameterException.
        val ivSpec = IvParameterSpec(SecConfig.AES_CBC_IV.toByteArray())
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)
        val results = cipher.doFinal(encodeURIComponent(text).toByteArray())

        // Base64.DEFAULT wraps long output with newlines and ends with a newline.
        return Base64.encodeToString(results, Base64.DEFAULT)
    }

    fun encodeURIComponent(s: String): String {

        var result: String

        try {
            // URLEncoder writes spaces as '+' and escapes !'()~, and these replacements match
            // JavaScript encodeURIComponent, e.g. "a b!" becomes a+b%21 and then a%20b!.
            result = URLEncoder.encode(s, "UTF-8")
                .replace("\\+".toRegex(), "%20")
                .replace("\\%21".toRegex(), "!")
                .replace("\\%27".toRegex(), "'")
                .replace("\\%28".toRegex(), "(")
                .replace("\\%29".toRegex(), ")")
                .replace("\\%7E".toRegex(), "~")


        } catch (e: UnsupportedEncodingException) {
            // UTF-8 is always supported by Java, so this fallback would return the input
            // unencoded.
            result = s
        }

        return result
    }

    @kotlin.jvm.Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
    fun encryptCBC(s: String): String {
        val key = SecConfig.AES_CBC_KEY
        val ivSpec = IvParameterSpec(SecConfig.AES_CBC_IV.toByteArray())
        // Unlike getEncrypt, this uses the whole key, so a 16-byte key gives the same ciphertext
        // in both methods, but other lengths differ or throw.
        val keySpec = SecretKeySpec(key.toByteArray(), "AES")
        val c = Cipher.getInstance("AES/CBC/PKCS5PADDING")
        c.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)

        val results = c.doFinal(encodeURIComponent(s).toByteArray())
        return String(Base64.encode(results, Base64.DEFAULT))
    }

    @kotlin.jvm.Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
    fun decryptCBC(s: String): String {
        val key = SecConfig.AES_CBC_KEY
        val iv = SecConfig.AES_CBC_IV

        val decode = Base64.decode(s, Base64.DEFAULT)
        val ivSpec = IvParameterSpec(iv.toByteArray())
        val keySpec = SecretKeySpec(key.toByteArray(), "AES")
        val c = Cipher.getInstance("AES/CBC/PKCS5PADDING")

        c.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)

        return String(c.doFinal(decode))
    }


}
