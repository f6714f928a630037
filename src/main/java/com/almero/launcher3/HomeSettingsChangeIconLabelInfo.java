/*
 * Lets the user preview and choose how home-screen shortcuts are drawn: icon plus label, icon only
 * or label only, label shadow, and label colour. It also has an option spinner whose meaning the
 * launcher applies elsewhere. onCreate loads the saved values from the
 * "launchersettings.preferences" file into working fields and keeps a second copy of each as its
 * starting value. Buttons, switches, the spinner, the palette and the colour swatches change only
 * the working fields and the preview. Apply, or confirming the leave dialog, writes the fields
 * back with saveData and returns "restarthomescreen". Leaving with unchanged values returns
 * RESULT_CANCELED. While the colour picker is open, a tap on most controls, or a touch outside the
 * picker, only closes it.
 */
package com.almero.launcher3;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

public class HomeSettingsChangeIconLabelInfo extends Activity implements View.OnClickListener,
	CompoundButton.OnCheckedChangeListener, ColorPalette.Callback {
	/**
	 * View ids of the eight colour swatches, in the same order as DEFAULT_COLOR_RGB.
	 * initDefaultColorSelectView replaces each swatch's id with its index in this array.
	 */
	public final static int[]  DEFAULT_COLOR_IDS = {R.id.iconlabelcolor1, R.id.iconlabelcolor2, R.id.iconlabelcolor3,
			R.id.iconlabelcolor4, R.id.iconlabelcolor5, R.id.iconlabelcolor6, R.id.iconlabelcolor7, R.id.iconlabelcolor8};
	/**
	 * ARGB colour for each swatch, indexed like DEFAULT_COLOR_IDS. The last entry belongs to the
	 * swatch that opens the colour picker, so a click never applies it as a label colour.
	 */
	public final static int[]  DEFAULT_COLOR_RGB = {0xFF000000, 0xFFFFFFFF, 0xFFECF007, 0xFFFF0008, 0xFF9620C1, 0xFF005ED2,
		0xFF85D403, 0xFFFEA31F};
	/**
	 * Same RGB values as DEFAULT_COLOR_RGB, but with alpha 0x33 instead of 0xFF.
	 */
	public final static int[]  DIMMED_COLOR_RGB = {0x33000000, 0x33FFFFFF, 0x33ECF007, 0x33FF0008, 0x339620C1, 0x33005ED2,
		0x3385D403, 0x33FEA31F};
	/**
	 * Drawable resource names for the three preview shortcuts. Index i fills
	 * mShortcutIconDrawable[i] and shortcut i+1.
	 */
	final static String[] PREVIEW_ICON_RES_NAME = {"apps_icon_weather", "apps_icon_music", "apps_icon_camera"};

    private ContentResolver mContentResolver;

	private ActionBar mActionBar	= null;
	private SharedPreferences mPreferences = null;
	private TextView  mLabelColorTitle		= null;
	private TextView  mShortcut1			= null;
	private TextView  mShortcut2			= null;
	private TextView  mShortcut3			= null;
	private ImageView mShortcutIcon1		= null;
	private ImageView mShortcutIcon2		= null;
	private ImageView mShortcutIcon3		= null;
	private Drawable[] mShortcutIconDrawable = null;
	private LinearLayout mDefaultColorSelectorGroup = null;
	private ColorPalette  mPalette			= null;
	/**
	 * Last mode reported by the palette through onPaletteColorMode. Mode 1 makes a palette colour
	 * change clear the swatch selection.
	 */
	private int mPaletteMode = 0;
	private LinearLayout mPreviewIconGroup	= null;
	private final int DIALOG_ID = 0;
    private String mIconStylePackage = null;
	private boolean mbAutoScreenRotation = false;
	private boolean mSystemRotationState = false;
	/**
	 * Index of the selected colour swatch, or -1 when none is selected. unSeletAllDefColTable
	 * resets it to -1.
	 */
	private int mDefalutColorBarSelectedIndex = -1; // default color selected
	private View[] mDefColorSelet = null;
	/**
	 * Working label colour. The mInit* fields below hold the loaded values, so leaving and
	 * applying can tell whether anything changed.
	 */
	private int mLabelColor = -1;
	private int mInitLabelColor = -1;
	private final int SHADOW_HIDE_COLOUR = 0;

	private Button mApplyBtn = null;
	private Button mCancelBtn = null;
	private View   mCustomView = null;
	private Spinner  mIconLabelApplyOptionSpinner	= null;
	/**
	 * Position chosen in the apply-option spinner. The spinner is enabled only when
	 * mShowIconLabelOptionIndex is 1 or 2.
	 */
	private int		 mIconLabelApplyOptionIndex		= 0;
	private int		 mInitIconLabelApplyOptionIndex	= 0;
	private FrameLayout mIconAndLabelBtn	= null;
	private FrameLayout mOnlyIconBtn		= null;
	private FrameLayout mOnlyLabelBtn		= null;
	/**
	 * 0 shows icon and label, 1 shows the icon only, 2 shows the label only. loadPreferences and
	 * saveData map these values to the "showappicon" and "showiconlabel" flags.
	 */
	private int			mShowIconLabelOptionIndex		= 0;
	private int		 	mInitShowIconLabelOptionIndex	= 0;
	private FrameLayout mShowIconLabelShadowGroup		= null;
	private Switch 	    mShowIconLabelShadowSwitch 		= null;
	private boolean 	mbShowShadow					= false;
	private boolean 	mbInitShowShadow				= false;
	private FrameLayout mShowIconLabelBackgroundGroup	= null;
	private Switch 	    mShowIconLabelBackgroundSwitch	= null;
	private boolean		mbShowIconLabelBackground		= false;
	private boolean		mbInitShowIconLabelBackground	= false;
	private FrameLayout mColorPickerGroup  	= null;
	private ImageView   mColorPickerCloseBtn = null;
	/**
	 * Swatch index that opens the colour picker instead of applying a colour. It is set to the
	 * last index, 7 for eight swatches.
	 */
	private int			mColorPickerCreationId		   = 0;
	/**
	 * True while the colour picker panel is shown. Most click and switch handlers check it and
	 * only close the picker.
	 */
	private boolean		mbShowColorPicker = false;
	

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		Resources devResource = getBaseContext().getResources();
		boolean useBlackTheme = false;
		boolean useWhiteTheme = false;
		boolean useBlueTheme = false;

		// Theme flags come from boolean resources, so the chosen theme depends on the build's
		// resource configuration.
		if( devResource != null ) {
            useBlackTheme = devResource.getBoolean(R.bool.config_use_black_theme);
            useWhiteTheme = devResource.getBoolean(R.bool.config_use_white_theme);
            useBlueTheme = devResource.getBoolean(R.bool.config_use_blue_theme);
	        }
		// The theme must be chosen before super.onCreate and setContentView, otherwise the views
		// are inflated with the default theme. With no flag set, no theme is applied here.
		if( Launcher.USE_TRANSPARENT_STATUSBAR ) {
			if( useWhiteTheme || useBlueTheme ) {
				setTheme(R.style.SubActivityTheme);
			} else if( useBlackTheme ) {
				setTheme(R.style.black_Theme);
			}
		} else {
			if( useWhiteTheme ) {
				setTheme(16974596);
			} else if( useBlackTheme ) {
				setTheme(16974597);
			} else if( useBlueTheme ) {
				setTheme(16974596);
			}
		}
		super.onCreate( savedInstanceState );
		Log.i("HomeSettingsChangeIconLabelInfo", "onCreate()");
		setContentView(R.layout.home_settings_change_icon_label_view);

		mContentResolver = getContentResolver();

		// loadPreferences must run before initViews, because initViews chooses the preview icons
		// from mIconStylePackage.
		initActionBar();
		loadPreferences();
		initViews();

		// When the layout gives the preview group a fixed width and height, the centre of the
		// static wallpaper is cropped to that size and used as its background. When there is no
		// crop, a plain preference colour is used instead.
		if( mPreviewIconGroup != null ) {
			int cropWidth = 0, cropHeight = 0;
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mPreviewIconGroup.getLayoutParams();
			if( layoutParams != null ) {
				cropWidth = layoutParams.width;
				cropHeight = layoutParams.height;
			}
			Drawable bgImg = cropIconPreviewAreaBG( cropWidth, cropHeight );
			if( bgImg == null ) {
				mPreviewIconGroup.setBackgroundColor(devResource.getColor(R.color.preference_item_bg_color));
			} else {
				mPreviewIconGroup.setBackground( bgImg );
			}
		}
		// Makes the preview and the controls match the loaded values. showPreviewIconLabel also
		// sets the enabled and dimmed state of the label controls.
		showPreviewIconLabel( mShowIconLabelOptionIndex );
		setIconLabelShadow( mbShowShadow );
		setIconLableColor( mLabelColor );

		if( mIconLabelApplyOptionSpinner != null )
			mIconLabelApplyOptionSpinner.setSelection( mIconLabelApplyOptionIndex );

		if( mShowIconLabelShadowSwitch != null )
			mShowIconLabelShadowSwitch.setChecked( mbShowShadow );
		
		if( mShowIconLabelBackgroundSwitch != null )
			mShowIconLabelBackgroundSwitch.setChecked( mbShowIconLabelBackground );	

		// Exactly one mode button is marked selected. The spinner is disabled here only in mode 0.
		// In modes 1 and 2 it keeps the layout's enabled state.
		if( mShowIconLabelOptionIndex == 1 ) {
			if( mOnlyIconBtn != null )
				mOnlyIconBtn.setSelected( true );
			if( mIconAndLabelBtn != null )
				mIconAndLabelBtn.setSelected( false );
			if( mOnlyLabelBtn != null )
				mOnlyLabelBtn.setSelected( false );
		} else if( mShowIconLabelOptionIndex == 2 ) {
			if( mOnlyLabelBtn != null )
				mOnlyLabelBtn.setSelected( true );
			if( mOnlyIconBtn != null )
				mOnlyIconBtn.setSelected( false );
			if( mIconAndLabelBtn != null )
				mIconAndLabelBtn.setSelected( false );
		} else {
			if( mIconAndLabelBtn != null )
				mIconAndLabelBtn.setSelected( true );
			if( mOnlyIconBtn != null )
				mOnlyIconBtn.setSelected( false );
			if( mOnlyLabelBtn != null )
				mOnlyLabelBtn.setSelected( false );
			if( mIconLabelApplyOptionSpinner != null )
				mIconLabelApplyOptionSpinner.setEnabled( false );
		}
		// The orientation is only changed when the system auto-rotate setting is on. Then the
		// app's "autoscreenrotation" preference either lets the activity rotate or locks it to
		// portrait. When system rotation is off, the requested orientation is left alone.
		mSystemRotationState = Settings.System.getInt(mContentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) != 0;
		if( mSystemRotationState ) {
			if( mbAutoScreenRotation ) {
				setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );
			} else {
				setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
			}
		}
		// Apply and Cancel go through onClick, which finishes the activity with RESULT_OK or
		// RESULT_CANCELED.
		mApplyBtn = (Button)findViewById(R.id.apply);
		if( mApplyBtn != null ) {
			mApplyBtn.setOnClickListener(this);
		}
		mCancelBtn = (Button)findViewById(R.id.cancel);
		if( mCancelBtn != null ) {
			mCancelBtn.setOnClickListener(this);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.i("HomeSettingsChangeIconLabelInfo", "onPause()");
		// The platform Spinner has no public call that closes its dropdown; the dropdown goes
		// with the window when the activity is left.
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("HomeSettingsChangeIconLabelInfo", "onResume()");
		// A configuration change flagged by HomeSettings closes this screen with RESULT_OK and no
		// extras, and clears the flag so the next screen does not see it again. Otherwise the
		// rotation rule from onCreate is applied again, since the system setting may have changed
		// while the activity was paused.
		if( HomeSettings.sbConfigurationChanged ) {
			HomeSettings.sbConfigurationChanged = false;
			Intent intent = new Intent(); 
			setResult( RESULT_OK, intent );
			finish();
		} else {
			mSystemRotationState = Settings.System.getInt(mContentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) != 0;
			if( mSystemRotationState ) {
				if( mbAutoScreenRotation ) {
					setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );
				} else {
					setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
				}
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("HomeSettingsChangeIconLabelInfo", "onDestroy()");
		// Drops the view and resource references after the activity is destroyed. Any handler that
		// runs after this point would find these fields null.
		mActionBar	= null;
		mPreferences = null;
		mShortcut1			= null;
		mShortcut2			= null;
		mShortcut3			= null;
		mShortcutIcon1		= null;
		mShortcutIcon2		= null;
		mShortcutIcon3		= null;
		mShortcutIconDrawable = null;
		mShowIconLabelShadowGroup		= null;
		mShowIconLabelShadowSwitch 		= null;
		mShowIconLabelBackgroundGroup	= null;
		mShowIconLabelBackgroundSwitch 	= null;
		mIconLabelApplyOptionSpinner	= null;
		mIconAndLabelBtn	= null;
		mOnlyIconBtn		= null;
		mOnlyLabelBtn		= null;
		mLabelColorTitle		= null;
		mDefaultColorSelectorGroup = null;
		mPalette			= null;
		mContentResolver = null;
		mDefColorSelet = null;
		mApplyBtn = null;
		mCancelBtn = null;
		mCustomView = null;
	}

	@Override
	public void onBackPressed() {
		// Only the spinner option, the display mode, the shadow flag and the label colour are
		// compared with their loaded values. If all four match, the screen closes with no prompt.
		// Otherwise the save-or-discard dialog is shown.
		if (mIconLabelApplyOptionIndex == mInitIconLabelApplyOptionIndex
			&& mShowIconLabelOptionIndex == mInitShowIconLabelOptionIndex 
			&& mbShowShadow == mbInitShowShadow
			&& mLabelColor == mInitLabelColor) {
			Intent intent = new Intent(); 
			setResult( RESULT_CANCELED, intent );
			finish();
		} else {
			showDialog( DIALOG_ID );
		}
	}

	@Override 
	protected Dialog onCreateDialog( int id) {
		Dialog dialog = null;
		switch( id ) {
		case DIALOG_ID:
			// Built once through the managed showDialog mechanism. The negative button discards
			// the changes, and the positive button saves them and asks for a home-screen restart.
			dialog = new AlertDialog.Builder( this )
			.setTitle( R.string.home_settings_category_title_home_screen_editor )
			.setMessage( R.string.RS_S_previewdailog_message)
			.setNegativeButton( R.string.RS_S_previewdialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					Intent intent = new Intent(); 
					setResult( RESULT_CANCELED, intent );
					finish();
				}
			})
			.setPositiveButton( R.string.RS_S_previewdialog_confirm, new DialogInterface.OnClickListener() {
				// Saves all working values and always reports "restarthomescreen" as true. The
				// Apply button instead reports true only when a compared value changed.
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					saveData();
					Intent intent = new Intent();
					intent.putExtra("restarthomescreen", true);
					setResult( RESULT_OK, intent );
					finish();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialog.cancel();
				}
			}).setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Returning false leaves the key event to the dialog's default handling after
					// the cancel.
					if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
						dialog.cancel();
					}
					return false;
				}
			}).create();
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up button follows the same changed-or-not rule as onBackPressed. True
		// is returned for every item, so no other menu handling runs.
		if ( item.getItemId() == android.R.id.home ) {
			if (mIconLabelApplyOptionIndex == mInitIconLabelApplyOptionIndex
				&& mShowIconLabelOptionIndex == mInitShowIconLabelOptionIndex 
				&& mbShowShadow == mbInitShowShadow
				&& mLabelColor == mInitLabelColor) {
				Intent intent = new Intent(); 
				setResult( RESULT_CANCELED, intent );
				finish();
			} else {
				showDialog( DIALOG_ID );
			}
		}
		return true;
	}

	@Override
	public void onPaletteColorChanged(int color) {
		setIconLableColor( color );
		// The label colour always follows the palette. In mode 1 the swatch highlight is also
		// cleared, because the colour may no longer match any swatch.
		if( mPaletteMode == 1 && mDefalutColorBarSelectedIndex >= 0 ) {
			unSeletAllDefColTable();
		}
	}

	@Override
	public void onPaletteColorMode(int mode) {
		mPaletteMode = mode;

	}
	
	private void initActionBar() {
        mActionBar = getActionBar();
		int options = mActionBar.getDisplayOptions();
		// XOR flips the current DISPLAY_HOME_AS_UP bit. The mask argument limits setDisplayOptions
		// to that single bit, so all other display options stay as they were.
		options ^= ActionBar.DISPLAY_HOME_AS_UP;
		mActionBar.setDisplayOptions(options, ActionBar.DISPLAY_HOME_AS_UP);
		
		// The custom action-bar view is handled by onClick, where a tap on it calls resetData.
		mCustomView = getLayoutInflater().inflate(R.layout.home_settings_change_icon_label_action_bar, null);
		if( mCustomView != null ) {
			mCustomView.setOnClickListener(this);
			ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL; 

			mActionBar.setCustomView(mCustomView, layoutParams);
			mActionBar.setDisplayShowCustomEnabled(true);
		}
	}
	
	private void initViews() {
		mPreviewIconGroup = (LinearLayout)findViewById(R.id.preview_icon_group);
	    mShortcut1	= (TextView)findViewById(R.id.shortcut1);
	    mShortcut2		= (TextView)findViewById(R.id.shortcut2);
	    mShortcut3		= (TextView)findViewById(R.id.shortcut3);
		mShortcutIcon1  = (ImageView)findViewById(R.id.shortcut1_app_icon);
		mShortcutIcon2  = (ImageView)findViewById(R.id.shortcut2_app_icon);
		mShortcutIcon3  = (ImageView)findViewById(R.id.shortcut3_app_icon);

		int previewIconCount = PREVIEW_ICON_RES_NAME.length;
		PackageManager packageManager = getPackageManager();
		
   		mShortcutIconDrawable = new Drawable[previewIconCount];		
        // In the default icon style, each preview icon is the app icon of the first installed
        // package among the components IconUtils lists for that resource name. A slot stays null
        // when no listed package resolves.
        if( Launcher.ICON_STYLE_DEFAULT.equals(mIconStylePackage)) {
            for(int i = 0; i < previewIconCount; i++ ) {
                String resName = PREVIEW_ICON_RES_NAME[i];
                String[] cmpNmArray = IconUtils.findSKYIconComponentName(resName);
                if( cmpNmArray != null ) {
                    for( int j = 0; j < cmpNmArray.length; j++ ) {
                        // The package name is taken from the second character up to the first '/'.
                        // A component string with no '/' gives indexOf -1, which makes substring
                        // throw, and the catch moves on to the next entry.
                        String pkgNm = cmpNmArray[j].substring(1, cmpNmArray[j].indexOf('/'));
                        try {
                            mShortcutIconDrawable[i] = packageManager.getApplicationIcon(pkgNm); 
                            break;
                           } catch( Exception e ) {
                            // package not available, try the next component
                        }
                    }
                }
            }
        } else {
            // With an icon-style package, the three drawables are read by name from that package's
            // resources. One failure in the block leaves the current and later slots null, while
            // slots already filled are kept.
            if( mIconStylePackage != null ) {
                try {
                    Resources localPackageRes = packageManager.getResourcesForApplication(mIconStylePackage);
                    int shortCutResID_1 = localPackageRes.getIdentifier(PREVIEW_ICON_RES_NAME[0], "drawable", mIconStylePackage);
                    int shortCutResID_2 = localPackageRes.getIdentifier(PREVIEW_ICON_RES_NAME[1], "drawable", mIconStylePackage);
                    int shortCutResID_3 = localPackageRes.getIdentifier(PREVIEW_ICON_RES_NAME[2], "drawable", mIconStylePackage);
                    mShortcutIconDrawable[0] = localPackageRes.getDrawable(shortCutResID_1);
                    mShortcutIconDrawable[1] = localPackageRes.getDrawable(shortCutResID_2);
                    mShortcutIconDrawable[2] = localPackageRes.getDrawable(shortCutResID_3); 
               
                } catch (Exception e) {
                    Log.i("HomeSettingsChangeIconLabelInfo", "Run Exception e = " + e);
                }

            } 
        } 

	    // A null slot leaves the shortcut without a top drawable and the image view empty. These
	    // calls expect all six views in the layout.
	    mShortcut1.setCompoundDrawablesWithIntrinsicBounds( null, mShortcutIconDrawable[0], null, null);
	    mShortcut2.setCompoundDrawablesWithIntrinsicBounds( null, mShortcutIconDrawable[1], null, null);
		mShortcut3.setCompoundDrawablesWithIntrinsicBounds( null, mShortcutIconDrawable[2], null, null);

		mShortcutIcon1.setImageDrawable( mShortcutIconDrawable[0] );
		mShortcutIcon2.setImageDrawable( mShortcutIconDrawable[1] );
		mShortcutIcon3.setImageDrawable( mShortcutIconDrawable[2] );

		mIconLabelApplyOptionSpinner = (Spinner) findViewById( R.id.home_settings_change_icon_label_apply_option_spinner );
		if( mIconLabelApplyOptionSpinner != null ) {
			ArrayAdapter<CharSequence> adapter 
						= ArrayAdapter.createFromResource(this, R.array.home_settings_change_icon_label_apply_option_spinner, android.R.layout.simple_spinner_item );
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mIconLabelApplyOptionSpinner.setAdapter(adapter);
	
			// This listener also fires for the setSelection calls in onCreate, resetData and the
			// icon-and-label handler, so mIconLabelApplyOptionIndex always follows the spinner.
			mIconLabelApplyOptionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){ 
				@Override 
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { 
					mIconLabelApplyOptionIndex = position; 
				} 
				@Override
				public void onNothingSelected(AdapterView<?> parent) { 
				} 
			}); 
		}

		mIconAndLabelBtn	= (FrameLayout)findViewById(R.id.icon_and_label);
		if( mIconAndLabelBtn != null ) {
			mIconAndLabelBtn.setOnClickListener(this);
		}
		mOnlyIconBtn	= (FrameLayout)findViewById(R.id.only_icon);
		if( mOnlyIconBtn != null ) {
			mOnlyIconBtn.setOnClickListener(this);
		}
		mOnlyLabelBtn	= (FrameLayout)findViewById(R.id.only_label);
		if( mOnlyLabelBtn != null ) {
			mOnlyLabelBtn.setOnClickListener(this);
		}
		mShowIconLabelShadowGroup = (FrameLayout)findViewById(R.id.icon_label_shadow_btn);
		if( mShowIconLabelShadowGroup != null ) {
			mShowIconLabelShadowGroup.setOnClickListener(this);
		}
		mShowIconLabelShadowSwitch = (Switch)findViewById(R.id.icon_label_shadow);
		if( mShowIconLabelShadowSwitch != null ) {
			mShowIconLabelShadowSwitch.setOnCheckedChangeListener(this);
		}
		mShowIconLabelBackgroundGroup = null;
		if( mShowIconLabelBackgroundGroup != null ) {
			mShowIconLabelBackgroundGroup.setOnClickListener(this);
		}
		mShowIconLabelBackgroundSwitch = null;
		if( mShowIconLabelBackgroundSwitch != null ) {
			mShowIconLabelBackgroundSwitch.setOnCheckedChangeListener(this);
		}
		mLabelColorTitle = (TextView)findViewById(R.id.label_color_title);
		mPalette = (ColorPalette)findViewById(R.id.palette);
		if( mPalette != null )
			mPalette.setCallback(this);
		// This must run before onCreate's showPreviewIconLabel call, because
		// setDimmedColorSelectView uses mDefColorSelet and mDefaultColorSelectorGroup.
		initDefaultColorSelectView();
		mColorPickerGroup = (FrameLayout)findViewById(R.id.color_picker_group);
		mColorPickerCloseBtn = (ImageView)findViewById(R.id.color_picker_close_btn);
		if( mColorPickerCloseBtn != null ) {
			mColorPickerCloseBtn.setOnClickListener(this);
		}
	}

	private void loadPreferences() {
		if( mPreferences == null ) {
			mPreferences = getBaseContext().getSharedPreferences (
							"launchersettings.preferences", Context.MODE_PRIVATE);
		}
		// The working and initial values are set together, so after loading the screen counts as
		// unchanged.
		mIconLabelApplyOptionIndex = mInitIconLabelApplyOptionIndex = 
			mPreferences.getInt( "iconlabelapplyoption", 0 );
		boolean showAppIcon   = mPreferences.getBoolean( "showappicon", true );
		boolean showIconLabel = mPreferences.getBoolean( "showiconlabel", true );
		// Mode 1 is stored as showappicon=true and showiconlabel=false, and mode 2 as false and
		// true. Any other pair, including both false, loads as mode 0.
		if( showAppIcon && !showIconLabel ) {
			mInitShowIconLabelOptionIndex = 1;
			mShowIconLabelOptionIndex = 1;
		} else if( !showAppIcon && showIconLabel ) {
			mInitShowIconLabelOptionIndex = 2;
			mShowIconLabelOptionIndex = 2;
		} else {
			mInitShowIconLabelOptionIndex = 0;
			mShowIconLabelOptionIndex = 0;
		}
		mbShowShadow = mbInitShowShadow = mPreferences.getBoolean( "showiconlabelshadow", true );
		// When the colour key is missing, 0xFF000000 is used.
		mLabelColor = mInitLabelColor = mPreferences.getInt( "iconlabelcolor", 0xFF000000 );

		mbAutoScreenRotation = mPreferences.getBoolean("autoscreenrotation", true);
		mIconStylePackage = mPreferences.getString("iconstylepackage", Launcher.ICON_STYLE_DEFAULT);		
	}

	private void saveData() {
		if( mPreferences == null ) {
			mPreferences = getBaseContext().getSharedPreferences (
							"launchersettings.preferences", Context.MODE_PRIVATE);
        }
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt("iconlabelapplyoption", mIconLabelApplyOptionIndex);

		// Writes the exact reverse of loadPreferences' mapping. Mode 0 stores both flags as true.
		if( mShowIconLabelOptionIndex == 1 ) {
			editor.putBoolean("showappicon", true);
			editor.putBoolean("showiconlabel", false);
		} else if( mShowIconLabelOptionIndex == 2 ) {
			editor.putBoolean("showappicon", false);
			editor.putBoolean("showiconlabel", true); 
		} else {
			editor.putBoolean("showappicon", true);
			editor.putBoolean("showiconlabel", true); 
		}

		editor.putBoolean("showiconlabelshadow", mbShowShadow);
		editor.putInt("iconlabelcolor", mLabelColor);
		// commit writes synchronously, so the values are on disk before finish returns the result
		// to the caller.
		editor.commit();	
	}
	/**
	 * Resets the working values and the controls to defaults without writing preferences. The
	 * defaults are saved only if the user later applies or confirms the dialog.
	 */
	private void resetData() {
		// Reset to default values
		mIconLabelApplyOptionIndex = 0;
		mShowIconLabelOptionIndex = 0;
		mbShowShadow = true;
		mbShowIconLabelBackground = false;
		mLabelColor = -1;

		if( mIconLabelApplyOptionSpinner != null )
			mIconLabelApplyOptionSpinner.setSelection( mIconLabelApplyOptionIndex );

		if( mShowIconLabelOptionIndex == 1 ) {
			if( mOnlyIconBtn != null )
				mOnlyIconBtn.setSelected( true );
			if( mIconAndLabelBtn != null )
				mIconAndLabelBtn.setSelected( false );
			if( mOnlyLabelBtn != null )
				mOnlyLabelBtn.setSelected( false );
			if( mIconLabelApplyOptionSpinner != null )
				mIconLabelApplyOptionSpinner.setEnabled( true );
		} else  if( mShowIconLabelOptionIndex == 2 ) {
			if( mOnlyLabelBtn != null )
				mOnlyLabelBtn.setSelected( true );
			if( mOnlyIconBtn != null )
				mOnlyIconBtn.setSelected( false );
			if( mIconAndLabelBtn != null )
				mIconAndLabelBtn.setSelected( false );
			if( mIconLabelApplyOptionSpinner != null )
				mIconLabelApplyOptionSpinner.setEnabled( true );
		} else {
			if( mIconAndLabelBtn != null )
				mIconAndLabelBtn.setSelected( true );
			if( mOnlyIconBtn != null )
				mOnlyIconBtn.setSelected( false );
			if( mOnlyLabelBtn != null )
				mOnlyLabelBtn.setSelected( false );
			if( mIconLabelApplyOptionSpinner != null )
				mIconLabelApplyOptionSpinner.setEnabled( false );
		}

		showPreviewIconLabel( mShowIconLabelOptionIndex );

		if( mShowIconLabelShadowSwitch != null )
			mShowIconLabelShadowSwitch.setChecked( mbShowShadow );

		if( mShowIconLabelBackgroundSwitch != null )
			mShowIconLabelBackgroundSwitch.setChecked( mbShowIconLabelBackground );	

		setIconLableColor( mLabelColor );
		setIconLabelShadow( mbShowShadow );
		resetColorSelectView();
	}

	private void resetColorSelectView () {
		if( mPalette != null ) {
			// Moves the palette to the first swatch colour, keeping the palette's own initial
			// saturation progress.
			mPalette.setPalette(DEFAULT_COLOR_RGB[0], DEFAULT_COLOR_RGB[0], mPalette.getInitSaturProgress());
		}
	}

	private void setIconLabelShadow( boolean bShow ) {
		// The preview labels get a shadow with radius 4 and dy 2 when enabled. A zero radius and
		// colour turn the shadow off.
		if( bShow ) {
		    if( mShortcut1 != null )
				mShortcut1.setShadowLayer(4, 0, 2, SHADOW_HIDE_COLOUR+0xff000000 );
		    if( mShortcut2 != null )
				mShortcut2.setShadowLayer(4, 0, 2, SHADOW_HIDE_COLOUR+0xff000000 );
			if( mShortcut3 != null )
				mShortcut3.setShadowLayer(4, 0, 2, SHADOW_HIDE_COLOUR+0xff000000 );
		} else {
		    if( mShortcut1 != null )
				mShortcut1.setShadowLayer(0, 0, 0, SHADOW_HIDE_COLOUR);
		    if( mShortcut2 != null )
				mShortcut2.setShadowLayer(0, 0, 0, SHADOW_HIDE_COLOUR);
			if( mShortcut3 != null )
				mShortcut3.setShadowLayer(0, 0, 0, SHADOW_HIDE_COLOUR);
		}
	}

	private void setIconLableColor( int color ) {
		mLabelColor = color;
	    if( mShortcut1 != null )
			mShortcut1.setTextColor( color );
	    if( mShortcut2 != null )
			mShortcut2.setTextColor( color );
		if( mShortcut3 != null )
			mShortcut3.setTextColor( color );
	}
	
	/**
	 * Switches the preview between three layouts. In mode 1 the separate image views are shown and
	 * the text views are hidden. In mode 2 the text is shown without drawables. In mode 0 each
	 * text view carries its icon on top. Then the colour and shadow controls are enabled only when
	 * labels are visible, and the background control only in mode 2.
	 */
	private void showPreviewIconLabel( int showIconLabelOptionIndex ) {
		boolean isShowLabel = true;
		boolean isIconLabelBackgroundEnabled = false;
		
		if( showIconLabelOptionIndex == 1 ) {
			if( mShortcutIcon1 != null )
				mShortcutIcon1.setVisibility(View.VISIBLE);
			if( mShortcutIcon2 != null )
				mShortcutIcon2.setVisibility(View.VISIBLE);
			if( mShortcutIcon3 != null )
				mShortcutIcon3.setVisibility(View.VISIBLE);
			if( mShortcut1 != null ) 
				mShortcut1.setVisibility(View.GONE);
			if( mShortcut2 != null ) 
				mShortcut2.setVisibility(View.GONE);
			if( mShortcut3 != null ) 
				mShortcut3.setVisibility(View.GONE);	

			// In icon-only mode the shadow row stops reacting to taps, because there is no label
			// to shade.
			if( mShowIconLabelShadowGroup != null )
				mShowIconLabelShadowGroup.setOnClickListener(null);
			
			if( mShowIconLabelBackgroundGroup != null )
				mShowIconLabelBackgroundGroup.setOnClickListener(null);
			isShowLabel = false;
		} else if( showIconLabelOptionIndex == 2 ) {
			if( mShortcut1 != null ) {
				// The label background is used only in label-only mode. Modes 0 and 1 never read
				// mbShowIconLabelBackground.
				if( mbShowIconLabelBackground )
					mShortcut1.setBackgroundColor( 0xff000000 );
				else
					mShortcut1.setBackground( null );
				mShortcut1.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				mShortcut1.setVisibility(View.VISIBLE);
			}
			if( mShortcut2 != null ) {
				if( mbShowIconLabelBackground )
					mShortcut2.setBackgroundColor( 0xff000000 );
				else
					mShortcut2.setBackground( null );
				mShortcut2.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				mShortcut2.setVisibility(View.VISIBLE);
			}
			if( mShortcut3 != null ) {
				if( mbShowIconLabelBackground )
					mShortcut3.setBackgroundColor( 0xff000000 );
				else
					mShortcut3.setBackground( null );
				mShortcut3.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				mShortcut3.setVisibility(View.VISIBLE);
			}
			if( mShortcutIcon1 != null )
				mShortcutIcon1.setVisibility(View.GONE);
			if( mShortcutIcon2 != null )
				mShortcutIcon2.setVisibility(View.GONE);
			if( mShortcutIcon3 != null )
				mShortcutIcon3.setVisibility(View.GONE);	
			if( mShowIconLabelShadowGroup != null )
				mShowIconLabelShadowGroup.setOnClickListener(this);
			
			if( mShowIconLabelBackgroundGroup != null )
				mShowIconLabelBackgroundGroup.setOnClickListener(this);
			isIconLabelBackgroundEnabled = true;
		} else { 
			if( mShortcut1 != null ) {
				mShortcut1.setBackground( null );
				mShortcut1.setCompoundDrawablesWithIntrinsicBounds(null, mShortcutIconDrawable[0], null, null);
				mShortcut1.setVisibility(View.VISIBLE);
			}
			if( mShortcut2 != null ) {
				mShortcut2.setBackground( null );
				mShortcut2.setCompoundDrawablesWithIntrinsicBounds(null, mShortcutIconDrawable[1], null, null);
				mShortcut2.setVisibility(View.VISIBLE);
			}
			if( mShortcut3 != null ) {
				mShortcut3.setBackground( null );
				mShortcut3.setCompoundDrawablesWithIntrinsicBounds(null, mShortcutIconDrawable[2], null, null);
				mShortcut3.setVisibility(View.VISIBLE);
			}
			if( mShortcutIcon1 != null )
				mShortcutIcon1.setVisibility(View.GONE);
			if( mShortcutIcon2 != null )
				mShortcutIcon2.setVisibility(View.GONE);
			if( mShortcutIcon3 != null )
				mShortcutIcon3.setVisibility(View.GONE);	
			if( mShowIconLabelShadowGroup != null )
				mShowIconLabelShadowGroup.setOnClickListener(this);
			
			if( mShowIconLabelBackgroundGroup != null )
				mShowIconLabelBackgroundGroup.setOnClickListener(this);					
		}
		// In icon-only mode the palette and swatches are dimmed and disabled. Other modes enable
		// them again.
		setDimmedColorPalette( !isShowLabel );
		setDimmedColorSelectView( !isShowLabel );
		// Both the row and each of its children are enabled or disabled, so the switch inside the
		// shadow row follows the row.
		if( mShowIconLabelShadowGroup != null ) {
			int childCount = mShowIconLabelShadowGroup.getChildCount();
			View child = null;
			for( int i = 0; i < childCount; i++) {
				child = mShowIconLabelShadowGroup.getChildAt(i);
				if( child != null ) {
					child.setEnabled(isShowLabel);
				}
			}
			mShowIconLabelShadowGroup.setEnabled( isShowLabel );
		}
		
		if( mShowIconLabelBackgroundGroup != null ) {
			int childCount = mShowIconLabelBackgroundGroup.getChildCount();
			View child = null;
			for( int i = 0; i < childCount; i++) {
				child = mShowIconLabelBackgroundGroup.getChildAt(i);
				if( child != null ) {
					child.setEnabled(isIconLabelBackgroundEnabled);
				}
			}
			mShowIconLabelBackgroundGroup.setEnabled( isIconLabelBackgroundEnabled );
		}
		if( mLabelColorTitle != null ) {
			mLabelColorTitle.setEnabled(isShowLabel);
		}
	}

	private void initDefaultColorSelectView() {
		mDefaultColorSelectorGroup = (LinearLayout)findViewById(R.id.default_color_selecter_group);
		int count = DEFAULT_COLOR_IDS.length;
		mColorPickerCreationId = count - 1;
		mDefColorSelet = new View[count];
		for( int i = 0; i < count; i++) {
			mDefColorSelet[i] = findViewById(DEFAULT_COLOR_IDS[i]);
			// Replacing the view id with its array index lets the shared click listener read the
			// swatch index from v.getId(). After this, findViewById can no longer find these
			// swatches by their resource ids.
			mDefColorSelet[i].setId(i);
			mDefColorSelet[i].setOnClickListener( new View.OnClickListener() {
					public void onClick(View v) {
						// While the picker is open, any swatch tap only closes it. Otherwise the
						// last swatch opens the picker, and any other swatch becomes the only
						// selected one, sets the label colour and moves the palette to that
						// colour.
						if( mbShowColorPicker ) {
							hideColorPicker();
						} else {
							int colorIndex = v.getId();
							if( colorIndex == mColorPickerCreationId ) {
								showColorPicker();
							} else {
								unSeletAllDefColTable();
								mDefColorSelet[colorIndex].setSelected(true);
								mDefalutColorBarSelectedIndex = colorIndex;

								setIconLableColor( DEFAULT_COLOR_RGB[colorIndex] );
								if( mPalette != null ) {
									mPalette.setPalette(DEFAULT_COLOR_RGB[colorIndex], DEFAULT_COLOR_RGB[colorIndex],
										mPalette.getInitSaturProgress());
								}
							}
						}
					}
				});
		}
	}

	private void setDimmedColorSelectView( boolean bDimmed ) {
		// unSeletAllDefColTable sets the index to -1, so the index is saved first and restored
		// afterwards. That lets re-enabling the swatches show the earlier selection again.
		int prevIndex = mDefalutColorBarSelectedIndex;
		unSeletAllDefColTable();
		mDefalutColorBarSelectedIndex = prevIndex;
		
		if( bDimmed ) {
			// The whole swatch row is drawn at 20% opacity while dimmed, and each swatch is
			// disabled.
			mDefaultColorSelectorGroup.setAlpha( (float)0.2 );
		} else {
			mDefaultColorSelectorGroup.setAlpha( (float)1 );
		}
		int count = mDefColorSelet.length;
		for( int i = 0; i < count; i++) {
			View child = mDefColorSelet[i];
			if( child != null ) {
				if( bDimmed ) {
					child.setEnabled(false);
				} else {
					// When the swatches are enabled again, only the remembered swatch is
					// reselected. When none was remembered (-1), no swatch is selected.
					if( mDefalutColorBarSelectedIndex == i )
						child.setSelected(true);
					child.setEnabled(true);
				}
				
			}
		
		}
	}

	private void setDimmedColorPalette( boolean bDimmed ) {
		if( mPalette != null ) {
			mPalette.setEnabledColorPalette( !bDimmed );
		}
	}

	/**
	 * Clears the highlight on every swatch and sets the remembered index to -1.
	 */
	private void unSeletAllDefColTable() {
		int count = mDefColorSelet.length;
		for( int i = 0; i < count; i++) {
			mDefColorSelet[i].setSelected(false);
		}
		mDefalutColorBarSelectedIndex = -1;
	}
	@Override
	public void onCheckedChanged(CompoundButton btn, boolean bCheck) {
		if( btn.equals( mShowIconLabelBackgroundSwitch ) ) {
			// While the picker is open, the toggle is undone and the picker closes, so the tap
			// does not change the setting.
			if( mbShowColorPicker ) {
				mShowIconLabelBackgroundSwitch.setChecked( !bCheck );
				hideColorPicker();
			} else {
				mbShowIconLabelBackground = bCheck;
				showPreviewIconLabel( mShowIconLabelOptionIndex );
			}
		} else if( btn.equals( mShowIconLabelShadowSwitch ) ) {
			if( mbShowColorPicker ) {
				mShowIconLabelShadowSwitch.setChecked( !bCheck );
				hideColorPicker();
			} else {
				mbShowShadow = bCheck;
				setIconLabelShadow( mbShowShadow );
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		// Tapping a row toggles its switch, which reaches onCheckedChanged, so the row and the
		// switch share one path. The background row only toggles in label-only mode.
		if( view.equals( mShowIconLabelBackgroundGroup )) {
			if( mShowIconLabelBackgroundSwitch != null ) {
				if( mShowIconLabelOptionIndex == 2 ) {
					boolean bCheck = mShowIconLabelBackgroundSwitch.isChecked();
					bCheck = !bCheck;
					mShowIconLabelBackgroundSwitch.setChecked( bCheck );
				}
			}
		} else if( view.equals( mShowIconLabelShadowGroup )) {
			if( mShowIconLabelShadowSwitch != null ) {
				// The shadow row is ignored in icon-only mode. The same row also has no click
				// listener in that mode.
				if( mShowIconLabelOptionIndex != 1 ) {
					boolean bCheck = mShowIconLabelShadowSwitch.isChecked();
					bCheck = !bCheck;
					mShowIconLabelShadowSwitch.setChecked( bCheck );
				}
			}
		} else if( view.equals( mApplyBtn ) ) {
			// The restart flag uses the same four values as the back and up checks. Applying
			// always saves, even when the flag is false.
			boolean bRestart = (mIconLabelApplyOptionIndex != mInitIconLabelApplyOptionIndex
				|| mShowIconLabelOptionIndex != mInitShowIconLabelOptionIndex 
				|| mbShowShadow != mbInitShowShadow
				|| mLabelColor != mInitLabelColor);
			saveData();
			Intent intent = new Intent();
			intent.putExtra("restarthomescreen", bRestart);
			setResult( RESULT_OK, intent );
			finish();
		} else if( view.equals( mCancelBtn ) ) {
			Intent intent = new Intent(); 
			setResult( RESULT_CANCELED, intent );
			finish();
		} else if( view.equals( mCustomView ) ) {
			// The action-bar custom view resets the working values. It does not check
			// mbShowColorPicker first.
			resetData();
		} else if( view.equals( mIconAndLabelBtn ) ) {
			if( mbShowColorPicker ) {
				hideColorPicker();
			} else {
				if( mIconAndLabelBtn != null )
					mIconAndLabelBtn.setSelected( true );
				if( mOnlyIconBtn != null )
					mOnlyIconBtn.setSelected( false );
				if( mOnlyLabelBtn != null )
					mOnlyLabelBtn.setSelected( false );
				// Icon-and-label mode forces the apply option back to 0 and disables the spinner.
				// Setting the selection also updates the field through the spinner listener.
				mShowIconLabelOptionIndex = 0;
				showPreviewIconLabel( mShowIconLabelOptionIndex );
				if( mIconLabelApplyOptionSpinner != null ) {
					mIconLabelApplyOptionSpinner.setEnabled( false );
					mIconLabelApplyOptionIndex = 0;
					mIconLabelApplyOptionSpinner.setSelection( mIconLabelApplyOptionIndex );
				}
			}
		} else if( view.equals( mOnlyIconBtn ) ) {
			if( mbShowColorPicker ) {
				hideColorPicker();
			} else {
				if( mOnlyIconBtn != null )
					mOnlyIconBtn.setSelected( true );
				if( mIconAndLabelBtn != null )
					mIconAndLabelBtn.setSelected( false );
				if( mOnlyLabelBtn != null )
					mOnlyLabelBtn.setSelected( false );
				mShowIconLabelOptionIndex = 1;
				showPreviewIconLabel( mShowIconLabelOptionIndex );
				if( mIconLabelApplyOptionSpinner != null ) {
					mIconLabelApplyOptionSpinner.setEnabled( true );
				}
			}
		} else if( view.equals( mOnlyLabelBtn ) ) {
			if( mbShowColorPicker ) {
				hideColorPicker();
			} else {
				if( mOnlyLabelBtn != null )
					mOnlyLabelBtn.setSelected( true );
				if( mOnlyIconBtn != null )
					mOnlyIconBtn.setSelected( false );
				if( mIconAndLabelBtn != null )
					mIconAndLabelBtn.setSelected( false );
				mShowIconLabelOptionIndex = 2;
				showPreviewIconLabel( mShowIconLabelOptionIndex );
				if( mIconLabelApplyOptionSpinner != null ) {
					mIconLabelApplyOptionSpinner.setEnabled( true );
				}
			}
				
		} else if( view.equals( mColorPickerCloseBtn ) ) {
			hideColorPicker();
	   }
   }

	@Override
	public boolean dispatchTouchEvent( MotionEvent ev ) {
		// While the picker is open, an ACTION_DOWN outside its box closes the picker and is
		// consumed, so the views below never get that touch. The box is the palette's measured
		// width centred on the screen, and the layout height of the picker group placed its bottom
		// margin above the screen bottom.
		if( mbShowColorPicker && ev.getAction() == MotionEvent.ACTION_DOWN ) {
			if( mColorPickerGroup != null && mPalette != null ) {
				Display display = getWindowManager().getDefaultDisplay();
				if( display != null ) {
					Point size = new Point();
					display.getSize(size);
					int screenWidth = size.x;
					int screenHeight = size.y;
					FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mColorPickerGroup.getLayoutParams();
					int bottomMargin = layoutParams.bottomMargin;
					int colorPickerHeight = layoutParams.height;
					// For a 1080x1920 display, a 900-wide palette, a height of 600 and a bottom
					// margin of 0, the box is x 90..990 and y 1320..1920. A touch at y=500 closes
					// the picker.
					int left = (screenWidth - mPalette.getMeasuredWidth())/2;		// Left
					int right = left + mPalette.getMeasuredWidth();		// right
					int top = screenHeight - colorPickerHeight - bottomMargin;
					int bottom = top + colorPickerHeight;
					int xPos = (int)ev.getX();
					int yPos = (int)ev.getY();
					if( !(left <= xPos && xPos <= right && top <= yPos && yPos <= bottom) ) {
						hideColorPicker();
						return true;
					}
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	private Drawable cropIconPreviewAreaBG( int cropWidth, int cropHeight ) {
		Drawable bgDrawable = null;
		Bitmap bgBitmap	  = null;
		Bitmap wallpaperImg = null;
		
		boolean usePreloadColor = false;
		WallpaperManager wm = WallpaperManager.getInstance(getBaseContext());
		// The crop is taken only from a static wallpaper, where getWallpaperInfo() returns null,
		// and only when both sizes are non-zero. A live wallpaper or a zero size returns null, and
		// the caller then uses a plain colour.
		if( wm != null && wm.getWallpaperInfo() == null && cropWidth != 0 && cropHeight != 0 ) {
			wallpaperImg = wm.getBitmap();
			try {
				int bitmapWidth = wallpaperImg.getWidth(); 
				int bitmapHeight = wallpaperImg.getHeight(); 
				// The crop is centred. For a 2160x1920 wallpaper and a 1000x400 area, the offsets
				// are 580 and 760. A wallpaper smaller than the area gives a negative offset and
				// no crop.
				int offSetX = (bitmapWidth - cropWidth)/2; 
				int offSetY = (bitmapHeight - cropHeight)/2;
				if( offSetX >= 0 && offSetY >= 0 ) {
					bgBitmap = Utilities.cropBitmap(wallpaperImg, offSetX, offSetY, cropWidth, cropHeight );
				} else {
					usePreloadColor = true;
				}
			} catch( Exception e ) {
				usePreloadColor = true;
			}
		} else {
			usePreloadColor = true;
		}
		
  		if( !usePreloadColor ) {
			bgDrawable = new FastBitmapDrawable(bgBitmap);
		}
		// Once the crop exists, the full wallpaper bitmap is released and the manager's cached
		// copy is dropped.
		if (wallpaperImg != null) {
			wallpaperImg.recycle();
			wm.forgetLoadedWallpaper();
		}
		return bgDrawable;
	}
	
	private void showColorPicker() {
		if( mColorPickerGroup != null ) {
			mColorPickerGroup.setVisibility(View.VISIBLE);
			mbShowColorPicker = true;
			// While the picker is open, the spinner cannot take focus or be used, so it does not
			// respond to touches that dispatchTouchEvent lets through.
			if( mIconLabelApplyOptionSpinner != null ) {
				mIconLabelApplyOptionSpinner.setFocusable(false);
				mIconLabelApplyOptionSpinner.setEnabled(false);
			}
		}
	}
	
	private void hideColorPicker() {
		if( mColorPickerGroup != null ) {
			mColorPickerGroup.setVisibility(View.GONE);
			mbShowColorPicker = false;
			if( mIconLabelApplyOptionSpinner != null ) {
				mIconLabelApplyOptionSpinner.setFocusable(true);
				// Closing the picker restores the spinner rule: enabled in modes 1 and 2, disabled
				// in mode 0.
				if( mShowIconLabelOptionIndex == 1 || mShowIconLabelOptionIndex == 2 ) {
					mIconLabelApplyOptionSpinner.setEnabled(true);
				} else {
					mIconLabelApplyOptionSpinner.setEnabled(false);
				}
			}
		}
			
	}
}
