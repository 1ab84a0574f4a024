/*
 * Runs the simulated device through MainActivity's run-once button (action_button01) and
 * run-continuous button (action_button02), and also through direct Device calls. Worker threads
 * post their results to the main looper, so every wait goes through idleUntil, which idles that
 * looper between checks. The tests cover the shape of the generated signal and the button icons
 * and enabling during and after a run. They also cover finite runs split into passes of rate
 * points, a second start during a run, the error shown with no channels, and stopping continuous
 * mode by a second tap or by pausing the activity.
 */
package com.ni.apps.measurements.android.nicdaq9191datadisplay;

import static com.ni.apps.measurements.android.nicdaq9191datadisplay.TestHost.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview.Channel;

import launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SimulatedRunTest {

    @Test
    public void runOncePlotsEachChannelOffsetByItsIndexAndReturnsToIdle() throws Exception {
        MainActivity activity = startMain();
        enableChannels(activity, 4);

        activity.findViewById(R.id.action_button01).performClick();
        Dialog spinner = ShadowDialog.getLatestDialog();
        // While a run is under way a progress spinner shows, button01 shows the pause icon and
        // button02 is disabled.
        assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
        assertEquals(R.drawable.ic_menu_pause, imageOf(activity, R.id.action_button01));
        assertFalse(activity.findViewById(R.id.action_button02).isEnabled());

        Device device = activeDevice(activity);
        // Five seconds allows one default one-second pass plus looper delays.
        assertTrue(idleUntil(() -> !device.isGeneratingDeviceDataNotifications(), 5000));
        assertFalse(spinner.isShowing());
        assertEquals(4, device.getChannels().size());
        for (int k = 0; k < 4; k++) {
            Channel channel = device.getChannels().get(k);
            // 1000 is the default sample count, the value the settings screen shows before any
            // change.
            assertEquals(1000, channel.size());
            // One period of the sine, plus noise under 0.05, around the channel's offset.
            float sum = 0, min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
            for (int i = 0; i < channel.size(); i++) {
                sum += channel.get(i);
                min = Math.min(min, channel.get(i));
                max = Math.max(max, channel.get(i));
            }
            // Channel k is a unit sine offset by k, plus noise under 0.05: for k = 2 the mean is
            // near 2, the minimum near 1 and the maximum near 3, with 0.06 leaving room for the
            // noise.
            assertEquals(k, sum / channel.size(), 0.01);
            assertEquals(k - 1, min, 0.06);
            assertEquals(k + 1, max, 0.06);
        }
        // The legend list is the first child of legendsView and has one entry per enabled channel.
        ListView legends = (ListView) ((ViewGroup) activity.findViewById(R.id.legendsView)).getChildAt(0);
        assertEquals(4, legends.getAdapter().getCount());
        assertEquals("Simulated Device", ((TextView) activity.findViewById(R.id.activity_title)).getText());
        // After the run, both buttons return to their idle icons and button02 is enabled again.
        assertEquals(R.drawable.ic_menu_play_clip, imageOf(activity, R.id.action_button01));
        assertEquals(R.drawable.ic_action_run_continuous, imageOf(activity, R.id.action_button02));
        assertTrue(activity.findViewById(R.id.action_button02).isEnabled());
    }

    @Test
    public void finiteRunAddsRatePointsAPassUntilTheSamples() throws Exception {
        MainActivity activity = startMain();
        // 300 samples at 200 a second: two passes, the second stops after 100 points.
        setTiming(activity, "300", "200");
        Device device = activeDevice(activity);
        // Calling the device directly skips the buttons, so only the finite mode and the timing
        // preferences decide the run.
        device.setMode(Device.SampleMode.SampleModeFinite);
        device.startDevice(activity);

        // Checking for exactly 200 points while generation is still on proves the run stops
        // between passes, not after one pass of all 300.
        assertTrue(idleUntil(() -> device.getChannels().get(0).size() == 200, 1800));
        assertTrue(device.isGeneratingDeviceDataNotifications());
        assertTrue(idleUntil(() -> !device.isGeneratingDeviceDataNotifications(), 3000));
        assertEquals(300, device.getChannels().get(0).size());
    }

    @Test
    public void startingAgainWhileARunIsUnderWayLeavesTheNewRunGoing() throws Exception {
        MainActivity activity = startMain();
        Device device = startTwice(activity);

        // The first run's end, which comes at once, leaves the second to its one-second pass.
        idleFor(500);
        // Half a second in, the second run must still be generating, so the first run's end did
        // not stop it.
        assertTrue(device.isGeneratingDeviceDataNotifications());
        assertTrue(idleUntil(() -> !device.isGeneratingDeviceDataNotifications(), 3000));
        // The surviving run completes a full pass of the default 1000 points.
        assertEquals(1000, device.getChannels().get(0).size());
    }

    @Test
    public void runWithEveryChannelOffShowsTheNoChannelsError() throws Exception {
        MainActivity activity = startMain();
        // Count 0 turns off every available channel and raises UPDATE_DEVICE.
        enableChannels(activity, 0);

        activity.findViewById(R.id.action_button01).performClick();

        // String.valueOf turns a missing alert into "null", so the wait keeps polling instead of
        // throwing.
        assertTrue(idleUntil(() -> activity.getString(R.string.device_configuration_has_no_channels)
                .equals(String.valueOf(latestAlertMessage())), 3000));
        // Even with the error, the run button must go back to its play icon.
        assertTrue(idleUntil(() -> imageOf(activity, R.id.action_button01) == R.drawable.ic_menu_play_clip, 3000));
    }

    @Test
    public void runContinuousKeepsAddingPointsUntilTappedAgainOrTheScreenIsLeft() throws Exception {
        Launcher.host();
        // Keeps the ActivityController, which startMain does not return, so that the test can
        // pause the activity later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        activity.findViewById(R.id.action_button02).performClick();
        // In continuous mode, button02 shows pause and button01 is disabled until the mode stops.
        assertEquals(R.drawable.ic_menu_pause, imageOf(activity, R.id.action_button02));
        assertFalse(activity.findViewById(R.id.action_button01).isEnabled());
        Device device = activeDevice(activity);
        Channel channel = device.getChannels().get(0);
        assertTrue(idleUntil(() -> channel.size() == 1000, 3000));
        // Snapshot of the first full pass, compared with later passes.
        float[] first = channel.getPointValues();
        // The random noise makes each pass differ from the one before.
        assertTrue(idleUntil(() -> !java.util.Arrays.equals(first, channel.getPointValues()), 3000));

        // A second tap on button02 ends continuous mode.
        activity.findViewById(R.id.action_button02).performClick();
        assertTrue(idleUntil(() -> !device.isGeneratingDeviceDataNotifications(), 3000));
        assertEquals(R.drawable.ic_action_run_continuous, imageOf(activity, R.id.action_button02));
        assertTrue(activity.findViewById(R.id.action_button01).isEnabled());
        float[] stopped = channel.getPointValues();
        // 1300 ms is longer than one pass, so an unchanged array shows that no further pass ran
        // after the stop.
        idleFor(1300);
        assertArrayEquals(stopped, channel.getPointValues(), 0);

        activity.findViewById(R.id.action_button02).performClick();
        assertTrue(idleUntil(device::isGeneratingDeviceDataNotifications, 1000));
        // Pausing the activity while continuous mode runs must also stop generation.
        controller.pause();
        assertTrue(idleUntil(() -> !device.isGeneratingDeviceDataNotifications(), 3000));
    }
}
