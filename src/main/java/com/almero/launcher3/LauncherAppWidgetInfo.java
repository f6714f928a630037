package com.almero.launcher3;

import android.appwidget.AppWidgetHostView;
import android.content.ComponentName;
import android.content.ContentValues;

/**
 * A widget placed on the home screen.
 */
public class LauncherAppWidgetInfo extends ItemInfo {
    public ComponentName providerName;
    /** Id given by the AppWidgetHost; -1 while none is bound. */
    public int appWidgetId = -1;
    /** The view showing the widget while it is bound. */
    public AppWidgetHostView hostView;

    public LauncherAppWidgetInfo() {
        itemType = LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET;
    }

    public LauncherAppWidgetInfo(int appWidgetId, ComponentName providerName) {
        this();
        this.appWidgetId = appWidgetId;
        this.providerName = providerName;
    }

    @Override
    void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        values.put(LauncherSettings.Favorites.APPWIDGET_ID, appWidgetId);
        values.put(LauncherSettings.Favorites.APPWIDGET_PROVIDER,
                (providerName != null) ? providerName.flattenToString() : null);
    }

    @Override
    void unbind() {
        super.unbind();
        hostView = null;
    }

    @Override
    public String toString() {
        return "AppWidget(id=" + appWidgetId + " provider=" + providerName + " "
                + super.toString() + ")";
    }
}
