/*
 * Shows an app or folder as a text view with the icon drawn above the label, sized from the device
 * profile. Apps prefer their live icon and follow the home settings for label colour, shadow and
 * visibility. Folders show the closed-folder bitmap, rescaled on a fixed grid. Pressing paints an
 * overlay colour and notifies the callback; lockDrawableState keeps that colour after release
 * until resetDrawableState.
 */
package com.almero.launcher3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * An icon on a PagedView, specifically for items in the launcher's paged view (with compound
 * drawables on the top).
 */
public class PagedViewIcon extends TextView {
    private PressedCallback mPressedCallback;
    private Bitmap  mIcon;

    private boolean mLockDrawableState = false;
    /**
     * Stays 0, a transparent colour, unless onFinishInflate runs, which happens only when the view
     * is inflated from layout XML.
     */
    private int	mPressedColor = 0;


    public interface PressedCallback {
        void iconPressed(PagedViewIcon icon);
    };

    public PagedViewIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PagedViewIcon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagedViewIcon(Context context) {
        this(context, null);
    }
    /**
     * Taken from the home settings; they also style the title when it is drawn as the icon.
     */
    private int mFontColor = Color.BLACK;
    private boolean mbShwoIconLabelShadow = false;
    
    @Override
    public void onFinishInflate() {
        // Ensure we are using the right text size
        super.onFinishInflate();
        LauncherAppState app = LauncherAppState.getInstance();
        DeviceProfile grid = app.getDynamicGrid().getDeviceProfile();

        setTextSize(TypedValue.COMPLEX_UNIT_PX, grid.allAppsIconTextSizePx);

        mPressedColor = getResources().getColor( R.color.all_apps_button_pressed_overlay);
    }

    public void applyFromApplicationInfo(AppInfo info, boolean scaleUp,
            PressedCallback cb) {
        LauncherAppState app = LauncherAppState.getInstance();
        DeviceProfile grid = app.getDynamicGrid().getDeviceProfile();

        // A live icon bitmap wins over the static one when present.
        mIcon = (info.getLiveIconBitmap() != null) ? info.getLiveIconBitmap()
                : info.geticonBitmap();
        mPressedCallback = cb;

        Drawable icon = Utilities.createIconDrawable(mIcon);
        // Compound drawables need bounds; a square of allAppsIconSizePx keeps drawer icons one
        // size.
        icon.setBounds(0, 0, grid.allAppsIconSizePx, grid.allAppsIconSizePx);
            setCompoundDrawables(null, icon, null, null);
            setCompoundDrawablePadding(grid.iconDrawablePaddingPx);

        setText(info.title);
        // The icon-label options reach the drawer unless they are for the home screen only (1).
        HomeSettingsManager settings = ShortcutIcon.getHomeSettingsManager(getContext());
        if (settings != null && settings.getIconLabelApplyOption() != 1) {
            mFontColor = settings.getIconLabelColor();
            mbShwoIconLabelShadow = settings.getShowIconLabelShadow();
            ShortcutIcon.applyLabelColorAndShadow(this, settings);
            // The text is cleared when labels are off, and also when the icon is off, because the
            // title is then drawn as the icon.
            if (!settings.getShowIconLabel() || !settings.getShowAppIcon()) {
                setText("");
            }
            // Label only: the title drawn as the icon, as on the home screen.
            if (!settings.getShowAppIcon()) {
                icon = Utilities.createIconDrawable(Utilities.createIconText(String.valueOf(info.title),
                        mFontColor, mbShwoIconLabelShadow, getContext(), null));
                icon.setBounds(0, 0, grid.allAppsIconSizePx, grid.allAppsIconSizePx);
                setCompoundDrawables(null, icon, null, null);
            }
        }
        setTag(info);
    }

    public void applyFromApplicationInfo(AppsFolderInfo info, boolean scaleUp,
            PressedCallback cb) {
        LauncherAppState app = LauncherAppState.getInstance();
        if(app.getDynamicGrid() != null) {
            DeviceProfile grid = app.getDynamicGrid().getDeviceProfile();
            mPressedCallback = cb;
            mIcon = info.closedFolderBitamp;

            if (grid != null) {
                getResources();
                final boolean isFlexibleGrid = false;
                // On a fixed grid the folder bitmap is rescaled, with filtering, to an iconSizePx
                // square.
                if ((grid.appsFixedGrid || isFlexibleGrid)
                        && info.closedFolderBitamp != null) {
                    mIcon = Bitmap.createScaledBitmap(info.closedFolderBitamp,
                            grid.iconSizePx, grid.iconSizePx, true);
                }
            }
        }

        // With no bitmap, the view keeps its earlier drawable, text and tag.
        if (info != null && mIcon != null) {
            setCompoundDrawablesWithIntrinsicBounds(null,
                    new FastBitmapDrawable(mIcon), null, null);
            setText(info.title);
            setTag(info);
        }
    }

    public void lockDrawableState() {
        mLockDrawableState = true;
    }

    public void resetDrawableState() {
        mLockDrawableState = false;
        // Posting defers the refresh to the view's message queue, after this call returns.
        post(new Runnable() {
            @Override
            public void run() {
                refreshDrawableState();
            }
        });
    }


    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Runs on every drawable-state change, so the callback can fire more than once while the
        // icon stays pressed.
        if (isPressed()) {
            setBackgroundColor(mPressedColor);
            if (mPressedCallback != null) {
                mPressedCallback.iconPressed(this);
            }
        } else if (!mLockDrawableState) {
            setBackgroundColor(0);
        }
    }
    
}
