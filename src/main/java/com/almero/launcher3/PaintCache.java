/*
 * A SoftReferenceThreadLocal typed to Paint, adding no members of its own.
 */
package com.almero.launcher3;

import android.graphics.Paint;

class PaintCache extends SoftReferenceThreadLocal<Paint> {
}
