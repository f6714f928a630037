/*
 * Presents the launcher's home-screen settings as a preference list backed by the private
 * "launchersettings.preferences" file, with one field holding each stored value. loadPreferences
 * fills those fields before onCreate binds each widget found in the chosen XML to them. Switch
 * toggles go through onPreferenceChange, menu entries through onPreferenceClick, and both persist
 * through saveData, which writes the key for one category plus two wallpaper change markers. Many
 * entries end the activity with a result code or extras that tell the caller what to show or
 * rebuild, either directly, after a sub-activity returns to onActivityResult, or when an icon
 * style broadcast arrives. The auto-rotation switch is re-synced with the system accelerometer
 * setting in onCreate, onResume and on regaining window focus.
 */
package com.almero.launcher3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

public class HomeSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener{
    private static final Settings.System mSystemSettings = new Settings.System();
    /**
     * Set in onCreate; used only to read the system ACCELEROMETER_ROTATION value, which decides
     * whether the rotation switch is enabled.
     */
    private ContentResolver mContentResolver;

    private SwitchPreference mHomeScreenLockPreference = null;			//Home Screen Lock check box
    /**
     * Stored under "homescreenlock" with default false; flipped, not read from the new value, on
     * each switch change, so it must always match the switch.
     */
    private boolean mbHomescreenLock = false;							//Saved Data

    private Preference mEditCanvasPreference = null;					//Edit Canvas Menu
    private Preference mIconStylePreference = null;						//Icon Style Menu

    /**
     * Defaults to Launcher.ICON_STYLE_DEFAULT; the background option, shape index and opacity
     * below are only exchanged with the picker when this holds one specific package name.
     */
    private String mIconStylePackage = null;							//Saved Data
    private boolean mbIconStyleBgOption = false;						//Saved Data
    private int mIconStyleShapeIndex = -1;								//Saved Data
    private int mIconStyleOpacity = 100;								//Saved Data
    private int mIconStyleTextSize = -1;								//Saved Data
    private boolean mbIconStyleShadow = true;							//Saved Data
    private int mIconStyleTextColor = -1;								//Saved Data

    private Preference mTransitionEffectAndSpeedPreference = null;		//Transition Effect
    private int mTransitionEffectIndex = 0;								//Saved Data
    /**
     * Indices 0 to 2 select a label from aTransitionSpeedTitleResId; any higher value, such as 3,
     * is shown as the numeric custom speed instead.
     */
    private int mTransitionSpeedIndex = 0;								//Saved Data
    /**
     * Percentage from getCustomDisplaySpeed, filled only when the speed index is 3 or the custom
     * flag is stored; otherwise it stays 0.
     */
    private int   mTransitionSpeedCustomValue = 0;

    /**
     * Indexed directly by mTransitionEffectIndex in makeTransitionEffectAndSpeedSubTitle, so the
     * stored effect index must lie in 0 to 9.
     */
    private int[] aTransitionEffectTitleResId = {R.string.transiton_effect_simple_view,
            R.string.transiton_effect_bend,
            R.string.transiton_effect_bend_depth,
            R.string.transiton_effect_none,
            R.string.transiton_effect_flip_book,
            R.string.transiton_effect_gallery,
            R.string.transiton_effect_flip_bookgallery,
            R.string.transiton_effect_cilinder,
            R.string.transiton_effect_sphere,
            R.string.transiton_effect_cube};
    /**
     * Order is fast, normal, slow for stored indices 0, 1, 2; there is no entry for the custom
     * index.
     */
    private int[] aTransitionSpeedTitleResId = {R.string.screen_transition_speed_fast,
            R.string.screen_transition_speed_normal,
            R.string.screen_transition_speed_slow};

    private SwitchPreference mFixedWallpaperPreference = null;			//Fixed Wallpaper check box
    private boolean mbFixedWallpaper = false;							//Saved Data

    private SwitchPreference mScreenLoopingPreference = null;			//Screen Looping Check box
    private boolean mbHomescreenLooping = false;						//Saved Data
    private boolean mbAllAppsLooping = false;							//Saved Data
    /**
     * Checked row of looping dialog 1: 0 means both areas, 1 home screen only, 2 all-apps only.
     */
    private int mScreenLoopingIndex = 0;
    /**
     * Master looping switch; while false, saveData writes false to every looping key whatever the
     * two per-area flags hold.
     */
    private boolean mbScreenLooping = false;

    private SwitchPreference mAutoScreenRotationPreference = null;		//Auto screen rotation check box
    private boolean mbAutoScreenRotation = false;						//Saved Data

    private Preference mHomeScreenGridStylePreference = null;			//Home Screen Grid Style
    private int mHomeScreenGridStyleIndex = 0;							//Saved Data

    private Preference mAdvancedManagementPreference = null;			//Advanced Management Menu

    private Preference mShowTipsPreference = null;						//Show Tips Menu

    private SharedPreferences mPreferences = null;
    /**
     * Every handler performs haptic feedback on the list view only while this is false; onResume
     * resets it to false.
     */
    private boolean mHapticFeedBackEnabled = false;

    /**
     * True when the system auto-rotate setting is nonzero; the app's own rotation choice is
     * applied and its switch enabled only in that case.
     */
    private boolean mSystemRotationState = false;
    /**
     * Set once a new grid style is chosen and the activity starts finishing, so
     * onWindowFocusChanged stops changing orientation during teardown.
     */
    private boolean mbForceEventBlock = false;

    private Preference mIconLabelPreference = null;						//Change Icon Label

    private Preference mHotseatBGStylePreference = null;				//Hotseat Background Style Setting
    /**
     * Summary mapping in onCreate: 1 wallpaper, 2 none, 3 translucent, any other value
     * transparent.
     */
    private int mHotseatBGStyleIndex = 0;								//Saved Data

    private SwitchPreference mLocatorVisiblePreference = null;          //Home screen locator
    private boolean mbLocatorVisible = false;                           //Saved Data for Homescreen locator

    private SwitchPreference mShowHotseatExtendedPagesPreference = null; //Show extended pages and icons extension
    /**
     * The switch shows the inverse of this value: it is checked when extended pages are hidden.
     */
    private boolean mbShowHotseatExtendedPages = true;

    /**
     * Static, so it outlives this instance; when true at onResume it is cleared and the activity
     * returns RESULT_OK and finishes.
     */
    public static boolean sbConfigurationChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // All three stay false when resources are unavailable, which leaves the default theme in
        // place.
        boolean use_theme_black = false;
        boolean use_theme_white = false;
        boolean use_theme_blue = false;
        Resources resources = getBaseContext().getResources();
        if(resources != null)
        {
            use_theme_black = resources.getBoolean(R.bool.use_theme_black);
            use_theme_white = resources.getBoolean(R.bool.use_theme_white);
            use_theme_blue = resources.getBoolean(R.bool.use_theme_blue);
        }

        // The theme must be set before super.onCreate and addPreferencesFromResource build the
        // views, or it would not apply to them.
        if (Launcher.USE_TRANSPARENT_STATUSBAR){
            if (use_theme_white|| use_theme_blue){
                setTheme(R.style.Theme_AppCompat_Light_Wallpaper);
            }else if (use_theme_black){
                setTheme(R.style.Theme_AppCompat_Wallpaper);
            }

        }else{
            if (use_theme_white){
                setTheme(16974596);             // WHITE THEME
            }else if (use_theme_black){
                setTheme(16974597);             // BASIC THEME
            }else if (use_theme_blue){
                setTheme(16974596);             // WHITE THEME
            }
        }
        super.onCreate(savedInstanceState);

        Log.i("HomeSettings", "onCreate()");

        // Which XML is loaded decides which keys exist, so any findPreference below can return
        // null and every widget is null-checked here and in later handlers.
        if(Model.is(7424)){
            addPreferencesFromResource(R.xml.homesettings_vision);
        }else{
            addPreferencesFromResource(R.xml.homesettings);
        }

        // Must run before the widgets are looked up, since their checked states and summaries are
        // taken from the fields it fills.
        loadPreferences();

        mVibrator = (Vibrator) getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
        mContentResolver = getContentResolver();

        mHomeScreenLockPreference = (SwitchPreference) findPreference("home_screen_items_lock_switch");
        if (mHomeScreenLockPreference != null) {
            mHomeScreenLockPreference.setChecked(mbHomescreenLock);
            mHomeScreenLockPreference.setOnPreferenceChangeListener(this);
        }

        mEditCanvasPreference = findPreference("go_canvasswitcher");
        if (mEditCanvasPreference != null) {
            mEditCanvasPreference.setOnPreferenceClickListener(this);
        }

        mIconStylePreference = findPreference("icon_style");
        if (mIconStylePreference != null) {
            mIconStylePreference.setOnPreferenceClickListener(this);

            // Title lookup falls back in two steps: the theme manager's title first, then the
            // package's own "theme_title" string; an empty result from both leaves an empty name
            // in the summary.
            String iconStyleName ="";
            LauncherAppState app = LauncherAppState.getInstance();
            ThemeManager themeManager = null;

            if(app != null)
                themeManager = app.getThemeManager();
            if(themeManager != null)
                iconStyleName = themeManager.getThemeTitle(mIconStylePackage);

            if (iconStyleName == null||iconStyleName.length()<1)
                iconStyleName = getIconStyleName(mIconStylePackage);

            mIconStylePreference.setSummary(String.format(getString(R.string.preference_apply_icon_style_content), iconStyleName));
        }

        mTransitionEffectAndSpeedPreference = findPreference("go_transitioneffect");
        if (mTransitionEffectAndSpeedPreference != null) {
            mTransitionEffectAndSpeedPreference.setOnPreferenceClickListener(this);
            // Built from the effect and speed indices just loaded; the entry itself finishes the
            // activity with a result code when clicked.
            mTransitionEffectAndSpeedPreference.setSummary(makeTransitionEffectAndSpeedSubTitle());
        }

        mFixedWallpaperPreference = (SwitchPreference) findPreference("fixed_wallpaper_switch");
        if (mFixedWallpaperPreference != null) {
            mFixedWallpaperPreference.setOnPreferenceChangeListener(this);
            mFixedWallpaperPreference.setChecked(mbFixedWallpaper);
        }

        mScreenLoopingPreference = (SwitchPreference) findPreference("screen_looping_switch");
        if(mScreenLoopingPreference != null) {
            mScreenLoopingPreference.setOnPreferenceChangeListener(this);
            mScreenLoopingPreference.setChecked(mbScreenLooping);
        }

        mAutoScreenRotationPreference = (SwitchPreference) findPreference("auto_screen_rotation_switch");
        if (mAutoScreenRotationPreference != null) {
            mAutoScreenRotationPreference.setOnPreferenceChangeListener(this);

            // A system value of 0 means auto-rotate is off; the switch then shows unchecked and
            // disabled, while the saved app value stays untouched and reappears once the system
            // setting is on again.
            mSystemRotationState = 0 != Settings.System.getInt(mContentResolver,Settings.System.ACCELEROMETER_ROTATION, 0);

            if (mSystemRotationState) {
                mAutoScreenRotationPreference.setChecked(mbAutoScreenRotation);
            }else{
                mAutoScreenRotationPreference.setChecked(false);
            }
            mAutoScreenRotationPreference.setEnabled(mSystemRotationState);

            // Locks to portrait only when the system allows rotation but the app preference
            // refuses it; in every other case the requested orientation is left as the manifest or
            // theme set it.
            if(mSystemRotationState && (!mbAutoScreenRotation))
                HomeSettings.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mHomeScreenGridStylePreference = findPreference("home_screen_grid_style");
        if(mHomeScreenGridStylePreference != null) {
            mHomeScreenGridStylePreference.setOnPreferenceClickListener(this);

            // Index 1 shows the 9x9 summary; 0 or any other value shows 7x7.
            if(mHomeScreenGridStyleIndex == 1)
                mHomeScreenGridStylePreference .setSummary(R.string.home_screen_grid_style_9x9);
            else
                mHomeScreenGridStylePreference .setSummary(R.string.home_screen_grid_style_7x7);
        }

        // Cleared so window focus changes resync rotation in this new instance.
        mbForceEventBlock = false;

        mAdvancedManagementPreference = findPreference("advanced_management");
        if(mAdvancedManagementPreference != null) {
            mAdvancedManagementPreference.setOnPreferenceClickListener(this);
        }

        mShowTipsPreference = findPreference("go_show_tips");
        if(mShowTipsPreference != null) {
            mShowTipsPreference.setOnPreferenceClickListener(this);
        }

        mIconLabelPreference = findPreference("icon_label");
        if(mIconLabelPreference != null) {
            mIconLabelPreference.setOnPreferenceClickListener(this);
            // With a text theme active the icon label entry stays visible but cannot be opened.
            if(AppsInfo.isTextTheme() == true) {
                mIconLabelPreference.setEnabled(false);
            }
        }

        mHotseatBGStylePreference = findPreference("launcher_bar_style");
        if(mHotseatBGStylePreference != null) {
            mHotseatBGStylePreference.setOnPreferenceClickListener(this);

            if(mHotseatBGStyleIndex == 1)
                mHotseatBGStylePreference.setSummary(R.string.launcher_bar_bg_style_wallpaper);
            else if(mHotseatBGStyleIndex == 2)
                mHotseatBGStylePreference.setSummary(R.string.launcher_bar_bg_style_none);
            else if(mHotseatBGStyleIndex == 3)
                mHotseatBGStylePreference.setSummary(R.string.launcher_bar_bg_style_translucent);
            else
                mHotseatBGStylePreference.setSummary(R.string.launcher_bar_bg_style_transparent);
        }

        mLocatorVisiblePreference = (SwitchPreference)findPreference("display_locator");
        if(mLocatorVisiblePreference != null) {
            mLocatorVisiblePreference.setOnPreferenceChangeListener(this);
            mLocatorVisiblePreference.setChecked(mbLocatorVisible);
        }

        mShowHotseatExtendedPagesPreference = (SwitchPreference)findPreference("show_hotseat_extended_pages_switch");
        if(mShowHotseatExtendedPagesPreference != null) {
            mShowHotseatExtendedPagesPreference.setOnPreferenceChangeListener(this);
            // Inverted on purpose to match the stored flag's meaning; onPreferenceChange flips the
            // field on every toggle, so the two stay opposite.
            mShowHotseatExtendedPagesPreference.setChecked(!mbShowHotseatExtendedPages);
        }

        // Receives the icon style picker's broadcast; the receiver registered here is removed in
        // onDestroy, and the two calls must stay paired.
        mIconStyleFilter = new IntentFilter();
        mIconStyleFilter.addAction("com.almero.launcher2.action.RESULT_ICON_STYLE");
        registerReceiver(mIconStyleReceiver, mIconStyleFilter);
    }

    /**
     * Reads the "theme_title" string from the named package's resources; a null or empty name
     * returns "" at once, and any failure such as a missing package or resource is logged and also
     * yields "".
     */
    private String getIconStyleName(String packageName)
    {
        String label = "";
        Resources res = null;

        if(packageName == null || packageName.length() < 1) {
            Log.w("HomeSettings","getIconStyleName(): Error for package name ["+packageName+"]");
            return label;
        }

        try {
            PackageManager pm = getPackageManager();
            res = pm.getResourcesForApplication(packageName);

            int resId = res.getIdentifier("theme_title", "string", packageName);
            label = (String)res.getText(resId);

        }catch (Exception e) {
            Log.w("HomeSettings", "getIconStyleName("+packageName+") : got Error - "+e);
        }

        return label;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("HomeSettings", "onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("HomeSettings", "onResume()");

        // The flag is cleared before finishing so a later opening of this screen does not close
        // itself immediately.
        if(sbConfigurationChanged) {
            sbConfigurationChanged = false;

            Intent result = new Intent();
            setResult(RESULT_OK,result);

            finish();
        }else {
            mHapticFeedBackEnabled = false;

            // The system toggle may have changed while this screen was in the background, so
            // rotation is re-read; when allowed, UNSPECIFIED lets the sensor decide and PORTRAIT
            // locks it, according to the app preference.
            if(mAutoScreenRotationPreference != null) {
                mSystemRotationState = 0 != Settings.System.getInt(mContentResolver,Settings.System.ACCELEROMETER_ROTATION, 0);

                if (mSystemRotationState) {
                    mAutoScreenRotationPreference.setChecked(mbAutoScreenRotation);

                    if(mbAutoScreenRotation)
                        HomeSettings.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    else
                        HomeSettings.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }else{
                    mAutoScreenRotationPreference.setChecked(false);
                }
                mAutoScreenRotationPreference.setEnabled(mSystemRotationState);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i("HomeSettings", "onDestroy()");

        // Dropping the widget references makes later null checks in any late callback skip their
        // work.
        mHomeScreenLockPreference = null;
        mEditCanvasPreference = null;
        mIconStylePreference = null;
        mTransitionEffectAndSpeedPreference = null;
        mFixedWallpaperPreference = null;
        mScreenLoopingPreference = null;
        mAutoScreenRotationPreference = null;
        mHomeScreenGridStylePreference = null;
        mAdvancedManagementPreference = null;
        mShowTipsPreference = null;

        mIconLabelPreference = null;
        mHotseatBGStylePreference = null;
        mLocatorVisiblePreference = null;
        mShowHotseatExtendedPagesPreference = null;

        mPreferences = null;

        // Matches the single registerReceiver call in onCreate; unregistering a receiver that is
        // not registered throws.
        unregisterReceiver(mIconStyleReceiver);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Skipped after a grid style change has begun finishing the activity, so orientation is
        // not reapplied during teardown.
        if(mbForceEventBlock) return;
        if (hasFocus) {
            // Same resync as onResume, which also catches a system rotation change made while the
            // window lost focus but the activity stayed resumed.
            if(mAutoScreenRotationPreference != null) {
                mSystemRotationState = 0 != Settings.System.getInt(mContentResolver,
                        Settings.System.ACCELEROMETER_ROTATION, 0);

                if (mSystemRotationState) {
                    mAutoScreenRotationPreference.setChecked(mbAutoScreenRotation);
                    if(mbAutoScreenRotation)
                        HomeSettings.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    else
                        HomeSettings.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }else{
                    mAutoScreenRotationPreference.setChecked(false);
                }
                mAutoScreenRotationPreference.setEnabled(mSystemRotationState);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: each id is built on its first showDialog call and then reused by the
        // Activity; id 1 picks looping areas, id 2 the grid style, any other id returns null.
        Dialog dialog = null;
        switch (id) {
            case 1:
                dialog = new AlertDialog.Builder(HomeSettings.this)
                        .setTitle(R.string.dialog_select_screen_looping)
                        .setSingleChoiceItems(R.array.screen_looping_entries, mScreenLoopingIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs after onPreferenceChange has already set mbScreenLooping to
                                // true, so the saveData calls here write the chosen flags rather
                                // than all false.
                                mScreenLoopingIndex = which;

                                dialog.cancel();
                                // Either category string reaches the same saveData branch, so all
                                // three looping keys are rewritten in every case.
                                if(which == 1){//CASE HOMESCREEN ONLY
                                    mbHomescreenLooping = true;
                                    mbAllAppsLooping = false;
                                    saveData("homescreenlooping");
                                }else if(which == 2){//CASE APPS ONLY
                                    mbHomescreenLooping = false;
                                    mbAllAppsLooping = true;
                                    saveData("allappslooping");
                                }else{ //CASE BOTH
                                    mbHomescreenLooping = true;
                                    mbAllAppsLooping = true;
                                    saveData("homescreenlooping");
                                }
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_cancel,
                                new DialogInterface.OnClickListener() {
                                    // Cancelling means the switch turned on without a choice, so
                                    // the master flag is flipped back to false and saveData stores
                                    // false for every looping key.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if(mScreenLoopingPreference != null) {
                                            mbScreenLooping = !mbScreenLooping;
                                            mScreenLoopingPreference.setChecked(mbScreenLooping);
                                        }
                                        saveData("homescreenlooping");
                                        dialog.cancel();
                                    }
                                })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // Only ACTION_UP is handled so one back press toggles once;
                                // returning false lets the dialog still process back and cancel
                                // itself.
                                if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                                    if(mScreenLoopingPreference != null) {
                                        mbScreenLooping = !mbScreenLooping ? true:false;
                                        mScreenLoopingPreference.setChecked(mbScreenLooping);
                                    }
                                    saveData("homescreenlooping");
                                }
                                return false;
                            }
                        })
                        .create();
                break;

            case 2: // HOME SCREEN GRID STYLE
                dialog = new AlertDialog.Builder(HomeSettings.this)
                        .setTitle(R.string.dialog_select_grid_style)
                        .setSingleChoiceItems(R.array.home_screen_grid_style_entries, mHomeScreenGridStyleIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Picking the current index only re-saves it; a new index is
                                // saved, every entry disabled so nothing else can be changed while
                                // finishing, and RESULT_OK returned with an empty intent.
                                dialog.cancel();
                                if(mHomeScreenGridStyleIndex == which){
                                    saveData("homescreengridstyleindex");
                                } else {
                                    mHomeScreenGridStyleIndex = which;
                                    saveData("homescreengridstyleindex");
                                    // Set before finish so the focus change caused by closing the
                                    // dialog does not reapply orientation.
                                    mbForceEventBlock = true;

                                    if(mHomeScreenLockPreference != null)
                                        mHomeScreenLockPreference.setEnabled(false);
                                    if(mEditCanvasPreference != null)
                                        mEditCanvasPreference.setEnabled(false);
                                    if(mIconStylePreference != null)
                                        mIconStylePreference.setEnabled(false);
                                    if(mTransitionEffectAndSpeedPreference != null)
                                        mTransitionEffectAndSpeedPreference.setEnabled(false);
                                    if(mFixedWallpaperPreference != null)
                                        mFixedWallpaperPreference.setEnabled(false);
                                    if(mScreenLoopingPreference != null)
                                        mScreenLoopingPreference.setEnabled(false);
                                    if(mAutoScreenRotationPreference != null)
                                        mAutoScreenRotationPreference.setEnabled(false);
                                    if(mHomeScreenGridStylePreference != null)
                                        mHomeScreenGridStylePreference.setEnabled(false);
                                    if(mAdvancedManagementPreference != null)
                                        mAdvancedManagementPreference.setEnabled(false);
                                    if(mShowTipsPreference != null)
                                        mShowTipsPreference.setEnabled(false);

                                    if(mIconLabelPreference != null)
                                        mIconLabelPreference.setEnabled(false);
                                    if(mHotseatBGStylePreference != null)
                                        mHotseatBGStylePreference.setEnabled(false);
                                    if(mLocatorVisiblePreference != null)
                                        mLocatorVisiblePreference.setEnabled(false);
                                    if(mShowHotseatExtendedPagesPreference != null)
                                        mShowHotseatExtendedPagesPreference.setEnabled(false);

                                    Intent result = new Intent();
                                    setResult(RESULT_OK,result);

                                    finish();
                                }
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_cancel,
                                new DialogInterface.OnClickListener() {
                                    // Cancel leaves the index unchanged, so this save rewrites the
                                    // stored value as it was.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                        saveData("homescreengridstyleindex");
                                    }
                                })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // Back on ACTION_UP behaves like cancel; returning false keeps the
                                // dialog's own back handling.
                                if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                                    dialog.cancel();
                                    saveData("homescreengridstyleindex");
                                }
                                return false;
                            }
                        })
                        .create();
                break;
        }
        return dialog;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    }

    /**
     * Opens the preferences file lazily; saveData does the same, so either may run first.
     */
    private void loadPreferences() {
        if(mPreferences == null)
            mPreferences = getBaseContext().getSharedPreferences("launchersettings.preferences", Context.MODE_PRIVATE);
        mbHomescreenLock = mPreferences.getBoolean("homescreenlock", false);

        mIconStylePackage = mPreferences.getString("iconstylepackage", Launcher.ICON_STYLE_DEFAULT);
        mbIconStyleBgOption = mPreferences.getBoolean("iconstylebgoption", false);
        mIconStyleShapeIndex = mPreferences.getInt("iconstyleshape", -1);
        mIconStyleOpacity = mPreferences.getInt("iconstyleopacity", 100);
        mIconStyleTextSize = mPreferences.getInt("iconstyletextsize", -1);
        mbIconStyleShadow = mPreferences.getBoolean("iconstyleshadow", true);
        mIconStyleTextColor = mPreferences.getInt("iconstyletextcolor", -1);

        mbFixedWallpaper = mPreferences.getBoolean("fixedwallpaper", false);
        // Defaults of true here, and for all-apps looping, the locator and extended pages, apply
        // on first run before any key exists.
        mbAutoScreenRotation = mPreferences.getBoolean("autoscreenrotation", true);
        mbHomescreenLooping = mPreferences.getBoolean("homescreenlooping", false);
        mbAllAppsLooping = mPreferences.getBoolean("allappslooping", true);
        mHomeScreenGridStyleIndex = mPreferences.getInt("homescreengridstyleindex", 0);

        mbLocatorVisible = mPreferences.getBoolean("showlocator", true);
        mHotseatBGStyleIndex = mPreferences.getInt("hotseatbgstyleindex", 0);
        mbShowHotseatExtendedPages = mPreferences.getBoolean("showhotseatextendedpages", true);

        mTransitionEffectIndex = mPreferences.getInt("screentransitioneffectindex", 0);
        mTransitionSpeedIndex = mPreferences.getInt("screentransitionspeedindex", 0);

        // Index 3 marks a custom speed; the flag alone also triggers the conversion, while
        // mPreferences is already open, so getCustomDisplaySpeed does not return its early 0.
        if(mTransitionSpeedIndex == 3 || mPreferences.getBoolean("screentransitioncustomset", false)){
            mTransitionSpeedCustomValue = getCustomDisplaySpeed();
        }

        // Derives the master switch and dialog row; for example with the defaults, home false and
        // apps true, the index is 2 and looping is on; with both false the switch is off and both
        // flags are reset to true so turning it on preselects both.
        mbScreenLooping = true;
        if(mbHomescreenLooping && mbAllAppsLooping) //CASE BOTH
            mScreenLoopingIndex = 0;
        else if(mbHomescreenLooping)
            mScreenLoopingIndex = 1;
        else if(mbAllAppsLooping)//CASE APPS ONLY
            mScreenLoopingIndex = 2;
        else {
            mScreenLoopingIndex = 0;
            mbHomescreenLooping = true;
            mbAllAppsLooping = true;
            mbScreenLooping = false;
        }

        // The markers are still 2 when this runs from onCreate, so each opening of the screen
        // resets the stored markers to 2.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt("TAG_LOOPING_WALLPAPER_CHANGED_VALUE", mLoopingWallpaperChangedValue);
        editor.putInt("TAG_FIXED_WALLPAPER_CHANGED_VALUE", mFixedWallpaperChangedValue);
        editor.commit();
    }

    /**
     * Writes only the key for the given category, then the two markers; an unknown category writes
     * just the markers. commit is synchronous, so values are on disk before any following finish
     * hands results to the caller.
     */
    private void saveData(String category) {
        if(mPreferences == null)
            mPreferences = getBaseContext().getSharedPreferences("launchersettings.preferences", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = mPreferences.edit();

        if(category.equals("homescreenlock")){
            editor.putBoolean("homescreenlock", mbHomescreenLock);
        }else if (category.equals("iconstylepackage")){
            editor.putString("iconstylepackage", mIconStylePackage);
        }else if (category.equals("iconstylebgoption")){
            editor.putBoolean("iconstylebgoption", mbIconStyleBgOption);
        }else if (category.equals("iconstyleshape")){
            editor.putInt("iconstyleshape", mIconStyleShapeIndex);
        }else if (category.equals("iconstyleopacity")){
            editor.putInt("iconstyleopacity", mIconStyleOpacity);
        }else if (category.equals("iconstyletextsize")){
            editor.putInt("iconstyletextsize", mIconStyleTextSize);
        }else if (category.equals("iconstyleshadow")){
            editor.putBoolean("iconstyleshadow", mbIconStyleShadow);
        }else if (category.equals("iconstyletextcolor")){
            editor.putInt("iconstyletextcolor", mIconStyleTextColor);
        }else if (category.equals("fixedwallpaper")){
            editor.putBoolean("fixedwallpaper", mbFixedWallpaper);
        }else if(category.equals("homescreenlooping") || category.equals("allappslooping")){
            // "launcherbarlooping" always mirrors the home screen flag; with the master switch off
            // all three keys are stored false while the fields keep the last area choice.
            if(mbScreenLooping) {
                editor.putBoolean("homescreenlooping", mbHomescreenLooping);
                editor.putBoolean("launcherbarlooping", mbHomescreenLooping);
                editor.putBoolean("allappslooping", mbAllAppsLooping);
            } else {
                editor.putBoolean("homescreenlooping", false);
                editor.putBoolean("launcherbarlooping", false);
                editor.putBoolean("allappslooping", false);
            }
        }else if(category.equals("autoscreenrotation")) {
            editor.putBoolean("autoscreenrotation", mbAutoScreenRotation);
        }else if(category.equals("homescreengridstyleindex")) {
            editor.putInt("homescreengridstyleindex", mHomeScreenGridStyleIndex);
        }else if(category.equals("showlocator")) {
            editor.putBoolean("showlocator", mbLocatorVisible);
        }else if(category.equals("hotseatbgstyleindex")) {
            editor.putInt("hotseatbgstyleindex", mHotseatBGStyleIndex);
        }else if(category.equals("showhotseatextendedpages")) {
            editor.putBoolean("showhotseatextendedpages", mbShowHotseatExtendedPages);
        }

        // Written on every save so the last toggle's 0 or 1 stays in the file; 2 remains until a
        // wallpaper or looping toggle changes it.
        editor.putInt("TAG_LOOPING_WALLPAPER_CHANGED_VALUE", mLoopingWallpaperChangedValue);
        editor.putInt("TAG_FIXED_WALLPAPER_CHANGED_VALUE", mFixedWallpaperChangedValue);

        editor.commit();

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object objValue) {
        boolean bResult = true;

        if(preference.equals(mHomeScreenLockPreference)) {
            if(!mHapticFeedBackEnabled && getListView()!=null)
                getListView().performHapticFeedback(Haptic.VIRTUAL_KEY);

            mbHomescreenLock = !mbHomescreenLock;
            saveData("homescreenlock");

        }else if(preference.equals(mFixedWallpaperPreference)) {
            if(!mHapticFeedBackEnabled && getListView()!=null)
                getListView().performHapticFeedback(Haptic.VIRTUAL_KEY);

            // Records the direction of the change: turning fixed wallpaper off gives 0, turning it
            // on gives 1.
            if(mbFixedWallpaper)//If fixedwall paper value is true then value is changed false
                mFixedWallpaperChangedValue = 0;
            else if(!mbFixedWallpaper)//If fixedwall paper value is false then value is changed true
                mFixedWallpaperChangedValue = 1;

            mbFixedWallpaper = !mbFixedWallpaper;

            saveData("fixedwallpaper");

        }else if(preference.equals(mScreenLoopingPreference)) {
            if(!mHapticFeedBackEnabled && getListView()!=null)
                getListView().performHapticFeedback(Haptic.VIRTUAL_KEY);

            // Turning looping off gives 0; turning it on gives 1 only when the home screen flag is
            // true, otherwise the marker keeps its last value.
            if(mbScreenLooping) // Looping Wallpaper 1->0
                mLoopingWallpaperChangedValue = 0;
            else if(!mbScreenLooping && mbHomescreenLooping) // Looping Wallpaper 0->1(HomeScreen)
                mLoopingWallpaperChangedValue = 1;

            // On one model check the area flags are set directly; otherwise showDialog(1) returns
            // at once, so the flip and save below run first and the dialog's handlers overwrite
            // the flags once the user chooses.
            if(mbScreenLooping) {
                if(Model.is(4)) {
                    mbHomescreenLooping = false;
                    mbAllAppsLooping = false;
                }
            } else {
                if(Model.is(4)) {
                    mbHomescreenLooping = true;
                    mbAllAppsLooping = true;
                } else {
                    showDialog(1);
                }
            }

            mbScreenLooping = !mbScreenLooping;
            saveData("homescreenlooping");

        }else if(preference.equals(mAutoScreenRotationPreference)){
            // A handler can still fire after onDestroy cleared the field, and the check above
            // would then have matched a null argument.
            if(mAutoScreenRotationPreference == null) return bResult;
            if(!mHapticFeedBackEnabled && getListView()!=null)
                getListView().performHapticFeedback(Haptic.VIRTUAL_KEY);

            mbAutoScreenRotation = !mbAutoScreenRotation;
            // The new choice is applied only when the system allows rotation; otherwise it is just
            // saved for later.
            if(mSystemRotationState) {
                if(mbAutoScreenRotation)
                    HomeSettings.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                else
                    HomeSettings.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            saveData("autoscreenrotation");

        }else if(preference.equals(mLocatorVisiblePreference)) {
            if(!mHapticFeedBackEnabled && getListView()!=null)
                getListView().performHapticFeedback(Haptic.VIRTUAL_KEY);

            mbLocatorVisible = !mbLocatorVisible;
            saveData("showlocator");

        }else if(preference.equals(mShowHotseatExtendedPagesPreference)) {
            if(!mHapticFeedBackEnabled && getListView()!=null)
                getListView().performHapticFeedback(Haptic.VIRTUAL_KEY);

            mbShowHotseatExtendedPages = !mbShowHotseatExtendedPages;
            saveData("showhotseatextendedpages");

        }else {
            bResult = false;
        }

        return bResult;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean bResult = true;

        if(preference.equals(mEditCanvasPreference)) {
            if(!mHapticFeedBackEnabled && getListView()!=null)
                getListView().performHapticFeedback(Haptic.VIRTUAL_KEY);

            Intent result = new Intent();
            setResult(Launcher.RESULT_SHOW_CANVAS_SWITCHER, result);
            finish();

        } else if(preference.equals(mIconStylePreference)) {
            if(!mHapticFeedBackEnabled && getListView()!=null)
                getListView().performHapticFeedback(Haptic.VIRTUAL_KEY);

            // Resolved by action, so any activity handling it may answer, either through
            // onActivityResult or through the broadcast registered in onCreate.
            Intent intent = new Intent();
            intent.setAction("com.almero.app.iconstyleagent.action.VEGA_ICON_STYLE");
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra("enter_from_home", true);
            intent.putExtra("show_download_tab", false);
            // Current background option, shape and opacity are passed only for that one package,
            // matching what the receiver reads back.
            if("com.almero.vegaicontheme.facade".equals(mIconStylePackage)) {
                intent.putExtra("iconstylebgoption", mbIconStyleBgOption);
                intent.putExtra("iconstyleshape", mIconStyleShapeIndex);
                intent.putExtra("iconstyleopacity", mIconStyleOpacity);
            }

            startActivityForResult(intent, 1);

        } else if(preference.equals(mTransitionEffectAndSpeedPreference)) {
            if(!mHapticFeedBackEnabled && getListView()!=null)
                getListView().performHapticFeedback(Haptic.VIRTUAL_KEY);

            Intent result = new Intent();
            setResult(Launcher.RESULT_SHOW_TRANSITION_EFFECT, result);
            finish();

        } else if(preference.equals(mHomeScreenGridStylePreference)) {
            // Opens grid dialog 2 without the haptic feedback the other entries give.
            showDialog(2);

        }else if(preference.equals(mShowTipsPreference)) {
            if(!mHapticFeedBackEnabled && getListView()!=null)
                getListView().performHapticFeedback(Haptic.VIRTUAL_KEY);

            Intent result = new Intent();
            setResult(Launcher.RESULT_SHOW_TIPS, result);
            finish();

        }else if(preference.equals(mAdvancedManagementPreference)) {
            if(!mHapticFeedBackEnabled && getListView()!=null)
                getListView().performHapticFeedback(Haptic.VIRTUAL_KEY);

            Intent intent = new Intent(this, HomeSettingsAdvanceManagement.class);
            // SINGLE_TOP with REORDER_TO_FRONT brings an existing instance forward instead of
            // stacking a second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            startActivityForResult(intent, 3);

        }else if(preference.equals(mIconLabelPreference)) {
            if(!mHapticFeedBackEnabled && getListView()!=null)
                getListView().performHapticFeedback(Haptic.VIRTUAL_KEY);

            Intent intent = new Intent(this, HomeSettingsChangeIconLabelInfo.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent, 4);

        }else if(preference.equals(mHotseatBGStylePreference)) {
            if(!mHapticFeedBackEnabled && getListView()!=null)
                getListView().performHapticFeedback(Haptic.VIRTUAL_KEY);

            Intent intent = new Intent(this, HomeSettingsSelectHotseatBGStyle.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent, 5);

        }else {
            bResult = false;
        }
        return bResult;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code leaves this screen open. Each branch reads extras from data
        // without a null check, so those activities must return an intent with RESULT_OK.
        if(resultCode == RESULT_OK) {
            if(requestCode == 1) {
                // A missing "iconstylepackage" extra makes getStringExtra return null, and that
                // null is then stored.
                boolean changed_allicons = data.getBooleanExtra("changeallicons", false);
                boolean restartlauncher = data.getBooleanExtra("restarthomescreen", false);

                mIconStylePackage = data.getStringExtra("iconstylepackage");
                saveData("iconstylepackage");

                Intent result = new Intent();
                result.putExtra("changeallicons", changed_allicons);
                result.putExtra("resethomescreen", false);
                result.putExtra("restarthomescreen", restartlauncher);

                setResult(RESULT_OK,result);

                finish();
            }else if(requestCode == 3) {
                // Passes the advanced screen's reset and restart flags straight through to the
                // caller.
                boolean reset = data.getBooleanExtra("resethomescreen", false);
                boolean restart = data.getBooleanExtra("restarthomescreen", false);

                Intent result = new Intent();
                result.putExtra("resethomescreen", reset);
                result.putExtra("restarthomescreen", restart);

                setResult(RESULT_OK,result);
                finish();
            }else if(requestCode == 4) {
                // Only a restart can follow an icon label change; reset is always false here.
                boolean restart = data.getBooleanExtra("restarthomescreen", false);
                Intent result = new Intent();
                result.putExtra("resethomescreen", false);
                result.putExtra("restarthomescreen", restart);
                setResult(RESULT_OK, result);
                finish();
            }else if(requestCode == 5) {
                // Keeps the previous index when the extra is absent; the result intent carries no
                // extras, so the caller reads the new style from the preferences file.
                mHotseatBGStyleIndex = data.getIntExtra("hotseatbgstyleindex", mHotseatBGStyleIndex);
                saveData("hotseatbgstyleindex");

                Intent result = new Intent();
                setResult(RESULT_OK, result);
                finish();
            }
        }
    }

    /**
     * Builds "<effect label> <effect name> <speed label> <speed>"; for example effect index 1 and
     * speed index 3 with custom value 50 end in the bend name followed by the speed label and
     * "50".
     */
    private String makeTransitionEffectAndSpeedSubTitle() {
        Context ct = getBaseContext();

        StringBuilder sb = new StringBuilder(ct.getString(R.string.transition_effect));
        sb.append(" ");
        sb.append(ct.getString(aTransitionEffectTitleResId[mTransitionEffectIndex]));
        sb.append(" ");
        sb.append(ct.getString(R.string.transition_speed));
        sb.append(" ");

        if(mTransitionSpeedIndex > aTransitionSpeedTitleResId.length-1){
            sb.append(String.valueOf(mTransitionSpeedCustomValue));
        } else {
            sb.append(ct.getString(aTransitionSpeedTitleResId[mTransitionSpeedIndex]));
        }

        return sb.toString();
    }

    /**
     * Maps the stored speed, default 350, from the range 600 down to 100 onto 0 to 100 as |s -
     * 600| / 5, truncated: 350 gives 50, 100 gives 100, 600 gives 0, and 700 gives 20.
     */
    private int getCustomDisplaySpeed(){
        int nCustomSpeed;
        int nToPosVal=600; //fast to slow
        int nFromPosVal = 100; //slow to fast

        // Returns 0 if the preferences file has not been opened yet.
        if(mPreferences == null)
            return 0;

        nCustomSpeed = mPreferences.getInt("screentransitioncustomspeed", 350);
        nCustomSpeed = (int)((Math.abs(nCustomSpeed - nToPosVal))/(Math.abs(nFromPosVal - nToPosVal)/(float)100));

        return nCustomSpeed;
    }

    private Vibrator mVibrator;				// Vibrator
    private IntentFilter mIconStyleFilter;
    /**
     * 2 means no change in this session; toggles set 0 for off and 1 for on, and saveData copies
     * both into the file.
     */
    private int mFixedWallpaperChangedValue = 2;
    private int mLoopingWallpaperChangedValue = 2;

    /**
     * Lets the icon style picker report back without an activity result: it stores the new package
     * and, for that one package, the background option, shape and opacity, then finishes only when
     * a restart or full icon reload is requested.
     */
    private final BroadcastReceiver mIconStyleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            if(data == null)
                return;

            String action = data.getAction();
            if("com.almero.launcher2.action.RESULT_ICON_STYLE".equals(action)) {

                Intent sendData = null;
                boolean reload_app = data.getBooleanExtra("changeallicons", false);
                boolean restart = data.getBooleanExtra("restarthomescreen", false);

                mIconStylePackage = data.getStringExtra("iconstylepackage");
                saveData("iconstylepackage");

                if("com.almero.vegaicontheme.facade".equals(mIconStylePackage)) {
                    mbIconStyleBgOption = data.getBooleanExtra("iconstylebgoption", false);
                    saveData("iconstylebgoption");
                    mIconStyleShapeIndex = data.getIntExtra("iconstyleshape", -1);
                    saveData("iconstyleshape");
                    mIconStyleOpacity = data.getIntExtra("iconstyleopacity", 100);
                    saveData("iconstyleopacity");
                }

                // With neither flag set the settings stay open, but the new package is already
                // saved.
                if(restart || reload_app) {
                    sendData = new Intent();
                    sendData.putExtra("changeallicons", reload_app);
                    sendData.putExtra("resethomescreen", false);
                    sendData.putExtra("restarthomescreen", restart);

                    HomeSettings.this.setResult(RESULT_OK,sendData);
                    HomeSettings.this.finish();
                }
            }
        }
    };
}
