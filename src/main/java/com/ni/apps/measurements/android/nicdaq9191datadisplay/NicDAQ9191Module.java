package com.ni.apps.measurements.android.nicdaq9191datadisplay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview.ApplicationConfig;
import com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview.Channel;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class NicDAQ9191Module extends Device {

	/**
	 * Handler() binds to the Looper of the thread that constructs this module. Callbacks posted
	 * from the acquisition and timer threads run on that thread.
	 */
	final DataAcquisitionHandler mAcquireDataHandler = new DataAcquisitionHandler();
	private String mHostName;
	private Thread mDataAcquisitionThread;
	private Timer mUpdateUITimer;
	private ProgressDialog spinnerDialog;
	private Context mContext;
		
	public NicDAQ9191Module(Context context, String name) {
		super(name, new ArrayList<Channel>(1));
		mContext = context;
		mHostName = ApplicationConfig.getPreferencesValue(mContext, ApplicationConfig.CURRENT_DEVICE_HOST_NAME, "");
		mDataAcquisitionThread = null;
		mUpdateUITimer = null;
	}

	@Override
	public boolean startDevice(Context context) {
		boolean result = true;
		// The context is replaced on every start, so dialogs attach to the caller's current
		// context.
		mContext = context;
		
		//Make sure the current thread is terminated
		if (mDataAcquisitionThread != null) {
			mDataAcquisitionThread.interrupt();
			mDataAcquisitionThread = null;
		}
		
		//Create the thread, and execute data acquisition on it.
		String dataURLString = "http://" + mHostName + String.format(ApplicationConfig.NETWORK_DEVICE_DATA_PATH, "myTaskFA");
		try {
			URL dataURL = new URL(dataURLString);
			// The mode is read once per start. Continuous mode streams until stopped, and the
			// other mode stops after a set number of samples.
			if (getMode() == SampleMode.SampleModeContinuous)
				mDataAcquisitionThread = new RunContinuousThread(dataURL);
			else
				mDataAcquisitionThread = new RunOnceThread(dataURL);
			// Drops queued timer refreshes and end-of-run callbacks from an earlier run.
			// SHOW_ERROR_DIALOG messages are kept.
			mAcquireDataHandler.removeAllGetterCallbacks();
			setupSpinnerDialog();
			mDataAcquisitionThread.start();	
			startTimer();
		} catch (MalformedURLException e) {
			ApplicationConfig.Log(ApplicationConfig.LEVEL_ERROR, "Error creating the device URL to stream data");
			ApplicationConfig.showDialog(mContext, R.string.error_dialog_title, R.string.network_device_bad_url_error);
			result = false;
		} catch (Exception e) {
			ApplicationConfig.showDialog(mContext, R.string.error_dialog_title, R.string.network_device_data_acquisition_error);
			result = false;
		}		
		
		return result;
	}

	/**
	 * This method updates and sets the configuration of the device channels
	 * 
	 * @param configurationWithCoercedvalues is the JSON object that represents the device channels after 
	 *        coercion has taken place
	 * 
	 */
	private void updateDeviceChannels(JSONObject configurationWithCoercedvalues) {
		
		JSONSerialization JSONserialization = new JSONSerialization();		
		//First update the timing settings for the device. This may not match what was originally requested
		//because the server may coerce the values to match device capabilities. These are the final timing
		//values
		JSONserialization.updateTimingValues(configurationWithCoercedvalues, mContext);
		
		int availableChannels = ApplicationConfig.getPreferencesValue(mContext, ApplicationConfig.DEVICE_CHANNELS_AVAILABLE, 0);
		// The sample count is stored as a string. parseInt throws NumberFormatException on a
		// non-numeric value.
		int samples = Integer.parseInt(ApplicationConfig.getPreferencesValue(mContext, ApplicationConfig.TIMING_SAMPLES_PREFERENCE, "0"));
		//Remember the current visibility of the channels before they are cleared.
		ArrayList<Channel> channels = getChannels();
		boolean[] isChannelAvailable = new boolean[channels.size()];
		for (int idx = 0; idx < isChannelAvailable.length; idx++) {
			isChannelAvailable[idx] = channels.get(idx).isChannelVisible(); 
		}
		// The list object itself is reused, so holders of getChannels() see the rebuilt contents.
		// Channels are added in index order, which is the order the streamed floats are assigned.
		// The UI thread's timer refresh reads the list under the channels lock, so it is rebuilt
		// under that lock too.
		synchronized (getChannelsLockObject()) {
			channels.clear();
			// idx also indexes AVAILABLE_CHANNELS and colors, so availableChannels must not exceed
			// their lengths. A stored 0 builds no channels.
			for (int idx = 0; idx < availableChannels; idx++) {
				boolean isChannelEnabled = ApplicationConfig.getPreferencesValue(mContext, ApplicationConfig.CHANNEL_KEY+ApplicationConfig.AVAILABLE_CHANNELS[idx], false);
				if (isChannelEnabled) {
					// A rebuilt channel keeps the visibility of the one it replaces.
					boolean isChannelVisible = channels.size() >= isChannelAvailable.length || isChannelAvailable[channels.size()];
					channels.add(new Channel(samples, ApplicationConfig.AVAILABLE_CHANNELS[idx], ApplicationConfig.colors[idx], isChannelVisible));
				}
			}
		}
		setSamples(samples);
		int rate = Integer.parseInt(ApplicationConfig.getPreferencesValue(mContext, ApplicationConfig.TIMING_RATE_PREFERENCE, "0"));
		setRate(rate);
		
		//Notify the listeners that the channels have changed
		generateDeviceDataNotification();
	}
	
	private void setupSpinnerDialog() {
		spinnerDialog = new ProgressDialog(mContext);
		spinnerDialog.setMessage(mContext.getString(R.string.spinnerDialogMessage));
		// The back key does not close the dialog, so the neutral button is the user's way to stop
		// acquisition.
		spinnerDialog.setCancelable(false);
		spinnerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {					
			@Override
			public void onCancel(DialogInterface dialog) {
				// Only a live thread is interrupted. A thread that already finished is left as it
				// is.
				if (mDataAcquisitionThread.isAlive()) {
					mDataAcquisitionThread.interrupt();
	    			mDataAcquisitionThread = null;
				}
			}
		});
		spinnerDialog.setButton3(mContext.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mDataAcquisitionThread.isAlive()) {
					mDataAcquisitionThread.interrupt();
	    			mDataAcquisitionThread = null;
				}
			}
		});
		spinnerDialog.show();
	}
	
	private void dismissSpinnerDialog() {
		if (spinnerDialog != null && spinnerDialog.isShowing())
			spinnerDialog.dismiss();			
	}


	
	@Override
	public boolean stopDevice() {
		if(mDataAcquisitionThread != null) {
			mDataAcquisitionThread.interrupt();
			mDataAcquisitionThread = null;
		}
		return true;
	}

	@Override
	public boolean abortDevice() {
		// This is the same as stopDevice except for the return value.
		if(mDataAcquisitionThread != null) {
			mDataAcquisitionThread.interrupt();
			mDataAcquisitionThread = null;
		}
		return false;
	}

	@Override
	public String getHostName() {
		return mHostName;
	}

	/**
	 * This method starts the timer that will generate the device data notification for the UI. This timer
	 * has a period of 1sec.
	 */
	private void startTimer() {
		// A timer left by an earlier run is cancelled, so only one keeps posting refreshes.
		stopTimer();
		mUpdateUITimer = new Timer();
		// The first run is immediate, then one every 1000 ms. The task runs on the Timer's own
		// thread and only posts a refresh to the handler.
		mUpdateUITimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				
				mAcquireDataHandler.postGetterCallback(new Runnable() {
				
					@Override
					public void run() {
						generateDeviceDataNotification();
					}
				});
				
				ApplicationConfig.Log(ApplicationConfig.LEVEL_VERBOSE, "did update UI with current data");
			}
		}, 0, 1000L);
	}
	
	/**
	 * This method stops the timer that will generate the device data notification for the UI. 
	 */
	private void stopTimer() {
		if (mUpdateUITimer != null) {
			// cancel() stops future runs. A run already in progress still finishes and may post
			// one more refresh.
			mUpdateUITimer.cancel();
			mUpdateUITimer = null;
		}
	}
	
	/**
	 * This default handler allows Setter/Getters from/to the run method of the non-Ui thread.
	 * We use messages and handlers so that we are queueing the 
	 * requests to set/get and avoid issues like multiple threads and synchronization of a single variable
	 */
    private class DataAcquisitionHandler extends Handler  {
    	/**
    	 * Both message types run their Runnable the same way. The separate code only lets
    	 * removeAllGetterCallbacks drop refreshes while queued error and legend messages survive.
    	 */
    	private static final int ACQUIRE_DATA_CALLBACK = 1;	//This type of message will be used for any type of Callbacks that need a Getter
    	private static final int SHOW_ERROR_DIALOG = 2;	//This type of message is not removed by removeAllGetterCallbacks

    	@Override
       public void handleMessage(Message msg) {
        	switch (msg.what) {
                	
                    case ACQUIRE_DATA_CALLBACK:
        				((Runnable) msg.obj).run();
        				break;
        				
                    case SHOW_ERROR_DIALOG:
        				((Runnable) msg.obj).run();
        				break;
            }
        }
        
        public void postGetterCallback(final Runnable setterCallback) {
        	postDelayedGetterCallback(setterCallback, 0);
        }
        
        public void postDelayedGetterCallback(final Runnable setterCallback, long delay) {
            // Rejecting null here fails at the caller, rather than later in handleMessage on the
            // handler's thread.
            if (setterCallback == null) {
                throw new NullPointerException();
            }
            // Message.obtain() reuses pooled messages instead of allocating new ones.
            Message m = Message.obtain();
            m.what = ACQUIRE_DATA_CALLBACK;
               m.obj = setterCallback;
               sendMessageDelayed(m, delay);
        }
        
        public void postErrorMessageCalback(final Runnable setterCallback)
        {
            if (setterCallback == null) {
                throw new NullPointerException();
            }
            Message m = Message.obtain();
            m.what = SHOW_ERROR_DIALOG;
               m.obj = setterCallback;
               sendMessageDelayed(m, 0);
        }
        
        /**
         * Cancels all getter Runnables that were posted
         */
        public void removeAllGetterCallbacks() {
        	// Only messages still queued are removed. A callback already running is not affected.
        	removeMessages(ACQUIRE_DATA_CALLBACK);
        }
    }
    
	/**
	 * This private class represents a thread that will connect to the device and start streaming data from it.
	 * This is the logic to collect data in continuous mode.
	 */
	private class RunContinuousThread extends Thread {
		URL mDataURL;
		DataInputStream mReader;
		boolean mHasBeenInterrupted;
		
		public RunContinuousThread(URL dataUrl) {
			mDataURL = dataUrl;
			mReader = null;
			mHasBeenInterrupted = false;
		}
        public void run() {
                // No Runnable was given to the Thread constructor, so this call does nothing.
                super.run();
                
                //Commit the device and all the channels to start acquisition. 
                //If it is successful, we are after this method in the "running" state.
                boolean isDeviceCommited = commitDevice();
                
                if (isDeviceCommited) {
                    // The loop below continues only while the state stays Running. Any other state
                    // set elsewhere ends it after the current frame.
                    setDeviceState(DeviceState.DeviceStateRunning);
                    DefaultHttpClient httpClient = null;
                	try {
            			final HttpGet httpGet = new HttpGet(mDataURL.toURI());
            			
            			HttpParams httpParameters = new BasicHttpParams();
            			// Set the default socket timeout (SO_TIMEOUT)
            			// in milliseconds which is the timeout for waiting for data.
            			int timeoutSocket = 20000;
            			// A 20000 ms gap in incoming data throws SocketTimeoutException. That is
            			// an IOException, reported as an error unless the thread was interrupted.
            			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            			
    					httpClient = new DefaultHttpClient(httpParameters); 
    					
    					// The whole acquisition loop runs inside the response handler, so the
    					// connection stays open until the loop returns.
    					httpClient.execute(httpGet, new ResponseHandler<HttpResponse>() {
    						@Override
    						public HttpResponse handleResponse(HttpResponse response)
    								throws ClientProtocolException, IOException {
    							// The first response has arrived, so the spinner is no longer
    							// needed.
    							dismissSpinnerDialog();
    							
    							mReader = new DataInputStream(response.getEntity().getContent());
    							
    							//This is the logic to collect data in continuous mode.
    							ArrayList<Channel> channels = getChannels();
    							// Each sample frame is one big-endian 4-byte float per channel, in
    							// list order. With 4 enabled channels a frame is 16 bytes. The
    							// channel count is fixed here, so it must match what the device
    							// streams.
    							final int numberOfChannels = channels.size();
    							float[] tempBuffer = new float[numberOfChannels];							
    							while (!mHasBeenInterrupted && getDeviceState() == DeviceState.DeviceStateRunning)
    							{
    								//Read the data from each channel. 
    								for (int i = 0; i < numberOfChannels; i++) {	
    									// All floats of a frame are read before taking the lock,
    									// so readers of the channels never wait on the network.
    									// End of stream throws EOFException, which is an
    									// IOException.
    									tempBuffer[i] = mReader.readFloat();
    								}
    								
    								//Add the data to each channel. Note: We need to make sure we are the single writers to the channels vector, 
    								//as the UI thread will use it for reading the data.
    								synchronized (getChannelsLockObject()) {
    									for (int i = 0; i < numberOfChannels; i++) {	
    										channels.get(i).addPointValue(tempBuffer[i]);
    									}									
    								}
    							}
    							
    							return response;
    						}
    						
    					});
					} catch (URISyntaxException e) {
						ApplicationConfig.Log(ApplicationConfig.LEVEL_ERROR, "Error creating the GetRequest to stream data from the device");
						showErrorDialog(R.string.network_device_data_acquisition_error);
					} catch (ClientProtocolException e) {
						ApplicationConfig.Log(ApplicationConfig.LEVEL_ERROR, "NIcDAQ9191Module - ClientProtocolException");
						showErrorDialog(R.string.network_device_data_acquisition_error);
					} catch (IOException e) {
						ApplicationConfig.Log(ApplicationConfig.LEVEL_ERROR, "NIcDAQ9191Module - IOException");
						if (!mHasBeenInterrupted) //Data Acquisition can be stopped and interrupted then we should ignore the error.
							showErrorDialog(R.string.network_device_data_acquisition_error);
					} catch (Exception e) {
						ApplicationConfig.Log(ApplicationConfig.LEVEL_ERROR, "NIcDAQ9191Module - Exception");
						showErrorDialog(R.string.network_device_data_acquisition_error);
					} finally {
						// Releases the connection to the device however the acquisition ended.
						if (httpClient != null)
							httpClient.getConnectionManager().shutdown();
					}
                }
                
                //This is executed when the data acquisition is stopped. 
                //Clear any existing left-over timer, and update the UI with the latest values
        		mAcquireDataHandler.removeAllGetterCallbacks();
            	// This final callback is a getter message, so a removeAllGetterCallbacks call made
            	// before it runs would drop it. A thread that startDevice has already replaced
            	// leaves the timer and state to the run that replaced it.
            	mAcquireDataHandler.postGetterCallback(new Runnable() {
            		@Override
            		public void run() {
            			if (mDataAcquisitionThread != null && mDataAcquisitionThread != RunContinuousThread.this)
            				return;
            			stopTimer();
                		generateDeviceDataNotification();
                		endGeneratingDeviceDataNotifications();
                		setDeviceState(DeviceState.DeviceStateAvailable);
        				ApplicationConfig.Log(ApplicationConfig.LEVEL_DEBUG, "done acquiring data");

            			//Generate a notification that the data has been stopped, so that the data acquisition button can be updated.
            			if (getDataAcquisitionListener() != null)
            				getDataAcquisitionListener().stopDataAcquisition();
            		}
            	});
        }
        public void interrupt() {
        	// The flag is set before the reader is closed. The IOException that closing causes in
        	// readFloat is then treated as a stop and shows no error dialog.
        	mHasBeenInterrupted = true;
        	// mReader is null until the response arrives. Until then, only the flag checks in
        	// commitDevice and the loop condition see the interrupt.
        	if (mReader != null) {
        		try {
					mReader.close();
				} catch (IOException e) {
					ApplicationConfig.Log(ApplicationConfig.LEVEL_ERROR, "Error closing the Stream with the device data");
				}
        	}
        	// This also sets the thread's interrupt status, but the loops check only
        	// mHasBeenInterrupted.
        	super.interrupt();
        }

		/**
		 * This method should be called only from inside the RunContinuousThread
		 */
		private boolean commitDevice() {
        	boolean result = false;

        	// The legend update is posted as SHOW_ERROR_DIALOG so removeAllGetterCallbacks in
        	// startDevice does not drop it.
        	beginGeneratingDeviceDataNotifications();
        	clearData();
        	mAcquireDataHandler.postErrorMessageCalback(new Runnable() {
				@Override
				public void run() {
			    	//Update the legends for the channels
					if (getLegendsViewListener() != null)
			    		getLegendsViewListener().updateLegends(getChannels());
				}
			});		
        	
        	//Make sure we have not been interrupted
        	if (!mHasBeenInterrupted) {
	        	// Error resolves to this package's type, not java.lang.Error. It carries the
	        	// message id shown if any step below fails.
	        	Error error = new Error();
	        	//Start by getting the configuration that the device is currently using
	        	JSONSerialization JSONserialization = new JSONSerialization();
	        	// Read, merge and send are each blocking network round trips. The interrupt flag
	        	// is rechecked after each, and a null result at any step ends the commit.
	        	JSONObject configuration = JSONserialization.getNetworkDeviceConfiguration(mHostName, error);
	        	//Make sure we have not been interrupted
	        	if (!mHasBeenInterrupted) {
		            if (configuration != null) {
		        		configuration = JSONserialization.syncDeviceConfiguration(mContext, configuration, getMode(), error);
		        		//Make sure we have not been interrupted
		        		if (mHasBeenInterrupted)
		        			return result;
		        		if (configuration != null) {
		        			configuration = JSONserialization.sendDeviceConfiguration(mContext, configuration, mHostName, error);
			        		//Make sure we have not been interrupted
			        		if (mHasBeenInterrupted)
			        			return result;
		        			if (configuration != null) {
		        				updateDeviceChannels(configuration);
		        				
			                	//Make sure we have not been interrupted
			                	if (mHasBeenInterrupted)
			                		return result;	
			                	
				            	//Update the legends for the updated channels
		        				mAcquireDataHandler.postErrorMessageCalback(new Runnable() {
									@Override
									public void run() {
										if (getLegendsViewListener() != null)
								    		getLegendsViewListener().updateLegends(getChannels());
									}
								});
				                // Committed is set only after every step succeeds. run() then
				                // moves the state to Running.
				                setDeviceState(DeviceState.DeviceStateCommitted);
		        				result = true;
		        			}
		        		}
		            }
		            
		            // Paths that return early on interrupt skip this, so a stop never shows an
		            // error dialog.
		            if (!result) {
		            	showErrorDialog(error.getErrorMessage()); //Display the details about the error to the user
		            }
	        	}        	
        	}

        	//If we have been interrupted, or the device state has not been properly updated then return false
        	return result;
		}
		
		/**
		 * The spinner is dismissed here too, because an error can happen before any response
		 * arrives.
		 */
		private void showErrorDialog(final int messageid)
		{
			mAcquireDataHandler.postErrorMessageCalback(new Runnable() {
				@Override
				public void run() {
					dismissSpinnerDialog();		
					ApplicationConfig.showDialog(mContext, R.string.error_dialog_title, messageid);
				}
			});	
		}
	}
	
	/**
	 * This private class represents a thread that will connect to the device and start streaming data from it.
	 * This is the logic to collect data in only once mode.
	 */
	private class RunOnceThread extends Thread {
		URL mDataURL;
		DataInputStream mReader;
		boolean mHasBeenInterrupted;
		
		public RunOnceThread(URL dataUrl) {
			mDataURL = dataUrl;
			mReader = null;
			mHasBeenInterrupted = false;
		}
        public void run() {
                super.run();

                //Commit the device and all the channels to start acquisition. 
                //If it is successful, we are after this method in the "running" state.
                boolean isDeviceCommited = commitDevice();
                
                if (isDeviceCommited) {
                    setDeviceState(DeviceState.DeviceStateRunning);
                    DefaultHttpClient httpClient = null;
                	try {
            			final HttpGet httpGet = new HttpGet(mDataURL.toURI());
            			
            			HttpParams httpParameters = new BasicHttpParams();
            			// Set the default socket timeout (SO_TIMEOUT)
            			// in milliseconds which is the timeout for waiting for data.
            			int timeoutSocket = 20000;
            			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            			
    					httpClient = new DefaultHttpClient(httpParameters); 
    					
    					httpClient.execute(httpGet, new ResponseHandler<HttpResponse>() {
    						@Override
    						public HttpResponse handleResponse(HttpResponse response)
    								throws ClientProtocolException, IOException {
    							dismissSpinnerDialog();
    							
    							mReader = new DataInputStream(response.getEntity().getContent());
    							
    							//This is the logic to collect a limited number of samples.
    							ArrayList<Channel> channels = getChannels();
    							// Only this many frames are read. With the default 100 and 3
    							// channels, that is 300 floats, or 1200 bytes.
    							String maxSamples = ApplicationConfig.getPreferencesValue(mContext, ApplicationConfig.TIMING_SAMPLES_PREFERENCE, "100");
    							int samples = 0;
    							int limit = Integer.parseInt(maxSamples);
    							final int numberOfChannels = channels.size();
    							float[] tempBuffer = new float[numberOfChannels];							
    							while (!mHasBeenInterrupted && getDeviceState() == DeviceState.DeviceStateRunning && samples < limit)
    							{
    								//Read the data from each channel. 
    								for (int i = 0; i < numberOfChannels; i++) {	
    									tempBuffer[i] = mReader.readFloat();
    								}
    								
    								//Add the data to each channel. Note: We need to make sure we are the single writers to the channels vector, 
    								//as the UI thread will use it for reading the data.
    								synchronized (getChannelsLockObject()) {
    									for (int i = 0; i < numberOfChannels; i++) {	
    										channels.get(i).addPointValue(tempBuffer[i]);
    									}
    									// Counted after the whole frame is added, so the limit is
    									// in complete frames.
    									samples++;
    								}
    							}
    							
    							return response;
    						}
    						
    					});
					} catch (URISyntaxException e) {
						ApplicationConfig.Log(ApplicationConfig.LEVEL_ERROR, "Error creating the GetRequest to stream data from the device");
						showErrorDialog(R.string.network_device_data_acquisition_error);
					} catch (ClientProtocolException e) {
						ApplicationConfig.Log(ApplicationConfig.LEVEL_ERROR, "NIcDAQ9191Module - ClientProtocolException");
						showErrorDialog(R.string.network_device_data_acquisition_error);
					} catch (IOException e) {
						ApplicationConfig.Log(ApplicationConfig.LEVEL_ERROR, "NIcDAQ9191Module - IOException");
						if (!mHasBeenInterrupted) //Data Acquisition can be stopped and interrupted then we should ignore the error.
							showErrorDialog(R.string.network_device_data_acquisition_error);
					} catch (Exception e) {
						ApplicationConfig.Log(ApplicationConfig.LEVEL_ERROR, "NIcDAQ9191Module - Exception");
						showErrorDialog(R.string.network_device_data_acquisition_error);
					} finally {
						// Releases the connection to the device however the acquisition ended.
						if (httpClient != null)
							httpClient.getConnectionManager().shutdown();
					}
                }

                //This is executed when the data acquisition is stopped. 
                //Clear any existing left-over timer, and update the UI with the latest values
        		mAcquireDataHandler.removeAllGetterCallbacks();
            	mAcquireDataHandler.postGetterCallback(new Runnable() {
            		@Override
            		public void run() {
            			if (mDataAcquisitionThread != null && mDataAcquisitionThread != RunOnceThread.this)
            				return;
            			stopTimer();
                		generateDeviceDataNotification();
                		endGeneratingDeviceDataNotifications();
                		setDeviceState(DeviceState.DeviceStateAvailable);
        				ApplicationConfig.Log(ApplicationConfig.LEVEL_DEBUG, "done acquiring data");
        				
            			//Generate a notification that the data has been stopped, so that the data acquisition button can be updated.
            			if (getDataAcquisitionListener() != null)
            				getDataAcquisitionListener().stopDataAcquisition();
            		}
            	});
        }
        public void interrupt() {
        	mHasBeenInterrupted = true;
        	if (mReader != null) {
        		try {
					mReader.close();
				} catch (IOException e) {
					ApplicationConfig.Log(ApplicationConfig.LEVEL_ERROR, "Error closing the Stream with the device data");
				}
        	}
        	super.interrupt();
        }

		/**
		 * This method should be called only from inside the RunOnceThread
		 */
		private boolean commitDevice() {
        	boolean result = false;

        	beginGeneratingDeviceDataNotifications();
        	clearData();
        	// The legend update is posted as SHOW_ERROR_DIALOG so removeAllGetterCallbacks in
        	// startDevice does not drop it.
        	mAcquireDataHandler.postErrorMessageCalback(new Runnable() {
				@Override
				public void run() {
			    	//Update the legends for the channels
					if (getLegendsViewListener() != null)
			    		getLegendsViewListener().updateLegends(getChannels());
				}
			});
        	
        	//Make sure we have not been interrupted
        	if (!mHasBeenInterrupted) {
	        	Error error = new Error();
	        	//Start by getting the configuration that the device is currently using
	        	JSONSerialization JSONserialization = new JSONSerialization();
	        	// Read, merge and send are each blocking network round trips. The interrupt flag
	        	// is rechecked after each, and a null result at any step ends the commit.
	        	JSONObject configuration = JSONserialization.getNetworkDeviceConfiguration(mHostName, error);
	        	//Make sure we have not been interrupted
	        	if (!mHasBeenInterrupted) {
		            if (configuration != null) {
		            	configuration = JSONserialization.syncDeviceConfiguration(mContext, configuration, getMode(), error);
		            	//Make sure we have not been interrupted
		            	if (mHasBeenInterrupted)
		            		return result;
		            	if (configuration != null) {
		            		configuration = JSONserialization.sendDeviceConfiguration(mContext, configuration, mHostName, error);
			            	//Make sure we have not been interrupted
			              	if (mHasBeenInterrupted)
			              		return result;
		            		if (configuration != null) {
		            			updateDeviceChannels(configuration);
			            		
			                	//Make sure we have not been interrupted
			                	if (mHasBeenInterrupted)
			                		return result;
			                	
		        				mAcquireDataHandler.postErrorMessageCalback(new Runnable() {
									@Override
									public void run() {
								    	//Update the legends for the updated channels
										if (getLegendsViewListener() != null)
								    		getLegendsViewListener().updateLegends(getChannels());
									}
								});
					    		// Committed is set only after every step succeeds. run() then
					    		// moves the state to Running.
					    		setDeviceState(DeviceState.DeviceStateCommitted);
		            			result = true;
		            		}
		            	}
		            }
		            
		            // Paths that return early on interrupt skip this, so a stop never shows an
		            // error dialog.
		            if (!result) {
		            	showErrorDialog(error.getErrorMessage()); //Display the details about the error to the user
		            }
	        	} 
        	}
        	
        	//If we have been interrupted, or the device state has not been properly updated then return false
        	return result;
		}
		
		private void showErrorDialog(final int messageid)
		{
			mAcquireDataHandler.postErrorMessageCalback(new Runnable() {
				@Override
				public void run() {
					dismissSpinnerDialog();	
					ApplicationConfig.showDialog(mContext, R.string.error_dialog_title, messageid);
				}
			});	
		}
	}
}
