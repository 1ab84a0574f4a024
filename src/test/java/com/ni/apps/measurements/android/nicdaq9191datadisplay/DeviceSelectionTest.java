/*
 * Drives device selection from the settings screen while a network device that no longer answers
 * is stored as the active one. The selection screen must open within two seconds and list three
 * entries, with the network row still scanning. A tap on the simulated entry must store it, check
 * its row and update the settings entry's title and summary in place. The test then waits for
 * scanning to stop, closes the screen by its title, and checks that destroying the screen releases
 * discovery.
 */
package com.ni.apps.measurements.android.nicdaq9191datadisplay;

import static com.ni.apps.measurements.android.nicdaq9191datadisplay.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview.ApplicationConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeviceSelectionTest {

    private SelectDeviceActivity mSelection;

    /**
     * Runs after the test even when an assertion failed, so a discovery still held through the
     * static getter does not carry over into the next test in the same process.
     */
    @After
    public void stopDiscovery() {
        // Left running only when the test stopped before the screen was destroyed.
        if (SelectDeviceActivity.getZeroConf() != null) {
            mSelection.stopDiscovery();
        }
    }

    @Test
    public void listsTheDevicesAndTappingTheSimulatedOneMakesItActive() throws Exception {
        MainActivity main = startMain();
        // A network device that no longer answers was active before.
        String host = "localhost:" + silentHost(0, 1000);
        // These three stored values feed the settings screen's current-device entry, which the
        // test expects to read "NI 9215" with the host as its summary.
        ApplicationConfig.setPreferencesValue(main, ApplicationConfig.CURRENT_DEVICE_TYPE, ApplicationConfig.CDAQ_9191_DEVICE_TYPE);
        ApplicationConfig.setPreferencesValue(main, ApplicationConfig.NETWORK_DEVICE_MODULE_NAME, ApplicationConfig.DEVICE_MODULE_9215);
        ApplicationConfig.setPreferencesValue(main, ApplicationConfig.CURRENT_DEVICE_HOST_NAME, host);
        main.findViewById(R.id.action_button04).performClick();
        PreferencesActivity preferences = open(main, PreferencesActivity.class);
        // Item 1 of the settings list is the current-device entry. The same Preference object is
        // checked again after the selection, so its title and summary must change on that object.
        Preference currentDevice = (Preference) preferences.getListView().getAdapter().getItem(1);
        assertEquals("NI 9215", currentDevice.getTitle());
        assertEquals(host, currentDevice.getSummary());
        // Clicking position 1 only records the start intent under Robolectric, so the selection
        // activity is built by hand from the next started intent.
        preferences.getListView().performItemClick(null, 1, 1);
        // The screen opens without waiting on that device, which is checked in the background.
        long opening = System.currentTimeMillis();
        ActivityController<SelectDeviceActivity> controller = Robolectric.buildActivity(SelectDeviceActivity.class,
                shadowOf(preferences.getApplication()).getNextStartedActivity()).setup();
        // The two-second bound fails if creating the screen waits on the unanswering host instead
        // of checking it in the background.
        assertTrue(System.currentTimeMillis() - opening < 2000);
        mSelection = controller.get();
        ListView list = (ListView) mSelection.findViewById(R.id.devices_list_view);

        // Three rows in this order: simulated, the network-devices group and Other Device; the
        // stored network host adds no row of its own.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(mSelection.getString(R.string.entry_simulated_device), name(list, 0));
        assertEquals(mSelection.getString(R.string.entry_network_devices), name(list, 1));
        assertEquals(mSelection.getString(R.string.entry_other_device), name(list, 2));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.scanning_progress).getVisibility());
        // The simulated row shows no check image until it is chosen.
        assertNull(((ImageView) row(list, 0).findViewById(R.id.image)).getDrawable());

        list.performItemClick(null, 0, 0);
        assertEquals(ApplicationConfig.SIMULATED_DEVICE_TYPE,
                ApplicationConfig.getPreferencesValue(mSelection, ApplicationConfig.CURRENT_DEVICE_TYPE, ""));
        // After the tap the row shows the checked drawable, identified by the resource id it was
        // created from.
        assertEquals(R.drawable.btn_check_buttonless_on,
                shadowOf(((ImageView) row(list, 0).findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
        assertEquals(ApplicationConfig.SIMULATED_DEVICE_TYPE, currentDevice.getTitle());
        // The simulated device has no host, so the summary becomes empty.
        assertEquals("", currentDevice.getSummary());

        // Scanning runs for several seconds; the group row's progress indicator turns invisible
        // when it ends, polled here for up to 6 s.
        assertTrue(idleUntil(() -> row(list, 1).findViewById(R.id.scanning_progress).getVisibility() == View.INVISIBLE, 6000));
        // The title acts as back: clicking it finishes the activity, but the activity stays alive
        // until the lifecycle below runs.
        mSelection.findViewById(R.id.activity_title).performClick();
        assertTrue(mSelection.isFinishing());
        // Once the finished screen is destroyed, discovery is released.
        controller.pause().stop().destroy();
        // Discovery may be released after destroy returns, so the static handle is polled instead
        // of checked once.
        assertTrue(idleUntil(() -> SelectDeviceActivity.getZeroConf() == null, 5000));
    }

    /**
     * Builds a fresh row from the adapter rather than reading the list's children, so it needs no
     * layout pass and reflects the adapter's current state.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String name(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.name)).getText().toString();
    }
}
