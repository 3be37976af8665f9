package pelvatia.kdc.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BiFunction;

import org.junit.Test;

/** The rules the SDK's types carry: command bytes, conversions, CRCs, device info, packets. */
public class KDCSdkTest {

    private static byte[] bytes(String text) {
        return text.getBytes();
    }

    @Test
    public void commandsOfEachFormGiveTheirBytes() {
        assertArrayEquals(bytes("M"), new KDCCommand("M").getCommandBytes());
        assertArrayEquals(bytes("GtSM1"), new KDCCommand("GtSM", true).getCommandBytes());
        assertArrayEquals(bytes("GnTS60#"), new KDCCommand("GnTS", 60).setTerminator("#").getCommandBytes());
        assertArrayEquals(bytes("GwSS\r"), new KDCCommand("GwSS", "").setTerminator("\r").getCommandBytes());
        byte[] prefix = new KDCCommand("GESP", 2, "AB").setTerminator("#").getCommandBytes();
        assertArrayEquals(new byte[] { 'G', 'E', 'S', 'P', 2, 'A', 'B', '#' }, prefix);
        assertArrayEquals(new byte[] { 'G', 'E', 'S', 'P', 2, 'A', 'B' },
                new KDCCommand("GESP", 2, "AB").setTerminator("#").getCommandWoTerminator());

        // POS frame: header, length 15, reserved, code, parameter, then the CRC of all before it.
        byte[] pos = new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4603), new byte[] { 1, 2, 3 }).getCommandBytes();
        assertEquals(15, pos.length);
        assertArrayEquals(new byte[] { 0x02, 0x51, 0x00, 0x0F, 0, 0, 0, 0, 0x46, 0x03, 1, 2, 3 }, java.util.Arrays.copyOf(pos, 13));
        assertArrayEquals(KDCConverter.To2ByteArray(KDCUtils.CalculateCRC16(pos, 13)), java.util.Arrays.copyOfRange(pos, 13, 15));

        // Download frame: 0x02, length of code and payload, code, payload, CRC low byte first.
        byte[] download = new KDCDownloadCommand(2, new byte[] { 9, 8 }).getCommandBytes();
        assertArrayEquals(new byte[] { 0x02, 0x00, 0x03, 0x02, 9, 8 }, java.util.Arrays.copyOf(download, 6));
        KDCBuffer frame = new KDCBuffer(16);
        frame.put(download, 0, 0, download.length);
        assertTrue(frame.isCRC16ForDownloadValid());
    }

    @Test
    public void converterReadsAndWritesTheReadersNumbersAndDates() {
        assertArrayEquals(new byte[] { 0x12, 0x34 }, KDCConverter.To2ByteArray((short) 0x1234));
        assertEquals(0x0C0D0E, KDCConverter.ToInt(new byte[] { 0x0C, 0x0D, 0x0E }));
        assertEquals(0, KDCConverter.ToInt32(KDCConverter.HexString2HexBytes("0000")));
        assertEquals(42, KDCConverter.ToInt32Ex(bytes("42")));
        assertEquals(-1, KDCConverter.ToInt32Ex(bytes("x")));
        assertTrue(KDCConverter.ToBoolean(bytes("1")));
        assertFalse(KDCConverter.ToBoolean(null));
        assertTrue(KDCConverter.ToBoolean(new byte[] { 0x12 }, 0x02));
        assertFalse(KDCConverter.ToBoolean(bytes("0"), '1'));
        assertArrayEquals(new byte[] { 0x0A, 0x1F }, KDCConverter.ASCIIHexString2HexArray("0A1F"));

        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2026, Calendar.DECEMBER, 18, 11, 45, 30);
        Date date = calendar.getTime();
        assertEquals(date, KDCConverter.FourBytesToDateTime(KDCConverter.DateTimeToFourBytes(date)));
        assertNull(KDCConverter.ToDateTime(new byte[] { 1, 2 }));
    }

    @Test
    public void crcsFollowTheirStandardsAndTheBufferChecksAFrame() {
        byte[] check = bytes("123456789");
        assertEquals((short) 0x29B1, KDCUtils.CalculateCRC16(check, check.length));
        assertEquals((short) 0xBB3D, KDCUtils.CalculateCRC16ForDownload(check, 0, check.length));

        byte[] frame = new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4620)).getCommandBytes();
        KDCBuffer buffer = new KDCBuffer(32);
        for (byte b : frame) {
            buffer.put(b);
        }
        assertTrue(buffer.isCRC16Valid());
        frame[9] ^= 1;
        buffer.clear();
        buffer.put(frame, 0, 0, frame.length);
        assertFalse(buffer.isCRC16Valid());
    }

    @Test
    public void deviceInfoComesFromTheFeatureAnswer() {
        KDCDeviceInfo info = new KDCDeviceInfo("123456");
        assertTrue(info.parseModelFeatureStr("KDC270C,BARCODE,2D,BLUETOOTH,DISPLAY"));
        assertEquals("KDC270C", info.GetModelName());
        assertEquals(KDCConstantsPrivate.KDC.ModelConfig.KDCEX, info.getModelConfig());
        assertTrue(info.IsModel2D() && info.IsBluetooth() && info.IsDisp());
        assertFalse(info.IsPOS() || info.IsUHF());

        assertFalse(info.parseModelFeatureStr("KDC270C,BARCODE,TELEPORT"));
        assertEquals(KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN, info.getModelConfig());
        assertFalse(info.parseModelFeatureStr("kdc450uhf,TELEPORT"));
        assertEquals(KDCConstantsPrivate.KDC.ModelConfig.KDC450UHF, info.getModelConfig());
        assertFalse(info.parseModelFeatureStr(null));
    }

    @Test
    public void aBarcodeFrameFromTheReaderBecomesKDCData() {
        KDCDeviceInfo info = new KDCDeviceInfo("123456");
        info.parseModelFeatureStr("KDC270C,BARCODE,2D,BLUETOOTH");
        final List<KDCData> received = new ArrayList<>();
        KDCConnectionDeviceAgent agent = new KDCConnectionDeviceAgent(null);
        agent.setAgentListener(new KDCConnectionAgentListener() {
            public void onDeviceDataReceived(KDCData data) { received.add(data); }
            public void onDeviceDataReceived(KPOSData data) { }
            public void onNoBarcodeDataReceived() { }
            public boolean isDecryptRequired() { return false; }
            public byte[] requestDecryptKey() { return null; }
        });
        agent.initialize(info, new KDCSyncOptions());

        // 0x03, length 15, packet length 12, type 27 (Code 128), "12345", timestamp, check byte;
        // sent in two chunks as a socket may deliver it.
        byte[] stamp = KDCConverter.DateTimeToFourBytes(new Date(0));
        byte[] frame = { 0x03, 0, 0, 0x0F, 0, 0x0C, 27, '1', '2', '3', '4', '5', stamp[0], stamp[1], stamp[2], stamp[3], 0x55 };
        agent.onHandleReceivedData(java.util.Arrays.copyOf(frame, 9), 9);
        assertTrue(received.isEmpty());
        agent.onHandleReceivedData(java.util.Arrays.copyOfRange(frame, 9, frame.length), frame.length - 9);

        assertEquals(1, received.size());
        KDCData data = received.get(0);
        assertEquals(KDCConstants.DataType.BARCODE, data.GetDataType());
        assertEquals(KDCConstants.Symbology.CODE128, data._barcodeSymbology);
        assertEquals("12345", data.GetData());
        assertEquals("12345\r\n", data._record);
        assertFalse(agent.isBusy());
    }

    // Card frames, EMV tag lists, MSR and NFC reads taken apart.

    @Test(expected = IllegalArgumentException.class)
    public void aTruncatedCardFrameIsRefused() {
        new KDCTrackData(new byte[] { 0x02, 0x00, 0x00, 0x00, 0x00, 0x05 });
    }

    @Test
    public void tagListWithoutTag84HasTheFallbackBrand() {
        assertEquals('M', new KPOSEMVTagList(new byte[] { 0x00, 0x5A, 0x02, 0x12, 0x34 }, (short) 5).GetICCardBrand());
    }

    @Test
    public void tagListKeepsATagLongerThan127Bytes() {
        byte[] certificate = new byte[3 + 144];
        certificate[0] = (byte) 0x9F;
        certificate[1] = 0x46;
        certificate[2] = (byte) 144;
        assertArrayEquals(certificate, new KPOSEMVTagList(certificate, (short) certificate.length).GetTLVs());
    }

    @Test
    public void msrWithAKeyOfAWrongLengthIsPassedOnUndecrypted() {
        KDCData data = new KDCData();
        data._dataType = KDCConstants.DataType.MSR;
        data._isEncrypted = true;
        data._rawData = new byte[16];
        data._data = "card";
        data.parseMSRData(true, new byte[10]);
        assertEquals("card", data.GetMSRData());
    }

    private static KDCData uidOnlyNfcRead() {
        KDCData data = new KDCData();
        data._rawData = new byte[] { 4, 0x04, (byte) 0xA2, 0x2B, 0x1C };
        data.parseNFCData(null);
        return data;
    }

    @Test
    public void nfcReadWithOnlyAUidHasNoDataLength() {
        assertEquals(0, uidOnlyNfcRead().GetNFCDataBytesLength());
    }

    @Test
    public void nfcReadWithOnlyAUidHasNoBase64Data() {
        assertNull(uidOnlyNfcRead().GetNFCDataBase64());
    }

    /** The interface as a stand-in: each call goes to calls (method name, arguments). */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, BiFunction<String, Object[], Object> calls) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> calls.apply(method.getName(), args));
    }

    @Test
    public void aFirmwareDownloaderUsedAgainHasItsRetriesBack() {
        final int[] pageFailures = { 5 };
        KDCConnectionAgent agent = fake(KDCConnectionAgent.class, (name, args) -> {
            KDCCommand command = (KDCCommand) args[0];
            KDCCommandResult result = new KDCCommandResult(command);
            // IT and HH are answered; a page fails while failures are left
            result.setStatus(command.getCommandBytes().length == 2 || pageFailures[0]-- <= 0);
            return result;
        });
        final List<String> steps = new ArrayList<>();
        KDCFirmwareDownloader downloader = new KDCFirmwareDownloader("1.00", null);
        downloader.setConnectionAgent(agent);
        downloader.setDownloadListener(fake(KDCDownloadListener.class, (name, args) -> {
            steps.add(args == null ? name : name + " " + args[0]);
            return null;
        }));
        byte[] image = new byte[0x1400 + 17];
        System.arraycopy(bytes("$$KDC"), 0, image, 0x1400, 5);

        downloader.downloadToDevice(image);
        assertEquals("onError 62976", steps.get(steps.size() - 1));
        pageFailures[0] = 1;
        downloader.downloadToDevice(image);
        assertEquals("onFinish", steps.get(steps.size() - 1));
    }
}
