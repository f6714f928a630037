/*
 * Stand-in for the provider of the icon editor app (com.almero.app.IconEditor), which keeps the
 * icons the user cropped or drew: content://com.almero.app.IconEditor/ with columns _id and icon
 * (an image blob). ChangeIconManager queries a row by its _id (an item's crop id); the editor
 * inserts.
 */
package com.almero.app.iconeditor;

import android.net.Uri;

import stubs.TableProvider;

public class IconEditorProvider extends TableProvider {
    public static final String AUTHORITY = "com.almero.app.IconEditor";

    public IconEditorProvider() {
        super("iconeditor.db", "CREATE TABLE icons (_id INTEGER PRIMARY KEY, icon BLOB)");
    }

    /** The provider's Uri has no path: it holds the one table. */
    @Override
    protected String table(Uri uri) {
        return "icons";
    }
}
