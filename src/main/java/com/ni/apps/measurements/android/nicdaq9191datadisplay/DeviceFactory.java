package com.ni.apps.measurements.android.nicdaq9191datadisplay;

import android.content.Context;

import com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview.ApplicationConfig;

/**
 * The DeviceFactory class is used to access the current active device in the application.
 * 
 * It provides the corresponding device depending on the device type saved on preferences file.
 */
public class DeviceFactory {

	private static DeviceFactory instance = null;
	private boolean mNeedsToUpdateDevice;
	private Device mActiveDevice;

	private DeviceFactory() {
		// Exists only to defeat instantiation.
		mActiveDevice = null;
		mNeedsToUpdateDevice = true;
	}

	/**
	 * Gets the single DeviceFactory instance, creating it on first use.
	 * 
	 * @return DeviceFactory The shared factory instance.
	 */
	public static DeviceFactory getInstance() {
		if(instance == null) {
			instance = new DeviceFactory();
		}
		return instance;
	}

	/**
	 * Gets the corresponding device  depending on the device type saved on preferences file.
	 * 
	 * @param context The context to use
	 * 
	 * @return A Device object:
	 * 			- SimulatedDevice if the simulated device type is selected
	 * 			- NicDAQ9191Module if the NI cDAQ-9191 device type is selected
	 */
	public Device getActiveDevice(Context context) {
		// The stored UPDATE_DEVICE flag decides whether to rebuild, not the previous field value.
		// It defaults to true when it was never set.
		this.mNeedsToUpdateDevice = ApplicationConfig.getPreferencesValue(context, ApplicationConfig.UPDATE_DEVICE, true);
		
		if(this.mNeedsToUpdateDevice) {
			//if a previously activated device exists, stop it
			if ((this.mActiveDevice != null) && (this.mActiveDevice.isGeneratingDeviceDataNotifications())) {
				this.mActiveDevice.stopDevice();
			}
			
			// Cleared before rebuilding, so later calls reuse the cached device until something
			// sets the flag again.
			ApplicationConfig.setPreferencesValue(context, ApplicationConfig.UPDATE_DEVICE, false);
			this.mActiveDevice = null;
		}
		
		if(this.mActiveDevice == null) {
			// This string doubles as the default, so an unset device type matches it.
			String deviceAvailable = context.getString(R.string.unavailable_device);
			String deviceType = ApplicationConfig.getPreferencesValue(context, ApplicationConfig.CURRENT_DEVICE_TYPE, deviceAvailable);
	
			// A missing or unknown type shows a dialog and returns null, so callers must handle
			// null.
			if(deviceType.equals(deviceAvailable)) {
				this.mActiveDevice = null;
				ApplicationConfig.showDialog(context, R.string.error_dialog_title, R.string.error_no_device_selected);
			} else if(deviceType.equals(ApplicationConfig.SIMULATED_DEVICE_TYPE)) {
				this.mActiveDevice = new SimulatedDevice(context);
			} else if(deviceType.equals(ApplicationConfig.CDAQ_9191_DEVICE_TYPE)) {
				this.mActiveDevice =  new NicDAQ9191Module(context, "NI cDAQ-9191");
			} else {
				this.mActiveDevice = null;
				ApplicationConfig.showDialog(context, R.string.error_dialog_title, R.string.unsupported_device);
			}
		}
		return this.mActiveDevice;
	}

	/**
	 * Stores a full simulated configuration: 1000 samples at rate 1000, and the first channel
	 * enabled as voltage with all others disabled. Always returns true.
	 */
	public static boolean setSimulatedDeviceAsActive(Context context) {
		ApplicationConfig.setPreferencesValue(context, ApplicationConfig.IS_FIRST_TIME_RUNNING, false);
		ApplicationConfig.setPreferencesValue(context, ApplicationConfig.CURRENT_DEVICE_TYPE, ApplicationConfig.SIMULATED_DEVICE_TYPE);
		ApplicationConfig.setPreferencesValue(context, ApplicationConfig.TIMING_SAMPLES_PREFERENCE, "1000");
		ApplicationConfig.setPreferencesValue(context, ApplicationConfig.TIMING_RATE_PREFERENCE, "1000");
		ApplicationConfig.setPreferencesValue(context, ApplicationConfig.DEVICE_CHANNELS_AVAILABLE, ApplicationConfig.SIMULATED_DEVICE_CHANNELS);
		ApplicationConfig.setPreferencesValue(context, ApplicationConfig.CHANNEL_KEY + ApplicationConfig.AVAILABLE_CHANNELS[0], true);
		ApplicationConfig.setPreferencesValue(context, ApplicationConfig.CHANNEL_CONFIGURATION + ApplicationConfig.AVAILABLE_CHANNELS[0], ApplicationConfig.CHANNEL_CONFIGURATION_VOLTAGE);
		for(int channel=1; channel<ApplicationConfig.AVAILABLE_CHANNELS.length; channel++) {
			ApplicationConfig.setPreferencesValue(context, ApplicationConfig.CHANNEL_KEY + ApplicationConfig.AVAILABLE_CHANNELS[channel], false);
		}
		
		// Written last, so the next getActiveDevice drops the cached device and builds the
		// simulated one.
		ApplicationConfig.setPreferencesValue(context, ApplicationConfig.UPDATE_DEVICE, true);

		return true;
	}
}
