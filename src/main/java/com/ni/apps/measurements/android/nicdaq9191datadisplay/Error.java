/*
 * Holds one error code and a message id, both starting at zero; hasError is true only when the
 * stored code is not zero.
 */
package com.ni.apps.measurements.android.nicdaq9191datadisplay;

public class Error {
	private final int NO_ERROR = 0;
	public final static int JSON_CONFIGURATION_ERROR = 1;
	public final static int NETWORK_DEVICE_HAS_NO_MODULES = 2;
	public final static int UNSUPPORTED_DEVICE = 3;
	public final static int DEVICE_CONFIGURATION_HAS_NO_CHANNELS = 4;
	
	private int mErrorCode;
	private int mErrorMessage;
	
	public Error() {
		mErrorCode = NO_ERROR;
		mErrorMessage = 0;
	}
	
	public boolean hasError() { return mErrorCode != NO_ERROR; }
	
	public int getErrorMessage() { return mErrorMessage; }
	
	/**
	 * Any code is stored as given, so passing zero makes hasError false again.
	 */
	public void setError(int errorCode, int errorMessage) {
		mErrorCode = errorCode;
		mErrorMessage = errorMessage;
	}
}
