package com.almero.launcher3;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A button of the drop-target bar. It takes drops only while mActive, which the subclasses set in
 * onDragStart, and tints its label with mHoverColor while the drag is over it.
 */
public class ButtonDropTarget extends TextView implements DropTarget, DragController.DragListener {
    /** Duration of the icon's hover transition. */
    private static final int DEFAULT_TRANSITION_DURATION = 150;

    protected Launcher mLauncher;
    protected SearchDropTargetBar mSearchDropTargetBar;
    /** Whether the current drag may be dropped here. */
    protected boolean mActive;
    /** Label colour while a drag hovers; set by the subclasses. */
    protected int mHoverColor;
    /** Background colour of the target when nothing hovers. */
    protected int mNormalColor = Color.TRANSPARENT;
    protected int mTransitionDuration = DEFAULT_TRANSITION_DURATION;

    /** Label colours saved when a hover tint starts, restored when it ends. */
    private ColorStateList mTextColorsBeforeHover;

    public ButtonDropTarget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonDropTarget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    void setLauncher(Launcher launcher) {
        mLauncher = launcher;
    }

    public void setSearchDropTargetBar(SearchDropTargetBar searchDropTargetBar) {
        mSearchDropTargetBar = searchDropTargetBar;
    }

    /** The first compound drawable (the icon), or null. */
    protected Drawable getCurrentDrawable() {
        for (Drawable d : getCompoundDrawablesRelative()) {
            if (d != null) {
                return d;
            }
        }
        for (Drawable d : getCompoundDrawables()) {
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    /**
     * Where a dropped view of viewWidth x viewHeight goes, in DragLayer coordinates: centered on
     * the icon area (drawableWidth x drawableHeight, centered in this target).
     */
    protected Rect getIconRect(int viewWidth, int viewHeight, int drawableWidth, int drawableHeight) {
        Rect self = new Rect();
        DragLayer dragLayer = mLauncher != null ? mLauncher.getDragLayer() : null;
        if (dragLayer != null) {
            dragLayer.getViewRectRelativeToSelf(this, self);
        } else {
            self.set(getLeft(), getTop(), getRight(), getBottom());
        }
        int iconLeft = self.left + (self.width() - drawableWidth) / 2;
        int iconTop = self.top + (self.height() - drawableHeight) / 2;
        int left = iconLeft + (drawableWidth - viewWidth) / 2;
        int top = iconTop + (drawableHeight - viewHeight) / 2;
        return new Rect(left, top, left + viewWidth, top + viewHeight);
    }

    private void setHoverTint(boolean hover) {
        if (hover) {
            if (mTextColorsBeforeHover == null) {
                mTextColorsBeforeHover = getTextColors();
            }
            setTextColor(mHoverColor);
        } else if (mTextColorsBeforeHover != null) {
            setTextColor(mTextColorsBeforeHover);
            mTextColorsBeforeHover = null;
        }
    }

    // DropTarget

    public boolean isDropEnabled() {
        return mActive;
    }

    public void onDrop(DragObject d) {
    }

    public void onDragEnter(DragObject d) {
        setHoverTint(true);
    }

    public void onDragOver(DragObject d) {
    }

    /** Keeps the tint after a completed drop (the drop animation still plays); onDragEnd clears it. */
    public void onDragExit(DragObject d) {
        if (!d.dragComplete) {
            setHoverTint(false);
        }
    }

    public void onFlingToDelete(DragObject d, int x, int y, PointF vec) {
    }

    public boolean acceptDrop(DragObject d) {
        return false;
    }

    /** The hit rect (getHitRect, which subclasses may narrow) mapped into the DragLayer. */
    public void getHitRectRelativeToDragLayer(Rect outRect) {
        getHitRect(outRect);
        DragLayer dragLayer = mLauncher != null ? mLauncher.getDragLayer() : null;
        if (dragLayer != null && getParent() instanceof View && getParent() != dragLayer) {
            int w = outRect.width();
            int h = outRect.height();
            View parent = (View) getParent();
            int[] pt = new int[] {outRect.left - parent.getScrollX(), outRect.top - parent.getScrollY()};
            float scale = dragLayer.getDescendantCoordRelativeToSelf(parent, pt);
            outRect.set(pt[0], pt[1], pt[0] + Math.round(w * scale), pt[1] + Math.round(h * scale));
        }
    }

    // DragController.DragListener

    public void onDragStart(DragSource source, Object info, int dragAction) {
    }

    public void onDragEnd() {
        setHoverTint(false);
    }
}
