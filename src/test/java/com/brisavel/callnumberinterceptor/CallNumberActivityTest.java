/*
 * Tests CallNumberActivity, whose Search tab holds SearchFragment and whose Edit tab holds
 * EditNumberFragment. open() starts it with a number and keeps the controller so tests can
 * recreate or destroy it. The cases cover tab and pager syncing, the loader item, back through web
 * history, the ways the screen closes and how closing affects the ring mute, the search URL and
 * offline retry, the pager adapter, and the edit tab's comment, list and contacts buttons.
 */
package com.brisavel.callnumberinterceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CallNumberActivityTest extends AppTestCase {

    /**
     * Controller of the last activity opened, used for recreate() and destroy().
     */
    private ActivityController<CallNumberActivity> controller;

    private CallNumberActivity open(String number) {
        Intent intent = new Intent(app, CallNumberActivity.class);
        if (number != null) {
            intent.putExtra(CallNumberActivity.NUMBER, number);
        }
        controller = Robolectric.buildActivity(CallNumberActivity.class, intent).setup();
        return controller.get();
    }

    @Test
    public void searchAndEditTabsFollowThePager() {
        CallNumberActivity activity = open("600000001");
        ActionBar actionBar = activity.getSupportActionBar();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);

        assertEquals(2, actionBar.getTabCount());
        assertEquals("Search", actionBar.getTabAt(0).getText());
        assertEquals("Edit", actionBar.getTabAt(1).getText());
        // Both directions are checked: a tab selection moves the pager, then a pager move selects
        // the tab.
        actionBar.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(0, actionBar.getSelectedNavigationIndex());
        pager.setCurrentItem(1);

        // After recreation the pager is still on page 1, so the chosen tab survives a
        // configuration change.
        pager = (ViewPager) controller.recreate().get().findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void theLoaderShowsWhileASearchPageLoads() {
        CallNumberActivity activity = open("600000001");
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        assertFalse(menu.findItem(R.id.menu_loader).isVisible());

        // The WebViewClient is driven directly, and idling runs any posted menu update before the
        // item is read.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://example.org/", null);
        idle();
        assertTrue(menu.findItem(R.id.menu_loader).isVisible());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://example.org/");
        idle();
        assertFalse(menu.findItem(R.id.menu_loader).isVisible());
    }

    @Test
    public void backWalksTheWebHistoryThenCloses() {
        CallNumberActivity activity = open("600000001");
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        // Two history entries: the search page, then a page opened from it.
        shadowOf(webView).pushEntryToHistory("https://www.google.com/search?q=600000001");
        shadowOf(webView).pushEntryToHistory("https://example.org/");

        // The first back returns to the earlier entry and keeps the screen. The second, with no
        // history left, finishes it and loads about:blank.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void upFinishAllAndAMissingNumberCloseItAndClosingUnmutes() {
        // The ring is muted beforehand so the test can see whether closing unmutes it.
        audio.setStreamMute(AudioManager.STREAM_RING, true);
        CallNumberActivity activity = open("600000001");
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        // The check follows destroy(), the point where the test expects the ring to be restored.
        controller.destroy();
        assertFalse(ringMuted());

        activity = open("600000002");
        sendFinishAll();
        assertTrue(activity.isFinishing());

        assertTrue(open(null).isFinishing());

        // With search silence off, closing the screen leaves the ring muted.
        settings.putBoolean(SettingsActivity.SETTING_SEARCH_SILENCE, false);
        audio.setStreamMute(AudioManager.STREAM_RING, true);
        open("600000001");
        controller.destroy();
        assertTrue(ringMuted());
    }

    @Test
    public void searchTabLoadsTheEncodedNumberOnlineAndRetriesOffline() {
        WebView webView = (WebView) open("+34 600 111").findViewById(R.id.webview);
        // '+' becomes %2B and each space becomes '+'.
        assertEquals("https://www.google.com/search?q=%2B34+600+111", shadowOf(webView).getLastLoadedUrl());

        // Offline before the second screen is built, so its search page starts on the retry panel.
        setOnline(false);
        // Lookups go through the search page's container to reach its WebView and retry views.
        View search = open("600000002").findViewById(R.id.webcontainer);
        webView = (WebView) search.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, search.findViewById(R.id.retryLayout).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        search.findViewById(R.id.btnRetry).performClick();
        // A retry while still offline loads nothing.
        assertEquals(null, shadowOf(webView).getLastLoadedUrl());

        setOnline(true);
        search.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.GONE, search.findViewById(R.id.retryLayout).getVisibility());
        // Digits need no encoding, so the URL ends with the bare number.
        assertEquals("https://www.google.com/search?q=600000002", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pagerAdapterGivesTheSearchThenTheEditPage() {
        CallNumberActivity activity = open("600000001");
        // A separate adapter for the same number, built only to inspect its pages and titles.
        CallNumberPagerAdapter adapter =
                new CallNumberPagerAdapter(activity.getSupportFragmentManager(), activity, "600000001");

        assertEquals(2, adapter.getCount());
        assertTrue(adapter.getItem(CallNumberPagerAdapter.SEARCH) instanceof SearchFragment);
        assertTrue(adapter.getItem(CallNumberPagerAdapter.EDIT) instanceof EditNumberFragment);
        // Each page receives the number under the NUMBER key.
        assertEquals("600000001", adapter.getItem(0).getArguments().getString(CallNumberActivity.NUMBER));
        assertEquals("Search", adapter.getPageTitle(0));
        assertEquals("Edit", adapter.getPageTitle(1));
    }

    private View editTab(String number) {
        return page(open(number), EditNumberFragment.class);
    }

    @Test
    public void editTabSavesTheCommentKeepingTheModeOrCreatingTheRow() {
        db.createNumber("600000001", "Spam", "b", 1L);
        View edit = editTab("600000001");
        EditText comment = (EditText) edit.findViewById(R.id.edit_comment);
        View save = edit.findViewById(R.id.add_comment);
        assertEquals("Spam", comment.getText().toString());
        assertEquals(Integer.valueOf(R.drawable.ic_blacklist), icon(edit));
        // Save starts disabled while the text matches the stored comment, and becomes enabled only
        // after an edit.
        assertFalse(save.isEnabled());

        comment.setText("Bank");
        assertTrue(save.isEnabled());
        save.performClick();
        assertFalse(save.isEnabled());
        assertEquals("Bank", comment("600000001"));
        // Saving the comment keeps the existing mode b.
        assertEquals("b", mode("600000001"));

        comment = (EditText) editTab("600000002").findViewById(R.id.edit_comment);
        comment.setText("Taxi");
        // The keyboard's Done action saves like the button. For a number with no row, it creates
        // one in mode n.
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Taxi", comment("600000002"));
        assertEquals("n", mode("600000002"));
    }

    @Test
    public void editTabListButtonsToggleTheModeAndTheirLabels() {
        View edit = editTab("600000003");
        assertEquals("Add to black list", text(edit, R.id.add_blacklist));

        // Each button toggles its own list: pressing it sets its mode, pressing the other list's
        // button moves the number across, and pressing the active one again returns it to n.
        edit.findViewById(R.id.add_blacklist).performClick();
        assertEquals("b", mode("600000003"));
        assertEquals("Remove from black list", text(edit, R.id.add_blacklist));
        assertEquals(Integer.valueOf(R.drawable.ic_blacklist), icon(edit));

        edit.findViewById(R.id.add_whitelist).performClick();
        assertEquals("w", mode("600000003"));
        assertEquals("Add to black list", text(edit, R.id.add_blacklist));
        assertEquals("Remove from white list", text(edit, R.id.add_whitelist));

        edit.findViewById(R.id.add_whitelist).performClick();
        assertEquals("n", mode("600000003"));
        assertEquals("Add to white list", text(edit, R.id.add_whitelist));
        // In mode n the number shows no list icon.
        assertEquals(null, icon(edit));

        // After the row is deleted outside the screen, a button press creates it again in that
        // list.
        db.deleteNumber("600000003");
        edit.findViewById(R.id.add_whitelist).performClick();
        assertEquals("w", mode("600000003"));
    }

    @Test
    public void addToContactsOpensTheContactsInsertScreenWithTheNumber() {
        CallNumberActivity activity = open("600000004");
        page(activity, EditNumberFragment.class).findViewById(R.id.add_contact).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, started.getAction());
        // Insert action with the raw contact type, so the contacts app opens its new-contact form
        // prefilled with the phone.
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, started.getType());
        assertEquals("600000004", started.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }
}
