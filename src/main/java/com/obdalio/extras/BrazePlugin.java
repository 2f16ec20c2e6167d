/*
 * Exposes a single changeUser call to the JS side, which passes the given userId to Braze.
 */
package com.obdalio.extras;

import android.content.Context;

import com.braze.Braze;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Braze")
public class BrazePlugin extends Plugin {
    @PluginMethod
    public void changeUser(PluginCall call) {
        Context context = getContext().getApplicationContext();
        String userId = call.getString("userId");
        Braze.getInstance(context).changeUser(userId);
        // Resolves with no data once the id has been handed to Braze.
        call.resolve();
    }
}
