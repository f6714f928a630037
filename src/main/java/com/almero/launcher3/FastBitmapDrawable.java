/*
 * Wraps a bitmap as a Drawable that stretches it to the bounds it is given, with alpha and color
 * filter applied through one Paint. Intrinsic size follows the bitmap, or 0 without one; a null or
 * recycled bitmap draws nothing.
 */
package com.almero.launcher3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap scaled to the drawable's bounds; its intrinsic size is the bitmap's.
 */
public class FastBitmapDrawable extends Drawable {
    private final Bitmap mBitmap;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Kept beside the Paint so getAlpha returns exactly what setAlpha received; starts fully
     * opaque.
     */
    private int mAlpha = 255;

    public FastBitmapDrawable(Bitmap b) {
        mBitmap = b;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mBitmap == null || mBitmap.isRecycled()) {
            return;
        }
        final Rect r = getBounds();
        // A null source rect takes the whole bitmap, so a 48x48 bitmap in 96x96 bounds is drawn at
        // twice its size.
        canvas.drawBitmap(mBitmap, null, r, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return mAlpha;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent whatever the bitmap holds, so callers never assume it hides what
        // lies behind.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return (mBitmap != null) ? mBitmap.getWidth() : 0;
    }

    @Override
    public int getIntrinsicHeight() {
        return (mBitmap != null) ? mBitmap.getHeight() : 0;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
