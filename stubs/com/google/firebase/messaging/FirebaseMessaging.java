// Stand-in for Firebase Cloud Messaging (Google's service, reached through Google Play services on a phone):
// the registration token is minted at random on first use and handed back the same after, while the app runs.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public void setAutoInitEnabled(boolean enable) {
        // Nothing to start here: the token is minted when this class is first used.
    }

    public Task<String> getToken() {
        // Complete at once here; the real token task finishes asynchronously.
        return Tasks.forResult(token);
    }
}
