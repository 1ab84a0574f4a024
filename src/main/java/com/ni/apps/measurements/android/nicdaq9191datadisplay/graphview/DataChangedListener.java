/*
 * Callback that delivers new data: counts, Channel objects, and values per channel.
 */
package com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview;

import java.util.ArrayList;

public interface DataChangedListener {
    public void onDataChanged(int channelCount, int pointCount, ArrayList<Channel> channels, float[][] channelsValues);
}
