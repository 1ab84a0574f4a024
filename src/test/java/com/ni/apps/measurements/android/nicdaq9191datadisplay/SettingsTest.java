/*
 * Drives the settings screen and the device factory as a user would, through MainActivity's
 * buttons, under Robolectric. The first test opens PreferencesActivity from the settings button.
 * It reads the preference list as "title|summary" strings with rows, taps rows by title with click
 * and picks dialog items with choose, then checks the stored ApplicationConfig values and the
 * Device that the next runOnce builds from them. The second test checks that DeviceFactory reuses
 * its device until UPDATE_DEVICE is set. It also checks the alerts and toasts shown for an
 * unsupported or an unavailable device type. Each helper idles the main looper after a tap, so
 * that posted UI updates land before the next assertion.
 */
package com.ni.apps.measurements.android.nicdaq9191datadisplay;

import static com.ni.apps.measurements.android.nicdaq9191datadisplay.TestHost.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview.ApplicationConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsShowTheDeviceAndTimingAndTheirChangesReachTheNextRun() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.action_button04).performClick();
        PreferencesActivity preferences = open(main, PreferencesActivity.class);
        ListView list = preferences.getListView();
        // Rows with a null summary show the title alone, so the headers "Device", "Timing" and
        // "Channels" have no bar; "Simulated Device|" means a summary that is present but empty.
        assertArrayEquals(new String[]{"Device", "Simulated Device|", "Timing", "Samples per channel|1000",
                "Rate|1 kHz", "Channels", "Add channel|Choose the channels to acquire", "ai0"}, rows(list));

        // Samples: the list dialog, then 500.
        click(list, "Samples per channel");
        assertArrayEquals(ApplicationConfig.SAMPLE_PREFERENCES_ENTRIES, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        // Index 2 of the sample entries is the one the next line expects to show as 500.
        choose(ShadowAlertDialog.getLatestAlertDialog(), 2);
        assertEquals("Samples per channel|500", rows(list)[3]);
        // Changing a setting raises UPDATE_DEVICE, which makes DeviceFactory build a new device on
        // its next request instead of returning the cached one.
        assertTrue(ApplicationConfig.getPreferencesValue(main, ApplicationConfig.UPDATE_DEVICE, false));

        // Channels: tick ai2 and OK; then tick ai3 and Cancel.
        click(list, "Add channel");
        AlertDialog channels = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new String[]{"ai0", "ai1", "ai2", "ai3"}, shadowOf(channels).getItems());
        // Item 2 is ai2; the tick alone is not stored until OK is pressed.
        choose(channels, 2);
        channels.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // ai2 is added after ai0 at index 7, so the list grows to 9 rows.
        assertEquals("ai2", rows(list)[8]);
        click(list, "Add channel");
        channels = ShadowAlertDialog.getLatestAlertDialog();
        choose(channels, 3);
        channels.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancel discards the ai3 tick: the row count stays at 9 and its preference stays false.
        assertEquals(9, rows(list).length);
        assertFalse(ApplicationConfig.getPreferencesValue(main, ApplicationConfig.CHANNEL_KEY + "ai3", false));

        // Tapping the title finishes the preferences screen, returning to MainActivity for the
        // run.
        preferences.findViewById(R.id.activity_title).performClick();
        assertTrue(preferences.isFinishing());
        // The rebuilt device has ai0 and ai2, each holding 500 points after one finite run.
        Device device = runOnce(main, 3000);
        assertEquals(2, device.getChannels().size());
        assertEquals("ai2", device.getChannels().get(1).getName());
        assertEquals(500, device.getChannels().get(1).size());
    }

    @Test
    public void deviceFactoryRebuildsOnlyWhenFlaggedAndRefusesMissingOrUnsupportedDevices() throws Exception {
        MainActivity main = startMain();
        DeviceFactory factory = DeviceFactory.getInstance();
        Device device = factory.getActiveDevice(main);
        assertTrue(device instanceof SimulatedDevice);
        // With UPDATE_DEVICE unset, the cached instance comes back unchanged.
        assertSame(device, factory.getActiveDevice(main));
        ApplicationConfig.setPreferencesValue(main, ApplicationConfig.UPDATE_DEVICE, true);
        assertNotSame(device, factory.getActiveDevice(main));

        ApplicationConfig.setPreferencesValue(main, ApplicationConfig.CURRENT_DEVICE_TYPE, ApplicationConfig.CDAQ_9181_DEVICE_TYPE);
        ApplicationConfig.setPreferencesValue(main, ApplicationConfig.UPDATE_DEVICE, true);
        // Asking for the 9181 type with the flag raised yields no device and an unsupported-device
        // alert.
        assertNull(factory.getActiveDevice(main));
        assertEquals(main.getString(R.string.unsupported_device), latestAlertMessage());

        ApplicationConfig.setPreferencesValue(main, ApplicationConfig.CURRENT_DEVICE_TYPE, main.getString(R.string.unavailable_device));
        // With the unavailable type selected, tapping run shows the no-device error instead of
        // starting anything.
        main.findViewById(R.id.action_button01).performClick();
        assertEquals(main.getString(R.string.error_no_device_selected), latestAlertMessage());

        // Settings with no device: its row and toast, and no unsupported-device error.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        main.findViewById(R.id.action_button04).performClick();
        PreferencesActivity preferences = open(main, PreferencesActivity.class);
        // Row 1, under the Device header, takes the unavailable-device string as its title.
        assertEquals(main.getString(R.string.unavailable_device),
                ((Preference) preferences.getListView().getAdapter().getItem(1)).getTitle());
        assertEquals(main.getString(R.string.error_no_device_selected), ShadowToast.getTextOfLatestToast());
        // The latest alert is still the no-device error, so opening settings raised no
        // unsupported-device dialog.
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Clicks the dialog row at item, with no view and an id equal to the position, then idles so
     * that the dialog's listener and any list refresh run.
     */
    private static void choose(AlertDialog dialog, int item) {
        dialog.getListView().performItemClick(null, item, item);
        idle();
    }

    /**
     * Flattens each preference to "title|summary", or to the title alone when the summary is null,
     * so that whole screens compare as one array.
     */
    private static String[] rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Preference preference = (Preference) adapter.getItem(i);
            rows.add(preference.getSummary() == null ? String.valueOf(preference.getTitle())
                    : preference.getTitle() + "|" + preference.getSummary());
        }
        return rows.toArray(new String[0]);
    }

    /**
     * Matches only the text before the first bar, so "Samples per channel" finds "Samples per
     * channel|1000", and taps the first matching row.
     */
    private static void click(ListView list, String title) {
        String[] rows = rows(list);
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].split("\\|")[0].equals(title)) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // A missing title fails the test here instead of tapping a wrong row.
        throw new AssertionError("no row " + title);
    }
}
