package com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview;

/**
 * Pinch zoom events from ScrollView2D. The scale factor is relative to the size the plot is laid
 * out at; the focus point is in the plot's own coordinates.
 */
public interface ScaleGestureListener {
    void onScaleBegin(float scaleFactor);

    void onScale(float scaleFactor, float focusX, float focusY);

    void onScaleEnd(float scaleFactor);
}
