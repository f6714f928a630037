// Stand-in for the decoration app's preset provider, content://com.almero.homedeco.provider.preset/preset:
// the preset groups (type 0 rows with a preview image) that DecoDb lists in the my-home tray's
// Basic tab.
package com.almero.homedeco.provider;

import stubs.TableProvider;

public class PresetProvider extends TableProvider {
    public PresetProvider() {
        super("homedeco_preset.db", "CREATE TABLE preset (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " groupId INTEGER, type INTEGER, imageBitmap BLOB)");
    }
}
