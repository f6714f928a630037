/*
 * Draws a centred row of dots, one per page, with the current page's dot in opaque white and the
 * rest translucent. setPageCount treats negative counts as zero, pulls the current page back into
 * range and asks for a new layout, since the measured width depends on the count. setCurrentPage
 * clamps the page and only redraws. onMeasure sizes the view from the count and the dot spacing,
 * and onDraw centres the row in the padded area.
 */
package com.almero.launcher3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per workspace page, with the current page's dot highlighted. The
 * Workspace keeps it up to date through setPageCount and setCurrentPage.
 */
public class PageIndicator extends View {
    private int mPageCount;
    private int mCurrentPage;
    private final float mDotRadius;
    private final float mDotSpacing;
    private final Paint mActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mInactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PageIndicator(Context context) {
        this(context, null);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final float density = getResources().getDisplayMetrics().density;
        // Radius and spacing are dp scaled to pixels: at density 2 a dot has a 6 px radius and
        // dots are 24 px apart.
        mDotRadius = 3 * density;
        mDotSpacing = 12 * density;
        mActivePaint.setColor(0xFFFFFFFF);
        mInactivePaint.setColor(0x66FFFFFF);
    }

    /** Called on every page switch; only a new count needs a new layout. */
    public void setPageCount(int count) {
        // A negative count counts as zero, so setPageCount(-3) with no pages returns here without
        // a layout pass.
        if (Math.max(0, count) == mPageCount) {
            return;
        }
        mPageCount = Math.max(0, count);
        if (mCurrentPage >= mPageCount) {
            mCurrentPage = Math.max(0, mPageCount - 1);
        }
        requestLayout();
        invalidate();
    }

    public int getPageCount() {
        return mPageCount;
    }

    public void setCurrentPage(int page) {
        // With zero pages the min gives -1 and the max lifts it to 0, so the current page stays 0
        // though no dot exists.
        mCurrentPage = Math.max(0, Math.min(page, mPageCount - 1));
        invalidate();
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each dot takes one spacing cell: three pages at 24 px spacing need 72 px plus padding,
        // and the height is one cell.
        int width = getPaddingLeft() + getPaddingRight() + (int) Math.ceil(mPageCount * mDotSpacing);
        int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(mDotSpacing);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPageCount <= 0) {
            return;
        }
        final float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final float rowWidth = mPageCount * mDotSpacing;
        // x starts at the centre of the first cell: with 100 px of content, a 72 px row and 24 px
        // spacing, x is the left padding plus 14 plus 12, which is 26.
        float x = getPaddingLeft() + (contentWidth - rowWidth) / 2 + mDotSpacing / 2;
        final float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < mPageCount; i++) {
            canvas.drawCircle(x, y, mDotRadius, i == mCurrentPage ? mActivePaint : mInactivePaint);
            x += mDotSpacing;
        }
    }
}
