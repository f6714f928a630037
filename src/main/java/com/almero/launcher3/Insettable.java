/*
 * Declares one callback through which an implementer receives a Rect of insets.
 */
package com.almero.launcher3;

import android.graphics.Rect;

public interface Insettable {
    public void setInsets(Rect fill);
}
