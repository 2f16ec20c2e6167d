/*
 * Drives a home-screen widget that shows the user's first name, loyalty card number and an EAN-13
 * barcode image, all read from the default shared preferences that the WebView writes through
 * MainActivity's JS bridge. updateWidget builds one RemoteViews for a single widget id. It is
 * called by onUpdate for every placed widget and by MainActivity whenever it pauses or resumes.
 * When the card number or the name is empty, the widget shows its logged-out view instead. Adding
 * the first widget and removing the last one each log an analytics event.
 */
package com.obdalio.extras;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

public class BarcodeWidget extends AppWidgetProvider {
    // ---- FIREBASE ----
    private FirebaseAnalytics analytics;
    // ---- /FIREBASE/ ----

    // Function to generate and return the Bitmap of the barcode.
    private static Bitmap generateBarcodeBitmap(String barcodeText, int width, int height) throws WriterException {
        BitMatrix bitMatrix;

        try {
            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            // The requested width and height are hints, so the bitmap below is sized from the
            // returned matrix, not from these arguments.
            bitMatrix = multiFormatWriter.encode(barcodeText, BarcodeFormat.EAN_13, width, height, null);
        } catch (IllegalArgumentException e) {
            // Text the EAN-13 writer rejects gives a null bitmap instead of an exception, while a
            // WriterException still reaches the caller.
            return null;
        }

        int bitMatrixWidth = bitMatrix.getWidth();
        int bitMatrixHeight = bitMatrix.getHeight();

        // One ARGB int per module in row-major order, so module (x, y) sits at y * bitMatrixWidth
        // + x; with a 1680-wide matrix, row 2 starts at index 3360.
        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];

        for (int y = 0; y < bitMatrixHeight; y++) {
            int offset = y * bitMatrixWidth;

            for (int x = 0; x < bitMatrixWidth; x++) {
                // Set bits become black bars and clear bits become white gaps.
                pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap barcodeBitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_8888);

        barcodeBitmap.setPixels(pixels, 0, width, 0, 0, bitMatrixWidth, bitMatrixHeight);

        return barcodeBitmap;
    }

    // Function to fetch the barcode number and the user's name from the Shared Preferences and update the widget.
    // Executed from onUpdate() below, or from MainActivity.
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) throws WriterException {
        // Get barcode number and user's name from Shared Preferences.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Missing keys read as empty strings, which the check below treats as logged out.
        String barcodeNumber = sharedPref.getString("loyaltyCardNumber", "");
        String userName = sharedPref.getString("firstName", "");

        // Truncate the user's name with more than sixteen characters.
        if (userName.length() > 16) {
            // The lookbehind only matches once 16 characters precede it, so everything after them
            // is replaced; a 20-character name becomes its first 16 characters plus "...", 19 in
            // all.
            userName = userName.replaceAll("(?<=^.{16}).*$", "...");
        }

        // Get the current layout of the widget.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.barcode_widget);

        // Remove the loading view from the layout.
        views.setViewVisibility(R.id.loadingView, View.GONE);

        // If an account is logged in, display the data.
        // Else, display a CTA asking to log in.
        if (!barcodeNumber.isEmpty() && !userName.isEmpty()) {
            // Both views get an explicit visibility in each branch, so the result does not depend
            // on the layout's default visibility.
            views.setViewVisibility(R.id.loggedInView, View.VISIBLE);
            views.setViewVisibility(R.id.loggedOutView, View.GONE);

            // Set Barcode widget of app.
            views.setTextViewText(R.id.appwidget_name, userName);
            views.setTextViewText(R.id.appwidget_barcode, barcodeNumber);
            // The barcode is requested at 1680 by 400 pixels; a null bitmap from a rejected number
            // is handed to the view as it is.
            views.setImageViewBitmap(R.id.appwidget_barcode_image, generateBarcodeBitmap(barcodeNumber, 1680, 400));
        } else {
            views.setViewVisibility(R.id.loggedInView, View.GONE);
            views.setViewVisibility(R.id.loggedOutView, View.VISIBLE);
        }

        // Set click listeners.
        Intent intent = new Intent(context, MainActivity.class);
        // With request code 0 and the same intent, the whole widget and its button share one
        // launcher that opens MainActivity; FLAG_IMMUTABLE stops the receiver from altering the
        // intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.root_layout, pendingIntent);
        views.setOnClickPendingIntent(R.id.button, pendingIntent);

        // Update the widget.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them.
        final int N = appWidgetIds.length;

        for (int i = 0; i < N; i++) {
            try {
                // Each id is updated inside its own try, so an encoding failure for one widget
                // does not skip the rest.
                updateWidget(context, appWidgetManager, appWidgetIds[i]);
            } catch(WriterException error) {
                // Not very useful to throw from here, so just print the exception to the console.
                error.printStackTrace();
            }
        }
    }

    // ---- FIREBASE ----
    @Override
    public void onEnabled(Context context) {
        // Log an analytics event when the first widget is added.
        analytics = FirebaseAnalytics.getInstance(context);

        // The analytics client is looked up on every call, so this method needs no state from
        // earlier broadcasts; onDisabled sends the same fields, with only event_action and the
        // event name changed.
        Bundle params = new Bundle();
        params.putString("event_category", "outbound clicks");
        params.putString("event_action", "add widget");
        params.putString("event_label", "$device_type");
        params.putString("event_value", "undefined");
        params.putBoolean("event_nonint", false);
        this.analytics.logEvent("add_widget", params);
    }

    @Override
    public void onDisabled(Context context) {
        // Log an analytics event when the last widget is removed.
        analytics = FirebaseAnalytics.getInstance(context);

        Bundle params = new Bundle();
        params.putString("event_category", "outbound clicks");
        params.putString("event_action", "remove widget");
        params.putString("event_label", "$device_type");
        params.putString("event_value", "undefined");
        params.putBoolean("event_nonint", false);
        this.analytics.logEvent("remove_widget", params);
    }
    // ---- /FIREBASE/ ----
}
