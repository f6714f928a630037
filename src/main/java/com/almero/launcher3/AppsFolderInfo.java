package com.almero.launcher3;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * A folder of the all-apps drawer. It is stored as an AppsDb.FOLDER row whose folderinfo is
 * folderSequence and whose extrainfo is color; its apps are rows with screen 400 and the same
 * folderinfo.
 */
public class AppsFolderInfo extends ItemInfo {
    public CharSequence title;
    /** Folder number, 1 or more (0 in an app row means "in no folder"). */
    public int folderSequence;
    /** Index into AppsFolderIcon's colour table. */
    public int color;
    public long timeInfo;
    /** The row this folder was last written as (set by AppsManager.convertToAppsItemInfo). */
    public AppsItemInfo itemDbinfo;
    public Bitmap closedFolderBitamp;
    /** The folder's apps in their order. */
    public final ArrayList<AppInfo> contents = new ArrayList<AppInfo>();
}
