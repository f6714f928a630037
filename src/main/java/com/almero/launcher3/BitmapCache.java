/*
 * Binds SoftReferenceThreadLocal to Bitmap and adds no members of its own.
 */
package com.almero.launcher3;

import android.graphics.Bitmap;

class BitmapCache extends SoftReferenceThreadLocal<Bitmap> {
}
