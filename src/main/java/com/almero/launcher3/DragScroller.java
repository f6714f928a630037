/*
 * Contract for scrolling left or right and for reporting entry into or exit from a scroll area.
 */
package com.almero.launcher3;

public interface DragScroller {
    public void scrollLeft();

    public void scrollRight();

    public boolean onEnterScrollArea(int x, int y, int direction);

    public boolean onExitScrollArea();
}
