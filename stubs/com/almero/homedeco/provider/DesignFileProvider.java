// Stand-in for the decoration app's design-file provider,
// content://com.almero.homedeco.provider.designfile/{mydesign,download}: the user's own designs and
// the downloaded ones that DesignFileDb lists in the my-home tray's Custom and Download tabs.
package com.almero.homedeco.provider;

import stubs.TableProvider;

public class DesignFileProvider extends TableProvider {
    public DesignFileProvider() {
        super("homedeco_designfile.db",
                "CREATE TABLE mydesign (_id INTEGER PRIMARY KEY AUTOINCREMENT, groupId INTEGER,"
                        + " sequence INTEGER, filePath TEXT)",
                "CREATE TABLE download (_id INTEGER PRIMARY KEY AUTOINCREMENT, groupId INTEGER,"
                        + " sequence INTEGER, filePath TEXT)");
    }
}
