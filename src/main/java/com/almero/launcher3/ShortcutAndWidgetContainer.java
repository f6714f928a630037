/*
 * Sizes and places the item views of a cell grid from their cell positions. The owning CellLayout
 * sets the cell size with setCellDimensions. Each measure pass then turns every visible child's
 * CellLayout.LayoutParams into a pixel frame through setupLp and measures the child exactly to
 * that frame. onLayout places children at the lp.x and lp.y frame worked out during measure, so a
 * layout pass relies on a measure pass having run after the last cell-size change. Children always
 * carry CellLayout.LayoutParams, because any other kind is converted on add.
 */
package com.almero.launcher3;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * The single child of a CellLayout that holds its item views. Each child is sized and placed
 * from its CellLayout.LayoutParams and the cell size given by the CellLayout.
 */
public class ShortcutAndWidgetContainer extends ViewGroup {
    private int mCellWidth;
    private int mCellHeight;

    public ShortcutAndWidgetContainer(Context context) {
        super(context);
    }

    /**
     * Must be called before measuring, because every frame set up afterwards uses these sizes.
     */
    public void setCellDimensions(int cellWidth, int cellHeight) {
        mCellWidth = cellWidth;
        mCellHeight = cellHeight;
    }

    /** Works out the pixel frame of lp from its cell. */
    public void setupLp(CellLayout.LayoutParams lp) {
        lp.setup(mCellWidth, mCellHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChild(child);
            }
        }
        // The container takes exactly the size offered, whatever the spec mode, so its children
        // never change its own size.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    private void measureChild(View child) {
        CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
        setupLp(lp);
        // A negative width or height, such as a LayoutParams constant left in place, is measured
        // as 0.
        child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, lp.width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, lp.height), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
                // Uses the frame stored by setupLp during measure; GONE children are skipped in
                // both passes.
                child.layout(lp.x, lp.y, lp.x + lp.width, lp.y + lp.height);
            }
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof CellLayout.LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new CellLayout.LayoutParams(p);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // The default is a single cell at column 0, row 0.
        return new CellLayout.LayoutParams(0, 0, 1, 1);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // Children show their pressed state at once instead of after the delay used in scrolling
        // containers.
        return false;
    }
}
