/*
 * Holds a device's host name, module name and IP address as strings, set by the constructor and
 * read through getters.
 */
package com.ni.apps.measurements.android.nicdaq9191datadisplay.mdns;

public class NetworkDeviceInfo {

    /**
     * These fields are package-private and not final, so code in the same package can reach them
     * without the getters.
     */
    String mHostName;
    String mModuleName;
    String mIPAddress;

    public NetworkDeviceInfo(String hostName, String moduleName, String IPAddress) {
        mHostName = hostName;
        mModuleName = moduleName;
        mIPAddress = IPAddress;
    }

    public String getHostName() {
        return mHostName;
    }

    public String getModuleName() {
        return mModuleName;
    }

    public String getIPAddress() {
        return mIPAddress;
    }
}
