/*
 * Declares a preference type that adds no behaviour of its own to the platform Preference.
 */
package com.ni.apps.measurements.android.nicdaq9191datadisplay;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class TimingPreference extends Preference {
	/**
	 * This Context and AttributeSet constructor lets preference XML inflate the type.
	 */
	public TimingPreference(Context context, AttributeSet attrs) {
		super(context, attrs);        
   }
}
