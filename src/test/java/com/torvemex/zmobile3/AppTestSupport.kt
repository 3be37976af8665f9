package com.torvemex.zmobile3

import android.os.Looper
import android.webkit.WebView
import com.torvemex.zmobile3.main.intro.IntroActivity
import com.torvemex.zmobile3.main.util.net.webView.TorvemexJavaScriptBridge
import com.torvemex.zmobile3.main.view.MainActivity
import com.torvemex.zmobile3.setting.AppConfig
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import server.NodeServer

/** Keeps every URL the app loads, so that a test reads all the page was told, in order. */
@Implements(WebView::class)
class PageShadow : ShadowWebView() {
    companion object {
        val loaded = CopyOnWriteArrayList<String>()
    }

    @Implementation
    override fun loadUrl(url: String) {
        loaded.add(url)
        super.loadUrl(url)
    }
}

/** Lets the main looper and the app's background work run until [done] holds, or fails after [millis]. */
fun waitFor(millis: Long = 10000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out")
        Thread.sleep(20)
    }
}

/** Points the app at the server stand-in (the setting), then starts it as the launcher does: IntroActivity, then the activity it starts. */
fun startApp(server: NodeServer): MainActivity {
    System.setProperty("torvemex.url.real", server.url())
    AppConfig.IS_OFF = false
    AppConfig.IS_TEST = false
    PageShadow.loaded.clear()
    val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
    val next = shadowOf(intro).nextStartedActivity
    val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    waitFor { PageShadow.loaded.any { it.endsWith("login.html") } }
    return main
}

/** The bridge the page calls, as the WebView holds it. */
fun bridge(activity: MainActivity): TorvemexJavaScriptBridge =
    shadowOf(activity.binding.mWebView).getJavascriptInterface(MainActivity.BRIDGE_NAME) as TorvemexJavaScriptBridge
