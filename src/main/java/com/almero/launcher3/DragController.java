package com.almero.launcher3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;

/**
 * Runs drag and drop over the DragLayer. startDrag puts a DragView under the finger and tells the
 * DragListeners; the DragLayer then hands its touch events here, which move the DragView and track
 * the DropTarget under the finger. On release the target may accept the drop, and the source hears
 * the outcome through DragSource.onDropCompleted(target, d, isFlingToDelete, success).
 *
 * The drop logic runs synchronously inside the touch event; only the animations are asynchronous.
 */
public class DragController {
    public static final int DRAG_ACTION_MOVE = 0;

    /** Directions passed to DragScroller.onEnterScrollArea. */
    public static final int SCROLL_LEFT = 0;
    public static final int SCROLL_RIGHT = 1;
    private static final int SCROLL_NONE = -1;

    /** Time the finger must stay in an edge zone before the page scrolls, and between scrolls. */
    private static final int SCROLL_DELAY = 500;
    private static final int RESCROLL_DELAY = 750;
    /** Width of the left and right edge zones. */
    private static final int SCROLL_ZONE_DP = 20;

    public interface DragListener {
        /** A drag has started; dragAction is DRAG_ACTION_MOVE. */
        void onDragStart(DragSource source, Object info, int dragAction);

        /** The drag has ended (dropped or cancelled); getDragObject() still describes it. */
        void onDragEnd();
    }

    public interface DragMotionListener {
        /** The drag view moved: v is the drag view, rect its bounds in DragLayer coordinates. */
        void onDragMove(View v, DragSource source, Rect rect, int touchX, int touchY);

        /** Called after the source's onDropCompleted, with the same target and outcome. */
        void onDropCompleted(View target, boolean success);
    }

    private final Launcher mLauncher;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final ArrayList<DropTarget> mDropTargets = new ArrayList<DropTarget>();
    private final ArrayList<DragListener> mListeners = new ArrayList<DragListener>();
    private final ArrayList<DragMotionListener> mMotionListeners = new ArrayList<DragMotionListener>();
    /** Registered by the secret panel; used only by drags that start while one of them is enabled. */
    private final ArrayList<DropTarget> mSecretDropTargets = new ArrayList<DropTarget>();
    private final ArrayList<DragListener> mSecretListeners = new ArrayList<DragListener>();

    private boolean mDragging;
    /** True while drop() runs; a cancelDrag then only marks the drag cancelled. */
    private boolean mDropping;
    /** True once drop() has started to tell the source. */
    private boolean mDropReported;
    private boolean mSecretActive;
    private boolean mIgnoreTouchEvent;

    /** The current drag, or the last one after it ended. */
    private DropTarget.DragObject mDragObject;
    private DropTarget mLastDropTarget;
    /** The touch point inside the drag view. */
    private int mRegistrationX;
    private int mRegistrationY;

    /** Last touch-down point in DragLayer coordinates, valid while mTouchKnown. */
    private boolean mTouchKnown;
    private int mMotionDownX;
    private int mMotionDownY;
    private int mLastTouchX;
    private int mLastTouchY;

    private DragScroller mDragScroller;
    private final int mScrollZone;
    /** The edge zone the finger is in, or SCROLL_NONE. */
    private int mScrollZoneEntered = SCROLL_NONE;
    private final Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            int direction = mScrollZoneEntered;
            if (mDragScroller == null || !mDragging || direction == SCROLL_NONE) {
                return;
            }
            if (direction == SCROLL_LEFT) {
                mDragScroller.scrollLeft();
            } else {
                mDragScroller.scrollRight();
            }
            mScrollZoneEntered = SCROLL_NONE;
            mDragScroller.onExitScrollArea();
            // Still at the edge: scroll again after a while.
            checkScrollState(mLastTouchX, mLastTouchY, RESCROLL_DELAY);
        }
    };

    private final Rect mRectTemp = new Rect();

    public DragController(Launcher launcher) {
        mLauncher = launcher;
        mScrollZone = (int) (SCROLL_ZONE_DP * launcher.getResources().getDisplayMetrics().density + 0.5f);
    }

    public boolean isDragging() {
        return mDragging;
    }

    public DragView getDragView() {
        return mDragObject != null ? mDragObject.dragView : null;
    }

    public DropTarget.DragObject getDragObject() {
        return mDragObject;
    }

    public DragSource getDragSource() {
        return mDragObject != null ? mDragObject.dragSource : null;
    }

    /** While set, touch events are consumed during a drag but do not move it. */
    public void setIgnoreTouchEvent(boolean ignore) {
        mIgnoreTouchEvent = ignore;
    }

    /**
     * Starts a drag of bitmap b, whose top-left is at (dragLayerX, dragLayerY) in DragLayer
     * coordinates; the last touch-down point (or the bitmap's center when no touch is known)
     * becomes the point of the image that follows the finger. dragOffset and dragRegion describe
     * the visible part of the bitmap; the whole bitmap is drawn. The bitmap may be recycled once
     * this returns.
     */
    public void startDrag(Bitmap b, int dragLayerX, int dragLayerY, DragSource source, Object dragInfo,
            Point dragOffset, Rect dragRegion) {
        startDrag(b, dragLayerX, dragLayerY, source, dragInfo, dragOffset, dragRegion, 1f, false);
    }

    /** As above, with the drag view scaled by initialDragViewScale; flag is not used. */
    public void startDrag(Bitmap b, int dragLayerX, int dragLayerY, DragSource source, Object dragInfo,
            Point dragOffset, Rect dragRegion, float initialDragViewScale, boolean flag) {
        beginDrag(b, dragLayerX, dragLayerY, source, dragInfo, DRAG_ACTION_MOVE, initialDragViewScale);
    }

    /**
     * Starts a drag of a page thumbnail v (the page switcher): a snapshot of v is dragged from
     * v's layout position. pageCount and y are the caller's bookkeeping and not used here.
     */
    public void startDrag(int pageCount, View v, DragSource source, Object dragInfo, int dragAction, int y) {
        int w = Math.max(1, v.getWidth());
        int h = Math.max(1, v.getHeight());
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.translate(-v.getScrollX(), -v.getScrollY());
        v.draw(c);
        c.setBitmap(null);
        beginDrag(b, v.getLeft(), v.getTop(), source, dragInfo, dragAction, 1f);
        b.recycle();
    }

    private void beginDrag(Bitmap b, int dragLayerX, int dragLayerY, DragSource source, Object dragInfo,
            int dragAction, float scale) {
        if (mDragging) {
            cancelDrag();
        }
        int w = b.getWidth();
        int h = b.getHeight();
        if (!mTouchKnown) {
            mMotionDownX = dragLayerX + w / 2;
            mMotionDownY = dragLayerY + h / 2;
        }
        mRegistrationX = mMotionDownX - dragLayerX;
        mRegistrationY = mMotionDownY - dragLayerY;

        DropTarget.DragObject d = new DropTarget.DragObject();
        d.dragSource = source;
        d.dragInfo = dragInfo;
        d.dragView = new DragView(mLauncher, b, mRegistrationX, mRegistrationY, 0, 0, w, h, scale);
        mDragObject = d;
        mDragging = true;
        mLastDropTarget = null;

        mSecretActive = findEnabledSecretDropTarget() != null;

        for (DragListener l : new ArrayList<DragListener>(mListeners)) {
            l.onDragStart(source, dragInfo, dragAction);
        }
        if (mSecretActive) {
            for (DragListener l : new ArrayList<DragListener>(mSecretListeners)) {
                l.onDragStart(source, dragInfo, dragAction);
            }
        }
        if (!mDragging || mDragObject != d) {
            return;
        }
        d.dragView.show(mMotionDownX, mMotionDownY);
        // The drag view has not moved yet, so the motion listeners are not told.
        handleMoveEvent(mMotionDownX, mMotionDownY, false);
    }

    /**
     * Cancels the drag: the target under the finger gets onDragExit, the source
     * onDropCompleted(null, d, false, false), then the drag ends. Called by a target or the source
     * while a drop is handled, it only marks the drop cancelled.
     */
    public void cancelDrag() {
        if (!mDragging) {
            return;
        }
        DropTarget.DragObject d = mDragObject;
        if (mDropping) {
            if (!mDropReported) {
                d.deferDragViewCleanupPostAnimation = false;
            }
            d.cancelled = true;
            d.dragComplete = true;
            return;
        }
        DropTarget last = mLastDropTarget;
        mLastDropTarget = null;
        if (last != null) {
            last.onDragExit(d);
        }
        d.cancelled = true;
        d.dragComplete = true;
        d.deferDragViewCleanupPostAnimation = false;
        reportDropCompleted(d, null, false);
        endDrag();
    }

    /**
     * Completes a drop that a secret drop target held back (e.g. behind a dialog). With success
     * the enabled secret target gets onDrop(d); the source then gets onDropCompleted, and a drag
     * still running ends.
     */
    public void releasePendingDrop(DropTarget.DragObject d, boolean success) {
        if (d == null) {
            return;
        }
        DropTarget target = null;
        if (success) {
            target = findEnabledSecretDropTarget();
            if (target != null) {
                target.onDrop(d);
            } else {
                success = false;
            }
        }
        if (!success) {
            d.deferDragViewCleanupPostAnimation = false;
            if (d.dragView != null) {
                d.dragView.remove();
            }
        }
        reportDropCompleted(d, success && target instanceof View ? (View) target : null, success);
        if (mDragging && d == mDragObject) {
            endDrag();
        }
    }

    public void addDragListener(DragListener l) {
        if (l != null && !mListeners.contains(l)) {
            mListeners.add(l);
        }
    }

    /** Removes l from the listeners and from the secret listeners. */
    public void removeDragListener(DragListener l) {
        mListeners.remove(l);
        mSecretListeners.remove(l);
    }

    /** Targets are hit-tested in reverse order of registration (the last added first). */
    public void addDropTarget(DropTarget target) {
        if (target != null && !mDropTargets.contains(target)) {
            mDropTargets.add(target);
        }
    }

    /** Removes target from the targets and from the secret targets. */
    public void removeDropTarget(DropTarget target) {
        mDropTargets.remove(target);
        mSecretDropTargets.remove(target);
        if (mLastDropTarget == target) {
            mLastDropTarget = null;
        }
    }

    public void addDragMotionListener(DragMotionListener l) {
        if (l != null && !mMotionListeners.contains(l)) {
            mMotionListeners.add(l);
        }
    }

    public void removeDragMotionListener(DragMotionListener l) {
        mMotionListeners.remove(l);
    }

    /** A listener told about drags that start while a secret target is enabled. */
    public void addSecretDragListener(DragListener l) {
        if (l != null && !mSecretListeners.contains(l)) {
            mSecretListeners.add(l);
        }
    }

    /**
     * A target of the secret panel. Drags that start while one of these is enabled hit-test them
     * before the other targets.
     */
    public void addSecretDropTarget(DropTarget target) {
        if (target != null && !mSecretDropTargets.contains(target)) {
            mSecretDropTargets.add(target);
        }
    }

    /** Keys go to the drag while it runs; BACK cancels it. */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!mDragging) {
            return false;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            cancelDrag();
        }
        return true;
    }

    /**
     * Sees every gesture on the DragLayer (it keeps the touch-down point) and takes the events
     * over while a drag runs.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean wasDragging = mDragging;
        if (mIgnoreTouchEvent) {
            return wasDragging;
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mMotionDownX = x;
                mMotionDownY = y;
                mTouchKnown = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    handleMoveEvent(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    finishDrag(x, y);
                } else {
                    mTouchKnown = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    cancelDrag();
                } else {
                    mTouchKnown = false;
                }
                break;
        }
        return wasDragging || mDragging;
    }

    /** Moves and drops the drag; returns false when no drag runs. */
    public boolean onTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mMotionDownX = x;
            mMotionDownY = y;
            mTouchKnown = true;
        }
        if (!mDragging) {
            return false;
        }
        if (mIgnoreTouchEvent) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                handleMoveEvent(x, y);
                break;
            case MotionEvent.ACTION_UP:
                finishDrag(x, y);
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelDrag();
                break;
        }
        return true;
    }

    /** Sets the view (the workspace) that scrolls when the finger waits at the left or right edge. */
    public void setDragScoller(DragScroller scroller) {
        mDragScroller = scroller;
    }

    private void handleMoveEvent(int x, int y) {
        handleMoveEvent(x, y, true);
    }

    private void handleMoveEvent(int x, int y, boolean moved) {
        DropTarget.DragObject d = mDragObject;
        mLastTouchX = x;
        mLastTouchY = y;
        if (d.dragView != null) {
            d.dragView.move(x, y);
        }
        d.x = x - mRegistrationX;
        d.y = y - mRegistrationY;

        DropTarget target = findDropTarget(x, y);
        DropTarget last = mLastDropTarget;
        mLastDropTarget = target;
        if (target != last) {
            if (last != null) {
                last.onDragExit(d);
            }
            if (target != null && mDragging) {
                target.onDragEnter(d);
            }
        }
        if (target != null && mDragging) {
            target.onDragOver(d);
        }
        if (!mDragging || mDragObject != d) {
            return;
        }

        if (moved && !mMotionListeners.isEmpty()) {
            Rect r = new Rect(d.x, d.y, d.x, d.y);
            if (d.dragView != null) {
                r.right += d.dragView.getWidth();
                r.bottom += d.dragView.getHeight();
            }
            for (DragMotionListener l : new ArrayList<DragMotionListener>(mMotionListeners)) {
                l.onDragMove(d.dragView, d.dragSource, r, x, y);
            }
        }
        checkScrollState(x, y, SCROLL_DELAY);
    }

    /** The last touch of a drag: move there, drop, end. */
    private void finishDrag(int x, int y) {
        handleMoveEvent(x, y);
        if (mDragging) {
            drop(x, y);
            endDrag();
        }
    }

    private DropTarget findDropTarget(int x, int y) {
        if (mSecretActive) {
            DropTarget t = findIn(mSecretDropTargets, x, y);
            if (t != null) {
                return t;
            }
        }
        return findIn(mDropTargets, x, y);
    }

    /** The first enabled target of the secret panel, or null. */
    private DropTarget findEnabledSecretDropTarget() {
        for (DropTarget t : mSecretDropTargets) {
            if (t.isDropEnabled()) {
                return t;
            }
        }
        return null;
    }

    private DropTarget findIn(ArrayList<DropTarget> targets, int x, int y) {
        Rect r = mRectTemp;
        for (int i = targets.size() - 1; i >= 0; i--) {
            DropTarget t = targets.get(i);
            if (!t.isDropEnabled()) {
                continue;
            }
            r.setEmpty();
            t.getHitRectRelativeToDragLayer(r);
            if (r.contains(x, y)) {
                return t;
            }
        }
        return null;
    }

    /**
     * The target under (x, y) gets its last onDragExit (with dragComplete set), then acceptDrop
     * and, if accepted, onDrop. The source is told either way. When no target accepted, the drag
     * view is not kept for a drop animation unless the source asks for it again.
     */
    private void drop(int x, int y) {
        DropTarget.DragObject d = mDragObject;
        mDropping = true;
        mDropReported = false;
        DropTarget target = findDropTarget(x, y);
        d.x = x - mRegistrationX;
        d.y = y - mRegistrationY;
        mLastDropTarget = null;

        boolean accepted = false;
        if (target != null) {
            d.dragComplete = true;
            target.onDragExit(d);
            if (!d.cancelled && target.acceptDrop(d)) {
                target.onDrop(d);
                accepted = true;
            }
        }
        View targetView = target instanceof View ? (View) target : null;
        if (d.cancelled) {
            // A target cancelled the drag while handling the drop.
            accepted = false;
            targetView = null;
        }
        if (!accepted) {
            d.deferDragViewCleanupPostAnimation = false;
        }
        mDropReported = true;
        reportDropCompleted(d, targetView, accepted);
        mDropping = false;
        mDropReported = false;
    }

    private void reportDropCompleted(DropTarget.DragObject d, View target, boolean success) {
        if (d.dragSource != null) {
            d.dragSource.onDropCompleted(target, d, false, success);
        }
        for (DragMotionListener l : new ArrayList<DragMotionListener>(mMotionListeners)) {
            l.onDropCompleted(target, success);
        }
    }

    /** Removes the drag view (unless deferred) and tells the listeners the drag ended. */
    private void endDrag() {
        if (!mDragging) {
            return;
        }
        mDragging = false;
        mDropping = false;
        mTouchKnown = false;
        mLastDropTarget = null;
        clearScroll();

        DropTarget.DragObject d = mDragObject;
        if (d.dragView != null && !d.deferDragViewCleanupPostAnimation) {
            d.dragView.remove();
        }
        for (DragListener l : new ArrayList<DragListener>(mListeners)) {
            l.onDragEnd();
        }
        if (mSecretActive) {
            for (DragListener l : new ArrayList<DragListener>(mSecretListeners)) {
                l.onDragEnd();
            }
        }
        mSecretActive = false;
        d.dragView = null;
    }

    /**
     * Starts the edge-scroll wait when (x, y) enters the left or right zone and stops it when the
     * finger leaves the zone.
     */
    private void checkScrollState(int x, int y, int delay) {
        if (mDragScroller == null) {
            return;
        }
        DragLayer dragLayer = mLauncher.getDragLayer();
        int width = dragLayer != null ? dragLayer.getWidth() : 0;
        int zone = SCROLL_NONE;
        if (x < mScrollZone) {
            zone = SCROLL_LEFT;
        } else if (width > 0 && x > width - mScrollZone) {
            zone = SCROLL_RIGHT;
        }
        if (zone == mScrollZoneEntered) {
            return;
        }
        clearScroll();
        if (zone != SCROLL_NONE) {
            mScrollZoneEntered = zone;
            if (mDragScroller.onEnterScrollArea(x, y, zone)) {
                mHandler.postDelayed(mScrollRunnable, delay);
            }
        }
    }

    private void clearScroll() {
        mHandler.removeCallbacks(mScrollRunnable);
        if (mScrollZoneEntered != SCROLL_NONE) {
            mScrollZoneEntered = SCROLL_NONE;
            if (mDragScroller != null) {
                mDragScroller.onExitScrollArea();
            }
        }
    }
}
