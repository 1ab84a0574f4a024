/*
 * Tests network devices against a device server started on a local port. It covers adding a host
 * by hand, refusing empty, unreachable, unsupported or module-less hosts with the matching alert,
 * running once and continuously, overlapping runs, acquisition errors, and discovery of an
 * announced device. Each test opens the selection screen from a fresh main activity through
 * settings. The After step stops the active device, then discovery, then the server, so the next
 * test starts without them.
 */
package com.ni.apps.measurements.android.nicdaq9191datadisplay;

import static com.ni.apps.measurements.android.nicdaq9191datadisplay.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview.ApplicationConfig;
import com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview.Channel;

import device.NetworkDeviceStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NetworkDeviceTest {

    private NetworkDeviceStandIn mDevice;
    private MainActivity mMain;
    private SelectDeviceActivity mSelection;
    private ListView mList;

    @After
    public void stop() throws Exception {
        // Null when no device was made active; only an existing device is stopped.
        Device active = DeviceFactory.getInstance().getActiveDevice(mMain);
        if (active != null) {
            active.stopDevice();
        }
        mSelection.stopDiscovery();
        mDevice.stop();
    }

    @Test
    public void otherDeviceAddsTheHostAndChecksIt() throws Exception {
        // start(0) returns the port in use, which the tests then type as host:port.
        int port = startDevice(NetworkDeviceStandIn.MODULE_TYPE);
        String host = "localhost:" + port;

        enterHost(host);
        // The host is checked in the background: the list reaches four rows once the new device
        // row appears, and a progress dialog shows meanwhile.
        assertTrue(idleUntil(() -> mList.getAdapter().getCount() == 4, 5000));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));

        // The added device is row 2, between the network-devices group and Other Device, which
        // moves to row 3.
        View row = mList.getAdapter().getView(2, null, mList);
        assertEquals("NI 9215", ((TextView) row.findViewById(R.id.name)).getText());
        assertEquals(host, ((TextView) row.findViewById(R.id.summary)).getText());
        assertEquals(R.drawable.btn_check_buttonless_on,
                shadowOf(((ImageView) row.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
        assertEquals(ApplicationConfig.CDAQ_9191_DEVICE_TYPE,
                ApplicationConfig.getPreferencesValue(mMain, ApplicationConfig.CURRENT_DEVICE_TYPE, ""));
        assertEquals(host, ApplicationConfig.getPreferencesValue(mMain, ApplicationConfig.CURRENT_DEVICE_HOST_NAME, ""));

        // Tapped, the listed device is checked again in the background: gone silent, it doesn't
        // hold the screen, and its error follows.
        mDevice.stop();
        // The same port now takes connections without answering, so the check must not hold the
        // tap beyond a second, and its error arrives later as an alert.
        silentHost(port, 500);
        long tapped = System.currentTimeMillis();
        mList.performItemClick(null, 2, 2);
        assertTrue(System.currentTimeMillis() - tapped < 1000);
        assertEquals(mSelection.getString(R.string.unable_to_resolve_device_host), awaitAlert());
    }

    @Test
    public void anEmptyOrUnusableHostIsRefusedWithItsError() throws Exception {
        int port = startDevice("NI 9205");

        // An empty host starts no check at all, so no progress dialog appears within 300 ms.
        enterHost("");
        idleFor(300);
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));

        // Nothing on localhost:1 answers as a device, so the host error is shown.
        enterHost("localhost:1");
        assertEquals(mSelection.getString(R.string.unable_to_resolve_device_host), awaitAlert());
        // The entry dialog opens again with the name in it, under the error.
        assertEquals("localhost:1", ((EditText) ShadowDialog.getShownDialogs()
                .get(ShadowDialog.getShownDialogs().size() - 2).findViewById(R.id.device_name)).getText().toString());

        // A server reporting module type "NI 9205" is rejected as unsupported.
        enterHost("localhost:" + port);
        assertEquals(mSelection.getString(R.string.unsupported_device), awaitAlert());
        mDevice.stop();
        // A server built with a null module type reports no modules; after all three refusals the
        // list still holds only its three fixed rows.
        mDevice = new NetworkDeviceStandIn(null);
        mDevice.start(port);
        enterHost("localhost:" + port);
        assertEquals(mSelection.getString(R.string.network_device_has_no_modules), awaitAlert());
        assertEquals(3, mList.getAdapter().getCount());
    }

    @Test
    public void runOnceAndContinuouslyPlotWhatTheDeviceStreams() throws Exception {
        enterHost("localhost:" + startDevice(NetworkDeviceStandIn.MODULE_TYPE));
        assertTrue(idleUntil(() -> mList.getAdapter().getCount() == 4, 5000));
        mSelection.findViewById(R.id.activity_title).performClick();
        // A rate past the module's: the device coerces it and the app keeps what it applied.
        setTiming(mMain, "1000", "200000");

        // The 1000 samples follow 2 * sin(2 * pi * i / 100000) at the coerced rate, e.g. sample
        // 250 is 2 * sin(pi / 200), about 0.0157. The comparison uses a delta of 0.
        Device device = runOnce(mMain, 8000);
        assertTrue(device instanceof NicDAQ9191Module);
        assertEquals("100000", ApplicationConfig.getPreferencesValue(mMain, ApplicationConfig.TIMING_RATE_PREFERENCE, ""));
        Channel channel = device.getChannels().get(0);
        assertEquals(1000, channel.size());
        for (int i = 0; i < channel.size(); i++) {
            assertEquals((float) (2 * Math.sin(2 * Math.PI * i / 100000.0)), channel.get(i), 0);
        }
        assertEquals(R.drawable.ic_menu_play_clip, imageOf(mMain, R.id.action_button01));

        // A channel hidden from the legend stays hidden on the next run of the device.
        Device same = runOnce(mMain, 8000);
        ((ListView) ((ViewGroup) mMain.findViewById(R.id.legendsView)).getChildAt(0)).performItemClick(null, 0, 0);
        // The same device object is reused for every run, which is what keeps the channel's hidden
        // flag across runs.
        assertSame(same, runOnce(mMain, 8000));
        assertFalse(same.getChannels().get(0).isChannelVisible());

        setTiming(mMain, "1000", "1000");
        // Button 02 toggles continuous running: the first click starts it and the second stops it.
        mMain.findViewById(R.id.action_button02).performClick();
        Device continuous = activeDevice(mMain);
        assertTrue(idleUntil(() -> continuous.getChannels().size() == 1 && continuous.getChannels().get(0).size() == 1000, 8000));
        float[] first = continuous.getChannels().get(0).getPointValues();
        // Continuous running keeps refilling the buffer, so a later copy of the points differs
        // from the first one.
        assertTrue(idleUntil(() -> !java.util.Arrays.equals(first, continuous.getChannels().get(0).getPointValues()), 3000));
        mMain.findViewById(R.id.action_button02).performClick();
        assertTrue(idleUntil(() -> !continuous.isGeneratingDeviceDataNotifications(), 3000));
        assertEquals(R.drawable.ic_action_run_continuous, imageOf(mMain, R.id.action_button02));
    }

    @Test
    public void startingAgainWhileARunIsUnderWayLeavesTheNewRunAndNoTimerBehind() throws Exception {
        enterHost("localhost:" + startDevice(NetworkDeviceStandIn.MODULE_TYPE));
        assertTrue(idleUntil(() -> mList.getAdapter().getCount() == 4, 5000));
        setTiming(mMain, "2000", "1000");
        // Starting a second run while the first is under way must leave only the second running,
        // with 2000 samples.
        Device device = startTwice(mMain);

        // The first run's end leaves the second streaming its two seconds of samples.
        idleFor(700);
        // Data still arriving after 700 ms shows that the first run's end did not stop the second.
        assertTrue(device.isGeneratingDeviceDataNotifications());
        assertTrue(idleUntil(() -> !device.isGeneratingDeviceDataNotifications(), 6000));
        assertEquals(2000, device.getChannels().get(0).size());
        // Once it has ended, and a refresh under way at its end has run, no timer of either run
        // posts refreshes.
        idleFor(200);
        // A real 1.5 s sleep, not idle time, lets any delayed message from a leftover timer come
        // due before the data handler is checked for what 1.
        Thread.sleep(1500);
        assertFalse(((Handler) ((NicDAQ9191Module) device).mAcquireDataHandler).hasMessages(1));
    }

    @Test
    public void acquisitionErrorsShowTheirDialogs() throws Exception {
        int port = startDevice(NetworkDeviceStandIn.MODULE_TYPE);
        enterHost("localhost:" + port);
        assertTrue(idleUntil(() -> mList.getAdapter().getCount() == 4, 5000));

        // With no channels enabled, the run is refused with the no-channels error.
        enableChannels(mMain, 0);
        assertEquals(R.string.device_configuration_has_no_channels, runOnceError());

        // A channel past the module's four: the device refuses the configuration.
        ApplicationConfig.setPreferencesValue(mMain, ApplicationConfig.DEVICE_CHANNELS_AVAILABLE, 8);
        // Raising the available channels to 8 lets six be enabled, more than the module's four, so
        // the device rejects the JSON configuration.
        enableChannels(mMain, 6);
        assertEquals(R.string.json_configuration_error, runOnceError());

        enableChannels(mMain, 1);
        // A server on the same port reporting no modules gives the modules error; with no server
        // at all the host error follows.
        mDevice.stop();
        mDevice = new NetworkDeviceStandIn(null);
        mDevice.start(port);
        assertEquals(R.string.network_device_has_no_modules, runOnceError());

        mDevice.stop();
        assertEquals(R.string.unable_to_resolve_device_host, runOnceError());
    }

    @Test
    public void discoveryListsTheAnnouncedDeviceAndRestartFindsItAgain() throws Exception {
        mDevice = new NetworkDeviceStandIn(NetworkDeviceStandIn.MODULE_TYPE);
        // A discovered device is reached on the device's own port.
        mDevice.start(80);
        // The server announces itself for discovery, which can take a while, hence the 20 s waits.
        mDevice.announce();
        openSelection();
        assertTrue(idleUntil(() -> mList.getAdapter().getCount() == 4, 20000));
        View row = mList.getAdapter().getView(2, null, mList);
        assertEquals("NI 9215", ((TextView) row.findViewById(R.id.name)).getText());
        // A discovered row's summary is the bare host with no port, unlike a typed host:port.
        assertEquals("localhost", ((TextView) row.findViewById(R.id.summary)).getText());

        // Restarting discovery first clears the found device (three rows), then finds it again
        // (four rows).
        mSelection.findViewById(R.id.action_restart_discovery).performClick();
        assertTrue(idleUntil(() -> mList.getAdapter().getCount() == 3, 5000));
        assertTrue(idleUntil(() -> mList.getAdapter().getCount() == 4, 20000));
        mList.performItemClick(null, 2, 2);
        // Selecting the discovered device stores the bare host as the current host, checked in the
        // background.
        assertTrue(idleUntil(() -> "localhost".equals(ApplicationConfig.getPreferencesValue(mMain,
                ApplicationConfig.CURRENT_DEVICE_HOST_NAME, "")), 5000));
    }

    private int startDevice(String moduleType) throws Exception {
        mDevice = new NetworkDeviceStandIn(moduleType);
        int port = mDevice.start(0);
        openSelection();
        return port;
    }

    /**
     * Same route a user takes: button 04 opens settings, row 1 opens the selection screen.
     */
    private void openSelection() throws Exception {
        mMain = startMain();
        mMain.findViewById(R.id.action_button04).performClick();
        PreferencesActivity preferences = open(mMain, PreferencesActivity.class);
        preferences.getListView().performItemClick(null, 1, 1);
        mSelection = open(preferences, SelectDeviceActivity.class);
        mList = (ListView) mSelection.findViewById(R.id.devices_list_view);
    }

    /** "Other Device", the host name typed in, OK. */
    private void enterHost(String host) {
        // Other Device is the last row whatever devices are listed, so the count decides the
        // position.
        mList.performItemClick(null, mList.getAdapter().getCount() - 1, 0);
        AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) entry.findViewById(R.id.device_name)).setText(host);
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Remembers the newest dialog, then waits for a different one that has an alert message, so an
     * alert that is already showing is not returned again.
     */
    private String awaitAlert() throws InterruptedException {
        Dialog last = ShadowDialog.getLatestDialog();
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != last && latestAlertMessage() != null, 5000));
        return latestAlertMessage().toString();
    }

    /**
     * Maps the alert shown after a run back to its string id, or 0 when it matches none of the
     * four, so a failed assertion prints ids rather than texts.
     */
    private int runOnceError() throws InterruptedException {
        runOnce(mMain, 8000);
        String message = latestAlertMessage().toString();
        for (int id : new int[]{R.string.device_configuration_has_no_channels, R.string.json_configuration_error,
                R.string.network_device_has_no_modules, R.string.unable_to_resolve_device_host}) {
            if (mMain.getString(id).equals(message)) {
                return id;
            }
        }
        return 0;
    }
}
