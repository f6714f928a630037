package com.almero.launcher3;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * A view that can receive dragged items. The DragController registers targets, finds the one under
 * the touch, and calls onDragEnter/Over/Exit while the drag moves over it; on release it asks
 * acceptDrop and, if accepted, calls onDrop.
 */
public interface DropTarget {

    /**
     * The state of one drag, shared by the controller, its source and the drop targets.
     */
    class DragObject {
        /** Top-left of the drag view in DragLayer coordinates (the touch minus its offset in the view). */
        public int x = -1;
        public int y = -1;
        /** Set just before the final onDragExit of a drop or a cancel. */
        public boolean dragComplete;
        /** The floating image; null once the drag has ended. */
        public DragView dragView;
        public Object dragInfo;
        public DragSource dragSource;
        /** Set when the drag was cancelled instead of dropped. */
        public boolean cancelled;
        /**
         * When true at the end of the drag, the drag view is left on the DragLayer for a drop
         * animation to remove (DragLayer.animateView with end style 0 does that); when false the
         * controller removes it at once. The controller clears it when no target accepted the drop,
         * before the source's onDropCompleted (which may set it again to animate the view back).
         */
        public boolean deferDragViewCleanupPostAnimation = true;
    }

    /** Only enabled targets are hit-tested. */
    boolean isDropEnabled();
    void onDrop(DragObject dragObject);
    void onDragEnter(DragObject dragObject);
    void onDragOver(DragObject dragObject);
    void onDragExit(DragObject dragObject);
    void onFlingToDelete(DragObject dragObject, int x, int y, PointF vec);
    boolean acceptDrop(DragObject dragObject);
    /** The touch area of the target, in DragLayer coordinates. */
    void getHitRectRelativeToDragLayer(Rect outRect);
}
