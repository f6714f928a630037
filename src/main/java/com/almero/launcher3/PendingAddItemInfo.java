/*
 * An ItemInfo that also carries a ComponentName field.
 */
package com.almero.launcher3;

import android.content.ComponentName;

class PendingAddItemInfo extends ItemInfo {
    ComponentName componentName;
}
