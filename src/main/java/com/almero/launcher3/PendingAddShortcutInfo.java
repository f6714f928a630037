/*
 * Adds an ActivityInfo to PendingAddItemInfo; toString reads its package name, so the field must
 * be set first.
 */
package com.almero.launcher3;

import android.content.pm.ActivityInfo;

class PendingAddShortcutInfo extends PendingAddItemInfo {
    ActivityInfo shortcutActivityInfo;

    @Override
    public String toString() {
        return "Shortcut: " + shortcutActivityInfo.packageName;
    }
}
