/*
 * Acts as a drag target that accepts app icons, refusing listed components and any package that
 * resolves a home-screen activity. On drag start it resets its label and images, decides mActive,
 * and shows or hides its parent to match. Entering and leaving swap frame animations in mAnimView
 * and cross-fade its own alpha against mBgAnimView's. A drop of an AppInfo animates the drag view
 * into an icon rect sized from mAnimView.
 */
package com.almero.launcher3;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import java.util.List;

public class AppsSecretBoxDropTarget extends ButtonDropTarget {

    /**
     * Length in milliseconds of the drop animation.
     */
    private static int DELETE_ANIMATION_DURATION = 285;
    /**
     * Delay in milliseconds before the exit fades start.
     */
    private static int ALPHA_REVERSE_ANIMATION_DELAY = 300;

	/**
	 * Each row is an array of component short strings. A dragged app whose
	 * componentName.toShortString() equals any entry is refused.
	 */
	static final String[][] mUnsupportableAppList = {
		IconInfoVega.MENU_SETTING,
		IconInfoVega.MENU_ALARM,
		IconInfoVega.MENU_SIMPLEMODE,
		IconInfoSKT.MENU_SKT_T_EASYMODE,
		IconInfoVega.MENU_MUSIC,
		IconInfoVega.MENU_DICTINARY,
		IconInfoVega.MENU_SAFEBOX,
		IconInfoVega.MENU_WEATHER
	};
	public AppsSecretBoxDropTarget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private AppsManager mAppsManager;
	private ImageView mAnimView;
	private ImageView mBgAnimView;
	/**
	 * Frame animations played in mAnimView on enter and exit. Every step that uses them skips them
	 * while they are null.
	 */
	private AnimationDrawable mRollOverEnter;
    private AnimationDrawable mRollOverExit;
    private ObjectAnimator mTextAnim;
    private ObjectAnimator mBgAnim;
    /**
     * Pixels trimmed from each horizontal side of the hit rect.
     */
    private int mHitOffset = 0;
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		Resources r = getResources();
		mHoverColor = r.getColor(R.color.delete_target_hover_tint);
		// The dimension is truncated to whole pixels.
		mHitOffset = (int) r.getDimension(R.dimen.drag_target_hit_offset);
	}
	
	public void setAppsManager(AppsManager manager){
		mAppsManager = manager;
	}
	
	public void setSecretAnimView(ImageView animView){
		mAnimView = animView;
	}
	
	public void setBgAnimView(ImageView animView){
		mBgAnimView = animView;
	}
	
	/**
	 * Stops the exit frames and ends any running fade, which jumps it to its final value, so a
	 * quick exit then enter does not leave two fades on one view. Single-value ofFloat animates
	 * from the current alpha: the background goes to 1 and the label to 0.
	 */
	private void startEnterAnimation() {
		if(mRollOverExit!=null) mRollOverExit.stop();
		if(mTextAnim!=null) mTextAnim.end();
		if(mBgAnim!=null) mBgAnim.end();
		
		if(mAnimView!=null&&mRollOverEnter!=null){
			mAnimView.setImageDrawable(mRollOverEnter);
			mRollOverEnter.start();
		}
		
		if(mBgAnimView!=null){
			PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 1f);
			mBgAnim = ObjectAnimator.ofPropertyValuesHolder(mBgAnimView, alpha);
			mBgAnim.start();
		}
		
		PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 0f);
		mTextAnim = ObjectAnimator.ofPropertyValuesHolder(AppsSecretBoxDropTarget.this, alpha);
		mTextAnim.start();
	}
	
	/**
	 * Mirrors startEnterAnimation: the background goes to 0 and the label to 1, but both fades
	 * wait ALPHA_REVERSE_ANIMATION_DELAY (300 ms) before starting.
	 */
	private void startExitAnimation() {
		if(mRollOverEnter!=null) mRollOverEnter.stop();
		if(mTextAnim!=null) mTextAnim.end();
		if(mBgAnim!=null) mBgAnim.end();
		
		if(mAnimView!=null&&mRollOverExit!=null){
			mAnimView.setImageDrawable(mRollOverExit);
			mRollOverExit.start();
		}
		
		if(mBgAnimView!=null){
			PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 0f);
			mBgAnim = ObjectAnimator.ofPropertyValuesHolder(mBgAnimView, alpha);
			mBgAnim.setStartDelay(ALPHA_REVERSE_ANIMATION_DELAY);
			mBgAnim.start();
		}
		
		PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 1f);
		mTextAnim = ObjectAnimator.ofPropertyValuesHolder(AppsSecretBoxDropTarget.this, alpha);
		mTextAnim.setStartDelay(ALPHA_REVERSE_ANIMATION_DELAY);
		mTextAnim.start();
	}
	
	/**
	 * info must be an AppInfo, since it is cast without a check. Returns false on the first listed
	 * match or when the package resolves a home activity, and true otherwise.
	 */
	private boolean isActive(Object info) {
		
		for( int i = 0, listSize = mUnsupportableAppList.length; i < listSize; i++) {
			for( int j = 0, componentNameListSize = mUnsupportableAppList[i].length; j < componentNameListSize; j++ ) {
				if (mUnsupportableAppList[i][j].equals(((AppInfo)info).componentName.toShortString()))
					return false;
				else if(is3rdPartyLauncher(this.getContext(),((AppInfo)info).componentName.getPackageName()) == true)
					return false;
			}
		}
		return true;
	}
	
	/**
	 * An activity must match MAIN and both categories, LAUNCHER and HOME, within this package. Any
	 * match returns true.
	 */
	private boolean is3rdPartyLauncher(Context context, String packageName){
       PackageManager packageManager = context.getPackageManager();
       
       Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
       mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
       mainIntent.addCategory(Intent.CATEGORY_HOME);
       mainIntent.setPackage(packageName);

	List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);
       return apps.size() > 0 ? true : false;
    }
	
	@Override
	public void getHitRect(Rect outRect) {
		// Example: if super gives left 0 and right 200 with an offset of 20, the hit rect becomes
		// 20 to 180.
		super.getHitRect(outRect);
		outRect.left += mHitOffset;
		outRect.right -= mHitOffset;
	}

	public int getHitOffset() {
		return mHitOffset;
	}	
	
	@Override
	public void onDragEnter(DragObject d) {
		super.onDragEnter(d);
		
		startEnterAnimation();
	}
	
	/**
	 * Label, images and fades are reset on every drag, because the previous drag may have left
	 * animation frames, or after a drop the entered look. mBgAnimView and mAnimView must be set
	 * before any drag starts.
	 */
	@Override
	public void onDragStart(DragSource source, Object info, int dragAction) {
		setText(R.string.apps_secretbox_drop_target_label);
		mBgAnimView.setBackgroundResource(R.drawable.apps_secretbox_target_bg);
		mAnimView.setImageResource(R.drawable.apps_secretbox_target_icon_frame1);
		setAlpha(1f);
		mBgAnimView.setAlpha(0f);

		// Hiding the parent when inactive removes the whole target from view for refused apps.
		mActive = isActive(info);
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) {
			parent.setVisibility(mActive ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onDragEnd() {
		super.onDragEnd();
		// Cleared so acceptDrop refuses until the next onDragStart decides again.
		mActive = false;
	}

	@Override
	public boolean acceptDrop(DragObject d) {
		return mActive;
	}

	@Override
	public void onDrop(DragObject d) {
		// Drops that are not AppInfo do nothing here.
		if(d.dragInfo instanceof AppInfo){
			animateCompleteDrop(d);
		}
	}
	
    private void animateCompleteDrop(final DragObject d) {
        DragLayer dragLayer = mLauncher.getDragLayer();
        Rect from = new Rect();
        // from is the drag view's current rect in drag-layer coordinates, and to is computed from
        // the drag view's measured size and mAnimView's size.
        dragLayer.getViewRectRelativeToSelf(d.dragView, from);
        
        Rect to = getIconRect(d.dragView.getMeasuredWidth(), d.dragView.getMeasuredHeight(),
                mAnimView.getWidth(), mAnimView.getHeight());
            
        Runnable onAnimationEndRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };
        // Runs for DELETE_ANIMATION_DURATION (285 ms); the end runnable does nothing.
        dragLayer.animateView(d.dragView, from, to, 0.1f, 1f, 1f,
                0.1f, 0.1f, DELETE_ANIMATION_DURATION, new DecelerateInterpolator(2),
                new LinearInterpolator(), onAnimationEndRunnable, 0, null);
    }
    
	@Override
	public void onDragExit(DragObject d) {
		super.onDragExit(d);
		// Skipped when d.dragComplete is set, so the entered look stays in place until onDragStart
		// resets it.
		if (!d.dragComplete) {
			startExitAnimation();
		}
	}
}
