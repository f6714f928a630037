package com.almero.launcher3;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Titles and icon bitmaps of activities, loaded once from the package manager and kept by
 * component until flushed.
 */
public class IconCache {
    private static final int INITIAL_ICON_CACHE_CAPACITY = 50;

    private static class CacheEntry {
        Bitmap icon;
        String title;
    }

    private final Context mContext;
    private final PackageManager mPackageManager;
    private final HashMap<ComponentName, CacheEntry> mCache =
            new HashMap<ComponentName, CacheEntry>(INITIAL_ICON_CACHE_CAPACITY);
    private final int mIconDpi;
    private final Bitmap mDefaultIcon;

    public IconCache(Context context) {
        mContext = context;
        mPackageManager = context.getPackageManager();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        mIconDpi = (am != null) ? am.getLauncherLargeIconDensity()
                : context.getResources().getDisplayMetrics().densityDpi;
        Utilities.initStatics(context);
        mDefaultIcon = Utilities.createIconBitmap(getFullResDefaultActivityIcon(), context);
    }

    public Drawable getFullResDefaultActivityIcon() {
        return getFullResIcon(Resources.getSystem(), android.R.mipmap.sym_def_app_icon);
    }

    private Drawable getFullResIcon(Resources resources, int iconId) {
        Drawable d = null;
        if (resources != null && iconId != 0) {
            try {
                d = resources.getDrawableForDensity(iconId, mIconDpi, null);
            } catch (Resources.NotFoundException e) {
                d = null;
            }
        }
        return (d != null) ? d : mPackageManager.getDefaultActivityIcon();
    }

    /** The activity's icon at the launcher's icon density. */
    public Drawable getFullResIcon(ResolveInfo info) {
        return getFullResIcon(info.activityInfo);
    }

    public Drawable getFullResIcon(ActivityInfo info) {
        Resources resources;
        try {
            resources = mPackageManager.getResourcesForApplication(info.applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            resources = null;
        }
        int iconId = info.getIconResource();
        if (resources != null && iconId != 0) {
            return getFullResIcon(resources, iconId);
        }
        Drawable d = info.loadIcon(mPackageManager);
        return (d != null) ? d : getFullResDefaultActivityIcon();
    }

    /** Forgets the entries of the package's activities, so they load anew. */
    public void removePackage(String packageName) {
        synchronized (mCache) {
            Iterator<ComponentName> it = mCache.keySet().iterator();
            while (it.hasNext()) {
                if (it.next().getPackageName().equals(packageName)) {
                    it.remove();
                }
            }
        }
    }

    public void flush() {
        synchronized (mCache) {
            mCache.clear();
        }
    }

    /** Fills the app's title and icon. */
    public void getTitleAndIcon(AppInfo application, ResolveInfo info) {
        synchronized (mCache) {
            CacheEntry entry = cacheLocked(application.componentName, info.activityInfo);
            application.title = entry.title;
            application.iconBitmap = entry.icon;
        }
    }

    /** The icon of the activity the intent names, or the default icon. */
    public Bitmap getIcon(Intent intent) {
        if (intent == null || intent.getComponent() == null) {
            return mDefaultIcon;
        }
        synchronized (mCache) {
            ComponentName component = intent.getComponent();
            CacheEntry entry = mCache.get(component);
            if (entry != null) {
                return entry.icon;
            }
            ActivityInfo info;
            try {
                info = mPackageManager.getActivityInfo(component, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return mDefaultIcon;
            }
            return cacheLocked(component, info).icon;
        }
    }

    /** The cached title of the activity, or null when it is not cached. */
    public String getTitle(ComponentName component) {
        synchronized (mCache) {
            CacheEntry entry = mCache.get(component);
            return (entry != null) ? entry.title : null;
        }
    }

    public boolean isDefaultIcon(Bitmap icon) {
        return mDefaultIcon == icon;
    }

    private CacheEntry cacheLocked(ComponentName componentName, ActivityInfo info) {
        CacheEntry entry = mCache.get(componentName);
        if (entry == null) {
            entry = new CacheEntry();
            mCache.put(componentName, entry);
            CharSequence label = info.loadLabel(mPackageManager);
            entry.title = (label != null) ? label.toString() : componentName.getClassName();
            entry.icon = Utilities.createIconBitmap(getFullResIcon(info), mContext);
        }
        return entry;
    }
}
