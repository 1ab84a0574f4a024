/*
 * Callback that toggles the visibility of the channel at a given index.
 */
package com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview;

public interface ChannelVisibilityListener {
    public void changeChannelVisibility(int index);
}
