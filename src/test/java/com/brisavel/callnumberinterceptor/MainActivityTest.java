/*
 * Starts the main screen with two numbers of each mode and checks the pager's three tab titles,
 * the rows and their order in each list, the settings menu item, and the empty text of a list with
 * no rows.
 */
package com.brisavel.callnumberinterceptor;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class MainActivityTest extends AppTestCase {

    @Test
    public void tabsShowTheirOwnRowsNewestFirstAndTheMenuOpensSettings() {
        // Times 1 to 6 rise with the number, so newest first reverses the insertion order:
        // 600000002 comes before 600000001, and registers runs from 600000006 down.
        db.createNumber("600000001", "", "b", 1L);
        db.createNumber("600000002", "", "b", 2L);
        db.createNumber("600000003", "", "w", 3L);
        db.createNumber("600000004", "", "w", 4L);
        db.createNumber("600000005", "", "n", 5L);
        db.createNumber("600000006", "", "n", 6L);

        MainActivity activity = startMainActivity();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);

        // The tab order is fixed: black list at 0, white list at 1, registers at 2.
        assertEquals("Black list", pager.getAdapter().getPageTitle(0));
        assertEquals("White list", pager.getAdapter().getPageTitle(1));
        assertEquals("Registers", pager.getAdapter().getPageTitle(2));
        assertEquals(asList("600000002", "600000001"), numbers(list(activity, BlackListFragment.class)));
        assertEquals(asList("600000004", "600000003"), numbers(list(activity, WhiteListFragment.class)));
        // Registers shows every mode, n included.
        assertEquals(asList("600000006", "600000005", "600000004", "600000003", "600000002", "600000001"),
                numbers(list(activity, RegistersListFragment.class)));

        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aListWithNoRowsShowsTheEmptyText() {
        db.createNumber("600000001", "", "b", 1L);

        MainActivity activity = startMainActivity();

        ListView whiteList = list(activity, WhiteListFragment.class);
        // The empty view is looked up in the list's parent, beside the list itself.
        TextView empty = (TextView) ((View) whiteList.getParent()).findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No numbers", empty.getText().toString());
        ListView blackList = list(activity, BlackListFragment.class);
        // The black list has a row, so its empty view is GONE rather than INVISIBLE.
        assertEquals(View.GONE, ((View) blackList.getParent()).findViewById(android.R.id.empty).getVisibility());
    }
}
