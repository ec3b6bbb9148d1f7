/*
 * A named HandlerThread that calls an optional listener on its own thread once its Looper is
 * ready.
 */
package com.app.ew002.services;

import android.os.HandlerThread;

public class LooperThread extends HandlerThread {

    private LooperPreparedListener listener;

    public LooperThread(String name) {
        super(name);
    }

    /**
     * A listener set after onLooperPrepared has run is never called.
     */
    public void setListener(LooperPreparedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        if (listener != null) {
            listener.onPrepared();
        }
    }

    interface LooperPreparedListener {
        void onPrepared();
    }
}
