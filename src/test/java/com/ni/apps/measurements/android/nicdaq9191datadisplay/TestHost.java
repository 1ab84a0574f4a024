package com.ni.apps.measurements.android.nicdaq9191datadisplay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageButton;

import com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview.ApplicationConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import launcher.Launcher;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app as a user does: through its launcher activity, its buttons and the main looper. */
final class TestHost {

    private TestHost() {
    }

    /** MainActivity as first started, with device selection, which it opens on top, left unopened. */
    static MainActivity startMain() throws Exception {
        Launcher.host();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getApplication()).getNextStartedActivity();
        return activity;
    }

    /** Builds the activity that the app asked to start last. */
    static <T extends Activity> T open(Activity from, Class<T> activityClass) {
        Intent intent = shadowOf(from.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Runs the main looper while worker threads post to it, until the condition holds. */
    static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) throws InterruptedException {
        idleUntil(() -> false, millis);
    }

    static CharSequence latestAlertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage() : null;
    }

    static int imageOf(Activity activity, int buttonId) {
        return shadowOf(((ImageButton) activity.findViewById(buttonId)).getDrawable()).getCreatedFromResId();
    }

    static void setTiming(Activity activity, String samples, String rate) {
        ApplicationConfig.setPreferencesValue(activity, ApplicationConfig.TIMING_SAMPLES_PREFERENCE, samples);
        ApplicationConfig.setPreferencesValue(activity, ApplicationConfig.TIMING_RATE_PREFERENCE, rate);
        ApplicationConfig.setPreferencesValue(activity, ApplicationConfig.UPDATE_DEVICE, true);
    }

    static void enableChannels(Activity activity, int count) {
        for (int i = 0; i < ApplicationConfig.AVAILABLE_CHANNELS.length; i++) {
            ApplicationConfig.setPreferencesValue(activity, ApplicationConfig.CHANNEL_KEY
                    + ApplicationConfig.AVAILABLE_CHANNELS[i], i < count);
        }
        ApplicationConfig.setPreferencesValue(activity, ApplicationConfig.UPDATE_DEVICE, true);
    }

    /** Run once, and the main looper run until the device has stopped. */
    static Device runOnce(MainActivity activity, long timeoutMillis) throws InterruptedException {
        activity.findViewById(R.id.action_button01).performClick();
        Device device = activeDevice(activity);
        assertTrue(idleUntil(() -> !device.isGeneratingDeviceDataNotifications(), timeoutMillis));
        idle();
        return device;
    }

    /** A host on port (0 picks one) that takes each connection and closes it after holdMillis, unanswered. */
    static int silentHost(int port, long holdMillis) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        try {
                            Thread.sleep(holdMillis);
                            socket.close();
                        } catch (InterruptedException | IOException e) {
                            // the connection goes anyway
                        }
                    }).start();
                }
            } catch (IOException e) {
                // closed
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    /** A finite run started, and started again at once, as a quick second tap can do. */
    static Device startTwice(MainActivity activity) {
        Device device = activeDevice(activity);
        device.setDataAcquisitionListener(activity);
        device.setMode(Device.SampleMode.SampleModeFinite);
        device.startDevice(activity);
        device.startDevice(activity);
        return device;
    }

    static Device activeDevice(Activity activity) {
        return DeviceFactory.getInstance().getActiveDevice(activity);
    }
}
