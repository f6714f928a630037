/*
 * Shows a screen where the user picks one of three hotseat background styles and returns the
 * choice to the caller through setResult. onCreate chooses a theme from three boolean resources
 * and then reads the stored style index and rotation preference. It marks the matching image
 * selected and routes clicks on all three images to onClick. A click returns RESULT_OK with the
 * chosen index as an extra and finishes, while any options item returns RESULT_CANCELED. onResume
 * either finishes at once when HomeSettings reports a configuration change or reapplies the
 * orientation rule.
 */
package com.almero.launcher3;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class HomeSettingsSelectHotseatBGStyle extends Activity implements View.OnClickListener {
    
    private ActionBar mActionBar = null;
    
    private ImageView mHotseatBarBGStyle1 = null;
    private ImageView mHotseatBarBGStyle3 = null;
    private ImageView mHotseatBarBGStyle4 = null;
    
    /**
     * Set by the first click that onClick handles, so that later taps are ignored while finish()
     * is pending; onCreate resets it to false.
     */
    private boolean mbClicked = false;
    private SharedPreferences mPreferences = null;
    
    /**
     * Stored style index: 0 selects image 1, 2 selects image 3, and any other value selects image
     * 4.
     */
    private int mHotseatBarBGStyleIndex = 0;
    /**
     * The app's own rotation preference; it only takes effect while the system auto-rotate setting
     * is on.
     */
    private boolean mbAutoScreenRotation = false;
    
    private boolean mSystemRotationState = false;
    private ContentResolver mContentResolver;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // All flags stay false if the resources are null, and then neither branch below calls
        // setTheme.
        boolean useBlackTheme = false;
        boolean useWhiteTheme = false;
        boolean useBlueTheme  = false;
        Resources r = getBaseContext().getResources();
        if (r != null)
        {
            useBlackTheme = r.getBoolean(2131492874);
            useWhiteTheme = r.getBoolean(2131492875);
            useBlueTheme  = r.getBoolean(2131492876);
        }

        // With a transparent status bar, the white and blue themes share one style and black gets
        // another; if no flag is true, the default theme stays.
        if (Launcher.USE_TRANSPARENT_STATUSBAR)
        {
            if(useWhiteTheme || useBlueTheme)
                setTheme(2131689477);
            else if(useBlackTheme)
                setTheme(2131689478);
        }
        else
        {
            // Here too the white and blue flags map to the same theme id.
            if(useWhiteTheme)
                setTheme(16974596);
            else if(useBlackTheme)
                setTheme(16974597);
            else if(useBlueTheme)
                setTheme(16974596);
        }
        
        // setTheme runs before super.onCreate and setContentView so that the inflated layout is
        // styled by the chosen theme.
        super.onCreate(savedInstanceState);
        Log.i("HomeSettingsSelectHotseatBGStyle", "onCreate()");
        setContentView(2130968621);
        // Must run before the selection and orientation steps below, which read the index and
        // rotation flag it loads.
        loadPreferences();
        mContentResolver = getContentResolver();
        
        // The black theme recolors only the first and third dividers and all three titles; other
        // themes keep the layout's colors.
        if(useBlackTheme)
        {
            // Divider ImageViews
            ImageView dividerView = (ImageView)findViewById(R.id.SelectHotseatBGStyleImage1_Divider);
            if(dividerView != null)
                dividerView.setBackgroundColor(0xff414141);
            
            dividerView = (ImageView)findViewById(R.id.SelectHotseatBGStyleImage3_Divider);
            if(dividerView != null)
                dividerView.setBackgroundColor(0xff414141);
        
            // Title TextViews
            TextView titleView = (TextView)findViewById(R.id.SelectHotseatBGStyleImage1_Text);
            if(titleView != null)
            {
                titleView.setTextColor(0xffffffff);
                // Adds a thin semi-transparent black shadow offset one pixel to the right, with no
                // vertical offset.
                titleView.setShadowLayer(0.02f, +1.0f, +0.0f, 0x5B000000);
            }
            
            titleView = (TextView)findViewById(R.id.SelectHotseatBGStyleImage3_Text);
            if(titleView != null)
            {
                titleView.setTextColor(0xffffffff);
                titleView.setShadowLayer(0.02f, +1.0f, +0.0f, 0x5B000000);
            }
        
            titleView = (TextView)findViewById(R.id.SelectHotseatBGStyleImage4_Text);
            if(titleView != null)
            {
                titleView.setTextColor(0xffffffff);
                titleView.setShadowLayer(0.02f, +1.0f, +0.0f, 0x5B000000);
            }
        }
        
        mActionBar = getActionBar();
        int iOptions = mActionBar.getDisplayOptions();
        // XOR with the mask flips the current home-as-up bit; if it was clear, the up arrow
        // becomes shown, and if it was set, it becomes hidden.
        mActionBar.setDisplayOptions((iOptions ^ ActionBar.DISPLAY_HOME_AS_UP), ActionBar.DISPLAY_HOME_AS_UP);

        mHotseatBarBGStyle1 = (ImageView)(findViewById(R.id.SelectHotseatBGStyleImage1));
        if(mHotseatBarBGStyle1 != null)
            mHotseatBarBGStyle1.setOnClickListener(this);

        mHotseatBarBGStyle3 = (ImageView)(findViewById(R.id.SelectHotseatBGStyleImage3));
        if(mHotseatBarBGStyle3 != null)
            mHotseatBarBGStyle3.setOnClickListener(this);

        mHotseatBarBGStyle4 = (ImageView)(findViewById(R.id.SelectHotseatBGStyleImage4));
        if(mHotseatBarBGStyle4 != null)
            mHotseatBarBGStyle4.setOnClickListener(this);
        
        // For example, a stored index of 1 matches neither 0 nor 2, so it falls to the last branch
        // and image 4 is selected.
        if (mHotseatBarBGStyleIndex == 0)
        {
            if(mHotseatBarBGStyle1 != null)
                mHotseatBarBGStyle1.setSelected(true);
            
            if(mHotseatBarBGStyle3 != null)
                mHotseatBarBGStyle3.setSelected(false);
            
            if(mHotseatBarBGStyle4 != null)
                mHotseatBarBGStyle4.setSelected(false);
        }
        else if (mHotseatBarBGStyleIndex == 2)
        {
            if(mHotseatBarBGStyle1 != null)
                mHotseatBarBGStyle1.setSelected(false);
            
            if(mHotseatBarBGStyle3 != null)
                mHotseatBarBGStyle3.setSelected(true);
            
            if(mHotseatBarBGStyle4 != null)
                mHotseatBarBGStyle4.setSelected(false);
        }
        else
        {
            if(mHotseatBarBGStyle1 != null)
                mHotseatBarBGStyle1.setSelected(false);
            
            if(mHotseatBarBGStyle3 != null)
                mHotseatBarBGStyle3.setSelected(false);
            
            if(mHotseatBarBGStyle4 != null){
                mHotseatBarBGStyle4.setSelected(true);
            }
        }
        // True when the system auto-rotate setting is enabled
        mSystemRotationState = Settings.System.getInt(mContentResolver, "accelerometer_rotation", 0) != 0;
        
        // When system auto-rotate is off, no orientation is requested and the activity follows the
        // system; when it is on, the preference chooses free rotation or portrait.
        if (mSystemRotationState)
        {
            if (mbAutoScreenRotation)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        mbClicked = false;
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        Log.i("HomeSettingsSelectHotseatBGStyle", "onResume()");
        // The flag is shared with HomeSettings; it is cleared before finishing so that only one
        // screen consumes the change, and the result carries no index extra.
        if (HomeSettings.sbConfigurationChanged)
        {
            HomeSettings.sbConfigurationChanged = false;
            Intent data = new Intent();
            setResult(Activity.RESULT_OK, data);
            finish();
        }
        else
        {
            // Re-read on every resume because the user may have toggled system auto-rotate while
            // this screen was in the background.
            mSystemRotationState = Settings.System.getInt(mContentResolver, "accelerometer_rotation", 0) != 0;
            
            if (mSystemRotationState)
            {
                if (mbAutoScreenRotation)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("HomeSettingsSelectHotseatBGStyle", "onDestroy()");
        
        // Drops view and preference references once the activity is gone; loadPreferences
        // recreates the preferences object if it is null.
        mActionBar          = null;
        mHotseatBarBGStyle1 = null;
        mHotseatBarBGStyle3 = null;
        mHotseatBarBGStyle4 = null;
        mPreferences        = null;
    }

    private void loadPreferences() {
        // Opened lazily and kept; later calls reuse the same object.
        if (mPreferences == null)
            mPreferences = getBaseContext().getSharedPreferences("launchersettings.preferences", Context.MODE_PRIVATE);
        
        // Defaults: style index 0 (image 1) and auto-rotation on when the keys are absent.
        mHotseatBarBGStyleIndex = mPreferences.getInt("hotseatbgstyleindex", 0);
        mbAutoScreenRotation = mPreferences.getBoolean("autoscreenrotation", true);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every options item, including the up arrow, cancels without returning a style.
        Intent data = new Intent();
        setResult(Activity.RESULT_CANCELED, data);
        finish();
        
        return true;
    }
    
    @Override
    public void onClick(View v) {
        // Only the first handled click produces a result; the selected state is set before
        // finish() so the choice shows briefly.
        if (!mbClicked)
        {
            mbClicked = true;
            if (v.equals(mHotseatBarBGStyle1))
            {
                mHotseatBarBGStyle1.performHapticFeedback(Haptic.BUTTON_CLICK, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
                if(mHotseatBarBGStyle1 != null)
                    mHotseatBarBGStyle1.setSelected(true);
                
                if(mHotseatBarBGStyle3 != null)
                    mHotseatBarBGStyle3.setSelected(false);
                
                if(mHotseatBarBGStyle4 != null)
                    mHotseatBarBGStyle4.setSelected(false);
                
                Intent data = new Intent();
                // The index values match those read in onCreate: 0 here, 2 for image 3, and 3 for
                // image 4.
                data.putExtra("hotseatbgstyleindex", 0);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
            else if (v.equals(mHotseatBarBGStyle3))
            {
                mHotseatBarBGStyle3.performHapticFeedback(Haptic.BUTTON_CLICK, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
                if(mHotseatBarBGStyle1 != null)
                    mHotseatBarBGStyle1.setSelected(false);
                
                if(mHotseatBarBGStyle3 != null)
                    mHotseatBarBGStyle3.setSelected(true);
                
                if(mHotseatBarBGStyle4 != null)
                    mHotseatBarBGStyle4.setSelected(false);
                
                Intent data = new Intent();
                data.putExtra("hotseatbgstyleindex", 2);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
            else if (v.equals(mHotseatBarBGStyle4))
            {
                mHotseatBarBGStyle4.performHapticFeedback(Haptic.BUTTON_CLICK, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
                if(mHotseatBarBGStyle1 != null)
                    mHotseatBarBGStyle1.setSelected(false);
                
                if(mHotseatBarBGStyle3 != null)
                    mHotseatBarBGStyle3.setSelected(false);
                
                if(mHotseatBarBGStyle4 != null)
                    mHotseatBarBGStyle4.setSelected(true);
                
                Intent data = new Intent();
                data.putExtra("hotseatbgstyleindex", 3);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }
}
