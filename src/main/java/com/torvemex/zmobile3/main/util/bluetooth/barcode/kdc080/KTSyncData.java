package com.torvemex.zmobile3.main.util.bluetooth.barcode.kdc080;

/**
 * The state the KDC080 parts share: ktdBarcode, DataProcess and ScanOption read and write these
 * static fields. Each holds a usable value before the scanner answers: list settings are indices
 * into the screens' arrays, texts are not null, and the identity buffers hold ten bytes.
 */
public class KTSyncData {

    // The scanner protocol and the Bluetooth link
    public static KScan mKScan;
    public static KtdBluetoothChatService mChatService;

    // Running state
    public static boolean bIsRunning = false;
    public static boolean bIsConnected = false;
    public static boolean bIsBackground = false;
    public static boolean bIsOver_222 = false;
    public static boolean bIsSyncFinished = false;
    public static boolean bIsKDC300 = false;
    public static boolean LockUnlock = false;

    // App preferences (ktdBarcode.GetPreferences)
    public static boolean AutoConnect = false;
    public static boolean AttachTimestamp = false;
    public static boolean AttachType = false;
    public static boolean AttachSerialNumber = false;
    public static boolean AttachLocation = false;
    public static boolean SyncNonCompliant = false;
    public static boolean AttachQuantity = false;
    public static int DataDelimiter = 4;
    public static int RecordDelimiter = 1;

    // Received data buffer positions and the scanner's identity
    public static int BufferRead = 0;
    public static int BufferWrite = 0;
    public static byte[] SerialNumber = new byte[10];
    public static byte[] FWVersion = new byte[10];

    // Data process settings (DataProcess)
    public static int WedgeStore = 0;           // entries_wedge_store_preference
    public static int BarcodeFormat = 0;        // entries_data_format_preference
    public static int Terminator = 3;           // entries_terminator_preference: CR LF
    public static int AIM_ID = 0;               // entries_aim_preference
    public static int Action = 0;               // entries_action_preference
    public static int StartPosition = 0;
    public static int NoOfChars = 0;
    public static String Prefix = "";
    public static String Suffix = "";

    // Scan options (ScanOption)
    public static int Timeout = 2;              // entries_readingtimeout_preference: 3 s
    public static int Security = 0;             // entries_security_preference: level 1
    public static int Minlength = 2;            // the shortest length ScanOption accepts
    public static int RereadDelay = 2;          // entries_reread_preference: normal

    // Bit sets of the scanner (KDCSettings 0x02 duplicate, 0x1000 auto trigger; Options 0x4000
    // angle, 0x8000 filter) and the copies the screens compare them with
    public static int KDCSettings = 0;
    public static int KDCSettingsBackup = 0;
    public static int Options = 0;
    public static int OptionsBackup = 0;
}
