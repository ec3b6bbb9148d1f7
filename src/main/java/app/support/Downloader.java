package app.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The app's own broadcast channel: what the OTA services send through a() reaches the receivers
 * that the screens register here, and no other app.
 */
public class Downloader {
    private final Context context;

    private Downloader(Context context) {
        this.context = context;
    }

    /**
     * Every instance works on the application context, so all of them are one channel.
     */
    public static Downloader getInstance(Context context) {
        return new Downloader(context.getApplicationContext());
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    /**
     * Sends the intent to this app's receivers.
     */
    public void a(Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
