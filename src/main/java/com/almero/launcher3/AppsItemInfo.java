package com.almero.launcher3;

import android.content.ContentValues;

import java.text.Collator;
import java.util.Comparator;

/**
 * One row of the all-apps table (AppsProvider). For apps packageName holds the short component
 * "{pkg/cls}"; setting rows use a reserved key (AppsDb.SORT_TYPE ...) and keep their value in
 * appIndex. Screen 100 marks a hidden app, 400 an app inside the folder numbered folderinfo.
 */
public class AppsItemInfo {
    public int id;
    public int screen;
    public int appIndex;
    public String packageName;
    public String title;
    public int extrainfo;
    public int folderinfo;
    public int extraAppIndex;
    public int extraAppInfo;
    public long timeInfo;

    /** By appIndex, lowest first. */
    public static final Comparator<AppsItemInfo> INDEX_COMPARATOR = new Comparator<AppsItemInfo>() {
        @Override
        public int compare(AppsItemInfo a, AppsItemInfo b) {
            return Integer.compare(a.appIndex, b.appIndex);
        }
    };

    /** By the time the app was made a favourite, newest first. */
    public static final Comparator<AppsItemInfo> FAVORITE_COMPARATOR = new Comparator<AppsItemInfo>() {
        @Override
        public int compare(AppsItemInfo a, AppsItemInfo b) {
            return Long.compare(b.timeInfo, a.timeInfo);
        }
    };

    /** Shortcuts by title in the default locale's collation; untitled ones go last. */
    public static final Comparator<ShortcutInfo> NAME_COMPARATOR = new Comparator<ShortcutInfo>() {
        private final Collator mCollator = Collator.getInstance();

        @Override
        public int compare(ShortcutInfo a, ShortcutInfo b) {
            String ta = (a.title != null) ? a.title.toString().trim() : null;
            String tb = (b.title != null) ? b.title.toString().trim() : null;
            if (ta == null || tb == null) {
                return (ta == null) ? ((tb == null) ? 0 : 1) : -1;
            }
            return mCollator.compare(ta, tb);
        }
    };

    public AppsItemInfo() {
    }

    public AppsItemInfo(AppsItemInfo other) {
        id = other.id;
        screen = other.screen;
        appIndex = other.appIndex;
        packageName = other.packageName;
        title = other.title;
        extrainfo = other.extrainfo;
        folderinfo = other.folderinfo;
        extraAppIndex = other.extraAppIndex;
        extraAppInfo = other.extraAppInfo;
        timeInfo = other.timeInfo;
    }

    /**
     * Writes every column, the row id included: AppsDb allocates the ids itself.
     */
    public void onAddToDatabase(ContentValues values) {
        values.put(AppsProvider.COLUMN_ID, id);
        values.put(AppsProvider.COLUMN_SCREEN, screen);
        values.put(AppsProvider.COLUMN_APPINDEX, appIndex);
        values.put(AppsProvider.COLUMN_PACKAGENAME, packageName);
        values.put(AppsProvider.COLUMN_TITLE, title);
        values.put(AppsProvider.COLUMN_EXTRAINFO, extrainfo);
        values.put(AppsProvider.COLUMN_FOLDERINFO, folderinfo);
        values.put(AppsProvider.COLUMN_SECRETAPPINDEX, extraAppIndex);
        values.put(AppsProvider.COLUMN_SECRETAPPINFO, extraAppInfo);
        values.put(AppsProvider.COLUMN_TIMEINFO, timeInfo);
    }
}
