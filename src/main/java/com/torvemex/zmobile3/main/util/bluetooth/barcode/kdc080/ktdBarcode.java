/*
 * Connects to a Bluetooth barcode scanner at a given address and passes its events to a page in a
 * WebView. ktdStart resets the shared static KTSyncData state (the KScan parser, the chat service,
 * buffers and preference flags) and starts the connection. The Handler then takes the service's
 * messages: it feeds raw bytes into KScan, reports connection status to the page's
 * saveBlueToothInfo, and sends scanned text to chkBarcode. A lost or failed connection schedules
 * mUpdateTimeTask to reconnect while auto-connect is on and the scanner is running. stopBarcode
 * and resumeBarcode toggle the background flag, and destroyBarcode saves the address and stops the
 * service.
 */
package com.torvemex.zmobile3.main.util.bluetooth.barcode.kdc080;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.torvemex.zmobile3.R;

public class ktdBarcode {


    // Debugging
    private static final String TAG = "BluetoothChat";
    /**
     * Only the log call in stopBarcode checks this flag.
     */
    private static final boolean D = true;

    public Intent mIntent = null;
    public Context mContext = null;
    public BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Static, but the constructor assigns it through this, so every instance sees the address
     * given to the latest constructor; getSavedItems reads it.
     */
    public static String mBluetoothAddress;
    public static String mConnectedDeviceNm;
    public BluetoothDevice connecteddevice = null;
    private WebView mWebView;

    //progressDialog
    private ProgressDialog progressDialog;

    // Name of the connected device
    private String mConnectedDeviceName = null;
    // Array adapter for the conversation thread
    private ArrayAdapter<String> mConversationArrayAdapter;
    // String buffer for outgoing messages
    private StringBuffer mOutStringBuffer;

    private String displayMessage;
    /**
     * This initial array is replaced by the message's own array each time a scan is shown.
     */
    private byte[] displayBuf = new byte[256];


    /**
     * The remote device is resolved from the address at once, so the adapter must be non-null;
     * getRemoteDevice throws IllegalArgumentException for a malformed address.
     */
    public ktdBarcode(Intent mIntent, Context mContext, BluetoothAdapter mBluetoothAdapter,
                      String mBluetoothAddress, WebView mWebView, String connectedDeviceNm ) {
        this.mIntent = mIntent;
        this.mContext = mContext;
        this.mBluetoothAdapter = mBluetoothAdapter;
        this.mBluetoothAddress = mBluetoothAddress;
        this.connecteddevice = this.mBluetoothAdapter.getRemoteDevice(this.mBluetoothAddress);
        this.mWebView = mWebView;
        this.mConnectedDeviceNm = connectedDeviceNm;

    }

    /**
     * Order matters: KScan and the chat service both get mHandler before connect is called, and
     * the preferences and running flag are set first. The progress dialog is closed after 3
     * seconds whether or not the connection succeeded.
     */
    private void setupChat() {
        if(mContext != null ) {
            progressDialog = new ProgressDialog(mContext)  ;
            progressDialog.setCancelable(false);
            progressDialog.setTitle("블루투스 연결 중...");
            progressDialog.show();
        }

        KTSyncData.mKScan = new KScan(mContext, mHandler);
        KTSyncData.BufferRead = 0;
        KTSyncData.BufferWrite = 0;
        // Resets the first ten bytes of each array to ASCII '0'.
        for (int i = 0; i < 10; i++) {
            KTSyncData.SerialNumber[i] = 0x30;
            KTSyncData.FWVersion[i] = 0x30;
        }
        GetPreferences();

        KTSyncData.bIsRunning = true;

        KTSyncData.bIsOver_222 = false;
        StringBuffer Ver1 = new StringBuffer().append(Build.VERSION.RELEASE);
        // Compares the release name part by part as numbers (the leading digits of each part), so
        // "4.4" and "10" are both above "2.2.2" and "2.2.2" is not.
        String[] VerParts = Ver1.toString().split("\\.");
        int VerCompare = 0;
        for (int i = 0; VerCompare == 0 && i < Math.max(VerParts.length, 3); i++) {
            String digits = i < VerParts.length ? VerParts[i].replaceAll("\\D.*", "") : "";
            VerCompare = Integer.compare(digits.isEmpty() ? 0 : Integer.parseInt(digits), i < 3 ? 2 : 0);
        }
        if (VerCompare > 0) {

            KTSyncData.bIsOver_222 = true;

        }


        KTSyncData.mKScan.mHandler = mHandler;
        mConversationArrayAdapter = new ArrayAdapter<String>(mContext, R.layout.kdc080_message);
        // Initialize the BluetoothChatService to perform bluetooth connections
        KTSyncData.mChatService = new KtdBluetoothChatService(mContext, mHandler);

        // Initialize the buffer for outgoing messages
        mOutStringBuffer = new StringBuffer("");

        KTSyncData.mChatService.connect(connecteddevice);


        try {
            // new Handler() binds to the calling thread's Looper and throws if that thread has
            // none; the catch only logs this, and the dialog is then not dismissed.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(progressDialog!=null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                }
            }, 3000);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Copies each setting from the default shared preferences into static KTSyncData fields. A
     * missing key falls back to false, or to "4" and "1" for the delimiters.
     */
    public void GetPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);


        KTSyncData.AutoConnect = prefs.getBoolean("Auto Connect", false);


        KTSyncData.AttachTimestamp = prefs.getBoolean("AttachTimeStamp", false);
        KTSyncData.AttachType = prefs.getBoolean("AttachBarcodeType", false);
        KTSyncData.AttachSerialNumber = prefs.getBoolean("AttachSerialNumber", false);

        // The first byte of the stored string minus 0x30 turns one ASCII digit into its number, so
        // "4" gives 52 - 48 = 4. An empty stored string has no byte 0 and throws.
        KTSyncData.DataDelimiter = (prefs.getString("Data Delimiter", "4")).getBytes()[0] - 0x30;
        KTSyncData.RecordDelimiter = (prefs.getString("Record Delimiter", "1")).getBytes()[0] - 0x30;

        KTSyncData.AttachLocation = prefs.getBoolean("AttachLocationData", false);


        KTSyncData.SyncNonCompliant = prefs.getBoolean("SyncNonCompliant", false);
        KTSyncData.AttachQuantity = prefs.getBoolean("AttachQuantity", false);
    }


    public void ktdStart() {
        setupChat();
    }

    /**
     * bIsRunning is cleared last. Once it is false, a reconnect already posted by mUpdateTimeTask
     * does nothing, so it never reaches the nulled mChatService.
     */
    public void destroyBarcode() {
        KTSyncData.bIsBackground = false;

        SaveSelections();

        // Stop the Bluetooth chat services
        if (KTSyncData.mChatService != null) {KTSyncData.mChatService.stop();}
        KTSyncData.mChatService = null;

        Log.e("BluetoothChat", "--- ON DESTROY ---");
        KTSyncData.bIsRunning = false;
    }


    private void SaveSelections() {
        SharedPreferences sharedPref = mContext.getSharedPreferences("MACAddress", 0);
        SharedPreferences.Editor editor = sharedPref.edit();

        // The stored value has the form "DeviceType,K,MACAdress," followed by the current address.
        editor.putString("MACAddresssave", getSavedItems());
        editor.putString("DeviceType", "K");
        editor.commit();
    }

    private String getSavedItems() {
        String item = "";
        item = item + "DeviceType" + "," + "K" + "," + "MACAdress"+ "," + mBluetoothAddress;;

        return item;
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal in a javascript:
    // URL, which loadUrl percent-decodes before it runs: "%" goes as "%25"
    private static String jsEscape(String value) {
        // A null value becomes the text "null", so the page receives 'null' and not an empty
        // string.
        if (value == null) {
            return String.valueOf(value);
        }
        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again. For example, a'b becomes a\'b, and 50% becomes 50%25, which loadUrl
        // decodes back to 50%.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("%", "%25");
    }

    /**
     * Dispatches on msg.what: 1 is a state change, 2 raw bytes read, 3 bytes written, 4 the device
     * name, 6 a decoded scan and 7 bytes to send.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "MESSAGE_STATE_CHANGE11: " + msg.what);
            switch (msg.what) {
                case 1: // state change
                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        case KtdBluetoothChatService.STATE_CONNECTED: // connected
                            mConversationArrayAdapter.clear();
                            // Cancels any reconnect that is still pending, since the link is up
                            // again.
                            removeCallbacks(mUpdateTimeTask);

                            KTSyncData.mKScan.DeviceConnected(true);

                            // getName can return null, and jsEscape then passes the text "null" to
                            // the page.
                            mWebView.loadUrl("javascript:saveBlueToothInfo('" + jsEscape(connecteddevice.getName()) + "','" + jsEscape(connecteddevice.getAddress()) + "')");


                            break;
                        case KtdBluetoothChatService.STATE_CONNECTING: // connecting
                            // Empty name and address tell the page that no scanner is connected.
                            mWebView.loadUrl("javascript:saveBlueToothInfo('','')");
                            break;
                        case KtdBluetoothChatService.STATE_LISTEN: // listen
                        case KtdBluetoothChatService.STATE_NONE: // none
                            mWebView.loadUrl("javascript:saveBlueToothInfo('','')");

                            break;
                        case KtdBluetoothChatService.STATE_LOST: // connection lost
                            KTSyncData.bIsConnected = false;
                            // A lost link retries after 2 seconds and a failed connect after 5;
                            // both go through mUpdateTimeTask.
                            postDelayed(mUpdateTimeTask, 2000);
                            mWebView.loadUrl("javascript:saveBlueToothInfo('','')");

                            break;
                        case KtdBluetoothChatService.STATE_FAILED: // connection error
                            postDelayed(mUpdateTimeTask, 5000);
                            mWebView.loadUrl("javascript:saveBlueToothInfo('','')");


                            break;
                    }
                    break;
                case 3: // write
                    byte[] writeBuf = (byte[]) msg.obj;
                    // construct a string from the buffer
                    String writeMessage = new String(writeBuf);
                    mConversationArrayAdapter.add("Me:  " + writeMessage);
                    break;
                case 2: // read
                    byte[] readBuf = (byte[]) msg.obj;

                    // Only the first arg1 bytes of the buffer hold data; they go to KScan one at a
                    // time and in order.
                    for (int i = 0; i < msg.arg1; i++) {
                        KTSyncData.mKScan.HandleInputData(readBuf[i]);
                    }

                    break;

                case 6: // scanned data received
                    // Data is only shown while in the foreground
                    if ((!KTSyncData.bIsBackground)) {
                        // display data
                        displayBuf = (byte[]) msg.obj;
                        // Decodes only arg1 bytes, using the platform default charset.
                        displayMessage = new String(displayBuf, 0, msg.arg1);
                        mConversationArrayAdapter.add(displayMessage);

                        // Set only when the scan is shown; a scan that arrives in the background
                        // leaves it unchanged.
                        KTSyncData.bIsSyncFinished = true;


                        Toast.makeText(mContext,
                                displayMessage,
                                Toast.LENGTH_SHORT).show();

                        mWebView.loadUrl("javascript:chkBarcode('" + jsEscape(displayMessage) + "')");


                    }
                    break;

                case 7: // data to transmit
                    // The data is sent through the chat service
                    if (KTSyncData.bIsBackground) {
                        // Sending data counts as foreground activity, so later scans are shown
                        // again.
                        KTSyncData.bIsBackground = false;
                    }

                    byte[] send_buf = (byte[]) msg.obj;

                    if (send_buf != null) {
                        try {
                            // mChatService is null after destroyBarcode; that throw is caught here
                            // and the data is lost.
                            KTSyncData.mChatService.write(send_buf);  // write the data using the service
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                case 4: // device name
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString("device_name");

                    break;

            }
        }
    };

    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            // Both flags must hold. AutoConnect comes from the "Auto Connect" preference, and
            // bIsRunning is false once destroyBarcode has run.
            if (KTSyncData.AutoConnect && KTSyncData.bIsRunning) {
                KTSyncData.mChatService.connect(connecteddevice);
            }
        }
    };

    public void stopBarcode() {
        if (D) Log.e(TAG, "-- ON STOP --");
        // While this is true, case 6 in the handler drops scanned data without showing it.
        KTSyncData.bIsBackground = true;
    }

    public void resumeBarcode() {

        // The service is started only from STATE_NONE, so a service that is already listening or
        // connected is not restarted.
        if (KTSyncData.mChatService != null) {
            // Only if the state is STATE_NONE, do we know that we haven't started already
            if (KTSyncData.mChatService.getState() == KtdBluetoothChatService.STATE_NONE) {
                // Start the Bluetooth chat services
                KTSyncData.mChatService.start();
            }
        }

        KTSyncData.bIsBackground = false;

        if (KTSyncData.bIsConnected && KTSyncData.LockUnlock) {
        }

        // Points KScan back at this instance's handler; this uses KTSyncData.mKScan, which
        // setupChat creates.
        KTSyncData.mKScan.mHandler = mHandler;
    }
}
