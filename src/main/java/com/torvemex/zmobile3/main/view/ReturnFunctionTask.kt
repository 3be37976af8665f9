/*
 * A timer task that, when fired, posts ReturnFunctionRunnable to the WebView so the JavaScript
 * call runs on the WebView's thread.
 */
package com.torvemex.zmobile3.main.view

import java.util.TimerTask

class ReturnFunctionTask(private val activity: MainActivity, private val callBakFunNm: String) : TimerTask() {
    override fun run() {
        activity.binding.mWebView.post(ReturnFunctionRunnable(activity, callBakFunNm))
    }
}
