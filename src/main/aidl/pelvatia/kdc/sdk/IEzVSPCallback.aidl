// What the EzVSP service reports to a bound client: connection state changes and received bytes.
package pelvatia.kdc.sdk;

import pelvatia.kdc.sdk.KDCDevice;

interface IEzVSPCallback {
    void onConnectionChangedEx(in KDCDevice device, int state);

    void onHandleReceivedData(in byte[] buf, int length);
}
