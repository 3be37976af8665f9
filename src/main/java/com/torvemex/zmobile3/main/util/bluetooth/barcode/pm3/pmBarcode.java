package com.torvemex.zmobile3.main.util.bluetooth.barcode.pm3;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.SynoLor.PMSyncService.BluetoothChatService;
import com.SynoLor.PMSyncService.SendCommand;

/**
 * Bridges a Bluetooth barcode scanner to a WebView: connection state and scanned text are
 * forwarded to page JavaScript functions.
 */
public class pmBarcode {

    public static final boolean D = true;
    public static final String TOAST = "toast";// Key names received from the
												// BluetoothChatService Handler
	public static final int MESSAGE_TOAST = 6;
	/**
	 * These "what" codes must match the ones the chat service posts to mHandler.
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_BARCODE = 2;
	public static String mConnectedDeviceNm;
	public static String mBluetoothAddress;
	public static String StrMACAddress = null;
	// Send BarCode
	private WebView mWebView;

	private BluetoothChatService mChatService = null;// Member object for the
														// chat services
	public Intent mIntent = null;
	public Context mContext = null;
	public BluetoothAdapter mBluetoothAdapter = null;
	public BluetoothDevice device = null;

	// Prgoress Dialog
	private ProgressDialog progressDialog;

	public final static int PROGRESS_STOP = 600;
	private final static int PROGRESS_DIALOG = 1001;

	public static ProgressAutoConnectThread progressAutoConnectThread;
	public static ProgressDialog progressDlg = null;
// BroadCast 유무
	public boolean bIsBackground;
    // The Handler that gets information back from the BluetoothChatService
    private final Handler mHandler = new Handler() {
        @Override
		public void handleMessage(Message msg) {
            switch (msg.what) {
	            case MESSAGE_STATE_CHANGE:
				// 3: connected state
				if (msg.arg1 == BluetoothChatService.STATE_CONNECTED) {
					SaveSelections();
					// Values are escaped because they are spliced into a single-quoted JavaScript
					// literal.
					mWebView.loadUrl("javascript:saveBlueToothInfo('"
							+ escapeJs(device.getName()) + "','" + escapeJs(device.getAddress())
							+ "')");
				}
				break;
			case MESSAGE_BARCODE:
				// While stopBarcode() is in effect, scans are read but dropped.
				if (bIsBackground != true) {
					// construct a string from the buffer
					byte[] readBuf = (byte[]) msg.obj;
					// Only the first arg1 bytes of the buffer are valid; they are decoded with the
					// platform default charset.
					String readMessage = new String(readBuf, 0, msg.arg1);

		            if ( D ) 
		            	Log.d( "테스트 ",  "블루투스 연결@@ " +  readMessage );
					

					// construct a string from the valid bytes in the buffer
					Log.d("테스트 ", "스캔2 블루투스 연결@@ " + readMessage);
					// Empty reads produce neither a toast nor a page call.
					if (readMessage.length() != 0) {
						Toast.makeText(mContext, readMessage, Toast.LENGTH_SHORT).show();
						mWebView.loadUrl("javascript:chkBarcode('" + escapeJs(readMessage)	+ "')");
					}
				}
				break;
			case MESSAGE_TOAST:
				// Empty name and address tell the page that no device is connected.
				mWebView.loadUrl("javascript:saveBlueToothInfo('','')");
				break;
            }
        }
    };
    

/**
 * The last argument is stored as the device name, not as a MAC address.
 */
public pmBarcode(Intent intent,Context context,BluetoothAdapter btAdapter, String btAddress, WebView webview, String connectedDeviceNm) {
	mIntent = intent;
	mContext = context;
	mBluetoothAdapter = btAdapter;
	mBluetoothAddress = btAddress;
	mWebView = webview;
	mConnectedDeviceNm = connectedDeviceNm;
	// Initialize the BluetoothChatService to perform bluetooth connections
    if (mChatService == null){
       mChatService = new BluetoothChatService(mContext, mHandler);
    }
}    
    
public void pmStart()
{
	setupChat(mContext);

}
private void setupChat(Context context) {
	// dialog  창 추가함 ㅡㅡ;;
    progressDialog = new ProgressDialog(context);
    
    progressDialog.setCancelable(false);
    progressDialog.setTitle("블루투스 연결 중...");

    progressDialog.show();
	if (device != null) mChatService.connect(device);

    	if (D) Log.e("ContentValues", "+++ ON SETUP CHAT +++");

        // Initialize the BluetoothChatService to perform bluetooth connections
        mChatService = new BluetoothChatService(context, mHandler);

        SendCommand.SendCommandInit(mChatService,mHandler);
        LoadSelections();
        if (mBluetoothAddress != null) {
    		// Auto-connect runs only when an address was given, at least one device is bonded and
    		// the launch intent is not an NFC NDEF discovery.
    		if((mBluetoothAdapter.getBondedDevices().size() != 0) && (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(mIntent.getAction()))) { 
    			AutoConnect();
    		}
        } else if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(mIntent.getAction())) {

        } 
        try
	    {
	    	Handler handler = new Handler();
	    	// The dialog is dismissed after 3000 ms whether or not a connection has been made.
	    	handler.postDelayed(new Runnable()
	    	{
	    		public void run()
	    		{
	    			progressDialog.dismiss();
	    		}
	    	}, 3000);
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();

	    }

}
// Escapes a value for use inside a single-quoted JavaScript string in a javascript: URL, which
// loadUrl percent-decodes before it runs
private static String escapeJs(String value) {
	if (value == null) {
		return null;
	}
	// Backslashes are doubled first so that the backslashes added before quotes and line breaks are
	// not escaped again, e.g. a'b\c becomes a\'b\\c; "%" goes as "%25", which the decoding turns
	// back into "%". A null result is written as the text null when concatenated.
	return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("%", "%25");
}
public BluetoothChatService getChat(){
	
	return mChatService;
}
public void AutoConnect(){
	progressAutoConnectThread = new ProgressAutoConnectThread(mProgAutoConnHandler); 
	progressAutoConnectThread.start();
}
private class ProgressAutoConnectThread extends Thread 
{
	Handler mProgAutoConnHandler;

	ProgressAutoConnectThread(Handler handler) {
		mProgAutoConnHandler = handler;
	}
	@Override
	public synchronized void run(){
			Log.d("ContentValues", "FirstConnect"); 
			try{
				// getRemoteDevice rejects a malformed address with an exception, which is reported
				// through MESSAGE_TOAST.
				device = mBluetoothAdapter.getRemoteDevice(mBluetoothAddress);
				 mChatService.connect(device); 
			}
			catch(Exception e) {
				 Message msg = mHandler.obtainMessage(MESSAGE_TOAST);
				 Bundle bundle = new Bundle();
				 bundle.putString(TOAST, "Bluetooth MAC Address is wrong!");
				 msg.setData(bundle);
				 mHandler.sendMessage(msg);
			}
			mProgAutoConnHandler.sendEmptyMessage(PROGRESS_STOP);
	 }
}
Handler mProgAutoConnHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
		if(msg.what == PROGRESS_STOP) {
			if(progressDlg != null) {
				progressDlg.dismiss();
			}
		}
	}
};

public Dialog onCreateDialog(int id) {
	switch(id) {
	case PROGRESS_DIALOG:
		progressDlg = new ProgressDialog(mContext);
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDlg.setMessage("Auto Connect... Please wait!");
		return progressDlg;
	}
	return null;
}
public void resumeBarcode(){
    if (mChatService != null) {
      // Only if the state is none (0), do we know that we haven't started already
      if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
        // Start the Bluetooth chat services
        mChatService.start();
      }
    }
    bIsBackground = false; //broadcast 
	if(D) Log.e("ContentValues", "--- ON RESUME ---");
    
}

public void destroyBarcode(){
	 // Stop the Bluetooth chat services
    if (mChatService != null) {
    	bIsBackground = false; //broadcast
    	// Saves only if an address was loaded earlier by LoadSelections.
    	if (StrMACAddress != null)
		{
			SaveSelections();
		}
        mChatService.stop();
    }
   
}
private void SaveSelections() {
	 SharedPreferences settings = mContext.getSharedPreferences("MACAddress", 0);
 	  SharedPreferences.Editor editor = settings.edit();
    editor.putString("MACAddresssave", getSavedItems());
    editor.putString("DeviceType","P");
    // commit() writes synchronously on the calling thread.
    editor.commit();
}
private String getSavedItems() {
    // For the address AA:BB this gives "DeviceType,P,MACAdress,AA:BB"; the colons in an address
    // never clash with the comma separators.
    return "DeviceType" + ',' + "P" + "," + "MACAdress" + ","+mBluetoothAddress;
}
private void LoadSelections() {
	Log.i("Test","LoadSelections ");
    SharedPreferences settings = mContext.getSharedPreferences("MACAddress", 0);
    if (settings.contains("MACAddresssave")){
    	String[] alist = settings.getString("MACAddresssave", "").split(",", -1);
    	// Takes the fourth comma-separated field of the saved string (label,type,label,address),
    	// which throws if fewer than four fields are stored.
    	StrMACAddress = alist[3];
    }
}
// 스캔 바코드를 받지 않기위해서
public void stopBarcode(){
	bIsBackground = true;
}
}
