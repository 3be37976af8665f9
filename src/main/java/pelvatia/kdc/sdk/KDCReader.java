/*
 * Acts as the application's handle on a handheld reader: it keeps the current device and
 * connection, the listeners the application registers, and the reader settings. Every constructor
 * first builds the setting manager, connection agent, scanned-device list, tone and sound players
 * and the UHF map. The constructors that take listeners then call initialize, which stores the
 * listeners and either connects to a given Bluetooth device or starts the connection. Connection
 * state changes come in through onConnectionChangedEx, which queues them, drains the queue in
 * order, runs per-state cleanup or configuration, and hands each state to the single most specific
 * connection listener that is registered. Each incoming payload goes to a short-lived thread for
 * its kind, which calls the matching listener off the caller's thread and then marks an event as
 * fired.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.TextUtils;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * KDCReader is the Android SDK interface for the HandHeld KDC Receiver
 *
 * KDCReader
 * The KDC Reader is responsible for communicating with the KDC Reader devices.
 *
 * KDCReader class which is responsible for instantiating an SDK instance to allow access to the KDC reader.
 *
 * KDCReader class implements the interfaces to the KDC.
 *
 * Implements the observer's connection-state, scan and error callbacks and the agent listener, so
 * one instance receives the events of its own connection and agent.
 *
 * Implements the connection-state, scan, error and connection-agent listener interfaces, so an
 * instance can be handed to code that reports those events as well as being used to send commands.
 *
 * Besides acting as connection-state, scan, error and connection-agent listener, the class reaches
 * the device through execCommand in every command method below.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionAgentListener {
    
    private static final String TAG = "KDCReader";

    /**
     * This is a field initializer, so it runs before any constructor body, and EnableAttachType
     * and EnableAttachSerialNumber never see null.
     *
     * Collects the timestamp, location, quantity and delimiter choices made by the option setters
     * below; it is created eagerly so those setters never dereference null, and they only store
     * values without sending anything to the KDC.
     *
     * Shared options object handed to every agent's initialize call, both download agents and the
     * restored device agent.
     */
    private KDCSyncOptions kdcSyncOptions = new KDCSyncOptions();
    /**
     * The active connection. onConnectionChangedEx copies it into connectionVector when it queues
     * a state change, so later processing uses the connection that was current when the change
     * arrived, even if this field has changed since.
     *
     * Stays null until selectConnectionMode creates it; every exec helper and IsConnected treat
     * null as not connected.
     *
     * Link handed to every connection agent this class creates; doWakeupTest returns an empty
     * WakeResult while it is null.
     */
    private KDCConnection connection;
    /**
     * Created in every constructor; its agent listener is cleared to null whenever the connection
     * reaches state 0, 4 or 5.
     *
     * Wakeup tests and firmware downloads proceed only while this is a KDCConnectionDeviceAgent;
     * DownloadFirmware replaces it twice per successful run.
     */
    private KDCConnectionAgent connectionAgent;
    /**
     * The device passed to the latest connect path, or an empty KDCDevice after Listen;
     * configureKDCReader reads it to fill in Bluetooth name and address.
     *
     * Holds a KDCDevice of any connection type; the public accessors reach the device through
     * getCurrentDevice rather than reading this field directly.
     */
    private KDCDevice<?> currentDevice;
    private BarcodeDataThread barcodeThread;
    private GPSDataThread gpsThread;
    private DataThread dataThread;
    private MSRDataThread msrThread;
    private NFCDataThread nfcThread;
    private KPOSDataThread posThread;
    /**
     * Only one configuration thread is kept: a new state 3 interrupts the previous thread before
     * replacing it.
     */
    private ConfigThread configThread;
    /**
     * Each payload thread sets this to true after its listener calls return; volatile, so a write
     * from a payload thread is seen by other threads without locking.
     */
    private volatile boolean eventFired;
    /**
     * Disconnected by my {@link #Disconnect()} method call.
     *
     * Set to true by Dispose and reset to false by connectionLost, always inside this object's
     * monitor.
     */
    private volatile boolean disconnectByUser;
    private UsbActionThread usbActionThread;
    /**
     * The one stored-data retrieval thread this reader keeps a reference to; GetStoredDataSingle
     * stops and replaces it, so only the newest request stays referenced.
     */
    private GetStoredDataSingleThread getStoredDataThread;
	private Thread activateThread;

    /**
     * Application callbacks, one per payload kind. When one is null, the matching thread skips the
     * call but still sets eventFired, so an event counts as fired even with no listener.
     *
     * Data and event listeners are plain strong references set by the public setters; assigning
     * null clears one, and nothing here copies or checks them.
     */
    private KDCBarcodeDataReceivedListener barcodeDataReceivedListener;
    private KDCGPSDataReceivedListener gpsDataReceivedListener;
    private KDCDataReceivedListener dataReceivedListener;
    private KDCMSRDataReceivedListener msrDataReceivedListener;
    private KDCNFCDataReceivedListener nfcDataReceivedListener;
    private KPOSDataReceivedListener posDataReceivedListener;
    /**
     * Three generations of connection listener. fireKDCConnectionListener notifies only the first
     * non-null one, checking Ex2, then Ex, then this plain listener.
     */
    private KDCConnectionListener kdcConnectionListener;
    private KDCConnectionListenerEx kdcConnectionListenerEx;
    private KDCConnectionListenerEx2 kdcConnectionListenerEx2;
    private KDCErrorListener kdcErrorListener;
    /**
     * Scan state shared between the two StartScan overloads and StopScan: each scan start replaces
     * the listener and filter and empties the device list, and StopScan nulls the listener and
     * filter.
     */
    private KDCScanResultListener mScanResultListener;

    /**
     * Set by EnableDecryptMSRData and cleared there when no usable key can be found.
     */
    private boolean isDecryptEnabled;
    /**
     * The key bytes, sized to the chosen AESBitLengths value and padded or cut to fit.
     *
     * The isDecryptRequired and requestDecryptKey callbacks return aesKey and isDecryptEnabled as
     * they are.
     */
    private byte[] aesKey;

    private static final String UHF_MODULE_VERSION_PREFIX = "1.";
    private static final String UHF_MODULE_05_FIRMWARE_PREFIX = "RED4S";
    private static final String OPTICON_SCAN_ENGINE_INFO_PREFIX = "BD";
    private static final String KDC_NAME_PREFIX = "KDC";
    /**
     * Matches the prefix followed by one or more characters from the bracket class, which admits
     * digits, X and the literal '|' because '|' has no special meaning inside brackets.
     */
    private static final String KDC_NAME_PATTERN = KDC_NAME_PREFIX + "[0-9|X]+";
    private static final String SKX_NAME_PREFIX = "SKX";
    private static final String SKX_NAME_PATTERN = SKX_NAME_PREFIX + "[0-9|A-Z]+";
    
    private static final String KDCReaderVersion = "3.05.41";

    private static final String STR_EMPTY = "";

    /**
     * Set by initialize: true when a constructor was given no device, so initialize only starts an
     * existing connection instead of connecting.
     *
     * When the service connects and no current device is set, start() is called on the connection
     * instead of Connect/Listen.
     */
    private boolean isStartOnly;
    /**
     * When enabled, uniqueUhfData serves as a set of EPC strings already delivered, and it must be
     * non-null for RFID packets to be filtered.
     *
     * Becomes true only after SetUHFDataType succeeds inside SendUHFUniqueTag, and false when the
     * unique type has no matching data type. ClearUHFUniqueTag leaves it unchanged.
     */
    private boolean isUniqueUhfEnabled;

    /**
     * Cleared together with isUniqueUhfEnabled whenever the connection reaches state 0, 4 or 5, so
     * no entries survive into the next connection.
     *
     * The methods here only clear this map, in SendUHFUniqueTag before a data type is chosen and
     * in ClearUHFUniqueTag. It must already be non-null when either runs, because clear() is
     * called on it directly.
     */
    private Map<String, String> uniqueUhfData;
    
    private static final String UHF_HEADER_MARK = "H";
	private static final int UHF_HEADER_LENGTH = 5;
	private static final int UHF_CONTROL_LENGTH = 1;
	private static final int UHF_DATA_UNIT_LENGTH = 2;

	private static final int UHF_MESSAGE_UNIT_LENGTH = 8;
	
	/**
	 * Custom InventoryFlag Range Definition
	 *
	 */
	private static final int UHF_MIN_INVENTORY_FLAG_RANGE = 0;
	private static final int UHF_MAX_INVENTORY_FLAG_RANGE = 1;
	
	/**
	 * Custom Cycle Range Definition
	 *
	 */
	private static final int UHF_MIN_CYCLE_RANGE = 0;
	private static final int UHF_MAX_CYCLE_RANGE = 3;
	
	/**
	 * Custom Sel Range Definition
	 *
	 */
	private static final int UHF_MIN_SEL_RANGE = 0;
	private static final int UHF_MAX_SEL_RANGE = 3;
	
	/**
	 * Custom Session Range Definition
	 *
	 */
	private static final int UHF_MIN_SESSION_RANGE = 0;
	private static final int UHF_MAX_SESSION_RANGE = 3;
	
	/**
	 * Custom TRext Range Definition
	 *
	 */
	private static final int UHF_MIN_TREXT_RANGE = 0;
	private static final int UHF_MAX_TREXT_RANGE = 1;
	
	/**
	 * Custom Dr Range Definition
	 *
	 */
	private static final int UHF_MIN_DR_RANGE = 0;
	private static final int UHF_MAX_DR_RANGE = 1;
	
	/**
	 * Custom QueryParam Definition
	 *
	 */
	private static final int UHF_QUERY_PARAM_SIZE = 7;
	
	/**
	 * Custom SelectParam Definition
	 *
	 */
	private static final int UHF_SELECT_PARAM_SIZE = 7;
	
	/**
	 * Custom Slot Num Range Definition
	 *
	 */
	private static final int UHF_MIN_SLOT_NUM_RANGE = 0;
	private static final int UHF_MAX_SLOT_NUM_RANGE = 15;
	
	/**
	 * Custom beep count Range Definition
	 *
	 */
	private static final int UHF_MIN_BEEP_COUNT = 0;
	private static final int UHF_MAX_BEEP_COUNT = 50;
	
	/**
	 * UHF limits
	 *
	 */
	private static final int UHF_PASSWORD_LENGTH = 4;
	/**
	 * 65535 is the largest unsigned 16-bit value.
	 */
	private static final int UHF_MAX_READING_TIMEOUT = 65535;
	private static final int UHF_MIN_READING_TIMEOUT = 0;
	private static final int UHF_MIN_TIMEOUT = 0;
	/**
	 * 255 is the largest unsigned 8-bit value.
	 */
	private static final int UHF_MAX_TIMEOUT = 255;
	private static final int UHF_MAX_READ_TAG_LENGTH = 128;
	private static final int UHF_MAX_WRITE_TAG_LENGTH = 64;
	private static final int UHF_MAX_MASK_LENGTH = 255;
	private static final int UHF_MIN_MASK_LENGTH = 0;
	private static final int UHF_MASK_MAX_LENGTH = 32;
	private static final int UHF_MAX_READ_TID_ADDRESS = 31;
	private static final int UHF_MIN_READ_TID_ADDRESS = 0;
	private static final int UHF_MAX_READ_TID_LENGTH = 31;
	private static final int UHF_MIN_READ_TID_LENGTH = 0;
	private static final int UHF_TIMEOUT_UNIT = 100;
	private static final String UHF_PADDING_STRING = "0";

	private static final int UHF_MAX_ACTION_RANGE = 7;
	private static final int UHF_MIN_ACTION_RANGE = 0;
	private static final int UHF_MAX_AUTO_SESSION_CONTROL_TIMEOUT = 600;
	private static final int UHF_MIN_AUTO_SESSION_CONTROL_TIMEOUT = 1;

	private static final int RETRY_NUM_OF_GET_SERIAL_NUMBER = 4;
	private static final int KDC_NAME_SERIAL_LENGTH = 6;
	private static final byte NDEF_FORMAT_INDICATOR = 0x03;
	private static final byte NDEF_TLV_TERMINATOR = (byte) 0xFE;

    private static final int SD_FINDING_CUSTOM_KEY_LENGTH = 8;
    private static final int MAX_MANUFACTURER_DATA = 16;
    /**
     * onDeviceScanned appends each device the first time it is seen; GetAvailableDeviceListEx
     * hands out these same KDCDevice objects for "ScannedBluetooth".
     *
     * List of scanned Bluetooth devices
     */
    private ArrayList<KDCDevice<BluetoothDevice>> mAvailScannedDeviceList = new ArrayList<>();
    /**
     * Device description that picks the barcode-option layout; when it is null, GetBarcodeOption
     * returns null and DisableAllOptions returns false without sending the "O" command.
     *
     * Description of the connected KDC. When it is null, GetSymbology returns null and both
     * symbology bulk setters return false, because SetSymbology rejects a null device.
     * SetDataFormat also writes the chosen format back into it.
     *
     * Cached description of the connected KDC; every accessor here null-checks it and reports ""
     * or false when it is absent, and the serial-number and device-side firmware getters write
     * refreshed values back into it.
     *
     * Read only by GetInterfaceVersion; while it is null, that method returns null without sending
     * a command.
     *
     * May be null, so GetPowerDeliveryVersion checks it before reading the model config; it is
     * passed as-is to every agent's initialize.
     */
    private KDCDeviceInfo kdcDeviceInfo;
    /**
     * When non-empty, a scanned device is kept only if its manufacturer data matches this string
     * exactly; null or empty turns the filter off.
     */
    private String mManufacturerData; // serach filter( manufacturer data)

	private boolean secureSocket;
	/**
	 * Set to true only by the no-argument SoftwareTrigger; no method here sets it back to false.
	 *
	 * When set, a "no barcode" notice is turned into an empty BARCODE packet and delivered like a
	 * real scan.
	 *
	 * Cleared by BarcodeDataThread whenever barcode data is delivered.
	 */
	private boolean bIsSoftwareTrigger;

	/**
	 * The last state passed to fireKDCConnectionListener, recorded before any listener runs; it
	 * starts at 0.
	 *
	 * Incoming KDCData packets are dropped unless this equals 3.
	 */
	private int mConnectionState = KDCConstants.CONNECTION_STATE_NONE;

    /**
     * connLock and connCond form one pair: after state 6 configures the reader, sendSignal is
     * called with both, which wakes a thread waiting on this condition.
     *
     * connectSync waits on connCond under this lock; only disconnect with isExternalCall, through
     * sendSignal, wakes it, so a user Disconnect releases a blocked connect.
     *
     * connLock and connCond are used only for signalAll: after any disconnection, and after the
     * background activation reloads the device configuration.
     *
     * Shared with ConfigThread, which signals connCond through this lock once configuration
     * succeeds, waking any thread waiting on the condition.
     */
    private final ReentrantLock connLock = new ReentrantLock();
    private final Condition connCond = connLock.newCondition();
    // set by sendSignal under connLock and cleared by connectSync before it connects, so a signal
    // sent before connectSync waits is not lost
    private volatile boolean connSignalled;

    // queued connection state changes, consumed in order by onConnectionChangedEx
    private Vector<KDCConnection> connectionVector = new Vector<>();
    /**
     * Parallel queues. Entry i of deviceVector, stateVector, connectionVector and infoVector
     * together make up one state change, so they must always be appended and removed as a group,
     * in the same order, as onConnectionChangedEx does.
     */
    private Vector<KDCDevice> deviceVector = new Vector<>();
    private Vector<Integer> stateVector = new Vector<>();
    private Vector<Bundle> infoVector = new Vector<>();

    /**
     * readingBeep chooses between toneGenerator and soundPool/soundId for barcode beeps, and
     * toneType is the tone passed to startTone with a 150 ms duration.
     *
     * Which beep to play on read completion; it starts as NONE, and GenerateReadingBeep maps null
     * to NONE, so the field is never null.
     */
    private KDCConstants.ReadingBeep readingBeep = KDCConstants.ReadingBeep.NONE;
    /**
     * Tone type for the reading beep; SetReadingBeepToneType overwrites it with any int, with no
     * range check.
     */
    private int toneType = 92;
    /**
     * A WeakReference does not keep the Context it holds from being garbage collected.
     *
     * Starts as an empty weak reference, so USB listing and permission checks find no context and
     * return nothing until a context is stored here; being weak, it never keeps the Context alive.
     *
     * Holds the Context weakly so the reader does not keep it alive; the initial empty reference
     * makes get() return null instead of the field itself being null, so callers only need a null
     * check on the result.
     *
     * The context is held weakly, so it can be collected; startService and bindService then report
     * NULL_POINTER instead of failing.
     *
     * Starts as an empty reference, so wrContext.get() can yield null; each agent built in
     * DownloadFirmware receives whatever context it holds at that moment.
     */
    private WeakReference<Context> wrContext = new WeakReference<>(null);
    /**
     * Starts as NONE, and only SetConnectionMode changes it, at the same moment it swaps in a new
     * connection, so mode and connection stay paired.
     */
    private KDCConstants.ConnectionMode mConnectionMode = KDCConstants.ConnectionMode.NONE;
    /**
     * Bound to the main looper, so anything posted through it runs on the Android UI thread.
     *
     * Posts run on the main looper. Dispose sets this to null, so every use is null-checked.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private KDCUsbBroadcastReceiver mKdcUsbReceiver;

	/** duration of a reading beep */
    private static final int READING_BEEP_TONE_DURATION = 150;

	/** value passed to ToneGenerator's constructor to specify the audio level for reading beep */
    private static final int READING_BEEP_TONE_VOLUME = 100;
    /**
     * Every constructor turns on AUTO_CONNECTION_MODE and AUTO_USB_RECONNECTION here by default.
     *
     * Holds the ACTIVATED, AUTO_USB_RECONNECTION and AUTO_CONNECTION_MODE flags that other methods
     * test with exist().
     */
    private KDCReaderSettingManager settingManager= new KDCReaderSettingManager();
	/**
	 * Both use the music stream; the SoundPool is created with a limit of one stream playing at a
	 * time.
	 */
	private ToneGenerator toneGenerator;
	/**
	 * Used for the reading beep; SetReadingBeepSound only swaps sounds when this is non-null, so
	 * the pool must be created before the beep sound can be changed.
	 */
	private SoundPool soundPool;
	/**
	 * Id that soundPool.load returned for the current beep sound; SetReadingBeepSound unloads this
	 * id before loading a replacement, so changing the sound does not leave the old one loaded.
	 */
	private int soundId;
	/** Stream id that soundPool.play returned for the beep last played, which stop takes. */
	private int soundStreamId;

	private static final int IMAGER_FIRST_SYMBOL_ALL = 0x01FFFFFF;
    private static final int IMAGER_SECOND_SYMBOL_ALL = 2095103;
    private static final int IMAGER_SECOND_SYMBOL_EXCEPT_POSTAL = 0x000007FF;
	private static final int IMAGER_FIRST_OPTION_ALL = -2146435064;
	private static final int IMAGER_SECOND_OPTION_ALL = 71585379;

	/**
	 * Laser
	 */
	private static final int LASER_SYMBOL_ALL = 0x000FFFFF;
	private static final int LASER_OPTION_ALL = -53936639;

	private KVSPServiceStateListener serviceListener;
	private ServiceConnection serviceConn;

    /**
     * Lists only devices that are already bonded, not ones found by discovery, and only those
     * whose names start with the KDC or SKX prefix. The test is a plain startsWith, not the
     * stricter name patterns, so a name like "KDCabc" passes. Devices with a null name are
     * skipped, since getName can return null while the name is unknown. With no Bluetooth adapter,
     * or no match, the result is an empty list, never null.
     */
    public static ArrayList<BluetoothDevice> GetAvailableDeviceList() {
        ArrayList<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        if (bta != null) {
            Set<BluetoothDevice> source = bta.getBondedDevices();
            for (BluetoothDevice btd : source) {
                if (btd != null && btd.getName() != null) {
                    if (btd.getName().startsWith(KDC_NAME_PREFIX) || btd.getName().startsWith(SKX_NAME_PREFIX)) {
                        list.add(btd);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Maps a data delimiter to the character it inserts, for example TAB gives "\t". A null
     * argument or any value not listed gives the empty string.
     */
    public static String GetDataDelimiterString(KDCConstants.DataDelimiter data) {
        String str = STR_EMPTY;       // default, unknown
        if (data != null) {
            switch (data) {
                case COMMA:
                    str = ",";
                    break;

                case TAB:
                    str = "\t";
                    break;

                case SPACE:
                    str = " ";
                    break;

                case SEMICOLON:
                    str = ";";
                    break;

                default:
                    break;

            }
        }
        return str;
    }
 
    /**
     * Gives exactly the same mapping as GetDataDelimiterString, including the empty string for
     * null or unlisted values.
     */
    public static String GetDataDelimiter(KDCConstants.DataDelimiter data) {
        String str = STR_EMPTY;       // default, unknown
        if (data != null) {
            switch (data) {
                case COMMA:
                    str = ",";
                    break;

                case TAB:
                    str = "\t";
                    break;

                case SPACE:
                    str = " ";
                    break;

                case SEMICOLON:
                    str = ";";
                    break;

                default:
                    break;

            }
        }
        return str;
    }

    /**
     * Maps a record delimiter to its line ending; CRnLF gives the two characters "\r\n" and CR
     * gives only "\r". A null argument or an unlisted value gives the empty string.
     */
    public static String GetRecordDelimiterString(KDCConstants.RecordDelimiter data) {
        String str = STR_EMPTY;       // default, unknown
        if (data != null) {
            switch (data) {
                case CRnLF:
                    str = "\r\n";
                    break;
                case CR:
                    str = "\r";
                    break;
                case LF:
                    str = "\n";
                    break;
                case TAB:
                    str = "\t";
                    break;
                default:
                    break;
            }
        }
        return str;
    }

    /**
     * Gives the same mapping as GetRecordDelimiterString.
     */
    public static String GetRecordDelimiter(KDCConstants.RecordDelimiter data) {
        String str = STR_EMPTY;       // default, unknown
        if (data != null) {
            switch (data) {
                case CRnLF:
                    str = "\r\n";
                    break;
                case CR:
                    str = "\r";
                    break;
                case LF:
                    str = "\n";
                    break;
                case TAB:
                    str = "\t";
                    break;
                default:
                    break;
            }
        }
        return str;
    }

    /**
     * Creates a KDCReader without connecting to any device.
     */
    public KDCReader() {

        // A setting manager with its two default settings is created before anything else, in this
        // constructor as in the others.
        settingManager = new KDCReaderSettingManager();
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);
        connectionAgent = new KDCConnectionDeviceAgent(wrContext.get());
        mAvailScannedDeviceList = new ArrayList<KDCDevice<BluetoothDevice>>();

		// ToneGenerator and SoundPool are created eagerly in every constructor, so both exist
		// before any reading beep is played.
		toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, READING_BEEP_TONE_VOLUME);
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        uniqueUhfData = new HashMap<String, String>();

        // The current device is set to an empty KDCDevice rather than left null. Unlike the other
        // constructors, this one never calls initialize, so no listener is stored and no
        // connection is started.
        setCurrentDevice(new KDCDevice<>());
    }

    /**
     * Creates a KDCReader and connects to the given Bluetooth device.
     */
    public KDCReader(
            BluetoothDevice btDevice,
            KDCDataReceivedListener dataReceivedListener,
            KDCBarcodeDataReceivedListener barcodeDataReceivedListener,
            KDCGPSDataReceivedListener gpsDataReceivedListener,
            KDCMSRDataReceivedListener msrDataReceivedListener,
            KDCNFCDataReceivedListener nfcDataReceivedListener,
            KDCConnectionListener connectionListener,
            boolean secureSocket) {

        settingManager = new KDCReaderSettingManager();
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);
        connectionAgent = new KDCConnectionDeviceAgent(wrContext.get());
        mAvailScannedDeviceList = new ArrayList<KDCDevice<BluetoothDevice>>();

		toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, READING_BEEP_TONE_VOLUME);
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        uniqueUhfData = new HashMap<String, String>();
        
        // A device was given, so startOnly is false and initialize connects to it directly through
        // connectSync.
        initialize(btDevice, false, dataReceivedListener, barcodeDataReceivedListener, gpsDataReceivedListener, msrDataReceivedListener, nfcDataReceivedListener, null, connectionListener, secureSocket);
    }

    /**
     * Creates a KDCReader with a KPOS data listener and connects to the given Bluetooth device.
     */
    public KDCReader(
            BluetoothDevice btDevice,
            KDCDataReceivedListener dataReceivedListener,
            KDCBarcodeDataReceivedListener barcodeDataReceivedListener,
            KDCGPSDataReceivedListener gpsDataReceivedListener,
            KDCMSRDataReceivedListener msrDataReceivedListener,
            KDCNFCDataReceivedListener nfcDataReceivedListener,
            KPOSDataReceivedListener posDataReceivedListener,
            KDCConnectionListener connectionListener,
            boolean secureSocket) {

        settingManager = new KDCReaderSettingManager();
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);
        connectionAgent = new KDCConnectionDeviceAgent(wrContext.get());
        mAvailScannedDeviceList = new ArrayList<KDCDevice<BluetoothDevice>>();

		toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, READING_BEEP_TONE_VOLUME);
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        uniqueUhfData = new HashMap<String, String>();
        
        // Same as the constructor above, except that the KPOS listener is passed on instead of
        // null.
        initialize(btDevice, false, dataReceivedListener, barcodeDataReceivedListener, gpsDataReceivedListener, msrDataReceivedListener, nfcDataReceivedListener, posDataReceivedListener, connectionListener, secureSocket);
    }

    /**
     * Creates a KDCReader without a given device.
     */
    public KDCReader(
            KDCDataReceivedListener dataReceivedListener,
            KDCBarcodeDataReceivedListener barcodeDataReceivedListener,
            KDCGPSDataReceivedListener gpsDataReceivedListener,
            KDCMSRDataReceivedListener msrDataReceivedListener,
            KDCNFCDataReceivedListener nfcDataReceivedListener,
            KDCConnectionListener connectionListener,
            boolean secureSocket) {

        settingManager = new KDCReaderSettingManager();
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);
        connectionAgent = new KDCConnectionDeviceAgent(wrContext.get());
        mAvailScannedDeviceList = new ArrayList<KDCDevice<BluetoothDevice>>();

		toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, READING_BEEP_TONE_VOLUME);
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        uniqueUhfData = new HashMap<String, String>();
        
        // No device is given: initialize stores an empty KDCDevice and, because startOnly is true,
        // only starts a connection that already exists.
        initialize(null, true, dataReceivedListener, barcodeDataReceivedListener, gpsDataReceivedListener, msrDataReceivedListener, nfcDataReceivedListener, null, connectionListener, secureSocket);
    }

    /**
     * Creates a KDCReader with a KPOS data listener, without a given device.
     */
    public KDCReader(
            KDCDataReceivedListener dataReceivedListener,
            KDCBarcodeDataReceivedListener barcodeDataReceivedListener,
            KDCGPSDataReceivedListener gpsDataReceivedListener,
            KDCMSRDataReceivedListener msrDataReceivedListener,
            KDCNFCDataReceivedListener nfcDataReceivedListener,
            KPOSDataReceivedListener posDataReceivedListener,
            KDCConnectionListener connectionListener,
            boolean secureSocket) {

        settingManager = new KDCReaderSettingManager();
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);
        connectionAgent = new KDCConnectionDeviceAgent(wrContext.get());
        mAvailScannedDeviceList = new ArrayList<KDCDevice<BluetoothDevice>>();

		toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, READING_BEEP_TONE_VOLUME);
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        uniqueUhfData = new HashMap<String, String>();
        
        // Same as the constructor above, except that the KPOS listener is passed on.
        initialize(null, true, dataReceivedListener, barcodeDataReceivedListener, gpsDataReceivedListener, msrDataReceivedListener, nfcDataReceivedListener, posDataReceivedListener, connectionListener, secureSocket);
    }

	/**
	 * Stores the mode flags, sets the current device, fixes the connection mode, stores the
	 * listeners and then chooses how to connect. The listeners are assigned before any connect
	 * call, so a state change that arrives during connection finds them already set.
	 */
	private void initialize(BluetoothDevice btDevice, boolean startOnly, KDCDataReceivedListener dataReceivedListener, KDCBarcodeDataReceivedListener barcodeDataReceivedListener, KDCGPSDataReceivedListener gpsDataReceivedListener, KDCMSRDataReceivedListener msrDataReceivedListener, KDCNFCDataReceivedListener nfcDataReceivedListener, KPOSDataReceivedListener posDataReceivedListener, KDCConnectionListener connectionListener, boolean secureSocket) {
		this.isStartOnly = startOnly;
		this.secureSocket = secureSocket;

        if (btDevice == null) {
            setCurrentDevice(new KDCDevice<>());
        } else {
            KDCDevice<BluetoothDevice> kdcDevice = new KDCDevice<BluetoothDevice>(
                    "BLUETOOTH", "CLASSIC", btDevice);
            setCurrentDevice(kdcDevice);
        }
		// The connection mode is always set to classic Bluetooth here, whether or not a device was
		// given.
		SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_CLASSIC);

		this.dataReceivedListener = dataReceivedListener;
		this.gpsDataReceivedListener = gpsDataReceivedListener;
		this.barcodeDataReceivedListener = barcodeDataReceivedListener;
		this.msrDataReceivedListener = msrDataReceivedListener;
		this.nfcDataReceivedListener = nfcDataReceivedListener;
		this.posDataReceivedListener = posDataReceivedListener;
		this.kdcConnectionListener = connectionListener;

		// There are three paths. With no device and startOnly set, it only starts the current
		// connection. With no device and no startOnly, it tries Connect and falls back to Listen
		// when Connect returns false. With a device, it connects synchronously.
		if (btDevice == null) {
			if (isStartOnly) {
				// connection may still be null here, in which case nothing is started.
				if (connection != null) {
                    connection.start();
                }
			} else {
				if (!Connect()) {
					Listen();
				}
			}
		} else {
			connectSync(getCurrentDevice());
		}
	}
	
	/**
	 * Records the state first, then notifies at most one listener. Ex2 is preferred and also
	 * receives the device info Bundle, then Ex, then the plain listener, which gets only the
	 * BluetoothDevice and so receives null for a non-Bluetooth device.
	 */
	private void fireKDCConnectionListener(KDCDevice kdcdevice, BluetoothDevice btDevice, int state, Bundle kdcDeviceInfo) {
		mConnectionState = state;
		if (kdcConnectionListenerEx2 != null) {
			kdcConnectionListenerEx2.ConnectionChangedEx(kdcdevice, state, kdcDeviceInfo);
		} else if (kdcConnectionListenerEx != null) {
            kdcConnectionListenerEx.ConnectionChangedEx(kdcdevice, state);
        } else if (kdcConnectionListener != null) {
            kdcConnectionListener.ConnectionChanged(btDevice, state);
        }
	}

    /**
     * Appends the change to the four queues, then drains them, so a change queued while an earlier
     * one is still being handled on another thread is picked up by whichever call is looping. For
     * example, states 3 and 6 queued back to back are handled in order: 3 starts a configuration
     * thread and is not delivered, then 6 configures the reader, signals connCond and is
     * delivered.
     */
    @Override
	public void onConnectionChangedEx(KDCDevice kdcdevice, int state, Bundle kdcDeviceInfo) {
		Log.i(TAG, "ConnectionChangedEx (" + state +")");

		KDCConnection storedConn;
		BluetoothDevice btDevice = null;
		KDCDevice storedDevice;
		Bundle deviceInfo;
		boolean deliver;

		// Each entry is appended to and taken from the four queues under one lock, so changes
		// reported on two threads at once stay aligned.
		synchronized (stateVector) {
			deviceVector.add(kdcdevice);
            stateVector.add(state);
            // The connection is captured now, not when the entry is processed, because the field
            // may change before the queue is drained.
            connectionVector.add(connection);
            infoVector.add(kdcDeviceInfo);
		}

		while (!stateVector.isEmpty()) {

        	try {
        		synchronized (stateVector) {
        			state = stateVector.remove(0);
	                storedConn = connectionVector.remove(0);
	                storedDevice = deviceVector.remove(0);
	                deviceInfo = infoVector.remove(0);
        		}

	            deliver = true;
        	} catch (ArrayIndexOutOfBoundsException e) {
        		return;
        	}
            
			// get the BluetoothDevice wrapped by a Bluetooth KDCDevice
			if (storedDevice != null && storedDevice.GetType().equals("BLUETOOTH")) {
				try {
					btDevice = (BluetoothDevice) storedDevice.GetDevice();
				} catch (ClassCastException e) {
					btDevice = null;
					e.printStackTrace();
				}
			} else {
				btDevice = null;
			}
            
            switch (state) {
				case KDCConstants.CONNECTION_STATE_CONNECTED:
					// configuration runs on its own thread, which reports the result itself
                    if (storedConn != null) {
                        // The current device is taken from the connection that produced the
                        // change, not from the device passed with it.
                        setCurrentDevice(storedConn.getDevice());
                    }
                    // A configuration thread still running from an earlier state 3 is interrupted,
                    // so only the newest one carries on.
                    if (configThread != null) {
                        configThread.interrupt();
                    }
                    configThread = new ConfigThread(this, storedConn, storedDevice);
                    configThread.start();
					deliver = false;
					break;

                case KDCConstants.CONNECTION_STATE_NONE:
                case KDCConstants.CONNECTION_STATE_LOST:
				case KDCConstants.CONNECTION_STATE_FAILED:
                    // On none, lost or failed, the agent stops receiving callbacks, and the cached
                    // device info and UHF state are dropped before the listener hears of the
                    // change, so a reconnect starts from empty state.
                    connectionAgent.setAgentListener(null);
                    if (storedConn != null) {
                        storedConn.setCachedKDCDeviceInfo(null);
                    }
                    uniqueUhfData.clear();
                    isUniqueUhfEnabled = false;

                    // Each end state then gets its own handler: 0 goes to connectionNone, 4 to
                    // connectionLost and 5 to connectionFailed.
                    if (state == KDCConstants.CONNECTION_STATE_NONE) {
                        connectionNone();
                    } else if (state == KDCConstants.CONNECTION_STATE_LOST) {
                        connectionLost();
                    } else {
                        connectionFailed();
                    }
					break;
				case KDCConstants.CONNECTION_STATE_CONNECTED_XP67:
					// The reader is configured before sendSignal, so a thread woken on connCond
					// finds it already configured; state 6 is then delivered like any other state.
					configureKDCReader(storedConn);
					sendSignal(connLock, connCond);
					break;
				// Any other state, for example 1 or 2, goes to the listener with no extra work.
				default:
					break;
            }
            if (deliver) {
                fireKDCConnectionListener(storedDevice, btDevice, state, deviceInfo);
            }
		}
	}

    /**
     * Delivers one KPOS payload to posDataReceivedListener on its own thread, then sets
     * eventFired. It holds the reader weakly and exits without doing anything if the reader has
     * already been collected.
     *
     * Delivers one POS data packet on its own thread. The weak reference lets the reader be
     * collected while a delivery is still pending, in which case nothing is delivered.
     */
    private static class KPOSDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KPOSData posData;

        KPOSDataThread(KDCReader reader, KPOSData data) {
            wrReader = new WeakReference<KDCReader>(reader);
            posData = data;
        }

        @Override
        public void run() {
            KDCReader reader = wrReader.get();
            if (reader == null) {
                return;
            }

            if (reader.posDataReceivedListener != null) {
                reader.posDataReceivedListener.POSDataReceived(posData);
            }

            // Set even when no listener is registered, so a thread polling isEventFired still
            // sees that the packet arrived.
            reader.setEventFired(true);
        }

    }

    /**
     * Follows the same pattern for generic data: one payload, at most one listener call, then
     * eventFired is set even when no listener is registered.
     *
     * Holds the reader weakly, so a pending delivery does not keep a disposed reader alive. The
     * listener is read when the thread runs, so one cleared by Dispose is skipped. eventFired is
     * set only after the listener returns.
     *
     * Delivers generic data to dataReceivedListener on its own thread, then marks the event as
     * fired.
     */
    private static class DataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData kdcData;

        DataThread(KDCReader reader, KDCData data) {
            wrReader = new WeakReference<KDCReader>(reader);
            kdcData = data;
        }

        @Override
        public void run() {
            KDCReader reader = wrReader.get();
            if (reader == null) {
                return;
            }

            if (reader.dataReceivedListener != null) {
                reader.dataReceivedListener.DataReceived(kdcData);
            }

            reader.setEventFired(true);
        }

    }

    /**
     * Delivers a GPS payload to the GPS listener only. A barcode payload that carries GPS data
     * also reaches this listener, through BarcodeDataThread.
     *
     * Same delivery pattern as DataThread, but for the GPS listener.
     *
     * Delivers GPS data on its own thread, then marks the event as fired.
     */
    private static class GPSDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData kdcData;

        GPSDataThread(KDCReader reader, KDCData data) {
            wrReader = new WeakReference<KDCReader>(reader);
            kdcData = data;
        }

        @Override
        public void run() {
            KDCReader reader = wrReader.get();
            if (reader == null) {
                return;
            }

            if (reader.gpsDataReceivedListener != null) {
                reader.gpsDataReceivedListener.GPSDataReceived(kdcData);
            }

            reader.setEventFired(true);
        }

    }

    /**
     * Follows the same pattern for magnetic stripe data, with the MSR listener as the only
     * callback.
     *
     * Same delivery pattern as DataThread, but for the MSR listener.
     *
     * Delivers MSR data on its own thread, then marks the event as fired.
     */
    private static class MSRDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData kdcData;

        MSRDataThread(KDCReader reader, KDCData data) {
            wrReader = new WeakReference<KDCReader>(reader);
            kdcData = data;
        }

        @Override
        public void run() {
            KDCReader reader = wrReader.get();
            if (reader == null) {
                return;
            }

            if (reader.msrDataReceivedListener != null) {
                reader.msrDataReceivedListener.MSRDataReceived(kdcData);
            }

            reader.setEventFired(true);
        }

    }

    /**
     * Follows the same pattern for NFC data, with the NFC listener as the only callback.
     *
     * Same delivery pattern as DataThread, but for the NFC listener, which also gets UHF_LIST
     * packets.
     *
     * Delivers NFC data on its own thread in the same way as the other data threads, then marks
     * the event as fired.
     */
    private static class NFCDataThread extends Thread {

        private WeakReference<KDCReader> wrReader;
        private KDCData kdcData;

        NFCDataThread(KDCReader reader, KDCData data) {
            wrReader = new WeakReference<KDCReader>(reader);
            kdcData = data;
        }

        @Override
        public void run() {
            KDCReader reader = wrReader.get();
            if (reader == null) {
                return;
            }

            if (reader.nfcDataReceivedListener != null) {
                reader.nfcDataReceivedListener.NFCDataReceived(kdcData);
            }

            reader.setEventFired(true);
        }

    }

    /**
     * Delivers a barcode payload and, when it carries GPS data, passes the same KDCData object to
     * the GPS listener as well. One scan can therefore raise two callbacks, barcode first and then
     * GPS.
     *
     * Delivers barcode data on its own thread and clears the software-trigger flag before calling
     * the listener.
     */
    private static class BarcodeDataThread extends Thread {
        // weak reference so the thread does not keep the reader alive
        private WeakReference<KDCReader> wrReader;
        private KDCData kdcData;

        BarcodeDataThread(KDCReader reader, KDCData data) {
            wrReader = new WeakReference<KDCReader>(reader);
            kdcData = data;
        }

        @Override
        public void run() {
            KDCReader reader = wrReader.get();
            // When the reader has been collected, the thread returns here and neither the trigger
            // flag nor eventFired is touched.
            if (reader == null) {
                return;
            }
            reader.bIsSoftwareTrigger = false;                                                                            // barcode data arrived, reset the software trigger flag

            if (reader.barcodeDataReceivedListener != null) {
                reader.barcodeDataReceivedListener.BarcodeDataReceived(kdcData);
            }

            // When the barcode data carries GPS data, the same object is also passed to the
            // GPS listener.
            // The GPS callback runs only if both the payload's _gpsData and the GPS listener are
            // non-null.
            if (kdcData._gpsData != null && reader.gpsDataReceivedListener != null) {
                reader.gpsDataReceivedListener.GPSDataReceived(kdcData);
            }

            // Marks the event as fired last, after both listeners have returned, which is what
            // GetStoredDataSingleThread waits for.
            reader.setEventFired(true);
        }

    }

    /**
     * Turns log output for one debug category on or off through LogUtils. The method is static, so
     * it needs no KDCReader instance.
     */
    public static void EnableDebug(KDCConstants.DebugCategory cat, boolean enable) {
        LogUtils.enableDebugCategory(cat, enable);
    }

    /*
     * Manages one reader device for an Android app: it gathers scanned Bluetooth, bonded Bluetooth and
     * attached USB devices, picks a transport through selectConnectionMode, and connects either in the
     * background or by blocking on connLock/connCond until a Disconnect signal arrives or the wait is
     * interrupted. After a connection, configureKDCReader asks the device for its serial number and
     * model features through the connection agent. It caches the resulting KDCDeviceInfo on the
     * connection and applies data-format and module settings. All commands pass through private exec
     * helpers that return a bare result unless a connection exists and the ACTIVATED setting is
     * present. disconnectByUser is set by every disconnect and cleared by every connect, which lets
     * the blocking connect loops stop early.
     */

    /**
     * Filters raw scan callbacks and reports each accepted device once; the checks run in order
     * name, prefix, manufacturer data, duplicate, and any failed check drops the device silently.
     */
    @Override
    public void onDeviceScanned(final String type, final String subType, final String scanData, final BluetoothDevice device,
                                String manufacturerData) {
        // check device name
        String deviceName = device.getName();
        // Unnamed devices are dropped before the prefix check, which would otherwise throw on
        // null.
        if (deviceName == null) {
            return;
        }
        // Only names beginning with "KDC" or "SKX" pass; for example "SKX1234" is kept and "ABC"
        // is dropped.
        if(!deviceName.startsWith(KDC_NAME_PREFIX) && !deviceName.startsWith(SKX_NAME_PREFIX)) {
            return;
        }
        // check manufacturer data
        if (mManufacturerData != null && !mManufacturerData.isEmpty()) {
            // With a filter set, a device that reports no manufacturer data cannot match and is
            // rejected.
            if (manufacturerData == null) {
                return;
            }
            // contentEquals compares every character case-sensitively, so a filter "A1" rejects
            // "a1".
            if (!mManufacturerData.contentEquals(manufacturerData)) {
                return;
            }
        }
        // BluetoothDevice.equals compares hardware addresses, so repeated advertisements from one
        // device produce one entry.
        boolean foundIt = false;
        for (KDCDevice<BluetoothDevice> dev : mAvailScannedDeviceList) {
            BluetoothDevice d = dev.GetDevice();
            if (d.equals(device)) {
                foundIt = true;
                break;
            }
        }
        if (foundIt == false) {
            final KDCDevice<BluetoothDevice> retKdcDevice = new KDCDevice<>();
            retKdcDevice.setType(type);
            retKdcDevice.setSubType(subType);
            retKdcDevice.setDevice(device);
            // The device is recorded on the callback thread before the listener is told, so it is
            // already listed when the app receives the event.
            mAvailScannedDeviceList.add(retKdcDevice);

            if (this.mainHandler != null) {
                // Delivery happens on the main looper; the listener is read inside run, so a
                // listener cleared before the post runs is not called.
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mScanResultListener != null) {
                            mScanResultListener.onDeviceScanned(retKdcDevice);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onScanFailed(final int errorCode) {
        // Scan failures are forwarded to the main thread with the error code unchanged.
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mScanResultListener != null) {
                        mScanResultListener.onScanFailed(errorCode);
                    }
                }
            });
        }
    }

    @Override
    public void onError(KDCDevice readerDevice, final int errorCode) {
        // Unlike scan events, errors are delivered on the calling thread; the field is read once,
        // so the null check and the call use the same listener.
        KDCErrorListener listener = this.kdcErrorListener;
        if (listener != null) {
            listener.ErrorReceived(readerDevice, errorCode);
        }
    }

    /**
     * Builds a new list on every call; an unrecognised type string matches no case and yields an
     * empty list, while a null string makes the switch throw NullPointerException.
     */
    public ArrayList<KDCDevice<?>> GetAvailableDeviceListEx(String deviceListType) {
        ArrayList<KDCDevice<?>> retKdcDeviceList = new ArrayList<>();

        switch (deviceListType) {
            case KDCConstants.DeviceListType.SCANNED_BLUETOOTH_LIST:
                // Copies references only, so the returned KDCDevice objects are the same ones held
                // in the scan list.
                retKdcDeviceList.addAll(mAvailScannedDeviceList);
                break;
            case KDCConstants.DeviceListType.BONDED_BLUETOOTH_LIST:
                ArrayList<BluetoothDevice> bondedDevs = GetAvailableDeviceList();
                for (BluetoothDevice dev : bondedDevs) {
                    // Bonded devices are wrapped with the one-argument constructor, without the
                    // type and subtype that the Connect methods assign.
                    KDCDevice<BluetoothDevice> retKdcDevice = new KDCDevice<>(dev);
                    retKdcDeviceList.add(retKdcDevice);
                }
                break;
            case KDCConstants.DeviceListType.ATTACHED_USB_LIST:
                // The USB host API exists from API 12 (HONEYCOMB_MR1); on older systems this case
                // returns an empty list.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
                    final Context context = wrContext.get();
                    UsbManager usbManager = null;
                    // deviceList starts empty, so when no manager or context is available the loop
                    // below simply adds nothing.
                    HashMap<String, UsbDevice> deviceList = new HashMap<>();
                    if (context != null) {
                        final PackageManager pManager = context.getPackageManager();
                        if (pManager != null) {
                            // UsbManager is fetched only when the device reports the USB host
                            // feature.
                            if (pManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
                                usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                            }
                        }
                    }
                    if (usbManager != null) {
                        HashMap<String, UsbDevice> d = usbManager.getDeviceList();
                        if (d != null) deviceList.putAll(d);
                    }

                    for (UsbDevice device : deviceList.values()) {
                        if (KDCUsbConnection.isSupportedDevice(device)) {
                            KDCDevice<UsbDevice> dev = new KDCDevice<>(device);
                            // The "USBDEVICE" subtype is what makes ConnectEx(KDCDevice) require
                            // USB permission before connecting.
                            dev.setSubType("USBDEVICE");
                            dev.setDeviceName(device.getDeviceName());
                            // Product names are read only on API 21 and later; a null or empty
                            // name leaves the device's name untouched.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                String prodName = device.getProductName();
                                if (prodName != null && !prodName.isEmpty()) {
                                    dev.setKdcName(prodName);
                                }
                            }
                            retKdcDeviceList.add(dev);
                        }
                    }
                }
                break;
        }

        return retKdcDeviceList;
    }

    /**
     * Typed variant that keeps only devices whose wrapped object is an instance of cls; that
     * isInstance check is what makes the unchecked casts below hold.
     */
    @SuppressWarnings("unchecked")
    public <T extends Parcelable> ArrayList<KDCDevice<T> > GetAvailableDeviceListEx(String deviceListType, Class<T> cls) {
        ArrayList<KDCDevice<T> > retKdcDeviceList = new ArrayList<>();

        switch (deviceListType) {
            case KDCConstants.DeviceListType.SCANNED_BLUETOOTH_LIST: /* can not use instanceof operator at here. no type inference would happen */
                for (KDCDevice<BluetoothDevice> dev : mAvailScannedDeviceList) {
                    BluetoothDevice device = dev.GetDevice();
                    if (cls.isInstance(device)) {
                        // Java generics forbid a direct cast from KDCDevice<BluetoothDevice> to
                        // KDCDevice<T>, so the cast passes through the wildcard type; the
                        // scan-list object itself is returned.
                        retKdcDeviceList.add((KDCDevice<T>) (KDCDevice<?>) dev);
                    }
                }
                break;
            case KDCConstants.DeviceListType.BONDED_BLUETOOTH_LIST:
                ArrayList<BluetoothDevice> bondedDevs = GetAvailableDeviceList();
                for (BluetoothDevice device : bondedDevs) {
                    if (cls.isInstance(device)) {
                        // cls.cast returns T, so the constructor infers KDCDevice<T> with no
                        // unchecked cast.
                        KDCDevice<T> retKdcDevice = new KDCDevice<>(cls.cast(device));
                        retKdcDeviceList.add(retKdcDevice);
                    }
                }
                break;
            case KDCConstants.DeviceListType.ATTACHED_USB_LIST:
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
                    final Context context = wrContext.get();
                    UsbManager usbManager = null;
                    HashMap<String, UsbDevice> deviceList = new HashMap<>();
                    if (context != null) {
                        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                    }
                    if (usbManager != null) {
                        HashMap<String, UsbDevice> d = usbManager.getDeviceList();
                        if (d != null) deviceList.putAll(d);
                    }

                    for (UsbDevice device : deviceList.values()) {
                        // A device must be both a supported reader and an instance of cls; for
                        // example, asking for BluetoothDevice here always gives an empty list.
                        if (KDCUsbConnection.isSupportedDevice(device) && cls.isInstance(device)) {
                            KDCDevice<T> dev = new KDCDevice<>(cls.cast(device));
                            dev.setSubType("USBDEVICE");
                            dev.setDeviceName(device.getDeviceName());
                            retKdcDeviceList.add(dev);
                        }
                    }
                }
                break;
        }

        return retKdcDeviceList;
    }


    /**
     * Both accessors use the same monitor as the synchronized connect blocks, so a device set
     * inside a connect block is seen consistently.
     */
    private synchronized KDCDevice<?> getCurrentDevice() {
        return this.currentDevice;
    }

    private synchronized void setCurrentDevice(final KDCDevice<?> device) {
        this.currentDevice = device;
    }

    /**
     *  이 함수를 통해 command를 작성하여 보내준다.
     * @param command to KDC device
     * @return result
     */
    private KDCCommandResult execCommand(KDCCommand command) {
        // Without a connection or the ACTIVATED setting, a result built only from the command
        // comes back and the agent is never touched; callers such as getSerialNumber tell this
        // apart by getStatus.
        if(this.connection==null || !(this.settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED))) {
            return new KDCCommandResult(command);
        }
        return this.connectionAgent.execCommand(command);
    }

    /**
     * 이 함수를 통해 POS command를 작성하여 보내줍니다.
     * @param command to the KPOS device
     * @return result
     */
    private KPOSCommandResult execCommand(KPOSCommand command) {
        // setEventFired(false) runs before any check, so it happens even when the command is then
        // rejected.
        setEventFired(false);
        // The POS-model check comes before the connection check, so a non-POS model gets the
        // failure result whether or not it is connected.
        if(!IsPOSSupported()){
            // if the model isn't POS Model, just return fail.
            return new KPOSCommandResult(command);
        }
        if(this.connection==null || !(this.settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED))) {
            return new KPOSCommandResult(command);
        }
        return this.connectionAgent.execCommand(command);
    }

    /**
     * 이 함수를 통해 POS command를 작성하여 보내줍니다.
     * @param command to the KPOS device
     * @return result
     */
    private KPOSCommandResult execDownloadCommand(KPOSCommand command) {
        // Same guards as the POS execCommand, but the agent's download path is used.
        setEventFired(false);
        if(!IsPOSSupported()){
            // if the model isn't POS Model, just return fail.
            return new KPOSCommandResult(command);
        }
        if(this.connection==null || !(this.settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED))) {
            return new KPOSCommandResult(command);
        }
        return this.connectionAgent.execDownloadCommand(command);
    }

    /**
     * When the reader is not ready the command is dropped with no result or error.
     */
    private void execCommandNoWait(KDCCommand command) {
        if(this.connection==null || !(this.settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED))) {
            return;
        }
        this.connectionAgent.execCommandNoWait(command);
    }

    /**
     * Guarded like execCommand, plus the same setEventFired(false) reset done by the POS helpers.
     */
    private KDCCommandResult execCommandWoTerminator(KDCCommand command) {
        setEventFired(false);
        if(this.connection==null || !(this.settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED))) {
            return new KDCCommandResult(command);
        }
        return this.connectionAgent.execCommandWoTerminator(command);
    }

    /**
     *  connect and wait to return
     * @param connDevice device to connect
     * @return true if connection success
     */
    private boolean connectSync(KDCDevice connDevice) {
        // Setup runs under the monitor: the old connection is stopped and its cached device info
        // dropped, so configureKDCReader has to query the device again.
        synchronized (this) {
            if (this.connection != null) {
                this.connection.stop(true);
                this.connection.setCachedKDCDeviceInfo(null);
            }
            // Cleared before connecting so that a Disconnect during the wait sets it again and the
            // calling loop stops trying further devices.
            disconnectByUser= false;

            this.selectConnectionMode(connDevice);
            if (this.connection == null) {
                Log.i("KDCReader", "connection is null");
                return false;
            }
            connSignalled = false;
            // When connect reports it could not start, the method returns at once instead of
            // waiting on the condition.
            if (this.connection.connect(connDevice) == false) {
                return false;
            }
        }
        // The wait happens outside synchronized(this), so Disconnect, which needs the monitor, can
        // still run and signal this condition.
        this.connLock.lock();
        try {
            // await has no timeout; it is repeated until a signal has been sent since the connect
            // (also one sent before this wait began), and ends early on an interrupt, which is why
            // the outcome is checked afterwards.
            while (!connSignalled) {
                this.connCond.await();// wait util connected or disconnected
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restoring the interrupt flag lets Connect and ConnectEx see isInterrupted and stop
            // iterating.
            Thread.currentThread().interrupt();
        } finally {
            connLock.unlock();
        }

        // Success is read from the connection state, not from why the wait ended.
        if (this.connection==null || !this.connection.isConnected()) {
            return false;
        }

        return true;
    }

    /**
     * Disconnects with silently=force and isExternalCall=false, so no waiting connectSync is
     * signalled and the USB thread is not interrupted; it then starts an asynchronous connect
     * without checking USB permission.
     */
    private void connect(KDCDevice<?> connDevice, boolean force) {
        this.disconnect(force, false);
        synchronized (this) {
            this.disconnectByUser= false;

            this.selectConnectionMode(connDevice);
            setCurrentDevice(connDevice);
            if(this.connection!= null) this.connection.connect(connDevice);
        }
    } // end of connect

    /***
     * connect to the first bonded bluetooth device that can be connected.
     *
     * @return success to open connection
     */
    public boolean Connect() {
        // Tries bonded devices in list order; on API 18+ an LE or dual-mode device gets subtype
        // "SMART", others "CLASSIC", so a dual-mode device on API 21 is tried as "SMART".
        ArrayList<BluetoothDevice> list = GetAvailableDeviceList();
        try {
            for (BluetoothDevice device : list) {
                boolean smartFlag= Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && (device.getType() == BluetoothDevice.DEVICE_TYPE_LE || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL);
                KDCDevice<BluetoothDevice> d= new KDCDevice<>("BLUETOOTH", smartFlag ? "SMART" : "CLASSIC", device);
                this.setCurrentDevice(d);
                // Blocks for each device in turn; the first one whose connection comes up ends the
                // loop with true.
                if (this.connectSync(this.getCurrentDevice())) {
                    return true;
                }
                // Stops early instead of trying the remaining devices when the user disconnected
                // during the wait or the thread was interrupted.
                if(this.disconnectByUser || Thread.currentThread().isInterrupted()){
                    return false;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * connect to specified device
     *
     * @param device device to connect
     * @return true if the connection was started
     */
    public boolean Connect(KDCDevice<? extends BluetoothDevice> device) {
        // The BluetoothDevice overload re-wraps the device with its own type and subtype, so the
        // argument's type and subtype are ignored; a null argument returns false without
        // disconnecting.
        return device!=null && this.Connect(device.GetDevice());
    }

    public boolean Connect(BluetoothDevice device) {

        KDCDevice<?> prevDevice = null;
        // A previous device is remembered only when a connection was actually up.
        if( (this.connection !=null) && (this.connection.isConnected()) ) {
            prevDevice= this.getCurrentDevice();
        }
        // Disconnect always runs first, so Connect(null) still tears down the current connection
        // before returning false.
        this.Disconnect();

        if(prevDevice != null){
            if(prevDevice.GetType().equals("BLUETOOTH")) {
                try {
                    // Adds 1.5 s for a previous Bluetooth device on top of Disconnect's own 1.5 s
                    // sleep after stopping a live connection, about 3 s in total.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        }

        if(device == null)
            return false;

        boolean smartFlag= Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && (device.getType() == BluetoothDevice.DEVICE_TYPE_LE || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL);
        synchronized (this) {
            this.disconnectByUser= false;

            KDCDevice<BluetoothDevice> d= new KDCDevice<BluetoothDevice>("BLUETOOTH", smartFlag ? "SMART" : "CLASSIC", device);
            this.setCurrentDevice(d);

            this.selectConnectionMode(d);
            // Returns whether the connection was started, not whether it is up; nothing here waits
            // for the state change.
            return this.connection != null && this.connection.connect(this.getCurrentDevice());

        }
    }

    /**
     * check if application has permission to access USB
     * @param connDevice
     * @return application has permission to access USB
     */
    private boolean hasUsbPermission(KDCDevice connDevice) {
        // Returns false below API 12, without a context, or when the device does not hold a
        // UsbDevice, since the ClassCastException leaves usbDevice null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            final Context context = wrContext.get();
            UsbDevice usbDevice = null;
            try {
                usbDevice = (UsbDevice) connDevice.GetDevice();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
            if (context != null && usbDevice != null) {
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                if (usbManager != null) {
                    return usbManager.hasPermission(usbDevice);
                }
            }
        }
        return false;
    }

    /**
     * handles a USB attach/detach event on a background thread
     *
     * @param attached True if USB device was attached, false if detached
     */
    void handleUsbStatusChanged(boolean attached) {
        // A running USB thread is interrupted but not waited for before the new one starts.
        if (this.usbActionThread != null && this.usbActionThread.isAlive()) {
            this.usbActionThread.interrupt();
        }
        this.usbActionThread = new UsbActionThread(this, attached);
        this.usbActionThread.start();
    }

    /**
     * Connect to first connectable device such as usb, bluetooth.
     * Especially, if there are multiple bonded devices, the behaviour depends on the bonded device order.
     * @return true if successfully connected to a device.
     */
    public boolean ConnectEx() {
        // UsbEx
        ArrayList<KDCDevice<?>> devList = this.GetAvailableDeviceListEx(KDCConstants.DeviceListType.ATTACHED_USB_LIST);
        // USB devices come first; any attached supported device without permission reports the
        // error and ends the whole call with false, so Bluetooth is never tried.
        for (KDCDevice<?> d : devList) {
            if(this.hasUsbPermission(d) == false) {
                if (KDCReader.this.kdcErrorListener != null) {
                    // error code for missing USB permission
                    KDCReader.this.kdcErrorListener.ErrorReceived(d, KDCConstants.RCODE_USB_NO_PERMISSION);
                }
                return false;
            }
            // Blocks until this device connects or the wait ends; the same stop rule as Connect
            // applies after a failure.
            if(this.connectSync(d)) {
                return true;
            }

            if(this.disconnectByUser  || Thread.currentThread().isInterrupted()){
                return false;
            }
        }

        // Bluetooth
        try {
            // Bonded devices here carry no type or subtype and are passed to connectSync as they
            // are.
            devList = this.GetAvailableDeviceListEx(KDCConstants.DeviceListType.BONDED_BLUETOOTH_LIST);
            for (KDCDevice<?> d : devList) {
                if (this.connectSync(d)) {
                    return true;
                }
                if(this.disconnectByUser || Thread.currentThread().isInterrupted()){
                    return false;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Connect to the given device within the available devices. There is no way to tell whether the devices is connectable or not.
     * @param device device to connect
     * @return true if the connection was started
     */
    public boolean ConnectEx(KDCDevice<?> device) {
        // Same disconnect-and-pause sequence as Connect(BluetoothDevice), but for any device kind,
        // and the caller's type and subtype are kept.
        KDCDevice<?> prevDevice = null;
        if( (this.connection !=null) && (this.connection.isConnected()) ) {
            prevDevice= this.getCurrentDevice();
        }
        this.Disconnect();

        if(prevDevice != null){
            if(prevDevice.GetType().equals("BLUETOOTH")) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        }

        if(device == null)
            return false;


        // The flag is cleared before the permission check, so it stays false even when that check
        // fails.
        synchronized (this) {
            this.disconnectByUser = false;
        }

        // Only devices marked "USBDEVICE" need permission; without it the error is reported and no
        // connection is started.
        if(device.GetSubType().equals("USBDEVICE")) {
            if(this.hasUsbPermission(device) == false) {
                if (KDCReader.this.kdcErrorListener != null) {
                    // error code for missing USB permission
                    KDCReader.this.kdcErrorListener.ErrorReceived(device, KDCConstants.RCODE_USB_NO_PERMISSION);
                }
                return false;
            }
        }

        // Transport selection, current-device update and connect start happen under one monitor
        // hold; the return value means the connect was started, not completed.
        synchronized (this) {
            this.selectConnectionMode(device);
            this.setCurrentDevice(device);
            return this.connection != null && this.connection.connect(device);
        }

    }

    /**
     * Disconnects, then, in auto-connection mode, switches to classic Bluetooth unless EZVSP is
     * selected, and calls start instead of connect with an empty current device.
     */
    public void Listen() {
        this.Disconnect();
        if(this.settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE)){
           if(this.GetConnectionMode()!= KDCConstants.ConnectionMode.EZVSP){
               this.SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_CLASSIC);
           }
        }
        synchronized (this) {
            this.setCurrentDevice(new KDCDevice<>());
            this.disconnectByUser= false;
            if(this.connection != null) this.connection.start();
        }
    }

    /**
     * called to sync with KDC Device after connected
     * @return true if the device information was obtained
     */
    private boolean configureKDCReader(KDCConnection connector) {
        Log.i("KDCReader","ConfigureKDCReader "+"SDK V"+KDCReaderVersion);
        String SERIAL_NO = "";

        // With no agent no command can be sent, so configuration fails at once.
        if(this.connectionAgent == null) return false;
        // Clearing the buffer, setting this as listener and binding the current connection must
        // happen before any command, so stale replies are not read as answers.
        connectionAgent.clearBuffer();
        connectionAgent.setAgentListener(this); // reset sarverListener

        connectionAgent.setConnection(this.connection);

        // check if there is cached deviceInfo
        if(this.connection != null){
            // A cached info with a known model config initialises the agent and returns true
            // without sending any command; an unknown one is dropped and the full query runs.
            KDCDeviceInfo cachedDeviceInfo= this.connection.getCachedKDCDeviceInfo();
            this.kdcDeviceInfo= cachedDeviceInfo;
            if (this.kdcDeviceInfo != null) {
                if(this.kdcDeviceInfo.getModelConfig() != KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN){
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "get Cached KDCDeviceInfo ");
                    connectionAgent.initialize(this.kdcDeviceInfo, this.kdcSyncOptions);
                    return true;
                }else{
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "get Cached KDCDeviceInfo but invalid.");
                    this.connection.setCachedKDCDeviceInfo(null);
                }
            }
        }

        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "getSerialNumber");
        // get serial number and dcr-related
        String modelFeatureStr;
        // Up to four attempts; each starts by checking the connection and the ACTIVATED setting,
        // and an interrupt after either blocking query aborts with false.
        for (int i=0;i<RETRY_NUM_OF_GET_SERIAL_NUMBER;i++) {
            boolean isParsingSuccess=false;
            if(!connector.isConnected() || !(this.settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED))) {
                Log.i("KDCReader","isConnected: "+ IsConnected()+" "+connector.isConnected()+" activate: "+ this.settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED));
                return false;
            }
            SERIAL_NO = this.getSerialNumber();
            if(Thread.currentThread().isInterrupted()) {
                return false;
            }
            // A null serial, meaning the command failed, moves on to the next attempt without
            // touching kdcDeviceInfo.
            if (SERIAL_NO != null) {
                final String pattern = "^[0-9a-zA-Z]+";
                // The serial must be one or more ASCII letters or digits; "AB12" passes, while
                // "AB-12" or "" discards the attempt.
                if (!(Pattern.matches(pattern, SERIAL_NO))) {
                    Log.e("KDCReader","Invalid Serial Number: "+SERIAL_NO);
                    this.kdcDeviceInfo= null;
                    continue;
                }
                // get device information
                this.kdcDeviceInfo = new KDCDeviceInfo(SERIAL_NO);
                modelFeatureStr= this.GetModelFeatureString();
                if(Thread.currentThread().isInterrupted()) {
                    return false;
                }
                // An attempt is accepted when the feature string parses, or when parsing fails but
                // a known model config was still resolved; otherwise the info is discarded and the
                // loop retries.
                if(this.kdcDeviceInfo.parseModelFeatureStr(modelFeatureStr)){
                    isParsingSuccess=true;
                }
                if(!isParsingSuccess){
                    if(this.kdcDeviceInfo.getModelConfig() == KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN){
                        Log.e("KDCReader","Detected as unknown device");
                        isParsingSuccess=false;
                    }else{
                        isParsingSuccess=true;
                    }
                }
                if(isParsingSuccess){
                    break;
                }
                this.kdcDeviceInfo= null;
            }
        }
        // Accepted only with a known model; when all four attempts fail, kdcDeviceInfo is null or
        // unknown and the method returns false.
        if (this.kdcDeviceInfo!= null && (this.kdcDeviceInfo.getModelConfig() != KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN) ) {
            Log.i("KDCReader","Found model name: "+this.kdcDeviceInfo.GetModelName());
            connectionAgent.initialize(this.kdcDeviceInfo, kdcSyncOptions);

            // check if is POS model or not
            if(!IsPOSSupported()) {
                // Non POS device
                Log.i("KDCReader","Non POS device");
                // GetFirmwareVersion
                String fwVersion = null;

                if(!connector.isConnected()) return false;
                fwVersion = this.getFirmwareVersion();
                // A null firmware reply is stored as an empty string.
                this.kdcDeviceInfo.setFirmwareVersion((fwVersion== null) ? "" : fwVersion);

                if(!connector.isConnected()) return false;
                this.SetDataFormat(KDCConstants.DataFormat.PACKET_DATA);

                // The IC module is probed only on IC-capable models; the MSR data type is then set
                // for MSR models or when that module is attached.
                if(this.kdcDeviceInfo.IsMSRIC()) {
                    if(!connector.isConnected()) return false;
                    this.kdcDeviceInfo.setMSRICAttached(this.IsMSRICModuleAttached());
                }

                if (this.kdcDeviceInfo.IsMSR() || this.kdcDeviceInfo.isMSRICAttached()) {
                    if(!connector.isConnected()) return false;
                    this.SetMSRDataType(KDCConstants.MSRDataType.PACKET);
                }
                // PACKET_DATA is recorded in the info whatever SetDataFormat returned.
                this.kdcDeviceInfo.setDataFormat(KDCConstants.DataFormat.PACKET_DATA);

                // enable Uid only
                if (this.kdcDeviceInfo.IsNFC()) {
                    if(!connector.isConnected()) return false;
                    this.EnableNFCUIDOnly(true);
                }

                // UHF models are probed to record whether the UHF module is attached.
                if(this.kdcDeviceInfo.IsUHF()) {
                    if(!connector.isConnected()) return false;
                    this.kdcDeviceInfo.setUHFAttached(this.IsUHFModuleAttached());
                }

                Log.i("KDCReader","Non POS device init done");

            } else{
                // POS device
                Log.i("KDCReader","POS device");
            }
            // update bluetooth info
            if(this.kdcDeviceInfo.IsBluetooth()){
                KDCDevice<?> device= this.getCurrentDevice();
                boolean isUpdated= false;
                if(device!=null && device.GetType().equals("BLUETOOTH")){
                    // The cast relies on "BLUETOOTH" devices always wrapping a BluetoothDevice,
                    // which is how the Connect methods build them.
                    BluetoothDevice btDevice= (BluetoothDevice)device.GetDevice();
                    this.kdcDeviceInfo.setBluetoothName(btDevice.getName());
                    this.kdcDeviceInfo.setBluetoothAddress(btDevice.getAddress());

                    if(!IsPOSSupported()) {
                        if(!connector.isConnected()) return false;
                        // KDC
                        String BT_VER = this.GetBluetoothFirmwareVersion();
                        this.kdcDeviceInfo.setBluetoothFirmware(BT_VER);
                    }
                    isUpdated= true;

                }
                if(!isUpdated){
                    this.kdcDeviceInfo.setBluetoothName("");
                    this.kdcDeviceInfo.setBluetoothAddress("");
                    if (!IsPOSSupported()) {
                        this.kdcDeviceInfo.setBluetoothFirmware("");
                    }
                }
            }
            // keep the kdcDeviceInfo cached in this.connection
            if(this.connection != null){
                // The cache lets the next configure on this connection skip every query;
                // connectSync and disconnect clear it.
                this.connection.setCachedKDCDeviceInfo(this.kdcDeviceInfo);
            }
            return true;
        }else{
            return false;
        }
    }

    /**
     * is connected to KDC
     * @return true if connected
     */
    public boolean IsConnected() {
        if(this.connection != null && this.connection.isConnected()){
            return true;
        }else{
            return false;
        }
    }

    public void Disconnect() {
        // The public call passes silently=false and isExternalCall=true, so it also interrupts the
        // USB thread and wakes a blocked connectSync.
        this.disconnect(false, true);

    }// end of disconnect()

    private void disconnect(boolean silently, boolean isExternalCall) {
        long sleep_time;

        synchronized (this) {
            // The flag is set even when nothing is connected, so any running connect loop stops
            // after its current wait.
            this.disconnectByUser= true;
            // Without a connection, or with an unconnected one when not silent, it only sleeps 750
            // ms; otherwise it stops the connection, drops the cache and sleeps 1500 ms.
            if (this.connection ==null || (!silently && !this.connection.isConnected())) {
                sleep_time = 750;
            }else {
                this.connection.stop(true);
                this.connection.setCachedKDCDeviceInfo(null);
                sleep_time = 1500;
            }
        }

        try {
            // The sleep runs outside the monitor, so other threads can use the reader meanwhile;
            // an interrupt cuts it short and the flag is restored.
            Thread.sleep(sleep_time);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }

        // Device info is cleared after the sleep on every path.
        this.kdcDeviceInfo = null;
        if (isExternalCall) {
            if (this.usbActionThread != null && this.usbActionThread.isAlive()) {
                this.usbActionThread.interrupt();
            }
            // Only external calls wake connectSync; the internal path from connect leaves waiters
            // blocked.
            sendSignal(this.connLock, this.connCond);
        }
    }

        /***
         * Returns the firmware version string of the currently connected KDC device.
         *
         */
        private String getFirmwareVersion() {
            // Unlike getSerialNumber, the command status is not checked; configureKDCReader turns
            // a null result into an empty string.
            return this.execCommand(new KDCCommand("V")).getResult();
        }
        /***
         * get serial number of KDC
         * @return  serial number
         */
        private String getSerialNumber() {
            // Returning null on failure makes the configure loop go on to its next attempt.
            KDCCommandResult result = this.execCommand(new KDCCommand("M"));
            if (result.getStatus()) {
                return result.getResult();
            } else {
                return null;
            }
        }

    /**
     * enable/disable button lock on KDCs
     *
     * @param buttonLock true to lock button, false to unlock
     */
    public boolean EnableButtonLock(boolean buttonLock) {
            // Only the command status is returned; false also covers the case where the reader was
            // not ready.
            KDCCommand command= new KDCCommand("GB", buttonLock);
            KDCCommandResult res= this.execCommand(command);
            return res.getStatus();
    }

    /**
     * enable/disable ScanButtonLock on KDCs
     *
     * @param scanLock true to lock scan button, false to unlock
     */
    public boolean EnableScanButtonLock(boolean scanLock) {
            // The flag is inverted before sending, so EnableScanButtonLock(true) sends false.
            KDCCommand command= new KDCCommand("GNS", !scanLock); // true: enable scan button, false: disabbled
            KDCCommandResult res= this.execCommand(command);
            return res.getStatus();

    }

    /*
     * Drives a scanner device through short text commands. Nearly every public method builds a
     * KDCCommand from a command string and an optional boolean, int, string, date or byte value, and
     * runs it through execCommand or its no-wait or no-terminator variant. The KDCCommandResult that
     * comes back becomes a status flag, a number, a date, a string or an enum constant, by way of
     * KDCConverter and the KDCConstants lookup methods. Some methods chain commands, so their order
     * matters: beep volume switches sound on or off before setting gain, and memory layout changes are
     * confirmed first. Barcode options depend on the model in kdcDeviceInfo, and stored data is
     * fetched on a separate thread that each request replaces.
     */

    public boolean LockButtons(KDCConstants.ButtonLockType lockType)
    {
        KDCCommandResult result = null;

        // A null lockType makes the enum switch throw NullPointerException, while a constant with
        // no case leaves result null, which the final check turns into false.
        switch (lockType)
        {
            case UP_DOWN_SCAN:
                result = execCommand(new KDCCommand("GB", true));
                break;
            case SCAN_BUTTON_ONLY:
                result = execCommand(new KDCCommand("GNS", 0));
                break;
            case ALL_BUTTONS:
                // The "GB" result is discarded here, so for ALL_BUTTONS the return value reflects
                // only the "GNS" step; a failed "GB" still yields true when "GNS" succeeds.
                execCommand(new KDCCommand("GB", true));
                result = execCommand(new KDCCommand("GNS", 0));
                break;
        }

        return (result != null && result.getStatus());
    }

    public boolean UnlockButtons(KDCConstants.ButtonLockType lockType)
    {
        KDCCommandResult result = null;

        // Mirrors LockButtons with the opposite values, "GB" false and "GNS" 1 instead of "GB"
        // true and "GNS" 0; the two methods must be changed together to stay inverse.
        switch (lockType)
        {
            case UP_DOWN_SCAN:
                result = execCommand(new KDCCommand("GB", false));
                break;
            case SCAN_BUTTON_ONLY:
                result = execCommand(new KDCCommand("GNS", 1));
                break;
            case ALL_BUTTONS:
                execCommand(new KDCCommand("GB", false));
                result = execCommand(new KDCCommand("GNS", 1));
                break;
        }

        return (result != null && result.getStatus());
    }

    public int GetBatteryLevel()
    {
        // The result status is not checked; ToInt32 converts whatever raw bytes the "B" command
        // returned.
        KDCCommandResult result = execCommand(new KDCCommand("B"));
        return KDCConverter.ToInt32(result.getRawResult());
    }

    public boolean SetTime(Date dateTime)
    {
        // The Date object is passed to KDCCommand unchanged, and KDCCommand turns it into the
        // command payload; GetTime reads it back with "c" and ToDateTime.
        KDCCommandResult result = execCommand(new KDCCommand("C", dateTime));
        return (result.getStatus());
    }

    public Date GetTime()
    {
        KDCCommandResult result = execCommand(new KDCCommand("c"));
        return KDCConverter.ToDateTime(result.getRawResult());
    }

    public boolean SyncSystemTime()
    {
        return SetTime(new Date(System.currentTimeMillis()));
    }

    public boolean ResetSystemTime()
    {
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, so these arguments mean 1 January 2000 at 00:00:00 in
        // the default time zone; set leaves the millisecond field at the value taken from
        // getInstance.
        calendar.set(2000, 0, 1, 0, 0, 0);
        return SetTime(calendar.getTime());
    }

    public void SoftwareTrigger()
    {
        bIsSoftwareTrigger = true;
        // execCommandNoWait returns nothing, so the caller gets no status for the trigger.
        execCommandNoWait(new KDCCommand("D"));
    }

    public void SoftwareTrigger(boolean wakeupNeeded)
    {
        // Sends the same "D" command with the wake-up flag applied, but unlike the no-argument
        // overload it leaves bIsSoftwareTrigger unchanged.
        execCommandNoWait(new KDCCommand("D").setWakeupNeeded(wakeupNeeded));
    }

    public boolean EraseMemory()
    {
        // Carries an explicit wait time of 30000; the other explicit wait times here are 60000 for
        // factory default and user confirmation, and 10000 for minimum length and barcode options.
        KDCCommandResult result = execCommand(new KDCCommand("E").setWaitTime(30000));

        return (result.getStatus());
    }

    public boolean EraseLastData()
    {
        KDCCommandResult result = execCommand(new KDCCommand("e"));

        return (result.getStatus());
    }

    public boolean SetFactoryDefault()
    {
        KDCCommandResult result = execCommand(new KDCCommand("F").setWaitTime(60000));

        return (result.getStatus());
    }

    public int GetMemoryLeft()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GnS1"));
        return KDCConverter.ToInt32(result.getRawResult());
    }

    public KDCConstants.SleepTimeout GetSleepTimeout()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GnTG"));
        // Getter and setter share the SleepTimeout value table: the setter sends GetValue, and
        // this getter maps the returned number back through GetSleepTimeout.
        int iValue = KDCConverter.ToInt32(result.getRawResult());

        return KDCConstants.SleepTimeout.GetSleepTimeout(iValue);
    }

    public boolean SetSleepTimeout(KDCConstants.SleepTimeout sleepTimeout)
    {
        // Setters that send a number end the command with "#", while boolean setters such as
        // EnableBeepSound leave the terminator to KDCCommand.
        KDCCommandResult result = execCommand(new KDCCommand("GnTS", sleepTimeout.GetValue()).setTerminator("#"));

        return (result.getStatus());
    }

    public KDCConstants.HIDAutoLockTime GetHIDAutoLockTime()
    {
        // The HID getters below all follow one pattern: read a number with a "G"-ending command,
        // then map it to an enum constant; each paired setter sends the enum value with an
        // "S"-ending command and "#".
        KDCCommand command = new KDCCommand("GHTG");
        KDCCommandResult result = execCommand(command);
        int iValue = KDCConverter.ToInt32(result.getRawResult());

        return KDCConstants.HIDAutoLockTime.GetHIDAutoLockTime(iValue);
    }

    public boolean SetHIDAutoLockTime(KDCConstants.HIDAutoLockTime hidAutoLockTime)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GHTS", hidAutoLockTime.GetValue()).setTerminator("#"));

        return (result.getStatus());
    }

    public KDCConstants.HIDKeyboard GetHIDKeyboard()
    {
        KDCCommand command = new KDCCommand("GHKG");
        KDCCommandResult result = execCommand(command);
        int iValue = KDCConverter.ToInt32(result.getRawResult());

        return KDCConstants.HIDKeyboard.GetHIDKeyboard(iValue);
    }

    public boolean SetHIDKeyboard(KDCConstants.HIDKeyboard hidKeyboard)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GHKS", hidKeyboard.GetValue()).setTerminator("#"));

        return (result.getStatus());
    }

    public KDCConstants.HIDInitialDelay GetHIDInitialDelay()
    {
        KDCCommand command = new KDCCommand("GndBG");
        KDCCommandResult result = execCommand(command);
        int iValue = KDCConverter.ToInt32(result.getRawResult());

        return KDCConstants.HIDInitialDelay.GetHIDInitialDelay(iValue);
    }

    public boolean SetHIDInitialDelay(KDCConstants.HIDInitialDelay hidInitialDelay)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GndBS", hidInitialDelay.GetValue()).setTerminator("#"));

        return (result.getStatus());
    }

    public KDCConstants.HIDInterDelay GetHIDInterDelay()
    {
        KDCCommand command = new KDCCommand("GndCG");
        KDCCommandResult result = execCommand(command);
        int iValue = KDCConverter.ToInt32(result.getRawResult());

        return KDCConstants.HIDInterDelay.GetHIDInterDelay(iValue);
    }

    public boolean SetHIDInterDelay(KDCConstants.HIDInterDelay hidInterDelay)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GndCS", hidInterDelay.GetValue()).setTerminator("#"));

        return (result.getStatus());
    }

    public KDCConstants.HIDControlCharacter GetHIDControlCharacter()
    {
        KDCCommand command = new KDCCommand("GnCG");
        KDCCommandResult result = execCommand(command);
        int iValue = KDCConverter.ToInt32(result.getRawResult());

        return KDCConstants.HIDControlCharacter.GetHIDControlCharacter(iValue);
    }

    public boolean SetHIDControlCharacter(KDCConstants.HIDControlCharacter hidControlCharacter)
    {
        // Sends ordinal() instead of GetValue, so the declaration order of HIDControlCharacter
        // constants is the value the device receives; reordering the constants changes what is
        // sent.
        KDCCommandResult result = execCommand(new KDCCommand("GnCS", hidControlCharacter.ordinal()).setTerminator("#"));

        return (result.getStatus());
    }

    public boolean EnableDisplayConnectionStatus(boolean enable)
    {
        // Sends "GC", the same command EnablePortConnectionStatusMessage sends, so the two calls
        // have the same effect.
        KDCCommandResult result = execCommand(new KDCCommand("GC", enable));
        return result.getStatus();
    }

    public boolean IsDisplayConnectionStatusEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GC2"));

        // Uses the ToBoolean overload that compares with the character '1', as IsScrollingEnabled
        // does for "GL2"; most other readers use the one-argument form.
        return KDCConverter.ToBoolean(result.getRawResult(), '1');
    }

    public boolean LockDateTimeSetting(boolean lock)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GD", lock));

        return (result.getStatus());
    }

    public KDCConstants.OperationMode GetKDCMode()
    {
        KDCCommand command = new KDCCommand("GKG");
        KDCCommandResult result = execCommand(command);
        int iValue = KDCConverter.ToInt32(result.getRawResult());

        return KDCConstants.OperationMode.GetOperationMode(iValue);
    }

    public boolean SetKDCMode(KDCConstants.OperationMode mode)
    {
        // Sends GetMode rather than GetValue; GetKDCMode maps the reply back through
        // GetOperationMode.
        KDCCommandResult result = execCommand(new KDCCommand("GKS", mode.GetMode()).setTerminator("#"));

        return (result.getStatus());
    }

    public boolean IsMenuBarcodeStateEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GnBG"));

        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableMenuBarcodeState(boolean enable)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GnBS", enable));

        return (result.getStatus());

    }

    public int GetCurrentDBMemorySize()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GFM"));
        return KDCConverter.ToInt32(result.getRawResult());
    }

    public boolean EnableEnterKeyFunction(boolean bEnable)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GESE", bEnable));

        return result.getStatus();
    }

    public boolean IsEnterKeyFunctionEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GEGE"));

        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableExtendKeypad(boolean bEnable)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GESX", bEnable));

        return result.getStatus();

    }

    public boolean IsExtendKeypadEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GEGX"));

        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableKeypad(boolean bEnable)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GkNS", bEnable));

        return result.getStatus();
    }

    public boolean IsKeypadEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GkNG"));

        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableMFiMode(boolean bEnable)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GfS", bEnable));

        return result.getStatus();
    }

    public boolean IsMFiEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GfG"));

        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean IsMFiAuthChipInstalled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("bTi"));

        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnablePortConnectionStatusMessage(boolean bEnable)
    {

        KDCCommandResult result = execCommand(new KDCCommand("GC", bEnable));

        return result.getStatus();
    }

    public KDCConstants.MemoryConfiguration GetMemoryConfiguration()
    {
        // Without flash support this returns MEMORY_0P5M_3P5M and never sends "GFCG".
        if (!IsFlashSupported())
            return KDCConstants.MemoryConfiguration.MEMORY_0P5M_3P5M;

        KDCCommand cmd = new KDCCommand("GFCG");

        KDCCommandResult result = execCommand(cmd);
        int iMemoryConfiguration = KDCConverter.ToInt32(result.getRawResult());


        return KDCConstants.MemoryConfiguration.GetMemoryConfiguration(iMemoryConfiguration);
    }

    public boolean SetMemoryConfiguration(KDCConstants.MemoryConfiguration config)
    {
        // Flash support and a non-null config are checked before any command is sent, so either
        // failure returns false with no I/O on the configuration commands.
        if (!IsFlashSupported())
            return false;

        if (config == null)
            return false;

        boolean bReturn = false;

        // "GFCC" must report success before "GFCS" is sent; if it fails, the method returns false
        // and the new layout is never sent.
        if (confirmMemoryConfigurationChange())
        {
            bReturn = execCommand(new KDCCommand("GFCS", config.GetValue()).setTerminator("#")).getStatus();
        }

        return bReturn;
    }

    private boolean confirmMemoryConfigurationChange()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GFCC"));
        return result.getStatus();
    }

    public boolean EnableDisplayScroll(boolean bEnableScroll)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GL", bEnableScroll));
        return result.getStatus();
    }

    public boolean IsScrollingEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GL2"));
        return KDCConverter.ToBoolean(result.getRawResult(), '1');
    }

    public boolean SetDisplayPosition(int x, int y)
    {
        // Both coordinates are sent as lower-case hexadecimal joined by ";", e.g. x 10 and y 20
        // give "a;14" followed by "#"; a negative int gives eight hex digits, e.g. -1 gives
        // "ffffffff".
        KDCCommandResult result = execCommand(new KDCCommand("GM", Integer.toHexString(x) + ";" + Integer.toHexString(y)).setTerminator("#"));

        return result.getStatus();
    }

    public boolean ClearDisplay()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GMC0"));
        return result.getStatus();
    }

    public boolean DisplayBitmap(int index)
    {
        // Differs from DisplayBitmapWithClearScreen only in the case of the command letter, "GMd"
        // here and "GMD" there.
        KDCCommandResult result = execCommand(new KDCCommand("GMd", index).setTerminator("#"));
        return result.getStatus();
    }

    public boolean DisplayBitmapWithClearScreen(int index)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GMD", index).setTerminator("#"));
        return result.getStatus();
    }

    public boolean SetDisplayMessageFontSize(KDCConstants.FontSize fontSize)
    {
        // Like SetHIDControlCharacter, sends ordinal(), so FontSize constant order is part of the
        // command.
        KDCCommandResult result = execCommand(new KDCCommand("GMf", fontSize.ordinal()).setTerminator("#"));
        return result.getStatus();
    }

    public boolean SetDisplayMessageDuration(int timeout)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GMS", timeout).setTerminator("#"));
        return result.getStatus();
    }

     public boolean SetMessageTextAttribute(KDCConstants.MessageTextAttribute messageTextAttribute)
    {
        // Only REVERSE_TEXT sends true; every other attribute sends false.
        KDCCommandResult result = execCommand(new KDCCommand("GMR", (messageTextAttribute == KDCConstants.MessageTextAttribute.REVERSE_TEXT)).setTerminator("#"));

        return result.getStatus();
    }

    public boolean SetDisplayMessage(String text)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GMT", text));
        return result.getStatus();
    }

    public boolean SetDisplayMessage(byte[] data)
    {
        byte[] header = "GMT".getBytes();
        // Null or empty data returns false before any command is built or sent.
        if (data == null || data.length == 0)
        {
            return false;
        }

        // The command is the "GMT" header followed by the data, e.g. 5 data bytes give an 8-byte
        // command with the header at indexes 0 to 2 and the data at 3 to 7.
        byte[] command = new byte[header.length + data.length];

        System.arraycopy(header, 0, command, 0, header.length);
        System.arraycopy(data, 0, command, header.length, data.length);

        // Uses the no-terminator variant, as both SetDisplayMessageAndGetUserConfirmation
        // overloads do, while the String overload above goes through execCommand.
        KDCCommandResult result = execCommandWoTerminator(new KDCCommand(command));
        return result.getStatus();
    }

    public String SetDisplayMessageAndGetUserConfirmation(String text)
    {
        // Returns the reply text instead of a status, with a wait time of 60000 attached to the
        // command.
        KDCCommandResult result = execCommandWoTerminator(new KDCCommand("GMQ", text).setWaitTime(60000));

        return result.getResult();
    }

    public String SetDisplayMessageAndGetUserConfirmation(byte[] data)
    {
        byte[] header = "GMQ".getBytes();
        // Returns null for null or empty input without sending anything; otherwise builds "GMQ"
        // plus data the same way as the byte-array SetDisplayMessage.
        if (data == null || data.length == 0)
        {
            return null;
        }

        byte[] command = new byte[header.length + data.length];

        System.arraycopy(header, 0, command, 0, header.length);
        System.arraycopy(data, 0, command, header.length, data.length);

        KDCCommandResult result = execCommandWoTerminator(new KDCCommand(command).setWaitTime(60000));

        return result.getResult();
    }

    public boolean EnablePartialDisplayMenuEntry(boolean enable)
    {
        KDCCommandResult result = execCommand(new KDCCommand("Gpm", enable));
        return result.getStatus();
    }

    public boolean SetPartialDataDisplayStartPosition(int startPosition)
    {
        KDCCommandResult result = execCommand(new KDCCommand("Gps", startPosition).setTerminator("#"));
        return result.getStatus();

    }

    public boolean SetPartialDataDisplayLength(int displayLength)
    {
        KDCCommandResult result = execCommand(new KDCCommand("Gpl", displayLength).setTerminator("#"));
        return result.getStatus();

    }

    public KDCConstants.Volume GetBeepVolume()
    {
        // Takes two round trips: "Gb2" first, and only when sound is on is the gain read; NONE
        // therefore means sound is off, not a gain level.
        if (IsBeepSoundEnabled())
        {
            return getBeeperVolume();
        }
        else
        {
            return KDCConstants.Volume.NONE;
        }
    }

    public void SetBeepVolume(KDCConstants.Volume level)
    {
        // NONE only turns sound off and leaves the gain alone; any other level turns sound on
        // first and then sets gain. Both statuses are discarded, so the caller cannot see a
        // failure.
        if (level == KDCConstants.Volume.NONE)
        {
            EnableBeepSound(false);
        }
        else
        {
            EnableBeepSound(true);
            setBeeperVolume(level);
        }
    }

    private KDCConstants.Volume getBeeperVolume()
    {
        KDCCommandResult result = execCommand(new KDCCommand("Gb3"));
        // For example a gain of 0 is looked up as GetVolume(1) and a gain of 1 as GetVolume(2).
        int iGain = KDCConverter.ToInt32(result.getRawResult());

        // conversion of gain to a volume scale starting at 1
        return KDCConstants.Volume.GetVolume(iGain + 1);
    }

    private boolean setBeeperVolume(KDCConstants.Volume level)
    {
        // Only HIGH sends true; every other level, including LOW and NONE, sends false, so this
        // command carries just two states.
        KDCCommandResult result = execCommand(new KDCCommand("GbV", (level == KDCConstants.Volume.HIGH)));
        return result.getStatus();
    }

    public boolean EnableHighBeepVolume(boolean enable)
    {
        // Goes straight to setBeeperVolume and never sends the "Gb" sound on/off command.
        return setBeeperVolume((enable) ? KDCConstants.Volume.HIGH : KDCConstants.Volume.LOW);
    }

    public boolean IsHighBeepVolumeEnabled()
    {
        // Compares the gain-derived volume with HIGH even when sound is off, unlike GetBeepVolume,
        // which reports NONE in that case.
        return getBeeperVolume() == KDCConstants.Volume.HIGH;
    }

    public boolean EnableBeepSound(boolean enable)
    {
        KDCCommandResult result = execCommand(new KDCCommand("Gb", enable));
        return result.getStatus();
    }

    public boolean IsBeepSoundEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("Gb2"));
        return (KDCConverter.ToBoolean(result.getRawResult()));

    }

    public boolean EnablePowerOnBeep(boolean enabled)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GbPS", enabled));
        return result.getStatus();
    }

    public boolean IsPowerOnBeepEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GbPG"));

        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableBeepOnScan(boolean enabled)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GbSS", enabled));
        return result.getStatus();
    }

    public boolean IsBeepOnScanEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GbSG"));

        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableBeepOnConnect(boolean enabled)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GbCS", enabled));
        return result.getStatus();
    }

    public boolean IsBeepOnConnectEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GbCG"));

        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableVibrator(boolean enabled)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GnVS", enabled));
        return result.getStatus();
    }

    public boolean IsVibratorEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GnVG"));

        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableBluetoothPower(boolean enabled)
    {
        // Each Bluetooth flag has its own write command ("bT1", "bT3", "bT4", "bT5", "bT6", "bT8",
        // "bTW", "bTHA"), but all of them are read back through the one "bT0" reply.
        KDCCommandResult result = execCommand(new KDCCommand("bT1", enabled));
        return result.getStatus();
    }

    public boolean IsBluetoothPowerEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        // The "bT0" readers each pass a different single-bit value to ToBoolean: toggle 0x01,
        // power 0x02, power-off message 0x04, auto connect 0x08, auto power on 0x10, auto power
        // off 0x20, beep warning 0x40, wake-up nulls 0x80. Each call sends its own "bT0" request.
        return KDCConverter.ToBoolean(result.getRawResult(), 0x02);
    }

    public boolean EnableBluetoothAutoConnect(boolean enabled)
    {
        KDCCommandResult result = execCommand(new KDCCommand("bT3", enabled));
        return result.getStatus();
    }

    public boolean IsAutoConnectEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(result.getRawResult(), 0x08);
    }

    public boolean EnableBluetoothAutoPowerOn(boolean enabled)
    {
        KDCCommandResult result = execCommand(new KDCCommand("bT4", enabled));
        return result.getStatus();
    }

    public boolean IsAutoPowerOnEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(result.getRawResult(), 0x10);
    }

    public boolean EnableBluetoothAutoPowerOff(boolean enabled)
    {
        KDCCommandResult result = execCommand(new KDCCommand("bT5", enabled));
        return result.getStatus();
    }

    public boolean IsBluetoothAutoPowerOffEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(result.getRawResult(), 0x20);
    }

    public boolean EnableBluetoothBeepWarning(boolean enable)
    {
        KDCCommandResult result = execCommand(new KDCCommand("bT6", enable));
        return result.getStatus();
    }

    public boolean IsBluetoothBeepWarningEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(result.getRawResult(), 0x40);
    }

    public boolean SetDeviceProfile(KDCConstants.DeviceProfile deviceProfile)
    {
        // Sends GetValue with "#", and GetDeviceProfile reads it back with "bTcG"; "bTc" here
        // differs from the read command only by the trailing "G".
        KDCCommandResult result = execCommand(new KDCCommand("bTc", deviceProfile.GetValue()).setTerminator("#"));
        return result.getStatus();
    }

    public KDCConstants.DeviceProfile GetDeviceProfile()
    {
        KDCCommand command = new KDCCommand("bTcG");
        KDCCommandResult result = execCommand(command);
        int iValue = KDCConverter.ToInt32(result.getRawResult());

        return KDCConstants.DeviceProfile.GetDeviceProfile(iValue);
    }

    public KDCConstants.BluetoothAutoPowerOffDelay GetBluetoothAutoPowerOffTimeout()
    {
        // "bT70" reads the delay and "bT71" in the setter writes it, both through the
        // BluetoothAutoPowerOffDelay value table.
        KDCCommand command = new KDCCommand("bT70");
        KDCCommandResult result = execCommand(command);
        int iValue = KDCConverter.ToInt32(result.getRawResult());

        return KDCConstants.BluetoothAutoPowerOffDelay.GetBluetoothAutoPowerOffDelay(iValue);
    }

    public boolean SetBluetoothAutoPowerOffTimeout(KDCConstants.BluetoothAutoPowerOffDelay bluetoothAutoPowerOffDelay)
    {
        KDCCommandResult result = execCommand(new KDCCommand("bT71", bluetoothAutoPowerOffDelay.GetValue()).setTerminator("#"));
        return result.getStatus();
    }

    public boolean EnableBluetoothPowerOffMessage(boolean enable)
    {
        KDCCommandResult result = execCommand(new KDCCommand("bT8", enable));
        return result.getStatus();
    }

    public boolean IsPowerOffMessageEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(result.getRawResult(), 0x04);
    }

    public String GetBluetoothMACAddress()
    {
        KDCCommandResult result = execCommand(new KDCCommand("bT9"));

        // Returns the reply text as given, with no parsing or format check.
        return result.getResult();
    }

    public KDCConstants.BluetoothAutoPowerOnDelay GetBluetoothAutoPowerOnDelay()
    {
        KDCCommand command = new KDCCommand("bTO0");
        KDCCommandResult result = execCommand(command);
        // Uses ToInt rather than ToInt32, and the setter sends ordinal(), so
        // BluetoothAutoPowerOnDelay constant order is the wire value in both directions.
        int iValue = KDCConverter.ToInt(result.getRawResult());

        return KDCConstants.BluetoothAutoPowerOnDelay.GetBluetoothAutoPowerOnDelay(iValue);
    }

    public boolean SetBluetoothAutoPowerOnDelay(KDCConstants.BluetoothAutoPowerOnDelay bluetoothAutoPowerOnDelay)
    {
        KDCCommandResult result = execCommand(new KDCCommand("bTO1", bluetoothAutoPowerOnDelay.ordinal()).setTerminator("#"));
        return result.getStatus();
    }

    public String GetBluetoothFirmwareVersion()
    {
        KDCCommandResult result = execCommand(new KDCCommand("bTV"));
        return result.getResult();

    }

    public boolean EnableBluetoothWakeupNull(boolean enable)
    {
        KDCCommandResult result = execCommand(new KDCCommand("bTW", enable));
        return result.getStatus();
    }

    public boolean IsWakeupNullsEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(result.getRawResult(), 0x80);
    }

    public boolean EnableBluetoothToggle(boolean enable)
    {
        KDCCommandResult result = execCommand(new KDCCommand("bTHA", enable));
        return result.getStatus();
    }

    public boolean IsBluetoothToggleEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(result.getRawResult(), 0x01);
    }

    public boolean EnableBluetoothDisconnectButton(boolean enabled)
    {
        KDCCommandResult result = execCommand(new KDCCommand("bTdS", enabled));
        return result.getStatus();
    }

    public boolean IsBluetoothDisconnectButtonEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("bTdG"));

        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public int GetMinimumBarcodeLength()
    {
        KDCCommandResult result = execCommand(new KDCCommand("l"));
        return KDCConverter.ToInt32(result.getRawResult());
    }

    public boolean SetMinimumBarcodeLength(int len)
    {
        // Read with lower-case "l" and written with upper-case "L", with "#" and a wait time of
        // 10000.
        KDCCommandResult result = execCommand(new KDCCommand("L", len).setTerminator("#").setWaitTime(10000));

        return result.getStatus();
    }
    public int GetNumberOfStoredBarcode()
    {
        KDCCommandResult result = execCommand(new KDCCommand("N"));
        return KDCConverter.ToInt32(result.getRawResult());
    }

    public void GetStoredDataSingle()
    {
        // Same as the listener overload with no progress listener.
        GetStoredDataSingle(null);
    }

    public void GetStoredDataSingle(KDCProgressListener progressListener)
    {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "GetStoredDataSingle");

        // Any earlier thread is interrupted if still alive and then cancelled in every case before
        // the field is overwritten; without this the old thread would lose its only reference here
        // while it may still be running.
        if (getStoredDataThread != null)
        {
            if (getStoredDataThread.isAlive())
            {
                getStoredDataThread.interrupt();
            }
            getStoredDataThread.cancel();
        }

        // start runs the thread beside the caller, so this method returns before any stored data
        // arrives; results go through the thread and the optional listener.
        getStoredDataThread = new GetStoredDataSingleThread(this, progressListener);
        getStoredDataThread.start();
    }

    public KDCBarcodeOption GetBarcodeOption()
    {
        if (kdcDeviceInfo == null) return null;

        // The expected reply length follows the model: 8 bytes for a 2D model, 4 otherwise.
        // EnableAllOptions builds its buffers with the same two sizes.
        KDCCommand command = new KDCCommand("o").setResponseLength(kdcDeviceInfo.IsModel2D()?8:4);
        KDCCommandResult result = execCommand(command);
        // A failed status returns null instead of building an option object from incomplete bytes.
        if (result.getStatus())
        {
            return new KDCBarcodeOption(result.getRawResult());
        }
        return null;
    }

    public boolean SetBarcodeOption(KDCBarcodeOption barcodeOption, KDCDeviceInfo kdcDeviceInfo)
    {
        // The parameter hides the field, so GetCommand uses the caller's device info; a null
        // argument returns false before any command, and a null barcodeOption throws
        // NullPointerException at GetCommand.
        if (kdcDeviceInfo == null) return false;

        KDCCommandResult result = execCommand(new KDCCommand("O", barcodeOption.GetCommand(kdcDeviceInfo)).setTerminator("#").setWaitTime(10000));
        return (result.getStatus());
    }

    public boolean DisableAllOptions()
    {
        // Eight zero bytes are used for every model; the field is passed on, so a null field makes
        // this return false.
        byte[] options = new byte[8];
        Arrays.fill( options, (byte) 0 );

        KDCBarcodeOption barcodeOption = new KDCBarcodeOption(options);

        return SetBarcodeOption(barcodeOption, kdcDeviceInfo);

    }

    public boolean EnableAllOptions()
    {
        byte[] options;

        // The buffer size follows the model: 4 bytes for non-2D and 8 for 2D, matching the reply
        // lengths in GetBarcodeOption.
        if (!IsModel2D())
        {
            ByteBuffer b = ByteBuffer.allocate(4);
            // ByteBuffer writes big-endian by default, so the most significant byte of the int
            // lands at index 0.
            b.putInt(LASER_OPTION_ALL);

            options = b.array();
        }
        else
        {
            ByteBuffer b = ByteBuffer.allocate(8);
            b.putInt(IMAGER_FIRST_OPTION_ALL);
            // The indexed putInt is absolute and writes bytes 4 to 7, after the relative putInt
            // above filled bytes 0 to 3.
            b.putInt(4, IMAGER_SECOND_OPTION_ALL);

            // array returns the buffer's backing array, so the option object gets exactly the
            // bytes written above.
            options = b.array();
        }

        KDCBarcodeOption barcodeOption = new KDCBarcodeOption(options);
        return SetBarcodeOption(barcodeOption, kdcDeviceInfo);

    }

    /*
     * Exposes the reader's device settings as getter and setter pairs, each of which builds a
     * KDCCommand from a short command string plus an optional argument, runs it through execCommand
     * (or execCommandWoTerminator for the prefix and suffix), and turns the returned KDCCommandResult
     * into a value. Setters mostly return result.getStatus(). Getters decode the raw response bytes
     * through KDCConverter and an enum lookup, or take the text result as it is. Model-dependent
     * behaviour rests on the kdcDeviceInfo field and on capability checks such as IsModel2D,
     * IsMSRSupported, isMSRICAttached and IsNFCSupported, which let many MSR and NFC calls return
     * early without sending anything. MSR decryption settings are kept in the isDecryptEnabled and
     * aesKey fields.
     */

    /**
     * This gets the symbologies setting in the current KDC.
     *
     * @return The encapsulated symbology
     */
    public KDCSymbology GetSymbology() {
        // Stays null unless a device is known and the symbology read succeeds.
        KDCSymbology symbology = null;
        KDCConstants.MRZMode mrzMode = KDCConstants.MRZMode.MRZ_MODE_NONE;

        if (kdcDeviceInfo != null) {
            int respLen = 4; // 4 bytes for 1D barcodes, 8 bytes for 2D barcodes

            // A 2D model answers with 8 bytes instead of 4, so the expected length must match the
            // model or the response is read at the wrong size.
            if (kdcDeviceInfo.IsModel2D()) {
                respLen = 8;
            }

            // The response length chosen above, 4 or 8, is attached to the "s" request.
            KDCCommand command = new KDCCommand("s").setResponseLength(respLen);

            KDCCommandResult result = execCommand(command);

            // The MRZ mode is looked up after the "s" command and whatever its status. For models
            // outside GetMRZMode's fixed lists this sends a second command, "IDV", so one call can
            // cause two exchanges with the device.
            mrzMode = GetMRZMode(kdcDeviceInfo);

            // On failure the method returns null, the same value it returns when no device is
            // known.
            if (result.getStatus() == true) {
                symbology = new KDCSymbology(result.getRawResult(), kdcDeviceInfo, mrzMode);
            }
        }

        return symbology;
    }

    /**
     * This sets the symbologies setting to the current KDC.
     *
     * @param symbology  The symbology to set
     * @param deviceInfo KDCDeviceInfo object of current KDC model
     * @return <b>true</b> if setting symbology is successful. <b>false</b> otherwise.
     */
    public boolean SetSymbology(KDCSymbology symbology, KDCDeviceInfo deviceInfo) {
        // The null check comes before symbology is used. With a known device, a null symbology
        // throws when GetCommand is called.
        if (deviceInfo == null)
            return false;

        // This is double the 5000 ms wait used for the scan timeout; the device may take longer to
        // answer a symbology write.
        int waitTime = 10000; // 10 sec

        // The payload is whatever symbology.GetCommand builds for the given model, and "#" closes
        // the command.
        KDCCommand command = new KDCCommand("S", symbology.GetCommand(deviceInfo)).setTerminator("#").setWaitTime(waitTime);

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This disable all symbologies of a KDC.
     *
     * @return <b>true</b> if setting symbology is successful. <b>false</b> otherwise.
     */
    public boolean DisableAllSymbologies() {
        /*
         * Disables all symbologies. Many models have 4 bytes of symbology data,
         * but some 2D models have 8 bytes of symbology data
         */
        byte[] symbologyData = new byte[8];
        // Java already zero-fills a new array; the fill only states that every symbology bit is
        // off.
        Arrays.fill(symbologyData, (byte) 0);

        // The same 8-byte buffer is used for every model, and kdcDeviceInfo is passed on to
        // GetCommand through SetSymbology.
        KDCSymbology symbology = new KDCSymbology(symbologyData);

        return SetSymbology(symbology, kdcDeviceInfo);
    }

    /**
     * This enable all symbologies of a KDC.
     *
     * @return <b>true</b> if setting symbology is successful. <b>false</b> otherwise.
     */
    public boolean EnableAllSymbologies() {
        ByteBuffer data;

        // This checks the reader's own IsModel2D, not kdcDeviceInfo directly, to pick an 8-byte or
        // a 4-byte buffer.
        if (IsModel2D()) {
            /*
             * Many models have 4 bytes of symbology data,
             * but some 2D models have 8 bytes of symbology data
             */
            data = ByteBuffer.allocate(8);
        } else {
            data = ByteBuffer.allocate(4);
        }

        // The same test is repeated, so the bit pattern written always matches the buffer size
        // chosen above.
        if (IsModel2D()) {
            // ByteBuffer is big-endian by default, so this relative put writes 01 FF FF FF into
            // bytes 0 to 3 and advances the position to 4.
            data.putInt(IMAGER_FIRST_SYMBOL_ALL);
            // This absolute put writes 00 00 07 FF into bytes 4 to 7 without moving the position,
            // filling the second half of the 8-byte buffer.
            data.putInt(4, IMAGER_SECOND_SYMBOL_EXCEPT_POSTAL);
        } else {
            // The 4-byte buffer receives 00 0F FF FF, most significant byte first.
            data.putInt(LASER_SYMBOL_ALL);
        }

        // A buffer made by allocate is backed by an array, so array() hands over exactly the bytes
        // written above.
        KDCSymbology symbology = new KDCSymbology(data.array());

        return SetSymbology(symbology, kdcDeviceInfo);
    }

    /**
     * Decides which MRZ mode applies to a device. A null device, a non-barcode device or a non-2D
     * device gives MRZ_MODE_NONE without any command. Known model configs map to a fixed mode.
     * KDCEX decides from its own OCR and MRZ flags, and any other model is asked with an "IDV"
     * command.
     */
    public KDCConstants.MRZMode GetMRZMode(KDCDeviceInfo deviceInfo) {
        KDCConstants.MRZMode mode = KDCConstants.MRZMode.MRZ_MODE_NONE;

        if (deviceInfo == null)
            return mode;

        // Both conditions must hold to go on. A 1D barcode model or a non-barcode device stops
        // here with MRZ_MODE_NONE.
        if (deviceInfo.IsBarcode() != true || deviceInfo.IsModel2D() != true)
            return mode;

        KDCConstantsPrivate.KDC.ModelConfig modelCfg = deviceInfo.getModelConfig();

        switch (modelCfg) {
            // These 2D barcode models are listed on purpose so that they skip the "IDV" query in
            // the default branch and keep MRZ_MODE_NONE.
            case KDC30:
            case KDC30i:
                mode = KDCConstants.MRZMode.MRZ_MODE_NONE;
                break;

            case KDC300:
            case KDC420:
            case KDC425:
            case KDC350C:
            case KDC350C2:
            case KDC350C2KT:
            case KDC350C2CDMA:
            case KDC350C2WiFi:
            case KDC450:
            case KDC425R2:
            case KDC421:
            case KDC450UHF:
                mode = KDCConstants.MRZMode.MRZ_MODE_OCR; // OCR only
                break;

            // The flags are tested in order: both set gives OCR_MRZ, then OCR alone, then MRZ
            // alone. With neither flag set the mode stays NONE.
            case KDCEX:
                if (deviceInfo.IsOCR() == true && deviceInfo.IsMRZ() == true)
                    mode = KDCConstants.MRZMode.MRZ_MODE_OCR_MRZ;
                else if (deviceInfo.IsOCR() == true)
                    mode = KDCConstants.MRZMode.MRZ_MODE_OCR;
                else if (deviceInfo.IsMRZ() == true)
                    mode = KDCConstants.MRZMode.MRZ_MODE_MRZ;
                break;

            // Any model not listed is asked directly. Only a successful text answer that starts
            // with "BD" gives MRZ_MODE_MRZ. A failure, a null result or any other text leaves
            // MRZ_MODE_NONE.
            default:
                KDCCommand command = new KDCCommand("IDV");
                KDCCommandResult result = execCommand(command);

                if (result.getStatus() == true && result.getResult() != null) {
                    if (result.getResult().startsWith(OPTICON_SCAN_ENGINE_INFO_PREFIX))
                        mode = KDCConstants.MRZMode.MRZ_MODE_MRZ;
                }
                break;
        }

        return mode;
    }

    /**
     * This gets the scan timeout or scanning timer time of the KDC in milliseconds.
     * If no data is received within the scan timeout period, the KDC will stop scanning or reading.
     *
     * @return The scan timeout in millisecond.
     */
    public int GetScanTimeout() {
        // The status is not consulted. The returned value is whatever KDCConverter.ToInt32 makes
        // of the raw response, so this -1 is always replaced.
        int timeout = -1;

        KDCCommand command = new KDCCommand("t");

        KDCCommandResult result = execCommand(command);
        timeout = KDCConverter.ToInt32(result.getRawResult());

        return timeout;
    }

    /**
     * This sets the scan timeout or scanning timer time of the KDC in milliseconds.
     * If no data is received within the scan timeout period, the KDC will stop scanning or reading.
     *
     * @param timeoutms The timeout in millisecond to set, clamped to 100..10000.
     * @return <b>true</b> if setting scan timeout is successful. <b>false</b> otherwise.
     */
    public boolean SetScanTimeout(int timeoutms) {
        // Out-of-range values are clamped rather than rejected. For example, 50 is sent as 100,
        // 20000 as 10000, and 3000 unchanged.
        if (timeoutms < 100)
            timeoutms = 100;
        else if (timeoutms > 10000)
            timeoutms = 10000;

        // The clamped value goes as the integer argument of "T", with a 5-second wait and a "#"
        // terminator.
        KDCCommand command = new KDCCommand("T", timeoutms).setWaitTime(5000).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This sets the way that incoming scan data is processed.
     *
     * @param dataProcess enum DataProcess
     * @return <b>true</b> if setting data process mode is successful. <b>false</b> otherwise.
     */
    public boolean SetDataProcessMode(KDCConstants.DataProcess dataProcess) {
        // The enum's ordinal is sent as a decimal string, so the value the device receives depends
        // on the declaration order of DataProcess. Reordering that enum changes what is sent.
        KDCCommand command = new KDCCommand("U", Integer.toString(dataProcess
                .ordinal())).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This returns the way that incoming scan data is processed.
     *
     * @return enum DataProcess
     */
    public KDCConstants.DataProcess GetDataProcessMode() {
        KDCConstants.DataProcess dataProcess = null;
        KDCCommand command = new KDCCommand("u");

        KDCCommandResult result = execCommand(command);

        // The raw response is decoded to an integer and mapped back through GetDataProcess, the
        // inverse of the ordinal sent by SetDataProcessMode.
        dataProcess = KDCConstants.DataProcess.GetDataProcess(KDCConverter.ToInt32(result.getRawResult()));

        return dataProcess;
    }

    /**
     * This sets the type of HEX data to send to the application.
     *
     * @param dataFormat enum KDCConstants.DataFormat
     * @return <b>true</b> if setting data format is successful. <b>false</b> otherwise.
     */
    public boolean SetDataFormat(KDCConstants.DataFormat dataFormat) {

        // The ordinal of DataFormat is the wire value, so its declaration order matters here too.
        KDCCommand command = new KDCCommand("w", dataFormat.ordinal()).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        // The cached format is updated before the status is checked, so kdcDeviceInfo holds the
        // requested format even if the device rejected it.
        if (kdcDeviceInfo != null)
            kdcDeviceInfo.setDataFormat(dataFormat);

        return result.getStatus();
    }

    /**
     * This gets the current HEX data format of KDC.
     *
     * @return The KDC's data format.
     */
    public KDCConstants.DataFormat GetDataFormat() {
        KDCConstants.DataFormat dataFormat = null;
        KDCCommand command = new KDCCommand("GnF");

        KDCCommandResult result = execCommand(command);

        // Unlike most getters here, the value is decoded only on success; otherwise null is
        // returned.
        if (result.getStatus() == true) {
            dataFormat = KDCConstants.DataFormat.GetDataFormat(KDCConverter.ToInt32(result.getRawResult()));
        }

        return dataFormat;
    }

    /**
     * This sets the transmission data security level.
     *
     * @param securityLevel The security level to set.
     * @return <b>true</b> if setting security level is successful. <b>false</b> otherwise.
     */
    public boolean SetSecurityLevel(int securityLevel) {
        // The level is passed through without a range check, so the device alone decides whether
        // it is valid.
        KDCCommand command = new KDCCommand("Z", securityLevel).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets the transmission data security level.
     *
     * @return The security level.
     */
    public int GetSecurityLevel() {
        int level = 0;

        KDCCommand command = new KDCCommand("z");

        KDCCommandResult result = execCommand(command);
        // The raw response is converted whatever the command status.
        level = KDCConverter.ToInt32(result.getRawResult());

        return level;
    }

    /**
     * This gets the barcode data prefix set in KDC.
     *
     * @return The barcode data prefix.
     */
    public String GetDataPrefix() {
        String prefix = null;
        KDCCommand command = new KDCCommand("GEGP");

        KDCCommandResult result = execCommand(command);
        prefix = result.getResult();

        // A successful read with no text becomes "", so callers can tell an empty prefix from a
        // failed read. On failure the value stays as getResult returned it.
        if (result.getStatus() == true && prefix == null) {
            prefix = "";
        }

        return prefix;
    }

    /**
     * This sets the barcode data prefix.
     *
     * @param prefix The barcode data prefix to set.
     * @return <b>true</b> if setting prefix is successful. <b>false</b> otherwise.
     */
    public boolean SetDataPrefix(String prefix) {
        // The command carries the prefix length followed by the text, for example 2 and "AB". A
        // null prefix throws here, so callers must pass at least "".
        KDCCommand command = new KDCCommand("GESP", prefix.length(), prefix);

        // Prefix and suffix are the only settings sent without a terminator.
        KDCCommandResult result = execCommandWoTerminator(command);

        return result.getStatus();
    }

    /**
     * This gets the current barcode data suffix set in KDC.
     *
     * @return The barcode data suffix.
     */
    public String GetDataSuffix() {
        String suffix = null;
        KDCCommand command = new KDCCommand("GEGS");

        KDCCommandResult result = execCommand(command);
        suffix = result.getResult();

        // As with the prefix, success with no text gives "" and failure keeps getResult's value.
        if (result.getStatus() == true && suffix == null) {
            suffix = "";
        }

        return suffix;
    }

    /**
     * This sets the barcode suffix.
     *
     * @param suffix The suffix to set.
     * @return <b>true</b> if setting suffix is successful. <b>false</b> otherwise.
     */
    public boolean SetDataSuffix(String suffix) {
        // Length and text are sent as with the prefix, also without a terminator, and a null
        // suffix throws here.
        KDCCommand command = new KDCCommand("GESS", suffix.length(), suffix);

        KDCCommandResult result = execCommandWoTerminator(command);

        return result.getStatus();
    }

    /**
     * This enable/disable AgeVerify data format.
     *
     * @param enable Enable/disable AgeVerify.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean EnableAgeVerify(boolean enable) {
        // The boolean goes straight into the command, with no "#" terminator.
        KDCCommand command = new KDCCommand("GVAS", enable);

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets the AgeVerify data format setting is enabled or disabled.
     *
     * @return <b>true</b> if AgeVerify is enabled. <b>false</b> otherwise.
     */
    public boolean IsAgeVerifyEnabled() {
        boolean enabled = false;
        KDCCommand command = new KDCCommand("GVAG");

        KDCCommandResult result = execCommand(command);
        // The raw response is turned into a boolean by KDCConverter.ToBoolean without looking at
        // the status.
        enabled = KDCConverter.ToBoolean(result.getRawResult());

        return enabled;
    }

     /**
     * This sets the AIMID setting.
     *
     * @param aimidStatus enum AIMStatus
     * @return <b>true</b> if setting AIMID is successful. <b>false</b> otherwise.
     */
    public boolean SetAIMIDSetting(KDCConstants.AIMIDStatus aimidStatus) {
        // Unlike most setters, this sends the enum's GetValue() rather than its ordinal, so the
        // wire value does not depend on declaration order.
        KDCCommand command = new KDCCommand("GESA", aimidStatus.GetValue()).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets the AIMID setting.
     *
     * @return enum AIMIDStatus
     */
    public KDCConstants.AIMIDStatus GetAIMIDSetting() {
        KDCConstants.AIMIDStatus state = null;

        KDCCommand command = new KDCCommand("GEGA");

        KDCCommandResult result = execCommand(command);

        // The integer from the raw response is mapped back through GetAIMIDStatus.
        state = KDCConstants.AIMIDStatus.GetAIMIDStatus(KDCConverter.ToInt32(result.getRawResult()));

        return state;
    }

    /**
     * This gets the barcode partial data options.
     *
     * @return Barcode partial data options.
     */
    public KDCPartialDataOptions GetBarcodePartialDataOption() {
        KDCPartialDataOptions options;

        // Three separate requests are made in this order: start position, length, then action.
        // None of their statuses is checked before the options object is built.
        int startPosition = GetPartialDataStartPosition();
        int length = GetPartialDataLength();
        KDCConstants.PartialDataAction action = GetPartialDataAction();

        options = new KDCPartialDataOptions(startPosition, length, action);

        return options;
    }

    /**
     * This sets the barcode partial data options.
     *
     * @param options The partial data options to set.
     */
    public void SetBarcodePartialDataOption(KDCPartialDataOptions options) {
        // The three setters run in sequence and their results are discarded, so a failure in one
        // neither stops the others nor reaches the caller.
        SetPartialDataStartPosition(options.GetStartingPosition());
        SetPartialDataLength(options.GetLength());
        SetPartialDataAction(options.GetDataAction());
    }

    /**
     * This set option for barcode partial data start position.
     *
     * @param position The partial data start position to set.
     * @return <b>true</b> if setting start position is successful. <b>false</b> otherwise.
     */
    public boolean SetPartialDataStartPosition(int position) {
        KDCCommand command = new KDCCommand("GESO", position).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets option for barcode partial data start position.
     *
     * @return partial data position.
     */
    public int GetPartialDataStartPosition() {
        // This default is overwritten by the converted response below.
        int position = 1;
        KDCCommand command = new KDCCommand("GEGO");

        KDCCommandResult result = execCommand(command);

        // The start position comes from the raw response whatever the status.
        position = KDCConverter.ToInt32(result.getRawResult());

        return position;
    }

    /**
     * This set option for barcode partial data length.
     *
     * @param length The partial data length to set.
     * @return <b>true</b> if setting length is successful. <b>false</b> otherwise.
     */
    public boolean SetPartialDataLength(int length) {
        // The length goes as a plain integer argument, unlike the MSR variant, which sends a hex
        // string.
        KDCCommand command = new KDCCommand("GESL", length).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets option for barcode partial data length.
     *
     * @return partial data length.
     */
    public int GetPartialDataLength() {
        KDCCommand command = new KDCCommand("GEGL");

        KDCCommandResult result = execCommand(command);

        return KDCConverter.ToInt32(result.getRawResult());
    }

    /**
     * This set option for barcode partial data action.
     *
     * @param mode enum PartialDataAction
     * @return <b>true</b> if setting partial data action is successful. <b>false</b> otherwise.
     */
    public boolean SetPartialDataAction(KDCConstants.PartialDataAction mode) {
        // The PartialDataAction ordinal is the wire value.
        KDCCommand command = new KDCCommand("GEST", mode.ordinal()).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets option for barcode partial data action.
     *
     * @return enum PartialDataAction
     */
    public KDCConstants.PartialDataAction GetPartialDataAction() {
        KDCCommand command = new KDCCommand("GEGT");

        KDCCommandResult result = execCommand(command);

        // GetActionFlag maps the decoded integer back to a PartialDataAction.
        return KDCConstants.PartialDataAction.GetActionFlag(
                KDCConverter.ToInt32(result.getRawResult()));
    }

    /**
     * This gets the status of duplicate check.
     *
     * @return <b>true</b> if duplicate check is enabled. <b>false</b> otherwise.
     */
    public boolean IsDuplicateCheckEnabled() {
        boolean enabled = false;

        KDCCommand command = new KDCCommand("GnDG");

        KDCCommandResult result = execCommand(command);
        // "GnDG" reads the flag that "GnDS" writes in EnableDuplicateCheck.
        enabled = KDCConverter.ToBoolean(result.getRawResult());

        return enabled;
    }

    /**
     * This enable/disable duplicate checking.
     *
     * @param enable Enable/disable duplicate check.
     * @return <b>true</b> if duplicate check is set. <b>false</b> otherwise.
     */
    public boolean EnableDuplicateCheck(boolean enable) {
        // The boolean is embedded in the command, which has no terminator.
        KDCCommand command = new KDCCommand("GnDS", enable);

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets the status of auto erase.
     *
     * @return <b>true</b> if auto erase is enabled. <b>false</b> otherwise.
     */
    public boolean IsAutoEraseEnabled() {
        boolean enabled = false;

        KDCCommand command = new KDCCommand("GnEG");

        KDCCommandResult result = execCommand(command);
        // "GnEG" reads the flag that "GnES" writes in EnableAutoErase.
        enabled = KDCConverter.ToBoolean(result.getRawResult());

        return enabled;
    }

    /**
     * This enable/disable auto erase of scanned data.
     *
     * @param enable Enable/disable auto erase.
     * @return <b>true</b> if auto erase is set. <b>false</b> otherwise.
     */
    public boolean EnableAutoErase(boolean enable) {
        // The boolean is embedded in the command, which has no terminator.
        KDCCommand command = new KDCCommand("GnES", enable);

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets the status of (Scan if already connected mode).
     *
     * @return <b>true</b> if Scan if already connected mode is enabled. <b>false</b> otherwise.
     */
    public boolean IsScanIfConnectedEnabled() {
        boolean enabled = false;

        KDCCommand command = new KDCCommand("GnsG");

        KDCCommandResult result = execCommand(command);
        // "GnsG" reads the flag that "GnsS" writes in EnableScanIfConnected.
        enabled = KDCConverter.ToBoolean(result.getRawResult());

        return enabled;
    }

    /**
     * This enable/disable scan if already connected mode.
     *
     * @param enable Enable/disable Scan if already connected mode.
     * @return <b>true</b> if Scan if already connected mode is set. <b>false</b> otherwise.
     */
    public boolean EnableScanIfConnected(boolean enable) {
        // The boolean is embedded in the command, which has no terminator.
        KDCCommand command = new KDCCommand("GnsS", enable);

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets the status of MSR error beep setting.
     *
     * @return <b>true</b> if MSR error beep is enabled. <b>false</b> otherwise.
     */
    public boolean IsMSRErrorBeepEnabled() {
        boolean enabled = false;

        // No command is sent only when the reader neither supports MSR nor has an MSR IC attached;
        // either one is enough to continue. A false result can therefore mean either no MSR
        // hardware or the beep being off.
        if (IsMSRSupported() != true && isMSRICAttached() != true)
            return enabled;

        KDCCommand command = new KDCCommand("GnMBG");

        KDCCommandResult result = execCommand(command);
        enabled = KDCConverter.ToBoolean(result.getRawResult());

        return enabled;
    }

    /**
     * This enable/disable the MSR error beep.
     *
     * @param enable Enable/disable MSR error beep.
     * @return <b>true</b> if this MSR error beep setting is implemented. <b>false</b> otherwise.
     */
    public boolean EnableMSRErrorBeep(boolean enable) {
        // This uses the same capability guard as the getter. Unlike the other boolean setters,
        // this one adds a "#" terminator.
        if (IsMSRSupported() != true && isMSRICAttached() != true)
            return false;

        KDCCommand command = new KDCCommand("GnMBS", enable).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets the type of data the MSR reader should extract.
     *
     * @return enum KDC_MSRDataType
     */
    public KDCConstants.MSRDataType GetMSRDataType() {
        KDCConstants.MSRDataType type = null;

        KDCCommand command = new KDCCommand("GnMDG");

        KDCCommandResult result = execCommand(command);

        // The raw response is decoded and mapped through GetMSRDataType with no capability check.
        type = KDCConstants.MSRDataType.GetMSRDataType(KDCConverter.ToInt32(result.getRawResult()));

        return type;
    }

    /**
     * This sets the type of data the MSR reader should extract.
     *
     * @param type The MSR type of data.
     * @return <b>true</b> if MSR data type is set. <b>false</b> otherwise.
     */
    public boolean SetMSRDataType(KDCConstants.MSRDataType type) {
        // The MSRDataType ordinal is the wire value.
        KDCCommand command = new KDCCommand("GnMDS", type.ordinal()).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets the MSR encryption type used.
     *
     * @return enum MSRDataEncryption
     */
    public KDCConstants.MSRDataEncryption GetMSRDataEncryption() {
        KDCConstants.MSRDataEncryption type = null;

        KDCCommand command = new KDCCommand("GnMEG");

        KDCCommandResult result = execCommand(command);

        // The integer from the raw response is mapped through GetMSRDataEncryption.
        type = KDCConstants.MSRDataEncryption.GetMSRDataEncryption(KDCConverter.ToInt32(result.getRawResult()));

        return type;
    }

    /**
     * This sets the type of encryption data when using MSR.
     *
     * @param encryptionType The encryption type to set.
     * @return <b>true</b> if encryption is set. <b>false</b> otherwise.
     */
    public boolean SetMSRDataEncryption(KDCConstants.MSRDataEncryption encryptionType) {
        // The MSRDataEncryption ordinal is the wire value.
        KDCCommand command = new KDCCommand("GnMES", encryptionType.ordinal()).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets the MSR reader track separator.
     *
     * @return KDC_MSRTrackSeparator enum
     */
    public KDCConstants.MSRTrackSeparator GetMSRTrackSeparator() {
        KDCConstants.MSRTrackSeparator separator = null;

        KDCCommand command = new KDCCommand("GnMSG");

        KDCCommandResult result = execCommand(command);

        // The integer from the raw response is mapped through GetMSRTrackSeparator.
        separator = KDCConstants.MSRTrackSeparator.GetMSRTrackSeparator(KDCConverter.ToInt32(result.getRawResult()));

        return separator;
    }

    /**
     * This sets the MSR reader track separator.
     *
     * @param separator The track separator to set.
     * @return <b>true</b> if track separator is set. <b>false</b> otherwise.
     */
    public boolean SetMSRTrackSeparator(KDCConstants.MSRTrackSeparator separator) {
        // The MSRTrackSeparator ordinal is the wire value.
        KDCCommand command = new KDCCommand("GnMSS", separator.ordinal()).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets which tracks to decode from a MSR card.
     *
     * @return KDCMSRTrack class
     */
    public KDCMSRTrack GetMSRTrackSelection() {
        KDCMSRTrack tracks = null;
        KDCCommand command = new KDCCommand("GnMTG");

        KDCCommandResult result = execCommand(command);
        // The raw response bytes are wrapped directly into a KDCMSRTrack with no status check.
        tracks = new KDCMSRTrack(result.getRawResult());

        return tracks;
    }

    /**
     * This sets the tracks to decode from a MSR card.
     *
     * @param tracks The KDCMSRTrack tracks to set.
     * @return <b>true</b> if track is set. <b>false</b> otherwise.
     */
    public boolean SetMSRTrackSelection(KDCMSRTrack tracks) {
        // The track selection from GetTracks is sent as a hex string.
        KDCCommand command = new KDCCommand("GnMTS",
                KDCConverter.ToHexString(tracks.GetTracks())).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * Lets the KDC exit synchronous communication.
     *
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean FinishSynchronization() {
        // "GS0" and "GS1" differ only in the last character, which selects leaving or entering
        // synchronous mode.
        KDCCommand command = new KDCCommand("GS0");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * Lets the KDC receive commands in synchronous manner.
     *
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean StartSynchronization() {
        // Pairs with FinishSynchronization, which sends "GS0".
        KDCCommand command = new KDCCommand("GS1");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This sets the terminator string.
     *
     * @param dataTerminator The data terminated by the selected terminator on KDC.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean SetDataTerminator(KDCConstants.DataTerminator dataTerminator) {
        // The DataTerminator ordinal is the wire value.
        KDCCommand command = new KDCCommand("GTS", dataTerminator.ordinal()).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets the terminator string.
     *
     * @return enum DataTerminator
     */
    public KDCConstants.DataTerminator GetDataTerminator() {
        KDCConstants.DataTerminator dataTerminator = null;

        KDCCommand command = new KDCCommand("GTG");

        KDCCommandResult result = execCommand(command);
        // Unlike most getters, the terminator is looked up from the text result rather than from
        // the raw bytes.
        dataTerminator = KDCConstants.DataTerminator.GetDataTerminator(result.getResult());

        return dataTerminator;
    }

    /**
     * This gets KDC auto trigger delay between auto reads.
     *
     * @return KDC Reread delay.
     */
    public KDCConstants.RereadDelay GetAutoTriggerRereadDelay() {
        KDCConstants.RereadDelay delay = null;

        KDCCommand command = new KDCCommand("GtGD");

        KDCCommandResult result = execCommand(command);

        // The integer from the raw response is mapped through GetRereadDelay.
        delay = KDCConstants.RereadDelay.GetRereadDelay(KDCConverter.ToInt32(result.getRawResult()));

        return delay;
    }

    /**
     * This sets KDC auto trigger delay between auto reads.
     *
     * @param delay KDC Reread delay.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean SetAutoTriggerRereadDelay(KDCConstants.RereadDelay delay) {
        // The RereadDelay ordinal is the wire value.
        KDCCommand command = new KDCCommand("GtSD", delay.ordinal()).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets KDC auto trigger scan state.
     *
     * @return The auto trigger state read from the KDC.
     * Return <b>-1</b> if the response is not 4 bytes long.
     */
    public int IsAutoTriggerEnabled() {
        // The method returns an int rather than a boolean, so -1 can signal a response that cannot
        // be read.
        int state = -1;

        KDCCommand command = new KDCCommand("GtGM");

        KDCCommandResult result = execCommand(command);

        // Only a 4-byte response is accepted. Any other length returns -1 before conversion.
        if (result.getRawResult().length != 4)
            return -1; // impossible to get valid state

        // This uses KDCConverter.ToInt rather than the ToInt32 used by the other getters.
        state = KDCConverter.ToInt(result.getRawResult());

        return state;
    }

    /**
     * This enable/disable KDC auto trigger mode.
     *
     * @param enable Enable/disable autoTrigger mode.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean EnableAutoTrigger(boolean enable) {
        // The boolean is embedded in the "GtSM" command, which has no terminator.
        KDCCommand command = new KDCCommand("GtSM", enable);

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This sets the password of the KDC programming menu.
     * If the '0' or null is given as the password, the password function will be disabled.
     *
     * @param pw Programming mode password of 5 characters. Value of '0' will disable password entry.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean SetMenuPassword(String pw) {
        KDCCommand command;

        // null and "0" both send "GW0" and return its status, which turns the password off. No
        // length or character checks apply on this path.
        if (pw == null || pw.equals("0") == true) {
            command = new KDCCommand("GW0");

            KDCCommandResult result = execCommand(command);

            return result.getStatus();
        }

        // Any other password must be exactly 5 characters. For example, "1234" returns false and
        // nothing is sent.
        if (pw.length() != 5)
            return false;

        // The password is uppercased before it is validated and sent, so "abcde" is checked and
        // transmitted as "ABCDE".
        pw = pw.toUpperCase();

        // check each value of password
        for (int i = 0; i < 5; i++) {
            // Every character must map to a PasswordValue. The first one that does not returns
            // false, and nothing is sent.
            if (KDCConstantsPrivate.KDC.PasswordValue.GetPasswordValue(pw.charAt(i)) == null) {
                return false; // invalid password value
            }
        }

        // The validated password follows "GW1" and is closed with "#".
        command = new KDCCommand("GW1", pw).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This enable/disable KDC device auto exit mode from programming menu.
     *
     * @param enable AutoExitFromProgMenu state.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean EnableAutoMenuExit(boolean enable) {
        // Sets the flag with "GX" plus the boolean; IsAutoMenuExitEnabled reads it back with
        // "GX2".
        KDCCommand command = new KDCCommand("GX", enable);

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets KDC device auto exit mode from programming menu.
     *
     * @return <b>true</b> if Auto Exit from Menu is enabled. <b>false</b> otherwise
     */
    public boolean IsAutoMenuExitEnabled() {
        boolean enabled = false;

        KDCCommand command = new KDCCommand("GX2");

        KDCCommandResult result = execCommand(command);

        // The raw response is converted to a boolean whatever the status.
        enabled = KDCConverter.ToBoolean(result.getRawResult());

        return enabled;
    }

    /**
     * This set KDC device's display format.
     *
     * @param displayFormat DisplayFormat
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean SetDisplayFormat(KDCConstants.DisplayFormat displayFormat) {
        // The display format's GetValue() is sent rather than its ordinal.
        KDCCommand command = new KDCCommand("GY", displayFormat.GetValue()).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets KDC device's current display format.
     *
     * @return enum DisplayFormat
     */
    public KDCConstants.DisplayFormat GetDisplayFormat() {
        KDCConstants.DisplayFormat displayFormat = null;

        KDCCommand command = new KDCCommand("GYG");

        KDCCommandResult result = execCommand(command);

        // The decoded integer is mapped back through GetDisplayFormat.
        displayFormat = KDCConstants.DisplayFormat.GetDisplayFormat(
                KDCConverter.ToInt32(result.getRawResult()));
        return displayFormat;
    }

    /**
     * This enable/disable KDC device's GPS module power.
     *
     * @param enable GPS module power state.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean EnableGPSModulePower(boolean enable) {
        // The GPS commands are numbered "GG1" to "GG7". This one and "GG2" take a boolean, while
        // "GG3" and "GG4" take no argument.
        KDCCommand command = new KDCCommand("GG1", enable);

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This enable/disable the GPS bypass data mode.
     *
     * @param enable GPS module bypass state.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean EnableGPSBypassDataMode(boolean enable) {
        // The boolean is embedded in the "GG2" command, which has no terminator.
        KDCCommand command = new KDCCommand("GG2", enable);

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * Reset GPS module of KDC device.
     *
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean ResetGPSModule() {

        // "GG3" is sent with no argument, and only its status is returned.
        KDCCommand command = new KDCCommand("GG3");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * Runs the GPS acquire test.
     *
     * @return <b>true</b> is successful <b>false</b> otherwise.
     */
    public boolean GPSAcquireTest() {
        // Only the status of "GG4" is returned; no test data is read back.
        KDCCommand command = new KDCCommand("GG4");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This enable/disable KDC device's GPS auto power off mode
     *
     * @param enable AutoPowerOff timer state.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean EnableGPSAutoPowerOff(boolean enable) {

        // The boolean is embedded in the "GG5" command.
        KDCCommand command = new KDCCommand("GG5", enable);

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets the device's current GPS power mode.
     *
     * @return enum KDC_GPSPowerMode
     */
    public KDCConstants.GPSPowerMode GetGPSPowerMode() {
        KDCConstants.GPSPowerMode powerMode = null;

        KDCCommand command = new KDCCommand("GG6G");

        KDCCommandResult result = execCommand(command);

        // The integer from the raw response is mapped through GetGPSPowerMode.
        powerMode = KDCConstants.GPSPowerMode.GetGPSPowerMode(KDCConverter.ToInt32(result.getRawResult()));

        return powerMode;
    }

    /**
     * This set the device's GPS power mode.
     *
     * @param powerMode The GPS power mode to set.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean SetGPSPowerMode(KDCConstants.GPSPowerMode powerMode) {
        // This sends GetValue() and, unlike the "GG7S" timeout setter, adds no "#" terminator.
        KDCCommand command = new KDCCommand("GG6S", powerMode.GetValue());

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets the device's current GPS auto power off timeout.
     *
     * @return The timeout in seconds.
     */
    public int GetGPSAutoPowerOffTimeout() {
        int timeout = 0;

        KDCCommand command = new KDCCommand("GG7G");

        KDCCommandResult result = execCommand(command);

        // The raw response is read as a number of seconds with no status check.
        timeout = KDCConverter.ToInt32(result.getRawResult());

        return timeout;
    }

    /**
     * This set the device's GPS auto power off timeout in seconds.
     *
     * @param seconds The GPS autopower off timeout in seconds to set.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean SetGPSAutoPowerOffTimeout(int seconds) {
        // The seconds value is sent without a range check, closed with "#".
        KDCCommand command = new KDCCommand("GG7S", seconds).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * Get AutoPowerOff Timeout. Same as {@link #GetGPSAutoPowerOffTimeout()}.
     *
     * @return The timeout in seconds.
     */
    public int GetAutoPowerOffTimeout() {
        int timeout = 0;

        // This sends the same "GG7G" command as GetGPSAutoPowerOffTimeout, so both getters always
        // return the same value.
        KDCCommand command = new KDCCommand("GG7G");

        KDCCommandResult result = execCommand(command);

        timeout = KDCConverter.ToInt32(result.getRawResult());

        return timeout;
    }

    /**
     * This set the auto power off timeout in seconds. Same as {@link #SetGPSAutoPowerOffTimeout(int)}.
     *
     * @param seconds The timeout in seconds to set.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean SetAutoPowerOffTimeout(int seconds) {
        // This sends the same "GG7S" command as SetGPSAutoPowerOffTimeout, so changing one timeout
        // changes the other.
        KDCCommand command = new KDCCommand("GG7S", seconds).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This set kdc device's NFC data format.
     *
     * @param nfcFormat The NFC data format to set.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean SetNFCDataFormat(KDCConstants.NFCDataFormat nfcFormat) {
        // Appending "" turns the ordinal into its decimal string, the same as Integer.toString.
        KDCCommand command = new KDCCommand("GRDS", nfcFormat.ordinal() + "").setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This get kdc device's NFC data format.
     *
     * @return enum NFCDataFormat
     */
    public KDCConstants.NFCDataFormat GetNFCDataFormat() {
        KDCConstants.NFCDataFormat nfcFormat = null;

        KDCCommand command = new KDCCommand("GRDG");

        KDCCommandResult result = execCommand(command);

        // The integer from the raw response is mapped through GetNFCDataFormat.
        nfcFormat = KDCConstants.NFCDataFormat.GetNFCDataFormat(KDCConverter.ToInt32(result.getRawResult()));

        return nfcFormat;
    }

    /**
     * This get kdc device's NFC power state.
     *
     * @return The state.
     */
    public boolean IsNFCPowerEnabled() {
        boolean enabled = false;

        // Without NFC support no command is sent, so false can mean either no NFC support or NFC
        // power being off.
        if (IsNFCSupported() != true)
            return enabled;

        KDCCommand command = new KDCCommand("GRNG");

        KDCCommandResult result = execCommand(command);

        enabled = KDCConverter.ToBoolean(result.getRawResult());

        return enabled;
    }

    /**
     * This enable/disable kdc device's NFC power state.
     *
     * @param enable The NFC power state.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean EnableNFCPower(boolean enable) {
        // Without NFC support this returns false without sending "GRNS".
        if (IsNFCSupported() != true)
            return false;

        KDCCommand command = new KDCCommand("GRNS", enable);

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets if we use only the UID data after the NFC tag is read.
     *
     * @return <b>true</b> if this option is enabled. <b>false</b> otherwise.
     */
    public boolean IsNFCUIDOnlyEnabled() {
        boolean enabled = false;

        KDCCommand command = new KDCCommand("GRFG");

        KDCCommandResult result = execCommand(command);

        // The raw response is converted to a boolean with no NFC support check.
        enabled = KDCConverter.ToBoolean(result.getRawResult());

        return enabled;
    }

    /**
     * If enabled, we use only the UID data after the NFC tag is read.
     *
     * @param enable The NFC UID only option.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean EnableNFCUIDOnly(boolean enable) {
        // Unlike EnableNFCPower, this sends "GRFS" with no NFC support check.
        KDCCommand command = new KDCCommand("GRFS", enable);

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * Gets if the NFC extended format is enabled.
     *
     * @return <b>true</b> if this option is enabled. <b>false</b> otherwise.
     */
    public boolean IsNFCExtendedFormatEnabled() {
        boolean enabled = false;

        KDCCommand command = new KDCCommand("GRfG");

        KDCCommandResult result = execCommand(command);

        // "GRfG" differs from "GRFG" only in the case of one letter; the two select different
        // options.
        enabled = KDCConverter.ToBoolean(result.getRawResult());

        return enabled;
    }

    /**
     * This enable/disable the NFC extended format.
     *
     * @param enable The NFC extended format.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean EnableNFCExtendedFormat(boolean enable) {
        // "GRfS" differs from "GRFS" only in case; this one sets the extended format.
        KDCCommand command = new KDCCommand("GRfS", enable);

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * Queries whether an NFC module is installed or not.
     *
     * @return <b>true</b> if NFC module is installed to the device. <b>false</b> otherwise.
     */
    public boolean IsNFCInstalled() {
        boolean installed = false;

        // This asks the device directly and does not go through IsNFCSupported, so it can report
        // an installed module independently of that check.
        KDCCommand command = new KDCCommand("GRQN");

        KDCCommandResult result = execCommand(command);

        installed = KDCConverter.ToBoolean(result.getRawResult());

        return installed;
    }

    /**
     * Write NFC data to an NFC tag
     *
     * @param nfcData The NFC tag data to set.
     * @return <b>true</b> if the command was sent <b>false</b> otherwise
     */
    public boolean WriteNDEFDataToNFCTag(byte[] nfcData) {

        // Without NFC support this returns false before any framing is done.
        if (IsNFCSupported() != true)
            return false;

        // A null or empty payload is rejected, so the frame built below always holds at least one
        // data byte.
        if (nfcData == null || nfcData.length < 1)
            return false;

        // The frame adds two leading bytes and one trailing byte to the payload. For example, 5
        // payload bytes give an 8-byte frame.
        int dataLength = nfcData.length + 2 + 1;

        byte[] data = new byte[dataLength];

        // The layout is a fixed leading byte, a length byte, the payload from index 2, and a fixed
        // final byte. For 5 payload bytes that puts the length at index 1 and the final byte at
        // index 7.
        data[0] = NDEF_FORMAT_INDICATOR;
        // The cast keeps only the low 8 bits of the length, so a 256-byte payload would record 0.
        data[1] = (byte) nfcData.length;
        data[dataLength - 1] = NDEF_TLV_TERMINATOR;

        java.lang.System.arraycopy(nfcData, 0, data, 2, nfcData.length);

        // The command carries the full framed length, not the payload length.
        KDCCommand command = new KDCCommand("GRW", dataLength, data);

        // The command result is ignored, so a true return only means the write was issued.
        execCommand(command);

        return true;
    }

    /**
     * Write NFC Binary data to an NFC tag
     *
     * @param binaryData The NFC Binary tag data to set.
     * @param length     The byte length of binary data to set.
     * @return <b>true</b> if the command was sent <b>false</b> otherwise.
     */
    public boolean WriteBinaryDataToNFCTag(byte[] binaryData, int length) {
        if (IsNFCSupported() != true)
            return false;

        // length is not compared with binaryData.length, so callers must keep the two consistent.
        if (binaryData == null || length < 1)
            return false;

        // Unlike the NDEF variant, the bytes are sent as given, with no added framing.
        KDCCommand command = new KDCCommand("GRW", length, binaryData);

        // As in the NDEF variant, the result is ignored and true is returned once the command has
        // been sent.
        execCommand(command);

        return true;
    }

    /**
     * This enables/disables decryption of MSR data.
     *
     * @param enable     The MSR decrypt option.
     * @param aesKey     The AES KEY to use, or null to read it from the KDC.
     * @param aesKeySize The key size.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean EnableDecryptMSRData(boolean enable, String aesKey, KDCConstants.AESBitLengths aesKeySize) {
        boolean enabled = false;

        // Only IsMSRSupported is checked here, not isMSRICAttached, so an attached MSR IC alone
        // does not allow decryption to be enabled.
        if (IsMSRSupported() != true)
            return enabled;

        // The flag is set before the key is checked, and is reset below if no key is available.
        this.isDecryptEnabled = enable;

        if (this.isDecryptEnabled == true) {
            // When no key is passed, both the key and its size are read from the device, replacing
            // any aesKeySize the caller gave.
            if (aesKey == null) // from KDC
            {
                aesKey = GetAESKey();
                aesKeySize = GetAESKeyLength();
            }

            // A missing key or size leaves decryption off and returns false.
            if (aesKey == null || aesKeySize == null) {
                this.isDecryptEnabled = false;
                return enabled;
            }

            // The buffer size is aesKeySize.GetValue(), whatever the length of the key string.
            this.aesKey = new byte[aesKeySize.GetValue()];
            Arrays.fill(this.aesKey, (byte) 0);

            // Only as many bytes as fit are copied. If GetValue() gives 16, a 10-byte key leaves
            // the last 6 bytes zero, and a 20-byte key is cut to its first 16 bytes.
            java.lang.System.arraycopy(aesKey.getBytes(), 0, this.aesKey, 0,
                    Math.min(aesKey.getBytes().length, this.aesKey.length));
        }

        // Disabling also returns true, and the previously stored aesKey bytes are left in place.
        enabled = true;

        return enabled;
    }

    /**
     * This gets the AES KEY from the KDC.
     *
     * @return The AES KEY or null.
     */
    public String GetAESKey() {
        // Returns null without sending a command when neither MSR support nor an attached MSR IC
        // is present.
        if (IsMSRSupported() != true && isMSRICAttached() != true)
            return null;

        KDCCommand command = new KDCCommand("GnMKG");

        KDCCommandResult result = execCommand(command);

        // The key is returned as the command's text result.
        return result.getResult();
    }

    /**
     * This sets the AES KEY to KDC.
     *
     * @param key The new AES KEY to set.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean SetAESKey(String key) {
        if (IsMSRSupported() != true && isMSRICAttached() != true)
            return false;

        if (key == null)
            return false;

        // The payload is the key length as a hex byte, a "#", then the key, and the whole command
        // is closed by another "#". For "ABCD", the hex form of 4 comes first.
        KDCCommand command = new KDCCommand("GnMKS",
                KDCConverter.ToHexString((byte) key.length()) + "#" + key).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This sets how many bits the AES KEY is.
     *
     * @param bitlengths The AES KEY bitlength.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean SetAESKeyLength(KDCConstants.AESBitLengths bitlengths) {
        if (IsMSRSupported() != true && isMSRICAttached() != true)
            return false;

        // "GnMkS" with a lowercase k sets the bit length, while "GnMKS" sets the key itself. The
        // AESBitLengths ordinal is the wire value.
        KDCCommand command = new KDCCommand("GnMkS", bitlengths.ordinal()).setTerminator("#");
        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets how many bits AES KEY is.
     *
     * @return MSRAESBitLengths or null.
     */
    public KDCConstants.AESBitLengths GetAESKeyLength() {
        KDCConstants.AESBitLengths bitLength = null;

        KDCCommand command = new KDCCommand("GnMkG");

        KDCCommandResult result = execCommand(command);

        // This has no capability guard, so it always queries the device; the integer is mapped
        // through GetAESBitLengths.
        bitLength = KDCConstants.AESBitLengths.GetAESBitLengths(KDCConverter.ToInt32(result.getRawResult()));

        return bitLength;
    }

    /**
     * This gets the MSRPartialData data option.
     *
     * @return MSRPartialData data option.
     */
    public KDCPartialDataOptions GetMSRPartialDataOption() {
        KDCPartialDataOptions options = null;

        // Returns null when neither capability is present; otherwise it makes three requests in
        // the order start, length, action.
        if (IsMSRSupported() != true && isMSRICAttached() != true)
            return options;

        int startPosition = GetPartialDataMSRStartPosition();
        int length = GetPartialDataMSRLength();
        KDCConstants.PartialDataAction dataAction = GetPartialDataMSRAction();

        options = new KDCPartialDataOptions(startPosition, length, dataAction);

        return options;
    }

    /**
     * This sets the MSRPartialData data option.
     *
     * @param options The MSRPartialData data option to set.
     */
    public void SetMSRPartialDataOption(KDCPartialDataOptions options) {
        // Returns silently when neither capability is present. The three setters' results are
        // discarded, as in SetBarcodePartialDataOption.
        if (IsMSRSupported() != true && isMSRICAttached() != true)
            return;

        SetPartialDataMSRStartPosition(options.GetStartingPosition());
        SetPartialDataMSRLength(options.GetLength());
        SetPartialDataMSRAction(options.GetDataAction());
    }

    /**
     * This gets MSR Partial Data Position
     *
     * @return MSR Partial Data Position
     */
    public int GetPartialDataMSRStartPosition() {
        // -1 marks a reader without MSR capability and is returned without sending a command.
        if (IsMSRSupported() != true && isMSRICAttached() != true)
            return -1;

        KDCCommand command = new KDCCommand("GnMPOG");
        KDCCommandResult result = execCommand(command);

        return KDCConverter.ToInt32(result.getRawResult());
    }

    /**
     * This sets MSR Partial Data Position
     *
     * @param position MSR Partial Data Position
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean SetPartialDataMSRStartPosition(int position) {
        if (IsMSRSupported() != true && isMSRICAttached() != true)
            return false;

        KDCCommand command = new KDCCommand("GnMPOS", position).setTerminator("#");
        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets MSR Partial Data Action
     *
     * @return KDC_PartialDataAction
     */
    public KDCConstants.PartialDataAction GetPartialDataMSRAction() {
        // Unlike its siblings, this getter has no capability guard and always sends "GnMPTG".
        KDCCommand command = new KDCCommand("GnMPTG");
        KDCCommandResult result = execCommand(command);

        return KDCConstants.PartialDataAction.GetActionFlag(KDCConverter.ToInt32(result.getRawResult()));
    }

    /**
     * This sets MSR Partial Data Action
     *
     * @param mode enum PartialDataAction
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean SetPartialDataMSRAction(KDCConstants.PartialDataAction mode) {
        // The PartialDataAction ordinal is the wire value, as for the barcode variant.
        if (IsMSRSupported() != true && isMSRICAttached() != true)
            return false;

        KDCCommand command = new KDCCommand("GnMPTS", mode.ordinal()).setTerminator("#");
        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets MSR Partial Data Length
     *
     * @return MSR Partial Data Length
     */
    public int GetPartialDataMSRLength() {
        // -1 marks a reader without MSR capability, as in GetPartialDataMSRStartPosition.
        if (IsMSRSupported() != true && isMSRICAttached() != true)
            return -1;

        KDCCommand command = new KDCCommand("GnMPLG");
        KDCCommandResult result = execCommand(command);

        return KDCConverter.ToInt32(result.getRawResult());
    }

    /**
     * This sets MSR Partial Data Length
     *
     * @param length MSR Partial Data Length
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean SetPartialDataMSRLength(int length) {
        if (IsMSRSupported() != true && isMSRICAttached() != true)
            return false;

        // The length is sent as a hex string, unlike SetPartialDataLength, which passes the
        // integer itself.
        KDCCommand command = new KDCCommand("GnMPLS",
                KDCConverter.ToHexString(length)).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * Get MSR Card Type on current reader.
     *
     * @return KDC_MSRCardType
     */
    public KDCConstants.MSRCardType GetMSRCardType() {
        KDCConstants.MSRCardType type = null;

        KDCCommand command = new KDCCommand("GnMYG");

        KDCCommandResult result = execCommand(command);

        // The integer from the raw response is mapped through GetMSRCardType with no capability
        // check.
        type = KDCConstants.MSRCardType.GetMSRCardType(KDCConverter.ToInt32(result.getRawResult()));
        return type;
    }

    /*
     * Drives a KDC reader from Android: it owns the active KDCConnection and the connection mode, and
     * turns each setting call into a text KDCCommand passed to execCommand, returning either the
     * command status or a value converted from the raw reply. SetConnectionMode must produce a
     * connection before scanning or commands can work. It can be called directly, or indirectly
     * through the auto connection mode in selectConnectionMode and StartScan, or through
     * SetVSPServiceContext for the service-based mode. Flags for activation, auto USB reconnection and
     * auto connection mode live in the shared settingManager, which several methods read before
     * acting. BLE scan results are collected against the listener, manufacturer filter and device list
     * reset at each scan start.
     */

    public boolean SetMSRCardType(KDCConstants.MSRCardType msrCardType) {

        // Rejects the call only when both checks fail, so either one being true is enough to send
        // the command; the card type goes out as its enum ordinal, so reordering MSRCardType
        // constants changes what the reader receives.
        if(!IsMSRSupported() && !isMSRICAttached()) {
            return false;
        }

        KDCCommandResult commandResult = execCommand(new KDCCommand("GnMYS", "" + msrCardType.ordinal()).setTerminator("#"));

        return commandResult.getStatus();
    }

    public boolean IsMSRSentinelEnabled() {
        // The answer comes from converting the raw reply with ToBoolean rather than from the
        // command status, so a failed command yields whatever ToBoolean makes of that raw result.
        KDCCommandResult commandResult = execCommand(new KDCCommand("GnMIG"));

        return KDCConverter.ToBoolean(commandResult.getRawResult());
    }

    public boolean EnableMSRSentinel(boolean enable) {
        KDCCommandResult commandResult = execCommand(new KDCCommand("GnMIS", enable).setTerminator("#"));

        return commandResult.getStatus();
    }

    public boolean IsMSRICModuleAttached() {

        // Returns false without talking to the reader when IC is not supported; otherwise
        // attachment is judged only by whether the query command succeeds.
        if(!IsMSRICSupported()) {
            return false;
        }

        KDCCommandResult r = execCommand(new KDCCommand("GnIQ"));

        return r.getStatus();
    }

    public String SendMSRICData(String dataString) {

        if(!isMSRICAttached()) {
            return null;
        }

        // Accepts only a non-empty, even-length hex string of at most 514 characters, which is 257
        // bytes and matches the byte-array overload's limit; any rejection returns null rather
        // than throwing.
        if (dataString == null || dataString.isEmpty() || dataString.length() % 2 != 0 || dataString.length() > 512+2) {
            return null;
        }

        if (!dataString.matches("[0-9a-fA-F]+")) {
            return null;
        }

        // The prefix is the byte count as four uppercase hex digits, so "A1B2" gives 4 / 2 = 2,
        // prefix "0002", and the sent text "0002;A1B2".
        String lengthPrefix = String.format(Locale.US, "%04X", (dataString.length() / 2) & 0xffff);

        String sendDataString = String.format(Locale.US, "%s;%s", lengthPrefix, dataString);

        // Waits up to 10000 on the reply, and returns the reply text only when the status is true,
        // null otherwise.
        KDCCommandResult r = execCommand(new KDCCommand("GnIA", sendDataString).setTerminator("#").setWaitTime(10000));

        if (r.getStatus()) {
            return r.getResult();
        } else {
            return null;
        }
    }

    public byte[] SendMSRICData(byte[] data) {

        if(!isMSRICAttached()) {
            return null;
        }

        // Null, empty or longer than 257 bytes returns null; a 3-byte array gives prefix "0003"
        // followed by ";" and its hex form.
        if (data == null || data.length == 0 || data.length > 256+1) {
            return null;
        }

        String lengthPrefix = String.format(Locale.US, "%04X", data.length & 0xffff);
        String dataString = KDCConverter.ToHexString(data);
        String sendDataString = String.format(Locale.US, "%s;%s", lengthPrefix, dataString);

        KDCCommandResult r = execCommand(new KDCCommand("GnIA", sendDataString).setTerminator("#").setWaitTime(10000));

        if (r.getStatus()) {
            // The hex reply is turned back into bytes, so callers of this overload get binary data
            // while the string overload returns the reply text unchanged.
            return KDCConverter.ASCIIHexString2HexArray(r.getResult());

        } else {
            return null;
        }
    }

    /**
     * SetFailureAlertBeep()
     * This method is used to select a pre-defined failure alert beep built inside of the KDC Reader.
     * @return <b><i></i></b>        true - Success.<br>
     *                               false - Fail.
     */
    public boolean SetFailureAlertBeep() {

        KDCCommandResult r = execCommand(new KDCCommand("GMB0"));

        return r.getStatus();

    }

    /**
     * SetSuccessAlertBeep()
     * This method is used to select a pre-defined success alert beep built inside of the KDC Reader.
     * @return <b><i></i></b>        true - Success.<br>
     *                               false - Fail.
     */
    public boolean SetSuccessAlertBeep() {

        KDCCommandResult r = execCommand(new KDCCommand("GMB1"));

        return r.getStatus();

    }

    /**
     *
     * @param dly_ms: delay time (ms)
     * @param hz: frequency (Hz)
     * @param ms: duration (ms)
     * @return <b><i></i></b>        true - Success.<br>
     *                               false - Fail.
     */
    public boolean SetCustomBeepTone(int dly_ms, int hz, int ms) {

        // Each value is written in lowercase hex without padding and joined with "#", so 100,
        // 2000, 50 becomes "64#7d0#32"; Integer.toHexString renders a negative int as eight hex
        // digits of its two's complement.
        String tone_data = Integer.toHexString(dly_ms) + "#" + Integer.toHexString(hz) + "#" + Integer.toHexString(ms);

        KDCCommandResult r = execCommand(new KDCCommand("GMBC", tone_data).setTerminator("#"));

        return r.getStatus();
    }

    /**
     *
     * @param dly_ms: delay time (ms)
     * @param hz: frequency (Hz)
     * @param ms: duration (ms)
     * @return <b><i></i></b>        true - Success.<br>
     *                               false - Fail.
     */
    public boolean SetCustomVibration(int dly_ms, int hz, int ms) {

        // Built the same way as the beep tone payload, only sent with a different command code.
        String vibration_data = Integer.toHexString(dly_ms) + "#" + Integer.toHexString(hz) + "#" + Integer.toHexString(ms);

        KDCCommandResult r = execCommand(new KDCCommand("GMVC", vibration_data).setTerminator("#"));

        return r.getStatus();
    }

    /**
     * SetLEDState(KDCConstants.LEDState ledState)
     * This method is used to control LEDs on the KDC Reader.
     * @param ledState KDC Reader LED state.
     * @return <b><i></i></b>        true - Success.<br>
     *                               false - Fail.
     */
    public boolean SetLEDState(KDCConstants.LEDState ledState) {

        // Sends the enum ordinal, so the order of LEDState constants is part of the protocol.
        KDCCommandResult r = execCommand(new KDCCommand("GML", ledState.ordinal()).setTerminator("#"));

        return r.getStatus();
    }

    public boolean SetLEDControlMode(KDCLedState.LEDControlMode ledMode) {

        KDCCommandResult r = execCommand(new KDCCommand("GnlS", ledMode.ordinal()).setTerminator("#"));

        return r.getStatus();
    }

    public KDCLedState.LEDControlMode GetLEDControlMode() {


        KDCCommandResult r = execCommand(new KDCCommand("GnlG"));

        // Parses with ToInt32Ex, unlike GetBrightnessLevel and GetLanguage which use ToInt32, and
        // maps the number back through GetMode.
        return KDCLedState.LEDControlMode.GetMode(KDCConverter.ToInt32Ex(r.getRawResult()));
    }

    public boolean SetLEDStateEx(List<KDCLedState> ledStates) {
        // A null or empty list returns false without contacting the reader.
        if (ledStates == null || ledStates.isEmpty()) {
            return false;
        }

        StringBuilder packedBuilder = new StringBuilder();

        for (KDCLedState ledState : ledStates) {

            // Entries without an id or colour are silently skipped; if every entry is skipped, the
            // command still goes out with an empty payload and length 0.
            if (ledState.getId() == null || ledState.getColor() == null) {
                continue;
            }
            // Each entry packs id, on/off, brightness and colour ordinal as two hex digits each
            // and the rgb as six, 14 characters in total; %02X and %06X are minimum widths, so a
            // brightness above 0xFF or an rgb above 0xFFFFFF widens its field.
            String id = String.format(Locale.ENGLISH, "%02X", ledState.getId().ordinal());
            String onOff = String.format(Locale.ENGLISH, "%02X", ledState.isOn() ? 1 : 0);
            String brightness = String.format(Locale.ENGLISH, "%02X", ledState.getBrightness());
            String color = String.format(Locale.ENGLISH, "%02X", ledState.getColor().ordinal());
            String rgb = String.format(Locale.ENGLISH, "%06X", ledState.getRgb());

            packedBuilder.append(id);
            packedBuilder.append(onOff);
            packedBuilder.append(brightness);
            packedBuilder.append(color);
            packedBuilder.append(rgb);
        }

        String packed = packedBuilder.toString();

        // The length sent is the character count of the packed string, not the number of entries:
        // two complete entries give 28.
        int packedLength = packed.length();

        KDCCommandResult r = execCommand(new KDCCommand("GnlL", packedLength, packed).setTerminator("#"));

        return r.getStatus();
    }

    public boolean SetLEDBrightnessLevel(int level) {

        KDCCommandResult r = execCommand(new KDCCommand("GnkS", level).setTerminator("#"));

        return r.getStatus();
    }

    public int GetLEDBrightnessLevel() {

        KDCCommandResult r = execCommand(new KDCCommand("GnkG"));

        return KDCConverter.ToInt32Ex(r.getRawResult());
    }

    /**
     * SetBrightnessLevel(KDCConstants.BrightnessLevel level)
     * This method is used to set the KDC Reader brightness level.
     * @param brightnessLevel   KDC Reader brightness level.
     * @return <b><i></i></b>        true - Success.<br>
     *                               false - Fail.
     */
    public boolean SetBrightnessLevel(KDCConstants.BrightnessLevel brightnessLevel) {

        KDCCommandResult r = execCommand(new KDCCommand("GMOS", brightnessLevel.ordinal()).setTerminator("#"));

        return r.getStatus();

    }

    /**
     * GetBrightnessLevel()
     * This method is used to get the KDC Reader brightness level.
     * @return <b><i></i></b>        KDC Reader brightness level.
     */
    public KDCConstants.BrightnessLevel GetBrightnessLevel() {

        KDCCommandResult r = execCommand(new KDCCommand("GMOG"));

        // The raw reply is parsed to an int and mapped back to an enum by GetBrightnessLevel, so
        // the enum's mapping must match what the reader reports.
        return KDCConstants.BrightnessLevel.GetBrightnessLevel(KDCConverter.ToInt32(r.getRawResult()));

    }

    /**
     * SetLanguage(KDCConstants.Language language)
     * This method is used to set the language for the KDC Reader
     * @param language  KDC Reader language.
     * @return <b><i></i></b>        true - Success.<br>
     *                               false - Fail.
     */
    public boolean SetLanguage(KDCConstants.Language language) {

        // Unlike most setters here, the language is sent by GetValue() instead of its ordinal.
        KDCCommandResult r = execCommand(new KDCCommand("GnOLS", language.GetValue()).setTerminator("#"));

        return r.getStatus();

    }

    /**
     * GetLanguage()
     * This method is used to get the language for the KDC Reader
     * @return <b><i></i></b>        KDC Reader language.
     */
    public KDCConstants.Language GetLanguage() {

        KDCCommandResult r = execCommand(new KDCCommand("GnOLG"));

        return KDCConstants.Language.GetLanguage(KDCConverter.ToInt32(r.getRawResult()));

    }

    /**
     * SetPartialDisplayActionFlag(KDCConstants.PartialDataAction partialDataAction)
     * This method is used to set partial data action flag for the KDC Reader
     * @param partialDataAction  KDC Reader partial data action flag.
     * @return <b><i></i></b>        true - Success.<br>
     *                               false - Fail.
     */
    public boolean SetPartialDisplayActionFlag(KDCConstants.PartialDataAction partialDataAction) {

        // Sends the same command as SetPartialDisplayAction but has no null check, so a null
        // argument throws NullPointerException at ordinal().
        KDCCommandResult r = execCommand(new KDCCommand("Gpt", partialDataAction.ordinal()).setTerminator("#"));

        return r.getStatus();
    }

    public boolean SetPartialDisplayAction(KDCConstants.PartialDataAction partialDataAction) {

        // Null is rejected with false before any command is built.
        if(partialDataAction == null) {
            return false;
        }

        KDCCommandResult result = execCommand(new KDCCommand("Gpt", partialDataAction.ordinal()).setTerminator("#"));

        return result.getStatus();
    }

    /**
     * GetPartialDisplayAction()
     * This method is used to get partial data action flag for the KDC Reader
     * @return <b><i></i></b>        Partial data action flag.
     */
    public KDCConstants.PartialDataAction GetPartialDisplayAction() {

        KDCCommandResult r = execCommand(new KDCCommand("Gpt2"));

        return KDCConstants.PartialDataAction.GetActionFlag(KDCConverter.ToInt32(r.getRawResult()));

    }


    public boolean EnableAutoReconnect(boolean enable) {

        // Sent without the "#" terminator that the other parameterised setters in this class add.
        KDCCommandResult result = execCommand(new KDCCommand("bTRS", enable));

        return result.getStatus();
    }

    public boolean IsAutoReconnectEnabled() {

        KDCCommandResult result = execCommand(new KDCCommand("bTRG"));

        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableWakeupLeadingNullBytes(boolean enable) {

        KDCCommandResult result;
        // The flag is carried in the command code itself rather than as a parameter.
        if(enable) {
            result = execCommand(new KDCCommand("bTW1"));
        }else{
            result = execCommand(new KDCCommand("bTW0"));
        }

        return result.getStatus();
    }

    public KDCConstants.DataFormat GetCurrentDataFormat() {

        // Returns null until device info has been stored, so callers must handle a null format.
        return kdcDeviceInfo != null ? kdcDeviceInfo.GetDataFormat() : null;
    }

    /**
     * Simple accessors for the connection, data and error listeners; each setter just replaces the
     * stored reference.
     */
    public KDCConnectionListener GetKDCConnectionListener() {
        return kdcConnectionListener;
    }

    public void SetKDCConnectionListener(KDCConnectionListener listener) {
        kdcConnectionListener = listener;
    }

    public KDCConnectionListenerEx GetKDCConnectionListenerEx() {
        return kdcConnectionListenerEx;
    }

    public void SetKDCConnectionListenerEx(KDCConnectionListenerEx listener) {
        kdcConnectionListenerEx = listener;
    }

    public KDCConnectionListenerEx2 GetKDCConnectionListenerEx2() {
        return kdcConnectionListenerEx2;
    }

    public void SetKDCConnectionListenerEx2(KDCConnectionListenerEx2 listener) {
        kdcConnectionListenerEx2 = listener;
    }

    public KDCBarcodeDataReceivedListener GetBarcodeDataReceivedListener() {
        return barcodeDataReceivedListener;
    }

    public void SetBarcodeDataReceivedListener(KDCBarcodeDataReceivedListener listener) {
        barcodeDataReceivedListener = listener;
    }

    public KDCDataReceivedListener GetDataReceivedListener() {
        return dataReceivedListener;
    }

    public void SetDataReceivedListener(KDCDataReceivedListener listener) {
        dataReceivedListener = listener;
    }

    public KDCMSRDataReceivedListener GetMSRDataReceivedListener() {
        return msrDataReceivedListener;
    }

    public void SetMSRDataReceivedListener(KDCMSRDataReceivedListener listener) {
        msrDataReceivedListener = listener;
    }

    public KDCNFCDataReceivedListener GetNFCDataReceivedListener() {
        return nfcDataReceivedListener;
    }

    public void SetNFCDataReceivedListener(KDCNFCDataReceivedListener listener) {
        nfcDataReceivedListener = listener;
    }

    public KDCGPSDataReceivedListener GetGPSDataReceivedListener() {
        return gpsDataReceivedListener;
    }

    public void SetGPSDataReceivedListener(KDCGPSDataReceivedListener listener) {
        gpsDataReceivedListener = listener;
    }

    public KDCErrorListener GetKDCErrorListener() {
        return kdcErrorListener;
    }

    public void SetKDCErrorListener(KDCErrorListener listener) {
        kdcErrorListener = listener;
    }

    public KPOSDataReceivedListener GetKPOSDataReceivedListener() {
        return posDataReceivedListener;
    }

    public void SetKPOSDataReceivedListener(KPOSDataReceivedListener listener) {
        posDataReceivedListener = listener;
    }

    public void SetContext(Context context) {
        // Replaces the weak reference and, if an agent exists, passes the context on so both hold
        // the same context.
        wrContext = new WeakReference<>(context);
        if (connectionAgent != null) { connectionAgent.setContext(context); }
    }

    public boolean IsUsbAutoReconnectEnabled() {
        // Reflects only the locally stored flag, not whether a receiver is currently registered
        // with a context.
        return settingManager.exist(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);
    }

    public int EnableUsbAutoReconnect(Context context, boolean enable) {
        // The code starts as 61952 and is cleared to 0 only on API 18 or later, so a null context
        // or an older platform returns 61952 with nothing changed.
        int errorCode = KDCConstants.RCODE_UNAVAILABLE;

        if (context == null) {
            return errorCode;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            errorCode = KDCConstants.RCODE_NONE;

            // Any earlier receiver is unregistered first so repeated calls never leave two
            // receivers registered; this uses the caller's context, so it must be the one used
            // when registering.
            if (mKdcUsbReceiver != null) {
                context.unregisterReceiver(mKdcUsbReceiver);
            }
            mKdcUsbReceiver = null;

            if (enable) {
                /* Allows automatic device detection */
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
                filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
                mKdcUsbReceiver = new KDCUsbBroadcastReceiver(this);
                // The receiver is given this reader and listens for USB attach and detach
                // broadcasts, and the flag is recorded only after registration.
                context.registerReceiver(mKdcUsbReceiver, filter);
                settingManager.add(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);

            } else {
                settingManager.remove(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);
            }
        }

        return errorCode;
    }

    public int SetConnectionMode(KDCConstants.ConnectionMode connectionMode) {
        KDCConnection tempConnection = null;
        // Asking for the current mode returns 0 at once and keeps the existing connection; a null
        // mode differs from the initial NONE and throws NullPointerException at the switch.
        KDCConstants.ConnectionMode before = GetConnectionMode();

        if (before == connectionMode) {
            return KDCConstants.RCODE_NONE;
        }

        switch(connectionMode) {
            case BLUETOOTH_CLASSIC:
                // Classic and service modes build their connection with the secureSocket setting;
                // classic marks the reader ACTIVATED while EZVSP removes that flag.
                tempConnection = new KDCBluetoothConnection(this, null, secureSocket);
                settingManager.add(KDCReaderSettingManager.Setting.ACTIVATED);
                break;
            case BLUETOOTH_SMART:
                // BLE needs API 18, a live context and the Bluetooth LE system feature; otherwise
                // 61952 is returned and the current mode and connection are left untouched.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                    Context context = wrContext.get();
                    if (context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        tempConnection = new KDCLeSmartConnection(context, this, null, this, this);
                        settingManager.add(KDCReaderSettingManager.Setting.ACTIVATED);
                    } else {
                        return KDCConstants.RCODE_UNAVAILABLE;
                    }
                } else {
                    return KDCConstants.RCODE_UNAVAILABLE;
                }
                break;
            case EZVSP:
                tempConnection = new KDCServiceConnection(this, null, secureSocket);
                settingManager.remove(KDCReaderSettingManager.Setting.ACTIVATED);
                break;
            case USB_HOST:
                // USB host needs API 12, a live context and the USB host feature, failing with
                // 61952 the same way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    Context context = wrContext.get();
                    if (context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
                        tempConnection = new KDCUsbConnection(context, this, null, this);
                        settingManager.add(KDCReaderSettingManager.Setting.ACTIVATED);
                    } else {
                        return KDCConstants.RCODE_UNAVAILABLE;
                    }
                } else {
                    return KDCConstants.RCODE_UNAVAILABLE;
                }
                break;
            // Any other mode, including NONE, returns 61952, so this method cannot switch back to
            // NONE.
            default:
                return KDCConstants.RCODE_UNAVAILABLE;
        }

        if (tempConnection != null) {
            Log.i("KDCReader", "New Connection Mode : " + connectionMode);
            // The old connection is cleaned up only after the new one has been built, then the
            // mode and connection are replaced together.
            cleanupConnection();
            mConnectionMode = connectionMode;
            connection = tempConnection;
        }

        return KDCConstants.RCODE_NONE;
    }

    private void selectConnectionMode(KDCDevice device) {

        // Acts only when auto connection mode is on, and never moves away from EZVSP.
        if (!settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE)) { return; }

        if (GetConnectionMode() == KDCConstants.ConnectionMode.EZVSP) { return; }

        // Maps the device subtype string to a mode: "SMART" to BLE, "USBDEVICE" to USB host,
        // anything else to classic Bluetooth; a null subtype throws NullPointerException in the
        // string switch.
        switch (device.GetSubType()) {
            case "SMART":
                SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_SMART);
                break;
            case "USBDEVICE":
                SetConnectionMode(KDCConstants.ConnectionMode.USB_HOST);
                break;
            default:
                SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_CLASSIC);
                break;
        }
    }

    public KDCConstants.ConnectionMode GetConnectionMode() {
        return mConnectionMode;
    }

    public boolean IsAutoConnectionModeEnabled() {
        return settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
    }

    public void EnableAutoConnectionMode(boolean enable) {
        if (enable) {
            settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        } else {
            settingManager.remove(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        }
    }

    KDCConnection getConnection() {
        return connection;
    }

    /**
     * StartScan()
     * Starts scanning for compatible KDC Readers
     * @return true if the scan was started
     */
    public boolean StartScan(KDCScanResultListener scanResultListener) {

        KDCConstants.ConnectionMode before = GetConnectionMode();

        // A connection must already exist from SetConnectionMode, or the scan is refused even when
        // auto connection mode could have created one.
        if (connection == null) {
            return false;
        }

        /* Initialize the scanned device list and manufacturer data */
        mScanResultListener = scanResultListener;
        mManufacturerData = null;
        mAvailScannedDeviceList.clear();

        /* With the auto connection mode enabled, switch to Bluetooth Smart before scanning */
        int errorCode = KDCConstants.RCODE_NONE;

        // In auto connection mode, starting from EZVSP sets error 61952 and otherwise the reader
        // switches to BLE; either error makes the return false.
        if (settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE)) {
            if (before == KDCConstants.ConnectionMode.EZVSP) {
                errorCode = KDCConstants.RCODE_UNAVAILABLE;
            } else {
                errorCode = SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_SMART);
            }
        }

        boolean started = false;
        ArrayList<String> uuids = new ArrayList<>();
        uuids.add(KDCLeSmartConnection.UART_SERVICE_UUID.toString());
        uuids.add(KDCLeSmartConnection.IMMEDIATE_ALERT_SERVICE_UUID.toString());
        uuids.add(KDCLeSmartConnection.DEVICE_INFO_SERVICE_UUID.toString());
        // Scanning only happens when the current connection is a KDCLeSmartScanner, and it is
        // still attempted after an error above, so a false return does not prove that no scan is
        // running.
        if (connection instanceof KDCLeSmartScanner) {
            started = ((KDCLeSmartScanner)connection).startScan(this, uuids);
        }

        return errorCode == KDCConstants.RCODE_NONE && started;
    }

    /**
     * StartScan()
     * Starts scanning for compatible KDC Readers
     * @return true if the scan was started
     */
    public boolean StartScan(KDCScanResultListener scanResultListener, String manufacturerData, boolean includeHidService) {

        KDCConstants.ConnectionMode before = GetConnectionMode();

        if (connection == null) {
            return false;
        }

        // This overload requires manufacturer data and refuses null or empty with false before
        // touching any scan state.
        if (manufacturerData == null || manufacturerData.isEmpty()) {
            return false;
        }

        /* Manufacturer data is limited to 16 characters */
        mScanResultListener = scanResultListener;
        // Longer filters are cut to their first 16 characters, so a 20-character value keeps
        // characters 0 to 15.
        mManufacturerData = (manufacturerData.length() > MAX_MANUFACTURER_DATA) ? manufacturerData.substring(0,MAX_MANUFACTURER_DATA) : manufacturerData;
        mAvailScannedDeviceList.clear();

        /* With the auto connection mode enabled, switch to Bluetooth Smart before scanning */
        int errorCode = KDCConstants.RCODE_NONE;

        if (settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE)) {
            if (before == KDCConstants.ConnectionMode.EZVSP) {
                errorCode = KDCConstants.RCODE_UNAVAILABLE;
            } else {
                errorCode = SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_SMART);
            }
        }

        boolean started = false;
        ArrayList<String> uuids = new ArrayList<>();
        uuids.add(KDCLeSmartConnection.UART_SERVICE_UUID.toString());
        uuids.add(KDCLeSmartConnection.IMMEDIATE_ALERT_SERVICE_UUID.toString());
        uuids.add(KDCLeSmartConnection.DEVICE_INFO_SERVICE_UUID.toString());
        // The HID service is added as a fourth service only on request; the rest matches the
        // single-argument StartScan.
        if (includeHidService) {
            uuids.add( KDCLeSmartConnection.HID_SERVICE_UUID.toString());
        }
        if (connection instanceof KDCLeSmartScanner) {
            started = ((KDCLeSmartScanner)connection).startScan(this, uuids);
        }

        return errorCode == KDCConstants.RCODE_NONE && started;
    }

    /**
     * StopScan()
     * Stops the current scan task
     */
    public void StopScan() {

        // The listener and filter are cleared before the scanner is stopped, and stopScan is
        // called only when the connection is a scanner.
        mScanResultListener = null;
        mManufacturerData = null;
        if (connection instanceof KDCLeSmartScanner) {
            ((KDCLeSmartScanner)connection).stopScan();
        }
    }

    public boolean SetVSPServiceContext(Context context) {
        // A null context returns false with error 61440 and changes nothing.
        int errorCode = KDCConstants.RCODE_UNKNOWN_FAILED;

        if (context != null) {
            wrContext = new WeakReference<>(context);
            if (connectionAgent != null) { connectionAgent.setContext(context); }
            // Switching to EZVSP returns 0 when already in that mode, so repeated calls succeed;
            // on success auto connection mode is turned off so that selectConnectionMode and
            // StartScan keep the reader in EZVSP.
            errorCode = SetConnectionMode(KDCConstants.ConnectionMode.EZVSP);

            if (errorCode == KDCConstants.RCODE_NONE) {
                EnableAutoConnectionMode(false);
            }
        }

        return errorCode == KDCConstants.RCODE_NONE;
    }

    public void StartVSPService(KVSPServiceStateListener listener) {
        // Start and bind variants all go through setupVSP, differing only in the final start flag
        // and in which packets are passed, with null for any packet not given.
        setupVSP(null, null, listener, true);
    }

    public void StartVSPService(String enablePacket, String disablePacket, KVSPServiceStateListener listener) {
        setupVSP(enablePacket, disablePacket, listener, true);
    }

    public void BindVSPService(KVSPServiceStateListener listener) {
        setupVSP(null, null, listener, false);
    }

    public void BindVSPService(String disablePacket, KVSPServiceStateListener listener) {
        setupVSP(null, disablePacket, listener, false);
    }

    /*
     * Connects a KDC reader to the application's listeners. Connection and data callbacks arrive here,
     * and each data packet is routed by type to a new short-lived thread that calls the matching
     * listener, with an optional beep for barcodes. For service-backed connections it starts and binds
     * an external VSP service found by intent action, refuses when zero or several services match, and
     * reports each outcome through a KVSPServiceStateListener. Every disconnection path ends in
     * notifyDisconnection, which tells the connection agent and then wakes all threads waiting on
     * connCond. Dispose stops threads, the connection and the audio resources, then clears every
     * listener so that later callbacks find null.
     */

    /**
     * Does nothing when there is no connection yet.
     */
    void enableSecureSocket(boolean enabled) {
        if (connection != null) {
            connection.enableSecureSocket(enabled);
        }
    }

    public void EnableAttachType(boolean enabled) {
        kdcSyncOptions.attachType = enabled;
    }

    public void EnableAttachSerialNumber(boolean enabled) {
        kdcSyncOptions.attachSerialNumber = enabled;
    }


    /**
     * A non-service connection gets CONNECTED reported at once and nothing is bound. Otherwise the
     * ServiceConnection is built before start/bind, because bindService passes serviceConn to the
     * system, and starting, when asked, always happens before binding.
     */
    private void setupVSP(String startAction, String bindAction, KVSPServiceStateListener stateListener, boolean starting)
    {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "setupVSP: " + startAction + " " + starting);
        serviceListener = stateListener;
        if (!(connection instanceof KDCServiceConnection)) {
            notifyServiceState(KVSPServiceInfo.KVSPState.CONNECTED);
            return;
        }

        serviceConn = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "onServiceConnected");
                // A null binder is ignored and no state is reported. Otherwise the binder goes to
                // the connection first, because the connect steps below run over the service.
                if (iBinder != null) {
                    connection.setService(null, iBinder);
                    if (!connection.isConnected()) {
                        KDCDevice device;
                        // Connecting to a known current device comes first, then start-only mode,
                        // then Connect, with Listen as the fallback when Connect returns false.
                        // CONNECTED is reported whichever branch runs and whether or not it
                        // succeeds.
                        if ((device = getCurrentDevice()) != null && device.GetDevice() != null) {
                            connectSync(getCurrentDevice());
                        } else if (isStartOnly) {
                            connection.start();
                        } else {
                            if (!Connect()) {
                                Listen();
                            }
                        }
                    }
                    notifyServiceState(KVSPServiceInfo.KVSPState.CONNECTED);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "onServiceDisconnected");
                // The connection may already be null after cleanupConnection, so the binder is
                // cleared only when a connection exists.
                if (connection != null) {
                    connection.setService(null, null);
                }
                notifyServiceState(KVSPServiceInfo.KVSPState.DISCONNECTED);
            }
        };
        if (starting)
            startService(startAction);
        bindService(bindAction);
    }

    /**
     * DISCONNECTED is a "no problem" marker, and any other final state is reported. Zero matches
     * give SERVICE_NOT_EXIST, several give SECURITY_PROBLEM, a null context or list gives
     * NULL_POINTER, and a thrown start gives START_SERVICE_FAILED. A successful start reports
     * nothing here, because CONNECTED comes later from onServiceConnected.
     */
    private void startService(String startAction)
    {
        Context context = wrContext.get();
        KVSPServiceInfo.KVSPState state = KVSPServiceInfo.KVSPState.DISCONNECTED;
        if (!(this.connection instanceof KDCServiceConnection))
            return;

        if (context != null) {
            Intent intent = new Intent();
            if (startAction != null)
                intent.setAction(startAction);
            else
                intent.setAction("intent.action.pelvatia.kdc.ezvsp.START");

            List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
            if (services != null) {
                if (services.isEmpty()) {
                    state = KVSPServiceInfo.KVSPState.SERVICE_NOT_EXIST;
                } else {
                    // More than one matching service is treated as a possible spoof
                    if (services.size() > 1) {
                        state = KVSPServiceInfo.KVSPState.SECURITY_PROBLEM;
                    } else {
                        // An explicit component aims the intent at the single resolved service
                        // rather than at whatever answers the action.
                        intent.setComponent(new ComponentName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name));
                        try {
                            context.startService(intent);
                        } catch (SecurityException | IllegalArgumentException e) {
                            e.printStackTrace();
                            state = KVSPServiceInfo.KVSPState.START_SERVICE_FAILED;
                        }
                    }
                }
            } else {
                state = KVSPServiceInfo.KVSPState.NULL_POINTER;
            }
        } else {
            state = KVSPServiceInfo.KVSPState.NULL_POINTER;
        }

        if (state != KVSPServiceInfo.KVSPState.DISCONNECTED) {
           notifyServiceState(state);
        }


    }

    /**
     * Resolves services the same way as startService, with the same outcome states, except that a
     * thrown bind gives BIND_SERVICE_FAILED. BIND_AUTO_CREATE creates the service if it is not
     * already running.
     */
    private void bindService(String bindAction)
    {
        Context context = wrContext.get();
        KVSPServiceInfo.KVSPState state = KVSPServiceInfo.KVSPState.DISCONNECTED;
        if (!(this.connection instanceof KDCServiceConnection))
            return;

        if (context != null) {
            Intent intent = new Intent();
            if (bindAction != null)
                intent.setAction(bindAction);
            else
                intent.setAction("intent.action.pelvatia.kdc.ezvsp.BIND");

            List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
            if (services != null) {
                if (services.isEmpty()) {
                    state = KVSPServiceInfo.KVSPState.SERVICE_NOT_EXIST;
                } else {
                    if (services.size() > 1) {
                        state = KVSPServiceInfo.KVSPState.SECURITY_PROBLEM;
                    } else {
                        intent.setComponent(new ComponentName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name));
                        try {
                            context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);
                        } catch (SecurityException | IllegalArgumentException e) {
                            e.printStackTrace();
                            state = KVSPServiceInfo.KVSPState.BIND_SERVICE_FAILED;
                        }
                    }
                }
            } else {
                state = KVSPServiceInfo.KVSPState.NULL_POINTER;
            }
        } else {
            state = KVSPServiceInfo.KVSPState.NULL_POINTER;
        }

        if (state != KVSPServiceInfo.KVSPState.DISCONNECTED) {
            notifyServiceState(state);
        }
    }

    /**
     * Builds a fresh KVSPServiceInfo for each call, and does nothing when no listener was given to
     * setupVSP.
     */
    private void notifyServiceState(KVSPServiceInfo.KVSPState state)
    {
        if (serviceListener != null) {
            KVSPServiceInfo info = new KVSPServiceInfo();
            info.setStateCode(state);
            serviceListener.onServiceStateChanged(info);
        }
    }

    /**
     * serviceConn is cleared in finally even when unbinding throws, so a second call, such as
     * Dispose after cleanup, does nothing.
     */
    private void unBindService()
    {
        Context context = wrContext.get();
        if (context != null && serviceConn != null) {
            try {
                context.unbindService(serviceConn);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                serviceConn = null;
            }
        }
    }

    /**
     * Order matters: the service is unbound and its binder cleared first, then an LE scanner stops
     * scanning, then the connection is stopped and released. The connection is nulled and waiters
     * are signalled even when there was no connection.
     */
    private void cleanupConnection()
    {
        if (connection != null) {
            unBindService();
            connection.setService(null, null);
            if (connection instanceof KDCLeSmartScanner)
                ((KDCLeSmartScanner) connection).stopScan();
            connection.stop(true);
            connection.release();
        }
        connection = null;
        if (configThread != null) {
            configThread.interrupt();
        }
        long start = System.currentTimeMillis();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "connLock cnt:" + connLock.getHoldCount());
        notifyDisconnection();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "The time used to send signal all " + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Marks the disconnect as user-driven, then stops the helper threads, the connection and the
     * agent. The stored-data thread is cancelled even when it is not alive. cleanupConnection runs
     * before connectionAgent.dispose because notifyDisconnection still calls the agent.
     */
    public void Dispose()
    {
        Context context = wrContext.get();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "Dispose");
        synchronized (this) {
            disconnectByUser = true;
        }
        if (context != null && mKdcUsbReceiver != null) {
            context.unregisterReceiver(mKdcUsbReceiver);
        }
        if (usbActionThread != null && usbActionThread.isAlive()) {
            usbActionThread.interrupt();
        }
        if (activateThread != null && activateThread.isAlive()) {
            activateThread.interrupt();
        }
        if (getStoredDataThread != null) {
            if (getStoredDataThread.isAlive()) {
                getStoredDataThread.interrupt();
            }
            getStoredDataThread.cancel();
        }
        cleanupConnection();
        if (connectionAgent != null) {
            connectionAgent.dispose();
        }
        if (toneGenerator != null) {
            toneGenerator.release();
        }
        if (soundPool != null) {
            soundPool.release();
        }
        // Removing all callbacks drops any pending onActivated posts, and the null handler then
        // stops new ones.
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        mainHandler = null;
        serviceConn = null;
        serviceListener = null;
        kdcConnectionListener = null;
        kdcConnectionListenerEx = null;
        kdcConnectionListenerEx2 = null;
        // Data threads already running read these fields when they run, so after this point they
        // skip delivery.
        barcodeDataReceivedListener = null;
        dataReceivedListener = null;
        msrDataReceivedListener = null;
        nfcDataReceivedListener = null;
        gpsDataReceivedListener = null;
        posDataReceivedListener = null;
    }

    /**
     * Records ACTIVATED and turns on data handling. For a connected service connection with no
     * usable device info, either null or an UNKNOWN model config, a background thread reloads the
     * device and its configuration, then signals connCond and posts onActivated. In every other
     * case, onActivated is posted at once. If mainHandler is null after Dispose, the listener is
     * never called.
     */
    public void ActivateVSPCommunication(final KVSPActivateStateListener listener)
    {
        // When device info must be fetched again, the listener is notified from the background thread instead
        boolean notifyAsync = true;
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "Activate " + GetConnectionMode());
        settingManager.add(KDCReaderSettingManager.Setting.ACTIVATED);
        if (connection != null) {
            connection.enableHandleDataListener(true);
            if (connection instanceof KDCServiceConnection) {
                if ((kdcDeviceInfo == null || kdcDeviceInfo.getModelConfig() == KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN) && connection.isConnected()) {
                    // Only one reload runs at a time: a previous one still alive is interrupted
                    // before a new one starts.
                    if (activateThread != null && activateThread.isAlive()) {
                        activateThread.interrupt();
                    }
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "It will retry getting KDCDeviceInfo asynchronously.");
                    notifyAsync = false;
                    // The connection is taken now, as Dispose may null the field while the reload
                    // runs.
                    final KDCConnection activeConnection = connection;
                    activateThread = new Thread(new Runnable() {
                        public void run() {
                            // The interrupt flag is checked only once, at the start, so an
                            // interrupt after this point does not stop the reload or the callback.
                            if (!Thread.currentThread().isInterrupted()) {
                                setCurrentDevice(activeConnection.getDevice());
                                configureKDCReader(activeConnection);
                                sendSignal(connLock, connCond);
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            if (listener != null) {
                                                listener.onActivated();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                    activateThread.start();
                }
            }
        }
        if (mainHandler != null && notifyAsync) {
            mainHandler.post(new Runnable() {
                public void run() {
                    if (listener != null)
                        listener.onActivated();
                }
            });
        }
    }

    /**
     * ACTIVATED is removed only for service connections, but data handling is turned off for any
     * connection.
     */
    public void DeactivateVSPCommunication()
    {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "DeActivate");
        if (connection != null) {
            if (connection instanceof KDCServiceConnection) {
                settingManager.remove(KDCReaderSettingManager.Setting.ACTIVATED);
            }
            connection.enableHandleDataListener(false);
        }
    }


    /**
     * eventFired is cleared when each KDCData packet arrives and set by the data thread after its
     * listener returns. It is volatile because it is written from different threads.
     */
    private boolean isEventFired() {
        return eventFired;
    }

    private void setEventFired(boolean eventFired) {
        this.eventFired = eventFired;
    }


    /**
     * eventFired is reset first, so even a rejected packet leaves it false. When a typed listener
     * is missing, the switch breaks with isHandled still false, and the packet goes to the general
     * listener. For example, an MSR packet with no MSR listener but a data listener set is
     * delivered by a DataThread.
     */
    @Override
    public void onDeviceDataReceived(KDCData dataPacket)
    {
        setEventFired(false);
        if (dataPacket == null) {
            Log.e("KDCReader", "wedgeData is null.");
            return;
        }

        if (mConnectionState != KDCConstants.CONNECTION_STATE_CONNECTED) {
            Log.e("KDCReader", "KDC Device is not connected.");
            return;
        }

        boolean isHandled = false;
        switch (dataPacket._dataType) {
            case BARCODE:
                if (barcodeDataReceivedListener == null) {
                    break;
                }
                // Each packet gets its own new thread. Interrupting the previous one only sets its
                // interrupt flag, and the listener call in run() is made either way.
                if (barcodeThread != null) {
                    barcodeThread.interrupt();
                }
                // A beep plays only when the agent is a KDCConnectionDeviceAgent and the packet
                // carries data. A tone or sound already playing is stopped first, so quick scans
                // restart the beep instead of overlapping it.
                if (connectionAgent instanceof KDCConnectionDeviceAgent) {
                    if (dataPacket._data != null) {
                        switch (readingBeep) {
                            case TONE:
                                try {
                                    if (toneGenerator != null) {
                                        toneGenerator.stopTone();
                                        toneGenerator.startTone(toneType, READING_BEEP_TONE_DURATION);
                                    }
                                } catch (RuntimeException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case SOUND:
                                if (soundPool != null) {
                                    soundPool.stop(soundStreamId);
                                    // Plays at full left and right volume, with priority 0, no
                                    // loop and normal rate.
                                    soundStreamId = soundPool.play(soundId, 1f, 1f, 0, 0, 1f);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                barcodeThread = new BarcodeDataThread(this, dataPacket);
                barcodeThread.start();
                isHandled = true;
                break;
            case UHF_LIST:
            case NFC:
                // Drop RFID tags already reported while unique filtering is on
                if (isUniqueUhfEnabled && dataPacket.GetNFCTagType() == KDCConstants.NFCTag.RFID) {
                    String epc = dataPacket.GetNFCData();
                    if (epc != null) {
                        // A repeated EPC returns from the whole method, so it reaches neither the
                        // NFC listener nor the general listener. A null EPC is not filtered.
                        // Entries are never removed here.
                        if (uniqueUhfData.containsKey(epc)) {
                            return;
                        } else {
                            uniqueUhfData.put(epc, epc);
                        }
                    }
                }
                if (nfcDataReceivedListener == null) {
                    break;
                }
                if (nfcThread != null) {
                    nfcThread.interrupt();
                }
                nfcThread = new NFCDataThread(this, dataPacket);
                nfcThread.start();
                isHandled = true;
                break;
            case MSR:
                if (msrDataReceivedListener == null) {
                    break;
                }
                if (msrThread != null) {
                    msrThread.interrupt();
                }
                msrThread = new MSRDataThread(this, dataPacket);
                msrThread.start();
                isHandled = true;
                break;
            case GPS:
                if (gpsDataReceivedListener == null) {
                    break;
                }
                if (gpsThread != null) {
                    gpsThread.interrupt();
                }
                gpsThread = new GPSDataThread(this, dataPacket);
                gpsThread.start();
                isHandled = true;
                break;
            default:
                break;
        }

        // The fallback for unknown types and for typed packets whose listener is missing.
        if (!isHandled) {
            if (dataReceivedListener == null) {
                return;
            }
            if (dataThread != null) {
                dataThread.interrupt();
            }
            dataThread = new DataThread(this, dataPacket);
            dataThread.start();
        }
    }

    /**
     * KPOS packets are delivered only when ParseData succeeds. This path does not check the
     * connection state and does not touch eventFired.
     */
    @Override
    public void onDeviceDataReceived(KPOSData dataPacket)
    {
        if (dataPacket.ParseData()) {
            if (posDataReceivedListener == null) {
                return;
            }
            if (posThread != null) {
                posThread.interrupt();
            }
            posThread = new KPOSDataThread(this, dataPacket);
            posThread.start();
        }
    }

    /**
     * The empty BARCODE packet goes through the normal path, so it is still subject to the state
     * check, and it reaches the barcode listener, or the general listener if there is none.
     */
    @Override
    public void onNoBarcodeDataReceived() {
        if(bIsSoftwareTrigger)
        {
            KDCData kdcData = new KDCData();
            kdcData._dataType = KDCConstants.DataType.BARCODE;
            onDeviceDataReceived(kdcData);
        }
    }

    @Override
    public boolean isDecryptRequired()
    {
        return isDecryptEnabled;
    }

    @Override
    public byte[] requestDecryptKey()
    {
        return aesKey;
    }

    /**
     * For a state with no connection: interrupts any configuration in progress, then notifies the
     * agent and wakes waiters.
     */
    private void connectionNone()
    {
        if (configThread != null) {
            configThread.interrupt();
        }
        long start = System.currentTimeMillis();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "connLock cnt:" + connLock.getHoldCount());
        notifyDisconnection();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "The time used to send signal all " + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Same as connectionNone, and afterwards resets disconnectByUser to false.
     */
    private void connectionLost()
    {
        if (configThread != null) {
            configThread.interrupt();
        }
        long start = System.currentTimeMillis();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "connLock cnt:" + connLock.getHoldCount());
        notifyDisconnection();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "The time used to send signal all " + (System.currentTimeMillis() - start) + "ms");
        synchronized (this) {
            disconnectByUser = false;
        }
    }

    /**
     * Unlike connectionNone and connectionLost, this does not interrupt configThread before
     * notifying.
     */
    private void connectionFailed()
    {
        long start = System.currentTimeMillis();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "connLock cnt:" + connLock.getHoldCount());
        notifyDisconnection();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "The time used to send signal all " + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * signalAll must be called while holding the lock, or it throws IllegalMonitorStateException.
     * The unlock is in finally so the lock is released even if signalling throws.
     */
    private void sendSignal(Lock lock, Condition condition)
    {
        lock.lock();
        try {
            connSignalled = true;
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * The agent is told first, then every thread waiting on connCond is woken.
     */
    private void notifyDisconnection()
    {
        this.connectionAgent.handleDisconnection();
        sendSignal(connLock, connCond);
    }

    /*
     * Lets an app query and configure a connected KDC reader through one object. Descriptive queries
     * such as model name, Bluetooth name and feature flags are answered from the cached kdcDeviceInfo,
     * and they fall back to "" or false whenever it is null. Settings and live state go to the device
     * instead: each is a short command code wrapped in a KDCCommand and run through execCommand, whose
     * KDCCommandResult gives a status flag, a raw byte payload and a string result. Setters usually
     * return that status, while getters convert the raw payload with KDCConverter or map it onto a
     * KDCConstants enum. Several commands are gated on feature checks of the cached info, so they
     * report false or null until that info exists.
     */

    /**
     * Enables attaching or removing the timestamp to the scan data.
     * @param enable Enable/disable attaching the timestamp.
     */
    public void EnableAttachTimestamp(boolean enable) {
        // Only the stored option changes; the KDC receives no command here.
        kdcSyncOptions.attachTimestamp = enable;
    }

    /**
     * Enables attaching or removing the current location of the KDC reader to the scan data.
     * @param enable Enable/disable attaching the KDC's location.
     */
    public void EnableAttachLocation(boolean enable) {
        // Stored in the same options object as the other attach flags, so the timestamp, location
        // and quantity choices combine rather than replace one another.
        kdcSyncOptions.attachLocation = enable;
    }

    /**
     * Enables attaching or removing the current scan quantity to the scan data.
     * @param enable Enable/disable attaching the KDC's scan quantity.
     */
    public void EnableAttachAppQuantity(boolean enable) {
        // Like the other attach flags, this takes effect only where the options object is later
        // read, not at this call.
        kdcSyncOptions.attachAppQuantity = enable;
    }

    /**
     * Sets the KDC's data delimiter separating the barcode data and the timestamp/location/appQuantity information.
     * @param dataDelimiter The selected KDC data delimiter.
     */
    public void SetDataDelimiter(KDCConstants.DataDelimiter dataDelimiter) {
        // The delimiter is stored exactly as given, null included; no default is substituted here.
        kdcSyncOptions.dataDelimiter = dataDelimiter;
    }

    /**
     * Sets the KDC's record delimiter separating multiple lots of barcode data and timestamp/location/appQuantity information.
     * @param recordDelimiter The selected KDC record delimiter.
     */
    public void SetRecordDelimiter(KDCConstants.RecordDelimiter recordDelimiter) {
        // Stored without validation, like the data delimiter; nothing is sent to the device.
        kdcSyncOptions.recordDelimiter = recordDelimiter;
    }

    /**
     * Gets general information about the currently connected KDC.
     *
     * @return  KDCDeviceInfo object containing information about the
     * currently connected KDC (serial number, model name, firmware version, etc.)
     */
    public KDCDeviceInfo GetKDCDeviceInfo() {
        // Returns the cached object itself, not a copy, so callers see later updates written by
        // GetKDCSerialNumber or GetKDCFirmwareVersion(true), and they get null when nothing is
        // cached.
        return kdcDeviceInfo;
    }

    /**
     * Gets the model name of the currently connected KDC.
     *
     * @return  String containing the connected KDC's model name.
     */
    public String GetKDCModelName() {
        // Returns an empty string rather than null when no info is cached, so callers can display
        // or compare the result without a null check.
        return kdcDeviceInfo != null ? kdcDeviceInfo.GetModelName() : "";
    }

    /**
     * Gets the serial number of the currently connected KDC.
     *
     * @return  String containing the connected KDC's serial number.
     */
    public String GetKDCSerialNumber() {

        // The serial number is fetched again on every call, but only when info is cached; with no
        // cached info the fetch is skipped entirely and "" is returned.
        if (kdcDeviceInfo != null) {
            String serialNumber = getSerialNumber();
            kdcDeviceInfo.setSerialNumber(serialNumber);
        }

        // Reads the serial back from kdcDeviceInfo rather than returning the local value, so the
        // result reflects whatever the setter above stored.
        return kdcDeviceInfo != null ? kdcDeviceInfo.GetSerialNumber() : "";
    }

    /**
     * Gets the cached firmware version received from the currently connected KDC when establishing the connection.
     *
     * @return  String containing the connected KDC's firmware version.
     */
    public String GetKDCFirmwareVersion() {
        // Delegates with false, so this overload never sends a command to the KDC.
        return GetKDCFirmwareVersion(false);
    }

    /**
     * Gets the firmware version of the currently connected KDC.
     *
     * @param getFromDevice true to retrieve the firmware version directly from the KDC or false to use the firmware version cached upon connection.
     * @return  String containing the connected KDC's firmware version.
     */
    public String GetKDCFirmwareVersion(boolean getFromDevice) {
        if (!getFromDevice) {
            // Cached path: answers from kdcDeviceInfo, or "" when nothing is cached.
            return kdcDeviceInfo != null ? kdcDeviceInfo.GetFirmwareVersion() : "";
        }

        // Device path: queried even when no info is cached, and the reply may be null.
        String firmwareVersion = getFirmwareVersion();
        // Refreshes the cache only when both a cache and a value exist, so a null reply never
        // wipes a known version. For example, with "A" cached, a reply of "B" updates the cache
        // and returns "B", while a null reply leaves "A" in place and returns "".
        if (kdcDeviceInfo != null && firmwareVersion != null) {
            kdcDeviceInfo.setFirmwareVersion(firmwareVersion);
        }

        return firmwareVersion != null ? firmwareVersion : "";
    }

    /**
     * Gets the firmware build of the currently connected device.
     *
     * @return  String containing the connected KDC's firmware build information.
     */
    public String GetKDCFirmwareBuild() {
        // The status is not checked; the caller receives getResult exactly as the command result
        // supplies it.
        return execCommand(new KDCCommand("Iv")).getResult();
    }

    /**
     * Gets the bluetooth device of the currently connected KDC.
     *
     * @return  BluetoothDevice object of the connected KDC.
     */
    public BluetoothDevice GetBluetoothDevice() {
        // Only a device that wraps a BluetoothDevice yields a value; a KDCDevice over any other
        // connection type returns null, as does having no device.
        KDCDevice<?> device = getCurrentDevice();
        return device != null && device.GetDevice() instanceof BluetoothDevice ? (BluetoothDevice)device.GetDevice() : null;
    }

    /**
     * Gets the bluetooth name of the currently connected KDC.
     *
     * @return  String containing the connected KDC's bluetooth name.
     */
    public String GetBluetoothName() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.GetBluetoothName() : "";
    }

    /**
     * Gets the bluetooth address of the currently connected KDC.
     *
     * @return  String containing the connected KDC's bluetooth address.
     */
    public String GetBluetoothAddress() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.GetBluetoothAddress() : "";
    }

    /**
     * Gets the connected KDC's bluetooth device.
     *
     * @return  BluetoothDevice object containing generic bluetooth information about the connected KDC.
     */
    public BluetoothDevice GetConnectedDevice() {
        // Same test as GetBluetoothDevice: null unless the current device wraps a BluetoothDevice.
        KDCDevice<?> device = getCurrentDevice();
        return device != null && device.GetDevice() instanceof BluetoothDevice ? (BluetoothDevice)device.GetDevice() : null;
    }

    /**
     * Gets the connected KDCDevice object.
     *
     * @return  a KDCDevice object containing the currently connected KDC device (null if nothing is connected).
     */
    public KDCDevice<?> GetConnectedDeviceEx() {
        // Hides the remembered device once IsConnected reports false, whereas GetCurrentDeviceEx
        // still returns it.
        return IsConnected() ? getCurrentDevice() : null;
    }

    /**
     * Gets the most recently connected KDCDevice object.
     *
     * @return  a KDCDevice object containing the most recently connected KDC device (null if nothing is connected).
     */
    public KDCDevice<?> GetCurrentDeviceEx() {
        // No connection check, so a device from an earlier connection can still be returned.
        return getCurrentDevice();
    }

    /**
     * Gets the bluetooth name of the currently connected KDC.
     *
     * @return  String containing the connected KDC's bluetooth name.
     */
    public String GetConnectedDeviceName() {
        // Gives the same value as GetBluetoothName, read from the cached info.
        return kdcDeviceInfo != null ? kdcDeviceInfo.GetBluetoothName() : "";
    }

    /**
     * Checks if the currently connected KDC contains a 2D imager.
     *
     * @return  true if the connected KDC contains a 2D imager or false otherwise.
     */
    public boolean IsModel2D() {
        // Like every feature check below, this reads the cached info with no round trip to the
        // KDC, and reports false when nothing is cached.
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsModel2D() : false;
    }

    /**
     * Checks if the KDC has a display.
     *
     * @return  true if the KDC has a display or false otherwise.
     */
    public boolean IsDisplay() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsDisp() : false;
    }

    /**
     * Checks whether the KDC supports Magnetic Stripe Reader.
     *
     * @return  true if MSR is supported or false otherwise.
     */
    public boolean IsMSRSupported() {
        // Reads only the cached capability flag; it sends no command.
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsMSR() : false;
    }

    /**
     * Checks whether the KDC supports GPS.
     *
     * @return  true if GPS is supported or false otherwise.
     */
    public boolean IsGPSSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsGPS() : false;
    }

    /**
     * Checks whether the KDC supports UHF.
     *
     * @return  true if UHF is supported or false otherwise.
     */
    public boolean IsUHFSupported() {
        // IsUHFSupported gates the UHF getters, the power-time and data-format setters and the
        // reading-mode methods; UHF power on/off and the power-level setter check isUHFAttached
        // instead.
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsUHF() : false;
    }

    /**
     * Checks whether the KDC supports NFC.
     *
     * @return  true if NFC is supported or false otherwise.
     */
    public boolean IsNFCSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsNFC() : false;
    }

    /**
     * Checks whether the KDC supports Vibration.
     *
     * @return  true if Vibration is supported or false otherwise.
     */
    public boolean IsVibratorSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsVib() : false;
    }

    /**
     * Checks whether the KDC has a flash.
     *
     * @return  true if the KDC has a flash or false otherwise.
     */
    public boolean IsFlashSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsFlash() : false;
    }

    /**
     * Checks whether the KDC supports KeyPad.
     *
     * @return  true if KeyPad is supported or false otherwise.
     */
    public boolean IsKeyPadSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsKeypad() : false;
    }

    /**
     * Checks whether the KDC supports Barcode.
     *
     * @return  true if Barcode is supported or false otherwise.
     */
    public boolean IsBarcodeSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsBarcode() : false;
    }

    /**
     * Checks whether the KDC supports Wi-Fi.
     *
     * @return  true if Wi-Fi is supported or false otherwise.
     */
    public boolean IsWiFiSupported() {
        // Gates IsWiFiInstalled and EnableWiFiPower only; the other Wi-Fi commands below are sent
        // without this check.
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsWiFi() : false;
    }

    /**
     * Checks whether the KDC supports POS.
     *
     * @return  true if POS is supported or false otherwise.
     */
    public boolean IsPOSSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsPOS() : false;
    }

    /**
     * Checks whether the KDC supports Passport Reader.
     *
     * @return  true if Passport Reader is supported or false otherwise.
     */
    public boolean IsPassportReaderSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsPassportReader() : false;
    }

    /**
     * Checks whether the KDC supports Finger Print.
     *
     * @return  true if Finger Print is supported or false otherwise.
     */
    public boolean IsFingerPrintSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsFingerPrint() : false;
    }


    /**
     * Checks whether the KDC supports Bluetooth.
     *
     * @return  true if Bluetooth is supported or false otherwise.
     */
    public boolean IsBluetoothSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsBluetooth() : false;
    }

    /**
     * Checks whether the KDC supports Magnetic stripe IC MSR.
     *
     * @return  true if Magnetic stripe IC MSR is supported or false otherwise.
     */
    public boolean IsMSRICSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsMSRIC() : false;
    }

    /**
     * Checks whether the KDC supports Social Distance.
     *
     * @return  true if Social Distance is supported or false otherwise.
     */
    public boolean IsSocialDistanceSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsSocialDistance() : false;
    }

    /**
     * Checks whether the KDC supports OCR.
     *
     * @return  true if OCR is supported or false otherwise.
     */
    public boolean IsOCRSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsOCR() : false;
    }

    /**
     * Checks whether the KDC supports MRZ.
     *
     * @return  true if MRZ is supported or false otherwise.
     */
    public boolean IsMRZSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsMRZ() : false;
    }

    /**
     * Checks whether the KDC is a new architecture model.
     *
     * @return  true if the connected KDC is a new architecture model or false otherwise.
     */
    public boolean IsNewArchitectureModel() {
        // Cached flag, false when no info is cached.
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsNewArchitectureModel() : false;
    }

    /**
     * Checks whether the KDC supports Feature Information Ex.
     *
     * @return  true if Feature Information Ex is supported or false otherwise.
     */
    public boolean IsFeatureInformationExSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsFeatureInformationEx() : false;
    }

    /**
     * Checks whether the KDC supports SLED.
     *
     * @return  true if SLED is supported or false otherwise.
     */
    public boolean IsSLEDSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsSLED() : false;
    }

    /**
     * Checks whether the connected KDC has a UHF module attached.
     *
     * @return  true if UHF module is attached to the connected KDC or false otherwise.
     */
    private boolean isUHFAttached() {
        // Used to gate the UHF power commands and the power-level setter; false when no info is
        // cached.
        return kdcDeviceInfo != null ? kdcDeviceInfo.isUHFAttached() : false;
    }

    /**
     * Checks whether the connected KDC has a MSR IC module attached.
     *
     * @return  true if MSR IC module is attached to the connected KDC or false otherwise.
     */
    private boolean isMSRICAttached() {
        // Cached flag, false when no info is cached.
        return kdcDeviceInfo != null ? kdcDeviceInfo.isMSRICAttached() : false;
    }

    /**
     * Checks the Wi-Fi module is installed in the KDC for Wi-Fi enabled KDC models.
     *
     * @return  true if Wi-Fi module is installed or false otherwise.
     */
    public boolean IsWiFiInstalled() {
        // Returns false without any command when the cached info lacks Wi-Fi support or no info is
        // cached.
        if (!IsWiFiSupported())
            return false;

        // The raw payload is turned into a boolean by KDCConverter.ToBoolean; the status flag is
        // not consulted first.
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GwQ")).getRawResult());
    }

    /**
     * Enables/disables the Wi-Fi power for Wi-Fi enabled KDC models.
     *
     * @param enable true to enable/power-up the KDC's wi-fi or false to disable/power-down the KDC's Wi-Fi.
     * @return  true if the wi-fi state was successfully set or false if
     * Wi-Fi is not supported or if the enable/disable was unsuccessful.
     */
    public boolean EnableWiFiPower(boolean enable) {
        // Same gate as IsWiFiInstalled: a model without Wi-Fi support gets no command and the
        // method returns false.
        if (!IsWiFiSupported())
            return false;

        // The boolean argument is sent with no terminator set, and the command status becomes the
        // return value.
        return execCommand(new KDCCommand("GwPS", enable)).getStatus();
    }

    /**
     * Requests if Wi-Fi power is enabled for Wi-Fi enabled KDC models.
     *
     * @return  true if the KDC Wi-Fi is powered-up/enabled or false if it is powered-off/disabled.
     */
    public boolean IsWiFiPowerEnabled() {
        // Unlike EnableWiFiPower, this is not gated on IsWiFiSupported, so the query goes out
        // whatever the cached feature flags say.
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GwPG")).getRawResult());
    }

    /**
     * Allows/disables Wi-Fi auto connection (auto find and connect) for Wi-Fi enabled KDC models.
     *
     * @param enable true to allow Wi-Fi auto connection (auto find and connect) or false to disable Wi-Fi auto connection (auto find and connect).
     * @return  true if the Wi-Fi auto connection was successfully set or false if the Wi-Fi auto connection was unsuccessful.
     */
    public boolean EnableWiFiAutoConnect(boolean enable) {
        // Status-only result; the device's new setting is not read back.
        return execCommand(new KDCCommand("GwCS", enable)).getStatus();
    }

    /**
     * Requests if Wi-Fi auto connection (auto find and connect) is enabled for Wi-Fi enabled KDC models.
     *
     * @return  true if the KDC Wi-Fi auto connection is enabled or false if it is disabled.
     */
    public boolean IsWiFiAutoConnectEnabled() {
        // Converts the raw reply with ToBoolean, without checking the status.
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GwCG")).getRawResult());
    }

    /**
     * Sets the IP address of the remote server to which the KDC will connect for Wi-Fi enabled KDC models.
     *
     * @param serverIP String containing the IP address of the remote server to connect to.
     * @return  true if the wireless server IP was successfully set or false if the wireless server IP was unsuccessfully set.
     */
    public boolean SetWiFiServerIPAddress(String serverIP) {
        return execCommand(new KDCCommand("GwSIS",
                serverIP != null ? serverIP : "0.0.0.0").setTerminator("\r")).getStatus();
    }

    /**
     * Requests the IP address of the remote server to which the KDC is currently connected for Wi-Fi enabled KDC models.
     *
     * @return  String containing the IP address of the remote server that the KDC is connected to.
     */
    public String GetWiFiServerIPAddress() {
        // Returns the text result without checking the status.
        return execCommand(new KDCCommand("GwSIG")).getResult();
    }

    /**
     * Sets the URL address of the remote server to which the KDC will connect for Wi-Fi enabled KDC models.
     *
     * @param serverURL String containing the URL address of the remote server to connect to.
     * @return  true if the wireless server URL was successfully set or false if the wireless server URL was unsuccessfully set.
     */
    public boolean SetWiFiServerURLAddress(String serverURL) {
        // A null URL is sent as an empty string and carriage-return terminated.
        return execCommand(new KDCCommand("GwSUS",
                serverURL != null ? serverURL : "").setTerminator("\r")).getStatus();
    }

    /**
     * Requests the URL address of the remote server to which the KDC is currently connected for Wi-Fi enabled KDC models.
     *
     * @return  String containing the URL address of the remote server that the KDC is connected to.
     */
    public String GetWiFiServerURLAddress() {
        // Text result, status not checked.
        return execCommand(new KDCCommand("GwSUG")).getResult();
    }

    /**
     * Sets the port number of the destination server to connect for Wi-Fi enabled KDC models.
     *
     * @param port int containing the port number of the destination server.
     * @return  true if the wireless server port number was successfully set or false if the wireless server port number was unsuccessfully set.
     */
    public boolean SetWiFiServerPortNumber(int port) {
        // A numeric argument, so it is terminated with '#' like the other int setters.
        return execCommand(new KDCCommand("GwSNS", port).setTerminator("#")).getStatus();
    }

    /**
     * Requests the port number of the destination server to which the KDC is currently connected for Wi-Fi enabled KDC models.
     *
     * @return  int containing the port number of the destination server.
     */
    public int GetWiFiServerPortNumber() {
        // The port comes back as raw bytes, which KDCConverter.ToInt32 turns into an int; the
        // status is not checked first.
        return KDCConverter.ToInt32(execCommand(new KDCCommand("GwSNG")).getRawResult());
    }

    /**
     * Sets the Wi-Fi protocol to be used for the KDC data transmission for Wi-Fi enabled KDC models.
     *
     * @param protocol WiFiProtocol that you want to set.
     * @return  true if the Wi-Fi protocol was successfully set or false if the Wi-Fi protocol was unsuccessfully set.
     */
    public boolean SetWiFiProtocol(KDCConstants.WiFiProtocol protocol) {
        // Null is rejected locally, before any command is sent.
        if (protocol == null)
            return false;

        // The protocol is sent as its enum ordinal, so reordering the WiFiProtocol constants would
        // change what the device receives and what GetWiFiProtocol decodes.
        return execCommand(new KDCCommand("GwSLS", protocol.ordinal()).setTerminator("#")).getStatus();
    }

    /**
     * Retrieves the Wi-Fi protocol set in the connected KDC for Wi-Fi enabled KDC models.
     *
     * @return  WiFiProtocol that reflects the protocol set in the connected KDC.
     */
    public KDCConstants.WiFiProtocol GetWiFiProtocol() {
        KDCCommandResult result = execCommand(new KDCCommand("GwSLG"));
        // UDP is the fallback whenever the reply matches no constant's ordinal.
        KDCConstants.WiFiProtocol protocol = KDCConstants.WiFiProtocol.UDP;
        int protocolInteger = KDCConverter.ToInt32(result.getRawResult());
        // Linear search over ordinals. For example, a reply that converts to 1 selects the
        // constant at position 1, while a value past the last ordinal, or a negative one, leaves
        // UDP.
        for (KDCConstants.WiFiProtocol item : KDCConstants.WiFiProtocol.values()) {
            if (protocolInteger == item.ordinal()) {
                protocol = item;
                break;
            }
        }

        return protocol;
    }

    /**
     * Enables/disables the usage of a Secure Socket Layer (SSL) protocol between the KDC and the Server for Wi-Fi enabled KDC models.
     *
     * @param enable true to allow SSL or false to disable SSL.
     * @return  true if the SSL state was successfully set or false if the SSL state was unsuccessfully set.
     */
    public boolean EnableWiFiSSL(boolean enable) {
        // The boolean is sent without a terminator, as with the other enable commands.
        return execCommand(new KDCCommand("GwSSS", enable)).getStatus();
    }

    /**
     * Requests the SSL state on the KDC for Wi-Fi enabled KDC models.
     *
     * @return  true if SSL is enabled or false if it is disabled.
     */
    public boolean IsWiFiSSLEnabled() {
        // ToBoolean of the raw reply; the status is not checked.
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GwSSG")).getRawResult());
    }

    /**
     * Sets the destination server page where the internal WEB client should send the received data for Wi-Fi enabled KDC models.
     *
     * @param serverPage String containing the name of the server page where the webclient should send the data.
     * @return  true if the server page was successfully set or false if the server page was unsuccessfully set.
     */
    public boolean SetWiFiServerPage(String serverPage) {
        // A null page name is sent as an empty string and carriage-return terminated.
        return execCommand(new KDCCommand("GwSPS",
                serverPage != null ? serverPage : "").setTerminator("\r")).getStatus();
    }

    /**
     * Requests the destination server page where the internal WEB client should send the received data for Wi-Fi enabled KDC models.
     *
     * @return  String containing the name of the server page where the webclient should send the data.
     */
    public String GetWiFiServerPage() {
        // Text result, returned as given.
        return execCommand(new KDCCommand("GwSPG")).getResult();
    }

    /**
     * Sets the Certification data needed for a SSL with Mutual Authentication connection for Wi-Fi enabled KDC models.
     *
     * @param certification imported certificate file byte data.
     * @return  true if the SSL certification was successfully set or false otherwise.
     */
    public boolean SetWiFiCertification(byte[] certification) {
        // Null data is refused locally: the method returns false and sends nothing.
        if (certification == null)
            return false;

        // Sends the byte count ahead of the bytes themselves; an empty array sends a length of 0
        // with no data.
        return execCommand(new KDCCommand("GwSCS", certification.length, certification)).getStatus();
    }

    /**
     * Gets the Certification data from a SSL with Mutual Authentication connection for Wi-Fi enabled KDC models.
     *
     * @return  byte array of the certification data or null if the request failed.
     */
    public byte[] GetWiFiCertification() {
        // Data is returned only when the status succeeded and raw data exists; otherwise the
        // result is null.
        KDCCommandResult result = execCommand(new KDCCommand("GwSCG"));
        byte[] retval = null;
        if (result.getStatus() && result.getRawResult() != null) {
            // Drops the first two bytes of the reply and copies the rest. For example, a 10-byte
            // reply yields an 8-byte array holding reply bytes 2 through 9.
            retval = new byte[result.getRawResult().length - 2];
            System.arraycopy(result.getRawResult(), 2, retval, 0, result.getRawResult().length - 2);
        }

        return retval;
    }

    /**
     * Sets the SSID (Wi-Fi Network Name) for the KDC access point for Wi-Fi enabled KDC models.
     *
     * @param ssid String containing the name of the SSID on the KDC access point.
     * @return  true if the SSID was successfully set or false if the SSID was unsuccessfully set.
     */
    public boolean SetWiFiApSSID(String ssid) {
        // A null SSID is sent as an empty string, carriage-return terminated like the other string
        // setters.
        return execCommand(new KDCCommand("GwASS",
                ssid != null ? ssid : "").setTerminator("\r")).getStatus();
    }

    /**
     * Requests the SSID (Wi-Fi Network Name) for the KDC access point for Wi-Fi enabled KDC models.
     *
     * @return  String containing the name of the SSID on the KDC access point.
     */
    public String GetWiFiApSSID() {
        // Text result, status not checked.
        return execCommand(new KDCCommand("GwASG")).getResult();
    }

    /**
     * Sets the PassCode (Password) for KDC access point for Wi-Fi enabled KDC models.
     *
     * @param passCode String containing the passcode of the KDC access point.
     * @return  true if the passcode was successfully set or false if the passcode was unsuccessfully set.
     */
    public boolean SetWiFiApPasscode(String passCode) {
        // A null passcode is sent as an empty string.
        return execCommand(new KDCCommand("GwAPS",
                passCode != null ? passCode : "").setTerminator("\r")).getStatus();
    }

    /**
     * Requests the PassCode (Password) for KDC access point for Wi-Fi enabled KDC models.
     *
     * @return  String containing the passcode of the KDC access point.
     */
    public String GetWiFiApPasscode() {
        // Returned as plain text from the command result.
        return execCommand(new KDCCommand("GwAPG")).getResult();
    }

    /**
     * Requests the current connection mode of the KDC.
     *
     * @return  KDCConnectionMode that indicates the current connection mode of the KDC.
     */
    public KDCConstants.KDCConnectionMode GetKDCConnectionMode() {
        // The raw reply is converted to an int and mapped by KDCConnectionMode.getMode; the status
        // is not checked before mapping.
        return KDCConstants.KDCConnectionMode.getMode(KDCConverter.ToInt32(execCommand(new KDCCommand(
                "GhCG")).getRawResult()));
    }

    /**
     * Sets the connection mode of the KDC.
     *
     * @param connectionMode Specified KDC connection mode that should be set.
     * @return  true if the connection mode was successfully set or false if the connection mode was unsuccessfully set.
     */
    public boolean SetKDCConnectionMode(KDCConstants.KDCConnectionMode connectionMode) {
        // Null is refused locally.
        if (connectionMode == null)
            return false;

        // Sends the mode's getValue() rather than its ordinal, so the value the device receives
        // does not depend on the order of the constants.
        return execCommand(new KDCCommand("GhCS",
                connectionMode.getValue()).setTerminator("#")).getStatus();
    }

    /**
     * Requests the external KDC charging status.
     *
     * @return true if external KDC charging is enabled or false otherwise.
     */
    public boolean GetChargingStatus() {
        // Reads the charging flag that SetChargingStatus writes, via ToBoolean of the raw reply.
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GhPG")).getRawResult());
    }

    /**
     * Enables/disables the External KDC charging.
     *
     * @param enable true to enable external KDC charging or false to disable external KDC charging
     * @return  true if the KDC charging status was successfully set or false if the KDC charging status was unsuccessfully set.
     */
    public boolean SetChargingStatus(boolean enable) {
        // Boolean argument, no terminator; the status is returned.
        return execCommand(new KDCCommand("GhPS", enable)).getStatus();
    }

    /**
     * Requests the Charge Threshold/Cutoff of the External KDC Charging.
     *
     * @return ChargingThreshold indicating the current threshold/cutoff of the KDC charging.
     */
    public KDCConstants.ChargingThreshold GetChargingThreshold() {
        // The int reply is mapped through ChargingThreshold.getThreshold, with no status check.
        return KDCConstants.ChargingThreshold.getThreshold(KDCConverter.ToInt32(execCommand(new KDCCommand(
                "GhTG")).getRawResult()));
    }

    /**
     * Sets the Charge Threshold/Cutoff point of the External KDC Charging.
     *
     * @param threshold Specified KDC Charging Threshold that should be set.
     * @return  true if the KDC Charging Threshold was successfully set or false if it was unsuccessfully set.
     */
    public boolean SetChargingThreshold(KDCConstants.ChargingThreshold threshold) {
        // Null is refused before any command is sent.
        if (threshold == null)
            return false;

        // GetValue supplies the number that is sent, terminated with '#'.
        return execCommand(new KDCCommand("GhTS",
                threshold.GetValue()).setTerminator("#")).getStatus();
    }

    /**
     * Requests the current Hibernation Timeout.
     *
     * @return  HibernationTimeout indicating the current Hibernation Timeout.
     */
    public KDCConstants.HibernationTimeout GetHibernationTimeout() {
        // Looked up by value, not by ordinal, through getHibernationTimeoutByValue.
        return KDCConstants.HibernationTimeout.getHibernationTimeoutByValue(KDCConverter.ToInt32(execCommand(new KDCCommand(
                "GPHG")).getRawResult()));
    }

    /**
     * Sets the Hibernation Timeout of the KDC.
     *
     * @param timeout Specified KDC Hibernation Timeout that should be set.
     * @return  true if the KDC Hibernation Timeout was successfully set or false if it was unsuccessfully set.
     */
    public boolean SetHibernationTimeout(KDCConstants.HibernationTimeout timeout) {
        // Null is refused before sending.
        if (timeout == null)
            return false;

        // Sent as GetValue with a '#' terminator, matching the value-based lookup in the getter.
        return execCommand(new KDCCommand("GPHS",
                timeout.GetValue()).setTerminator("#")).getStatus();
    }

    /**
     * Sends a raw data command to the KDC and waits for a response for the specified amount of time.
     *
     * @param commandData the command data to be passed to the KDC.
     * @param delay the amount of time in milliseconds to wait for a response (0 or less to send without waiting).
     * @param wakeupNeeded true if the KDC should be woken up before the command is sent or false otherwise.
     * @return  response KDCRawResult containing the response data and status returned by the KDC, or null if no response was awaited.
     */
    public KDCRawResult SendKDCCommand(byte[] commandData, int delay, boolean wakeupNeeded) {
        // The command is built before the null check, but it is sent only when the data is
        // non-null and a device is connected; otherwise the method returns null.
        KDCCommand command = new KDCCommand(commandData);
        KDCRawResult retval = null;
        if (commandData != null && IsConnected()) {
            // The wake-up flag is applied on both the waiting and the non-waiting path.
            command.setWakeupNeeded(wakeupNeeded);
            // A positive delay selects a send that waits, with the wait time set to that delay;
            // for example, 300 waits for a reply and wraps it, while 0 or a negative delay sends
            // through execCommandNoWait and returns null.
            if (delay > 0) {
                command.setWaitTime(delay);
                KDCCommandResult cmdResult = execCommand(command);
                // Only the raw bytes and the status are copied into the KDCRawResult; the string
                // result is not carried over.
                retval = new KDCRawResult(cmdResult.getRawResult(), cmdResult.getStatus());
            }
            else {
                execCommandNoWait(command);
            }
        }

        return retval;
    }

    /**
     * Requests the extended KDC battery level.
     *
     * @return  int containing the extended battery level of the KDC.
     */
    public int GetExtendedBatteryLevel() {
        // The level is whatever int the raw reply converts to; no status check.
        return KDCConverter.ToInt32(execCommand(new KDCCommand("Gx")).getRawResult());
    }

    /**
     * Checks if Automatic Power-Off when the Battery is very low is enabled.
     *
     * @return  true if Automatic Power-Off when the Battery is very low is enable or false otherwise.
     */
    public boolean IsLowBatteryPowerOffEnabled() {
        // ToBoolean of the raw reply, status not checked.
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GyPG")).getRawResult());
    }

    /**
     * Enables/disables the Automatic Power-Off when the Battery is very low.
     *
     * @param enable True to enable Automatic Power-Off when the Battery is very low or False to disable Automatic Power-Off when the Battery is very low.
     * @return  true if the Automatic Power-Off when the Battery was successfully set or false if it was unsuccessfully set.
     */
    public boolean EnableLowBatteryPowerOff(boolean enable) {
        // Boolean argument without terminator; status returned.
        return execCommand(new KDCCommand("GyPS", enable)).getStatus();
    }

    /**
     * Gets the current USB operation mode.
     *
     * @return USB Mode object which represents the current USB operation mode.
     */
    public KDCConstants.USBMode GetUSBMode() {
        // Unlike most getters here, this checks the status and returns null on failure.
        KDCCommandResult result = execCommand(new KDCCommand("GnUG"));
        // Uses ToInt32Ex, not ToInt32, on the raw reply, then maps the result by value.
        return result.getStatus() ? KDCConstants.USBMode.getUSBModeByValue(KDCConverter.ToInt32Ex(result.getRawResult())) : null;
    }

    /**
     * Sets the KDC's USB Operation Mode.
     *
     * @param usbMode The selected USB Operation Mode.
     */
    public void SetUSBMode(KDCConstants.USBMode usbMode) {
        // No reply is awaited and nothing is returned, so the caller cannot tell whether the mode
        // changed; usbMode must be non-null because GetValue is called on it.
        execCommandNoWait(new KDCCommand("GnUS", usbMode.GetValue()).setTerminator("#"));
    }

    /**
     * Set the desired reading beep to be played for reading completion.
     *
     * @param readingBeep The desired reading beep.
     */
    public void GenerateReadingBeep(KDCConstants.ReadingBeep readingBeep) {
        // Null maps to NONE, which keeps the field non-null.
        this.readingBeep = (readingBeep == null) ? KDCConstants.ReadingBeep.NONE : readingBeep;
    }

    /**
     * Sets the reading beep tone type.
     *
     * @param toneType The tone type for the reading beep sound.
     */
    public void SetReadingBeepToneType(int toneType) {
        // Any int is accepted and stored as is.
        this.toneType = toneType;
    }

    /**
     * Sets/changes the reading beep sound.
     *
     * @param context The application context.
     * @param soundResId The new beep sound resource id.
     */
    public void SetReadingBeepSound(Context context, int soundResId) {
        // Does nothing unless a sound pool exists, so the call is silently ignored before the pool
        // is set up.
        if (soundPool != null) {
            // The old sound is unloaded before the new one is loaded, so the pool does not keep
            // both.
            soundPool.unload(soundId);
            // Passes priority 1 to SoundPool.load; the returned id replaces soundId for later
            // playback.
            soundId = soundPool.load(context, soundResId, 1);
        }
    }

    /**
     * Checks if the scan key module event is enabled or disabled.
     *
     * @return  true if the scan key module event is enabled or false if it is disabled.
     */
    public boolean IsScanKeyEventEnabled() {
        // ToBoolean of the raw reply, without a status check.
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GVEG")).getRawResult());
    }

    /**
     * Enables/disables the scan key module event.
     *
     * @param enable True to enable the scan key module event or False to disable the scan key module event.
     * @return  true if the scan key module event was successfully set or false if it was unsuccessfully set.
     */
    public boolean EnableScanKeyEvent(boolean enable) {
        // Status of the set command is the return value.
        return execCommand(new KDCCommand("GVES", enable)).getStatus();
    }

    /**
     * Asks the KDC for its charging state.
     *
     * @return  the status of the charging request.
     */
    public boolean IsKDCChargingStatus() {
        // The answer is the command status, not the raw payload.
        return execCommand(new KDCCommand("GVb")).getStatus();
    }

    /**
     * Gets the feature model string.
     *
     * @return  A string containing the information about enabled/disabled KDC properties and their model values.
     */
    public String GetModelFeatureString() {
        // Text form of the command result, returned straight from the device.
        return execCommand(new KDCCommand("IC")).getResult();
    }

    /**
     * Checks whether the UHF module is powered on.
     *
     * @return  true if the UHF module is powered on.
     */
    public boolean IsUHFPowerEnabled() {
        // Requires the cached info to report an attached UHF module, not merely UHF support.
        if (!isUHFAttached())
            return false;

        // ToBoolean of the raw reply, status not checked.
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GRUPG")).getRawResult());
    }

    /**
     * Enables/disables the UHF power.
     *
     * @param enable true to enable the UHF power or false to disable the UHF power.
     * @return  true if the UHF power was set successfully or false if the UHF power was unsuccessfully set.
     */
    public boolean EnableUHFPower(boolean enable) {
        // Same attachment gate as IsUHFPowerEnabled: without it nothing is sent and false is
        // returned.
        if (!isUHFAttached())
            return false;

        return execCommand(new KDCCommand("GRUPS", enable)).getStatus();
    }

    /**
     * Gets the currently set UHF automatic power on time.
     *
     * @return  UHFPowerTime that indicates the currently set UHF automatic power on time.
     */
    public KDCConstants.UHFPowerTime GetUHFPowerOnTime() {
        // Null covers three cases: no UHF support, no cached info, and a failed request.
        KDCConstants.UHFPowerTime powerTime = null;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUOG"));
            // Only a successful reply is mapped through getPowerTime.
            if (result.getStatus())
                powerTime = KDCConstants.UHFPowerTime.getPowerTime(KDCConverter.ToInt32(result.getRawResult()));
        }

        return powerTime;
    }

    /**
     * Sets the desired UHF automatic power on time.
     *
     * @param powerTime UHFPowerTime that indicates the desired UHF automatic power on time.
     * @return  true if the UHF automatic power on time was set successfully or false if the UHF automatic power on time was unsuccessfully set.
     */
    public boolean SetUHFPowerOnTime(KDCConstants.UHFPowerTime powerTime) {
        // Both a missing UHF feature and a null argument return false without sending.
        if (!IsUHFSupported() || powerTime == null)
            return false;

        // Sent as an ordinal, so the order of the UHFPowerTime constants is part of what the
        // device receives; the power-off setter does the same.
        return execCommand(new KDCCommand("GRUOS",
                powerTime.ordinal()).setTerminator("#")).getStatus();
    }

    /**
     * Gets the currently set UHF automatic power off time.
     *
     * @return  UHFPowerTime that indicates the currently set UHF automatic power off time.
     */
    public KDCConstants.UHFPowerTime GetUHFPowerOffTime() {
        // Same shape as GetUHFPowerOnTime with a different command code; null when unsupported or
        // failed.
        KDCConstants.UHFPowerTime powerTime = null;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUFG"));
            if (result.getStatus())
                powerTime = KDCConstants.UHFPowerTime.getPowerTime(KDCConverter.ToInt32(result.getRawResult()));
        }

        return powerTime;
    }

    /**
     * Sets the desired UHF automatic power off time.
     *
     * @param powerTime UHFPowerTime that indicates the desired UHF automatic power off time.
     * @return  true if the UHF automatic power off time was set successfully or false if the UHF automatic power off time was unsuccessfully set.
     */
    public boolean SetUHFPowerOffTime(KDCConstants.UHFPowerTime powerTime) {
        // Same guards as SetUHFPowerOnTime.
        if (!IsUHFSupported() || powerTime == null)
            return false;

        return execCommand(new KDCCommand("GRUFS",
                powerTime.ordinal()).setTerminator("#")).getStatus();
    }

    /**
     * Gets the currently set UHF data format.
     *
     * @return  UHFDataFormat that indicates the currently set UHF data format.
     */
    public KDCConstants.UHFDataFormat GetUHFDataFormat() {
        // Null when UHF is unsupported or the request fails; otherwise the int reply is mapped by
        // getDataFormat.
        KDCConstants.UHFDataFormat dataFormat = null;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUDG"));
            if (result.getStatus())
                dataFormat = KDCConstants.UHFDataFormat.getDataFormat(KDCConverter.ToInt32(result.getRawResult()));
        }

        return dataFormat;
    }

    /**
     * Sets the desired UHF data format.
     *
     * @param dataFormat UHFDataFormat indicating the desired UHF data format.
     * @return  true if the data format was set successfully or false if the data format was unsuccessfully set.
     */
    public boolean SetUHFDataFormat(KDCConstants.UHFDataFormat dataFormat) {
        // Null format or missing UHF support returns false without sending.
        if (!IsUHFSupported() || dataFormat == null)
            return false;

        // Ordinal-based, like the other UHF enum setters.
        return execCommand(new KDCCommand("GRUDS",
                dataFormat.ordinal()).setTerminator("#")).getStatus();
    }

    /**
     * Gets the currently set UHF (RFID Reader) power level.
     *
     * @return  UHFPowerLevel that indicates the currently set UHF (RFID Reader) power level.
     */
    public KDCConstants.UHFPowerLevel GetUHFPowerLevel() {
        // Gated on IsUHFSupported; null when unsupported or the reply status fails.
        KDCConstants.UHFPowerLevel powerLevel = null;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUAG"));
            if (result.getStatus())
                powerLevel = KDCConstants.UHFPowerLevel.getPowerLevel(KDCConverter.ToInt32(result.getRawResult()));
        }

        return powerLevel;
    }

    /**
     * Sets the desired UHF (RFID Reader) power level.
     *
     * @param powerLevel UHFPowerLevel that indicates the desired UHF (RFID Reader) power.
     * @return  true if the UHF (RFID Reader) power was set successfully or false if the UHF (RFID Reader) power was unsuccessfully set.
     */
    public boolean SetUHFPowerLevel(KDCConstants.UHFPowerLevel powerLevel) {
        // This setter checks isUHFAttached, whereas GetUHFPowerLevel checks IsUHFSupported, so the
        // getter can query a model on which this setter returns false.
        if (!isUHFAttached() || powerLevel == null)
            return false;

        // Sets a wait time of 5000, the same unit SendKDCCommand passes its millisecond delay in,
        // and the longest explicit wait in this class.
        return execCommand(new KDCCommand("GRUAS",
                powerLevel.ordinal()).setTerminator("#").setWaitTime(5000)).getStatus();
    }

    /**
     * Checks if UHF Single Read mode is enabled.
     *
     * @return  true if the UHF Single Read mode is enabled.
     */
    public boolean IsUHFSingleReadEnabled() {
        // -1 matches no reading mode, so an unsupported model or a failed request reports false.
        int readingMode = -1;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GROG"));
            if (result.getStatus())
                readingMode = KDCConverter.ToInt32(result.getRawResult());
        }

        // reading mode 0 is single read
        return readingMode == 0;
    }

    /**
     * Enables UHF Single Read mode.
     *
     * @return  true if the UHF Single Read mode was enabled successfully or false if the UHF Single Read mode was unsuccessfully set.
     */
    public boolean EnableUHFSingleRead() {
        // Writes mode 0; without UHF support nothing is sent and false is returned.
        return IsUHFSupported()
                ? execCommand(new KDCCommand("GROS", 0)).getStatus()
                : false;
    }

    /**
     * Checks if UHF Multiple Read mode is enabled.
     *
     * @return  true if the UHF Multiple Read mode is enabled.
     */
    public boolean IsUHFMultipleReadEnabled() {
        // Unlike IsUHFSingleReadEnabled, the reply is converted without checking its status, so
        // the result depends on whatever ToInt32 returns for the raw data of a failed request.
        int readingMode = -1;
        if (IsUHFSupported())
            readingMode = KDCConverter.ToInt32(execCommand(new KDCCommand("GROG")).getRawResult());

        // reading mode 1 is multiple read
        return readingMode == 1;
    }

    /**
     * Enables UHF Multiple Read mode.
     *
     * @return  true if the UHF Multiple Read mode was enabled successfully or false if the UHF Multiple Read mode was unsuccessfully set.
     */
    public boolean EnableUHFMultipleRead() {
        // Writes mode 1, the value IsUHFMultipleReadEnabled tests for; without UHF support nothing
        // is sent.
        return IsUHFSupported()
                ? execCommand(new KDCCommand("GROS", 1)).getStatus()
                : false;
    }

    /*
     * Wraps the reader's UHF module in getters and setters. Each one checks UHF support or module
     * attachment, sends one or two text commands through execCommand, and turns the returned
     * KDCCommandResult into a typed value, a boolean, or -1/null on failure. Numeric setters clamp
     * their argument into a fixed range before sending and add a "#" terminator. Two-step operations
     * such as the read tag mode and the channel list send their commands in a set order, and setting a
     * channel list first turns smart hopping off. Tag reading and tag selection report through a
     * UHFStatus whose error code parseUHFResponseHeader fills in, while SendUHFUniqueTag and
     * ClearUHFUniqueTag reset the shared unique-tag fields.
     */
	
	/**
	 * Gets the UHF Read Mode. {@link KDCConstants.UHFReadMode}.
	 * @return Returns the UHF Read Mode, or null if it could not be read.
	 */
	public KDCConstants.UHFReadMode GetUHFReadMode()
	{
		// Stays null when UHF is unsupported or the command reports failure. Otherwise the raw
		// result is converted with ToInt32 and mapped through getReadMode.
		KDCConstants.UHFReadMode ret = null;
		
		// check that UHF is supported.
		if(this.IsUHFSupported())
		{
			// send command to get UHF Read Mode.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRRG"));
			
			// check result status.
			if(result.getStatus())
			{
				// store result value.
				ret = KDCConstants.UHFReadMode.getReadMode(KDCConverter.ToInt32(result.getRawResult()));
			}
		}
		
		return ret;
	}
	
	/**
	 * Set UHF Read Mode. {@link KDCConstants.UHFReadMode}.
	 * @param readMode The read mode to set.
	 * @return If operation was sent correctly then true, otherwise false.
	 */
	public boolean SetUHFReadMode(KDCConstants.UHFReadMode readMode)
	{
		// The mode is sent as its enum ordinal, so reordering the UHFReadMode constants changes
		// the number the reader receives. A round trip with GetUHFReadMode depends on getReadMode
		// using the same numbering.
		boolean ret = false;
		
		// check that UHF is supported and read mode is not null.
		if(this.IsUHFSupported() && readMode != null)
		{
			// send command to set UHF Read Mode.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRRS", readMode.ordinal()));
			
			// set return value.
			ret = result.getStatus();
		}
		
		return ret;
	}
	
	/**
	 * Gets the UHF Data Type. {@link KDCConstants.UHFDataType}.
	 * @return Returns the UHF Data Type, or null if it could not be read.
	 */
	public KDCConstants.UHFDataType GetUHFDataType()
	{
		// Same pattern as GetUHFReadMode: null unless UHF is supported and the command succeeds,
		// in which case the integer result is mapped through getDataType.
		KDCConstants.UHFDataType ret = null;
		
		// check that UHF is supported.
		if(this.IsUHFSupported())
		{
			// send command to get UHF Data Type.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUMG"));
			
			// check result status.
			if(result.getStatus())
			{
				// store result value.
				ret = KDCConstants.UHFDataType.getDataType(KDCConverter.ToInt32(result.getRawResult()));
			}
		}
		
		return ret;
	}
	
	/**
	 * Set UHF Data Type. {@link KDCConstants.UHFDataType}.
	 * @param dataType Choose between EPC or TID or EPC and TID.
	 * @return If operation was sent correctly then true, otherwise false.
	 */
	public boolean SetUHFDataType(KDCConstants.UHFDataType dataType)
	{
		// Sent as the enum ordinal with a "#" terminator. SendUHFUniqueTag relies on this return
		// value to decide whether unique tags become enabled.
		boolean ret = false;
		
		// check that UHF is supported and dataType is not null.
		if(this.IsUHFSupported() && dataType != null)
		{
			// send command to set UHF Data Type.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUMS", dataType.ordinal()).setTerminator("#"));
			
			// set return value.
			ret = result.getStatus();
		}
		
		return ret;
	}
	
	/**
	 * Wether UHF Duplicate is enabled.
	 * @return If enabled then true, if disabled then false.
	 */
	public boolean IsUHFDuplicateCheckEnabled()
	{
		// The answer comes from converting the raw result directly. getStatus is not consulted
		// here, unlike the integer getters, which return -1 on failure.
		boolean ret = false;
		
		if(!this.IsUHFSupported())
		{
			return ret;
		}
		
		// send command to check if UHF Duplicate is enabled/disabled.
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUdG"));
		
		// get result value.
		ret = KDCConverter.ToBoolean(result.getRawResult());
		
		return ret;
	}
	
	/**
	 * Enables/Disables UHF Duplicate.
	 * @param enable If true, sets UHF Duplicate to enabled, if false, sets UHF Duplicate to disabled.
	 * @return If enabling or disabling UHF Duplicate succeeded then true, otherwise false.
	 */
	public boolean EnableUHFDuplicateCheck(boolean enable)
	{
		// Returns only the command status. The new setting is not read back;
		// IsUHFDuplicateCheckEnabled can confirm it.
		boolean ret = false;
		
		if(!this.IsUHFSupported())
		{
			return ret;
		}
		
		// send command to enable/disable UHF Duplicate.
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUdS", enable));
		
		// get result.
		ret = result.getStatus();
		
		return ret;
	}
	
	/**
	 * Gets the UHF Id.
	 * @return Returns the UHF Id.
	 */
	public String GetUHFId()
	{
		// Gated on isUHFAttached rather than IsUHFSupported. The text result is returned only when
		// the command status is true, otherwise null.
		String ret = null;
		
		if(this.isUHFAttached())
		{
			// send command to get UHF Id.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUq"));
			
			// check result status.
			if(result.getStatus())
			{
				// store result value.
				ret = result.getResult();
			}
		}
		
		return ret;
	}
	
	/**
	 * Gets the UHF Reading Timeout.
	 * @return Returns the UHF Reading Timeout.
	 */
	public int GetUHFReadingTimeout()
	{
		// -1 is returned both when UHF is unsupported and when the command fails, so a caller
		// cannot tell those two cases apart from the return value.
		if(!this.IsUHFSupported())
		{
			return -1;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUtG"));
		
		return result.getStatus() ? KDCConverter.ToInt32(result.getRawResult()) : -1;
	}
	
	/**
	 * Sets the UHF Reading Timeout.
	 * @param timeout 0 to 65535.
	 * @return If sending UHF timeout reading succeeded then true, otherwise false.
	 */
	public boolean SetUHFReadingTimeout(int timeout)
	{
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		// Out-of-range input is coerced rather than rejected, so the method can still return true
		// for it: 70000 is sent as 65535 and -5 is sent as 0.
		if(timeout < UHF_MIN_READING_TIMEOUT)
		{
			timeout = UHF_MIN_READING_TIMEOUT;
		}
		else if(timeout > UHF_MAX_READING_TIMEOUT)
		{
			timeout = UHF_MAX_READING_TIMEOUT;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUtS", timeout).setTerminator("#"));
		
		return result.getStatus();
	}
	
	/**
	 * Gets UHF Read Tag mode. Note for Read Tag mode, ACTIVE is only return value if activated.
	 * @return If the mode could not be read then null, otherwise the mode {SINGLE, MULTIPLE or ACTIVE}.
	 */
	public KDCConstants.UHFReadTagMode GetUHFReadTagMode()
	{
		// The mode comes from two reader settings queried in order. A nonzero GRUsG result means
		// ACTIVE and stops there; otherwise a GROG query gives MULTIPLE when nonzero and SINGLE
		// when zero. A failure in either query falls through to null.
		if(this.IsUHFSupported())
		{
			// send command.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUsG"));
			
			// check status
			if(result.getStatus())
			{
				// store result value.
				boolean activeSet = (KDCConverter.ToInt32(result.getRawResult()) != 0 ? true : false);
				
				// If active is set then return ACTIVE.
				if(activeSet)
				{
					return KDCConstants.UHFReadTagMode.ACTIVE;
				}
				// Else get the RSSI setting.
				else
				{
					// send command.
					KDCCommandResult rssiResult = this.execCommand(new KDCCommand("GROG"));
					
					// check status.
					if(rssiResult.getStatus())
					{
						// store result value.
						boolean rssiSet = (KDCConverter.ToInt32(rssiResult.getRawResult()) != 0 ? true : false);
						
						// RSSI set means MULTIPLE, otherwise SINGLE.
						return (rssiSet ? KDCConstants.UHFReadTagMode.MULTIPLE : KDCConstants.UHFReadTagMode.SINGLE);
					}
				}
			}
		}
		
		// if the function makes it here, one of the checks didnt return properly and the reason is
		// that Active bool could not be ascertained or RSSI bool could not be ascertained.
		return null;
	}
	
	/**
	 * Sets UHF ReadTagMode.
	 * @param mode Mode to {SINGLE, MULTIPLE or ACTIVE}.
	 * @return If sending UHF Read Tag Mode succeeded then true, otherwise false.
	 */
	public boolean SetUHFReadTagMode(KDCConstants.UHFReadTagMode mode)
	{
		// Mirrors GetUHFReadTagMode. GRUsS goes first, carrying true only for ACTIVE; for SINGLE
		// and MULTIPLE a second GROS command follows, carrying true only for MULTIPLE. For ACTIVE
		// the GROS setting is left as it was, and if GRUsS fails GROS is never sent.
		if(this.IsUHFSupported() && mode != null)
		{
			// check if Active mode is enabled or not.
			boolean isActive = (mode == KDCConstants.UHFReadTagMode.ACTIVE);
			
			// send command to set Active mode properly.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUsS", isActive));
			
			// if previous command has not failed and Active mode is not enabled then set RSSI accordingly.
			if(result.getStatus() && !isActive)
			{
				// check of RSSI mode is enabled or not.
				boolean isRssi = (mode == KDCConstants.UHFReadTagMode.MULTIPLE);
				
				// send command to set RSSI according to mode setting.
				KDCCommandResult rssiResult = this.execCommand(new KDCCommand("GROS", isRssi));
				
				// return rssi status, whether it passed or not will indicate the correct setting of mode.
				return rssiResult.getStatus();
			}
			
			// if previous command has failed or the mode is set to ACTIVE then return result.
			return result.getStatus();
		}
		
		// Reached when UHF is unsupported or mode is null; nothing is sent.
		return false;
	}
	
	/**
	 * Wether UHF Stop Active Read is enabled.
	 * @return If enabled then true, if disabled then false.
	 */
	public boolean IsUHFStopActiveReadEnabled()
	{
		// Returns false when unsupported; otherwise the converted raw result, with no status
		// check.
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUoG"));
		
		return KDCConverter.ToBoolean(result.getRawResult());
	}
	
	/**
	 * Enables/Disables UHF Stop Active Mode.
	 * @param enable If true, sets the UHF Stop Active Mode to enabled, if false, sets the UHF Stop Active Mode to disabled.
	 * @return If sending UHF Stop Active Mode succeeded then true, otherwise false.
	 */
	public boolean EnableUHFStopActiveRead(boolean enable)
	{
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUoS", enable));
		
		return result.getStatus();
	}
	
	/**
	 * Gets the UHF Beep Count.
	 * @return Returns the UHF Beep Count.
	 */
	public int GetUHFBeepCount()
	{
		// -1 means unsupported or a failed command; any other value is the integer the reader
		// returned.
		if(!this.IsUHFSupported())
		{
			return -1;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUcG"));
		
		return result.getStatus() ? KDCConverter.ToInt32(result.getRawResult()) : -1;
	}
	
	/**
	 * Sets UHF Beep Count.
	 * @param count 0 to 50.
	 * @return If sending UHF Beep Count succeeded then true, otherwise false.
	 */
	public boolean SetUHFBeepCount(int count)
	{
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		// Clamped to 0..50 before sending: a request of 60 is sent as 50, and -1 as 0.
		if(count < UHF_MIN_BEEP_COUNT)
		{
			count = UHF_MIN_BEEP_COUNT;
		}
		else if(count > UHF_MAX_BEEP_COUNT)
		{
			count = UHF_MAX_BEEP_COUNT;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUcS", count).setTerminator("#"));
		
		return result.getStatus();
	}
	
	/**
	 * Dictates whether or not data is stored in memory while tags are read.
	 * @return If store data is enabled then true, otherwise false.
	 */
	public boolean IsUHFStoreDataEnabled()
	{
		// False covers both a disabled setting and an unsupported reader, because this getter has
		// no separate failure value.
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUrG"));
		
		return KDCConverter.ToBoolean(result.getRawResult());
	}
	
	/**
	 * Dictates whether or not data is stored in memory while tags are read.
	 * @param enable If true, sets store data to enabled, if false, sets store data to disabled.
	 * @return If setting store data succeeded then true, otherwise false.
	 */
	public boolean EnableUHFStoreData(boolean enable)
	{
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUrS", enable));
		
		return result.getStatus();
	}
	
	/**
	 * Wether UHF Charging is enabled.
	 * @return If enabled then true, if disabled then false.
	 */
	public boolean IsUHFChargingEnabled()
	{
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUpG"));
		
		return KDCConverter.ToBoolean(result.getRawResult());
	}
	
	/**
	 * Enables/Disables UHF Charging.
	 * @param enable If true, enables UHF Charging, if false, disables UHF Charging.
	 * @return If enabling or disabling UHF Charging succeeded then true, otherwise false.
	 */
	public boolean EnableUHFCharging(boolean enable)
	{
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUpS", enable));
		
		return result.getStatus();
	}
	
	/**
	 * Sends the UHF Burst Mode command.
	 * @return If sending UHF Burst Mode succeeded then true, otherwise false.
	 */
	public boolean EnableUHFBurstMode()
	{
		// This overload takes no argument and sends GRUf, which is a different command from the
		// GRUBS sent by EnableUHFBurstMode(boolean). Both are gated on isUHFAttached.
		if(!this.isUHFAttached())
		{
			return false;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUf"));
		
		return result.getStatus();
	}
	
	/**
	 * @return If Burst Mode is enabled then true, otherwise false.
	 */
	public boolean IsUHFBurstModeEnabled()
	{
		// The burst and key event methods check isUHFAttached, so without an attached module they
		// return false and send nothing.
		if(!this.isUHFAttached())
		{
			return false;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUBG"));
		
		return KDCConverter.ToBoolean(result.getRawResult());
	}
	
	/**
	 * Enable Burst Mode.
	 * @param enable Enable or disable Burst Mode.
	 * @return Returns true if send was successful, otherwise false.
	 */
	public boolean EnableUHFBurstMode(boolean enable)
	{
		if(!this.isUHFAttached())
		{
			return false;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUBS", enable));
		
		return result.getStatus();
	}
	
	/**
	 * @return If Key Event Mode is enabled then true, otherwise false.
	 */
	public boolean IsUHFKeyEventEnabled()
	{
		if(!this.isUHFAttached())
		{
			return false;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUGG"));
		
		return KDCConverter.ToBoolean(result.getRawResult());
	}
	
	/**
	 * Enables/Disables UHF Key Stop Event.
	 * @param enable If true, sets Key Stop Event to enabled, if false, sets Key Stop Event to disabled.
	 * @return If enabling/disabling Key Stop Event succeeded then true, otherwise false.
	 */
	public boolean EnableUHFKeyEvent(boolean enable)
	{
		if(!this.isUHFAttached())
		{
			return false;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUGS", enable));
		
		return result.getStatus();
	}
	
	/**
	 * Wether UHF Module is attached or not.
	 * @return If UHF module is not attached or query operation failed then false, otherwise true.
	 */
	public boolean IsUHFModuleAttached()
	{
		// Attachment is judged only by whether GRUQ succeeds; no value inside its result is
		// inspected.
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUQ"));
		
		return result.getStatus();
	}
	
	/**
	 * Gets UHF Region.
	 * @return Returns UHF Region of the KDC or null if UHF Module is not attached.
	 */
	public KDCConstants.UHFRegion GetUHFRegion()
	{
		KDCConstants.UHFRegion ret = null;
		
		// Uses a 5000 wait time. ret stays null only when no module is attached; otherwise it is
		// whatever getRegion maps the converted raw result to, because the status is not checked
		// first.
		if(this.isUHFAttached())
		{
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUCG").setWaitTime(5000));
			
			ret = KDCConstants.UHFRegion.getRegion(KDCConverter.ToInt32(result.getRawResult()));
		}
		
		return ret;
	}
	
	/**
	 * Sets UHF Region.
	 * @param region The region you want to set the UHF Module to if attached.
	 * @return Returns true if operation succeeded, otherwise false.
	 */
	public boolean SetUHFRegion(KDCConstants.UHFRegion region)
	{
		boolean ret = false;
		
		// The region is sent as GetValue() rather than as an ordinal, with a "#" terminator and a
		// 5000 wait time.
		if(this.isUHFAttached() && region != null)
		{
			// send command to KDC.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUCS", region.GetValue()).setTerminator("#").setWaitTime(5000));
			
			ret = result.getStatus();
		}
		
		return ret;
	}
	
	/**
	 * Executes UHF Smart Hopping.
	 * @return Returns true if executing UHF Smart Hopping succeeded, otherwise false.
	 */
	public boolean ExecuteUHFSmartHopping()
	{
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		// The 10000 wait time gives this command longer to answer than the settings commands that
		// use 5000.
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUH").setWaitTime(10000));
		
		return result.getStatus();
	}

	/**
	 * Wether UHF Smart Hopping is enabled or disabled.
	 * @return If enabled then true, if disabled then false.
	 */
	public boolean IsUHFSmartHoppingEnabled()
	{
		// SetUHFChannelList calls this to decide whether smart hopping must be switched off before
		// a new list is sent.
		boolean ret = false;
		
		// check that UHF is supported.
		if(this.IsUHFSupported())
		{
			// get result.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUhG"));
			
			// store response.
			ret = KDCConverter.ToBoolean(result.getRawResult());
		}
		
		return ret;
	}
	
	/**
	 * Enables/Disables UHF Smart Hopping.
	 * @return Returns true if sending command was successful, otherwise false.
	 */
	public boolean EnableUHFSmartHopping(boolean enable)
	{
		// SetUHFChannelList calls this with false and abandons the list if it returns false.
		boolean ret = false;
		
		// check that UHF is supported.
		if(this.IsUHFSupported())
		{
			// get result.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUhS", enable));
			
			// store response.
			ret = result.getStatus();
		}
		
		return ret;
	}

	/**
	 * Sends cancel command to UHF to stop any current reading.
	 */
	public void CancelUHFReading()
	{
		// Sent through execCommandNoWait with wakeup not requested, so the method returns without
		// waiting for a reply and cannot report whether reading stopped.
		if(!this.IsUHFSupported())
		{
			return;
		}
		
		this.execCommandNoWait(new KDCCommand("a").setWakeupNeeded(false));
	}
	
	/**
	 * Gets UHF Module Type currently.
	 * @return Returns currently inserted UHF Module Type.
	 */
	public KDCConstants.UHFModuleType GetUHFModuleType()
	{
		KDCConstants.UHFModuleType ret = null;
		
		if(this.IsUHFSupported())
		{
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUm"));
			
			if(result.getStatus())
			{
				// Converted with ToInt32Ex rather than ToInt32 before getModuleType. The result is
				// null when UHF is unsupported or the command fails.
				ret = KDCConstants.UHFModuleType.getModuleType(KDCConverter.ToInt32Ex(result.getRawResult()));
			}
		}
		
		return ret;
	}
	
	/**
	 * Gets Current Power Level Ex.
	 * @return Returns Power Level, or -1 if it could not be read.
	 */
	public int GetUHFPowerLevelEx()
	{
		// Like the module type, the level is converted with ToInt32Ex. -1 means unsupported or
		// failed.
		if(this.IsUHFSupported())
		{
			// send command.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUIG"));
			
			// check status.
			if(result.getStatus())
			{
				// return power level gotten by command.
				return KDCConverter.ToInt32Ex(result.getRawResult());
			}
		}
		
		// return error code.
		return -1;
	}
	
	/**
	 * Sets UHF Power Level Ex.
	 * @param powerLevel PowerLevel to set module to.
	 * @return If setting power level succeeded then true, otherwise false.
	 */
	public boolean SetUHFPowerLevelEx(int powerLevel)
	{
		// The getter is gated on IsUHFSupported but this setter on isUHFAttached. The level is
		// sent unclamped, with a "#" terminator and a 5000 wait time.
		if(this.isUHFAttached())
		{
			// send command.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUIS", powerLevel).setTerminator("#").setWaitTime(5000));
			
			// return status.
			return result.getStatus();
		}
		
		return false;
	}
	
	/**
	 * Gets UHF power timeout.
	 * @return Returns timeout set before UHF goes into standby, or -1 if it could not be read.
	 */
	public int GetUHFPowerTimeout()
	{
		if(this.IsUHFSupported())
		{
			// send command.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUzG"));
			
			// return status.
			if(result.getStatus())
			{
				return KDCConverter.ToInt32(result.getRawResult());
			}
		}
		
		return -1;
	}
	
	/**
	 * Sets UHF power timeout, time to enter standby for UHF.
	 * @param timeout Time until UHF goes into standby.
	 * @return If set successfully then true, otherwise false.
	 */
	public boolean SetUHFPowerTimeout(int timeout)
	{
		// The timeout is sent unclamped, unlike the reading-timeout and beep-count setters.
		if(this.IsUHFSupported())
		{
			// send command.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUzS", timeout).setTerminator("#").setWaitTime(5000));
			
			// return status.
			return result.getStatus();
		}
		
		return false;
	}
	
	/**
	 * Gets the amount of Tag Identification (TID) bytes read.
	 * @return Returns the amount of Tag Identification (TID) bytes read.
	 */
	public int GetUHFReadTIDLength()
	{
		if(!this.IsUHFSupported())
		{
			return -1;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUXG"));
		
		return result.getStatus() ? KDCConverter.ToInt32(result.getRawResult()) : -1;
	}

	/**
	 * Sets the amount of Tag Identification (TID) bytes to be read.
	 * @param length 0 to 31.
	 * @return If sending Tag Identification (TID) bytes to read succeeded then true, otherwise false.
	 */
	public boolean SetUHFReadTIDLength(int length)
	{
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		// Clamped to 0..31: a length of 40 is sent as 31.
		if(length < UHF_MIN_READ_TID_LENGTH)
		{
			length = UHF_MIN_READ_TID_LENGTH;
		}
		else if(length > UHF_MAX_READ_TID_LENGTH)
		{
			length = UHF_MAX_READ_TID_LENGTH;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUXS", length).setTerminator("#"));
		
		return result.getStatus();
	}

	/**
	 * Gets the Tag Identification (TID) start address.
	 * @return Returns the Tag Identification (TID) start address.
	 */
	public int GetUHFReadTIDAddress()
	{
		if(!this.IsUHFSupported())
		{
			return -1;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUJG"));
		
		return result.getStatus() ? KDCConverter.ToInt32(result.getRawResult()) : -1;
	}

	/**
	 * Sets the TID Start Address.
	 * @param address 0 to 31.
	 * @return If sending UHF TID Start Address succeeded then true, otherwise false.
	 */
	public boolean SetUHFReadTIDAddress(int address)
	{
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		// Same 0..31 clamp as the TID length: -2 is sent as 0 and 35 as 31.
		if(address < UHF_MIN_READ_TID_ADDRESS)
		{
			address = UHF_MIN_READ_TID_ADDRESS;
		}
		else if(address > UHF_MAX_READ_TID_ADDRESS)
		{
			address = UHF_MAX_READ_TID_ADDRESS;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUJS", address).setTerminator("#"));
		
		return result.getStatus();
	}

	/**
	 * Gets the status of Auto Session Mode.
	 * @return Returns true or false whether UHF Auto Session Mode is enabled.
	 */
	public boolean IsUHFAutoSessionControlEnabled()
	{
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUkG"));
		
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * Enabled/Disable Auto Session Mode.
	 * @param enable If true, sets UHF Auto Session Mode to enabled, if false, sets UHF Auto Session Mode to disabled.
	 * @return Returns if sending Enable Auto Session Control succeeded then true, otherwise false.
	 */
	public boolean EnableUHFAutoSessionControl(boolean enable)
	{
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUkS", enable));
		
		return result.getStatus();
	}

	/**
	 * Gets the value of the UHF Auto Session Control Timeout.
	 * @return Returns the value of the UHF Auto Session Control Timeout.
	 */
	public int GetUHFAutoSessionControlTimeout()
	{
		if(!this.IsUHFSupported())
		{
			return -1;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUjG"));
		
		return result.getStatus() ? KDCConverter.ToInt32(result.getRawResult()) : -1;
	}

	/**
	 * Sets UHF Auto Session Control Timeout.
	 * @param timeoutSeconds 1 to 600.
	 * @return If sending Auto Session Control Timeout succeeded then true, otherwise false.
	 */
	public boolean SetUHFAutoSessionControlTimeout(int timeoutSeconds)
	{
		// Gated on isUHFAttached, although the matching getter uses IsUHFSupported.
		if(!this.isUHFAttached())
		{
			return false;
		}
		
		// Clamped to 1..600, so 0 becomes 1 and 1000 becomes 600. The lower bound is 1 here, not 0
		// as in the other clamps.
		if(timeoutSeconds < UHF_MIN_AUTO_SESSION_CONTROL_TIMEOUT)
		{
			timeoutSeconds = UHF_MIN_AUTO_SESSION_CONTROL_TIMEOUT;
		}
		else if(timeoutSeconds > UHF_MAX_AUTO_SESSION_CONTROL_TIMEOUT)
		{
			timeoutSeconds = UHF_MAX_AUTO_SESSION_CONTROL_TIMEOUT;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUjS", timeoutSeconds).setTerminator("#"));
		
		return result.getStatus();
	}
	
	/**
	 * Sends the Unique UHF Tag.
	 * @param uniqueType Whether to send EPC, TID only or EPC and TID appeneded to each other.
	 * @return Returns true if sending Unique UHF Tag succeeded, otherwise false.
	 */
	public boolean SendUHFUniqueTag(KDCConstants.UHFUniqueType uniqueType)
	{
		boolean ret = false;
		// When disconnected or unsupported, returns false before the unique data is cleared.
		if(!this.IsConnected() || !this.IsUHFSupported())
		{
			return ret;
		}
		
		// clear unique data.
		this.uniqueUhfData.clear();
		
	    KDCConstants.UHFDataType dataType = null;

	    // Switching on a null enum throws NullPointerException in Java, so callers must pass a
	    // value.
	    switch (uniqueType)
	    {
	    	case EPC:
	    	{
	    		dataType = KDCConstants.UHFDataType.EPC;
	    		break;
	    	}
	    	case TID:
	    	{
	    		dataType = KDCConstants.UHFDataType.TID;
	    	    break;
	    	}
		    case EPC_TID:
		    {
		    	dataType = KDCConstants.UHFDataType.EPC_TID;
		    	break;
		    }
	        // Any other unique type turns unique tags off and counts as success without sending a
	        // command. dataType stays null, so the block below is skipped.
	        default:
	        {
	        	// no unique tag wanted, disable unique uhf tag.
	        	this.isUniqueUhfEnabled = false;
	        	
	        	// set return status.
	        	ret = true;
	        	break;
	        }
	    }

	    // check dataType is not null.
	    if(dataType != null)
	    {
	    	// The flag is raised only if the reader accepts the data type. On failure
	    	// isUniqueUhfEnabled keeps its previous value, while the data map has already been
	    	// cleared.
	    	ret = this.SetUHFDataType(dataType);
	    	
	    	if(ret)
	    	{
	    		this.isUniqueUhfEnabled = true;
	    	}
	    }
	    
	    return ret;
	}
	
	/**
	 * Clears unique UHF tag.
	 */
	public void ClearUHFUniqueTag()
	{
		// clear data.
	    this.uniqueUhfData.clear();
	}
	
	/**
	 * Gets complete version of UHF implementation.
	 * @return Returns detailed version of UHF radio.
	 */
	public String GetUHFVersion()
	{
		// Returns the full GRUv text unchanged; GetUHFModuleVersion sends the same command and
		// reformats the text.
		String ret = null;
		
		if(this.isUHFAttached())
		{
			// send command to KDC.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUv"));
			
			// check result status.
			if(result.getStatus())
			{
				// store return value.
				ret = result.getResult();
			}
		}
		
		return ret;
	}
	
	/**
	 * Gets string formatted UHF Module Version.
	 * @return Returns string formatted UHF Module Version.
	 */
	public String GetUHFModuleVersion()
	{
		// Sends the same GRUv command as GetUHFVersion. Null or empty text, and any text
		// containing RED4S, is returned as is. Anything else is trimmed and prefixed with "1.", so
		// " 2.05 " becomes "1.2.05".
		if(this.isUHFAttached())
		{
			// send command to KDC.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUv"));
			
			// check result status.
			if(result.getStatus())
			{
				// get version of UHF module.
				String fullResult = result.getResult();
				
				// check if version is null, empty or a RED4S version.
				if(fullResult == null || fullResult.isEmpty() || fullResult.contains(UHF_MODULE_05_FIRMWARE_PREFIX))
				{
					// return full raw version.
					return fullResult;
				}
				else
				{
					// prepend 1. at start of version, trimmed of whitespaces.
					return UHF_MODULE_VERSION_PREFIX + fullResult.trim();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Gets the available channel list.
	 * @return Returns a list of all the channels available for the KDC currently connected to the Android device.
	 */
	public List<String> GetUHFChannelList()
	{
		// Returns null when no module is attached, when the command fails, or when parsing throws.
		// Returns an empty list when the result text is null, the count is zero or less, or the
		// count disagrees with the number of entries.
		if(!this.isUHFAttached())
		{
			return null;
		}
		else
		{
			// send command to get all channels available.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUeG").setWaitTime(5000));
			
			// check command successfull.
			if(result.getStatus())
			{
				// create new list.
				final List<String> list = new ArrayList<String>();
				
				// check result is not null.
				if(result.getResult() != null)
				{
					String tempResult = result.getResult();
					// The expected text is a hex count followed by one entry per channel, all
					// separated by ";". For example "02;0A0DC65E;0B0DCA46" has a count of 2 and
					// two entries, so it passes the length check.
					String[] unformattedChannelList = tempResult.split(";");

					// Parse failures and entries too short for substring(2) both land in the catch
					// blocks below, which return null rather than a partly filled list. An empty
					// result splits into a single empty string, which fails parseInt.
					try
					{
						// covnert number of channels to int and check that number of channels is
						// valid.
						int numberOfChannels = Integer.parseInt(unformattedChannelList[0], 16);
						
						// if no channels found return list.
						if(numberOfChannels <= 0)
						{
							return list;
						}
						
						// check that the number of channels matches the received raw data length.
						if(numberOfChannels != (unformattedChannelList.length - 1))
						{
							// A count that does not match, such as "03" followed by only two
							// entries, gives an empty list rather than null.
							return list;
						}
						
						// clear first element, it is not a channel, it is the amount of channels.
						unformattedChannelList = Arrays.copyOfRange(unformattedChannelList, 1, unformattedChannelList.length);
						
						// create string where channel will be copied to.
						String channel = null;
						
						// for each entry copy only the channel values to the list.
						for(String str : unformattedChannelList)
						{
							// skip the first two characters of the string that correspond to the
							// channel number. 000E1234 has the first two chars skipped to read
							// "0E1234".
							channel = str.substring(2);
							
							// convert to an int from base 16.
							int i = Integer.valueOf(channel, 16);
							
							// add to list.
							list.add(String.valueOf(i));
						}
						
						// sort the resultant list.
						Collections.sort(list, new Comparator<String>()
						{
						    // This is plain string order, character by character. Entries of equal
						    // digit count sort numerically, but "1000000" would come before
						    // "903750".
						    public int compare(String strA, String strB)
						    {
						        return strA.compareTo(strB);
						    }
						});
						
						// Each list item is the decimal form of an entry's last six hex digits:
						// "0A0DC65E" drops "0A" and yields "902750", and "0B0DCA46" yields
						// "903750".
						return list;
					}
					catch(IndexOutOfBoundsException e)
					{
						// Reached when an entry is shorter than two characters; substring throws
						// StringIndexOutOfBoundsException, which is an IndexOutOfBoundsException.
						e.printStackTrace();
						return null;
					}
					catch(IllegalArgumentException e)
					{
						// Catches NumberFormatException, which extends IllegalArgumentException,
						// so a count or channel that is not valid hexadecimal ends here.
						e.printStackTrace();
						return null;
					}
				}
				
				// return the newly made list.
				return list;
			}
			else
			{
				// return null because result was not successful.
				return null;
			}
		}
	}
	
	/**
	 * Sets the available channel list.
	 * @param channelList The channel frequencies to set on the KDC.
	 * @param uhfModuleType {@link KDCConstants.UHFModuleType}.
	 * @param region {@link KDCConstants.UHFRegion}.
	 * @return True or False if succeeded.
	 */
	public boolean SetUHFChannelList(List<String> channelList, KDCConstants.UHFModuleType uhfModuleType, KDCConstants.UHFRegion region)
	{
		// Ends as the GRUeS status, or false if disabling smart hopping failed.
		boolean ret = false;
		
		// for chacking channel frequency and not channel number.
		Map<String, String> channelNumber = KDCUHFUtils.GetUHFChannelNumberMapByRegion(region);
		// Both lookups run before the checks below. If either returns null, the method returns
		// false without contacting the reader.
		List<String> channelFrequency = KDCUHFUtils.GetUHFChannelFrequencyListByRegion(region);
		
		// check UHF Module is attached and list is not empty.
		if(!this.isUHFAttached() || channelList == null || uhfModuleType == null || region == null || channelNumber == null || channelFrequency == null)
		{
			return false;
		}
		
		// if smart hopping is enabled disabling it is the first task.
		if(this.IsUHFSmartHoppingEnabled())
		{
			// Smart hopping is switched off before the list is built. It stays off even if a later
			// step fails or the list is rejected.
			ret = this.EnableUHFSmartHopping(false);
			
			if(!ret)
			{
				Log.e("KDCReader", "Disabling smart hopping is failed.");
				// ret is false here, so the channel list is never sent.
				return ret;
			}
		}
		
		StringBuilder data = new StringBuilder();
		HashSet<String> filteredChannelList = null;
		List<String> afterFilteredChannelList = null;
		
		try
		{
			// remove duplicates from list and store int the set HashSet data type.
			filteredChannelList = new HashSet<String>(channelList);
			// The HashSet removes duplicates and the rest are sorted as strings. For the 1.0W
			// modules, the first and last elements are therefore the lexicographically smallest
			// and largest requested entries.
			afterFilteredChannelList = new ArrayList<String>(filteredChannelList);
			
			// sort the resultant list.
			Collections.sort(afterFilteredChannelList, new Comparator<String>()
			{
			    public int compare(String strA, String strB)
			    {
			        return strA.compareTo(strB);
			    }
			});
			
			int startIndex = 0, endIndex = 0, numberOfChannels = 0;
			
			// check the module type and set the start and end channels based on channel list entered.
			switch(uhfModuleType)
			{
				// These module types receive a contiguous range. The two ends are looked up in the
				// region's frequency list, and every region frequency between them is sent, so
				// passing just the two ends of a range selects the whole range.
				case MODULE_1_0W_TYPE1:
				case MODULE_1_0W_TYPE2:
				case MODULE_1_0W_TYPE3:
				case MODULE_1_0W_TYPE4:
				{
					// needs to have at least two entries to determine start and end frequency for range.
					if(channelList.size() >= 2)
					{
						// remove spaces from first and last channels, this prevents errors.
						String firstChannel = afterFilteredChannelList.get(0).trim();
						// Only the two ends are trimmed for lookup. The size test above counts the
						// caller's list before duplicates are removed, so ["902750", "902750"]
						// passes it with one filtered entry, and the resulting range holds that
						// single frequency.
						String endChannel = afterFilteredChannelList.get(afterFilteredChannelList.size() - 1).trim();
						
						// get the frequencies required.
						startIndex = channelFrequency.indexOf(firstChannel);
						// subList below needs startIndex no greater than endIndex. That holds when
						// the region list's order agrees with the string order used to pick the
						// ends.
						endIndex = channelFrequency.indexOf(endChannel);
						
						// check channel list is in the correct region.
						if(startIndex == -1 || endIndex == -1)
						{
							return false;
						}
						
						// create new sublist which is the beginning to end range requested.
						afterFilteredChannelList = channelFrequency.subList(startIndex, endIndex + 1);
					}
					break;
				}
				// other module types use the filtered list as it is.
				default:
				{
					// Other module types send every filtered entry as given; each is still checked
					// against the region map below.
					break;
				}
			}
			
			// set number of channels.
			numberOfChannels = afterFilteredChannelList.size();
			
			// provide header information which indicates channel list size.
			data.append(KDCConverter.ToHexString(numberOfChannels));
			// The header is the channel count in the form KDCConverter.ToHexString produces,
			// followed by a separator.
			data.append(";");
			
			// append every channel, any channel that is not valid for the region fails the command.
			for(int i = 0; i < numberOfChannels; i++)
			{
				// get channel string from list.
				String channel = afterFilteredChannelList.get(i).trim();
				// get equivalent channel number from channel frequency value.
				String number = channelNumber.get(channel);
				
				// A frequency missing from the region map rejects the whole list, and nothing is
				// sent.
				if(number == null)
				{
					// channel was not valid.
					return false;
				}
				
				// converts channel number and frequency into hex, of the format 00ABCDEF,
				// where channel number: 00 (2 hex digits) and frequency: ABCDEF (6 hex digits).
				data.append(String.format("%02X%06X", Integer.parseInt(number), Integer.parseInt(channel)));
				
				// append hex string with semicolon to indicate end of current channel.
				if(i < (numberOfChannels - 1))
				{
					// No separator follows the last entry. Number "3" with frequency "902750"
					// writes "030DC65E", and adding number "4" with "903750" gives
					// header;030DC65E;040DCA46.
					data.append(";");
				}
			}
		}
		catch(NumberFormatException e)
		{
			// Reached when a channel number or a frequency is not a decimal integer; returns false
			// without sending anything.
			e.printStackTrace();
			
			return false;
		}
		
		// Sent with a "#" terminator and a 5000 wait time, and the command status is the method's
		// answer.
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUeS", data.toString()).setTerminator("#").setWaitTime(5000));
		
		ret = result.getStatus();
		
		return ret;
	}
	
	
	/**
	 * Start User Read/Write Mode.
	 * @return Returns a value indicating whether start of User Read/Write Mode succeeded.
	 */
	public boolean StartUHFUserReadWriteMode()
	{
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		// Start and finish send the same GRUUS command with true and false respectively. Neither
		// checks whether the mode is already on.
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUUS", true));
		
		return result.getStatus();
	}
	
	/**
	 * Finishes UHF Read/Write Mode.
	 * @return Returns a value indicating whether finishing UHF Read/Write Mode succeeded.
	 */
	public boolean FinishUHFUserReadWriteMode()
	{
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUUS", false));
		
		return result.getStatus();
	}

	/**
	 * Starts inventory mode for UHF.
	 * @param milliSeconds Reading time in milliseconds.
	 * @param uhfStatus Will contain error codes according to reading of tags.
	 * @return Returns list of UHF tags read.
	 */
	public ArrayList<byte[]> GetUHFTagList(int milliSeconds, UHFStatus uhfStatus)
	{
		// A null status is replaced by a local object, so the caller cannot read the resulting
		// error code. That object's default data format then decides asciiEnabled.
		if(uhfStatus == null)
		{
			uhfStatus = new UHFStatus();
		}

		// error code kept until a response header is parsed.
		uhfStatus.setErrorCode(256);

		// whether tags are kept as text instead of being converted from hex to raw bytes.
		final boolean asciiEnabled = (uhfStatus.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);
		
		// check that UHF is attached.
		if(!this.isUHFAttached())
		{
			// Returns null with code 256 still set, and nothing is sent.
			return null;
		}

		// received tags.
		ArrayList<byte[]> ret = null;

		// convert milliSeconds to units of 100 milliseconds.
		int remainder = milliSeconds / UHF_TIMEOUT_UNIT;
		
		// create string which will contain the reading time for the request to KDC.
		String tagCount;
		
		// limit the reading time to 0 .. 255.
		if(remainder > UHF_MAX_TIMEOUT)
		{
			// Examples: 2500 ms becomes "25", and 30000 ms gives 300, which is capped to "255".
			// Anything below 100, including -300, becomes "0" through integer division or the
			// lower bound.
			tagCount = Integer.toString(UHF_MAX_TIMEOUT);
		}
		else if(remainder < UHF_MIN_TIMEOUT)
		{
			// The wait time below is computed from the unclamped argument as milliSeconds + 15000,
			// so 30000 waits 45000 even though only "255" is sent.
			tagCount = Integer.toString(UHF_MIN_TIMEOUT);
		}
		else
		{
			// copy already calculated "milliSeconds / 100" value.
			tagCount = Integer.toString(remainder);
		}
		
		// send command to KDC.
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUK", tagCount).setTerminator("#").setWaitTime(milliSeconds + 15000));
		
		// parse response from KDC.
		if(this.parseUHFResponseHeader(result, uhfStatus) && uhfStatus.GetErrorCode() == 0)
		{
			// start try-catch statement.
			try
			{
				// skip the first 5 characters to get response data.
				String tempResult = result.getResult().substring(UHF_HEADER_LENGTH);
				// The text after the five header characters is a ";"-separated tag list;
				// "A1B2;C3D4;A1B2" yields two tags once duplicates are dropped.
				String[] unformattedTagList = tempResult.split(";");

				// put tags into a set which doesn't allow duplicates.
				HashSet<String> tempList = new HashSet<String>();
				// The HashSet removes repeats but also discards the response order, so the
				// returned list is in no particular order.
				Collections.addAll(tempList, unformattedTagList);

				// create tag list which will be returned.
				ret = new ArrayList<byte[]>();
				
				// put tagList from result into formatted list and convert them to raw bytes.
				for (String tag : tempList)
				{
					// Skip empty strings caused by the response containing nothing.
					if (tag.isEmpty())
					{
						// An empty data section splits into one empty string, which is skipped
						// here. That leaves an empty list, which triggers code 128 below.
						continue;
					}

					if (asciiEnabled)
					{
						// In HEX_DECIMAL format the tag text is kept as its bytes in the platform
						// default charset. Otherwise the hex text is converted with
						// ASCIIHexString2HexArray.
						ret.add(tag.getBytes());
					}
					else
					{
						ret.add(KDCConverter.ASCIIHexString2HexArray(tag));
					}
				}
			}
			catch (IndexOutOfBoundsException e)
			{
				// A response shorter than five characters ends here with ret still null, so code
				// 128 is then set below.
				e.printStackTrace();
			}
		}

		// A code of 256 means no header was parsed, and it is kept, as is a nonzero code from the
		// header. A code of 0 with no tags becomes 128.
		if (uhfStatus.GetErrorCode() == 0)
		{
			if (ret == null || ret.isEmpty())
			{
				// A response was received but no UHF tags were found, set UHF read fail error.
				uhfStatus.setErrorCode(128);
			}
		}
		
		// returned parsed tag list.
		return ret;
	}
	
	/**
	 * Selects UHF Tag.
	 * @param uhfTag UHF Tag to use.
	 * @param uhfStatus Contains error codes.
	 * @return If successfully selected Tag then true.
	 */
	public boolean SelectUHFTag(byte[] uhfTag, UHFStatus uhfStatus)
	{
		if(uhfStatus == null)
		{
			uhfStatus = new UHFStatus();
		}

		// error code kept until a response header is parsed.
		uhfStatus.setErrorCode(256);

		// Code 256 is set before this check, so a null or empty tag returns false with that code
		// and sends nothing.
		if (uhfTag == null || uhfTag.length == 0)
		{
			return false;
		}
		
		// check if output format is enabled.
		boolean asciiEnabled = (uhfStatus.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);
		
		// received tags.
		boolean ret = false;
		
		// check that UHF is attached.
		if(!this.isUHFAttached())
		{
			return false;
		}
		
		// create string for tag to send.
		String tagToSend, finalTag;
		
		// The tag is turned back into text. In HEX_DECIMAL format the bytes are read as text, the
		// way GetUHFTagList stored them; otherwise they are written out with ToHexString.
		if (asciiEnabled)
		{
			tagToSend = new String(uhfTag);
		}
		else
		{
			tagToSend = KDCConverter.ToHexString(uhfTag);
		}
		
		// check whether the tag length is a multiple of 4.
		int tagLength = tagToSend.length();
		// The text is padded on the right with '0' to a multiple of four characters: a
		// ten-character tag has charMod 2, gets two zeros, and is sent as twelve characters.
		int charMod = tagLength % 4;
		
		if(charMod != 0)
		{
			final int charModLimit = 4;
			
			// use string builder to make tag modifications easier to compute.
			StringBuilder adjTag = new StringBuilder(tagToSend);
			// pad the tag with 0 until its length is a multiple of 4.
			while(charMod < charModLimit)
			{
				// make up for field size by appending 0 to string.
				adjTag.append(UHF_PADDING_STRING);
				charMod++;
			}
			
			finalTag = adjTag.toString();
		}
		else
		{
			// tag length is already valid.
			finalTag = new String(tagToSend);
		}
		
		// send command to KDC.
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUT", finalTag).setTerminator("#").setWaitTime(15000));
		
		// parse response from KDC.
		if(this.parseUHFResponseHeader(result, uhfStatus) && uhfStatus.GetErrorCode() == 0)
		{
			// True only when the header parsed and its code is 0. Otherwise the caller reads the
			// reason from uhfStatus.
			ret = true;
		}
		
		// return value.
		return ret;
	}

    /*
     * Builds text commands for an attached reader's UHF module and its SD finding settings, sends each
     * through execCommand, and turns the replies into bytes, booleans, enums or result objects. The
     * UHF methods share one pattern: they default the status and mark it as failed, validate input,
     * and read the status's data format to decide whether caller bytes are taken as hex text or
     * converted to hex. Then they check isUHFAttached, pad or cut the tag data to exactly 8
     * characters, and join fixed-width hex fields with ';'. Each UHF reply goes through
     * parseUHFResponseHeader, and success needs a parsed header plus error code 0; any payload starts
     * after the 5-character header. The SD finding and interface version methods are simpler get/set
     * calls, and only GetInterfaceVersion reads the kdcDeviceInfo field.
     */

    /*
     * ReadUHFTagMemory( 												*
     * THIS FUNCTION READS TAG INFORMATION FROM THE PASSED MEMORY BANK			*
     * data			: [IN] - EPC data converted to String for transferring to KDC/ICS	*
     * bank			: [IN] - Memory Bank userdata, TID, Reserved, or EPC to read from	*
     * offset		: [IN] - Starting offset to read from								*
     * count		: [IN] - Number of words (16bits/1word) to read from the Memory Bank*
     * status		: [IN,OUT] - Status of the operation being returned                 *
     * Return byte[]: Array of user data as bytes from the specified Memory Bank.		*
     *                       **** For users who want to use String format use	 *
     *                       methods in converter class for conversion.			 *
     ***************************************************************************/
    @SuppressWarnings("UnusedDeclaration")
    public byte[] ReadUHFTagMemory(byte[] data, KDCConstants.UHFMemoryBank bank, int offset, int count, UHFStatus status)
    {
        // Returns the requested words as bytes, or null on bad input, no UHF module, a missing or
        // short reply, or a nonzero device error code.
        String offsetStr;
        String countStr;
        String bankStr;
        // Base wait for one block; the block count computed below scales it.
        int waitTime = 15000; // 15s
        boolean toStrType;
        byte[] retValue = null;
        String strData, strParam;
        KDCCommandResult cmdResult = null;

        // A null status is replaced by a local one, so the caller cannot see the error code, and
        // the data format is whatever a new UHFStatus reports.
        if (status == null)
            status = new UHFStatus();
        // Nonzero, so every early return below leaves the status reporting failure; only a parsed
        // reply header can overwrite it.
        status.setErrorCode(256);

        if (data == null || data.length == 0)        // check data
            return retValue;
        // In HEX_DECIMAL format the caller's bytes are already hex characters and are sent as they
        // are; otherwise the raw bytes are turned into hex text.
        toStrType = (status.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);

        if (isUHFAttached() == false) {
            return retValue;
        }

        // The wire value of the bank is its enum ordinal, so reordering UHFMemoryBank constants
        // changes what is sent; ordinal 3 becomes "03".
        bankStr = String.format(Locale.US, "%02X", bank.ordinal() & 0xff);
        if (toStrType)
            strData = new String(data);
        else
            strData = KDCConverter.ToHexString(data);

        // EPC is cut to 8 characters.
        if (strData.length() > 8)
            strData = strData.substring(0, 8);

        // EPC & TID must be sent as 8 hex characters.
        else if (strData.length() < 8) {
            // Right-pads with '0' characters, so "1A2B" becomes "1A2B0000"; the branch above turns
            // "0011223344" into "00112233".
            StringBuilder strBuild = new StringBuilder(strData);
            for (int i = strData.length(); i < 8; i++)
                strBuild.append(UHF_PADDING_STRING);

            strData = strBuild.toString();
        }

        // Each block of up to 128 words gets 15s of wait time.
        int maxWord = UHF_MAX_READ_TAG_LENGTH;
        // Rounds count up to whole 128-word blocks: count 300 gives 2 with remainder 44, so 3
        // blocks and a 45000 ms wait, while any count up to 128 keeps 15000 ms.
        int neededBlock = count / maxWord;
        if (count % maxWord != 0) neededBlock++;

        if (neededBlock > 1)
            waitTime = 15000 * neededBlock;
        //------------------------------------------------------------------------------------------------------------------------

        // Offset and Count must be 4 Hex characters.
        offsetStr = String.format(Locale.US, "%04X", offset & 0xFFFF);
        // Both fields keep only their low 16 bits, so offset 70000 (0x11170) is sent as "1170" and
        // a negative value wraps the same way.
        countStr = String.format(Locale.US, "%04X", count & 0xFFFF);

        // Final Command String
        strParam = String.format(Locale.US, "%s;%s;%s;%s", strData, bankStr, offsetStr, countStr);
        // The parameter looks like "00112233;03;0000;0004", and the wait time gives the reader
        // time for large reads before execCommand gives up.
        cmdResult = execCommand(new KDCCommand("GRUR", strParam).setTerminator("#").setWaitTime(waitTime));

        // A parsed header alone is not success, because parseUHFResponseHeader returns true for
        // any error code it could read.
        if (parseUHFResponseHeader(cmdResult, status) && (status.GetErrorCode() == 0)) {    //check header
            try {
                // A reply of fewer than 5 characters throws here, the exception is caught, and the
                // method returns null with the header's error code still in status.
                strData = cmdResult.getResult().substring(UHF_HEADER_LENGTH);                //remove header

                // The output mirrors the input format: text bytes for HEX_DECIMAL, decoded bytes
                // otherwise.
                if (toStrType)
                    retValue = strData.getBytes();
                else
                    retValue = KDCConverter.ASCIIHexString2HexArray(strData);
            } catch (IndexOutOfBoundsException ex) {                //if out of range
                ex.printStackTrace();
            }
        }
        return retValue;
    }
    //-------------------------------------------------------------------------------------------------------------------------
/*****************************************************************************
 * WriteUHFTagMemory( 												*
 * THIS FUNCTION WRITES A UHF TAG WITH THE DATA PROVIDED					*
 * data			: [IN] - EPC data converted to String for transferring to KDC/ICS	*
 * bank			: [IN] - Memory Bank userdata, TID, Reserved, or EPC to write to	*
 * offset		: [IN] - Starting offset to write at								*
 * count		: [IN] - Number of words (16bits/1word) to write to this Memory Bank*
 * value		: [IN] - Value to write to the register or memory.					*
 * 					**** For using String value use method from converter class to convert before using it here. *
 * status		: [IN] - Status of the operation being returned                 *
 * Return boolean: True - Successful; False - Failed.									*
*****************************************************************************/@SuppressWarnings("UnusedDeclaration")
    public boolean WriteUHFTagMemory(byte[] data, KDCConstants.UHFMemoryBank bank, int offset, int count, byte[] value, UHFStatus status){

        // Returns true only when the reader's reply header carries error code 0.
        int neededBlock;
        // Half the read block size, so writes get 15 s per 64 words rather than per 128.
        int maxWrite = UHF_MAX_WRITE_TAG_LENGTH; // words per 15s block
        String offsetStr;
        String countStr, bankStr;
        int waitTime = 15000; // 15s
        boolean toStrType;
        String strData, strValue, strParam;
        KDCCommandResult cmdResult = null;
        boolean retValue = false;

        if(status == null)
            status = new UHFStatus();
        status.setErrorCode(256);

        // Both the tag data and the value must be non-empty before the module is even checked.
        if (data == null || value == null || data.length == 0 || value.length == 0) {        // check data
            return false;
        }

        toStrType = status.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL;

        if (isUHFAttached() == false) {
            return false;
        }

        // The value is turned into hex text first so that alignment and trimming below count hex
        // characters, four per word.
        if (toStrType)
            strValue = new String(value);
        else
            strValue = KDCConverter.ToHexString(value);

        bankStr = String.format(Locale.US, "%02X", bank.ordinal() & 0xff);
        offsetStr = String.format(Locale.US, "%04X", offset & 0xFFFF);

        if (toStrType)
            strData = new String(data);
        else
            strData = KDCConverter.ToHexString(data);

        // EPC is cut to 8 characters.
        if (strData.length() > 8)
            strData = strData.substring(0, 8);

            // EPC & TID must be sent as 8 hex characters.
        else if (strData.length() < 8)
        {
            StringBuilder strBuild = new StringBuilder(strData);
            for (int i = strData.length(); i < 8; i++)
                strBuild.append(UHF_PADDING_STRING);

            strData = strBuild.toString();
        }

        // String value alignment...
        int alignments = strValue.length() % 4;            // each 1 word is 4 char(2 bytes)
        if (alignments != 0)
        {
            StringBuilder strbuild = new StringBuilder(strValue);
            for (int i = alignments; i < 4; i++)
                strbuild.append(UHF_PADDING_STRING);

            strValue = strbuild.toString();
        }

        // A nonzero count either cuts the value or shrinks itself: count 1 with "ABCDEF00" sends
        // "ABCD", and count 4 with the same 8 characters becomes count 2. Count 0 sends the whole
        // value with count "0000".
        if (count != 0)
        {
            int maxParamLen = count * 4;
            if (maxParamLen < strValue.length())
            {
                strValue = strValue.substring(0, maxParamLen);
            }
            else if (maxParamLen > strValue.length())
            {
                count = strValue.length()/4;
            }
        }

        // Rounds the adjusted count up to 64-word blocks: count 100 needs 2 blocks and a 30000 ms
        // wait.
        neededBlock = count / maxWrite;
        if (count % maxWrite != 0) neededBlock++;

        if (neededBlock > 1)
            waitTime = 15000 * neededBlock;

        countStr = String.format(Locale.US, "%04X", count & 0xFFFF);

        // Same layout as a read, with the aligned value appended as a fifth field.
        strParam = String.format(Locale.US, "%s;%s;%s;%s;%s", strData, bankStr, offsetStr, countStr, strValue);
        cmdResult = execCommand(new KDCCommand("GRUW", strParam).setTerminator("#").setWaitTime(waitTime));

        if (parseUHFResponseHeader(cmdResult, status) && (status.GetErrorCode() == 0))
        {    //check header
            retValue = true;
        }

        return retValue;
    }
    //-------------------------------------------------------------------------------------------------------------------------
    /*****************************************************************************
 * SetUHFTagLock( 													*
 * THIS FUNCTION LOCKS A UHF TAG WITH THE LOCK CODE PROVIDED					*
 * data			: [IN] - EPC data converted to String for transferring to KDC/ICS	*
 * lockCode		: [IN] - Lock code, sent as 6 hex characters                 	*
 * status		: [IN] - Status of the operation being returned                 *
 * Return boolean: True - Successful; False - Failed.									*
*****************************************************************************/
    @SuppressWarnings("UnusedDeclaration")
    public boolean SetUHFTagLock(byte[] data, int lockCode, UHFStatus status){

        // Returns true only when the lock reply header carries error code 0.
        boolean toStrType;
        boolean retValue = false;
        String strData, strParam;
        KDCCommandResult cmdResult = null;

        if (status == null)
            status = new UHFStatus();
        status.setErrorCode(256);

        if (data == null || data.length == 0) {
            return false;
        }

        toStrType = (status.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);

        if (isUHFAttached() == false) {
            return false;
        }

        // The same data format rule and 8-character padding or cutting as the read and write
        // methods.
        if (toStrType) strData = new String(data);
        else strData = KDCConverter.ToHexString(data);

        // EPC is cut to 8 characters.
        if (strData.length() > 8) strData = strData.substring(0, 8);

            // EPC must be sent as 8 hex characters (4 bytes EPC)
        else if (strData.length() < 8)
        {
            StringBuilder strBuild = new StringBuilder(strData);
            for (int i = strData.length(); i < 8; i++)
                strBuild.append(UHF_PADDING_STRING);

            strData = strBuild.toString();
        }

        // Keeps only the low 24 bits and formats them as six hex digits: 0x1234 becomes "001234",
        // and higher bits are dropped.
        Integer intValue = lockCode & 0x00FFFFFF;
        strParam = String.format(Locale.US, "%s;%06X", strData, intValue);
        // The lock always waits a fixed 15 s, since no block count applies.
        cmdResult = execCommand(new KDCCommand("GRUL", strParam).setTerminator("#").setWaitTime(15000));

        if (parseUHFResponseHeader(cmdResult, status) && (status.GetErrorCode() == 0))
            retValue = true;
        return retValue;
    }
    //-------------------------------------------------------------------------------------------------------------------------
/*****************************************************************************
 * KillUHFTag( 														*
 * THIS FUNCTION KILLS A UHF TAG                        					*
 * data			: [IN] - EPC data converted to String for transferring to KDC/ICS	*
 * status		: [IN] - Status of the operation being returned                 *
 * Return boolean: True - Successful; False - Failed.									*
*****************************************************************************/
    @SuppressWarnings("UnusedDeclaration")
    public boolean KillUHFTag(byte[] data, UHFStatus status){
        // Needs only the tag data; returns true only for error code 0 in the reply header.
        boolean toStrType;
        boolean retValue = false;
        String strData;
        KDCCommandResult cmdResult = null;

        if (status == null)
            status = new UHFStatus();
        status.setErrorCode(256);

        if (data == null || data.length == 0) {
            return false;
        }

        toStrType = (status.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);

        if (isUHFAttached() == false) {
            return false;
        }

        // Same data format choice and 8-character padding or cutting as the other tag commands.
        if (toStrType) strData = new String(data);
        else strData = KDCConverter.ToHexString(data);

        // EPC is cut to 8 characters.
        if (strData.length() > 8)    strData = strData.substring(0, 8);

            // EPC must be sent as 8 hex characters (4 bytes EPC)
        else if (strData.length() < 8)
        {
            StringBuilder strBuild = new StringBuilder(strData);
            for (int i = strData.length(); i < 8; i++)
                strBuild.append(UHF_PADDING_STRING);

            strData = strBuild.toString();
        }

        // Final Command String
        cmdResult = execCommand(new KDCCommand("GRUZ", strData).setTerminator("#").setWaitTime(15000));

        // The padded tag data is the whole parameter, with no other fields.
        if (parseUHFResponseHeader(cmdResult, status) && (status.GetErrorCode() == 0))    //check header
            retValue = true;

        return retValue;
    }
    //-------------------------------------------------------------------------------------------------------------------------
    /*****************************************************************************
 * SetUHFUntraceable												*
 * THIS FUNCTION SETS THE UNTRACEABLE SETTINGS OF A UHF TAG.		*
 *																			*
 * epcBank, bank0x2, epc, tid, user : [IN] - Values sent as one hex byte each, in this order. *
 * data			: [IN] - EPC data converted to String for transferring to KDC/ICS	*
 * status		: [IN] - Status of the operation being returned                 *
 * Return boolean: True - Successful; False - Failed.									*
*****************************************************************************/
    @SuppressWarnings("UnusedDeclaration")
    public boolean SetUHFUntraceable(int epcBank, int bank0x2, int epc, int tid, int user, byte[] data, UHFStatus status) {

        // Insertion order fixes the field order on the wire: epcBank, bank0x2, epc, tid, user,
        // then the tag data.
        List<Integer> listValue    = new ArrayList<Integer>();
        boolean toStrType;
        boolean retValue = false;
        String strData;
        KDCCommandResult cmdResult = null;

        if (status == null)
            status = new UHFStatus();
        status.setErrorCode(256);

        if (data == null || data.length == 0) {
            return false;
        }

        // The format is read before the module check, but it only affects the tag data, not the
        // five numeric fields.
        toStrType = (status.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);
        listValue.add(epcBank);
        listValue.add(bank0x2);
        listValue.add(epc);
        listValue.add(tid);
        listValue.add(user);

        // Unlike the other tag methods, the module check wraps the whole body, so a missing module
        // falls through to return false.
        if (isUHFAttached()) {
            StringBuilder strParam = new StringBuilder();
            for (Integer value : listValue) {
                // Each value keeps only its low byte and is followed by ';', so the tag data ends
                // up as the sixth field.
                String convertedValue = KDCConverter.ToHexString(value & 0xff);
                strParam.append(convertedValue).append(";");
            }

            if (toStrType)
                strData = new String(data);
            else
                strData = KDCConverter.ToHexString(data);

            // EPC is cut to 8 characters.
            if (strData.length() > 8)
                strData = strData.substring(0, 8);

                // EPC & TID must be sent as 8 hex characters.
            else if (strData.length() < 8)
            {
                StringBuilder strBuild = new StringBuilder(strData);
                for (int i = strData.length(); i < 8; i++)
                    strBuild.append(UHF_PADDING_STRING);

                strData = strBuild.toString();
            }
            // Final Command String
            strParam.append(strData);
            // Sent with a fixed 15 s wait; success again needs a parsed header and error code 0.
            cmdResult = execCommand(new KDCCommand("GRUS", strParam.toString()).setTerminator("#").setWaitTime(15000));

            if (parseUHFResponseHeader(cmdResult, status) && (status.GetErrorCode() == 0))
                retValue = true;
        }
        return retValue;
    }
    //-------------------------------------------------------------------------------------------------------------------------
/*****************************************************************************
 * SetUHFSelectParameter
 * THIS FUNCTION SETS THE UHF SELECT PARAMETERS.
 *																			*
 * target			: [IN] - Select target.                 *
 * action			: [IN] - Select action.                 *
 * memory			: [IN] - Memory bank to compare against.                 *
 * pointer			: [IN] - Offset in bits to start comparison from.                 *
 * length			: [IN] - Length of data to match - (in bits)                 *
 * mask				: [IN] - Hex array that will be matched on.   *
 * invalidate 		: [IN] - Sent as 01 if true, 00 if false.  *
 * status 		    : [IN] - Status of the operation being returned    *
 * Return boolean: True - Successful; False - Failed.									*
*****************************************************************************/
    @SuppressWarnings("UnusedDeclaration")
    public boolean SetUHFSelectParameter(int target, int action, KDCConstants.UHFMemoryBank memory, int pointer, int length, byte[] mask, boolean invalidate, UHFStatus status){
        // Returns true only when the reader accepts the select parameters with error code 0.
        boolean toStrType;
        boolean retValue = false;
        KDCCommandResult cmdResult = null;
        StringBuilder strParam = new StringBuilder();

        if(status == null){
            status = new UHFStatus();
        }
        status.setErrorCode(256);

        // A null bank or mask fails at once, but an empty mask passes and is sent as an empty
        // field.
        if (memory == null || mask == null){
            return false;
        }

        toStrType = (status.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);
        // The limit is 32 raw bytes, or 64 characters in HEX_DECIMAL format, where two characters
        // make one byte.
        int maxParamLen = UHF_MASK_MAX_LENGTH;
        if (toStrType){
            maxParamLen = 64;
        }
        if (mask.length > maxParamLen){
            return false;
        }

        if (isUHFAttached()) {
            String strValue;
            if (toStrType) {
                strValue = new String(mask);
            }
            else{
                strValue = KDCConverter.ToHexString(mask);
            }

            // Mask length must be a multiple of 2 hex characters. If not a multiple, add a '0' to end of string.
            int strDataLen = strValue.length()%2;
            // An odd-length hex mask gets one trailing '0': "ABC" becomes "ABC0".
            if (strDataLen != 0)
            {
                int strLen = 2;
                strParam.setLength(0);
                strParam.trimToSize();
                strParam.append(strValue);

                for (int i = strDataLen; i < strLen; i++){
                    strParam.append(UHF_PADDING_STRING);
                }
                strValue = strParam.toString();
            }
            // Mask length in bits is rounded up to whole bytes.
            // String lengths are 2 times the Byte length.
            strDataLen = length/8;

            // Converts the bit length to whole bytes and then hex characters: length 12 gives 2
            // bytes, so 4 characters.
            if ((length%8) != 0){
                strDataLen++;
            }
            strDataLen *= 2;  // adjust: hex string character length is 2 times the byte length.

            // If the length asks for more than the mask holds, the length is lowered: mask "ABCD"
            // with length 24 needs 6 characters, so length becomes 16. If it asks for less, the
            // mask is cut: length 8 gives "AB". Length 0 sends the full mask.
            if (strDataLen != 0)
            {
                if (strDataLen > strValue.length()){
                    length = strValue.length()*8/2;
                }
                else if (strDataLen < strValue.length()) {
                    strValue = strValue.substring(0, strDataLen);
                }
            }
            // Fields are target, action, bank ordinal, pointer as a 4-byte hex value, length, mask
            // and an invalidate flag; length keeps only its low byte.
            strParam.setLength(0);
            strParam.trimToSize();
            strParam.append(KDCConverter.ToHexString(target & 0xff)).append(";")
                    .append(KDCConverter.ToHexString(action & 0xff)).append(";")
                    .append(KDCConverter.ToHexString(memory.ordinal() & 0xff)).append(";")
                    .append(KDCConverter.ToHexString(KDCConverter.To4ByteArray(pointer))).append(";")
                    .append(KDCConverter.ToHexString((length & 0xff))).append(";").append(strValue).append(";")
                    .append(KDCConverter.ToHexString(invalidate ? 0x01 : 0x00));

            // Reuses the cleared builder for the final parameter string, sent with a fixed 15 s
            // wait.
            cmdResult = execCommand(new KDCCommand("GRUES", strParam.toString()).setTerminator("#").setWaitTime(15000));

            if (parseUHFResponseHeader(cmdResult, status) && (status.GetErrorCode() == 0)){
                retValue = true;
            }
        }
        return retValue;
    }

    //-------------------------------------------------------------------------------------------------------------------------
/*****************************************************************************
 * GetUHFSelectParameter
 * THIS FUNCTION GETS THE UHF SELECT PARAMETERS.
 *																			*
 * status           : [IN] - Status of the operation being returned				*
 * Return UHFResult: Select parameters, or null on failure.					*
*****************************************************************************/
    @SuppressWarnings("UnusedDeclaration")
    public UHFResult GetUHFSelectParameter(UHFStatus status){
        // Returns a UHFResult holding the select parameters, or null when the module is missing,
        // the reply fails, or a field cannot be parsed.
        KDCCommandResult cmdResult = null;
        UHFResult uhfResult      = null;
        String   strResult;
        String[] strParam;
        int       target;
        KDCConstants.UHFMemoryBank enumBank;
        byte[] strResByte;
        boolean retValue;
        boolean toStrType;

        if(status == null){
            status = new UHFStatus();
        }
        status.setErrorCode(256);

        // The format decides only how the mask field of the reply is returned.
        toStrType = status.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL;

        if (isUHFAttached() == false){
            return uhfResult;  // null result to indicate error
        }

        // A query with no parameters, so no terminator is set here.
        cmdResult = execCommand(new KDCCommand("GRUEG").setWaitTime(15000));

        retValue = parseUHFResponseHeader(cmdResult, status);

        if (retValue == true && (status.GetErrorCode() == 0)){
            try{
                // After the 5-character header the payload is split on ';'; fewer than 7 fields
                // returns null.
                strResult = cmdResult.getResult().substring(UHF_HEADER_LENGTH);
                strParam  = strResult.split(";");
                if (strParam.length < UHF_SELECT_PARAM_SIZE){
                    return uhfResult;
                }

                // Fields 0 to 4 are hex integers in the same positions the set method writes, with
                // field 2 mapped back to a memory bank by value.
                target   = Integer.valueOf(strParam[0], 16);
                int action = Integer.valueOf(strParam[1], 16);
                enumBank  = KDCConstants.UHFMemoryBank.getMemoryBank(Integer.valueOf(strParam[2], 16));
                int pointer = Integer.valueOf(strParam[3], 16);
                int length = Integer.valueOf(strParam[4], 16);

                // Field 6 is the invalidate flag, parsed by ToBoolean from its text bytes.
                retValue = KDCConverter.ToBoolean(strParam[6].getBytes());
                // In HEX_DECIMAL format the mask is returned as its hex text bytes; otherwise it
                // is decoded into raw bytes.
                if (toStrType)
                {
                    strResByte = strParam[5].getBytes();
                }
                else
                {
                    strResByte = KDCConverter.ASCIIHexString2HexArray(strParam[5]);
                }

                uhfResult = new UHFResult();
                uhfResult.setSelectParameter(new UHFResult.SelectParameter(target, action, enumBank, pointer, length, strResByte, retValue));
            }
            catch (NumberFormatException ex){
                // A non-hex field ends here and the method returns null.
                ex.printStackTrace();
            }
            catch (NullPointerException ex){
                ex.printStackTrace();
            }
        }

        return uhfResult;
    }
    //-------------------------------------------------------------------------------------------------------------------------

/*****************************************************************************
 * SetUHFQueryParameter												*
 * THIS FUNCTION SETS THE UHF QUERY PARAMETERS.				*
 * D, S, T, M, TREXT, Q, A : [IN] - Values sent as one hex byte each, in this order. *
 * status		    : [IN] - Status of the operation being returned                 *
 * Return boolean: True - Successful; False - Failed.									*
 *****************************************************************************/@SuppressWarnings("UnusedDeclaration")
    public boolean SetUHFQueryParameter(int D, int S, int T, int M, int TREXT, int Q, int A, UHFStatus status){
        // Returns true only when the reader accepts all seven query fields with error code 0.
        boolean retValue = false;
        KDCCommandResult cmdResult = null;
        StringBuilder strParam = new StringBuilder();

        if(status == null){
            status = new UHFStatus();
        }
        status.setErrorCode(256);

        // Each of the seven values keeps only its low byte and is sent as hex, ';'-separated, in
        // the declared parameter order.
        if (isUHFAttached()) {
            strParam.append(KDCConverter.ToHexString(D & 0xff)).append(";")
                    .append(KDCConverter.ToHexString(S & 0xff)).append(";")
                    .append(KDCConverter.ToHexString(T & 0xff)).append(";")
                    .append(KDCConverter.ToHexString(M & 0xff)).append(";")
                    .append(KDCConverter.ToHexString(TREXT & 0xff)).append(";")
                    .append(KDCConverter.ToHexString(Q & 0xff)).append(";")
                    .append(KDCConverter.ToHexString(A & 0xff));

            // Sent with a fixed 15 s wait, like the other UHF settings.
            cmdResult = execCommand(new KDCCommand("GRUYS", strParam.toString()).setTerminator("#").setWaitTime(15000));

            if (parseUHFResponseHeader(cmdResult, status) && (status.GetErrorCode() == 0)){
                retValue = true;
            }
        }
        return retValue;
    }
    //-------------------------------------------------------------------------------------------------------------------------
/*****************************************************************************
 * GetUHFQueryParameter												*
 * THIS FUNCTION GETS THE UHF QUERY PARAMETERS			*
 * D, S, T, M, TREXT, Q, A are read as hex values, in this order.	*
 * status		    : [IN] - Status of the operation being returned                 *
 * Return UHFResult: Query parameters, or null on failure.					*
*****************************************************************************/
    @SuppressWarnings("UnusedDeclaration")
    public UHFResult GetUHFQueryParameter(UHFStatus status){
        // Returns a UHFResult with the seven query values, or null on any failure.
        KDCCommandResult cmdResult = null;
        UHFResult uhfResult      = null;
        String   strResult;
        String[] strParam;
        int       D;
        int       S;
        int       T;
        int       M;
        int       TREXT;
        int       Q;
        int       A;
        boolean retValue;

        if(status == null){
            status = new UHFStatus();
        }
        status.setErrorCode(256);

        if (isUHFAttached() == false){
            return uhfResult;  // null result to indicate error
        }

        // A query with no parameters and a fixed 15 s wait.
        cmdResult = execCommand(new KDCCommand("GRUYG").setWaitTime(15000));

        retValue = parseUHFResponseHeader(cmdResult, status);

        if (retValue == true && (status.GetErrorCode() == 0)){
            try{
                // Strips the 5-character header; fewer than 7 ';'-separated fields returns null.
                strResult = cmdResult.getResult().substring(UHF_HEADER_LENGTH);
                strParam  = strResult.split(";");
                if (strParam.length < UHF_QUERY_PARAM_SIZE){
                    return uhfResult;
                }
                // Each field is parsed as hex in the same order the set method writes them; a
                // non-hex field is caught below and null returned.
                D   = Integer.parseInt(strParam[0], 16);
                S   = Integer.parseInt(strParam[1], 16);
                T   = Integer.parseInt(strParam[2], 16);
                M   = Integer.parseInt(strParam[3], 16);
                TREXT   = Integer.parseInt(strParam[4], 16);
                Q   = Integer.parseInt(strParam[5], 16);
                A   = Integer.parseInt(strParam[6], 16);

                uhfResult = new UHFResult();
                uhfResult.setQueryParameter(new UHFResult.QueryParameter(D, S, T, M, TREXT, Q, A));
            }
            catch (NumberFormatException ex){
                ex.printStackTrace();
            }
            catch (NullPointerException ex){
                ex.printStackTrace();
            }
        }
        return uhfResult;
    }
    //-------------------------------------------------------------------------------------------------------------------------
    /*****************************************************************************
 AuthenticateUHFTag()
 THIS FUNCTION Authenticate the UHF Tag.
                                                                    *
 * messageLength            : [IN] - Sent as one hex byte		    *
 * isSended                 : [IN] - Sent as one hex byte		    *
 * sendLength               : [IN] - Sent as one hex byte    		*
 * bitPointer               : [IN] - Length of data in bits   		    *
 * data                     : [IN] - Data to send.   			*
 * status		            : [IN] - Status of the operation being returned                 *
 * Return byte[]: Response data, or null on failure.				*
*****************************************************************************/
    @SuppressWarnings("UnusedDeclaration")
    public byte[] AuthenticateUHFTag(int messageLength, int isSended, int sendLength, int bitPointer, byte[] data, UHFStatus status){
        // Returns the reply payload as bytes, or null on empty data, no module, a failed reply or
        // a short reply.
        StringBuilder strParam = new StringBuilder();
        boolean toStrType;
        byte[] retValue        = null;
        String strValue;
        KDCCommandResult cmdResult = null;

        if (status == null){
            status = new UHFStatus();
        }
        status.setErrorCode(256);

        // Empty or null data fails before the module check, leaving the status at its nonzero
        // default.
        if (data == null || data.length == 0){
            return retValue;
        }

        // The format decides both how the data is sent and how the reply payload is returned.
        toStrType = (status.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);

        if (isUHFAttached()) {

            if (toStrType)
                strValue = new String(data);
            else
                strValue = KDCConverter.ToHexString(data);

            // Data length must be a multiple of 2 hex characters. If not a multiple, add a '0' to end of string.
            int strDataLen = strValue.length()%2;
            // Odd-length hex data gets one trailing '0', as in the select mask: "ABC" becomes
            // "ABC0".
            if (strDataLen != 0)
            {
                int strLen = 2;
                strParam.setLength(0);
                strParam.trimToSize();
                strParam.append(strValue);
                for (int i = strDataLen; i < strLen; i++)
                    strParam.append(UHF_PADDING_STRING);
                strValue = strParam.toString();
            }

            // Bit length is rounded up to whole bytes.
            // String lengths are 2 times the Byte length.
            strDataLen = bitPointer / 8;
            // Rounds the bit count up to whole bytes, then doubles it into hex characters:
            // bitPointer 20 gives 3 bytes, so 6 characters.
            if ((bitPointer % 8) != 0) strDataLen++;
            strDataLen *= 2;    // adjust: hex string character length is 2 times the byte length.

            // Data shorter than the bit count lowers bitPointer to the data's bit length, and
            // longer data is cut; a zero bit count sends all data.
            if (strDataLen != 0) {
                if (strDataLen > strValue.length())
                    bitPointer = strValue.length() * 8 / 2;
                else if (strDataLen < strValue.length())
                    strValue = strValue.substring(0, strDataLen);
            }

            strParam.setLength(0);
            strParam.trimToSize();
            // Three one-byte fields, the bit count as four hex digits (low 16 bits), then the
            // data, all ';'-separated.
            strParam.append(String.format(Locale.US, "%02X", messageLength & 0xFF)).append(";")
                    .append(String.format(Locale.US, "%02X", isSended & 0xFF)).append(";")
                    .append(String.format(Locale.US, "%02X", sendLength & 0xFF)).append(";")
                    .append(String.format(Locale.US, "%04X", bitPointer & 0xFFFF)).append(";")
                    .append(strValue);
            cmdResult = execCommand(new KDCCommand("GRUN", strParam.toString()).setTerminator("#").setWaitTime(15000));

            if (parseUHFResponseHeader(cmdResult, status) && (status.GetErrorCode() == 0)){
                try
                {    //remove header
                    // The 5-character header is removed; a shorter reply is caught and the method
                    // returns null.
                    strValue  = cmdResult.getResult().substring(UHF_HEADER_LENGTH);
                    retValue = toStrType ? strValue.getBytes() : KDCConverter.ASCIIHexString2HexArray(strValue);
                }
                catch (IndexOutOfBoundsException ex){  //if out of range
                    ex.printStackTrace();
                }
            }
        }
        return retValue;
    }

    // Checks for the "H" header and stores the 4 hex character error code in status.
    private boolean parseUHFResponseHeader(KDCCommandResult cmdResult, UHFStatus status){
        // Returns true when the reply starts with 'H' in either case and has four characters after
        // it, whatever error code they hold; callers must still check for code 0.
        boolean ret = false;
        int errCode;
        if (cmdResult != null && cmdResult.getResult() != null){
            try {
                // A null command result, a null reply, a missing 'H' or a reply under 5 characters
                // returns false and leaves the status as callers set it.
                if (cmdResult.getResult().substring(0, 1).equalsIgnoreCase(UHF_HEADER_MARK)){
                    // Characters 1 to 4 are hex digits turned into bytes and then an int:
                    // "H0000..." gives 0, which every caller treats as success.
                    errCode = KDCConverter.ToInt32(KDCConverter.HexString2HexBytes(cmdResult.getResult().substring(1, 5)));
                    // The code is stored only when a status was passed; every caller in this class
                    // passes one.
                    if (status != null){
                        status.setErrorCode(errCode);
                    }
                    ret = true;
                }
            }
            catch (IndexOutOfBoundsException ex){
                ex.printStackTrace();
            }
        }
        return ret;
    }

/**************************************************************
 * *************** SD Finding Configuration ***************
 *************************************************************/

    /**
     * Get SD Finding Range.
     *
     */
    public KDCConstants.SDFindingRange GetSDFindingRange() {
        // Converts the raw reply with ToInt32Ex and maps that number to the matching range
        // constant.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTS1G"));
        return KDCConstants.SDFindingRange.getSDFindingRangeByValue(KDCConverter.ToInt32Ex(cmdResult.getRawResult()));
    }

    /**
     * Set SD Finding Range.
     *
     */
    public boolean SetSDFindingRange(KDCConstants.SDFindingRange newValue) {
        // A null range fails without sending anything.
        if (newValue == null) {
            return false;
        }
        // Sends the constant's own value, not its ordinal, with a '#' terminator; the command's
        // status is the result.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTS1S", newValue.GetValue()).setTerminator("#"));

        return cmdResult.getStatus();
    }

    /**
     * Is SD Finding Host Alert Enabled?
     *  This feature enables SD Finding Host Alert.
     *
     */
    public boolean IsSDFindingHostAlertEnabled() {
        // The raw reply is turned into a boolean by ToBoolean; the other feature getters below
        // read their settings the same way.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTS2G"));
        return KDCConverter.ToBoolean(cmdResult.getRawResult());
    }

    /**
     * Enable or Disable SD Finding Host Alert
     *
     */
    public boolean EnableSDFindingHostAlert(boolean bEnable) {
        // The flag goes straight into the command without a terminator, and the command status is
        // returned; the other enable methods below work the same way.
        KDCCommandResult cmdReturn = execCommand(new KDCCommand("bTS2S", bEnable));

        return cmdReturn.getStatus();
    }

    /**
     * Is SD Finding Beep Enabled?
     *
     */
    public boolean IsSDFindingBeepEnabled() {
        // Reads the beep setting as a boolean from the raw reply.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTS3G"));
        return KDCConverter.ToBoolean(cmdResult.getRawResult());
    }

    /**
     * Enable or Disable SD Finding Beep
     *
     */
    public boolean EnableSDFindingBeep(boolean bEnable) {
        // Sends the beep flag and returns the command status.
        KDCCommandResult cmdReturn = execCommand(new KDCCommand("bTS3S", bEnable));

        return cmdReturn.getStatus();
    }

    /**
     * Is SD Finding Vibrator Enabled?
     *
     */
    public boolean IsSDFindingVibratorEnabled() {
        // Reads the vibrator setting as a boolean from the raw reply.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTS4G"));
        return KDCConverter.ToBoolean(cmdResult.getRawResult());
    }

    /**
     * Enable or Disable SD Finding Vibrator
     *
     */
    public boolean EnableSDFindingVibrator(boolean bEnable) {
        // Sends the vibrator flag and returns the command status.
        KDCCommandResult cmdReturn = execCommand(new KDCCommand("bTS4S", bEnable));

        return cmdReturn.getStatus();
    }

    /**
     * Is SD Finding Store Enabled?
     *
     */
    public boolean IsSDFindingStoreEnabled() {
        // Reads the store setting as a boolean from the raw reply.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTS5G"));
        return KDCConverter.ToBoolean(cmdResult.getRawResult());
    }

    /**
     * Enable or Disable SD Finding Store
     *
     */
    public boolean EnableSDFindingStore(boolean bEnable) {
        // Sends the store flag and returns the command status.
        KDCCommandResult cmdReturn = execCommand(new KDCCommand("bTS5S", bEnable));

        return cmdReturn.getStatus();
    }

    /**
     * Get SD Finding Security
     *
     */
    public KDCConstants.SDFindingSecurity GetSDFindingSecurity() {
        // Same conversion as the range getter, mapped to a security constant by value.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTS6G"));
        return KDCConstants.SDFindingSecurity.getSDFindingSecurityByValue(KDCConverter.ToInt32Ex(cmdResult.getRawResult()));
    }

    /**
     * Set SD Finding Security
     *
     */
    public boolean SetSDFindingSecurity(KDCConstants.SDFindingSecurity newValue) {
        // A null security value fails without sending anything.
        if (newValue == null) {
            return false;
        }
        // Sends the constant's value with a '#' terminator and returns the command status.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTS6S", newValue.GetValue()).setTerminator("#"));

        return cmdResult.getStatus();
    }

    /**
     * Get SD Finding Custom Key Data
     *
     */
    public String GetSDFindingCustomKeyData() {
        // Unlike the other getters, this reads the parsed result string rather than the raw reply.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTS7G"));

        // Reader returned key data.
        String result = cmdResult.getResult();
        // Only an 8-character reply counts as key data and is returned uppercased; a null reply or
        // any other length gives null.
        if ((result != null) && (result.length() == SD_FINDING_CUSTOM_KEY_LENGTH))  // 8 char. long
        {
            result = result.toUpperCase();
            return result;
        }

        // else if failed
        return null;
    }

    /**
     * Set SD Finding Custom Key Data
     *
     */
    public boolean SetSDFindingCustomKeyData(String keyData) {
        // Validate Hex String. (8 char only)
        if ((keyData == null) || (keyData.length() != SD_FINDING_CUSTOM_KEY_LENGTH) || !keyData.matches("[0-9a-fA-F]+")) {
            // Only exactly eight hex digits are sent, in the case given: "12ab34CD" passes, while
            // "12AB34C" or "12AB34CG" fail without contacting the reader.
            return false;
        }

        // Send to Reader.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTS7S", keyData).setTerminator("#"));
        // Returns the command status; the key is not read back to confirm it.
        return cmdResult.getStatus();
    }

/**************************************************************
 * *************** Interface Version ***************
 *************************************************************/

    /**
     * Get Interface version
     *
     */
    public String GetInterfaceVersion() {
        // Without device info the config stays null, matches neither model, and the method returns
        // null.
        KDCConstantsPrivate.KDC.ModelConfig config = null;
        if (this.kdcDeviceInfo != null)
            config = this.kdcDeviceInfo.getModelConfig();

        // Only these two model configs are sent the version query; for every other model the
        // method returns null without a command.
        if ((config == KDCConstantsPrivate.KDC.ModelConfig.SKXPRO) ||
            (config == KDCConstantsPrivate.KDC.ModelConfig.SKX5)) {
            // Sends the query without a terminator or custom wait and returns the parsed result
            // string, which may itself be null.
            KDCCommandResult cmdResult = execCommand(new KDCCommand("Ib"));
            return cmdResult.getResult();
        }
        return null;
    }

    /*
     * Sends commands to a connected reader and turns the replies into return values. Text commands go
     * through execCommand as a KDCCommand, and binary commands go as a KPOSCommand made of a two-byte
     * opcode and a byte payload. POS methods call checkExecCondition first and return any nonzero code
     * without sending anything. POS replies are parsed from a raw byte array, with the result code
     * taken at offset 10 and fields starting at offset 12. All methods share connection,
     * kdcDeviceInfo, kdcSyncOptions, the weak context and connectionAgent. DownloadFirmware swaps
     * connectionAgent for a download agent, then replaces it with a fresh device agent built the same
     * way.
     */

    public String GetPowerDeliveryVersion() {
        // With no device info the config is null, so neither model matches and the method returns
        // null without sending "Id".
        KDCConstantsPrivate.KDC.ModelConfig config =
                kdcDeviceInfo != null ? kdcDeviceInfo.getModelConfig() : null;
        if (config == KDCConstantsPrivate.KDC.ModelConfig.SKXPRO ||
                config == KDCConstantsPrivate.KDC.ModelConfig.SKX5)
            return execCommand(new KDCCommand("Id")).
                    getResult();
        else
            return null;
    }

    public String GetBootloaderVersion() {
        return execCommand(new KDCCommand("IB")).getResult();
    }

    /**
     * Reports failures only through listener.onError and returns nothing; with a null listener, a
     * rejected request ends silently.
     */
    public void DownloadFirmware(KDCConstants.DownloadType downloadType, byte[] firmwareData,
                                 KDCDownloadListener listener) {
        KDCFirmwareValidator validator = new KDCFirmwareValidator();
        // Rejection happens before any device traffic: a null type, null data or data failing
        // validation all give error code 62978.
        if (downloadType == null || firmwareData == null ||
                !validator.validate(firmwareData)) {
            if (listener != null)
                listener.onError(KDCConstants.RCODE_DOWNLOAD_INVALID_PARAMETER);
            return;
        }

        // Also true when connectionAgent is null, and while a download agent is installed, so a
        // second call made during a download gets 62977.
        if (!(connectionAgent instanceof KDCConnectionDeviceAgent)) {
            if (listener != null) {
                listener.onError(KDCConstants.RCODE_DOWNLOAD_INVALID_STATE);
            }
            return;
        }

        // Only the payload extracted by the validator is sent, not the raw firmwareData.
        byte firmware[] = validator.getFirmware(firmwareData);
        KDCDownloader fwUpdater = null;
        switch (downloadType) {
            case KDC_FIRMWARE:
                // Both versions are read over the current device agent before it is swapped out,
                // and the downloader receives them.
                String kdcFwVersion = GetKDCFirmwareVersion(true);
                String kdcBtVersion = GetBootloaderVersion();
                fwUpdater = new KDCFirmwareDownloader(kdcFwVersion, kdcBtVersion);
                break;
            case INTERFACE_FIRMWARE:
                fwUpdater = new AtmegaDownloader();
                break;
            case POWER_DELIVERY_FIRMWARE:
                fwUpdater = new CCGDownloader();
                break;
            case KDC_FIRMWARE_V2:
                // The V2 downloader's int argument follows the case labels: 0 for KDC, 1 for BLE
                // and 2 for UHF firmware.
                fwUpdater = new KDCFirmwareDownloaderV2(0);
                break;
            case BLE_FIRMWARE_V2:
                fwUpdater = new KDCFirmwareDownloaderV2(1);
                break;
            case UHF_FIRMWARE_V2:
                try {
                    // UHF firmware is converted from hex to binary first; an empty result or an
                    // IndexOutOfBoundsException leaves fwUpdater null, which later reports 62978.
                    ArrayList<Byte> bufferArrayList = KDCConverter.ConvertHexToBinary(firmware);
                    if(bufferArrayList.isEmpty() == false) {
                        int i = 0;
                        // Replaces the validated payload with the converted bytes, unboxing each
                        // Byte in list order.
                        firmware = new byte[bufferArrayList.size()];
                        // copy the converted binary into the firmware buffer
                        for (Byte data:bufferArrayList) firmware[i++] = data;
                        // prepares UHF firmware download
                        fwUpdater = new KDCFirmwareDownloaderV2(2);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                break;
        }

        // Also reached for any downloadType with no case above, because the switch has no default
        // branch.
        if (fwUpdater == null) {
            if (listener != null)
                listener.onError(KDCConstants.RCODE_DOWNLOAD_INVALID_PARAMETER);
            return;
        }

        // The agent type must match the downloader: V2 downloaders get a
        // KDCConnectionDownloadV2Agent and all others the older download agent.
        if (fwUpdater instanceof KDCFirmwareDownloaderV2)
            connectionAgent = new KDCConnectionDownloadV2Agent(wrContext.get());
        else
            connectionAgent = new KDCConnectionDownloadAgent(wrContext.get());

        // Initialized like the device agent, so the download agent uses the same device info,
        // options, connection and this class as listener.
        connectionAgent.initialize(kdcDeviceInfo, kdcSyncOptions);
        connectionAgent.setConnection(connection);
        connectionAgent.setAgentListener(this);

        fwUpdater.setConnectionAgent(connectionAgent);
        fwUpdater.setDownloadListener(listener);
        // dispose runs right after downloadToDevice returns, and the device agent below is
        // installed only after both calls return.
        fwUpdater.downloadToDevice(firmware);
        fwUpdater.dispose();

        // A new device agent is built instead of reusing the one from before the download, so
        // nothing held by the old agent carries over.
        connectionAgent = new KDCConnectionDeviceAgent(wrContext.get());
        connectionAgent.initialize(kdcDeviceInfo, kdcSyncOptions);
        connectionAgent.setConnection(connection);
        connectionAgent.setAgentListener(this);
    }

    // region TestData
    public KDCConstants.TestDataSize GetTestDataSize() {
        // The raw reply is converted to an int and used as an index into TestDataSize, not as a
        // raw value.
        return KDCConstants.TestDataSize.getTestDataSizeByIndex(
                KDCConverter.ToInt32(execCommand(new KDCCommand("GoBG")).getRawResult()));
    }

    public boolean SetTestDataSize(KDCConstants.TestDataSize testDataSize) {
        // The enum's ordinal is the value sent, so TestDataSize's declaration order must match the
        // device's numbering; "#" ends the argument.
        return execCommand(new KDCCommand("GoBS", testDataSize.ordinal()).setTerminator("#")).getStatus();
    }

    public String ReadTestData() {
        // Waits up to 10000 without waking the device first; returns null instead of a partial
        // string when the status is false.
        KDCCommandResult result = execCommand(new KDCCommand("GoBP").setWaitTime(10000).setWakeupNeeded(false));
        return result.getStatus() ? result.getResult() : null;
    }
    //endregion

    public WakeResult doWakeupTest(int testSerialDelay, int testBatteryDelay, int wakeHold) {
        // A default WakeResult is returned without testing when there is no connection, when the
        // connection needs no wakeup, or when the ACTIVATED setting is absent.
        if (connection == null || !connection.isWakeupNeeded() ||
                !settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED))
            return new WakeResult();

        // Only the device agent runs the test; any other agent, including a download agent, also
        // yields a default WakeResult.
        if (connectionAgent instanceof KDCConnectionDeviceAgent) {
            KDCConnectionDeviceAgent agent = (KDCConnectionDeviceAgent) connectionAgent;
            return agent.doWakeupTest(testSerialDelay, testBatteryDelay, wakeHold);
        }

        return new WakeResult();
    }

    // region AgingTest
    public boolean IsAgingTestEnabled() {
        // Reads the raw reply bytes and converts them straight to a boolean.
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GyZSG")).getRawResult());
    }

    public boolean EnableAgingTest(boolean enable) {
        return execCommand(new KDCCommand("GyZSS", enable)).getStatus();
    }

    public KDCConstants.AgingTestMode GetAgingTestMode() {
        // Unlike GetTestDataSize, the mode is looked up by raw value, not by index.
        return KDCConstants.AgingTestMode.getAgingTestModeByRawValue(
                KDCConverter.ToInt32(execCommand(new KDCCommand("GyZMG")).getRawResult()));
    }

    public boolean SetAgingTestMode(KDCConstants.AgingTestMode mode) {
        // Sends mode.GetValue() rather than the ordinal, so it matches the raw-value lookup in
        // GetAgingTestMode.
        return execCommand(new KDCCommand("GyZMS", mode.GetValue()).setTerminator("#")).getStatus();
    }

    public int GetAgingTestInterval() {
        // Uses ToInt32Ex, unlike the ToInt32 used by the other integer getters in this class.
        return KDCConverter.ToInt32Ex(execCommand(new KDCCommand("GyZTG")).getRawResult());
    }

    public boolean SetAgingTestInterval(int interval) {
        return execCommand(new KDCCommand("GyZTS", interval).setTerminator("#")).getStatus();
    }
    //endregion

    // region KDCSetting
    public boolean IsImmediateSleepAfterScanEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GySG")).getRawResult());
    }

    public boolean EnableImmediateSleepAfterScan(boolean enable) {
        // The boolean is passed directly with no "#" terminator, unlike the integer setters.
        return execCommand(new KDCCommand("GySS", enable)).getStatus();
    }
    //endregion

    // region POS
    /**
     * Software Trigger [0x410B]
     */
    public int SoftwareTrigger_POS() {
        // Nonzero from checkExecCondition is returned unchanged as the result code; only 0 lets
        // the command go out.
        int result = checkExecCondition();
        if (result != 0)
            return result;

        // The opcode short is turned into two bytes by To2ByteArray; this command carries no
        // payload.
        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_SCAN_BARCODE)));
        return commandResult.getResultCode();
    }
    //endregion

    //region Card Reader POS Commands

    /**
     * Enable NFC [0x4603]
     */
    public int EnableNFC_POS() {
        int result = checkExecCondition();
        if (result != 0)
            return result;

        // Four zero bytes are sent as the payload; the method takes no parameters to fill them.
        byte[] data = {0x00, 0x00, 0x00, 0x00};

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_ENABLE_NFC), data));
        return commandResult.getResultCode();
    }

    /**
     * Disable NFC [0x4604]
     */
    public int DisableNFC_POS() {
        int result = checkExecCondition();
        if (result != 0)
            return result;

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_DISABLE_NFC)));
        return commandResult.getResultCode();
    }

    /**
     * Enable MSR Card Reader [0x4601]
     */
    public int EnableMSR_POS() {
        int result = checkExecCondition();
        if (result != 0)
            return result;

        // A single zero byte is sent as the payload.
        byte[] data = new byte[]{
                0x00,
        };

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_ENABLE_MSR), data));
        return commandResult.getResultCode();
    }

    /**
     * Disable MSR Card Reader [0x4602]
     */
    public int DisableMSR_POS() {
        int result = checkExecCondition();
        if (result != 0)
            return result;

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_DISABLE_MSR)));
        return commandResult.getResultCode();
    }

    /**
     * Enable Card Reader [0x4605]
     */
    public int EnableCardReader_POS(short principal) {
        int result = checkExecCondition();
        if (result != 0)
            return result;

        // Only the low byte of principal is sent, so 0x0102 goes out as 0x02.
        byte[] data = new byte[]{
                (byte) (principal & 0xFF),
        };

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_ENABLE_CARD_READER), data));
        return commandResult.getResultCode();
    }

    /**
     * Disable Card Reader [0x4606]
     */
    public int DisableCardReader_POS(short principal) {
        int result = checkExecCondition();
        if (result != 0)
            return result;
        byte[] data = new byte[]{
                (byte) (principal & 0xFF),
        };
        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_DISABLE_CARD_READER), data));
        return commandResult.getResultCode();
    }

    /**
     * Request Read NFC/MSR Card [0x5003]
     */
    public int ReadCard_POS(short exec_principal, short selection) {
        // The public form always sends 0 as the execute action.
        return readCard_POS(exec_principal, (short) 0, selection);
    }

    private int readCard_POS(short exec_principal, short exec_action, short selection) {
        int result = checkExecCondition();
        if (result != 0)
            return result;

        // Four-byte payload: principal and action are one low byte each, and selection takes two
        // bytes high first, so 0x0103 becomes 0x01, 0x03.
        byte[] data = new byte[]{
                (byte) (exec_principal & 0xFF),
                (byte) (exec_action & 0xFF),
                (byte) ((selection >> 8) & 0xFF),        // selection, high byte first
                (byte) (selection & 0xFF)
        };

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_READ_CARD), data));
        return commandResult.getResultCode();
    }

    /**
     * Cancel NFC/MSR read card [0x5004]
     */
    public int CancelReadCard_POS(short exec_principal) {
        int result = checkExecCondition();
        if (result != 0)
            return result;
        byte[] data = new byte[]{
                (byte) (exec_principal & 0xFF),
        };

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_CANCEL_READ_CARD), data));
        return commandResult.getResultCode();
    }
    //endregion

    //region EMV Functionality POS Commands
    /**
     * Select EMV Application [0x500E]
     */
    public int SelectEMVApplication_POS(short selection) {
        int result = checkExecCondition();
        if (result != 0)
            return result;
        byte[] data = new byte[]{
                (byte) (selection & 0xFF),
        };

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_SELECT_EMV_APPLICATION), data));
        return commandResult.getResultCode();
    }

    /**
     * Initiate EMV transaction [0x500F]
     */
    public int InitiateEMVTransaction_POS(short afterAction, short interactiveType, short merchantID,
                                          int amount, int selectedAIDList, short fallBackCondition) {
        int result = checkExecCondition();
        if (result != 0)
            return result;
        // Amount and AID list take four bytes each from To4ByteArray and are copied unchanged into
        // the payload.
        byte[] amountData = KDCConverter.To4ByteArray(amount);
        byte[] aidData = KDCConverter.To4ByteArray(selectedAIDList);

        // Layout is afterAction, interactiveType and merchantID in bytes 0 to 2, amount in 3 to 6,
        // AID list in 7 to 10 and fallback in 11; each short sends only its low byte.
        byte[] data = new byte[12];
        data[0] = (byte) (afterAction & 0xFF);
        data[1] = (byte) (interactiveType & 0xFF);
        data[2] = (byte) (merchantID & 0xFF);
        System.arraycopy(amountData, 0, data, 3, 4); // Amount
        System.arraycopy(aidData, 0, data, 7, 4); // Selected AID List
        data[11] = (byte) (fallBackCondition & 0xFF); // Fallback Condition

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_INITIATE_EMV_TRANSACTION), data));
        return commandResult.getResultCode();
    }

    /**
     * Select EMV Application and initiate EMV transaction [0x5009]
     */
    public int SelectApplicationAndInitiateEMVTransaction_POS(short exec_principal, short exec_action, short selection,
                                                              short merchantID, int amount, int selectedAIDList, short fallBackCondition) {
        int result = checkExecCondition();
        if (result != 0)
            return result;

        byte[] amountData = KDCConverter.To4ByteArray(amount);
        byte[] aidData = KDCConverter.To4ByteArray(selectedAIDList);

        // Same fields as 0x500F but 13 bytes: principal, action and selection fill bytes 0 to 2,
        // which moves merchantID to 3, amount to 4 to 7, AID list to 8 to 11 and fallback to 12.
        byte[] data = new byte[13];
        data[0] = (byte) (exec_principal & 0xFF);
        data[1] = (byte) (exec_action & 0xFF);
        data[2] = (byte) (selection & 0xFF);
        data[3] = (byte) (merchantID & 0xFF );
        System.arraycopy(amountData, 0, data, 4, 4); // Amount
        System.arraycopy(aidData, 0, data, 8, 4); // Selected AID List
        data[12] = (byte) (fallBackCondition & 0xFF); // Fallback Condition

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_SELECT_APP_INITIATE_EMV_TRANSACTION), data));
        return commandResult.getResultCode();
    }

    /**
     * Reply to interactive EMV transaction [0x500A]
     */
    public int ReplyEMVTransaction_POS(KPOSEMVTagList emvData) {
        int result = checkExecCondition();
        if (result != 0)
            return result;
        // With null emvData the length stays 0, so the payload is just the two zero length bytes.
        short amount = 0;
        if (emvData != null) {
            amount = emvData.GetLength();
        }

        byte[] data = new byte[2 + amount];
        // The TLV length is sent as two bytes high first; a length of 300 becomes 0x01, 0x2C.
        data[0] = (byte) ((amount >> 8) & 0xFF);
        data[1] = (byte) (amount & 0xFF);
        if (amount > 0)
            System.arraycopy(emvData.GetTLVs(), 0, data, 2, amount);

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_REPLY_EMV_TRANSACTION), data));
        return commandResult.getResultCode();
    }

    /**
     * Request PIN pad entry [0x5005]
     */
    public int EnterPIN_POS(String str, short exec_principal, short exec_action, short target) {
        int result = checkExecCondition();
        if (result != 0)
            return result;
        // Length is the String's char count, and the payload is five header bytes plus that many
        // string bytes.
        int lenOfStr = str != null ? str.length() : 0;
        byte[] data = new byte[5 + lenOfStr];

        Arrays.fill(data, (byte) 0);

        data[0] = (byte) (exec_principal & 0xFF);
        data[1] = (byte) (exec_action & 0xFF);
        // Target takes two bytes high first, while principal and action send only their low bytes.
        data[2] = (byte) ((target >> 8) & 0xFF);
        data[3] = (byte) (target & 0xFF);
        // Only the low 8 bits of the length fit here, so a 260-char string is announced as 4.
        data[4] = (byte) (lenOfStr & 0xFF);

        if (lenOfStr != 0) {
            byte[] strBytes;
            try {
                // If ASCII encoding throws, zero bytes of the same length are sent in place of the
                // string.
                strBytes = str.getBytes("US-ASCII");
            } catch (Exception e) {
                e.printStackTrace();
                strBytes = new byte[lenOfStr];
                Arrays.fill(strBytes, (byte) 0);
            }
            System.arraycopy(strBytes, 0, data, 5, strBytes.length);
        }

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_ENTER_PIN), data));
        return commandResult.getResultCode();
    }

    /**
     * Cancel PIN pad entry [0x5006]
     */
    public int CancelEnterPIN_POS() {
        int result = checkExecCondition();
        if (result != 0)
            return result;

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_CANCEL_ENTER_PIN)));
        return commandResult.getResultCode();
    }
    //endregion

    //region Device POS Commands
    /**
     * Get Device Status [0x4620]
     */
    public KPOSResult GetDeviceStatus_POS() {
        // Returns result code 1 when there is no reply or the reply is shorter than 12 bytes;
        // otherwise the code comes from offset 10.
        KPOSResult ret = new KPOSResult();

        int result = checkExecCondition();
        if (result != 0) {
            ret.setResultCode(result);
            return ret;
        }

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_GET_DEVICE_STATUS)));
        byte[] rawData = commandResult.getRawResult();
        if (rawData != null) {
            if (rawData.length >= 12) {
                ret.setResultCode(rawData, 10);
                if (ret.GetResultCode() == 0) {
                    // Fields are filled only when the code is 0 and the reply is long enough;
                    // shorter successful replies leave them at KPOSResult's defaults.
                    if (rawData.length >= 87) {
                        // One 13-byte buffer is reused for every field: each copy overwrites its
                        // leading bytes and index 12 is forced to 0 before the setter call.
                        byte[] id = new byte[13];

                        // Serial number is bytes 12 to 21, and the buffer's slots 10 to 11 stay
                        // zero from allocation.
                        System.arraycopy(rawData, 12, id, 0, 10);
                        id[12] = 0;
                        ret.setSerialNumber(id);

                        // Then loader version at 22 to 33, firmware at 34 to 45 and application at
                        // 46 to 57, each 12 bytes; nothing is read from 58 to 69.
                        System.arraycopy(rawData, 22, id, 0, 12);
                        id[12] = 0;
                        ret.setLoaderVersion(id);

                        System.arraycopy(rawData, 34, id, 0, 12);
                        id[12] = 0;
                        ret.setFirmwareVersion(id);

                        System.arraycopy(rawData, 46, id, 0, 12);
                        id[12] = 0;
                        ret.setApplicationVersion(id);

                        System.arraycopy(rawData, 70, id, 0, 12);
                        id[12] = 0;
                        ret.setBluetoothVersion(id);

                        // Widening a byte to short keeps its sign, so reply bytes of 0x80 or more
                        // become negative values.
                        short d = rawData[82];
                        ret.setBarcodeType(d);

                        d = rawData[84];
                        ret.setBatteryStatus(d);

                        // Replies of at least 108 bytes add the EMV batch count from offset 85, a
                        // 14-byte name from 87 to 100 and the card enable status from 101.
                        if (rawData.length >= 108) {
                            ret.setNumOfEMVBatchData(rawData, 85);

                            byte[] btName = new byte[15];
                            System.arraycopy(rawData, 87, btName, 0, 14);
                            btName[14] = 0;
                            ret.setBTName(btName);
                            d = rawData[101];
                            ret.setCardEnableStatus(d);

                            if (rawData.length >= 109) {
                                // The keypad menu entry flag is taken from offset 106 when the
                                // reply reaches 109 bytes.
                                d = rawData[106];
                                ret.setKeypadMenuEntryEnabled(d);
                            }
                        }
                    }
                }
            } else
                ret.setResultCode(1);
        } else
            ret.setResultCode(1);

        return ret;
    }

    /**
     * Set Beep Sound [0x4621]
     */
    public int SetBeepSound_POS(short keytoneVolume, short beepVolume, boolean onPowerOn,
                                boolean onBarcodeScan, boolean onConnection, boolean beepSoundFlag) {
        int result = checkExecCondition();
        if (result != 0)
            return result;

        // Sent order is keytone volume, beep volume, beep flag, power-on, scan and connection,
        // the order in which the getter reads them back.
        byte[] data = new byte[]{
                (byte) (keytoneVolume & 0xFF),
                (byte) (beepVolume & 0xFF),
                (byte) (beepSoundFlag ? 1 : 0),
                (byte) (onPowerOn ? 1 : 0),
                (byte) (onBarcodeScan ? 1 : 0),
                (byte) (onConnection ? 1 : 0),
        };

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_SET_BEEP_SOUND), data));
        return commandResult.getResultCode();
    }

    /**
     * Get Beep Sound [0x4622]
     */
    public KPOSResult GetBeepSound_POS() {
        KPOSResult ret = new KPOSResult();
        int result = checkExecCondition();
        if (result != 0) {
            ret.setResultCode(result);
            return ret;
        }

        // Uses the same length checks as GetDeviceStatus_POS: code 1 on a missing or short reply,
        // and fields read only when the code is 0.
        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_GET_BEEP_SOUND)));
        byte[] rawData = commandResult.getRawResult();
        if (rawData != null) {
            if (rawData.length >= 12) {
                ret.setResultCode(rawData, 10);
                if (ret.GetResultCode() == 0) {
                    if (rawData.length >= 18) {
                        // Six settings are read one byte each from offsets 12 to 17.
                        ret.setKeytoneVolume((short) rawData[12]);
                        ret.setBeepVolume((short) rawData[13]);
                        ret.setBeepSoundFlag((short) rawData[14]);
                        ret.setBeepOnPowerOnEvent((short) rawData[15]);
                        ret.setBeepOnBarcodeScanEvent((short) rawData[16]);
                        ret.setBeepOnConnectionEvent((short) rawData[17]);
                    }
                }
            } else
                ret.setResultCode(1);
        } else
            ret.setResultCode(1);

        return ret;
    }

    /**
     * Set Keypad Menu Entry [0x4628]
     */
    public int SetKeypadMenuEntry_POS(boolean enable) {
        int result = checkExecCondition();
        if (result != 0)
            return result;

        byte[] data = new byte[]{
                (byte) (enable ? 1 : 0),        // 1 to enable, 0 to disable the Keypad Menu entry
        };

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_SET_MENU_ENTRY_USING_KEYPAD), data));
        return commandResult.getResultCode();
    }
    //endregion

    //region Clock POS Commands
    /**
     * Sync Date/Time with the current local time [0x462D]
     */
    public int SyncDateTime_POS() {
        // Calendar.getInstance() gives the current time in the default time zone and locale.
        return setDateTime_POS(Calendar.getInstance());
    }

    private int setDateTime_POS(Calendar calendar) {
        int result = checkExecCondition();
        if (result != 0)
            return result;

        byte[] data = new byte[6];
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, which is why the month is sent as month + 1.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);

        // Code 514 is returned before sending anything when the year is out of range. The year is
        // then sent as an offset from 2000 in one byte, so 2000 becomes 0 and 2099 becomes 99.
        if (year < 2000 || year > 2099)
            return 514;

        year -= 2000;

        data[0] = (byte) (year & 0xFF);
        data[1] = (byte) ((month + 1) & 0xFF);
        data[2] = (byte) (day & 0xFF);
        data[3] = (byte) (hour & 0xFF);
        data[4] = (byte) (min & 0xFF);
        data[5] = (byte) (sec & 0xFF);

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_SET_DATE_TIME), data));
        return commandResult.getResultCode();
    }

    /**
     * Get Date/Time [0x462E]
     */
    public KPOSResult GetDateTime_POS() {
        KPOSResult ret = new KPOSResult();
        int result = checkExecCondition();
        if (result != 0) {
            ret.setResultCode(result);
            return ret;
        }

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_GET_DATE_TIME)));
        byte[] rawData = commandResult.getRawResult();
        if (rawData != null) {
            if (rawData.length >= 12) {
                ret.setResultCode(rawData, 10);
                if (ret.GetResultCode() == 0) {
                    if (rawData.length >= 18) {
                        // The six date and time bytes at offsets 12 to 17 are passed to
                        // setDateTime as they are.
                        ret.setDateTime(rawData[12], rawData[13], rawData[14], rawData[15], rawData[16], rawData[17]);
                    }
                }
            } else
                ret.setResultCode(1);
        } else
            ret.setResultCode(1);

        return ret;
    }
    //endregion

    //region ETC POS Commands
    /**
     * Enable Battery Alarm [0x4607]
     *
     * @param sec        check period in seconds (1 ~ 3600)
     * @param percentage warning battery level
     */
    public int EnableBatteryAlarm_POS(short sec, short percentage) {
        int result = checkExecCondition();
        if (result != 0)
            return result;
        // Code 514 rejects a period outside 1 to 3600 after the condition check; percentage is not
        // range-checked and only its low byte is sent.
        if (sec <= 0 || sec > 3600)
            return 514;

        // The period goes high byte first, so 3600 (0x0E10) becomes 0x0E, 0x10.
        byte[] data = new byte[]{
                (byte) ((sec >> 8) & 0xFF),        // Check period in seconds
                (byte) (sec & 0xFF),
                (byte) (percentage & 0xFF),        // Warning battery level
        };

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_ENABLE_BATTERY_ALARM), data));
        return commandResult.getResultCode();
    }

    /**
     * Disable Battery Alarm [0x4608]
     */
    public int DisableBatteryAlarm_POS() {
        int result = checkExecCondition();
        if (result != 0)
            return result;

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_DISABLE_BATTERY_ALARM)));
        return commandResult.getResultCode();
    }
    //endregion

    //region KDC Only Command

    /**
     * Read Action [0x4105]
     */
    public int ReadData_POS(short readModeOptions, short transmitReadCount, short data1, short data2, boolean periodically) {
        int result = checkExecCondition();
        if (result != 0)
            return result;

        // Seven-byte payload: readModeOptions and data1 take two bytes each, high first;
        // transmitReadCount and data2 send only their low bytes; periodically is 1 or 0.
        byte[] data = new byte[]{
                (byte) ((readModeOptions >> 8) & 0xFF),
                (byte) (readModeOptions & 0xFF),
                (byte) (transmitReadCount & 0xFF),
                (byte) ((data1 >> 8) & 0xFF),
                (byte) (data1 & 0xFF),
                (byte) (data2 & 0xFF),
                (byte) (periodically ? 1 : 0),
        };

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_READ_DATA), data));
        return commandResult.getResultCode();
    }

    /**
     * Cancel Read Action [0x4106]
     */
    public int CancelReadData_POS() {
        int result = checkExecCondition();
        if (result != 0)
            return result;

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_CANCEL_READ_DATA)));
        return commandResult.getResultCode();
    }

    /**
     * Find My KDC [0x410A]
     */
    public int FindMyKDC_POS(short wakeupTime) {
        int result = checkExecCondition();
        if (result != 0)
            return result;

        // Only the low byte is sent, so a wakeupTime of 300 goes out as 44.
        byte[] data = new byte[]{
                (byte) (wakeupTime & 0xFF),
        };

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_FIND_MY_KDC), data));
        return commandResult.getResultCode();
    }
    //endregion

    /*
     * Builds POS commands for a KDC device, sends them and decodes the replies. Each public command
     * first calls checkExecCondition and returns any non-zero code unchanged. It then packs its
     * arguments into a byte array, writing multi-byte numbers high byte first, and wraps that array
     * with a two-byte command code in a KPOSCommand passed to execCommand. Setters return the
     * command's result code. Getters read the result code at reply offset 10, parse the payload from
     * offset 12 into a KPOSResult, and report 1 when the reply is missing or too short. Failed
     * argument checks return 514, and setMessageParam lays out the fixed-width text lines used by both
     * display-message commands.
     */
	////////////////////////////////////////////////////////////////// POS-COMMAND ////////////////////////////////////////////////////////////////////

	// Send a message to the KDC on four display lines
	// [parameters]
	// Line1, Line2, Line3, Line4 ~ String : Text to display on the KDC (up to 13 bytes per line)
	// Duration ~ short : Time to show the message on the KDC
	public int SetDisplayMessage_POS(String Line1, String Line2, String Line3, String Line4, short Duration)
	{
		// When checkExecCondition returns a non-zero code, that code is returned as is and no
		// command is sent.
		int checkResult = checkExecCondition();
		if(checkResult != 0) return checkResult;

		// The payload is 2 duration bytes plus four fields, each one length byte and 13 text
		// bytes: 2 + 14 * 4 = 58 bytes, exactly filled by the four setMessageParam calls.
		int MaxLineLength = KPOSConstantsPrivate.KPOS.MESSAGE_LENGTH;
		byte[] Param = new byte[2 + (MaxLineLength + 1) * 4];
		int offset = 0;

		// Duration goes high byte first, so 300 becomes 0x01 then 0x2C.
		Param[offset++] = (byte)((Duration >> 8) & 0xFF);
		Param[offset++] = (byte)(Duration & 0xFF);

		// No locale is given, so each line is encoded with the platform default charset and cut to
		// 13 bytes; a null line gives a zero length byte and 13 zero bytes.
		offset = setMessageParam(Line1, 0, Param, offset, null);
		offset = setMessageParam(Line2, 0, Param, offset, null);
		offset = setMessageParam(Line3, 0, Param, offset, null);
		offset = setMessageParam(Line4, 0, Param, offset, null);

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_SET_DISPLAY), Param)).getResultCode();
	}

	// Clear the message on the KDC
	public int ClearDisplay_POS()
	{
		int checkResult = checkExecCondition();
		if(checkResult != 0) return checkResult;

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_CLEAR_DISPLAY))).getResultCode();
	}

	// Enable the KDC keypad and show the message
	// [parameters]
	// displayPosition ~ short : Position of the message to display (1 ~ 4)
	// Length ~ short : up to 13
	// Duration ~ short : Time to show the message on the KDC
	public int EnableKeypad_POS(short displayPosition, short Length, boolean BeepForKeypress, boolean BeepForExpires, short Duration)
	{
		int checkResult = checkExecCondition();
		if(checkResult != 0) return checkResult;

		// These range checks run only after checkExecCondition has passed, so a failing
		// precondition is reported ahead of 514.
		if(displayPosition < 1 || displayPosition > 4)
			return 514;

		if(Length > 13) return 514;

		// Six bytes: position, length, the two beep flags as 1 or 0, then the duration high byte
		// first; only the low byte of position and length is sent.
		byte[] Param = {(byte)(displayPosition & 0xFF), (byte)(Length & 0xFF),
						(byte)(BeepForKeypress ? 0x01:0x00), (byte)(BeepForExpires ? 0x01:0x00), (byte)((Duration >> 8) & 0xFF), (byte)(Duration & 0xFF)};

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_ENABLE_KEYPAD), Param)).getResultCode();
	}

	// Enable the keypad press event only on the KDC
	public int EnableKeypadEventOnly_POS()
	{
		int checkResult = checkExecCondition();
		if(checkResult != 0) return checkResult;

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_ENABLE_KEYPAD_EVENT_ONLY))).getResultCode();
	}

	// Disable the keypad on the KDC
	// [parameters]
	// ClearBuffer ~ boolean : Whether to clear keypress buffer or not
	public int DisableKeypad_POS(boolean ClearBuffer)
	{
		int checkResult = checkExecCondition();
		if(checkResult != 0) return checkResult;

		// A single flag byte: 1 clears the keypress buffer and 0 keeps it.
		byte[] Param = new byte[] {(byte)(ClearBuffer ? 0x01 : 0x00)};

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_DISABLE_KEYPAD), Param)).getResultCode();
	}

	// This method is for EMV Contactless function
	public int ReadEmvCLCard_POS(short displayPosition, short cardType, short entryMode, int amount, int otherAmount, short transactionType, short timeout)
	{
		int checkResult = checkExecCondition();
		if(checkResult != 0) return checkResult;

		// Sixteen bytes: timeout (2), display position, card type and entry mode (1 each), amount
		// (4), other amount (4), transaction type (1) and two trailing bytes, so 2 + 3 + 4 + 4 + 1
		// + 2 = 16.
		byte[] Param = new byte[16];
		int offset = 0;

		Param[offset++] = (byte)((timeout >> 8) & 0xFF);
		Param[offset++] = (byte)(timeout & 0xFF);

		Param[offset++] = (byte)(displayPosition & 0xFF);
		Param[offset++] = (byte)(cardType & 0xFF);
		Param[offset++] = (byte)(entryMode & 0xFF);

		// Each amount is turned into four bytes by KDCConverter.To4ByteArray and copied at the
		// running offset.
		byte[] by = KDCConverter.To4ByteArray(amount);
		System.arraycopy(by, 0, Param, offset, 4); offset += 4;

		by = KDCConverter.To4ByteArray(otherAmount);
		System.arraycopy(by, 0, Param, offset, 4); offset += 4;

		Param[offset++] = (byte)(transactionType & 0xFF);

		// The last two bytes are always zero; no argument feeds them.
		Param[offset++] = (byte)0x00;
		Param[offset++] = (byte)0x00;

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_READ_EMV_CL_CARD), Param)).getResultCode();
	}

	// This method is for EMV Contactless function
	public int StopEmvCLTransaction_POS()
	{
		int checkResult = checkExecCondition();
		if(checkResult != 0) return checkResult;

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_STOP_EMV_CL_TRANSACTION))).getResultCode();
	}

	// This method is for Remote Key Loading command
	public int BeginRKLMode_POS(short rklMode)
	{
		// The mode is checked before checkExecCondition, so any mode other than 1 or 2 returns 514
		// whatever checkExecCondition would report.
		if(rklMode != 1 && rklMode != 2)
		{
			return 514;
		}

		int checkResult = checkExecCondition();
		if(checkResult != 0) return checkResult;

		byte[] Param = new byte[] {(byte)(rklMode & 0xFF)};

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_BEGIN_RKL_MODE), Param)).getResultCode();
	}

	// This method is for Remote Key Loading command
	public int EndRKLMode_POS()
	{
		int checkResult = checkExecCondition();
		if(checkResult != 0) return checkResult;

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_END_RKL_MODE))).getResultCode();
	}

	// This method is for Remote Key Loading command
	public KPOSResult GetRKLSerialNumberAndSignature_POS()
	{
		// The result object is created first so that a precondition failure can be returned inside
		// it with its code.
		KPOSResult result = new KPOSResult();

		int checkResult = checkExecCondition();
		if(checkResult != 0)
		{
			result.setResultCode(checkResult);
			return result;
		}

		// Reply layout: result code at 10, a 6-byte serial number at 12 and a 512-byte signature
		// at 18, so a full success reply is at least 18 + 512 = 530 bytes.
		byte[] sendResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_GET_KDC_SN_SIGN))).getRawResult();
		if(sendResult != null)
		{
			// A reply under 12 bytes cannot hold the result code at offset 10 and is reported as
			// 1.
			if(sendResult.length >= 12)
			{
				result.setResultCode(sendResult, 10);
				// A success code paired with a reply shorter than 530 bytes becomes 1 instead of
				// being read past its end; a non-zero device code is kept unchanged.
				if(result.GetResultCode() == 0 && sendResult.length < 18 + 512)
				{
					result.setResultCode(1);
				}
				else if(result.GetResultCode() == 0)
				{
					int nLen = 6;
					byte[] strSN = new byte[nLen];
					System.arraycopy(sendResult, 12, strSN, 0, nLen);
					result.setRKLSerialNumber(strSN, nLen);

					nLen = 512;
					byte[] bySN = new byte[nLen];
					System.arraycopy(sendResult, 18, bySN, 0, nLen);
					result.setRKLSerialNumberSignature(bySN);
				}
			}
			else
			{
				result.setResultCode(1);
			}
		}
		else
		{
			result.setResultCode(1);
		}

		return result;
	}
	
	// This method is for Remote Key Loading command
	public KPOSResult GetKDCPublicKeyAndSignature_POS()
	{
		KPOSResult result = new KPOSResult();
		
		int checkResult = checkExecCondition();
		if(checkResult != 0) 
		{
			result.setResultCode(checkResult);
			return result;
		}
		
		// Reply layout: result code at 10, a two-byte key length at 12 and 13, the key from 14,
		// then a 512-byte signature.
		byte[] sendResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_GET_KDC_PK_SIGN))).getRawResult();
		if(sendResult != null)
		{
			if(sendResult.length >= 12)
			{
				result.setResultCode(sendResult, 10);
				if(result.GetResultCode() == 0 && sendResult.length < 14)
				{
					result.setResultCode(1);
				}
				else if(result.GetResultCode() == 0)
				{
					byte[] lenBytes = new byte[2];
					lenBytes[0] = sendResult[12];
					lenBytes[1] = sendResult[13];
					int nOffset = 12 + lenBytes.length;
					int nLen = KDCConverter.ToInt(lenBytes);
					// Both the key and the signature must fit after offset 14, and a negative
					// length counts as 0; a length of 270, for example, needs at least 14 + 270 +
					// 512 = 796 bytes.
					if(sendResult.length - nOffset < Math.max(nLen, 0) + 512)
					{
						result.setResultCode(1);
					}
					else
					{
						// With a length of zero no key is stored and the signature is read
						// straight from offset 14.
						if(nLen > 0)
						{
							byte[] data = new byte[nLen];
							System.arraycopy(sendResult, nOffset, data, 0, nLen);
							result.setKDCPublicKey(data, nLen);
							nOffset += nLen;
						}
						nLen = 512;
						byte[] bySN = new byte[nLen];
						System.arraycopy(sendResult, nOffset, bySN, 0, nLen);
						result.setKDCPublicKeySignature(bySN);
					}
				}
			}
			else
			{
				result.setResultCode(1);
			}
		}
		else
		{
			result.setResultCode(1);
		}

		return result;
	}
	
	// This method is for Remote Key Loading command
	public int LoadHSMPublicKeyAndSignature_POS(byte[] byData, byte[] bySN)
	{
		// Both arguments are checked before checkExecCondition, and the signature must be exactly
		// 256 bytes, otherwise 514 is returned.
		if(byData == null || bySN == null) return 514;
		if(bySN.length != 256) return 514;
		
		int checkResult = checkExecCondition();
		if(checkResult != 0) return checkResult;
		
		// Only the key bytes after the leading SEQUENCE_HEADER are converted with
		// HexArray2ASCIIHexArray; the whole signature is converted the same way.
		byte[] keyData = KDCConverter.HexArray2ASCIIHexArray(byData, KPOSConstantsPrivate.KPOS.SEQUENCE_HEADER.length, byData.length - KPOSConstantsPrivate.KPOS.SEQUENCE_HEADER.length);
		byte[] SNData = KDCConverter.HexArray2ASCIIHexArray(bySN, 0, bySN.length);
		byte[] Param = new byte[SNData.length + keyData.length + 2];
		// The two-byte prefix carries byData.length, the raw length including the header, rather
		// than keyData.length. The converted key and signature then follow back to back.
		Param[0] = (byte)((byData.length >> 8) & 0xFF);
		Param[1] = (byte)(byData.length & 0xFF);
		System.arraycopy(keyData, 0, Param, 2, keyData.length);
		System.arraycopy(SNData, 0, Param, 2 + keyData.length, SNData.length);
		
		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_LOAD_HSM_PK_SIGN), Param)).getResultCode();
	}
	
	// This method is for Remote Key Loading command
	public KPOSResult GetKDCRandomNumber_POS()
	{
		KPOSResult result = new KPOSResult();

		int checkResult = checkExecCondition();
		if(checkResult != 0)
		{
			result.setResultCode(checkResult);
			return result;
		}

		// Success needs at least 18 bytes: the result code at 10 and a 6-byte random number at
		// offsets 12 to 17.
		byte[] sendResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_GET_KDC_RANDOM_NUMBER))).getRawResult();
		if(sendResult != null)
		{
			if(sendResult.length >= 12)
			{
				result.setResultCode(sendResult, 10);
				if(result.GetResultCode() == 0 && sendResult.length < 18)
				{
					result.setResultCode(1);
				}
				else if(result.GetResultCode() == 0)
				{
					int nLen = 6;
					byte[] randomNumber = new byte[nLen];
					System.arraycopy(sendResult, 12, randomNumber, 0, nLen);
					result.setRandomNumber(randomNumber, nLen);
				}
			}
			else
			{
				result.setResultCode(1);
			}
		}
		else
		{
			result.setResultCode(1);
		}

		return result;
	}
	
	// This method is for Remote Key Loading command
	public int LoadDUKPTKeyWithRSAkey_POS(byte[] byEncryptedKey, byte[] byHmac)
	{
		// Both arrays are required, and a null returns 514 before checkExecCondition runs.
		if(byEncryptedKey == null || byHmac == null) return 514;

		int checkResult = checkExecCondition();
		if(checkResult != 0) return checkResult;

		// Payload: a two-byte encrypted-key length, high byte first, then the key, then the HMAC
		// with no length of its own. Lengths above 65535 keep only their low 16 bits.
		byte[] Param = new byte[byEncryptedKey.length + byHmac.length + 2];
		Param[0] = (byte)((byEncryptedKey.length >> 8) & 0xFF);
		Param[1] = (byte)(byEncryptedKey.length & 0xFF);
		System.arraycopy(byEncryptedKey, 0, Param, 2, byEncryptedKey.length);
		System.arraycopy(byHmac, 0, Param, 2 + byEncryptedKey.length, byHmac.length);

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_LOAD_DUKPT_KEY_RSA), Param)).getResultCode();
	}
	// This method is for Remote Key Loading command
	public int LoadFixedKeyWithRSAkey_POS(byte[] byEncryptedKey)
	{
		if(byEncryptedKey == null) return 514;

		int checkResult = checkExecCondition();
		if(checkResult != 0) return checkResult;

		// Same length-prefixed layout as LoadDUKPTKeyWithRSAkey_POS, without a trailing HMAC.
		byte[] Param = new byte[byEncryptedKey.length + 2];
		Param[0] = (byte)((byEncryptedKey.length >> 8) & 0xFF);
		Param[1] = (byte)(byEncryptedKey.length & 0xFF);
		System.arraycopy(byEncryptedKey, 0, Param, 2, byEncryptedKey.length);

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_LOAD_FIXED_KEY_RSA), Param)).getResultCode();
	}
	
	/**
	 * Only the 12-byte minimum is checked here; on success the whole reply and payload offset 12
	 * go to setKTCHWModelNumber, which does the parsing.
	 */
	public KPOSResult GetKTCHardwareModelNumber_POS()
	{
		KPOSResult result = new KPOSResult();
		
		int checkResult = checkExecCondition();
		if(checkResult != 0) 
		{
			result.setResultCode(checkResult);
			return result;
		}
		
		byte[] sendResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_GET_HW_MODEL_NUMBER))).getRawResult();
		if(sendResult != null)
		{
			if(sendResult.length >= 12)
			{
				result.setResultCode(sendResult, 10);
				if(result.GetResultCode() == 0)
				{
					int nOffset = 12;
					result.setKTCHWModelNumber(sendResult, nOffset);
				}
			}
			else
			{
				result.setResultCode(1);
			}
		}
		else
		{
			result.setResultCode(1);
		}
		
		return result;
	}
	
	public int SetSSGEncryptSeedPAN_POS(byte[] seed)
	{
		// The seed must be exactly 16 bytes; it is copied into a new array that becomes the whole
		// payload.
		if(seed == null || seed.length != 16) return 514;

		int checkResult = checkExecCondition();
		if(checkResult != 0) return checkResult;
		
		byte[] Param = new byte[seed.length];
		System.arraycopy(seed, 0, Param, 0, seed.length);

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_SET_ENCRYPT_SEED_DATA), Param)).getResultCode();
	}
	
	// This method is for EMV IC Cash Account
	public int ReadICCash_POS(short timeout, boolean enableBalanceOnly)
	{
		int checkResult = checkExecCondition();
		if(checkResult != 0) return checkResult;

		byte[] Param = new byte[3];
		int offset = 0;

		Param[offset++] = (byte)((timeout >> 8) & 0xFF);
		Param[offset++] = (byte)(timeout & 0xFF);

		// The flag byte is inverted: enableBalanceOnly true sends 0, and false sends 1.
		Param[offset++] = (byte)(!enableBalanceOnly ? 1 : 0);

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_READ_IC_CASH), Param)).getResultCode();
	}
	// This method is for EMV IC Cash Account
	public int SelectICCashAccount_POS(short cashAccount)
	{
		int checkResult = checkExecCondition();
		if(checkResult != 0) return checkResult;

		byte[] Param = new byte[1];
		int offset = 0;

		// Only the low byte of cashAccount is sent, so 258 goes out as 2.
		Param[offset++] = (byte)(cashAccount & 0xFF);

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_SELECT_IC_CASH_ACCOUNT), Param)).getResultCode();
	}
	
	public int LoadKICCPINEncryptionKey_POS(byte[] byData, short keySize)
	{
		if(byData == null) return 514;
		
		int checkResult = checkExecCondition();
		if(checkResult != 0) return checkResult;
		
		// keySize, not byData.length, sizes the payload: one size byte (the low 8 bits of
		// keySize), then keySize bytes from the start of byData, which must hold at least that
		// many.
		byte[] Param = new byte[keySize+1];
		
		Param[0] = (byte)(keySize & 0xff);
		System.arraycopy(byData, 0, Param, 1, keySize);

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_KICC_LOAD_PINBLOCK_ENCRYPTION_KEY), Param)).getResultCode();
	}
	
	public KPOSResult GetKICCSessionKeyForIPEKPublicKey_POS()
	{
		KPOSResult result = new KPOSResult();
		
		int checkResult = checkExecCondition();
		if(checkResult != 0) 
		{
			result.setResultCode(checkResult);
			return result;
		}
		
		// Reply: result code at 10, a two-byte length at 12, then that many key bytes from 14.
		byte[] sendResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_KICC_GET_SESSION_KEY_FOR_PUBLIC_KEY))).getRawResult();
		if(sendResult != null)
		{
			if(sendResult.length >= 12)
			{
				result.setResultCode(sendResult, 10);
				if(result.GetResultCode() == 0 && sendResult.length < 14)
				{
					result.setResultCode(1);
				}
				else if(result.GetResultCode() == 0)
				{
					int nOffset = 12;
					byte[] lenByte = new byte[] {sendResult[nOffset], sendResult[nOffset+1]};
					nOffset += 2;
					int nLen = KDCConverter.ToInt(lenByte);
					// A length larger than the bytes after offset 14 gives 1; a length of 0 or
					// less keeps the success code but stores no key.
					if(nLen > sendResult.length - nOffset)
					{
						result.setResultCode(1);
					}
					else if(nLen > 0)
					{
						byte[] keyData = new byte[nLen];
						System.arraycopy(sendResult, nOffset, keyData, 0, nLen);
						
						result.setKICCSessionKeyBytes(keyData, nLen);
					}
				}
			}
			else
			{
				result.setResultCode(1);
			}
		}
		else
		{
			result.setResultCode(1);
		}
		
		return result;
	}
	
	public int LoadKICCIPEKPublicKey_POS(byte[] byData, short keySize)
	{
		if(byData == null) return 514;
		
		int checkResult = checkExecCondition();
		if(checkResult != 0) return checkResult;
		
		// Like the PIN key load, but the size prefix is two bytes, high byte first, so sizes up to
		// 65535 fit.
		byte[] Param = new byte[keySize+2];
		
		Param[0] = (byte)((keySize >> 8) & 0xFF);
		Param[1] = (byte)(keySize & 0xFF);
		System.arraycopy(byData, 0, Param, 2, keySize);

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_KICC_LOAD_IPEK_PUBLICKEY), Param)).getResultCode();
	}
	
	public KPOSResult GetKICCSessionKeyForIPEK_POS()
	{
		KPOSResult result = new KPOSResult();
		
		int checkResult = checkExecCondition();
		if(checkResult != 0) 
		{
			result.setResultCode(checkResult);
			return result;
		}
		
		// Parsed like GetKICCSessionKeyForIPEKPublicKey_POS: a two-byte length at 12, the key from
		// 14, 1 when the length overruns the reply, and no key stored when the length is 0.
		byte[] sendResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_KICC_GET_SESSION_KEY_FOR_IPEK))).getRawResult();
		if(sendResult != null)
		{
			if(sendResult.length >= 12)
			{
				result.setResultCode(sendResult, 10);
				if(result.GetResultCode() == 0 && sendResult.length < 14)
				{
					result.setResultCode(1);
				}
				else if(result.GetResultCode() == 0)
				{
					int nOffset = 12;
					byte[] lenByte = new byte[] {sendResult[nOffset], sendResult[nOffset+1]};
					nOffset += 2;
					int nLen = KDCConverter.ToInt(lenByte);
					if(nLen > sendResult.length - nOffset)
					{
						result.setResultCode(1);
					}
					else if(nLen > 0)
					{
						byte[] keyData = new byte[nLen];
						System.arraycopy(sendResult, nOffset, keyData, 0, nLen);
						
						result.setKICCSessionKeyBytes(keyData, nLen);
					}
				}
			}
			else
			{
				result.setResultCode(1);
			}
		}
		else
		{
			result.setResultCode(1);
		}
		
		return result;
	}
	
	public int LoadKICCIPEK_POS(byte[] byData, short keySize)
	{
		if(byData == null) return 514;
		
		int checkResult = checkExecCondition();
		if(checkResult != 0) return checkResult;
		
		// Same two-byte size prefix as LoadKICCIPEKPublicKey_POS, with keySize bytes taken from
		// the start of byData.
		byte[] Param = new byte[keySize+2];
		
		Param[0] = (byte)((keySize >> 8) & 0xFF);
		Param[1] = (byte)(keySize & 0xFF);
		System.arraycopy(byData, 0, Param, 2, keySize);

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_KICC_LOAD_IPEK), Param)).getResultCode();
	}
	
	public int CheckKTCDeviceIntegrity_POS()
	{
		int checkResult = checkExecCondition();
		if(checkResult != 0) return checkResult;
		
		// No payload is sent; only the reply's result code comes back.
		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_CHECK_KDC_INTEGRITY))).getResultCode();
	}
	
	public int VerifyKTCPOSTerminal_POS(String issueNumber)
	{
		// A null issue number returns 514 before checkExecCondition runs.
		if(issueNumber == null) return 514;
		
		int checkResult = checkExecCondition();
		if(checkResult != 0) return checkResult;
		
		// The issue number goes out as a fixed 16-byte field in the platform default charset:
		// longer encodings are cut to 16 bytes and shorter ones are zero-padded, so "ABC" gives
		// three text bytes and 13 zeros.
		byte[] Param = new byte[16];
		Arrays.fill(Param, (byte)0x00);
		byte[] byIssueNum = issueNumber.getBytes();
		if(byIssueNum.length > 16) System.arraycopy(byIssueNum, 0, Param, 0, 16);
		else System.arraycopy(byIssueNum, 0, Param, 0, byIssueNum.length);
		
		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_KTC_VERIFY_POS_TERMINAL), Param)).getResultCode();
	}
	
	public KPOSResult GetKICCKCVs_POS()
	{
		KPOSResult result = new KPOSResult();
		
		int checkResult = checkExecCondition();
		if(checkResult != 0) 
		{
			result.setResultCode(checkResult);
			return result;
		}
		
		// Reply: result code at 10, an entry-count byte at 12, then that many 8-byte entries from
		// 13.
		byte[] sendResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_GET_KCVS_KICC))).getRawResult();
		if(sendResult != null)
		{
			if(sendResult.length >= 12)
			{
				result.setResultCode(sendResult, 10);
				if(result.GetResultCode() == 0 && sendResult.length < 13)
				{
					result.setResultCode(1);
				}
				else if(result.GetResultCode() == 0)
				{
					int nOffset = 12;
					
					short kiccCount = (short) (sendResult[nOffset]&0xFF);
					
					nOffset += 1;
					
					// Each entry takes 8 bytes, so a count of 2 needs at least 13 + 16 = 29 bytes;
					// a count of 0 keeps the success code but sets no list.
					if(sendResult.length - nOffset < kiccCount * 8) {
						result.setResultCode(1);
					}
					else if(kiccCount > 0) {
						KPOSKeyCheckValue[] kcvs = new KPOSKeyCheckValue[kiccCount];
						short keyIDTemp=0;
						byte[] rsaKcvTemp;
						byte[] singleSourceKcvTemp;
						// Each entry is a 1-byte key ID, a 4-byte RSA check value and the 3 bytes
						// held in singleSourceKcvTemp, stored in reply order.
						for(int i=0;i<kiccCount;i++) {
							keyIDTemp = (short) (sendResult[nOffset]&0xFF);
							nOffset += 1;
							
							rsaKcvTemp = new byte[4];
							System.arraycopy(sendResult, nOffset, rsaKcvTemp, 0, 4);
							nOffset += 4;
							
							singleSourceKcvTemp = new byte[3];
							System.arraycopy(sendResult, nOffset, singleSourceKcvTemp, 0, 3);
							nOffset += 3;
							
							KPOSKeyCheckValue tempKCV = new KPOSKeyCheckValue(keyIDTemp, rsaKcvTemp, singleSourceKcvTemp);
							kcvs[i] = tempKCV;
						}
						
						result.setKeyCheckValueList(kcvs);
					}
				}
			}
			else
			{
				result.setResultCode(1);
			}
		}
		else
		{
			result.setResultCode(1);
		}
		
		return result;
	}
	
	public KPOSResult GetSupportedLocales_POS()
	{
		KPOSResult result = new KPOSResult();
		
		int checkResult = checkExecCondition();
		if(checkResult != 0) 
		{
			result.setResultCode(checkResult);
			return result;
		}
		
		byte[] sendResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_GET_SUPPORTED_LOCALES))).getRawResult();
		if(sendResult != null)
		{
			if(sendResult.length >= 12)
			{
				result.setResultCode(sendResult, 10);
				if(result.GetResultCode() == 0)
				{
					// The locale byte at 12 is optional, so a 12-byte success reply returns 0 with
					// no locales set.
					if(sendResult.length >= 13) result.setSupportedLocales(sendResult[12]);
				}
			}
			else
			{
				result.setResultCode(1);
			}
		}
		else
		{
			result.setResultCode(1);
		}
		
		return result;
	}
	
	// Writes one line field: a length byte followed by a fixed 13-byte text area,
	// encoded with the locale's charset (or the platform default when no locale is given).
	// The second parameter is not used.
	private int setMessageParam(String line, int reserved, byte[] param, int offset, KPOSConstants.KPOSLocale aLocale)
	{
		int nLen = 0;
		byte[] byData = null;
		if(line != null)
		{
			if(aLocale == null)
			{
				byData = line.getBytes();
			}
			else
			{
				try
				{
					// An unsupported encoding is only printed; byData stays null and the line is
					// sent as empty.
					byData = line.getBytes(aLocale.getEncoding());
				}
				catch(UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// The length byte is the encoded length capped at 13; null text or a failed encoding gives
		// 0.
		if(byData != null) nLen = Math.min(KPOSConstantsPrivate.KPOS.MESSAGE_LENGTH, byData.length);
		param[offset++] = (byte) nLen;
		
		if(byData != null) System.arraycopy(byData, 0, param, offset, nLen);
		// The offset always advances by 13 after the length byte, so every field is 14 bytes
		// whatever the text length, and bytes not copied keep their prior value in param.
		offset += KPOSConstantsPrivate.KPOS.MESSAGE_LENGTH;
		
		return offset;
	}
	
	// Send a message to the KDC on four display lines using the given locale
	// [parameters]
	// Line1, Line2, Line3, Line4 ~ String : Text to display on the KDC (up to 13 bytes per line)
	// aLocale ~ KPOSLocale : English when null
	// Duration ~ short : Time to show the message on the KDC
	public int SetDisplayMessage_POS(String Line1, String Line2, String Line3, String Line4, KPOSConstants.KPOSLocale aLocale, short Duration)
	{
		int checkResult = checkExecCondition();
		if(checkResult != 0) return checkResult;
		
		KPOSConstants.KPOSLocale aPositiveLang = aLocale;
		// A null locale falls back to ENGLISH, whose getId byte is written right after the
		// duration.
		if(aPositiveLang == null) aPositiveLang = KPOSConstants.KPOSLocale.ENGLISH;

		int MaxLineLength = KPOSConstantsPrivate.KPOS.MESSAGE_LENGTH;
		// One extra byte holds the locale ID: 3 + 14 * 4 = 59 bytes.
		byte[] Param = new byte[3 + (MaxLineLength + 1) * 4];
		int offset = 0;

		Param[offset++] = (byte)((Duration >> 8) & 0xFF);
		Param[offset++] = (byte)(Duration & 0xFF);
		
		Param[offset++] = aPositiveLang.getId();

		// Lines are encoded with the locale's charset, so a charset that uses several bytes per
		// character fits fewer characters into the 13-byte limit.
		offset = setMessageParam(Line1, 0, Param, offset, aPositiveLang);
		offset = setMessageParam(Line2, 0, Param, offset, aPositiveLang);
		offset = setMessageParam(Line3, 0, Param, offset, aPositiveLang);
		offset = setMessageParam(Line4, 0, Param, offset, aPositiveLang);

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_DISPLAY_MSG), Param)).getResultCode();
	}
	
	// Show the message in the specified area and enable the keypad
	// [parameters]
	// RowNum, ColNum ~ short : start and end row / column of the area
	// InputType ~ short : 0x00 or 0x01
	// keypadID ~ short : 1 ~ 4
	// maxLength ~ short : 1 ~ 13
	// Duration ~ short : Time to show the message on the KDC
	public int SetDisplayMessageAndReadKeypad_POS(short sRowNum, short sColNum, short eRowNum, short eColNum, KPOSConstants.KPOSLocale aLocale, short InputType, 
			boolean Echo, short keypadID, KPOSConstants.KPOSAlign aAlign, short maxLength, short Duration)
	{
		int checkResult = checkExecCondition();
		if(checkResult != 0) return checkResult;
		
		KPOSConstants.KPOSLocale aPositiveLang = aLocale;
		if(aPositiveLang == null) aPositiveLang = KPOSConstants.KPOSLocale.ENGLISH;
		
		// These checks run after the locale default and before any packing, and each failure
		// returns 514.
		if(InputType != 0x00 && InputType != 0x01) return 514;
		
		if(keypadID < 0x01 || keypadID > 0x04) return 514;
		
		if(maxLength < 1 || maxLength > 13) return 514;
		
		// Sixteen bytes: duration (2), locale ID (1), then start row, start column, end row and
		// end column (2 each, high byte first), then input type, echo flag, keypad ID, alignment
		// value and max length (1 each), so 2 + 1 + 8 + 5 = 16.
		byte[] Param = new byte[16];
		int offset = 0;

		Param[offset++] = (byte)((Duration >> 8) & 0xFF);
		Param[offset++] = (byte)(Duration & 0xFF);
		
		Param[offset++] = aPositiveLang.getId();
		
		Param[offset++] = (byte)((sRowNum >> 8) & 0xFF);
		Param[offset++] = (byte)(sRowNum & 0xFF);
		
		Param[offset++] = (byte)((sColNum >> 8) & 0xFF);
		Param[offset++] = (byte)(sColNum & 0xFF);
		
		Param[offset++] = (byte)((eRowNum >> 8) & 0xFF);
		Param[offset++] = (byte)(eRowNum & 0xFF);
		
		Param[offset++] = (byte)((eColNum >> 8) & 0xFF);
		Param[offset++] = (byte)(eColNum & 0xFF);
		
		Param[offset++] = (byte)(InputType & 0xFF);
		
		Param[offset++] = (byte)(Echo ? 0x01:0x00);
		
		Param[offset++] = (byte)(keypadID & 0xFF);
		
		Param[offset++] = aAlign.value();
		
		Param[offset++] = (byte)(maxLength & 0xFF);
		
		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_DISPLAY_MSG_ID_READ_KEYPAD), Param)).getResultCode();
	}

    /*
     * Drives a KDC reader connection and its POS features. Public methods first check that the agent
     * is idle and the reader is activated, then build binary KPOS commands or text KDC commands, run
     * them and return a result code. Incoming data is handed to short-lived threads, one per data
     * kind; each holds the reader weakly, calls the matching listener and then sets the event-fired
     * flag. GetStoredDataSingleThread relies on that flag to pull stored records one at a time.
     * ConfigThread configures a newly opened connection and signals connCond on success, while
     * UsbActionThread reconnects after a USB attach or detach.
     */

    /**
     * Returns the checkExecCondition code if that is non-zero, and 514 if nMode is outside 0..1,
     * nCursor outside 1..4 or nMaxLen outside 1..13; otherwise the command's result code.
     */
    public int SetDisplayMessageAndReadKeypad_POS(String msg1, String msg2, String msg3, String msg4, KPOSConstants.KPOSLocale locale, short nMode, boolean bEcho, short nCursor, KPOSConstants.KPOSAlign align, short nMaxLen, short nTimeout) {
        int result = this.checkExecCondition();
        if (result != 0) {
            return result;
        } else {
            // A null locale falls back to English, so both the locale id byte and the text
            // encoding stay defined.
            if (locale == null) {
                locale = KPOSConstants.KPOSLocale.ENGLISH;
            }

            if (nMode >= 0 && nMode <= 1) {
                if (nCursor >= 1 && nCursor <= 4) {
                    if (nMaxLen >= 1 && nMaxLen <= 13) {
                        // The payload lives in a fixed 64-byte buffer, and bytes past the last
                        // field stay zero. The layout is timeout (2 bytes), locale id, four
                        // messages, then mode, echo, cursor, align and max length.
                        byte[] bData = new byte[64];
                        // The timeout is written big-endian, so a timeout of 300 (0x012C) becomes
                        // bytes 1 and 44.
                        bData[0] = (byte)(nTimeout >> 8 & 255);
                        bData[1] = (byte)(nTimeout & 255);
                        bData[2] = locale.getId();
                        int offset = 3;
                        // Each setMessageParam call returns the offset where the next field
                        // starts, so the messages must be written in this order.
                        offset = this.setMessageParam(msg1, 0, bData, offset, locale);
                        offset = this.setMessageParam(msg2, 0, bData, offset, locale);
                        offset = this.setMessageParam(msg3, 0, bData, offset, locale);
                        offset = this.setMessageParam(msg4, 0, bData, offset, locale);
                        bData[offset++] = (byte)(nMode & 255);
                        bData[offset++] = (byte)(bEcho ? 1 : 0);
                        bData[offset++] = (byte)(nCursor & 255);
                        bData[offset++] = align.value();
                        bData[offset] = (byte)(nMaxLen & 255);
                        KPOSCommand kposCommand = new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_DISPLAY_MSG_READ_KEYPAD), bData);
                        return this.execCommand(kposCommand).getResultCode();
                    } else {
                        return 514;
                    }
                } else {
                    return 514;
                }
            } else {
                return 514;
            }
        }
    }

    /**
     * Returns the checkExecCondition code if that is non-zero, and 514 when strItems is null or
     * empty or nDefaultItem is outside 1..4; otherwise the command's result code.
     */
    public int SetDisplayMessageAndSelectItem_POS(String msg1, String msg2, String msg3, KPOSConstants.KPOSLocale locale, short nDefaultItem, String[] strItems, short nTimeout) {
        int result = this.checkExecCondition();
        if (result != 0) {
            return result;
        } else {
            if (locale == null) {
                locale = KPOSConstants.KPOSLocale.ENGLISH;
            }

            if (strItems != null && strItems.length != 0) {
                if (nDefaultItem >= 1 && nDefaultItem <= 4) {
                    List<String> lstItems;
                    // At most 8 items are sent; with 10 items only the first 8 are kept.
                    if (strItems.length > KPOSConstantsPrivate.KPOS.MAX_ITEM_COUNT) {
                        lstItems = Arrays.asList(strItems).subList(0, KPOSConstantsPrivate.KPOS.MAX_ITEM_COUNT);
                    } else {
                        lstItems = Arrays.asList(strItems);
                    }

                    // The buffer is sized from the item count at 13 bytes per item, so 3 items
                    // give 47 + 39 = 86 bytes and 8 items give 151.
                    byte[] bData = new byte[47 + lstItems.size() * 13];
                    bData[0] = (byte)(nTimeout >> 8 & 255);
                    bData[1] = (byte)(nTimeout & 255);
                    bData[2] = locale.getId();
                    int offset = 3;
                    offset = this.setMessageParam(msg1, 0, bData, offset, locale);
                    offset = this.setMessageParam(msg2, 0, bData, offset, locale);
                    offset = this.setMessageParam(msg3, 0, bData, offset, locale);
                    // The default item index and the item count come just before the item slots.
                    bData[offset++] = (byte)nDefaultItem;
                    bData[offset++] = (byte)lstItems.size();
                    Iterator iterator = lstItems.iterator();

                    // each item takes a fixed 13-byte slot
                    while(iterator.hasNext()) {
                        String item = (String)iterator.next();

                        try {
                            byte[] data = item.getBytes(locale.getEncoding());
                            // An item longer than 13 encoded bytes is cut to 13; a shorter one
                            // leaves the rest of its slot as zero bytes from the array's initial
                            // contents.
                            System.arraycopy(data, 0, bData, offset, Math.min(data.length, 13));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        offset += 13;
                    }

                    KPOSCommand kposCommand = new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_DISPLAY_MSG_SELECT_ITEM), bData);
                    return this.execCommand(kposCommand).getResultCode();
                } else {
                    return 514;
                }
            } else {
                return 514;
            }
        }
    }

    /**
     * Sends a payload-less KPOS command, after the same busy and activation check as the other POS
     * calls.
     */
    public int ClearDisplayAndCancelKeypad_POS() {
        int result = this.checkExecCondition();
        if (result != 0) {
            return result;
        } else {
            KPOSCommand kposCommand = new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_CLEAR_DISPLAY_CANCEL_KEYPAD));
            return this.execCommand(kposCommand).getResultCode();
        }
    }

    /**
     * Sends a payload-less KPOS command, after the same busy and activation check.
     */
    public int StartDownload_POS() {
        int result = this.checkExecCondition();
        if (result != 0) {
            return result;
        } else {
            KPOSCommand kposCommand = new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_DOWNLOAD_START));
            return this.execCommand(kposCommand).getResultCode();
        }
    }

    /**
     * Prefixes the payload with the sequence number in big-endian order, so sequence 5 with 100
     * data bytes yields 102 bytes starting 0, 5. This call goes through execDownloadCommand rather
     * than execCommand.
     */
    public int SendDownloadData_POS(short nSequence, byte[] bData) {
        int result = this.checkExecCondition();
        if (result != 0) {
            return result;
        } else {
            // bData must not be null here, since its length sizes the new array.
            byte[] data = new byte[bData.length + 2];
            data[0] = (byte)(nSequence >> 8 & 255);
            data[1] = (byte)(nSequence & 255);
            System.arraycopy(bData, 0, data, 2, bData.length);
            KPOSCommand kposCommand = new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_DOWNLOAD_DATA), data);
            return this.execDownloadCommand(kposCommand).getResultCode();
        }
    }

    /**
     * True only when the setting manager holds the ACTIVATED setting; checkExecCondition uses the
     * same test.
     */
    public boolean IsKDCReaderActivated() {
        return this.settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED);
    }

    public boolean IsReInitProcessEnabled() {
        return this.settingManager.exist(KDCReaderSettingManager.Setting.REINITIALIZATION_PROCESS);
    }

    /**
     * Sends the text command "bTX" with a 2000 ms wait and reports only the command's status. It
     * skips checkExecCondition, so it runs even when the reader is not activated.
     */
    public boolean SendDisconnectNotification() {
        return this.execCommand(new KDCCommand("bTX").setWaitTime(2000)).getStatus();
    }

    /**
     * Returns 3 if the connection agent is busy, otherwise 5 if the reader is not activated,
     * otherwise 0. Busy is tested first, so a busy reader that is also not activated reports 3.
     */
    private int checkExecCondition() {
        if (this.connectionAgent.isBusy()) {
            return 3;
        } else {
            return !this.settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED) ? 5 : 0;
        }
    }

    public static String GetKDCReaderVersion() {
        return KDCReaderVersion;
    }

    public void EnableReInitProcess(boolean bEnable) {
    }

    public String GetSDKRevisionHistory() {
        return "Please refer to Android.SDK.ReleaseNote.pdf instead.";
    }

    /**
     * Reacts to a USB attach or detach by trying to connect to a matching device.
     */
    private static class UsbActionThread extends Thread {
        private final static String NAME = "UsbActionThread";
        private final static int WAIT_TIME = 1000;
        private final static String KDC47X_SERIES_NAME_PREFIX = "KDC47";
        private final static String KDC48X_SERIES_NAME_PREFIX = "KDC48";
        private final static String KDC4XX_SERIES_NAME_PREFIX = "KDC4XX";
        private final WeakReference<KDCReader> wrReader;
        private final boolean isAttached;

        UsbActionThread(KDCReader reader, boolean isAttached) {
            super(NAME);
            this.wrReader = new WeakReference<>(reader);
            this.isAttached = isAttached;
        }

        public void run() {
            KDCReader reader = wrReader.get();
            if (reader != null) {
                // Read before the detach delay below, so the device that was current when the
                // thread started is the one matched later.
                KDCDevice curDevice = reader.getCurrentDevice();

                if (isAttached) {
                    // On attach, tries each attached USB device in turn until one connects or the
                    // thread is interrupted.
                    List<? extends KDCDevice<?>> usbDeviceList = reader.GetAvailableDeviceListEx(KDCConstants.DeviceListType.ATTACHED_USB_LIST);
                    Iterator usbIterator = usbDeviceList.iterator();

                    while (true) {
                        if (!usbIterator.hasNext()) {
                            return;
                        }

                        KDCDevice usbDevice = (KDCDevice) usbIterator.next();
                        // The first device without USB permission ends the whole search, after
                        // reporting error 62464 to the error listener; the devices after it are
                        // not tried.
                        if (!reader.hasUsbPermission(usbDevice)) {
                            if (reader.kdcErrorListener != null) {
                                reader.kdcErrorListener.ErrorReceived(usbDevice, KDCConstants.RCODE_USB_NO_PERMISSION);
                            }

                            return;
                        }

                        if (this.isInterrupted() || reader.connectSync(usbDevice)) {
                            break;
                        }
                    }
                } else {
                    // On detach, waits WAIT_TIME (1000 ms) and then looks for a bonded Bluetooth
                    // device that matches the current device's name. An interrupt during the wait
                    // ends the thread without connecting.
                    try {
                        Thread.sleep(WAIT_TIME); // short delay before looking for a bonded device
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Without a current device name there is nothing to match against, so no
                    // reconnection is attempted.
                    if(curDevice == null || TextUtils.isEmpty(curDevice.GetKdcName())) return;

                    List<? extends KDCDevice<?>> bondedDeviceList = reader.GetAvailableDeviceListEx(KDCConstants.DeviceListType.BONDED_BLUETOOTH_LIST);

                    Iterator bluetoothIterator = bondedDeviceList.iterator();
                    while (bluetoothIterator.hasNext()) {
                        KDCDevice bondedDevice = (KDCDevice) bluetoothIterator.next();

                        String curDeviceKdcName = curDevice.GetKdcName();
                        String bondedDeviceKdcName = bondedDevice.GetKdcName();

                        if (TextUtils.isEmpty(bondedDeviceKdcName)) {
                            continue;
                        }

                        // An exact name match wins, and the thread connects to the first such
                        // device.
                        if(curDeviceKdcName.equals(bondedDeviceKdcName)){
                            reader.connectSync(bondedDevice);
                            break;
                        }

                        if (curDeviceKdcName.startsWith(KDC4XX_SERIES_NAME_PREFIX)) { // a KDC4XX name also matches a KDC47x/KDC48x device with the same suffix
                            boolean isSameKdcModel = bondedDeviceKdcName.startsWith(KDC47X_SERIES_NAME_PREFIX) || bondedDeviceKdcName.startsWith(KDC48X_SERIES_NAME_PREFIX);
                            // Both names are compared after the first six characters. For example,
                            // "KDC4XX_AB" and "KDC470_AB" both leave "_AB" and so match.
                            if (isSameKdcModel && TextUtils.equals(
                                    curDeviceKdcName.substring(KDC4XX_SERIES_NAME_PREFIX.length()),
                                    bondedDeviceKdcName.substring(KDC4XX_SERIES_NAME_PREFIX.length()))) {
                                reader.connectSync(bondedDevice);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Configures a freshly opened connection off the caller's thread and reports the outcome
     * through the connection listener.
     */
    private static class ConfigThread extends Thread {
        private final static String NAME = "ConfigThread";
        private WeakReference<KDCReader> wrReader;
        private KDCConnection storedConnection;
        private KDCDevice storedDevice;

        ConfigThread(KDCReader reader, KDCConnection connection, KDCDevice device) {
            this.setName(NAME);
            this.wrReader = new WeakReference<>(reader);
            this.storedConnection = connection;
            this.storedDevice = device;
        }

        public void run() {
            KDCReader reader = this.wrReader.get();
            // Does nothing but log when the reader has been released, when the connection or
            // device is missing, or when the thread is already interrupted.
            if (reader != null && this.storedConnection != null && this.storedDevice != null && !Thread.currentThread().isInterrupted()) {
                BluetoothDevice bluetoothDevice = null;
                // A Bluetooth handle is extracted only for BLUETOOTH devices, so listeners receive
                // null for the others.
                if (this.storedDevice.GetType().equals("BLUETOOTH")) {
                    try {
                        bluetoothDevice = (BluetoothDevice)this.storedDevice.GetDevice();
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                }

                boolean isInitialized = false;
                boolean isConnected = false;
                // State 7 is fired before configuration starts; afterwards either state 3 or state
                // 8 follows.
                reader.fireKDCConnectionListener(this.storedDevice, bluetoothDevice, KDCConstants.CONNECTION_STATE_INITIALIZING, null);

                try {
                    isInitialized = reader.configureKDCReader(this.storedConnection);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                // If the thread was interrupted and the connection has meanwhile closed, only a
                // log line is written and no further state is reported.
                if (this.isInterrupted() && !this.storedConnection.isConnected()) {
                    Log.i("KDCReader", "connection closed. stored: " + this.storedConnection + "(" + this.storedConnection.isConnected() + ") current:" + reader.getConnection() + "(" + reader.IsConnected() + ")");
                } else if (isInitialized) {
                    String connectionType = null;
                    KDCDeviceInfo deviceInfo = reader.kdcDeviceInfo;
                    Log.i("KDCReader", "ConfigureKDCReader success...");

                    // USB devices without a name get "<model>[<last 6 digits of serial>]"
                    if (deviceInfo != null && this.storedDevice.GetType().equals("USB") && TextUtils.isEmpty(this.storedDevice.GetKdcName())) {
                        String serialNum = deviceInfo.GetSerialNumber();
                        String modelName = deviceInfo.GetModelName();
                        if (serialNum != null && modelName != null) {
                            Pattern pattern = Pattern.compile(KDC_NAME_PATTERN);
                            Matcher matcher = pattern.matcher(modelName);
                            if (matcher.find()) {
                                connectionType = matcher.group();
                            }

                            // If the model name does not match the pattern, the whole model name
                            // is used instead.
                            if (connectionType == null) {
                                connectionType = modelName;
                            }

                            try {
                                // A serial shorter than six characters throws here, and the device
                                // keeps its empty name.
                                serialNum = serialNum.substring(serialNum.length() - KDC_NAME_SERIAL_LENGTH);
                                this.storedDevice.setKdcName(connectionType + "[" + serialNum + "]");
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    isConnected = true;
                    // The signal is sent before state 3 is fired, so waiters on connCond are
                    // released first.
                    reader.sendSignal(reader.connLock, reader.connCond);
                } else {
                    Log.w("KDCReader", "ConfigureKDCReader failed...");
                    // On failure, state 8 is reported with internal error 61954 in the extras; the
                    // reader then disconnects and detaches the agent listener.
                    Bundle extra = new Bundle();
                    extra.putInt(KDCConstants.ErrorKey.KEY_ERROR_INTERNAL, KDCConstants.RCODE_INITIALIZATION_FAILED);
                    extra.putString(KDCConstants.ErrorKey.KEY_ERROR_DESCRIPTION, "Initialization Failed");
                    reader.fireKDCConnectionListener(this.storedDevice, bluetoothDevice, KDCConstants.CONNECTION_STATE_INITIALIZING_FAILED, extra);
                    reader.disconnect(false, false);
                    reader.connectionAgent.setAgentListener(null);
                }

                if (isConnected) {
                    reader.fireKDCConnectionListener(this.storedDevice, bluetoothDevice, KDCConstants.CONNECTION_STATE_CONNECTED, null);
                }

            } else {
                Log.i("KDCReader", "Reader: " + reader + " Connection: " + this.storedConnection + " Device:" + this.storedDevice);
            }
        }
    }

    /**
     * Reads stored barcodes one record at a time, sending a request for each index and waiting for
     * the data thread to set the event flag before moving on.
     */
    private static class GetStoredDataSingleThread extends Thread {
        private final static String NAME = "KDCGetStoredDataThread";
        private final static int START_DELAY_TIME = 100;
        private volatile boolean isCancelled;
        private WeakReference<KDCReader> wrReader;
        private KDCProgressListener progressListener;

        GetStoredDataSingleThread(KDCReader reader, KDCProgressListener listener) {
            super(NAME);
            this.wrReader = new WeakReference<>(reader);
            this.progressListener = listener;
        }

        /**
         * A reader that has been released is reported as onFailed(0) without onStarted.
         */
        public void run() {
            KDCReader reader = this.wrReader.get();
            if (reader == null) {
                Log.e("KDCReader", "KDCReader is released already.");
                if (this.progressListener != null) {
                    this.progressListener.onFailed(0);
                }
            } else {
                if (this.progressListener != null) {
                    this.progressListener.onStarted();
                }

                try {
                    // A short START_DELAY_TIME (100 ms) pause after onStarted; an interrupt here
                    // fails with 0 records read.
                    Thread.sleep(START_DELAY_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    this.cancel();
                    if (this.progressListener != null) {
                        this.progressListener.onFailed(0);
                    }
                    return;
                }

                int count = 0;
                // number of 10 ms polls to wait for each stored record
                int waitTime = 300;
                // With zero stored records the loop never runs and onCompleted is reported.
                int storedCount = reader.GetNumberOfStoredBarcode();
                if (reader.IsPOSSupported()) {
                    waitTime = 1000;
                }

                // Stops early on interrupt, on cancel or on disconnect; any early stop leads to
                // onFailed with the number of records already read.
                while (!this.isInterrupted() && !this.isCancelled && count < storedCount && reader.IsConnected()) {
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "index: 0x" + Integer.toHexString(count));
                    int waitCount = 0;
                    // The flag is cleared before each request so that an event from an earlier
                    // record cannot count as this record's reply.
                    reader.setEventFired(false);
                    reader.execCommandNoWait(new KDCCommand("p", count).setTerminator("#").setWakeupNeeded(false));
                    while (!reader.isEventFired() && !this.isCancelled) {
                        ++waitCount;

                        try {
                            // Exceeding the poll limit cancels the whole transfer, not just this
                            // record, so the outer loop ends as well.
                            if (waitCount > waitTime) {
                                this.cancel();
                            }

                            Thread.sleep(10L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            this.cancel();
                        }
                    }

                    // A timeout or cancel leaves count at the index of the record that failed, and
                    // that value is passed to onFailed.
                    if (!reader.isEventFired() || this.isCancelled) {
                        break;
                    }

                    if (this.progressListener != null) {
                        // Reports the total and the index of the record just received, so the last
                        // call for 5 records is onProgress(5, 4).
                        this.progressListener.onProgress(storedCount, count);
                    }
                    ++count;
                }

                if (this.progressListener != null) {
                    if (count >= storedCount) {
                        this.progressListener.onCompleted();
                    } else {
                        this.progressListener.onFailed(count);
                    }
                }

            }
        }

        /**
         * Only sets a volatile flag; the polling loops notice it within one 10 ms sleep.
         */
        void cancel() {
            this.isCancelled = true;
        }
    }

}
