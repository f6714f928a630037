/*
 * Shows a two-part drop bar in the drawer's edit mode and sends each app dropped on it to
 * AppsManager. setup must run first: it stores the launcher, manager and drag controller and
 * builds the parts when the layout gave none. register and unregister add the bar to the drag
 * controller's drop targets and take it out again. During a drag the enter, over and exit
 * callbacks highlight the part under the dragged icon's centre. onDrop finds that part again and
 * either adds the app to the favourites, takes it out of them, or uninstalls it.
 */
package com.almero.launcher3;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The bar shown in the drawer's edit mode. It is one drop target made of two parts: "favourite"
 * (adds the dropped app to the favourites; in the favourites tab it takes the app out) and
 * "uninstall". Without children from XML it creates both parts itself.
 */
public class AppsEditBar extends LinearLayout implements DropTarget {
    /**
     * Length of the slide-in and slide-out animations, in milliseconds.
     */
    private static final int ANIMATION_DURATION = 200;
    /**
     * Dimmed alpha for the parts while no drag is running; the hovered part is raised to full
     * alpha.
     */
    private static final float IDLE_ALPHA = 0.6f;

    private Launcher mLauncher;
    private AppsManager mAppsManager;
    private DragController mDragController;
    private boolean mRegistered;
    private View mFavoriteTarget;
    private View mUninstallTarget;
    private View mHoverTarget;
    /**
     * The alpha every part rests at, so setHover can put a part back to it after lifting it to 1.
     */
    private float mTargetsAlpha = 1f;
    private final Rect mTempRect = new Rect();

    public AppsEditBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Launcher launcher, AppsManager appsManager, DragController dragController) {
        mLauncher = launcher;
        mAppsManager = appsManager;
        mDragController = dragController;
        // Width 0 with weight 1 on each part makes the two parts share the bar's width equally.
        if (getChildCount() == 0) {
            setOrientation(HORIZONTAL);
            addView(createTarget(android.R.drawable.btn_star_big_on), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            addView(createTarget(android.R.drawable.ic_menu_delete), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        mFavoriteTarget = getChildAt(0);
        // With only one child the uninstall part is null, and drops are then handled only by the
        // favourite part.
        mUninstallTarget = (getChildCount() > 1) ? getChildAt(1) : null;
    }

    private TextView createTarget(int iconRes) {
        TextView target = new TextView(getContext());
        target.setGravity(Gravity.CENTER);
        Drawable icon = getResources().getDrawable(iconRes, null);
        target.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        return target;
    }

    /**
     * Joins the drag controller's drop targets. startDrag tells that a drag is already running:
     * the parts are then shown at full strength from the start.
     */
    public void register(boolean startDrag) {
        updateLabels();
        setTargetsAlpha(startDrag ? 1f : IDLE_ALPHA);
        // The flag keeps the bar from being added twice when register is called again; the labels
        // and alpha are still refreshed on every call.
        if (!mRegistered && mDragController != null) {
            mDragController.addDropTarget(this);
            mRegistered = true;
        }
    }

    public void unregister() {
        if (mRegistered) {
            mDragController.removeDropTarget(this);
            mRegistered = false;
        }
        // Clears the highlight so no part stays selected after the bar leaves the drag.
        setHover(null);
    }

    private void updateLabels() {
        // Children inflated from XML may not be TextViews, so labels are set only where possible.
        if (mFavoriteTarget instanceof TextView) {
            ((TextView) mFavoriteTarget).setText(AppsInfo.isFavoriteMode()
                    ? R.string.apps_editbar_unfavorite : R.string.apps_editbar_favorite);
        }
        if (mUninstallTarget instanceof TextView) {
            ((TextView) mUninstallTarget).setText(R.string.apps_editbar_uninstall);
        }
    }

    private void setTargetsAlpha(float alpha) {
        mTargetsAlpha = alpha;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setAlpha(alpha);
        }
    }

    /** Slides the bar in from below (it sits at the bottom of the drawer). */
    public void runShowAnimation() {
        setVisibility(VISIBLE);
        // If the bar has not been laid out yet its height is 0, and it appears without sliding.
        setTranslationY(getHeight());
        animate().translationY(0).setDuration(ANIMATION_DURATION);
    }

    /** Slides the bar down and hides it. */
    public void runHideAnimation() {
        animate().translationY(getHeight()).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
                setTranslationY(0);
            }
        });
    }

    public void cancelAnimation() {
        animate().cancel();
        setTranslationY(0);
    }

    /**
     * The part under the dragged icon's centre. The drag controller found the finger on the bar,
     * so when the centre lies above or below it the part is chosen by x alone.
     */
    private View getTargetAt(DragObject d) {
        if (mLauncher == null) {
            return null;
        }
        int[] center = AppsCustomizePagedView.getDragCenter(d);
        View byX = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            mLauncher.getDragLayer().getDescendantRectRelativeToSelf(child, mTempRect);
            // A part that holds the centre wins at once. If the parts span x 0..540 and 540..1080
            // and the centre is at (600, above the bar), no rectangle holds it, so the x range
            // picks the second part.
            if (mTempRect.contains(center[0], center[1])) {
                return child;
            }
            // The range is half-open, so x = 540 goes to the right-hand part.
            if (center[0] >= mTempRect.left && center[0] < mTempRect.right) {
                byX = child;
            }
        }
        return byX;
    }

    private void setHover(View target) {
        // Acts only on a change, so repeated onDragOver calls over the same part do nothing.
        if (mHoverTarget != target) {
            if (mHoverTarget != null) {
                mHoverTarget.setSelected(false);
                mHoverTarget.setAlpha(mTargetsAlpha);
            }
            mHoverTarget = target;
            if (target != null) {
                target.setSelected(true);
                target.setAlpha(1f);
            }
        }
    }

    @Override
    public boolean isDropEnabled() {
        // A registered bar that is hidden, for example GONE after runHideAnimation, takes no
        // drops.
        return mRegistered && getVisibility() == VISIBLE;
    }

    @Override
    public boolean acceptDrop(DragObject d) {
        View target = getTargetAt(d);
        // Only AppInfo items are accepted; any other dragged item is refused.
        return d.dragInfo instanceof AppInfo && target != null
                && (target == mFavoriteTarget || target == mUninstallTarget);
    }

    @Override
    public void onDrop(DragObject d) {
        View target = getTargetAt(d);
        // The highlight is cleared before the early return, so it never outlasts the drop.
        setHover(null);
        if (mAppsManager == null || !(d.dragInfo instanceof AppInfo)) {
            return;
        }
        AppInfo app = (AppInfo) d.dragInfo;
        if (target == mFavoriteTarget) {
            // In the favourites tab the same part removes the app, which matches the label chosen
            // in updateLabels.
            if (AppsInfo.isFavoriteMode()) {
                mAppsManager.restoreFavorite(app);
            } else {
                mAppsManager.storeAppToFavorite(app);
            }
        } else if (target == mUninstallTarget) {
            mAppsManager.uninstallApp(app);
        }
    }

    @Override
    public void onDragEnter(DragObject d) {
        setHover(getTargetAt(d));
    }

    @Override
    public void onDragOver(DragObject d) {
        setHover(getTargetAt(d));
    }

    @Override
    public void onDragExit(DragObject d) {
        setHover(null);
    }

    @Override
    public void onFlingToDelete(DragObject d, int x, int y, PointF vec) {
    }

    @Override
    public void getHitRectRelativeToDragLayer(Rect outRect) {
        // Without a launcher, outRect is left as the caller passed it.
        if (mLauncher != null) {
            mLauncher.getDragLayer().getDescendantRectRelativeToSelf(this, outRect);
        }
    }
}
