/*
 * Stand-in for the provider of the live-icon app (authority com.almero.app.provider.liveicon2),
 * which publishes animation frames for some apps' icons: the table liveicons_default, read by
 * LiveIconDbHelper by column index (0 _id, 1 component "{pkg/cls}", 3 frame count, 4 isnew,
 * 5-19 frame blobs, 21 frame drawable prefix; 2 and 20 are not read by the launcher), and its
 * isnew update on liveicons_default[/id]?notify=false. Changes are announced on the table's uri
 * unless notify=false.
 */
package com.almero.app.provider.liveicon2;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import stubs.TableProvider;

public class LiveIconProvider extends TableProvider {
    public static final String AUTHORITY = "com.almero.app.provider.liveicon2";
    public static final String TABLE = "liveicons_default";
    public static final Uri URI_DEFAULT = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

    public LiveIconProvider() {
        super("liveicon2.db", createSql());
    }

    private static String createSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE
                + " (_id INTEGER PRIMARY KEY, component TEXT, reserved2 TEXT,"
                + " framecount INTEGER, isnew INTEGER");
        for (int i = 1; i <= 15; i++) {
            sql.append(", frame").append(i).append(" BLOB");
        }
        return sql.append(", reserved20 TEXT, prefix TEXT)").toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = super.query(uri, projection, selection, selectionArgs, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /** The live-icon app's publishing of new frames. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = super.insert(URI_DEFAULT, values);
        if (row != null) {
            notifyChange(uri);
        }
        return row;
    }

    /** liveicons_default/<id> updates that row, liveicons_default the rows of the selection. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (uri.getPathSegments().size() > 1) {
            selection = "_id=?";
            selectionArgs = new String[] { uri.getLastPathSegment() };
        }
        int count = super.update(uri, values, selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private void notifyChange(Uri uri) {
        if (!"false".equals(uri.getQueryParameter("notify"))) {
            getContext().getContentResolver().notifyChange(URI_DEFAULT, null);
        }
    }
}
