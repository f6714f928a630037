/*
 * Builds and tears down the transition picker for home-screen pages, stores custom scroll speeds,
 * and applies per-page 3D transition effects while the workspace scrolls. openTransitionEffect
 * attaches a TabHost to the launcher content view with an effect tab and a speed tab, each backed
 * by a TransitionTray, and closeTransitionEffect animates it out and releases it. A SeekBar popup
 * maps a 0–100 progress value to a duration in milliseconds and writes it to shared preferences.
 * On each scroll, screenScrolledTransitionUI reads the saved effect index and looping flag, picks
 * the pages to process, and sets pivot, scale, rotation, translation and alpha on each CellLayout.
 * setLauncher must run before any of this, because it supplies the launcher helper and the
 * dimension values.
 */
package com.almero.launcher3;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Camera;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * One instance serves one Workspace. The Matrix, Camera and point array below are scratch objects
 * reused by several methods, so each method resets them before use rather than relying on earlier
 * contents.
 */
public class TransitionManager {
	private static String TAG = "TransitionManager";
	/**
	 * Pixel dimensions loaded by init(). Because they are static, they are shared by all
	 * instances, and the most recent init() call sets them. Valley is the pivot inset for effect
	 * 4, zoom the sideways shift for effects 1 and 5, pendulum the shift for effect 7, and bounce
	 * the vertical drop for effect 9.
	 */
	private static float mWorkspaceValleyX;
	private static float mWorkspaceZoomX;
	private static float mWorkspaceCubeLandX;
	private static float mWorkspacePendulumX;
	private static float mWorkspaceBounceY;
	
	private Launcher mLauncher = null;
	private Workspace mWorkspace = null;

	private LauncherHelper mLauncherHelper = null;
	private WorkspaceHelper mWorkspaceHelper = null;

	/**
	 * Tab tags compared in the tab-change listener and in getTray to tell which tray belongs to
	 * the current tab.
	 */
	private final String TAB_EFFECT_TAG = "effect";
	private final String TAB_SPEED_TAG = "speed";

	/**
	 * Popup views are inflated lazily by showTransitionEffectPopup and released by
	 * releaseCustomTransitionSpeedPopup.
	 */
	private LinearLayout mPopupView = null;
	private PopupWindow mPopupWindow = null;
	private SeekBar mPopupSeekBar = null;
	private TextView mPopupTextView = null;
	private ImageButton mPopupRestoreButton = null;
	private TextView mSpeedTabTitle;
	private TextView mEffectTabTitle;

	private TabHost mTransitionTabHost = null;
	private TransitionTray mEffectTray = null;
	private TransitionTray mSpeedTray = null;
	/**
	 * Set once the popup has been inflated, so later calls reuse the same window. Cleared on
	 * release, which makes the next call inflate a fresh popup.
	 */
	private boolean mIsPopupLoaded = false;

	/**
	 * Last progress passed to setCustomTransitionSpeed. The duration formula treats it as a value
	 * from 0 to 100.
	 */
	protected int mTransitionSpeedValue = 0;
	/**
	 * True from the start of closeTransitionEffect until its exit animation ends and the views are
	 * released.
	 */
	private boolean isInTransEffectAnimation = false;
	
	/**
	 * Scratch state for the offset computations. getMatrix writes the camera's transform into
	 * mMatrix, and mTempFloat2 holds the point mapped through it.
	 */
	private Matrix mMatrix = new Matrix();
    private final Camera mCamera = new Camera();
    private final float mTempFloat2[] = new float[2];
    /**
     * Flips the direction of effect 2: it selects the left-side fold in getTransitionRotation and
     * the left-side scale in setTransitionScale.
     */
    private boolean mIsMoveLeftFirst = false;
    
    /**
     * Only the workspace is known at construction. Launcher-dependent state arrives later through
     * setLauncher.
     */
    TransitionManager(Workspace workspace) {
    	mWorkspace = workspace;
    	mWorkspaceHelper = mWorkspace.getWorkspaceHelper();
    }
    
	/**
	 * Must be called before openTransitionEffect, showTransitionEffectPopup or
	 * screenScrolledTransitionUI, since they dereference mLauncher or use the dimensions that
	 * init() loads.
	 */
	public void setLauncher(Launcher launcher) {
		mLauncher = launcher;
		mLauncherHelper = mLauncher.getLauncherHelper();
		init();
	}
	
	/**
	 * Converts the dimension resources to whole pixels and stores them in the static fields.
	 */
	private void init() {
		Resources res = mLauncher.getResources();
		mWorkspaceValleyX = res.getDimensionPixelSize(R.dimen.workspace_valley_block_translation_x);
		mWorkspaceZoomX = res.getDimensionPixelSize(R.dimen.workspace_zoom_block_translation_x);
		mWorkspaceCubeLandX = res.getDimensionPixelSize(R.dimen.workspace_cube_land_block_translation_x);
		mWorkspacePendulumX = res.getDimensionPixelSize(R.dimen.workspace_pendulum_block_translation_x);
		mWorkspaceBounceY = res.getDimensionPixelSize(R.dimen.workspace_bounce_block_translation_y);
	}

	/**
	 * Hides the page scroll indicator in portrait and attaches a new TabHost to the activity. It
	 * adds two tabs whose order depends on orientation (speed first in landscape, effect first in
	 * portrait), installs the tab-change listener, slides the host in, and binds the trays. Each
	 * call inflates a new host, so it is paired with closeTransitionEffect.
	 */
	public void openTransitionEffect() {
		final Context context = mLauncher;

		if (!mLauncher.mIsLandscape) {
			WorkspaceHelper wsHelper = null;
			if (mWorkspace != null) {
				wsHelper = mWorkspace.getWorkspaceHelper();
			}
			if (wsHelper != null) {
				wsHelper.hideScrollingIndicator(true);
			}
		}

		mLauncher.hideScreenLockImage(false);

		// setup() is required before addTab on a TabHost that is not hosted by a TabActivity.
		mTransitionTabHost = (TabHost) View.inflate(context, R.layout.tabhost, null);
		mTransitionTabHost.setup();

		addTransitionEffectTabHost(mTransitionTabHost);

		// fillAfter keeps the end state of the title animation. The animation is only applied to
		// tab titles in landscape.
		Animation ranim = AnimationUtils.loadAnimation(context, R.anim.screen_transition_change_title);
		ranim.setFillAfter(true);

		// First tab (index 0): the speed tab in landscape, the effect tab in portrait.
		View tabView = mLauncher.getLayoutInflater().inflate(R.layout.screen_transition_tabwidget, mTransitionTabHost.getTabWidget(), false);
		if (mLauncherHelper.isLandscape()) {
			mSpeedTabTitle = (TextView) tabView.findViewById(R.id.screen_transition_tabwidget_imageview);
			mSpeedTabTitle.setText(context.getResources().getString(R.string.tray_screen_transition_title_speed));
			mSpeedTabTitle.setAnimation(ranim);
			mTransitionTabHost.addTab(mTransitionTabHost.newTabSpec(TAB_SPEED_TAG).setIndicator(tabView).setContent(R.id.tab_screen_transition_speed));
		} else{
			mEffectTabTitle = (TextView) tabView.findViewById(R.id.screen_transition_tabwidget_imageview);
			mEffectTabTitle.setText(context.getResources().getString(R.string.tray_screen_transition_title));
			mTransitionTabHost.addTab(mTransitionTabHost.newTabSpec(TAB_EFFECT_TAG).setIndicator(tabView).setContent(R.id.tab_screen_transition_effect));
		}

		// A fresh indicator view is inflated for the second tab (index 1), because one view cannot
		// be the indicator of two tabs.
		tabView = mLauncher.getLayoutInflater().inflate(R.layout.screen_transition_tabwidget, mTransitionTabHost.getTabWidget(), false);
		if (mLauncherHelper.isLandscape()) {
			mEffectTabTitle = (TextView) tabView.findViewById(R.id.screen_transition_tabwidget_imageview);
			mEffectTabTitle.setText(context.getResources().getString(R.string.tray_screen_transition_title));
			mEffectTabTitle.setAnimation(ranim);
			mEffectTabTitle.setAlpha(1.0f);
			mEffectTabTitle.setTextColor(Color.WHITE);
			mTransitionTabHost.addTab(mTransitionTabHost.newTabSpec(TAB_EFFECT_TAG).setIndicator(tabView).setContent(R.id.tab_screen_transition_effect));
		} else {
			// In portrait the speed tab, which comes second, gets its own background shape. Both
			// titles are forced to full alpha and white text.
			tabView.setBackgroundResource(R.drawable.trey_shape_title);
			mSpeedTabTitle = (TextView) tabView.findViewById(R.id.screen_transition_tabwidget_imageview);
			mSpeedTabTitle.setText(context.getResources().getString(R.string.tray_screen_transition_title_speed));
			mSpeedTabTitle.setAlpha(1.0f);
			mSpeedTabTitle.setTextColor(Color.WHITE);
			mTransitionTabHost.addTab(mTransitionTabHost.newTabSpec(TAB_SPEED_TAG).setIndicator(tabView).setContent(R.id.tab_screen_transition_speed));
		}

		// Registered after both tabs are added, so adding them does not fire it. On each switch it
		// dismisses the speed popup, closes the other tray and reloads the saved index (0 if the
		// settings manager is unavailable). It then opens the chosen tray in mode 0 for effects or
		// mode 1 for speed. It dereferences both trays, which only exist after addTransitionTray.
		mTransitionTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				closePopupWindow();

				if (tabId.equals(TAB_EFFECT_TAG)) {
					int currentIndex = 0;
					if (mLauncherHelper != null && mLauncherHelper.getHomeSettingsManager() != null) {
						currentIndex = mLauncherHelper.getHomeSettingsManager().getScreenTransitionEffectIndex();
					}

					mSpeedTray.closeTray();
					mSpeedTabTitle.setAlpha(1.0f);
					mSpeedTabTitle.setTextColor(Color.WHITE);
					mEffectTabTitle.setAlpha(1.0f);
					mEffectTabTitle.setTextColor(Color.WHITE);
					mEffectTray.setSelectedIndex(currentIndex);
					mEffectTray.setCurrentPageValue();
					mEffectTray.setTrayMode(0);
					mEffectTray.openTray();
				} else if (tabId.equals(TAB_SPEED_TAG)) {
					int currentIndex = 0;
					if (mLauncherHelper != null && mLauncherHelper.getHomeSettingsManager() != null) {
						currentIndex = mLauncherHelper.getHomeSettingsManager().getScreenTransitionSpeedIndex();
					}

					mEffectTray.closeTray();
					mEffectTabTitle.setAlpha(1.0f);
					mEffectTabTitle.setTextColor(Color.WHITE);
					mSpeedTabTitle.setAlpha(1.0f);
					mSpeedTabTitle.setTextColor(Color.WHITE);
					mSpeedTray.setSelectedIndex(currentIndex);
					mSpeedTray.setCurrentPageValue();
					mSpeedTray.setTrayMode(1);
					mSpeedTray.openTray();
				}
			}
		});

		// Slide-in entry: the host starts transparent, 100 px right (landscape) or 100 px down
		// (portrait), and animates to full alpha at position 0 over 200 ms. It is made visible
		// when the animation starts.
		if (mLauncherHelper.isLandscape()) {
			mTransitionTabHost.setX(100);
			mTransitionTabHost.setAlpha(0);
			if (mTransitionTabHost != null) {
				mTransitionTabHost.animate().alpha(1f).x(0).setDuration(200).setListener(new Animator.AnimatorListener() {
					@Override public void onAnimationStart(Animator animation) { mTransitionTabHost.setVisibility(View.VISIBLE); }
					@Override public void onAnimationRepeat(Animator animation) {}
					@Override public void onAnimationEnd(Animator animation) {}
					@Override public void onAnimationCancel(Animator animation) {}
				});
			}
		} else {
			mTransitionTabHost.setY(100);
			mTransitionTabHost.setAlpha(0);
			if (mTransitionTabHost != null) {
				mTransitionTabHost.animate().alpha(1f).y(0).setDuration(200).setListener(new Animator.AnimatorListener() {
					@Override public void onAnimationStart(Animator animation) { mTransitionTabHost.setVisibility(View.VISIBLE); }
					@Override public void onAnimationRepeat(Animator animation) {}
					@Override public void onAnimationEnd(Animator animation) {}
					@Override public void onAnimationCancel(Animator animation) {}
				});
			}
		}

		// The trays are child views of the framework tab content container, so they are looked up
		// there.
		ViewGroup tabContent = (ViewGroup) mTransitionTabHost.findViewById(android.R.id.tabcontent);
		addTransitionTray(tabContent);
		// In landscape, index 1 is the effect tab. Switching to it fires the listener, which needs
		// both trays, so this has to follow addTransitionTray.
		if (mLauncherHelper.isLandscape()) {
			mTransitionTabHost.setCurrentTab(1);
		}
	}

	/**
	 * Binds both trays to the workspace and launcher and preselects the saved effect index in
	 * each. The speed tray keeps that index until its tab is selected, when the listener loads the
	 * saved speed index instead. Only the effect tray is opened here, in mode 0.
	 */
	private void addTransitionTray(View v) {
		mEffectTray = ((TransitionTray) v.findViewById(R.id.tab_screen_transition_effect));
		mEffectTray.setWorkspace(mWorkspace);
		mEffectTray.setLauncher(mLauncher);
		int currentIndex = 0;
		if (mLauncherHelper != null && mLauncherHelper.getHomeSettingsManager() != null) {
			currentIndex = mLauncherHelper.getHomeSettingsManager().getScreenTransitionEffectIndex();
		}
		mEffectTray.setSelectedIndex(currentIndex);

		mSpeedTray = ((TransitionTray) v.findViewById(R.id.tab_screen_transition_speed));
		mSpeedTray.setWorkspace(mWorkspace);
		mSpeedTray.setLauncher(mLauncher);
		mSpeedTray.setSelectedIndex(currentIndex);

		mEffectTray.setTrayMode(0);
		mEffectTray.openTray();
	}

	/**
	 * Reverses openTransitionEffect: restores the scroll indicator in portrait, then slides the
	 * host back out over 200 ms. Teardown happens in the animation end callback. The hotseat and
	 * screen lock image are shown at once, without waiting for the animation.
	 */
	public void closeTransitionEffect() {
		isInTransEffectAnimation = true;
		if (!mLauncher.mIsLandscape && mWorkspace != null) {
			WorkspaceHelper wsHelper = mWorkspace.getWorkspaceHelper();
			if (wsHelper != null) {
				wsHelper.showScrollingIndicator(true);
			}
		}

		if (mLauncherHelper.isLandscape()) {
			if (mTransitionTabHost != null) {
				mTransitionTabHost.animate().alpha(0f).x(100).setDuration(200).setListener(new Animator.AnimatorListener() {
					@Override public void onAnimationStart(Animator animation) {}
					@Override public void onAnimationRepeat(Animator animation) {}

					@Override
					public void onAnimationEnd(Animator animation) {
						// Runs before the trays are nulled, because releaseTransitionTabHost
						// removes them from the tab content by reference.
						releaseTransitionTabHost();

						mEffectTray.closeTray();
						mEffectTray.releaseMemory();
						mEffectTray = null;
						mSpeedTray.closeTray();
						mSpeedTray.releaseMemory();
						mSpeedTray = null;

						// After the host is hidden and recycled, it is detached from the parent
						// that addTransitionEffectTabHost added it to. The field is then nulled,
						// so getTabHost and getTray see no picker and the next open builds a new
						// one.
						mTransitionTabHost.setVisibility(View.GONE);
						mTransitionTabHost.removeAllViews();
						RecycleUtils.recursiveRecycle(mTransitionTabHost);
						((ViewManager) mTransitionTabHost.getParent()).removeView(mTransitionTabHost);
						mTransitionTabHost = null;

						// Clearing the flag only after every view is released lets callers of
						// isInTransEffectAnimation wait for the full teardown.
						isInTransEffectAnimation = false;
					}

					@Override
					public void onAnimationCancel(Animator animation) {}
				});
			}
		} else {
			if (mTransitionTabHost != null) {
				// Portrait variant of the exit: it animates downward by 100 px instead of right,
				// with the same teardown sequence.
				mTransitionTabHost.animate().alpha(0f).y(100).setDuration(200).setListener(new Animator.AnimatorListener() {
					@Override public void onAnimationStart(Animator animation) {}
					@Override public void onAnimationRepeat(Animator animation) {}

					@Override
					public void onAnimationEnd(Animator animation) {
						releaseTransitionTabHost();

						mEffectTray.closeTray();
						mEffectTray.releaseMemory();
						mEffectTray = null;
						mSpeedTray.closeTray();
						mSpeedTray.releaseMemory();
						mSpeedTray = null;

						mTransitionTabHost.setVisibility(View.GONE);
						mTransitionTabHost.removeAllViews();
						RecycleUtils.recursiveRecycle(mTransitionTabHost);
						((ViewManager) mTransitionTabHost.getParent()).removeView(mTransitionTabHost);
						mTransitionTabHost = null;

						isInTransEffectAnimation = false;
					}

					@Override
					public void onAnimationCancel(Animator animation) {}
				});
			}
		}

		// These launcher calls run immediately when close starts, while the exit animation is
		// still playing.
		mLauncher.showHotseat(true);

		mLauncher.showScreenLockImage(false);
		// Sets the lock-sub flag only if it is currently false.
		if (!mLauncher.getIshomeScreenLockSub()) {
			mLauncher.setIsHomeScreenLockSub(true);
		}
	}

	/**
	 * Detaches both trays from the tab content and drops the tab and animation listeners, so no
	 * further callbacks reach this manager. It then clears the tabs and releases the speed popup
	 * and both tab titles. It does nothing if no host exists.
	 */
	private void releaseTransitionTabHost() {
		if (mTransitionTabHost != null) {
			ViewGroup tabContent = (ViewGroup) mTransitionTabHost.findViewById(android.R.id.tabcontent);
			if (tabContent != null) {
				tabContent.removeView(mEffectTray);
				tabContent.removeView(mSpeedTray);
			}

			mTransitionTabHost.setOnTabChangedListener(null);
			mTransitionTabHost.animate().setListener(null);

			mTransitionTabHost.clearAllTabs();

			releaseCustomTransitionSpeedPopup();

			// Release tab title views to avoid memory leaks
			RecycleUtils.recursiveRecycle(mSpeedTabTitle);
			RecycleUtils.recursiveRecycle(mEffectTabTitle);

		}
	}

	/**
	 * Recycles the popup views and forgets the window. Resetting mIsPopupLoaded makes the next
	 * showTransitionEffectPopup inflate new views, because the recycled ones are not reused.
	 */
	private void releaseCustomTransitionSpeedPopup() {
		RecycleUtils.recursiveRecycle(mPopupView);
		RecycleUtils.recursiveRecycle(mPopupSeekBar);
		RecycleUtils.recursiveRecycle(mPopupTextView);
		RecycleUtils.recursiveRecycle(mPopupRestoreButton);

		// Drop the popup background to avoid memory leaks
		if(mPopupWindow != null)
			mPopupWindow.setBackgroundDrawable(null);

		mPopupWindow = null;

		mIsPopupLoaded = false;
	}

	/**
	 * Maps seek progress to a duration with t = |progress − 100| / 100 and v = 100(1 − t) + 600t,
	 * which is 100 + 500t milliseconds. Examples: progress 100 gives t = 0 and 100 ms, progress 50
	 * gives 350 ms, progress 0 gives 600 ms, so higher progress means faster. The value and a
	 * custom-set flag go to preferences, and the value also goes to the settings manager. Nothing
	 * happens when there is no workspace.
	 */
	private void setCustomTransitionSpeed(int progress) {
		if (mWorkspace != null) {
			mTransitionSpeedValue = progress;

			SharedPreferences sp = mLauncher.getSharedPreferences("launchersettings.preferences", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			float tweenFactor = Math.abs(mTransitionSpeedValue-100) * 0.01f;
			int v = (int) (100.0f * (1 - tweenFactor) + 600.0f * tweenFactor);

			editor.putInt("screentransitioncustomspeed", v);
			editor.putBoolean("screentransitioncustomset", true);

			if (mLauncherHelper != null && mLauncherHelper.getHomeSettingsManager() != null) {
				mLauncherHelper.getHomeSettingsManager().setScreenTransitionCurrentSpeed(v);
			}

			// commit() writes synchronously, so the stored speed is in place before the speed tray
			// plays its preview.
			editor.commit();

			// Plays a preview transition in mode 2 and updates the custom-speed icon with the raw
			// progress value.
			if (mSpeedTray != null) {
				mSpeedTray.simulateTransition(2);
				mSpeedTray.changeCustomIcon(false, mTransitionSpeedValue);
			}
		}
	}

	/**
	 * Places the popup's top-left corner at the configured left margin, at a y chosen so that its
	 * bottom edge sits the page-indicator height above the screen bottom. Example: screen height
	 * 1920, indicator height 60, popup height 200 gives y = 1660. customDisplaySpeed only seeds
	 * the seek bar when the popup is first built. Later calls show the existing popup with its
	 * current progress.
	 */
	public void showTransitionEffectPopup(int customDisplaySpeed) {
		Context context = mLauncher;
		
		int leftMargin = context.getResources().getInteger(R.integer.screen_transition_popup_margin_left);

		int popupBaseX = leftMargin;
		int popupBaseY = (int) (mLauncherHelper.getScreenHeight() - context.getResources().getDimension(R.dimen.page_indicator_height) - context.getResources().getInteger(R.integer.screen_transition_popup_height));

		if (!mIsPopupLoaded) {
			int width = context.getResources().getInteger(R.integer.screen_transition_popup_width);
			int height = context.getResources().getInteger(R.integer.screen_transition_popup_height);

			mPopupView = (LinearLayout) mLauncher.getLayoutInflater().inflate(R.layout.screen_transition_popup, null);
			// Created focusable so the seek bar takes key input. Outside touches do not dismiss
			// it.
			mPopupWindow = new PopupWindow(mPopupView, width, height, true);
			mPopupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.transition_popup_background));
			mPopupWindow.setOutsideTouchable(false);

			mPopupSeekBar = (SeekBar) mPopupView.findViewById(R.id.screen_transition_popup_seekbar);
			mPopupTextView = (TextView) mPopupView.findViewById(R.id.screen_transition_popup_textview);

			mPopupRestoreButton = (ImageButton) mPopupView.findViewById(R.id.screen_transition_popup_restore_btn);
			mPopupRestoreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					restoreCustomSpeed();
				}
			});

			if (mPopupSeekBar != null) {
				mPopupSeekBar.setProgress(customDisplaySpeed);

				final int margin = context.getResources().getDimensionPixelSize(R.dimen.edit_mode_popup_margin_top);

				// A key press moves the progress by 10.
				mPopupSeekBar.setKeyProgressIncrement(10);
				// Shows a label above the thumb while the value changes. During a drag,
				// mIsTouchEvent suppresses saving until release, so the speed is written once per
				// drag. Key-driven and programmatic changes save immediately.
				mPopupSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					boolean mIsTouchEvent = false;

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						mPopupTextView.setVisibility(View.INVISIBLE);
						setCustomTransitionSpeed(seekBar.getProgress());
						mIsTouchEvent = false;
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						mPopupTextView.setVisibility(View.VISIBLE);
						mPopupTextView.setText("" + seekBar.getProgress());
						// Label x = margin + left padding − half the label width + trackWidth ×
						// progress / 100, so the label centers over the thumb. Example: a 500 px
						// track at progress 40 puts the label centre 200 px into the track. The
						// integer division truncates.
						mPopupTextView.setX(margin + seekBar.getPaddingLeft() - (mPopupTextView.getWidth() * 0.5f) + 
								(((seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * seekBar.getProgress() / 100)));
						mIsTouchEvent = true;
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						int isVisible = mPopupTextView.getVisibility();

						if (isVisible == View.INVISIBLE) {
							mPopupTextView.setVisibility(View.VISIBLE);
						}

						mPopupTextView.setText("" + progress);
						mPopupTextView.setX(margin + seekBar.getPaddingLeft() - (mPopupTextView.getWidth() * 0.5f) + 
								(((seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * progress / 100)));

						// When the label was hidden on entry (a key or programmatic change), it is
						// hidden again after twice the duration computed from
						// mTransitionSpeedValue. That is the previously saved speed, because the
						// new value is only saved below. Example: saved progress 50 gives 350 ms,
						// so the label hides after 700 ms.
						if (isVisible == View.INVISIBLE) {
							final float tweenFactor = Math.abs(mTransitionSpeedValue - 100) * 0.01f;
							final int v = (int) (100.0f * (1 - tweenFactor) + 600.0f * tweenFactor);

							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									mPopupTextView.setVisibility(View.INVISIBLE);
								}
							}, v * 2);
						}

						if (!mIsTouchEvent) {
							setCustomTransitionSpeed(seekBar.getProgress());
						}
					}
				});
			}

			mIsPopupLoaded = true;
		}

		// Runs on every call, whether the popup was just built or reused.
		mPopupWindow.showAtLocation(mPopupView, Gravity.NO_GRAVITY, popupBaseX, popupBaseY);
	}

	/**
	 * Resets the custom speed to the tray's display value for 350 ms, which
	 * setCustomTransitionSpeed's mapping produces from progress 50. It moves the seek bar and
	 * saves. Without a speed tray it does nothing.
	 */
	private void restoreCustomSpeed() {
		if (mSpeedTray != null) {
			int speed = mSpeedTray.getDisplaySpeed(350);

			if (mPopupSeekBar != null) {
				mPopupSeekBar.setProgress(speed);
			}
			setCustomTransitionSpeed(speed);
		}
	}

	/**
	 * The picker is added as a full-size content view on top of the activity's existing layout. It
	 * is removed through its parent in closeTransitionEffect.
	 */
	private void addTransitionEffectTabHost(View v) {
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mLauncher.addContentView(v, lp);
	}

	/**
	 * Only dismisses. The window and its views stay for reuse until
	 * releaseCustomTransitionSpeedPopup.
	 */
	public void closePopupWindow() {
		if (mPopupWindow != null) {
			if (mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			}
		}
	}

	public TabHost getTabHost() {
		return mTransitionTabHost;
	}

	/**
	 * Resets the scratch matrix through an unrotated camera, then returns every page to its
	 * resting transform. The flags choose whether scale, content alpha and vertical offset are
	 * also reset. Header pages are synced afterward so they match the cleared pages.
	 */
	public void clearTransition(boolean isScaling, boolean isAlpha, boolean isTransY) {
	    if (mMatrix == null) {
	        mMatrix = new Matrix();
	    } else {
	        mMatrix.reset();
	    }

        mCamera.save();
        mCamera.rotate(0f, 0f, 0f);
        mCamera.getMatrix(mMatrix);
        mCamera.restore();
        
		for (int i = 0; i < mWorkspace.getPageCount(); i++) {
			clearSpecificPage(i, isScaling, isAlpha, isTransY);
		}
		mWorkspace.syncHeaderPages();
	}
	
    /**
     * Resets one page's translation, rotations and pivot. With 0 degrees the camera applies no
     * rotation, so getOffsetXForRotation maps the corner onto itself and yields a zero x shift.
     * Scale, content alpha and y shift are reset only when requested. Missing pages are skipped.
     */
    private void clearSpecificPage(int page, boolean isScaling, boolean isAlpha, boolean isTransY) {
        CellLayout cl = (CellLayout) mWorkspace.getPageAt(page);
        if (cl != null) {
            cl.setTranslationX(getOffsetXForRotation(0f, cl.getWidth(), cl.getHeight()));
            if (isTransY) {
                cl.setTranslationY(0f);
            }
            cl.setRotationX(0f);
            cl.setRotationY(0f);
            cl.setRotation(0f);
            cl.setPivotX(cl.getMeasuredWidth() * 0.5f);
            cl.setPivotY(cl.getMeasuredHeight() * 0.5f);
            
            if (isScaling) {
                cl.setScaleX(1f);
                cl.setScaleY(1f);
            }
            
            if (isAlpha) {
                cl.getShortcutsAndWidgets().setAlpha(1f);
            }
        }
    }
	
	/**
	 * True for effect indexes other than 0, 1, 2 and 8. None of those four applies a camera
	 * rotation in getOffsetXForTransform, so the camera save/restore pair is skipped for them. A
	 * missing settings manager counts as index 0.
	 */
	private boolean isCameraWork() {
		int index = 0;

		if (mLauncherHelper != null && mLauncherHelper.getHomeSettingsManager() != null) {
			index = mLauncherHelper.getHomeSettingsManager().getScreenTransitionEffectIndex();
		}

		return index != 0 && index != 1 && index != 2 && index != 8 ? true : false;
	}

	/**
	 * Effects 1, 2, 3, 4 and 9 fade page contents by scroll progress in setTransitionAlpha.
	 */
	private boolean isTransitionAlpha() {
		int index = 0;

		if (mLauncherHelper != null && mLauncherHelper.getHomeSettingsManager() != null) {
			index = mLauncherHelper.getHomeSettingsManager().getScreenTransitionEffectIndex();
		}

		switch (index) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 9:
				return true;
		}

		return false;
	}

	/**
	 * Static check against the statically held effect index: any index other than 0 counts.
	 */
	public static boolean isTransitionStroke() {
		return (HomeSettingsManager.getStaticScreenTransitionEffectIndex() != 0);
	}
	
	/**
	 * Rotates a page-sized rectangle through the camera by an axis and sign that depend on the
	 * effect: Y for 3–6, Z for 7, none otherwise. It maps the bottom-right corner and returns the
	 * signed x shift of that corner. Effects 3, 4, 5, 6 and 8 rotate about the right edge's
	 * midpoint; the rest rotate about the page centre. mMatrix holds this transform afterward.
	 */
	private float getOffsetXForTransform(float scrollProgress, int width, int height, float degrees) {
        new Workspace.ZInterpolator(0.5f).getInterpolation(Math.abs(Math.min(scrollProgress, 0f)));

        mMatrix.reset();
        if (isCameraWork()) {
            mCamera.save();
        }

        int index = 0;

        if (mLauncherHelper != null && mLauncherHelper.getHomeSettingsManager() != null) {
            index = mLauncherHelper.getHomeSettingsManager().getScreenTransitionEffectIndex();
        }

        if (index == 5) {
            mCamera.rotateY(-Math.abs(degrees));
        } else if (index == 4) {
            mCamera.rotateY(Math.abs(degrees));
        } else if (index == 7) {
            mCamera.rotateZ(Math.abs(degrees));
        } else if (index == 6) {
            mCamera.rotateY(-degrees);
        } else if (index == 3) {
            mCamera.rotateY(-Math.abs(degrees));
        }
        
        mCamera.getMatrix(mMatrix);               
        if (isCameraWork()) {
            mCamera.restore();
        }

        switch (index) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
                // preTranslate moves the pivot to the origin before the rotation, and
                // postTranslate moves it back. Here the pivot is (width, height/2).
                mMatrix.preTranslate(-width, -height * 0.5f);
                mMatrix.postTranslate(width, height * 0.5f);
                break;
            default:
                mMatrix.preTranslate(-width * 0.5f, -height * 0.5f);
                mMatrix.postTranslate(width * 0.5f, height * 0.5f);
                break;
        }

        mTempFloat2[0] = width;
        mTempFloat2[1] = height;
        mMatrix.mapPoints(mTempFloat2);
        // The sign follows the rotation direction: positive degrees give a positive shift, zero or
        // negative degrees a negated one.
        return (degrees > 0.0f ? 1.0f : -1.0f) * (width - mTempFloat2[0]);
    }

    private boolean isMoveLeftFirst() {
        return mIsMoveLeftFirst;
    }
    
    public void setMoveLeftFirst(boolean set) {
    	mIsMoveLeftFirst = set;
    }

	/**
	 * The picker counts as active in either of these two spring-loaded states.
	 */
	public boolean isTransitionMode() {
		if (mLauncher.getSpringLoadedState() == Launcher.SpringLoadedState.SPRING_LOADED_INIT ||
			mLauncher.getSpringLoadedState() == Launcher.SpringLoadedState.SPRING_LOADED_TRANSTIONEFFECT) {
			return true;
		}

		return false;
	}

	public boolean isInTransEffectAnimation() {
		return isInTransEffectAnimation;
	}
	
    /**
     * Degrees of rotation for a page at the given scroll progress, chosen by the saved effect.
     * Effect 2 folds progress into a triangle peaking at 0.5: for p = 0.25 or 0.75 it becomes
     * 0.25, giving 20°, and p = 0.5 gives 40°. The result is non-negative normally and
     * non-positive when moving left first. Effect 4 uses the same fold with the sign of p, giving
     * a peak of ±65° at ±0.5. The other effects are linear in p.
     */
    private float getTransitionRotation(int page, float scrollProgress) {
		int index = 0;

		if (mLauncherHelper != null && mLauncherHelper.getHomeSettingsManager() != null) {
			index = mLauncherHelper.getHomeSettingsManager().getScreenTransitionEffectIndex();
		}

		switch (index) {
			case 2:
				if (isMoveLeftFirst()){
					if (scrollProgress < 0) {
						scrollProgress = -(-Math.abs(scrollProgress + 0.5f) + 0.5f);
					} else if (scrollProgress > 0) {
						scrollProgress = -(-Math.abs(scrollProgress - 0.5f) + 0.5f);
					}
					return Math.min(0.0f, scrollProgress) * 80f;
				} else {
					if (scrollProgress < 0) {
						scrollProgress = -Math.abs(scrollProgress + 0.5f) + 0.5f;
					} else if (scrollProgress > 0) {
						scrollProgress = -Math.abs(scrollProgress - 0.5f) + 0.5f;
					}
					return Math.max(0.0f, scrollProgress) * 80f;
				}
			case 4:
				if (scrollProgress < 0) {
					scrollProgress = -(-Math.abs(scrollProgress + 0.5f) + 0.5f);
				} else if (scrollProgress > 0) {
					scrollProgress = -Math.abs(scrollProgress - 0.5f) + 0.5f;
				}
				return scrollProgress * 130f;
			case 5:
				return scrollProgress * 90f;
			case 3:
				return scrollProgress * 90f;
            case 6:
                return scrollProgress * 270f;
			case 7:
				return scrollProgress * 25f;
			default:
				return scrollProgress * 12.5f;
		}
	}
	
    /**
     * Centres the pivot vertically. For effects 3, 4, 5 and 8 it puts the pivot on the left or
     * right edge, inset by the valley distance for effect 4. Effects 3 and 8 get an edge pivot
     * only when the exact page is at or past either end. Otherwise the page is reset and left with
     * its cleared pivot. All other effects pivot at the centre.
     */
    private void setTransitionPivot(CellLayout cl, int index, int lastPage, int lastPageOffset, int screenCenter, int minCenter, int maxCenter, int overMaxCenter) {
        float pivotRight = 0;
        boolean pivotReverse = false;
        cl.setPivotY(cl.getMeasuredHeight() * 0.5f);

        int index_transition = 0;
        boolean circularScroll = false;

        if (mLauncherHelper != null && mLauncherHelper.getHomeSettingsManager() != null) {
            index_transition = mLauncherHelper.getHomeSettingsManager().getScreenTransitionEffectIndex();
            circularScroll = mLauncherHelper.getHomeSettingsManager().getHomeScreenLooping();
        }

        switch (index_transition) {
            case 3:
            case 4:
            case 5:
            case 8:
                // Effects 4 and 5 always enter. Effects 3 and 8 enter only at the first or last
                // page.
                if (!(index_transition == 8 || index_transition == 3) 
                        || (mWorkspaceHelper.getExactCurrentPage() <= 0 || mWorkspaceHelper.getExactCurrentPage() >= lastPage)){
                    int currentPage = mWorkspace.getCurrentPage();
                    if (index_transition == 5) {
                        // While looping, a reversed pivot is only considered when the current page
                        // is the first or last one. That is where page 0 and the last page are
                        // drawn next to each other across the wrap.
                        if (circularScroll) {
                            if (currentPage == 0 || currentPage == lastPage) {
                                if (index == 0 &&
                                        index_transition == 5 &&
                                        mWorkspace.getScrollX() >= lastPageOffset||
                                        index == lastPage && mWorkspace.getScrollX() < 0){
                                    pivotReverse = true;
                                } else {
                                    pivotReverse = false;
                                }
                            }
                        } else {
                            // Page 0 is the left edge when not looping
                            if (index == 0 && screenCenter < minCenter) {
                                pivotReverse = true;
                            } else {
                                pivotReverse = false;
                            }
                        }
                    } else if (index_transition == 4) {
                        pivotRight = mWorkspaceValleyX;
                        if (circularScroll) {
                            if (currentPage == 0 || currentPage == lastPage) {
                                // Same wrap test as effect 5, except that with exactly two pages
                                // page 0 flips from the last page offset itself, and with more
                                // pages only once scrolled past it.
                                if (index == 0 &&
                                        mWorkspace.getPageCount() == 2 &&
                                        mWorkspace.getScrollX() >= lastPageOffset ||
                                        index == 0 &&
                                        mWorkspace.getPageCount() > 2 &&
                                        mWorkspace.getScrollX() > lastPageOffset ||
                                        index == lastPage &&
                                        mWorkspace.getScrollX() < 0){
                                    pivotReverse = true;
                                } else {
                                    pivotReverse = false;
                                }
                            }
                        } else {
                            // Page 0 is the left edge when not looping
                            if (index == 0 && screenCenter < minCenter) {
                                pivotReverse = true;
                            } else {
                                pivotReverse = false;
                            }
                        }
                    } else if (index_transition == 8 || index_transition == 3) {
                        // Effects 3 and 8 pivot reversed by default. They use the normal side when
                        // overscrolled past the last page without looping, and for the page on the
                        // far side of a wrap when looping.
                        if (currentPage == lastPage && screenCenter > overMaxCenter && circularScroll == false){
                            pivotReverse = false;
                        } else if (circularScroll && index == 0 && screenCenter > overMaxCenter) {
                            pivotReverse = false;
                        } else if (circularScroll && index == lastPage && screenCenter < minCenter) {
                            pivotReverse = false;
                        } else {
                            pivotReverse = true;
                        }
                    }

                    // Normally a page right of the current scroll position pivots on its left
                    // edge, and a page left of it pivots on its right edge, so the pivots sit on
                    // the edges that face the viewport. pivotReverse swaps the two sides for the
                    // wrap cases above.
                    if (pivotReverse && mWorkspace.getScrollForPage(index) - mWorkspace.getPaddingLeft() < mWorkspace.getScrollX() ||
                            !pivotReverse && ((mWorkspace.getScrollForPage(index) - mWorkspace.getPaddingLeft()) >= mWorkspace.getScrollX())) {
                        cl.setPivotX(pivotRight);
                    } else {
                        cl.setPivotX(cl.getWidth() - pivotRight);
                    }
                }
                else {
                    // This resets only the page being laid out; the others keep their transforms.
                    clearSpecificPage(index, true, true, true);
                }
                break;
            default:
                cl.setPivotX(cl.getMeasuredWidth() * 0.5f);
                break;
		}
	}
    
    /**
     * Scale reached at full eased progress: 0.6 for the general zoom effects and 0.8 for the
     * cube-style effects.
     */
    private static float mWorkspaceTransitionEasingFactor = 0.6f;
    private static float mWorkspaceTransitionCubeTableEasingFactor = 0.8f;
    
    /**
     * Each scale is 1 − e + f × e = 1 − (1 − f) × e, where e is the eased progress. Example: f =
     * 0.6 and e = 0.5 give 0.8. The left variant eases only positive progress, the right only
     * negative, and both uses the absolute value. The cube variant folds progress above 0.5 back
     * (0.7 becomes 0.3), so it shrinks most at mid-scroll and returns toward full size at a whole
     * page.
     */
    private void setTransitionScale(CellLayout cl, int index, int lastPage, float scrollProgress, int currentPage) {
        float easeInterpolatedProgressLeft, easeInterpolatedProgressRight, easeInterpolatedProgressBoth, easeInterpolatedProgressCube;
        float easeInScaleLeft, easeOutScaleRight, easeOutScaleBoth, easeInScaleCube;
        easeInterpolatedProgressLeft = new Workspace.ZInterpolator(0.5f).getInterpolation(Math.abs(Math.max(scrollProgress, 0)));
        easeInterpolatedProgressRight = new Workspace.ZInterpolator(0.5f).getInterpolation(Math.abs(Math.min(scrollProgress, 0)));
        easeInterpolatedProgressBoth = new Workspace.ZInterpolator(0.5f).getInterpolation(Math.abs(scrollProgress));
        float scrollProgCube = Math.abs(scrollProgress);

        if (scrollProgCube > 0.5f) {
            scrollProgCube = 1 - scrollProgCube;
        }
        easeInterpolatedProgressCube = new Workspace.ZInterpolator(0.5f).getInterpolation(scrollProgCube);
        easeInScaleLeft = 1 - easeInterpolatedProgressLeft + mWorkspaceTransitionEasingFactor * easeInterpolatedProgressLeft;
        easeOutScaleRight = 1 - easeInterpolatedProgressRight + mWorkspaceTransitionEasingFactor * easeInterpolatedProgressRight;
        easeOutScaleBoth = 1 - easeInterpolatedProgressBoth + mWorkspaceTransitionEasingFactor * easeInterpolatedProgressBoth;
        easeInScaleCube = 1 - easeInterpolatedProgressCube + mWorkspaceTransitionCubeTableEasingFactor * easeInterpolatedProgressCube;

		int index_transition = 0;
        boolean circularScroll = false;

		if (mLauncherHelper != null && mLauncherHelper.getHomeSettingsManager() != null) {
			index_transition = mLauncherHelper.getHomeSettingsManager().getScreenTransitionEffectIndex();
            circularScroll = mLauncherHelper.getHomeSettingsManager().getHomeScreenLooping();
        }

		if (index_transition == 1) {
			cl.setScaleX(easeOutScaleBoth);
			cl.setScaleY(easeOutScaleBoth);
		}else if (index_transition == 8) {
            float scrollProg;
            // Effect 8 squeezes only the width: scaleX = 1 − |p|, so p = 0.25 gives 0.75. While
            // looping with more than three pages, the two pages at index 1 or 2 beyond the wrap
            // are forced to progress 1, so scaleX is 0.
            if (circularScroll && mWorkspace.getPageCount() > 3) {
                if ((index == 2 && currentPage == 0 || index == 1 && currentPage == lastPage)) {
                		scrollProg = 1f;
                } else {
                		scrollProg = scrollProgress;
                }
            } else {
            		scrollProg = scrollProgress;
            }

            cl.setScaleX(1f - Math.abs(scrollProg));
		} else if (index_transition == 2 && !isMoveLeftFirst()){
			cl.setScaleX(easeOutScaleRight);
			cl.setScaleY(easeOutScaleRight);
		} else if (index_transition == 2 && isMoveLeftFirst()){
			cl.setScaleX(easeInScaleLeft);
			cl.setScaleY(easeInScaleLeft);
		} else if ( index_transition == 5 && mWorkspaceHelper.isPortrait() || 
				index_transition == 4) {
            cl.setScaleX(easeInScaleCube);
			cl.setScaleY(easeInScaleCube);
		}
	}

    /**
     * Applies the rotation from getTransitionRotation on an axis chosen by the effect. Effects 2
     * and 4 use it as-is around Y, 5 and 6 negated around Y, 3 as −|rotation| around Y, and 7 in
     * the screen plane. Effects 0, 1, 8 and 9 are not rotated here.
     */
    private void setTransitionRotation(CellLayout cl, int index, int lastPage, float rotation, int screenCenter, int minCenter, int maxCenter, int currentPage) {
        int index_transition = 0;
        boolean circularScroll = false;

        if (mLauncherHelper != null && mLauncherHelper.getHomeSettingsManager() != null) {
            index_transition = mLauncherHelper.getHomeSettingsManager().getScreenTransitionEffectIndex();
            circularScroll = mLauncherHelper.getHomeSettingsManager().getHomeScreenLooping();
        }

		if (2 == index_transition ||
			4 == index_transition) {
			cl.setRotationY(rotation);
		} else if (3 == index_transition) {
            float rotationVal;

            // For the same looping wrap pages that effect 8 collapses, effect 3 uses 90°, so they
            // are turned edge-on (−90° after the sign change).
            if (circularScroll && mWorkspace.getPageCount() > 3) {
                if (index == 2 && currentPage == 0 || index == 1 && currentPage == lastPage) {
                		rotationVal = 90.0f;
                } else {
                		rotationVal = rotation;
                }
            } else {
                	rotationVal = rotation;
            }

			cl.setRotationY(-Math.abs(rotationVal));
		} else if (5 == index_transition ||
			6 == index_transition) {
			cl.setRotationY(-rotation);
		} else if (7 == index_transition) {
            // While looping, the last page and the page three from the end are kept upright when
            // the current page is the other one and the screen centre lies between the min and max
            // centres.
            if (circularScroll &&
                    ((currentPage == mWorkspace.getPageCount() - 3 && index == lastPage &&
                    screenCenter > minCenter && screenCenter < maxCenter) ||
                    (currentPage == lastPage&& index == mWorkspace.getPageCount() - 3 &&
                    screenCenter > minCenter && screenCenter < maxCenter))) {
            		rotation = 0.0f;
            } 

            cl.setRotation(rotation);
		}
	}

    /**
     * Effects 1 and 7, and effect 5 in landscape, shift pages sideways by an eased or linear gap.
     * Effects 3 and 8 pin pages to the viewport. Effect 9 additionally drops pages vertically. Any
     * earlier x translation is left unchanged for effects not listed.
     */
    private void setTransitionTranslation(CellLayout cl, int index, int lastPage, int screenWidth, float scrollProgress, int screenCenter, int minCenter, int overMaxCenter, int currentPage ) {
        float gap = 0; 
        int index_transition = 0;
        boolean circularScroll = false;

        if (mLauncherHelper != null && mLauncherHelper.getHomeSettingsManager() != null) {
            index_transition = mLauncherHelper.getHomeSettingsManager().getScreenTransitionEffectIndex();
            circularScroll = mLauncherHelper.getHomeSettingsManager().getHomeScreenLooping();
        }

        if (7 == index_transition ||
        1 == index_transition ||
        (5 == index_transition && !mWorkspaceHelper.isPortrait())) {

            switch (index_transition) {
                case 1:
                    float easeInterpolatedProgress = new Workspace.ZInterpolator(0.5f).getInterpolation(Math.abs(scrollProgress));

                    // The sign of the gap follows the scroll direction, pushing the page further
                    // the way it is leaving.
                    if (scrollProgress < 0) {
                        gap = -easeInterpolatedProgress * mWorkspaceZoomX;
                    } else {
                        gap = easeInterpolatedProgress * mWorkspaceZoomX;
                    }
                    break;
                case 5:
                    float easeInterpolatedProgress2 = new Workspace.ZInterpolator(0.5f).getInterpolation(Math.abs(scrollProgress));

                    if (scrollProgress < 0) {
                        gap = -easeInterpolatedProgress2 * mWorkspaceZoomX;
                    } else {
                        gap = easeInterpolatedProgress2 * mWorkspaceZoomX;
                    }
                    break;
                case 7:
                    float rotation = scrollProgress;
                    // In the same looping wrap situation as setTransitionRotation, effect 7 forces
                    // progress to −1 or +1, so the wrapped page sits a full pendulum offset away.
                    if (circularScroll) {
                        if (currentPage == mWorkspace.getPageCount() - 3 && index == lastPage &&
                                screenCenter > minCenter && screenCenter < overMaxCenter) {
                            rotation = -1.0f;
                        } else if (currentPage == lastPage && index == mWorkspace.getPageCount() - 3 &&
                            screenCenter > minCenter && screenCenter < overMaxCenter) {
                            rotation = 1.0f;
                        }
                    }

                    gap = rotation * mWorkspacePendulumX;
                    break;
            }

            float offsetX = 0;

            // When scrolled past the last page, page 0 is moved right by the max scroll plus one
            // page width and spacing, so it appears after the last page. The last page is moved
            // left by the same amount when scrolled before page 0. Effect 7 adds its pendulum term
            // on top.
            if (index == 0 && screenCenter > overMaxCenter && mWorkspace.getScrollX() > 0) {
                offsetX = (mWorkspace.mMaxScrollX + cl.getWidth() + mWorkspace.mPageSpacing) + (7 == index_transition ? (-mWorkspacePendulumX * -scrollProgress) : 0);
            } else if (index == lastPage && screenCenter < minCenter && mWorkspace.getScrollX() < 0) {
                offsetX = (-mWorkspace.mMaxScrollX - cl.getWidth() - mWorkspace.mPageSpacing) - (7 == index_transition ? (-mWorkspacePendulumX * scrollProgress) : 0);
            } else {
                offsetX = gap;
            }

            cl.setTranslationX(offsetX);
        }
        else if (3 == index_transition ||
                8 == index_transition) {
            // Shifting by scrollX minus the page's own scroll position cancels the page's layout
            // offset, so it stays in the viewport while its scale or rotation changes. Example:
            // page scroll 1080 and scrollX 1300 give a shift of 220.
            float transitionValue = mWorkspace.getScrollX() - mWorkspace.getScrollForPage(index);

            // At an exact page boundary, where scrollX is a multiple of the screen width minus the
            // left padding, no shift is applied. Example: width 1080, padding 0, scrollX 2160
            // gives 0.
            if (mWorkspace.getScrollX() % (screenWidth - mWorkspace.getPaddingLeft()) == 0) {
                transitionValue = 0;
            } else if (index == lastPage && screenCenter > overMaxCenter && mWorkspace.getScrollX() > 0) {
                transitionValue = mWorkspace.getScrollX() - (overMaxCenter - minCenter);
            }

            cl.setTranslationX(transitionValue);
        }

        if (9 == index_transition) {
            float translationY;

            // The drop starts only halfway through the scroll and grows linearly to the full
            // bounce distance. Example: |p| = 0.75 gives (0.75 − 0.5) × 2 = 0.5, so the page drops
            // by half of mWorkspaceBounceY.
            float abs = Math.abs(scrollProgress);

            if (abs < 0.5f) {
                abs = 0.0f;
            } else {
                abs = (abs - 0.5f) * 2.0f;
            }

            translationY = mWorkspaceBounceY * abs;

            cl.setTranslationY(translationY);
        }
    }

    /**
     * Sets the alpha of the page's shortcuts and widgets, not of the page itself. Fading effects,
     * or the workspace fade option, give 1 − |p| (p = 0.3 gives 0.7). Otherwise it is 0.999 while
     * scrollX sits between page strides of page width plus spacing, and exactly 1 when aligned.
     */
    private void setTransitionAlpha(CellLayout cl, int index, int gWidth, float scrollProgress) {
        float finalAlphaValue = 1f;

        if (isTransitionAlpha() || mWorkspace.mFadeInAdjacentScreens) { 
            finalAlphaValue = 1 - Math.abs(scrollProgress);
        } else {
            if (mWorkspace.getScrollX() % gWidth != 0) {
                finalAlphaValue = 0.999f;
            } else {
                finalAlphaValue = 1f;
            }     
        }

        cl.getShortcutsAndWidgets().setAlpha(finalAlphaValue);
    }

	/**
	 * Per-scroll entry point. Returns at once with no pages. Otherwise it picks the pages to
	 * process: the current page and its neighbours, or every page while looping. It computes each
	 * page's scroll progress, remapping page order across the wrap when looping. It then applies
	 * pivot, scale, rotation, translation and alpha in that order and invalidates each page and
	 * the workspace.
	 */
	public void screenScrolledTransitionUI(int scrollPosition) {
		final int childCount = mWorkspace.getPageCount();

		if (childCount == 0) {
			return;
		}

		final int currentPage = getScrollCurrentPage();
		int left = currentPage - 1;
		int right = currentPage + 1;
		final int lastPage = childCount - 1;

		left = left < 0 ? 0 : left;
		right = right >= childCount ? lastPage : right;

		// Geometry example: viewport 1080, 5 pages, left padding 20. minCenter = 540 and maxCenter
		// = 540 + 4 × 1080 = 4860. overMaxCenter = 4860 − 20 × 4 = 4780, and lastPageOffset = 4860
		// − 540 + 20 = 4340. screenCenter is scrollX + 540.
		final int viewportWidth = mWorkspace.getViewportWidth();
		final int width = mWorkspace.getPageAt(0).getWidth();
		final int gWidth = width + mWorkspace.mPageSpacing;
		final int minCenter = (viewportWidth / 2);
		final int maxCenter = minCenter + ((childCount - 1) * viewportWidth);
        final int overMaxCenter = maxCenter - (mWorkspace.getPaddingLeft() * (lastPage));
        final int lastPageOffset = maxCenter - (viewportWidth / 2) + mWorkspace.getPaddingLeft();
		int screenCenter = mWorkspace.getScrollX() + (viewportWidth / 2);

        int index = 0;
        boolean circularScroll = false;
        boolean overScrolling = false;

        if (mLauncherHelper != null && mLauncherHelper.getHomeSettingsManager() != null) {
            circularScroll = mLauncherHelper.getHomeSettingsManager().getHomeScreenLooping();
            index = mLauncherHelper.getHomeSettingsManager().getScreenTransitionEffectIndex();
        }

        // Looping processes every page, because pages at both ends can be on screen across the
        // wrap.
        if (circularScroll) {
            left = 0;
            right = lastPage;
        }

        // Without looping, scrollPosition detects overscroll. Below 0 the centre pins to 0. Beyond
        // overMaxCenter plus half the viewport it pins to that limit. Inside either edge band the
        // raw position is used as the centre. Any of these sets overScrolling, which later snaps
        // tiny progress to zero and skips the end-page reset.
        if (!circularScroll) {
            if (scrollPosition < 0) {
                screenCenter = 0;
                overScrolling = true;
            } else if (scrollPosition > (overMaxCenter + (viewportWidth / 2))) {
                screenCenter = overMaxCenter + (viewportWidth / 2);
                overScrolling = true;
            } else if (scrollPosition < (viewportWidth / 2)
                    || scrollPosition > overMaxCenter) {
                overScrolling = true;
                screenCenter = scrollPosition;
            } else {
                overScrolling = false;
            }
        }

		for (int i = left; i <= right; i++) {
		    // With looping and more than two pages, pages that cannot be seen across the wrap are
		    // reset (scale and y, not alpha) and skipped. These are the interior pages when near
		    // either end, and the far-end page when exactly on the first page or the last page
		    // offset.
		    if (circularScroll && childCount > 2) {
                if ((screenCenter < width && i > 1 && i < right) ||
                        (screenCenter > lastPageOffset && i > 0 && i < right - 1)) {
                    clearSpecificPage(i, true, false, true);
                    continue;
                }

                if ((screenCenter == (viewportWidth / 2) && i == childCount - 1) ||
                (screenCenter == lastPageOffset && i == 0)) {
                    clearSpecificPage(i, true, false, true);
                    continue;
                }

                if ((i == childCount - 2 && screenCenter >= maxCenter) ||
                        (i == 1 && screenCenter <= minCenter)) {
                    clearSpecificPage(i, true, false, true);
                    continue;
                }
            } else {
				// Without looping, zoom effect 1 resets the first or last page when it is exactly
				// current and not overscrolled, so an end page at rest shows no residual zoom.
				if (index == 1) { 
					if (!overScrolling && 
							(i == 0 && mWorkspaceHelper.getExactCurrentPage() == 0 ||
							i == lastPage && mWorkspaceHelper.getExactCurrentPage() == lastPage)) { 
						clearSpecificPage(i, true, true, true);
						continue;
					}	
				}
			}

			CellLayout cl = (CellLayout) mWorkspace.getPageAt(i);

            if (cl == null) {
                continue;
            }

            int workspacePage = i;
            int tempScreenCenter = screenCenter;

            // Near the wrap, page indexes are renumbered so that the three pages around the seam
            // get consecutive positions 0, 1 and 2, and the screen centre is shifted to match.
            // getScrollProgress then treats the last and first pages as neighbours. Example: on
            // page 0 away from the end, the centre moves right by one stride and the last page,
            // page 0 and page 1 become positions 0, 1 and 2.
            if (circularScroll && childCount > 2) {
                if (currentPage == left) {
                    if (screenCenter >= (maxCenter - mWorkspace.mPageSpacing)) {
                        tempScreenCenter = screenCenter - maxCenter + (viewportWidth / 2) + (mWorkspace.getPaddingLeft() * lastPage);
                    } else {
                        tempScreenCenter = screenCenter + (width + mWorkspace.mPageSpacing);
                    }

                    if (workspacePage == right) {
                        workspacePage = 0;
                    } else if (workspacePage == 0) {
                        workspacePage = 1;
                    } else if (workspacePage == 1) {
                        workspacePage = 2;
                    }
                } else if (currentPage == right) {
                    if (screenCenter > (viewportWidth / 2)) {
                        tempScreenCenter = screenCenter - ((width + mWorkspace.mPageSpacing) * (childCount - 2));
                    } else {
                        tempScreenCenter = screenCenter + (width * 2) + (mWorkspace.mPageSpacing * 2);
                    }

                    if (workspacePage == right - 1) {
                        workspacePage = 0;
                    } else if (workspacePage == right) {
                        workspacePage = 1;
                    } else if (workspacePage == 0) {
                        workspacePage = 2;
                    }
                }
            } else if (circularScroll && childCount == 2) {
                if (screenCenter < (viewportWidth / 2) || screenCenter > maxCenter) {
                    if (workspacePage == 0) {
                        workspacePage = 1;
                    } else if (workspacePage == 1) {
                        workspacePage = 0;
                    }

                    if (screenCenter < (viewportWidth / 2)) {
                        tempScreenCenter = screenCenter + (width + mWorkspace.mPageSpacing);
                    } else {
                        tempScreenCenter = screenCenter - (width + mWorkspace.mPageSpacing);
                    }
                }
            }

            float scrollProgress = mWorkspace.getScrollProgress(tempScreenCenter, cl, workspacePage);

            // Progress under 0.003 in magnitude during overscroll is snapped to 0, so resting
            // pages show no residual transform.
            if (overScrolling && Math.abs(scrollProgress) < 0.003f) {
                scrollProgress = 0f;
            }

            float rotation = getTransitionRotation(i, scrollProgress);
            // Recomputes the scratch matrix for this page. The returned offset is not needed here.
            getOffsetXForTransform(scrollProgress, cl.getWidth(), cl.getHeight(), rotation);

            // The cube and flip effects 3–6 use a far camera (density × 6500) to soften
            // perspective on large Y rotations. The others use density × 1280.
            switch (index) {
                case 3:
                case 4:
                case 5:
                case 6:
                    cl.setCameraDistance(mWorkspace.mDensity * 6500);
                    break;
                default:
                    cl.setCameraDistance(mWorkspace.mDensity * 1280);
                    break;
            }

            // The pivot is set before scale and rotation, which are applied about it. Translation
            // comes after and can override pinned positions.
            setTransitionPivot(cl, i, lastPage, lastPageOffset, screenCenter, minCenter, maxCenter, overMaxCenter);
            setTransitionScale(cl, i, lastPage, scrollProgress, currentPage);
            setTransitionRotation(cl, i, lastPage, rotation, screenCenter, minCenter, maxCenter, currentPage);
            setTransitionTranslation(cl, i, lastPage, viewportWidth, scrollProgress, screenCenter, minCenter, overMaxCenter, currentPage);                
            setTransitionAlpha(cl, i, gWidth, scrollProgress);

            cl.invalidate();
        }

        // When not looping and settled (no state switch, no overscroll), overscroll transforms on
        // the first and last pages are reset.
        if (!circularScroll && !mWorkspace.isSwitchingState() && !overScrolling) {
            ((CellLayout) mWorkspace.getPageAt(0)).resetOverscrollTransforms();
            ((CellLayout) mWorkspace.getPageAt(mWorkspace.getPageCount() - 1)).resetOverscrollTransforms();
        }

		mWorkspace.invalidate();
	}
	
    /**
     * Same corner-shift computation as getOffsetXForTransform, but always rotates about the page
     * centre on the Y axis by |degrees|.
     */
    private float getOffsetXForRotation(float degrees, int width, int height) {
        mMatrix.reset();
        mCamera.save();
        mCamera.rotateY(Math.abs(degrees));
        mCamera.getMatrix(mMatrix);
        mCamera.restore();

        mMatrix.preTranslate(-width * 0.5f, -height * 0.5f);
        mMatrix.postTranslate(width * 0.5f, height * 0.5f);
        mTempFloat2[0] = width;
        mTempFloat2[1] = height;
        mMatrix.mapPoints(mTempFloat2);
        return (degrees > 0.0f ? 1.0f : -1.0f) * (width - mTempFloat2[0]);
    }
    
	/**
	 * Rounds scrollX to the nearest page index using the page width alone. Example: width 1000 and
	 * scrollX 2600 give 2 with remainder 600, which is more than 500, so page 3. A result equal to
	 * the page count, from scrolling past the last page, wraps to 0. A small negative scrollX
	 * truncates toward zero and gives page 0.
	 */
	private int getScrollCurrentPage() {
		int currentPage = 0;
		int childCount = mWorkspace.getPageCount();

		if (childCount != 0) {
			int offset = mWorkspace.getScrollX();
			int pageWidth = mWorkspace.getPageAt(0).getWidth();
			int pageHalfWidth = (pageWidth / 2);
			int nCurrentPageNum = offset / pageWidth;
			int nPageOffset = offset % pageWidth;

			if (nPageOffset > pageHalfWidth) {
				nCurrentPageNum++;
			}

			if (childCount == nCurrentPageNum) {
				nCurrentPageNum = 0;
			}

			currentPage = nCurrentPageNum;
		}

		return currentPage;
	}

	/**
	 * Returns the tray of the selected tab. It returns null when the picker is closed or the tag
	 * matches neither tab.
	 */
	public TransitionTray getTray() {
		TransitionTray currentTray = null;
		if (mTransitionTabHost != null) {
			String id = mTransitionTabHost.getCurrentTabTag();
			if (id.equals(TAB_EFFECT_TAG)) {
				currentTray = mEffectTray;
			} else if (id.equals(TAB_SPEED_TAG)) {
				currentTray = mSpeedTray;
			}
		}

		return currentTray;
	}
}
