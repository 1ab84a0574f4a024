package com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview;

/**
 * Receives the clicks on the four buttons of Graph's title bar.
 */
public interface ToolBarEventsListener {
    void onRunOnceEvent();

    void onRunContinuousEvent();

    void onShareButtonEvent();

    void onConfigureButtonEvent();
}
