/*
 * Describes a widget item on the launcher. It extends ItemInfo with the provider's package and
 * class, its minimum size, its preview, icon and label, the bound widget id and the live host
 * view. When the item is saved, the widget id goes into the database row, and unbinding drops the
 * host view.
 */
package com.almero.launcher3;

import android.appwidget.AppWidgetHostView;
import android.content.ComponentName;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

class AlmeroWidgetInfo extends ItemInfo {

    public String _id;
    public String packageName;
    public String className;
    public int minWidth;
    public int minHeight;
    public int mixedInfo;
    public String mixedCount;
    public ImageView.ScaleType scale;
    public PendingAddItemInfo createItemInfo;

    int appWidgetId;
    AppWidgetHostView hostView = null;
    public ComponentName component;
    public Drawable icon;
    public Bitmap preview;
    CharSequence label;

    /**
     * Every instance starts with itemType ITEM_TYPE_APPWIDGET.
     */
    AlmeroWidgetInfo() {
        itemType = LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET;
    }

    @Override
    void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        // Runs after the base class has filled its columns, so the widget id is stored with the
        // shared item fields.
        values.put(LauncherSettings.Favorites.APPWIDGET_ID, appWidgetId);
    }

    @Override
    public String toString() {
        return "id:" +  _id +" label:" + label +" Info:"+mixedInfo +" Count:"+ mixedCount + " minW=" + minWidth + " minH=" + minHeight + " package:" + packageName + " class:" + className;
    }
    
    @Override
    void unbind() {
        super.unbind();
        // Clearing the view after the base unbind means the item no longer holds a reference to
        // the on-screen widget view.
        hostView = null;
    }
}
