/*
 * Shows the drop-target bar (info and delete buttons plus their background strip) while a drag is
 * in progress, and hides it afterwards while the search bar does the opposite. onFinishInflate
 * finds the child views and, based on a boolean resource, builds either slide (translationY) or
 * fade (alpha) animators. It groups the show animators in mAnimatorSet and the hide animators in
 * mReversAnimatorSet. setup must be called next: it registers this bar and both buttons with the
 * DragController and builds the search bar animator using the mode and bar height chosen during
 * inflation. Drag start plays the show set and drag end plays the hide set, unless deferOnDragEnd
 * has asked to skip one end, in which case finishAnimations plays the hide animations.
 */
package com.almero.launcher3;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Layout that contains the drop targets (delete and info) and animates them
 * in and out, together with the search bar, while dragging.
 */
public class SearchDropTargetBar extends FrameLayout implements DragController.DragListener, Insettable {
    /**
     * Shared by every animator built in setupAnimation, so the bar and search bar all accelerate
     * the same way.
     */
    private static final AccelerateInterpolator sAccelerateInterpolator =
        new AccelerateInterpolator();

    // Bar for the drop targets.
    private View mDropTargetBar;
	// Buttons and its container layout
    private ButtonDropTarget mInfoDropTarget;
    private ButtonDropTarget mDeleteDropTarget;
	/**
	 * Background strip behind the buttons; when present in fade mode it fades together with
	 * mDropTargetBar.
	 */
	private LinearLayout mDropTargetBarBG;
	private ImageView mInfoDropTargetBG;
	private ImageView mDeleteDropTargetBG;
	private ImageView mInfoDropTargetDivider;
	private ImageView mDeleteDropTargetDivider;

	/**
	 * Stays null if the launcher has no search bar; every use checks for null or goes through a
	 * null-checking helper.
	 */
	private View mQSBSearchBar;

    // animators
	private ObjectAnimator mDropTargetBarAnim;
	private ObjectAnimator mQSBSearchBarAnim;
    private ObjectAnimator mDropTargetBarBGAnim;
    // Revers Animator
    private ObjectAnimator mDropTargetBarReversAnim;
    private ObjectAnimator mDropTargetBarBGReversAnim;

    // Animator set
    AnimatorSet mAnimatorSet;
    /**
     * Holds the hide animators, the reverse of mAnimatorSet, filled once in onFinishInflate.
     */
    AnimatorSet mReversAnimatorSet;

    /**
     * Only while false does a drag start or end animate the search bar.
     */
    private boolean mIsSearchBarHidden;
    private boolean mEnableDropDownDropTargets;
    /**
     * Distance the bar slides in slide mode; it is set only when mEnableDropDownDropTargets is
     * true and stays 0 otherwise.
     */
    private int mBarHeight;
    private Launcher mLauncher;
    /**
     * When true, the next onDragEnd only clears the flag and skips hiding the bar, so one deferral
     * covers exactly one drag end.
     */
    private boolean mDeferOnDragEnd = false;

    /**
     * The animator sets are created here, before inflation finishes, because onFinishInflate adds
     * animators to them.
     */
    public SearchDropTargetBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mAnimatorSet = LauncherAnimUtils.createAnimatorSet();
        mReversAnimatorSet =  LauncherAnimUtils.createAnimatorSet();
    }
    
    public SearchDropTargetBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * Registers the drop targets with the drag controller and sets up the
     * animation for hiding and showing the search bar.
     */
    public void setup(Launcher launcher, DragController dragController) {
        // Relies on onFinishInflate having already run, since the buttons,
        // mEnableDropDownDropTargets and mBarHeight all come from it.
        mLauncher = launcher;
        dragController.addDragListener(this);
		
		// The buttons are registered both as drag listeners, to see drag start and end, and as
		// drop targets, to accept drops.
		dragController.addDragListener(mInfoDropTarget);
        dragController.addDragListener(mDeleteDropTarget);
        dragController.addDropTarget(mInfoDropTarget);
        dragController.addDropTarget(mDeleteDropTarget);
		
        mInfoDropTarget.setLauncher(launcher);
        mDeleteDropTarget.setLauncher(launcher);

        mQSBSearchBar = launcher.getQsbBar();
        if (mQSBSearchBar != null) {
            // Slide mode moves the search bar up by the bar height while the drop-target bar
            // slides down into its place, e.g. with a height of 48 px the search bar goes from 0
            // to -48 as the bar goes from -48 to 0.
            if (mEnableDropDownDropTargets) {
                mQSBSearchBarAnim = LauncherAnimUtils.ofFloat(mQSBSearchBar, "translationY",  0f,
                        -mBarHeight);
            } else {
                mQSBSearchBarAnim = LauncherAnimUtils.ofFloat(mQSBSearchBar, "alpha", 1f, 0f);
            }
            setupAnimation(mQSBSearchBarAnim, mQSBSearchBar);
        }
    }

    /**
     * Paired with the listener in setupAnimation, which turns the hardware layer off again when
     * the animation ends.
     */
    private void prepareStartAnimation(View v) {
        // Enable HW layers before animating
        if (v != null) {
            v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    private void setupAnimation(ObjectAnimator anim, final View v) {
        if (anim != null && v != null) {
            anim.setInterpolator(sAccelerateInterpolator);
            anim.setDuration(200);
            // The listener also fires when a reversed animation ends, so the layer is released
            // after hiding as well as after showing.
            anim.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Turn off HW layers after the animation has finished
                        v.setLayerType(View.LAYER_TYPE_NONE, null);
                    }
                });
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Assumes the inflated layout contains these ids; a missing one would fail on the
        // following calls.
        mDropTargetBar = findViewById(R.id.drag_target_bar);
        mInfoDropTarget = (ButtonDropTarget) mDropTargetBar.findViewById(
                R.id.drag_target_up);
        mDeleteDropTarget = (ButtonDropTarget) mDropTargetBar.findViewById(
                R.id.drag_target_delete);
        mInfoDropTarget.setSearchDropTargetBar(this);
        mDeleteDropTarget.setSearchDropTargetBar(this);

		// Button container 
		mDropTargetBarBG = (LinearLayout) findViewById(R.id.drop_target_bar_bg);
		mInfoDropTargetBG = (ImageView) mDropTargetBarBG.findViewById(R.id.drag_target_up_bg);
		mDeleteDropTargetBG = (ImageView) mDropTargetBarBG.findViewById(R.id.drag_target_delete_bg);
		mInfoDropTargetDivider = (ImageView) mDropTargetBar.findViewById(R.id.drag_target_up_divider);
		mDeleteDropTargetDivider = (ImageView) mDropTargetBar.findViewById(R.id.drag_target_delete_divider);
        ((InfoDropTarget)mInfoDropTarget).setBackgroundView(mInfoDropTargetBG);
        ((DeleteDropTarget)mDeleteDropTarget).setBackgroundView(mDeleteDropTargetBG);

        // Create the various fade animations 
        mEnableDropDownDropTargets =
            getResources().getBoolean(R.bool.config_useDropTargetDownTransition);
        if (mEnableDropDownDropTargets) {
            LauncherAppState app = LauncherAppState.getInstance();
            DeviceProfile grid = app.getDynamicGrid().getDeviceProfile();
            mBarHeight = grid.searchBarSpaceHeightPx;
            // Starts the bar hidden above its slot, matching the start value of the show
            // animation.
            mDropTargetBar.setTranslationY(-mBarHeight);
            mDropTargetBarAnim = LauncherAnimUtils.ofFloat(mDropTargetBar, "translationY",
                    -mBarHeight, 0f);
            mDropTargetBarReversAnim = LauncherAnimUtils.ofFloat(mDropTargetBar, "translationY",
                    0f, -mBarHeight);
        } else {
            // Fade mode starts the bar fully transparent, matching the start value of its show
            // animation.
            mDropTargetBar.setAlpha(0f);
            mDropTargetBarAnim = LauncherAnimUtils.ofFloat(mDropTargetBar, "alpha", 0f, 1f);
            mDropTargetBarReversAnim = LauncherAnimUtils.ofFloat(mDropTargetBar, "alpha", 1f, 0f);
			if(mDropTargetBarBG != null) {
				mDropTargetBarBG.setAlpha(0f);
				mDropTargetBarBGAnim = LauncherAnimUtils.ofFloat(mDropTargetBarBG, "alpha", 0f, 1f);
				mDropTargetBarBGReversAnim = LauncherAnimUtils.ofFloat(mDropTargetBarBG, "alpha", 1f, 0f);
			}
        }
        // In slide mode only the bar animators exist; the background animators stay null and the
        // checks below skip them.
        setupAnimation(mDropTargetBarAnim, mDropTargetBar);
        mAnimatorSet.play(mDropTargetBarAnim);
		if(mDropTargetBarBGAnim != null) {
			setupAnimation(mDropTargetBarBGAnim, mDropTargetBarBG);
			mAnimatorSet.play(mDropTargetBarBGAnim);
		}
		if(mDropTargetBarReversAnim != null) {
			setupAnimation(mDropTargetBarReversAnim, mDropTargetBar);
			mReversAnimatorSet.play(mDropTargetBarReversAnim);
		}
        if (mDropTargetBarBGReversAnim != null) {
            setupAnimation(mDropTargetBarBGReversAnim, mDropTargetBarBG);
            mReversAnimatorSet.play(mDropTargetBarBGReversAnim);
        }
    }

    @Override
    public void setInsets(Rect insets) { }

    @Override
    public void onDragStart(DragSource source, Object info, int dragAction) {
        // Dividers are made visible on each drag start; nothing in this class hides them again.
        setDropTargetDividerVisibility(View.VISIBLE);
		prepareStartAnimation(mDropTargetBar);
                if (mDropTargetBarBGAnim != null) prepareStartAnimation(mDropTargetBarBG);
		mAnimatorSet.start();
		// The search bar animation runs forward here, to hidden, and is reversed on drag end.
		if (!mIsSearchBarHidden) {
			prepareStartAnimation(mQSBSearchBar);

	                if (mQSBSearchBarAnim != null) mQSBSearchBarAnim.start();
		}

		// The status bar is hidden only for drags that do not carry an AppInfo from a source
		// accepting the info drop target.
		if (!isAllAppsApplication(source, info) && mLauncher != null) {
			mLauncher.setStatusBarVisibility(false);
		}
    }

    /**
     * Plays the hide animations without checking mDeferOnDragEnd or mIsSearchBarHidden, and does
     * not restore the status bar.
     */
    public void finishAnimations() {
        prepareStartAnimation(mDropTargetBar);
        if (mDropTargetBarBGReversAnim != null) prepareStartAnimation(mDropTargetBarBG);
        mReversAnimatorSet.start();
        prepareStartAnimation(mQSBSearchBar);
        if (mQSBSearchBarAnim != null) mQSBSearchBarAnim.reverse();
    }

    public void deferOnDragEnd() {
        mDeferOnDragEnd = true;
    }

    /**
     * Undoes onDragStart: it hides the bar, brings back the search bar and shows the status bar
     * again.
     */
    @Override
    public void onDragEnd() {
        if (!mDeferOnDragEnd) {
            prepareStartAnimation(mDropTargetBar);
            if (mDropTargetBarBGReversAnim != null) prepareStartAnimation(mDropTargetBarBG);
            mReversAnimatorSet.start(); 
            if (!mIsSearchBarHidden) {
                prepareStartAnimation(mQSBSearchBar);
                if (mQSBSearchBarAnim != null) mQSBSearchBarAnim.reverse();
            }
            if (mLauncher != null) {
                mLauncher.setStatusBarVisibility(true);
            }
        } else {
            // The skipped end consumes the deferral, so the next drag ends normally.
            mDeferOnDragEnd = false;
        }
    }

    /**
     * Builds screen coordinates from the view's on-screen origin, e.g. origin (10, 50) and size
     * 300x48 give left 10, top 50, right 310, bottom 98. It returns null when there is no search
     * bar.
     */
    public Rect getSearchBarBounds() {
        if (mQSBSearchBar != null) {
            final int[] pos = new int[2];
            mQSBSearchBar.getLocationOnScreen(pos);

            final Rect rect = new Rect();
            rect.left = pos[0];
            rect.top = pos[1];
            rect.right = pos[0] + mQSBSearchBar.getWidth();
            rect.bottom = pos[1] + mQSBSearchBar.getHeight();
            return rect;
        } else {
            return null;
        }
    }

    /**
     * Both conditions must hold: the source must support the app-info target and the payload must
     * be an AppInfo.
     */
    private boolean isAllAppsApplication(DragSource source, Object info) {
        return source.supportsAppInfoDropTarget() && (info instanceof AppInfo);
    }

    public void getDeleteAndInfoDropTargetPendingAnimationDrawable() {
    }
	
    /**
     * Sets the visibility of the dividers on the drop targets.
     * @param visibility visibility to set
     */
    public void setDropTargetDividerVisibility(int visibility) {
        // Each divider may be absent from the layout, so each is updated only if it was found.
        if (mInfoDropTargetDivider != null)
            mInfoDropTargetDivider.setVisibility(visibility);
        if (mDeleteDropTargetDivider != null)
            mDeleteDropTargetDivider.setVisibility(visibility);
    }

	/**
	 * Reverses the registrations made in setup, so this bar and its buttons stop receiving drag
	 * events and drops.
	 */
	public void deleteDropTarget(DragController dragController) {
        
		dragController.removeDragListener(this);
		dragController.removeDragListener(mInfoDropTarget);
		dragController.removeDragListener(mDeleteDropTarget);
		dragController.removeDropTarget(mInfoDropTarget);
		dragController.removeDropTarget(mDeleteDropTarget);
	}
}
