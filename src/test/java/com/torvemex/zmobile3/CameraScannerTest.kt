/*
 * Robolectric tests of the barcode scanner the page opens through the bridge. Each test starts the
 * app, calls openBarcodeScanner, and gives frames from Camera.frame to the activity's
 * barcodeAnalyzer. A read code reaches the page as one quoted chkBarcode call and hides the
 * scanner. A blank frame, or one shown after the back key closed the scanner, sends nothing.
 */
package com.torvemex.zmobile3

import android.os.Looper
import android.view.View
import camera.Camera
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import server.NodeServer

@RunWith(RobolectricTestRunner::class)
class CameraScannerTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own server, which
     * stopServer stops afterwards.
     */
    private val server = NodeServer(0).start()

    @After
    fun stopServer() {
        server.stop()
    }

    /**
     * Filters PageShadow.loaded, which startApp clears, so the list holds only this test's calls
     * in load order.
     */
    private fun pageBarcodes() = PageShadow.loaded.filter { it.startsWith("javascript:chkBarcode") }

    @Test
    fun aBarcodeInTheFrameGoesToThePageAndClosesTheScanner() {
        val main = startApp(server)
        bridge(main).callNativeFunction("openBarcodeScanner", "", "", "", "", "")
        // no camera here: CameraX finds none, and the app goes on with the scanner open
        waitFor { ShadowLog.getLogs().any { it.tag == "camera" } }
        assertEquals(View.VISIBLE, main.binding.mBarcodeScanner.visibility)

        val frame = Camera.frame("ZM-2024'07")
        Camera.show(main.barcodeAnalyzer!!, frame)
        waitFor { pageBarcodes().isNotEmpty() }

        // The apostrophe is escaped so the quoted argument stays whole: ZM-2024'07 becomes
        // 'ZM-2024\'07'.
        assertEquals(listOf("javascript:chkBarcode('ZM-2024\\'07')"), pageBarcodes())
        assertEquals(View.GONE, main.binding.mBarcodeScanner.visibility)
        val box = main.binding.mGraphicOverlay.box!!
        assertTrue(box.left >= 0 && box.right <= 640 && box.width() > 320)
        assertTrue(frame.closed)
    }

    @Test
    fun aBarcodeWithALineBreakOrAPercentSequenceReachesThePageAsRead() {
        val main = startApp(server)
        bridge(main).callNativeFunction("openBarcodeScanner", "", "", "", "", "")
        // The newline is sent as \n and the percent sign as %25, so the page decodes %2520 back to
        // %20.
        Camera.show(main.barcodeAnalyzer!!, Camera.frame("LOT%20A\nNo 7"))
        waitFor { pageBarcodes().isNotEmpty() }
        // the WebView percent-decodes a javascript: URL: the page gets the code as read
        assertEquals(listOf("javascript:chkBarcode('LOT%2520A\\nNo 7')"), pageBarcodes())
    }

    @Test
    @Suppress("DEPRECATION")
    fun aFrameWithoutABarcodeLeavesTheScannerOpenAndTheBackKeyClosesItWithoutACode() {
        val main = startApp(server)
        bridge(main).callNativeFunction("openBarcodeScanner", "", "", "", "", "")
        // Kept so that a frame can still be fed after the back key closes the scanner.
        val analyzer = main.barcodeAnalyzer!!

        val blank = Camera.frame(null)
        Camera.show(analyzer, blank)
        // One idle of the main looper instead of waitFor, since nothing should arrive; any posted
        // result would land before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), pageBarcodes())
        assertEquals(View.VISIBLE, main.binding.mBarcodeScanner.visibility)
        assertTrue(blank.closed)

        main.onBackPressed()
        assertEquals(View.GONE, main.binding.mBarcodeScanner.visibility)
        // a frame the camera had taken before it closed: its code does not reach the page
        Camera.show(analyzer, Camera.frame("LATE"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), pageBarcodes())
    }
}
