/*
 * Stores the Application instance from onCreate in a static field, plus two flags other code sets
 * and reads: running, starting false, and enabled, starting true.
 */
package com.app.ew002.application;

import android.app.Application;

public class Ew002Application extends Application {
    private boolean running = false;
    private boolean enabled = true;
    private static Ew002Application instance;

    public static Ew002Application getInstance(){
        return instance;
    }

    public void setRunning(boolean running){
        this.running = running;
    }

    public boolean isRunning(){
        return running;
    }

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    public boolean isEnabled(){
        return enabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line runs.
        instance = this;
    }
}
