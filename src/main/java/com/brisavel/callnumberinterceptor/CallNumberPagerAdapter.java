/*
 * Supplies a two-page pager of a search fragment and an edit fragment for one number, each built
 * with the number in a Bundle under CallNumberActivity.NUMBER. Each fragment created by getItem is
 * kept in an array so getFragment can hand it back later, and destroy clears both slots.
 */
package com.brisavel.callnumberinterceptor;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CallNumberPagerAdapter extends FragmentPagerAdapter {

    /**
     * getCount reports this fixed two, matching the SEARCH and EDIT positions.
     */
    private static int NUM_ITEMS = 2;
    public static final int SEARCH = 0;
    public static final int EDIT = 1;
    private String incomingNumber;
    private String url;
    private Context _context;
    private Fragment[] fragments;

    public CallNumberPagerAdapter(FragmentManager fragmentManager,
                                  Context context, String incomingNumber) {

        super(fragmentManager);

        fragments = new Fragment[NUM_ITEMS];

        String url = null;
        try {
            url = "https://www.google.com/search?q=" +
                    URLEncoder.encode(incomingNumber, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        this.url = url;
        this.incomingNumber = incomingNumber;
        _context = context;
    }

    public void destroy() {

        fragments[SEARCH] = null;
        fragments[EDIT] = null;
    }

    public Fragment getFragment(int position) {
        // Out-of-range positions give null, as does a slot whose fragment getItem has not built
        // yet or destroy has cleared.
        if (position < 0 || position > fragments.length -1) return null;
        return fragments[position];
    }

    @Override
    public int getCount() {

        return NUM_ITEMS;
    }

    @Override
    public Fragment getItem(int position) {

        Bundle bundle = new Bundle();
        bundle.putString(CallNumberActivity.NUMBER, incomingNumber);
        Fragment fragment = null;

        switch (position) {
            case SEARCH:
                // Each call builds a new fragment and overwrites the cached slot, so getFragment
                // returns the most recent one.
                fragment = fragments[position] = SearchFragment.newInstance(bundle);
                break;
            case EDIT:
                fragment = fragments[position] = EditNumberFragment.newInstance(bundle);
                break;
        }

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Positions other than SEARCH and EDIT get an empty title.
        String title = "";

        switch (position) {
            case SEARCH:
                title = _context.getString(R.string.search);
                break;
            case EDIT:
                title = _context.getString(R.string.edit_number);
                break;
        }

        return title;
    }
}
