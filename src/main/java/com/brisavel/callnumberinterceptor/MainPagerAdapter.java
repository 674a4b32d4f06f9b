/*
 * Supplies a ViewPager with three fixed pages, the black list, the white list and the registers,
 * each titled from string resources. FragmentStatePagerAdapter calls getItem whenever it needs a
 * new fragment for a position.
 */
package com.brisavel.callnumberinterceptor;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class MainPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Page positions shared by getItem and getPageTitle. They run from 0 to NUM_ITEMS minus 1.
     */
    public static final int BLACK_LIST = 0;
    public static final int WHITE_LIST = 1;
    public static final int REGISTERS = 2;

    /**
     * Must equal the number of cases handled in getItem and getPageTitle.
     */
    private static int NUM_ITEMS = 3;

    /**
     * Used only to look up the page titles.
     */
    private Context _context;

    public MainPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        _context = context;
    }

    // Returns total number of pages
    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

    // Returns the fragment to display for that page
    @Override
    public Fragment getItem(int position) {
        // A position outside 0 to 2 returns null.
        Fragment fragment = null;
        switch (position) {
            case BLACK_LIST:
                fragment = BlackListFragment.newInstance();
                break;
            case WHITE_LIST:
                fragment = WhiteListFragment.newInstance();
                break;
            case REGISTERS:
                fragment = RegistersListFragment.newInstance();
                break;
        }

        return fragment;
    }

    // Returns the page title for the top indicator
    @Override
    public CharSequence getPageTitle(int position) {
        // An unknown position gets an empty title.
        String title = "";
        switch (position) {
            case BLACK_LIST:
                title = _context.getString(R.string.black_list);
                break;
            case WHITE_LIST:
                title = _context.getString(R.string.white_list);
                break;
            case REGISTERS:
                title = _context.getString(R.string.registers);
                break;
        }

        return title;
    }

}
