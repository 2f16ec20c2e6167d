/*
 * Runs the app under Robolectric as a phone would and prints what a user sees. With no link
 * property it starts MainActivity from the launcher intent; otherwise it opens the given link as a
 * VIEW intent. It reuses AppTest's launch and link helpers, so the WebView package is set and the
 * main looper is idle before anything is read. It then places one barcode widget and prints the
 * WebView's last loaded URL and the widget's visible texts.
 */
package com.obdalio.extras;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

// Starts the app as a phone would and prints what a user sees (README, "Start"); the plain test run leaves it out.
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        // The launcher's intent, or a tapped link's.
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), MainActivity.class) : AppTest.link(link);
        MainActivity activity = AppTest.launch(intent).get();

        // The home screen places one barcode widget.
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(activity));
        View widget = home.getViewFor(home.createWidget(BarcodeWidget.class, R.layout.barcode_widget));

        System.out.println("WebView URL: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        System.out.println("Widget shows:" + visibleTexts(widget));
    }

    /**
     * Walks the tree depth first in child order, writing each TextView's text as " [text]". A view
     * that isn't VISIBLE returns nothing for itself and its whole subtree, so a GONE logged-out
     * panel prints nothing even though its children are still visited.
     */
    private static String visibleTexts(View view) {
        String texts = view instanceof TextView ? " [" + ((TextView) view).getText() + "]" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts += visibleTexts(((ViewGroup) view).getChildAt(i));
        }
        return view.getVisibility() == View.VISIBLE ? texts : "";
    }
}
