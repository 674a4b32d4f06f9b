/*
 * Drives the list rows and their "more" popups on the main screen, seeded with one number in each
 * mode: "b", "w" and "n". It then checks both the stored mode and what every list shows afterward.
 * Each test opens a popup with more(), picks an item by its visible title with choose(), and reads
 * the result back through mode() and the lists. Register rows are newest first, so position 2
 * holds 600000001, position 1 holds 600000002 and position 0 holds 600000003.
 */
package com.brisavel.callnumberinterceptor;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class ListNumbersCursorAdapterTest extends AppTestCase {

    private MainActivity activity;
    private ListView blackList;
    private ListView whiteList;
    private ListView registers;

    @Before
    public void startMainScreen() {
        // Each row gets a later time than the one before, which fixes the register positions the
        // tests rely on.
        db.createNumber("600000001", "Spam", "b", 1772323200000L);
        db.createNumber("600000002", "", "w", 1772323260000L);
        db.createNumber("600000003", "", "n", 1772323320000L);
        // The rows exist before the activity starts, so every list already holds them when it
        // first loads.
        activity = startMainActivity();
        blackList = list(activity, BlackListFragment.class);
        whiteList = list(activity, WhiteListFragment.class);
        registers = list(activity, RegistersListFragment.class);
    }

    /**
     * Opens the row's "more" popup and returns its list of items.
     */
    private ListView more(ListView list, int position) {
        // The popup is not returned by the click; it is fetched afterward as the latest popup
        // window recorded by the Robolectric shadow of app.
        row(list, position).findViewById(R.id.more).performClick();
        return (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
    }

    private static List<String> titles(ListView popup) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < popup.getAdapter().getCount(); i++) {
            // An item's toString() is taken as its title, and choose() matches the title against
            // these strings.
            titles.add(popup.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    private static void choose(ListView popup, String title) {
        // A title that is not in the popup gives index -1, since indexOf finds no match.
        popup.performItemClick(null, titles(popup).indexOf(title), 0);
        idle();
    }

    @Test
    public void rowsShowNumberCommentDateAndInRegistersTheListIcon() {
        View blocked = row(registers, 2);
        assertEquals("600000001", text(blocked, R.id.number));
        assertEquals("Spam", text(blocked, R.id.description));
        // Only rows of the registers page show which list a number is on; a number in mode n shows
        // no icon, and neither does a row on the black list page.
        assertEquals(Integer.valueOf(R.drawable.ic_blacklist), icon(blocked));
        assertEquals("No comment", text(row(registers, 1), R.id.description));
        assertEquals(Integer.valueOf(R.drawable.ic_whitelist), icon(row(registers, 1)));
        assertNull(icon(row(registers, 0)));
        assertEquals(true, text(blocked, R.id.date).contains("2026"));

        assertNull(icon(row(blackList, 0)));
    }

    @Test
    public void tappingARowOpensTheNumberScreen() {
        // The click goes to the row_item view inside the row, and the number reaches
        // CallNumberActivity as its NUMBER extra.
        row(registers, 1).findViewById(R.id.row_item).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallNumberActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("600000002", started.getStringExtra(CallNumberActivity.NUMBER));
    }

    @Test
    public void registerTogglesNameTheListTheNumberIsOnAndEveryListReloads() {
        // The items depend on the row's mode: the list a number is on offers a removal, and the
        // other list offers an addition.
        assertEquals(asList("Edit comment", "Remove from black list", "Add to white list", "Delete register"),
                titles(more(registers, 2)));
        assertEquals(asList("Edit comment", "Add to black list", "Remove from white list", "Delete register"),
                titles(more(registers, 1)));

        // The change is made from the registers page, yet the black list empties too, so a change
        // reloads every list and not just the one clicked.
        choose(more(registers, 2), "Remove from black list");
        assertEquals("n", mode("600000001"));
        assertEquals(0, blackList.getAdapter().getCount());

        choose(more(registers, 0), "Add to white list");
        assertEquals("w", mode("600000003"));
        assertEquals(asList("600000003", "600000002"), numbers(whiteList));

        choose(more(registers, 1), "Add to black list");
        assertEquals("b", mode("600000002"));
        assertEquals(asList("600000002"), numbers(blackList));
        assertEquals(asList("600000003"), numbers(whiteList));
        // The order 600000003, 600000002, 600000001 survives three mode changes, so a change keeps
        // the row's time; had 600000002, changed last, taken a new time, it would come first.
        assertEquals(asList("600000003", "600000002", "600000001"), numbers(registers));
    }

    @Test
    public void removingFromAListKeepsTheRegister() {
        // On a list page the two list toggles give way to a single removal item.
        assertEquals(asList("Edit comment", "Remove from the list", "Delete register"), titles(more(whiteList, 0)));

        choose(more(whiteList, 0), "Remove from the list");

        // Removal sets the mode to n instead of deleting the row, so the register row stays at
        // position 1 with its icon gone.
        assertEquals("n", mode("600000002"));
        assertEquals(0, whiteList.getAdapter().getCount());
        assertNull(icon(row(registers, 1)));
    }

    @Test
    public void aListWhosePageIsGoneNoLongerReloads() {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(MainPagerAdapter.REGISTERS);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ListNumbersCursorAdapter.UPDATE_DB));
        idle();
        // After the pager moves to the registers page, the UPDATE_DB broadcast leaves the black
        // list's adapter with a null cursor instead of a reloaded one.
        assertNull(((CursorAdapter) blackList.getAdapter()).getCursor());
    }

    @Test
    public void editCommentSavesAtMostFiftyCharactersOnOk() {
        choose(more(blackList, 0), "Edit comment");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is the EditText, and it starts filled with the current comment.
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals("Spam", input.getText().toString());
        input.setText("Calls every day at noon offering a new phone contract");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The typed text is 53 characters long and the saved one is its first 50, ending in
        // "contr". The same text shows on both pages, and the mode stays b.
        assertEquals("Calls every day at noon offering a new phone contr", text(row(blackList, 0), R.id.description));
        assertEquals("Calls every day at noon offering a new phone contr", text(row(registers, 2), R.id.description));
        assertEquals("b", mode("600000001"));
    }

    @Test
    public void deleteRegisterOnlyAfterOk() {
        choose(more(registers, 0), "Delete register");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message names the number of the row chosen.
        assertEquals("Delete the register of 600000003?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button deletes nothing, and all three rows remain.
        assertEquals(3, registers.getAdapter().getCount());

        choose(more(registers, 2), "Delete register");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(asList("600000003", "600000002"), numbers(registers));
        // Deleting 600000001 from the registers page also takes it off the black list.
        assertEquals(0, blackList.getAdapter().getCount());
    }
}
