package com.almero.launcher3;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.lang.ref.WeakReference;

import com.almero.launcher3.LauncherSettings.Favorites;

/**
 * Process-wide state made from the application context: the model, the icon cache, the device
 * profile, the provider, and the managers shared by the launcher's screens.
 */
public class LauncherAppState {
    private static final String TAG = "LauncherAppState";

    private static volatile Context sContext;
    private static volatile WeakReference<LauncherProvider> sLauncherProvider;
    private static LauncherAppState INSTANCE;

    private final Context mContext;
    private final IconCache mIconCache;
    private final LauncherModel mModel;
    private final DynamicGrid mDynamicGrid;
    private final boolean mIsScreenLarge;
    private WeakReference<Launcher> mLauncher;

    private ThemeManager mThemeManager;
    private WidgetTrayData mWidgetTrayData;
    private DesignFileDb mDesignFileDb;
    private DecoDb mDecoDb;
    private LiveIconDbHelper mLiveIconDbHelper;

    public static synchronized LauncherAppState getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LauncherAppState();
        }
        return INSTANCE;
    }

    /** The instance if one was made, else null. */
    public static synchronized LauncherAppState getInstanceNoCreate() {
        return INSTANCE;
    }

    /**
     * Sets the (application) context the instance is made from. A different one (a new process
     * state) drops the instance made from the old one.
     */
    public static synchronized void setApplicationContext(Context context) {
        if (context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }
        if (sContext != null && sContext != context) {
            Log.w(TAG, "setApplicationContext with a new context");
            sLauncherProvider = null;
            if (INSTANCE != null) {
                INSTANCE.mModel.stopLoader();
                INSTANCE = null;
            }
        }
        sContext = context;
    }

    private LauncherAppState() {
        if (sContext == null) {
            throw new IllegalStateException("LauncherAppState made before its context was set");
        }
        mContext = sContext;
        mIsScreenLarge = mContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        mIconCache = new IconCache(mContext);
        mDynamicGrid = new DynamicGrid(mContext);
        mModel = new LauncherModel(this, mIconCache);

        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        if (Build.VERSION.SDK_INT >= 33) {
            mContext.registerReceiver(mModel, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mModel, filter);
        }
    }

    static void setLauncherProvider(LauncherProvider provider) {
        sLauncherProvider = new WeakReference<LauncherProvider>(provider);
    }

    /** The provider of this process, registered by its onCreate; null before that. */
    public static LauncherProvider getLauncherProvider() {
        return (sLauncherProvider != null) ? sLauncherProvider.get() : null;
    }

    public Context getContext() {
        return mContext;
    }

    /** Makes the launcher the model's callbacks; returns the model. */
    public LauncherModel setLauncher(Launcher launcher) {
        mLauncher = (launcher != null) ? new WeakReference<Launcher>(launcher) : null;
        mModel.initialize(launcher);
        return mModel;
    }

    public Launcher getLauncher() {
        return (mLauncher != null) ? mLauncher.get() : null;
    }

    public LauncherModel getModel() {
        return mModel;
    }

    public IconCache getIconCache() {
        return mIconCache;
    }

    public DynamicGrid getDynamicGrid() {
        return mDynamicGrid;
    }

    /** A screen of 600dp or more at its smallest side. */
    public boolean isScreenLarge() {
        return mIsScreenLarge;
    }

    /** The all-apps button and drawer are always present. */
    public static boolean isDisableAllApps() {
        return false;
    }

    public synchronized ThemeManager getThemeManager() {
        if (mThemeManager == null) {
            mThemeManager = new ThemeManager(mContext);
        }
        return mThemeManager;
    }

    public synchronized WidgetTrayData getWidgetTrayData() {
        if (mWidgetTrayData == null) {
            mWidgetTrayData = new WidgetTrayData(mContext);
        }
        return mWidgetTrayData;
    }

    public synchronized DesignFileDb getDesignFileDb() {
        if (mDesignFileDb == null) {
            mDesignFileDb = new DesignFileDb(mContext);
        }
        return mDesignFileDb;
    }

    public synchronized DecoDb getDecoDb() {
        if (mDecoDb == null) {
            mDecoDb = new DecoDb(mContext);
        }
        return mDecoDb;
    }

    /** Gives the live-icon helper the launcher (making the helper the first time). */
    public synchronized LiveIconDbHelper setLauncherForLiveIconDbHelper(Launcher launcher) {
        if (mLiveIconDbHelper == null) {
            mLiveIconDbHelper = new LiveIconDbHelper(launcher);
        } else {
            mLiveIconDbHelper.init(launcher);
        }
        return mLiveIconDbHelper;
    }

    /**
     * Resets every changed icon of the home screen to the app's own icon. Returns whether any
     * icon changed (the caller then restarts the launcher). notify tells observers of the change.
     */
    public static boolean removeCustomizedIcons(Context context, boolean notify) {
        ContentValues values = new ContentValues();
        values.put(Favorites.CROP_DB_ID, 0);
        values.putNull(Favorites.DOWNLOAD_PACKAGE);
        values.putNull(Favorites.ICON);
        values.put(Favorites.ICON_TYPE, Favorites.ICON_TYPE_RESOURCE);
        int count = context.getContentResolver().update(
                Favorites.getNotifyUri(Favorites.CONTENT_URI, notify), values,
                Favorites.CROP_DB_ID + "!=? OR " + Favorites.ICON + " IS NOT NULL",
                new String[] { "0" });
        return count > 0;
    }
}
