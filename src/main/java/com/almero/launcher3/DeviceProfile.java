package com.almero.launcher3;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Grid, icon and hotseat sizes for this display. The desktop grid is 4x4 in grid style 0 and
 * 5x5 in grid style 1; the hotseat has 5 cells, the all-apps button included.
 */
public class DeviceProfile {
    // Counts are floats; every caller casts them to int.
    public float numColumns;
    public float numRows;
    public float headerScreenNumColumns;
    public float headerScreenNumRows;
    public float numHotseatIcons = 5;

    public boolean isLandscape;
    /** The apps drawer uses a fixed grid (icons scaled to iconSizePx). */
    public boolean appsFixedGrid = true;
    public int iconSizePx;
    public int iconTopPaddingPx;
    public int iconDrawablePaddingPx;
    public int allAppsIconSizePx;
    public int allAppsIconTextSizePx;
    public int searchBarSpaceHeightPx;

    public int widthPx;
    public int heightPx;
    public int hotseatBarHeightPx;
    public int edgeMarginPx;

    private final Resources mResources;
    private final boolean mIsLargeTablet;
    private int mGridStyle = -1;

    public DeviceProfile(Context context) {
        mResources = context.getResources();
        final DisplayMetrics dm = mResources.getDisplayMetrics();
        final Configuration config = mResources.getConfiguration();
        isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        mIsLargeTablet = config.smallestScreenWidthDp >= 720;
        widthPx = dm.widthPixels;
        heightPx = dm.heightPixels;

        edgeMarginPx = dp(dm, 8);
        iconTopPaddingPx = dp(dm, 8);
        iconDrawablePaddingPx = dp(dm, 4);
        searchBarSpaceHeightPx = dp(dm, 48);
        allAppsIconSizePx = mResources.getDimensionPixelSize(R.dimen.app_icon_size);
        allAppsIconTextSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                dm);
        setGridStyle(HomeSettingsInfo.getHomeScreenGridStyle());
    }

    private static int dp(DisplayMetrics dm, float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, dm));
    }

    /** Grid style 1 is the 5x5 grid with smaller icons; any other style the 4x4 grid. */
    void setGridStyle(int style) {
        if (style == mGridStyle) {
            return;
        }
        mGridStyle = style;
        final int cells = (style == 1) ? 5 : 4;
        numColumns = cells;
        numRows = cells;
        // The header screen above a page spans the page's width and holds two rows.
        headerScreenNumColumns = cells;
        headerScreenNumRows = 2;
        iconSizePx = mResources.getDimensionPixelSize(
                (style == 1) ? R.dimen.app_icon_size_lower : R.dimen.app_icon_size);
        hotseatBarHeightPx = iconSizePx + 2 * edgeMarginPx;
    }

    public boolean isLargeTablet() {
        return mIsLargeTablet;
    }

    /** Where the hotseat sits: a bar at the bottom, or at the right edge of a landscape phone. */
    public Rect getHotseatRect() {
        if (isLandscape && !mIsLargeTablet) {
            return new Rect(widthPx - hotseatBarHeightPx, 0, widthPx, heightPx);
        }
        return new Rect(0, heightPx - hotseatBarHeightPx, widthPx, heightPx);
    }

    /** Padding of the hotseat's cell layout inside its bar. */
    public Rect getHotseatCellLayoutPadding() {
        if (isLandscape && !mIsLargeTablet) {
            return new Rect(0, edgeMarginPx, 0, edgeMarginPx);
        }
        return new Rect(edgeMarginPx, 0, edgeMarginPx, 0);
    }
}
