/*
 * Callback that receives each discovered device's service name and its details.
 */
package com.ni.apps.measurements.android.nicdaq9191datadisplay.mdns;

public interface DiscoveredDevicesListener {
    void onDeviceDiscovered(String serviceName, NetworkDeviceInfo deviceInfo);
}
