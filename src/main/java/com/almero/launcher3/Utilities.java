/*
 * Makes the launcher's icon bitmaps and starts activities without letting a failed start throw.
 * Icon size comes from resources on first use and is kept in statics, and every icon is square.
 * createIconBitmap draws through one shared canvas and bounds rect under a lock. createIconText
 * draws the title as a one- or two-line icon at that same size, and cropBitmap cuts out a clamped
 * part of a bitmap.
 */
package com.almero.launcher3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

/**
 * Icon drawing and activity-start helpers.
 */
public final class Utilities {
    private static final String TAG = "Launcher.Utilities";

    /** Size of the icon bitmaps the launcher makes (R.dimen.app_icon_size), set by initStatics. */
    static int sIconTextureWidth;
    static int sIconTextureHeight;

    /**
     * Shared by every createIconBitmap call, so all use happens inside synchronized(sCanvas);
     * sOldBounds relies on the same lock.
     */
    private static final Canvas sCanvas = new Canvas();
    private static final Rect sOldBounds = new Rect();

    static {
        // Clears dithering and turns on bitmap filtering for everything drawn through this canvas.
        sCanvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG,
                Paint.FILTER_BITMAP_FLAG));
    }

    private Utilities() {
    }

    /** Reads the icon size from the resources, once. */
    static void initStatics(Context context) {
        // A width of 0 means the size has not been read yet; both fields get the same value.
        if (sIconTextureWidth == 0) {
            int size = context.getResources().getDimensionPixelSize(R.dimen.app_icon_size);
            sIconTextureWidth = sIconTextureHeight = size;
        }
    }

    /**
     * Draws the drawable into a new icon-sized bitmap, keeping its aspect ratio and centring it.
     */
    static Bitmap createIconBitmap(Drawable icon, Context context) {
        // The lock guards the shared canvas and sOldBounds for the whole draw.
        synchronized (sCanvas) {
            initStatics(context);
            final int textureWidth = sIconTextureWidth;
            final int textureHeight = sIconTextureHeight;
            int width = textureWidth;
            int height = textureHeight;

            int sourceWidth = icon.getIntrinsicWidth();
            int sourceHeight = icon.getIntrinsicHeight();
            if (icon instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
                if (bitmap != null && bitmap.getDensity() == Bitmap.DENSITY_NONE) {
                    ((BitmapDrawable) icon).setTargetDensity(
                            context.getResources().getDisplayMetrics());
                }
            }
            // Keeps the aspect ratio. For example, with a 48 px texture and a 100x50 source the
            // ratio is 2, so height = 48 / 2 = 24, and the image lands at left 0, top 12. A square
            // source, or one with no intrinsic size (-1), fills the whole texture.
            if (sourceWidth > 0 && sourceHeight > 0) {
                final float ratio = (float) sourceWidth / sourceHeight;
                if (sourceWidth > sourceHeight) {
                    height = (int) (width / ratio);
                } else if (sourceHeight > sourceWidth) {
                    width = (int) (height * ratio);
                }
            }

            final Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight,
                    Bitmap.Config.ARGB_8888);
            final Canvas canvas = sCanvas;
            canvas.setBitmap(bitmap);

            final int left = (textureWidth - width) / 2;
            final int top = (textureHeight - height) / 2;
            // The bounds are restored after drawing because the drawable may also be shown
            // elsewhere with its own bounds.
            sOldBounds.set(icon.getBounds());
            icon.setBounds(left, top, left + width, top + height);
            icon.draw(canvas);
            icon.setBounds(sOldBounds);
            // Detaches the result so the shared canvas keeps no reference to it.
            canvas.setBitmap(null);
            return bitmap;
        }
    }

    static void startActivityForResultSafely(Activity activity, Intent intent, int requestCode) {
        try {
            // A missing activity or a refused start is only logged, and the caller gets no sign of
            // failure.
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No activity for " + intent, e);
        } catch (SecurityException e) {
            Log.e(TAG, "Not allowed to start " + intent, e);
        }
    }

    /** A new bitmap holding the given part of src (clipped to src). */
    static Bitmap cropBitmap(Bitmap src, int x, int y, int width, int height) {
        // Clamps the area into src, with a result of at least 1x1. For example, on a 100x80
        // source, x = 120 gives left 99 and a width of min(width, 1) = 1.
        int left = Math.max(0, Math.min(x, src.getWidth() - 1));
        int top = Math.max(0, Math.min(y, src.getHeight() - 1));
        int w = Math.max(1, Math.min(width, src.getWidth() - left));
        int h = Math.max(1, Math.min(height, src.getHeight() - top));
        Bitmap cropped = Bitmap.createBitmap(src, left, top, w, h);
        // createBitmap may hand back src itself when the area is the whole bitmap.
        return (cropped == src) ? src.copy(src.getConfig(), true) : cropped;
    }

    /** The icon as a drawable sized like the bitmap. */
    static Drawable createIconDrawable(Bitmap icon) {
        FastBitmapDrawable d = new FastBitmapDrawable(icon);
        // With a null bitmap the drawable keeps its default bounds.
        if (icon != null) {
            d.setBounds(0, 0, icon.getWidth(), icon.getHeight());
        }
        return d;
    }

    /**
     * An icon-sized bitmap showing the text instead of an icon (used when app icons are hidden),
     * in the given colour, with a shadow if asked. The last argument is unused.
     */
    static Bitmap createIconText(String text, int color, boolean shadow, Context context,
            Object extra) {
        initStatics(context);
        final int width = sIconTextureWidth;
        final int height = sIconTextureHeight;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Empty or null text gives a fully transparent icon.
        if (text == null || text.length() == 0) {
            return bitmap;
        }
        Resources res = context.getResources();
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                res.getDisplayMetrics()));
        if (shadow) {
            paint.setShadowLayer(2.0f, 0.0f, 1.0f, Color.BLACK);
        }
        // Up to two lines; a word that does not fit is cut with an ellipsis.
        String first = text;
        String second = null;
        // breakText counts the characters that fit in the width, and the last space at or before
        // that point becomes the line break. For example, if "Photo Gallery Pro" only fits up to
        // "Photo Gall", it splits into "Photo" and "Gallery Pro". Text with no such space stays on
        // one line.
        if (paint.measureText(text) > width) {
            int split = text.lastIndexOf(' ', Math.min(text.length() - 1,
                    paint.breakText(text, true, width, null)));
            if (split > 0) {
                first = text.substring(0, split);
                second = text.substring(split + 1);
            }
        }
        first = TextUtils.ellipsize(first, paint, width, TextUtils.TruncateAt.END).toString();
        Canvas canvas = new Canvas(bitmap);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        if (second == null) {
            // Centres one line: ascent is negative, so subtracting it moves the baseline down.
            // With height 48, ascent -13 and descent 4, the line is 17 tall and the baseline sits
            // at 15.5 + 13 = 28.5.
            canvas.drawText(first, width / 2f, (height - lineHeight) / 2f - fm.ascent, paint);
        } else {
            // A second line that still does not fit is cut with an ellipsis too.
            second = TextUtils.ellipsize(second, paint, width, TextUtils.TruncateAt.END).toString();
            // Centres two lines together: with the same numbers, the baselines are (48 - 34) / 2 +
            // 13 = 20 and 37.
            float top = (height - 2 * lineHeight) / 2f - fm.ascent;
            canvas.drawText(first, width / 2f, top, paint);
            canvas.drawText(second, width / 2f, top + lineHeight, paint);
        }
        return bitmap;
    }
}
