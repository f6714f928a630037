package com.almero.launcher3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Folder icons of the all-apps drawer: the animation values IconUtils.initAppsFolderIconResource
 * reads from resources, and the closed-folder bitmap (a tinted tile with up to four app icons).
 */
public class AppsFolderIcon {
    static float APPS_FOLDER_ICON_ANIM_SCALE;
    static float APPS_FOLDER_ICON_ANIM_OFFSET_Y;
    static float APPS_FOLDER_ICON_ANIM_SCALE_OFFSET_Y;
    static float APPS_FOLDER_ICON_ANIM_CREATE_CELLITEM_OFFSET_X;
    static float APPS_FOLDER_ICON_ANIM_CREATE_CELLITEM_OFFSET_Y;
    static int APPS_FOLDER_ICON_ANIM_DROP_CORRECTION_X;
    static int APPS_FOLDER_ICON_ANIM_DROP_CORRECTION_Y;

    /** Tile colours selected by AppsFolderInfo.color (taken modulo the table size). */
    static final int[] FOLDER_COLORS = {
        0xCC607D8B, 0xCCE53935, 0xCCFB8C00, 0xCC43A047, 0xCC1E88E5, 0xCC8E24AA,
    };

    private static final int PREVIEW_COUNT = 4;

    /**
     * Draws the closed folder: the tile of the folder's colour and the first four app icons in a
     * 2x2 grid. size is the side in pixels.
     */
    static Bitmap createClosedFolderBitmap(AppsFolderInfo info, int size) {
        if (size <= 0) {
            size = 1;
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        int color = FOLDER_COLORS[Math.abs(info.color) % FOLDER_COLORS.length];
        paint.setColor(color);
        float radius = size / 6f;
        canvas.drawRoundRect(new RectF(0, 0, size, size), radius, radius, paint);

        int padding = size / 10;
        int cell = (size - 3 * padding) / 2;
        int count = Math.min(PREVIEW_COUNT, info.contents.size());
        Rect dst = new Rect();
        for (int i = 0; i < count; i++) {
            AppInfo app = info.contents.get(i);
            Bitmap icon = (app.getLiveIconBitmap() != null) ? app.getLiveIconBitmap() : app.geticonBitmap();
            if (icon == null || icon.isRecycled()) {
                continue;
            }
            int left = padding + (i % 2) * (cell + padding);
            int top = padding + (i / 2) * (cell + padding);
            dst.set(left, top, left + cell, top + cell);
            canvas.drawBitmap(icon, null, dst, paint);
        }
        return bitmap;
    }
}
