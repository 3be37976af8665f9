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

/**
 * KDCReader is the Android SDK interface for the HandHeld KDC Receiver
 *
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionAgentListener {
    
    private static final String TAG = "KDCReader";

    private KDCSyncOptions kdcSyncOptions = new KDCSyncOptions();
    /**
     * The active connection. onConnectionChangedEx copies it into connectionVector when it queues
     * a state change, so later processing uses the connection that was current when the change
     * arrived, even if this field has changed since.
     */
    private KDCConnection connection;
    /**
     * Created in every constructor; its agent listener is cleared to null whenever the connection
     * reaches state 0, 4 or 5.
     */
    private KDCConnectionAgent connectionAgent;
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
    private volatile boolean disconnectByUser;
    private UsbActionThread usbActionThread;
    private GetStoredDataSingleThread getStoredDataThread;
	private Thread activateThread;

    /**
     * Application callbacks, one per payload kind. When one is null, the matching thread skips the
     * call but still sets eventFired, so an event counts as fired even with no listener.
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
    private KDCScanResultListener mScanResultListener;

    private boolean isDecryptEnabled;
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
     */
    private boolean isStartOnly;
    private boolean isUniqueUhfEnabled;

    /**
     * Cleared together with isUniqueUhfEnabled whenever the connection reaches state 0, 4 or 5, so
     * no entries survive into the next connection.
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
     * List of scanned Bluetooth devices
     */
    private ArrayList<KDCDevice<BluetoothDevice>> mAvailScannedDeviceList;
    private KDCDeviceInfo kdcDeviceInfo;
    private String mManufacturerData;

	private boolean secureSocket;
	private boolean bIsSoftwareTrigger;

	/**
	 * The last state passed to fireKDCConnectionListener, recorded before any listener runs; it
	 * starts at 0.
	 */
	private int mConnectionState = 0;

    /**
     * connLock and connCond form one pair: after state 6 configures the reader, sendSignal is
     * called with both, which wakes a thread waiting on this condition.
     */
    private final ReentrantLock connLock = new ReentrantLock();
    private final Condition connCond = connLock.newCondition();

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

    private KDCConstants.ReadingBeep readingBeep = KDCConstants.ReadingBeep.NONE;
    private int toneType = 92;
    /**
     * A WeakReference does not keep the Context it holds from being garbage collected.
     */
    private WeakReference<Context> wrContext = new WeakReference<>(null);
    private KDCConstants.ConnectionMode mConnectionMode = KDCConstants.ConnectionMode.NONE;
    /**
     * Bound to the main looper, so anything posted through it runs on the Android UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private KDCUsbBroadcastReceiver mKdcUsbReceiver;

	/** duration of a reading beep */
    private static final int READING_BEEP_TONE_DURATION = 150;

	/** value passed to ToneGenerator's constructor to specify the audio level for reading beep */
    private static final int READING_BEEP_TONE_VOLUME = 100;

    /**
     * Every constructor turns on AUTO_CONNECTION_MODE and AUTO_USB_RECONNECTION here by default.
     */
    private KDCReaderSettingManager settingManager;
	/**
	 * Both use the music stream; the SoundPool is created with a limit of one stream playing at a
	 * time.
	 */
	private ToneGenerator toneGenerator;
	private SoundPool soundPool;
	private int soundId;

	private static final int IMAGER_FIRST_SYMBOL_ALL = 0x01FFFFFF;
    private static final int IMAGER_SECOND_SYMBOL_ALL = 2095103;
    private static final int IMAGER_SECOND_SYMBOL_EXCEPT_POSTAL = 0x000007FF;
	private static final int IMAGER_FIRST_OPTION_ALL = -2146435064;
	private static final int IMAGER_SECOND_OPTON_ALL = 71585379;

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

		deviceVector.add(kdcdevice);
        stateVector.add(state);
        // The connection is captured now, not when the entry is processed, because the field may
        // change before the queue is drained.
        connectionVector.add(connection);
        infoVector.add(kdcDeviceInfo);

		while (!stateVector.isEmpty()) {

        	try {
        		state = stateVector.remove(0);
	            storedConn = connectionVector.remove(0);
	            storedDevice = deviceVector.remove(0);
	            deviceInfo = infoVector.remove(0);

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
				case 3:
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

                case 0:
                case 4:
				case 5:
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
                    if (state == 0) {
                        connectionNone();
                    } else if (state == 4) {
                        connectionLost();
                    } else {
                        connectionFailed();
                    }
					break;
				case 6:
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

            reader.setEventFired(true);
        }

    }

    /**
     * Follows the same pattern for generic data: one payload, at most one listener call, then
     * eventFired is set even when no listener is registered.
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

            // The GPS callback runs only if both the payload's _gpsData and the GPS listener are
            // non-null.
            if (kdcData._gpsData != null && reader.gpsDataReceivedListener != null) {
                reader.gpsDataReceivedListener.GPSDataReceived(kdcData);
            }

            // Set last, after both callbacks have returned.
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

}
