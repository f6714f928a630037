package com.almero.launcher3;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * An Animator that drives a view's ViewPropertyAnimator, so property animations of a view can be
 * played inside an AnimatorSet. The builder calls only record the end values; start() hands them
 * to view.animate(). The listeners added to this animator receive this animator in their
 * callbacks.
 * A view has one ViewPropertyAnimator, which reports to one listener: when another of these
 * animators starts on the same view, it takes the view's animator over and the run of the one
 * before ends (cancelled), so that an AnimatorSet waiting for that run still ends.
 */
public class LauncherViewPropertyAnimator extends Animator implements Animator.AnimatorListener {
    /** The duration ViewPropertyAnimator uses when none is set. */
    private static final long DEFAULT_DURATION = 300;

    private static final int TRANSLATION_X = 1;
    private static final int TRANSLATION_Y = 1 << 1;
    private static final int SCALE_X = 1 << 2;
    private static final int SCALE_Y = 1 << 3;
    private static final int ALPHA = 1 << 4;

    /** Per view, the animator whose run the view's ViewPropertyAnimator reports to. */
    private static final WeakHashMap<View, LauncherViewPropertyAnimator> sOwners =
            new WeakHashMap<View, LauncherViewPropertyAnimator>();

    private final View mTarget;
    private int mProperties;
    private float mTranslationX;
    private float mTranslationY;
    private float mScaleX;
    private float mScaleY;
    private float mAlpha;

    private long mDuration = -1;
    private long mStartDelay;
    private TimeInterpolator mInterpolator;
    private boolean mWithLayer;

    private ViewPropertyAnimator mAnimator;
    // The view animation of the current run, known from its start callback; callbacks about
    // other view animations (of an earlier run on the view) are not this run's.
    private Animator mRunAnimation;
    private boolean mRunning;
    // Set while end() stops the view animation, so its cancel callbacks are not passed on.
    private boolean mIgnoreCallbacks;

    public LauncherViewPropertyAnimator(View target) {
        mTarget = target;
    }

    public LauncherViewPropertyAnimator translationX(float value) {
        mProperties |= TRANSLATION_X;
        mTranslationX = value;
        return this;
    }

    public LauncherViewPropertyAnimator translationY(float value) {
        mProperties |= TRANSLATION_Y;
        mTranslationY = value;
        return this;
    }

    public LauncherViewPropertyAnimator scaleX(float value) {
        mProperties |= SCALE_X;
        mScaleX = value;
        return this;
    }

    public LauncherViewPropertyAnimator scaleY(float value) {
        mProperties |= SCALE_Y;
        mScaleY = value;
        return this;
    }

    public LauncherViewPropertyAnimator alpha(float value) {
        mProperties |= ALPHA;
        mAlpha = value;
        return this;
    }

    /** Draws the view through a hardware layer while it animates. */
    public LauncherViewPropertyAnimator withLayer() {
        mWithLayer = true;
        return this;
    }

    @Override
    public LauncherViewPropertyAnimator setDuration(long duration) {
        if (duration < 0) {
            throw new IllegalArgumentException("Animators cannot have negative duration: " + duration);
        }
        mDuration = duration;
        return this;
    }

    @Override
    public long getDuration() {
        return mDuration >= 0 ? mDuration : DEFAULT_DURATION;
    }

    @Override
    public long getStartDelay() {
        return mStartDelay;
    }

    @Override
    public void setStartDelay(long startDelay) {
        mStartDelay = startDelay;
    }

    @Override
    public void setInterpolator(TimeInterpolator value) {
        mInterpolator = value;
    }

    @Override
    public TimeInterpolator getInterpolator() {
        return mInterpolator;
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public void start() {
        if (mRunning) {
            cancel();
        }
        final LauncherViewPropertyAnimator previous = sOwners.put(mTarget, this);
        if (previous != null && previous != this) {
            previous.onTakenOver();
        }
        mRunAnimation = null;
        mAnimator = mTarget.animate();
        mAnimator.setListener(this);
        mAnimator.setDuration(getDuration());
        mAnimator.setStartDelay(mStartDelay);
        mAnimator.setInterpolator(mInterpolator);
        if (mWithLayer) {
            mAnimator.withLayer();
        }
        if ((mProperties & TRANSLATION_X) != 0) {
            mAnimator.translationX(mTranslationX);
        }
        if ((mProperties & TRANSLATION_Y) != 0) {
            mAnimator.translationY(mTranslationY);
        }
        if ((mProperties & SCALE_X) != 0) {
            mAnimator.scaleX(mScaleX);
        }
        if ((mProperties & SCALE_Y) != 0) {
            mAnimator.scaleY(mScaleY);
        }
        if ((mProperties & ALPHA) != 0) {
            mAnimator.alpha(mAlpha);
        }
        mRunning = true;
        mAnimator.start();
    }

    @Override
    public void cancel() {
        if (!mRunning) {
            return;
        }
        mAnimator.cancel();
        // The view animation reports cancel and end through this listener; if it had nothing
        // left to report, the listeners are told here.
        if (mRunning) {
            mRunning = false;
            notifyCancel();
            notifyEnd();
        }
    }

    /** Another run took the view's animator: this run ends as cancelled. */
    private void onTakenOver() {
        if (mRunning) {
            mRunning = false;
            notifyCancel();
            notifyEnd();
        }
    }

    /** Stops the animation and puts the view at the end values at once. */
    @Override
    public void end() {
        if (mRunning) {
            mIgnoreCallbacks = true;
            mAnimator.cancel();
            mIgnoreCallbacks = false;
        }
        applyEndValues();
        if (mRunning) {
            mRunning = false;
            notifyEnd();
        }
    }

    private void applyEndValues() {
        if ((mProperties & TRANSLATION_X) != 0) {
            mTarget.setTranslationX(mTranslationX);
        }
        if ((mProperties & TRANSLATION_Y) != 0) {
            mTarget.setTranslationY(mTranslationY);
        }
        if ((mProperties & SCALE_X) != 0) {
            mTarget.setScaleX(mScaleX);
        }
        if ((mProperties & SCALE_Y) != 0) {
            mTarget.setScaleY(mScaleY);
        }
        if ((mProperties & ALPHA) != 0) {
            mTarget.setAlpha(mAlpha);
        }
    }

    @SuppressWarnings("unchecked")
    private ArrayList<AnimatorListener> copyListeners() {
        ArrayList<AnimatorListener> listeners = getListeners();
        return listeners == null ? new ArrayList<AnimatorListener>()
                : (ArrayList<AnimatorListener>) listeners.clone();
    }

    private void notifyCancel() {
        for (AnimatorListener l : copyListeners()) {
            l.onAnimationCancel(this);
        }
    }

    private void notifyEnd() {
        if (sOwners.get(mTarget) == this) {
            sOwners.remove(mTarget);
        }
        for (AnimatorListener l : copyListeners()) {
            l.onAnimationEnd(this);
        }
    }

    // Callbacks of the view's ViewPropertyAnimator, passed on with this animator as the source.
    // The view keeps this listener after the run, so callbacks outside a run are dropped.

    @Override
    public void onAnimationStart(Animator animation) {
        if (mIgnoreCallbacks || !mRunning || mRunAnimation != null) {
            return;
        }
        mRunAnimation = animation;
        for (AnimatorListener l : copyListeners()) {
            l.onAnimationStart(this);
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (mIgnoreCallbacks || !mRunning || animation != mRunAnimation) {
            return;
        }
        mRunning = false;
        notifyEnd();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        if (mIgnoreCallbacks || !mRunning || animation != mRunAnimation) {
            return;
        }
        notifyCancel();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        if (mIgnoreCallbacks || !mRunning || animation != mRunAnimation) {
            return;
        }
        for (AnimatorListener l : copyListeners()) {
            l.onAnimationRepeat(this);
        }
    }
}
