package com.torvemex.zmobile3.main.util.net.security.crypt

import android.util.Base64
import java.security.KeyPair
import java.security.KeyPairGenerator
import javax.crypto.Cipher

/**
 * RSA 키 쌍 : 시작할 때 만들고, 공개키로 암호화된 Base64 문자열을 복호화
 */
class RsaCipher {
    private val keyPair: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()

    // 서버에 보내는 공개키 (X.509, Base64)
    val publicKey: String
        get() = Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP)

    fun decrypt(text: String): String {
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.DECRYPT_MODE, keyPair.private)
        return String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)))
    }
}
