/*
 * Repacks a raw encrypted card-data record into a 127-byte block padded with spaces, whose first
 * eight bytes are the fixed SECU and K500 markers, and keeps the record's first four bytes as a
 * string. ParseData fills both fields and the getters hand out the stored references. RemoveData
 * zeroes the block in place. The Parcel methods carry both fields through a Bundle keyed by field
 * name.
 */
package pelvatia.kdc.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Class representing encrypted card data.
 */
class KPOSCardDataEncSpec2 implements Parcelable
{
    /**
     * Written at offset 0 of each block ParseData builds; K500 follows at offset 4.
     */
    private final static byte[] SECU = {0x53, 0x45, 0x43, 0x55};
    private final static byte[] K500 = {0x4B, 0x35, 0x30, 0x30};

    private String    _vanCode = null;
    private byte[]    _cardData = null;

    KPOSCardDataEncSpec2()
    {
        _vanCode = null;
        _cardData = null;
    }

    KPOSCardDataEncSpec2(Parcel in)
    {
        readFromParcel(in);
    }

    boolean ParseData(byte[] data)
    {
        if (data == null) return false;

        try
        {
            byte[] vanByte = new byte[4];
            _cardData = new byte[127];

            // Any offset not overwritten below stays 0x20, namely 14-15 and 100-126.
            Arrays.fill(_cardData, (byte)0x20);

            // Input must hold at least 96 bytes, since the last copy reads bytes 32 to 95. Shorter
            // input throws, the exception is caught, and ParseData returns false with the fields
            // partly set. Input bytes 10 and 11 are not copied anywhere.
            System.arraycopy(data, 0, vanByte, 0, 4);
            _vanCode = new String(vanByte);

            System.arraycopy(SECU, 0, _cardData, 0, 4);
            System.arraycopy(K500, 0, _cardData, 4, 4);
            System.arraycopy(data, 4, _cardData, 8, 4);
            System.arraycopy(data, 8, _cardData, 12, 2);
            System.arraycopy(data, 12, _cardData, 16, 20);
            System.arraycopy(data, 32, _cardData, 36, 64);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Get VAN code (4-Bytes)
     * @return VAN code (4-Bytes)
     */
    String GetVANCode()
    {
        return _vanCode;
    }

    /**
     * Get All Card Data
     * @return All Card Data
     */
    byte[] GetCardDataBytes()
    {
        return _cardData;
    }

    void RemoveData()
    {
        // Zeroes the array rather than dropping it, so a reference already taken from
        // GetCardDataBytes also sees zeros; _vanCode is kept.
        if (_cardData != null) Arrays.fill(_cardData, (byte) 0);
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

        bundle.putString("_vanCode", _vanCode);
        bundle.putByteArray("_cardData", _cardData);

        parcel.writeBundle(bundle);
    }

    private void readFromParcel(Parcel parcel)
    {
        Bundle bundle = parcel.readBundle(getClass().getClassLoader());

        _vanCode = bundle.getString("_vanCode");
        _cardData = bundle.getByteArray("_cardData");
    }

    /**
     * Parcelable creator.
     *
     * @hide
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        public KPOSCardDataEncSpec2 createFromParcel(Parcel in)
        {
            return new KPOSCardDataEncSpec2(in);
        }

        public KPOSCardDataEncSpec2[] newArray(int size)
        {
            return new KPOSCardDataEncSpec2[size];
        }
    };
}
