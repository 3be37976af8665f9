/*
 * What a connection agent reports to its owner: data packets, POS frames, a failed read, and the
 * MSR decryption settings it asks for while parsing.
 */
package pelvatia.kdc.sdk;

interface KDCConnectionAgentListener {

    void onDeviceDataReceived(KDCData data);

    void onDeviceDataReceived(KPOSData data);

    void onNoBarcodeDataReceived();

    boolean isDecryptRequired();

    byte[] requestDecryptKey();
}
