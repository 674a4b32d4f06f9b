/*
 * Hosts two tabs for one phone number, a search tab and an edit tab, which TabsAdapter adds to a
 * ViewPager from the framework base activity's init-success callback. The number comes from the
 * NUMBER extra, or from saved state when there are no extras, and is saved again on each
 * onSaveInstanceState. setSearchActivity toggles a loader item in the action bar. The activity
 * closes on the shared finish-all broadcast and, on destroy, unmutes the ring stream that
 * CallDialogActivity may have muted before opening it.
 */
package com.brisavel.callnumberinterceptor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.brisavel.frameworkapps.ConfigurationManager;
import com.brisavel.frameworkapps.FrameworkAppsActivity;
import com.brisavel.frameworkapps.FrameworkAppsActivityAds;

public class CallNumberActivity extends FrameworkAppsActivityAds {

    public static final IntentFilter INTENT_FILTER = createIntentFilter();
    private BaseActivityReceiver baseActivityReceiver;
    /**
     * Extra and saved-state key for the number; CallDialogActivity and CallNumberPagerAdapter use
     * it too.
     */
    public static String NUMBER = "number";
    private String incomingNumber;
    private TabsAdapter mTabsAdapter;
    private ViewPager viewPager;
    private ConfigurationManager configurationManager;
    /**
     * True while a search is under way; both menu callbacks read it to show or hide the loader
     * item.
     */
    private boolean isInProcess = false;

    public CallNumberActivity() {

        baseActivityReceiver = new BaseActivityReceiver();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Registered in onCreate and unregistered in onDestroy, so the receiver lives exactly as
        // long as the activity.
        registerBaseActivityReceiver();
        configurationManager = new ConfigurationManager(this, SettingsActivity.class.getName());

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Extras win over saved state; a recreated activity keeps its launch intent, so saved
        // state is read only when that intent had no extras.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            incomingNumber = extras.getString(NUMBER);
        } else if (savedInstanceState != null) {
            incomingNumber = savedInstanceState.getString(NUMBER);
        }

        // The listener is set before init is called so it is in place whenever init reports back.
        setInitListener(new FrameworkAppsActivity.OnInitListener() {
            @Override
            public void onInitSuccessful() {
                if (incomingNumber != null) {
                    viewPager = (ViewPager) findViewById(R.id.view_pager);

                    // An existing adapter means the tabs were already added, so a repeated success
                    // callback does not add them twice.
                    if (viewPager.getAdapter() == null) {
                        mTabsAdapter = new TabsAdapter(CallNumberActivity.this, viewPager);

                        Bundle bundle = new Bundle();
                        bundle.putString(NUMBER, incomingNumber);
                        mTabsAdapter.addTab(actionBar.newTab().
                                setText(R.string.search), SearchFragment.class, bundle);

                        mTabsAdapter.addTab(actionBar.newTab().
                                setText(R.string.edit_number), EditNumberFragment.class, bundle);
                    }
                } else {
                    // Without a number there is nothing to search or edit, so the activity closes.
                    finish();
                }
            }
        });

        init(false, savedInstanceState, R.layout.call_number, R.id.main, R.id.adView, null,
                getString(R.string.app_name), 1, 7, false,
                -1, true, 0, 0L);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(NUMBER, incomingNumber);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.webview_actions, menu);

        if (isInProcess) {
            menu.findItem(R.id.menu_loader).setVisible(true);
        } else {
            menu.findItem(R.id.menu_loader).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // supportInvalidateOptionsMenu in setSearchActivity leads here, so the loader item follows
        // isInProcess without inflating the menu again.
        if (isInProcess) {
            menu.findItem(R.id.menu_loader).setVisible(true);
        } else {
            menu.findItem(R.id.menu_loader).setVisible(false);
        }

        return true;
    }

    @Override
    public void onBackPressed() {

        // Back first walks the web view's history; once that is empty the page is cleared to
        // about:blank before the activity goes back. Without a web view in the layout, back
        // behaves normally.
        WebView webView = (WebView) findViewById(R.id.webview);
        if (webView != null) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                webView.loadUrl("about:blank");

                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {

        // Undoes the mute CallDialogActivity applies under the same setting before opening this
        // screen.
        if (configurationManager.getBoolean(SettingsActivity.SETTING_SEARCH_SILENCE)) {
            CallReceiver.getAudioManagerInstance(CallNumberActivity.this).
                    setStreamMute(AudioManager.STREAM_RING, false);
        }

        unRegisterBaseActivityReceiver();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void setSearchActivity(boolean isActive) {
        isInProcess = isActive;
        supportInvalidateOptionsMenu();
    }

    private static IntentFilter createIntentFilter() {

        final IntentFilter filter = new IntentFilter();

        filter.addAction("com.brisavel.callnumberinterceptor.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION");

        return filter;
    }

    protected void registerBaseActivityReceiver() {

        registerReceiver(baseActivityReceiver, INTENT_FILTER);
    }

    protected void unRegisterBaseActivityReceiver() {

        unregisterReceiver(baseActivityReceiver);
    }

    public class BaseActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    "com.brisavel.callnumberinterceptor.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION")) {
                finish();
            }
        }
    }
}
