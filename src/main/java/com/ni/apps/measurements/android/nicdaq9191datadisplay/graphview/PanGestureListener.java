/*
 * Callback reporting pan distances, which GraphView turns into label margins.
 */
package com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview;

public interface PanGestureListener {
    void onPanGesture(int dx, int dy);
}
