/*
 * Callback that hands over the full channel list for rebuilding legends.
 */
package com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview;

import java.util.ArrayList;

public interface LegendsViewListener {
    void updateLegends(ArrayList<Channel> allChannels);
}
