package com.almero.launcher3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The floating image of a dragged item. It lives on the DragLayer at (0, 0) and is positioned by
 * its translation, so getX()/getY() give its top-left in DragLayer coordinates.
 */
public class DragView extends View {
    /** Paint alpha used while an indicator is set (see setAdditionalIcon). */
    private static final int INDICATOR_ALPHA = 0x80;

    private final Launcher mLauncher;
    private final Bitmap mBitmap;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final int mRegistrationX;
    private final int mRegistrationY;
    private int mAdditionalIcon;

    /**
     * Copies the (left, top, width, height) part of bitmap, so the caller may recycle it at once.
     * registrationX/Y is the touch point inside the image; initialScale scales the image about its
     * center.
     */
    public DragView(Launcher launcher, Bitmap bitmap, int registrationX, int registrationY,
            int left, int top, int width, int height, float initialScale) {
        super(launcher);
        mLauncher = launcher;
        int w = Math.max(1, width);
        int h = Math.max(1, height);
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        if (bitmap != null && !bitmap.isRecycled()) {
            Canvas c = new Canvas(mBitmap);
            c.drawBitmap(bitmap, new Rect(left, top, left + width, top + height), new Rect(0, 0, w, h),
                    null);
            c.setBitmap(null);
        }
        mRegistrationX = registrationX;
        mRegistrationY = registrationY;
        setScaleX(initialScale);
        setScaleY(initialScale);
        // Sized at once, so its width and height are known before the first layout pass.
        measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        layout(0, 0, w, h);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mBitmap.getWidth(), mBitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setAlpha(mAdditionalIcon != 0 ? INDICATOR_ALPHA : 0xff);
        canvas.drawBitmap(mBitmap, 0f, 0f, mPaint);
    }

    /** Adds the view to the DragLayer with its registration point at (touchX, touchY). */
    public void show(int touchX, int touchY) {
        DragLayer dragLayer = mLauncher.getDragLayer();
        if (dragLayer != null && getParent() == null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mBitmap.getWidth(),
                    mBitmap.getHeight());
            dragLayer.addView(this, lp);
        }
        move(touchX, touchY);
    }

    /** Moves the view so that its registration point is at (touchX, touchY). */
    public void move(int touchX, int touchY) {
        setTranslationX(touchX - mRegistrationX - getLeft());
        setTranslationY(touchY - mRegistrationY - getTop());
    }

    /** Detaches the view from the DragLayer. */
    public void remove() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /**
     * Sets the indicator shown while the view is over a drop target: 0 is none; any other kind
     * draws the image translucent.
     */
    public void setAdditionalIcon(int resId) {
        if (mAdditionalIcon != resId) {
            mAdditionalIcon = resId;
            invalidate();
        }
    }
}
