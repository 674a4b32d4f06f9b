/*
 * Shows the page named by the WEB_URL intent extra in a WebView with JavaScript and zoom controls,
 * plus a loader item in the action bar while a link is loading. If no network is reported at
 * start, the WebView is hidden behind a retry layout, and the retry button loads the same address
 * once a network is available. Back steps through the WebView history before it leaves the
 * activity.
 */
package com.brisavel.callnumberinterceptor;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.brisavel.frameworkapps.Network;

public class WebViewActivity extends ActionBarActivity implements View.OnClickListener {

	public static String WEB_URL = "url";

	private String url;

	private WebView webView;
	/**
	 * Set when a link navigation starts and cleared when a page finishes. The first loadUrl does
	 * not pass through shouldOverrideUrlLoading, so the loader stays hidden for the first page.
	 */
	private boolean isInProcess = false;
	private RelativeLayout webViewContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();

		// Enabling Up / Back navigation
		actionBar.setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.web_view);

		webViewContainer = (RelativeLayout) findViewById(R.id.webcontainer);

		webView = (WebView) findViewById(R.id.webview);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.requestFocusFromTouch();
		webView.requestFocus(View.FOCUS_DOWN);
		webView.setWebViewClient(new CustomWebViewClient());
		webSettings.setBuiltInZoomControls(true);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			url = extras.getString(WEB_URL);
		}

		if (Network.isNetworkAvailable(this)) {
			webView.loadUrl(url);
		} else {
			findViewById(R.id.retryLayout).setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
		}

		Button retry = (Button) findViewById(R.id.btnRetry);
		retry.setOnClickListener(this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.webview_actions, menu);
		if (isInProcess) {
			menu.findItem(R.id.menu_loader).setVisible(true);
		} else {
			menu.findItem(R.id.menu_loader).setVisible(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Runs again after each supportInvalidateOptionsMenu from the web client, so the loader item
	 * follows isInProcess.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (isInProcess) {
			menu.findItem(R.id.menu_loader).setVisible(true);
		} else {
			menu.findItem(R.id.menu_loader).setVisible(false);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
			webView.loadUrl("about:blank");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		webViewContainer.removeView(webView);
		webView.removeAllViews();
		webView.destroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result;
		switch (item.getItemId()) {

		case android.R.id.home:
			webView.loadUrl("about:blank");
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);

		}
		return result;
	}

	private class CustomWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			isInProcess = true;
			supportInvalidateOptionsMenu();
			// Returning false lets this WebView load the link itself instead of passing it to
			// another app, so navigation stays inside this activity.
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			isInProcess = false;
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRetry:
			// When still offline, nothing changes and the retry layout stays visible, so the user
			// can press retry again.
			if (Network.isNetworkAvailable(this)) {
				webView.setVisibility(View.VISIBLE);
				findViewById(R.id.retryLayout).setVisibility(View.GONE);
				webView.loadUrl(url);
			}
			break;
		}
	}
}
