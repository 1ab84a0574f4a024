/*
 * A single-method callback that a Device can hold and hand out, asking whoever implements it to
 * stop acquisition.
 */
package com.ni.apps.measurements.android.nicdaq9191datadisplay;

public interface DataAcquisitionListener {
	public void stopDataAcquisition();
}
