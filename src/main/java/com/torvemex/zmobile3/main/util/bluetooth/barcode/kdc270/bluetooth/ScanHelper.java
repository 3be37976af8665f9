/*
 * Connects the app to a KDC barcode scanner by Bluetooth address and relays its events to the
 * activity's web view as JavaScript calls. connect shows a progress dialog, stores the context,
 * web view and address in static fields, and installs a KDCHandler bound to the activity's main
 * looper. It then starts KdcScanner.connectEx with this class's two listeners. The connection
 * listener dismisses the dialog, records the device name, saves the address to shared preferences
 * and posts status messages, and the data listener unwraps each record and posts SCAN_DATA.
 * KDCHandler turns those messages into saveBlueToothInfo or chkBarcode calls on the page, on the
 * main thread.
 */
package com.torvemex.zmobile3.main.util.bluetooth.barcode.kdc270.bluetooth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.widget.Toast;

import com.torvemex.zmobile3.R;
import com.torvemex.zmobile3.main.util.bluetooth.barcode.kdc270.constants.WeakKDCHandler;

import java.util.Timer;

import pelvatia.kdc.sdk.KDCConnectionListener;
import pelvatia.kdc.sdk.KDCConstants;
import pelvatia.kdc.sdk.KDCData;
import pelvatia.kdc.sdk.KDCDataReceivedListener;

public class ScanHelper {
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static ScanHelper mScanHelper;

	public BluetoothAdapter mBluetoothAdapter = null;

	public static final int REQUEST_BLUETOOTH_LIST = 999;

	//event
	public static final int CONNECT_OK = 0;
	/**
	 * Message codes that the listeners post and KDCHandler switches on; CONNECT_OK carries the
	 * BluetoothDevice, CONNECT_OK_MSG a name and address pair, and SCAN_DATA the record string.
	 */
	public static final int CONNECT_LOST = 1;
	public static final int CONNECT_FAIL = 2;
	public static final int CONNECT_CLOSE = 3;
	public static final int SCAN_DATA = 4;
	public static final int CONNECT_OK_MSG = 5;

	/**
	 * Set from the device when it connects and cleared on failure, loss or disConnect;
	 * getConnectedDeviceName returns it only while the reader reports a connection.
	 */
	private String connect_device_name;

	private Handler mHandler;

	private ProgressDialog progressDialog;
	private Timer timer;

	/**
	 * These are static so the static KDCHandler and SaveSelections can reach them; each connect
	 * call overwrites them.
	 */
	public static Context mContext;
	public static WebView mWebView;
	public static String mConnectedDeviceNm;
	public static String mBluetoothAddress;
	private ScanHelper() {
	}

	public static ScanHelper getInstance() {
		if (mScanHelper == null) {
			mScanHelper = new ScanHelper();
		}

		return mScanHelper;
	}

	public void setHandler(Handler handler) {
		this.mHandler = handler;
	}

	/**
	 * 블루투스 디바이스 연결
	 */
	public void connect(final String bluetoothAddress, Context context) {
		// The handler runs on the activity's main looper, so context must be an Activity, and
		// messages from SDK callbacks are handled on the UI thread.
		getInstance().setHandler(new KDCHandler((Activity)context));

		progressDialog = new ProgressDialog(context);
		// The dialog can't be cancelled; only the connection listener's connected, failed or lost
		// branch dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.setTitle("블루투스 연결 중...");
		progressDialog.show();

		// SaveSelections and KDCHandler need mContext and mWebView: they come from the activity
		// given here, whose page is the app's web view.
		mContext = context;
		mWebView = ((Activity) context).findViewById(R.id.mWebView);
		// This overload takes the default adapter and finds the web view itself, and it leaves
		// mConnectedDeviceNm unchanged.
		BluetoothAdapter btAdaptor = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = btAdaptor.getRemoteDevice(bluetoothAddress);

		this.mBluetoothAddress = bluetoothAddress;

		// Returns right after starting the connection; the result arrives later through
		// onKDCConnectionListener.
		KdcScanner.connectEx(device, onKDCDataReceivedListener, onKDCConnectionListener,context);
	}


	/**
	 * 블루투스 디바이스 연결
	 */
	public void connect(final String bluetoothAddress, Context context,BluetoothAdapter adapter,WebView webView,String connectedDeviceNm) {
		getInstance().setHandler(new KDCHandler((Activity)context));

		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setTitle("블루투스 연결 중...");
		progressDialog.show();

		mContext = context;
		// The caller supplies the adapter and web view here, and the adapter is also kept in the
		// instance field.
		mBluetoothAdapter = adapter;
		mBluetoothAddress = bluetoothAddress;

		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(bluetoothAddress);

		this.mWebView = webView;
		this.mConnectedDeviceNm = connectedDeviceNm;
		KdcScanner.connectEx(device, onKDCDataReceivedListener, onKDCConnectionListener,context);
	}

	/**
	 * 블루투스 연결 해제
	 */
	public void disConnect() {
		// SaveSelections reads mContext, so a connect must have run before this; the address is
		// saved before the reader is torn down.
		KdcScanner.bIsBackground = false;
		SaveSelections();

		KdcScanner.stopScanner();

		connect_device_name = null;

	}

	/**
	 * Control the scanner
	 */
	public void find() {
		KdcScanner.find();
		// The locate signal runs first, followed by a software scan trigger.
		KdcScanner.softwareTrigger();
	}

	/**
	 * 연결된 디바이스 명칭 전달
	 */
	public String getConnectedDeviceName() {
		if (isConnect() == true) {
			return this.connect_device_name;
		} else {
			return null;
		}
	}

	/**
	 * 블루투스 연결 상태
	 */
	public boolean isConnect() {
		return KdcScanner.isConnected();
	}

	public void vibration(int value) {
		KdcScanner.vibration(value);
	}
	public void beep(boolean success){
		KdcScanner.beep(success);
	}
	public void enableScanButtonLock(boolean lock){
		KdcScanner.enableScanButtonLock(lock);
	}
	public void displayInput(String[] msg){
		KdcScanner.DisplayMessage(msg);
	}

	public void enableAutoTrigger(boolean enable){
		KdcScanner.enableAutoTrigger(enable);
	}

	public void enableScanIfConnected(boolean enable){
		KdcScanner.enableScanIfConnected(enable);
	}

	private final KDCConnectionListener onKDCConnectionListener = new KDCConnectionListener() {
		@Override
		public void ConnectionChanged(BluetoothDevice bluetoothDevice, int state) {
			// Any other state is ignored and leaves the dialog showing.
			switch (state) {
				case KDCConstants.CONNECTION_STATE_CONNECTED: // connected
					// The scan button is unlocked on every successful connection.
					KdcScanner.enableScanButtonLock(false);

					if (timer != null) {
						timer.cancel();
					}

					timer = null;
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					progressDialog = null;

					processReConnect = false;
					connect_device_name = bluetoothDevice.getName();

					// CONNECT_OK is posted before the address is saved and CONNECT_OK_MSG after
					// it; KDCHandler acts only on the second one.
					if (mHandler != null) {
						Message message = mHandler.obtainMessage();
						message.obj = bluetoothDevice;
						message.what = CONNECT_OK;
						mHandler.sendMessage(message);
					}
					SaveSelections();


					if (mHandler != null) {
						Message message = mHandler.obtainMessage();
						String[] tmpStr = new String[2];
						tmpStr[0] = bluetoothDevice.getName();
						tmpStr[1] = bluetoothDevice.getAddress();
						message.obj = tmpStr;
						message.what = CONNECT_OK_MSG;
						mHandler.sendMessage(message);
					}
					break;
				case KDCConstants.CONNECTION_STATE_FAILED: // connection failed
					if (timer != null) {
						timer.cancel();
					}

					timer = null;
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					progressDialog = null;

					if (mHandler != null) {
						// Failure and loss both end with KDCHandler calling saveBlueToothInfo with
						// empty values.
						mHandler.sendEmptyMessage(CONNECT_FAIL);
					}

					connect_device_name = null;
					break;

				case KDCConstants.CONNECTION_STATE_LOST: // connection lost

					if (timer != null) {
						timer.cancel();
					}

					timer = null;
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					progressDialog = null;

					if (mHandler != null) {
						mHandler.sendEmptyMessage(CONNECT_LOST);
					}
					connect_device_name = null;
					break;
			}
		}
	};

	private final KDCDataReceivedListener onKDCDataReceivedListener = new KDCDataReceivedListener() {
		public void DataReceived(KDCData retData) {
			// While paused by stopBarcode, records are dropped and not queued.
			if (KdcScanner.bIsBackground != false) {
				return;
			}

			String str = retData.GetRecord();
			if (str != null) {
				String scanRec = str.trim();
				int length = scanRec.length();
				// strip the 'A' prefix/suffix wrapping the record
				if (length > 1
						&& (scanRec.charAt(0) == 'A' || scanRec.charAt(0) == 'a')
						&& (scanRec.charAt(length - 1) == 'A' || scanRec.charAt(length - 1) == 'a')) {
					// Example: " A12345a " trims to "A12345a" (length 7), both ends match, giving
					// "12345"; a lone "A" has length 1 and stays as it is.
					scanRec = scanRec.substring(1, length - 1);
				}

				// Drops records that were empty after trimming or were just "AA".
				if (scanRec.length() == 0) return;
				if (mHandler != null) {
					Message msg = mHandler.obtainMessage();
					msg.obj = scanRec;
					msg.what = SCAN_DATA;
					mHandler.sendMessage(msg);
				}
			}
		}
	};

	public static boolean processReConnect = false;

	// escapes a value for use inside a single-quoted JavaScript string literal in a javascript: URL,
	// which loadUrl percent-decodes before it runs
	private static String jsEscape(String value) {
		if (value == null) return null;
		// The backslash is escaped first so the backslashes added for quotes and newlines are not
		// doubled; "it's" becomes "it\'s", and "%" goes as "%25".
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("%", "%25");
	}

	public static class KDCHandler extends WeakKDCHandler<Activity> {
		private KDCHandler(Activity mainActivity) {
			// Passes the activity and its main looper to WeakKDCHandler.
			super(mainActivity, mainActivity.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {

			// Any exception while handling, such as a failed cast or a null web view, is printed
			// and swallowed.
			try {
				switch (msg.what) {
					case CONNECT_OK_MSG:
						if (msg.obj != null) {
							String[] tmpStr = (String[]) msg.obj;

							System.out.println("스캔성공 " + tmpStr[0] +" .. " +tmpStr[1]);
							// Both values go through jsEscape because they are spliced into
							// single-quoted JavaScript literals.
							mWebView.loadUrl("javascript:saveBlueToothInfo('"+jsEscape(tmpStr[0])+"','"+jsEscape(tmpStr[1])+"')");
						}
						break;
					case CONNECT_LOST:
						System.out.println("끊김3");
						// Lost, failed and closed all send two empty strings to saveBlueToothInfo.
						mWebView.loadUrl("javascript:saveBlueToothInfo('','')");
						break;
					case CONNECT_FAIL:
						System.out.println("끊김1");
						mWebView.loadUrl("javascript:saveBlueToothInfo('','')");
						break;

					case SCAN_DATA:
						if (msg.obj != null) {
							String scanData = (String) msg.obj;
							System.out.println("스캔 " + scanData);
							// mContext is static and set by either connect.
							Toast.makeText(mContext, scanData, Toast.LENGTH_SHORT).show();
							mWebView.loadUrl("javascript:chkBarcode('"+jsEscape(scanData)+"')");
						}
						break;

					case CONNECT_CLOSE:
						System.out.println("끊김2");
						mWebView.loadUrl("javascript:saveBlueToothInfo('','')");
						break;
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	private void SaveSelections() {
		// Writes to the private "MACAddress" preferences file; commit writes synchronously and its
		// result is ignored here.
		SharedPreferences sharedPreferences = mContext.getSharedPreferences("MACAddress", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("MACAddresssave",getSavedItems());
		editor.putString("DeviceType","K");
		editor.commit();
	}

	private String getSavedItems() {
		// With mBluetoothAddress "X" this yields "DeviceType,K2,MACAdress,X"; a null address ends
		// in "null".
		return "DeviceType,K2,"+ "MACAdress,"+ mBluetoothAddress;
	}

	public void stopBarcode() {
		// Pause and resume only flip KdcScanner's flag, and the connection stays open.
		KdcScanner.stopBarcode();
	}

	public void resumeBarcode() {
		KdcScanner.resumeBarcode();
	}

	public void destroyBarcode() {
		// This only saves the address and does not disconnect the scanner.
		SaveSelections();
	}
}
