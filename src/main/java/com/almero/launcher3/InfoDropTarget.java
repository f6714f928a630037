/*
 * A button drop target that, when a drag starts, shows one of three drawables, or hides its parent
 * when neither the drag source nor the launcher's switcher state allows it. While an item hovers,
 * it runs the drawable's transition and tints an optional background view. Leaving without a drop
 * undoes that. mActive is set in onDragStart and cleared in onDragEnd, and it gates the enter,
 * exit and drop handlers. mDrawable always refers to the drawable currently shown, so transitions
 * run on the right one. In acceptDrop, outside home-select mode, the dropped item's app details
 * open and the drop is refused. An accepted drop animates the drag view into the target before
 * completing.
 */
package com.almero.launcher3;

import android.content.ComponentName;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

public class InfoDropTarget extends ButtonDropTarget {
    /**
     * Duration in milliseconds of the drop animation passed to animateView.
     */
    private static int EDIT_ANIMATION_DURATION = 285;

    private ColorStateList mOriginalTextColor;
    private TransitionDrawable mDrawable;
    /**
     * Keeps the inflated drawable so onDragStart can restore it after the home or bookmark
     * drawable was swapped in.
     */
    private TransitionDrawable mInfoDrawable;
    private TransitionDrawable mHomeDrawable;
    private TransitionDrawable mBookmarkDrawable;
    private ImageView mBackgroundView = null;

    public InfoDropTarget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public InfoDropTarget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mOriginalTextColor = getTextColors();
        Resources r = getResources();
        // The AND caps the alpha bits at 0xc0: an opaque 0xff alpha becomes 0xc0, about 75
        // percent. The RGB bits are kept as they are.
        mHoverColor = r.getColor(R.color.info_target_hover_tint) & 0xc0ffffff;
        mDrawable = (TransitionDrawable) getCurrentDrawable();
        mInfoDrawable = mDrawable;
        if (mDrawable != null) {
            mDrawable.setCrossFadeEnabled(true);
        }

        // These selectors must inflate to TransitionDrawable for the casts to succeed; they are
        // swapped in later by onDragStart.
        mHomeDrawable = (TransitionDrawable) r.getDrawable(R.drawable.uninstall_target_selector);
        mBookmarkDrawable = (TransitionDrawable) r.getDrawable(R.drawable.bookmark_target_selector);


        // On landscape screens that are not large, the label is removed so only the icon shows.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && !LauncherAppState.getInstance().isScreenLarge()) {
            setText("");
        }
    }

    /**
     * Ignores the source; the answer depends only on the launcher's switcher state.
     */
    private boolean isDefaultHomeSelect(DragSource source) {
    	return mLauncher.isSwitcherEnabled();
    }

    private boolean isAllAppsBookmark(DragSource source) {
    	return false;
    }

    /**
     * Null input is refused. In home-select mode the drop is accepted. Otherwise the item's
     * component, if any, has its details screen opened here as a side effect, and false is
     * returned so the drop is refused.
     */
    @Override
    public boolean acceptDrop(DragObject d) {
    	
    	if (d == null) {
    		return false;
    	}
    	
        if(isDefaultHomeSelect(d.dragSource) || isAllAppsBookmark(d.dragSource)) {
            return true;
        }



        ComponentName componentName = null;
        // Other dragInfo types, and a ShortcutInfo without an intent (the Apps button), leave
        // componentName null, so nothing opens.
        if(d.dragInfo instanceof AppInfo) {
            componentName = ((AppInfo) d.dragInfo).componentName;
        } else if(d.dragInfo instanceof ShortcutInfo && ((ShortcutInfo) d.dragInfo).intent != null) {
            componentName = ((ShortcutInfo) d.dragInfo).intent.getComponent();
        } else if(d.dragInfo instanceof PendingAddItemInfo) {
            componentName = ((PendingAddItemInfo) d.dragInfo).componentName;
        }

        if ( componentName != null) {
            mLauncher.startApplicationDetailsActivity(componentName);
        }

        // Set only on the refusing path; the accepting path returns earlier and leaves the flag as
        // it was.
        d.deferDragViewCleanupPostAnimation = false;
        return false;
    }

    @Override
    public void onDragStart(DragSource source, Object info, int dragAction) {
        boolean isVisible = true;
        if (!source.supportsAppInfoDropTarget()
                && !mLauncher.isSwitcherEnabled()) {
            isVisible = false;
        }

        if (isVisible) {
            boolean useDefaultHomeSelect = isDefaultHomeSelect(source);
            // Home selection takes priority. isAllAppsBookmark always returns false; otherwise the
            // target keeps its drawable and opens the app details of an item dropped on it.
            boolean useBookmark = (!useDefaultHomeSelect) && (isAllAppsBookmark(source));
            if (useDefaultHomeSelect) {
                setCompoundDrawablesRelativeWithIntrinsicBounds(
                        null, mHomeDrawable, null, null);
            } else if (useBookmark) {
                setCompoundDrawablesRelativeWithIntrinsicBounds(
                        null, mBookmarkDrawable, null, null);
            } else {
                setCompoundDrawablesRelativeWithIntrinsicBounds(
                        null, mInfoDrawable, null, null);
            }
            // Re-read after the swap so the later transition calls act on the drawable now
            // displayed.
            mDrawable = (TransitionDrawable) getCurrentDrawable();
        }
        mActive = isVisible;
        // Clears any hover transition left from an earlier drag before this one begins.
        mDrawable.resetTransition();
        ((ViewGroup) getParent()).setVisibility(isVisible ? View.VISIBLE : View.GONE);

        if (isVisible) {
            if (mBackgroundView != null) {
                mBackgroundView.setVisibility(View.VISIBLE);
            }
        } else {
            if (mBackgroundView != null) {
                mBackgroundView.setVisibility(View.GONE);
            }
            // With the target hidden, the divider beside it is hidden too.
            if (mSearchDropTargetBar != null) {
                mSearchDropTargetBar.setDropTargetDividerVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDragEnd() {
        super.onDragEnd();
        // Cleared after the superclass call so enter, exit and drop calls are ignored until the
        // next drag start.
        mActive = false;
    }

    @Override
    public void onDragEnter(DragObject d) {
        if (mActive) {
            super.onDragEnter(d);
            mDrawable.startTransition(mTransitionDuration);

         if (mBackgroundView != null) {
             // OR-ing in full alpha makes the tint opaque; for example 0xc0336699 becomes
             // 0xff336699.
             mBackgroundView.setBackgroundColor(mHoverColor | 0xff000000);
         }
            // onDragExit sets this back to 0 when the item leaves without a completed drag.
            d.dragView.setAdditionalIcon(2);
        }
    }

    @Override
    public void onDragExit(DragObject d) {
        if (mActive) {
            super.onDragExit(d);

            // On an exit that belongs to a completed drag, the hover look is left in place; onDrop
            // resets it instead.
            if (!d.dragComplete) {
                mDrawable.resetTransition();

             if (mBackgroundView != null) {
                 mBackgroundView.setBackgroundColor(mNormalColor);
             }
                d.dragView.setAdditionalIcon(0);
            }
        }
    }

    @Override
    public void onDrop(DragObject d) {
        if (mActive) {
        	
        	// An open folder is closed before the drop animation starts.
        	if(mLauncher != null && mLauncher.getWorkspace() != null) {
        		if(mLauncher.getWorkspace().getFolderOpened() == true) {
        			mLauncher.closeFolder();
        		}
        	}
        	
            mDrawable.resetTransition();

            if (mBackgroundView != null) {
                mBackgroundView.setBackgroundColor(mNormalColor);
            }

            animateToTrashAndCompleteDrop(d);

        }
    }

    /**
     * The view takes the normal color at once, so it matches the idle state before any drag; a
     * null view throws.
     */
    public void setBackgroundView(ImageView view) {
        mBackgroundView = view;
        mBackgroundView.setBackgroundColor(mNormalColor);
    }

    /**
     * Measures the drag view in drag-layer coordinates and the icon rectangle inside this target,
     * then animates between them. Completion waits until the animation ends.
     */
    private void animateToTrashAndCompleteDrop(final DragObject d) {
        final DragLayer dragLayer = mLauncher.getDragLayer();
        final Rect from = new Rect();
        dragLayer.getViewRectRelativeToSelf(d.dragView, from);
        Rect to = getIconRect(d.dragView.getMeasuredWidth(), d.dragView.getMeasuredHeight(),
                getWidth(), getHeight());
        final float scale = (float) to.width() / from.width();

        // Postpones the bar's drag-end handling; the runnable below performs it once the animation
        // finishes.
        mSearchDropTargetBar.deferOnDragEnd();
        Runnable onAnimationEndRunnable = new Runnable() {
            @Override
            public void run() {
                completeDrop(d);
                mSearchDropTargetBar.onDragEnd();
                mLauncher.exitSpringLoadedEditMode(false);
            }
        };
        // Runs for EDIT_ANIMATION_DURATION (285 ms) with a decelerating motion, then runs
        // onAnimationEndRunnable.
        dragLayer.animateView(d.dragView, from, to, 0.1f, 1f, 1f, 0.1f, 0.1f,
                EDIT_ANIMATION_DURATION, new DecelerateInterpolator(2),
                new LinearInterpolator(), onAnimationEndRunnable,
                0,
                null);
    }

    /**
     * Ends the drop by hiding the search drop target bar when a launcher is attached; d may be
     * null.
     */
    private void completeDrop(DragObject d) {

    	if(d != null)
    	{
	        if(isAllAppsBookmark(d.dragSource)){
	        	
	        } else if (isDefaultHomeSelect(d.dragSource) == true) {
	
	        }
    	}

        if(mLauncher != null)
        	mLauncher.hideSearchDropTargetBar();
    }
}
