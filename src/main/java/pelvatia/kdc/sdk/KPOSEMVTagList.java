package pelvatia.kdc.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class representing a list of EMV tags.
 */
public class KPOSEMVTagList implements Parcelable
{
    short    _tlvsLength;
    byte[]    _tlvs;
    char     _cardBrand;

    /**
     * Constructor
     */
    public KPOSEMVTagList()
    {
        _tlvsLength = 0;
        _tlvs = null;
        _cardBrand    = 'M';
    }

    /**
     * Constructor
     * @param tlvs EMV TLVs
     * @param length Length of EMV TLVs
     */
    public KPOSEMVTagList(byte[] tlvs, short length)
    {
        _cardBrand = 'M';
        ProcessTLVs(tlvs, length);
    }

    /**
     * Constructor
     * @param in Parcel
     */
    protected KPOSEMVTagList(Parcel in)
    {
        readFromParcel(in);
    }

    /**
     * Set list of EMV Tags
     * @param tlvs EMV TLVs
     * @param length Length of EMV TLVs
     */
    public void SetTLVs(byte[] tlvs, short length)
    {
        // A length of zero or less leaves the current TLVs unchanged. The input is copied, not
        // kept.
        if (length > 0)
        {
            _tlvs = new byte[length];
            System.arraycopy(tlvs, 0, _tlvs, 0, length);
            _tlvsLength = length;
        }
    }

    /**
     * Input entries carry a 2-byte tag slot, where a leading 0x00 marks a 1-byte tag. Each is
     * followed by a 1-byte length and the value. The output drops that 0x00 padding byte, so 00 84
     * 02 AA BB (5 bytes) becomes 84 02 AA BB (4 bytes). Any exception leaves _tlvs null and the
     * length 0.
     */
    private void ProcessTLVs(byte[] tlvs, short length)
    {
        if ((tlvs == null) || (length == 0))
            return;

        try
        {
            int trashDataCount = 0;
            int cnt = 0;

            // The first pass only counts padded tags, to size the output, and finds tag 84 so the
            // card brand can be set. If tag 84 is absent, _cardBrand keeps the fallback 'M' set by
            // the constructor.
            while(cnt < length)
            {
                if (tlvs[cnt] == 0x00) trashDataCount++;

                // The length byte is read unsigned, so values 0x80 and above count 128 to 255.
                int lengthToNextTag = tlvs[cnt + 2] & 0xFF;

                if ((tlvs[cnt] == 0x00) && ((tlvs[cnt + 1] & 0xFF) == 0x84))
                {
                    calculateCardBrand(tlvs, cnt + 3, lengthToNextTag);
                }

                cnt += lengthToNextTag;
                cnt += 3;
            }

            // Each padded tag saves exactly one byte in the output.
            short dataCount = (short) (length - trashDataCount);
            _tlvs = new byte[dataCount];
            _tlvsLength = dataCount;
            int lastIndex = 0;
            cnt = 0;

            while(cnt < length)
            {
                if (tlvs[cnt] == 0x00)
                {
                    cnt++;
                    _tlvs[lastIndex++] = tlvs[cnt++];
                }
                else
                {
                    _tlvs[lastIndex++] = tlvs[cnt++];
                    _tlvs[lastIndex++] = tlvs[cnt++];
                }

                int lengthToNextTag = tlvs[cnt++] & 0xFF;
                _tlvs[lastIndex++] = (byte) lengthToNextTag;

                System.arraycopy(tlvs, cnt, _tlvs, lastIndex, lengthToNextTag);
                cnt += lengthToNextTag;
                lastIndex += lengthToNextTag;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            _tlvs = null;
            _tlvsLength = 0;
        }
    }

    /**
     * Compares the tag 84 value with fixed AID prefixes (decimal 160 = 0xA0, 212 = 0xD4), matching
     * the values listed on GetICCardBrand. Fewer than 5 bytes leaves the brand unchanged.
     */
    private void calculateCardBrand(byte[] tlvs, int valueIndex, int valueLength)
    {
        if (valueLength < 5) return;

        try
        {
            if (((((tlvs[valueIndex] & 255) == 160) && (tlvs[valueIndex + 1] == 0)) && (tlvs[valueIndex + 2] == 0))
             && ((tlvs[valueIndex + 3] == 0) && (tlvs[valueIndex + 4] == 3)))
            {
                _cardBrand = 'V';
            }
            else if (((((tlvs[valueIndex] & 255) == 212) && (tlvs[valueIndex + 1] == 16)) && (tlvs[valueIndex + 2] == 0))
                  && (((tlvs[valueIndex + 3] == 0) && (tlvs[valueIndex + 4] == 1)) && (tlvs[valueIndex + 5] == 16)))
            {
                _cardBrand = 'V';
            }
            else if (((((tlvs[valueIndex] & 255) == 160) && (tlvs[valueIndex + 1] == 0)) && (tlvs[valueIndex + 2] == 0))
                  && ((tlvs[valueIndex + 3] == 3) && (tlvs[valueIndex + 4] == 51)))
            {
                _cardBrand = 'C';
            }
            else
            {
                _cardBrand = 'M';
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            _cardBrand = 'M';
        }
    }

    /**
     * Get EMV TLVs. These TLVs are a 1 or 2-byte Tag followed by 1-byte Length and Values.
     * @return EMV TLVs
     */
    public byte[] GetTLVs()
    {
        return _tlvs;
    }

    /**
     * Get Length of EMV TLVs
     * @return Length of EMV TLVs
     */
    public short GetLength()
    {
        return _tlvsLength;
    }

    /**
     * Get IC Card Brand from the DF Name (tag 84): A000000003 returns 'V', D41000000110 returns 'V', A000000333 returns 'C', otherwise 'M'
     * @return IC Card Brand
     */
    public char GetICCardBrand()
    {
        return _cardBrand;
    }

    private void readFromParcel(Parcel parcel)
    {
        Bundle bundle = parcel.readBundle(getClass().getClassLoader());

        // The keys must match those written in writeToParcel.
        _tlvsLength = bundle.getShort("_tlvsLength");
        _tlvs = bundle.getByteArray("_tlvs");
        _cardBrand = bundle.getChar("_cardBrand");
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable
     * instance's marshaled representation.
     * @return Always return 0.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        Bundle bundle = new Bundle();

        bundle.putShort("_tlvsLength", _tlvsLength);
        bundle.putByteArray("_tlvs", _tlvs);
        bundle.putChar("_cardBrand", _cardBrand);

        parcel.writeBundle(bundle);
    }

    /**
     * Parcelable creator.
     *
     * @hide
     */
    public static final Parcelable.Creator<KPOSEMVTagList> CREATOR = new Parcelable.Creator<KPOSEMVTagList>()
    {
        public KPOSEMVTagList createFromParcel(Parcel in)
        {
            return new KPOSEMVTagList(in);
        }

        public KPOSEMVTagList[] newArray(int size)
        {
            return new KPOSEMVTagList[size];
        }
    };
}
