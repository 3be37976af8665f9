/*
 * Collects the constants of a framed byte protocol, such as STX/ETX markers, message-type letters,
 * notification IDs and response codes, next to many mutable static fields that act as process-wide
 * slots any code in the package can read and overwrite. Several of those slots are volatile and
 * start at -1, 0xFF or null. LRCCalculator derives an XOR check byte from a packet that holds its
 * low length byte at index 1 and its high length byte at index 2. The nested classes group
 * one-byte NFC tag command codes.
 */
package com.SynoLor.PMSyncService;

public class Protocol
{
	// Packet structure
	public static final byte	STX		= (byte) 0x02;	// Start of Text
	public static final byte	ETX		= (byte) 0x03;	// End of Text

	// Notification
	public static final byte	NID_BARCODE_VAL	= (byte) 0x01;
	public static final byte	NID_NFC_VAL		= (byte) 0x02;
	public static final byte	NID_DEBUG_MSG		= (byte) 0x99;

	// MessageType
	public static final byte	MT_N	= (byte) 0x4E;	// System Commands and Notification
	/**
	 * Each value is the ASCII code of the letter in its name: 0x51 is 'Q', 0x52 is 'R', 0x41 is
	 * 'A', and MT_N above is 0x4E, 'N'.
	 */
	public static final byte	MT_Q	= (byte) 0x51;	// Request
	public static final byte	MT_R	= (byte) 0x52;	// Response
	public static final byte	MT_A	= (byte) 0x41;	// Asynchronous Event Report

	// Reponse
	public static final	byte	Response_Success			= (byte) 0x00;
	public static final	byte	Response_Fail       		= (byte) 0x01;
	/**
	 * Volatile, so a write on one thread is seen by readers on other threads; it starts at 0xFF,
	 * the same byte as NULL_Result and distinct from Response_Success (0x00) and Response_Fail
	 * (0x01).
	 */
	public static volatile	byte	Response_Result			= (byte) 0xFF;

	public static	byte	NULL_Result         = (byte) 0xFF;

	public static boolean IsASCIIReceived = false;

	//DateTime
	public static boolean	DateTime		= false;

	//Scanner Type
	public static int ScannerType;

	//Symbology ID
	public static int SymbologyID;

	//Scanner Version
	public static byte	N4313_EnableSymbologies		= (byte) 0x12;
	public static byte	SE655_EnableSymbologies		= (byte) 0x16;
	public static byte	SE965_EnableSymbologies		= (byte) 0x14;
	public static byte	SE4710_EnableSymbologies	= (byte) 0x18;

	/**
	 * Both start at -1; volatile makes a write on one thread visible to readers on other threads.
	 */
	public static volatile int	GetBattery	= -1;
	public static volatile int	GetScannerType	= -1;

	 // Response Parameter
	 public static byte	PARA;		// Parameter ID
	 public static byte	DATA;		// Data

	 public static byte	LL;		// Data Length Low
	 public static byte	HL;		// Data Length High

	 // PacketIndex
	 public static boolean	LRCCalcEnable	= false;			// LRC Calculate
	 public static  byte	RC;
	 public static  byte	CMD;

	 public static  byte	Notification_NID;
	 public static  byte	Notification_RC;
	 public static  byte	KeyEvent;


	 // System Command
	 public static volatile byte[] SYSTEM_GetExportSettings;
	 public static byte[] SYSTEM_SetImportSettings;

	 public static volatile byte[] GetNumberOfBarcodes;
	 /**
	  * Starts at -1, like GetBattery.
	  */
	 public static volatile int GetFreeMemoryAvailable = -1;

	 public static volatile byte[] SYSTEM_GetDeviceSerialNumber;
	 public static volatile byte[] SYSTEM_GetScannerSerialNumber;
	 public static volatile byte[] SYSTEM_GetBoardSerialNumber;
	 public static volatile byte[] SYSTEM_GetPartNumber;
	 public static volatile byte[] SYSTEM_GetDeviceFirmwareVersion;

	 // Bluetooth Command

	 public static volatile byte[] BLUETOOTH_GetMACAdress;
	 public static volatile byte[] BLUETOOTH_GetFirmwareVersion;

	// NFC Command

	 public static volatile byte[] NFC_GetFirmwareVersion;
	 public static volatile byte[] NFC_DetectInfo;

	 public static volatile byte[] NFC_SysInfo;
	 public static volatile byte[] NFC_MultipleBlockSecurityStatus;
	 public static volatile byte[] NFC_ReadSector;
	 public static volatile byte[] NFC_ReadBlcok;

	 public static volatile byte[] NFC_TypeADataExchange;
	 public static volatile byte[] NFC_TypeBDataExchange;

	// Setting Symbology Type
	public static int	CODABAR					= 0x00000001;
	public static int	USPOSTNET				= 0x00000001;
	public static int	USPLANET				= 0x00000002;
	public static int	UKPOSTAL				= 0x00000004;
	public static int	JAPANPOSTAL				= 0x00000008;
	public static int	AUSTRALIAPOST				= 0x00000010;
	public static int	NETHERLANDSKIXCODE			= 0x00000020;
	public static int	USPS4CB_ONECODE_INTELLIGENTMAIL	= 0x00000040;
	public static int	UPUFICSPOSTAL				= 0x00000080;
	public static int	BOOKLAND_EAN				= 0x00000002;
	public static int	CHINESE2OF5				= 0x00000008;
	public static int	CHINA_POST				= 0x00000004;
	public static int	INTERLEAVED2OF5			= 0x00010000;
	public static int	CODE11					= 0x00000010;
	public static int	CODE39					= 0x00000040;
	public static int	CODE93					= 0x00000080;
	public static int	CODE128					= 0x00000020;
	public static int	EAN8					= 0x00000400;
	public static int	EAN13					= 0x00000200;
	public static int	UPCE1					= 0x40000000;
	public static int	UPCE					= 0x20000000;
	public static int	UPCA					= 0x10000000;
	public static int	COMPOSITECCAB				= 0x00000200;
	public static int	COMPOSITECCC				= 0x00000100;
	public static int	GS1128					= 0x00000800;
	public static int	GS1DATABARLIMITED			= 0x00004000;
	public static int	GS1DATABAROMNIDIRECTIONAL		= 0x00008000;
	public static int	GS1DATABAREXPANDED	= 0x00002000;
	public static int	GS1DATABAR14=0x00001000;
	public static int	COMPOSITETLC39=0x00000400;
	public static int	PDF417					= 0x00000800;

	public static int	DATAMATRIX				= 0x00002000;
	public static int	MAXICODE				= 0x00004000;
	public static int	QRCODE					= 0x00008000;
	public static int	MICROPDF417				= 0x00001000;
	public static int	MICROQR				= 0x00010000;
	public static int	AZTEC					= 0x00020000;
	public static int	HANXIN					= 0x00040000;

	public static int	DISCRETE2OF5		= 0x00000100;
	public static int	KOREAN3OF5			= 0x00040000;
	public static int	ISBT128				= 0x00020000;
	public static int	MATRIX2OF5			= 0x00080000;
	public static int	MSI					= 0x00100000;
	public static int	NEC2OF5				= 0x00200000;
	public static int	STRAIGHT2OF5IATA		= 0x00800000;
	public static int	STRAIGHT2OF5INDUSTRIAL	= 0x01000000;
	public static int	TELEPEN				= 0x02000000;
	public static int	TRIOPTIC_TRIOPTICCODE39= 0x04000000;
	public static int	UCCCOUPON				= 0x08000000;
	public static int	PLESSEY				= 0x00400000;

	// CurrentBatchMode
	public static int	BatchMode;

	/**
	 * No initializer, so it starts false.
	 */
	public static volatile boolean	CheckDLEACK;

	public static boolean	NMEAFirst		= true;

	// NMEA Received
	public static String NMEAString;

	// Received Receive
	public static String ReceiveToString;


	/**
	 * XORs the two length bytes and the payload that follows them, so index 0 is left out. The
	 * result is one byte, and it is 0 both when the bytes really XOR to 0 and when the array is
	 * too short or null.
	 */
	public static byte LRCCalculator(byte[] protocolFormat)
	// Calculation LRC Code
	// LRC Calc Start LL
	{
		byte LRCCode = 0;

		try
		{
			// Kept as a signed byte: HL 0x01 with LL 0x00 gives 256, while an HL above 0x7F makes
			// the total negative, so the loop never runs and 0 is returned.
			byte lengthHigh = protocolFormat[2];
			// Read as an int and shifted into 0..255 because Java bytes are signed: LL 0x85
			// arrives as -123 and becomes 133.
			int lengthLow = protocolFormat[1];
			if (lengthLow < 0)
			{
				lengthLow = lengthLow + 256;
			}
			int LengthBuffer = lengthHigh * 256 + lengthLow;

			// Covers indexes 1 through LengthBuffer + 2. Example: LL 0x02, HL 0x00, payload 0x10
			// 0x20 gives 0x02 ^ 0x00 ^ 0x10 ^ 0x20 = 0x32.
			for (int i = 1; i <
			LengthBuffer + 3; i++)
			{
				LRCCode =
				(byte)(LRCCode ^ protocolFormat[i]);
			}
		}
		catch (Exception e)
		{
			// Reached when the array holds fewer than LengthBuffer + 3 bytes or is null.
			LRCCode = 0;
		}
		return LRCCode;
	}

	/**
	 * One-byte command codes for ISO 15693 tags, following that standard's numbering, from
	 * INVENTORY 0x01 up to GET_MULTI_SEC_STATUS 0x2C.
	 */
	public static  class ISO15693Param
	// ISO15693 parameter
	{
		public static final byte STAY_QUIT = (byte) 0x02;
		public static final byte INVENTORY = (byte) 0x01;

		public static final byte READ_BLOCKS = (byte) 0x20;
		public static final byte WRITE_BLOCKS = (byte) 0x21;

		public static final byte LOCK_BLOCK = (byte) 0x22;

		public static final byte RESET_TO_READY = (byte) 0x26;

		public static final byte WRITE_AFI = (byte) 0x27;
		public static final byte LOCK_AFI = (byte) 0x28;
		public static final byte WRITE_DSFID = (byte) 0x29;
		public static final byte LOCK_DSFID = (byte) 0x2A;
		public static final byte GET_SYS_INFO = (byte) 0x2B;
		public static final byte GET_MULTI_SEC_STATUS = (byte) 0x2C;

		public static final byte SELECT = (byte) 0x25;
	}

	/**
	 * Its codes 0x01 and 0x02 are the same bytes as INVENTORY and STAY_QUIT in ISO15693Param, so
	 * only the nested class name tells them apart.
	 */
	public static class MifareUltralightParam
	// Mifare ultralight parameter
	{
	public static final byte READ_BLOCKS = (byte) 0x01;
	public static final byte WRITE_BLOCKS = (byte) 0x02;
	}
}
