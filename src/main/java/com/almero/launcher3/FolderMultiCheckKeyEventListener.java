/*
 * Forwards every key event on the view to FocusHelper's folder multi-check handler and returns its
 * consumed result.
 */
package com.almero.launcher3;

import android.view.KeyEvent;
import android.view.View;

class FolderMultiCheckKeyEventListener implements View.OnKeyListener {
    public boolean onKey(View view, int keyCode, KeyEvent event) {
            return FocusHelper.handleFolderMultiCheckKeyEvent(view, keyCode,
                    event);
    }
}
