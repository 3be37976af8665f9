package pelvatia.kdc.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One EMV application entry made of an index, a priority and a raw name. It is marshalled through
 * a Bundle keyed by the field names.
 */
public class KPOSEMVApplication implements Parcelable
{
    short    _index;
    short    _priority;
    byte[]    _name;

    /**
     * Constructor
     */
    public KPOSEMVApplication()
    {

    }

    /**
     * Constructor
     * @param index Application index
     * @param priority Application priority
     * @param name Application name
     */
    public KPOSEMVApplication(short index, short priority, byte[] name)
    {
        _index = index;
        _priority = priority;
        _name = name;
    }

    /**
     * Constructor by Parcel
     * @param in Parcel
     */
    protected KPOSEMVApplication(Parcel in)
    {
        readFromParcel(in);
    }

    void SetIndex(short index)
    {
        _index = index;
    }

    void SetPriority(short priority)
    {
        _priority = priority;
    }

    void SetName(byte[] name)
    {
        _name = name;
    }

    /**
     * Get application index
     * @return Application index
     */
    public short GetIndex()
    {
        return _index;
    }

    /**
     * Get application priority
     * @return Application priority
     */
    public short GetPriority()
    {
        return _priority;
    }

    /**
     * Get application name
     * @return Application name
     */
    public String GetName()
    {
        // The bytes are decoded with the platform default charset. A null name throws here.
        return new String(_name);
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

        // The keys must match those read in readFromParcel.
        bundle.putShort("_index", _index);
        bundle.putShort("_priority", _priority);
        bundle.putByteArray("_name", _name);

        parcel.writeBundle(bundle);
    }

    private void readFromParcel(Parcel parcel)
    {
        Bundle bundle = parcel.readBundle(getClass().getClassLoader());

        _index = bundle.getShort("_index");
        _priority = bundle.getShort("_priority");
        _name = bundle.getByteArray("_name");
    }

    /**
     * Parcelable creator.
     *
     * @hide
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        public KPOSEMVApplication createFromParcel(Parcel in)
        {
            return new KPOSEMVApplication(in);
        }

        public KPOSEMVApplication[] newArray(int size)
        {
            return new KPOSEMVApplication[size];
        }
    };
}
