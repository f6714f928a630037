package com.almero.launcher3;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Tables and columns of the home-screen database kept by {@link LauncherProvider}.
 */
public class LauncherSettings {

    /** Every item of the home screen: shortcuts, folders, widgets and the all-apps button. */
    public static final class Favorites implements BaseColumns {
        public static final String TABLE_NAME = "favorites";

        /** Changes through this URI notify observers. */
        public static final Uri CONTENT_URI = Uri.parse("content://" + LauncherProvider.AUTHORITY
                + "/" + TABLE_NAME);
        /** The same table; changes made through it notify nobody. */
        public static final Uri CONTENT_URI_NO_NOTIFICATION = getNotifyUri(CONTENT_URI, false);

        /** URI of one row, with or without change notification. */
        public static Uri getContentUri(long id, boolean notify) {
            return getNotifyUri(Uri.withAppendedPath(CONTENT_URI, String.valueOf(id)), notify);
        }

        static Uri getNotifyUri(Uri uri, boolean notify) {
            return uri.buildUpon().appendQueryParameter(LauncherProvider.PARAMETER_NOTIFY,
                    String.valueOf(notify)).build();
        }

        public static final String TITLE = "title";
        /** The launch intent, as written by Intent.toUri(0). */
        public static final String INTENT = "intent";
        /** -100 desktop, -101 hotseat, or the _id of the folder holding the item. */
        public static final String CONTAINER = "container";
        /** Screen id on the desktop, rank in the hotseat. */
        public static final String SCREEN = "screen";
        public static final String CELLX = "cellX";
        public static final String CELLY = "cellY";
        public static final String SPANX = "spanX";
        public static final String SPANY = "spanY";
        public static final String ITEM_TYPE = "itemType";
        public static final String APPWIDGET_ID = "appWidgetId";
        /** Flattened ComponentName of a widget's provider. */
        public static final String APPWIDGET_PROVIDER = "appWidgetProvider";
        public static final String ICON_TYPE = "iconType";
        public static final String ICON_PACKAGE = "iconPackage";
        public static final String ICON_RESOURCE = "iconResource";
        /** A customised icon as PNG bytes (iconType = ICON_TYPE_BITMAP). */
        public static final String ICON = "icon";
        /** Id of an icon chosen in the icon editor or from an icon pack (0 = none). */
        public static final String CROP_DB_ID = "cropDBId";
        /** Package of a downloaded icon set the cropDBId refers to. */
        public static final String DOWNLOAD_PACKAGE = "downloadPackage";

        public static final int ICON_TYPE_RESOURCE = 0;
        public static final int ICON_TYPE_BITMAP = 1;

        public static final int CONTAINER_DESKTOP = -100;
        public static final int CONTAINER_HOTSEAT = -101;

        public static final int ITEM_TYPE_APPLICATION = 0;
        public static final int ITEM_TYPE_SHORTCUT = 1;
        public static final int ITEM_TYPE_FOLDER = 2;
        public static final int ITEM_TYPE_APPWIDGET = 4;
        /** The all-apps button of the hotseat. */
        public static final int ITEM_TYPE_ALLAPPS = 2000;
    }

    /** The order of the desktop pages: one row per screen id. */
    public static final class WorkspaceScreens implements BaseColumns {
        public static final String TABLE_NAME = "workspaceScreens";
        public static final Uri CONTENT_URI = Uri.parse("content://" + LauncherProvider.AUTHORITY
                + "/" + TABLE_NAME);
        public static final String SCREEN_RANK = "screenRank";
    }
}
