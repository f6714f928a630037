/*
 * Loads an activity's label and styled icon bitmap once and keeps them in a map keyed by
 * component, so later requests for the same component reuse the entry. getTitleAndIcon and getIcon
 * take the map's lock and call cacheLocked, which builds a missing entry through createStyledIcon.
 * That method reads the icon at the launcher's icon density through the getFullResIcon chain and
 * may lay it over a theme background. removePackage and flush drop entries so the next request
 * builds them again, for example after an app update or an icon style change.
 */
package com.almero.launcher3;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Titles and icon bitmaps (in the current icon style) of activities, loaded once and kept by
 * component until flushed.
 */
public class IconCache {
    /**
     * Only the map's starting size; it still grows past 50 entries.
     */
    private static final int INITIAL_ICON_CACHE_CAPACITY = 50;

    /**
     * One component's label and bitmap; cacheLocked fills both as soon as it creates the entry.
     */
    private static class CacheEntry {
        Bitmap icon;
        String title;
    }

    private final Context mContext;
    private final PackageManager mPackageManager;
    /**
     * Guarded by its own monitor: every method here that reads or writes it synchronizes on this
     * map, and cacheLocked runs only inside such a block.
     */
    private final HashMap<ComponentName, CacheEntry> mCache =
            new HashMap<ComponentName, CacheEntry>(INITIAL_ICON_CACHE_CAPACITY);
    /**
     * Density used for drawable lookups: the larger launcher icon density the ActivityManager
     * offers, or the screen's own density when that service is missing.
     */
    private final int mIconDpi;
    private final Bitmap mDefaultIcon;

    public IconCache(Context context) {
        mContext = context;
        mPackageManager = context.getPackageManager();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        mIconDpi = (am != null) ? am.getLauncherLargeIconDensity()
                : context.getResources().getDisplayMetrics().densityDpi;
        Utilities.initStatics(context);
        // Made once from the system default app icon; getIcon returns it when the intent names no
        // component or the activity cannot be found.
        mDefaultIcon = Utilities.createIconBitmap(getFullResDefaultActivityIcon(), context);
    }

    public Drawable getFullResDefaultActivityIcon() {
        return getFullResIcon(Resources.getSystem(), android.R.mipmap.sym_def_app_icon);
    }

    /**
     * Looks the drawable up at mIconDpi; a null Resources, a zero id or a missing resource all
     * fall back to the package manager's default activity icon.
     */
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
            // Resources of the app that owns the activity; null when the package is gone, which
            // sends the lookup to loadIcon below.
            resources = mPackageManager.getResourcesForApplication(info.applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            resources = null;
        }
        // getIconResource gives the activity's own icon or, failing that, its application's; zero
        // means neither has one.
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
            // Entries are removed through the iterator, since removing from the map directly while
            // walking its key set would throw ConcurrentModificationException.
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
            // Builds the entry on first use; later calls for the same component get the stored
            // title and the same bitmap object.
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
            // A cached entry answers without asking the package manager.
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
            // Only a resolvable activity gets an entry; a missing one returns the default icon and
            // caches nothing, so it is looked up again on the next call.
            return cacheLocked(component, info).icon;
        }
    }

    /**
     * Must be called with the mCache lock held. The entry is put in the map before its label and
     * icon are loaded, and the lock keeps other threads from reading it half filled. A null label
     * falls back to the class name.
     */
    private CacheEntry cacheLocked(ComponentName componentName, ActivityInfo info) {
        CacheEntry entry = mCache.get(componentName);
        if (entry == null) {
            entry = new CacheEntry();
            mCache.put(componentName, entry);
            CharSequence label = info.loadLabel(mPackageManager);
            entry.title = (label != null) ? label.toString() : componentName.getClassName();
            entry.icon = createStyledIcon(componentName, info);
        }
        return entry;
    }

    /**
     * The icon under the current icon style: the theme package's icon where the IconInfo tables
     * name one for the component and the theme has it, else the app's own icon; with the facade
     * style's background option it stands on the chosen background shape at the chosen opacity.
     */
    private Bitmap createStyledIcon(ComponentName componentName, ActivityInfo info) {
        ThemeManager themeManager = LauncherAppState.getInstance().getThemeManager();
        // The short form of the component name is the key into the theme's icon name tables; null
        // means no theme icon is named for it.
        String resName = IconUtils.findThemeIconName(componentName.toShortString());
        Bitmap themeIcon = (resName != null) ? themeManager.getThemeIconImage(resName) : null;
        Bitmap icon = Utilities.createIconBitmap((themeIcon != null)
                ? new BitmapDrawable(mContext.getResources(), themeIcon) : getFullResIcon(info), mContext);
        SharedPreferences prefs = mContext.getSharedPreferences("launchersettings.preferences",
                Context.MODE_PRIVATE);
        // The background is used only when the chosen style is the facade package and its
        // background option is on; any other style keeps the plain icon.
        if ("com.almero.vegaicontheme.facade".equals(prefs.getString("iconstylepackage", null))
                && prefs.getBoolean("iconstylebgoption", false)) {
            Bitmap bg = themeManager.getThemeIconBgImage(prefs.getInt("iconstyleshape", -1));
            if (bg != null) {
                Bitmap styled = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(styled);
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                // Opacity is stored as a percentage: 100 gives alpha 255, and 50 gives 50 * 255 /
                // 100 = 127 after integer division.
                paint.setAlpha(prefs.getInt("iconstyleopacity", 100) * 255 / 100);
                // The background is scaled to fill the whole icon, then the icon is drawn unscaled
                // on top of it.
                canvas.drawBitmap(bg, null, new Rect(0, 0, styled.getWidth(), styled.getHeight()), paint);
                canvas.drawBitmap(icon, 0, 0, null);
                icon = styled;
            }
        }
        return icon;
    }
}
