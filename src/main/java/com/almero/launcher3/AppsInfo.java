package com.almero.launcher3;

/**
 * Process-wide state of the all-apps drawer: the category tab, the sort type, the background
 * index and the grid type. AppsDb restores it from its setting rows; AppsManager changes it.
 *
 * Categories: 0 all apps, 1 downloaded, 2 favourites, 3 folders.
 * Sort types: 0 user arrangement, 1 by name, 2 by install (or favourite) time.
 */
public class AppsInfo {
    public static final int CATEGORY_ALL = 0;
    public static final int CATEGORY_DOWNLOAD = 1;
    public static final int CATEGORY_FAVORITE = 2;
    public static final int CATEGORY_FOLDER = 3;

    public static final int SORT_USER = 0;
    public static final int SORT_NAME = 1;
    public static final int SORT_TIME = 2;

    private static int sCategory = CATEGORY_ALL;
    private static int sSortType = SORT_USER;
    private static int sAppsBGIndex = 1;
    private static int sGridType = 0;
    // No text-only icon theme exists in this build, so icons always carry their bitmaps.
    private static boolean sTextTheme = false;

    public static int getCagegory() {
        return sCategory;
    }

    public static void setCagegory(int category) {
        if (category >= CATEGORY_ALL && category <= CATEGORY_FOLDER) {
            sCategory = category;
        }
    }

    public static int getSortType() {
        return sSortType;
    }

    public static void setSortType(int sortType) {
        if (sortType >= SORT_USER && sortType <= SORT_TIME) {
            sSortType = sortType;
        }
    }

    /**
     * The SORT_TYPE row stores the sort type as it is (see getDbSortType); an unknown value gives
     * the user arrangement.
     */
    public static void setSortTypeFromDb(int sortType) {
        sSortType = (sortType >= SORT_USER && sortType <= SORT_TIME) ? sortType : SORT_USER;
    }

    /**
     * The value written to the SORT_TYPE row for a sort type.
     */
    public static int getDbSortType(int mode) {
        return (mode >= SORT_USER && mode <= SORT_TIME) ? mode : SORT_USER;
    }

    public static int getAppsBGIndex() {
        return sAppsBGIndex;
    }

    public static void setAppsBGIndex(int index) {
        sAppsBGIndex = index;
    }

    public static int getGridType() {
        return sGridType;
    }

    public static void setGridType(int gridType) {
        sGridType = gridType;
    }

    /** The "all apps" tab. */
    public static boolean isUserMode() {
        return sCategory == CATEGORY_ALL;
    }

    /** The "all apps" tab in the user's own arrangement: the only mode with positions and folders. */
    public static boolean isUserRearrangeMode() {
        return sCategory == CATEGORY_ALL && sSortType == SORT_USER;
    }

    public static boolean isFolderMode() {
        return sCategory == CATEGORY_FOLDER;
    }

    public static boolean isDownLoadMode() {
        return sCategory == CATEGORY_DOWNLOAD;
    }

    public static boolean isFavoriteMode() {
        return sCategory == CATEGORY_FAVORITE;
    }

    public static boolean isTextTheme() {
        return sTextTheme;
    }
}
