/*
 * Binds SoftReferenceThreadLocal to Canvas and adds no members of its own.
 */
package com.almero.launcher3;

import android.graphics.Canvas;

class CanvasCache extends SoftReferenceThreadLocal<Canvas> {
}
