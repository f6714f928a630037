package com.almero.launcher3;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

/**
 * Root view of the launcher's main layout. It hands touch and key events to the DragController,
 * hosts the DragViews, converts coordinates of its descendants, and runs the drop animations.
 */
public class DragLayer extends FrameLayout {
    /** End style: the drag view is removed when the animation ends. */
    private static final int ANIMATION_END_DISAPPEAR = 0;
    /** Used when a caller passes a negative duration. */
    private static final int DEFAULT_DROP_DURATION = 300;

    private Launcher mLauncher;
    private DragController mDragController;

    private ValueAnimator mDropAnim;

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMotionEventSplittingEnabled(false);
    }

    public void setup(Launcher launcher, DragController controller) {
        mLauncher = launcher;
        mDragController = controller;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The controller sees every gesture (it keeps the touch-down point for a later drag) and
        // takes the events over once a drag runs.
        if (mDragController != null) {
            return mDragController.onInterceptTouchEvent(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragController != null && mDragController.isDragging()) {
            return mDragController.onTouchEvent(ev);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return (mDragController != null && mDragController.dispatchKeyEvent(event))
                || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Drag views stay at the origin whatever the padding; their translation places them.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof DragView) {
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }
    }

    /**
     * Maps coord (in descendant's coordinates) into this layer's coordinates, through every
     * translation, scale and scroll on the way up. Returns the total scale of descendant.
     */
    public float getDescendantCoordRelativeToSelf(View descendant, int[] coord) {
        float[] pt = new float[] {coord[0], coord[1]};
        float scale = 1f;
        View v = descendant;
        while (v != null && v != this) {
            v.getMatrix().mapPoints(pt);
            scale *= v.getScaleX();
            pt[0] += v.getLeft();
            pt[1] += v.getTop();
            ViewParent parent = v.getParent();
            v = parent instanceof View ? (View) parent : null;
            if (v != null && v != this) {
                pt[0] -= v.getScrollX();
                pt[1] -= v.getScrollY();
            }
        }
        coord[0] = Math.round(pt[0]);
        coord[1] = Math.round(pt[1]);
        return scale;
    }

    /** The area descendant covers on screen, in this layer's coordinates (scaled size). */
    public void getDescendantRectRelativeToSelf(View descendant, Rect r) {
        int[] coord = new int[2];
        float scale = getDescendantCoordRelativeToSelf(descendant, coord);
        r.set(coord[0], coord[1], coord[0] + Math.round(descendant.getMeasuredWidth() * scale),
                coord[1] + Math.round(descendant.getMeasuredHeight() * scale));
    }

    /**
     * The unscaled rect of v: its position (with translation, but not its own scale) mapped into
     * this layer, and its measured size. For a DragView this is (getX(), getY()) and its size,
     * the form the animate* methods take.
     */
    public void getViewRectRelativeToSelf(View v, Rect r) {
        int[] coord = new int[] {Math.round(v.getX()), Math.round(v.getY())};
        ViewParent parent = v.getParent();
        if (parent instanceof View && parent != this) {
            View p = (View) parent;
            coord[0] -= p.getScrollX();
            coord[1] -= p.getScrollY();
            getDescendantCoordRelativeToSelf(p, coord);
        }
        r.set(coord[0], coord[1], coord[0] + v.getMeasuredWidth(), coord[1] + v.getMeasuredHeight());
    }

    /** Top-left of child in this layer's coordinates. */
    public void getLocationInDragLayer(View child, int[] loc) {
        loc[0] = 0;
        loc[1] = 0;
        getDescendantCoordRelativeToSelf(child, loc);
    }

    /** True while a drop animation started by one of the animate methods runs. */
    public boolean isRunningDropAnimation() {
        return mDropAnim != null;
    }

    /**
     * Moves view from the rect from to the rect to (unscaled rects, see getViewRectRelativeToSelf),
     * scales it about its center and fades it to finalAlpha. At the end onCompleteRunnable runs;
     * with end style 0 the view is then removed, otherwise it stays for the caller to remove.
     * anchorView, when set, is followed if it scrolls during the animation.
     */
    public void animateView(DragView view, Rect from, Rect to, float finalAlpha, float initScaleX, float initScaleY,
            float finalScaleX, float finalScaleY, int duration, TimeInterpolator motionInterpolator,
            TimeInterpolator alphaInterpolator, Runnable onCompleteRunnable, int animationEndStyle, View anchorView) {
        runDropAnimation(view, from, to, finalAlpha, initScaleX, initScaleY, finalScaleX, finalScaleY,
                duration, motionInterpolator, alphaInterpolator, motionInterpolator, onCompleteRunnable,
                animationEndStyle, anchorView);
    }

    /** As animateView, from the view's current scale to finalScale, with its own scale interpolator. */
    public void installAnimateView(DragView view, Rect from, Rect to, float finalAlpha, float finalScale, int duration,
            TimeInterpolator motionInterpolator, TimeInterpolator alphaInterpolator, TimeInterpolator scaleInterpolator,
            Runnable onCompleteRunnable, int animationEndStyle) {
        runDropAnimation(view, from, to, finalAlpha, view.getScaleX(), view.getScaleY(), finalScale,
                finalScale, duration, motionInterpolator, alphaInterpolator, scaleInterpolator,
                onCompleteRunnable, animationEndStyle, null);
    }

    /** As animateView, between two top-left points, decelerating. */
    public void animateViewIntoPosition(DragView dragView, int fromX, int fromY, int toX, int toY, float finalAlpha,
            float initScaleX, float initScaleY, float finalScaleX, float finalScaleY, Runnable onCompleteRunnable,
            int animationEndStyle, int duration, View anchorView) {
        int w = dragView.getMeasuredWidth();
        int h = dragView.getMeasuredHeight();
        Rect from = new Rect(fromX, fromY, fromX + w, fromY + h);
        Rect to = new Rect(toX, toY, toX + w, toY + h);
        TimeInterpolator motion = new DecelerateInterpolator(1.5f);
        runDropAnimation(dragView, from, to, finalAlpha, initScaleX, initScaleY, finalScaleX, finalScaleY,
                duration, motion, null, motion, onCompleteRunnable, animationEndStyle, anchorView);
    }

    private void runDropAnimation(final DragView view, final Rect from, final Rect to, final float finalAlpha,
            final float initScaleX, final float initScaleY, final float finalScaleX, final float finalScaleY,
            int duration, final TimeInterpolator motionInterpolator, final TimeInterpolator alphaInterpolator,
            final TimeInterpolator scaleInterpolator, final Runnable onCompleteRunnable,
            final int animationEndStyle, final View anchorView) {
        // One drop animation at a time: a running one jumps to its end (and runs its runnable).
        if (mDropAnim != null) {
            mDropAnim.end();
        }
        if (view.getParent() == null) {
            addView(view, new FrameLayout.LayoutParams(view.getMeasuredWidth(), view.getMeasuredHeight()));
        }
        final float initAlpha = view.getAlpha();
        final int anchorStartScrollX = anchorView != null ? anchorView.getScrollX() : 0;
        final ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(duration < 0 ? DEFAULT_DROP_DURATION : duration);
        anim.setInterpolator(new LinearInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = animation.getAnimatedFraction();
                float motion = motionInterpolator != null ? motionInterpolator.getInterpolation(t) : t;
                float alpha = alphaInterpolator != null ? alphaInterpolator.getInterpolation(t) : t;
                float scale = scaleInterpolator != null ? scaleInterpolator.getInterpolation(t) : t;
                float x = from.left + (to.left - from.left) * motion;
                float y = from.top + (to.top - from.top) * motion;
                if (anchorView != null) {
                    x += anchorStartScrollX - anchorView.getScrollX();
                }
                view.setTranslationX(x - view.getLeft());
                view.setTranslationY(y - view.getTop());
                view.setScaleX(initScaleX + (finalScaleX - initScaleX) * scale);
                view.setScaleY(initScaleY + (finalScaleY - initScaleY) * scale);
                view.setAlpha(initAlpha + (finalAlpha - initAlpha) * alpha);
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mDropAnim == anim) {
                    mDropAnim = null;
                }
                if (onCompleteRunnable != null) {
                    onCompleteRunnable.run();
                }
                if (animationEndStyle == ANIMATION_END_DISAPPEAR) {
                    view.remove();
                }
            }
        });
        mDropAnim = anim;
        anim.start();
    }
}
