/*
 * Passes key events from the view it is attached to on to FocusHelper.handleIconKeyEvent, together
 * with the Launcher supplied at construction.
 */
package com.almero.launcher3;

import android.view.KeyEvent;
import android.view.View;

class IconKeyEventListener implements View.OnKeyListener {

    Launcher mLauncher;

    public IconKeyEventListener(Launcher launcher) {
        mLauncher = launcher;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // The helper's result is returned unchanged, so the helper decides whether Android treats
        // the key event as consumed.
        return FocusHelper.handleIconKeyEvent(v, keyCode, event, mLauncher);
    }

}
