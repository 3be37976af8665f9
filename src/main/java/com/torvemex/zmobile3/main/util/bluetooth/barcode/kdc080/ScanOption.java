/*
 * Builds a scanner settings screen from the static values in KTSyncData, lets the user edit them,
 * and when the screen is destroyed sends each changed value to the scanner through
 * KTSyncData.mKScan. onCreate first snapshots the current values, then builds the preferences and
 * registers a listener that copies each edit back into KTSyncData as it happens. onDestroy
 * compares the edited values with the snapshots and wraps the sends between WakeupCommand and
 * FinishCommand. List choices are stored as indexes into their entry arrays, not as the entry
 * values themselves.
 */
package com.torvemex.zmobile3.main.util.bluetooth.barcode.kdc080;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.Log;

import com.torvemex.zmobile3.R;

public class ScanOption extends PreferenceActivity { 

	private static final String TAG = "ScanOption";

	/**
	 * The four backups are taken in onCreate and compared in onDestroy, so a command is sent only
	 * for a value the user actually changed.
	 */
	int ScanTimeoutBackup;			// Scan Timeout Setting Value backup
	int SecurityLevelBackup;		// Security Setting Value backup
	int MinLengthBackup;			// Minimum Length Setting Value backup
	int RereadDelayBackup;			// Reread Delay Setting Value backup

    /**
     * The same instance is registered in onCreate and onResume and unregistered in onPause, so it
     * must stay in a field.
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefListener;

	/**
	 * anglePref, filterPref and securityPref are only assigned when bIsKDC300 is false, and
	 * onDestroy only reads them in that case.
	 */
	CheckBoxPreference anglePref, filterPref;
	ListPreference securityPref, readingtimeoutPref, rereadPref;
	EditTextPreference minlenPref;
	CheckBoxPreference triggerPref;

	@Override 
    protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);

		Log.d(TAG, "ScanOption setting create " + KTSyncData.Minlength + " " + MinLengthBackup);		

		// The snapshot must be taken before the screen is built, because the listener later
		// overwrites these KTSyncData fields.
		ScanTimeoutBackup = KTSyncData.Timeout;
		SecurityLevelBackup = KTSyncData.Security;
		MinLengthBackup = KTSyncData.Minlength;
		RereadDelayBackup = KTSyncData.RereadDelay;
		KTSyncData.OptionsBackup = KTSyncData.Options;
		KTSyncData.KDCSettingsBackup = KTSyncData.KDCSettings;

        // The screen is built before the listener is registered, so the initial setValueIndex and
        // setText writes do not pass through the listener.
        setPreferenceScreen(createPreferenceHierarchy());

		// Copy edited preference values back into KTSyncData
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefListener = new SharedPreferences.OnSharedPreferenceChangeListener(){
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				Log.w(TAG, "Pref key: " + key);
				if (key.equals("readingtimeout_preference"))
				{
                	String readingtimeout = readingtimeoutPref.getValue();
					// The index is stored, not the value: picking the third timeout entry stores
					// 2.
					KTSyncData.Timeout = readingtimeoutPref.findIndexOfValue(readingtimeout);
					readingtimeoutPref.setSummary(readingtimeoutPref.getEntry().toString());
				}
				else if (key.equals("security_preference"))
				{
                	String security = securityPref.getValue();
					KTSyncData.Security = securityPref.findIndexOfValue(security);
					securityPref.setSummary(securityPref.getEntry().toString());
				}
				else if (key.equals("reread_preference"))
				{
					String reread = rereadPref.getValue();
					KTSyncData.RereadDelay = rereadPref.findIndexOfValue(reread);
					rereadPref.setSummary(rereadPref.getEntry().toString());
				}

				// The minimum-length check is a separate if rather than part of the chain above,
				// but the keys are distinct, so at most one branch runs.
				if(key.equals("minlen_preference")){
					// Non-numeric or empty input counts as out of range
					int minlen;
					try {
						minlen = Integer.parseInt(minlenPref.getText().toString());
					} catch (NumberFormatException e) {
						minlen = 0;
					}
					// Only 2 through 36 are accepted. Input of 40, or text that parses to 0,
					// restores the previous Minlength through setText, which writes the preference
					// and fires this listener again with the old value.
					if(minlen < 37 && minlen > 1){
						KTSyncData.Minlength = minlen;
						minlenPref.setSummary(Integer.toString(KTSyncData.Minlength));
					}
					else{
						minlenPref.setText(Integer.toString(KTSyncData.Minlength));
					}
				}
			}
		};
		prefs.registerOnSharedPreferenceChangeListener(prefListener);
    }

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(prefListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(prefListener);
	}

	@Override
	public void onDestroy() 
	{		
		Log.d(TAG, "ScanOption setting onDestry " + KTSyncData.Minlength + " " + MinLengthBackup);
		// The wake-up call comes before any send and FinishCommand after the last one, so every
		// command below sits between them.
		KTSyncData.mKScan.WakeupCommand();
		if (KTSyncData.bIsKDC300 == false)
		{
			// Clears bits 0x4000 and 0x8000 so they can be rebuilt from the angle and filter
			// checkboxes. All other Options bits keep their values.
			KTSyncData.Options &= ~0xC000;
			if (anglePref.isChecked())
			{
				KTSyncData.Options |= 0x4000;
			}
			if (filterPref.isChecked())
			{
				KTSyncData.Options |= 0x8000;
			}

			if (KTSyncData.Options != KTSyncData.OptionsBackup)	// update object
			{
				KTSyncData.mKScan.SendCommandWithValue("O", KTSyncData.Options);
			}

			if (KTSyncData.Security != SecurityLevelBackup) 	// Security Setting Apply
		    {
				// The device expects the security level one above the list index, so index 0 is
				// sent as 1.
				KTSyncData.mKScan.SendCommandWithValue("Z", KTSyncData.Security+1);
		    }
		}

		if (KTSyncData.Timeout != ScanTimeoutBackup) 		    // Scan Timeout Apply
	    {
			// The timeout index is converted to milliseconds: index 2 is sent as 3000.
			KTSyncData.mKScan.SendCommandWithValue("T", (KTSyncData.Timeout + 1) * 1000);
		}

		if (KTSyncData.Minlength != MinLengthBackup) 		    // Minimum Length Apply
	    {
			Log.d(TAG, "ScanOption:MinLength " + KTSyncData.Minlength + " " + MinLengthBackup);
			KTSyncData.mKScan.SendCommandWithValue("L", KTSyncData.Minlength);
	    }

		if (KTSyncData.RereadDelay != RereadDelayBackup) 		// Reread Delay Apply
		{
			// Unlike security and timeout, the reread delay is sent as the raw list index.
			KTSyncData.mKScan.SendCommandWithValue("GtSD",KTSyncData.RereadDelay);
		}

		// This screen owns only bit 0x1000 of KDCSettings; it is cleared and then set from the
		// trigger checkbox.
		KTSyncData.KDCSettings &= ~0x1000;	// KDC_SETTINGS
		if (triggerPref.isChecked())
		{
			KTSyncData.KDCSettings |= 0x1000;
		}
		
		if ((KTSyncData.KDCSettings&0x1000) != (KTSyncData.KDCSettingsBackup&0x1000)) 	// update object
		{
			// Only that bit is compared with the backup, and the device receives 1 when it is set
			// and 0 when it is clear.
			KTSyncData.mKScan.SendCommandWithValue("GtSM",(KTSyncData.KDCSettings&0x1000)==0?0:1);
		}
		
		KTSyncData.mKScan.FinishCommand();
		super.onDestroy();
	}
	
	/**
	 * Each preference is reused if findPreference returns it, otherwise it is created and added to
	 * the root. Either way it is then loaded from KTSyncData, and list summaries show the chosen
	 * entry's text.
	 */
	private PreferenceScreen createPreferenceHierarchy() 
	{
        // Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        
		// On a KDC300 the angle, filter and security settings are neither shown nor sent.
		if (KTSyncData.bIsKDC300 == false)
		{
			anglePref = (CheckBoxPreference) findPreference("angle_preference");
			if (anglePref == null)
			{
				anglePref = new CheckBoxPreference(this);
				anglePref.setKey("angle_preference");
				anglePref.setTitle(R.string.title_angle_preference);
				root.addPreference(anglePref);
			}

			anglePref.setChecked((KTSyncData.Options&0x4000) != 0 ? true:false);
			filterPref = (CheckBoxPreference) findPreference("filter_preference");

			if (filterPref == null)
			{
				filterPref = new CheckBoxPreference(this);
				filterPref.setKey("filter_preference");
				filterPref.setTitle(R.string.title_filter_preference);
				root.addPreference(filterPref);
			}

			filterPref.setChecked((KTSyncData.Options&0x8000) != 0 ? true:false);

			// add Security Level of KTSync Scan Object
			securityPref = (ListPreference) findPreference("security_preference");
			if (securityPref == null)
			{
				securityPref = new ListPreference(this);
				securityPref.setEntries(R.array.entries_security_preference);
				securityPref.setEntryValues(R.array.entryvalues_security_preference);
				securityPref.setDialogTitle(R.string.dialog_title_preference);
				securityPref.setKey("security_preference");
				securityPref.setTitle(R.string.title_security_preference);
				root.addPreference(securityPref);
			}
			// Security must be a valid index into the security entry arrays; setValueIndex indexes
			// the array directly, and getEntry is used right after.
			securityPref.setValueIndex(KTSyncData.Security);
			securityPref.setSummary(securityPref.getEntry().toString());
		}
		
		// add Reading Timeout of KTSync Scan Object
		readingtimeoutPref = (ListPreference) findPreference("readingtimeout_preference");
		if (readingtimeoutPref == null)
		{
			readingtimeoutPref = new ListPreference(this);
			readingtimeoutPref.setEntries(R.array.entries_readingtimeout_preference);
			readingtimeoutPref.setEntryValues(R.array.entryvalues_readingtimeout_preference);
			readingtimeoutPref.setDialogTitle(R.string.dialog_title_preference);
			readingtimeoutPref.setKey("readingtimeout_preference");
			readingtimeoutPref.setTitle(R.string.title_readingtimeout_preference);
			root.addPreference(readingtimeoutPref);
		}
		readingtimeoutPref.setValueIndex(KTSyncData.Timeout);
		readingtimeoutPref.setSummary(readingtimeoutPref.getEntry().toString());

		// minimum length Setting
		minlenPref =  (EditTextPreference) findPreference("minlen_preference");
		if(minlenPref == null){
			minlenPref = new EditTextPreference(this);
			minlenPref.setDialogTitle(R.string.dialog_title_number_preference);
			minlenPref.setKey("minlen_preference");
			minlenPref.setTitle(R.string.title_minlen_preference);
			minlenPref.setSummary(R.string.summary_minlen_preference);
			root.addPreference(minlenPref);
			// A numeric keyboard is set only when the preference is created here; the listener
			// still guards against non-numeric text.
			minlenPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		minlenPref.setSummary(Integer.toString(KTSyncData.Minlength));
		minlenPref.setText(Integer.toString(KTSyncData.Minlength));

		triggerPref = (CheckBoxPreference) findPreference("trigger_preference");

		if (triggerPref == null)
		{
			triggerPref = new CheckBoxPreference(this);
			triggerPref.setKey("trigger_preference");
			triggerPref.setTitle(R.string.title_trigger_preference);
			root.addPreference(triggerPref);
		}

		triggerPref.setChecked((KTSyncData.KDCSettings&0x1000) != 0 ? true:false);

		rereadPref = (ListPreference) findPreference("reread_preference");         // Reread Delay of KTSync Scan Object
        if (rereadPref == null)
        {
 	        rereadPref = new ListPreference(this);
			rereadPref.setEntries(R.array.entries_reread_preference);
			rereadPref.setEntryValues(R.array.entryvalues_five_preference);
			rereadPref.setDialogTitle(R.string.dialog_title_preference);
			rereadPref.setKey("reread_preference");
			rereadPref.setTitle(R.string.title_reread_preference);
			rereadPref.setSummary(R.string.summary_reread_preference);
			root.addPreference(rereadPref);
	    }
	    // RereadDelay must be a valid index into the reread entry arrays for setValueIndex and the
	    // getEntry call below.
	    rereadPref.setValueIndex(KTSyncData.RereadDelay);
	    rereadPref.setSummary(rereadPref.getEntry().toString());
        
		return root;
    }
}
