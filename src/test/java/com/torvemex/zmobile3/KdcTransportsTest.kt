/*
 * Exercises the KDCReader SDK's other transports under Robolectric: a USB host link and a
 * Bluetooth Smart link, both shadowed, and the EzVSP bound service. It also covers firmware
 * download in both formats. One reader per test gets the application context and is disposed after
 * the test. Connection states from the listener go into a thread-safe list, which the tests poll
 * with waitFor. The private image() builds the signed, CRC-checked firmware images that the
 * download tests send.
 */
package com.torvemex.zmobile3

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import java.time.Duration
import kdc.KdcBluetoothReader
import kdc.KdcReaderDevice
import kdc.LeReaderLink
import kdc.ReaderBootloader
import kdc.UsbReaderLink
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothAdapter
import pelvatia.kdc.sdk.EzVSPService
import pelvatia.kdc.sdk.IEzVSPService
import pelvatia.kdc.sdk.KDCConstants
import pelvatia.kdc.sdk.KDCDevice
import pelvatia.kdc.sdk.KDCDownloadListener
import pelvatia.kdc.sdk.KDCFirmwareValidator
import pelvatia.kdc.sdk.KDCReader
import pelvatia.kdc.sdk.KDCScanResultListener

/** The KDC SDK's other ways to a reader: USB host, Bluetooth Smart, the EzVSP service; firmware download. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbReaderLink::class, LeReaderLink::class])
class KdcTransportsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * SetContext is called at construction, so every test's reader already has the application
     * context.
     */
    private val reader = KDCReader().apply { SetContext(context) }
    /**
     * Copy-on-write, since SDK threads add states while the test thread reads them in waitFor.
     */
    private val states = CopyOnWriteArrayList<Int>()

    @After
    fun dispose() {
        reader.Dispose()
    }

    /** A reader on the USB cable, connected as the SDK does when it is plugged in. */
    private fun usbReader(device: (ByteArray) -> ByteArray): UsbDevice {
        // Without the USB host feature the SDK's plug-in path would not be taken.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
        reader.SetKDCConnectionListenerEx { _, state -> states.add(state) }
        // 0 is the return value this test expects when USB auto-reconnect is enabled.
        assertEquals(0, reader.EnableUsbAutoReconnect(context, true))
        val usb = UsbReaderLink.attach(context, device)
        // Plugging in is simulated with the same broadcast the system sends, carrying the shadowed
        // device.
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usb))
        // Returns only once the listener has reported state 3 after the plug-in.
        waitFor { 3 in states }
        return usb
    }

    @Test
    fun usbReaderConnectsWhenPluggedInAndSendsItsScan() {
        val device = KdcReaderDevice("K270A1234", "KDC270C,BARCODE,2D")
        val scans = CopyOnWriteArrayList<String>()
        // The listener gets the raw frame data: on this layer A12345A is delivered whole.
        reader.SetBarcodeDataReceivedListener { scans.add(it.GetData()) }
        val usb = usbReader(device::receive)
        // no wake-up on USB: the reader is asked its serial number, features and firmware at once
        assertEquals(listOf("M", "IC", "V"), device.received.take(3))

        UsbReaderLink.send(KdcReaderDevice.scanFrame("A12345A", KdcReaderDevice.CODE128))
        waitFor { scans.isNotEmpty() }
        assertEquals(listOf("A12345A"), scans)

        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usb))
        // Unplugging is broadcast the same way, and the test waits for state 0 before checking
        // IsConnected.
        waitFor { 0 in states }
        assertFalse(reader.IsConnected())
    }

    @Test
    fun smartReaderFoundByAScanConnects() {
        // The permissions, the LE feature and an enabled adapter must all be in place before the
        // scan can find the advertised reader.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val device = KdcReaderDevice("S270B5678", "KDC270C,BARCODE,2D,BLUETOOTH")
        LeReaderLink.advertise("C0:11:22:33:44:55", "KDC270S", "KDC", device::receive)
        val found = CopyOnWriteArrayList<KDCDevice<BluetoothDevice>>()
        assertEquals(0, reader.SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_SMART))
        assertTrue(reader.StartScan(object : KDCScanResultListener {
            override fun onDeviceScanned(device: KDCDevice<BluetoothDevice>) { found.add(device) }
            override fun onScanFailed(errorCode: Int) {}
        }))
        waitFor { found.isNotEmpty() }
        reader.StopScan()
        // The single found device must be typed as the SMART sub-type.
        assertEquals("SMART", found.single().GetSubType())

        reader.SetKDCConnectionListenerEx { _, state -> states.add(state) }
        assertTrue(reader.ConnectEx(found.single()))
        // Each poll also runs 100 ms of main-looper work, so callbacks posted to the main thread
        // go on during the wait.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); 3 in states }
        // Unlike USB, the Bluetooth Smart link sends the wake-up W before asking the serial
        // number.
        assertEquals(listOf("W", "M"), device.received.take(2))
        assertEquals("KDC270S", reader.GetKDCDeviceInfo().GetBluetoothName())
    }

    @Test
    fun readerInEzvspModeUsesTheReaderConnectedInTheService() {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val address = "00:11:22:33:44:77"
        val device = KdcReaderDevice("K270A1234", "KDC270C,BARCODE,2D,BLUETOOTH")
        KdcBluetoothReader(address, "KDC270", device)
        // the service as the system runs it for a bind, its reader connected by another client
        val binder = Robolectric.setupService(EzVSPService::class.java).onBind(Intent("intent.action.pelvatia.kdc.ezvsp.BIND"))
        shadowOf(context).setComponentNameAndServiceForBindService(ComponentName(context, EzVSPService::class.java), binder)
        val service = IEzVSPService.Stub.asInterface(binder)
        // The service connects the reader itself, so the SDK reader under test never opens a
        // connection of its own.
        assertTrue(service.connect(KDCDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address))))
        waitFor { service.isConnected }

        var bound = false
        var activated = false
        assertTrue(reader.SetVSPServiceContext(context))
        reader.BindVSPService { bound = true }
        waitFor { bound }
        // Once bound, the reader reports connected because of the service's connection alone.
        assertTrue(reader.IsConnected())
        reader.ActivateVSPCommunication { activated = true }
        waitFor { activated }
        assertEquals("KDC270C", reader.GetKDCDeviceInfo().GetModelName())
        // Changing the simulated firmware version shows that GetKDCFirmwareVersion(true) asks the
        // device instead of returning a kept value.
        device.state["V"] = "2.10"
        assertEquals("2.10", reader.GetKDCFirmwareVersion(true))

        reader.DeactivateVSPCommunication()
        device.received.clear()
        // After deactivation the query returns an empty string and sends nothing, while the
        // service stays connected.
        assertEquals("", reader.GetKDCFirmwareVersion(true))
        assertTrue(device.received.isEmpty())
        assertTrue(service.isConnected)
    }

    @Test
    fun firmwareIsDownloadedWithItsStepsAndABadImageIsRefused() {
        val bootloader = ReaderBootloader(KdcReaderDevice("K270A1234", "KDC270C,BARCODE,2D"))
        usbReader(bootloader::receive)
        val steps = CopyOnWriteArrayList<String>()
        val listener = object : KDCDownloadListener {
            override fun onPrepare() { steps.add("prepare") }
            override fun onStart() { steps.add("start") }
            override fun onStatus(total: Int, sent: Int) { steps.add("$sent/$total") }
            override fun onFinish() { steps.add("finish") }
            override fun onError(errorCode: Int) { steps.add("error $errorCode") }
        }
        // A 300-byte body whose bytes count up, wrapping as bytes, so any misplaced byte shows in
        // the comparison.
        val body = ByteArray(300) { it.toByte() }

        reader.DownloadFirmware(KDCConstants.DownloadType.INTERFACE_FIRMWARE, image(body), listener)
        // Three status steps for 300 bytes: the pages join to 384 bytes, the body padded with
        // zeros to three times 128.
        assertEquals(listOf("prepare", "start", "1/3", "2/3", "3/3", "finish"), steps)
        // copyOf pads with zeros, so the device must have received the body followed by zero
        // padding.
        assertArrayEquals(body.copyOf(384), bootloader.pages.reduce { all, page -> all + page })

        // version 2: framed commands through the other download agent, the packet size the reader's (256)
        steps.clear()
        bootloader.pages.clear()
        reader.DownloadFirmware(KDCConstants.DownloadType.KDC_FIRMWARE_V2, image(body), listener)
        assertEquals(listOf("prepare", "start", "1/1", "finish"), steps)
        // Version 2 pages join to 512 bytes, 300 rounded up to two 256-byte packets.
        assertArrayEquals(body.copyOf(512), bootloader.pages.reduce { all, page -> all + page })

        steps.clear()
        // Index 200 is past the 128-byte header, so the body no longer matches the header's CRC.
        val damaged = image(body).also { it[200] = (it[200] + 1).toByte() }
        reader.DownloadFirmware(KDCConstants.DownloadType.INTERFACE_FIRMWARE, damaged, listener)
        assertEquals(listOf("error 62978"), steps)
        // The two pages are the ones left from the version 2 run: the damaged image was refused
        // before any page was written.
        assertEquals(2, bootloader.pages.size)
    }

    @Test
    fun aVersion2ImageWhoseLastPacketFailsEndsInAnError() {
        val bootloader = ReaderBootloader(KdcReaderDevice("K270A1234", "KDC270C,BARCODE,2D"))
        usbReader(bootloader::receive)
        // Marks packet index 1 to fail. With two 256-byte packets that is the last one.
        bootloader.failing.add(1)
        val steps = CopyOnWriteArrayList<String>()
        reader.DownloadFirmware(KDCConstants.DownloadType.KDC_FIRMWARE_V2, image(ByteArray(300) { it.toByte() }), object : KDCDownloadListener {
            override fun onPrepare() {}
            override fun onStart() {}
            override fun onStatus(total: Int, sent: Int) { steps.add("$sent/$total") }
            override fun onFinish() { steps.add("finish") }
            override fun onError(errorCode: Int) { steps.add("error $errorCode") }
        })
        // Status reports 1/1, and then the failing packet ends the download in an error rather
        // than finish.
        assertEquals(listOf("1/1", "error 62976"), steps)
    }

    @Test
    fun usbLineIsSetTo115200With8DataBitsNoParityAndOneStopBit() {
        usbReader(KdcReaderDevice("K270A1234", "KDC270C,BARCODE,2D")::receive)
        // CDC line coding: 115200 low byte first, stop bits 0 (one), parity 0 (none), 8 data bits
        assertArrayEquals(byteArrayOf(0x00, 0xC2.toByte(), 0x01, 0x00, 0, 0, 8), UsbReaderLink.lineCoding)
    }

    @Test
    fun smartModeOnAPhoneWithNoBluetoothAdapterIsSetWithoutAnException() {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // The phone reports LE support but has no Bluetooth adapter, and setting Smart mode must
        // still return 0.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertEquals(0, reader.SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_SMART))
    }

    /** A firmware image: the 128-byte header with the validator's signature and the body's CRC16 (CCITT), then the body. */
    private fun image(body: ByteArray): ByteArray {
        // The signature is taken from the validator's own private static field, so the image
        // matches whatever the validator checks for.
        val signature = KDCFirmwareValidator::class.java.getDeclaredField("SIGNATURE").apply { isAccessible = true }.get(null) as String
        val crc = KdcReaderDevice.crc16(body, body.size)
        val header = ByteArray(128)
        signature.toByteArray().copyInto(header)
        // The CRC is stored little-endian at header offsets 124 and 125: low byte first, then the
        // high byte after shifting right by 8.
        header[124] = crc.toByte()
        header[125] = (crc shr 8).toByte()
        return header + body
    }
}
