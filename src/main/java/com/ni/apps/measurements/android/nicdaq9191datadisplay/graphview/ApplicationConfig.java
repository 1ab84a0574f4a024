/*
 * Holds app-wide constants and static helpers: preference keys, device and network-path strings,
 * CSV pieces, graph styling and zoom limits, typed wrappers around the default SharedPreferences,
 * an alert-dialog builder and a level-filtered logger. Nothing is instantiated; callers read the
 * public static fields directly and pass a Context to each helper. Most fields are not final, so
 * any code can reassign them at run time and every later reader sees the new value.
 */
package com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ni.apps.measurements.android.nicdaq9191datadisplay.R;

/*
 * Container for constants and static methods used along the application
 * without needing to be instantiated.
 */
public class ApplicationConfig {

    public static final long DISCOVER_TIME_OUT = 10000;
    /**
     * Log compares these levels numerically against APP_DEBUG_LEVEL, so their ascending order by
     * severity matters.
     */
    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARNING = 3;
    public static final int LEVEL_ERROR = 4;
    /**
     * Threshold for Log: at WARNING, verbose, debug and info messages are dropped, and only
     * warnings and errors reach logcat.
     */
    private static final int APP_DEBUG_LEVEL = LEVEL_WARNING;

    public static String TAG = "AndroidTestPanel";
    public static int VERTICAL_LINES = 10;
    public static int HORIZONTAL_LINES = 8;
    public static int MINOR_GRID_LINES = 10;
    public static float PLOT_LINE_WIDTH = 3;
    public static float MAJOR_LINE_WIDTH = 2;
    public static float MINOR_LINE_WIDTH = 0;
    /**
     * Sixteen plot colors, one for each name in AVAILABLE_CHANNELS; the last eight repeat the
     * first eight in the same order.
     */
    public static int[] colors = new int[]{Color.rgb(231, 240,
            207), Color.rgb(23, 122,
            88), Color.rgb(13, 151,
            211), Color.rgb(46, 211,
            194), Color.rgb(82, 84,
            158), Color.rgb(139, 55,
            191), Color.rgb(193, 255,
            222), Color.rgb(78, 179,
            98), Color.rgb(231, 240,
            207), Color.rgb(23, 122,
            88), Color.rgb(13, 151,
            211), Color.rgb(46, 211,
            194), Color.rgb(82, 84,
            158), Color.rgb(139, 55,
            191), Color.rgb(193, 255,
            222), Color.rgb(78, 179,
            98)};
    public static float MIN_ZOOM_LEVEL = 1;
    public static float MAX_ZOOM_LEVEL = 8;
    public static float ZOOM_STEP = 1.5f;
    public static float SCALE_MIN_ZOOM_LEVEL = 0.9f;
    /**
     * Keys for values kept in the default SharedPreferences through the helpers below; the
     * device-type strings that follow are stored values, not keys.
     */
    public static String IS_FIRST_TIME_RUNNING = "isFirstTimeRunning";
    public static String CURRENT_DEVICE_TYPE = "currentDeviceType";
    public static String SIMULATED_DEVICE_TYPE = "Simulated Device";
    public static String CDAQ_9191_DEVICE_TYPE = "NI cDAQ-9191";
    public static String CDAQ_9181_DEVICE_TYPE = "NI cDAQ-9181";
    public static String CDAQ_9188_DEVICE_TYPE = "NI cDAQ-9188";
    public static String DEVICE_MODULE_9215 = "NI 9215";
    public static String DEVICE_MODULE_9215BNC = "NI 9215 (BNC)";
    public static String CURRENT_DEVICE_NAME = "currentDeviceName";
    public static String CURRENT_DEVICE_HOST_NAME = "deviceHostName";
    /**
     * REST paths on the network device; the data path is a String.format template whose %s takes a
     * task identifier.
     */
    public static String NETWORK_DEVICE_CONFIGURATION_PATH = "/daqwebapi/1.0/system";
    public static String NETWORK_DEVICE_DATA_PATH = "/daqwebapi/1.0/system/tasks/%s/data";
    public static String CONFIGURATION_HEADER_TYPE = "application/json";
    public static String NETWORK_DEVICE_MODULE_NAME = "networkDeviceModuleName";
    /**
     * MAXIMUM_CHANNELS_AVAILABLE is taken from this array's length, so adding or removing names
     * changes that limit.
     */
    public static String[] AVAILABLE_CHANNELS = new String[]{"ai0", "ai1", "ai2", "ai3", "ai4", "ai5", "ai6", "ai7", "ai8", "ai9", "ai10", "ai11", "ai12", "ai13", "ai14", "ai15"};
    public static String CHANNEL_KEY = "channelKEY";
    public static String CHANNEL_CONFIGURATION = "channelConfiguration";
    public static String CHANNEL_CONFIGURATION_VOLTAGE = "Voltage";
    public static String DEVICE_CHANNELS_AVAILABLE = "deviceAvailableChannels";
    public static String TIMING_SAMPLES_PREFERENCE = "samples_preference";
    public static String TIMING_RATE_PREFERENCE = "rate_preference";
    /**
     * Labels and stored values are matched by index, so both arrays must keep the same length and
     * order; e.g. index 3 shows "1 kHz" and stores "1000".
     */
    public static CharSequence[] RATE_PREFERENCES_ENTRIES = new CharSequence[]{"100 Hz", "200 Hz", "500 Hz", "1 kHz", "2 kHz", "5 kHz", "10 kHz", "20 kHz", "50 kHz", "100 kHz"};
    public static CharSequence[] RATE_PREFERENCES_ENTRY_VALUES = new CharSequence[]{"100", "200", "500", "1000", "2000", "5000", "10000", "20000", "50000", "100000"};
    public static CharSequence[] SAMPLE_PREFERENCES_ENTRIES = new CharSequence[]{"100", "200", "500", "1000", "2000", "5000", "10000"};
    /**
     * The same array serves as labels and values, so each stored sample count equals its label.
     */
    public static CharSequence[] SAMPLE_PREFERENCES_ENTRY_VALUES = SAMPLE_PREFERENCES_ENTRIES;
    /**
     * Same string as TIMING_RATE_PREFERENCE, so both names read and write one preference entry.
     */
    public static String TIMING_RATE_PREFERENCE_KEY = "rate_preference";
    /**
     * Static fields initialize in textual order, so this reads the already-built
     * AVAILABLE_CHANNELS and gets 16; reassigning that array later does not update it.
     */
    public static int MAXIMUM_CHANNELS_AVAILABLE = AVAILABLE_CHANNELS.length;
    public static int SIMULATED_DEVICE_CHANNELS = 4;
    public static int NI_MODULE_9215_CHANNELS = 4;
    public static String UPDATE_DEVICE = "updateDevice";

    public static String EMAIL_MIME_TYPE = "plain/text";
    public static String CSV_FOLDER = "/National Instruments";
    public static String CSV_FILE_NAME = "Data.csv";
    public static String CSV_NEW_LINE = "\n";
    public static String CSV_ELEMENT_SEPARATOR = ",";
    public static String HEADER_JSON = "application/json";
    public static String HEADER_APPLICATION = "application/octet-stream";
    public static String FIRMWARE_VESION = "18923520";


    /**
     * Returns defaultValue when the key is absent; if the key holds a value of another type,
     * SharedPreferences throws ClassCastException.
     */
    public static String getPreferencesValue(Context context, String key, String defaultValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(key, defaultValue);
    }

    /**
     * Java picks the overload from the type of defaultValue, so passing false selects the boolean
     * reader and 0 the int reader.
     */
    public static boolean getPreferencesValue(Context context, String key, boolean defaultValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(key, defaultValue);
    }

    public static int getPreferencesValue(Context context, String key, int defaultValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt(key, defaultValue);
    }

    /**
     * commit() writes to disk synchronously, so the value is saved when the call returns, at the
     * cost of blocking the calling thread.
     */
    public static void setPreferencesValue(Context context, String key, String newValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, newValue);
        editor.commit();
    }

    public static void setPreferencesValue(Context context, String key, boolean newValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, newValue);
        editor.commit();
    }

    public static void setPreferencesValue(Context context, String key, int newValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, newValue);
        editor.commit();
    }

    /**
     * title and message are string resource IDs resolved through context.getString; the OK button
     * has no listener, so tapping it only dismisses the dialog.
     */
    public static void showDialog(Context context, int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(context.getString(title));
        builder.setMessage(context.getString(message));
        builder.setPositiveButton(context.getString(R.string.dialog_button_ok), null);
        builder.show();
    }

    /**
     * Messages below APP_DEBUG_LEVEL are dropped: with the threshold at WARNING, Log(LEVEL_INFO,
     * m) tests 2 >= 3, which fails, so nothing prints, while Log(LEVEL_WARNING, m) prints through
     * Log.w.
     */
    public static void Log(int level, String message) {
        switch (level) {
            case LEVEL_VERBOSE:
                if (level >= APP_DEBUG_LEVEL)
                    Log.v(TAG, message);
                break;
            case LEVEL_DEBUG:
                if (level >= APP_DEBUG_LEVEL)
                    Log.d(TAG, message);
                break;
            case LEVEL_INFO:
                if (level >= APP_DEBUG_LEVEL)
                    Log.i(TAG, message);
                break;
            case LEVEL_WARNING:
                if (level >= APP_DEBUG_LEVEL)
                    Log.w(TAG, message);
                break;
            // Errors skip the threshold test, so they print whatever APP_DEBUG_LEVEL is set to.
            case LEVEL_ERROR:
                Log.e(TAG, message);
                break;
            // A level outside 0 to 4 logs a fixed error text and discards the caller's message.
            default:
                Log.e(TAG, "Unknown Log Level");
                break;
        }
    }
}
