/*
 * Stand-in for the provider of the icon-style agent app (com.almero.app.iconstyleagent), which
 * keeps the downloaded icon-style packages:
 * content://com.almero.app.iconstyleagent.IconStyleProvider/iconstyles with columns _id and
 * package. HomeSettingsManager queries it and inserts into it.
 */
package com.almero.app.iconstyleagent;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class IconStyleProvider extends ContentProvider {
    public static final String AUTHORITY = "com.almero.app.iconstyleagent.IconStyleProvider";
    private static final String TABLE = "iconstyles";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "iconstyles.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, package TEXT)");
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
        return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        return (id < 0) ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the launcher does not update icon styles");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the launcher does not delete icon styles");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
