/*
 * Stand-in for the provider of the live-icon app (authority com.almero.app.provider.liveicon2),
 * which publishes animation frames for some apps' icons: the table liveicons_default, read by
 * LiveIconDbHelper by column index (0 _id, 1 component "{pkg/cls}", 3 frame count, 4 isnew,
 * 5-19 frame blobs, 21 frame drawable prefix; 2 and 20 are not read by the launcher), and its
 * isnew update on liveicons_default[/id]?notify=false. Changes are announced on the table's uri
 * unless notify=false.
 */
package com.almero.app.provider.liveicon2;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class LiveIconProvider extends ContentProvider {
    public static final String AUTHORITY = "com.almero.app.provider.liveicon2";
    public static final String TABLE = "liveicons_default";
    public static final Uri URI_DEFAULT = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "liveicon2.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE
                        + " (_id INTEGER PRIMARY KEY, component TEXT, reserved2 TEXT,"
                        + " framecount INTEGER, isnew INTEGER");
                for (int i = 1; i <= 15; i++) {
                    sql.append(", frame").append(i).append(" BLOB");
                }
                sql.append(", reserved20 TEXT, prefix TEXT)");
                db.execSQL(sql.toString());
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = mHelper.getReadableDatabase().query(TABLE, projection, selection,
                selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /** The live-icon app's publishing of new frames. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(URI_DEFAULT, id);
    }

    /** liveicons_default/<id> updates that row, liveicons_default the rows of the selection. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (uri.getPathSegments().size() > 1) {
            selection = "_id=?";
            selectionArgs = new String[] { uri.getLastPathSegment() };
        }
        int count = mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the launcher does not delete live icons");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void notifyChange(Uri uri) {
        if (!"false".equals(uri.getQueryParameter("notify"))) {
            getContext().getContentResolver().notifyChange(URI_DEFAULT, null);
        }
    }
}
