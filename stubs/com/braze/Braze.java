// Stand-in for the Braze SDK (a customer-engagement service): it keeps the current user and logs each change.
package com.braze;

import android.content.Context;
import android.util.Log;

public final class Braze {
    static final String TAG = "Braze";
    private static Braze instance;
    private String userId;

    public static synchronized Braze getInstance(Context context) {
        if (instance == null) {
            instance = new Braze();
        }
        return instance;
    }

    public void changeUser(String userId) {
        this.userId = userId;
        Log.i(TAG, "changed user to " + userId);
    }
}
