package com.almero.launcher3;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The root of the drawer (all_apps_layout): header, pages, bottom tabs and edit bar. The launcher
 * shows it with an alpha fade; that fade is the drawer's transition.
 */
public class AppsFrameLayout extends FrameLayout {
    private static final long RESET_CHECK_INTERVAL = 50;

    private Launcher mLauncher;
    private AppsManager mAppsManager;
    private AppsCustomizePagedView mPagedView;
    private boolean mResetAfterTransition;

    private final Runnable mResetWhenSettled = new Runnable() {
        @Override
        public void run() {
            if (!mResetAfterTransition) {
                return;
            }
            if (isTransitioning()) {
                postDelayed(this, RESET_CHECK_INTERVAL);
            } else {
                mResetAfterTransition = false;
                if (mAppsManager != null) {
                    mAppsManager.reset(true);
                }
            }
        }
    };

    public AppsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLauncher(Launcher launcher) {
        mLauncher = launcher;
    }

    public void setAppsManager(AppsManager appsManager) {
        mAppsManager = appsManager;
    }

    public void setAppsCustomizePagedView(AppsCustomizePagedView pagedView) {
        mPagedView = pagedView;
    }

    /** True while the drawer is shown but its fade-in has not reached full opacity. */
    public boolean isTransitioning() {
        return getVisibility() == VISIBLE && getAlpha() < 1f;
    }

    /**
     * With reset set, AppsManager.reset(true) runs as soon as the transition is over; without it
     * a pending reset is dropped.
     */
    public void resetAfterTransition(boolean reset) {
        mResetAfterTransition = reset;
        removeCallbacks(mResetWhenSettled);
        if (reset) {
            post(mResetWhenSettled);
        }
    }
}
