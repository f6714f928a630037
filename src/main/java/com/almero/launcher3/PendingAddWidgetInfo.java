package com.almero.launcher3;

import android.appwidget.AppWidgetProviderInfo;

/**
 * A widget offered by a tray and not yet placed: the provider's details needed to place it.
 */
public class PendingAddWidgetInfo extends PendingAddItemInfo {
    /** The provider's preview image resource (0 = none). */
    public int previewImage;
    /** The provider's icon resource (0 = none). */
    public int icon;
    /** Design-home group of the widget; 1000 and above come from a file. */
    public int groupId;
    /** Design file of the group, when the group comes from one. */
    public String filePath;
    public AppWidgetProviderInfo info;

    /**
     * The two further arguments are unused (every caller passes null).
     */
    public PendingAddWidgetInfo(AppWidgetProviderInfo info, Object arg1, Object arg2) {
        this.itemType = LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET;
        this.info = info;
        if (info != null) {
            componentName = info.provider;
            previewImage = info.previewImage;
            icon = info.icon;
        }
    }

    @Override
    public String toString() {
        return "Widget: " + componentName;
    }
}
