/*
 * Checks the first launch through the same host setup the launcher uses. The manifest's launch
 * intent must name MainActivity. Starting it must store the simulated device as current, request
 * the selection screen, start the backend service, and show four image buttons in its title bar.
 */
package com.ni.apps.measurements.android.nicdaq9191datadisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ImageButton;

import com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview.ApplicationConfig;
import com.ni.apps.measurements.android.nicdaq9191datadisplay.mdns.BackendService;

import launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartMakesTheSimulatedDeviceActiveAndOpensDeviceSelection() throws Exception {
        // Launcher.host mounts storage, gives Wi-Fi a loopback address, registers each of the
        // app's services for binding and creates the media store provider, all before any activity
        // starts.
        Application app = Launcher.host();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals(ApplicationConfig.SIMULATED_DEVICE_TYPE, ApplicationConfig.getPreferencesValue(activity,
                ApplicationConfig.CURRENT_DEVICE_TYPE, ""));
        // Robolectric records started activities and services instead of running them, so each is
        // read back from the application's queue.
        assertEquals(SelectDeviceActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(BackendService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The four title-bar actions, from run once to configure, must all be image buttons.
        for (int id : new int[]{R.id.action_button01, R.id.action_button02, R.id.action_button03, R.id.action_button04}) {
            assertTrue(activity.findViewById(id) instanceof ImageButton);
        }
    }
}
