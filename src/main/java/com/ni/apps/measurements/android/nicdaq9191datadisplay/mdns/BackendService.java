package com.ni.apps.measurements.android.nicdaq9191datadisplay.mdns;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Background service that the activities start and bind while they are visible.
 */
public class BackendService extends Service {

    private final IBinder mBinder = new BackendBinder();

    public class BackendBinder extends Binder {
        public BackendService getService() {
            return BackendService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
