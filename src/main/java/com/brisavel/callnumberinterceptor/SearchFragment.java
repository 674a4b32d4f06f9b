/*
 * Builds the search URL from the number argument once in onCreate, then in onCreateView either
 * loads it into a JavaScript-enabled WebView or, with no network, swaps the WebView for a retry
 * panel. The retry button checks connectivity again and, when online, reverses the swap and loads
 * the same URL. A WebViewClient forwards page start and finish to the hosting CallNumberActivity
 * so it can show its loader item.
 */
package com.brisavel.callnumberinterceptor;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brisavel.frameworkapps.Network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Web search of the number passed under CallNumberActivity.NUMBER. When offline it shows the
 * retry layout instead, as WebViewActivity does.
 */
public class SearchFragment extends Fragment implements View.OnClickListener {

    /**
     * Built in onCreate, before any view exists, so the first load and every retry use the same
     * string.
     */
    private String url;
    private WebView webView;
    private View retryLayout;

    public static SearchFragment newInstance(Bundle args) {
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // URLEncoder turns spaces into '+' and '+' into %2B, so "+34 600 111" gives
            // q=%2B34+600+111, while a plain run of digits passes through unchanged.
            url = "https://www.google.com/search?q=" +
                    URLEncoder.encode(getArguments().getString(CallNumberActivity.NUMBER), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.web_view, container, false);

        webView = view.findViewById(R.id.webview);
        retryLayout = view.findViewById(R.id.retryLayout);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new SearchWebViewClient());

        // Connectivity is checked only here and on retry. When offline at creation, nothing is
        // loaded until a retry finds a network.
        if (Network.isNetworkAvailable(getActivity())) {
            webView.loadUrl(url);
        } else {
            retryLayout.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        }

        // The listener is set in both branches, so the button works whenever the retry panel
        // becomes visible.
        view.findViewById(R.id.btnRetry).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Tapping retry while still offline does nothing.
        if (Network.isNetworkAvailable(getActivity())) {
            // The WebView is shown and the panel hidden before loading, so the page appears in
            // place of the panel.
            webView.setVisibility(View.VISIBLE);
            retryLayout.setVisibility(View.GONE);
            webView.loadUrl(url);
        }
    }

    /**
     * Shows the number screen's loader item while a page loads.
     */
    private class SearchWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            setSearchActivity(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            setSearchActivity(false);
        }

        /**
         * The instanceof check skips the loader call in any other host, and also when the fragment
         * is detached and getActivity() returns null.
         */
        private void setSearchActivity(boolean isActive) {
            if (getActivity() instanceof CallNumberActivity) {
                ((CallNumberActivity) getActivity()).setSearchActivity(isActive);
            }
        }
    }
}
