package com.almero.launcher3;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

/**
 * Resource accessor for an installed theme package. Resources are looked up in that package by
 * name; a resource id of this app is translated through its name and type. Init must succeed
 * before any getter is used.
 */
public class ExtR {
    private static final String TAG = "ExtR";
    /** A theme that holds the first icon background shape is taken to provide all of them. */
    private static final String THEME_BG_PROBE = IconUtils.FACADE_SHAPE_ICON_NOR[0];

    public boolean mHasThemeBG;

    private final String mPackageName;
    private Context mLocalContext;
    private Resources mRes;

    public ExtR(String packageName) {
        mPackageName = packageName;
    }

    /**
     * Opens the theme package's resources. Returns false when the package is not installed.
     */
    public boolean Init(Context context) {
        try {
            mLocalContext = context;
            Context themeContext = context.createPackageContext(mPackageName, Context.CONTEXT_IGNORE_SECURITY);
            mRes = themeContext.getResources();
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "theme package not found: " + mPackageName);
            mRes = null;
            return false;
        }
        mHasThemeBG = getIdentifier(THEME_BG_PROBE, "drawable") != 0;
        return true;
    }

    public String getPackageName() {
        return mPackageName;
    }

    private int getIdentifier(String name, String type) {
        return (mRes != null && name != null) ? mRes.getIdentifier(name, type, mPackageName) : 0;
    }

    /**
     * The theme's integer resource of this name, or 0.
     */
    public int getInteger(String name) {
        int id = getIdentifier(name, "integer");
        return (id != 0) ? mRes.getInteger(id) : 0;
    }

    /**
     * The theme's counterpart of a resource of this app, found by its name: for an integer its
     * value, for an array the resource id its first item refers to (e.g. a drawable, for
     * getDrawable(int)), for other types the theme's resource id. 0 when the theme lacks it.
     */
    public int getInteger(int resId) {
        if (mRes == null || mLocalContext == null) {
            return 0;
        }
        Resources local = mLocalContext.getResources();
        String name;
        String type;
        try {
            name = local.getResourceEntryName(resId);
            type = local.getResourceTypeName(resId);
        } catch (Resources.NotFoundException e) {
            return 0;
        }
        int id = getIdentifier(name, type);
        if (id == 0) {
            return 0;
        }
        if ("integer".equals(type)) {
            return mRes.getInteger(id);
        }
        if ("array".equals(type)) {
            TypedArray array = mRes.obtainTypedArray(id);
            try {
                if (array.length() == 0) {
                    return 0;
                }
                int ref = array.getResourceId(0, 0);
                return (ref != 0) ? ref : array.getInt(0, 0);
            } finally {
                array.recycle();
            }
        }
        return id;
    }

    /**
     * The theme's string of this name, or an empty text when it has none.
     */
    public CharSequence getText(String name) {
        int id = getIdentifier(name, "string");
        return (id != 0) ? mRes.getText(id) : "";
    }

    public Drawable getDrawable(String name) {
        int id = getIdentifier(name, "drawable");
        return (id != 0) ? mRes.getDrawable(id, null) : null;
    }

    /**
     * A drawable by the theme package's own resource id (as returned by getInteger(int)).
     */
    public Drawable getDrawable(int resId) {
        if (mRes == null || resId == 0) {
            return null;
        }
        try {
            return mRes.getDrawable(resId, null);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    public Bitmap getBitmapImage(String name) {
        int id = getIdentifier(name, "drawable");
        return (id != 0) ? BitmapFactory.decodeResource(mRes, id) : null;
    }
}
