/*
 * Stores the launcher's home-screen layout in a local SQLite database and serves it through the
 * ContentProvider calls. Every call turns its URI into a table and selection with SqlArguments and
 * then goes through one shared DatabaseHelper. The helper hands out new row ids from in-memory
 * counters, which it reads lazily from the tables. When the favorites table is empty, the helper
 * can fill it from a workspace XML resource, together with the page list, in a single transaction.
 * Observers are told of each change unless the URI carries notify set to something other than
 * "true".
 */
package com.almero.launcher3;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import com.android.internal.util.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import java.util.List;
import java.util.TreeSet;

import com.almero.launcher3.LauncherSettings.Favorites;
import com.almero.launcher3.LauncherSettings.WorkspaceScreens;

/**
 * The home-screen database: the favorites table (every item of the desktop, the hotseat and the
 * folders) and the workspaceScreens table (the order of the desktop pages). An empty favorites
 * table is filled from a default-workspace XML file.
 */
public class LauncherProvider extends ContentProvider {
    private static final String TAG = "Launcher.LauncherProvider";

    static final String PACKAGE_NAME = "com.almero.launcher3";
    public static final String AUTHORITY = "com.almero.launcher3.settings";
    /** Query parameter of a URI; "false" keeps a change from notifying observers. */
    static final String PARAMETER_NOTIFY = "notify";
    /** Host id of the launcher's AppWidgetHost, which owns the widgets placed here. */
    public static final int APPWIDGET_HOST_ID = 1024;

    private static final String DATABASE_NAME = "launcher.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Element names the workspace XML is read with: favorites is the root, and each of the others
     * selects one add method in loadFavorites.
     */
    private static final String TAG_FAVORITES = "favorites";
    private static final String TAG_FAVORITE = "favorite";
    private static final String TAG_FOLDER = "folder";
    private static final String TAG_APPWIDGET = "appwidget";
    private static final String TAG_ALLAPPS = "allapps";

    /**
     * Created in onCreate. SQLiteOpenHelper opens or creates the database file only on the first
     * getWritableDatabase call, not here.
     */
    private DatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        final Context context = getContext();
        mOpenHelper = new DatabaseHelper(context);
        LauncherAppState.setApplicationContext(context);
        LauncherAppState.setLauncherProvider(this);
        return true;
    }

    /** The workspace loaded into an empty database when no other is named. */
    public static int getDefaultWorkspaceXml() {
        return R.xml.default_workspace;
    }

    /** A new, unused page id, or -1 when none can be made. */
    public long generateNewScreenId() {
        // A RuntimeException here, such as the database failing to open, becomes -1 instead of
        // reaching the caller.
        try {
            return mOpenHelper.generateNewScreenId();
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not make a screen id", e);
            return -1;
        }
    }

    /**
     * Fills the favorites table from the workspace XML workspaceResId (the default workspace when
     * 0), but only while the table is empty: a filled table stays as it is.
     */
    public synchronized void loadDefaultFavoritesIfNecessary(int workspaceResId) {
        // The method is synchronized on the provider, so two callers cannot both see an empty
        // table and both load the workspace.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        if (DatabaseUtils.queryNumEntries(db, Favorites.TABLE_NAME) > 0) {
            return;
        }
        // A workspaceResId of 0 means no workspace was named, so it falls back to the default
        // resource.
        int resId = (workspaceResId != 0) ? workspaceResId : getDefaultWorkspaceXml();
        int count = mOpenHelper.loadFavorites(db, resId);
        Log.i(TAG, "Loaded " + count + " items of the default workspace " + resId);
        // A count of 0 means nothing was committed, so there is no change to report.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(Favorites.CONTENT_URI, null);
        }
    }

    @Override
    public String getType(Uri uri) {
        SqlArguments args = new SqlArguments(uri, null, null);
        // A one-segment URI with no selection is a whole table (dir). A two-segment URI always has
        // the "_id=?" clause, so it is an item.
        if (TextUtils.isEmpty(args.where)) {
            return "vnd.android.cursor.dir/" + args.table;
        }
        return "vnd.android.cursor.item/" + args.table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(args.table);
        // Reads use the writable database as well, so they share the single helper connection.
        Cursor result = qb.query(mOpenHelper.getWritableDatabase(), projection, args.where,
                args.args, null, null, sortOrder);
        // Ties the cursor to the URI, so a notifyChange from sendNotify on the same URI reaches
        // whoever holds the cursor.
        result.setNotificationUri(getContext().getContentResolver(), uri);
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        SqlArguments args = new SqlArguments(uri, null, null);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // A row without _ID gets the next id from the helper's counter. A row with one moves the
        // counter past it.
        long rowId = mOpenHelper.insert(db, args.table, initialValues);
        // SQLiteDatabase.insert returns -1 on failure, and the provider then returns null and
        // sends no notification.
        if (rowId < 0) {
            return null;
        }
        sendNotify(uri);
        // Drops the query before adding the id. For example, .../favorites?notify=false with new
        // row 14 gives .../favorites/14.
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), rowId);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SqlArguments args = new SqlArguments(uri, null, null);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // All rows are written in one transaction. If any insert fails, the early return leaves it
        // unmarked, so endTransaction rolls back every row and nothing is notified.
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                if (mOpenHelper.insert(db, args.table, v) < 0) {
                    return 0;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // An empty array still commits, notifies and returns 0.
        sendNotify(uri);
        return values.length;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
        // Observers are notified only when at least one row changed. The same rule holds in
        // update.
        int count = mOpenHelper.getWritableDatabase().delete(args.table, args.where, args.args);
        if (count > 0) {
            sendNotify(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
        int count = mOpenHelper.getWritableDatabase().update(args.table, values, args.where,
                args.args);
        if (count > 0) {
            sendNotify(uri);
        }
        return count;
    }

    private void sendNotify(Uri uri) {
        String notify = uri.getQueryParameter(PARAMETER_NOTIFY);
        // A missing notify parameter counts as "true". Any other value, not only "false",
        // suppresses the notification.
        if (notify == null || "true".equals(notify)) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /** The table, selection and arguments a URI stands for ("table" or "table/id"). */
    static class SqlArguments {
        final String table;
        final String where;
        final String[] args;

        SqlArguments(Uri url, String where, String[] args) {
            List<String> segments = url.getPathSegments();
            // The id segment, when present, must be first in the argument list, because the built
            // clause starts with "_id=?".
            if (segments.size() == 1) {
                this.table = segments.get(0);
                this.where = where;
                this.args = args;
            } else if (segments.size() == 2) {
                this.table = segments.get(0);
                // A caller's selection is wrapped in parentheses, so any OR inside it cannot
                // escape the id test. For example, favorites/5 with "screen=?" and ["3"] gives
                // "_id=? AND (screen=?)" with ["5","3"].
                this.where = BaseColumns._ID + "=?"
                        + (TextUtils.isEmpty(where) ? "" : " AND (" + where + ")");
                int extra = (args != null) ? args.length : 0;
                this.args = new String[extra + 1];
                // The id segment must parse as a long. A non-numeric or overflowing segment throws
                // NumberFormatException, which is an IllegalArgumentException, as the other
                // bad-URI cases are.
                this.args[0] = String.valueOf(Long.parseLong(segments.get(1)));
                if (extra > 0) {
                    System.arraycopy(args, 0, this.args, 1, extra);
                }
            } else {
                throw new IllegalArgumentException("Invalid URI: " + url);
            }
            // Only the two launcher tables may be named, and a table is checked only after the
            // path shape has been accepted.
            if (!Favorites.TABLE_NAME.equals(table) && !WorkspaceScreens.TABLE_NAME.equals(table)) {
                throw new IllegalArgumentException("Unknown table: " + url);
            }
        }
    }

    /**
     * Owns the schema and the two id counters. Its id-counter methods, and the counter reset in
     * loadFavorites, all lock this helper instance.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private final Context mContext;
        /**
         * Largest favorites id handed out or seen, or -1 when it has not been read from the table
         * yet. The next generated id is this value plus one.
         */
        private long mMaxItemId = -1;
        /**
         * Same as mMaxItemId, but for workspaceScreens ids.
         */
        private long mMaxScreenId = -1;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + Favorites.TABLE_NAME + " ("
                    + Favorites._ID + " INTEGER PRIMARY KEY,"
                    + Favorites.TITLE + " TEXT,"
                    + Favorites.INTENT + " TEXT,"
                    + Favorites.CONTAINER + " INTEGER,"
                    + Favorites.SCREEN + " INTEGER,"
                    + Favorites.CELLX + " INTEGER,"
                    + Favorites.CELLY + " INTEGER,"
                    + Favorites.SPANX + " INTEGER,"
                    + Favorites.SPANY + " INTEGER,"
                    + Favorites.ITEM_TYPE + " INTEGER,"
                    + Favorites.APPWIDGET_ID + " INTEGER NOT NULL DEFAULT -1,"
                    + Favorites.APPWIDGET_PROVIDER + " TEXT,"
                    + Favorites.ICON_TYPE + " INTEGER,"
                    + Favorites.ICON_PACKAGE + " TEXT,"
                    + Favorites.ICON_RESOURCE + " TEXT,"
                    + Favorites.ICON + " BLOB,"
                    + Favorites.CROP_DB_ID + " INTEGER NOT NULL DEFAULT 0,"
                    + Favorites.DOWNLOAD_PACKAGE + " TEXT"
                    + ");");
            db.execSQL("CREATE TABLE " + WorkspaceScreens.TABLE_NAME + " ("
                    + WorkspaceScreens._ID + " INTEGER PRIMARY KEY,"
                    + WorkspaceScreens.SCREEN_RANK + " INTEGER"
                    + ");");
            // New tables are empty, so the counters can start at 0 without a query, and the first
            // ids are 1.
            mMaxItemId = 0;
            mMaxScreenId = 0;
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only one version exists so far.
        }

        /**
         * IFNULL turns the NULL that MAX returns for an empty table into 0.
         */
        private static long maxId(SQLiteDatabase db, String table) {
            return DatabaseUtils.longForQuery(db,
                    "SELECT IFNULL(MAX(" + BaseColumns._ID + "), 0) FROM " + table, null);
        }

        synchronized long generateNewItemId() {
            if (mMaxItemId < 0) {
                mMaxItemId = maxId(getWritableDatabase(), Favorites.TABLE_NAME);
            }
            // The counter moves only in memory. Rows are not reserved, so an id taken for an
            // insert that then fails is skipped.
            return ++mMaxItemId;
        }

        synchronized long generateNewScreenId() {
            if (mMaxScreenId < 0) {
                mMaxScreenId = maxId(getWritableDatabase(), WorkspaceScreens.TABLE_NAME);
            }
            return ++mMaxScreenId;
        }

        /** Keeps the id counters past an id given from outside. */
        private synchronized void noteId(String table, long id) {
            // Any table other than favorites is counted as the screens table. Provider calls can
            // only name these two.
            if (Favorites.TABLE_NAME.equals(table)) {
                if (mMaxItemId < 0) {
                    mMaxItemId = maxId(getWritableDatabase(), table);
                }
                // Ids below the counter leave it unchanged. For example, with the counter at 7, an
                // explicit id 12 raises it to 12, and the next generated id is 13.
                mMaxItemId = Math.max(mMaxItemId, id);
            } else {
                if (mMaxScreenId < 0) {
                    mMaxScreenId = maxId(getWritableDatabase(), table);
                }
                mMaxScreenId = Math.max(mMaxScreenId, id);
            }
        }

        /** Inserts a row, giving it a new id when it has none. */
        long insert(SQLiteDatabase db, String table, ContentValues values) {
            // Works on a copy, so the caller's ContentValues never gain the generated _ID.
            ContentValues v = new ContentValues(values);
            if (!v.containsKey(BaseColumns._ID)) {
                v.put(BaseColumns._ID, Favorites.TABLE_NAME.equals(table)
                        ? generateNewItemId() : generateNewScreenId());
            } else {
                noteId(table, v.getAsLong(BaseColumns._ID));
            }
            return db.insert(table, null, v);
        }

        /**
         * Reads a workspace XML into the empty tables in one transaction; returns the number of
         * top-level items written (0 when the file cannot be read, leaving the tables empty).
         */
        int loadFavorites(SQLiteDatabase db, int workspaceResId) {
            int count = 0;
            // A sorted set, so desktop page ids come out in ascending order, each once, whatever
            // order the XML lists them in.
            TreeSet<Long> screens = new TreeSet<Long>();
            XmlResourceParser parser = null;
            // Item rows, folder children and page rows all commit together, or are all rolled back
            // on an exception.
            db.beginTransaction();
            try {
                parser = mContext.getResources().getXml(workspaceResId);
                AttributeSet attrs = Xml.asAttributeSet(parser);
                XmlUtils.beginDocument(parser, TAG_FAVORITES);

                // Depth of the favorites root. The loop ends at that element's end tag or at the
                // end of the document.
                final int depth = parser.getDepth();
                int type;
                while (((type = parser.next()) != XmlPullParser.END_TAG
                        || parser.getDepth() > depth) && type != XmlPullParser.END_DOCUMENT) {
                    if (type != XmlPullParser.START_TAG) {
                        continue;
                    }
                    final String name = parser.getName();
                    // Each tag has its attributes read through the Favorite styleable. Container,
                    // screen and cell position are shared by every item type.
                    TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.Favorite);
                    long container = getLong(a, R.styleable.Favorite_container,
                            Favorites.CONTAINER_DESKTOP);
                    long screen = getLong(a, R.styleable.Favorite_screen, 0);
                    ContentValues values = new ContentValues();
                    values.put(Favorites.CONTAINER, container);
                    values.put(Favorites.SCREEN, screen);
                    values.put(Favorites.CELLX, getLong(a, R.styleable.Favorite_x, 0));
                    values.put(Favorites.CELLY, getLong(a, R.styleable.Favorite_y, 0));

                    // Stays -1 for unknown tags and for items whose add method declined them.
                    // Neither counts or adds a page.
                    long id = -1;
                    if (TAG_FAVORITE.equals(name)) {
                        id = addAppShortcut(db, values, a);
                    } else if (TAG_FOLDER.equals(name)) {
                        id = addFolder(db, values, a, parser, attrs);
                    } else if (TAG_APPWIDGET.equals(name)) {
                        id = addAppWidget(db, values, a);
                    } else if (TAG_ALLAPPS.equals(name)) {
                        id = addAllAppsButton(db, values, a);
                    }
                    a.recycle();
                    if (id >= 0) {
                        count++;
                        // Only desktop items add pages. Hotseat and folder contents do not.
                        if (container == Favorites.CONTAINER_DESKTOP) {
                            screens.add(screen);
                        }
                    }
                }

                // Rebuilds the page list to match the loaded items. For example, desktop items on
                // screens 2, 0 and 2 give rows (0, rank 0) and (2, rank 1).
                db.delete(WorkspaceScreens.TABLE_NAME, null, null);
                int rank = 0;
                for (Long screenId : screens) {
                    ContentValues v = new ContentValues();
                    v.put(WorkspaceScreens._ID, screenId);
                    v.put(WorkspaceScreens.SCREEN_RANK, rank++);
                    // These rows carry an explicit _ID, so insert raises the screen counter to the
                    // largest page id.
                    insert(db, WorkspaceScreens.TABLE_NAME, v);
                }
                db.setTransactionSuccessful();
            } catch (XmlPullParserException | IOException | RuntimeException e) {
                Log.w(TAG, "Got exception parsing favorites.", e);
                // Any parse error, or a RuntimeException from an add method, reports 0 even when
                // items were written before it. The transaction was never marked successful, so
                // they are rolled back.
                count = 0;
            } finally {
                db.endTransaction();
                if (parser != null) {
                    parser.close();
                }
            }
            // Also runs when a file parsed cleanly but produced no items. Both counters are then
            // re-read from the tables on next use.
            if (count == 0) {
                // The transaction was rolled back; the counters may have moved past its ids.
                synchronized (this) {
                    mMaxItemId = -1;
                    mMaxScreenId = -1;
                }
            }
            return count;
        }

        private static long getLong(TypedArray a, int index, long defaultValue) {
            // Numeric attributes are read as strings. A missing, empty or unparsable value, such
            // as "abc", gives the default, while " 3 " gives 3.
            String value = a.getString(index);
            if (TextUtils.isEmpty(value)) {
                return defaultValue;
            }
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        private String getTitle(TypedArray a) {
            // A string-resource reference is resolved through the context. Otherwise the literal
            // attribute text is used, which may be null.
            int titleResId = a.getResourceId(R.styleable.Favorite_title, 0);
            return (titleResId != 0) ? mContext.getString(titleResId)
                    : a.getString(R.styleable.Favorite_title);
        }

        /** Adds the activity named by className/packageName when it is installed. */
        private long addAppShortcut(SQLiteDatabase db, ContentValues values, TypedArray a) {
            String packageName = a.getString(R.styleable.Favorite_packageName);
            String className = a.getString(R.styleable.Favorite_className);
            // Both attributes are needed to name the activity. Without them the tag is skipped and
            // not counted.
            if (packageName == null || className == null) {
                Log.w(TAG, "Favorite without packageName/className");
                return -1;
            }
            PackageManager pm = mContext.getPackageManager();
            ComponentName cn = new ComponentName(packageName, className);
            ActivityInfo info;
            try {
                // Only activities installed now are added. A missing one is skipped and logged,
                // and loading goes on.
                info = pm.getActivityInfo(cn, 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "Unable to add favorite: " + cn);
                return -1;
            }
            // Falls back to the class name when the activity has no label.
            CharSequence label = info.loadLabel(pm);
            values.put(Favorites.TITLE, (label != null) ? label.toString() : className);
            // The launch intent is stored as its URI string.
            values.put(Favorites.INTENT, AppInfo.makeLaunchIntent(cn).toUri(0));
            values.put(Favorites.ITEM_TYPE, Favorites.ITEM_TYPE_APPLICATION);
            values.put(Favorites.SPANX, 1);
            values.put(Favorites.SPANY, 1);
            return insert(db, Favorites.TABLE_NAME, values);
        }

        /** Adds a folder and the favorites inside its tag; a folder left empty is dropped. */
        private long addFolder(SQLiteDatabase db, ContentValues values, TypedArray a,
                XmlResourceParser parser, AttributeSet attrs)
                throws XmlPullParserException, IOException {
            values.put(Favorites.TITLE, getTitle(a));
            values.put(Favorites.ITEM_TYPE, Favorites.ITEM_TYPE_FOLDER);
            values.put(Favorites.SPANX, 1);
            values.put(Favorites.SPANY, 1);
            // The folder row is written first, because its id is the container value of every
            // child.
            long folderId = insert(db, Favorites.TABLE_NAME, values);

            int rank = 0;
            // addFolder consumes the parser up to the folder's end tag, so the outer loop in
            // loadFavorites resumes after the folder.
            final int folderDepth = parser.getDepth();
            int type;
            while (((type = parser.next()) != XmlPullParser.END_TAG
                    || parser.getDepth() > folderDepth) && type != XmlPullParser.END_DOCUMENT) {
                // Only favorite tags count inside a folder. Other nested tags are passed over.
                if (type != XmlPullParser.START_TAG || !TAG_FAVORITE.equals(parser.getName())) {
                    continue;
                }
                TypedArray ar = mContext.obtainStyledAttributes(attrs, R.styleable.Favorite);
                ContentValues child = new ContentValues();
                child.put(Favorites.CONTAINER, folderId);
                child.put(Favorites.SCREEN, 0);
                // cellX is the child's position among the children added so far. For example, with
                // three favorites where the second is not installed, the others get 0 and 1, with
                // no gap.
                child.put(Favorites.CELLX, rank);
                child.put(Favorites.CELLY, 0);
                if (addAppShortcut(db, child, ar) >= 0) {
                    rank++;
                }
                ar.recycle();
            }
            // No child could be added, so the folder row is removed and -1 keeps it from being
            // counted. Its id was still taken from the counter.
            if (rank == 0) {
                db.delete(Favorites.TABLE_NAME, Favorites._ID + "=?",
                        new String[] { String.valueOf(folderId) });
                return -1;
            }
            return folderId;
        }

        /** Binds a new widget id to the provider and adds the widget, when binding is allowed. */
        private long addAppWidget(SQLiteDatabase db, ContentValues values, TypedArray a) {
            String packageName = a.getString(R.styleable.Favorite_packageName);
            String className = a.getString(R.styleable.Favorite_className);
            if (packageName == null || className == null) {
                return -1;
            }
            ComponentName cn = new ComponentName(packageName, className);
            try {
                // Checks that the provider's receiver is installed before a widget id is
                // allocated, so a missing provider costs no id.
                mContext.getPackageManager().getReceiverInfo(cn, 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "Unable to add widget: " + cn);
                return -1;
            }
            AppWidgetHost host = new AppWidgetHost(mContext, APPWIDGET_HOST_ID);
            // The id is allocated through the launcher's own host id, so the widget belongs to
            // that host.
            int appWidgetId = host.allocateAppWidgetId();
            boolean bound;
            try {
                // bindAppWidgetIdIfAllowed returns false when the launcher may not bind this
                // provider. A RuntimeException from it is treated the same way.
                bound = AppWidgetManager.getInstance(mContext).bindAppWidgetIdIfAllowed(
                        appWidgetId, cn);
            } catch (RuntimeException e) {
                bound = false;
            }
            // An unbound id is given back to the host so it does not stay allocated. A failure in
            // that step is only logged.
            if (!bound) {
                Log.w(TAG, "Not allowed to bind widget " + cn);
                try {
                    host.deleteAppWidgetId(appWidgetId);
                } catch (RuntimeException e) {
                    Log.w(TAG, "Could not free widget id " + appWidgetId, e);
                }
                return -1;
            }
            values.put(Favorites.ITEM_TYPE, Favorites.ITEM_TYPE_APPWIDGET);
            values.put(Favorites.APPWIDGET_ID, appWidgetId);
            values.put(Favorites.APPWIDGET_PROVIDER, cn.flattenToString());
            // Spans come from the XML and default to one cell each way.
            values.put(Favorites.SPANX, getLong(a, R.styleable.Favorite_spanX, 1));
            values.put(Favorites.SPANY, getLong(a, R.styleable.Favorite_spanY, 1));
            return insert(db, Favorites.TABLE_NAME, values);
        }

        /** Adds the all-apps button (item type 2000). */
        private long addAllAppsButton(SQLiteDatabase db, ContentValues values, TypedArray a) {
            values.put(Favorites.TITLE, getTitle(a));
            values.put(Favorites.ITEM_TYPE, Favorites.ITEM_TYPE_ALLAPPS);
            values.put(Favorites.SPANX, 1);
            values.put(Favorites.SPANY, 1);
            return insert(db, Favorites.TABLE_NAME, values);
        }
    }
}
