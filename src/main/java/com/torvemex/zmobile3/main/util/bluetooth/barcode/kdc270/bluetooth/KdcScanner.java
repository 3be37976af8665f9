/*
 * Keeps one static KDCReader for the whole process and forwards scanner commands to it. connect
 * and connectEx first tear down any existing reader through stopScanner, then build a fresh reader
 * with the given listeners and start connecting. Every other method checks for a reader and does
 * nothing, or returns a fallback, when there is none. The bIsBackground flag is only stored here,
 * and stopBarcode and resumeBarcode flip it for code that reads it.
 */
package com.torvemex.zmobile3.main.util.bluetooth.barcode.kdc270.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import pelvatia.kdc.sdk.KDCConnectionListener;
import pelvatia.kdc.sdk.KDCConstants;
import pelvatia.kdc.sdk.KDCDataReceivedListener;
import pelvatia.kdc.sdk.KDCDevice;
import pelvatia.kdc.sdk.KDCReader;

public class KdcScanner {
	/**
	 * Null before the first connect and after stopScanner; every method below checks it before
	 * use.
	 */
	private static KDCReader m_kdcReader = null;
	/**
	 * When true, ScanHelper's data listener drops incoming records instead of forwarding them.
	 */
	public static boolean bIsBackground = false;

	private KdcScanner() {}

	public static void connect(BluetoothDevice device, KDCDataReceivedListener dataObserver, KDCConnectionListener connectionObserver) {
		try {
			// Disposes any previous reader first, so at most one reader is live at a time.
			stopScanner();
			m_kdcReader = new KDCReader(dataObserver, null, null, null, null, connectionObserver, false);
			m_kdcReader.Connect(device);
		} catch (Exception e){
			// Failures are only printed; if the constructor throws, m_kdcReader stays null from
			// stopScanner and later calls do nothing.
			e.printStackTrace();;
		}
	}

	public static void connectEx(BluetoothDevice device, KDCDataReceivedListener dataObserver, KDCConnectionListener connectionObserver,Context context) {
		try {
			stopScanner();
			m_kdcReader = new KDCReader(dataObserver, null, null, null, null, connectionObserver, false);
			// Unlike connect, this wraps the device in a KDCDevice and gives the reader a Context
			// before calling ConnectEx.
			KDCDevice kDevice = new KDCDevice(device);
			m_kdcReader.SetContext(context);
			m_kdcReader.ConnectEx(kDevice);
		} catch (Exception e){
			e.printStackTrace();;
		}
	}

	public static void setListener(KDCDataReceivedListener dataObserver, KDCConnectionListener connectionObserver){
		if(m_kdcReader != null) {
			m_kdcReader.SetDataReceivedListener(dataObserver);
			// The data observer is always replaced, even with null, while a null connection
			// observer keeps the one already set.
			if(connectionObserver != null)
				m_kdcReader.SetKDCConnectionListener(connectionObserver);
		}
	}

	public static boolean isConnected(){
		if(m_kdcReader != null && m_kdcReader.IsConnected())
			return true;
		return false;
	}

	public static void find() {
		if(m_kdcReader != null) {
			// Uses the POS locate call when the reader supports it, otherwise falls back to a
			// custom beep pattern.
			if(m_kdcReader.IsPOSSupported()){
				m_kdcReader.FindMyKDC_POS((short)3);
			} else {
				m_kdcReader.SetCustomBeepTone(500, 500, 3);
			}
		}
	}

	public static void vibration(int value) {
		if(m_kdcReader != null) {
			// Zero or negative values send nothing to the reader.
			if(value > 0)
				m_kdcReader.SetCustomVibration(100, 0, value);
		}
	}

	public static void beep(boolean success){
		if(m_kdcReader != null) {
			if(success)
				m_kdcReader.SetCustomBeepTone(100, 100, 2);
			else
				m_kdcReader.SetFailureAlertBeep();
		}
	}

	public static void enableScanButtonLock(boolean lock){
		if(m_kdcReader != null)
			m_kdcReader.EnableScanButtonLock(lock);
	}

	public static void softwareTrigger(){
		if(m_kdcReader != null)
			m_kdcReader.SoftwareTrigger();
	}

	public static void enableScanIfConnected(boolean enable){
		if(m_kdcReader != null)
			m_kdcReader.EnableScanIfConnected(enable);
	}

	public static void enableAutoTrigger(boolean enable){
		if(m_kdcReader != null)
			m_kdcReader.EnableAutoTrigger(enable);
	}

	public static void setDataProcessMode(KDCConstants.DataProcess mode){
		if(m_kdcReader != null)
			m_kdcReader.SetDataProcessMode(mode);
	}

	public static int getNumberOfStoredBarcode(){
		if(m_kdcReader != null) return m_kdcReader.GetNumberOfStoredBarcode();
		// -1 means no reader exists, which keeps it apart from a real count of zero.
		return -1;
	}

	public static void getScanAll(){
		if(m_kdcReader != null)
			m_kdcReader.GetStoredDataSingle();
	}

	public static void clearMemory(){
		if(m_kdcReader != null)
			m_kdcReader.EraseMemory();
	}

	public static void DisplayMessage(String[] msg){
		if(m_kdcReader != null){
			m_kdcReader.ClearDisplay();
			// The display is cleared before the null check, so a null array just blanks it.
			if(msg == null) return;
			m_kdcReader.SetDisplayMessageDuration(20);
			for(int i = 0; i < msg.length; i++){
				// Empty strings skip their row, leaving it blank from the clear; each row index
				// equals the array position, at column 0.
				if(msg[i].length() > 0){
					m_kdcReader.SetDisplayPosition(i, 0);
					m_kdcReader.SetDisplayMessage(msg[i] + "\r");
				}
			}
		}
	}

	public static void stopScanner(){
		try {
			if(m_kdcReader != null){
				m_kdcReader.Disconnect();
				m_kdcReader.Dispose();
			}
			// Disconnect or Dispose throwing skips this assignment, so the old reader stays in
			// place.
			m_kdcReader = null;
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	//바코드 동작 Flag
	public static void stopBarcode() {bIsBackground = true;}

	public static void resumeBarcode() {bIsBackground = false;}
}
