/*
 * Shows a dialog for an incoming number with its stored comment, a checkbox that moves the number
 * to mode "w" and back, and buttons to close or search. It reads the number from the
 * "incoming_number" extra, the on/off switch from ConfigurationManager and the stored row from
 * NumbersDbAdapter. Either button, or cancelling, sends ListNumbersCursorAdapter.UPDATE_DB locally
 * before finishing. A receiver registered for the activity's whole life closes it on the
 * FINISH_ALL_ACTIVITIES action, which CallPhoneStateListener broadcasts when a call rings, is
 * answered or ends.
 */
package com.brisavel.callnumberinterceptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brisavel.frameworkapps.ConfigurationManager;

public class CallDialogActivity extends Activity implements DialogInterface.OnClickListener,
        DialogInterface.OnCancelListener {

    /**
     * Matches only the finish-all action; CallNumberActivity builds an identical filter, so one
     * broadcast closes both.
     */
    public final static IntentFilter INTENT_FILTER = createIntentFilter();
    private BaseActivityReceiver baseActivityReceiver;
    private String incomingNumber;
    private ConfigurationManager configurationManager;
    /**
     * Stays null when onCreate finishes early, which is why the receiver checks it before
     * dismissing.
     */
    private AlertDialog dialog;

    public CallDialogActivity() {

        baseActivityReceiver = new BaseActivityReceiver();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Registered before any early finish so that onDestroy's unregister always has a matching
        // registration.
        registerBaseActivityReceiver();

        incomingNumber = getIntent().getStringExtra("incoming_number");
        configurationManager = new ConfigurationManager(this, SettingsActivity.class.getName());
        // A missing SETTING_CONNECT key is taken to mean no settings were ever stored, so the
        // defaults are written before any setting is read.
        if (!configurationManager.contains(SettingsActivity.SETTING_CONNECT)) {
            SettingsActivity.setDefaultSettings(configurationManager);
        }
        final boolean isEnabled = configurationManager.
                getBoolean(SettingsActivity.SETTING_CONNECT);

        // Nothing is shown without a number or with interception switched off; finish() still
        // leads to onDestroy, which unregisters the receiver.
        if (incomingNumber == null) {
            finish();
        } else if (!isEnabled) {
            finish();
        } else {
            final NumbersDbAdapter dbAdapter =
                    NumbersDbAdapter.getInstance(CallDialogActivity.this);
            Cursor c = dbAdapter.fetchNumber(incomingNumber);
            // The row's title, mode and date are captured once so the checkbox can rewrite the row
            // later without reading it again.
            final String comment = c.getString(c.getColumnIndex("title"));
            final String mode = c.getString(c.getColumnIndex("mode"));
            final long date = c.getLong(c.getColumnIndex("date_time"));
            c.close();

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

            View layout = LayoutInflater.from(CallDialogActivity.this).
                    inflate(R.layout.dialog_content, null);

            TextView number = layout.findViewById(R.id.number);
            number.setText(incomingNumber);

            TextView comments = layout.findViewById(R.id.comment);
            if (comment.length() > 0) {
                comments.setText(comment);
            } else {
                comments.setText(R.string.not_comment);
            }

            CheckBox checkBox = layout.findViewById(R.id.checkbox);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking stores mode "w"; unchecking restores the mode read at creation, so
                    // toggling twice leaves the row as it was, with the same title and date.
                    if (isChecked) {
                        dbAdapter.updateNumber(incomingNumber, comment, "w", date);
                    } else {
                        dbAdapter.updateNumber(incomingNumber, comment, mode, date);
                    }
                }
            });

            alertBuilder.setTitle(R.string.app_name).
                    setView(layout).
                    setPositiveButton(R.string.search, this).
                    setNegativeButton(android.R.string.ok, this);

            alertBuilder.setOnCancelListener(this);

            dialog = alertBuilder.show();
        }
    }

    private static IntentFilter createIntentFilter() {

        final IntentFilter filter = new IntentFilter();

        filter.addAction("com.brisavel.callnumberinterceptor.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION");

        return filter;
    }

    protected void registerBaseActivityReceiver() {

        registerReceiver(baseActivityReceiver, INTENT_FILTER);
    }

    protected void unRegisterBaseActivityReceiver() {

        unregisterReceiver(baseActivityReceiver);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The update broadcast goes out for either button, before the switch, so any listener can
        // refresh its list whatever was chosen.
        Intent intentUpdate = new Intent(ListNumbersCursorAdapter.UPDATE_DB);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentUpdate);

        switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                // When search-silence is on the ring stream is muted here;
                // CallNumberActivity.onDestroy and CallPhoneStateListener on idle or off-hook
                // unmute it.
                if (configurationManager.getBoolean(SettingsActivity.SETTING_SEARCH_SILENCE)) {
                    CallReceiver.getAudioManagerInstance(CallDialogActivity.this).
                            setStreamMute(AudioManager.STREAM_RING, true);
                }
                dialog.dismiss();
                finish();

                // The search screen receives the number under CallNumberActivity.NUMBER, which it
                // reads from its extras.
                Intent intent = new Intent(CallDialogActivity.this, CallNumberActivity.class);
                intent.putExtra(CallNumberActivity.NUMBER, incomingNumber);
                startActivity(intent);
                break;
            case AlertDialog.BUTTON_NEGATIVE:
                dialog.dismiss();
                finish();
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {

        Intent intentUpdate = new Intent(ListNumbersCursorAdapter.UPDATE_DB);
        LocalBroadcastManager.getInstance(CallDialogActivity.this).sendBroadcast(intentUpdate);

        finish();
    }

    @Override
    protected void onDestroy() {

        unRegisterBaseActivityReceiver();

        super.onDestroy();
    }

    public class BaseActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Dismissing first lets the dialog's window close along with the activity; the action
            // check repeats the filter's single action.
            if (intent.getAction().equals(
                    "com.brisavel.callnumberinterceptor.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION")) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                finish();
            }
        }
    }
}
