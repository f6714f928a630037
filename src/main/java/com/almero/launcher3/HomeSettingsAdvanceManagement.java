/*
 * Shows the advanced home-settings preference screen, whose two entries open reset and restart
 * confirmation dialogs. Confirming either one finishes with RESULT_OK and an intent whose
 * resethomescreen and restarthomescreen extras say which was chosen. Any options item cancels. The
 * theme is picked from resource booleans before the activity is created. On resume, a pending
 * configuration-change flag shared with HomeSettings makes the screen close at once with RESULT_OK
 * and no extras.
 */
package com.almero.launcher3;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.MenuItem;

public class HomeSettingsAdvanceManagement extends PreferenceActivity implements
		OnPreferenceClickListener 
{
	private ActionBar mActionBar = null;
	private boolean mHapticFeedBackEnabled = false;

	private Preference mResetHomeScreenPreference = null;
	private Preference mRestartHomeScreenPreference = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// get theme resource
		Resources res = getBaseContext().getResources();
		boolean useBlackTheme = false;
		boolean useWhiteTheme = false;
		boolean useBlueTheme = false;

		if (res != null) {
			useBlackTheme = res.getBoolean(R.bool.theme_home_use_black);
			useWhiteTheme = res.getBoolean(R.bool.theme_home_use_white);
			useBlueTheme = res.getBoolean(R.bool.theme_home_use_blue);
		}

		// With the transparent status bar, white or blue takes precedence over black. Otherwise
		// white is checked first, then black, then blue. If none is true, no theme is set here.
		if (Launcher.USE_TRANSPARENT_STATUSBAR) {
			if (useWhiteTheme || useBlueTheme) {
				setTheme(R.style.settings_holo_light);
			} else {
				if (useBlackTheme) {
					setTheme(R.style.settings_holo_dark);
				}
			}
		} else {
			// framework theme resource ids
			if (useWhiteTheme) {
				setTheme(16974596);
			} else {
				if (useBlackTheme) {
					setTheme(16974597);
				} else {
					if (useBlueTheme) {
						setTheme(16974596);
					}
				}
			}
		}

		// setTheme calls above must happen before super.onCreate so the inflated content uses that
		// theme.
		super.onCreate(savedInstanceState);

		Log.i("HomeSettingsAdvanceManagement", "onCreate()");

		addPreferencesFromResource(R.xml.advance_preferences);

		mActionBar = getActionBar();
		int curDispOptions = mActionBar.getDisplayOptions();
		// XOR flips DISPLAY_HOME_AS_UP, and the mask limits the change to that bit. If the option
		// is currently on it is turned off, and if off it is turned on.
		int newDispOptions = curDispOptions ^ ActionBar.DISPLAY_HOME_AS_UP;
		mActionBar.setDisplayOptions(newDispOptions, ActionBar.DISPLAY_HOME_AS_UP);

		mResetHomeScreenPreference = findPreference("reset_home_screen");
		if (mResetHomeScreenPreference != null) {
			mResetHomeScreenPreference
					.setOnPreferenceClickListener(HomeSettingsAdvanceManagement.this);
		}

		mRestartHomeScreenPreference = findPreference("restart_home_screen");
		if (mRestartHomeScreenPreference != null) {
			mRestartHomeScreenPreference
					.setOnPreferenceClickListener(HomeSettingsAdvanceManagement.this);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("HomeSettingsAdvanceManagement", "onPause()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("HomeSettingsAdvanceManagement", "onResume()");

		// The static flag is cleared here so only one resume consumes it.
		if (HomeSettings.sbConfigurationChanged) {
			HomeSettings.sbConfigurationChanged = false;
			Intent intent = new Intent();
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			mHapticFeedBackEnabled = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("HomeSettingsAdvanceManagement", "onDestroy()");

		mActionBar = null;
		mResetHomeScreenPreference = null;
		mRestartHomeScreenPreference = null;
	}

	/**
	 * Every options item, including Up, cancels without extras.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean bRet = true;

		// Only the two stored preferences are handled; returning false for others lets default
		// click handling proceed.
		if (preference.equals(mResetHomeScreenPreference)) // Reset Default Icons
		{
			// Dialog ids 0 and 1 match the branches of onCreateDialog; managed dialogs are created
			// once per id and then reused.
			showDialog(0);
		} else if (preference.equals(mRestartHomeScreenPreference)) // Restart Home Screen
		{
			showDialog(1);
		} else {
			bRet = false;
		}

		return bRet;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids other than 0 and 1 yield null.
		Dialog dialog = null;

		if (id == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.home_settings_reset_default_title)
					.setMessage(R.string.home_settings_reset_default)
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							})
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									Intent intent = new Intent();
									// Both extras are set explicitly so the caller always finds
									// exactly one of them true.
									intent.putExtra("resethomescreen", true);
									intent.putExtra("restarthomescreen", false);
									setResult(Activity.RESULT_OK, intent);
									finish();
								}
							});
			dialog = builder.create();
		} else if (id == 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.home_settings_restart_home_screen_title)
					.setMessage(R.string.home_settings_restart_home_screen)
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							})
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									Intent intent = new Intent();
									intent.putExtra("resethomescreen", false);
									intent.putExtra("restarthomescreen", true);
									setResult(Activity.RESULT_OK, intent);
									finish();
								}
							});
			dialog = builder.create();
		}

		return dialog;
	}
}
