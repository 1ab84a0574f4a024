package com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview;

/**
 * One period of a sine of amplitude 1, in 1000 values, for the simulated device.
 */
public class SineWaveData {

    public static final float[] SineValue = new float[1000];

    static {
        for (int i = 0; i < SineValue.length; i++) {
            SineValue[i] = (float) Math.sin(2 * Math.PI * i / SineValue.length);
        }
    }
}
