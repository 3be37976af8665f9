/*
 * Holds an 8-byte symbology mask for a scanner and maps each KDCConstants.Symbology to a bit in
 * it. Constructors store the device bytes reversed within each 4-byte group. They also choose the
 * 2D bit layout (C) or the other layout (L) and load the matching list of available symbologies.
 * For the C layout, OCR and MRZ entries that the MRZ mode does not allow are dropped from that
 * list. IsEnabled and Enable read and write the mask: the OCR types share a 3-bit field in byte 7,
 * and MRZ uses one flag bit there. GetCommand turns the mask back into hex in the device's byte
 * order, adding the second group only for 2D models.
 */
package pelvatia.kdc.sdk;

import java.util.ArrayList;

public class KDCSymbology implements Cloneable {
	private final String TAG = "KDCSymbology";
	private byte[] _baDSymbology = new byte[8];
	private ArrayList<KDCConstants.Symbology> _symbologies = new ArrayList<KDCConstants.Symbology>();
	private boolean _isSymbology2D;
	private KDCConstants.MRZMode _mrzMode = KDCConstants.MRZMode.MRZ_MODE_NONE;
	private boolean _isNewArchitectureModel;

	/**
	 * Here the layout follows the input length: 8 or more bytes select C; 4 to 7 bytes select L
	 * with the upper four bytes zeroed; null or fewer than 4 select L with all zeros. For example,
	 * bytes {0x11,0x22,0x33,0x44} give mask[0..3] = 0x44,0x33,0x22,0x11. The MRZ mode stays NONE
	 * here.
	 */
	KDCSymbology(byte[] bytes) {
		boolean isExist2D;

		if(bytes==null || bytes.length < 4) {
			isExist2D = false;
			_baDSymbology[0] = 0x00;
			_baDSymbology[1] = 0x00;
			_baDSymbology[2] = 0x00;
			_baDSymbology[3] = 0x00;
			_baDSymbology[4] = 0x00;
			_baDSymbology[5] = 0x00;
			_baDSymbology[6] = 0x00;
			_baDSymbology[7] = 0x00;
		} else {
			isExist2D = true;
			_baDSymbology[0] = bytes[3];
			_baDSymbology[1] = bytes[2];
			_baDSymbology[2] = bytes[1];
			_baDSymbology[3] = bytes[0];
			if(bytes.length >= 8) {
				_baDSymbology[4] = bytes[7];
				_baDSymbology[5] = bytes[6];
				_baDSymbology[6] = bytes[5];
				_baDSymbology[7] = bytes[4];
			} else {
				_baDSymbology[4] = 0x00;
				_baDSymbology[5] = 0x00;
				_baDSymbology[6] = 0x00;
				_baDSymbology[7] = 0x00;
				isExist2D = false;
			}
		}

		if(isExist2D) {
			InitBitsForC();
		} else {
			InitBitsForL();
		}
	}

	/**
	 * Here the layout follows deviceInfo.IsModel2D() instead of the byte count, and a null
	 * deviceInfo selects L.
	 */
	KDCSymbology(byte[] bytes, KDCDeviceInfo deviceInfo, KDCConstants.MRZMode mrzMode) {
		if(bytes==null || bytes.length < 4) {
			_baDSymbology[0] = 0x00;
			_baDSymbology[1] = 0x00;
			_baDSymbology[2] = 0x00;
			_baDSymbology[3] = 0x00;
			_baDSymbology[4] = 0x00;
			_baDSymbology[5] = 0x00;
			_baDSymbology[6] = 0x00;
			_baDSymbology[7] = 0x00;

		} else {
			_baDSymbology[0] = bytes[3];
			_baDSymbology[1] = bytes[2];
			_baDSymbology[2] = bytes[1];
			_baDSymbology[3] = bytes[0];
			if(bytes.length >= 8) {
				_baDSymbology[4] = bytes[7];
				_baDSymbology[5] = bytes[6];
				_baDSymbology[6] = bytes[5];
				_baDSymbology[7] = bytes[4];
			} else {
				_baDSymbology[4] = 0x00;
				_baDSymbology[5] = 0x00;
				_baDSymbology[6] = 0x00;
				_baDSymbology[7] = 0x00;
			}
		}

		if(mrzMode == null) {
			mrzMode = KDCConstants.MRZMode.MRZ_MODE_NONE;
		}
		// Must be set before InitBitsForC below, which reads it to filter the list.
		_mrzMode = mrzMode;
		_isNewArchitectureModel = (deviceInfo != null && deviceInfo.IsNewArchitectureModel());

		if(deviceInfo != null && deviceInfo.IsModel2D()) {
			InitBitsForC();
		} else {
			InitBitsForL();
		}
	}

	/**
	 * Filtering by mode: OCR_MRZ keeps all entries; OCR keeps the OCR entries but drops MRZ; MRZ
	 * drops the OCR entries and keeps MRZ; any other mode drops both.
	 */
	private void InitBitsForC() {
		_symbologies = KDCConstants.Symbology.GetAllSymbologiesBitC();
		_isSymbology2D = true;

		if (_mrzMode != KDCConstants.MRZMode.MRZ_MODE_OCR_MRZ) {
			if (_mrzMode != KDCConstants.MRZMode.MRZ_MODE_OCR) {
				_symbologies.remove(KDCConstants.Symbology.OCR_OFF);
				_symbologies.remove(KDCConstants.Symbology.OCR_A);
				_symbologies.remove(KDCConstants.Symbology.OCR_B);
				_symbologies.remove(KDCConstants.Symbology.OCR_US_CURRENCY);
				_symbologies.remove(KDCConstants.Symbology.OCR_MICR_E13B);
				_symbologies.remove(KDCConstants.Symbology.OCR_SEMI_FONT);
			}

			if (_mrzMode != KDCConstants.MRZMode.MRZ_MODE_MRZ) {
				_symbologies.remove(KDCConstants.Symbology.MRZ);
			}
		}
	}

	private void InitBitsForL() {
		_symbologies = KDCConstants.Symbology.GetAllSymbologiesBitL();
		_isSymbology2D = false;
	}

	/**
	 * Writing the bytes as [3],[2],[1],[0] undoes the reversal made by the constructor, so the
	 * device's original order bytes[0..3] comes back, then bytes[4..7] after "#".
	 */
	String GetCommand(KDCDeviceInfo deviceInfo) {
		StringBuilder sb = new StringBuilder();
		sb.append(KDCConverter.ToHexString(_baDSymbology[3]));
		sb.append(KDCConverter.ToHexString(_baDSymbology[2]));
		sb.append(KDCConverter.ToHexString(_baDSymbology[1]));
		sb.append(KDCConverter.ToHexString(_baDSymbology[0]));
		if(deviceInfo != null && deviceInfo.IsModel2D()) {
			sb.append("#");
			sb.append(KDCConverter.ToHexString(_baDSymbology[7]));
			sb.append(KDCConverter.ToHexString(_baDSymbology[6]));
			sb.append(KDCConverter.ToHexString(_baDSymbology[5]));
			sb.append(KDCConverter.ToHexString(_baDSymbology[4]));
		}

		return sb.toString().toUpperCase();
	}

	/**
	 * Returns the internal array itself, so writes by the caller change this object.
	 */
	byte[] GetBytes() {
		return _baDSymbology;
	}

	ArrayList<KDCConstants.Symbology> getSymbologyListByType(int barcodeType) {
		ArrayList<KDCConstants.Symbology> lstSymbologies = new ArrayList<KDCConstants.Symbology>();

		for(KDCConstants.Symbology sym : _symbologies) {
			if(sym.GetType() == barcodeType) {
				lstSymbologies.add(sym);
			}
		}

		return lstSymbologies;
	}

	/**
	 * OCR entries are true only in an OCR mode, and only for the one whose code equals the low
	 * three bits of byte 7; for example byte 7 = 0x0A gives 0x0A & 7 = 2, which is OCR_B. MRZ
	 * reads bit 0x01, or 0x40 on new-architecture models. Other symbologies read their layout bit,
	 * and bit number -1 means absent, which gives false.
	 */
	public boolean IsEnabled(KDCConstants.Symbology symbology) {
		boolean isEnabled = false;
		int bitNo = 0;
		int index = 0;
		byte baBit = 0x00;

		switch (symbology) {
			case OCR_OFF:
			case OCR_A:
			case OCR_B:
			case OCR_US_CURRENCY:
			case OCR_MICR_E13B:
			case OCR_SEMI_FONT:
				if (_mrzMode == KDCConstants.MRZMode.MRZ_MODE_OCR || _mrzMode == KDCConstants.MRZMode.MRZ_MODE_OCR_MRZ) {
					int ocrType = (_baDSymbology[7] & 0x07);
					isEnabled = ((ocrType == 0 && symbology == KDCConstants.Symbology.OCR_OFF) ||
							(ocrType == 1 && symbology == KDCConstants.Symbology.OCR_A) ||
							(ocrType == 2 && symbology == KDCConstants.Symbology.OCR_B) ||
							(ocrType == 3 && symbology == KDCConstants.Symbology.OCR_US_CURRENCY) ||
							(ocrType == 4 && symbology == KDCConstants.Symbology.OCR_MICR_E13B) ||
							(ocrType == 5 && symbology == KDCConstants.Symbology.OCR_SEMI_FONT));
				}
				break;

			case MRZ:
				int bitMrzMask = 0x01;

				if(_isNewArchitectureModel) {
					bitMrzMask = 0x40;
				}
				int iValMrz = 0;
				if (_mrzMode == KDCConstants.MRZMode.MRZ_MODE_MRZ || _mrzMode == KDCConstants.MRZMode.MRZ_MODE_OCR_MRZ) {
					iValMrz = bitMrzMask & _baDSymbology[7];
				}
				isEnabled = iValMrz > 0;
				break;

			default:
				if (_isSymbology2D) {
					bitNo = symbology.GetBitC();
				} else {
					bitNo = symbology.GetBitL();
				}

				// Integer division maps bit 10 to mask[1]; for -1 it gives 0, but that index is
				// not used.
				index = bitNo / 8;
				if (bitNo != -1) {
					baBit = (byte) (_baDSymbology[index] & KDCConverter.MakeByteFromBitNumber(bitNo));
				}

				int val = KDCConverter.ByteToUnsignedInt(baBit);
				isEnabled = val > 0;
				break;
		}

		return isEnabled;
	}

	/**
	 * Enabling an OCR type clears the low three bits (& 0xf8) and writes its code, keeping the
	 * other bits: byte 7 = 0x43 with OCR_B becomes 0x40 | 0x02 = 0x42. OCR_OFF leaves the code at
	 * 0. Disabling an OCR type changes nothing, and OCR and MRZ changes are ignored outside their
	 * modes.
	 */
	public void Enable(KDCConstants.Symbology symbology, boolean isEnable) {
		int bitNo = 0;
		int index = 0;
		int bitMrzMask = 0x01;

		switch(symbology) {
			case OCR_OFF:
			case OCR_A:
			case OCR_B:
			case OCR_US_CURRENCY:
			case OCR_MICR_E13B:
			case OCR_SEMI_FONT:
				if((_mrzMode == KDCConstants.MRZMode.MRZ_MODE_OCR || _mrzMode == KDCConstants.MRZMode.MRZ_MODE_OCR_MRZ) && isEnable) {
					_baDSymbology[7] &= 0xf8;

					if (symbology == KDCConstants.Symbology.OCR_A) {
						_baDSymbology[7] |= 0x01;
					} else if (symbology == KDCConstants.Symbology.OCR_B) {
						_baDSymbology[7] |= 0x02;
					} else if (symbology == KDCConstants.Symbology.OCR_US_CURRENCY) {
						_baDSymbology[7] |= 0x03;
					} else if (symbology == KDCConstants.Symbology.OCR_MICR_E13B) {
						_baDSymbology[7] |= 0x04;
					} else if (symbology == KDCConstants.Symbology.OCR_SEMI_FONT) {
						_baDSymbology[7] |= 0x05;
					}
				}
				break;

			case MRZ:
				if(_mrzMode == KDCConstants.MRZMode.MRZ_MODE_MRZ || _mrzMode == KDCConstants.MRZMode.MRZ_MODE_OCR_MRZ) {
					if(_isNewArchitectureModel) {
						bitMrzMask = 0x40;
					}

					if(isEnable) {
						_baDSymbology[7] |= bitMrzMask;
					} else {
						_baDSymbology[7] &= ~bitMrzMask;
					}
				}
				break;

			default:
				if (_isSymbology2D) {
					bitNo = symbology.GetBitC();
				} else {
					bitNo = symbology.GetBitL();
				}

				index = bitNo / 8;
				if (bitNo != -1) {
					if (isEnable) {
						_baDSymbology[index] |= KDCConverter.MakeByteFromBitNumber(bitNo);
					} else {
						_baDSymbology[index] &= ~KDCConverter.MakeByteFromBitNumber(bitNo);
					}
				}
				break;
		}
	}

	/**
	 * Returns the internal list itself, not a copy.
	 */
	public ArrayList<KDCConstants.Symbology> GetAvailableSymbologies() {
		return _symbologies;
	}

	/**
	 * Only symbologies in the available list for this layout and mode can appear in the result.
	 */
	public ArrayList<KDCConstants.Symbology> GetSelectedSymbologies() {
		ArrayList<KDCConstants.Symbology> symbologies = new ArrayList<KDCConstants.Symbology>();

		for(KDCConstants.Symbology sym : _symbologies) {
			if(IsEnabled(sym)) {
				symbologies.add(sym);
			}
		}

		return symbologies;
	}

	/**
	 * super.clone copies fields shallowly, so the mask gets its own array here, and the symbology
	 * list is rebuilt by InitBits from the copied mode and layout instead of being shared.
	 */
	@Override
	public KDCSymbology clone() throws CloneNotSupportedException {
		KDCSymbology cloned = (KDCSymbology) super.clone();
		cloned._baDSymbology = new byte[8];
		System.arraycopy(_baDSymbology, 0, cloned._baDSymbology, 0, _baDSymbology.length);
		cloned._mrzMode = _mrzMode;
		cloned._isSymbology2D = _isSymbology2D;
		cloned._isNewArchitectureModel = _isNewArchitectureModel;
		if(cloned._isSymbology2D) {
			cloned.InitBitsForC();
		} else {
			cloned.InitBitsForL();
		}
		return cloned;
	}
}
