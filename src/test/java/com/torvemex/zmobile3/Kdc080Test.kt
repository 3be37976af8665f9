/*
 * Robolectric tests that run the app against a local NodeServer and drive a simulated KDC080
 * scanner through the page bridge. Each test first goes through connect(), which resets shared
 * scanner state, starts the app and waits for the page to be told which device is connected. They
 * then check that scans reach the page as chkBarcode calls, that only the changed setting is
 * written to the device, and that a lost link clears the page's scanner info.
 */
package com.torvemex.zmobile3

import android.os.Build
import android.preference.EditTextPreference
import bluetooth.Kdc080Device
import com.torvemex.zmobile3.main.util.bluetooth.barcode.kdc080.DataProcess
import com.torvemex.zmobile3.main.util.bluetooth.barcode.kdc080.KTSyncData
import com.torvemex.zmobile3.main.view.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.NodeServer

@RunWith(RobolectricTestRunner::class)
class Kdc080Test {
    /**
     * Bluetooth address given both to the simulated device and to the page's connect call, so the
     * two meet on it.
     */
    private val address = "00:11:22:33:44:55"
    private var server: NodeServer? = null

    @After
    fun stopServer() {
        server?.stop()
    }

    /** Starts the app, then the page connects the scanner by its address and name. */
    private fun connect(): Pair<MainActivity, Kdc080Device> {
        // KTSyncData's fields are shared statics, so they are set on each connection and no
        // earlier test's values carry in.
        KTSyncData.bIsBackground = false
        KTSyncData.Prefix = ""
        server = NodeServer(0).start()
        val main = startApp(server!!)
        // The simulated device is built before the page asks to connect to the same address and
        // name.
        val device = Kdc080Device(address, "KDC080")
        bridge(main).callNativeFunction("connectKdc080", "", address, "KDC080", "", "")
        // Waiting on the last loaded URL means connect() returns only after the connection has
        // been reported to the page.
        waitFor { PageShadow.loaded.last().startsWith("javascript:saveBlueToothInfo('KDC080'") }
        return main to device
    }

    @Test
    fun connectedScannerSendsItsScanToThePage() {
        val (_, device) = connect()
        // The page gets the device name and address, in that order, as the two arguments of
        // saveBlueToothInfo.
        assertEquals("javascript:saveBlueToothInfo('KDC080','$address')", PageShadow.loaded.last())

        device.scan("8801234567890")
        waitFor { PageShadow.loaded.last().startsWith("javascript:chkBarcode") }
        assertEquals("javascript:chkBarcode('8801234567890')", PageShadow.loaded.last())
    }

    @Test
    fun releaseFifteenCountsAsOver222() {
        // Only connect() runs, since the flag is read after a connection.
        connect()
        // Confirms the runtime's release string before the flag is checked, so the test shows that
        // release "15" is taken as over 2.2.2.
        assertEquals("15", Build.VERSION.RELEASE)
        assertTrue(KTSyncData.bIsOver_222)
    }

    @Test
    fun scanWithAPercentSequenceReachesThePageAsRead() {
        val (_, device) = connect()
        device.scan("LOT%20A")
        waitFor { PageShadow.loaded.last().startsWith("javascript:chkBarcode") }
        // the WebView percent-decodes a javascript: URL: the page gets LOT%20A
        assertEquals("javascript:chkBarcode('LOT%2520A')", PageShadow.loaded.last())
    }

    @Test
    fun settingsScreenSendsOnlyTheChangedSettingBetweenWakeUpAndFinish() {
        val (main, device) = connect()
        bridge(main).callNativeFunction("openKdc080DataProcess", "", "", "", "", "")
        // The settings screen is the activity that the bridge call started, built from that
        // intent.
        val screen = Robolectric.buildActivity(DataProcess::class.java, shadowOf(main).nextStartedActivity).setup()
        (screen.get().findPreference("prefix_preference") as EditTextPreference).text = "AB"
        // Closing the screen is what sends the settings, so the wait on the device comes after
        // destroy().
        screen.pause().stop().destroy()

        waitFor { device.received.size >= 3 }
        // Exactly three commands: the first and last enclose the one that carries the new prefix
        // AB, and no untouched setting is sent.
        assertEquals(listOf("W", "GESP2AB", "GS0"), device.received)
    }

    @Test
    fun emptiedNumberFieldsGoBackToTheirValuesAndNothingIsSent() {
        val (main, device) = connect()
        bridge(main).callNativeFunction("openKdc080DataProcess", "", "", "", "", "")
        val screen = Robolectric.buildActivity(DataProcess::class.java, shadowOf(main).nextStartedActivity).setup()
        // Both numeric fields are emptied. Each must come back to its earlier value rather than
        // stay empty.
        for (key in listOf("start_preference", "noofchar_preference")) {
            val field = screen.get().findPreference(key) as EditTextPreference
            val value = field.text
            field.text = ""
            assertEquals(value, field.text)
        }
        screen.pause().stop().destroy()

        waitFor { device.received.size >= 2 }
        // With no setting changed, only the opening and closing commands reach the device.
        assertEquals(listOf("W", "GS0"), device.received)
    }

    @Test
    fun lostConnectionClearsThePageScannerInfo() {
        val (_, device) = connect()
        device.lose()
        waitFor { PageShadow.loaded.last() == "javascript:saveBlueToothInfo('','')" }
        // Besides the page being cleared, the shared connected flag must be false after the loss.
        assertFalse(KTSyncData.bIsConnected)
    }
}
