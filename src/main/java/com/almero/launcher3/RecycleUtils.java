package com.almero.launcher3;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Releases what views hold before they are dropped: drawables, callbacks and children, so a
 * closed screen leaves no references behind. Bitmaps are not recycled, since others may share
 * them.
 */
public final class RecycleUtils {

    private RecycleUtils() {
    }

    /** Releases the view and, for a ViewGroup, empties the group, then releases all views below it. */
    public static void recursiveRecycle(View root) {
        if (root == null) {
            return;
        }
        Drawable background = root.getBackground();
        if (background != null) {
            background.setCallback(null);
            root.setBackground(null);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            View[] children = new View[group.getChildCount()];
            for (int i = 0; i < children.length; i++) {
                children[i] = group.getChildAt(i);
            }
            // Each child leaves whole (a focused one still has its parts when it loses focus).
            // An AdapterView's children belong to its adapter and cannot be removed directly.
            if (!(root instanceof AdapterView)) {
                group.removeAllViews();
            }
            for (View child : children) {
                recursiveRecycle(child);
            }
        }
        if (root instanceof ImageView) {
            ImageView image = (ImageView) root;
            Drawable d = image.getDrawable();
            if (d != null) {
                d.setCallback(null);
            }
            image.setImageDrawable(null);
        }
    }

    /** Releases every view still referenced by the list, then clears the list. */
    public static void recursiveRecycle(List<WeakReference<View>> recycleList) {
        if (recycleList == null) {
            return;
        }
        for (WeakReference<View> ref : recycleList) {
            recursiveRecycle(ref.get());
        }
        recycleList.clear();
    }
}
