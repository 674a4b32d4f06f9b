/*
 * Opens WebViewActivity with a URL in its WEB_URL extra. Online, the activity loads that URL into
 * the webview, and up closes it. Offline, a retry layout takes the webview's place, and only a
 * retry made once the network is back loads the page.
 */
package com.brisavel.callnumberinterceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebViewActivityTest extends AppTestCase {

    private static final String URL = "https://example.org/help";

    private WebViewActivity open() {
        Intent intent = new Intent(app, WebViewActivity.class).putExtra(WebViewActivity.WEB_URL, URL);
        // The URL reaches the activity only through this extra.
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void loadsThePageOnlineAndUpCloses() {
        WebViewActivity activity = open();

        assertEquals(URL, shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineShowsRetryWhichLoadsThePageOnceOnline() {
        setOnline(false);
        // The device is set offline before opening, so the first load is never attempted.
        WebViewActivity activity = open();
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.retryLayout).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());

        activity.findViewById(R.id.btnRetry).performClick();
        // A retry while still offline loads nothing, so the last loaded URL stays null.
        assertNull(shadowOf(webView).getLastLoadedUrl());

        setOnline(true);
        activity.findViewById(R.id.btnRetry).performClick();
        // Once online, a single retry both loads the URL and swaps the two views back.
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.retryLayout).getVisibility());
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
    }
}
