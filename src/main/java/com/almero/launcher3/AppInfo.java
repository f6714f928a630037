package com.almero.launcher3;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

/**
 * A launchable activity as the apps drawer shows it.
 */
public class AppInfo extends ItemInfo {
    /** Always a String, as the drawer casts it. */
    public CharSequence title;
    /** MAIN/LAUNCHER intent of the activity. */
    public Intent intent;
    public ComponentName componentName;
    public Bitmap iconBitmap;
    /** Current frame of a live icon, when one runs. */
    public Bitmap liveIconBitmap;
    /** When the package was last installed or updated (ms). */
    public long lastUpdateTime;
    /** Drawer icon state kept by the AppsManager (0 normal, 2 in a folder). */
    public int appIconInfo;
    /** Unread count. */
    public int countInfo;
    /** 1 keeps the app out of the widget tray's app list. */
    public int specificApp;
    public boolean isFavoriteApp;
    /** The app is not part of the system image. */
    public boolean isDownloaded;

    public AppInfo() {
        itemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;
    }

    /** Fills the app from the package manager's answer for a MAIN/LAUNCHER query. */
    public AppInfo(PackageManager pm, ResolveInfo info, IconCache iconCache) {
        this();
        final String packageName = info.activityInfo.applicationInfo.packageName;
        componentName = new ComponentName(packageName, info.activityInfo.name);
        intent = makeLaunchIntent(componentName);

        isDownloaded = (info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            lastUpdateTime = pi.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            lastUpdateTime = 0;
        }
        if (iconCache != null) {
            iconCache.getTitleAndIcon(this, info);
        } else {
            CharSequence label = info.loadLabel(pm);
            title = (label != null) ? label.toString() : componentName.getClassName();
        }
    }

    /** The MAIN/LAUNCHER intent starting the activity, as the drawer and home screen store it. */
    static Intent makeLaunchIntent(ComponentName cn) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(cn);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }

    /** Whether the app belongs in the drawer's lists: any app with a component but this one. */
    public static boolean shouldShowApp(AppInfo info) {
        return info != null && info.componentName != null
                && !LauncherProvider.PACKAGE_NAME.equals(info.componentName.getPackageName());
    }

    public ShortcutInfo makeShortcut() {
        return new ShortcutInfo(this);
    }

    public ComponentName getComponentName() {
        return componentName;
    }

    /** "{package/class}" with the class shortened, the app's key in lists and the apps db. */
    public String getShortComponentName() {
        return (componentName != null) ? componentName.toShortString() : null;
    }

    public String getPackageName() {
        return (componentName != null) ? componentName.getPackageName() : null;
    }

    public CharSequence getTitle() {
        return title;
    }

    public Bitmap getLiveIconBitmap() {
        return liveIconBitmap;
    }

    public Bitmap geticonBitmap() {
        return iconBitmap;
    }

    @Override
    public String toString() {
        return "AppInfo(title=" + title + " component=" + componentName + ")";
    }
}
