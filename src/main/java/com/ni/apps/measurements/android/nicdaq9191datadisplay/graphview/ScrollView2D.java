package com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds the plot, scrolls it in both directions and zooms it with a pinch. While a pinch runs the
 * scale goes to the ScaleGestureListener, which draws scaled about the focus point; when it ends
 * the plot is laid out at the new zoom and drawn unscaled. Every scroll reports its offsets to the
 * PanGestureListener.
 */
public class ScrollView2D extends FrameLayout {
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mPanDetector;
    private ScaleGestureListener mScaleGestureListener;
    private PanGestureListener mPanGestureListener;

    // Zoom the plot is laid out at, and the plot's size at zoom 1.
    private float mZoom = ApplicationConfig.MIN_ZOOM_LEVEL;
    private int mPlotWidth;
    private int mPlotHeight;

    // Scale of the running pinch relative to mZoom, and its last focus in view coordinates.
    private float mGestureScale = 1;
    private float mFocusX;
    private float mFocusY;

    public ScrollView2D(Context context, AttributeSet attrs) {
        super(context, attrs);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mGestureScale = 1;
                if (mScaleGestureListener != null)
                    mScaleGestureListener.onScaleBegin(mGestureScale);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // While the fingers move the zoom may dip below the minimum; it springs back at
                // the end.
                float zoom = mZoom * mGestureScale * detector.getScaleFactor();
                zoom = Math.max(ApplicationConfig.SCALE_MIN_ZOOM_LEVEL, Math.min(zoom, ApplicationConfig.MAX_ZOOM_LEVEL));
                mGestureScale = zoom / mZoom;
                mFocusX = detector.getFocusX();
                mFocusY = detector.getFocusY();
                if (mScaleGestureListener != null)
                    mScaleGestureListener.onScale(mGestureScale, mFocusX + getScrollX(), mFocusY + getScrollY());
                invalidate();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                zoomTo(mZoom * mGestureScale, mFocusX, mFocusY);
                mGestureScale = 1;
                if (mScaleGestureListener != null)
                    mScaleGestureListener.onScaleEnd(mGestureScale);
            }
        });

        mPanDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!mScaleDetector.isInProgress())
                    scrollBy((int) distanceX, (int) distanceY);
                return true;
            }
        });
    }

    public void setScaleGestureListener(ScaleGestureListener listener) {
        mScaleGestureListener = listener;
    }

    public void setPanGestureListener(PanGestureListener listener) {
        mPanGestureListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mPanDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Lays the plot out at zoom (kept within the zoom levels) and scrolls so that the point under
     * the focus stays there.
     */
    private void zoomTo(float zoom, float focusX, float focusY) {
        View plot = getChildAt(0);
        if (plot == null)
            return;
        if (mPlotWidth == 0) {
            mPlotWidth = plot.getLayoutParams().width;
            mPlotHeight = plot.getLayoutParams().height;
        }
        zoom = Math.max(ApplicationConfig.MIN_ZOOM_LEVEL, Math.min(zoom, ApplicationConfig.MAX_ZOOM_LEVEL));
        float ratio = zoom / mZoom;
        mZoom = zoom;
        setPlotSize(plot, (int) (mPlotWidth * zoom), (int) (mPlotHeight * zoom));
        scrollTo((int) ((getScrollX() + focusX) * ratio - focusX), (int) ((getScrollY() + focusY) * ratio - focusY));
    }

    private void setPlotSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setPlotSize(group.getChildAt(i), width, height);
            }
        }
    }

    /**
     * Scrolling stops at the plot's edges; the plot's laid-out size is read from its layout
     * parameters, so it holds right after a zoom too.
     */
    @Override
    public void scrollTo(int x, int y) {
        View plot = getChildAt(0);
        if (plot != null) {
            x = Math.max(0, Math.min(x, plot.getLayoutParams().width - getWidth()));
            y = Math.max(0, Math.min(y, plot.getLayoutParams().height - getHeight()));
        }
        super.scrollTo(x, y);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mPanGestureListener != null)
            mPanGestureListener.onPanGesture(l, t);
    }

    public void resetZoom() {
        zoomTo(ApplicationConfig.MIN_ZOOM_LEVEL, 0, 0);
        scrollTo(0, 0);
    }
}
