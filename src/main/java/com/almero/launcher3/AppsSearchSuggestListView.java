package com.almero.launcher3;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of recent searches in AppsSearchView's popup. setChildHeight makes it exactly as tall
 * as its rows, so the popup wraps them.
 */
public class AppsSearchSuggestListView extends ListView {
    private int mChildHeight;
    private int mChildCount;

    public AppsSearchSuggestListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChildHeight(int childHeight, int childCount) {
        mChildHeight = childHeight;
        mChildCount = childCount;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mChildHeight > 0 && mChildCount > 0) {
            int height = mChildHeight * mChildCount + getDividerHeight() * (mChildCount - 1)
                    + getPaddingTop() + getPaddingBottom();
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
