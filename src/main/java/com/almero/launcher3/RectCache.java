/*
 * Specializes SoftReferenceThreadLocal to hold Rect values and adds no members of its own.
 */
package com.almero.launcher3;

import android.graphics.Rect;

class RectCache extends SoftReferenceThreadLocal<Rect> {
}
