package com.ni.apps.measurements.android.nicdaq9191datadisplay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview.ApplicationConfig;
import com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview.Channel;
import com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview.SineWaveData;

import java.util.ArrayList;
import java.util.Random;

public class SimulatedDevice extends Device {

	/**
	 * Sine table length; also the default sample count and rate when the preferences hold no
	 * value.
	 */
	private static final int mSimulatedSineValueCount = SineWaveData.SineValue.length;
	private Context mContext;
	private Thread mDataAcquisitionThread;
	private ProgressDialog spinnerDialog;
	private int mLastSample;

	final DataAcquisitionHandler mAcquireDataHandler = new DataAcquisitionHandler();

	/**
	 * Handler that is used by the getter routine to send all of its updates
	 * to the UI thread. 
	 */
	private class DataAcquisitionHandler extends Handler {
		private static final int ACQUIRE_DATA_CALLBACK = 1;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACQUIRE_DATA_CALLBACK:
				((Runnable) msg.obj).run();
				break;
			}
		}

		/**
		 * Posts a specified runnable to the message queue
		 * with a "what" value of ACQUIRE_DATA_CALLBACK.
		 * @param r Runnable that is used to update data between the UI and the worker thread.
		 */
		public void postGetterCallback(Runnable r)
		{
			postDelayedGetterCallback(r, 0);
		}

		/**
		 * Posts a specified runnable to the message queue
		 * with a "what" value of ACQUIRE_DATA_CALLBACK,
		 * to be run at a specified amount of time in the future.
		 * @param r Runnable that is used to update data between the UI and the worker thread.
		 * @param delayMillis The amount of time to wait in milliseconds before the runnable is to run.
		 */
		public void postDelayedGetterCallback(Runnable r, long delayMillis)
		{
			if (r == null) {
				throw new NullPointerException();
			}

			Message message = Message.obtain();
			message.what = ACQUIRE_DATA_CALLBACK;
			message.obj = r;

			sendMessageDelayed(message, delayMillis);
		}

		/**
		 * Removes all runnables waiting in the message queue.
		 */
		public void removeAllGetterCallbacks()
		{
			removeMessages(ACQUIRE_DATA_CALLBACK);
		}
	}

	/**
	 * Finite acquisition: one pass per second, each adding getRate() points, until getSamples()
	 * points are reached or the thread is interrupted.
	 */
	private class RunOnceThread extends Thread
	{
		private boolean mHasBeenInterrupted = false;

		@Override
		public void run()
		{
			super.run();

			boolean isDeviceCommited = commitDevice();
			if (isDeviceCommited)
			{
				setDeviceState(DeviceState.DeviceStateRunning);
				// Ceiling division, e.g. 1000 samples at rate 300 gives 3 + 1 = 4 passes. A rate
				// of 0 throws ArithmeticException here.
				int timesToGenerateData = (getSamples() / getRate());
				if (getSamples() % getRate() != 0) {
					timesToGenerateData++;
				}
				
				for (int i = 0; i < timesToGenerateData; i++) {
					if (mHasBeenInterrupted) {
						break;
					}
					
					// Once acquisition is started, test mode will generate "rate" simulated
					// samples every second until the requested number of samples is reached.
					try {
						// An interrupt during the sleep sets the flag, so this pass adds no data
						// and the loop ends.
						sleep(1000);
					} 
					catch (InterruptedException e)
					{mHasBeenInterrupted = true;}
					
					dismissSpinnerDialog();
					
					if (!mHasBeenInterrupted)
					{
						generateSimulatedData();

						mAcquireDataHandler.postGetterCallback(new Runnable() {

							@Override
							public void run() {
								generateDeviceDataNotification();
							}

						});
					}
				}
			}

			// Runs on every exit path (failed commit, completion or interrupt) and is queued after
			// the data updates, so the last notification precedes the state reset. A thread that
			// startDevice has already replaced leaves the state to the run that replaced it.
			mAcquireDataHandler.postGetterCallback(new Runnable() {

				@Override
				public void run() {
					if (mDataAcquisitionThread != null && mDataAcquisitionThread != RunOnceThread.this) {
						return;
					}
					generateDeviceDataNotification();
					endGeneratingDeviceDataNotifications();
					setDeviceState(DeviceState.DeviceStateAvailable);
					if (getDataAcquisitionListener() != null) {
						getDataAcquisitionListener().stopDataAcquisition();
					}
				}

			});
		}

		@Override
		public void interrupt() {
			// The flag is set before interrupting so a thread that is not sleeping still stops at
			// its next check.
			mHasBeenInterrupted = true;
			super.interrupt();
		}

		/**
		 * Returns true only when channels exist and no interrupt arrived. It also rewinds the sine
		 * pointer so each run starts at the table's first value.
		 */
		private boolean commitDevice() {
			boolean isCommited = false;
			boolean isError = false;

			beginGeneratingDeviceDataNotifications();
			clearData();
			generateDeviceDataNotification();

			// Initially populate the Legends Scrollview with channel names
			if (getLegendsViewListener() != null) {
				mAcquireDataHandler.postGetterCallback(new Runnable() {

					@Override
					public void run() {
						getLegendsViewListener().updateLegends(getChannels());
					}

				});
			}

			if (!mHasBeenInterrupted)
			{
				ArrayList<Channel> channels = getChannels();
				// No channels: an error dialog is posted and nothing is committed, but run() still
				// posts the final reset to Available.
				if (channels.size() == 0) {
					isError = true;
					mAcquireDataHandler.postGetterCallback(new Runnable() {
						@Override
						public void run() {
							dismissSpinnerDialog();
							ApplicationConfig.showDialog(mContext,
									R.string.error_dialog_title, 
									R.string.device_configuration_has_no_channels);
						}
					});
				}
				if (!isError) 
				{
					if (!mHasBeenInterrupted)
					{
						// Only commit the device if there wasn't a reported error	
						mLastSample = 0;
						isCommited = true;
						setDeviceState(DeviceState.DeviceStateCommitted);
					}
				}
			}

			return isCommited;
		}
	}

	private class RunContinuousThread extends Thread
	{
		private boolean mHasBeenInterrupted = false;

		@Override
		public void run()
		{
			super.run();

			boolean isDeviceCommited = commitDevice();
			if (isDeviceCommited)
			{
				setDeviceState(DeviceState.DeviceStateRunning);
				// Ends only through interrupt(); stopDevice() and the spinner's cancel button are
				// the callers here.
				while (true)
				{
					if (mHasBeenInterrupted)
					{
						break;
					}

					// Once acquisition is started, test mode will generate simulated
					// device data once a second until the runnable is stopped.
					try {
						sleep(1000);
					} 
					catch (InterruptedException e)
					{
						mHasBeenInterrupted = true;
					}
					
					dismissSpinnerDialog();
					if (!mHasBeenInterrupted) {
						generateSimulatedData();
	
						mAcquireDataHandler.postGetterCallback(new Runnable() {
	
							@Override
							public void run() {
								generateDeviceDataNotification();
							}
	
						});
					}
				}
			}

			mAcquireDataHandler.postGetterCallback(new Runnable() {

				@Override
				public void run() {
					if (mDataAcquisitionThread != null && mDataAcquisitionThread != RunContinuousThread.this) {
						return;
					}
					generateDeviceDataNotification();
					endGeneratingDeviceDataNotifications();
					setDeviceState(DeviceState.DeviceStateAvailable);
					if (getDataAcquisitionListener() != null) {
						getDataAcquisitionListener().stopDataAcquisition();
					}
				}

			});
		}

		@Override
		public void interrupt() {
			mHasBeenInterrupted = true;
			dismissSpinnerDialog();
			super.interrupt();
		}

		private boolean commitDevice() {
			boolean isCommited = false;
			boolean isError = false;

			beginGeneratingDeviceDataNotifications();
			clearData();
			generateDeviceDataNotification();

			// Initially populate the Legends Scrollview with channel names
			if (getLegendsViewListener() != null) {
				mAcquireDataHandler.postGetterCallback(new Runnable() {

					@Override
					public void run() {
						getLegendsViewListener().updateLegends(getChannels());
					}

				});
			}

			if (!mHasBeenInterrupted)
			{
				ArrayList<Channel> channels = getChannels();
				if (channels.size() == 0) {
					isError = true;
					mAcquireDataHandler.postGetterCallback(new Runnable() {
						@Override
						public void run() {
							dismissSpinnerDialog();
							ApplicationConfig.showDialog(mContext,
									R.string.error_dialog_title, 
									R.string.device_configuration_has_no_channels);
						}
					});
				}
				if (!isError) 
				{
					if (!mHasBeenInterrupted)
					{
						// Only commit the device if there wasn't a reported error	
						isCommited = true;
						mLastSample = 0;
						setDeviceState(DeviceState.DeviceStateCommitted);
					}
				}
			}

			return isCommited;
		}
	}

	public SimulatedDevice(Context context) {
		// Initial capacity only; the enabled channels are added below.
		super("Simulated Device", new ArrayList<Channel>(4));

		mContext = context;

		// Read the timing settings from Shared Preferences
		int samples = Integer.parseInt(ApplicationConfig.getPreferencesValue(context, 
				ApplicationConfig.TIMING_SAMPLES_PREFERENCE,
				("" + mSimulatedSineValueCount)));
		int rate = Integer.parseInt(ApplicationConfig.getPreferencesValue(context, 
				ApplicationConfig.TIMING_RATE_PREFERENCE,
				("" + mSimulatedSineValueCount)));

		super.setSamples(samples);
		super.setRate(rate);
		
		mLastSample = 0;

		// Add channels to the simulated device, if they have been enabled in Shared Preferences
		ArrayList<Channel> channels = getChannels();
		int numberAvailableChannels = ApplicationConfig.getPreferencesValue(context, 
				ApplicationConfig.DEVICE_CHANNELS_AVAILABLE, 
				ApplicationConfig.SIMULATED_DEVICE_CHANNELS);
		// AVAILABLE_CHANNELS and colors must have at least numberAvailableChannels entries. Order
		// fixes each channel's list index, which sets its offset in generateSimulatedData.
		for (int i = 0; i < numberAvailableChannels; i++) {
			boolean isChannelEnabled = ApplicationConfig.getPreferencesValue(context, 
					(ApplicationConfig.CHANNEL_KEY + ApplicationConfig.AVAILABLE_CHANNELS[i]), 
					false);
			if (isChannelEnabled) {
				channels.add(new Channel(samples, ApplicationConfig.AVAILABLE_CHANNELS[i], ApplicationConfig.colors[i], true));
			}
		}

		mDataAcquisitionThread = null;
		setDeviceState(DeviceState.DeviceStateAvailable);
	}

	@Override
	public boolean startDevice(Context context) {
		boolean isDeviceStarted = true;

		// Stop the device in case it was started
		if (mDataAcquisitionThread != null) {
			// The old thread still posts its own final reset callback when it stops; that callback
			// sees it was replaced and leaves the new run alone.
			mDataAcquisitionThread.interrupt();
			mDataAcquisitionThread = null;
		}

		if (getMode() == SampleMode.SampleModeContinuous)
		{
			mDataAcquisitionThread = new RunContinuousThread();
		}
		else // (getMode() == SampleMode.SampleModeFinite)
		{
			mDataAcquisitionThread = new RunOnceThread();		
		}

		// Drops updates still queued by an earlier run so they don't reach the new one.
		mAcquireDataHandler.removeAllGetterCallbacks(); 

		mContext = context;
		// Setup the progress dialog (spinner) that will be shown while the simulated
		// device is running.
		setupSpinnerDialog();

		mDataAcquisitionThread.start();

		return isDeviceStarted;
	}

	/**
	 * Appends getRate() points to every channel. Channel n is offset by n (channel 2 sits around
	 * 2.0) so the traces don't overlap.
	 */
	void generateSimulatedData() {
		ArrayList<Channel> channels = getChannels();

		Random random = new Random(System.currentTimeMillis());
		int numbeOfChannels = channels.size();

		int numberOfSamples = getRate();
		for (int i = 0; i < numberOfSamples; i++)
		{
			// Locked per sample row so readers never see channels with differing point counts.
			synchronized (getChannelsLockObject()) {
				// Add point to each channel
				for (int chan = 0; chan < numbeOfChannels; chan++) {
					Channel channel = channels.get(chan);

					// nextInt(100) is 0..99; minus 50 and divided by 1000 gives -0.05..0.049.
					float randomNoise = (random.nextInt(100) - 50) / 1000.0f; // -0.05 to 0.049
					float addData = SineWaveData.SineValue[mLastSample % mSimulatedSineValueCount] + chan + randomNoise;

					channel.addPointValue(addData);
				}
			}

			mLastSample++;

			// Check if finite should be stopped
			if (mLastSample == getSamples()) {
				if (getMode() == SampleMode.SampleModeFinite) {
					break;
				}
			}

			// Reset the pointer (for continuous mode). A finite run keeps counting, so its stop
			// check above sees every sample it generates.
			if (mLastSample == mSimulatedSineValueCount && getMode() == SampleMode.SampleModeContinuous)
			{
				mLastSample = 0;
			}
		}
	}

	private void setupSpinnerDialog() {
		spinnerDialog = new ProgressDialog(mContext);

		//Set the spinner message
		spinnerDialog.setMessage(mContext.getString(R.string.spinnerDialogMessage));

		//Don't allow the dialog to be cancelable, button press can only kill it
		spinnerDialog.setCancelable(false);

		//If the user tries to cancel the dialog, this will kill the main generate task and dismiss the dialog
		spinnerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// The dialog is not cancelable, so this runs only on a programmatic cancel().
				if (mDataAcquisitionThread.isAlive())
				{
					mDataAcquisitionThread.interrupt();
					mDataAcquisitionThread = null;
				}
			}
		});

		//Set the progress dialog button, only button allowed to dismiss the dialog
		spinnerDialog.setButton3(mContext.getString(R.string.dialog_button_cancel),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {            	                
				if (mDataAcquisitionThread.isAlive())
				{
					mDataAcquisitionThread.interrupt();
					mDataAcquisitionThread = null;
				}
			}
		});

		spinnerDialog.show();
	}

	private void dismissSpinnerDialog() {
		// Null until the first startDevice().
		if (spinnerDialog != null) { 
			if (spinnerDialog.isShowing()) {
				spinnerDialog.dismiss();
			}
		}
	}

	@Override
	public boolean abortDevice() {
		// Does not interrupt the acquisition thread; only notifications and state are reset.
		// Always returns false.
		endGeneratingDeviceDataNotifications();

		setDeviceState(DeviceState.DeviceStateAvailable);

		return false;
	}

	@Override
	public boolean stopDevice() {
		boolean isDeviceStopped = true;

		// The thread's final callback performs the state reset and listener stop.
		if (mDataAcquisitionThread != null) {
			mDataAcquisitionThread.interrupt();
			mDataAcquisitionThread = null;
		}

		return isDeviceStopped;
	}

	@Override
	public String getHostName() {
		// Simulated device doesn't have a host name
		return "";
	}	
}
