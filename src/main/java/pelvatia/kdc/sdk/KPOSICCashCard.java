/*
 * Holds the five byte arrays of an IC cash card record: issuer code, track 3 data, serial number,
 * bypass PIN and encrypted data. The constructor stores them as given and each getter returns the
 * stored array. writeToParcel and readFromParcel move all five through one Bundle keyed by field
 * name, so the two methods must use the same keys.
 */
package pelvatia.kdc.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class representing IC cash card data.
 */
public class KPOSICCashCard implements Parcelable
{
    private byte[] issuerCode;
    private byte[] track3Data;
    private byte[] cardSerialNumber;
    private byte[] bypassPIN;
    private byte[] encryptedData;

    /**
     * No copies and no null checks are made: the arrays are kept by reference, and any of them may
     * be null.
     */
    KPOSICCashCard(byte[] issuerCode_bytes, byte[] track3Data_bcd, byte[] cardSerialNumber_bytes, byte[] bypassPIN_bytes, byte[] encryptedData_bytes)
    {
        issuerCode = issuerCode_bytes;
        track3Data = track3Data_bcd;
        cardSerialNumber = cardSerialNumber_bytes;
        bypassPIN = bypassPIN_bytes;
        encryptedData = encryptedData_bytes;
    }

    KPOSICCashCard(Parcel in)
    {
        readFromParcel(in);
    }

    /**
     * Each getter returns the stored array itself, so a caller that writes into it changes this
     * object.
     */
    public byte[] GetIssuerCodeBytes()
    {
        return issuerCode;
    }

    public byte[] GetTrack3DataBytes()
    {
        return track3Data;
    }

    public byte[] GetCardSerialNumerBytes()
    {
        return cardSerialNumber;
    }

    public byte[] GetBypassPINBytes()
    {
        return bypassPIN;
    }

    public byte[] GetEncryptedDataBytes()
    {
        return encryptedData;
    }

    private void readFromParcel(Parcel parcel)
    {
        Bundle bundle = parcel.readBundle(getClass().getClassLoader());

        // A key absent from the Bundle yields null for that field.
        issuerCode = bundle.getByteArray("issuerCode");
        track3Data = bundle.getByteArray("track3Data");
        cardSerialNumber = bundle.getByteArray("cardSerialNumber");
        bypassPIN = bundle.getByteArray("bypassPIN");
        encryptedData = bundle.getByteArray("encryptedData");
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

        bundle.putByteArray("issuerCode", issuerCode);
        bundle.putByteArray("track3Data", track3Data);
        bundle.putByteArray("cardSerialNumber", cardSerialNumber);
        bundle.putByteArray("bypassPIN", bypassPIN);
        bundle.putByteArray("encryptedData", encryptedData);

        parcel.writeBundle(bundle);
    }

    /**
     * Parcelable creator.
     *
     * @hide
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        public KPOSICCashCard createFromParcel(Parcel in)
        {
            return new KPOSICCashCard(in);
        }

        public KPOSICCashCard[] newArray(int size)
        {
            return new KPOSICCashCard[size];
        }
    };
}
