// The reader's information cached by the EzVSP service (pelvatia.kdc.sdk.KDCDeviceInfo).
package pelvatia.kdc.sdk;

parcelable KDCDeviceInfo;
