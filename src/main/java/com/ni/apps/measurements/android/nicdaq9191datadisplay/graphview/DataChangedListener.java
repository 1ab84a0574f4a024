package com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview;

import java.util.ArrayList;

public interface DataChangedListener {
    /**
     * Graph forwards these arguments unchanged to its GraphView and requests a redraw.
     */
    public void onDataChanged(int videoBufferSize, int nbColumn, ArrayList<Channel> channelArray, float[][] intensities);
}
