package com.ni.apps.measurements.android.nicdaq9191datadisplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview.ApplicationConfig;
import com.ni.apps.measurements.android.nicdaq9191datadisplay.mdns.BackendService;
import com.ni.apps.measurements.android.nicdaq9191datadisplay.mdns.NetworkDeviceInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.JmDNSImpl;

import org.json.JSONObject;

/**
 * Provides access to the currently available devices.
 * 
 * This activity creates and displays a list of of items: 
 *    - an option to add a network device(specifying its host name);
 *    - an option to use a simulated device; 
 *    - an option to connect to a device automatically discovered on the network. 
 * 
 * The disovered devices have the following information attached:
 *  - device name
 *  - the associated host name or the IP address ( in case the host name cannot be resolved).
 * 
 */
public class SelectDeviceActivity extends Activity implements ServiceListener {

    /**
     * Network device selection constants.
     */
    public static final int DELAY = 500;
    public static final String SERVICE_TYPE = "_ni._tcp.local.";
    public static final String NI_PROD_NAME = "NI cDAQ-9191";
    public static final String MULTICAST_LOCK_TAG = "NI cDAQ9191";

    /**
     * Message codes for the updating handler.
     */
    private static final int UPDATE_DEVICES_CALLBACK = 1;
    private static final int SHOW_DIALOG_CALLBACK = 2;
    private static final int START_MANUAL_DISCOVERY = 3;
    private static final int SHOW_LIST_VIEW = 4;
    private static final int UPDATE_LIST_VIEW = 5;

    /**
     * Guards access to the mDNS discovery instance, which outlives each instance of this
     * activity.
     */
    private static final Object zeroConfLock = new Object();

    /**
     * Flag that indicates the visibility of the searching progress spinner item 
     * from the network devices screen. 
     */
    private int mSpinnerVisibility;

    /**
     * The set with the host names and ip addresses added to the device list.
     */
    private static Set<String> mDiscoveredDevices;

    /**
     * Type of the currently selected device (simulated or network device).
     */
    private String mSelectedDevice;

    /** 
     * mDNS discovery instance and the Wi-Fi multicast lock it needs.
     */
    private static JmDNS zeroConf = null;
    private static WifiManager.MulticastLock mLock = null;
    public static JmDNSImpl impl;

    /**
     * Displays the current items.
     */
    private ListView mDevicesList;

    /**
     * Holds the list items showed to the user.
     */
    private DeviceAdapter mDevicesAdapter;

    /**
     * Timer used to dismiss the scanning progress dialog for the network devices list. 
     */
    private Timer mDismissSpinnerTimer;

    /**
     * Service reference used to call backend 
     * methods from the NI cDAQ9191 backend service.
     */
    private BackendService mBackend;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_device_layout);

        TextView title = (TextView) findViewById(R.id.activity_title);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Get currently selected device( simulated or network device).
        mSelectedDevice = ApplicationConfig.getPreferencesValue(this, ApplicationConfig.CURRENT_DEVICE_TYPE, "");

        // Holds lowercased host names and IP addresses already listed. This makes duplicate checks
        // case-insensitive for names and exact for addresses. It is rebuilt per activity and only
        // read or changed on the UI thread.
        mDiscoveredDevices = new HashSet<String>();
        mDevicesAdapter = new DeviceAdapter();
        setupListViewEntries();

        LinearLayout content = (LinearLayout) findViewById(R.id.screen_container);
        content.setBackgroundColor(getResources().getColor(R.color.blackColor));

        mDevicesList = (ListView) findViewById(R.id.devices_list_view);
        mDevicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Item item = mDevicesAdapter.getItem(position);
                // Every row except the separator can be clicked (see isEnabled). The "other
                // device" row opens an empty entry dialog.
                if(item instanceof AddNetworkDeviceItem) {
                    addNetworkDeviceEntry("");
                } else if(item instanceof SimulatedDeviceItem) {
                    if(DeviceFactory.setSimulatedDeviceAsActive(SelectDeviceActivity.this)) {
                        mSelectedDevice = ApplicationConfig.SIMULATED_DEVICE_TYPE;
                        mDevicesAdapter.notifyDataSetChanged();
                    }
                } else if(item instanceof NetworkDeviceItem) {                    
                    final Error error = new Error();
                    // getView sets this to the saved host name or IP when the item matches the
                    // active device. That way the same string that was saved is validated again.
                    final String hostName = ((NetworkDeviceItem)item).getDisplayedValue();

                    // The device is validated over the network, so on a worker thread; the
                    // result reaches the list through mUpdateDevicesHandler. The host is already
                    // listed, so UPDATE_LIST_VIEW only moves the check mark.
                    new Thread() {
                        public void run() {
                            if(setNetworkDeviceAsActive(hostName, error)) {
                                mSelectedDevice = ApplicationConfig.CDAQ_9191_DEVICE_TYPE;
                                mUpdateDevicesHandler.sendMessage(Message.obtain(mUpdateDevicesHandler, UPDATE_LIST_VIEW, hostName));
                            } else {
                                mUpdateDevicesHandler.sendMessage(Message.obtain(mUpdateDevicesHandler, SHOW_DIALOG_CALLBACK, error.getErrorMessage()));
                            }
                        }
                    }.start();
                }
            }
        });


        // A non-null static instance means discovery is still running from an earlier instance of
        // this activity. It is closed and recreated on a worker thread because JmDNS close and
        // create do network I/O.
        if(zeroConf != null) {
            final ProgressDialog dialog = ProgressDialog.show(
                    this, "", getString(R.string.starting_network_discovery), false
                    );

            final Handler handler = new Handler() {

                @Override
                public void handleMessage (Message msg) {    
                    switch (msg.what) {
                        case 1:
                            dialog.dismiss();
                            break;
                    }
                }
            };
            Runnable restartDiscoveryRunnable = new Runnable(){

                @Override
                public void run() {
                    // Stop and start run as one unit under zeroConfLock, so a resolve in
                    // automaticDiscovery never sees a closed or half-created instance.
                    synchronized(zeroConfLock) {
                        stopDiscovery();
                        startDiscovery(getApplicationContext());
                    }

                    handler.sendEmptyMessage(1);

                    // On this path the adapter is attached only once the restart has finished.
                    mUpdateDevicesHandler.sendEmptyMessage(SHOW_LIST_VIEW);

                    // Start a timer to hide the scanning progress indicator.
                    scheduleDismissSpinner();
                }
            };

            new Thread(restartDiscoveryRunnable).start();            
        } else {
            startDiscovery(getApplicationContext());

            // Show the list with the discovered items until the scanning is complete.
            mDevicesList.setAdapter(mDevicesAdapter);
            mDevicesList.invalidate();

            // Wait for 4 seconds until the scanning timer expires.
            scheduleDismissSpinner();
        }


        ImageButton restartDiscoveryButton = (ImageButton) findViewById(R.id.action_restart_discovery);
        restartDiscoveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ProgressDialog dialog = ProgressDialog.show(
                        SelectDeviceActivity.this, "", getString(R.string.starting_network_discovery), false
                        );

                final Handler handler = new Handler() {

                    @Override
                    public void handleMessage (Message msg) {    
                        switch(msg.what) {
                            case 1:
                                dialog.dismiss();
                                break;
                            case 2:
                                // Clear items in the list view.
                                mDevicesAdapter.clear();
                                mDevicesAdapter.notifyDataSetChanged();
                                break;
                            case 3:
                                //Restore the listView.
                                setupListViewEntries();
                                break;
                        }
                    }
                };
                Runnable restartRunnable = new Runnable() {

                    @Override
                    public void run() {
                        // The handler posts these messages to the UI thread in order: clear the
                        // list (2), rebuild the fixed entries (3), dismiss the dialog (1). Only
                        // the UI thread touches the adapter.
                        synchronized(zeroConfLock) {
                            handler.sendEmptyMessage(2); 

                            // Stop discovery by fully releasing any running service.
                            stopDiscovery();

                            // setupListViewEntries also resets mDiscoveredDevices and makes the
                            // scanning spinner visible again before the new discovery reports
                            // anything.
                            handler.sendEmptyMessage(3);

                            // Start discovering.
                            startDiscovery(getApplicationContext());

                            handler.sendEmptyMessage(1);

                            // Schedule timer to hide the scanning progress indicator.
                            scheduleDismissSpinner();
                        }
                    }
                };

                new Thread(restartRunnable).start();
            }        
        });
    }

    /**
     * Performs initialization of the list of items displayed.
     */
    private void setupListViewEntries() {

        // Clear all the items added to the list.
        mDevicesAdapter.clear();

        // Clear content added to the ip address list.
        mDiscoveredDevices.clear();

        // Show scanning progress spinner item added to the network devices screen.
        mSpinnerVisibility = View.VISIBLE;

        // Added in this order, the list reads: simulated device, separator, network devices, then
        // "other device" last (see DeviceAdapter.add).
        mDevicesAdapter.add(new AddNetworkDeviceItem(getString(R.string.entry_other_device)));
        mDevicesAdapter.add(new SimulatedDeviceItem(getString(R.string.entry_simulated_device)));
        mDevicesAdapter.add(new SeparatorItem(getString(R.string.entry_network_devices)));
        mDevicesAdapter.notifyDataSetChanged();

        // Get stored values for the latest network device used by the user.
        if(mSelectedDevice.equals(ApplicationConfig.CDAQ_9191_DEVICE_TYPE)) {
            // Try to access current configuration for that device.
            final String hostName = ApplicationConfig.getPreferencesValue(SelectDeviceActivity.this, 
                    ApplicationConfig.CURRENT_DEVICE_HOST_NAME, "");

            // The configuration is read over the network, so on a worker thread.
            new Thread() {
                public void run() {
                    //Validate current network device settings.
                    JSONSerialization JSONserialization = new JSONSerialization();
                    final Error error = new Error();

                    JSONObject deviceConfiguration = JSONserialization.getNetworkDeviceConfiguration(hostName, error);
                    if(deviceConfiguration != null) {
                        // UPDATE_LIST_VIEW registers the host, so discovery and manual entry don't
                        // list it a second time, and lists it under the saved module name. Restored
                        // entries carry no IP address, so getView can match them to the saved host
                        // only by name.
                        mUpdateDevicesHandler.sendMessage(Message.obtain(mUpdateDevicesHandler, UPDATE_LIST_VIEW, hostName));

                    } else {

                        ApplicationConfig.Log(ApplicationConfig.LEVEL_ERROR, "Last network device is not available");
                    }
                }
            }.start();
        }
    }

    /**
     * Schedules a timer to auto-stop the scanning progress indicator item 
     * added to the network devices screen. 
     */
    private void scheduleDismissSpinner() {

        final Runnable dismissSpinnerRunnable = new Runnable() {

            public void run() {

                mSpinnerVisibility = View.INVISIBLE;
                mDevicesAdapter.notifyDataSetChanged();
            }
        };

        // Cancels any earlier countdown, so only the most recent 4000 ms timer hides the spinner.
        // Without this, a restart could have its spinner hidden early by the previous timer.
        if(mDismissSpinnerTimer != null) {
            mDismissSpinnerTimer.cancel();
            mDismissSpinnerTimer = null;
        }

        mDismissSpinnerTimer = new Timer();
        mDismissSpinnerTimer.schedule(new TimerTask() {

            @Override
            public void run() {

                // Timer tasks run on the timer's own thread. The adapter change is posted to the
                // UI thread instead.
                runOnUiThread(dismissSpinnerRunnable);
            }
        }, 4000);
    }

    /**
     * Provides access to the device list events resulted from the
     * remote communication.
     * 
     * This callback is invoked on the calling thread's message queue
     * and not the background ( worker ) thread.
     */
    public Handler mUpdateDevicesHandler  = new Handler() {

        @Override
        public void handleMessage (Message msg) {

            switch (msg.what) {

                case SHOW_DIALOG_CALLBACK:
                    // msg.obj must be an Integer, the type error.getErrorMessage() supplies here.
                    // Any other type makes the cast throw on the UI thread.
                    ApplicationConfig.showDialog(SelectDeviceActivity.this, R.string.error_dialog_title, (Integer)msg.obj);
                    break;

                case UPDATE_LIST_VIEW:

                    // Add device to the device list.
                    String remoteHostName = (String) msg.obj;

                    // Exclude devices with same name added to the device list.
                    if(mDiscoveredDevices.contains(remoteHostName.toLowerCase())) {

                        // The device is already listed, but manualDiscovery has just changed
                        // mSelectedDevice. Redrawing moves the check mark to it.
                        mDevicesAdapter.notifyDataSetChanged();
                    } else {
                        // Otherwise, add it to the list.
                        mDiscoveredDevices.add(remoteHostName.toLowerCase());
                        onDeviceDiscovered(remoteHostName);
                    }
                    break;
                case SHOW_LIST_VIEW: 
                    mDevicesList.setAdapter(mDevicesAdapter);
                    break;
                case UPDATE_DEVICES_CALLBACK:

                    NetworkDeviceInfo deviceInfo = (NetworkDeviceInfo) msg.obj;
                    String hostName = deviceInfo.getHostName();

                    // Exclude devices with same name added to the device list.
                    if(!mDiscoveredDevices.contains(hostName.toLowerCase())) {
                        mDiscoveredDevices.add(hostName.toLowerCase());
                        // The IP address is recorded as well, so a later manual entry of that
                        // address counts as a duplicate.
                        mDiscoveredDevices.add(deviceInfo.getIPAddress());
                        onDeviceDiscovered(deviceInfo);
                    } else {
                        ApplicationConfig.Log(ApplicationConfig.LEVEL_VERBOSE, "Device already existe in the list.");
                    }                    
                    break;                    
                case START_MANUAL_DISCOVERY:
                    String initialHostName = (String) msg.obj;
                    addNetworkDeviceEntry(initialHostName);
                    break;

                default:
                    ApplicationConfig.Log(ApplicationConfig.LEVEL_VERBOSE, "We should not get to this case.");
                    break;
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Each bind in onStart is paired with the unbind in onStop. mBackend is set only while the
        // service is connected.
        bindService(new Intent(SelectDeviceActivity.this, 
                BackendService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindService(connection);
    }

    /**
     * A finished screen releases discovery: its socket, the multicast lock and this activity as
     * its listener. A screen recreated in its place restarts discovery itself in onCreate. JmDNS
     * close does network I/O, so it runs on a worker thread.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(isFinishing()) {
            new Thread() {
                public void run() {
                    synchronized(zeroConfLock) {
                        stopDiscovery();
                    }
                }
            }.start();
        }
    }

    /**
     * The NI cDAQ9191 service connection object to 
     * handle interaction with the Service.
     */
    public ServiceConnection connection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            mBackend = ((BackendService.BackendBinder)service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBackend = null;
        }

        @Override
        public String toString() {
            return "Ni cDAQ9191 Service Connection: " + mBackend.toString();
        }
    };

    /**
     * Activity method invoked when the network discovery
     * procedure finds a new compatible device.
     * 
     * @param deviceInfo - Information about the network device discovered.
     */
    public void onDeviceDiscovered(NetworkDeviceInfo deviceInfo) {

        ApplicationConfig.Log(ApplicationConfig.LEVEL_DEBUG, "onDeviceDiscovered. HostName: " + deviceInfo.getHostName() + 
                ".    ModuleName: " + deviceInfo.getModuleName());

        mDevicesAdapter.add(new NetworkDeviceItem(
                deviceInfo.getModuleName(), deviceInfo.getHostName(), deviceInfo.getIPAddress()));
    }

    /**
     * Activity method invoked when the manual discovery procedure
     * didn't discover the associated device.
     * 
     * @param hostName - Name/IPAddress of the network device discovered.
     */
    public void onDeviceDiscovered(String hostName) {

        ApplicationConfig.Log(ApplicationConfig.LEVEL_DEBUG, "onDeviceDiscovered. HostName: " + hostName);

        String deviceModule = ApplicationConfig.getPreferencesValue(SelectDeviceActivity.this, 
                ApplicationConfig.NETWORK_DEVICE_MODULE_NAME, ApplicationConfig.DEVICE_MODULE_9215);

        mDevicesAdapter.add(new NetworkDeviceItem(deviceModule, hostName, ""));
    }

    /**
     * Binds mDNS to the Wi-Fi interface address and registers this activity for SERVICE_TYPE
     * events. It returns false if the address or the JmDNS instance cannot be created. Each call
     * creates a new multicast lock and a new static JmDNS instance.
     */
    public boolean startDiscovery(Context context) {

        boolean resultOk = true;
        WifiManager wifi = (WifiManager) context.getSystemService(android.content.Context.WIFI_SERVICE);
        WifiInfo wifiinfo = wifi.getConnectionInfo();
        int intaddr = wifiinfo.getIpAddress();
        byte[] byteaddr = new byte[] { 
                (byte) (intaddr & 0xff), 
                (byte) (intaddr >> 8 & 0xff), 
                (byte) (intaddr >> 16 & 0xff), 
                (byte) (intaddr >> 24 & 0xff) };

        try { 
            InetAddress addr = InetAddress.getByAddress(byteaddr);
            ApplicationConfig.Log(ApplicationConfig.LEVEL_DEBUG, String.format("found int addr value=%d, addr=%s", intaddr, addr.toString()));
            // Android's Wi-Fi stack filters multicast packets unless a multicast lock is held.
            // mDNS replies arrive by multicast, so the lock is acquired before JmDNS starts
            // listening.
            mLock = wifi.createMulticastLock(MULTICAST_LOCK_TAG);
            mLock.acquire();
            zeroConf = JmDNS.create(addr);
            zeroConf.addServiceListener(SERVICE_TYPE, this);
        }
        catch (UnknownHostException e) {

            resultOk = false;
            ApplicationConfig.Log(ApplicationConfig.LEVEL_ERROR, String.format("ZeroConf Error: (UnknownHostException) %s", e.getMessage()));
        }
        catch (IOException e) {

            resultOk = false;
            ApplicationConfig.Log(ApplicationConfig.LEVEL_ERROR, String.format("ZeroConf Error: (IOException) %s", e.getMessage()));
        }

        return resultOk;
    }

    /**
     * Closes and clears the static JmDNS instance if one exists. It then releases and clears mLock
     * if a start left one; a screen that finished may have released both already.
     */
    public void stopDiscovery() {

        try {
            if (zeroConf != null) {
                zeroConf.removeServiceListener(SERVICE_TYPE, this);
                zeroConf.close();
                zeroConf = null;
            }            
        }
        catch (IOException e) {            
            ApplicationConfig.Log(ApplicationConfig.LEVEL_ERROR, String.format("ZeroConf Error: %s", e.getMessage()));
        }
        if(mLock != null) {
            mLock.release();
            mLock = null;
        }
    }

    /**
     * @return The current discovery compatible devices instance.
     */
    public static JmDNS getZeroConf() {
        return zeroConf;
    }

    /**
     * Implemented from ServiceListener, fires when
     * a service is added
     * 
     * @param event
     */
    @Override
    public void serviceAdded(ServiceEvent event) {

        // JmDNS calls this on its own thread with only the service name. Host and properties need
        // a separate resolve.
        String deviceName = event.getName();
        automaticDiscovery(deviceName);
    }

    /* (non-Javadoc)
     * @see javax.jmdns.ServiceListener#serviceRemoved(javax.jmdns.ServiceEvent)
     */
    @Override
    public void serviceRemoved(ServiceEvent event) {
        ApplicationConfig.Log(ApplicationConfig.LEVEL_DEBUG, String.format("serviceRemoved(event=\n%s\n)", event.getName()));
    }

    /* (non-Javadoc)
     * @see javax.jmdns.ServiceListener#serviceResolved(javax.jmdns.ServiceEvent)
     */
    @Override
    public void serviceResolved(ServiceEvent event) {
        ApplicationConfig.Log(ApplicationConfig.LEVEL_DEBUG, String.format("serviceResolved(event=\n%s\n)", event.getName()));
    }

    /**
     * Always returns a map with a Boolean under "result", so callers can unbox it without a null
     * check. When no configuration is obtained, the map holds only result=false.
     */
    private HashMap<String, Object> validateNetworkDevice(String hostName, boolean showDialog, Error error) {

        //Validate current network device settings.
        JSONSerialization JSONserialization = new JSONSerialization();

        JSONObject deviceConfiguration = JSONserialization.getNetworkDeviceConfiguration(hostName, error);
        HashMap<String, Object> result;
        if(deviceConfiguration != null) {

            result = JSONserialization.validateNetworkDevice(deviceConfiguration, showDialog, error);

        } else {
            result = new HashMap<String, Object>();
            result.put("result", new Boolean(false));
        }

        return result;
    }

    private abstract class Item {

        private String mName;

        public Item(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    private class NetworkDeviceItem extends Item {

        private String mHostName;
        private String mIPAddress;
        private String mDisplayedValue;

        public NetworkDeviceItem(String name, String hostName, String IPAddress) {
            super(name);
            mHostName = hostName;
            mIPAddress = IPAddress;
            // Starts as the host name. Only getView replaces it.
            mDisplayedValue = hostName;
        }
        public String getHostName() {
            return mHostName;
        }

        public String getIPAddress() {
            return mIPAddress;
        }

        public String getDisplayedValue() {
            return mDisplayedValue ;
        }

        public void setDisplayedValue(String displayedValue) {
            mDisplayedValue = displayedValue;
        }
    }

    private class SimulatedDeviceItem extends Item {

        public SimulatedDeviceItem(String name) {
            super(name);
        }
    }

    private class SeparatorItem extends Item {

        public SeparatorItem(String name) {
            super(name);
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing preferences activity lower on the stack rather
     * than stacking a new one. This activity then closes.
     */
    public void openPreferencesWindow() {

        Intent prefeencesActivityIntent = new Intent(this, PreferencesActivity.class);

        prefeencesActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        prefeencesActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(prefeencesActivityIntent);
        finish();
    }

    /**
     * Performs automatic discovery for the device associated
     * with the specified service name.
     * 
     * @param serviceName - The service name to resolve.
     */
    private void automaticDiscovery(final String serviceName) {

        // Runs on a new thread because getServiceInfo blocks for up to 10000 ms while the service
        // is resolved.
        Runnable resolveDeviceRunnable = new Runnable(){

            @Override
            public void run() {
                ServiceInfo serviceInfo = null;
                // The lock is held during the resolve, so a discovery restart waits for any
                // pending resolve, up to 10 s.
                synchronized(zeroConfLock) {
                    if(getZeroConf() != null) {
                        serviceInfo = getZeroConf().getServiceInfo(SERVICE_TYPE, serviceName, ApplicationConfig.DISCOVER_TIME_OUT);                        
                    }
                }

                if(serviceInfo != null) {

                    String prodName = serviceInfo.getPropertyString("ProdName");
                    String hostName = serviceInfo.getServer();

                    // mDNS returns names like "cdaq-01.local.", which becomes "cdaq-01". Stored
                    // and compared host names have no suffix.
                    if(hostName.endsWith(".local.")) {
                        hostName = hostName.substring(0, hostName.length() - ".local.".length());
                    }

                    // Only services whose ProdName property equals NI_PROD_NAME are validated and
                    // listed. All others are just logged.
                    if (prodName != null && prodName.equals(NI_PROD_NAME)) {

                        final Error error = new Error();
                        HashMap<String, Object> result = validateNetworkDevice(hostName, false, error);

                        boolean isDeviceValid = (Boolean) result.get("result");
                        if(isDeviceValid) {

                            // Only the first address the service reports is kept.
                            String IPAddress = serviceInfo.getHostAddresses()[0];

                            // The adapter may only change on the UI thread, so the result goes
                            // through mUpdateDevicesHandler.
                            mUpdateDevicesHandler.sendMessage(Message.obtain(mUpdateDevicesHandler, UPDATE_DEVICES_CALLBACK, 
                                    new NetworkDeviceInfo(hostName, (String)result.get("deviceProductType"), IPAddress)));
                        }  
                    } else {
                        ApplicationConfig.Log(ApplicationConfig.LEVEL_DEBUG
                                , String.format("NonCompatibleService(\n    HOST=%s\n    SERVICE_NAME=%s )"
                                        , hostName
                                        , serviceName)
                                );
                    }             
                } else {
                    ApplicationConfig.Log(ApplicationConfig.LEVEL_DEBUG, String.format("ServiceNotFound(name=%s)", serviceName));
                }
            }
        }; 

        new Thread(resolveDeviceRunnable).start();
    }

    /**
     * Validates the given host name in the background while showing a progress dialog,
     * and activates the device when it is valid.
     */
    private void manualDiscovery(final String hostName) {

        // Validates hostName on a worker thread while a cancellable progress dialog is shown. This
        // handler is created on the UI thread, where every dialog change runs.
        final ProgressDialog dialog = new ProgressDialog(this);

        final Handler handler = new Handler() {

            @Override
            public void handleMessage (Message msg) {    
                switch (msg.what) {
                    case 1:
                        // Cancelling already dismisses the dialog, so it is dismissed here only if
                        // still showing.
                        if(dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        break;
                    case 2:
                        dialog.show();
                        break;
                }
            }
        };

        final Thread discoverDeviceThread = new Thread() {

            public void run() {

                Error error = new Error();

                handler.sendEmptyMessage(2);

                HashMap<String, Object> result = validateNetworkDevice(hostName, true, error);

                handler.sendEmptyMessage(1);

                boolean isDeviceValid = (Boolean) result.get("result");
                // interrupt() does not stop validateNetworkDevice. A cancelled attempt runs to the
                // end, and its result is then dropped.
                if(!isInterrupted()) {

                    if(isDeviceValid) {

                        boolean isDeviceActive = setNetworkDeviceAsActive(hostName, error);
                        if(isDeviceActive) {

                            // Message 1 was queued before this point, so the progress dialog is
                            // dismissed before any follow-up dialog.
                            mSelectedDevice = ApplicationConfig.CDAQ_9191_DEVICE_TYPE;
                            mUpdateDevicesHandler.sendMessage(
                            Message.obtain(mUpdateDevicesHandler, UPDATE_LIST_VIEW, hostName));
                        } else {
                            mUpdateDevicesHandler.sendMessage(Message.obtain(mUpdateDevicesHandler, SHOW_DIALOG_CALLBACK, error.getErrorMessage()));
                        }

                    } else {

                        // Reopens the entry dialog pre-filled with the rejected name, then queues
                        // the error. Both run in this order on the UI thread, so the error dialog
                        // opens over the entry dialog.
                        mUpdateDevicesHandler.sendMessage(Message.obtain(mUpdateDevicesHandler, START_MANUAL_DISCOVERY, hostName));
                        mUpdateDevicesHandler.sendMessage(Message.obtain(mUpdateDevicesHandler, SHOW_DIALOG_CALLBACK, error.getErrorMessage()));
                    }
                }
            }
        };

        dialog.setTitle(getString(R.string.network_discovery_dialog_title));
        dialog.setMessage(getString(R.string.network_device_dialog_message));
        // Back-key cancel and the Cancel button both interrupt the worker the same way.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {

                if (discoverDeviceThread.isAlive()) {

                    discoverDeviceThread.interrupt();
                }
            }
        });

        dialog.setButton3(getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                if (discoverDeviceThread.isAlive()) {

                    discoverDeviceThread.interrupt();
                }
            }
        });
        discoverDeviceThread.start();
    }

    /**
     * Shows a dialog that allows the user to enter manually a network host name. 
     */
    private void addNetworkDeviceEntry(String initialHostName) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.add_network_device_dialog_title));

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.add_network_device_dialog, null);
        final EditText input = (EditText) dialogLayout.findViewById(R.id.device_name);
        input.setText(initialHostName);
        // Puts the cursor after any pre-filled text.
        input.setSelection(initialHostName.length());

        builder.setView(dialogLayout);

        builder.setPositiveButton(getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                String hostName = input.getText().toString();
                // An empty entry closes the dialog without validating anything.
                if (!hostName.equals("")) {                    

                    manualDiscovery(hostName);
                }
            }
        });

        builder.setNegativeButton(getString(R.string.dialog_button_cancel), 
                new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {}
        });
        AlertDialog alert = builder.create();
        alert.setCancelable(true);
        alert.show();
    }


    /**
     * Performs initialization of the associated device 
     * associated to the current network device.
     * 
     * @param hostName  - The network host name of the associated
     *                    device ( it could be also an IPAddress).
     *                    
     * @param error     - Used to return a device initialization error upon return.    
     *                     
     * @return  - true  if the device is the current active one;
     *          - false otherwise.      
     */
    private boolean setNetworkDeviceAsActive(String hostName, Error error) {

        // On success it stores the device type, module, host name and channel count. It then
        // resets timing to 1000 samples at rate 1000 and enables only the first channel,
        // configured for voltage.
        boolean isDeviceValid = false;

        JSONSerialization JSONserialization = new JSONSerialization();

        JSONObject networkDeviceConfiguration = JSONserialization.getNetworkDeviceConfiguration(hostName, error);
        if(networkDeviceConfiguration != null) {

            HashMap<String, Object> result = JSONserialization.validateNetworkDevice(networkDeviceConfiguration, true, error);

            isDeviceValid = (Boolean) result.get("result");
            if(isDeviceValid) {

                String productType = (String) result.get("ProductType");
                String deviceProductType = (String) result.get("deviceProductType");
                // These keys come from validateNetworkDevice. Each is unboxed or cast directly, so
                // the map must hold them whenever "result" is true.
                int deviceAvailableChannels = (Integer) result.get("deviceAvailableChannels");

                // Reset flag to signal the application is no longer running the first time.
                ApplicationConfig.setPreferencesValue(this, ApplicationConfig.IS_FIRST_TIME_RUNNING, false);

                // Store the current device type.
                ApplicationConfig.setPreferencesValue(SelectDeviceActivity.this, 
                        ApplicationConfig.CURRENT_DEVICE_TYPE, productType);

                // Store selected module device.
                ApplicationConfig.setPreferencesValue(SelectDeviceActivity.this, 
                        ApplicationConfig.NETWORK_DEVICE_MODULE_NAME, deviceProductType);

                // Store network host name.
                ApplicationConfig.setPreferencesValue(SelectDeviceActivity.this, 
                        ApplicationConfig.CURRENT_DEVICE_HOST_NAME, hostName);

                // Initialize samples per channel.
                ApplicationConfig.setPreferencesValue(SelectDeviceActivity.this, ApplicationConfig.TIMING_SAMPLES_PREFERENCE, 
                        "1000");

                // Initialize sampling rate.
                ApplicationConfig.setPreferencesValue(SelectDeviceActivity.this, ApplicationConfig.TIMING_RATE_PREFERENCE, 
                        "1000");

                // Store available channels for current network device.
                ApplicationConfig.setPreferencesValue(SelectDeviceActivity.this, 
                        ApplicationConfig.DEVICE_CHANNELS_AVAILABLE, deviceAvailableChannels);

                // Only add the first channel as active support by default.
                ApplicationConfig.setPreferencesValue(SelectDeviceActivity.this
                        , ApplicationConfig.CHANNEL_KEY + ApplicationConfig.AVAILABLE_CHANNELS[0]
                                , true);

                // Configure the first channel for voltage measurement by default.
                ApplicationConfig.setPreferencesValue(SelectDeviceActivity.this
                        , ApplicationConfig.CHANNEL_CONFIGURATION + ApplicationConfig.AVAILABLE_CHANNELS[0]
                                , ApplicationConfig.CHANNEL_CONFIGURATION_VOLTAGE);

                // Every other channel is stored as disabled, so channel settings from a previous
                // device do not carry over.
                for (int i = 1; i < ApplicationConfig.AVAILABLE_CHANNELS.length; i++) {

                    ApplicationConfig.setPreferencesValue(SelectDeviceActivity.this
                            , ApplicationConfig.CHANNEL_KEY + ApplicationConfig.AVAILABLE_CHANNELS[i]
                                    , false);
                }
            }
        }      

        // Flag that the device settings need to be updated.
        ApplicationConfig.setPreferencesValue(SelectDeviceActivity.this, ApplicationConfig.UPDATE_DEVICE, true);

        // UPDATE_DEVICE has been set to true even when validation failed.
        return isDeviceValid;
    }

    /**
     * List item that lets the user add a network device manually.
     */
    private class AddNetworkDeviceItem extends Item {

        public AddNetworkDeviceItem(String name) {
            super(name);
        }
    }

    private class DeviceAdapter extends BaseAdapter {

        private ArrayList<Item> mItems = new ArrayList<Item>();
        private LayoutInflater mInflater = (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public DeviceAdapter() {   }

        @Override
        public int getCount() {           
            return mItems.size();
        }


        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public Item getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inserts every item after the first one just before the current last item, so the first
         * item added stays last. In setupListViewEntries, adding A, then S, then Sep gives [A],
         * then [S, A], then [S, Sep, A]. Each network device then goes in front of A, so "other
         * device" always ends the list and discovered devices follow the separator.
         */
        public void add(Item object) {
            int size = mItems.size();
            if(size == 0) {
                mItems.add(object);
            } else {
                // size - 1 is the index of the current last item. That item moves up by one.
                mItems.add(size - 1, object);
            }
            notifyDataSetChanged();
        }

        public void clear() {
            mItems.clear();
            notifyDataSetChanged();
        }

        /**
         * The separator row cannot be clicked.
         */
        @Override
        public boolean isEnabled(int position) {
            Item item = mItems.get(position);
            return !(item instanceof SeparatorItem);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            Item item = getItem(position);

            boolean isDeviceSelected = false;
            if (item instanceof SeparatorItem) {                

                view = mInflater.inflate(R.layout.preference_category, null);

                // Every rebuild of the separator row applies the current spinner state. This is
                // how notifyDataSetChanged hides or shows it.
                View spinner = view.findViewById(R.id.scanning_progress);
                spinner.setVisibility(mSpinnerVisibility);
            } else if (item instanceof NetworkDeviceItem) {                

                view = mInflater.inflate(R.layout.list_item_with_summary, null);
                TextView sumary = (TextView) view.findViewById(R.id.summary);

                if (sumary != null) {

                    String hostName = ((NetworkDeviceItem)item).getHostName();
                    String IPAddress = ((NetworkDeviceItem)item).getIPAddress();

                    // The saved host is compared by name without regard to case, and by exact IP
                    // address. A device saved by IP therefore still gets the check mark on its
                    // discovered entry.
                    if(mSelectedDevice.equals(ApplicationConfig.CDAQ_9191_DEVICE_TYPE)) {

                        String savedHostName = ApplicationConfig.getPreferencesValue(SelectDeviceActivity.this, 
                                ApplicationConfig.CURRENT_DEVICE_HOST_NAME, "");

                        // Compare to see if it is the selected device or it matches the ip address.
                        if(hostName.toLowerCase().equals(savedHostName.toLowerCase())) {
                            // The saved spelling is shown and used for selection, not the
                            // discovered one.
                            sumary.setText(savedHostName);
                            ((NetworkDeviceItem)item).setDisplayedValue(savedHostName); 

                            isDeviceSelected = true;
                        } else if(IPAddress.equals(savedHostName)) {
                            sumary.setText(IPAddress);
                            ((NetworkDeviceItem)item).setDisplayedValue(IPAddress); 

                            isDeviceSelected = true;
                        } else {
                            sumary.setText(hostName); 
                            ((NetworkDeviceItem)item).setDisplayedValue(hostName); 
                        }
                    } else {

                        // The displayed value is not changed here and keeps the constructor's host
                        // name.
                        sumary.setText(hostName); 
                    }
                }
            } else {

                view = mInflater.inflate(R.layout.list_item, null);

                // Any other row uses the plain layout. Only the simulated row can be checked.
                if(item instanceof SimulatedDeviceItem && mSelectedDevice.equals(ApplicationConfig.SIMULATED_DEVICE_TYPE)) {
                    isDeviceSelected = true;
                } 
            }

            TextView name = (TextView) view.findViewById(R.id.name);
            if (name != null) {
                name.setText(item.getName());
            }

            if(isDeviceSelected) {
                ImageView image = (ImageView) view.findViewById(R.id.image);
                if(image != null) {

                    image.setImageResource(R.drawable.btn_check_buttonless_on);
                }
            }
            return view;
        }
    }

}
