// Stand-in for Firebase Dynamic Links (Google's service, reached through Google Play services on a phone):
// a long dynamic link in the intent's data resolves to its "link" query parameter, the deep link.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseDynamicLinks {
    public static FirebaseDynamicLinks getInstance() {
        // A new object each call; the real one returns a shared instance.
        return new FirebaseDynamicLinks();
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent.getData();
        String link = data == null || data.isOpaque() ? null : data.getQueryParameter("link");
        return Tasks.forResult(link == null ? null : new PendingDynamicLinkData(Uri.parse(link)));
    }
}
