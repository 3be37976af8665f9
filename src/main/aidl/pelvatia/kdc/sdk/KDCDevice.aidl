// The reader device handed across the EzVSP service (pelvatia.kdc.sdk.KDCDevice).
package pelvatia.kdc.sdk;

parcelable KDCDevice;
