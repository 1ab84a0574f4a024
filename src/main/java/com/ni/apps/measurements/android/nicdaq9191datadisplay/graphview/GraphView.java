/*
 * Draws a multi-channel line plot with a grid and axis labels by recording everything into Picture
 * objects once and replaying them on each draw. setData stores the channels and the
 * [channel][point] value matrix, then calls loadTiles. loadTiles first computes the combined data
 * bounds and pixel scales, then records the plot in TILE_WIDTH-wide tiles and records the label
 * pictures. onSizeChanged also records one minor-grid cell. onDraw replays the grid cell in every
 * major cell, then the tiles side by side, then the labels, stretching grid and tiles around the
 * gesture focus while a scale gesture runs. Recording and replaying both hold mLock.
 */
package com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.ni.apps.measurements.android.nicdaq9191datadisplay.R;

import java.util.ArrayList;

public class GraphView extends View implements ScaleGestureListener, PanGestureListener, ChannelVisibilityListener {

    private final boolean FLAG_SHOW_TILE_BORDER = false;
    private final boolean FLAG_SHOW_TILE_GRID = true;

    /**
     * Held while pictures are recorded and while onDraw replays them, so a draw does not see a
     * half-rebuilt tile, grid or label list.
     */
    private final Object mLock = new Object();

    /**
     * Pixel width of each recorded tile; it also sizes the pointsToPlot buffer and sets the
     * decimation threshold.
     */
    private static int TILE_WIDTH = 256;

    private int mTotalChannels;
    private int mTotalPoints;

    /**
     * Tile i is replayed from x = i*TILE_WIDTH to (i+1)*TILE_WIDTH and spans the full view height.
     */
    private ArrayList<Picture> mTiles = new ArrayList<Picture>();
    /**
     * The minor lines of a single major grid cell, stretched into every major cell by onDraw.
     */
    private Picture mMinorGrid = new Picture();

    private ArrayList<Picture> mVerticalLabels = new ArrayList<Picture>();
    private ArrayList<Picture> mHorizontalLabels = new ArrayList<Picture>();
    /**
     * Becomes true only after getOriginalValues has seen at least one channel; until then no
     * labels are drawn.
     */
    private boolean needsToShowLabels = false;

    /**
     * Size in pixels of one major grid cell, set in onSizeChanged.
     */
    float minorLineWidth;
    float minorLineHeight;

    /**
     * Left edge of the vertical labels: a 10-pixel margin plus the last pan dx.
     */
    private int mOffsetX = 10;

    /**
     * Top edge of the horizontal labels: a 10-pixel margin plus the last pan dy.
     */
    private int mOffsetY = 10;

    // current value of view height
    private int mViewHeight = 1;

    // current value of view width
    private int mViewWidth = 1;
    private float mScaleFactor = 1.0f;

    /**
     * Data span on each axis; mRange is forced to 2 when all values are equal.
     */
    double mDomain;
    double mRange;

    /**
     * Pixels per data unit on each axis: the view size divided by the span.
     */
    double mDx;
    double mDy;

    /**
     * Bounds combined over every channel, visible or not.
     */
    float mMinX;
    float mMaxX;
    float mMinY;
    float mMaxY;

    /**
     * Indexed [channel][point]; when plotted, a point's index is used as its x value.
     */
    private float[][] mYValues;
    /**
     * True from onScaleBegin until onScaleEnd; only then are the grid and tiles drawn scaled.
     */
    private boolean mIsInScale = false;
    /**
     * Focus point of the current scale gesture, around which onDraw scales.
     */
    private float mTranslateDistanceX;
    private float mTranslateDistanceY;

    private ArrayList<Channel> mChannels = new ArrayList<Channel>();

    /**
     * Holds 4 floats per line segment: 4 per sample without decimation, or 8 per decimated bucket.
     * For example, the undecimated path handles at most 512 samples, so it writes up to 2048 of
     * the 2056 floats.
     */
    private float[] pointsToPlot = new float[(TILE_WIDTH+1)*8];

    public GraphView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (mLock) {
            // During a pinch the grid and tiles are stretched from the cached pictures rather than
            // re-recorded. The canvas is restored before the labels so they keep their size.
            if (mIsInScale) {
                canvas.save();
                canvas.scale(mScaleFactor, mScaleFactor, mTranslateDistanceX, mTranslateDistanceY);
            }

            for (int i = 0; i < ApplicationConfig.VERTICAL_LINES; i++) {
                for (int j = 0; j < ApplicationConfig.HORIZONTAL_LINES; j++) {
                    // Cell (i, j) spans i*minorLineWidth to (i+1)*minorLineWidth across and the
                    // matching band down; e.g. with cells 100 px wide, i = 2 covers 200 to 300.
                    canvas.drawPicture(mMinorGrid, new Rect((int) (i * minorLineWidth),
                            (int) (j * minorLineHeight),
                            (int) ((i + 1) * minorLineWidth),
                            (int) ((j + 1) * minorLineHeight)));
                }
            }

            // Draw the Tiles for the Graph
            for (int i = 0; i < mTiles.size(); i++) {
                Picture tile = mTiles.get(i);
                if (tile == null) {
                    continue;
                }
                // The last tile may extend past the view's right edge; that part lies outside the
                // view.
                canvas.drawPicture(tile, new Rect(i * TILE_WIDTH, 0, (i + 1) * TILE_WIDTH, mViewHeight));
            }

            if (mIsInScale) {
                canvas.restore();
            }

            // Draw the vertical labels
            if((needsToShowLabels) && (mVerticalLabels.size() > 0)) {
                // Scaling by s about focus f moves a point p to p*s + f*(1-s), so this is where
                // the top edge lands. Each step then adds one scaled cell height.
                float currentPosY = mTranslateDistanceY*(1-mScaleFactor);
                float posY;

                float xTranslation = mTranslateDistanceX*(1-mScaleFactor);
                // Keeps the labels at or right of the pan-adjusted left margin even when the
                // scaled grid starts further left.
                float newPosX = Math.max(mOffsetX, xTranslation);

                float heightDelta = (mScaleFactor*mViewHeight)/ApplicationConfig.HORIZONTAL_LINES;
                // Labels were made in ascending value order while screen y grows downward, so the
                // highest value goes on the first interior line from the top.
                for(int i = mVerticalLabels.size() - 1; i >= 0; i--) {
                    currentPosY += heightDelta;
                    Picture label = mVerticalLabels.get(i);
                    // Half the label height, so the label is centred on its grid line.
                    posY = label.getHeight()/2.0f;
                    canvas.drawPicture(mVerticalLabels.get(i), new RectF(newPosX, currentPosY - posY, newPosX + label.getWidth(), currentPosY + posY));
                }
            }

            // Draw the horizontal labels
            if((needsToShowLabels) && (mHorizontalLabels.size() > 0)) {
                // Uses the same focus mapping on x. Labels run left to right in ascending order,
                // each centred on an interior vertical line.
                float currentPosX = mTranslateDistanceX*(1-mScaleFactor);
                float posX;

                float yTranslation = mTranslateDistanceY*(1-mScaleFactor);
                // Keeps the labels at or below the pan-adjusted top margin.
                float newPosY = Math.max(mOffsetY, yTranslation);

                float widthDelta = (mScaleFactor*mViewWidth)/ApplicationConfig.VERTICAL_LINES;
                for(int i = 0; i < mHorizontalLabels.size(); i++) {
                    currentPosX += widthDelta;
                    Picture label = mHorizontalLabels.get(i);
                    posX = label.getWidth()/2.0f;
                    canvas.drawPicture(mHorizontalLabels.get(i), new RectF(currentPosX - posX, newPosY, currentPosX + posX, newPosY + label.getHeight()));
                }
            }

        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewWidth = w;
        mViewHeight = h;

        // Size of one major cell. Every picture is sized in view pixels, so the grid cell and all
        // tiles are re-recorded below.
        minorLineWidth = mViewWidth*1.0f/ApplicationConfig.VERTICAL_LINES;
        minorLineHeight = mViewHeight*1.0f/ApplicationConfig.HORIZONTAL_LINES;

        loadMinorGrid();
        loadTiles();
    }

    public void loadTiles() {
        synchronized (mLock) {

            // Bounds and pixel scales must be current before any tile or label is recorded, since
            // both read them.
            getOriginalValues();

            mTiles.clear();
            // One tile per full TILE_WIDTH plus one for the remainder; e.g. a 1080 px view gives 4
            // + 1 = 5 tiles covering 0 to 1280.
            int totalTiles = (mViewWidth / TILE_WIDTH) + 1;
            for (int i = 0; i < totalTiles; i++) {
                Picture tile = new Picture();
                drawGraphTile(tile, i * TILE_WIDTH);
                mTiles.add(tile);
            }

            generateVerticalLabels();
            generateHorizontalLabels();
        }
    }

    private void loadMinorGrid() {
        synchronized (mLock) {
            // Picture size is one major cell, rounded to the nearest pixel.
            int width = (int)(1.0f*mViewWidth/ApplicationConfig.VERTICAL_LINES + 0.5);
            int height = (int)(1.0f*mViewHeight/ApplicationConfig.HORIZONTAL_LINES + 0.5);

            mMinorGrid = new Picture();
            Canvas canvas = mMinorGrid.beginRecording(width, height);
            Paint paint = new Paint();
            paint.setColor(getResources().getColor(R.color.gridMinorLinesColor));
            paint.setStrokeWidth(ApplicationConfig.MINOR_LINE_WIDTH);

            float currentY = 0;
            // Minor spacing is one cell height split into MINOR_GRID_LINES parts. Only the
            // interior lines are drawn, leaving the cell edges to the major lines in the tiles.
            float deltaY = (1.0f*mViewHeight)/(ApplicationConfig.HORIZONTAL_LINES*ApplicationConfig.MINOR_GRID_LINES);
            for(int i = 1; i < ApplicationConfig.MINOR_GRID_LINES; i++) {
                currentY = deltaY*i;
                canvas.drawLine(0, currentY, width, currentY, paint);
            }

            float currentX = 0;
            float deltaX = (1.0f*mViewWidth)/ApplicationConfig.VERTICAL_LINES;
            for(int i = 1; i < ApplicationConfig.MINOR_GRID_LINES; i++) {
                // The same split is applied across one cell width.
                currentX = (deltaX/ApplicationConfig.MINOR_GRID_LINES)*i;
                canvas.drawLine(currentX, 0, currentX, height, paint);
            }

            mMinorGrid.endRecording();

        }
    }

    /**
     * Records the grid lines and the plot for the strip starting at view pixel offsetX. Every x is
     * shifted by -offsetX, so the strip starts at 0 inside the tile.
     */
    private void drawGraphTile(Picture picture, int offsetX) {
        final Canvas canvas = picture.beginRecording(TILE_WIDTH, mViewHeight);
        final Paint paint = new Paint();

        int posX;

        // Draw the Horizontal Lines
        posX = Math.min(TILE_WIDTH, (mViewWidth - offsetX));

        paint.setStrokeWidth(ApplicationConfig.MAJOR_LINE_WIDTH);
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(R.color.gridMajorLinesColor));

        float currentY = 0;
        // Uses height - 1 so the last of the HORIZONTAL_LINES + 1 lines falls on the bottom pixel
        // row rather than just below it.
        float deltaY = (1.0f*(mViewHeight - 1))/ApplicationConfig.HORIZONTAL_LINES;
        for(int i = 0; i <= ApplicationConfig.HORIZONTAL_LINES; i++) {
            canvas.drawLine(0, currentY, posX, currentY, paint);
            currentY += deltaY;
        }

        currentY = 0;
        // currentY and deltaY are reused here for the x positions of the vertical major lines.
        deltaY = (1.0f*(mViewWidth - 1))/ApplicationConfig.VERTICAL_LINES;
        // Only lines whose index can fall in this tile are visited. For example, width 1001 with
        // 10 lines gives spacing 100; offset 256 then visits indices 2 to 5, skips -56 and draws
        // at local x 44, 144 and 244.
        int initial = (int)(offsetX/deltaY);
        int last = (int)(Math.min(TILE_WIDTH + offsetX, mViewWidth)/deltaY) + 1;
        currentY = initial*deltaY;
        for(int i = initial; i < last; i++) {
            float posXToCheck = currentY - offsetX;
            if(posXToCheck >= TILE_WIDTH) {
                break;
            }
            if(posXToCheck >= 0) {
                canvas.drawLine(posXToCheck, 0, posXToCheck, mViewHeight, paint);
            }
            currentY += deltaY;
        }

        paint.setStrokeWidth(ApplicationConfig.PLOT_LINE_WIDTH);

        // Draw the plot for all the visible channels
        if(mTotalChannels != 0) {
            // Sample indexes map to pixels as index*width/points. startX steps back one so the
            // segment entering from the previous tile is also drawn; e.g. 1000 points on 1000 px
            // at offset 256 give startX 255 and endX 512.
            int startX = (int)Math.max(Math.floor((1.0*offsetX *mTotalPoints)/ mViewWidth) - 1, 0);
            int endX = (int)Math.min(mTotalPoints - 1, Math.ceil((1.0*(TILE_WIDTH + offsetX) * mTotalPoints) / mViewWidth));

            if((mTotalPoints > 0) && (startX < mTotalPoints)) {
                for(int i = 0; i < mTotalChannels; i++) {
                    if(mChannels.get(i).isChannelVisible()) {
                        paint.setColor(mChannels.get(i).getPlotColor());

                        // Decimation
                        double nextX = ((startX - mMinX)*mDx) - offsetX;
                        double nextY = (mMaxY - mYValues[i][startX])*mDy;
                        int totalPoints = endX - startX + 1;
                        int currentPoint = 0;
                        // Decimation applies when more than 2*TILE_WIDTH samples fall in the tile.
                        boolean useDecimation = totalPoints > 2*TILE_WIDTH;
                        if(useDecimation) {
                            // Samples per bucket, chosen so that about TILE_WIDTH buckets fill the
                            // tile; e.g. 2000 samples give 7.8125 per bucket.
                            float deltaPoints = (1.0f*totalPoints)/TILE_WIDTH;
                            float nextDeltaPoint = startX + deltaPoints;
                            float tempY = 0;
                            float yMin = 0;
                            float yMax = 0;
                            boolean initialTempY = true;
                            for(int j = startX; j <= endX; j++) {
                                if(j == mTotalPoints) {
                                    break;
                                }
                                // The first sample of each bucket resets its min and max.
                                if(initialTempY) {
                                    tempY = mYValues[i][j];
                                    yMin = tempY;
                                    yMax = tempY;
                                    initialTempY = false;
                                } else {
                                    tempY = mYValues[i][j];
                                    yMin = Math.min(yMin, tempY);
                                    yMax = Math.max(yMax, tempY);
                                }
                                // A bucket closes at its boundary or at endX. A segment joins the
                                // previous point to (j, yMin), then a vertical segment rises to
                                // (j, yMax), so peaks inside the bucket stay visible; the next
                                // bucket starts from yMax.
                                if((j >= nextDeltaPoint) || (j == endX)) {
                                    pointsToPlot[currentPoint++] = (float)nextX;
                                    pointsToPlot[currentPoint++] = (float)nextY;

                                    nextX = ((j - mMinX)*mDx) - offsetX;
                                    nextY = (mMaxY - yMin)*mDy;

                                    pointsToPlot[currentPoint++] = (float)nextX;
                                    pointsToPlot[currentPoint++] = (float)nextY;
                                    pointsToPlot[currentPoint++] = (float)nextX;
                                    pointsToPlot[currentPoint++] = (float)nextY;

                                    nextY = (mMaxY - yMax)*mDy;

                                    pointsToPlot[currentPoint++] = (float)nextX;
                                    pointsToPlot[currentPoint++] = (float)nextY;

                                    nextDeltaPoint += deltaPoints;
                                    initialTempY = true;
                                }
                            }
                        } else {
                            // Without decimation each sample adds one segment from the previous
                            // point. The first segment has zero length, since nextX and nextY
                            // already point at startX.
                            for (int j = startX; j <= endX; j++) {
                                if(j == mTotalPoints) {
                                    break;
                                }
                                pointsToPlot[currentPoint++] = (float)nextX;
                                pointsToPlot[currentPoint++] = (float)nextY;

                                nextX = ((j - mMinX) * mDx) - offsetX;
                                nextY = (mMaxY - mYValues[i][j]) * mDy;

                                pointsToPlot[currentPoint++] = (float)nextX;
                                pointsToPlot[currentPoint++] = (float)nextY;
                            }
                        }
                        // currentPoint counts floats, four per segment, which is the count
                        // drawLines expects.
                        canvas.drawLines(pointsToPlot, 0, currentPoint, paint);
                    }
                }
            }
        }
        // Ended whether or not there are channels, so the grid lines recorded above are kept.
        picture.endRecording();
    }

    /**
     * Records one label per interior horizontal grid line, HORIZONTAL_LINES - 1 in all. Values
     * step up from mMinY by mRange/HORIZONTAL_LINES, both truncated to int; e.g. mMinY -1.5, range
     * 20 and 4 lines give -1 + 5 = 4, 9, 14.
     */
    private void generateVerticalLabels() {
        mVerticalLabels = new ArrayList<Picture>(ApplicationConfig.HORIZONTAL_LINES);
        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(20);
        textPaint.setTextAlign(Paint.Align.LEFT);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(ApplicationConfig.MAJOR_LINE_WIDTH);
        String text;

        int deltaY = (int)(mRange/ApplicationConfig.HORIZONTAL_LINES);
        int value = (int)mMinY;
        for(int i = 1; i < ApplicationConfig.HORIZONTAL_LINES; i++) {
            value += deltaY;
            text = value + "";
            Rect bounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), bounds);

            Picture label = new Picture();
            // The box is the text bounds plus 5 px padding on each side. It is filled black and
            // outlined in the major line colour, and the text baseline sits 5 px above its bottom.
            Canvas canvas = label.beginRecording(bounds.width()+10, bounds.height()+10);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            canvas.drawRoundRect(new RectF(0, 0, bounds.width() + 10, bounds.height() + 10), 5, 5, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(getResources().getColor(R.color.gridMajorLinesColor));
            canvas.drawRoundRect(new RectF(0, 0, bounds.width() + 10, bounds.height() + 10), 5, 5, paint);

            canvas.drawText(text, 5, bounds.height() + 5, textPaint);
            label.endRecording();

            mVerticalLabels.add(label);
        }
    }

    /**
     * Records labels for the interior vertical grid lines, with values stepped from mMinX by
     * mDomain/VERTICAL_LINES. The box is sized height by width because the text is turned.
     */
    private void generateHorizontalLabels() {
        mHorizontalLabels = new ArrayList<Picture>(ApplicationConfig.VERTICAL_LINES);
        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(20);
        textPaint.setTextAlign(Paint.Align.LEFT);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(ApplicationConfig.MAJOR_LINE_WIDTH);
        String text;

        int deltaX = (int)(mDomain/ApplicationConfig.VERTICAL_LINES);
        int value = (int) mMinX ;
        for(int i = 1; i < ApplicationConfig.VERTICAL_LINES; i++) {
            value += deltaX;
            text = value + "";
            Rect bounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), bounds);

            Picture label = new Picture();
            Canvas canvas = label.beginRecording(bounds.height() + 10, bounds.width() + 10);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            canvas.drawRoundRect(new RectF(0, 0, bounds.height() + 10, bounds.width() + 10), 5, 5, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(getResources().getColor(R.color.gridMajorLinesColor));
            canvas.drawRoundRect(new RectF(0, 0, bounds.height() + 10, bounds.width() + 10), 5, 5, paint);

            canvas.save();

            // The text of the horizontal labels is drawn rotated by -90 degrees
            canvas.rotate(-90, 0, 0);
            // Rotating by -90 maps local (x, y) to picture (y, -x). Text starting at x = -(width +
            // 5) therefore covers picture rows 5 to width + 5, and its baseline y = height + 5
            // lands on column height + 5, inside the box; the text reads bottom to top.
            canvas.drawText(text, (-bounds.width() - 5), (bounds.height() + 5), textPaint);

            canvas.restore();

            label.endRecording();

            mHorizontalLabels.add(label);
        }
    }

    public float getScale() {
        return mScaleFactor;
    }

    /**
     * Keeps references to the channel list and value matrix, then re-records at once. mChannels
     * needs at least linCount entries, and yValues needs linCount rows of pointsCount values. If
     * called before the first layout, the tiles use the initial 1x1 size until onSizeChanged
     * re-records them.
     */
    public void setData(int linCount, int pointsCount, ArrayList<Channel> allChannels, float[][] yValues) {
        mChannels = allChannels;
        mTotalChannels = linCount;
        mTotalPoints = pointsCount;
        mYValues = yValues;

        loadTiles();
    }

    @Override
    public void onScaleBegin(float scaleFactor) {
        // Switches grid and tiles to scaled drawing and requests a redraw.
        mScaleFactor = scaleFactor;
        mIsInScale = true;
        invalidate();
    }

    @Override
    public void onScale(float scaleFactor, float translateDistanceX, float translateDistanceY) {
        // Only stores the factor and focus; nothing here invalidates the view, so they take effect
        // on the next draw.
        mScaleFactor = scaleFactor;
        mTranslateDistanceX = translateDistanceX;
        mTranslateDistanceY = translateDistanceY;
    }

    @Override
    public void onScaleEnd(float scaleFactor) {
        // Grid and tiles return to unscaled drawing, while label positions still use the stored
        // mScaleFactor.
        mIsInScale = false;
        mScaleFactor = scaleFactor;
        invalidate();
    }

    @Override
    public void onPanGesture(int dx, int dy) {
        // Moves only the label margins, keeping the 10 px base; the view is not invalidated here.
        mOffsetX = dx + 10;
        mOffsetY = dy + 10;
    }

    @Override
    public void changeChannelVisibility(int channelID) {
        // IDs at or beyond the channel count are ignored. A toggle re-records every tile, so the
        // channel is added to or dropped from the plot.
        if(channelID < mChannels.size()) {
            Channel channel = mChannels.get(channelID);
            channel.changeChannelVisibility();
            loadTiles();
            invalidate();
        }
    }

    private void getOriginalValues() {
        // Each channel first finds its own limits, then the overall bounds are their union. With
        // no channels, the earlier bounds and scales stay.
        if(mChannels.size() > 0) {
            Channel firstChannel = mChannels.get(0);
            firstChannel.findLitmitValues();
            mMinX = firstChannel.getminX();
            mMaxX = firstChannel.getmaxX();
            mMinY = firstChannel.getminY();
            mMaxY = firstChannel.getmaxY();

            for (int i = 1; i < mChannels.size(); i++) {
                Channel currentChannel = mChannels.get(i);
                currentChannel.findLitmitValues();

                mMinX = Math.min(mMinX, currentChannel.getminX());
                mMaxX = Math.max(mMaxX, currentChannel.getmaxX());

                mMinY = Math.min(mMinY, currentChannel.getminY());
                mMaxY = Math.max(mMaxY, currentChannel.getmaxY());
            }

            mDomain = (mMaxX - mMinX)*1.0;
            mRange = (mMaxY - mMinY)*1.0;

            // A flat signal gets a span of 2 centred on its value, so mDy stays finite; e.g. a
            // constant 5 gives 4 to 6.
            if(mRange == 0) {
                mRange = 2;
                mMinY -= 1;
                mMaxY += 1;
            }

            mDx = mViewWidth/mDomain;
            mDy = mViewHeight/mRange;

            needsToShowLabels = true;
        }
    }
}
