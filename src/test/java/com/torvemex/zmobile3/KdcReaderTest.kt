/*
 * Robolectric tests for the KDC270 Bluetooth reader used through KdcScanner and ScanHelper, with a
 * simulated reader behind a known address. connect() starts the app, asks the page bridge to
 * connect and waits for saveBlueToothInfo. The tests then check the setup commands, scan delivery,
 * the device name, stored-count commands and loss of the link. Because KdcScanner holds static
 * state, @After stops the scanner before the server.
 */
package com.torvemex.zmobile3

import com.torvemex.zmobile3.main.util.bluetooth.barcode.kdc270.bluetooth.KdcScanner
import com.torvemex.zmobile3.main.util.bluetooth.barcode.kdc270.bluetooth.ScanHelper
import com.torvemex.zmobile3.main.view.MainActivity
import kdc.KdcBluetoothReader
import kdc.KdcReaderDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.NodeServer

@RunWith(RobolectricTestRunner::class)
class KdcReaderTest {
    private val address = "00:11:22:33:44:66"
    private var server: NodeServer? = null

    @After
    fun stop() {
        // The scanner is static, so it is stopped after each test and the next test cannot find it
        // still running.
        KdcScanner.stopScanner()
        server?.stop()
    }

    /** Starts the app, then the page connects the reader by its address and name. */
    private fun connect(): Pair<MainActivity, KdcBluetoothReader> {
        KdcScanner.bIsBackground = false
        server = NodeServer(0).start()
        val main = startApp(server!!)
        // The simulated reader reports a serial number and a comma-separated feature list, which
        // the connection asks for.
        val reader = KdcBluetoothReader(address, "KDC270", KdcReaderDevice("K270A1234", "KDC270C,BARCODE,2D,BLUETOOTH"))
        bridge(main).callNativeFunction("connectKdc", "", address, "KDC270", "", "")
        waitFor { PageShadow.loaded.last().startsWith("javascript:saveBlueToothInfo(") }
        return main to reader
    }

    @Test
    fun connectedReaderSendsItsScanToThePage() {
        val (_, reader) = connect()
        assertEquals("javascript:saveBlueToothInfo('KDC270','$address')", PageShadow.loaded.last())
        // the reader was asked its serial number, features and firmware before the page heard "connected"
        assertTrue(reader.reader.received.containsAll(listOf("W", "M", "IC", "V", "w1#", "bTV")))

        reader.send(KdcReaderDevice.scanFrame("A12345A", KdcReaderDevice.CODE128))
        waitFor { PageShadow.loaded.last().startsWith("javascript:chkBarcode") }
        // The page gets the scan without its first and last character: A12345A reaches the page as
        // 12345.
        assertEquals("javascript:chkBarcode('12345')", PageShadow.loaded.last())
    }

    @Test
    fun connectedReaderGivesItsName() {
        connect()
        assertEquals("KDC270", ScanHelper.getInstance().connectedDeviceName)
    }

    @Test
    fun connectByAddressAloneReachesThePage() {
        // the five-argument connect has not run in this process
        ScanHelper.mContext = null
        ScanHelper.mWebView = null
        KdcScanner.bIsBackground = false
        server = NodeServer(0).start()
        val main = startApp(server!!)
        KdcBluetoothReader(address, "KDC270", KdcReaderDevice("K270A1234", "KDC270C,BARCODE,2D,BLUETOOTH"))
        ScanHelper.getInstance().connect(address, main)
        // Tested with 'in' rather than last(), since other URLs may load after the connection
        // report.
        waitFor { "javascript:saveBlueToothInfo('KDC270','$address')" in PageShadow.loaded }
    }

    @Test
    fun scanWithAPercentSequenceReachesThePageAsRead() {
        val (_, reader) = connect()
        // ALOT%20AA loses its outer A's to give LOT%20A, then % is sent as %25 inside the URL.
        reader.send(KdcReaderDevice.scanFrame("ALOT%20AA", KdcReaderDevice.CODE128))
        waitFor { PageShadow.loaded.last().startsWith("javascript:chkBarcode") }
        // the WebView percent-decodes a javascript: URL: the page gets LOT%20A
        assertEquals("javascript:chkBarcode('LOT%2520A')", PageShadow.loaded.last())
    }

    @Test
    fun commandIsAnsweredOrRefused() {
        val (main, reader) = connect()
        // Two codes stored on the reader, so the count command should answer 2.
        reader.reader.stored.addAll(listOf("111", "222"))
        bridge(main).callNativeFunction("storedCountKdc", "count", "", "", "", "")
        waitFor { PageShadow.loaded.last().startsWith("javascript:returnFunction('count'") }
        assertEquals("javascript:returnFunction('count','2')", PageShadow.loaded.last())

        // a NAK ends the command at once (no wait for the 3 s timeout), with no count
        reader.reader.refused.add("N")
        val asked = System.currentTimeMillis()
        bridge(main).callNativeFunction("storedCountKdc", "refused", "", "", "", "")
        waitFor { PageShadow.loaded.last().startsWith("javascript:returnFunction('refused'") }
        // 2500 ms is below the 3 s timeout, so passing shows the refusal ended the command rather
        // than the timeout.
        assertTrue(System.currentTimeMillis() - asked < 2500)
        assertEquals("javascript:returnFunction('refused','0')", PageShadow.loaded.last())
    }

    @Test
    fun lostConnectionClearsThePageScannerInfo() {
        val (_, reader) = connect()
        reader.lose()
        waitFor { PageShadow.loaded.last() == "javascript:saveBlueToothInfo('','')" }
        // After the loss the page is cleared and KdcScanner no longer reports a connection.
        assertTrue(!KdcScanner.isConnected())
    }
}
