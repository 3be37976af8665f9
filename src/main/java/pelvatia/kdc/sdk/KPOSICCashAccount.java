/*
 * Holds one IC cash account as a short index and an info byte array. The constructor sets both,
 * and the Parcel methods carry them across in a Bundle keyed by field name.
 */
package pelvatia.kdc.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class KPOSICCashAccount implements Parcelable
{
    private short _index;
    private byte[] _info;

    /**
     * Stores the array reference without copying, so later changes by the caller show through
     * GetAccountInfoBytes.
     */
    KPOSICCashAccount(short index, byte[] info)
    {
        _index = index;
        _info = info;
    }

    KPOSICCashAccount(Parcel in)
    {
        readFromParcel(in);
    }

    public short GetIndex()
    {
        return _index;
    }

    public byte[] GetAccountInfoBytes()
    {
        // Returns the stored array itself, so writing into it alters this object.
        return _info;
    }

    private void readFromParcel(Parcel parcel)
    {
        Bundle bundle = parcel.readBundle(getClass().getClassLoader());

        // These keys must match those in writeToParcel; a missing short key reads back as 0.
        _index = bundle.getShort("_index");
        _info = bundle.getByteArray("_info");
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

        bundle.putShort("_index", _index);
        bundle.putByteArray("_info", _info);

        parcel.writeBundle(bundle);
    }

    /**
     * Parcelable creator.
     *
     * @hide
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        public KPOSICCashAccount createFromParcel(Parcel in)
        {
            return new KPOSICCashAccount(in);
        }

        public KPOSICCashAccount[] newArray(int size)
        {
            return new KPOSICCashAccount[size];
        }
    };
}
