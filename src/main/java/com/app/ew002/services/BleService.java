/*
 * A service that can be both started and bound; binding returns a LocalBinder with no members, and
 * destruction is logged.
 */
package com.app.ew002.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.util.Logger;

public class BleService extends Service {

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Logger.info("BleService -------------- onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service after killing it, later calling this
        // with a null intent.
        return START_STICKY;
    }

    public class LocalBinder extends Binder {
    }
}
