package pelvatia.kdc.sdk

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import com.torvemex.zmobile3.waitFor
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kdc.KdcBluetoothReader
import kdc.KdcReaderDevice
import kdc.LeReaderLink
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** KDCReader as an SDK caller uses it, over the Bluetooth link to the reader stand-in. */
@RunWith(RobolectricTestRunner::class)
class KDCReaderSurfaceTest {
    private val address = "00:11:22:33:44:77"
    private var kdcReader: KDCReader? = null
    private lateinit var link: KdcBluetoothReader
    private val states = CopyOnWriteArrayList<Int>()
    private val data = CopyOnWriteArrayList<KDCData>()
    private val msr = CopyOnWriteArrayList<KDCData>()
    private val nfc = CopyOnWriteArrayList<KDCData>()
    private val gps = CopyOnWriteArrayList<KDCData>()
    private val pos = CopyOnWriteArrayList<KPOSData>()

    @After
    fun dispose() {
        kdcReader?.Dispose()
    }

    /** Connects a KDCReader to a reader with these features and waits until it is configured. */
    private fun connect(features: String = "KDC270C,BARCODE,2D,BLUETOOTH,MSR,NFC,GPS"): Pair<KDCReader, KdcReaderDevice> {
        val device = KdcReaderDevice("K270A1234", features)
        device.state["V"] = "2.05"
        link = KdcBluetoothReader(address, "KDC270", device)
        val bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        val reader = KDCReader(bluetoothDevice, { data.add(it) }, null, { gps.add(it) }, { msr.add(it) }, { nfc.add(it) },
            { pos.add(it) }, { _, state -> states.add(state) }, false)
        kdcReader = reader
        waitFor { states.contains(3) }
        return reader to device
    }

    @Test
    fun settingSetIsTheOneReadBack() {
        val (reader, _) = connect()
        assertTrue(reader.SetLEDBrightnessLevel(3))
        assertEquals(3, reader.GetLEDBrightnessLevel())
    }

    @Test
    fun deviceInfoComesFromTheReaderAnswers() {
        val (reader, _) = connect()
        val info = reader.GetKDCDeviceInfo()
        assertEquals("K270A1234", info.GetSerialNumber())
        assertEquals("KDC270C", info.GetModelName())
        assertEquals("2.05", info.GetFirmwareVersion())
        assertEquals("KDC270", info.GetBluetoothName())
        assertEquals(address, info.GetBluetoothAddress())
        assertTrue(reader.IsMSRSupported() && reader.IsNFCSupported() && reader.IsGPSSupported())
        assertFalse(reader.IsPOSSupported() || reader.IsUHFSupported())
    }

    @Test
    fun storedRecordsAreReadBackWithProgress() {
        val (reader, device) = connect()
        device.stored.addAll(listOf("111", "222"))
        val progress = CopyOnWriteArrayList<String>()
        reader.GetStoredDataSingle(object : KDCProgressListener {
            override fun onStarted() { progress.add("started") }
            override fun onProgress(done: Int, total: Int) { progress.add("$done/$total") }
            override fun onCompleted() { progress.add("completed") }
            override fun onFailed(errorCode: Int) { progress.add("failed $errorCode") }
        })
        waitFor { progress.size == 4 }
        assertEquals(listOf("started", "2/0", "2/1", "completed"), progress)
        assertEquals(listOf("111", "222"), data.map { it.GetData() })
    }

    @Test
    fun msrNfcAndGpsFramesReachTheirListeners() {
        val (reader, _) = connect()
        val key = "0123456789abcdef"
        assertTrue(reader.EnableDecryptMSRData(true, key, KDCConstants.AESBitLengths.AES_128_BITS))
        val cipher = Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES")) }
        val track = "%B1234^KIM^2512?<M/S|R]".toByteArray().copyOf(32)
        link.send(KdcReaderDevice.packet(0x03, 0xFE, cipher.doFinal(track)))
        waitFor { msr.isNotEmpty() }
        assertEquals("%B1234^KIM^2512?", msr[0].GetMSRData())

        link.send(KdcReaderDevice.packet(0xAA, 0x75, byteArrayOf(4, 0x04, 0xA2.toByte(), 0x2B, 0x1C)))
        waitFor { nfc.isNotEmpty() }
        assertEquals("04A22B1C", nfc[0].GetNFCUID())
        assertEquals(KDCConstants.NFCTag.TYPE_A, nfc[0].GetNFCTagType())

        link.send(KdcReaderDevice.packet(0x03, 0x3E, "<G|P/S]3730.0000,N;12700.0000,E;".toByteArray()))
        waitFor { gps.isNotEmpty() }
        assertEquals("37.500000,127.000000", gps[0].GetGPSData())
        assertTrue(data.isEmpty())
    }

    @Test
    fun uhfTagListReachesTheTagListener() {
        connect()
        link.send(KdcReaderDevice.uhfListFrame(byteArrayOf(0xE2.toByte(), 0x00, 0x12, 0x34), byteArrayOf(0xE2.toByte(), 0x00, 0x56, 0x78)))
        waitFor { nfc.isNotEmpty() }
        assertEquals(KDCConstants.DataType.UHF_LIST, nfc[0].GetDataType())
        assertEquals(listOf("E2001234", "E2005678"), nfc[0].GetUHFList())
    }

    @Test
    @Config(shadows = [LeReaderLink::class])
    fun smartWriteCutByALostLinkIsNotReportedAsSent() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val device = LeReaderLink.advertise("C0:11:22:33:44:55", "KDC270S", "KDC", KdcReaderDevice("S270B5678", "KDC270C")::receive)
        val connection = KDCLeSmartConnection(context, { _, state, _ -> states.add(state) }, null, null, null)
        assertTrue(connection.connect(KDCDevice(device)))
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); 3 in states }
        LeReaderLink.dropAtNextWrite()
        // two chunks: the link goes down while the first waits for its write to be reported
        assertFalse(connection.writeCommand(ByteArray(40), 0))
        connection.release()
    }

    @Test
    fun uhfTagListSentWhileACommandWaitsReachesTheTagListener() {
        val (reader, device) = connect()
        // the reader sends its tag list just before the ACK of the firmware command
        device.state["V"] = String(KdcReaderDevice.uhfListFrame(byteArrayOf(0xE2.toByte(), 0x00, 0x12, 0x34)), Charsets.ISO_8859_1)
        reader.GetKDCFirmwareVersion(true)
        waitFor { nfc.isNotEmpty() }
        assertEquals(listOf("E2001234"), nfc[0].GetUHFList())
    }

    @Test
    fun posCommandGivesItsResultCodeAndAFrameWithAWrongCrcIsNotTaken() {
        val (reader, device) = connect("KDC500,BARCODE,2D,BLUETOOTH,POS")
        assertTrue(reader.IsPOSSupported())
        device.posResult[0x410A] = 0x0102
        assertEquals(0x0102, reader.FindMyKDC_POS(3.toShort()))

        val wrongCrc = KdcReaderDevice.posEventFrame(0x8001, byteArrayOf(1, 2))
        wrongCrc[wrongCrc.size - 1] = (wrongCrc[wrongCrc.size - 1] + 1).toByte()
        link.send(wrongCrc)
        link.send(KdcReaderDevice.posEventFrame(0x8002, byteArrayOf(3)))
        waitFor { pos.isNotEmpty() }
        Thread.sleep(200)
        assertEquals(1, pos.size)
    }
}
