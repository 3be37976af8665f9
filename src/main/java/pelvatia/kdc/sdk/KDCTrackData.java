/*
 * Parses one card-swipe frame from a KDC reader into masked, encrypted and hashed track sections
 * plus a 10-byte KSN. The constructor drops every byte before the first 0x02 byte. ParseData then
 * reads a fixed header: card type at offset 3, track-data bits at 4 and three track lengths at 5
 * to 7. It walks the shared _position cursor through the variable sections that the card type and
 * flag bytes select. The results live in fields that the getters hand back directly, and toString
 * dumps them both as decoded text and as hex.
 */
package pelvatia.kdc.sdk;

class KDCTrackData {
    private static final String TAG = "KDCTrackData";
    /**
     * Top bit of the card-type byte. When it is set, the frame carries the masked-track flag byte
     * and the KSN-indicator flag byte, and each section becomes optional.
     */
    private static final byte ENHANCED_MODE = (byte)0b10000000;
    private static final byte RAW_MODE = 0b00000100;

    /**
     * Card-type values that the switch in ParseData matches for non-enhanced frames. RAW_MODE (4)
     * is matched there too, so that constant also serves as a card-type value.
     */
    private static final byte AAMVA = 1;
    private static final byte ISO_ABA = 0;
    private static final byte OTHERS = 3;

    /**
     * Single-bit masks, _bit1 being the lowest. They test _trackMasked and _ksnIndicator to find
     * which sections the frame contains.
     */
    private static final byte _bit1 = 0b00000001;
    private static final byte _bit2 = 0b00000010;
    private static final byte _bit3 = 0b00000100;
    private static final byte _bit4 = 0b00001000;
    private static final byte _bit5 = 0b00010000;
    private static final byte _bit6 = 0b00100000;
    private static final byte _bit7 = 0b01000000;
    private static final byte _bit8 = (byte) 0b10000000;

    private String _hexString = null;
    private byte[] _hexData = null;
    private byte[] _rawData = null;

    private byte[] _track1Masked = null;
    private byte[] _track2Masked = null;
    private byte[] _track3Masked = null;
    private byte[] _track1Encrypted = null;
    private byte[] _track2Encrypted = null;
    private byte[] _track3Encrypted = null;
    /**
     * The hash buffers and the KSN are preallocated. When a frame omits them, the getters return
     * zero-filled arrays rather than null. The encrypted buffers stay null until their section is
     * read.
     */
    private byte[] _track1Hashed = new byte[20];
    private byte[] _track2Hashed = new byte[20];
    private byte[] _track3Hashed = new byte[20];
    private byte[] _ksn = new byte[10];
    private byte _cardType = 0;
    private byte _trackDataBits = 0;
    private byte _trackMasked = 0;
    private byte _ksnIndicator = 0;

    private int _track1Length;
    private int _track1Length8;
    private int _track2Length;
    private int _track2Length8;
    private int _track3Length;
    private int _track3Length8;
    private int _track12Length8;
    /**
     * Read cursor into _hexData, moved only by ParseData.
     */
    private int _position;

    public KDCTrackData(byte[] hexData) {
        _rawData = hexData;
        int i = 0;
        // Find the first 0x02 byte. Everything before it is dropped, so header offsets count from
        // that byte. When no byte equals 2, _hexData stays null.
        for (; i < _rawData.length; i++) {
            if (_rawData[i] == 2) {
                break;
            }
        }
        if (i < _rawData.length) {
            _hexData = new byte[_rawData.length - i];
            System.arraycopy(_rawData, i, _hexData, 0, _hexData.length);
        }
        _hexString = KDCConverter.ToHexString(_hexData);
        // Any short frame makes ParseData throw, and the constructor then refuses the frame rather
        // than leaving fields as far as parsing got before the failure.
        try {
            ParseData();
        } catch (Exception ex) {
            throw new IllegalArgumentException("Incomplete track data frame", ex);
        }
    }

    /**
     * Behaves like the byte constructor once KDCConverter has turned the hex text into bytes.
     */
    public KDCTrackData(String hexString) {
        this(KDCConverter.HexString2HexBytes(hexString));
    }

    private void ParseData() {
        _cardType = _hexData[3];
        _trackDataBits = _hexData[4];
        _track1Length = _hexData[5] & 0xff;
        // Encrypted sections are padded up to a multiple of 8 bytes. A track length of 37 gives 37
        // % 8 = 5, so 37 + 3 = 40. A length of 40 stays 40 and 0 stays 0.
        _track1Length8 = _track1Length % 8 == 0 ? _track1Length : _track1Length + (8 - _track1Length % 8);
        _track2Length = _hexData[6] & 0xff;
        _track2Length8 = _track2Length % 8 == 0 ? _track2Length : _track2Length + (8 - _track2Length % 8);
        // Tracks 1 and 2 are summed before rounding because the non-enhanced modes encrypt them as
        // one block. Lengths 1 and 2 sum to 3 and round to 8, whereas rounding each alone would
        // give 16.
        _track12Length8 = _track1Length + _track2Length;
        _track12Length8 = _track12Length8 % 8 == 0 ? _track12Length8 : _track12Length8 + (8 - _track12Length8 % 8);
        _track3Length = _hexData[7] & 0xff;
        _track3Length8 = _track3Length % 8 == 0 ? _track3Length : _track3Length + (8 - _track3Length % 8);

        // Enhanced frames carry two extra header bytes, the masked-track flags and the KSN
        // indicator, so their data starts at offset 10 instead of 8.
        if ((_cardType & ENHANCED_MODE) != 0) {
            // Enhanced mode
            _trackMasked = _hexData[8];
            _ksnIndicator = _hexData[9];
            _position = 10;
        } else {
            _position = 8;
        }

        // Sections are read strictly in this order and each advances _position, so the order must
        // match the device frame exactly.
        if ((_cardType & ENHANCED_MODE) != 0) {
            // Each masked buffer is allocated at full track length even when its mask bit is
            // clear. In that case it stays zero-filled and no bytes are consumed.
            _track1Masked = new byte[_track1Length];
            if ((_track1Length > 0) && ((_trackMasked & _bit1) != 0)) {
                System.arraycopy(_hexData, _position, _track1Masked, 0, _track1Length);
                _position += _track1Length;
            }

            _track2Masked = new byte[_track2Length];
            if ((_track2Length > 0) && ((_trackMasked & _bit2) != 0)) {
                System.arraycopy(_hexData, _position, _track2Masked, 0, _track2Length);
                _position += _track2Length;
            }

            _track3Masked = new byte[_track3Length];
            if ((_track3Length > 0) && ((_trackMasked & _bit3) != 0)) {
                System.arraycopy(_hexData, _position, _track3Masked, 0, _track3Length);
                _position += _track3Length;
            }

            // Encrypted sections use the padded lengths and are created only when their indicator
            // bit is set, so an absent section stays null.
            if ((_ksnIndicator & _bit1) != 0) {
                _track1Encrypted = new byte[_track1Length8];
                System.arraycopy(_hexData, _position, _track1Encrypted, 0, _track1Length8);
                _position += _track1Length8;
            }

            if ((_ksnIndicator & _bit2) != 0) {
                _track2Encrypted = new byte[_track2Length8];
                System.arraycopy(_hexData, _position, _track2Encrypted, 0, _track2Length8);
                _position += _track2Length8;
            }

            if ((_ksnIndicator & _bit3) != 0) {
                _track3Encrypted = new byte[_track3Length8];
                System.arraycopy(_hexData, _position, _track3Encrypted, 0, _track3Length8);
                _position += _track3Length8;
            }

            // Hash sections are fixed at 20 bytes each and are flagged by indicator bits 4 to 6.
            if ((_ksnIndicator & _bit4) != 0) {
                System.arraycopy(_hexData, _position, _track1Hashed, 0, 20);
                _position += 20;
            }

            if ((_ksnIndicator & _bit5) != 0) {
                System.arraycopy(_hexData, _position, _track2Hashed, 0, 20);
                _position += 20;
            }

            if ((_ksnIndicator & _bit6) != 0) {
                System.arraycopy(_hexData, _position, _track3Hashed, 0, 20);
                _position += 20;
            }

            // Bit 7 of the indicator is never checked; bit 8 alone controls the 10-byte KSN, which
            // is the last section so _position is not advanced.
            if ((_ksnIndicator & _bit8) != 0) {
                System.arraycopy(_hexData, _position, _ksn, 0, 10);
            }
        } else {
            // The switch compares the whole byte. A card type with any extra bit set therefore
            // matches no case and leaves every masked and encrypted section null, as AAMVA and
            // OTHERS also do.
            switch (_cardType) {
                case ISO_ABA:
                    // ISO/ABA frames always carry all three masked tracks at their stated lengths.
                    // After them come one combined encrypted block for tracks 1 and 2, two hashes
                    // and the KSN. There is no track-3 encrypted or hashed section.
                    _track1Masked = new byte[_track1Length];
                    if (_track1Length > 0) {
                        System.arraycopy(_hexData, _position, _track1Masked, 0, _track1Length);
                        _position += _track1Length;
                    }

                    _track2Masked = new byte[_track2Length];
                    if (_track2Length > 0) {
                        System.arraycopy(_hexData, _position, _track2Masked, 0, _track2Length);
                        _position += _track2Length;
                    }

                    _track3Masked = new byte[_track3Length];
                    if (_track3Length > 0) {
                        System.arraycopy(_hexData, _position, _track3Masked, 0, _track3Length);
                        _position += _track3Length;
                    }

                    if (_track12Length8 > 0) {
                        // The track 1 and track 2 encrypted getters both return this same array,
                        // because the block holds both tracks.
                        _track1Encrypted = new byte[_track12Length8];
                        System.arraycopy(_hexData, _position, _track1Encrypted, 0, _track12Length8);
                        _track2Encrypted = _track1Encrypted;
                        _position += _track12Length8;
                    }

                    // These reads are unconditional, so a frame that ends before them makes
                    // ParseData throw.
                    System.arraycopy(_hexData, _position, _track1Hashed, 0, 20);
                    _position += 20;

                    System.arraycopy(_hexData, _position, _track2Hashed, 0, 20);
                    _position += 20;

                    System.arraycopy(_hexData, _position, _ksn, 0, 10);

                    break;
                case RAW_MODE:
                    // Raw-mode frames carry no masked data, and empty arrays keep the masked
                    // getters from returning null.
                    _track1Masked = new byte[0];
                    _track2Masked = new byte[0];
                    _track3Masked = new byte[0];
                    _position = 8;

                    if (_track12Length8 > 0) {
                        _track1Encrypted = new byte[_track12Length8];
                        // Reads from fixed offset 8, which equals _position at this point.
                        System.arraycopy(_hexData, 8, _track1Encrypted, 0, _track12Length8);
                        _track2Encrypted = _track1Encrypted;
                        _position += _track12Length8;
                    }

                    // The track-3 block follows the combined block and is padded to its own
                    // multiple of 8.
                    if (_track3Length8 > 0) {
                        _track3Encrypted = new byte[_track3Length8];
                        System.arraycopy(_hexData, _position, _track3Encrypted, 0, _track3Length8);
                        _track2Encrypted = _track1Encrypted;
                        _position += _track3Length8;
                    }

                    System.arraycopy(_hexData, _position, _track1Hashed, 0, 20);
                    _position += 20;

                    System.arraycopy(_hexData, _position, _track2Hashed, 0, 20);
                    _position += 20;

                    System.arraycopy(_hexData, _position, _ksn, 0, 10);
                    break;
                case AAMVA:
                    break;
                case OTHERS:
                    break;
            }
        }
    }

    /**
     * Each getter returns the field itself, not a copy, so a caller that modifies the array
     * changes this object's data.
     */
    public byte[] GetTrack1Masked() {
        return _track1Masked;
    }

    public byte[] GetTrack1Encrypted() {
        return _track1Encrypted;
    }

    public byte[] GetTrack1Hashed() {
        return _track1Hashed;
    }

    public byte[] GetTrack2Masked() {
        return _track2Masked;
    }

    public byte[] GetTrack2Encrypted() {
        return _track2Encrypted;
    }

    public byte[] GetTrack2Hashed() {
        return _track2Hashed;
    }

    public byte[] GetTrack3Masked() {
        return _track3Masked;
    }

    public byte[] GetTrack3Encrypted() {
        return _track3Encrypted;
    }

    public byte[] GetTrack3Hashed() {
        return _track3Hashed;
    }

    public byte[] GetKSN() {
        return _ksn;
    }

    /**
     * Every append sits in its own try, so a field that cannot be rendered drops only its own
     * line. One example is a null encrypted array passed to new String. The first block decodes
     * bytes as text in the platform default charset, and the second repeats the fields in hex.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("Mode: " + KDCConverter.ShowBitsForByte(_cardType) + "\n");
        } catch (Exception ex) {

        }
        try {
            sb.append("Track: " + KDCConverter.ShowBitsForByte(_trackDataBits) + "\n");
        } catch (Exception ex) {

        }
        try {
            sb.append("Track Mack: " + KDCConverter.ShowBitsForByte(_trackMasked) + "\n");
        } catch (Exception ex) {

        }
        try {
            sb.append("KSN Ind: " + new String(_ksn) + "\n\n");
        } catch (Exception ex) {

        }

        try {
            sb.append("Raw: " + new String(_hexData) + "\n");
        } catch (Exception ex) {

        }
        try {
            sb.append("1 Masked:" + new String(_track1Masked) + "\n");
        } catch (Exception ex) {

        }
        try {
            sb.append("1 Encrypted: " + new String(_track1Encrypted) + "\n");
        } catch (Exception ex) {

        }
        try {
            sb.append("1 Hashed: " + new String(_track1Hashed) + "\n");
        } catch (Exception ex) {

        }

        try {
            sb.append("2 Masked:" + new String(_track2Masked) + "\n");
        } catch (Exception ex) {

        }
        try {
            sb.append("2 Encrypted: " + new String(_track2Encrypted) + "\n");
        } catch (Exception ex) {

        }
        try {
            sb.append("2 Hashed: " + new String(_track2Hashed) + "\n");
        } catch (Exception ex) {

        }

        try {
            sb.append("3 Masked:" + new String(_track3Masked) + "\n");
        } catch (Exception ex) {

        }
        try {
            sb.append("3 Encrypted: " + new String(_track3Encrypted) + "\n");
        } catch (Exception ex) {

        }
        try {
            sb.append("3 Hashed: " + new String(_track3Hashed) + "\n");
        } catch (Exception ex) {

        }

        try {
            sb.append("KSN: " + new String(_ksn) + "\n");
        } catch (Exception ex) {

        }

        try {
            sb.append("KSN Ind: " + KDCConverter.ShowBitsForByte(_ksnIndicator) + "\n");
        } catch (Exception ex) {

        }

        try {
            sb.append("Raw: " + KDCConverter.ToHexString(_hexData) + "\n");
        } catch (Exception ex) {

        }
        try {
            sb.append("1 Masked:" + KDCConverter.ToHexString(_track1Masked) + "\n");
        } catch (Exception ex) {

        }
        try {
            sb.append("1 Encrypted: " + KDCConverter.ToHexString(_track1Encrypted) + "\n");
        } catch (Exception ex) {

        }
        try {
            sb.append("1 Hashed: " + KDCConverter.ToHexString(_track1Hashed) + "\n");
        } catch (Exception ex) {

        }

        try {
            sb.append("2 Masked:" + KDCConverter.ToHexString(_track2Masked) + "\n");
        } catch (Exception ex) {

        }
        try {
            sb.append("2 Encrypted: " + KDCConverter.ToHexString(_track2Encrypted) + "\n");
        } catch (Exception ex) {

        }
        try {
            sb.append("2 Hashed: " + KDCConverter.ToHexString(_track2Hashed) + "\n");
        } catch (Exception ex) {

        }

        try {
            sb.append("3 Masked:" + KDCConverter.ToHexString(_track3Masked) + "\n");
        } catch (Exception ex) {

        }
        try {
            sb.append("3 Encrypted: " + KDCConverter.ToHexString(_track3Encrypted) + "\n");
        } catch (Exception ex) {

        }
        try {
            sb.append("3 Hashed: " + KDCConverter.ToHexString(_track3Hashed) + "\n");
        } catch (Exception ex) {

        }
        try {
            sb.append("KSN: " + KDCConverter.ToHexString(_ksn) + "\n");
        } catch (Exception ex) {

        }
        // _hexString was computed once in the constructor from the trimmed frame.
        return sb.toString() + "\n\n" + _hexString;
    }

    /**
     * Recomputes the hex text from _hexData on each call instead of returning the cached
     * _hexString.
     */
    public String GetHexString() {
        return KDCConverter.ToHexString(_hexData);
    }
}
