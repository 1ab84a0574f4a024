/*
 * Base for an acquisition device. It holds a name, a channel list, state, mode, sample count, rate
 * and three optional listeners, and leaves start, stop, abort and host name to subclasses. Data
 * notifications are gated by a flag switched by the begin and end methods. While the flag is set,
 * generateDeviceDataNotification reads each channel's point values under the shared channel lock
 * and passes them to the data-changed listener. Other code can take the same lock through
 * getChannelsLockObject.
 */
package com.ni.apps.measurements.android.nicdaq9191datadisplay;

import android.content.Context;

import com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview.Channel;
import com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview.DataChangedListener;
import com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview.LegendsViewListener;

import java.util.ArrayList;

public abstract class Device {

	/**
	 * Enumeration that contains the possible states of the devices.
	 */
	public enum DeviceState {
		DeviceStateAvailable,
		DeviceStateCommitted,
		DeviceStateRunning
	};
	
	/**
	 * Enumeration that specifies whether acquisition was finite or continuous
	 */
	public enum SampleMode {
		SampleModeFinite,
		SampleModeContinuous
	};
	
	private String mName;
	
	private ArrayList<Channel> mChannels;
	
	/**
	 * Shared monitor for the channel list; it is final, so every caller synchronizing through
	 * getChannelsLockObject gets the same object.
	 */
	private final Object mChannelsLockObject = new Object();
	
	private DeviceState mState;
	
	private SampleMode mMode;
	
	private int mSamples;
	
	private int mRate;
	
	/**
	 * False until beginGeneratingDeviceDataNotifications is called; while false,
	 * generateDeviceDataNotification does nothing.
	 */
	private boolean mGeneratesDeviceDataNotifications;
	
	private DataChangedListener mDataChangedListener;
	
	private LegendsViewListener mLegendsViewListener;
	
	private DataAcquisitionListener mdataAcquisitionListener;
	
	public void beginGeneratingDeviceDataNotifications() {
		mGeneratesDeviceDataNotifications = true;
	}
	
	/**
	 * Does nothing unless notifications are on and a data-changed listener is set, so it can be
	 * called before either is ready.
	 */
	public void generateDeviceDataNotification() {
		if (mGeneratesDeviceDataNotifications) {
			if (mDataChangedListener != null) {
				// Sizes and values are read under the lock, so code that changes channels under
				// the same lock cannot alter them mid-read.
				synchronized(getChannelsLockObject()) {
					int channelCount = mChannels.size();
					int maxNumberOfPoints = 0;
					float[][] channelsValues = null;
					
					// With no channels, the point count stays 0 and the value array stays null,
					// and the listener still receives both.
					if (channelCount > 0) {
						// The point count comes from the first channel only: with two channels
						// where the first holds 300 points, the listener gets 2 and 300.
						maxNumberOfPoints = mChannels.get(0).size();
						channelsValues = new float[channelCount][mChannels.get(0).maximumCapacity()];
					}
					
					for (int index=0; index < channelCount; index++) {
						// Each row is replaced by the array the channel returns, so its length is
						// whatever getPointValues gives, not the allocated capacity.
						channelsValues[index] = mChannels.get(index).getPointValues();
					}
					
					// The live channel list is passed, and the listener runs while the lock is
					// still held.
					mDataChangedListener.onDataChanged(channelCount, maxNumberOfPoints, getChannels(), channelsValues);
				}
			}
		}
	}
	
	public void endGeneratingDeviceDataNotifications() {
		mGeneratesDeviceDataNotifications = false;
	}
	
	/**
	 * Clears each channel in place; the list keeps its channels and its size.
	 */
	public void clearData() {
		ArrayList<Channel> channels = getChannels();
		int numberOfChannels = channels.size();
		
		for (int index=0; index < numberOfChannels; index++) {
			channels.get(index).clear();
		}
	}
	
	/*
	 * Constructor
	 */
	public Device(String name, ArrayList<Channel> channels) {
		mName = name;
		// The caller's list is kept by reference, so later changes to it are seen here.
		mChannels = channels;
		mDataChangedListener = null;
		mLegendsViewListener = null;
		mdataAcquisitionListener = null;
	}
	
	public abstract boolean startDevice(Context context);
	
	public abstract boolean stopDevice();
	
	public abstract boolean abortDevice();
	
	public abstract String getHostName();
	
	/*
	 * Getters and Setters
	 */
	public String getName() { return mName; }

	public ArrayList<Channel> getChannels() { return mChannels; }

	/**
	 * State and mode are null, and samples and rate zero, until their setters run; the constructor
	 * sets none of them.
	 */
	public DeviceState getDeviceState() { return mState; }

	public SampleMode getMode() { return mMode; }

	public int getSamples() { return mSamples; }

	public int getRate() { return mRate; }

	public boolean isGeneratingDeviceDataNotifications() { return mGeneratesDeviceDataNotifications; }
	
	public Object getChannelsLockObject() { return mChannelsLockObject; }
	
	public DataChangedListener getDataChangedListener() { return mDataChangedListener; }
	
	public LegendsViewListener getLegendsViewListener() { return mLegendsViewListener; }
	
	public DataAcquisitionListener getDataAcquisitionListener() { return mdataAcquisitionListener; }
	
	public void setMode(SampleMode mode) { mMode = mode; }

	public void setSamples(int samples) { mSamples = samples; }

	public void setRate(int rate) { mRate = rate; }

	public void setDeviceState(DeviceState deviceState) { mState = deviceState; }
	
	public void setDataChangedListener(DataChangedListener dataChangedListener) { mDataChangedListener = dataChangedListener; }
	
	public void setLegendsViewListener(LegendsViewListener legendsViewListener) { mLegendsViewListener = legendsViewListener; }

	public void setDataAcquisitionListener(DataAcquisitionListener dataAcquisitionListener) { mdataAcquisitionListener = dataAcquisitionListener; }
	
}
