/*
 * Serves the drawer's SQLite table through a content provider. A UriMatcher sorts each URI into
 * the whole table or one numeric row, and Selection turns a row URI into an extra "_id=?" clause
 * so query, update and delete share one path. Inserts, deletes and updates that change something
 * notify observers of the URI they touched, and query cursors watch their URI so they learn of
 * those changes. DatabaseHelper opens the file lazily, creates the schema on first use and
 * rebuilds it on a version change.
 */
package com.almero.launcher3;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Provider of the all-apps table read and written by AppsDb (authority com.almero.launcher3.apps).
 * CONTENT_URI addresses the table, getContentUri(id) one row. Row ids are chosen by AppsDb, so an
 * insert keeps the _id it is given.
 */
public class AppsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.almero.launcher3.apps";
    static final String TABLE_APPS = "apps";
    private static final String DATABASE_NAME = "apps.db";
    private static final int DATABASE_VERSION = 1;

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_SCREEN = "screen";
    public static final String COLUMN_APPINDEX = "appindex";
    public static final String COLUMN_PACKAGENAME = "packagename";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_EXTRAINFO = "extrainfo";
    public static final String COLUMN_FOLDERINFO = "folderinfo";
    public static final String COLUMN_SECRETAPPINDEX = "secretappindex";
    public static final String COLUMN_SECRETAPPINFO = "secretappinfo";
    public static final String COLUMN_TIMEINFO = "timeinfo";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_APPS);

    private static final int MATCH_TABLE = 1;
    private static final int MATCH_ROW = 2;
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(AUTHORITY, TABLE_APPS, MATCH_TABLE);
        // "#" matches only a numeric segment, so a URI like apps/abc matches nothing and every
        // method except getType rejects it.
        sMatcher.addURI(AUTHORITY, TABLE_APPS + "/#", MATCH_ROW);
    }

    private DatabaseHelper mOpenHelper;

    public static Uri getContentUri(int id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        // Creating the helper does not open the file; the database opens on the first
        // getReadableDatabase or getWritableDatabase call.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // An unknown URI throws here, before any database work.
        Selection sel = new Selection(uri, selection, selectionArgs);
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_APPS, projection, sel.where, sel.args, null, null, sortOrder);
        if (cursor != null && getContext() != null) {
            // A cursor's notification URI also watches descendant URIs, so a cursor over the table
            // URI hears the notifyChange a row insert, update or delete sends.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (sMatcher.match(uri)) {
            case MATCH_TABLE:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + TABLE_APPS;
            case MATCH_ROW:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + "." + TABLE_APPS;
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting through a row URI is refused; the row's id travels in the values instead.
        if (sMatcher.match(uri) != MATCH_TABLE) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // AppsDb owns the ids, so a stale row with the same _id is replaced.
        long rowId = db.insertWithOnConflict(TABLE_APPS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // insertWithOnConflict gives -1 when the insert fails, and the caller then gets null
        // rather than a row URI.
        if (rowId < 0) {
            return null;
        }
        // _id is an INTEGER PRIMARY KEY, so the returned rowId is that _id: values carrying _id 42
        // give apps/42, and values without it get an id chosen by SQLite.
        Uri rowUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
        notifyChange(rowUri);
        return rowUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Selection sel = new Selection(uri, selection, selectionArgs);
        int count = mOpenHelper.getWritableDatabase().delete(TABLE_APPS, sel.where, sel.args);
        // Observers are woken only when rows actually changed, so a delete or update that matches
        // nothing causes no reloads.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Selection sel = new Selection(uri, selection, selectionArgs);
        int count = mOpenHelper.getWritableDatabase().update(TABLE_APPS, values, sel.where, sel.args);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private void notifyChange(Uri uri) {
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * The where clause and its arguments for a URI: a row URI adds "_id=?" to the caller's
     * selection.
     */
    private static class Selection {
        final String where;
        final String[] args;

        Selection(Uri uri, String selection, String[] selectionArgs) {
            switch (sMatcher.match(uri)) {
                case MATCH_TABLE:
                    where = selection;
                    args = selectionArgs;
                    break;
                case MATCH_ROW:
                    String idClause = COLUMN_ID + "=?";
                    where = TextUtils.isEmpty(selection) ? idClause : idClause + " AND (" + selection + ")";
                    int extra = (selectionArgs != null) ? selectionArgs.length : 0;
                    args = new String[1 + extra];
                    // The id from the URI binds to the leading "_id=?", so the caller's own
                    // arguments shift one place to the right.
                    args[0] = uri.getLastPathSegment();
                    if (extra > 0) {
                        System.arraycopy(selectionArgs, 0, args, 1, extra);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Columns other than _id, packagename and title default to 0 when an insert leaves
            // them out.
            db.execSQL("CREATE TABLE " + TABLE_APPS + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY,"
                    + COLUMN_SCREEN + " INTEGER NOT NULL DEFAULT 0,"
                    + COLUMN_APPINDEX + " INTEGER NOT NULL DEFAULT 0,"
                    + COLUMN_PACKAGENAME + " TEXT,"
                    + COLUMN_TITLE + " TEXT,"
                    + COLUMN_EXTRAINFO + " INTEGER NOT NULL DEFAULT 0,"
                    + COLUMN_FOLDERINFO + " INTEGER NOT NULL DEFAULT 0,"
                    + COLUMN_SECRETAPPINDEX + " INTEGER NOT NULL DEFAULT 0,"
                    + COLUMN_SECRETAPPINFO + " INTEGER NOT NULL DEFAULT 0,"
                    + COLUMN_TIMEINFO + " INTEGER NOT NULL DEFAULT 0"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade keeps no data: the table is dropped and recreated empty.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_APPS);
            onCreate(db);
        }
    }
}
