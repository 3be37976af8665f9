/*
 * Robolectric tests of the page's callServer calls to local NodeServers, plus the top-level
 * pageAnswers helper that other test files use to read the page's returnFunction answers. Server
 * URLs are switched with system properties: torvemex.url.admin, torvemex.url.off and
 * torvemex.url.real. The tests cover login and stored user data, the second server's delivery
 * list, falling back to the offline server, network-dependent error callbacks, a cut-off answer
 * and a failed key exchange. Every server the tests start is listed, so @After stops them all.
 */
package com.torvemex.zmobile3

import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.torvemex.zmobile3.main.view.MainActivity
import com.torvemex.zmobile3.setting.AppConfig
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import server.NodeServer

/** The page's answers to [callBakFunNm], once [count] of them have come. */
fun pageAnswers(callBakFunNm: String, count: Int = 1): List<String> {
    // The page's answers are returnFunction URLs whose first argument is the callback name, and
    // the value follows.
    val prefix = "javascript:returnFunction('$callBakFunNm','"
    waitFor { PageShadow.loaded.count { it.startsWith(prefix) } >= count }
    // Returns every answer for the callback in load order, not only the first count, with the URL
    // wrapper stripped.
    return PageShadow.loaded.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix).removeSuffix("')") }
}

@RunWith(RobolectricTestRunner::class)
class ServerCallTest {
    private val servers = mutableListOf<NodeServer>()

    @After
    fun stopServers() {
        servers.forEach { it.stop() }
    }

    private fun serve(server: NodeServer) = server.start().also { servers.add(it) }

    private fun login(main: MainActivity, id: String, password: String) =
        bridge(main).callNativeFunction("callServer", "finishLogin", "1", "login", "{\"USRID\":\"$id\",\"USRPW\":\"$password\"}", "")

    @Test
    fun loginSetsTheUserPhotoAndAWrongPasswordIsRefused() {
        val main = startApp(serve(NodeServer(0)))

        login(main, "kim", "1234")
        assertTrue(pageAnswers("finishLogin")[0].contains("\"resultCode\":\"1\""))
        assertEquals("img/user/kim.png", bridge(main).callNativeFunctionSync("getUserImg", "", "", "", "", ""))

        login(main, "lee", "1234")
        assertTrue(pageAnswers("finishLogin", 2)[1].contains("\"resultCode\":\"0\""))
        // A refused login leaves the user image from the earlier login unchanged.
        assertEquals("img/user/kim.png", main.USER_IMG)

        val encrypted = bridge(main).callNativeValue("encrypt", "kim 1", "", "", "")!!
        // The round trip returns the space as %20, so decrypt gives back a percent-encoded text.
        assertEquals("kim%201", bridge(main).callNativeValue("decrypt", encrypted, "", "", ""))
    }

    @Test
    fun deliveryListFromTheSecondServerIsKeptForThePage() {
        val server = serve(NodeServer(0))
        // The second server is built from the first and set as the admin URL, and the first is
        // stopped once the app has started.
        System.setProperty("torvemex.url.admin", serve(NodeServer(0, server)).url())
        val main = startApp(server)
        server.stop()

        bridge(main).callNativeFunction("callServer", "finishReceiveDeliveryList", "2", "delivery/list", "{\"USRID\":\"kim\"}", "")

        assertEquals("{\"resultCode\":\"1\"}", pageAnswers("finishReceiveDeliveryList")[0])
        val list = bridge(main).callNativeFunctionSync("getDeliveryList", "", "", "", "", "")!!
        // The stored list holds D1001 and D1002 but not D2001.
        assertTrue(list.contains("D1001") && list.contains("D1002") && !list.contains("D2001"))
    }

    @Test
    fun unreachableServerTurnsThePageToTheOfflineServer() {
        val server = serve(NodeServer(0))
        // Same setup with the off URL: the second server is set as the offline server before the
        // first is stopped.
        System.setProperty("torvemex.url.off", serve(NodeServer(0, server)).url())
        val main = startApp(server)
        server.stop()

        login(main, "kim", "1234")
        // The first login against the stopped server makes the page answer chkOffLineMode with the
        // path, and switches AppConfig.IS_OFF on.
        assertEquals("login", pageAnswers("chkOffLineMode")[0])
        assertTrue(AppConfig.IS_OFF)

        login(main, "kim", "1234")
        // The second login then goes to the offline server and succeeds.
        assertTrue(pageAnswers("finishLogin")[0].contains("\"resultCode\":\"1\""))
    }

    @Test
    fun errorAnswerTellsThePageNoConnectSeverOnANetworkElseNoConnectUrl() {
        val main = startApp(serve(NodeServer(0)))
        val manager = main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Gives the active network a single transport type through the shadowed
        // ConnectivityManager.
        fun network(transport: Int) = shadowOf(manager).setNetworkCapabilities(manager.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) })

        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        bridge(main).callNativeFunction("callServer", "finishLogin", "1", "no/such/path", "{}", "")
        // With a cellular or wifi network, a failed call answers noConnectSever with the path. The
        // name is spelled that way in the callback.
        assertEquals("no/such/path", pageAnswers("noConnectSever")[0])

        network(NetworkCapabilities.TRANSPORT_WIFI)
        bridge(main).callNativeFunction("callServer", "finishHtmlInfo", "3", "no/such/path", "{}", "")
        assertEquals(listOf("no/such/path", "no/such/path"), pageAnswers("noConnectSever", 2))

        // Capabilities with no transport make the same failure answer noConnectUrl instead.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance())
        bridge(main).callNativeFunction("callServer", "finishHtmlInfo", "3", "no/such/path", "{}", "")
        assertEquals("no/such/path", pageAnswers("noConnectUrl")[0])
    }

    @Test
    fun answerCutOffAfterItsHeadersTellsThePage() {
        val main = startApp(serve(NodeServer(0)))
        // a server that drops the answer after its headers: the failure carries no message
        val socket = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread { socket.accept().use {
            it.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n".toByteArray())
            // Closing output after the chunked headers means the body never comes, while the read
            // below keeps the socket open until the client gives up.
            it.shutdownOutput()
            it.getInputStream().readBytes()
        } }
        System.setProperty("torvemex.url.real", "http://127.0.0.1:${socket.localPort}")

        bridge(main).callNativeFunction("callServer", "finishHtmlInfo", "3", "html/info", "{}", "")
        // The cut-off answer is reported like any other server failure, with the path.
        assertEquals("html/info", pageAnswers("noConnectSever")[0])
        socket.close()
    }

    @Test
    fun failedKeyExchangeShowsTheNoticeAndClosingItEndsTheApp() {
        val server = serve(object : NodeServer(0) {
            // The key exchange fails on the server side, so the app cannot set up its keys when it
            // starts.
            override fun keyAnswer(key: String, iv: String): String = throw IllegalStateException("no keys")
        })
        System.setProperty("torvemex.url.real", server.url())
        // The activity is built directly, so startApp's usual path is not used and the key
        // exchange happens during setup.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The notice's message must contain the word 앱, and its positive button ends the activity.
        assertTrue(shadowOf(dialog).message.contains("앱"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { main.isFinishing }
    }

    @Test
    fun failedKeyExchangeNoticeIsOnTheActivitysWindow() {
        System.setProperty("torvemex.url.real", serve(object : NodeServer(0) {
            override fun keyAnswer(key: String, iv: String): String = throw IllegalStateException("no keys")
        }).url())
        Robolectric.buildActivity(MainActivity::class.java).setup()

        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        // A window token in the dialog's attributes shows the dialog is attached to the activity's
        // window.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().window!!.attributes.token)
    }
}
