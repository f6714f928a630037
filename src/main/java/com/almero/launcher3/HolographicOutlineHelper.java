package com.almero.launcher3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Makes the soft glow drawn around an icon when it is pressed or focused. One instance per
 * process; its sizes come from the display density of the first context that asks for it.
 */
public class HolographicOutlineHelper {
    /** Radius of the glow in dp. */
    private static final float GLOW_RADIUS_DP = 6f;

    private static HolographicOutlineHelper sInstance;

    private final int mGlowRadius;
    private final Paint mBlurPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private HolographicOutlineHelper(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        mGlowRadius = Math.max(1, (int) (GLOW_RADIUS_DP * density + 0.5f));
        mBlurPaint.setMaskFilter(new BlurMaskFilter(mGlowRadius, BlurMaskFilter.Blur.OUTER));
    }

    public static synchronized HolographicOutlineHelper obtain(Context context) {
        if (sInstance == null) {
            sInstance = new HolographicOutlineHelper(context);
        }
        return sInstance;
    }

    /** How far the glow reaches beyond the opaque pixels, in px. */
    int getGlowPadding() {
        return mGlowRadius;
    }

    /**
     * Returns a new bitmap of the size of src that holds a glow of the given colour around the
     * opaque pixels of src. Leave getGlowPadding() px of transparent margin in src for it.
     */
    synchronized Bitmap createGlowingOutline(Bitmap src, int color) {
        int[] offset = new int[2];
        Bitmap glowShape = src.extractAlpha(mBlurPaint, offset);
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        mGlowPaint.setColor(color);
        canvas.drawBitmap(glowShape, offset[0], offset[1], mGlowPaint);
        glowShape.recycle();
        return result;
    }
}
