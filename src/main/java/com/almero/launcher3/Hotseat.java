/*
 * Hosts a single CellLayout that holds the launcher's dock items in one row, or in one column when
 * the screen is landscape and the transpose resource flag is set. Loading brackets its work with
 * startLoadItems and finishLoadItems; nothing is drawn in between, and the finish step packs the
 * children together and records the all-apps button's rank. reLayoutChildrenInLayout moves the
 * visible children into consecutive cells, shrinks the grid to their count and writes changed
 * positions to the database. Drag callbacks trigger that re-layout, either at once on a cancelled
 * drag or after a delayed grid shrink otherwise. Touch handling claims gestures that pass the
 * touch slop, and a flick away from the screen edge opens the launcher option menu.
 */
package com.almero.launcher3;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class Hotseat extends FrameLayout implements DragController.DragListener, Insettable {
    /**
     * The one cell grid, looked up by id in onFinishInflate and set to null by onDestroy; most
     * methods dereference it without a check.
     */
    private CellLayout mContent;
    private Launcher mLauncher;

    // All AppsButton rank. -1 means all apps button doesn't exist at hotseat.
    private int mAllAppsButtonRank = -1;

    /**
     * Created on first use and reused afterwards, so it keeps the layout and update runnable
     * captured by the first animateReduceGridIfNeeded call.
     */
    private Runnable mResizeGridRunnable;
    private Runnable mUpdateLayoutRunnable;

    /**
     * Gates drawing in dispatchDraw and the deferred layout update posted after a drag.
     */
    private boolean mItemsLoadCompleted = false;
    /**
     * Captured once at construction; nothing in this class updates it afterwards.
     */
    private boolean mIsLandscape;
    private boolean mTransposeLayoutWithOrientation;

    /**
     * Widths in pixels of the bottom strip and of the left and right strips where a touch-down is
     * swallowed; zero turns a strip off.
     */
    private int mBottomUntouchableArea;
    private int mHorizontalUntouchableArea;

    /**
     * Set only when a drag of one of the accepted item types starts, so onDragEnd ignores every
     * other drag.
     */
    private boolean mIsDragging = false;
    /**
     * True only while onDragEnd runs its synchronous re-layout for a cancelled drag, which tells
     * reLayoutChildrenInLayout to leave the dragged view in its own cell.
     */
    private boolean mIsDragCanceled = false;

    protected float mDensity;

    private float mLastMotionX;
    private float mLastMotionY;
    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * 0 means no gesture is claimed; 1 means a move passed the slop on one axis, and from then on
     * onInterceptTouchEvent steals the events.
     */
    private int mTouchState = 0;
    private VelocityTracker mVelocityTracker;
    protected int mTouchSlop;
    /**
     * Set when the touch-down landed in an untouchable strip; onTouchEvent then consumes the rest
     * of the gesture without tracking it.
     */
    private boolean mIsDirtyTouch = false;
    private Rect mInsets = new Rect();

    /**
     * The dragged cell view recorded at drag start, or null when the workspace had no drag info.
     */
    private View mDragView;

    private int[] mTmpXY = new int[2];
    private String mLogStr = new String();

    public Hotseat(Context context) {
        this(context, null);
    }

    public Hotseat(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Hotseat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources r = context.getResources();
        mTransposeLayoutWithOrientation =
                r.getBoolean(R.bool.hotseat_transpose_layout_with_orientation);
        mIsLandscape = context.getResources().getConfiguration().orientation ==
            Configuration.ORIENTATION_LANDSCAPE;
        mBottomUntouchableArea = r.getDimensionPixelSize(R.dimen.bottom_untouchable_area);
        mHorizontalUntouchableArea = r.getDimensionPixelSize(R.dimen.horizontal_untouchable_area);

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        // Paging slop rather than the plain touch slop, so small finger jitter does not claim the
        // gesture.
        mTouchSlop = configuration.getScaledPagingTouchSlop();
        mDensity = r.getDisplayMetrics().density;
    }

    /**
     * Must run before any drag or touch callback, since those dereference mLauncher without a null
     * check.
     */
    public void setup(Launcher launcher) {
        mLauncher = launcher;
        setOnKeyListener(new HotseatIconKeyEventListener(mLauncher));
    }

    public boolean isLoadCompleted() {
    	return mItemsLoadCompleted;
    }

    /**
     * Clearing the flag stops dispatchDraw from drawing until finishLoadItems, and the rank reset
     * means no index counts as the all-apps button during loading.
     */
    public void startLoadItems() {
        mItemsLoadCompleted = false;
        mAllAppsButtonRank = -1;
        Log.i("Hotseat", "Start load hotseat items.");
    }

    public void finishLoadItems() {
        // Packs the children and commits their positions before the flag is set, so the first
        // frame drawn already shows the final cells.
        updateChildrenLayout();
        mItemsLoadCompleted = true;

        requestLayout();
        invalidate();

        // The rank is read from screenId, which the re-layout above has just set to the button's
        // order in the hotseat.
        View allAppsButtonView = getAllAppsButtonView();
        if (allAppsButtonView != null) {
            ItemInfo info = (ItemInfo) allAppsButtonView.getTag();
            mAllAppsButtonRank = (int) info.screenId;
        }

        Log.i("Hotseat", "Complete load hotseat items. mAllAppsButtonRank=" + mAllAppsButtonRank);
    }

    /**
     * Removes the posted runnables so they cannot run against the fields nulled here.
     */
    public void onDestroy() {
        mLauncher = null;
        mContent = null;

        if (mResizeGridRunnable != null) {
            removeCallbacks(mResizeGridRunnable);
            mResizeGridRunnable = null;
        }
        if (mUpdateLayoutRunnable != null) {
            removeCallbacks(mUpdateLayoutRunnable);
            mUpdateLayoutRunnable = null;
        }
    }

    CellLayout getLayout() {
        return mContent;
    }

    CellLayout getLayoutAt(int index) {
        return getLayout();
    }

    /**
     * The item views of the page; there is only one page, so page is ignored like in getLayoutAt.
     */
    ArrayList<View> getAllChildItemFromPage(int page) {
        ArrayList<View> items = new ArrayList<View>();
        // Returns an empty list when the grid is null, which is the case after onDestroy.
        CellLayout layout = getLayoutAt(page);
        if (layout != null) {
            ShortcutAndWidgetContainer container = layout.getShortcutsAndWidgets();
            for (int i = 0; i < container.getChildCount(); i++) {
                items.add(container.getChildAt(i));
            }
        }
        return items;
    }

    /**
     * This hotseat has a single page: it neither rotates on over-scroll nor has extended pages,
     * so the settings leave it as it is.
     */
    void setEnableFeatureOverScrollRotation(boolean enable) {
    }

    void setEnableFeatureExtendedPages(boolean enable) {
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        // Forwards to the inner grid instead of this frame, so it needs the grid to exist, that
        // is, it must run after inflation and before onDestroy.
        mContent.setOnLongClickListener(l);
    }

    private boolean hasVerticalHotseat() {
        return (mIsLandscape && mTransposeLayoutWithOrientation);
    }

    int getOrderInHotseat(int x, int y) {
        return getOrderInHotseat(x, y, mContent);
    }

    /**
     * Order counts from the bottom in a vertical hotseat: with 5 icons and the layout at child
     * index 0, vertical cell y=0 gives 5-0-1=4, while horizontal cell x=2 gives 2.
     */
    int getOrderInHotseat(int x, int y, CellLayout layout) {
        final DeviceProfile grid = getDeviceProfile();
        final int index = indexOfChild(layout);
        return (hasVerticalHotseat())? (int) ((grid.numHotseatIcons - y - 1) + (grid.numHotseatIcons * index)) :
            (int) (x + (grid.numHotseatIcons * index));
    }

    int getCellXFromOrder(int rank) {
        return (hasVerticalHotseat())? 0 : rank;
    }

    int getCellYFromOrder(int rank) {
        // Inverse of the vertical order formula: with 5 rows, rank 0 maps to cellY 4, the bottom
        // cell.
        return (hasVerticalHotseat())? (mContent.getCountY() - (rank + 1)) : 0;
    }

    public boolean isAllAppsButtonRank(int index) {
        // Also false whenever all apps is disabled, whatever the stored rank.
        return !LauncherAppState.isDisableAllApps() && (index == mAllAppsButtonRank);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        final LauncherAppState app = LauncherAppState.getInstance();
        final DeviceProfile grid = app.getDynamicGrid().getDeviceProfile();

        // Padding and the first grid size come from the device profile; resetLayout then sets the
        // size again by hasVerticalHotseat, so that rule decides the final shape.
        final Rect padding = grid.getHotseatCellLayoutPadding();

        mContent = (CellLayout) findViewById(R.id.layout);
        mContent.setPadding(padding.left, padding.top, padding.right, padding.bottom);

        if (grid.isLandscape && !grid.isLargeTablet()) {
            mContent.setGridSize(1, (int) grid.numHotseatIcons);
        } else {
            mContent.setGridSize((int) grid.numHotseatIcons, 1);
        }
        mContent.setIsHotseat(true);
        resetLayout();
    }

    void resetLayout() {
        final DeviceProfile grid = getDeviceProfile();
        // Drops all item views without requesting a layout; callers reload the items afterwards.
        mContent.removeAllViewsInLayout();

        mContent.enableHotseatLayoutCenterAlign(true);

        // Only a vertical hotseat gives a single column here.
        if (hasVerticalHotseat()) {
            mContent.setGridSize(1, (int) grid.numHotseatIcons);
        } else {
            mContent.setGridSize((int) grid.numHotseatIcons, 1);
        }
        mContent.setIsHotseat(true);
    }

    public View getAllAppsButtonView() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i ++) {
            // Every child is cast to CellLayout, and the first child tagged with the all-apps item
            // type is returned, or null when none is found.
            CellLayout cellLayout =  (CellLayout) getChildAt(i);
            if (cellLayout == null) {
                continue;
            }
            ShortcutAndWidgetContainer view = cellLayout.getShortcutsAndWidgets();
            if (view == null) {
                continue;
            }
            int count = view.getChildCount();
            for (int j = 0; j < count; j ++) {
                View child = view.getChildAt(j);
                ItemInfo info = (ItemInfo) child.getTag();
                if (info != null && info.itemType == LauncherSettings.Favorites.ITEM_TYPE_ALLAPPS) {
                    return child;
                }
            }
        }

        return null;
    }

    private static DeviceProfile getDeviceProfile() {
        final LauncherAppState app = LauncherAppState.getInstance();
        return app.getDynamicGrid().getDeviceProfile();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Skipping child drawing while loading keeps half-placed items off the screen.
        if (mItemsLoadCompleted) {
            super.dispatchDraw(canvas);
        }
    }

    @Override
    public void onDragStart(DragSource source, Object info, int dragAction) {
        // Only ItemInfo payloads are considered; any other drag leaves mIsDragging false.
        if (info == null || !(info instanceof ItemInfo)) {
            return;
        }
        Log.d("Hotseat", "onDragStart() info=" + info);

        int itemType = ((ItemInfo) info).itemType;
        if (itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION ||
                itemType == LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT ||
                itemType == LauncherSettings.Favorites.ITEM_TYPE_FOLDER ||
                itemType == 3 ||
                itemType == LauncherSettings.Favorites.ITEM_TYPE_ALLAPPS) {
            mIsDragging = true;
            // The dragged view is taken from the workspace's drag info; if the cell has left its
            // container, indexOfChild returns -1 and getChildAt(-1) yields null.
            CellLayout.CellInfo cellInfo = mLauncher.getWorkspace().getDragInfo();
            if (cellInfo != null && cellInfo.cell != null) {
                ShortcutAndWidgetContainer container = (ShortcutAndWidgetContainer) cellInfo.cell.getParent();
                if (container != null) {
                    int index = container.indexOfChild(cellInfo.cell);
                    mDragView = container.getChildAt(index);
                }

                Log.d("Hotseat", "onDragStart() cellInfo.cell = " + (ItemInfo) cellInfo.cell.getTag());
            } else {
                mDragView = null;
            }
        }
    }

    @Override
    public void onDragEnd() {
        if (mIsDragging) {
            Log.d("Hotseat", "onDragEnd()");
            mIsDragging = false;

            DropTarget.DragObject dragObject = mLauncher.getDragController().getDragObject();
            if (dragObject != null) {
                // A cancelled drag re-lays out at once with the flag raised, so the dragged view
                // keeps its cell while the others pack around it.
                if (dragObject.cancelled) {
                    mIsDragCanceled = true;
                    updateChildrenLayout();
                    mIsDragCanceled = false;
                } else {
                    // Built once; the deferred update runs only if loading has not restarted in
                    // the meantime.
                    if (mUpdateLayoutRunnable == null) {
                        mUpdateLayoutRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (mItemsLoadCompleted) {
                                    updateChildrenLayout();
                                }
                            }
                        };
                    }

                    // Waits 200 ms, shrinks the grid if a cell is empty, then packs the children.
                    animateReduceGridIfNeeded(getLayout(), mUpdateLayoutRunnable, 200);
                }
            }
        }
    }

    public Rect getRect() {
        DeviceProfile profile = getDeviceProfile();
        return profile.getHotseatRect();
    }

    @Override
    public void getHitRect(Rect outRect) {
        // Reports the hotseat rectangle from the device profile, not this view's own bounds.
        outRect.set(getRect());
    }

    /**
     * Pairs a child view with the target cell it should move to.
     */
    private static class ArrangeInfo {
        View view;
        ItemInfo info;

        public ArrangeInfo(View view, ItemInfo info) {
            this.view = view;
            this.info = info;
        }
    }

    /**
     * Packs the visible children into consecutive cells in scan order, leaving an optional gap at
     * emptyCell. Example, a horizontal row with children at cells 0, 2 and 3 and emptyCell {1,0}:
     * emptyIndex is 1, the children get 0, then 1 bumped to 2, then 3, so count is 4 and the grid
     * becomes 4x1 with cell 1 free. Without emptyCell, children at 1 and 3 move to 0 and 1 and the
     * grid becomes 2x1.
     */
    public void reLayoutChildrenInLayout(CellLayout layout, int[] emptyCell, boolean needSetupLayoutParam, boolean commit) {
        Log.d("Hotseat", "reLayoutChildren() needSetupLayoutParam=" + needSetupLayoutParam
                + " emptyCell=" + emptyCell
                + " commit=" + commit);

        if (layout == null) {
            Log.w("Hotseat", "reLayoutChildren has received null layout.");
            return;
        }

        final DeviceProfile grid = getDeviceProfile();
        // One coordinate is always 0 in a single row or column, so the larger coordinate is the
        // position along the hotseat.
        final int emptyIndex = (emptyCell == null)? -1 : Math.max(emptyCell[0], emptyCell[1]);
        final int[] arr = { 0, 0 };

        ArrayList<ArrangeInfo> list = new ArrayList<ArrangeInfo>();

        int count = 0;
        int index = -1;

        // A reserved gap counts toward the grid size like a child does.
        if (emptyIndex >= 0) {
            ++count;
        }

        int dragViewIndex = -1;
        mLauncher.getDragController().getDragObject();

        View dragView = mDragView;
        View excludeView = null;
        // After a cancelled drag, the dragged view is kept out of the scan and placed back at its
        // current cell, and that index is skipped for the others.
        if (mIsDragCanceled && dragView != null &&
                layout.getShortcutsAndWidgets() != null && layout.getShortcutsAndWidgets().indexOfChild(dragView) != -1) {
            excludeView = dragView;
            CellLayout.LayoutParams lp = (CellLayout.LayoutParams) dragView.getLayoutParams();
            dragViewIndex = Math.max(lp.cellX, lp.cellY);
            ItemInfo newInfo = new ItemInfo();
            newInfo.cellX = lp.cellX;
            newInfo.cellY = lp.cellY;
            list.add(new ArrangeInfo(dragView, newInfo));
            ++count;
        }

        // Scanning cells in order keeps the children's relative order while removing the gaps
        // between them.
        for (int i = 0; i < grid.numHotseatIcons; i++) {
            arr[0] = (hasVerticalHotseat()) ? 0 : i;
            arr[1] = (hasVerticalHotseat()) ? i : 0;
            View child = layout.getVisibleChildAt(arr[0], arr[1], excludeView);
            if (child == null) {
                continue;
            }
            ++index;
            // Only one bump happens per child, so a child landing on the reserved gap or on the
            // dragged view's slot moves one cell further.
            if (((emptyIndex >= 0) && (index == emptyIndex)) ||
                ((dragViewIndex >= 0) && (index == dragViewIndex))) {
                ++index;
            }
            ItemInfo newInfo = new ItemInfo();
            if (hasVerticalHotseat()) {
                newInfo.cellX = 0;
                newInfo.cellY = index;
            } else {
                newInfo.cellX = index;
                newInfo.cellY = 0;
            }
            list.add(new ArrangeInfo(child, newInfo));
            ++count;
        }

        // The grid is clamped to between 1 and numHotseatIcons cells; an empty hotseat still gets
        // one cell.
        final int cellX = (hasVerticalHotseat())? 1 : Math.max(1, Math.min((int) grid.numHotseatIcons, count));
        final int cellY = (hasVerticalHotseat())? Math.max(1, Math.min((int) grid.numHotseatIcons, count)) : 1;
        layout.setGridSize(cellX, cellY);
        Log.d("Hotseat", "relayoutChildren - setGridSize=" + cellX + ", " + cellY
                        + " visibleCount=" + layout.getVisibleChildCount()
                        + " arranges count=" + list.size());

        for (ArrangeInfo ainfo : list) {
            final CellLayout.LayoutParams lp = (CellLayout.LayoutParams) ainfo.view.getLayoutParams();
            ItemInfo info = (ItemInfo) ainfo.view.getTag();
            ItemInfo newInfo = ainfo.info;
            boolean isMoved = false;
            // Views without layout params or an item tag keep their current state.
            if (lp == null || info == null || newInfo == null) {
                continue;
            }

            ShortcutAndWidgetContainer clc = layout.getShortcutsAndWidgets();
            // A changed cell marks the item for a database write.
            if (info.cellX != newInfo.cellX || info.cellY != newInfo.cellY) {
                info.requiresDbUpdate = true;
                isMoved = true;
            }
            lp.cellX = info.cellX = newInfo.cellX;
            lp.cellY = info.cellY = newInfo.cellY;

            layout.setUseTempCoords(false);
            // When set, the params are locked to the grid and their pixel position is recomputed
            // for the new cell.
            if (needSetupLayoutParam) {
                lp.isLockedToGrid = true;
                if (clc != null) {
                    clc.setupLp(lp);
                }
            }

            // The order is computed against mContent, and it becomes the item's screenId, which is
            // the value finishLoadItems reads back as the rank.
            int screen = getOrderInHotseat(newInfo.cellX, newInfo.cellY);
            if (info.screenId != screen) {
                info.requiresDbUpdate = true;
                isMoved = true;
            }
            info.screenId = newInfo.screenId = screen;
            // Marks the new cells occupied so later drops see them as taken.
            layout.markCellsAsOccupiedForView(ainfo.view);

            // Only moved or flagged items are written to the database, and the flag is then
            // cleared; without commit the flags stay set for a later pass.
            if (commit) {
                if (isMoved || info.requiresDbUpdate) {
                    LauncherModel.modifyItemInDatabase(getContext(), info, LauncherSettings.Favorites.CONTAINER_HOTSEAT, info.screenId,
                            info.cellX, info.cellY, info.spanX, info.spanY);
                }
                info.requiresDbUpdate = false;
            }
        }

        layout.requestLayout();
    }

    public void updateChildrenLayout() {
        reLayoutChildrenInLayout(mContent, null, true, true);
    }

    /**
     * Only a touch-down is checked. The bottom strip is tested first, then the left and right
     * strips; with height 200 and a bottom strip of 20, any y above 180 counts.
     */
    private boolean isUntouchableArea(MotionEvent ev) {
        boolean isUntouchableArea = false;
        if(ev.getAction() != MotionEvent.ACTION_DOWN) {
           return isUntouchableArea;
        }

        if (mBottomUntouchableArea > 0 && ev.getY() > getHeight() - mBottomUntouchableArea) {
            isUntouchableArea = true;
        } else if (mHorizontalUntouchableArea > 0
                && (ev.getX() > getWidth() - mHorizontalUntouchableArea
                        || ev.getX() < mHorizontalUntouchableArea)) {
            isUntouchableArea = true;
        }

        return isUntouchableArea;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        mLogStr = "onInterceptTouchEvent() action = "+ev.getAction();
        if (mLauncher.getWorkspace().isSmall()) {
            Log.w("Hotseat", mLogStr + " result = true");
            return true;
        } else if (ev.getPointerCount() >= 2 && mTouchState == 0) {
            Log.w("Hotseat", mLogStr + " result = true");
            return true;
        }

        /* Don't handle event in non-touchable area */
        mIsDirtyTouch = false;
        if (isUntouchableArea(ev)) {
            mIsDirtyTouch = true;
            Log.w("Hotseat", mLogStr + " result = true");
            return true;
        }

        int action = ev.getAction();
        // Once a gesture is claimed, later moves go straight to onTouchEvent.
        if (action == MotionEvent.ACTION_MOVE && mTouchState != 0) {
            Log.w("Hotseat", mLogStr + " result = true");
            return true;
        }

        // The tracker is filled but never queried in this class; it is reset on pointer changes
        // and released on up or cancel.
        acquireVelocityTrackerAndAddMovement(ev);

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                /*
                 * Remember location of down touch. ACTION_DOWN always refers to pointer index 0.
                 */
                float x = ev.getX();
                float y = ev.getY();
                mLastMotionX = x;
                mLastMotionY = y;
                mActivePointerId = ev.getPointerId(0);
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                if (pointerIndex == -1) {
                    // The active pointer is no longer valid.
                    mTouchState = 0;
                    break;
                }

                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);

                final int xDiff = (int) Math.abs(x - mLastMotionX);
                final int yDiff = (int) Math.abs(y - mLastMotionY);
                final int touchSlop = mTouchSlop;
                // When both axes pass the slop, the larger one wins: with slop 16, xDiff 30 and
                // yDiff 40 keep only the vertical move. mLastMotion is not updated on moves, so
                // distances are measured from the touch-down.
                boolean xPaged = (xDiff > touchSlop);
                boolean yPaged = (yDiff > touchSlop);

                if (xPaged && yPaged) {
                    if (xDiff >= yDiff) {
                        yPaged = false;
                    } else {
                        xPaged = false;
                    }
                }

                if (xPaged || yPaged) {
                    // Hotseat wants the touch event by itself
                    mTouchState = 1;
                    mContent.cancelLongPress();
                }

                break;
            }
            case MotionEvent.ACTION_CANCEL:
            {
                // A flick that ends in cancel or up opens the menu and claims the event, and the
                // long press on the items is cancelled so it does not fire as well.
                if (determineShowLauncherOptionMenuByFlicking(ev)) {
                    mContent.cancelLongPress();
                    Log.w("Hotseat", mLogStr + " result = true");
                    return true;
                }

                mTouchState = 0;
                mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                releaseVelocityTracker();

                break;
            }
            case MotionEvent.ACTION_UP:
            {
                if (determineShowLauncherOptionMenuByFlicking(ev)) {
                    mContent.cancelLongPress();
                    Log.w("Hotseat", mLogStr + " result = true");
                    return true;
                }

                mTouchState = 0;
                mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                releaseVelocityTracker();

                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                onSecondaryPointerUp(ev);
                break;
            }
        }

        Log.w("Hotseat", mLogStr + " result = " + (mTouchState != 0));
        return mTouchState != 0;
    }

    private void onSecondaryPointerUp(MotionEvent ev) {

        // The index of the lifted pointer is encoded in the action bits.
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == mActivePointerId) {
            // This was our active pointer going up.
            // Choose a new active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mLastMotionX = ev.getX(newPointerIndex);
            mLastMotionY = ev.getY(newPointerIndex);

            mActivePointerId = ev.getPointerId(newPointerIndex);

            if (mVelocityTracker != null) {
                mVelocityTracker.clear();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Log.i("Hotseat", "onTouchEvent() action = "+ev.getAction());

        /* Disallow touch after 2nd finger down */
        if (ev.getPointerCount() < 2 || mTouchState != 0) {
            if (mIsDirtyTouch)
                return true;

            acquireVelocityTrackerAndAddMovement(ev);

            int action = ev.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    /*
                     * Remember location of down touch. ACTION_DOWN always refers to pointer index 0.
                     */
                    mLastMotionX = ev.getX();
                    mLastMotionY = ev.getY();
                    mActivePointerId = ev.getPointerId(0);
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mTouchState = 0;
                    mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                    releaseVelocityTracker();
                    break;
                case MotionEvent.ACTION_UP:

                    // Show Launcher Option
                    if (mTouchState == 1 && !mLauncher.isLauncherOptionMenuOpened()) {
                        determineShowLauncherOptionMenuByFlicking(ev);
                    }

                    mTouchState = 0;
                    mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                    releaseVelocityTracker();

                    break;
                case MotionEvent.ACTION_POINTER_UP: {
                    onSecondaryPointerUp(ev);
                    break;
                }
            }
        }

        return true;
    }

    /**
     * Only the axis across the hotseat counts: leftward in a vertical hotseat, upward in a
     * horizontal one. For example, a down at y=500 and an up at y=420 give yDiff 80, which is over
     * 55, and the upward direction opens the menu.
     */
    private boolean determineShowLauncherOptionMenuByFlicking(MotionEvent ev) {

        final int pointerIndex = ev.findPointerIndex(mActivePointerId);
        // Returns false when the tracked pointer is not part of this event.
        if (pointerIndex == -1) {
            return false;
        }

        if (hasVerticalHotseat()) {
            final float x = ev.getX(pointerIndex);
            final int xDiff = (int) Math.abs(x - mLastMotionX);
            boolean flickLeft = xDiff > 55 && x < mLastMotionX;

            // invoke launcher option by flicking
            if (flickLeft) {
                mLauncher.showLauncherOptionMenu(true);
                return true;
            }
        } else {
            final float y = ev.getY(pointerIndex);
            final int yDiff = (int) Math.abs(y - mLastMotionY);
            boolean flickUp = yDiff > 55 && y < mLastMotionY;

            // invoke launcher option by flicking
            if (flickUp) {
                mLauncher.showLauncherOptionMenu(true);
                return true;
            }
        }

        return false;
    }

    private void acquireVelocityTrackerAndAddMovement(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    public void animateReduceGridIfNeeded(final CellLayout layout, final Runnable updateRunnable) {
        // Uses a 150 ms default delay.
        animateReduceGridIfNeeded(layout, updateRunnable, 150);
    }

    /**
     * When the grid has an empty cell, the shared resize runnable is posted after the delay and
     * calls updateRunnable once the grid has been resized; otherwise updateRunnable runs at once
     * on this call. A null layout does neither.
     */
    public void animateReduceGridIfNeeded(final CellLayout layout, final Runnable updateRunnable, final int delay) {
        if (layout != null) {
            if (layout.findEmptyCell() != null) {
                if (mResizeGridRunnable == null) {
                    mResizeGridRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (layout != null) {
                                layout.createAreaAfterResizeGrid(1, 0, 0, 1, 1, null, null, updateRunnable);
                            }
                        }
                    };
                }
                postDelayed(mResizeGridRunnable, delay);
            } else {
                updateRunnable.run();
            }
        }
    }

    @Override
    public void setInsets(Rect insets) {
        mInsets.set(insets);
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)getLayoutParams();
        flp.topMargin = 0;
        flp.bottomMargin = mIsLandscape ? 0 : insets.bottom;
        flp.leftMargin = 0;
        flp.rightMargin = mIsLandscape ? insets.right : 0;
        setLayoutParams(flp);
    }
}
