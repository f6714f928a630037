package com.almero.launcher3;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * An application or shortcut on the desktop, in the hotseat or in a folder. The all-apps button
 * of the hotseat is one too (itemType 2000, no intent).
 */
public class ShortcutInfo extends ItemInfo {
    public CharSequence title;
    /** What a click launches. */
    public Intent intent;
    /** Unread count shown on the icon. */
    public int countInfo;
    /** Id of a changed icon (icon editor, preloaded or downloaded set); 0 = the app's own icon. */
    public int mCropDBId;
    /** An icon the user chose instead of the app's own; stored in the icon column. */
    public Bitmap mCustomizedIcon;
    /** Package of the downloaded icon set mCropDBId refers to, if any. */
    public String mDownloadPackageName;

    /** The app's own icon, filled from the IconCache on demand. */
    private Bitmap mIcon;

    public ShortcutInfo() {
    }

    /** A shortcut launching the given app, not placed yet. */
    public ShortcutInfo(AppInfo info) {
        super(info);
        itemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;
        title = (info.title != null) ? info.title.toString() : null;
        intent = (info.intent != null) ? new Intent(info.intent) : null;
        mIcon = info.iconBitmap;
    }

    public void setIcon(Bitmap icon) {
        mIcon = icon;
    }

    /** The icon to show: the customised one if set, else the app's icon. */
    public Bitmap getIcon(IconCache iconCache) {
        if (mCustomizedIcon != null) {
            return mCustomizedIcon;
        }
        if (mIcon == null && iconCache != null) {
            mIcon = iconCache.getIcon(intent);
        }
        return mIcon;
    }

    /**
     * With original true, the app's own icon freshly taken from the cache, ignoring any
     * customised icon; otherwise the same as {@link #getIcon(IconCache)}.
     */
    public Bitmap getIcon(IconCache iconCache, boolean original) {
        if (!original) {
            return getIcon(iconCache);
        }
        if (iconCache != null) {
            mIcon = iconCache.getIcon(intent);
        }
        return mIcon;
    }

    public String getPackageName() {
        if (intent == null) {
            return null;
        }
        ComponentName cn = intent.getComponent();
        return (cn != null) ? cn.getPackageName() : intent.getPackage();
    }

    public String getClassName() {
        ComponentName cn = (intent != null) ? intent.getComponent() : null;
        return (cn != null) ? cn.getClassName() : null;
    }

    @Override
    void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        values.put(LauncherSettings.Favorites.TITLE, (title != null) ? title.toString() : null);
        values.put(LauncherSettings.Favorites.INTENT, (intent != null) ? intent.toUri(0) : null);
        if (mCustomizedIcon != null) {
            values.put(LauncherSettings.Favorites.ICON_TYPE,
                    LauncherSettings.Favorites.ICON_TYPE_BITMAP);
            values.put(LauncherSettings.Favorites.ICON, flattenBitmap(mCustomizedIcon));
        } else {
            values.put(LauncherSettings.Favorites.ICON_TYPE,
                    LauncherSettings.Favorites.ICON_TYPE_RESOURCE);
            values.putNull(LauncherSettings.Favorites.ICON);
        }
        values.put(LauncherSettings.Favorites.CROP_DB_ID, mCropDBId);
        values.put(LauncherSettings.Favorites.DOWNLOAD_PACKAGE, mDownloadPackageName);
    }

    static byte[] flattenBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(
                bitmap.getWidth() * bitmap.getHeight() * 4);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return out.toByteArray();
        } catch (Exception e) {
            Log.w("ShortcutInfo", "Could not write icon", e);
            return null;
        }
    }

    @Override
    public String toString() {
        return "ShortcutInfo(title=" + title + " intent=" + intent + " " + super.toString() + ")";
    }
}
