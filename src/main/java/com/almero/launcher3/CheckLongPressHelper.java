package com.almero.launcher3;

import android.view.View;
import android.view.ViewConfiguration;

/**
 * Detects a long press on a view whose touch handling is done by hand: postCheckForLongPress() on
 * touch down, cancelLongPress() on up or cancel. When the press lasts the system long-press
 * timeout, the view's performLongClick() runs, so its OnLongClickListener gets the event.
 */
public class CheckLongPressHelper {
    private final View mView;
    private boolean mHasPerformedLongPress;

    private final Runnable mCheckForLongPress = new Runnable() {
        @Override
        public void run() {
            if (mView.getParent() != null && mView.isAttachedToWindow() && !mHasPerformedLongPress) {
                if (mView.performLongClick()) {
                    mView.setPressed(false);
                    mHasPerformedLongPress = true;
                }
            }
        }
    };

    public CheckLongPressHelper(View v) {
        mView = v;
    }

    public void postCheckForLongPress() {
        mHasPerformedLongPress = false;
        mView.removeCallbacks(mCheckForLongPress);
        mView.postDelayed(mCheckForLongPress, ViewConfiguration.getLongPressTimeout());
    }

    /** Drops a pending check; a long press already performed stays reported until the next post. */
    public void cancelLongPress() {
        mView.removeCallbacks(mCheckForLongPress);
    }

    public boolean hasPerformedLongPress() {
        return mHasPerformedLongPress;
    }
}
