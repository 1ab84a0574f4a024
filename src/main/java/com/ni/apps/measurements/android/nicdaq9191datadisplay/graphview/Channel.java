/*
 * Stores one plotted channel's Y samples in a fixed-size ring buffer of PointF, along with its
 * name, color, visibility flag and axis limits. addPointValue writes at mCurrentPos and wraps to
 * slot 0 once the array is full, setting mDidRestartPosition. After that wrap, get, getPointValues
 * and clone read the samples oldest first, starting from mCurrentPos. The buffer, the write
 * position and the limits are changed under mLock.
 */
package com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview;

import android.graphics.Color;
import android.graphics.PointF;

/**
 * Represents a serie of points in the graph.
 */
public class Channel {

    /**
     * Guards mPoints, mCurrentPos, mDidRestartPosition and the four limit fields.
     */
    private final Object mLock = new Object();
    /**
     * A slot stays null until it is first written, and each point's x is its slot index, not its
     * age.
     */
    private PointF[] mPoints;
    private String mName;
    private float mMaxX;
    private float mMinX;
    private float mMaxY;
    private float mMinY;
    /**
     * The next slot to write; after a wrap it is also the slot holding the oldest sample.
     */
    private int mCurrentPos;
    private boolean mDidRestartPosition;
    private int mPlotColor;
    private boolean mIsChannelVisible;

    /**
     * Default is 1000 slots and red; the limits stay 0 until findLitmitValues runs.
     */
    public Channel() {
        mPoints = new PointF[1000];
        mName = "";
        mCurrentPos = 0;
        mDidRestartPosition = false;
        mPlotColor = Color.RED;
        mIsChannelVisible = true;
    }

    public Channel(int amountOfPoints, String name, int plotColor, boolean isChannelVisible) {
        mPoints = new PointF[amountOfPoints];
        mName = name;
        mPlotColor = plotColor;
        mCurrentPos = 0;
        mDidRestartPosition = false;
        mIsChannelVisible = isChannelVisible;
    }

    /**
     * @return The current length of this channel's points array.
     */
    public int size() {
        synchronized (mLock) {
            // Counts the written slots: with capacity 4, three adds give 3, and six adds give 4
            // because the buffer has wrapped.
            if (mDidRestartPosition) {
                return mPoints.length;
            }
            return mCurrentPos;
        }
    }

    /**
     * @return The maximum capacity for this channel's points array.
     */
    public int maximumCapacity() {
        return mPoints.length;
    }

    /**
     * Sets fixed limits rather than scanning the data: Y spans -12 to 12, and X spans 0 to
     * capacity, e.g. 0 to 1000 for the default channel.
     */
    public void findLitmitValues() {
        int numPoints = maximumCapacity();
        synchronized (mLock) {
            mMinY = -12;
            mMaxY = 12;
            if (numPoints > 0) {
                mMinX = 0;
                mMaxX = (numPoints);
            }
        }
    }

    /**
     * Clears current data points.
     */
    public void clear() {
        synchronized (mLock) {
            // Old PointF objects stay in the array and are overwritten by later adds.
            mCurrentPos = 0;
            mDidRestartPosition = false;
            mMinX = 0;
            mMinY = 0;
            mMaxX = 0;
            mMaxY = 0;
        }
    }

    /**
     * Adds the point to the points array.
     */
    public void addPointValue(float yValue) {
        synchronized (mLock) {
            mPoints[mCurrentPos] = new PointF(mCurrentPos, yValue);
            mCurrentPos++;
            // With capacity 4, the fifth add goes to slot 0 and replaces the oldest sample.
            if (mCurrentPos == mPoints.length) {
                mCurrentPos = 0;
                mDidRestartPosition = true;
            }
        }
    }

    /**
     * Set/update the y value of a point
     *
     * @param pos   The point position
     * @param value The value to be updated to the point
     */
    public void setPointValue(int pos, float value) {
        synchronized (mLock) {
            // pos is a raw slot index, not oldest first as in get, and that slot must already hold
            // a point, or reading point.y throws NullPointerException.
            PointF point = mPoints[pos];
            point.y = value;
        }
    }

    /**
     * Gets the value of individual point
     *
     * @param pos The point position
     * @return The value of Y axis for that point
     */
    public float get(int pos) {
        synchronized (mLock) {
            if (mDidRestartPosition) {
                // After a wrap, pos 0 maps to the oldest sample: capacity 4 after six adds leaves
                // mCurrentPos at 2, so get(0) reads slot 2 (the third value added) and get(3)
                // reads slot 1 (the sixth).
                return mPoints[(mCurrentPos + pos) % mPoints.length].y;
            } else {
                return mPoints[pos % mPoints.length].y;
            }
        }
    }

    /**
     * REturn the Y axis values for the points
     *
     * @return array of Y axis points values
     */
    public float[] getPointValues() {
        // The result always has capacity length; before a wrap, the entries from mCurrentPos
        // onward stay 0.
        float[] pointValues = new float[mPoints.length];

        synchronized (mLock) {
            if (mDidRestartPosition) {
                int pos = 0;
                // Copies slot mCurrentPos to the end, then slots 0 to mCurrentPos-1, which unrolls
                // the ring oldest first.
                for (int i = mCurrentPos; i < pointValues.length; i++) {
                    pointValues[pos++] = mPoints[i].y;
                }
                for (int i = 0; i < mCurrentPos; i++) {
                    pointValues[pos++] = mPoints[i].y;
                }
            } else {
                for (int i = 0; i < mCurrentPos; i++) {
                    pointValues[i] = mPoints[i].y;
                }
            }
        }

        return pointValues;
    }

    public String getName() {
        return mName;
    }

    public int getPlotColor() {
        return mPlotColor;
    }

    public boolean isChannelVisible() {
        return mIsChannelVisible;
    }

    public float getminX() {
        return mMinX;
    }

    public float getmaxX() {
        return mMaxX;
    }

    public float getminY() {
        return mMinY;
    }

    public float getmaxY() {
        return mMaxY;
    }

    public void changeChannelVisibility() {
        mIsChannelVisible = !mIsChannelVisible;
    }

    @Override
    public Channel clone() {
        // The copy has the same capacity, name, color and visibility, but its own lock and new
        // PointF objects.
        Channel channel = new Channel(mPoints.length, getName(), getPlotColor(), mIsChannelVisible);

        synchronized (mLock) {
            // Re-adding oldest first keeps the order; a full source fills the copy exactly, so the
            // copy also wraps to slot 0 and reports full size.
            if (mDidRestartPosition) {
                for (int i = mCurrentPos; i < mPoints.length; i++) {
                    channel.addPointValue(mPoints[i].y);
                }
                for (int i = 0; i < mCurrentPos; i++) {
                    channel.addPointValue(mPoints[i].y);
                }
            } else {
                for (int i = 0; i < mCurrentPos; i++) {
                    channel.addPointValue(mPoints[i].y);
                }
            }
        }

        // The limits are recomputed, not copied, so the copy gets the fixed ranges from
        // findLitmitValues.
        channel.findLitmitValues();

        return channel;
    }
}
