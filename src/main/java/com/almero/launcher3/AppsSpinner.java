/*
 * Provides a Spinner that swallows clicks while the launcher's apps pages are moving, in edit mode
 * or still binding, and otherwise adds haptic feedback and a click sound before opening normally.
 * mLauncher comes from setLauncher; while it is null every check is skipped and all clicks go
 * through.
 */
package com.almero.launcher3;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.SoundEffectConstants;
import android.widget.Spinner;

public class AppsSpinner extends Spinner {
	
	private Launcher mLauncher = null;
	
	public AppsSpinner(Context context) {
		super(context);
	}
	public AppsSpinner(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}
	public AppsSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public AppsSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public AppsSpinner(Context context, int mode) {
		super(context, mode);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	@Override
	public boolean performClick() {
		// Ignore clicks while pages move, in edit mode or before apps are bound
		if( (mLauncher != null && mLauncher.isAppsPageMoving()) 
			 || ( mLauncher != null &&  mLauncher.getAppsManager() != null && mLauncher.getAppsManager().isEditMode()) 
			 || ( mLauncher != null && mLauncher.getAppsManager() != null && !mLauncher.getAppsManager().isFinishedAppsBind()) ){
			// Returning true reports the click as handled without calling super, so the dropdown
			// does not open.
			return true;
		}
		// FLAG_IGNORE_VIEW_SETTING plays the feedback even when this view has haptic feedback
		// turned off.
		performHapticFeedback(Haptic.BUTTON_CLICK, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
		playSoundEffect(SoundEffectConstants.CLICK);
		return super.performClick();
	}
	
	public void setLauncher(Launcher launcher){
		mLauncher = launcher;
	}
	
}
