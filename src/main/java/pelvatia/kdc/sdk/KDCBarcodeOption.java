/*
 * Holds a device's barcode option flags as an eight-byte bit field and maps each BarcodeOption to
 * one bit in it. The constructors reverse the byte order of each incoming four-byte word and
 * choose between two bit layouts, GetBitC for 2D models and GetBitL otherwise, which also selects
 * the list of available options. IsEnabled and Enable locate an option's bit by dividing its bit
 * number by eight, treating MSI alias options as their GS1 counterparts, and Enable clears the
 * option's whole group first. GetCommand turns the bytes back into device order as hex text, and
 * clone gives an independent copy of the bits.
 */
package pelvatia.kdc.sdk;

import java.util.ArrayList;
import java.util.List;

import pelvatia.kdc.sdk.KDCConstants.BarcodeOption;

/**
 * Barcode Options
 */
public class KDCBarcodeOption implements Cloneable {
    private final String TAG = "KDCBarcodeOption";
    /**
     * Bytes 0 to 3 hold the first received word reversed and bytes 4 to 7 the second; bit number n
     * is stored in byte n / 8.
     */
    private byte[] _baOptions = new byte[8];
    /**
     * Selects which bit number each option uses and which option list is available.
     */
    private boolean _isSymbology2D;
    private ArrayList<BarcodeOption> _barcodeOptions = new ArrayList<>();
    private KDCConstants.MRZMode _mrzMode = KDCConstants.MRZMode.MRZ_MODE_NONE;

    /**
     * The layout is inferred from length: eight or more bytes mean 2D. For input 0x11, 0x22, 0x33,
     * 0x44 the array starts 0x44, 0x33, 0x22, 0x11 and the upper four bytes stay zero. Null or
     * fewer than four bytes gives all zeros and the 1D layout.
     */
    KDCBarcodeOption(byte[] bytes) {
        if ((bytes == null) || (bytes.length < 4)) {
            _baOptions[0] = 0x00;
            _baOptions[1] = 0x00;
            _baOptions[2] = 0x00;
            _baOptions[3] = 0x00;
            _baOptions[4] = 0x00;
            _baOptions[5] = 0x00;
            _baOptions[6] = 0x00;
            _baOptions[7] = 0x00;
            _isSymbology2D = false;
        } else {
            _baOptions[0] = bytes[3];
            _baOptions[1] = bytes[2];
            _baOptions[2] = bytes[1];
            _baOptions[3] = bytes[0];

            if (bytes.length >= 8) {
                _baOptions[4] = bytes[7];
                _baOptions[5] = bytes[6];
                _baOptions[6] = bytes[5];
                _baOptions[7] = bytes[4];
                _isSymbology2D = true;
            } else {
                _baOptions[4] = 0x00;
                _baOptions[5] = 0x00;
                _baOptions[6] = 0x00;
                _baOptions[7] = 0x00;
                _isSymbology2D = false;
            }
        }

        if (_isSymbology2D)
            InitBitsForC();
        else
            InitBitsForL();
    }

    /**
     * Unlike the byte-only constructor, the layout comes from the device model rather than the
     * byte count, so a 2D device given only four bytes keeps its upper four bytes zero. A null
     * device means the 1D layout, and a null mode becomes MRZ_MODE_NONE.
     */
    KDCBarcodeOption(byte[] bytes, KDCDeviceInfo device, KDCConstants.MRZMode mrzMode) {
        if ((bytes == null) || (bytes.length < 4)) {
            _baOptions[0] = 0x00;
            _baOptions[1] = 0x00;
            _baOptions[2] = 0x00;
            _baOptions[3] = 0x00;
            _baOptions[4] = 0x00;
            _baOptions[5] = 0x00;
            _baOptions[6] = 0x00;
            _baOptions[7] = 0x00;
        } else {
            _baOptions[0] = bytes[3];
            _baOptions[1] = bytes[2];
            _baOptions[2] = bytes[1];
            _baOptions[3] = bytes[0];

            if (bytes.length >= 8) {
                _baOptions[4] = bytes[7];
                _baOptions[5] = bytes[6];
                _baOptions[6] = bytes[5];
                _baOptions[7] = bytes[4];
            } else {
                _baOptions[4] = 0x00;
                _baOptions[5] = 0x00;
                _baOptions[6] = 0x00;
                _baOptions[7] = 0x00;
            }
        }

        _mrzMode = (mrzMode == null) ? KDCConstants.MRZMode.MRZ_MODE_NONE : mrzMode;
        _isSymbology2D = (device != null) && device.IsModel2D();

        if (_isSymbology2D)
            InitBitsForC();
        else
            InitBitsForL();
    }

    /**
     * Sets the flag and replaces the available option list together, so the two always match the
     * same layout.
     */
    private void InitBitsForC() {
        _isSymbology2D = true;
        _barcodeOptions = KDCConstants.BarcodeOption.GetAllBarcodeOptionsBitC();
    }

    private void InitBitsForL() {
        _isSymbology2D = false;
        _barcodeOptions = KDCConstants.BarcodeOption.GetAllBarcodeOptionsBitL();
    }

    /**
     * Writes bytes in the order 3, 2, 1, 0, which undoes the constructor's reversal and restores
     * the received order. The part after '#' depends on the passed device, not on the layout this
     * object was built with.
     */
    String GetCommand(KDCDeviceInfo di) {
        StringBuilder sb = new StringBuilder();
        sb.append(KDCConverter.ToHexString(_baOptions[3]));
        sb.append(KDCConverter.ToHexString(_baOptions[2]));
        sb.append(KDCConverter.ToHexString(_baOptions[1]));
        sb.append(KDCConverter.ToHexString(_baOptions[0]));

        if ((di != null) && di.IsModel2D()) {
            sb.append("#");
            sb.append(KDCConverter.ToHexString(_baOptions[7]));
            sb.append(KDCConverter.ToHexString(_baOptions[6]));
            sb.append(KDCConverter.ToHexString(_baOptions[5]));
            sb.append(KDCConverter.ToHexString(_baOptions[4]));
        }

        return sb.toString().toUpperCase();
    }

    /**
     * Returns the internal array itself, so writes through it change this object's options.
     */
    byte[] GetBytes() {
        return _baOptions;
    }

    /**
     * Filters the available options to those whose GetType equals the given group number; an
     * unknown group gives an empty list.
     */
    ArrayList<BarcodeOption> getBarcodeOptionListByType(int symbologyType) {
        ArrayList<BarcodeOption> list = new ArrayList<>();
        for (BarcodeOption bo : _barcodeOptions) {
            if (bo.GetType() == symbologyType) {
                list.add(bo);
            }
        }
        return list;
    }

    /**
     * Example: an option with bit number 13 is read from byte 13 / 8 = 1, masked with the byte
     * MakeByteFromBitNumber builds for 13.
     */
    public boolean IsEnabled(BarcodeOption option) {
        switch (option) {
            case MSI_VERSION_ON:
                option = BarcodeOption.GS1_VERSION_ON;
                break;
            case MSI_128_EMULATION:
                option = BarcodeOption.GS1_128_EMULATION;
                break;
            case MSI_RSS_EMULATION:
                option = BarcodeOption.GS1_RSS_EMULATION;
                break;
            default:
        }

        int bitNumber = (_isSymbology2D) ? option.GetBitC() : option.GetBitL();
        int index = bitNumber / 8;
        byte b = KDCConverter.MakeByteFromBitNumber(bitNumber);
        int result = KDCConverter.ByteToUnsignedInt((byte)(_baOptions[index] & b));
        return result > 0;
    }

    public void Enable(BarcodeOption option, boolean enable) {
        switch (option) {
            case MSI_VERSION_ON:
                option = BarcodeOption.GS1_VERSION_ON;
                break;
            case MSI_128_EMULATION:
                option = BarcodeOption.GS1_128_EMULATION;
                break;
            case MSI_RSS_EMULATION:
                option = BarcodeOption.GS1_RSS_EMULATION;
                break;
            default:
        }

        // Options of one group share a setting, so enabling one first clears every bit of its
        // group; for example, enabling CODE39_CHECK_DIGIT_VERIFY_TRANSMIT clears all type 5
        // options, including the NO_TRANSMIT variant, before setting its own bit. Disabling only
        // clears the option's own bit.
        if (enable) {
            // options of the same group are mutually exclusive, clear them first
            ArrayList<BarcodeOption> options = null;
            switch (option) {
                case CODE39_CHECK_DIGIT_VERIFY_NO_TRANSMIT:
                case CODE39_CHECK_DIGIT_VERIFY_TRANSMIT:
                    options = getBarcodeOptionListByType(5);
                    break;
                case CODABAR_CHECK_DIGIT_VERIFY_NO_TRANSMIT:
                case CODABAR_CHECK_DIGIT_VERIFY_TRANSMIT:
                    options = getBarcodeOptionListByType(3);
                    break;
                case CODABAR_CONCATENATION_ON:
                case CODABAR_CONCATENATION_REQUIRE:
                    options = getBarcodeOptionListByType(4);
                    break;
                case I2OF5_CHECK_DIGIT_VERIFY_NO_TRANSMIT:
                case I2OF5_CHECK_DIGIT_VERIFY_TRANSMIT:
                    options = getBarcodeOptionListByType(6);
                    break;
                case POSI_CODE_AB_LIMITED_A_ON:
                case POSI_CODE_AB_LIMITED_B_ON:
                    options = getBarcodeOptionListByType(7);
                    break;
                case GS1_128_EMULATION:
                case GS1_RSS_EMULATION:
                    options = getBarcodeOptionListByType(8);
                    break;
                default:
                    options = null;
                    break;
            }

            if (options != null) {
                for (BarcodeOption op : options) {
                    int bitNum = (_isSymbology2D) ? op.GetBitC() : op.GetBitL();
                    int nIndex = bitNum / 8;
                    byte bt = KDCConverter.MakeByteFromBitNumber(bitNum);
                    // ~bt widens to int; the compound assignment narrows the result back to a
                    // byte, clearing just the masked bits.
                    _baOptions[nIndex] &= (~bt);
                }
            }
        }

        int bitNumber = (_isSymbology2D) ? option.GetBitC() : option.GetBitL();
        int index = bitNumber / 8;

        if (enable) {
            _baOptions[index] |= KDCConverter.MakeByteFromBitNumber(bitNumber);
        } else {
            _baOptions[index] &= (~KDCConverter.MakeByteFromBitNumber(bitNumber));
        }
    }

    /**
     * Returns the internal list, not a copy.
     */
    public ArrayList<BarcodeOption> GetAvailableBarcodeOptions() {
        return _barcodeOptions;
    }

    /**
     * MSI alias entries in the list report the state of the GS1 bit they share.
     */
    public ArrayList<BarcodeOption> GetSelectedBarcodeOptions() {
        ArrayList<BarcodeOption> result = new ArrayList<>();
        for (BarcodeOption bo : _barcodeOptions) {
            if (IsEnabled(bo)) result.add(bo);
        }

        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public KDCBarcodeOption clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so the byte array is replaced below to keep the
        // copy's bits independent of this object's.
        KDCBarcodeOption copy = (KDCBarcodeOption) super.clone();

        // <--- for clone deep copy
        copy._baOptions = new byte[8];
        System.arraycopy(this._baOptions, 0, copy._baOptions, 0, this._baOptions.length);
        copy._mrzMode = this._mrzMode;

        // The assignment copies the layout flag and then tests it, and the option list is rebuilt
        // for that layout rather than shared.
        if (copy._isSymbology2D = this._isSymbology2D)
            copy.InitBitsForC();
        else
            copy.InitBitsForL();

        return copy;
    }

}
