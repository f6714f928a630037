/*
 * Provides the top bar of the apps screen. It switches between a menu-text layout and a row of
 * storage buttons (restore, import, add, delete), slides itself in and out vertically, and passes
 * button taps to the AppsManager. The launcher, view helper and manager are handed in through
 * setters after inflation, and onFinishInflate looks up the child views. setHideAppActionBarMode
 * picks which group is shown, then one of the three showHideApp*ActionBar methods picks which
 * storage buttons and whether the count text appear. The show and hide animators are built once
 * and then reused.
 */
package com.almero.launcher3;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Acts as the click listener for the four storage TextViews, so all their taps arrive in onClick
 * below.
 */
public class AppsActionBar extends RelativeLayout implements View.OnClickListener{

	private Launcher mLauncher;
	private AppsViewHelper mAppsViewHelper;
	private AppsManager mAppsManager;
	/**
	 * Fetched from the view helper by the add and delete modes. It stays null until one of them
	 * runs while a helper is set.
	 */
	private AppsFunctionListView mAppsFunctionListView;
	private RelativeLayout mButton_menu;
	/**
	 * Looked up inside the menu button rather than the whole bar, so it stays null when the menu
	 * button is absent.
	 */
	private RelativeLayout mButton_menu_text;
	private LinearLayout mAppsActionbar_storage;
	private TextView mAppsActionbar_storage_restore;
	private TextView mAppsActionbar_storage_import;
	private TextView mAppsActionbar_storage_add;
	private TextView mAppsActionbar_storage_del;
    /**
     * Wraps the count text view. It is searched within this layout, so a missing title leaves the
     * count null.
     */
    private RelativeLayout mAppsActionbar_title;
	private TextView mAppsActionbarStorageCnt;
	/**
	 * These wrappers, not the TextViews inside them, are what the mode methods show and hide.
	 */
	private RelativeLayout mAppsActionbar_storage_restore_rel;
	private RelativeLayout mAppsActionbar_storage_import_rel;
	private RelativeLayout mAppsActionbar_storage_add_rel;
	private RelativeLayout mAppsActionbar_storage_del_rel;
	/**
	 * Both are null until initAnimation or the first run*Animation call builds them.
	 */
	private ObjectAnimator mShowAnim = null;
	private ObjectAnimator mHideAnim = null;
	
	public AppsActionBar(Context context) {
		super(context);
	}
	public AppsActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public AppsActionBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		
		mButton_menu = (RelativeLayout)findViewById(R.id.apps_actionbar_menu);
		if( mButton_menu != null ){
			mButton_menu_text = (RelativeLayout)mButton_menu.findViewById(R.id.apps_actionbar_text);
		}
		
		mAppsActionbar_storage = (LinearLayout)findViewById(R.id.apps_actionbar_storage);
		if( mAppsActionbar_storage != null ){
			mAppsActionbar_storage_restore = (TextView)mAppsActionbar_storage.findViewById(R.id.apps_actionbar_storage_restore);
			mAppsActionbar_storage_import = (TextView)mAppsActionbar_storage.findViewById(R.id.apps_actionbar_storage_import);
			mAppsActionbar_storage_add = (TextView)mAppsActionbar_storage.findViewById(R.id.apps_actionbar_storage_add);
			mAppsActionbar_storage_del = (TextView)mAppsActionbar_storage.findViewById(R.id.apps_actionbar_storage_del);
			mAppsActionbar_storage_restore_rel = (RelativeLayout)mAppsActionbar_storage.findViewById(R.id.apps_actionbar_storage_restore_rel);
			mAppsActionbar_storage_import_rel = (RelativeLayout)mAppsActionbar_storage.findViewById(R.id.apps_actionbar_storage_import_rel);
			mAppsActionbar_storage_add_rel = (RelativeLayout)mAppsActionbar_storage.findViewById(R.id.apps_actionbar_storage_add_rel);
			mAppsActionbar_storage_del_rel = (RelativeLayout)mAppsActionbar_storage.findViewById(R.id.apps_actionbar_storage_del_rel);
		}
		
		mAppsActionbar_title = (RelativeLayout)findViewById(R.id.apps_actionbar_title);
		if( mAppsActionbar_title != null ){
			mAppsActionbarStorageCnt = (TextView)mAppsActionbar_title.findViewById(R.id.apps_actionbar_title_text);
		}
		
		// Listeners are attached without checks, so the inflated layout must contain the storage
		// row and all four TextViews, or inflation fails here.
		mAppsActionbar_storage_restore.setOnClickListener(this);
		mAppsActionbar_storage_import.setOnClickListener(this);
		mAppsActionbar_storage_add.setOnClickListener(this);
		mAppsActionbar_storage_del.setOnClickListener(this);
	}
	
	/**
	 * Builds each animator only while its field is null, so repeated calls keep the same instances
	 * and add each listener only once.
	 */
	public void initAnimation(){
		if(mShowAnim==null){
			// translationY from -100 to 0 starts the bar 100 pixels above its laid-out position
			// and slides it down into place.
			PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("translationY", -100f, 0f);
			mShowAnim = LauncherAnimUtils.ofPropertyValuesHolder(AppsActionBar.this, alpha);
			mShowAnim.setInterpolator(new DecelerateInterpolator());
			mShowAnim.setDuration(200);
			mShowAnim.addListener(new Animator.AnimatorListener() {
				public void onAnimationStart(Animator animation) {
					// Visibility is restored at the start, so a bar left GONE by an earlier hide
					// is drawn while it slides in.
					setVisibility(View.VISIBLE);
				}				
				public void onAnimationRepeat(Animator animation) {
				}				
				public void onAnimationEnd(Animator animation) {
				}
				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
		}
		if(mHideAnim==null){
			PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("translationY", 0f, -100f);
			mHideAnim = LauncherAnimUtils.ofPropertyValuesHolder(AppsActionBar.this, alpha);
			mHideAnim.setInterpolator(new AccelerateInterpolator());
			mHideAnim.setDuration(200);
			mHideAnim.addListener(new Animator.AnimatorListener() {
				public void onAnimationStart(Animator animation) {
				}				
				public void onAnimationRepeat(Animator animation) {
				}				
				public void onAnimationEnd(Animator animation) {
					// The bar is hidden only after the slide finishes, so it stays visible while
					// moving. Animator.cancel also delivers onAnimationEnd, so cancelling a
					// running hide still leaves the bar GONE.
					setVisibility(View.GONE);
				}
				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
		}		
	}
	
	//--------------------------------------------------------------------------------------------------------
	// [S] Setter method
	//--------------------------------------------------------------------------------------------------------	
	public void setLauncher(Launcher launcher){
		mLauncher = launcher;
	}

	public void setViewHelper(AppsViewHelper viewhelper){
		mAppsViewHelper = viewhelper;
	}
		
	public void setAppsManager(AppsManager manager){
		mAppsManager = manager;
	}
	
	/**
	 * Requires the storage row and the menu text to exist. true shows the storage row and hides
	 * the menu text; false does the reverse.
	 */
	public void setHideAppActionBarMode(boolean isHideAppMode){		
		if(isHideAppMode){
			mAppsActionbar_storage.setVisibility(View.VISIBLE);
			mButton_menu_text.setVisibility(View.GONE);
		}else{
			mButton_menu_text.setVisibility(View.VISIBLE);
			mAppsActionbar_storage.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Main mode shows import and hides add, delete and the count. Restore depends on the manager's
	 * count: 0 hides it, 3 shows it. The manager must be set before this call.
	 */
	public void showHideAppMainActionBar(){
		mAppsActionbar_storage_import_rel.setVisibility(View.VISIBLE);
		mAppsActionbarStorageCnt.setVisibility(View.GONE);
		mAppsActionbar_storage_add_rel.setVisibility(View.GONE);
		mAppsActionbar_storage_del_rel.setVisibility(View.GONE);
		
		if (mAppsManager.getStorageCount() <= 0) {
			mAppsActionbar_storage_restore_rel.setVisibility(View.GONE);
		} else {
			mAppsActionbar_storage_restore_rel.setVisibility(View.VISIBLE);
		}
	}
	
	public void showHideAppAddActionBar(){		
		// Looked up only once; later calls reuse the stored view.
		if( mAppsViewHelper != null && mAppsFunctionListView == null ){
			mAppsFunctionListView = mAppsViewHelper.getAppsFunctionListView();
		}
		// In add mode only the add button and the count text stay visible.
		mAppsActionbar_storage_restore_rel.setVisibility(View.GONE);
		mAppsActionbar_storage_import_rel.setVisibility(View.GONE);
		mAppsActionbar_storage_del_rel.setVisibility(View.GONE);
		mAppsActionbar_storage_add_rel.setVisibility(View.VISIBLE);
		mAppsActionbarStorageCnt.setVisibility(View.VISIBLE);
	}
	
	public void showHideAppDelActionBar(){
		if( mAppsViewHelper != null && mAppsFunctionListView == null ){
			mAppsFunctionListView = mAppsViewHelper.getAppsFunctionListView();
		}
		// In delete mode only the delete button and the count text stay visible.
		mAppsActionbar_storage_restore_rel.setVisibility(View.GONE);
		mAppsActionbar_storage_import_rel.setVisibility(View.GONE);
		mAppsActionbar_storage_add_rel.setVisibility(View.GONE);
		mAppsActionbar_storage_del_rel.setVisibility(View.VISIBLE);
		mAppsActionbarStorageCnt.setVisibility(View.VISIBLE);
	}

	/**
	 * initAnimation builds both animators together, so after the first run or hide call neither
	 * field is null.
	 */
	public void runShowAnimation(){
		if(mShowAnim==null){
			initAnimation();
		}
		mShowAnim.start();	
	}

	public void runHideAnimation(){
		if(mHideAnim==null){
			initAnimation();
		}		
		mHideAnim.start();
	}
	
	/**
	 * The null checks cover bars that never animated.
	 */
	public void cancelAnimation() {
		
		if (mShowAnim != null) {
			mShowAnim.cancel();
		}
		
		if (mHideAnim != null) {
			mHideAnim.cancel();
		}
		
	}
	
	@Override
	public void onClick(View v) {
		// Restore and delete both open the manager's delete view, and import and add both open its
		// add view. Taps are ignored while no manager is set, and other view ids fall through.
		switch(v.getId()){
		case R.id.apps_actionbar_storage_restore:
		case R.id.apps_actionbar_storage_del:
			if( mAppsManager != null )
			  mAppsManager.showStorageDelView();
			break;
		case R.id.apps_actionbar_storage_import:
		case R.id.apps_actionbar_storage_add:
			if( mAppsManager != null )
			  mAppsManager.showStorageAddView();
			break;
		}
	}
}
