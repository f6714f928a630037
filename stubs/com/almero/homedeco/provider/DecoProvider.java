// Stand-in for the decoration app's deco provider, content://com.almero.homedeco.provider.deco/deco:
// the decoration groups (type 0, sequence = the widget id showing the group) and their cells
// (type 1) that DecoDb reads.
package com.almero.homedeco.provider;

import stubs.TableProvider;

public class DecoProvider extends TableProvider {
    public DecoProvider() {
        super("homedeco_deco.db", "CREATE TABLE deco (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " groupId INTEGER, type INTEGER, sequence INTEGER, cellId INTEGER, subInfo INTEGER,"
                + " cellX INTEGER, cellY INTEGER, spanX INTEGER, spanY INTEGER, skipDraw INTEGER)");
    }
}
