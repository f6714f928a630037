/*
 * Stand-in for the provider of the icon-style agent app (com.almero.app.iconstyleagent), which
 * keeps the downloaded icon-style packages:
 * content://com.almero.app.iconstyleagent.IconStyleProvider/iconstyles with columns _id and
 * package. HomeSettingsManager queries it and inserts into it.
 */
package com.almero.app.iconstyleagent;

import stubs.TableProvider;

public class IconStyleProvider extends TableProvider {
    public static final String AUTHORITY = "com.almero.app.iconstyleagent.IconStyleProvider";

    public IconStyleProvider() {
        super("iconstyles.db", "CREATE TABLE iconstyles (_id INTEGER PRIMARY KEY, package TEXT)");
    }
}
