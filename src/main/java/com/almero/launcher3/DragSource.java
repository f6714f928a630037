package com.almero.launcher3;

import android.view.View;

/**
 * Source of a drag. When the drag ends, the DragController calls onDropCompleted once with the
 * drop target under the touch (null when there was none or the drag was cancelled), the drag object,
 * whether the item was flung to delete, and whether the target accepted the drop.
 */
public interface DragSource {
    boolean supportsFlingToDelete();
    
    public boolean supportsAppInfoDropTarget();
    public boolean supportsDeleteDropTarget();

    float getIntrinsicIconScaleFactor();

    void onFlingToDeleteCompleted();

    void onDropCompleted(View target, DropTarget.DragObject d, boolean isFlingToDelete, boolean success);
}
