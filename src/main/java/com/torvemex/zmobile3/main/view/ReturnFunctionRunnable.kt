/*
 * Calls the page's returnFunction with the given callback name and an empty result string.
 */
package com.torvemex.zmobile3.main.view

class ReturnFunctionRunnable(private val activity: MainActivity, private val callBakFunNm: String) : Runnable {
    override fun run() {
        activity.binding.mWebView.loadUrl("javascript:returnFunction('$callBakFunNm','')")
    }
}
