package com.almero.launcher3;

import android.content.ContentValues;

import java.util.ArrayList;

/**
 * A folder of the home screen and the shortcuts it holds (their container is the folder's id).
 */
public class FolderInfo extends ItemInfo {
    public CharSequence title;
    /** The folder is open on screen. */
    public boolean opened;
    public ArrayList<ShortcutInfo> contents = new ArrayList<ShortcutInfo>();

    public FolderInfo() {
        itemType = LauncherSettings.Favorites.ITEM_TYPE_FOLDER;
    }

    public void add(ShortcutInfo item) {
        contents.add(item);
    }

    public void remove(ShortcutInfo item) {
        contents.remove(item);
    }

    @Override
    void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        values.put(LauncherSettings.Favorites.TITLE, (title != null) ? title.toString() : null);
    }

    @Override
    public String toString() {
        return "FolderInfo(title=" + title + " items=" + contents.size() + " " + super.toString()
                + ")";
    }
}
