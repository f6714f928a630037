package com.almero.launcher3;

import android.content.ContentValues;

/**
 * An item of the home screen (or a candidate for it): where it sits and how much room it takes.
 */
public class ItemInfo {
    public static final int NO_ID = -1;

    /** Row id in the favorites table, NO_ID until the item is stored. */
    public long id = NO_ID;
    /** One of LauncherSettings.Favorites.ITEM_TYPE_*. */
    public int itemType;
    /** CONTAINER_DESKTOP, CONTAINER_HOTSEAT, a folder id, or NO_ID. */
    public long container = NO_ID;
    /** Screen id on the desktop, rank in the hotseat. */
    public long screenId = -1;
    public int cellX = -1;
    public int cellY = -1;
    public int spanX = 1;
    public int spanY = 1;
    public int minSpanX = 1;
    public int minSpanY = 1;
    /** The item moved and its new position is not written yet. */
    public boolean requiresDbUpdate;

    public ItemInfo() {
    }

    public ItemInfo(ItemInfo info) {
        id = info.id;
        itemType = info.itemType;
        container = info.container;
        screenId = info.screenId;
        cellX = info.cellX;
        cellY = info.cellY;
        spanX = info.spanX;
        spanY = info.spanY;
        minSpanX = info.minSpanX;
        minSpanY = info.minSpanY;
    }

    /**
     * Writes the columns every item has. Subclasses add their own after calling this.
     */
    void onAddToDatabase(ContentValues values) {
        values.put(LauncherSettings.Favorites.ITEM_TYPE, itemType);
        values.put(LauncherSettings.Favorites.CONTAINER, container);
        values.put(LauncherSettings.Favorites.SCREEN, screenId);
        values.put(LauncherSettings.Favorites.CELLX, cellX);
        values.put(LauncherSettings.Favorites.CELLY, cellY);
        values.put(LauncherSettings.Favorites.SPANX, spanX);
        values.put(LauncherSettings.Favorites.SPANY, spanY);
    }

    /** Drops references to views; nothing to drop here. */
    void unbind() {
    }

    public boolean isAllAppsIconInfo() {
        return itemType == LauncherSettings.Favorites.ITEM_TYPE_ALLAPPS;
    }

    @Override
    public String toString() {
        return "Item(id=" + id + " type=" + itemType + " container=" + container
                + " screen=" + screenId + " cell(" + cellX + "," + cellY + ") span(" + spanX
                + "," + spanY + "))";
    }
}
