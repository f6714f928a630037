package com.almero.launcher3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of the drawer: its children fill a countX x countY grid row by row. It draws a page
 * background at the alpha set by setBackgroundAlpha (shown in edit mode) and an unread badge on
 * every app icon whose AppInfo has a count.
 */
public class AppsCustomizeCellLayout extends ViewGroup {
    private static final int MAX_BADGE_COUNT = 99;

    private int mCountX = 4;
    private int mCountY = 5;
    private int mCellWidth;
    private int mCellHeight;
    private float mBackgroundAlpha;

    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBadgeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final float mDensity;

    public AppsCustomizeCellLayout(Context context) {
        super(context);
        setWillNotDraw(false);
        mDensity = context.getResources().getDisplayMetrics().density;
        mBackgroundPaint.setColor(0x33FFFFFF);
        mBadgePaint.setColor(0xFFE53935);
        mBadgeTextPaint.setColor(Color.WHITE);
        mBadgeTextPaint.setTextAlign(Paint.Align.CENTER);
        mBadgeTextPaint.setTextSize(11 * mDensity);
    }

    void setGridSize(int countX, int countY) {
        mCountX = Math.max(1, countX);
        mCountY = Math.max(1, countY);
        requestLayout();
    }

    int getCellCount() {
        return mCountX * mCountY;
    }

    /**
     * The index of the cell at (x, y) in this page's coordinates, clamped to the grid.
     */
    int getCellIndexAt(int x, int y) {
        int col = (mCellWidth > 0) ? (x - getPaddingLeft()) / mCellWidth : 0;
        int row = (mCellHeight > 0) ? (y - getPaddingTop()) / mCellHeight : 0;
        col = Math.max(0, Math.min(mCountX - 1, col));
        row = Math.max(0, Math.min(mCountY - 1, row));
        return row * mCountX + col;
    }

    float getBackgroundAlpha() {
        return mBackgroundAlpha;
    }

    public void setBackgroundAlpha(float alpha) {
        if (mBackgroundAlpha != alpha) {
            mBackgroundAlpha = alpha;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        mCellWidth = Math.max(0, (width - getPaddingLeft() - getPaddingRight()) / mCountX);
        mCellHeight = Math.max(0, (height - getPaddingTop() - getPaddingBottom()) / mCountY);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(mCellWidth, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(mCellHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = Math.min(getChildCount(), getCellCount());
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int left = getPaddingLeft() + (i % mCountX) * mCellWidth;
            int top = getPaddingTop() + (i / mCountX) * mCellHeight;
            child.layout(left, top, left + mCellWidth, top + mCellHeight);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBackgroundAlpha > 0f) {
            mBackgroundPaint.setAlpha((int) (0x33 * mBackgroundAlpha));
            float inset = 4 * mDensity;
            mRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
            canvas.drawRoundRect(mRect, 8 * mDensity, 8 * mDensity, mBackgroundPaint);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float radius = 9 * mDensity;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Object tag = child.getTag();
            if (child.getVisibility() != VISIBLE || !(tag instanceof AppInfo)) {
                continue;
            }
            int count = ((AppInfo) tag).countInfo;
            if (count <= 0) {
                continue;
            }
            String text = (count > MAX_BADGE_COUNT) ? MAX_BADGE_COUNT + "+" : String.valueOf(count);
            float cx = child.getRight() - child.getWidth() / 5f;
            float cy = child.getTop() + radius + 2 * mDensity;
            float half = Math.max(radius, mBadgeTextPaint.measureText(text) / 2f + 4 * mDensity);
            mRect.set(cx - half, cy - radius, cx + half, cy + radius);
            canvas.drawRoundRect(mRect, radius, radius, mBadgePaint);
            float baseline = cy - (mBadgeTextPaint.descent() + mBadgeTextPaint.ascent()) / 2f;
            canvas.drawText(text, cx, baseline, mBadgeTextPaint);
        }
    }
}
