/*
 * Shows a scrolling list of legend rows, one per channel, each with the channel name and a colour
 * swatch. updateLegends rebuilds the rows from a channel list. Tapping a row passes its position
 * to the ChannelVisibilityListener as a channel index, then flips the row's own visibility flag.
 * Each Legend holds a copy of the visibility taken at update time, so rows and channels stay in
 * step only while both flip together.
 */
package com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ni.apps.measurements.android.nicdaq9191datadisplay.R;

import java.util.ArrayList;

public class LegendsView extends LinearLayout implements LegendsViewListener {
    private ListView mLegendsList;
    private LegendsAdapter mLegendsAdapter;
    private ChannelVisibilityListener mChannelVisibilityListener;

    public LegendsView(Context context) {
        super(context);
        initLegendsView(context);
    }

    public LegendsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLegendsView(context);

    }

    private void initLegendsView(Context context) {
        mLegendsList = new ListView(context);
        mLegendsAdapter = new LegendsAdapter();
        mLegendsList.setAdapter(mLegendsAdapter);
        mLegendsList.setVerticalScrollBarEnabled(false);
        mLegendsList.setHorizontalScrollBarEnabled(false);

        mLegendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The row position serves as the channel index, which holds because updateLegends
                // adds rows in channel-list order. The listener is told before the row's own flag
                // flips.
                if(mChannelVisibilityListener != null) {
                    mChannelVisibilityListener.changeChannelVisibility(position);
                }
                Legend legend = mLegendsAdapter.getItem(position);
                legend.setChannelVisibility(!legend.isChannelVisible());
                mLegendsAdapter.notifyDataSetChanged();
            }
        });

        addView(mLegendsList);
    }
    @Override
    public void updateLegends(ArrayList<Channel> channels) {
        // Rows are rebuilt from scratch. Each add already notifies the list, and the final call
        // also covers an empty channel list.
        mLegendsAdapter.clear();
        for(int i = 0, limit = channels.size(); i < limit; i++) {
            Channel channel = channels.get(i);
            mLegendsAdapter.add(new Legend(channel.getName(), channel.getPlotColor(), channel.isChannelVisible()));
        }
        mLegendsAdapter.notifyDataSetChanged();
    }

    public void setChannelVisibilityListener(ChannelVisibilityListener channelVisibilityListener) {
        mChannelVisibilityListener = channelVisibilityListener;
    }

    private class LegendsAdapter extends BaseAdapter {
        private ArrayList<Legend> mLegends = new ArrayList<Legend>();
        /**
         * Obtained from the enclosing view's context when the adapter is created.
         */
        private LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public void clear() {
            mLegends.clear();
        }

        @Override
        public int getCount() {
            return mLegends.size();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public Legend getItem(int position) {
            return mLegends.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void add(Legend object) {
            mLegends.add(object);
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Legend legend = getItem(position);
            // A fresh row is inflated on every call; convertView is not reused.
            View view = mInflater.inflate(R.layout.legend_item, null);
            TextView tempTextView = (TextView) view.findViewById(R.id.channel_name);
            tempTextView.setText(legend.getName());

            ImageView plotLegendColor = (ImageView) view.findViewById(R.id.legend_plot_line);
            // Hidden channels show a transparent swatch instead of their colour.
            if(legend.isChannelVisible()) {
                plotLegendColor.setImageDrawable(new ColorDrawable(legend.getLegendColor()));
            } else {
                plotLegendColor.setImageResource(R.color.transparentColor);
            }
            return view;
        }
    }

    /**
     * Snapshot of a channel's name, plot colour and visibility, taken in updateLegends. Later
     * channel changes reach it only through setChannelVisibility.
     */
    private class Legend {
        private String mName;
        private int mLegendColor;
        private boolean mIsChannelVisible;

        public Legend(String name, int legendColor, boolean isChannelVisible) {
            mName = name;
            mLegendColor = legendColor;
            mIsChannelVisible = isChannelVisible;
        }

        public String getName() {
            return mName;
        }

        public int getLegendColor() {
            return mLegendColor;
        }

        public boolean isChannelVisible() {
            return mIsChannelVisible;
        }

        public void setChannelVisibility(boolean isChannelVisible) {
            mIsChannelVisible = isChannelVisible;
        }
    }
}
