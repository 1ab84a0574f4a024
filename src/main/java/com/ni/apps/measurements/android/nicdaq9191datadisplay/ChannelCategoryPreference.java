/*
 * A preference category for channel settings that swaps in its own layout resource as soon as it
 * is constructed, before any view is built.
 */
package com.ni.apps.measurements.android.nicdaq9191datadisplay;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

public class ChannelCategoryPreference extends PreferenceCategory {

	public ChannelCategoryPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		//Set the layout for the channel category
		setLayoutResource(R.layout.channel_category);
	}

	

}
