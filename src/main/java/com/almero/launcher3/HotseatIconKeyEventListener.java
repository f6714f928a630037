/*
 * Hands each key event on a hotseat view to FocusHelper.handleHotseatKeyEvent together with the
 * launcher, and returns its answer on whether the event was consumed.
 */
package com.almero.launcher3;

import android.view.KeyEvent;
import android.view.View;

/** Arrow-key navigation of the hotseat and its icons; see FocusHelper.handleHotseatKeyEvent. */
public class HotseatIconKeyEventListener implements View.OnKeyListener {
    private final Launcher mLauncher;

    public HotseatIconKeyEventListener(Launcher launcher) {
        mLauncher = launcher;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return FocusHelper.handleHotseatKeyEvent(v, keyCode, event, mLauncher);
    }
}
