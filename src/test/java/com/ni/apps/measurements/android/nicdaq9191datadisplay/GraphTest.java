/*
 * Exercises the plot screen on a 640x360 dp mdpi screen with native drawing. Legend taps hide and
 * show a channel, pinch and drag gestures zoom and scroll the plot within the zoom levels and its
 * edges, and the channel buffer keeps only its newest points. Gestures are built as raw
 * MotionEvents sent to the scroller. Drawn output is judged by counting the pixels near a
 * channel's colour in a rendered bitmap of the scroller.
 */
package com.ni.apps.measurements.android.nicdaq9191datadisplay;

import static com.ni.apps.measurements.android.nicdaq9191datadisplay.TestHost.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview.ApplicationConfig;
import com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-mdpi")
public class GraphTest {

    @Test
    public void tappingALegendHidesAndShowsItsChannel() throws Exception {
        MainActivity activity = startMain();
        runOnce(activity, 3000);
        Channel channel = activeDevice(activity).getChannels().get(0);
        ListView legends = (ListView) ((ViewGroup) activity.findViewById(R.id.legendsView)).getChildAt(0);
        // More than 100 matching pixels shows the trace was drawn at all. The exact count is kept
        // to compare against once the channel is shown again.
        int drawn = pixelsOf(activity, channel.getPlotColor());
        assertTrue(drawn > 100);

        // Each tap on legend row 0 toggles channel 0. While it is hidden, its swatch colour is 0,
        // which is transparent.
        legends.performItemClick(null, 0, 0);
        assertFalse(channel.isChannelVisible());
        assertEquals(0, pixelsOf(activity, channel.getPlotColor()));
        assertEquals(0, swatchColor(legends));

        legends.performItemClick(null, 0, 0);
        assertTrue(channel.isChannelVisible());
        // Showing the channel again redraws the same data, so the same number of pixels match.
        assertEquals(drawn, pixelsOf(activity, channel.getPlotColor()));
        assertEquals(channel.getPlotColor(), swatchColor(legends));
    }

    @Test
    public void pinchZoomsWithinTheLevelsScrollingStaysOnThePlotAndARunResetsIt() throws Exception {
        MainActivity activity = startMain();
        runOnce(activity, 3000);
        ViewGroup scroller = (ViewGroup) activity.findViewById(R.id.plot_scroller);
        View plot = scroller.getChildAt(0);
        // Plot size at the starting zoom, read from the layout params as ScrollView2D itself reads
        // it.
        int width = plot.getLayoutParams().width;
        int height = plot.getLayoutParams().height;

        // The finger offset goes from 90 to 180 px, so the span doubles from 180 to 360 px, a
        // scale of 2. The test accepts any resulting zoom above 1.5 and up to 2.
        pinch(scroller, 90, 180);
        float zoom = plot.getLayoutParams().width / (float) width;
        assertTrue(zoom > 1.5 && zoom <= 2);
        assertEquals(zoom * height, plot.getLayoutParams().height, 2);
        // Zoomed about the focus at (300, 150): the point under it stays there.
        assertEquals(300 * zoom - 300, scroller.getScrollX(), 2);
        assertEquals(150 * zoom - 150, scroller.getScrollY(), 2);

        // Three more pinches that each widen the span by a factor of about 3.1 overshoot the
        // maximum. Both the onScale clamp and zoomTo cap it, so the width is exactly
        // MAX_ZOOM_LEVEL times the starting width.
        for (int i = 0; i < 3; i++) {
            pinch(scroller, 90, 280);
        }
        assertEquals((int) (ApplicationConfig.MAX_ZOOM_LEVEL * width), plot.getLayoutParams().width);
        // A drag moves the content against the finger, so dragging far up-left scrolls right and
        // down until scrollTo stops at plot size minus view size. The opposite drag stops at 0.
        drag(scroller, -100000, -100000);
        assertEquals(plot.getLayoutParams().width - scroller.getWidth(), scroller.getScrollX());
        assertEquals(plot.getLayoutParams().height - scroller.getHeight(), scroller.getScrollY());
        drag(scroller, 100000, 100000);
        assertEquals(0, scroller.getScrollX());
        assertEquals(0, scroller.getScrollY());

        // Shrinking pinches may take the zoom down to SCALE_MIN_ZOOM_LEVEL during the gesture, and
        // zoomTo springs it back to MIN_ZOOM_LEVEL at the end, which is the level the plot started
        // at.
        for (int i = 0; i < 3; i++) {
            pinch(scroller, 280, 90);
        }
        assertEquals(width, plot.getLayoutParams().width);

        // Zoom and scroll are moved away from the start so that the run below has something to
        // reset.
        pinch(scroller, 90, 180);
        drag(scroller, -50, -50);
        // Button 01 runs once, and starting the run must restore the starting size and scroll to
        // (0, 0).
        activity.findViewById(R.id.action_button01).performClick();
        assertEquals(width, plot.getLayoutParams().width);
        assertEquals(height, plot.getLayoutParams().height);
        assertEquals(0, scroller.getScrollX());
        assertEquals(0, scroller.getScrollY());
        // Waits for that run to stop producing data, so it does not outlive the test.
        idleUntil(() -> !activeDevice(activity).isGeneratingDeviceDataNotifications(), 3000);
    }

    @Test
    public void channelKeepsItsLatestPointsOldestFirstOnceItWraps() {
        // With 3 as the first argument the test expects three points kept: five values wrap the
        // buffer, leaving 3, 4, 5 oldest first through both getPointValues and get(i).
        Channel channel = new Channel(3, "ai0", 0, true);
        for (int value = 1; value <= 5; value++) {
            channel.addPointValue(value);
        }
        assertEquals(3, channel.size());
        assertArrayEquals(new float[]{3, 4, 5}, channel.getPointValues(), 0);
        assertArrayEquals(new float[]{3, 4, 5}, new float[]{channel.get(0), channel.get(1), channel.get(2)}, 0);
        channel.clear();
        assertEquals(0, channel.size());
    }

    private static int swatchColor(ListView legends) {
        View row = legends.getAdapter().getView(0, null, legends);
        return ((ColorDrawable) ((ImageView) row.findViewById(R.id.legend_plot_line)).getDrawable()).getColor();
    }

    /**
     * Waits 50 ms for pending drawing, renders the scroller into a bitmap and counts pixels whose
     * summed red, green and blue distance from the colour is under 12. A pixel off by 5 in red and
     * 6 in blue (11) counts; one off by 12 in green alone does not. Alpha is not compared.
     */
    private static int pixelsOf(MainActivity activity, int color) throws InterruptedException {
        idleFor(50);
        View plot = activity.findViewById(R.id.plot_scroller);
        Bitmap bitmap = Bitmap.createBitmap(plot.getWidth(), plot.getHeight(), Bitmap.Config.ARGB_8888);
        plot.draw(new Canvas(bitmap));
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                count += Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
                        + Math.abs(Color.blue(pixel) - Color.blue(color)) < 12 ? 1 : 0;
            }
        }
        return count;
    }

    /** Two fingers on either side of (300, 150), moving from the one spread to the other. */
    private static void pinch(View view, float fromSpread, float toSpread) throws InterruptedException {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        long time = SystemClock.uptimeMillis();
        // First finger down, then the second as pointer index 1 (the index sits in the action's
        // bits from 8 up); both start at the starting offset from x = 300.
        view.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_DOWN, 1, properties, fromSpread));
        view.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 2, properties, fromSpread));
        // Ten moves 20 ms apart change the offset linearly, e.g. 90 to 180 gives 99, 108, …, 180.
        for (int step = 1; step <= 10; step++) {
            float spread = fromSpread + (toSpread - fromSpread) * step / 10;
            view.dispatchTouchEvent(fingers(time + step * 20, MotionEvent.ACTION_MOVE, 2, properties, spread));
        }
        // Lifting pointer 1 ends the scale gesture, which triggers onScaleEnd and zoomTo; the last
        // finger is then lifted.
        view.dispatchTouchEvent(fingers(time + 220, MotionEvent.ACTION_POINTER_UP | (1 << 8), 2, properties, toSpread));
        view.dispatchTouchEvent(fingers(time + 240, MotionEvent.ACTION_UP, 1, properties, toSpread));
        idleFor(20);
    }

    private static MotionEvent fingers(long time, int action, int count, MotionEvent.PointerProperties[] properties, float spread) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits left of x = 300 and finger 1 right of it, so their span is twice the
            // offset and the focus stays at (300, 150).
            coords[i].x = 300 + (i == 0 ? -spread : spread);
            coords[i].y = 150;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * One finger from (300, 150) moved by dx, dy in ten 20 ms steps, then lifted, followed by 20
     * ms of idling so the scroll lands before the caller reads it.
     */
    private static void drag(View view, float dx, float dy) throws InterruptedException {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, 150, 0));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE,
                    300 + dx * step / 10, 150 + dy * step / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, 300 + dx, 150 + dy, 0));
        idleFor(20);
    }
}
