package com.almero.launcher3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A grid of countX x countY cells. The item views live in a single ShortcutAndWidgetContainer
 * child, which places them by their CellLayout.LayoutParams; this view keeps the occupancy of
 * the cells and answers the placement questions (vacant areas, nearest cells, cell geometry).
 * The grid is laid out inside the padding; when fewer cells are used than the grid ever had
 * (a shrunk hotseat with center alignment on), the used cells are centered.
 */
public class CellLayout extends ViewGroup {

    /**
     * What is known about a cell: the view in it (null for an empty cell), the page or hotseat
     * it belongs to and its position. Also kept as this layout's tag, updated on each touch down.
     */
    public static final class CellInfo {
        public View cell;
        public long screenId = -1;
        public long container = -1;
        public int cellX = -1;
        public int cellY = -1;
        public int spanX = 1;
        public int spanY = 1;

        public CellInfo() {
        }

        /**
         * Fills the info from the view's item (container, screen) and its layout params (cell).
         */
        public CellInfo(View v) {
            cell = v;
            if (v != null && v.getTag() instanceof ItemInfo) {
                ItemInfo info = (ItemInfo) v.getTag();
                screenId = info.screenId;
                container = info.container;
                cellX = info.cellX;
                cellY = info.cellY;
                spanX = info.spanX;
                spanY = info.spanY;
            }
            if (v != null && v.getLayoutParams() instanceof LayoutParams) {
                LayoutParams lp = (LayoutParams) v.getLayoutParams();
                cellX = lp.cellX;
                cellY = lp.cellY;
                spanX = lp.cellHSpan;
                spanY = lp.cellVSpan;
            }
        }

        @Override
        public String toString() {
            return "Cell[view=" + cell + ", container=" + container + ", screen=" + screenId
                    + ", x=" + cellX + ", y=" + cellY + ", span=" + spanX + "x" + spanY + "]";
        }
    }

    /**
     * Position of a child in cells; x, y, width and height are the pixels inside the
     * ShortcutAndWidgetContainer worked out by setup().
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public int cellX;
        public int cellY;
        public int cellHSpan = 1;
        public int cellVSpan = 1;
        public boolean isLockedToGrid = true;
        public int x;
        public int y;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan) {
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
            this.cellHSpan = cellHSpan;
            this.cellVSpan = cellVSpan;
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        /**
         * Computes the pixel frame of the child from its cell. A child that is not locked to the
         * grid keeps the width, height and position it was given.
         */
        public void setup(int cellWidth, int cellHeight) {
            if (isLockedToGrid) {
                width = Math.max(0, cellHSpan * cellWidth - leftMargin - rightMargin);
                height = Math.max(0, cellVSpan * cellHeight - topMargin - bottomMargin);
                x = cellX * cellWidth + leftMargin;
                y = cellY * cellHeight + topMargin;
            }
        }

        @Override
        public String toString() {
            return "(" + cellX + ", " + cellY + ", " + cellHSpan + ", " + cellVSpan + ")";
        }
    }

    private int mCountX = 4;
    private int mCountY = 4;
    // The largest grid set through setGridSize, so a shrunk center-aligned grid keeps its cell
    // size.
    private int mMaxCountX;
    private int mMaxCountY;
    private int mCellWidth;
    private int mCellHeight;
    private boolean[][] mOccupied;

    private final ShortcutAndWidgetContainer mShortcutsAndWidgets;
    private final CellInfo mCellInfo = new CellInfo();

    private boolean mIsHotseat;
    private boolean mIsHeaderScreen;
    private boolean mCenterAlign;
    private boolean mUseTempCoords;
    private boolean mDrawOccupiedBackground;
    private int mShortcutAndFolderCount;

    private final Paint mOccupiedPaint = new Paint();
    private final Rect mTmpRect = new Rect();

    public CellLayout(Context context) {
        this(context, null);
    }

    public CellLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CellLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mOccupied = new boolean[mCountX][mCountY];
        mOccupiedPaint.setColor(0x33FFFFFF);
        setWillNotDraw(false);
        setTag(mCellInfo);

        mShortcutsAndWidgets = new ShortcutAndWidgetContainer(context);
        super.addView(mShortcutsAndWidgets, 0,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public ShortcutAndWidgetContainer getShortcutsAndWidgets() {
        return mShortcutsAndWidgets;
    }

    public CellInfo getCellInfo() {
        return mCellInfo;
    }

    // ---- grid geometry

    public int getCountX() {
        return mCountX;
    }

    public int getCountY() {
        return mCountY;
    }

    /**
     * Sets the number of cells. The occupancy is cleared; callers mark their views again.
     */
    public void setGridSize(int x, int y) {
        mCountX = Math.max(0, x);
        mCountY = Math.max(0, y);
        mMaxCountX = Math.max(mMaxCountX, mCountX);
        mMaxCountY = Math.max(mMaxCountY, mCountY);
        mOccupied = new boolean[mCountX][mCountY];
        requestLayout();
    }

    public int getCellWidth() {
        return mCellWidth;
    }

    public int getCellHeight() {
        return mCellHeight;
    }

    private int getSlotsX() {
        return mCenterAlign ? Math.max(mCountX, mMaxCountX) : mCountX;
    }

    private int getSlotsY() {
        return mCenterAlign ? Math.max(mCountY, mMaxCountY) : mCountY;
    }

    /** Left edge of the grid in this view's coordinates. */
    private int getGridLeft() {
        int avail = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int offset = mCenterAlign ? Math.max(0, (avail - mCountX * mCellWidth) / 2) : 0;
        return getPaddingLeft() + offset;
    }

    /** Top edge of the grid in this view's coordinates. */
    private int getGridTop() {
        int avail = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        int offset = mCenterAlign ? Math.max(0, (avail - mCountY * mCellHeight) / 2) : 0;
        return getPaddingTop() + offset;
    }

    /** Pixel rectangle of a cell region, in this view's coordinates. */
    public void cellToRect(int cellX, int cellY, int spanX, int spanY, Rect out) {
        final int left = getGridLeft() + cellX * mCellWidth;
        final int top = getGridTop() + cellY * mCellHeight;
        out.set(left, top, left + spanX * mCellWidth, top + spanY * mCellHeight);
    }

    /** Center pixel of a cell region, in this view's coordinates. */
    public void regionToCenterPoint(int cellX, int cellY, int spanX, int spanY, int[] result) {
        result[0] = getGridLeft() + cellX * mCellWidth + (spanX * mCellWidth) / 2;
        result[1] = getGridTop() + cellY * mCellHeight + (spanY * mCellHeight) / 2;
    }

    /** The cell under a pixel of this view, clamped into the grid. */
    public void pointToCellExact(int x, int y, int[] result) {
        int cx = mCellWidth > 0 ? (x - getGridLeft()) / mCellWidth : 0;
        int cy = mCellHeight > 0 ? (y - getGridTop()) / mCellHeight : 0;
        result[0] = Math.max(0, Math.min(cx, mCountX - 1));
        result[1] = Math.max(0, Math.min(cy, mCountY - 1));
    }

    /**
     * Sets the spans of a widget about to be placed from its provider's size; other items keep
     * theirs. Spans are clamped to the grid.
     */
    public void calculateSpans(ItemInfo info) {
        if (info == null) {
            return;
        }
        if (info instanceof PendingAddWidgetInfo) {
            int[] spans = Launcher.getSpanForWidget(getContext(), (PendingAddWidgetInfo) info);
            if (spans != null) {
                info.spanX = spans[0];
                info.spanY = spans[1];
            }
        }
        info.spanX = Math.max(1, Math.min(info.spanX, mCountX));
        info.spanY = Math.max(1, Math.min(info.spanY, mCountY));
    }

    // ---- occupancy

    public boolean isOccupied(int x, int y) {
        if (x < 0 || y < 0 || x >= mCountX || y >= mCountY) {
            return true;
        }
        return mOccupied[x][y];
    }

    public void markCellsAsOccupiedForView(View view) {
        markCellsForView(view, true);
    }

    public void markCellsAsUnoccupiedForView(View view) {
        markCellsForView(view, false);
    }

    private void markCellsForView(View view, boolean value) {
        if (view == null || view.getParent() != mShortcutsAndWidgets
                || !(view.getLayoutParams() instanceof LayoutParams)) {
            return;
        }
        LayoutParams lp = (LayoutParams) view.getLayoutParams();
        markCells(lp.cellX, lp.cellY, lp.cellHSpan, lp.cellVSpan, value);
    }

    private void markCells(int cellX, int cellY, int spanX, int spanY, boolean value) {
        for (int x = Math.max(0, cellX); x < cellX + spanX && x < mCountX; x++) {
            for (int y = Math.max(0, cellY); y < cellY + spanY && y < mCountY; y++) {
                mOccupied[x][y] = value;
            }
        }
    }

    private boolean isRegionVacant(int cellX, int cellY, int spanX, int spanY) {
        if (cellX < 0 || cellY < 0 || cellX + spanX > mCountX || cellY + spanY > mCountY) {
            return false;
        }
        for (int x = cellX; x < cellX + spanX; x++) {
            for (int y = cellY; y < cellY + spanY; y++) {
                if (mOccupied[x][y]) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The first vacant cell, row by row, or null when the grid is full. */
    public int[] findEmptyCell() {
        int[] cell = new int[2];
        return findCellForSpan(cell, 1, 1) ? cell : null;
    }

    /**
     * Finds the first vacant area of the span, row by row. cellXY (may be null) gets the cell, or
     * -1, -1 when none exists.
     */
    public boolean findCellForSpan(int[] cellXY, int spanX, int spanY) {
        if (spanX > 0 && spanY > 0) {
            for (int y = 0; y + spanY <= mCountY; y++) {
                for (int x = 0; x + spanX <= mCountX; x++) {
                    if (isRegionVacant(x, y, spanX, spanY)) {
                        if (cellXY != null) {
                            cellXY[0] = x;
                            cellXY[1] = y;
                        }
                        return true;
                    }
                }
            }
        }
        if (cellXY != null) {
            cellXY[0] = -1;
            cellXY[1] = -1;
        }
        return false;
    }

    /** Like findCellForSpan, with the cells of ignoreView counted as vacant. */
    public boolean findCellForSpanIgnoring(int[] cellXY, int spanX, int spanY, View ignoreView) {
        boolean wasMarked = ignoreView != null && ignoreView.getParent() == mShortcutsAndWidgets;
        if (wasMarked) {
            markCellsAsUnoccupiedForView(ignoreView);
        }
        boolean found = findCellForSpan(cellXY, spanX, spanY);
        if (wasMarked) {
            markCellsAsOccupiedForView(ignoreView);
        }
        return found;
    }

    /**
     * The vacant area of the span whose center is nearest to the pixel (this view's
     * coordinates), with the cells of ignoreView counted as vacant. Returns result (allocated
     * when null) holding the cell, or -1, -1 when the span fits nowhere.
     */
    public int[] findNearestVacantArea(int pixelX, int pixelY, int spanX, int spanY, View ignoreView,
            int[] result) {
        if (result == null) {
            result = new int[2];
        }
        result[0] = -1;
        result[1] = -1;
        boolean wasMarked = ignoreView != null && ignoreView.getParent() == mShortcutsAndWidgets;
        if (wasMarked) {
            markCellsAsUnoccupiedForView(ignoreView);
        }
        final int[] center = new int[2];
        double best = Double.MAX_VALUE;
        for (int y = 0; spanX > 0 && spanY > 0 && y + spanY <= mCountY; y++) {
            for (int x = 0; x + spanX <= mCountX; x++) {
                if (!isRegionVacant(x, y, spanX, spanY)) {
                    continue;
                }
                regionToCenterPoint(x, y, spanX, spanY, center);
                double dist = Math.hypot(center[0] - pixelX, center[1] - pixelY);
                if (dist < best) {
                    best = dist;
                    result[0] = x;
                    result[1] = y;
                }
            }
        }
        if (wasMarked) {
            markCellsAsOccupiedForView(ignoreView);
        }
        return result;
    }

    /**
     * Looks for room near the pixel without moving other items: the nearest vacant area of the
     * full span, else of the minimum span. result gets the cell and resultSpan the span used;
     * both are -1, -1 and 0, 0 when neither fits. The mode is accepted for the callers but all
     * modes behave alike, since no other item is ever moved (so revertTempState has nothing to
     * undo).
     */
    public int[] performReorder(int pixelX, int pixelY, int minSpanX, int minSpanY, int spanX, int spanY,
            View dragView, int[] result, int[] resultSpan, int mode) {
        result = findNearestVacantArea(pixelX, pixelY, spanX, spanY, dragView, result);
        int usedX = spanX;
        int usedY = spanY;
        if (result[0] < 0 && minSpanX > 0 && minSpanY > 0 && (minSpanX < spanX || minSpanY < spanY)) {
            result = findNearestVacantArea(pixelX, pixelY, minSpanX, minSpanY, dragView, result);
            usedX = minSpanX;
            usedY = minSpanY;
        }
        if (resultSpan != null) {
            resultSpan[0] = result[0] < 0 ? 0 : usedX;
            resultSpan[1] = result[0] < 0 ? 0 : usedY;
        }
        return result;
    }

    /** performReorder never moves items, so there is no temporary state to undo. */
    public void revertTempState() {
    }

    /** Recorded only; children are always placed at their real cells (see performReorder). */
    public void setUseTempCoords(boolean useTempCoords) {
        mUseTempCoords = useTempCoords;
    }

    // ---- adding and removing children

    /**
     * Adds an item view at its cell. Returns false, adding nothing, when the cell is outside
     * the grid or (with markCells) already taken.
     */
    public boolean addViewToCellLayout(View child, int index, int childId, LayoutParams lp, boolean markCells) {
        if (lp.cellX < 0 || lp.cellY < 0 || lp.cellX > mCountX - 1 || lp.cellY > mCountY - 1) {
            return false;
        }
        if (lp.cellHSpan < 0) {
            lp.cellHSpan = mCountX;
        }
        if (lp.cellVSpan < 0) {
            lp.cellVSpan = mCountY;
        }
        if (markCells && !isRegionVacant(lp.cellX, lp.cellY,
                Math.min(lp.cellHSpan, mCountX - lp.cellX), Math.min(lp.cellVSpan, mCountY - lp.cellY))) {
            return false;
        }
        child.setId(childId);
        mShortcutsAndWidgets.addView(child, index, lp);
        if (markCells) {
            markCellsAsOccupiedForView(child);
        }
        if (isShortcutOrFolder(child)) {
            mShortcutAndFolderCount++;
        }
        return true;
    }

    @Override
    public void removeAllViews() {
        clearOccupiedCells();
        mShortcutsAndWidgets.removeAllViews();
        mShortcutAndFolderCount = 0;
    }

    @Override
    public void removeAllViewsInLayout() {
        clearOccupiedCells();
        mShortcutsAndWidgets.removeAllViewsInLayout();
        mShortcutAndFolderCount = 0;
    }

    @Override
    public void removeView(View view) {
        if (view != null && view.getParent() == mShortcutsAndWidgets) {
            markCellsAsUnoccupiedForView(view);
            mShortcutsAndWidgets.removeView(view);
            checkShortcutAndFolderCount();
        } else {
            super.removeView(view);
        }
    }

    @Override
    public void removeViewInLayout(View view) {
        if (view != null && view.getParent() == mShortcutsAndWidgets) {
            markCellsAsUnoccupiedForView(view);
            mShortcutsAndWidgets.removeViewInLayout(view);
            checkShortcutAndFolderCount();
        } else {
            super.removeViewInLayout(view);
        }
    }

    private void clearOccupiedCells() {
        for (int x = 0; x < mCountX; x++) {
            for (int y = 0; y < mCountY; y++) {
                mOccupied[x][y] = false;
            }
        }
    }

    // ---- shortcut / folder counter

    private static boolean isShortcutOrFolder(View v) {
        Object tag = v.getTag();
        return tag instanceof ShortcutInfo || tag instanceof FolderInfo;
    }

    public int getShortcutAndFolderCount() {
        return mShortcutAndFolderCount;
    }

    public void resetShortcutAndFolderCount() {
        mShortcutAndFolderCount = 0;
    }

    /** Recounts the shortcut and folder items of this layout. */
    public void checkShortcutAndFolderCount() {
        int count = 0;
        for (int i = 0; i < mShortcutsAndWidgets.getChildCount(); i++) {
            if (isShortcutOrFolder(mShortcutsAndWidgets.getChildAt(i))) {
                count++;
            }
        }
        mShortcutAndFolderCount = count;
    }

    // ---- hotseat / header screen flags

    public boolean isHotseat() {
        return mIsHotseat;
    }

    public void setIsHotseat(boolean isHotseat) {
        mIsHotseat = isHotseat;
    }

    /** Centers the used cells when the grid is smaller than the largest grid it had. */
    public void enableHotseatLayoutCenterAlign(boolean enable) {
        mCenterAlign = enable;
        requestLayout();
    }

    public boolean isHeaderScreen() {
        return mIsHeaderScreen;
    }

    public void setIsHeaderScreen(boolean isHeaderScreen) {
        mIsHeaderScreen = isHeaderScreen;
    }

    /** The visible child covering the cell, other than exclude, or null. */
    public View getVisibleChildAt(int x, int y, View exclude) {
        for (int i = 0; i < mShortcutsAndWidgets.getChildCount(); i++) {
            View child = mShortcutsAndWidgets.getChildAt(i);
            if (child == exclude || child.getVisibility() != View.VISIBLE
                    || !(child.getLayoutParams() instanceof LayoutParams)) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (x >= lp.cellX && x < lp.cellX + lp.cellHSpan && y >= lp.cellY && y < lp.cellY + lp.cellVSpan) {
                return child;
            }
        }
        return null;
    }

    public int getVisibleChildCount() {
        int count = 0;
        for (int i = 0; i < mShortcutsAndWidgets.getChildCount(); i++) {
            if (mShortcutsAndWidgets.getChildAt(i).getVisibility() == View.VISIBLE) {
                count++;
            }
        }
        return count;
    }

    /**
     * Called after a drop to let the grid settle. The grid is resized by the caller's runnable
     * (the hotseat repacks its items and sets the grid to their count), so this only runs it.
     */
    public void createAreaAfterResizeGrid(int a, int b, int c, int d, int e, Object f, Object g, Runnable onComplete) {
        if (onComplete != null) {
            onComplete.run();
        }
    }

    // ---- drawing

    public void enableHardwareLayer(boolean hasLayer) {
        setLayerType(hasLayer ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE, null);
    }

    /** Shades every occupied cell while on (used while dragging over a full page). */
    public void drawAllOccupiedScreenBG(boolean draw) {
        mDrawOccupiedBackground = draw;
        invalidate();
    }

    /** This layout applies no over-scroll transforms of its own, so there is nothing to reset. */
    public void resetOverscrollTransforms() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDrawOccupiedBackground) {
            for (int x = 0; x < mCountX; x++) {
                for (int y = 0; y < mCountY; y++) {
                    if (mOccupied[x][y]) {
                        cellToRect(x, y, 1, 1, mTmpRect);
                        canvas.drawRect(mTmpRect, mOccupiedPaint);
                    }
                }
            }
        }
    }

    // ---- touch: remembers the touched cell in the CellInfo

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            final int x = (int) ev.getX();
            final int y = (int) ev.getY();
            View found = null;
            final Rect frame = mTmpRect;
            for (int i = mShortcutsAndWidgets.getChildCount() - 1; i >= 0; i--) {
                View child = mShortcutsAndWidgets.getChildAt(i);
                if (child.getVisibility() != View.VISIBLE) {
                    continue;
                }
                child.getHitRect(frame);
                frame.offset(mShortcutsAndWidgets.getLeft(), mShortcutsAndWidgets.getTop());
                if (frame.contains(x, y)) {
                    found = child;
                    break;
                }
            }
            if (found != null && found.getLayoutParams() instanceof LayoutParams) {
                LayoutParams lp = (LayoutParams) found.getLayoutParams();
                mCellInfo.cell = found;
                mCellInfo.cellX = lp.cellX;
                mCellInfo.cellY = lp.cellY;
                mCellInfo.spanX = lp.cellHSpan;
                mCellInfo.spanY = lp.cellVSpan;
            } else {
                int[] cell = new int[2];
                pointToCellExact(x, y, cell);
                mCellInfo.cell = null;
                mCellInfo.cellX = cell[0];
                mCellInfo.cellY = cell[1];
                mCellInfo.spanX = 1;
                mCellInfo.spanY = 1;
            }
        }
        return false;
    }

    // ---- measure and layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int availWidth = Math.max(0, widthSize - getPaddingLeft() - getPaddingRight());
        final int availHeight = Math.max(0, heightSize - getPaddingTop() - getPaddingBottom());
        final int slotsX = getSlotsX();
        final int slotsY = getSlotsY();
        mCellWidth = slotsX > 0 ? availWidth / slotsX : 0;
        mCellHeight = slotsY > 0 ? availHeight / slotsY : 0;

        mShortcutsAndWidgets.setCellDimensions(mCellWidth, mCellHeight);
        mShortcutsAndWidgets.measure(
                MeasureSpec.makeMeasureSpec(mCountX * mCellWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mCountY * mCellHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int left = getGridLeft();
        final int top = getGridTop();
        mShortcutsAndWidgets.layout(left, top, left + mCountX * mCellWidth, top + mCountY * mCellHeight);
    }
}
