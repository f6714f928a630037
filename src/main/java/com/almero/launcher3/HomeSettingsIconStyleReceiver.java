/*
 * Handles the apply-icon-style broadcast by storing the chosen icon style package in
 * launchersettings.preferences, and for the facade package also its background option, shape index
 * and opacity. The fields carry those extras from onReceive into saveIconStylePackage within one
 * broadcast. When the saved settings changed in a way that needs reloading, or when clearing
 * customized icons reports so, the process is ended with System.exit.
 */
package com.almero.launcher3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class HomeSettingsIconStyleReceiver extends BroadcastReceiver 
{
	private boolean mbIconStyleBgOption = false;
	private int mIconStyleShapeIndex = -1;
	private int mIconStyleOpacity = 100;

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = null;

		if (intent != null) 
		{
			action = intent.getAction();
		}

		// Calling equals on the literal keeps a null intent or action from throwing.
		if ("com.almero.launcher2.action.APPLY_ICON_STYLE".equals(action)) 
		{
			String packageName = intent.getStringExtra("iconstylepackage");
			boolean bChangeAllIcons = intent.getBooleanExtra("changeallicons", false);
			boolean bRestart = false;

			if("com.almero.vegaicontheme.facade".equals(packageName))
			{
				mbIconStyleBgOption = intent.getBooleanExtra("iconstylebgoption", false);
				mIconStyleShapeIndex = intent.getIntExtra("iconstyleshape", -1);
				mIconStyleOpacity = intent.getIntExtra("iconstyleopacity", 100);
			}

			// Preferences are always saved before the exit decision.
			bRestart |= saveIconStylePackage(context, packageName, bChangeAllIcons);

			if (bRestart) 
			{
				// Reached only after commit has written the preferences synchronously.
				System.exit(0);
			}
		}
	}

	private boolean saveIconStylePackage(Context context, String packageName, boolean bChangeAllIcons)
	{
		boolean bRestart = false;

		if (packageName != null) 
		{
			SharedPreferences sp = context.getSharedPreferences("launchersettings.preferences", Context.MODE_PRIVATE);
			Editor spEdit = sp.edit();
			// A stored package that differs from the new one, including the default when nothing
			// is stored, requires a restart.
			String currPackage = sp.getString("iconstylepackage", Launcher.ICON_STYLE_DEFAULT);

			if((currPackage != null) && !currPackage.equals(packageName))
			{
				bRestart = true;
			}
			spEdit.putString("iconstylepackage", packageName);

			if("com.almero.vegaicontheme.facade".equals(packageName))
			{
				boolean currBgOption = sp.getBoolean("iconstylebgoption", false);
				int currShapeIndex = sp.getInt("iconstyleshape", -1);
				int currOpacity = sp.getInt("iconstyleopacity", 100);

				spEdit.putBoolean("iconstylebgoption", mbIconStyleBgOption);
				spEdit.putInt("iconstyleshape", mIconStyleShapeIndex);
				spEdit.putInt("iconstyleopacity", mIconStyleOpacity);

				// A restart is needed when the background option toggles, or when it stays on and
				// the shape or opacity changes. With the option off before and after, an opacity
				// change from 100 to 50 does not trigger one.
				if( (mbIconStyleBgOption != currBgOption) || 
				   ((currBgOption == true) && ((mIconStyleShapeIndex != currShapeIndex) || (mIconStyleOpacity != currOpacity))) )
				{
					bRestart = true;
				}
			}
			spEdit.commit();
		}

		// Runs even when packageName is null, so customized icons can be cleared without a package
		// change.
		if (bChangeAllIcons) // remove customized icons if user selects Change All Icons
		{
			bRestart |= LauncherAppState.removeCustomizedIcons(context, false);
		}

		return bRestart;
	}
}
