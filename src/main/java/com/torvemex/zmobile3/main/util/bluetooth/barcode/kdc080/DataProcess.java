/*
 * Shows a settings screen for how barcode data is formatted and sent, mirrors each edit into the
 * shared KTSyncData fields, and sends the changed ones to the device through KTSyncData.mKScan
 * when the screen is destroyed. onCreate snapshots the current KTSyncData values, builds the
 * preference hierarchy seeded from them, then registers a change listener, which onResume
 * registers again and onPause removes. The listener checks each edit and either stores it in
 * KTSyncData or puts the previous text back. onDestroy compares KTSyncData against the snapshot
 * and sends one command per changed setting between a wakeup call and a finish call.
 */
package com.torvemex.zmobile3.main.util.bluetooth.barcode.kdc080;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import com.torvemex.zmobile3.R;

/**
 * PreferenceActivity shows the hierarchy from createPreferenceHierarchy, and its preferences
 * persist into the default SharedPreferences under their keys, which is what the listener watches.
 */
public class DataProcess extends PreferenceActivity{

	private static final String TAG = "DataProcess";
	
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, so a
     * listener referenced nowhere else could be garbage collected and stop firing.
     */
    OnSharedPreferenceChangeListener prefListener;
    /**
     * Set by createPreferenceHierarchy and read by the listener and by onDestroy, so each must be
     * assigned before either of those runs.
     */
    ListPreference buttonPref;
    ListPreference formatPref;
    ListPreference terminatorPref;
    CheckBoxPreference duplicatePref;
    EditTextPreference prefixPref;
    EditTextPreference suffixPref;
    ListPreference aimPref;
    EditTextPreference startPref;
    EditTextPreference noofcharPref;
    ListPreference actionPref;

    /**
     * Snapshot of the KTSyncData values taken in onCreate; onDestroy compares against it so that
     * only settings changed on this screen are sent to the device.
     */
    int WedgeStoreBackup;
    int BarcodeFormatBackup;
    int TerminatorBackup;
    int AimIDBackup;
    int StartPositionBackup;
    int NoOfCharsBackup;
    int ActionBackup;
    String PrefixBackup;
    String SuffixBackup; 
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "DataProcess setting create");
		
        // Taken before the listener is registered, so the snapshot holds the values as they were
        // when the screen opened.
        WedgeStoreBackup = KTSyncData.WedgeStore;
        BarcodeFormatBackup = KTSyncData.BarcodeFormat;
        TerminatorBackup = KTSyncData.Terminator;
        AimIDBackup = KTSyncData.AIM_ID;
        StartPositionBackup = KTSyncData.StartPosition;
        NoOfCharsBackup = KTSyncData.NoOfChars;
        ActionBackup = KTSyncData.Action;
        PrefixBackup = KTSyncData.Prefix;
        SuffixBackup = KTSyncData.Suffix;        
        
        // Kept on KTSyncData rather than in a field here; onDestroy compares bit 0x02 of
        // KDCSettings against this copy.
        KTSyncData.KDCSettingsBackup = KTSyncData.KDCSettings;
        
        // Built and installed before the listener is registered, so the setValueIndex and setText
        // calls that seed each preference from KTSyncData do not reach the listener.
        setPreferenceScreen(createPreferenceHierarchy());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DataProcess.this);
        
        // The same instance is stored in prefListener so that onResume and onPause can register
        // and remove it.
        prefs.registerOnSharedPreferenceChangeListener(prefListener = new OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            	Log.w(TAG, "Pref key: " + key);
            	
            	// For each list preference the stored setting is the position of the chosen value
            	// in its entry-values array, not the value string; picking the third entry stores
            	// 2. The summary is then set to the chosen entry's label.
            	if (key.equals("button_preference")) {
            		String value = buttonPref.getValue();
            		KTSyncData.WedgeStore = buttonPref.findIndexOfValue(value);
            		buttonPref.setSummary(buttonPref.getEntry().toString());
            	}
            	else if (key.equals("format_preference")) {
            		String value = formatPref.getValue();
            		KTSyncData.BarcodeFormat = formatPref.findIndexOfValue(value);
            		formatPref.setSummary(formatPref.getEntry().toString());
            	}
            	else if (key.equals("terminator_preference")) {
            		String value = terminatorPref.getValue();
            		KTSyncData.Terminator = terminatorPref.findIndexOfValue(value);
            		terminatorPref.setSummary(terminatorPref.getEntry().toString());
            	}
            	else if (key.equals("aim_preference")) {
            		String value = aimPref.getValue();
            		KTSyncData.AIM_ID = aimPref.findIndexOfValue(value);
            		aimPref.setSummary(aimPref.getEntry().toString());
            	}
            	else if (key.equals("action_preference")) {
            		String value = actionPref.getValue();
            		KTSyncData.Action = actionPref.findIndexOfValue(value);
            		actionPref.setSummary(actionPref.getEntry().toString());
            	}
            	else if (key.equals("prefix_preference")) {
            		// Accepts at most 11 characters, matching the LengthFilter(11) on the dialog:
            		// an 11-character prefix is stored, and a 12-character one is replaced by the
            		// previous KTSyncData.Prefix. The restoring setText persists again, so the
            		// listener can run once more with the old text, which then passes.
            		if (prefixPref.getText().toString().length() < 12) {
            			KTSyncData.Prefix = prefixPref.getText().toString();
            			prefixPref.setSummary(KTSyncData.Prefix);
            		} else {
            			prefixPref.setText(KTSyncData.Prefix);
            		}
            	}
            	else if (key.equals("suffix_preference")) {
            		// Same 11-character limit and restore rule as the prefix, applied to
            		// KTSyncData.Suffix.
            		if (suffixPref.getText().toString().length() < 12) {
            			KTSyncData.Suffix = suffixPref.getText().toString();
            			suffixPref.setSummary(KTSyncData.Suffix);
            		} else {
            			suffixPref.setText(KTSyncData.Suffix);
            		}
            	}
            	else if (key.equals("start_preference")) {
            		// A non-numeric text makes parseInt throw NumberFormatException. An empty text
            		// or a value of 1000 or more is reverted to the stored StartPosition. Negative
            		// values are not rejected here.
            		if (startPref.getText().length() > 0 && Integer.parseInt(startPref.getText().toString()) < 1000) {
            			KTSyncData.StartPosition = Integer.parseInt(startPref.getText().toString());
            			startPref.setSummary(Integer.toString(KTSyncData.StartPosition));
            		} else {
            			startPref.setText(Integer.toString(KTSyncData.StartPosition));
            		}
            	}
            	else if (key.equals("noofchar_preference")) {
            		// This follows the same rule as start position: values below 1000 are
            		// accepted, and an empty text is reverted.
            		if (noofcharPref.getText().length() > 0 && Integer.parseInt(noofcharPref.getText().toString()) < 1000) {
            			KTSyncData.NoOfChars = Integer.parseInt(noofcharPref.getText().toString());
            			noofcharPref.setSummary(Integer.toString(KTSyncData.NoOfChars));
            		} else {
            			noofcharPref.setText(Integer.toString(KTSyncData.NoOfChars));
            		}
            	}
            }
        });
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on resume because onPause removes it; while the screen is paused,
        // preference changes are not copied into KTSyncData.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(prefListener);
    }
	
    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(prefListener);
    }
    
	@Override
	public void onDestroy() {
		Log.d(TAG, "DataProcess setting onDestry");
		
		// Every command is sent between WakeupCommand and FinishCommand, and both calls run even
		// when no setting changed.
		KTSyncData.mKScan.WakeupCommand();

		// First send GnDS command to enable / disable duplicate data
		KTSyncData.KDCSettings = KTSyncData.KDCSettings & ~0x02;	// disable duplicate data
		if(duplicatePref.isChecked()) {
			KTSyncData.KDCSettings = KTSyncData.KDCSettings | 0x02;	// enable duplicate data
		}

		if((KTSyncData.KDCSettings & 0x02) != (KTSyncData.KDCSettingsBackup & 0x02)) {
			KTSyncData.mKScan.SendCommandWithValue("GnDS", (KTSyncData.KDCSettings & 0x02) != 0 ? 1 : 0);
		}

		// Each remaining setting is sent only when it differs from the onCreate snapshot. Integer
		// settings go through SendCommandWithValue, and the prefix and suffix strings go through
		// SendCommandFixData.
		if(KTSyncData.WedgeStore != WedgeStoreBackup) {
			KTSyncData.mKScan.SendCommandWithValue("U", KTSyncData.WedgeStore);
		}		
				
		if(KTSyncData.BarcodeFormat != BarcodeFormatBackup) {
			KTSyncData.mKScan.SendCommandWithValue("w", KTSyncData.BarcodeFormat);
		}		
		
		if(KTSyncData.Terminator != TerminatorBackup) {
			KTSyncData.mKScan.SendCommandWithValue("GTS", KTSyncData.Terminator);
		}
		
		if(KTSyncData.AIM_ID != AimIDBackup) {
			KTSyncData.mKScan.SendCommandWithValue("GESA", KTSyncData.AIM_ID);
		}
		
		if(KTSyncData.Action != ActionBackup) {
			KTSyncData.mKScan.SendCommandWithValue("GEST", KTSyncData.Action);
		}
		
		if(KTSyncData.Prefix.equals(PrefixBackup) != true) {
			KTSyncData.mKScan.SendCommandFixData("GESP", KTSyncData.Prefix );
		}
		
		if(KTSyncData.Suffix.equals(SuffixBackup) != true) {
			KTSyncData.mKScan.SendCommandFixData("GESS", KTSyncData.Suffix );
		}
	
		if(KTSyncData.StartPosition != StartPositionBackup) {
			KTSyncData.mKScan.SendCommandWithValue("GESO", KTSyncData.StartPosition);
		}
		
		if(KTSyncData.NoOfChars != NoOfCharsBackup) {
			KTSyncData.mKScan.SendCommandWithValue("GESL", KTSyncData.NoOfChars);
		}
		
		KTSyncData.mKScan.FinishCommand();
		
		// Called last, after the command sequence has finished.
		super.onDestroy();
	}
	
    /**
     * Builds three categories: data settings, edit settings and partial-data settings. Each
     * preference is looked up by key and created only when the lookup returns null. In both cases
     * it is then seeded from KTSyncData, so the screen opens showing the current shared values.
     */
    private PreferenceScreen createPreferenceHierarchy() {
    	PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
    	{
    		PreferenceCategory category = new PreferenceCategory(this);
    		category.setTitle(R.string.data_preferences);
    		root.addPreference(category);

			// wedge store
            buttonPref = (ListPreference) findPreference("button_preference");
            if (buttonPref == null) {
            	buttonPref = new ListPreference(this);
            	buttonPref.setEntries(R.array.entries_wedge_store_preference);
            	buttonPref.setEntryValues(R.array.entryvalues_five_preference);
            	buttonPref.setDialogTitle(R.string.dialog_title_preference);                	
            	buttonPref.setKey("button_preference");
            	buttonPref.setTitle(R.string.title_wedge_store_preference);
                category.addPreference(buttonPref);
            }

            // KTSyncData.WedgeStore must be a valid position in this preference's entry array,
            // because the next line reads the label of the selected entry.
            buttonPref.setValueIndex(KTSyncData.WedgeStore);
            buttonPref.setSummary(buttonPref.getEntry().toString());

			// barode data format
            formatPref = (ListPreference) findPreference("format_preference");
            if (formatPref == null) {
            	formatPref = new ListPreference(this);
            	formatPref.setEntries(R.array.entries_data_format_preference);
            	formatPref.setEntryValues(R.array.entryvalues_two_preference);
            	formatPref.setDialogTitle(R.string.dialog_title_preference);                	
            	formatPref.setKey("format_preference");
            	formatPref.setTitle(R.string.title_data_format_preference);
                category.addPreference(formatPref);
            }

            // Same rule as the wedge store: BarcodeFormat must index an existing entry.
            formatPref.setValueIndex(KTSyncData.BarcodeFormat);
            formatPref.setSummary(formatPref.getEntry().toString());
            
            // terminator
            terminatorPref = (ListPreference) findPreference("terminator_preference");
            if (terminatorPref == null) {
            	terminatorPref = new ListPreference(this);
            	terminatorPref.setEntries(R.array.entries_terminator_preference);
            	terminatorPref.setEntryValues(R.array.entryvalues_nine_preference);
            	terminatorPref.setDialogTitle(R.string.dialog_title_preference);                	
            	terminatorPref.setKey("terminator_preference");
            	terminatorPref.setTitle(R.string.title_terminator_preference);
                category.addPreference(terminatorPref);
            }

            terminatorPref.setValueIndex(KTSyncData.Terminator);
            terminatorPref.setSummary(terminatorPref.getEntry().toString());
            
			// Duplicate
            duplicatePref = (CheckBoxPreference) findPreference("duplicate_preference");
            if (duplicatePref == null) {
            	duplicatePref = new CheckBoxPreference(this);
            	duplicatePref.setKey("duplicate_preference");
            	duplicatePref.setTitle(R.string.title_duplicate_preference);
                category.addPreference(duplicatePref);
            }

            // The checkbox starts from bit 0x02 of KDCSettings, and its state is read back only in
            // onDestroy.
            duplicatePref.setChecked((KTSyncData.KDCSettings & 0x02) != 0);
    	}

    	{
    		PreferenceCategory category = new PreferenceCategory(this);
    		category.setTitle(R.string.edit_preferences);
    		root.addPreference(category);

			// prefix
            prefixPref = (EditTextPreference) findPreference("prefix_preference");
            if (prefixPref == null) {
            	prefixPref = new EditTextPreference(this);
            	prefixPref.setDialogTitle(R.string.dialog_title_prefix_preference);
            	prefixPref.setKey("prefix_preference");
            	prefixPref.setTitle(R.string.title_prefix_preference);
                category.addPreference(prefixPref);
        		EditText et = prefixPref.getEditText();
        		InputFilter[] filterArray = new InputFilter[1];
        		// Caps typed input at 11 characters, the same limit the listener checks with
        		// length < 12.
        		filterArray[0] = new  InputFilter.LengthFilter(11);
        		et.setFilters(filterArray);
            }

            prefixPref.setSummary(KTSyncData.Prefix);
            // Persists the current prefix as this preference's text; the listener is not yet
            // registered, so KTSyncData is left as it is.
            prefixPref.setText(KTSyncData.Prefix);

			// sufffix
            suffixPref = (EditTextPreference) findPreference("suffix_preference");
            if (suffixPref == null) {
            	suffixPref = new EditTextPreference(this);
            	suffixPref.setDialogTitle(R.string.dialog_title_suffix_preference);
            	suffixPref.setKey("suffix_preference");
            	suffixPref.setTitle(R.string.title_suffix_preference);
            	category.addPreference(suffixPref);
        		EditText et = suffixPref.getEditText();
        		InputFilter[] filterArray = new InputFilter[1];
        		filterArray[0] = new  InputFilter.LengthFilter(11);
        		et.setFilters(filterArray);
            }

            suffixPref.setSummary(KTSyncData.Suffix);
            suffixPref.setText(KTSyncData.Suffix);
            
			// AIM ID
            aimPref = (ListPreference) findPreference("aim_preference");
            if (aimPref == null) {
            	aimPref = new ListPreference(this);
            	aimPref.setEntries(R.array.entries_aim_preference);
            	aimPref.setEntryValues(R.array.entryvalues_three_preference);
            	aimPref.setDialogTitle(R.string.dialog_title_preference);                	
            	aimPref.setKey("aim_preference");
            	aimPref.setTitle(R.string.title_aim_preference);
                category.addPreference(aimPref);
            }

            // AIM_ID must be a valid position in the AIM entry array for setValueIndex and the
            // summary lookup.
            aimPref.setValueIndex(KTSyncData.AIM_ID);
            aimPref.setSummary(aimPref.getEntry().toString());
    	}

    	{
    		PreferenceCategory category = new PreferenceCategory(this);
    		category.setTitle(R.string.partial_preferences);
    		root.addPreference(category);

			// start position
            startPref = (EditTextPreference) findPreference("start_preference");
            if (startPref == null) {
            	startPref = new EditTextPreference(this);
            	startPref.setDialogTitle(R.string.dialog_title_number_preference);
            	startPref.setKey("start_preference");
            	startPref.setTitle(R.string.title_start_preference);
                category.addPreference(startPref);
                EditText et = startPref.getEditText();
        		// A number-only input type keeps the text parseable by the listener's parseInt;
        		// the listener reverts an empty entry.
        		et.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            // The summary and stored text are the decimal form of the shared integer, and the
            // listener parses them back with parseInt.
            startPref.setSummary(Integer.toString(KTSyncData.StartPosition));
            startPref.setText(Integer.toString(KTSyncData.StartPosition));

			// number of charactors
            noofcharPref = (EditTextPreference) findPreference("noofchar_preference");
            if (noofcharPref == null) {
            	noofcharPref = new EditTextPreference(this);
            	noofcharPref.setDialogTitle(R.string.dialog_title_noofchar_preference);
            	noofcharPref.setKey("noofchar_preference");
            	noofcharPref.setTitle(R.string.title_noofchar_preference);
                category.addPreference(noofcharPref);
                EditText et = noofcharPref.getEditText();
        		// Same number-only input as the start position, so the listener's parseInt
        		// receives digits.
        		et.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            noofcharPref.setSummary(Integer.toString(KTSyncData.NoOfChars));
            noofcharPref.setText(Integer.toString(KTSyncData.NoOfChars));
            
            // action
            actionPref = (ListPreference) findPreference("action_preference");
            if (actionPref == null) {
            	actionPref = new ListPreference(this);
            	actionPref.setEntries(R.array.entries_action_preference);
            	// Shares its entry-values array with the data format list, so both store an index
            	// into the same set of values.
            	actionPref.setEntryValues(R.array.entryvalues_two_preference);

            	actionPref.setDialogTitle(R.string.dialog_title_preference);                	
            	actionPref.setKey("action_preference");
            	actionPref.setTitle(R.string.title_action_preference);
                category.addPreference(actionPref);
            }

            // KTSyncData.Action must index an existing entry for the summary lookup on the next
            // line.
            actionPref.setValueIndex(KTSyncData.Action);
            actionPref.setSummary(actionPref.getEntry().toString());
    	}
    	
    	// Returned to onCreate, which installs it with setPreferenceScreen before registering the
    	// listener.
    	return root;
    }
}
