/*
 * Draws a hue-and-brightness rectangle plus a white-to-color-to-black strip, and reports colors
 * picked by touch through a callback. A drag in the rectangle samples the hue bitmap under a
 * circle marker, rebuilds the strip gradient from that color, then samples the strip at the thumb.
 * A drag in the strip moves only the thumb and samples again. The geometry is fixed at
 * construction by orientation: landscape puts the strip right of the rectangle with a vertical
 * thumb, portrait puts it below with a horizontal thumb. Both bitmaps are freed on detach and
 * rebuilt on attach.
 */
package com.almero.launcher3;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class ColorPalette extends View {
	
	/**
	 * Receives each color sampled from the strip, and each select mode change: 0 idle, 1 dragging
	 * in the rectangle, 2 dragging in the strip.
	 */
	public static interface Callback {
		public void onPaletteColorChanged(int color);
		public void onPaletteColorMode(int mode);
	}
	
	private Context mContext;
	private Paint mPaintSatOut;
	private RectF mRectFBaseOut;
	private RectF mRectFSatOut;
	private Rect mRectBaseOut;
	private Rect mRectSatOut;
	private Bitmap mSaturBitmap;	
	private Canvas mSaturCanvas;
	private Paint mSaturPaint;
	private Paint mCirclePaint;
	
	private int mColorPaletteWidth = 0;
	private int mColorPaletteHeight = 0;
	private int mColorPaletteMiddleMargin = 0;
	private int mColorSaturWidth = 0;
	private int mColorSaturHeight = 0;
	
	private Callback mCallback;
	
	private int mColorX;
	private int mColorY;
	private int mColorW;
	private int mColorH;
	private int mSaturX;
	private int mSaturY;
	private int mSaturW;
	private int mSaturH;
	
	private float mThumbX;
	private float mThumbY;
	private float mCircleX;
	private float mCircleY;
	
	private int mColorValue;
	private int mSaturValue;
	private float mSaturProgress;
	
	private Bitmap mColorBitmap;
	
	private Drawable mThumbNormal;
	private Drawable mThumbPressed;	
	private int mMarginL;
	private int mMarginR;
	private int mMarginT;
	private int mMarginB;	
	private float mInitSaturProgress;
	private boolean mIsLandscape;	
	private int mSelectMode;
	
	private boolean mbEnabledColorPalette = true;
	
	public ColorPalette(Context context) {
		super(context);
		init(context);
	}
	
	public ColorPalette(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ColorPalette(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void setCallback(Callback callback) {
		mCallback = callback;
	}
	
	/**
	 * The vertical shader is composed SRC_ATOP over the hue shader, so the top row is white, the
	 * middle row (transparent stop) shows pure hue, and the bottom row is black.
	 */
	private Bitmap getBaseColorBmp(int width, int height) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// Gradation color set
		//Red -> Yellow -> Green -> Cyan -> Blue -> Magenta -> Red, 7
		final int hColors[] = {
			0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000
		};
		final float hColorPos[] = { 0.0f, 0.17f, 0.34f, 0.51f, 0.68f, 0.85f, 1.0f };
		// Bright (top) -> Dark (bottom)
		final int vColors[] = { 0xFFFFFFFF, 0x00000000, 0xFF000000 };
		final float vColorPos[] = { 0.0f, 0.5f, 1.0f };
		// Ending at width-1 makes the last pixel column land on the closing red stop.
		LinearGradient hShader = new LinearGradient(0.0f, 0.0f, width-1, 0.0f, hColors, hColorPos, Shader.TileMode.REPEAT);
		LinearGradient vShader = new LinearGradient(0.0f, 0.0f, 0.0f, height-1, vColors, vColorPos, Shader.TileMode.CLAMP);
		ComposeShader composeShader = new ComposeShader(hShader, vShader, PorterDuff.Mode.SRC_ATOP);
		paint.setShader(composeShader);
		
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvasCompose = new Canvas(bitmap);
		canvasCompose.drawRect(0f, 0f, width, height, paint);
		return bitmap;
	}
	
	/**
	 * loadRes must run first, because every margin and offset below is derived from the loaded
	 * dimensions.
	 */
	private void init(Context context) {		
		mContext = context;
		Resources res = getResources();				
		mIsLandscape = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		loadRes();
		setSelectMode(0);
		
		if(mIsLandscape) {
			// The margin centers the 120-pixel-wide thumb over the strip, since onDraw shifts the
			// thumb left by mMarginL; e.g. a strip width of 80 gives 20, so the thumb spans 20
			// pixels on each side. The 10-pixel top margin likewise centers the 20-pixel-tall
			// thumb on mThumbY.
			mMarginL = (120 - mColorSaturWidth) / 2;
			mMarginR = mMarginL;
			mMarginT = 10;
			mMarginB = mMarginT;
			
			mColorX = 0;
			mColorY = mMarginT;
			mColorW = mColorPaletteWidth;
			mColorH = mColorPaletteHeight;
			mSaturX = mColorX + mColorW + mColorPaletteMiddleMargin;
			mSaturY = mColorY;
			mSaturW = mColorSaturWidth;
			mSaturH = mColorSaturHeight;
			mThumbX = mSaturX;
			mThumbY = mSaturY + mSaturH/2;
			
			mColorBitmap = getBaseColorBmp(mColorPaletteWidth, mColorPaletteHeight);	
			mThumbNormal = res.getDrawable(R.drawable.color_palette_cursor_normal);
			mThumbPressed = res.getDrawable(R.drawable.color_palette_cursor_pressed);
			mThumbNormal.setBounds(0, 0, 120, 20);
			mThumbPressed.setBounds(0, 0, 120, 20);
			
			mSaturValue = 0xFF000000;
		    // Progress is the absolute view coordinate divided by the strip length, not the offset
		    // inside the strip. E.g. with mSaturH 200 and mMarginT 10, mThumbY is 110, giving
		    // 0.55. setPalette and setPaletteColorChanged use the same convention.
		    mInitSaturProgress = mThumbY/mSaturH;				    
		    mSaturProgress = mInitSaturProgress;
		} else {
			mMarginL = 30;
			mMarginR = mMarginL;
			// Centers the 129-pixel-tall thumb vertically on the strip, and mMarginL of 30 centers
			// the 60-pixel-wide thumb on mThumbX.
			mMarginT = (129 - mColorSaturHeight) / 2;
			mMarginB = mMarginT;
			
			mColorX = mMarginL;
			mColorY = 0;
			mColorW = mColorPaletteWidth;
			mColorH = mColorPaletteHeight;
			mSaturX = mColorX;
			mSaturY = mColorY + mColorH + mColorPaletteMiddleMargin;
			mSaturW = mColorSaturWidth;
			mSaturH = mColorSaturHeight;
			mThumbX = mSaturX + mSaturW/2;
			mThumbY = mSaturY;
	
			mColorBitmap = getBaseColorBmp(mColorPaletteWidth, mColorPaletteHeight);	
			mThumbNormal = res.getDrawable(R.drawable.color_palette_cursor_normal);
			mThumbPressed = res.getDrawable(R.drawable.color_palette_cursor_pressed);
			mThumbNormal.setBounds(0, 0, 60, 129);
			mThumbPressed.setBounds(0, 0, 60, 129);
			
			mSaturValue = 0xFF000000;
		    mInitSaturProgress = mThumbX/mSaturW;		    
		    mSaturProgress = mInitSaturProgress;
		}
		
		//Saturation 
		mSaturPaint = new Paint(Paint.ANTI_ALIAS_FLAG);				
		mSaturPaint.setStyle(Paint.Style.FILL);
		// The bitmap and canvas must exist before setSaturShader below, so the first gradient is
		// painted into the bitmap that is sampled later.
		mSaturBitmap = Bitmap.createBitmap(mSaturW, mSaturH, Bitmap.Config.ARGB_8888);
		mSaturCanvas = new Canvas(mSaturBitmap);
		
		mCirclePaint = new Paint();
		mCirclePaint.setColor(0xFFFFFFFF);
		mCirclePaint.setStyle(Paint.Style.STROKE);
		mCirclePaint.setStrokeWidth(10);
		
		// The strip starts from black, so it runs from white to black and stays black in its lower
		// half.
		setSaturShader(0xFF000000);
		mRectSatOut = new Rect(mSaturX, mSaturY, mSaturX+mSaturW, mSaturY+mSaturH);
		mRectFSatOut = new RectF(mRectSatOut);
		mPaintSatOut = new Paint();
		
		mRectBaseOut = new Rect(mColorX, mColorY, mColorX+mColorW, mColorY+mColorH);
		mRectFBaseOut = new RectF(mRectBaseOut);
		// mPaintSatOut is a 2-pixel translucent black stroke used to outline both the rectangle
		// and the strip.
		mPaintSatOut.setColor(0x40000000);  
		mPaintSatOut.setStrokeWidth(2);
		mPaintSatOut.setStyle(Paint.Style.STROKE);
	}	

	public float getInitSaturProgress() {
		return mInitSaturProgress;
	}
	
	/**
	 * Restores a saved state without notifying the callback. The thumb position is progress times
	 * strip length, the inverse of setPaletteColorChanged. The circle marker is not moved.
	 */
	public void setPalette(int colorValue, int saturValue, float saturProgress) {
		mColorValue = colorValue;
		mSaturValue = saturValue;
		mSaturProgress = saturProgress;
		setSaturShader(colorValue);
		if (mIsLandscape)
			mThumbY = mSaturH*saturProgress;			
		else
			mThumbX = mSaturW*saturProgress;
		invalidate();
	}
	
	protected void onVisibilityChanged (View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Each visibility change drops any drag in progress and reports mode 0.
		setSelectMode(0);
	}
    	
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		if(mIsLandscape) {
			// In landscape no left margin is added because mColorX is 0. In portrait the height
			// starts from mSaturY, which already includes the rectangle height and middle margin.
			params.width = mColorW + mColorPaletteMiddleMargin + mSaturW + mMarginR;
			params.height = mMarginT + mColorH + mMarginB;
		} else {
			params.width = mMarginL + mColorW + mMarginR;
			params.height = mSaturY + mSaturH + mMarginB;
		}
		
		super.setLayoutParams(params);
	}
   
    @Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// The bitmaps are recreated in onAttachedToWindow, and onDraw skips the hue bitmap while
		// it is null.
		if( mColorBitmap != null ) {
			mColorBitmap.recycle();
			mColorBitmap = null;
		}
		if( mSaturBitmap != null) {
			mSaturBitmap.recycle();
			mSaturBitmap = null;
			mSaturCanvas = null;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if( mColorBitmap == null ) {
			mColorBitmap = getBaseColorBmp(mColorPaletteWidth, mColorPaletteHeight);
		}
		if( mSaturBitmap == null ) {
			mSaturBitmap = Bitmap.createBitmap(mSaturW, mSaturH, Bitmap.Config.ARGB_8888);
			mSaturCanvas = new Canvas(mSaturBitmap);
			// Repainting with the last color keeps the sampled strip pixels consistent with the
			// strip drawn by onDraw.
			setSaturShader(mColorValue);
		}
	}
    
	/**
	 * Drawing order: hue bitmap, outline, circle marker (its radius equals the 10-pixel stroke
	 * width), strip, outline, and finally the thumb, which shows its pressed form only while the
	 * strip is being dragged.
	 */
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if( mColorBitmap != null ) {
			canvas.drawBitmap(mColorBitmap, mColorX, mColorY, null);			
		}
		
		canvas.drawRoundRect(mRectFBaseOut, 3, 3, mPaintSatOut);
		canvas.drawCircle(mCircleX, mCircleY, mCirclePaint.getStrokeWidth(), mCirclePaint);
		canvas.save();
		// The strip shader is defined from 0, so the canvas is translated to the strip origin
		// instead of offsetting the rectangle.
		canvas.translate(mSaturX, mSaturY);
		canvas.drawRect(0, 0, mSaturW, mSaturH, mSaturPaint);
		canvas.restore();
		canvas.drawRoundRect(mRectFSatOut, 3, 3, mPaintSatOut);
		
		if(mSelectMode==2) {
			if(mThumbPressed!=null) {
				canvas.save();
			    canvas.translate(mThumbX - mMarginL, mThumbY - mMarginT);
			    mThumbPressed.draw(canvas);
			    canvas.restore();
			}			
		} else {
			if(mThumbNormal!=null) {
				canvas.save();
			    canvas.translate(mThumbX - mMarginL, mThumbY - mMarginT);
			    mThumbNormal.draw(canvas);
			    canvas.restore();
			}			
		}
	}
	
	/**
	 * Every event is consumed so the view keeps receiving the move events of a drag. On up or
	 * cancel the final position is applied before the mode returns to 0, which lets the next
	 * gesture choose a region again.
	 */
	public boolean onTouchEvent(MotionEvent event) {		
		switch ( event.getAction() ) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			setMove(event.getX(), event.getY());
			break;		
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setMove(event.getX(), event.getY());
			setSelectMode(0);
			invalidate();
			break;
		}
		
		return true;
	}
	
	private void setSaturShader(int color) {
		// Gradient runs white, picked color at the midpoint, then black. It is drawn into
		// mSaturBitmap, which getPixel samples, and onDraw reuses the same paint for the visible
		// strip. Drawing into mSaturBitmap is skipped while mSaturCanvas is null.
		int colors[] = { 0xFFFFFFFF, color, 0xFF000000 };
		float colorPos[] = { 0.0f, 0.5f, 1.0f }; 
		if(mIsLandscape) {
			Shader shader = new LinearGradient(0.0f, 0.0f, 0.0f, mSaturH, colors, colorPos, Shader.TileMode.CLAMP);
			mSaturPaint.setShader(shader);
		} else {
			Shader shader = new LinearGradient(0.0f, 0.0f, mSaturW, 0.0f, colors, colorPos, Shader.TileMode.CLAMP);
			mSaturPaint.setShader(shader);
		}
		if( mSaturCanvas != null ) mSaturCanvas.drawPaint(mSaturPaint);
		mColorValue = color;
	}
	
	private void setPaletteColorChanged() {
		if( mSaturBitmap != null ) {		
			// The thumb is kept inside the strip by setMove, so subtracting the strip origin gives
			// a valid pixel index. When the bitmap is detached, nothing is reported.
			final int color = mSaturBitmap.getPixel((int)mThumbX - mSaturX, (int)mThumbY - mSaturY);
			if(mCallback!=null)mCallback.onPaletteColorChanged(color);
			mSaturValue = color;
			if(mIsLandscape)
				mSaturProgress = mThumbY/mSaturH;
			else
				mSaturProgress = mThumbX/mSaturW;
		}
	}

	/**
	 * Touches outside both regions do nothing until a drag starts inside one. Once a mode is
	 * chosen, the other region cannot take over, so a strip drag that slides into the rectangle
	 * keeps moving the thumb.
	 */
	private void setMove(float x, float y) {
		if(getEnabledColorPalette())
		{
			if( mSelectMode != 2 && (x>=mColorX && x<mColorX+mColorW) && (y>=mColorY && y<mColorY+mColorH) ) {
				setSelectMode(1);
			} else if( mSelectMode != 1 && (x>=mSaturX && x<mSaturX+mSaturW) && (y>=mSaturY && y<mSaturY+mSaturH) ) {
				setSelectMode(2);
			}
	
			if(mSelectMode == 1) {
				
				mCircleX = x;
				mCircleY = y;
				
				if(mCircleX < mColorX) mCircleX = mColorX;
				// Clamping to the last index rather than the end keeps getPixel in range; e.g.
				// with mColorX 0 and mColorW 200, x of -15 becomes 0 and x of 250 becomes 199.
				if(mCircleX >= mColorX + mColorW) mCircleX = mColorX + mColorW - 1;
				if(mCircleY < mColorY) mCircleY = mColorY;
				if(mCircleY >= mColorY + mColorH) mCircleY = mColorY + mColorH - 1;
				
				final int color = mColorBitmap.getPixel((int)mCircleX - mColorX, (int)mCircleY - mColorY);
				setSaturShader(color);
				// The strip is resampled at the unchanged thumb, so the callback receives the new
				// hue at the current shade.
				setPaletteColorChanged();
				invalidate();
				
			} else if(mSelectMode == 2) {							
				
				// Only the coordinate along the strip follows the finger, and the other stays
				// centered.
				if(mIsLandscape)
					mThumbY = y;
				else
					mThumbX = x;
				
				if(mThumbX < mSaturX) mThumbX = mSaturX;
				if(mThumbX >= mSaturX + mSaturW) mThumbX = mSaturX + mSaturW - 1;
				if(mThumbY < mSaturY) mThumbY = mSaturY;
				if(mThumbY >= mSaturY + mSaturH) mThumbY = mSaturY + mSaturH - 1;
				
				setPaletteColorChanged();
				invalidate();
			}
		}
	}
	
	private void setSelectMode(int mode) {
		mSelectMode = mode;
		if(mCallback!=null)mCallback.onPaletteColorMode(mode);
	}
	
	private void loadRes() {
		Resources res = getResources();
		// The strip shares the rectangle's width.
		mColorPaletteWidth = mColorSaturWidth = res.getDimensionPixelSize(R.dimen.color_palette_width);
		mColorPaletteHeight = res.getDimensionPixelSize(R.dimen.color_palette_height);
		mColorSaturHeight = res.getDimensionPixelSize(R.dimen.color_sature_height);
		mColorPaletteMiddleMargin = res.getDimensionPixelSize(R.dimen.color_palette_middle_margin);
	}
	
	public void setEnabledColorPalette(boolean bEnabled) {
		// While disabled, setMove ignores touches, but onTouchEvent still consumes them and an up
		// event still resets the mode.
		mbEnabledColorPalette = bEnabled;
	}
	
	public boolean getEnabledColorPalette() {
		return mbEnabledColorPalette;
	}
}
