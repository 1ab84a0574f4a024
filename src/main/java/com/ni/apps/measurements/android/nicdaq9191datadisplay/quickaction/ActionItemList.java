package com.ni.apps.measurements.android.nicdaq9191datadisplay.quickaction;

/**
 * One entry of a QuickActionList: the id handed back on click and the title shown.
 */
public class ActionItemList {
	private int mActionId;
	private String mTitle;

	public ActionItemList(int actionId, String title) {
		mActionId = actionId;
		mTitle = title;
	}

	public int getActionId() {
		return mActionId;
	}

	public String getTitle() {
		return mTitle;
	}
}
