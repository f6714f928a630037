package com.almero.launcher3;

import android.graphics.BitmapFactory;

/**
 * Each thread will retain its own BitmapFactory.Options for reuse.
 */
class BitmapFactoryOptionsCache extends SoftReferenceThreadLocal<BitmapFactory.Options> {
}
