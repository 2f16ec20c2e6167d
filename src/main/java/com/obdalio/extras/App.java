/*
 * Registers Braze's activity lifecycle listener once, when the application process is created,
 * before any activity starts.
 */
package com.obdalio.extras;

import android.app.Application;

import com.braze.BrazeActivityLifecycleCallbackListener;

public class App extends Application {
    @Override
    public void onCreate() {
        // The superclass setup runs first, so the listener is added to a fully created
        // Application.
        super.onCreate();

        // Register the Braze activity lifecycle callbacks.
        registerActivityLifecycleCallbacks(new BrazeActivityLifecycleCallbackListener(true, true));
    }
}
