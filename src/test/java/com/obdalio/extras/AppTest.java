/*
 * Robolectric tests that drive MainActivity, its web bridge and the barcode widget the way a phone
 * and the web side would. Results are read back from shadows, from the default SharedPreferences
 * and from the log. Each test starts the activity through launch, which sets a WebView package
 * first and idles the main looper after setup, so work posted during start-up has run before any
 * assertion. Web-side calls to the LoyaltyAppShell interface go through shell by reflection. The
 * Braze and Firebase Analytics classes in this build write to the log, so logged checks their tags
 * for what reached them.
 */
package com.obdalio.extras;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.getcapacitor.CapConfig;
import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The base URL the app is expected to resolve; deep-link paths are checked as appended to it,
     * as in SERVER + "/offers/12?x=1".
     */
    private static final String SERVER = "http://127.0.0.1:4000";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences the widget and the shell's storage calls read, so logIn's values show
     * up in both.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Shadow of the widget manager: createWidget places a widget of a provider and returns its id,
     * and getViewFor gives the view it currently shows.
     */
    private final ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));

    // Launches MainActivity as a phone does: with a WebView installed, created, started and resumed.
    static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        // WebView.getCurrentWebViewPackage returns this package, so code that checks the installed
        // WebView sees this name and version.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup runs create, start, postCreate, resume and visible in that order.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs tasks posted to the main thread during start-up before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * A VIEW intent aimed explicitly at MainActivity, as a tapped link brings; custom-scheme and
     * https URIs are both passed through unchanged.
     */
    static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri), RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    private MainActivity start() {
        // A plain explicit intent with no data, so no deep link is involved.
        return launch(new Intent(app, MainActivity.class)).get();
    }

    private static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView());
    }

    private static boolean logged(String tag, String text) {
        // Matches any entry under the tag whose message contains the text, among all entries
        // logged so far in this test.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    // Calls the LoyaltyAppShell interface as the web side does.
    private static String shell(MainActivity activity, String name, Object... args) throws Exception {
        Object shell = web(activity).getJavascriptInterface("LoyaltyAppShell");
        // Takes the first public method with that name, so overloads are not told apart; args must
        // fit its parameters in number and type.
        for (Method method : shell.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                // invoke returns null for a void method, which String.valueOf turns into "null"; a
                // boolean becomes "true" or "false", which the camera test compares.
                return String.valueOf(method.invoke(shell, args));
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void startBringsUpBridgeAndAsksForNotificationsOnlyWhenNotGranted() {
        MainActivity activity = start();
        assertNotNull(activity.getBridge().getPlugin("Braze"));
        assertNotNull(web(activity).getJavascriptInterface("LoyaltyAppShell"));
        assertTrue(logged("Braze", "opened session"));
        assertEquals(WebSettings.FORCE_DARK_OFF, activity.getBridge().getWebView().getSettings().getForceDark());
        // On the first start POST_NOTIFICATIONS isn't granted, so the activity must have asked for
        // it.
        assertEquals(POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        // getLastRequestedPermission is kept per activity, so null here means the new activity
        // asked for nothing once the permission was granted.
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    @Test
    public void serverUrlFollowsFirstAllowedNavigationRule() throws Exception {
        MainActivity activity = start();
        assertEquals(SERVER, shell(activity, "getAppUrl"));

        // The private config field is replaced by reflection so getServerUrl reads a chosen
        // allowNavigation list.
        Field config = MainActivity.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(activity, new CapConfig(null, new JSONObject("{server:{allowNavigation:['192.168.1.5:8100','localhost']}}")));
        assertEquals("http://192.168.1.5:8100", activity.getServerUrl());
        config.set(activity, new CapConfig(null, new JSONObject("{server:{allowNavigation:['shop.example']}}")));
        assertEquals("https://shop.example", activity.getServerUrl());
    }

    @Test
    public void pathLinkLoadsOnResumeAtLaunchAndAsNewIntent() {
        ActivityController<MainActivity> controller = launch(link("loyaltyapp://offers/12?x=1"));
        assertEquals(SERVER + "/offers/12?x=1", web(controller.get()).getLastLoadedUrl());

        // newIntent then pause and resume mimics a link opened while the app is in front; the load
        // is expected on resume.
        controller.newIntent(link("loyaltyapp://shop?q=2")).pause().resume();
        assertEquals(SERVER + "/shop?q=2", web(controller.get()).getLastLoadedUrl());

        controller.newIntent(link("https://loyaltyapp.example/offers/7")).pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // An https link with no link parameter is neither a dynamic link nor a custom-scheme path,
        // so the last loaded URL must stay /shop?q=2.
        assertEquals(SERVER + "/shop?q=2", web(controller.get()).getLastLoadedUrl());
    }

    @Test
    public void dynamicLinkLogsFirstThenReturningOpenAndLoadsDeepLink() {
        // Uri.encode keeps the deep link's own ? and = inside the single link parameter.
        ActivityController<MainActivity> controller = launch(link("https://loyaltyapp.example/?link=" + Uri.encode("https://loyaltyapp.example/promo?utm_source=mail")));
        assertEquals(SERVER + "/promo?utm_source=mail", web(controller.get()).getLastLoadedUrl());
        assertTrue(logged("FirebaseAnalytics", "event link_first_app_open"));
        assertTrue(logged("FirebaseAnalytics", "utm_source=mail"));
        // On the first open only link_first_app_open is expected, with the deep link's utm_source
        // among its logged parameters.
        assertFalse(logged("FirebaseAnalytics", "event link_app_open"));

        // Stopping, delivering the intent and restarting mimics returning from the background
        // through a second dynamic link.
        controller.pause().stop().newIntent(link("https://loyaltyapp.example/?link=" + Uri.encode("https://loyaltyapp.example/shop"))).restart().start().resume();
        // Runs work posted during the resume before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SERVER + "/shop", web(controller.get()).getLastLoadedUrl());
        // A later open is logged as link_app_open.
        assertTrue(logged("FirebaseAnalytics", "event link_app_open"));
    }

    @Test
    public void resumeStoresPushToken() {
        start();
        // The messaging token stays one value for the run, so it can be compared with what start
        // stored under deviceToken.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), prefs.getString("deviceToken", null));
    }

    @Test
    public void backFollowsWebViewHistoryRules() {
        MainActivity activity = start();
        web(activity).pushEntryToHistory(SERVER + "/offers");
        web(activity).pushEntryToHistory(SERVER + "/offers/12");
        activity.onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());
        // With history /offers then /offers/12, back goes back once inside the WebView and keeps
        // the app in front.
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        web(activity).pushEntryToHistory(SERVER + "/user/card");
        web(activity).pushEntryToHistory(SERVER + "/home");
        activity.onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());
        // On /home after /user/card back doesn't go back in the WebView, since the count stays 1;
        // the task moves to the back instead.
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        MainActivity fresh = start();
        fresh.onBackPressed();
        // A fresh activity has no history, so back moves the task to the back at once.
        assertTrue(shadowOf(fresh).isTaskMovedToBack());
    }

    @Test
    public void webStorageBridgeKeepsValuesAndLogoutDropsAccount() throws Exception {
        MainActivity activity = start();
        // An unset key comes back as an empty string, not "null".
        assertEquals("", shell(activity, "getItem", "firstName"));
        assertEquals("2.31", shell(activity, "getAppVersion"));
        for (String key : new String[] {"firstName", "balance", "loyaltyCardNumber", "language"}) {
            // Each value is its key plus "!", so values can be told apart after logout.
            shell(activity, "setItem", key, key + "!");
        }
        assertEquals("firstName!", shell(activity, "getItem", "firstName"));

        shell(activity, "logout");
        // The three values are joined, so one empty result proves logout cleared all of them while
        // language was kept.
        assertEquals("", shell(activity, "getItem", "firstName") + shell(activity, "getItem", "balance") + shell(activity, "getItem", "loyaltyCardNumber"));
        assertEquals("language!", shell(activity, "getItem", "language"));
    }

    @Test
    public void customerIdIsSetOnce() throws Exception {
        MainActivity activity = start();
        shell(activity, "setCustomerId", "c1");
        shell(activity, "setCustomerId", "c2");
        assertTrue(logged("FirebaseAnalytics", "user id c1"));
        // Only the first id reaches Analytics; a later call with another id is not passed on.
        assertFalse(logged("FirebaseAnalytics", "user id c2"));
    }

    @Test
    public void cameraPermissionAnswerReachesWebSide() throws Exception {
        MainActivity activity = start();
        shadowOf(app).grantPermissions(CAMERA);
        // askForCamera reads getLastRequestedPermission before the camera request appears, so it
        // relies on start having asked for POST_NOTIFICATIONS and left that entry non-null.
        assertEquals("true", askForCamera(activity));
        shadowOf(app).denyPermissions(CAMERA);
        assertEquals("false", askForCamera(activity));
    }

    // Asks from the WebView's bridge thread; the user denies a request that is shown.
    private static String askForCamera(MainActivity activity) throws Exception {
        // The call runs on its own thread because it returns only once an answer comes, which
        // needs this thread to keep idling the main looper.
        FutureTask<String> call = new FutureTask<>(() -> shell(activity, "requestCameraPermissions"));
        new Thread(call).start();
        // Polls every 10 ms until the call has returned.
        for (boolean answered = false; !call.isDone(); Thread.sleep(10)) {
            PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Answers only the first CAMERA request and only with a denial; the earlier
            // POST_NOTIFICATIONS entry fails the name check.
            if (!answered && request.requestedPermissions[0].equals(CAMERA)) {
                // The result goes straight to the activity's callback, as the system would deliver
                // it.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
                answered = true;
            }
            // Runs what the call posted to the main thread, including the permission request
            // itself.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return call.get();
    }

    @Test
    public void brazeChangeUserFromWebSideResolves() throws Exception {
        // Posts a bridge message to the androidBridge handler, as the web side does, asking the
        // Braze plugin to change the user with callback id 7.
        MainActivity activity = start();
        ((MessageHandler) web(activity).getJavascriptInterface("androidBridge")).postMessage(
            "{type:'message',callbackId:'7',pluginId:'Braze',methodName:'changeUser',options:{userId:'u1'}}");
        // Waits up to 500 rounds of 10 ms, about 5 s, for evaluated JavaScript carrying callback
        // id 7, idling the main looper each round so the reply can be sent.
        for (int i = 0; i < 500 && !String.valueOf(web(activity).getLastEvaluatedJavascript()).contains("\"callbackId\":\"7\""); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("\"success\":true"));
        assertTrue(logged("Braze", "changed user to u1"));
    }

    private View placeWidget() {
        // Each call places a further widget and returns the view it shows after its first update.
        return home.getViewFor(home.createWidget(BarcodeWidget.class, R.layout.barcode_widget));
    }

    private void logIn(String name) {
        // A 13-digit number whose last digit is its EAN-13 check digit (weighted sum 89 gives 1);
        // the widget is expected to draw a barcode for it but none for 12345.
        prefs.edit().putString("loyaltyCardNumber", "4006381333931").putString("firstName", name).commit();
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static Object barcode(View widget) {
        // Null means the widget image holds no bitmap.
        return ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.appwidget_barcode_image)).getDrawable()).getBitmap();
    }

    @Test
    public void widgetShowsCardOfLoggedInUserAndOpensAppOnTap() {
        logIn("Alexandria Catherine");
        View widget = placeWidget();
        assertEquals(View.GONE, widget.findViewById(R.id.loggedOutView).getVisibility());
        // A 20-character name is expected cut to its first 16 characters plus "...".
        assertEquals("Alexandria Cathe...", text(widget, R.id.appwidget_name));
        assertEquals("4006381333931", text(widget, R.id.appwidget_barcode));
        assertNotNull(barcode(widget));

        widget.findViewById(R.id.root_layout).performClick();
        // A tap on the root fires the widget's click intent, which must start MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void widgetShowsLoggedOutViewWithoutNumberAndNoBarcodeForOtherCodes() {
        View widget = placeWidget();
        assertEquals(View.GONE, widget.findViewById(R.id.loggedInView).getVisibility());
        // With nothing stored, only the logged-out view shows.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.loggedOutView).getVisibility());

        prefs.edit().putString("loyaltyCardNumber", "12345").putString("firstName", "Ann").commit();
        // A card number the widget can't draw as a barcode leaves the image without a bitmap.
        assertNull(barcode(placeWidget()));
    }

    @Test
    public void activityRefreshesPlacedWidgetsOnResumeAndPause() {
        // The widget is placed before anyone logs in, so only the activity can later show the
        // stored name.
        int id = home.createWidget(BarcodeWidget.class, R.layout.barcode_widget);
        logIn("Ann");
        ActivityController<MainActivity> controller = launch(new Intent(app, MainActivity.class));
        assertEquals("Ann", text(home.getViewFor(id), R.id.appwidget_name));

        logIn("Bob");
        controller.pause();
        // Bob is stored without touching the widget, so pausing alone must redraw it.
        assertEquals("Bob", text(home.getViewFor(id), R.id.appwidget_name));
    }

    @Test
    public void firstPlacedAndLastRemovedWidgetAreLogged() {
        int id = home.createWidget(BarcodeWidget.class, R.layout.barcode_widget);
        // Placing the first widget is expected to log add_widget.
        assertTrue(logged("FirebaseAnalytics", "event add_widget"));

        // Sends the disabled broadcast directly, as the system does when this provider's last
        // widget is removed.
        home.getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertTrue(logged("FirebaseAnalytics", "event remove_widget"));
    }
}
