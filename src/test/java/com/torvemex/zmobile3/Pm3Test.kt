/*
 * Robolectric tests for the PM3 scanner, driven through the page's pmStart call and the
 * SendCommand API against a simulated Pm3Device. connect() records the device in a field, so
 * @After can close it even when a test fails. The tests check how scans reach the page (framed,
 * unframed, split, while paused) and how commands are answered. They also check that a command
 * heard only on the second try is still taken, and what the device logs as commands and settings.
 */
package com.torvemex.zmobile3

import android.os.Looper
import androidx.test.platform.app.InstrumentationRegistry
import bluetooth.Pm3Device
import com.SynoLor.PMSyncService.Result
import com.SynoLor.PMSyncService.SendCommand
import com.torvemex.zmobile3.main.view.MainActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.NodeServer

@RunWith(RobolectricTestRunner::class)
class Pm3Test {
    private var server: NodeServer? = null
    private lateinit var device: Pm3Device

    @After
    fun stop() {
        if (::device.isInitialized) device.close()
        server?.stop()
    }

    /** The page connects the scanner. */
    private fun connect(): MainActivity {
        server = NodeServer(0).start()
        val main = startApp(server!!)
        device = Pm3Device("00:11:22:33:44:55", "PM3")
        bridge(main).callNativeFunction("pmStart", "", device.address, device.name, "", "")
        waitFor { "javascript:saveBlueToothInfo('PM3','00:11:22:33:44:55')" in PageShadow.loaded }
        return main
    }

    @Test
    fun scansReachThePageWholeAndFramedOnesAreAcknowledged() {
        val main = connect()
        // the page is told of the connection alone, not first of a failed one
        assertEquals(listOf("javascript:saveBlueToothInfo('PM3','00:11:22:33:44:55')"),
            PageShadow.loaded.filter { it.startsWith("javascript:saveBlueToothInfo") })
        device.scan("8801234567893")
        waitFor { "javascript:chkBarcode('8801234567893')" in PageShadow.loaded }
        // A scan sent through scan() expects the acknowledgement 1,0 back from the app.
        waitFor { device.acknowledged == listOf("1,0") }

        // Raw bytes with no frame still reach the page as one barcode.
        device.send("TEXT-42".toByteArray())
        waitFor { "javascript:chkBarcode('TEXT-42')" in PageShadow.loaded }

        // STX and ETX inside the data, and the frame split over two reads
        val frame = Pm3Device.barcodeFrame(byteArrayOf(0x41, 0x03, 0x02, 0x42))
        device.send(frame.copyOfRange(0, 7))
        Thread.sleep(200)
        // Split at byte 7 with a pause between, so the app must join two reads into one frame.
        device.send(frame.copyOfRange(7, frame.size))
        waitFor { "javascript:chkBarcode('A\u0003\u0002B')" in PageShadow.loaded }
        assertEquals(3, PageShadow.loaded.count { it.startsWith("javascript:chkBarcode") })

        // while the activity is paused scans are taken and dropped
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        instrumentation.callActivityOnPause(main)
        device.scan("PAUSED")
        // The paused scan is still acknowledged, which makes four acknowledgements so far.
        waitFor { device.acknowledged.size == 4 }
        // Runs all pending main-thread work, so a page load for PAUSED would appear if one had
        // been posted.
        shadowOf(Looper.getMainLooper()).idle()
        instrumentation.callActivityOnResume(main)
        device.scan("RESUMED")
        waitFor { "javascript:chkBarcode('RESUMED')" in PageShadow.loaded }
        // Four chkBarcode calls, not five, shows that PAUSED was dropped while RESUMED got
        // through.
        assertEquals(4, PageShadow.loaded.count { it.startsWith("javascript:chkBarcode") })

        device.close()
        waitFor { PageShadow.loaded.last() == "javascript:saveBlueToothInfo('','')" }
    }

    @Test
    fun scanWithALineBreakOrAPercentSequenceReachesThePageAsRead() {
        connect()
        device.scan("LOT%20A\r\nNo 7")
        waitFor { PageShadow.loaded.any { it.startsWith("javascript:chkBarcode") } }
        // the WebView percent-decodes a javascript: URL: the page gets the scan as read
        assertEquals(listOf("javascript:chkBarcode('LOT%2520A\\r\\nNo 7')"), PageShadow.loaded.filter { it.startsWith("javascript:chkBarcode") })
    }

    @Test
    fun queriesAreAnsweredOrTimeOut() {
        connect()
        assertEquals(87, SendCommand.SysGetBatteryStatus())
        // a run of commands: each sees its ACK and result code come in on the reader's thread
        for (volume in 1..20) assertEquals(Result.Success, SendCommand.SysSetBeepVolume(volume % 4))
        // The settings key matches the last two fields of the logged beep-volume command.
        assertArrayEquals(byteArrayOf(0), device.settings["98,5"])
        assertNull(SendCommand.NFCGetFWVersion())
        // The full log: one command for the battery, twenty for the volumes, and one for the NFC
        // firmware query, which returns null.
        assertEquals(listOf("81,100,3") + List(20) { "81,98,5" } + "81,64,3", device.commands)
    }

    @Test
    fun commandLostOnceIsTakenWhenSentAgain() {
        connect()
        // The device ignores the next command once, so Success here shows the command was sent
        // again.
        device.unheard = 1
        assertEquals(Result.Success, SendCommand.ScanSetLED(true))
        assertArrayEquals(byteArrayOf(1), device.settings["28,2"])
    }

    @Test
    fun ultralightPageReadReachesTheScannerWhole() {
        connect()
        assertNull(SendCommand.NFCMifareULReadBlock(4, 16)) // it has no NFC reader: no data comes
        // The read is still sent as a whole command even though no data comes back.
        assertEquals("81,70,1", device.commands.last())
    }
}
