// Stand-in for the Braze SDK (a customer-engagement service): it logs each change of user.
package com.braze;

import android.content.Context;
import android.util.Log;

public final class Braze {
    static final String TAG = "Braze";
    private static Braze instance;

    public static synchronized Braze getInstance(Context context) {
        if (instance == null) {
            instance = new Braze();
        }
        return instance;
    }

    /**
     * Only logs; real Braze switches the current user.
     */
    public void changeUser(String userId) {
        Log.i(TAG, "changed user to " + userId);
    }
}
