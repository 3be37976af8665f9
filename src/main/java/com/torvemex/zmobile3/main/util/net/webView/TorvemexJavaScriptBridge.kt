/*
 * Exposes three methods to WebView JavaScript and passes each call, with its arguments unchanged,
 * to one BridgeListener held in callback. callNativeFunction returns nothing to the page, while
 * the two value calls hand the listener's string back to JavaScript. setListener must run before
 * the page calls in; until then every call does nothing and the value calls return null.
 */
package com.torvemex.zmobile3.main.util.net.webView

import android.content.Context
import android.webkit.JavascriptInterface
import org.json.JSONException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.text.ParseException
import java.util.concurrent.ExecutionException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

class TorvemexJavaScriptBridge(mContext: Context) {
    private val context: Context = mContext
    /**
     * Each setListener call replaces this, so only the most recently registered listener receives
     * calls.
     */
    private var callback: BridgeListener? = null

    fun setListener(listener: BridgeListener) {
        callback = listener
    }

    /**
     * Implemented on the native side; runNativeFunction has no return value, while the other two
     * return their string directly to the calling script.
     */
    interface BridgeListener {
        fun runNativeFunction(funNm: String, callBakFunNm: String, funParam1: String, funParam2: String, funParam3: String, funParam4: String)
        @Throws(JSONException::class)
        fun runNativeFunctionSync(funNm: String, callBakFunNm: String, funParam1: String, funParam2: String, funParam3: String, funParam4: String) : String
        @Throws(
            InterruptedException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
            NoSuchAlgorithmException::class, ParseException::class, ExecutionException::class, BadPaddingException::class,
            IllegalBlockSizeException::class, NoSuchPaddingException::class, JSONException::class
        )
        fun runNativeValue(funNm: String, funParam1: String, funParam2: String, funParam3: String, funParam4: String) : String
    }

    @JavascriptInterface
    fun callNativeFunction(funNm: String, callBakFunNm: String, funParam1: String, funParam2: String, funParam3: String, funParam4: String) {
        // With no listener set, the ?. skips the call entirely, so the page gets no sign that
        // nothing ran.
        callback?.runNativeFunction(funNm, callBakFunNm, funParam1, funParam2, funParam3, funParam4)
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun callNativeFunctionSync(funNm: String, callBakFunNm: String, funParam1: String, funParam2: String, funParam3: String, funParam4: String) : String? {
        return callback?.runNativeFunctionSync(funNm, callBakFunNm, funParam1, funParam2, funParam3, funParam4)
    }

    @JavascriptInterface
    @Throws(
        InterruptedException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        NoSuchAlgorithmException::class, ParseException::class, ExecutionException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class, JSONException::class
    )
    /**
     * Unlike the other two, this takes no callback name; the returned string is the only result.
     */
    fun callNativeValue(funNm: String, funParam1: String, funParam2: String, funParam3: String, funParam4: String) : String? {
        return callback?.runNativeValue(funNm, funParam1, funParam2, funParam3, funParam4)
    }
}
