/*
 * Main screen of the app: a Graph is its whole content view, and its toolbar callbacks start or
 * stop finite or continuous acquisition from the device that DeviceFactory reports as active. Each
 * run request fetches that device into mDevice, wires the graph as its data and legend listener,
 * registers the activity as its acquisition listener and starts it, while stopDataAcquisition puts
 * both run buttons back to idle. onStart starts and binds BackendService and onStop unbinds it.
 * The share popup either opens a help page or saves the graph image and a CSV of the last used
 * device's channels and hands both to an email chooser.
 */
package com.ni.apps.measurements.android.nicdaq9191datadisplay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview.ApplicationConfig;
import com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview.Channel;
import com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview.Graph;
import com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview.ToolBarEventsListener;
import com.ni.apps.measurements.android.nicdaq9191datadisplay.mdns.BackendService;
import com.ni.apps.measurements.android.nicdaq9191datadisplay.quickaction.ActionItemList;
import com.ni.apps.measurements.android.nicdaq9191datadisplay.quickaction.QuickActionList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MainActivity extends Activity implements ToolBarEventsListener, DataAcquisitionListener {

	private QuickActionList mQuickActionList;

	/**
	 * Null until the first run request, then replaced by the active device on every request;
	 * onPause and the CSV export both read it, so the export always describes the device used
	 * last.
	 */
	private Device mDevice;
	private Graph mGraph;
	private ImageButton mRunContinuous;
	private ImageButton mRunOnce;

	/**
	 * Ids given to the popup's action items and matched again in onItemClick, so the two values
	 * must stay distinct.
	 */
	private final int ACTION_MAIL = 0;
	private final int ACTION_HELP = 1;

	// XXX Hard coded value for the disabled color
	private static final int LIGHT_COLOR_CONSTANT = 0xC8C8C8C8;

	/**
	 * Set when the bind from onStart completes and cleared on disconnect, so it is null until
	 * then.
	 */
	private BackendService backend;
	// Backend server Service Connection
	public ServiceConnection connection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast holds only if BackendService returns its BackendBinder from onBind.
			backend = ((BackendService.BackendBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			backend = null;
		}

		public String toString() {
			return "Android Test Panel Service Connection: " + backend.toString();
		}

	};

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mGraph = new Graph(this);
		setContentView(mGraph);

		// Looked up after setContentView because findViewById searches the current content view;
		// called earlier, both buttons would be null.
		mRunOnce = (ImageButton) findViewById(R.id.action_button01);
		mRunContinuous = (ImageButton) findViewById(R.id.action_button02);

		// A missing preference defaults to true, so a fresh install counts as a first run.
		boolean isFistTimeRunning = ApplicationConfig.getPreferencesValue(MainActivity.this,
		        ApplicationConfig.IS_FIRST_TIME_RUNNING, true);
		if (isFistTimeRunning) {
			/*
			 * On the first start of the application, we are going to show the
			 * user with the select device Activity active and with the
			 * simulated device as the default selected device.
			 */
			DeviceFactory.setSimulatedDeviceAsActive(this);
			Intent selecDeviceActivityIntent = new Intent(this, SelectDeviceActivity.class);
			startActivity(selecDeviceActivityIntent);
		}
		mGraph.setToolBarEventsListener(this);
		setupQuickActionList();
	}

	@Override
	protected void onPause() {
		// Stops a running device when the activity leaves the foreground so samples are not pushed
		// to a graph that is not visible.
		if (mDevice != null && mDevice.isGeneratingDeviceDataNotifications()) {
			mDevice.stopDevice();
		}
		super.onPause();
	}

	/**
	 * The same button toggles: on a second press acquireDataFromDevice finds the device already
	 * generating and stops it instead of starting it again.
	 */
	public void onRunContinuousEvent() {
		mRunOnce.setEnabled(false);
		// We set the color
		mRunOnce.setColorFilter(LIGHT_COLOR_CONSTANT, PorterDuff.Mode.SRC_ATOP);
		mRunContinuous.setEnabled(true);
		mRunContinuous.setImageResource(R.drawable.ic_menu_pause);
		mRunContinuous.setColorFilter(null);
		acquireDataFromDevice(Device.SampleMode.SampleModeContinuous);

	}

	/**
	 * Mirror of onRunContinuousEvent with the roles of the two buttons swapped and finite sampling
	 * requested.
	 */
	public void onRunOnceEvent() {
		mRunOnce.setEnabled(true);
		mRunOnce.setImageResource(R.drawable.ic_menu_pause);
		mRunOnce.setColorFilter(null);
		mRunContinuous.setEnabled(false);
		// XXX Change the color of the 'Run Continuous' button
		mRunContinuous.setColorFilter(LIGHT_COLOR_CONSTANT, PorterDuff.Mode.SRC_ATOP);
		acquireDataFromDevice(Device.SampleMode.SampleModeFinite);
	}

	/**
	 * Has three outcomes: an error dialog when no device is active, a stop when the device is
	 * already running, otherwise a fresh start in the given mode.
	 */
	private void acquireDataFromDevice(Device.SampleMode mode) {
		DeviceFactory deviceFactory = DeviceFactory.getInstance();
		mDevice = deviceFactory.getActiveDevice(this);

		if (mDevice == null) {
			ApplicationConfig.Log(Log.INFO, "It's not possible to acquire data, there is no selected device.");
			ApplicationConfig.showDialog(this, R.string.error_dialog_title, R.string.error_no_device_selected);
		} else if (mDevice.isGeneratingDeviceDataNotifications()) {
			mDevice.stopDevice();
		} else {
			TextView title = (TextView) findViewById(R.id.activity_title);
			// An empty host name falls back to the device name for the title bar.
			if (mDevice.getHostName().equals("")) {
				title.setText(mDevice.getName());
			} else {
				title.setText(mDevice.getHostName());
			}
			// All listeners are attached before startDevice so the first notifications already
			// reach the graph, its legends and this activity.
			mDevice.setDataChangedListener(mGraph);
			mDevice.setLegendsViewListener(mGraph.getLegendsViewListener());
			mDevice.setDataAcquisitionListener(this);
			// Zoom is reset so a new run starts from the full view rather than the zoom left by
			// the previous run.
			mGraph.resetZoom();
			mDevice.setMode(mode);
			mDevice.startDevice(this);
		}
	}

	/**
	 * Restores the idle look: both buttons enabled, play icons back and the grey tint removed.
	 */
	public void stopDataAcquisition() {
		mRunOnce.setEnabled(true);
		mRunOnce.setImageResource(R.drawable.ic_menu_play_clip);
		mRunOnce.setColorFilter(null);
		mRunContinuous.setEnabled(true);
		mRunContinuous.setImageResource(R.drawable.ic_action_run_continuous);
		mRunContinuous.setColorFilter(null);
	}

	public void onShareButtonEvent() {
		// Show the quick action dialog
		View button = findViewById(R.id.action_button03);
		// Anchors the popup to the share toolbar button.
		mQuickActionList.show(button);
	}

	public void onConfigureButtonEvent() {

		Intent preferencesActivityIntent = new Intent(MainActivity.this, PreferencesActivity.class);
		startActivity(preferencesActivityIntent);
	}

	@Override
	public void onStart() {
		// startService keeps the service alive past the unbind in onStop, while bindService
		// supplies the backend reference; BIND_AUTO_CREATE creates the service if it is not yet
		// running.
		super.onStart();
		// Starts the Backend SDI during the Service's Lifecycle
		Intent intent = new Intent(this, BackendService.class);
		// start mdns service
		startService(intent);
		// bind the mdns connection factory
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pairs with the bindService call in onStart.
		unbindService(connection);
	}

	/**
	 * Setup the quick action list
	 */
	private void setupQuickActionList() {
		ActionItemList actionMail = new ActionItemList(ACTION_MAIL, getString(R.string.action_mail));
		ActionItemList actionHelp = new ActionItemList(ACTION_HELP, getString(R.string.action_help));

		mQuickActionList = new QuickActionList(MainActivity.this);

		mQuickActionList.addActionItem(actionMail);
		mQuickActionList.addActionItem(actionHelp);

		// set listener for action item clicked
		mQuickActionList.setOnActionItemClickListener(new QuickActionList.OnActionItemListClickListener() {

			// Only the two ids added above are handled; any other id does nothing.
			public void onItemClick(QuickActionList source, int pos, int actionId) {
				if (actionId == ACTION_MAIL) {
					sendEmail();
				} else if (actionId == ACTION_HELP) {
					// The help page is opened by whatever app handles ACTION_VIEW for that URL.
					String url = getResources().getString(R.string.NISupportPageUrl);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
			}
		});
	}

	private void sendEmail() {
		// Both files are written before anything is sent; if either save returns null, an error
		// dialog is shown and no email is prepared, though a file that did save is kept.
		Uri graphAsImageLocation = mGraph.saveGraphAsImage(getContentResolver());
		Uri csvFileLocation = saveAsCSVData();
		if (graphAsImageLocation != null && csvFileLocation != null) {
			ArrayList<Uri> uris = new ArrayList<Uri>();
			uris.add(graphAsImageLocation);
			uris.add(csvFileLocation);
			Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			sendIntent.setType(ApplicationConfig.EMAIL_MIME_TYPE);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
			sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			startActivity(Intent.createChooser(sendIntent, getString(R.string.email_dialog_title)));
		} else {
			ApplicationConfig.showDialog(MainActivity.this, R.string.error_dialog_title,
			        R.string.error_while_saving_files);
		}
	}

	/**
	 * Returns the CSV file's Uri, or null when storage is not mounted, is not writable, or any
	 * write fails.
	 */
	private Uri saveAsCSVData() {
		boolean isExternalStorageWriteable = false;
		Uri uri = null;
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts as writable; read only and every other state skip the export.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			isExternalStorageWriteable = true;
		} else {
			// no access to SD card probably mounted as a USB drive
			isExternalStorageWriteable = false;
		}

		if (isExternalStorageWriteable) {
			File externalStorage = Environment.getExternalStorageDirectory();
			if (externalStorage.canWrite()) {
				final String outputDirectoryPath = externalStorage.getAbsolutePath()
				        + ApplicationConfig.CSV_FOLDER;
				final File outputDirectory = new File(outputDirectoryPath);
				// The mkdirs result is not checked; if the folder still does not exist, FileWriter
				// throws and the catch below leaves the Uri null.
				if (!outputDirectory.exists()) {
					outputDirectory.mkdirs();
				}
				// The file name is fixed, so each export overwrites the previous one.
				final File csvFile = new File(outputDirectory, ApplicationConfig.CSV_FILE_NAME);
				FileWriter out = null;
				try {
					out = new FileWriter(csvFile);

					// One Calendar instance feeds the time, day-month and year fields, so all
					// three describe the same moment.
					Calendar calendar = Calendar.getInstance();
					SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
					String timeFormatted = formatter.format(calendar.getTime());
					out.write("Time" + ApplicationConfig.CSV_ELEMENT_SEPARATOR + timeFormatted
					        + ApplicationConfig.CSV_NEW_LINE);

					formatter = new SimpleDateFormat("dd-MMM");
					String dateFormatted = formatter.format(calendar.getTime());
					formatter = new SimpleDateFormat("yyyy");
					String yearFormatted = formatter.format(calendar.getTime());
					
					out.write("Date" + ApplicationConfig.CSV_ELEMENT_SEPARATOR + dateFormatted
					        + ApplicationConfig.CSV_ELEMENT_SEPARATOR + yearFormatted
					        + ApplicationConfig.CSV_NEW_LINE);
					// Without a device only the time and date rows and a trailing blank line are
					// written.
					if (mDevice != null) {
						out.write(getString(R.string.csv_device) + ApplicationConfig.CSV_ELEMENT_SEPARATOR
						        + mDevice.getName() + ApplicationConfig.CSV_NEW_LINE);
						out.write("Host Name" + ApplicationConfig.CSV_ELEMENT_SEPARATOR + mDevice.getHostName()
						        + ApplicationConfig.CSV_NEW_LINE);
						out.write(getString(R.string.csv_samples) + ApplicationConfig.CSV_ELEMENT_SEPARATOR
						        + mDevice.getSamples() + ApplicationConfig.CSV_NEW_LINE);
						out.write(getString(R.string.csv_rate) + ApplicationConfig.CSV_ELEMENT_SEPARATOR
						        + mDevice.getRate() + ApplicationConfig.CSV_NEW_LINE);
						out.write(ApplicationConfig.CSV_NEW_LINE);
						// We add the headers
						ArrayList<Channel> deviceChannels = mDevice.getChannels();
						int size = mDevice.getChannels().size();
						// Writes the channel names in list order with separators between them and
						// a line break after the last, e.g. channels A and B give "A", separator,
						// "B", newline.
						for (int i = 0; i < size; ++i) {
							Channel channel = deviceChannels.get(i);
							out.write(channel.getName());
							if (i + 1 == size) {
								out.write(ApplicationConfig.CSV_NEW_LINE);
							} else {
								out.write(ApplicationConfig.CSV_ELEMENT_SEPARATOR);
							}
						}
						// We add the data
						int itemsInChannel = mDevice.getChannels().get(0).size();
						for (int itemInChannel = 0; itemInChannel < itemsInChannel; ++itemInChannel) {
							String line = "";
							for (int i = 0; i < size; ++i) {
								Channel channel = deviceChannels.get(i);
								line += channel.get(itemInChannel);
								line += i == size - 1 ? ApplicationConfig.CSV_NEW_LINE
								        : ApplicationConfig.CSV_ELEMENT_SEPARATOR;
							}
							out.write(line);
						}
					}
					out.write(ApplicationConfig.CSV_NEW_LINE);
					// The Uri is set only after every write and this close succeed; the second
					// close in finally then has no effect on an already closed writer.
					out.close();
					uri = Uri.fromFile(csvFile);
				} catch (FileNotFoundException e) {
					// Thrown when the file cannot be opened for writing; like the other catches it
					// leaves the Uri null.
					ApplicationConfig.Log(Log.INFO, "Error while reading the file");
				} catch (IOException e) {
					ApplicationConfig.Log(Log.INFO, "Error while writing the file");
				} catch (Exception e) {
					ApplicationConfig.Log(Log.INFO, "Error while writing the file");
				} finally {
					// A write that fails part way still releases the file.
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							ApplicationConfig.Log(Log.INFO, "Error while closing the file");
						}
					}
				}
			}
		}
		return uri;
	}

}
