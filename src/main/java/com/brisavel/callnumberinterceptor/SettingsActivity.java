/*
 * Shows the call-blocking options as radio buttons and check boxes, keeps each one as a boolean
 * key in a ConfigurationManager, and greys out the dependent options while blocking is off.
 * onCreate seeds defaults if the keys were never written, copies the stored values into the
 * widgets, and then attaches one shared change listener. Every change writes the whole form back
 * and recomputes which widgets are enabled. A receiver for a finish-all broadcast lets other code
 * close this screen.
 */
package com.brisavel.callnumberinterceptor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brisavel.frameworkapps.ConfigurationManager;

public class SettingsActivity extends ActionBarActivity implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Keys for each stored boolean; SETTING_MODE holds the state of the silence button, and the
	 * hang-up button shows its negation.
	 */
	public static String SETTING_CONNECT = "settingConnect";
	public static String SETTING_BLACKLIST = "settingBlacklist";
	public static String SETTING_WHITELIST = "settingWhitelist";
	public static String SETTING_CONTACTS = "settingContacts";
	public static String SETTING_PRIVATE = "settingPrivate";
	public static String SETTING_MODE = "settingMode";
	public static String SETTING_NOTIFICATIONS = "settingNotifications";
	public static String SETTING_SEARCH_SILENCE = "settingSearchSilence";

	private ConfigurationManager configurationManager;
	private RadioButton settingConnect;
	private RadioButton settingDisconnect;
	private CheckBox settingBlacklist;
	private CheckBox settingWhitelist;
	private CheckBox settingContacts;
	private CheckBox settingPrivate;
	private RadioButton settingSilence;
	private RadioButton settingHangup;
	private CheckBox settingNotifications;
	private CheckBox settingSearchSilence;

	private TextView blockEnabled;
	private TextView blockDisabled;

	/**
	 * Built once when the class loads; it admits only the action that BaseActivityReceiver tests
	 * for.
	 */
	public static final IntentFilter INTENT_FILTER = createIntentFilter();
	private BaseActivityReceiver baseActivityReceiver = new BaseActivityReceiver();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered first. It is unregistered on back, on home or when the finish broadcast
		// arrives. unregisterReceiver throws if called twice, so each of these paths unregisters
		// once and then finishes; a destroy without finishing, such as a rotation, unregisters in
		// onDestroy.
		registerBaseActivityReceiver();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		configurationManager = new ConfigurationManager(this, SettingsActivity.class.getName());
		setContentView(R.layout.setting_view);

		settingConnect = (RadioButton) findViewById(R.id.setting_connect);
		settingDisconnect = (RadioButton) findViewById(R.id.setting_disconnect);

		settingBlacklist = (CheckBox) findViewById(R.id.setting_blacklist);
		settingWhitelist = (CheckBox) findViewById(R.id.setting_whitelist);
		settingContacts = (CheckBox) findViewById(R.id.setting_contacts);
		settingPrivate = (CheckBox) findViewById(R.id.setting_private);
		settingSilence = (RadioButton) findViewById(R.id.setting_silence);
		settingHangup = (RadioButton) findViewById(R.id.setting_hangup);
		settingNotifications = (CheckBox) findViewById(R.id.setting_notifications);
		settingSearchSilence = (CheckBox) findViewById(R.id.setting_search_silence);
		blockEnabled = (TextView) findViewById(R.id.setting_enable);
		blockDisabled = (TextView) findViewById(R.id.setting_disable);

		// SETTING_CONNECT serves as the marker that defaults exist: if it is missing, all eight
		// keys are written together by setDefaultSettings.
		if (!configurationManager.contains(SETTING_CONNECT)) {
			setDefaultSettings(configurationManager);
		}
		// The form is filled before the listeners are attached below, so these setChecked calls
		// cannot reach onCheckedChanged and write values back while loading.
		settingsToForm();
		enableFormConnect();

		settingConnect.setOnCheckedChangeListener(this);
		settingDisconnect.setOnCheckedChangeListener(this);
		settingBlacklist.setOnCheckedChangeListener(this);
		settingWhitelist.setOnCheckedChangeListener(this);
		settingContacts.setOnCheckedChangeListener(this);
		settingPrivate.setOnCheckedChangeListener(this);
		settingSilence.setOnCheckedChangeListener(this);
		settingHangup.setOnCheckedChangeListener(this);
		settingNotifications.setOnCheckedChangeListener(this);
		settingSearchSilence.setOnCheckedChangeListener(this);

	}

	/**
	 * Static and public, so it needs only a ConfigurationManager and no activity instance; private
	 * numbers and silence mode start off, so hang-up is the default action, and every other option
	 * starts on.
	 */
	public static void setDefaultSettings(ConfigurationManager configurationManager) {
		configurationManager.putBoolean(SETTING_CONNECT, true);
		configurationManager.putBoolean(SETTING_BLACKLIST, true);
		configurationManager.putBoolean(SETTING_WHITELIST, true);
		configurationManager.putBoolean(SETTING_CONTACTS, true);
		configurationManager.putBoolean(SETTING_PRIVATE, false);
		configurationManager.putBoolean(SETTING_NOTIFICATIONS, true);
		configurationManager.putBoolean(SETTING_SEARCH_SILENCE, true);
		configurationManager.putBoolean(SETTING_MODE, false);
	}

	/**
	 * Each radio pair is driven by one key, one button getting the value and the other its
	 * negation, so exactly one of each pair is checked; the getBoolean defaults here match the
	 * values in setDefaultSettings.
	 */
	private void settingsToForm() {
		settingConnect.setChecked(configurationManager.getBoolean(SETTING_CONNECT, true));
		settingDisconnect.setChecked(!configurationManager.getBoolean(SETTING_CONNECT, true));

		settingBlacklist.setChecked(configurationManager.getBoolean(SETTING_BLACKLIST, true));
		settingWhitelist.setChecked(configurationManager.getBoolean(SETTING_WHITELIST, true));
		settingContacts.setChecked(configurationManager.getBoolean(SETTING_CONTACTS, true));
		settingPrivate.setChecked(configurationManager.getBoolean(SETTING_PRIVATE, false));
		settingSilence.setChecked(configurationManager.getBoolean(SETTING_MODE, false));
		settingHangup.setChecked(!configurationManager.getBoolean(SETTING_MODE, false));
		settingNotifications.setChecked(configurationManager.getBoolean(SETTING_NOTIFICATIONS, true));
		settingSearchSilence.setChecked(configurationManager.getBoolean(SETTING_SEARCH_SILENCE, true));

	}

	/**
	 * Only SETTING_CONNECT decides. When it is false, the eight dependent widgets are disabled and
	 * blockDisabled replaces blockEnabled; the connect and disconnect buttons are never disabled,
	 * so blocking can always be turned back on.
	 */
	private void enableFormConnect() {
		if (configurationManager.getBoolean(SETTING_CONNECT, true)) {
			settingBlacklist.setEnabled(true);
			settingWhitelist.setEnabled(true);
			settingContacts.setEnabled(true);
			settingPrivate.setEnabled(true);
			settingSilence.setEnabled(true);
			settingHangup.setEnabled(true);
			settingNotifications.setEnabled(true);
			settingSearchSilence.setEnabled(true);
			blockEnabled.setVisibility(View.VISIBLE);
			blockDisabled.setVisibility(View.GONE);
		} else {
			settingBlacklist.setEnabled(false);
			settingWhitelist.setEnabled(false);
			settingContacts.setEnabled(false);
			settingPrivate.setEnabled(false);
			settingSilence.setEnabled(false);
			settingHangup.setEnabled(false);
			settingNotifications.setEnabled(false);
			settingSearchSilence.setEnabled(false);
			blockEnabled.setVisibility(View.GONE);
			blockDisabled.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Writes all eight keys from the widgets, not only the one that changed. Neither disconnect
	 * nor hang-up is stored; settingsToForm rebuilds each of them as the negation of its partner.
	 */
	private void setFormSettings() {
		configurationManager.putBoolean(SETTING_CONNECT, settingConnect.isChecked());
		configurationManager.putBoolean(SETTING_BLACKLIST, settingBlacklist.isChecked());
		configurationManager.putBoolean(SETTING_WHITELIST, settingWhitelist.isChecked());
		configurationManager.putBoolean(SETTING_CONTACTS, settingContacts.isChecked());
		configurationManager.putBoolean(SETTING_PRIVATE, settingPrivate.isChecked());
		configurationManager.putBoolean(SETTING_NOTIFICATIONS, settingNotifications.isChecked());
		configurationManager.putBoolean(SETTING_SEARCH_SILENCE, settingSearchSilence.isChecked());
		configurationManager.putBoolean(SETTING_MODE, settingSilence.isChecked());
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		unRegisterBaseActivityReceiver();
		super.onBackPressed();

	}

	@Override
	protected void onDestroy() {
		if (!isFinishing()) {
			unRegisterBaseActivityReceiver();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result;
		switch (item.getItemId()) {

		case android.R.id.home:

			unRegisterBaseActivityReceiver();
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);

		}
		return result;
	}

	/**
	 * Does not check which widget changed: it saves the full form and then reapplies the enabled
	 * state, since toggling connect changes the other eight widgets.
	 */
	@Override
	public void onCheckedChanged(final CompoundButton view, boolean isChecked) {
		setFormSettings();
		enableFormConnect();

	}

	private static IntentFilter createIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		// This action string must stay identical to the one in onReceive; if they differ, a
		// matched broadcast would neither unregister the receiver nor finish the activity.
		intentFilter.addAction("com.brisavel.callnumberinterceptor.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION");
		return intentFilter;
	}

	protected void registerBaseActivityReceiver() {
		registerReceiver(baseActivityReceiver, INTENT_FILTER);
	}

	protected void unRegisterBaseActivityReceiver() {
		unregisterReceiver(baseActivityReceiver);
	}

	public class BaseActivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("com.brisavel.callnumberinterceptor.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION")) {
				unRegisterBaseActivityReceiver();
				finish();
			}
		}
	}
}
