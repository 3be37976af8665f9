/*
 * A WebView with JavaScript, file access and DOM storage turned on for every instance, whether it
 * is built in code or from a layout.
 */
package com.torvemex.zmobile3.main.util.net.webView

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class TorvemexWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    init {
        settings.javaScriptEnabled = true
        settings.allowFileAccess = true
        settings.domStorageEnabled = true
    }
}
