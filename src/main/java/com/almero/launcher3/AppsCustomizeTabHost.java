package com.almero.launcher3;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

/**
 * Holder of the drawer pages (apps_customize_pane). Categories are switched by the bottom tab
 * buttons through AppsManager, so the host has no tabs of its own to manage.
 */
public class AppsCustomizeTabHost extends TabHost {
    public AppsCustomizeTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Back to the first tab and the first page, with any drawer folder closed. */
    public void reset() {
        setCurrentTab(0);
        View content = findViewById(R.id.apps_customize_pane_content);
        if (content instanceof AppsCustomizePagedView) {
            AppsCustomizePagedView pagedView = (AppsCustomizePagedView) content;
            pagedView.closeFolder(false);
            pagedView.setCurrentPage(0);
        }
    }
}
