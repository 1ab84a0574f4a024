/*
 * Settings screen that shows the selected acquisition device, offers fixed lists for sample count
 * and rate, and lets the user choose which channels are enabled. onCreate loads the preference
 * tree from XML, adds the two timing lists in code and fills the channel category from the stored
 * per-channel enable flags; onNewIntent repeats the device and channel setup for a reused
 * instance. Preference writes reach onSharedPreferenceChanged, which refreshes titles and
 * summaries on the UI thread and sets UPDATE_DEVICE so the device is reconfigured. The static
 * channel count read in setupCurrentDevice sizes the channel selection dialog.
 */
package com.ni.apps.measurements.android.nicdaq9191datadisplay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview.ApplicationConfig;

import java.util.ArrayList;

public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

	private Preference mCurrentDevice;
	private PreferenceCategory mTimingCategory;
	private ListPreference mSamplesPreference;
	private ListPreference mRatePreference;
	private ChannelCategoryPreference mDeviceChannels;
	private Preference mAddChannel;
	
	/**
	 * Static, so it is shared by every instance of this screen; it is rewritten on each
	 * setupCurrentDevice call and is used both as the dialog array size and as an index bound into
	 * AVAILABLE_CHANNELS.
	 */
	private static int mAvailableChannels;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The XML has to be loaded before the findPreference calls below, which look up its
		// categories and entries by key.
		addPreferencesFromResource(R.xml.device_settings);
		
		//Setup the applicationTitle bar
		setContentView(R.layout.preferences_screen_layout);
		LinearLayout container = (LinearLayout)findViewById(R.id.screen_container);
		container.setBackgroundColor(getResources().getColor(R.color.blackColor));
		TextView applicationTitle = (TextView)findViewById(R.id.activity_title);
		// Tapping the title bar closes the screen, so it acts as a back button.
		applicationTitle.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//set up current device
		setupCurrentDevice();
		
		//set up timing preferences
		mTimingCategory = (PreferenceCategory) findPreference(getString(R.string.timing_category_key));
		// mTimingCategory must already be assigned, because both helpers add their list to it.
		setupSamplePreference();
		setupRatePreference();
		
		//set up device channels
		mDeviceChannels = (ChannelCategoryPreference) findPreference(getString(R.string.channels_category_key));
		// mAddChannel must be set before setupAddChannelPreference, which clears the category and
		// then re-adds this entry.
		mAddChannel = findPreference(getString(R.string.add_channel_key));
		mAddChannel.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showChannelsDialog();
				// Returning false leaves the preference's default click handling in place.
				return false;
			}
		});
		setupAddChannelPreference();
		
		// Registered last so that every field the handler dereferences is assigned before any
		// change can arrive.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onDestroy() {
		// Registered in onCreate, so a finished screen stops getting preference changes.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
               
        // The device type and channel count may have changed while this instance was in the
        // background, so both are re-read; the timing lists are left as they are.
        setupCurrentDevice();
        setupAddChannelPreference();
    }
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A final copy is needed so the anonymous Runnable can capture the key.
		final String preferencesKey = key;
		
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				
				// For a cDAQ device the title is the module name and the summary is the host name;
				// a simulated device shows only its type.
				if(preferencesKey.equals(ApplicationConfig.CURRENT_DEVICE_TYPE) || preferencesKey.equals(ApplicationConfig.CURRENT_DEVICE_HOST_NAME)){
					String currentDevice = ApplicationConfig.getPreferencesValue(PreferencesActivity.this, ApplicationConfig.CURRENT_DEVICE_TYPE, "");
					if(currentDevice.equals(ApplicationConfig.SIMULATED_DEVICE_TYPE)){
						mCurrentDevice.setTitle(ApplicationConfig.SIMULATED_DEVICE_TYPE);
						mCurrentDevice.setSummary("");
					}else if(currentDevice.equals(ApplicationConfig.CDAQ_9191_DEVICE_TYPE)){
						mCurrentDevice.setTitle(ApplicationConfig.getPreferencesValue(PreferencesActivity.this, ApplicationConfig.NETWORK_DEVICE_MODULE_NAME, ""));
						mCurrentDevice.setSummary(ApplicationConfig.getPreferencesValue(PreferencesActivity.this, ApplicationConfig.CURRENT_DEVICE_HOST_NAME, ""));
					}else {
						ApplicationConfig.Log(Log.INFO,"Unsupported Device ");
					}
				}
				
				if(preferencesKey.equals(ApplicationConfig.TIMING_SAMPLES_PREFERENCE)){	
					if(mSamplesPreference != null){
						String samples = ApplicationConfig.getPreferencesValue(PreferencesActivity.this, ApplicationConfig.TIMING_SAMPLES_PREFERENCE, "");
						// Keeps the list's selection in step with the stored value when the value
						// was written somewhere else.
						mSamplesPreference.setValue(samples);
						// The summary shows the entry label rather than the stored value, and it
						// is empty if the stored value matches no entry value.
						samples = entryValueOf(samples,ApplicationConfig.SAMPLE_PREFERENCES_ENTRIES,ApplicationConfig.SAMPLE_PREFERENCES_ENTRY_VALUES);
						mSamplesPreference.setSummary(samples);
						// Any change to sample count or rate marks the device for reconfiguration.
						ApplicationConfig.setPreferencesValue(PreferencesActivity.this, ApplicationConfig.UPDATE_DEVICE, true);
					}
				}else if(preferencesKey.equals(ApplicationConfig.TIMING_RATE_PREFERENCE)){
					if(mRatePreference != null){
						String rate = ApplicationConfig.getPreferencesValue(PreferencesActivity.this, ApplicationConfig.TIMING_RATE_PREFERENCE, "");
						mRatePreference.setValue(rate);
						rate = entryValueOf(rate,ApplicationConfig.RATE_PREFERENCES_ENTRIES,ApplicationConfig.RATE_PREFERENCES_ENTRY_VALUES);
						mRatePreference.setSummary(rate);
						ApplicationConfig.setPreferencesValue(PreferencesActivity.this, ApplicationConfig.UPDATE_DEVICE, true);
					}
				}else if(preferencesKey.startsWith(ApplicationConfig.CHANNEL_CONFIGURATION)){
					// A channel configuration change sets the flag only when that channel is
					// currently listed in the category.
					ChannelPreference channelPreference = (ChannelPreference)mDeviceChannels.findPreference(preferencesKey);
					if(channelPreference != null){
						ApplicationConfig.setPreferencesValue(PreferencesActivity.this, ApplicationConfig.UPDATE_DEVICE, true);
					}
				}else if(preferencesKey.startsWith(ApplicationConfig.CHANNEL_KEY)){
					ApplicationConfig.setPreferencesValue(PreferencesActivity.this, ApplicationConfig.UPDATE_DEVICE, true);
					// An enable flag changed, so the channel list is rebuilt to match the stored
					// flags.
					setupAddChannelPreference();
					
				}
			}	
		});
	}
	
	private void setupCurrentDevice(){
		String noDeviceAvailable = getString(R.string.unavailable_device);
		// The "unavailable" text doubles as the default, so an empty store is detected by
		// comparing against it.
		String deviceType = ApplicationConfig.getPreferencesValue(this,ApplicationConfig.CURRENT_DEVICE_TYPE, noDeviceAvailable);
		Intent selecDeviceActivityIntent = new Intent(this,SelectDeviceActivity.class);
		// CLEAR_TOP together with SINGLE_TOP reuses an existing SelectDeviceActivity instead of
		// stacking a new one when the entry is tapped.
		selecDeviceActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        selecDeviceActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mCurrentDevice = findPreference(getString(R.string.current_device_key));
        mCurrentDevice.setIntent(selecDeviceActivityIntent);
        if(deviceType.equals(noDeviceAvailable)){
        	mCurrentDevice.setTitle(noDeviceAvailable);
        	Toast.makeText(this, getString(R.string.error_no_device_selected), Toast.LENGTH_LONG).show();
        }else if(deviceType.equals(ApplicationConfig.SIMULATED_DEVICE_TYPE)){
			mCurrentDevice.setTitle(ApplicationConfig.SIMULATED_DEVICE_TYPE);
			mCurrentDevice.setSummary("");
		}else if(deviceType.equals(ApplicationConfig.CDAQ_9191_DEVICE_TYPE)){
			mCurrentDevice.setTitle(ApplicationConfig.getPreferencesValue(this, ApplicationConfig.NETWORK_DEVICE_MODULE_NAME, ""));
			mCurrentDevice.setSummary(ApplicationConfig.getPreferencesValue(this, ApplicationConfig.CURRENT_DEVICE_HOST_NAME, ""));
		}else {
			ApplicationConfig.Log(Log.INFO,"Unsupported Device: " + deviceType);
			ApplicationConfig.showDialog(this, R.string.error_dialog_title, R.string.unsupported_device);
		}
        
        // Re-read on every call, so a device change seen through onNewIntent also resizes the
        // channel dialog.
        mAvailableChannels = ApplicationConfig.getPreferencesValue(this, ApplicationConfig.DEVICE_CHANNELS_AVAILABLE, ApplicationConfig.SIMULATED_DEVICE_CHANNELS);
	}
	
	private void setupSamplePreference(){
		// Built in code under the key TIMING_SAMPLES_PREFERENCE, so picking a value writes that
		// key and fires the listener above.
		mSamplesPreference = new ListPreference(this);
		mSamplesPreference.setTitle(getString(R.string.samples_preference_title));
		mSamplesPreference.setKey(ApplicationConfig.TIMING_SAMPLES_PREFERENCE);
		mSamplesPreference.setDialogTitle(R.string.samples_preference_dialog_title);
		mSamplesPreference.setEntries(ApplicationConfig.SAMPLE_PREFERENCES_ENTRIES);
		mSamplesPreference.setEntryValues(ApplicationConfig.SAMPLE_PREFERENCES_ENTRY_VALUES);
		mTimingCategory.addPreference(mSamplesPreference);
		String samples = ApplicationConfig.getPreferencesValue(this, ApplicationConfig.TIMING_SAMPLES_PREFERENCE, "");
		samples = entryValueOf(samples,ApplicationConfig.SAMPLE_PREFERENCES_ENTRIES,ApplicationConfig.SAMPLE_PREFERENCES_ENTRY_VALUES);
		mSamplesPreference.setSummary(samples);
	}
	
	private void setupRatePreference(){
		// Mirrors setupSamplePreference, using the rate key and the rate lists.
		mRatePreference = new ListPreference(this);
		mRatePreference.setTitle(R.string.rate_preference_title);
		mRatePreference.setKey(ApplicationConfig.TIMING_RATE_PREFERENCE);
		mRatePreference.setDialogTitle(R.string.rate_preference_dialog_title);
		mRatePreference.setEntries(ApplicationConfig.RATE_PREFERENCES_ENTRIES);
		mRatePreference.setEntryValues(ApplicationConfig.RATE_PREFERENCES_ENTRY_VALUES);
		mTimingCategory.addPreference(mRatePreference);
		String rate = ApplicationConfig.getPreferencesValue(this, ApplicationConfig.TIMING_RATE_PREFERENCE,"");
		rate = entryValueOf(rate,ApplicationConfig.RATE_PREFERENCES_ENTRIES,ApplicationConfig.RATE_PREFERENCES_ENTRY_VALUES);
		mRatePreference.setSummary(rate);
	}
	
	private void setupAddChannelPreference(){
		// Rebuilds the category from scratch: the add entry comes first, followed by one
		// ChannelPreference per enabled channel in AVAILABLE_CHANNELS order.
		mDeviceChannels.removeAll();
		mDeviceChannels.addPreference(mAddChannel);
		for(int i = 0; i < ApplicationConfig.AVAILABLE_CHANNELS.length; i++){
			boolean isChannelEnabled = ApplicationConfig.getPreferencesValue(this, ApplicationConfig.CHANNEL_KEY + ApplicationConfig.AVAILABLE_CHANNELS[i], false);
			if(isChannelEnabled){
				mDeviceChannels.addPreference(new ChannelPreference(this,ApplicationConfig.AVAILABLE_CHANNELS[i]));
			}
		}
	}
	
	private void showChannelsDialog(){
		// Only the first mAvailableChannels names are offered; each box starts checked if that
		// channel's stored enable flag is true.
		final CharSequence[] items = new CharSequence[mAvailableChannels];
		final boolean[] channelsValues = new boolean[mAvailableChannels];
		for(int i = 0; i < mAvailableChannels; i++){
			items[i] = ApplicationConfig.AVAILABLE_CHANNELS[i];
			channelsValues[i] = ApplicationConfig.getPreferencesValue(this, ApplicationConfig.CHANNEL_KEY + ApplicationConfig.AVAILABLE_CHANNELS[i], false);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_channels_dialog_title);
		// AlertDialog writes each toggle into the channelsValues array it was given, so the array
		// already holds the user's choices when OK is pressed and this listener has nothing to do.
		builder.setMultiChoiceItems(items, channelsValues, new DialogInterface.OnMultiChoiceClickListener() {
		    public void onClick(DialogInterface dialog, int item, boolean isChecked) {
		    	
		    }
		});
		builder.setPositiveButton(R.string.dialog_button_ok,new AlertDialog.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ArrayList<String> channels = new ArrayList<String>();
				
				for(int i = 0; i < channelsValues.length; i++){
					if(channelsValues[i]) {channels.add(items[i].toString());}
				}
				
				// Every channel up to MAXIMUM_CHANNELS_AVAILABLE that was not checked is disabled
				// and its configuration reset to voltage. For example, with 4 channels offered and
				// the first two checked, the third, the fourth and any channel beyond the offered
				// range are all cleared.
				for(int i=0; i< ApplicationConfig.MAXIMUM_CHANNELS_AVAILABLE; i++){
					if(!channels.contains(ApplicationConfig.AVAILABLE_CHANNELS[i])){
						ApplicationConfig.setPreferencesValue(PreferencesActivity.this,ApplicationConfig.CHANNEL_KEY + ApplicationConfig.AVAILABLE_CHANNELS[i],false);
						ApplicationConfig.setPreferencesValue(PreferencesActivity.this,ApplicationConfig.CHANNEL_CONFIGURATION + ApplicationConfig.AVAILABLE_CHANNELS[i],ApplicationConfig.CHANNEL_CONFIGURATION_VOLTAGE);
					}
				}
				
				
				// The checked channels are enabled only after the clearing pass, so the two passes
				// never write the same channel.
				for(String channel:channels){
					ApplicationConfig.setPreferencesValue(PreferencesActivity.this,ApplicationConfig.CHANNEL_KEY + channel,true);
				}
				
				setupAddChannelPreference();
			}
		});
		builder.setNegativeButton(getString(R.string.dialog_button_cancel),new AlertDialog.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alert = builder.create();
		// Only OK or Cancel can close the dialog; Cancel leaves all stored flags unchanged.
		alert.setCancelable(false);
		alert.show();
	}
	
	/**
	 * Linear search that returns the label at the same index as the first matching entry value, or
	 * "" when nothing matches. For example, if savedValue equals entryValues[2], the result is
	 * values[2]; both arrays must be parallel.
	 */
	private String entryValueOf(String savedValue,CharSequence[] values,CharSequence[] entryValues){
		String value = "";
		for(int i = 0; i < entryValues.length; i++){
			if(savedValue.equals(entryValues[i])){
				value = values[i].toString();
				break;
			}
		}
		return value;
	}
	
	/**
	 * Shown under the channels category. Its key is CHANNEL_CONFIGURATION plus the channel name,
	 * so any value it stores lands on that channel's configuration key, and "Voltage" is its only
	 * option. setSelectable(false) keeps it from opening its dialog.
	 */
	private class ChannelPreference extends ListPreference{
		
		private String mName;
		
		public ChannelPreference(Context context,String name) {
			super(context);
			mName = name;
			setTitle(name);
			CharSequence[] entries = {"Voltage"};
			CharSequence[] entryValues = {"Voltage"};
			setKey(ApplicationConfig.CHANNEL_CONFIGURATION+name);
			setDialogTitle(PreferencesActivity.this.getString(R.string.channel_configuration_dialog_title));
			setEntries(entries);
			setEntryValues(entryValues);
			setSelectable(false);
		}
		
		public String getName(){
			return mName;
		}
		
		@Override
		protected void onBindView(View view){
			super.onBindView(view);
			// Sets the title again from the stored name each time the row's view is bound.
			setTitle(getName());
		}
	}
	
}
