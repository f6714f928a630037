/*
 * Abstract holder that keeps, for each thread separately, a soft reference to a value of type T.
 */
package com.almero.launcher3;

import java.lang.ref.SoftReference;

abstract class SoftReferenceThreadLocal<T> {
    private ThreadLocal<SoftReference<T>> mThreadLocal;

    public SoftReferenceThreadLocal() {
        mThreadLocal = new ThreadLocal<SoftReference<T>>();
    }
}
