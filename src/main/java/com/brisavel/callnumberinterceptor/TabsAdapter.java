/*
 * Serves as the ViewPager's adapter and as the listener on both sides. addTab stores a fragment
 * class and its arguments in parallel lists, refreshes the page count and adds the tab to the
 * action bar. A page change selects the matching tab and a tab selection moves the pager, so
 * either control drives the other. getItem creates pages lazily through Fragment.instantiate, so
 * each fragment class needs a public no-argument constructor.
 */
package com.brisavel.callnumberinterceptor;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import java.util.ArrayList;

/**
 * Pages of a ViewPager that follow the action bar's tabs: each tab's fragment is made from its
 * class and arguments, and the selected tab and the pager's page are kept in step.
 */
public class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener,
        ViewPager.OnPageChangeListener {

    private final Context context;
    private final ActionBar actionBar;
    private final ViewPager viewPager;
    /**
     * Parallel to fragmentArgs. addTab appends to both, so index i of each list belongs to the tab
     * at position i.
     */
    private final ArrayList<Class<?>> fragmentClasses = new ArrayList<>();
    private final ArrayList<Bundle> fragmentArgs = new ArrayList<>();

    public TabsAdapter(ActionBarActivity activity, ViewPager viewPager) {
        super(activity.getSupportFragmentManager());

        context = activity;
        actionBar = activity.getSupportActionBar();
        this.viewPager = viewPager;
        // The constructor attaches this adapter to the pager itself, so callers only add tabs
        // afterwards.
        viewPager.setAdapter(this);
        viewPager.addOnPageChangeListener(this);
    }

    public void addTab(ActionBar.Tab tab, Class<?> fragmentClass, Bundle args) {
        fragmentClasses.add(fragmentClass);
        fragmentArgs.add(args);
        // The page count is updated before the tab reaches the action bar, because the tab
        // callback can call setCurrentItem for this new position.
        notifyDataSetChanged();

        // The listener must be set before addTab; the action bar rejects a tab that has no
        // callback.
        tab.setTabListener(this);
        actionBar.addTab(tab);
    }

    @Override
    public int getCount() {
        return fragmentClasses.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Called only when the fragment manager holds no fragment for this position. Each call
        // builds a new instance from the stored class name and arguments, so any state a page
        // needs must be in those arguments.
        return Fragment.instantiate(context, fragmentClasses.get(position).getName(),
                fragmentArgs.get(position));
    }

    @Override
    public void onPageSelected(int position) {
        // Selecting the tab triggers onTabSelected, which sets the pager to the page it already
        // shows. That reports no new page selection, so the exchange stops after one round.
        actionBar.setSelectedNavigationItem(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }
}
