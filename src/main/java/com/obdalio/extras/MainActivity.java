/*
 * Hosts the web app in a Capacitor WebView and links it to native features: deep links, Firebase
 * Dynamic Links, analytics, push tokens, the barcode widget and runtime permissions. onStart
 * caches the WebView and config that getServerUrl, loadPendingPath and handleDeepLinkUrl depend
 * on, so those methods only work after it has run. A plain deep link received in onNewIntent is
 * stored as pendingPath and loaded on the next onResume, while dynamic links load at once. The
 * inner JsBridge gives JS access to shared preferences, logout and a blocking camera-permission
 * request. Those preferences are the ones BarcodeWidget reads, and every pause and resume
 * refreshes the widgets to match.
 */
package com.obdalio.extras;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.WriterException;

public class MainActivity extends BridgeActivity {
    private static final String logTag = MainActivity.class.getCanonicalName();

    private CapConfig config;
    private FirebaseAnalytics analytics;
    private WebView webView;
    /**
     * Server-relative path from a plain deep link, kept until onResume loads it; null means
     * nothing is pending.
     */
    private String pendingPath;

    private ActivityResultLauncher<String> permissionLauncher;
    /**
     * Set to false by requestCameraPermissions and to true by onPermissionResult; volatile so the
     * JS bridge thread sees the write made on the main thread.
     */
    private volatile Boolean resultReceived;
    private Boolean cameraGranted;

    public MainActivity() {
        super();

        // Registered in the constructor, before the activity is created, as the activity result
        // API requires; this one launcher and callback serve both the notification request in
        // onCreate and the camera request from JS.
        this.permissionLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestPermission(), (isGranted) -> {
            this.onPermissionResult(isGranted);
        });
    }

    /**
     * Builds the origin from the first server.allowNavigation entry; it needs config from onStart
     * and at least one entry in that array.
     */
    protected String getServerUrl() {
        // Get the current webview server host rule.
        String serverRule = config.getArray("server.allowNavigation")[0];

        // Set WebView URL by converting the local dev origin URLs to local network IP requests.
        if (serverRule.contains("localhost")) {
            // Any rule naming localhost maps to this fixed loopback address and port 4000,
            // whatever port the rule itself gives.
            return "http://127.0.0.1:4000";
        }
        if (serverRule.contains("192.168")) {
            // LAN addresses use plain http with the rule exactly as written, port included.
            return "http://" + serverRule;
        }

        // Every other host is reached over https.
        return "https://" + serverRule;
    }

    private void applyForceDark() {
        // Force the app to not be dark on API 29 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            bridge.getWebView().getSettings().setForceDark(WebSettings.FORCE_DARK_OFF);
        }
    }

    private void loadPendingPath() {
        if (this.pendingPath != null) {
            // Prefix the pending path with the configured server URL.
            String url = this.getServerUrl() + this.pendingPath;

            this.webView.loadUrl(url);
            // Cleared after loading, so a later resume does not reload the same page.
            this.pendingPath = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // INIT BRAZE PLUGIN
        registerPlugin(BrazePlugin.class);

        // Registered before super.onCreate, so the bridge built there already includes the plugin.
        super.onCreate(savedInstanceState);

        // Request permissions to show push notifications.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Directly ask for the permission.
            // The registered ActivityResultCallback gets the result of this request.
            this.permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Deep (path) link support.
        Uri deepLink = intent.getData();
        // URIs containing loyaltyapp.example are skipped here, and only the Dynamic Links lookup
        // below acts on them.
        if (deepLink != null && !deepLink.toString().contains("loyaltyapp.example")) {
            String path = deepLink.toString().replaceFirst("loyaltyapp:/", "");

            // Keep the path relative to the server root so it cannot change the host.
            if (!path.startsWith("/")) {
                path = "/" + path;
            }

            // Only stored here; onResume, which follows onNewIntent, loads it.
            this.pendingPath = path;
        }

        // Deep links support with Firebase Dynamic Links.
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent).addOnSuccessListener(this, (pendingDynamicLinkData) -> {
            this.onDynamicLink(pendingDynamicLinkData);
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Refreshing on pause carries into the widget anything the page wrote through setItem or
        // logout while it was in the foreground.
        this.refreshWidgets();
    }

    @Override
    public void onResume() {
        super.onResume();

        this.applyForceDark();

        // Get token
        this.requestFcmToken();

        this.refreshWidgets();

        this.loadPendingPath();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Cache the WebView and config references.
        this.webView = bridge.getWebView();
        // Cached once the bridge exists; onResume, which always follows onStart, relies on both
        // being set.
        this.config = bridge.getConfig();

        // ---- FIREBASE ----
        this.analytics = FirebaseAnalytics.getInstance(this);
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        // ---- /FIREBASE/ ----

        // Inject JS communication.
        this.webView.addJavascriptInterface(new JsBridge(), "LoyaltyAppShell");

        this.applyForceDark();
    }

    @Override
    public void onStop() {
        // Written on every stop, so logDeepLinkEvent counts any run after the first completed stop
        // as returning.
        super.onStop();

        // Log that the device has fired up the application and that deep links don't count as 'new' going forward.
        PreferenceManager.getDefaultSharedPreferences(getBaseContext())
            .edit()
            .putBoolean("appHasBeenOpened", true)
            .apply();
    }

    private void onPermissionResult(Boolean isGranted) {
        // Store the permission result so requestCameraPermissions() can pass it to the JS shell.
        this.cameraGranted = isGranted;
        // Written after cameraGranted, so a poller that sees resultReceived become true also sees
        // the stored result.
        this.resultReceived = true;
    }

    // Route back navigation to the previous webview page instead of leaving the application.
    @Override
    public void onBackPressed() {
        // With no history the app moves to the background instead of finishing, which keeps the
        // WebView and its state.
        if (this.webView.canGoBack()) {
            String currentPage = this.webView.getUrl();
            String prevPage = "";

            WebBackForwardList history = this.webView.copyBackForwardList();
            if (history.getCurrentIndex() > 0) {
                // prevPage stays empty at the first history entry, so none of the checks below can
                // match it.
                prevPage = history.getItemAtIndex(history.getCurrentIndex()-1).getUrl();
            }

            // When the previous entry has the same URL, going back would show the same page again,
            // so the app goes to the background instead.
            if (currentPage.equals(prevPage)) {
                this.moveTaskToBack(true);
            } else if (
                currentPage.contains("/home") &&
                prevPage.contains("/onboarding?lastSlide=true")
            ) {
                // Home reached from the last onboarding slide or from the user card page acts as
                // the root, so back leaves the app instead of returning there.
                this.moveTaskToBack(true);
            } else if (
                currentPage.contains("/home") &&
                prevPage.contains("/user/card")
            ) {
                this.moveTaskToBack(true);
            } else {
                this.webView.goBack();
            }
        } else {
            this.moveTaskToBack(true);
        }
    }

    private void requestFcmToken() {
        FirebaseMessaging
            .getInstance()
            .getToken()
            .addOnCompleteListener(task -> this.onFcmTokenResult(task));
    }

    private void onFcmTokenResult(Task<String> task) {
        // A failed fetch is only logged and leaves any stored deviceToken unchanged.
        if (!task.isSuccessful()) {
            Log.w(MainActivity.logTag, "Fetching FCM registration token failed", task.getException());
            return;
        }

        // Get new FCM registration token
        String token = task.getResult();

        Log.d(MainActivity.logTag, "Got FCM registration token");

        // Store token in the shared preferences.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // deviceToken goes into the same preferences that JS reads through getItem.
        sharedPref
            .edit()
            .putString("deviceToken", token)
            .apply();
    }

    // ---- FIREBASE ----
    // Listener for incoming dynamic links.
    private void onDynamicLink(PendingDynamicLinkData pendingDynamicLinkData) {
        // A null result means the intent carried no dynamic link, so nothing is logged or loaded.
        if (pendingDynamicLinkData != null) {
            // Log the dynamic link through to Firebase Analytics.
            logDeepLinkEvent(pendingDynamicLinkData);

            this.handleDeepLinkUrl(pendingDynamicLinkData);
        }
    }

    private void logDeepLinkEvent(PendingDynamicLinkData pendingDynamicLinkData) {
        // Get data from the pending link.
        String eventName = "link_first_app_open";
        String eventLabel = "nieuw";
        // appHasBeenOpened is only set in onStop, so a link that opens the app before any stop
        // counts as a first open.
        Boolean appHasBeenOpened = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("appHasBeenOpened", false);
        if (appHasBeenOpened) {
            eventName = "link_app_open";
            eventLabel = "terugkerend";
        }
        Uri deepLink = pendingDynamicLinkData.getLink();

        Bundle bundle = new Bundle();
        bundle.putString("event_category", "deeplinks");
        bundle.putString("event_action", "app open");
        bundle.putString("event_label", eventLabel);
        bundle.putString("event_value", "undefined");
        bundle.putBoolean("event_nonint", false);
        // Query parameters missing from the link are stored as null values in the bundle.
        bundle.putString("utm_source", deepLink.getQueryParameter("utm_source"));
        bundle.putString("utm_medium", deepLink.getQueryParameter("utm_medium"));
        bundle.putString("utm_campaign", deepLink.getQueryParameter("utm_campaign"));
        bundle.putString("link", deepLink.toString());
        bundle.putString("apn", deepLink.getQueryParameter("apn"));
        bundle.putString("afl", deepLink.getQueryParameter("afl"));
        bundle.putString("amv", deepLink.getQueryParameter("amv"));
        this.analytics.logEvent(eventName, bundle);
    }

    private void handleDeepLinkUrl(PendingDynamicLinkData pendingDynamicLinkData) {
        Uri deepLink = pendingDynamicLinkData.getLink();
        String path = deepLink.getPath();
        String search = "";

        if (deepLink.getQuery() != null) {
            // For a path /offers with query id=7, the URL loaded is the server origin followed by
            // /offers?id=7.
            search = "?" + deepLink.getQuery();
        }

        // Send to correct page.
        if (!path.isEmpty()) {
            // Prefix the path provided by the deep link with the configured server URL.
            String url = this.getServerUrl() + path + search;

            // Unlike a plain deep link, a dynamic link is loaded right away instead of waiting for
            // onResume.
            this.webView.loadUrl(url);
        }
    }
    // ---- /FIREBASE/ ----

    // Refreshes the barcode card widget with current local user data.
    private void refreshWidgets() {
        // Refresh all Android widgets on desktop.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        // Covers every placed instance of BarcodeWidget; with none placed, the loop does nothing.
        int appWidgetIds[] = appWidgetManager.getAppWidgetIds(new ComponentName(this, BarcodeWidget.class));

        for(int appWidgetId: appWidgetIds) {
            try {
                BarcodeWidget.updateWidget(getBaseContext(), AppWidgetManager.getInstance(getBaseContext()), appWidgetId);
            } catch (WriterException e) {
                // Not very useful to throw from here, so just print the exception to the console.
                e.printStackTrace();
            }
        }
    }

    // Interface exposed to the JS code in the WebView.
    // It has access to the MainActivity's fields and methods.
    private class JsBridge {
        // Cache the SharedPreferences in a local field.
        private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        @JavascriptInterface
        public String getAppUrl() {
            // Returns the same origin that native deep-link handling puts in front of paths.
            return MainActivity.this.getServerUrl();
        }

        @JavascriptInterface
        public String getAppVersion() {
            return "2.31";
        }

        @JavascriptInterface
        public String getItem(String key) {
            // A missing key returns an empty string.
            return this.prefs.getString(key, "");
        }

        @JavascriptInterface
        public void setItem(String key, String value) {
            // Values written here, such as firstName or loyaltyCardNumber, reach the widget on the
            // next pause or resume.
            this.prefs
            .edit()
            .putString(key, value)
            .apply();
        }

        @JavascriptInterface
        public void setCustomerId(String id) {
            // Set the analytics user id, only once.
            if (!this.prefs.getBoolean("customerIdSet", false)) {
                // logout does not remove customerIdSet, so later ids passed here are ignored for
                // as long as that flag stays stored.
                MainActivity.this.analytics.setUserId(id);
                this.prefs
                .edit()
                .putBoolean("customerIdSet", true)
                .apply();
            }
        }

        @JavascriptInterface
        public void logout() {
            // flush writes the current cookies to storage; removing firstName and
            // loyaltyCardNumber makes the widget show its logged-out view on its next refresh.
            CookieManager.getInstance().flush();
            this.prefs
            .edit()
            .remove("balance")
            .remove("firstName")
            .remove("loyaltyCardNumber")
            .apply();
        }

        /**
         * JavascriptInterface methods run on a WebView background thread, so the polling loop
         * below blocks that thread, not the main thread, which delivers the permission result.
         */
        @JavascriptInterface
        public Boolean requestCameraPermissions() {
            // Reset the current results.
            MainActivity.this.resultReceived = false;
            // Actually ask for camera permission.
            MainActivity.this.permissionLauncher.launch(Manifest.permission.CAMERA);

            // Wait for the result to come back before continuing to pass it back through the bridge.
            while (!MainActivity.this.resultReceived) {
                // Sleep for 150ms.
                SystemClock.sleep(150);
            }

            // Holds whichever result last came back through the shared launcher, and stays null if
            // no result has arrived yet.
            return MainActivity.this.cameraGranted;
        }

    }
}
