/*
 * Shows one phone number taken from the fragment arguments, loads its stored mode and comment
 * through NumbersDbAdapter, and lets the user save the comment, toggle the number on the blacklist
 * or whitelist, or open the system screen for adding a contact. onCreate reads the number and
 * builds the two fade animations. onCreateView fills the views from the database row and wires the
 * listeners. onClick and onEditorAction write through updateNumber or createNumber. changeMode and
 * saveComment broadcast UPDATE_DB so ListNumbersCursorAdapter instances reload. The add_comment
 * button stays disabled and dimmed until the text changes, EditTextWatcher re-enables it, and
 * saveComment disables it again.
 */
package com.brisavel.callnumberinterceptor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Calendar;

public class EditNumberFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * Key under which newInstance callers put the number in the arguments Bundle that onCreate
     * reads.
     */
    public static String NUMBER = "number";

    /**
     * Stays null when there are no arguments or the key is absent, and is then passed to
     * fetchNumber and createNumber as it is.
     */
    private String number = null;
    /**
     * Both animations are built once in onCreate and reused by onCreateView, saveComment and
     * EditTextWatcher, so they must exist before the view is created.
     */
    private AlphaAnimation alphaDown;
    private AlphaAnimation alphaUp;

    public static EditNumberFragment newInstance(Bundle args) {
        EditNumberFragment fragment = new EditNumberFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public EditNumberFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getString returns null when the key is missing, which leaves number null.
            number = args.getString(NUMBER);
        }

        // Fades between full opacity and 0.3 over 500 ms; with setFillAfter(true) the button keeps
        // the final alpha, so a disabled button stays dimmed after the animation ends.
        alphaDown = new AlphaAnimation(1F, 0.3F);
        alphaUp = new AlphaAnimation(0.3F, 1F);
        alphaDown.setDuration(500);
        alphaUp.setDuration(500);

        alphaDown.setFillAfter(true);
        alphaUp.setFillAfter(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_view, container, false);

        EditText comment = view.findViewById(R.id.edit_comment);
        TextView numberTextView = view.findViewById(R.id.number);
        ImageButton editComment = view.findViewById(R.id.add_comment);
        // Disabled at first because nothing has changed yet; onTextChanged in EditTextWatcher is
        // what enables it.
        editComment.setEnabled(false);

        editComment.startAnimation(alphaDown);

        numberTextView.setText(number);

        NumbersDbAdapter dbAdapter = NumbersDbAdapter.getInstance(getActivity());
        Cursor c = dbAdapter.fetchNumber(number);

        boolean isBlackList = false;
        boolean isWhiteList = false;

        // A count above zero means the number already has a row. Mode "b" shows the blacklist icon
        // and "w" shows the whitelist icon, and any other mode leaves both flags false.
        if(c.getCount() > 0){
            String mode = c.getString(c.getColumnIndex("mode"));

            if (mode.equals("b")) {
                numberTextView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_blacklist, 0, 0, 0);
                isBlackList = true;
            } else if(mode.equals("w")){
                numberTextView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_whitelist, 0, 0, 0);
                isWhiteList = true;
            }
            // The stored comment is set before the TextWatcher is added below, so loading it does
            // not enable the save button.
            comment.setText(c.getString(c.getColumnIndex("title")));
        }
        c.close();

        comment.setOnEditorActionListener(this);

        comment.addTextChangedListener(new EditTextWatcher());

        // Also broadcasts UPDATE_DB each time the view is built, not only after a change.
        changeMode(view, isBlackList, isWhiteList);

        Button addContact = view.findViewById(R.id.add_contact);
        try {
            // Uses the contacts app icon on the button. If that package is not installed, the
            // exception is swallowed and the button keeps the look from its layout.
            Drawable drawableImg = getActivity().getPackageManager().getApplicationIcon("com.android.contacts");
            addContact.setCompoundDrawablesWithIntrinsicBounds(drawableImg, null, null, null);
        } catch (PackageManager.NameNotFoundException e) {}

        Button addBlacklist = view.findViewById(R.id.add_blacklist);
        Button addWhitelist = view.findViewById(R.id.add_whitelist);
        addBlacklist.setOnClickListener(this);
        addWhitelist.setOnClickListener(this);
        addContact.setOnClickListener(this);
        editComment.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        EditText comment = getView().findViewById(R.id.edit_comment);

        // Current time in milliseconds since the epoch, written as the row's date on every toggle.
        long date = Calendar.getInstance().getTime().getTime();
        // Each branch below sets only its own flag, so the other list always shows as not selected
        // afterwards. This matches a row holding a single mode. For example, a number stored as
        // "w" that is blacklisted becomes "b", and the whitelist button reverts to its add state.
        boolean isBlackList = false;
        boolean isWhiteList = false;

        NumbersDbAdapter dbAdapter;
        Cursor c;

        switch (v.getId()) {
            case R.id.add_comment:
                saveComment(comment);
                break;
            case R.id.add_blacklist:
                dbAdapter = NumbersDbAdapter.getInstance(getActivity());
                c = dbAdapter.fetchNumber(number);
                // Update the number
                if(c.getCount() > 0) {
                    // Toggle: a row already in mode "b" goes back to "n", and any other mode
                    // becomes "b". The current comment text is saved together with the mode.
                    if(c.getString(c.getColumnIndex("mode")).equals("b")) {
                        dbAdapter.updateNumber(number, comment.getText().toString(),
                                "n", date);
                        isBlackList = false;
                    } else {
                        dbAdapter.updateNumber(number, comment.getText().toString(),
                                "b", date);
                        isBlackList = true;
                    }
                }
                // Create number
                else {
                    // No row yet, so one is created directly in the blacklist.
                    dbAdapter.createNumber(number, comment.getText().toString(), "b", date);
                    isBlackList = true;
                }
                c.close();

                changeMode(getView(), isBlackList, isWhiteList);
                break;
            case R.id.add_whitelist:
                dbAdapter = NumbersDbAdapter.getInstance(getActivity());
                c = dbAdapter.fetchNumber(number);
                // Update the number
                if(c.getCount() > 0) {
                    if(c.getString(c.getColumnIndex("mode")).equals("w")) {
                        dbAdapter.updateNumber(number, comment.getText().toString(),
                                "n", date);
                        isWhiteList = false;
                    } else {
                        dbAdapter.updateNumber(number, comment.getText().toString(),
                                "w", date);
                        isWhiteList = true;
                    }
                }
                // Create number
                else {
                    dbAdapter.createNumber(number, comment.getText().toString(), "w", date);
                    isWhiteList = true;
                }
                c.close();

                changeMode(getView(), isBlackList, isWhiteList);
                break;
            case R.id.add_contact:
                // An ACTION_INSERT intent with the RawContacts content type opens the contact
                // editor with the phone field prefilled from number.
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                startActivity(intent);
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean handled = false;
        // Saves on the IME search or done action, or on an Enter key-down event. A key event with
        // Shift held is not handled and false is returned, so the editor processes it itself.
        if ((actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                && (event == null || !event.isShiftPressed())) {
            saveComment(view);
            handled = true;
        }
        // Returning true tells the editor that the action was consumed.
        return handled;
    }

    /**
     * An existing row keeps its current mode and gets the new comment and date, while a missing
     * row is created with mode "n". The method then hides the keyboard, disables and dims the save
     * button, and broadcasts UPDATE_DB.
     */
    private void saveComment(TextView view){
        long date = Calendar.getInstance().getTime().getTime();

        NumbersDbAdapter dbAdapter = NumbersDbAdapter.getInstance(getActivity());
        Cursor c = dbAdapter.fetchNumber(number);

        if(c.getCount() > 0) {
            String mode = c.getString(c.getColumnIndex("mode"));
            dbAdapter.updateNumber(number, view.getText().toString(), mode, date);
        } else {
            dbAdapter.createNumber(number, view.getText().toString(),
                    "n", date);
        }
        c.close();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the edited view's window token to close the soft keyboard after saving.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        ImageButton editComment = getView().findViewById(R.id.add_comment);
        editComment.setEnabled(false);
        editComment.startAnimation(alphaDown);

        // ListNumbersCursorAdapter receives this action and reloads its cursor.
        Intent intent = new Intent(ListNumbersCursorAdapter.UPDATE_DB);

        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * A button whose flag is false gets the "add" text, a red or green MULTIPLY tint and white
     * text. A button whose flag is true has its tint cleared and gets the "remove" text in black.
     */
    private void changeMode(View view, boolean isBlackList, boolean isWhiteList) {
        Button addBlacklist = view.findViewById(R.id.add_blacklist);
        if (!isBlackList) {
            addBlacklist.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
            addBlacklist.setText(R.string.add_blaklist);
            addBlacklist.setTextColor(getResources().getColor(android.R.color.white));
        } else {
            addBlacklist.getBackground().setColorFilter(null);
            addBlacklist.setText(R.string.remove_blaklist);
            addBlacklist.setTextColor(getResources().getColor(android.R.color.black));
        }
        Button addWhitelist = view.findViewById(R.id.add_whitelist);
        if (!isWhiteList) {
            addWhitelist.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
            addWhitelist.setText(R.string.add_whitelist);
            addWhitelist.setTextColor(getResources().getColor(android.R.color.white));
        } else {
            addWhitelist.getBackground().setColorFilter(null);
            addWhitelist.setText(R.string.remove_whitelist);
            addWhitelist.setTextColor(getResources().getColor(android.R.color.black));
        }

        TextView numberTextView = view.findViewById(R.id.number);

        // The blacklist icon wins when both flags are true. When both are false the left drawable
        // is cleared.
        if(isBlackList) {
            numberTextView.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_blacklist, 0, 0, 0);
        } else if(isWhiteList) {
            numberTextView.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_whitelist, 0, 0, 0);
        }
        else {
            numberTextView.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, 0, 0);
        }

        Intent intent = new Intent(ListNumbersCursorAdapter.UPDATE_DB);

        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Para controlar el cambio en el texto del comentario y darle un feedback visual
     * al usuario.
     */
    private class EditTextWatcher implements TextWatcher{

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only the first change after the button was disabled enables it and starts alphaUp,
            // so typing more text does not restart the fade on every keystroke.
            ImageButton editComment = getView().findViewById(R.id.add_comment);

            if(!editComment.isEnabled()) {
                editComment.setEnabled(true);

                editComment.startAnimation(alphaUp);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
