/*
 * Converts ValueAnimator updates into a callback that receives both 1 minus the value and the
 * value; for example, 0.25 gives (0.75, 0.25).
 */
package com.almero.launcher3;

import android.animation.ValueAnimator;

abstract class LauncherAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public void onAnimationUpdate(ValueAnimator animation) {
        // The cast requires a float animator; any other value type throws ClassCastException.
        float value = (Float) animation.getAnimatedValue();
        onAnimationUpdate(1f - value, value);
    }
    abstract void onAnimationUpdate(float oneMinusValue, float value);
}
