/*
 * Binds stored phone numbers to list rows for a mode string. With mode "n" it shows rows from
 * fetchAllNumbers() with a per-row list icon and the register menu, and with any other mode it
 * shows rows from fetchAllNumbers(mode) with list_actions. newView inflates a row and tags it with
 * a CallNumber holder, and bindView refreshes that holder. A row click opens CallNumberActivity,
 * and the more button opens a popup whose choice onMenuItemClick applies through NumbersDbAdapter.
 * Every write broadcasts UPDATE_DB, and the receiver registered in the constructor then swaps in a
 * fresh cursor until close() unregisters it.
 */
package com.brisavel.callnumberinterceptor;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.PopupMenu;
import android.text.InputFilter;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/**
 * {@link android.support.v4.widget.CursorAdapter} that presents a list of Phone numbers with
 * an image and some text.
 */
public class ListNumbersCursorAdapter extends CursorAdapter implements View.OnClickListener,
        PopupMenu.OnMenuItemClickListener {

    /**
     * One holder per inflated row, set as the tag of both the row root and its more button.
     * Because bindView rewrites the fields, a recycled row's clicks see the number it currently
     * shows.
     */
    public final class CallNumber {
        public String number;
        public String mode;
        public long date;
    }

    /**
     * Local broadcast action sent by this adapter and EditNumberFragment, and filtered on by
     * messageReceiver.
     */
    public static String UPDATE_DB = "update";

    private Context context;
    /**
     * "n" means the adapter shows every number and mixes modes, while any other value names the
     * one mode this list shows.
     */
    private String mode;

    /**
     * Set by showPopup and read by onMenuItemClick, so a menu choice applies to the row whose
     * popup was opened.
     */
    private CallNumber currentCallNumber = null;

    public ListNumbersCursorAdapter(Context context, String mode, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);

        this.context = context;
        this.mode = mode;

        // Each adapter registers its own receiver with the context passed in here; close()
        // unregisters it.
        LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, new IntentFilter(UPDATE_DB));
    }

    /**
     * Called when the list's view is destroyed: stops the reloads and closes the cursor.
     */
    public void close() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);
        // changeCursor(null) also makes the adapter drop its cursor, so later reloads need a fresh
        // cursor.
        changeCursor(null);
    }

    @Override
    public void bindView(View view, Context context, Cursor c) {
        // The number itself is stored in the _id column.
        String dbNumber = c.getString(c.getColumnIndex("_id"));
        String dbMode = c.getString(c.getColumnIndex("mode"));
        String dbComment = c.getString(c.getColumnIndex("title"));
        long dbDate = c.getLong(c.getColumnIndex("date_time"));

        TextView numberTextView = view.findViewById(R.id.number);
        numberTextView.setText(dbNumber);

        // Per-row icons appear only in the mixed list, where mode "b" shows the blacklist icon,
        // "w" the whitelist icon and any other mode none.
        if(mode.equals("n")) {
            if(dbMode.equals("b")) {
                numberTextView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_blacklist, 0, 0, 0);
            } else if(dbMode.equals("w")) {
                numberTextView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_whitelist, 0, 0, 0);
            } else {
                numberTextView.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0, 0, 0);
            }
        }

        TextView commentTextView = view.findViewById(R.id.description);

        // An empty comment shows the not_comment string instead of a blank line.
        if(dbComment.length() > 0) {
            commentTextView.setText(dbComment);
        } else {
            commentTextView.setText(R.string.not_comment);
        }

        TextView dateTextView = view.findViewById(R.id.date);
        // Formats the stored milliseconds with date, year and time for the given context.
        dateTextView.setText(DateUtils.formatDateTime(context, dbDate,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE));

        // Refreshes the holder that newView attached, since a recycled view may still carry an
        // earlier row's values.
        CallNumber callNumber = (CallNumber) view.getTag();

        callNumber.number = dbNumber;
        callNumber.mode = dbMode;
        callNumber.date = dbDate;
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_cursor, parent,
                false);

        // Initial values only. The date stays 0 until bindView fills it.
        CallNumber callNumber = new CallNumber();
        callNumber.number = c.getString(c.getColumnIndex("_id"));
        callNumber.mode = c.getString(c.getColumnIndex("mode"));

        view.setTag(callNumber);

        View rowItem = view.findViewById(R.id.row_item);
        rowItem.setClickable(true);
        rowItem.setFocusable(true);
        rowItem.setOnClickListener(this);

        View moreRowItem = view.findViewById(R.id.more);
        moreRowItem.setClickable(true);
        moreRowItem.setFocusable(true);
        moreRowItem.setOnClickListener(this);

        moreRowItem.setTag(callNumber);

        return view;
    }

    @Override
    public void onClick(View view) {
        CallNumber callNumber = (CallNumber) view.getTag();

        switch (view.getId()) {
            case R.id.row_item:
                Intent intent = new Intent(context, CallNumberActivity.class);
                intent.putExtra(CallNumberActivity.NUMBER, callNumber.number);
                context.startActivity(intent);
                break;
            case R.id.more:
                showPopup(view);
                break;
        }
    }

    public void showPopup(View v) {
        currentCallNumber = (CallNumber) v.getTag();

        PopupMenu popup = new PopupMenu(v.getContext(), v);
        MenuInflater inflater = popup.getMenuInflater();

        // In the mixed list the menu titles depend on the stored mode, which is read fresh from
        // the database rather than from the holder. For example, a row stored as "b" shows
        // "remove" on the blacklist item.
        if(mode.equals("n")) {
            inflater.inflate(R.menu.register_list_actions, popup.getMenu());

            Menu menu = popup.getMenu();
            MenuItem menuBlackList = menu.findItem(R.id.menu_black_list);
            MenuItem menuWhiteList = menu.findItem(R.id.menu_white_list);

            NumbersDbAdapter dbAdapter = NumbersDbAdapter.getInstance(context);
            Cursor c = dbAdapter.fetchNumber(currentCallNumber.number);

            String dbmode = c.getString(c.getColumnIndex("mode"));
            if(dbmode.equals("b")) {
                menuBlackList.setTitle(R.string.remove_blaklist);
            } else if(dbmode.equals("w")) {
                menuWhiteList.setTitle(R.string.remove_whitelist);
            }
            c.close();
        } else {
            inflater.inflate(R.menu.list_actions, popup.getMenu());
        }

        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final AlertDialog.Builder alert;
        final EditText input;
        final String number;
        final String comment;
        // Locals are final so the dialog listeners below can capture them. All of them are read
        // from the database once, before the switch.
        final String dbmode;
        final long numberDateTime;
        final NumbersDbAdapter dbAdapter;
        final Intent intent;

        // A single intent is shared by every branch that broadcasts.
        intent = new Intent(UPDATE_DB);

        number = currentCallNumber.number;
        dbAdapter = NumbersDbAdapter.getInstance(context);
        Cursor c = dbAdapter.fetchNumber(number);

        comment = c.getString(c.getColumnIndex("title"));
        dbmode = c.getString(c.getColumnIndex("mode"));
        numberDateTime = c.getLong(c.getColumnIndex("date_time"));
        c.close();

        switch (item.getItemId()) {
            case R.id.menu_edit_comment:
                alert = new AlertDialog.Builder(context);
                alert.setTitle(R.string.edit_comment);
                alert.setMessage(number);

                input = new EditText(context);

                // Three-line editor capped at 50 characters by a LengthFilter.
                input.setLines(3);
                input.setSingleLine(false);
                input.setGravity(Gravity.TOP|Gravity.LEFT);

                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = new InputFilter.LengthFilter(50);
                input.setFilters(filterArray);

                input.setText(comment);

                alert.setView(input);

                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String inputComment = input.getText().toString();

                        // Only the comment changes here; the mode and the original date are
                        // written back unchanged.
                        dbAdapter.updateNumber(number, inputComment, dbmode, numberDateTime);

                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                });

                alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });

                alert.show();

                break;
            case R.id.menu_remove:
                // Sets the mode to "n", which keeps the row but takes it out of its list.
                dbAdapter.updateNumber(number, comment, "n", numberDateTime);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                break;
            case R.id.menu_black_list:
                // Toggles like EditNumberFragment does, except that the stored date is kept
                // instead of being replaced by the current time.
                if(dbmode.equals("b")) {
                    dbAdapter.updateNumber(number, comment, "n", numberDateTime);
                } else {
                    dbAdapter.updateNumber(number, comment, "b", numberDateTime);
                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                break;
            case R.id.menu_white_list:
                if(dbmode.equals("w")) {
                    dbAdapter.updateNumber(number, comment, "n", numberDateTime);
                } else {
                    dbAdapter.updateNumber(number, comment, "w", numberDateTime);
                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                break;
            case R.id.menu_remove_register:
                alert = new AlertDialog.Builder(context);
                alert.setTitle(R.string.alert_title_remove);
                alert.setIcon(android.R.drawable.ic_dialog_alert);
                alert.setMessage(context.getResources()
                        .getString(R.string.alert_message_remove, number));

                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Deletes the whole row, and only after the user confirms the dialog.
                        dbAdapter.deleteNumber(number);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                });
                alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });
                alert.show();
                break;
            default:
                break;
        }

        // Returns false for every item, including those the switch handled.
        return false;
    }

    /**
     * Closes the current cursor, then loads a new one with the same query rule as the
     * constructor's caller: fetchAllNumbers() for "n" and fetchAllNumbers(mode) otherwise.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NumbersDbAdapter dbAdapter = NumbersDbAdapter.getInstance(context);
            // Llamar al refresco de los datos
            Cursor oldCursor = getCursor();
            oldCursor.close();

            if(mode.equals("n")) {
                changeCursor(dbAdapter.fetchAllNumbers());
            } else {
                changeCursor(dbAdapter.fetchAllNumbers(mode));
            }

            notifyDataSetChanged();
        }
    };
}
