/*
 * Drives NumbersDbAdapter directly, creating, fetching, updating and deleting rows by number or by
 * mode. Each call's boolean result tells whether a row was affected. Every fetch of many rows is
 * read through numbers(), which drains and closes its cursor.
 */
package com.brisavel.callnumberinterceptor;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class NumbersDbAdapterTest extends AppTestCase {

    /**
     * Reads KEY_NUMBER from each row in cursor order, then closes the cursor, so the caller must
     * not use it again.
     */
    private static List<String> numbers(Cursor c) {
        List<String> numbers = new ArrayList<>();
        while (c.moveToNext()) {
            numbers.add(c.getString(c.getColumnIndex(NumbersDbAdapter.KEY_NUMBER)));
        }
        c.close();
        return numbers;
    }

    @Test
    public void storesFetchesUpdatesAndDeletesNumbersNewestFirst() {
        assertTrue(db.createNumber("600000001", "Spam", "b", 1L));
        assertTrue(db.createNumber("600000002", "", "w", 2L));
        assertTrue(db.createNumber("600000003", "", "b", 3L));

        Cursor c = db.fetchNumber("600000001");
        // The cursor from fetchNumber is read without a move call, so it comes back already on its
        // row.
        assertEquals("Spam", c.getString(c.getColumnIndex(NumbersDbAdapter.KEY_TITLE)));
        assertEquals("b", c.getString(c.getColumnIndex(NumbersDbAdapter.KEY_MODE)));
        assertEquals(1L, c.getLong(c.getColumnIndex(NumbersDbAdapter.KEY_DATE_TIME)));
        c.close();
        assertEquals(asList("600000003", "600000002", "600000001"), numbers(db.fetchAllNumbers()));
        assertEquals(asList("600000003", "600000001"), numbers(db.fetchAllNumbers("b")));

        assertTrue(db.updateNumber("600000001", "Bank", "w", 4L));
        // Updating 600000001 to mode w with time 4 makes it newest, so it comes before 600000002
        // (time 2) here and before 600000003 (time 3) overall.
        assertEquals(asList("600000001", "600000002"), numbers(db.fetchAllNumbers("w")));

        assertTrue(db.deleteNumber("600000002"));
        assertEquals(asList("600000001", "600000003"), numbers(db.fetchAllNumbers()));

        assertTrue(db.deleteAllNumber());
        assertEquals(0, numbers(db.fetchAllNumbers()).size());
    }

    @Test
    public void aNumberIsStoredOnceAndChangesToAnAbsentOneFail() {
        assertTrue(db.createNumber("600000001", "Spam", "b", 1L));
        // A second create of the same number returns false and leaves the first row as it was,
        // still in mode b.
        assertFalse(db.createNumber("600000001", "", "w", 2L));
        // Column 2 of the fetched row is the mode.
        assertEquals("b", db.fetchNumber("600000001").getString(2));

        assertFalse(db.updateNumber("600000009", "", "b", 3L));
        assertFalse(db.deleteNumber("600000009"));
        // An absent number gives a cursor with zero rows, not null.
        assertEquals(0, db.fetchNumber("600000009").getCount());
        assertTrue(db.deleteAllNumber());
        // deleteAllNumber returns false when there is nothing left to delete.
        assertFalse(db.deleteAllNumber());
    }
}
