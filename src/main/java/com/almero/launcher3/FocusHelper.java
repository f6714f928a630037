package com.almero.launcher3;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import java.util.ArrayList;

/**
 * Arrow-key navigation between icons. The arrow keys move the focus to the nearest focusable
 * sibling in that direction; a cell in the same row (or column) is preferred. When there is none,
 * the key is left to the system's focus search.
 */
public final class FocusHelper {

    private FocusHelper() {
    }

    /** Key handling of an icon on a workspace page, in the hotseat or in a folder. */
    static boolean handleIconKeyEvent(View v, int keyCode, KeyEvent e, Launcher launcher) {
        ViewParent parent = v.getParent();
        if (!(parent instanceof ViewGroup)) {
            return false;
        }
        return moveFocusToSibling(v, (ViewGroup) parent, keyCode, e);
    }

    /** Key handling of an item of a multi-check grid; lists and grid views navigate themselves. */
    static boolean handleFolderMultiCheckKeyEvent(View v, int keyCode, KeyEvent e) {
        ViewParent parent = v.getParent();
        if (!(parent instanceof ViewGroup) || parent instanceof AdapterView) {
            return false;
        }
        return moveFocusToSibling(v, (ViewGroup) parent, keyCode, e);
    }

    /**
     * Key handling of the hotseat. While the hotseat itself has the focus, an arrow key moves it
     * to its first icon (right, down) or its last icon (left, up); an icon inside moves among its
     * siblings.
     */
    static boolean handleHotseatKeyEvent(View v, int keyCode, KeyEvent e, Launcher launcher) {
        int direction = directionFromKeyCode(keyCode);
        if (direction == 0 || !(v instanceof Hotseat) || !v.isFocused()) {
            return handleIconKeyEvent(v, keyCode, e, launcher);
        }
        if (e.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        ArrayList<View> focusables = new ArrayList<View>();
        ((ViewGroup) v).addFocusables(focusables, direction);
        focusables.remove(v);
        if (focusables.isEmpty()) {
            return false;
        }
        boolean forward = direction == View.FOCUS_RIGHT || direction == View.FOCUS_DOWN;
        View target = focusables.get(forward ? 0 : focusables.size() - 1);
        return target.requestFocus(direction);
    }

    static int directionFromKeyCode(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return View.FOCUS_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return View.FOCUS_RIGHT;
            case KeyEvent.KEYCODE_DPAD_UP:
                return View.FOCUS_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return View.FOCUS_DOWN;
            default:
                return 0;
        }
    }

    /**
     * On an arrow key press, focuses the nearest sibling of v in that direction. Positions are
     * compared in the parent's coordinates; a sibling overlapping v's row (for left/right) or
     * column (for up/down) always wins over one that does not.
     */
    private static boolean moveFocusToSibling(View v, ViewGroup parent, int keyCode, KeyEvent e) {
        int direction = directionFromKeyCode(keyCode);
        if (direction == 0 || e.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        boolean horizontal = direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT;
        int sign = (direction == View.FOCUS_RIGHT || direction == View.FOCUS_DOWN) ? 1 : -1;
        int centerX = (v.getLeft() + v.getRight()) / 2;
        int centerY = (v.getTop() + v.getBottom()) / 2;

        View best = null;
        long bestScore = Long.MAX_VALUE;
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View c = parent.getChildAt(i);
            if (c == v || c.getVisibility() != View.VISIBLE || !c.isFocusable()) {
                continue;
            }
            int dx = (c.getLeft() + c.getRight()) / 2 - centerX;
            int dy = (c.getTop() + c.getBottom()) / 2 - centerY;
            long major = sign * (horizontal ? dx : dy);
            long minor = Math.abs(horizontal ? dy : dx);
            if (major <= 0) {
                continue;
            }
            boolean inBeam = horizontal
                    ? c.getBottom() > v.getTop() && c.getTop() < v.getBottom()
                    : c.getRight() > v.getLeft() && c.getLeft() < v.getRight();
            long score = major * major + 4 * minor * minor + (inBeam ? 0 : Integer.MAX_VALUE);
            if (score < bestScore) {
                bestScore = score;
                best = c;
            }
        }
        return best != null && best.requestFocus(direction);
    }
}
