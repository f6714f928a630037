package com.almero.launcher3;

import android.view.View;

/**
 * Source of a drag. onDropCompleted reports the target, whether the drop succeeded, and whether it
 * was consumed.
 */
public interface DragSource {
    boolean supportsFlingToDelete();
    
    public boolean supportsAppInfoDropTarget();
    public boolean supportsDeleteDropTarget();

    float getIntrinsicIconScaleFactor();

    void onFlingToDeleteCompleted();

    void onDropCompleted(View target, DropTarget.DragObject d, boolean success, boolean consumed);
}
