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
package pelvatia.kdc.sdk;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Besides acting as connection-state, scan, error and connection-agent listener, the class reaches
 * the device through execCommand in every command method below.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ScanListener,
		KDCConnectionObserver.ErrorListener, KDCConnectionAgentListener
{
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
		int MaxLineLength = 13;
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

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16652), Param)).getResultCode();
	}

	// Clear the message on the KDC
	public int ClearDisplay_POS()
	{
		int checkResult = checkExecCondition();
		if(checkResult != 0) return checkResult;

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16642))).getResultCode();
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

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16653), Param)).getResultCode();
	}

	// Enable the keypad press event only on the KDC
	public int EnableKeypadEventOnly_POS()
	{
		int checkResult = checkExecCondition();
		if(checkResult != 0) return checkResult;

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16654))).getResultCode();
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

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16655), Param)).getResultCode();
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

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 20491), Param)).getResultCode();
	}

	// This method is for EMV Contactless function
	public int StopEmvCLTransaction_POS()
	{
		int checkResult = checkExecCondition();
		if(checkResult != 0) return checkResult;

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 20493))).getResultCode();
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

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18177), Param)).getResultCode();
	}

	// This method is for Remote Key Loading command
	public int EndRKLMode_POS()
	{
		int checkResult = checkExecCondition();
		if(checkResult != 0) return checkResult;

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18178))).getResultCode();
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
		byte[] sendResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18179))).getRawResult();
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
		byte[] sendResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18180))).getRawResult();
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
		
		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18181), Param)).getResultCode();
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
		byte[] sendResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18182))).getRawResult();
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
					byte[] strSN = new byte[nLen];
					System.arraycopy(sendResult, 12, strSN, 0, nLen);
					result.setRandomNumber(strSN, nLen);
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

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18183), Param)).getResultCode();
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

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18184), Param)).getResultCode();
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
		
		byte[] sendResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 17963))).getRawResult();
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

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 17964), Param)).getResultCode();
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

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 20497), Param)).getResultCode();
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

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 20498), Param)).getResultCode();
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

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16897), Param)).getResultCode();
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
		byte[] sendResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16898))).getRawResult();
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

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16899), Param)).getResultCode();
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
		byte[] sendResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16900))).getRawResult();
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

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16901), Param)).getResultCode();
	}
	
	public int CheckKTCDeviceIntegrity_POS()
	{
		int checkResult = checkExecCondition();
		if(checkResult != 0) return checkResult;
		
		// No payload is sent; only the reply's result code comes back.
		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 17667))).getResultCode();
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
		
		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 17668), Param)).getResultCode();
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
		byte[] sendResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 17968))).getRawResult();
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
						byte[] singleCourceKcvTemp;
						// Each entry is a 1-byte key ID, a 4-byte RSA check value and the 3 bytes
						// held in singleCourceKcvTemp, stored in reply order.
						for(int i=0;i<kiccCount;i++) {
							keyIDTemp = (short) (sendResult[nOffset]&0xFF);
							nOffset += 1;
							
							rsaKcvTemp = new byte[4];
							System.arraycopy(sendResult, nOffset, rsaKcvTemp, 0, 4);
							nOffset += 4;
							
							singleCourceKcvTemp = new byte[3];
							System.arraycopy(sendResult, nOffset, singleCourceKcvTemp, 0, 3);
							nOffset += 3;
							
							KPOSKeyCheckValue tempKCV = new KPOSKeyCheckValue(keyIDTemp, rsaKcvTemp, singleCourceKcvTemp);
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
		
		byte[] sendResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 20993))).getRawResult();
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
		if(byData != null) nLen = Math.min(13, byData.length);
		param[offset++] = (byte) nLen;
		
		if(byData != null) System.arraycopy(byData, 0, param, offset, nLen);
		// The offset always advances by 13 after the length byte, so every field is 14 bytes
		// whatever the text length, and bytes not copied keep their prior value in param.
		offset += 13;
		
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

		int MaxLineLength = 13;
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

		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 20994), Param)).getResultCode();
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
		
		return execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 20995), Param)).getResultCode();
	}

}
