package com.brisavel.callnumberinterceptor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database access helper for the stored call numbers. Defines the basic CRUD
 * operations, and gives the ability to list all numbers as well as retrieve
 * or modify a specific number.
 */
public class NumbersDbAdapter {

	/**
	 * The phone number is stored in the "_id" column, so it is the primary key. A number can exist
	 * only once, in a single mode. CursorAdapter-based lists also need a column with this name.
	 */
	public static final String KEY_NUMBER = "_id";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MODE = "mode";
	public static final String KEY_DATE_TIME = "date_time";
	/**
	 * One-letter codes are stored in the mode column. fetchAllNumbers(mode) compares them as exact
	 * strings.
	 */
	public static final String MODE_NONE = "n";
	public static final String MODE_WHITE_LIST = "w";
	public static final String MODE_BLACK_LIST = "b";

	private static final String DATABASE_TABLE = "numbers";
	private static final String DATABASE_NAME = "data";
	private static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " (" + KEY_NUMBER
			+ " text not null primary key, " + KEY_TITLE + " text not null, " + KEY_MODE + " text not null, "
			+ KEY_DATE_TIME + " integer not null);";

	private static final int DATABASE_VERSION = 1;

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private final Context mCtx;

	public NumbersDbAdapter(Context ctx) {
		this.mCtx = ctx;

	}

	/**
	 * One adapter is shared by the whole process. The first caller's application context is kept
	 * and the database is opened once. Later calls ignore their own context.
	 */
	private static NumbersDbAdapter DB_ADAPTER = null;

	public static NumbersDbAdapter getInstance(Context context) {
		if (DB_ADAPTER == null) {
			DB_ADAPTER = new NumbersDbAdapter(context.getApplicationContext());
			DB_ADAPTER.open();
		}
		return DB_ADAPTER;
	}

	/**
	 * Opens the database for write access.
	 * 
	 * @return this adapter
	 */
	public NumbersDbAdapter open() throws SQLException {
		this.mDbHelper = new DatabaseHelper(this.mCtx);
		this.mDb = this.mDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Close the database.
	 */
	public void close() {
		this.mDbHelper.close();
	}

	/**
	 * Create a new number entry using the number and title and mode.
	 * 
	 * @param number
	 *            the number of block call item
	 * @param title
	 *            the contact title
	 * @param mode
	 *            the mode of block call
	 * @return true if the row was inserted, false otherwise
	 */
	public boolean createNumber(String number, String title, String mode, long numberDateTime) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NUMBER, number);
		initialValues.put(KEY_TITLE, title);
		initialValues.put(KEY_MODE, mode);
		initialValues.put(KEY_DATE_TIME, numberDateTime);
		// insert returns the new row id, or -1 when it fails, for example on a duplicate number.
		// The comparison turns this into a boolean.
		return this.mDb.insert(DATABASE_TABLE, null, initialValues) > 0;
	}

	/**
	 * Delete the entry with the given number.
	 * 
	 * @param number
	 *            the number to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteNumber(String number) {

		return this.mDb.delete(DATABASE_TABLE, KEY_NUMBER + "= ?", new String[] { number }) > 0;
	}

	/**
	 * deletes all rows in the numbers table.
	 * 
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteAllNumber() {

		return this.mDb.delete(DATABASE_TABLE, null, null) > 0;
	}

	/**
	 * Return a Cursor over the list of all numbers in the database
	 * 
	 * @return Cursor over all numbers
	 */
	public Cursor fetchAllNumbers() {

		// Newest entries come first, by date_time.
		return this.mDb.query(DATABASE_TABLE, new String[] { KEY_NUMBER, KEY_TITLE, KEY_MODE, KEY_DATE_TIME }, null,
				null, null, null, KEY_DATE_TIME + " DESC");
	}

	/**
	 * Return a Cursor over the list of numbers defined by mode in the database
	 * 
	 * @return Cursor over the numbers with the given mode
	 */
	public Cursor fetchAllNumbers(String mode) {

		return this.mDb.query(DATABASE_TABLE, new String[] { KEY_NUMBER, KEY_TITLE, KEY_MODE, KEY_DATE_TIME }, KEY_MODE
				+ "= ?", new String[] { mode }, null, null, KEY_DATE_TIME + " DESC");
	}

	/**
	 * Return a Cursor positioned at the entry that matches the given number
	 * 
	 * @param number
	 *            number to retrieve
	 * @return Cursor positioned to matching entry, if found
	 */
	public Cursor fetchNumber(String number) throws SQLException {

		Cursor mCursor =

		this.mDb.query(true, DATABASE_TABLE, new String[] { KEY_NUMBER, KEY_TITLE, KEY_MODE, KEY_DATE_TIME },
				KEY_NUMBER + "= ?", new String[] { number }, null, null, null, null);
		// moveToFirst returns false when no row matches. Callers must check the count before
		// reading any columns.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	/**
	 * Update the number using the details provided. The number to be updated is
	 * specified using the number, and it is altered to use the title and mode
	 * values passed in
	 * 
	 * @param number
	 *            number to update
	 * @param title
	 *            value to set number title to
	 * @param mode
	 *            value to set number mode to
	 * @return true if the number was successfully updated, false otherwise
	 */
	public boolean updateNumber(String number, String title, String mode, long numberDateTime) {
		ContentValues args = new ContentValues();
		args.put(KEY_TITLE, title);
		args.put(KEY_MODE, mode);
		args.put(KEY_DATE_TIME, numberDateTime);

		// The number itself never changes here. To change a number, delete the row and create a
		// new one.
		return this.mDb.update(DATABASE_TABLE, args, KEY_NUMBER + "= ?", new String[] { number }) > 0;
	}

	/**
	 * Raising DATABASE_VERSION calls onUpgrade, which leaves the existing table untouched.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// This runs only when the "data" database does not exist yet.
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(@SuppressWarnings("unused") SQLiteDatabase db, @SuppressWarnings("unused") int oldVersion,
				@SuppressWarnings("unused") int newVersion) {
		}
	}

}
