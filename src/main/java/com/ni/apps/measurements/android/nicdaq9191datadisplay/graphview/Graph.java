/*
 * Builds the measurement screen: it inflates graph_layout into this LinearLayout, places a
 * GraphView inside a 2D scroll view sized to the display minus the legend width and action-bar
 * height, and wires up four toolbar buttons. GraphView is the hub, receiving pinch and pan
 * gestures from the scroll view, visibility toggles from the legends view, and new data through
 * onDataChanged. Toolbar clicks go to a ToolBarEventsListener set by the owner, and
 * saveGraphAsImage captures the graph container as a bitmap into the device's image store.
 */
package com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ni.apps.measurements.android.nicdaq9191datadisplay.R;

import java.util.ArrayList;

/**
 * Main class encapsulting the graph, it's scrollView with zoom and pan
 * gesture detection, and the legends.
 */
public class Graph extends LinearLayout implements DataChangedListener {

    /**
     * Sizes are in dips; the constructor converts the legend width and action-bar height to pixels
     * before subtracting them from the display size.
     */
    public static int ACTION_BAR_HEIGHT = 45; // in dips
    public static int LEGENDS_WIDTH = 45; // in dips
    public static int LABELS_X_AXIS_HEIGHT = 25; // in dips
    public static int LABELS_Y_AXIS_WIDTH = 60; // in dips
    public static int EMPTY_VIEW_WIDTH = 15; // in dips
    /**
     * Receives toolbar clicks; it is null until setToolBarEventsListener is called, and clicks
     * made while it is null are ignored.
     */
    ToolBarEventsListener mToolBarEventsListener;
    private GraphView mGraph;
    private ScrollView2D mScrollView;
    private LinearLayout mPlotContainer;
    private LegendsView mLegendsView;
    private RelativeLayout mGraphContainer;
    /**
     * Display size in pixels, read in the constructor.
     */
    private int mOriginalViewWidth;
    private int mOriginalViewHeight;
    private int mViewWidth;
    private int mViewHeight;

    public Graph(Context context) {
        super(context);

        // Get the visible size for the layout
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        mOriginalViewWidth = display.getWidth();
        mOriginalViewHeight = display.getHeight();
        // Visible plot area after legend and action bar, e.g. at density 2, 45 dip becomes 90 px.
        mViewWidth = mOriginalViewWidth - convertDIPToPixels(LEGENDS_WIDTH);
        mViewHeight = mOriginalViewHeight - convertDIPToPixels(ACTION_BAR_HEIGHT);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the inflated layout as children of this view, so every findViewById call below
        // must come after this line.
        inflater.inflate(R.layout.graph_layout, this);

        // Set Scroll View and GraphView for plot them and the labels
        mGraph = new GraphView(context);
        // The plot and its container both take the visible size computed above; e.g. a 1280x720
        // display at density 2 gives 1190x630 pixels.
        ViewGroup.LayoutParams graphParams = new ViewGroup.LayoutParams(mViewWidth, mViewHeight);
        mGraph.setLayoutParams(graphParams);

        mPlotContainer = new LinearLayout(context);
        LinearLayout.LayoutParams plotParams = new LinearLayout.LayoutParams(mViewWidth, mViewHeight);

        mPlotContainer.setLayoutParams(plotParams);
        mPlotContainer.addView(mGraph);

        // The GraphView sits inside the scroll view by way of mPlotContainer, and the same
        // GraphView handles the scroll view's scale and pan gestures.
        mScrollView = (ScrollView2D) findViewById(R.id.plot_scroller);
        mScrollView.addView(mPlotContainer);
        mScrollView.setScaleGestureListener(mGraph);
        mScrollView.setPanGestureListener(mGraph);

        mLegendsView = (LegendsView) findViewById(R.id.legendsView);
        // Legend visibility toggles go directly to GraphView, which must therefore implement
        // ChannelVisibilityListener.
        mLegendsView.setChannelVisibilityListener(mGraph);

        mToolBarEventsListener = null;
        mGraphContainer = (RelativeLayout) findViewById(R.id.graph_container);

        // Runs last because the buttons are looked up in the inflated layout.
        setupButtons();
    }

    /**
     * Each handler reads mToolBarEventsListener when clicked, so a listener set after construction
     * still receives the events.
     */
    private void setupButtons() {
        ImageButton buttonRunOnce = (ImageButton) findViewById(R.id.action_button01);
        buttonRunOnce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mToolBarEventsListener != null)
                    mToolBarEventsListener.onRunOnceEvent();
            }
        });

        ImageButton buttonRunContinuously = (ImageButton) findViewById(R.id.action_button02);
        buttonRunContinuously.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mToolBarEventsListener != null)
                    mToolBarEventsListener.onRunContinuousEvent();
            }
        });
        ImageButton buttonShare = (ImageButton) findViewById(R.id.action_button03);
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mToolBarEventsListener != null)
                    mToolBarEventsListener.onShareButtonEvent();
            }
        });

        ImageButton buttonConfigure = (ImageButton) findViewById(R.id.action_button04);
        buttonConfigure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mToolBarEventsListener != null)
                    mToolBarEventsListener.onConfigureButtonEvent();
            }
        });
    }

    private int convertDIPToPixels(float pixels) {
        // The density comes from the context's current display metrics, so the result matches the
        // screen in use.
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, e.g. 45 dip at density 1 gives 45, at density 1.5 gives 68.
        return (int) (pixels * scale + 0.5f);
    }

    public void setToolBarEventsListener(ToolBarEventsListener listener) {
        mToolBarEventsListener = listener;
    }

    @Override
    public void onDataChanged(int channelCount, int pointCount, ArrayList<Channel> channels, float[][] channelsValues) {
        // The new data goes to GraphView, and postInvalidate queues a redraw of the scroll view on
        // the UI thread; it may be called from any thread.
        mGraph.setData(channelCount, pointCount, channels, channelsValues);
        mScrollView.postInvalidate();
    }

    /**
     * Returns the legends view, typed as LegendsViewListener.
     */
    public LegendsViewListener getLegendsViewListener() {
        return mLegendsView;
    }

    public Uri saveGraphAsImage(ContentResolver contentResolver) {
        Uri imageLocation = null;

        if (mGraphContainer != null) {
            // Get the drawing from the container
            Bitmap bitmap = Bitmap.createBitmap(mGraphContainer.getWidth(), mGraphContainer.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            mGraphContainer.draw(canvas);

            // insertImage adds the bitmap to the media store under the given title and returns its
            // content URI as a string, or null if it fails.
            String imageLocationAsString = MediaStore.Images.Media.insertImage(contentResolver, bitmap, "NI cDAQ9191 Graph", null);

            // On failure the error is logged and null is returned, the same result as when
            // mGraphContainer was not found.
            if (imageLocationAsString != null)
                imageLocation = Uri.parse(imageLocationAsString);
            else
                ApplicationConfig.Log(ApplicationConfig.LEVEL_ERROR, "Unable to save the graph as an image");

        }
        return imageLocation;
    }

    public void resetZoom() {
        mScrollView.resetZoom();
    }
}
