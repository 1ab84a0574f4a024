/*
 * Tests the share popup opened by action_button03. Its first item, Mail, saves the graph image and
 * the acquired data, then starts a chooser around an ACTION_SEND_MULTIPLE intent. Its second item,
 * Help, opens the support page. The mail test first runs a small known acquisition, so that the
 * CSV header rows, row count and first values can be checked against the device. The storage test
 * unmounts external storage, so that saving fails with an alert and no activity starts.
 */
package com.ni.apps.measurements.android.nicdaq9191datadisplay;

import static com.ni.apps.measurements.android.nicdaq9191datadisplay.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void mailSendsTheGraphImageAndTheDataAsCsv() throws Exception {
        MainActivity main = startMain();
        // 100 samples at rate 100 on two channels keeps the CSV small; both setters raise
        // UPDATE_DEVICE, so runOnce uses a rebuilt device.
        setTiming(main, "100", "100");
        enableChannels(main, 2);
        Device device = runOnce(main, 3000);

        PopupWindow popup = openShare(main);
        ViewGroup items = (ViewGroup) popup.getContentView();
        // Children are in menu order: index 0 is Mail and index 1 is Help, the indices the second
        // test taps.
        assertEquals("Mail", ((TextView) items.getChildAt(0)).getText());
        assertEquals("Help", ((TextView) items.getChildAt(1)).getText());
        items.getChildAt(0).performClick();
        assertFalse(popup.isShowing());

        // getNextStartedActivity consumes the recorded intent, so each started activity is checked
        // once.
        Intent chooser = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(main.getString(R.string.email_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Stream 0 is the graph image, stored through MediaStore; stream 1 is a plain file URI for
        // the CSV.
        assertTrue(files.get(0).toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        File csv = new File(files.get(1).getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "National Instruments/Data.csv"), csv);

        List<String> rows = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        assertTrue(rows.get(0).matches("Time,\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(rows.get(1).matches("Date,\\d\\d-\\w+,\\d{4}"));
        // Rows 2 to 7 hold the run's settings: Host Name is empty for the simulated device, a
        // blank line follows, then one column header per channel.
        assertEquals(List.of("Device,Simulated Device", "Host Name,", "Samples,100", "Rate,100", "", "ai0,ai1"),
                rows.subList(2, 8));
        // 8 header rows, plus 100 rows for 100 samples, plus one more line, gives 109.
        assertEquals(8 + 100 + 1, rows.size());
        String[] first = rows.get(8).split(",");
        // A delta of 0 requires each written value to parse back to exactly the float the channel
        // holds.
        assertEquals(device.getChannels().get(0).get(0), Float.parseFloat(first[0]), 0);
        assertEquals(device.getChannels().get(1).get(0), Float.parseFloat(first[1]), 0);
    }

    @Test
    public void mailWithoutStorageShowsTheErrorAndHelpOpensTheSupportPage() throws Exception {
        MainActivity main = startMain();
        // Storage is unmounted before Mail is tapped, so the save path fails.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ((ViewGroup) openShare(main).getContentView()).getChildAt(0).performClick();
        assertEquals(main.getString(R.string.error_while_saving_files), latestAlertMessage());
        // Null shows that no chooser was started after the failed save.
        assertNull(shadowOf(main.getApplication()).getNextStartedActivity());

        ((ViewGroup) openShare(main).getContentView()).getChildAt(1).performClick();
        Intent help = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(main.getString(R.string.NISupportPageUrl), help.getDataString());
    }

    /**
     * Taps the share button and returns the popup it opened, failing at once if the popup is not
     * showing.
     */
    private static PopupWindow openShare(MainActivity main) {
        main.findViewById(R.id.action_button03).performClick();
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }
}
