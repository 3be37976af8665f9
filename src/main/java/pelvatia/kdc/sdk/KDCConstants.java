package pelvatia.kdc.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * KDC SDK constants definition class
 */
public class KDCConstants {

	/**
	 * Holds only static members and is never instantiated.
	 */
	private KDCConstants() {}

	/**
	 * Error key constants definition class
	 */
	public static class ErrorKey{
		/** The key for identifying the error in the error object. Value is zero if there was no error. */
		public static final String KEY_ERROR_CODE = "KEY_ERROR_CODE";
		/** The key for identifying the description of the error. */
		public static final String KEY_ERROR_DESCRIPTION = "KEY_ERROR_DESCRIPTION";
		/** The key for identifying the internal value of the error. Normally it has the same value with the KEY_ERROR_CODE. */
		public static final String KEY_ERROR_INTERNAL = "KEY_ERROR_INTERNAL";
	}
	
	/**
	 * Enumerator for the return values of functions in this SDK
	 */
	public static final int RCODE_NONE								= 0x0000;
	/**
	 * Error code for SDK use()
	 */
	public static final int RCODE_UNAVAILABLE                   	= 0xf200;

	/**
	 * Error code that occurs when operation (write, read, open, close) fails in SDK
	 */
	public static final int RCODE_OPERATION_FAILED              	= 0xf201;

	/**
	 * Error code for initialize()
	 */
	public static final int RCODE_INITIALIZATION_FAILED         	= 0xF202;
	
	/**
	 * Unknown error code
	 */
    public static final int RCODE_UNKNOWN_FAILED         			= 0xF000;
    
	public static final int RCODE_USB_NO_PERMISSION					= 0xF400;
	
	// Errors when communicating with BLE device
	public static final int RCODE_GATT_FAILURE						= 0xF300;
	public static final int RCODE_GATT_INSUFFICIENT_AUTHENTICATION	= 0xF301;
	public static final int RCODE_GATT_REQUEST_NOT_SUPPORTED		= 0xF302;
	public static final int RCODE_GATT_INSUFFICIENT_ENCRYPTION		= 0xF303;
	public static final int RCODE_GATT_INVALID_OFFSET				= 0xF304;
	public static final int RCODE_GATT_INVALID_ATTRIBUTE_LENGTH		= 0xF305;
	public static final int RCODE_GATT_CONNECTION_CONGESTED			= 0xF306;

	public static final int RCODE_GATT_DISCOVER_SERVICE				= 0xF307;
	public static final int RCODE_GATT_DISCOVER_CHARACTERISTIC		= 0xF308;
	public static final int RCODE_GATT_READ_VALUE					= 0xF309;
	public static final int RCODE_GATT_READ_NOT_PERMITTED			= 0xF30A;
	public static final int RCODE_GATT_WRITE_VALUE					= 0xF30B;
	public static final int RCODE_GATT_WRITE_NOT_PERMITTED			= 0xF30C;
	public static final int RCODE_GATT_WRITE_CCCD_FAIL				= 0xF30D;

	// Firmware Download Errors
	public static final int RCODE_DOWNLOAD_ERROR					= 0xF600;
	public static final int RCODE_DOWNLOAD_INVALID_STATE			= 0xF601;
	public static final int RCODE_DOWNLOAD_INVALID_PARAMETER		= 0xF602;
	public static final int RCODE_DOWNLOAD_NO_RESPONSE				= 0xF603;	
	public static final int RCODE_DOWNLOAD_INVALID_RESPONSE			= 0xF604;
	public static final int RCODE_DOWNLOAD_ERROR_RESEND				= 0xF605;
	public static final int RCODE_DOWNLOAD_ERROR_CRC				= 0xF606;
	public static final int RCODE_DOWNLOAD_INVALID_PACKET_SIZE		= 0xF607;
	public static final int RCODE_DOWNLOAD_FLASH_WRITE_FAILED		= 0xF608;
	public static final int RCODE_DOWNLOAD_INVALID_TARGET			= 0xF609;
	public static final int RCODE_DOWNLOAD_WAIT_DOWNLOAD_DATA		= 0xF60A;
	public static final int RCODE_DOWNLOAD_NOT_SUPPORTED	        = 0xF60B;
	
	/**
	 * Enumerator for connection state of devices
	 */
	public static final int CONNECTION_STATE_NONE         			= 0;
	public static final int CONNECTION_STATE_LISTEN       			= 1;
	public static final int CONNECTION_STATE_CONNECTING			    = 2;
	public static final int CONNECTION_STATE_CONNECTED    			= 3;
	public static final int CONNECTION_STATE_LOST          			= 4;
    public static final int CONNECTION_STATE_FAILED        			= 5;
    public static final int CONNECTION_STATE_CONNECTED_XP67       	= 6;
    public static final int CONNECTION_STATE_INITIALIZING         	= 7;
    public static final int CONNECTION_STATE_INITIALIZING_FAILED   	= 8;
	
	public static class DeviceListType
	{
		/**
		 * List of Android paired Bluetooth devices
		 * Currently, Bluetooth SPP type devices are paired
		 */
		public static final String BONDED_BLUETOOTH_LIST			= "BondedBluetooth";

		/**
		 * List of Android scanned Bluetooth devices not paired
		 */
		public static final String SCANNED_BLUETOOTH_LIST			= "ScannedBluetooth";
		
		/**
		 * List of USB devices attached to an Android device
		 */
		public static final String ATTACHED_USB_LIST				= "AttachedUsbDevice";
	}
	
	/**
	 * UHF_INVENTORY_A... defined to be used in setupSpecs()
	 */
    public static final int UHF_INVENTORY_A     = 0x00;
    public static final int UHF_INVENTORY_B     = 0x01;

    /**
     * UHF_SESSION_S0... defined to be used in setupSpecs()
     */
    public static final int UHF_SESSION_S0     	= 0x00;
    public static final int UHF_SESSION_S1     	= 0x01;
    public static final int UHF_SESSION_S2     	= 0x10;
    public static final int UHF_SESSION_S3     	= 0x11;

    /**
     * UHF_DR_08... defined to be used in setupSpecs()
     */
    public static final int UHF_DR_08           = 0x00;
    public static final int UHF_DR_64           = 0x01;

    /**
     * UHF_CYCLE_M1... defined to be used in setupSpecs()
     */
    public static final int UHF_CYCLE_M1        = 0x00;
    public static final int UHF_CYCLE_M2        = 0x01;
    public static final int UHF_CYCLE_M4        = 0x10;
    public static final int UHF_CYCLE_M8        = 0x11;

    /**
     * UHF_SELECTED_FLAG... defined to be used in setupSpecs()
     */
    public static final int UHF_SELECTED_FLAG	= 0x0100;

    /**
     * UHF_SEL... defined to be used in setupSpecs()
     */
    public static final int UHF_SEL_ALL			= 0x00;
    public static final int UHF_SEL_ALL_EX		= 0x01;
    public static final int UHF_SEL_NOT_SL		= 0x02;
    public static final int UHF_SEL_SL			= 0x03;


    /**
     * UHF_TREXT... defined to be used in setupSpecs()
     */
    public static final int UHF_TREXT_NO_PILOT  = 0x00;
    public static final int UHF_TREXT_USE_PILOT = 0x01;

    /**
     * UHF_TRUNCATE... defined to be used in setupSpecs()
     */
    public static final int UHF_TRUNCATE_DISABLE	= 0x00;
    public static final int UHF_TRUNCATE_ENABLE	= 0x01;

    /**
     * UHF_ACCESS_PERM_MASK... defined to be used in setUHFAccessPassword()
     */
	public static final int UHF_USER_MEMORY_PERM_MASK 	= 0x0400;
	public static final int UHF_TID_MEMORY_PERM_MASK	= 0x1000;
	public static final int UHF_EPC_MEMORY_PERM_MASK	= 0x4000;
    public static final int UHF_KILL_PWD_PERM_MASK 		= 0x040000;
    public static final int UHF_ACCESS_PWD_PERM_MASK	= 0x010000;

	/**
	 * UHF_ACCESS_MASK... defined to be used in setUHFAccessPassword()
	 */
	public static final int UHF_USER_MEMORY_MASK 		= 0x0800;
	public static final int UHF_TID_MEMORY_MASK			= 0x2000;
	public static final int UHF_EPC_MEMORY_MASK			= 0x8000;
	public static final int UHF_KILL_PWD_MASK 			= 0x080000;
	public static final int UHF_ACCESS_PWD_MASK			= 0x020000;

	/**
	 * UHF_ACCESS_LOCK... defined to be used in setUHFAccessPassword()
	 */
	public static final int UHF_USER_MEMORY_PERM_LOCK	= 1 << 0;
	public static final int UHF_USER_MEMORY_LOCK 		= 1 << 1;
	public static final int UHF_TID_MEMORY_PERM_LOCK	= 1 << 2;
	public static final int UHF_TID_MEMORY_LOCK 		= 1 << 3;
	public static final int UHF_EPC_MEMORY_PERM_LOCK 	= 1 << 4;
	public static final int UHF_EPC_MEMORY_LOCK 		= 1 << 5;
	public static final int UHF_KILL_PWD_PERM_LOCK 		= 1 << 8;
	public static final int UHF_KILL_PWD_LOCK 			= 1 << 9;
	public static final int UHF_ACCESS_PWD_PERM_LOCK 	= 1 << 6;
	public static final int UHF_ACCESS_PWD_LOCK 		= 1 << 7;

	/**
	 * @brief Debug category enumeration that is used to specify the category of debugging messages
	 */
	public enum DebugCategory {
		ALL_CATEGORY,
		KDC_READER,
		KDC_READER_WRITE,
		KDC_READER_READ,
		KDC_READER_LOCK,
		KDC_DEVICE,
		KDC_BT,
		KDC_BT_WRITE,
		KDC_BT_READ,
		KDC_SERVICE,
		KDC_EZVSP,
		KDC_USB,
		KDC_USB_WRITE,
		KDC_USB_READ,
		KDC_USB_CDC,
		KDC_LE_SMART
	}
	
	/**
	 * KDC connection mode
	 */
	public enum KDCConnectionMode
	{
		/** Bluetooth connection mode */
		BLUETOOTH	(1)
		/** OTG connection mode */
		,OTG		(2);

		private int value;
		
		KDCConnectionMode(int value)
		{
			this.value = value;
		}

		/**
		 * Matches on the assigned value (1 or 2), not the ordinal, and returns null otherwise. The
		 * loop has no break, but the values are unique, so at most one constant matches.
		 */
		static KDCConnectionMode getMode(int value)
		{
			KDCConnectionMode rs = null;
			
			for (KDCConnectionMode mode : KDCConnectionMode.values())
			{
				if(value == mode.getValue()) rs = mode;
			}

			return rs;
		}
		
		int getValue()
		{
			return value;
		}
	}
	
	/**
	 * KDC operating connection mode
	 */
	public enum ConnectionMode
	{
		/** Undefined mode */
		NONE
		/** Bluetooth connection mode */
		,BLUETOOTH_CLASSIC
		,BLUETOOTH_SMART
		/** EZVSP mode using OnBTBaseStation device */
		,EZVSP
		/** Android Host mode */
		,USB_HOST
	}

	public enum WiFiProtocol
	{
		UDP, TCP, HTTP_GET, HTTP_POST
	}
	
	/**
	 * @brief Aging test mode enumeration.
	 */
	public enum AgingTestMode {
		AGING_BARCODE(1),	//!< Barcode Aging test
		AGING_RFID(2);		//!< RFID Aging test

		int value;
		
		AgingTestMode(int value)
		{
			this.value = value;
		}
		
		/**
		 * Matches on the assigned value and returns null for anything other than 1 or 2.
		 */
		static AgingTestMode getAgingTestModeByRawValue(int value)
		{
			AgingTestMode rs = null;
			
			for (AgingTestMode mode : AgingTestMode.values())
			{
				if(value == mode.GetValue()) rs = mode;
			}
			
			return rs;
		}
		
		public int GetValue()
		{
			return this.value;
		}
	}

	/**
	 * @brief Test data size enumeration.
	 */
	public enum TestDataSize {
		SIZE_10(10),		//!< 10 bytes
		SIZE_20(20),		//!< 20 bytes
		SIZE_50(50),		//!< 50 bytes
		SIZE_100(100),		//!< 100 bytes
		SIZE_200(200),		//!< 200 bytes
		SIZE_500(500),		//!< 500 bytes
		SIZE_1000(1000),	//!< 1000 bytes
		SIZE_10000(10000);	//!< 10000 bytes

		int size;

		TestDataSize(int size)
		{
			this.size = size;
		}

		/**
		 * Looks up by position, not by byte count: index 2 gives SIZE_50, and 50 gives null.
		 */
		static TestDataSize getTestDataSizeByIndex(int index)
		{
			TestDataSize rs = null;

			for (TestDataSize size : TestDataSize.values())
			{
				if(index == size.ordinal()) rs = size;
			}

			return rs;
		}

		/**
		 * Returns the byte count, which is not the index accepted by getTestDataSizeByIndex.
		 */
		public int GetValue()
		{
			return this.size;
		}
	}	
	
	/**
	 * @brief Firmware download type enumeration that is used to specify the type of file to be downloaded to the KDC.
	 */
	public enum DownloadType {
		KDC_FIRMWARE,		//!< KDC Firmware
		INTERFACE_FIRMWARE,	//!< Interface Firmware
		POWER_DELIVERY_FIRMWARE,	//!< PowerDelivery Firmware
		KDC_FIRMWARE_V2,		//!< KDC Firmware for the second generation of products
		BLE_FIRMWARE_V2,		//!< Bluetooth Firmware for the second generation of products
		UHF_FIRMWARE_V2			//!< UHF Firmware for the second generation of products
	}

	/**
	 * This enum describes the finding security
	 */
	public enum SDFindingSecurity {
		SD_FINDING_SECURITY_DISABLE(0),		//!< None
		SD_FINDING_SECURITY_FIXED_KEY(1),	//!< Use Fixed Key
		SD_FINDING_SECURITY_CUSTOM_KEY(2);  //!< Use Custom Key

		private int value;

		SDFindingSecurity(int value)
		{
			this.value = value;
		}

		/**
		 * Matches on the assigned value and returns null when there is no match.
		 */
		static SDFindingSecurity getSDFindingSecurityByValue(int _value)
		{
			SDFindingSecurity rs = null;

			for (SDFindingSecurity security : SDFindingSecurity.values())
			{
				if(_value == security.GetValue()) rs = security;
			}

			return rs;
		}

		public int GetValue()
		{
			return this.value;
		}
	}


	/**
	 * This enum describes the finding range
	 */
	public enum SDFindingRange {
		SD_FINDING_RANGE_DISABLE(0),		//!< Disable
		/**
		 * The raw value is the range in metres times ten, so 3 m is sent as 30.
		 */
		SD_FINDING_RANGE_1M(10),			//!< 1m
		SD_FINDING_RANGE_2M(20),			//!< 2m
		SD_FINDING_RANGE_3M(30),			//!< 3m
		SD_FINDING_RANGE_4M(40),			//!< 4m
		SD_FINDING_RANGE_5M(50),			//!< 5m
		SD_FINDING_RANGE_6M(60),			//!< 6m
		SD_FINDING_RANGE_7M(70),			//!< 7m
		SD_FINDING_RANGE_8M(80),			//!< 8m
		SD_FINDING_RANGE_9M(90),			//!< 9m
		SD_FINDING_RANGE_10M(100);			//!< 10m

		private int value;

		SDFindingRange(int value)
		{
			this.value = value;
		}

		/**
		 * Returns null for any value that is not a multiple of 10 from 0 to 100.
		 */
		static SDFindingRange getSDFindingRangeByValue(int _value)
		{
			SDFindingRange rs = null;

			for (SDFindingRange range : SDFindingRange.values())
			{
				if(_value == range.GetValue()) rs = range;
			}

			return rs;
		}

		public int GetValue()
		{
			return value;
		}
	}


	/**
	 * @brief Supported mode enumeration for {@link KDCDeviceManager#SetUHFDataUnique(UHFUniqueType, boolean)}.
	 */
	public enum UHFUniqueType {
		DISABLE,	//!< Disable data unique
		EPC,		//!< Enable EPC data unique
		TID,		//!< Enable TID data unique
		EPC_TID		//!< Enable EPC/TID data unique
	}

	/**
	 * @brief Supported mode enumeration for {@link KDCDeviceManager#GetUHFModuleType(boolean)}.
	 */
	public enum UHFModuleType {
		MODULE_DETACHED,	//!< No UHF module is attached
		MODULE_0_5W_TYPE1,	//!< Under 0.5W, M100
		MODULE_1_0W_TYPE1,	//!< Super 1W, M100
		MODULE_1_0W_TYPE2,	//!< Super 1W
		MODULE_0_5W_TYPE2,	//!< Under 0.5W
		MODULE_1_0W_TYPE3,	//!< 1W
		MODULE_1_0W_TYPE4;	//!< 1W

		/**
		 * Maps by ordinal, so the declaration order of the module types is the raw protocol value;
		 * an out-of-range value gives null.
		 */
		static UHFModuleType getModuleType(int _value)
		{
			UHFModuleType rs = null;

			for (UHFModuleType type : UHFModuleType.values())
			{
				if(_value == type.ordinal()) rs = type;
			}

			return rs;
		}
	}

	/**
	 * @brief Supported mode enumeration for {@link KDCDeviceManager#SetUHFReadMode(UHFReadTagMode, Object...)} and {@link KDCDeviceManager#GetUHFReadMode()}.
	 */
	public enum UHFReadTagMode {
		SINGLE,		//!< A tag will be read once per read-trigger. The default setting
		MULTIPLE,	//!< All tags in range are read once per read-trigger.
		ACTIVE;		//!< All tags in range are read repeatedly until the read-trigger is released and stable mode will also be notified. Trigger mode will be disabled

		/**
		 * Maps by ordinal and returns null outside 0 to 2.
		 */
		static UHFReadTagMode getReadTagMode(int _value)
		{
			UHFReadTagMode rs = null;

			for (UHFReadTagMode type : UHFReadTagMode.values())
			{
				if(_value == type.ordinal()) rs = type;
			}

			return rs;
		}
	}

	/**
	 * @brief Supported mode enumeration for {@link KDCDeviceManager#SetUHFRegion(UHFRegion, boolean)} and {@link KDCDeviceManager#GetUHFRegion()}.
	 */
	public enum UHFRegion {
		US(1),	//!< United States
		KR(2),	//!< Korea
		JP(3),	//!< Japan
		EU(4);	//!< Europe 3.0



		private int value;

		UHFRegion(int value)
		{
			this.value = value;
		}

		/**
		 * Regions start at 1, so 0 or any unknown value returns null.
		 */
		static UHFRegion getRegion(int _value)
		{
			UHFRegion rs = null;

			for (UHFRegion type : UHFRegion.values())
			{
				if(_value == type.GetValue()) rs = type;
			}

			return rs;
		}

		public int GetValue()
		{
			return value;
		}
	}

	/**
	 * @brief Memory Bank information enumeration for {@link KDCDeviceManager#SetUHFSpecs(int, UHFMemoryBank, int, int, int, byte[], byte[], int, int, boolean)} and {@link KDCDeviceManager#UHFOperationTag(UHFMemoryBank, int...)}.
	 */
	public enum UHFMemoryBank {
		RFU,	//!< Reserved
		EPC,	//!< Electronic Product Code
		TID,	//!< Makes of, model number, and some optional features like User memory size
		USER;	//!< User memory


		/**
		 * Maps by ordinal, so RFU must stay at 0 and USER at 3.
		 */
		static UHFMemoryBank getMemoryBank(int _value)
		{
			UHFMemoryBank rs = null;

			for (UHFMemoryBank type : UHFMemoryBank.values())
			{
				if(_value == type.ordinal()) rs = type;
			}

			return rs;
		}

	}

	/**
	 * @brief Supported mode enumeration for {@link KDCDeviceManager#SetUHFReadMode(UHFReadTagMode, Object...)} and {@link KDCDeviceManager#GetUHFReadMode()}.
	 */
	public enum UHFReadMode {
		NFC_RFID,	//!< NFC/RFID
		BARCODE;	//!< Barcode



		/**
		 * Maps by ordinal and returns null outside 0 to 1.
		 */
		static UHFReadMode getReadMode(int _value)
		{
			UHFReadMode rs = null;

			for (UHFReadMode type : UHFReadMode.values())
			{
				if(_value == type.ordinal()) rs = type;
			}

			return rs;
		}

	}

	/**
	 * @brief Tag type enumeration for {@link KDCDeviceManager#SetUHFSpecs()} and {@link KDCDeviceManager#GetUHFReadDataType()}.
	 */
	public enum UHFDataType {
		EPC,					//!< EPC without PC
		PC_EPC,					//!< PC + EPC
		RSSI_EPC,				//!< RSSI + EPC
		RSSI_PC_EPC,			//!< RSSI + PC + EPC
		TID,					//!< TID
		EPC_TID,                //!< EPC without PC + TID
		PC_EPC_TID;				//!< PC + EPC + TID

		/**
		 * Maps by ordinal, so reordering the data types changes how raw values are read.
		 */
		static UHFDataType getDataType(int _value)
		{
			UHFDataType rs = null;

			for (UHFDataType type : UHFDataType.values())
			{
				if(_value == type.ordinal()) rs = type;
			}

			return rs;
		}

	}


	/**
	 * @brief Power level enumeration for {@link KDCDeviceManager#SetUHFSpecs()}.
	 */
	public enum UHFPowerLevel {
		LEVEL0,					//!< Transmitting Power X
		LEVEL1,					//!< Transmitting Power 1
		LEVEL2,					//!< Transmitting Power 2
		LEVEL3,					//!< Transmitting Power 3
		LEVEL4,					//!< Transmitting Power 4
		LEVEL5,					//!< Transmitting Power 5
		LEVEL6,					//!< Transmitting Power 6
		LEVEL7,					//!< Transmitting Power 7
		LEVEL8,					//!< Transmitting Power 8
		LEVEL9,					//!< Transmitting Power 9
		LEVEL10,                //!< Transmitting Power 10
		LEVEL11,                //!< Transmitting Power 11
		LEVEL12;                //!< Transmitting Power 12(MAX)

		/**
		 * Maps by ordinal and returns null outside 0 to 12.
		 */
		static UHFPowerLevel getPowerLevel(int _value)
		{
			UHFPowerLevel rs = null;

			for (UHFPowerLevel level : UHFPowerLevel.values())
			{
				if(_value == level.ordinal()) rs = level;
			}

			return rs;
		}

	}

	/**
	 * @brief Supported mode enumeration for {@link KDCDeviceManager#SetUHFSpecs()}.
	 */
	public enum UHFDataFormat {

		BINARY,                 //!< Binary format.
		HEX_DECIMAL;            //!< Hex-decimal format.

		/**
		 * Maps by ordinal and returns null outside 0 to 1.
		 */
		static UHFDataFormat getDataFormat(int _value)
		{
			UHFDataFormat rs = null;

			for (UHFDataFormat format : UHFDataFormat.values())
			{
				if(_value == format.ordinal()) rs = format;
			}

			return rs;
		}
	}

	/**
	 * @brief Supported mode enumeration for {@link KDCDeviceManager#SetUHFSpecs()}.
	 */
	public enum UHFPowerTime
	{
		DISABLED,				//!< Autonomous reading is disabled
		TIME_500MS,				//!< Start autonomous reading 500 ms later
		TIME_1000MS,            //!< Start autonomous reading 1000 ms later
		TIME_1500MS,            //!< Start autonomous reading 1500 ms later
		TIME_2000MS,            //!< Start autonomous reading 2000 ms later
		TIME_2500MS,            //!< Start autonomous reading 2500 ms later
		TIME_3000MS,            //!< Start autonomous reading 3000 ms later
		TIME_3500MS,            //!< Start autonomous reading 3500 ms later
		TIME_4000MS,            //!< Start autonomous reading 4000 ms later
		TIME_4500MS,            //!< Start autonomous reading 4500 ms later
		TIME_5000MS;			//!< Start autonomous reading 5000 ms later


		/**
		 * Maps by ordinal, with 500 ms steps from 1 upward; outside 0 to 10 it returns null.
		 */
		static UHFPowerTime getPowerTime(int _value)
		{
			UHFPowerTime rs = null;

			for (UHFPowerTime time : UHFPowerTime.values())
			{
				if(_value == time.ordinal()) rs = time;
			}

			return rs;
		}

	}

	/**
	 * @brief Supported mode enumeration for {@link KDCDeviceManager#GetUSBMode()} and {@link KDCDeviceManager#SetUSBMode(USBMode)}
	 */
	public enum USBMode {
		USB_SERIAL(0),				//!< USB Serial Mode
		USB_DISK(1),				//!< USB Disk Mode
		USB_HID(2);					//!< USB HID Mode
		
		
		private int value;
		
		USBMode(int value)
		{
			this.value = value;
		}
		
		/**
		 * Matches on the assigned value and returns null for unknown modes.
		 */
		static USBMode getUSBModeByValue(int _value)
		{
			USBMode rs = null;
			
			for (USBMode usbMode : USBMode.values())
			{
				if(_value == usbMode.GetValue()) rs = usbMode;
			}
			
			return rs;
		}
		
		public int GetValue()
		{
			return value;
		}
	}
	
	/**
	 * @brief OCR/MRZ enable/disable mode
	 */
	public enum MRZMode {
		/**
		 * OFF mode
		 */
		MRZ_MODE_NONE
		/**
		 * Recognise OCR mode
		 */
		,MRZ_MODE_OCR
		/**
		 * Recognize MRZ mode
		 */
		,MRZ_MODE_MRZ
		/**
		 * Recognize Both OCR and MRZ mode. You can use this mode even though not supported.
		 */
		,MRZ_MODE_OCR_MRZ
	}
	
	/**
	 * @brief This enum describes the supportable Reading Beep types.
	 */
	public enum ReadingBeep {
		NONE,				//!< Nothing is set
		TONE,				//!< Beeping sound is set
		SOUND;				//!< Short sound is set
		
		/**
		 * Maps by ordinal and returns null outside 0 to 2.
		 */
		static ReadingBeep getReadingBeepByValue(int _value)
		{
			ReadingBeep rs = null;
			
			for (ReadingBeep readingBeep : ReadingBeep.values())
			{
				if(_value == readingBeep.ordinal()) rs = readingBeep;
			}
			
			return rs;
		}
	}
	
	/**
	 * @brief This enum describes the Hibernation Timeout that supportable.
	 */
	public enum HibernationTimeout {
		DISABLED(0),			//!< Hibernation timeout disabled
		MINUTES_10(10),			//!< 10 minutes
		MINUTES_15(15),			//!< 15 minutes
		MINUTES_30(30),			//!< 30 minutes
		MINUTES_45(45),			//!< 45 minutes
		MINUTES_60(60);			//!< 60 minutes
		
		private int value;
		
		HibernationTimeout(int value)
		{
			this.value = value;
		}
		
		/**
		 * Matches on the value in minutes, so 20 gives null because it is not a listed value.
		 */
		static HibernationTimeout getHibernationTimeoutByValue(int _value)
		{
			HibernationTimeout rs = null;
			
			for (HibernationTimeout hibernationTimeout : HibernationTimeout.values())
			{
				if(_value == hibernationTimeout.GetValue()) rs = hibernationTimeout;
			}
			
			return rs;
		}
		
		public int GetValue()
		{
			return value;
		}
	}
	
	/**
	 * @brief This enum describes the supportable Charging Threshold.
	 */
	public enum ChargingThreshold {
		THRESHOLD_40(40),			//!< 40%
		THRESHOLD_50(50),			//!< 50%
		THRESHOLD_60(60),			//!< 60%
		THRESHOLD_70(70),			//!< 70%
		THRESHOLD_80(80),			//!< 80%
		THRESHOLD_90(90);			//!< 90%
		
		private int value;
		
		ChargingThreshold(int value)
		{
			this.value = value;
		}
		
		/**
		 * Matches on the percentage and returns null for values not listed, such as 45 or 100.
		 */
		static ChargingThreshold getThreshold(int _value)
		{
			ChargingThreshold rs = null;
			
			for (ChargingThreshold threshold : ChargingThreshold.values())
			{
				if(_value == threshold.GetValue()) rs = threshold;
			}
			
			return rs;
		}

		public int GetValue()
		{
			return value;
		}
	}
	
	/**
	 * @brief This enum describes the Symbology for each symbology reader.
	 */
	public enum Symbology {
		// Linear Symbologies
		UPCE(-1, 3, "UPCE", 1),
		CODE35(-1, 11, "Code 35", 1),
		BOOKLANDEAN(-1, 12, "BooklandEAN", 1),
		EAN13WADDON(-1, 13, "EAN13wAddon", 1),
		EAN8WADDON(-1, 14, "EAN8wAddon", 1),
		UPCAWADDON(-1, 15, "UPCAwAddon", 1),
		UPCEWADDON(-1, 16, "UPCEwAddon", 1),
		GS1128(-1, 9, "GS1-128", 1),
		ITF14(-1, 5, "ITF 14", 1),
		CODABAR(0, 8, "Codabar", 1),
		CODE11(1, -1, "Code 11", 1),
		CODE32(2, -1, "Code 32", 1),
		CODE39(3, 4, "Code 39", 1),
		CODE93(4, 10, "Code 93", 1),
		CODE128(5, 6, "Code 128", 1),
		EAN8(6, 1, "EAN-8", 1),
		EAN13(7, 0, "EAN-13", 1),
		GS1_COMPOSIT(8, -1, "GS1 Composit", 1),
		I2OF5(9, 7, "I2of5", 1),
		MATRIX2OF5(10, -1, "Matrix 2of5", 1),
		MSI(11, -1, "MSI", 1),
		PLESSEY_CODE(12, -1, "Plessey", 1),
		POSICODE(13, -1, "PosiCode", 1),
		GS1_OMNI(14, 17, "GS1 Omni", 1),
		GS1_LIMITED(15, 18, "GS1 Limited", 1),
		GS1_EXPANDED(16, 19, "GS1 Expanded", 1),
		S2OF5IND(17, -1, "S2of5 Ind", 1),
		S2OF5IATA(18, -1, "S20f5 IATA", 1),
		TLC39(19, -1, "TLC39", 1),
		TELEPEN(20, -1, "Telepen", 1),
		TRIOPTIC(21, -1, "Trioptic", 1),
		UPCA(22, 2, "UPCA", 1),
		UPCE0(23, -1, "UPCE0", 1),
		UPCE1(24, -1, "UPCE1", 1),

		// 2D Symbologies
		AZTEC_CODE(32, -1, "Aztec Code", 2),
		AZTEC_RUNES(33, -1, "Aztec Runes", 2),
		CODABLOCK_F(34, -1, "Codablock F", 2),
		CODE16K(35, -1, "Code 16K", 2),
		CODE49(36, -1, "Code 49", 2),
		DATA_MATRIX(37, -1, "Data Matrix", 2),
		MAXICODE(38, -1, "Maxi Code", 2),
		MICROPDF417(39, -1, "MicroPDF417", 2),
		PDF417(40, -1, "PDF417", 2),
		QR_CODE(41, -1, "QR Code", 2),
		HANXIN(42, -1, "HanXin Code", 2),
	
		// Post Symbologies
		POSTNET(44, -1, "Postnet", 3),
		PLANET_CODE(45, -1, "Planet Code", 3),
		BRITISH_POST(46, -1, "UK Post", 3),
		CANADIAN_POST(47, -1, "Canada Post", 3),
		KIX_POST(48, -1, "KIX Post", 3),
		AUSTRALIAN_POST(49, -1, "Aus Post", 3),
		JAPANESE_POST(50, -1, "Japan Post", 3),

		// Security Symbologies
		CHINA_POST(51, -1, "China Post", 4),
		KOREA_POST(52, -1, "Korea Post", 4),	
		
		// OCR symbologies only valid for Scanner
		OCR_OFF(56, -1, "OCR Off", 5),
		OCR_A(57, -1, "OCR A", 5),
		OCR_B(58, -1, "OCR B", 5),
		OCR_US_CURRENCY(59, -1, "OCR USC", 5),
		OCR_MICR_E13B(60, -1, "OCR MICR", 5),
		OCR_SEMI_FONT(61, -1, "OCR SEMI", 5),
		
		// Other Symbologies
		UNDEFINED(-1, -1, "UNDEFINED", 6),
		OCR(-1, -1, "OCR", 6),
		VERICODE(-1, -1, "VeriCode", 6),
		GS1_DATABAR(-1, -1, "GS1 Databar", 6),
		NO_READ(-1, -1, "No Read", 6),
		DRIVER_LICENSE(-1, -1, "Driver License", 6),
		GS1_DATA_MATRIX(-1, -1, "GS1 Data Matrix", 6),
		
		// MRZ symbologies
		MRZ(56, -1, "MRZ", 7),

		// Other Symbologies
		SOCIAL(-1, -1, "Social", 6);
	
		private int _bitC;
		private int _bitL;
		/**
		 * The type decides how GetMask converts _bitC into a bit position.
		 */
		private int _type;	// 1 : Linear, 2 : 2D, 3 : Postal, 4 : Security, 5 : OCR, 6 : Other, 7 : MRZ
		private String _name;

		Symbology(int bitC, int bitL, String name, int type)
		{
			_bitC = bitC;
			_bitL = bitL;
			_name = name;
			_type = type;
		}

		/**
		 * Returns the first constant in declaration order whose _bitC matches, or null when none
		 * does. Because OCR_OFF is declared before MRZ, 56 resolves to OCR_OFF.
		 */
		static Symbology GetSymbologyBitC(int bitC)
		{
			Symbology rt = null;
		
			for (Symbology symbology : values())
			{
				if(bitC == symbology.GetBitC())
				{
					rt = symbology;
					break;
				}
			}
		
			return rt;
		}

		/**
		 * Returns the first match in declaration order, or null. Lookups depend on each _bitL
		 * being unique.
		 */
		static Symbology GetSymbologyBitL(int bitL)
		{
			Symbology rt = null;
		
			for (Symbology symbology : values())
			{
				if(bitL == symbology.GetBitL())
				{
					rt = symbology;
					break;
				}
			}
		
			return rt;
		}		

		/**
		 * The match ignores case against the display name, not the constant name, so "ean-13"
		 * finds EAN13. A null name matches nothing and returns null.
		 */
		static Symbology GetSymbology(String name)
		{
			Symbology rt = null;
		
			for (Symbology symbology : values())
			{
				if(symbology.GetName().equalsIgnoreCase(name))
				{
					rt = symbology;
					break;
				}
			}
		
			return rt;
		}

		/**
		 * Keeps declaration order and skips entries whose _bitC is -1.
		 */
		static ArrayList<Symbology> GetAllSymbologiesBitC()
		{
			ArrayList<Symbology> symbologies = new ArrayList<Symbology>();

			for (Symbology symbology : values())
			{
				if(symbology.GetBitC() != -1)
				{
					symbologies.add(symbology);
				}
			}
		
			return symbologies;
		}

		/**
		 * Unlike the _bitC list, this one is sorted by ascending _bitL. EAN13 (0) comes first and
		 * GS1_EXPANDED (19) comes last.
		 */
		static ArrayList<Symbology> GetAllSymbologiesBitL()
		{
			ArrayList<Symbology> symbologies = new ArrayList<Symbology>();

			for (Symbology symbology : values())
			{
				if(symbology.GetBitL() != -1)
				{
					symbologies.add(symbology);
				}
			}
			
			// Sorts ascending by _bitL. Equal values compare as 0, so the sort does not reorder
			// them.
			Collections.sort(symbologies, new Comparator<Symbology>()
			{
				@Override
				public int compare(Symbology left, Symbology right)
				{
			        return left.GetBitL() < right.GetBitL() ? -1 : (left.GetBitL() == right.GetBitL() ? 0 : 1);
			     }
			});

			return symbologies;
		}

		static int Count()
		{
			return values().length;
		}

		/**
		 * _bitC is a position in a 64-bit space split into two 32-bit words, as GetMask shows.
		 */
		int GetBitC()		// bb(30) , bb : byte index, Ex : bit 24 ~ 31, 16 ~ 23, 8 ~ 15, 0 ~ 7 
		{
			return _bitC;
		}

		/**
		 * _bitL is a bit position in a single 32-bit word; -1 means the symbology has none.
		 */
		int GetBitL()		// xx(2) , xx : short index, Ex : bit 16 ~31, 0 ~ 15
		{
			return _bitL;
		}

		/**
		 * Builds a one-bit mask inside a 32-bit word. A valid _bitC always takes priority over
		 * _bitL. When both are -1 the result is 0, so the symbology adds nothing to any mask.
		 */
		int GetMask()
		{		
			int bit = 0;
		
			if(_bitC > -1)
			{
				// Only linear symbologies (type 1) use _bitC as-is. Every other type is offset by
				// 32 into the upper word. For example, AZTEC_CODE 32 gives bit 0, POSTNET 44 gives
				// bit 12, and OCR_A 57 gives bit 25.
				switch(_type)
				{
					// Linear _bitC values run from 0 to 24, so they fit the lower word unchanged.
					// CODE128 (5) gives 1 << 5 = 0x20.
					case 1:	bit = _bitC;
						break;
		
					case 2:	bit = _bitC - 32;
						break;
		
					// Postal, security, OCR and MRZ share the 2D rule. OCR_OFF and MRZ both have
					// _bitC 56, so both give bit 24.
					default:	bit = _bitC - 32;
					
				}
			}
			else
			{
				// Only entries without a _bitC reach this branch. UPCE (bitL 3) gives 1 << 3 =
				// 0x08.
				if(_bitL > -1)
				{
					bit = _bitL;
				}
				else
				{
					return 0;
				}
			}
		
			return 1 << bit;
		}

		public String GetName()
		{
			return _name;
		}

		int GetType()		// 1 : Linear, 2 : 2D, 3 : Postal, 4 : Security, 5 : OCR, 6 : Other, 7 : MRZ
		{
			return _type;
		}
	}

	public enum BarcodeOption
	{
		CODABAR_NO_START_STOP_CHARS(-1, 0, 1),
		REVERSE_DIRECTION(-1, 4, 1),
		UPCE_AS_UPCA(28, 9, 1),
		EAN8_AS_EAN13(26, 10, 1),
		UPCE_AS_EAN13(25, 11, 1),
		RETURN_CHECK_DIGIT(-1, 12, 1),
		VERIFY_CHECK_DIGIT(-1, 13, 1),
		WIDE_SCAN_ANGLE(-1, 14, 1),
		HIGH_FILTER_MODE(-1, 15, 1),
		UPCA_AS_EAN13(27, 19, 1),
		I2OF5_VERIFY_CHECK_DIGIT(-1, 22, 1),
		CODE39_VERIFY_CHECK_DIGIT(-1, 23, 1),
		I2OF5_RETURN_CHECK_DIGIT(-1, 26, 1),
		CODE39_RETURN_CHECK_DIGIT(-1, 27, 1),
		UPCE_RETURN_CHECK_DIGIT(-1, 28, 1),
		UPCA_RETURN_CHECK_DIGIT(-1, 29, 1),
		EAN8_RETURN_CHECK_DIGIT(-1, 30, 1),
		EAN13_RETURN_CHECK_DIGIT(-1, 31, 1),
		CODABAR_TRANSMIT_START_STOP(0, -1, 1),
		CODABAR_CHECK_DIGIT_VERIFY_NO_TRANSMIT(1, -1, 3),
		CODABAR_CHECK_DIGIT_VERIFY_TRANSMIT(2, -1, 3),
		CODABAR_CONCATENATION_ON(3, -1, 4),
		CODABAR_CONCATENATION_REQUIRE(4, -1, 4),
		CODE39_TRANSMIT_START_STOP(8, -1, 1),
		CODE39_CHECK_DIGIT_VERIFY_NO_TRANSMIT(9, -1, 5),
		CODE39_CHECK_DIGIT_VERIFY_TRANSMIT(10, -1, 5),
		CODE39_APPEND_ON(11, -1, 1),
		CODE39_FULL_ASCII_ON(12, -1, 1),
		I2OF5_CHECK_DIGIT_VERIFY_NO_TRANSMIT(16, -1, 6),
		I2OF5_CHECK_DIGIT_VERIFY_TRANSMIT(17, -1, 6),
		CODE11_CHECK_DIGIT(20, -1, 1),
		CODE128_ISBT_CONCATENATION_ON(21, -1, 1),
		TELEPEN_AIM_OUTPUT_AIM(22, -1, 1),
		POSI_CODE_AB_LIMITED_A_ON(30, -1, 7),
		POSI_CODE_AB_LIMITED_B_ON(31, -1, 7),
		UPCA_CHECK_DIGIT_VERIFY(32, -1, 2),
		UPCA_NUMBER_SYSTEM_ON(33, -1, 2),
		UPCA_2DIGIT_ADDENDA_ON(34, -1, 2),
		UPCA_5DIGIT_ADDENDA_ON(35, -1, 2),
		UPCA_ADDENDA_REQUIRED(36, -1, 2),
		UPCA_ADDENDA_SEPARATOR_ON(37, -1, 2),
		UPCA_EXTENDED_COUPON_CODE_ON(38, -1, 2),
		UPCE_EXPAND_ON(39, -1, 2),
		UPCE_ADDENDA_REQUIRED(40, -1, 2),
		UPCE_ADDENDA_SEPARATOR_ON(41, -1, 2),
		UPCE_CHECK_DIGIT_ON(42, -1, 2),
		UPCE_NUMBER_SYSTEM_ON(43, -1, 2),
		UPCE_2DIGIT_ADDENDA_ON(44, -1, 2),
		UPCE_5DIGIT_ADDENDA_ON(45, -1, 2),
		EAN13_CHECK_DIGIT_VERIFY(46, -1, 2),
		EAN13_2DIGIT_ADDENDA_ON(47, -1, 2),
		EAN13_5DIGIT_ADDENDA_ON(48, -1, 2),
		EAN13_ADDENDA_REQUIRED(49, -1, 2),
		EAN13_ADDENDA_SEPARATOR_ON(50, -1, 2),
		EAN13_ISBN_TRANSLATOR_ON(51, -1, 2),
		POSTNET_CHECK_DIGIT_TRANSMIT(52, -1, 2),
		PLANETCODE_CHECK_DIGIT_TRANSMIT(53, -1, 2),
		EAN8_VERIFY_CHECK_DIGIT(54, -1, 2),
		EAN8_2DIGIT_ADDENDA_ON(55, -1, 2),
		EAN8_5DIGIT_ADDENDA_ON(56, -1, 2),
		EAN8_ADDENDA_REQUIRED(57, -1, 2),
		EAN8_ADDENDA_SEPARATOR_ON(58, -1, 2),
		MSI_VERIFY_CHECK_CHARACTER_TRANSMIT(59, -1, 2),
		MSI_VERSION_ON(-1, -1, 2),
		MSI_128_EMULATION(-1, -1, 2),
		MSI_RSS_EMULATION(-1, -1, 2),
		GS1_VERSION_ON(60, -1, 2),
		GS1_128_EMULATION(61, -1, 8),
		GS1_RSS_EMULATION(62, -1, 8);

		private int _bitC;
		private int _bitL;
		/**
		 * Several options share a type value; for example, the two CODABAR check-digit options are
		 * both 3.
		 */
		private int _type;

		BarcodeOption(int bitC, int bitL, int type)
		{
			_bitC = bitC;
			_bitL = bitL;
			_type = type;
		}
		
		/**
		 * Returns the first declared option with this _bitC, or null.
		 */
		static BarcodeOption GetBarcodeOptionBitC(int bitC)
		{
			BarcodeOption rt = null;
		
			for (BarcodeOption barcodeOption : values())
			{
				if(bitC == barcodeOption.GetBitC())
				{
					rt = barcodeOption;
					break;
				}
			}
		
			return rt;
		}

		/**
		 * Returns the first declared option with this _bitL, or null.
		 */
		static BarcodeOption GetBarcodeOptionBitL(int bitL)
		{
			BarcodeOption rt = null;
		
			for (BarcodeOption barcodeOption : values())
			{
				if(bitL == barcodeOption.GetBitL())
				{
					rt = barcodeOption;
					break;
				}
			}
		
			return rt;
		}

		static int Count()
		{
			return values().length;
		}

		/**
		 * Keeps declaration order and skips options whose _bitC is -1.
		 */
		static ArrayList<BarcodeOption> GetAllBarcodeOptionsBitC()
		{
			ArrayList<BarcodeOption> barcodeOptions = new ArrayList<BarcodeOption>();

			for (BarcodeOption barcodeOption : values())
			{
				if(barcodeOption.GetBitC() != -1)
				{
					barcodeOptions.add(barcodeOption);
				}
			}
		
			return barcodeOptions;
		}

		/**
		 * Keeps declaration order and is not sorted, unlike Symbology.GetAllSymbologiesBitL.
		 */
		static ArrayList<BarcodeOption> GetAllBarcodeOptionsBitL()
		{
			ArrayList<BarcodeOption> barcodeOptions = new ArrayList<BarcodeOption>();

			for (BarcodeOption barcodeOption : values())
			{
				if(barcodeOption.GetBitL() != -1)
				{
					barcodeOptions.add(barcodeOption);
				}
			}
		
			return barcodeOptions;
		}

		int GetBitC()
		{
			return _bitC;
		}

		int GetBitL()
		{
			return _bitL;
		}

		/**
		 * Positions 32 and above are reduced into a 32-bit mask. UPCA_CHECK_DIGIT_VERIFY 32 gives
		 * 1 << 0 = 0x01, and GS1_RSS_EMULATION 62 gives 1 << 30.
		 */
		int GetMask()
		{
			int bit = 0;

			if(_bitC > -1)
			{
				// Bits 32 and above belong to the upper 32-bit word
				if(_bitC >= 32)
				{
					bit = _bitC - 32;
				}
				else
				{
					bit = _bitC;
				}
			}
			else
			{
				// Only entries with _bitC -1 reach here. RETURN_CHECK_DIGIT gives 1 << 12 =
				// 0x1000.
				bit = _bitL;
			}
		
			return 1 << bit;
		}
		
		int GetType()
		{
			return _type;
		}
	}

	/**
	 * @brief Supportable NFC tag types(include Mifare, Felica, Calypso and so on)
	 */
	public enum NFCTag {
		NDEF_TYPE1(0x70, "NDEF_TYPE1"),	//!< NDEF TYPE 1
		NDEF_TYPE2(0x71, "NDEF_TYPE2"),	//!< NDEF TYPE 2
		RFID(0x72, "RFID"),				//!< It is used only for GEN2
		CALYPSO(0x73, "CALYPSO"),	
		MIFARE_4K(0x74, "MIFARE_4K"),
		TYPE_A(0x75, "TYPE_A"),
		TYPE_B(0x76, "TYPE_B"),
		FELICA(0x77, "FELICA"),
		JEWEL(0x78, "JEWEL"),
		MIFARE_1K(0x79, "MIFARE_1K"),
		MIFARE_UL_C(0x7A, "MIFARE_UL_C"),
		MIFARE_UL(0x7B, "MIFARE_UL"),
		MIFARE_DESFIRE(0x7C, "MIFARE_DESFIRE"),
		ISO15693(0x7D, "ISO15693"),
		UNDEFINED(0x00, "UNDEFINED");

		int _type;
		String _name;

		NFCTag(int type, String name)
		{
			_type = type;
			_name = name;
		}

		/**
		 * Get type value 
		 * @return
		 * 	Raw type value of the tag
		 */
		public int GetTypeValue()
		{
			return _type;
		}

		/**
		 * Get name of the type
		 * @return
		 * 	Name of the tag type
		 */
		public String GetName()
		{
			return _name;
		}
	}

	public enum RereadDelay {
		CONTINUOUS,			//!< Always scan
		SHORT,				//!< After 1 second
		MEDIUM,				//!< After 2 seconds
		LONG,				//!< After 4 seconds
		EXTRA_LONG;			//!< After 6 seconds

		/**
		 * Maps by ordinal and returns null outside 0 to 4.
		 */
		static RereadDelay GetRereadDelay(int type)
		{
			RereadDelay rt = null;
			
			for (RereadDelay rereadDelay : values())
			{
				if(rereadDelay.ordinal() == type)
				{
					rt = rereadDelay;
					break;
				}
			}
			
			return rt;
		}
	}

	public enum MSRCardType {
		ISO,			//!< Magnetic card type - ISO/ANSI
		OTHER_1,		//!< Magnetic card type - AMEX
		AAMVA;			//!< Magnetic card type - AAMVA

		/**
		 * Maps by ordinal and returns null for unknown types.
		 */
		static MSRCardType GetMSRCardType(int type)
		{
			MSRCardType rt = null;
			
			for (MSRCardType msrCardType : values())
			{
				if(msrCardType.ordinal() == type)
				{
					rt = msrCardType;
					break;
				}
			}
			
			return rt;
		}
	}

	public enum MSRDataEncryption {
		NONE,				//!< Transmitting as it is not encrypted
		AES;				//!< Transmitting in AES encryption type

		/**
		 * Maps by ordinal and returns null outside 0 to 1.
		 */
		static MSRDataEncryption GetMSRDataEncryption(int type)
		{
			MSRDataEncryption rt = null;
			
			for (MSRDataEncryption msrDataEncryption : values())
			{
				if(msrDataEncryption.ordinal() == type)
				{
					rt = msrDataEncryption;
					break;
				}
			}
			
			return rt;
		}
	}

	public enum MSRDataType {
		PAYLOAD,
		PACKET;

		/**
		 * Maps by ordinal and returns null outside 0 to 1.
		 */
		static MSRDataType GetMSRDataType(int type)
		{
			MSRDataType rt = null;
			
			for (MSRDataType msrDataType : values())
			{
				if(msrDataType.ordinal() == type)
				{
					rt = msrDataType;
					break;
				}
			}
			
			return rt;
		}
	}

	public enum MSRTrackSeparator {
		NONE,				//!< No Delimiter
		SPACE,
		COMMA,
		SEMICOLON,
		CR,
		LF,
		CRLF,
		TAB;

		/**
		 * Maps by ordinal and returns null outside 0 to 7.
		 */
		static MSRTrackSeparator GetMSRTrackSeparator(int type)
		{
			MSRTrackSeparator rt = null;
			
			for (MSRTrackSeparator msrTrackSeparator : values())
			{
				if(msrTrackSeparator.ordinal() == type)
				{
					rt = msrTrackSeparator;
					break;
				}
			}
			
			return rt;
		}
	}

	public enum MSRTrack {
		TRACK1,
		TRACK2,
		TRACK3
	}

	public enum DataProcess
	{
		WEDGE_ONLY,				//!< Wedge Only - Wedge always
		WEDGE_STORE_ALWAYS,		//!< Wedge and Store - Wedge and Store always
		STORE_ONLY,				//!< Store only - Store always
		STORE_IF_SENT,			//!< Store received If data was sent - Store only If data was sent
		STORE_IF_NOT_SENT;      //!< Store not received If data was sent - Store only If data was not sent

		/**
		 * Maps by ordinal and returns null outside 0 to 4.
		 */
		public static DataProcess GetDataProcess(int value)
		{
			DataProcess rt = null;

			for (DataProcess dataProcess : values())
			{
				if(dataProcess.ordinal() == value)
				{
					rt = dataProcess;
					break;
				}
			}

			return rt;
		}
	}
	
	/**
	 * @brief User-defined data output formats.
	 */
	public enum DataFormat {
		BARCODE_ONLY,		//!< Presents scanned data only with label identifier as configured. No optional data are presented.(default)
		PACKET_DATA;		//!< Presents scanned data with optional data as configured.

		/**
		 * Maps by ordinal and returns null outside 0 to 1.
		 */
		static DataFormat GetDataFormat(int type)
		{
			DataFormat rt = null;
			
			for (DataFormat dataFormat: values())
			{
				if(dataFormat.ordinal() == type)
				{
					rt = dataFormat;
					break;
				}
			}
			
			return rt;
		}
	}

	/**
	 * @brief User-defined data terminator options.
	 */
	public enum DataTerminator {
		NONE,			//!< No Scan Termination character
		CR,				//!< Scan Termination character to Carriage Return
		LF,				//!< Scan Termination character to Line Feed
		CRLF,			//!< Scan Termination character to Carriage Return + Line Feed
		TAB,
		RIGHT_ARROW,
		LEFT_ARROW,
		DOWN_ARROW,
		UP_ARROW;
		
		/**
		 * Decodes the bytes with the platform default charset as decimal text, so the byte for "3"
		 * gives CRLF. A null array is not covered by the catch below.
		 */
		static DataTerminator GetDataTerminator(byte[] raw)
		{
			return GetDataTerminator(new String(raw));
		}

		/**
		 * Any parse failure, including null, surrounding spaces or non-digits, returns null rather
		 * than throwing.
		 */
		static DataTerminator GetDataTerminator(String raw)
		{
			try
			{
				return GetDataTerminator(Integer.parseInt(raw));
			}
			catch(Exception e)
			{
				return null;
			}
		}

		/**
		 * Maps by ordinal, so inserting or reordering constants changes which raw value selects
		 * which terminator.
		 */
		static DataTerminator GetDataTerminator(int type)
		{
			DataTerminator rt = null;
	
			for (DataTerminator terminator: values())
			{
				if(terminator.ordinal() == type)
				{
					rt = terminator;
					break;
				}
			}
	
			return rt;
		}
	}

	/**
	 * @brief GPS power mode
	 */
	public enum GPSPowerMode {
		NORMAL(0),		//!< Normal power mode
		SAVE(1);		//!< Power saving mode

		private int _mode;

		GPSPowerMode(int mode)
		{
			_mode = mode;
		}

		/**
		 * Matches on the assigned mode value and returns null when there is no match.
		 */
		static GPSPowerMode GetGPSPowerMode(int raw)
		{
			GPSPowerMode gpsPowerMode = null;

			for (GPSPowerMode rt : values())
			{
				if (rt.GetValue() == raw)
				{
					gpsPowerMode = rt;
					break;
				}
			}

			return gpsPowerMode;
		}
		
		public int GetValue()
		{
			return _mode;
		}
	}

	public enum FontSize {
		FONT8X8,
		FONT10X16,
		FONT16X16,
		FONT16X24,
		FONT16X32,
		FONT24X24,
		FONT24X32,
		FONT32X32;

		/**
		 * Maps by ordinal and returns null outside 0 to 7.
		 */
		static FontSize GetFontSize(int index)
		{
			FontSize rt = null;

			for (FontSize size : values())
			{
				if(size.ordinal() == index)
				{
					rt = size;
					break;
				}
			}

			return rt;
		}
	}

	/**
	 * @brief Memory configuration enum
	 */
	public enum MemoryConfiguration {
		MEMORY_0P5M_3P5M(0),   //!< 0.5Mbytes for file storage and 3.5Mbytes for RFID tag
		MEMORY_1M_3M(1),       //!< 1Mbytes for file storage and 3Mbytes for RFID tag
		MEMORY_2M_2M(2),       //!< 2Mbytes for file storage and 2Mbytes for RFID tag
		MEMORY_3M_1M(3),       //!< 3Mbytes for file storage and 1Mbytes for RFID tag
		MEMORY_4M_0M(4);       //!< 4Mbytes for file storage and 0Mbytes for RFID tag

		private int _memoryConfiguration;

		MemoryConfiguration(int memoryConfiguration)
		{
			_memoryConfiguration = memoryConfiguration;
		}

		/**
		 * Get the memory configuration of the enum that can get the constant defined on the enumeration from the value of the memory configuration
		 * @param raw Memory configuration ID
		 * @return Memory configuration
		 */
		static MemoryConfiguration GetMemoryConfiguration(int raw)
		{
			MemoryConfiguration memoryConfiguration = null;

			for (MemoryConfiguration rt : values())
			{
				if (rt.GetValue() == raw)
				{
					memoryConfiguration = rt;
					break;
				}
			}

			return memoryConfiguration;
		}

		/**
		 * Get memory configuration ID Value
		 * @return Memory configuration ID
		 */
		public int GetValue()
		{
			return _memoryConfiguration;
		}
	}

	/**
	 * @brief This is the AIM ID status related with barcode data transmitting
	 */
	public enum AIMIDStatus {
		NONE(0),        //!< Transmits the data without AIM ID
		PREFIX(1),      //!< Prepends AIM ID to the data
		SUFFIX(2);      //!< Appends AIM ID to the data

		private int _aimIdStatus;

		AIMIDStatus(int aimIdStatus)
		{
			_aimIdStatus = aimIdStatus;
		}

		/**
		 * Matches on the assigned value and returns null when there is no match.
		 */
		static AIMIDStatus GetAIMIDStatus(int raw)
		{
			AIMIDStatus aimIdStatus = null;

			for (AIMIDStatus rt : values())
			{
				if (rt.GetValue() == raw)
				{
					aimIdStatus = rt;
					break;
				}
			}

			return aimIdStatus;
		}

		static int Count()
		{
			return values().length;
		}

		public int GetValue()
		{
			return _aimIdStatus;
		}
	}

	/**
	 * @brief Autoscroll types
	 */
	public enum ScrollType {
		VERTICAL(0),                    //!< Scrolls up/down
		HORIZONTAL(1),                  //!< Scrolls left/right
		ALL(2);                         //!< Scroll up/down/left/right

		private int type;

		ScrollType(int type)
		{
			this.type = type;
		}

		/**
		 * Matches on the assigned value and returns null when there is no match.
		 */
		static ScrollType GetScrollType(int raw)
		{
			ScrollType scrollType = null;

			for (ScrollType rt : values())
			{
				if (rt.GetValue() == raw)
				{
					scrollType = rt;
					break;
				}
			}

			return scrollType;
		}

		public int GetValue()
		{
			return this.type;
		}
	}

	/**
	 * @brief Status bar display format
	 */
	public enum DisplayFormat {
		TIME_BATTERY(0),        //!< Displays time/battery
		TYPE_TIME(1),           //!< Displays connection type/time
		TYPE_BATTERY(2),        //!< Displays connection type/battery
		MEMORY(3),              //!< Displays memory size
		GPS(4),                 //!< Displays GPS data
		BARCODE_ONLY(5),        //!< Displays barcode data only
		GRAPHIC(6);             //!< Displays bitmap file

		private int _format;

		DisplayFormat(int format)
		{
			_format = format;
		}

		/**
		 * Matches on the assigned value and returns null when there is no match.
		 */
		static DisplayFormat GetDisplayFormat(int raw)
		{
			DisplayFormat displayFormat = null;

			for (DisplayFormat rt : values())
			{
				if (rt.GetValue() == raw)
				{
					displayFormat = rt;
					break;
				}
			}

			return displayFormat;
		}

		public int GetValue()
		{
			return _format;
		}
	}

	/**
	 * @brief Volume options.
	 */
	public enum Volume {
		NONE(0),        //!< Sound off
		LOW(1),         //!< Low
		HIGH(2);        //!< High

		private int _volume;

		Volume(int volume)
		{
			_volume = volume;
		}

		/**
		 * Matches on the assigned value and returns null when there is no match.
		 */
		static Volume GetVolume(int raw)
		{
			Volume volume = null;

			for (Volume rt : values())
			{
				if (rt.GetValue() == raw)
				{
					volume = rt;
					break;
				}
			}

			return volume;
		}

		static int Count()
		{
			return values().length;
		}

		public int GetValue()
		{
			return _volume;
		}
	}

	/**
	 * @brief Profile of a device
	 */
	public enum DeviceProfile {
		SPP(0),                 //!< SPP profile
		HID_iOS(1),             //!< HID for iOS
		iPHONE(2),              //!< iPhone
		SPP2_0(3),              //!< SPP 2.0
		HID_NORMAL(4);          //!< HID Normal

		private int value;

		DeviceProfile(int value)
		{
			this.value = value;
		}

		/**
		 * Matches on the assigned value and returns null when there is no match.
		 */
		static DeviceProfile GetDeviceProfile(int raw)
		{
			DeviceProfile deviceProfile = null;

			for (DeviceProfile rt : values())
			{
				if (rt.GetValue() == raw)
				{
					deviceProfile = rt;
					break;
				}
			}

			return deviceProfile;
		}

		public int GetValue()
		{
			return value;
		}
	}

	/**
	 * @brief Bluetooth auto power off timeout(SPP, HID, and iAP).\n 1 ~ 30 minutes.
	 */
	public enum BluetoothAutoPowerOffDelay {
		MINUTE_1(1),		//!< 1 minute
		MINUTES_2(2),		//!< 2 minutes
		MINUTES_3(3),		//!< 3 minutes
		MINUTES_4(4),		//!< 4 minutes
		MINUTES_5(5),		//!< 5 minutes
		MINUTES_6(6),		//!< 6 minutes
		MINUTES_7(7),		//!< 7 minutes
		MINUTES_8(8),		//!< 8 minutes
		MINUTES_9(9),		//!< 9 minutes
		MINUTES_10(10),		//!< 10 minutes
		MINUTES_11(11),		//!< 11 minutes
		MINUTES_12(12),	//!< 12 minutes
		MINUTES_13(13),	//!< 13 minutes
		MINUTES_14(14),	//!< 14 minutes
		MINUTES_15(15),	//!< 15 minutes
		MINUTES_16(16),	//!< 16 minutes
		MINUTES_17(17),	//!< 17 minutes
		MINUTES_18(18),	//!< 18 minutes
		MINUTES_19(19),	//!< 19 minutes
		MINUTES_20(20),	//!< 20 minutes
		MINUTES_21(21),	//!< 21 minutes
		MINUTES_22(22),	//!< 22 minutes
		MINUTES_23(23),	//!< 23 minutes
		MINUTES_24(24),	//!< 24 minutes
		MINUTES_25(25),	//!< 25 minutes
		MINUTES_26(26),	//!< 26 minutes
		MINUTES_27(27),	//!< 27 minutes
		MINUTES_28(28),	//!< 28 minutes
		MINUTES_29(29),	//!< 29 minutes
		MINUTES_30(30);	//!< 30 minutes

		private int _minutes;

		BluetoothAutoPowerOffDelay(int minutes)
		{
			_minutes = minutes;
		}

		/**
		 * Never returns null. Values below 1 fall back to MINUTES_5, and unmatched values above
		 * the range fall back to MINUTES_30. For example, 0 gives MINUTES_5 and 45 gives
		 * MINUTES_30.
		 */
		static BluetoothAutoPowerOffDelay GetBluetoothAutoPowerOffDelay(int minutes)
		{
			if (minutes < 1) return MINUTES_5;

			for (BluetoothAutoPowerOffDelay rt : values())
			{
				if (rt._minutes == minutes) return rt;
			}

			return MINUTES_30;
		}

		public int GetValue()
		{
			return _minutes;
		}
	}

	/**
	 * @brief Value for Bluetooth auto power on.
	 */
	public enum BluetoothAutoPowerOnDelay {
		DISABLED,               //!< Disable
		SECOND_1,               //!< Automatically press 1 second after pressing Power button once
		SECONDS_2,              //!< Automatically press 2 seconds after pressing the power button once
		SECONDS_3,              //!< Automatically press 3 seconds after pressing the power button once
		SECONDS_4,              //!< Automatically press 4 seconds after pressing the power button once
		SECONDS_5,              //!< Automatically press 5 seconds after pressing the power button once
		SECONDS_6,              //!< Automatically press 6 seconds after pressing the power button once
		SECONDS_7,              //!< Automatically press 7 seconds after pressing the power button once
		SECONDS_8,              //!< Automatically press 8 seconds after pressing the power button once
		SECONDS_9,              //!< Automatically press 9 seconds after pressing the power button once
		SECONDS_10;             //!< Automatically press 10 seconds after pressing the power button once

		/**
		 * Never returns null. Negative values give DISABLED, values 0 to 10 map by ordinal, and
		 * anything larger gives SECONDS_10.
		 */
		static BluetoothAutoPowerOnDelay GetBluetoothAutoPowerOnDelay(int value)
		{
			if (value < 0)
				return DISABLED;

			for (BluetoothAutoPowerOnDelay rt : values())
			{
				if (rt.ordinal() == value)
				{
					return rt;
				}
			}

			return SECONDS_10;
		}
	}

	/**
	 * @brief Control characters are used when scan data is transmitted in PC keyboard emulation mode.
	 */
	public enum HIDControlCharacter {
		DISABLE,                //!< Sends ASCII values, even characters that do not exist in as keyboard character operation
		ALT_NUMPAD,             //!< As alt + ASCII values, sends a Windows OS value using an auxiliary keyboard
		CNTL_CHAR,              //!< As ctrl + digits values send ASCII values. ASCII values that are not capable of are sent with alt + ASCII values
		REPLACE_TO_PIPE;        //!< In the notebook OS no value, "|" change takes

		/**
		 * Maps by ordinal and returns null outside 0 to 3.
		 */
		static HIDControlCharacter GetHIDControlCharacter(int type)
		{
			HIDControlCharacter rt = null;

			for (HIDControlCharacter hidControlCharacterMode : values())
			{
				if (hidControlCharacterMode.ordinal() == type)
				{
					rt = hidControlCharacterMode;
					break;
				}
			}

			return rt;
		}
	}

	/**
	 * @brief This option is to advise that if you are transmitting barcode data in keyboard emulation mode larger than a certain size, you should adjust the transmission speed to prevent the problem of losing some (or all) of the data to be sent.
	 */
	public enum HIDInterDelay {
		DISABLED(0),	//!< 0 msecs - Disables the inter delay, works fine for shorter data lengths
		MSECS_10(10),           //!< 10 msecs ~ Number of milliseconds to delay between keystrokes
		MSECS_20(20),           //!< 20 msecs ~ Number of milliseconds to delay between keystrokes
		MSECS_30(30),           //!< 30 msecs ~ Number of milliseconds to delay between keystrokes
		MSECS_50(50),           //!< 50 msecs ~ Number of milliseconds to delay between keystrokes
		MSECS_100(100);         //!< 100 msecs ~ Number of milliseconds to delay between keystrokes

		private int value;

		HIDInterDelay(int value)
		{
			this.value = value;
		}

		/**
		 * Matches on the delay in milliseconds, so 40 gives null.
		 */
		static HIDInterDelay GetHIDInterDelay(int type)
		{
			HIDInterDelay rt = null;

			for (HIDInterDelay hidInterDelayMode : HIDInterDelay.values())
			{
				if (hidInterDelayMode.GetValue() == type)
				{
					rt = hidInterDelayMode;
					break;
				}
			}

			return rt;
		}

		public int GetValue()
		{
			return value;
		}
	}

	/**
	 * @brief This option is to advise that if you are transmitting barcode data in keyboard emulation mode larger than a certain size, you should adjust the transmission speed to prevent the problem of losing some (or all) of the data to be sent.
	 */
	public enum HIDInitialDelay {
		DISABLED(0),            //!< Disables the Initial delay
		SECOND_1(1),            //!< Puts a 1 second delay before sending the data
		SECONDS_2(2),           //!< Puts a 2 second delay before sending the data
		SECONDS_3(3),           //!< Puts a 3 second delay before sending the data
		SECONDS_5(5),           //!< Puts a 5 second delay before sending the data
		SECONDS_10(10);         //!< Puts a 10 second delay before sending the data

		private int value;

		HIDInitialDelay(int value)
		{
			this.value = value;
		}

		/**
		 * Matches on the delay in seconds, so 4 gives null.
		 */
		static HIDInitialDelay GetHIDInitialDelay(int type)
		{
			HIDInitialDelay rt = null;

			for (HIDInitialDelay hidInitialDelayMode : HIDInitialDelay.values())
			{
				if (hidInitialDelayMode.GetValue() == type)
				{
					rt = hidInitialDelayMode;
					break;
				}
			}

			return rt;
		}

		public int GetValue()
		{
			return value;
		}
	}

	/**
	 * @brief This option is for PC keyboard emulation mode. If necessary, you can select the (language) keyboard mode that applies to you.
	 */
	public enum HIDKeyboard {
		ENGLISH(0),             //!< For English keyboard
		GERMAN(1),              //!< For German keyboard
		FRENCH(2),              //!< For French keyboard
		ITALIAN(3),             //!< For Italian keyboard
		SPANISH(4),             //!< For Spanish keyboard
		JAPANESE(5),            //!< For Japanese keyboard
		DANISH(6);              //!< For Danish keyboard  


		private int value;

		HIDKeyboard(int value)
		{
			this.value = value;
		}

		/**
		 * Matches on the assigned value and returns null outside 0 to 6.
		 */
		static HIDKeyboard GetHIDKeyboard(int type)
		{
			HIDKeyboard rt = null;

			for (HIDKeyboard hidKeyboardMode : HIDKeyboard.values())
			{
				if (hidKeyboardMode.GetValue() == type)
				{
					rt = hidKeyboardMode;
					break;
				}
			}

			return rt;
		}

		public int GetValue()
		{
			return value;
		}
	}

	/**
	 * @brief This enum describes the supportable Auto Lock Timeout.
	 */
	public enum HIDAutoLockTime {
		DISABLED(0),			//!< Disable
		MINUTE_1(1),			//!< 1 minute
		MINUTES_2(2),			//!< 2 minutes
		MINUTES_3(3),			//!< 3 minutes
		MINUTES_4(4),			//!< 4 minutes
		MINUTES_5(5),			//!< 5 minutes
		MINUTES_10(10),			//!< 10 minutes
		MINUTES_15(15);			//!< 15 minutes

		private int value;

		HIDAutoLockTime(int value)
		{
			this.value = value;
		}

		/**
		 * Matches on the timeout in minutes, so 6 gives null.
		 */
		static HIDAutoLockTime GetHIDAutoLockTime(int type)
		{
			HIDAutoLockTime rt = null;

			for (HIDAutoLockTime hidAutoLockTimeMode : HIDAutoLockTime.values())
			{
				if (hidAutoLockTimeMode.GetValue() == type)
				{
					rt = hidAutoLockTimeMode;
					break;
				}
			}

			return rt;
		}

		public int GetValue()
		{
			return value;
		}
	}

	/**
	 * @brief Operation mode
	 */
	public enum OperationMode {
		NORMAL(0),          //!< Normal SDK mode(Transmission to host PC),
		APPLICATION(1);     //!< Application mode(For applications within the WM Device)

		private int _mode;

		OperationMode(int mode)
		{
			_mode = mode;
		}

		/**
		 * Matches on the assigned mode value and returns null when there is no match.
		 */
		static OperationMode GetOperationMode(int mode)
		{
			OperationMode rt = null;

			for (OperationMode operationMode : values())
			{
				if (operationMode.GetMode() == mode)
				{
					rt = operationMode;
					break;
				}
			}

			return rt;
		}

		static int Count()
		{
			return values().length;
		}

		int GetMode()
		{
			return _mode;
		}
	}

	/**
	 * @brief NFC data output formats.
	 */
	public enum NFCDataFormat {
		PACKET_FORMAT,		//!< Send all data in packet format(Default).
		DATA_ONLY;			//!< Send data only.

		/**
		 * Maps by ordinal and returns null outside 0 to 1.
		 */
		static NFCDataFormat GetNFCDataFormat(int type)
		{
			NFCDataFormat rt = null;
			
			for (NFCDataFormat format: values())
			{
				if(format.ordinal() == type)
				{
					rt = format;
					break;
				}
			}
			
			return rt;
		}
	}
	
	/**
	 * @brief AES key bit lengths
	 */
	public enum AESBitLengths
	{
		/**
		 * The stored value is the key length in bytes; 0x10 = 16 bytes = 128 bits.
		 */
		AES_128_BITS(0x10),		//!< AES 128 bits length (16 bytes)
		AES_192_BITS(0x18),		//!< AES 192 bits length (24 bytes)
		AES_256_BITS(0x20);		//!< AES 256 bits length (32 bytes)

		private int length;

		AESBitLengths(int value)
		{
			length = value;
		}
		

		/**
		 * Looks up by ordinal, not by key length: 0 gives AES_128_BITS, while 16 (its byte length)
		 * gives null.
		 */
		static AESBitLengths GetAESBitLengths(int type)
		{
			AESBitLengths rt = null;
			
			for (AESBitLengths aesBitLengths : values())
			{
				if(aesBitLengths.ordinal() == type)
				{
					rt = aesBitLengths;
					break;
				}
			}
			
			return rt;
		}
		
		/**
		 * Get AES key length
		 * @return
		 * 	Key length in bytes
		 */
		public int GetValue()
		{
			return length;
		}
	}

	/**
	 * @brief Message text attribute
	 */
	public enum MessageTextAttribute
	{
		NORMAL_TEXT,	//!< Normal text
		REVERSE_TEXT;	//!< Reverse text

		/**
		 * Maps by ordinal and returns null outside 0 to 1.
		 */
		static MessageTextAttribute GetMessageTextAttribute(int type)
		{
			MessageTextAttribute rt = null;
			
			for (MessageTextAttribute textOption : values())
			{
				if(textOption.ordinal() == type)
				{
					rt = textOption;
					break;
				}
			}
			
			return rt;
		}
	}

	/**
	 * @brief Language types
	 */
	public enum Language
	{
		/**
		 * The values are not contiguous because 2 is unused, so GetLanguage(2) returns null.
		 */
		DISABLE(0),	//!< Language options are disabled
		ENGLISH(1),	//!< English
		FRENCH(3),	//!< French
		ITALIAN(4),	//!< Italian
		SPANISH(5),	//!< Spanish
		KOREAN(6),	//!< Korean
		JAPANESE(7);	//!< Japanese

		private int value;

		Language(int value)
		{
			this.value = value;
		}

		/**
		 * Get a language that can get a constant defined in the enumeration from a language value
		 * @param raw Language ID
		 * @return Language
		 */
		public static Language GetLanguage(int raw)
		{
			Language language = null;

			for (Language rt : Language.values())
			{
				if (rt.GetValue() == raw)
				{
					language = rt;
					break;
				}
			}

			return language;
		}

		/**
		 * Get language ID value
		 * @return Language ID
		 */
		public int GetValue()
		{
			return value;
		}
	}

	/**
	 * @brief Brightness levels range from 0(0%) to 15(100%).
	 */
	public enum BrightnessLevel {
		LEVEL0,
		LEVEL1,
		LEVEL2,
		LEVEL3,
		LEVEL4,
		LEVEL5,
		LEVEL6,
		LEVEL7,
		LEVEL8,
		LEVEL9,
		LEVEL10,
		LEVEL11,
		LEVEL12,
		LEVEL13,
		LEVEL14,
		LEVEL15;

		/**
		 * Maps by ordinal, where the ordinal is the brightness level, and returns null outside 0
		 * to 15.
		 */
		static BrightnessLevel GetBrightnessLevel(int type)
		{
			BrightnessLevel rt = null;
			
			for (BrightnessLevel brightnessLevel : values())
			{
				if(brightnessLevel.ordinal() == type)
				{
					rt = brightnessLevel;
					break;
				}
			}
			return rt;
		}
	}

	/**
	 * @brief LED State
	 */
	public enum LEDState {
		GREEN_LED_OFF,	//!< green LED OFF
		GREEN_LED_ON,	//!< green LED ON
		RED_LED_OFF,	//!< red LED OFF
		RED_LED_ON,		//!< red LED ON
		BOTH_LED_OFF,	//!< Both LEDs OFF
		BOTH_LED_ON;	//!< Both LEDs ON

		/**
		 * Maps by ordinal and returns null outside 0 to 5.
		 */
		static LEDState GetLEDState(int type)
		{
			LEDState rt = null;
			
			for (LEDState state : values())
			{
				if(state.ordinal() == type)
				{
					rt = state;
					break;
				}
			}
			return rt;
		}
	}
	
	public enum PartialDataAction
	{
		ERASE, SELECT;

		/**
		 * Maps by ordinal: 0 is ERASE, 1 is SELECT, and anything else gives null.
		 */
		static PartialDataAction GetActionFlag(int flag)
		{
			PartialDataAction actionFlag = null;
			for (PartialDataAction rt : values())
			{
				if (rt.ordinal() == flag)
				{
					actionFlag = rt;
					break;
				}
			}
			return actionFlag;
		}
	}

	/**
	 * @brief Sleep timeout in seconds.
	 */
	public enum SleepTimeout
	{
		DISABLED(0),	//!< Disable sleep timeout
		SECOND_1(1),	//!< 1 second
		SECONDS_2(2),	//!< 2 seconds
		SECONDS_3(3),	//!< 3 seconds
		SECONDS_4(4),	//!< 4 seconds
		SECONDS_5(5),	//!< 5 seconds
		SECONDS_10(10),	//!< 10 seconds
		SECONDS_20(20),	//!< 20 seconds
		SECONDS_30(30),	//!< 30 seconds
		MINUTE_1(60),	//!< 1 minute
		MINUTES_2(120),	//!< 2 minutes
		MINUTES_5(300),	//!< 5 minutes
		MINUTES_10(600);	//!< 10 minutes

		private int value;

		SleepTimeout(int value)
		{
			this.value = value;
		}

		/**
		 * Matches on the value in seconds, so MINUTE_1 is 60; unlisted values such as 15 give
		 * null.
		 */
		static SleepTimeout GetSleepTimeout(int raw)
		{
			SleepTimeout sleepTimeout = null;

			for (SleepTimeout rt : values())
			{
				if (rt.GetValue() == raw)
				{
					sleepTimeout = rt;
					break;
				}
			}

			return sleepTimeout;
		}

		public int GetValue()
		{
			return value;
		}
	}

	/**
	 * @brief Kind of data in a KDCData packet; KDCData parcels it by ordinal.
	 */
	public enum DataType {
		UNKNOWN,
		BARCODE,
		MSR,
		GPS,
		NFC,
		KEY_EVENT,
		UHF_LIST
	}

	/**
	 * @brief Application data attached to a packet; KDCData parcels it by ordinal.
	 */
	public enum AppDataType {
		UNKNOWN,
		COMPLIANT,
		NONCOMPLIANT
	}

	/**
	 * @brief Delimiter between the fields of a record (KDCReader.GetDataDelimiter).
	 */
	public enum DataDelimiter {
		NONE,
		TAB,
		SPACE,
		COMMA,
		SEMICOLON
	}

	/**
	 * @brief Delimiter at the end of a record (KDCReader.GetRecordDelimiter).
	 */
	public enum RecordDelimiter {
		NONE,
		LF,
		CR,
		CRnLF,
		TAB
	}

	/**
	 * @brief Buttons locked or unlocked by KDCReader.LockButtons and UnlockButtons.
	 */
	public enum ButtonLockType {
		UP_DOWN_SCAN,
		SCAN_BUTTON_ONLY,
		ALL_BUTTONS
	}
}
