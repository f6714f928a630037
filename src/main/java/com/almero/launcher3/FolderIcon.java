package com.almero.launcher3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A folder on the home screen or the hotseat: a preview image (R.id.icon) showing the icons of
 * the first items in a 2x2 grid, and the folder title (R.id.icon_title). Its tag is the
 * FolderInfo; a click goes to the Launcher, which opens the Folder made here.
 */
public class FolderIcon extends FrameLayout {
    /** Items drawn in the preview, in a 2x2 grid. */
    private static final int PREVIEW_ITEMS = 4;
    private static final int PREVIEW_COLUMNS = 2;
    private static final int PREVIEW_BACKGROUND_COLOR = 0x80FFFFFF;
    /** Corner radius of the preview background, as a fraction of its size. */
    private static final float PREVIEW_CORNER_RATIO = 0.2f;

    private FolderInfo mInfo;
    private IconCache mIconCache;
    private Folder mFolder;
    private ImageView mPreview;
    private TextView mTitle;

    public FolderIcon(Context context) {
        super(context);
    }

    public FolderIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FolderIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mPreview = (ImageView) findViewById(R.id.icon);
        mTitle = (TextView) findViewById(R.id.icon_title);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        ShortcutIcon.centerIconAndLabel(this, mPreview, mTitle);
    }

    /**
     * Inflates the folder icon layout resId for folderInfo (not attached to group), with the
     * Launcher as its click listener, and creates the Folder panel bound to the same info.
     */
    public static FolderIcon fromXml(int resId, Launcher launcher, ViewGroup group, FolderInfo folderInfo,
            IconCache iconCache) {
        FolderIcon icon = (FolderIcon) LayoutInflater.from(launcher).inflate(resId, group, false);
        icon.mInfo = folderInfo;
        icon.mIconCache = iconCache;
        icon.setTag(folderInfo);
        icon.setOnClickListener(launcher);

        Folder folder = Folder.fromXml(launcher);
        folder.setFolderIcon(icon);
        folder.bind(folderInfo);
        icon.mFolder = folder;

        icon.updateIcon();
        return icon;
    }

    public Folder getFolder() {
        return mFolder;
    }

    /** The view holding the preview image, which the press and release animations scale. */
    public View getFolderIconImageView() {
        return mPreview != null ? mPreview : this;
    }

    /**
     * Redraws the preview from the folder's current items and shows its current title, in the
     * colour, shadow and shown parts of the icon-label options unless they are for apps only.
     */
    public void updateIcon() {
        if (mInfo == null) {
            return;
        }
        if (mTitle != null) {
            // The title is a home-screen label: it follows the icon-label options as a shortcut's does.
            HomeSettingsManager settings = ShortcutIcon.getHomeSettingsManager(getContext());
            boolean apply = settings != null
                    && settings.getIconLabelApplyOption() != ShortcutIcon.LABEL_APPLY_OPTION_IGNORED;
            mTitle.setText(apply && !settings.getShowIconLabel() ? "" : mInfo.title);
            if (apply) {
                ShortcutIcon.applyLabelColorAndShadow(mTitle, settings);
            }
        }
        setContentDescription(mInfo.title);
        if (mPreview != null) {
            mPreview.setImageBitmap(createPreview());
        }
    }

    private Bitmap createPreview() {
        int size = getResources().getDimensionPixelSize(R.dimen.grid_icon_size);
        Bitmap preview = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(preview);

        Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        background.setColor(PREVIEW_BACKGROUND_COLOR);
        float radius = size * PREVIEW_CORNER_RATIO;
        canvas.drawRoundRect(new RectF(0, 0, size, size), radius, radius, background);

        int gap = size / 10;
        int cell = (size - (PREVIEW_COLUMNS + 1) * gap) / PREVIEW_COLUMNS;
        Paint iconPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        Rect dst = new Rect();
        ArrayList<ShortcutInfo> contents = mInfo.contents;
        int count = Math.min(PREVIEW_ITEMS, contents.size());
        for (int i = 0; i < count; i++) {
            Bitmap icon = contents.get(i).getIcon(mIconCache);
            if (icon == null || icon.isRecycled()) {
                continue;
            }
            int left = gap + (i % PREVIEW_COLUMNS) * (cell + gap);
            int top = gap + (i / PREVIEW_COLUMNS) * (cell + gap);
            dst.set(left, top, left + cell, top + cell);
            canvas.drawBitmap(icon, null, dst, iconPaint);
        }
        return preview;
    }
}
