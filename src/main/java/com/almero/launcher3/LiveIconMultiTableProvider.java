package com.almero.launcher3;

import android.net.Uri;

/**
 * Address of the live-icon provider of the live-icon app (queried by LiveIconDbHelper); the
 * provider itself is not part of this app.
 */
public class LiveIconMultiTableProvider {
    public static final String AUTHORITY = "com.almero.app.provider.liveicon2";
    public static final Uri URI_DEFAULT = Uri.parse("content://" + AUTHORITY + "/liveicons_default");
}
