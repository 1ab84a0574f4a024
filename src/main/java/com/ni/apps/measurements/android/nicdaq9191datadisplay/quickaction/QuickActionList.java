/*
 * Builds a drop-down popup from an inflated vertical layout. Each call to addActionItem inflates
 * one text row, appends it and captures the row's position and action id in that row's click
 * handler. show anchors the popup below a view. A click first dismisses the popup, then calls
 * whichever listener is set at that moment, so the listener may be set before or after the items
 * are added.
 */
package com.ni.apps.measurements.android.nicdaq9191datadisplay.quickaction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ni.apps.measurements.android.nicdaq9191datadisplay.R;

/**
 * Popup shown under an anchor view that lists the titles of its action items. Tapping an item
 * closes the popup and reports the item to the listener.
 */
public class QuickActionList {

	public interface OnActionItemListClickListener {
		void onItemClick(QuickActionList source, int pos, int actionId);
	}

	private PopupWindow mWindow;
	private LinearLayout mTracks;
	private LayoutInflater mInflater;
	private OnActionItemListClickListener mListener;

	public QuickActionList(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTracks = (LinearLayout) mInflater.inflate(R.layout.quickaction_quickactionlist, null);
		mWindow = new PopupWindow(mTracks, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mWindow.setOutsideTouchable(true);
	}

	public void addActionItem(final ActionItemList action) {
		// The position is the child count taken before the row is appended, so rows are numbered
		// 0, 1, 2 in the order they were added, matching their place in the layout.
		final int pos = mTracks.getChildCount();
		TextView item = (TextView) mInflater.inflate(R.layout.quickaction_action_itemlist, mTracks, false);
		item.setText(action.getTitle());
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWindow.dismiss();
				if (mListener != null) {
					mListener.onItemClick(QuickActionList.this, pos, action.getActionId());
				}
			}
		});
		// Rows are only ever appended, so a captured position stays valid for the lifetime of the
		// popup.
		mTracks.addView(item);
	}

	public void setOnActionItemClickListener(OnActionItemListClickListener listener) {
		mListener = listener;
	}

	public void show(View anchor) {
		mWindow.showAsDropDown(anchor);
	}
}
