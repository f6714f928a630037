/*
 * Draws the text of a TextView several times, layering up to three effects over the normal
 * drawing: an outer shadow, a stroked outline, and an inner shadow built in an offscreen bitmap.
 * Which effects are on, and their radii, offsets, colors and stroke styles, come from styled XML
 * attributes read once in init. Stroke and shadow alphas can be changed at runtime while their RGB
 * stays fixed. During onDraw, updateLock snapshots the compound padding and suppresses invalidate
 * and requestLayout, so the color, shadow and drawable changes made between passes neither move
 * the text nor schedule another draw.
 */
package com.almero.launcher3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class GlowEffectTextView extends TextView
{
	/**
	 * Compound padding snapshot in left, right, top, bottom order, taken by updateLock; the
	 * padding getters return it only while the lock is held, and it is null until the first
	 * onDraw.
	 */
	private int[]                   mUpdateLockCompoundPadding          = null;  
	
	// use to inner shadow
	private boolean					mbUseInnerShadow					= false;
	private float					mInnerShadowRadius					= 0.0f;
	private float					mInnerShadowDx						= 0.0f;
	private float					mInnerShadowDy						= 0.0f;
	private int						mInnerShadowColor					= Color.WHITE;
	/**
	 * The original colors keep the RGB that updateShadowColor and updateStrokeColor combine with a
	 * new alpha.
	 */
	private int						mInnerOriginalShadowColor			= Color.WHITE;
	
	// use to outer shadow
	private boolean					mbUseOuterShadow					= false;
	private float					mOuterShadowRadius					= 0.0f;
	private float					mOuterShadowDx						= 0.0f;
	private float					mOuterShadowDy						= 0.0f;
	private int						mOuterShadowColor					= Color.WHITE;
	private int						mOuterOriginalShadowColor			= Color.WHITE;
	
	// use to stroke
	private boolean					mbUseStroke							= false;
	private int						mStrokeColor			 	        = Color.WHITE;
	private int						mStrokeOriginalColor		        = Color.WHITE;	
	/**
	 * Captured in init from the inflated text color; onDraw reapplies it after every effect pass
	 * and at the end of every draw.
	 */
	private int 					mTextColor							= Color.WHITE;
	private float					mStrokeWidth						= 0.0f;
	/**
	 * A negative value means the paint's miter is left as it is; onDraw applies it only when it is
	 * zero or more.
	 */
	private float					mStrokeMiter						= -1.0f;
	/**
	 * Join and cap stay null when the attribute is missing or out of range, and null leaves the
	 * paint's current setting untouched.
	 */
	private Join					mStrokeJoinStyle					= null;
	private Cap						mStrokeCapStyle						= null;
	
	// common
	private boolean					mbUseBlurMaskFilter					= false;
	private float					mBlurMaskFilterRadius				= 0.0f;
	private BlurMaskFilter.Blur		mBlurMaskFilterStyle			    = BlurMaskFilter.Blur.NORMAL;
	/**
	 * Built once in init and applied only to the stroke pass.
	 */
	private BlurMaskFilter			mBlurMaskFilter						= null;
	
	/**
	 * Reused on every inner-shadow draw to render into mCache.
	 */
	private final Canvas            mCanvas                             = new Canvas();
	private final Paint             mPaint                              = new Paint();
	/**
	 * Offscreen target for the inner shadow, sized to the view and recreated on every draw that
	 * uses it.
	 */
	private Bitmap                  mCache                              = null;  
	/**
	 * While true, invalidation and layout requests are dropped and the padding getters return the
	 * snapshot.
	 */
	private boolean                 mbUpdateLock                        = false;
	
	public GlowEffectTextView(Context context) {
		super(context);
        init(context, null, 0);
	}
	public GlowEffectTextView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    init(context, attrs, 0);
	}
	public GlowEffectTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
	}
	
	/**
	 * Reads every effect attribute from the styled XML; with a null context or null attrs nothing
	 * is read and all effects stay off. Float attributes that are missing default to 1.0.
	 */
	public void init(Context context, AttributeSet attrs, int defStyle)
	{		
        if(context != null && attrs != null)
        {
            TypedArray typedArray =  context.obtainStyledAttributes(attrs, R.styleable.GlowEffectTextView, defStyle, 0);
            
            // The super constructor has already run, so this is the text color from the XML.
            mTextColor = getCurrentTextColor(); 
            
            // set inner shadow attributes
            mbUseInnerShadow = typedArray.getBoolean(R.styleable.GlowEffectTextView_innershadow, false);
            if(mbUseInnerShadow)
            {
	            mInnerShadowRadius   = typedArray.getFloat(R.styleable.GlowEffectTextView_innershadow_radius, 1.0f);
	            mInnerShadowDx       = typedArray.getFloat(R.styleable.GlowEffectTextView_innershadow_dx,     1.0f);
	            mInnerShadowDy       = typedArray.getFloat(R.styleable.GlowEffectTextView_innershadow_dy,     1.0f);
	            mInnerShadowColor = mInnerOriginalShadowColor = typedArray.getInt(R.styleable.GlowEffectTextView_innershadow_color, Color.WHITE);
            }
            
            // set outer shadow attributes
            mbUseOuterShadow = typedArray.getBoolean(R.styleable.GlowEffectTextView_outershadow, false);
            if(mbUseOuterShadow)
            {
            	mOuterShadowRadius = typedArray.getFloat(R.styleable.GlowEffectTextView_outershadow_radius, 1.0f);
                mOuterShadowDx     = typedArray.getFloat(R.styleable.GlowEffectTextView_outershadow_dx,     1.0f);
                mOuterShadowDy     = typedArray.getFloat(R.styleable.GlowEffectTextView_outershadow_dy,     1.0f);
                mOuterShadowColor = mOuterOriginalShadowColor = typedArray.getInt(R.styleable.GlowEffectTextView_outershadow_color, Color.WHITE);
            }
               
            // set stroke attributes
            mbUseStroke = typedArray.getBoolean(R.styleable.GlowEffectTextView_strokefont, false);
            if(mbUseStroke)
            {
	            mStrokeColor = mStrokeOriginalColor = typedArray.getInt(R.styleable.GlowEffectTextView_strokefont_color, Color.WHITE);
	            mStrokeWidth = typedArray.getFloat(R.styleable.GlowEffectTextView_strokefont_width, 1.0f);
	            mStrokeMiter = typedArray.getFloat(R.styleable.GlowEffectTextView_strokefont_miter, -1.0f);
	            
	            // Values outside 0 to 2, including the missing-attribute default of -1, fall
	            // through and leave the join null.
	            switch(typedArray.getInt(R.styleable.GlowEffectTextView_strokefont_style, -1))
	            {
	        	case 0:
	        		mStrokeJoinStyle = Join.MITER;
	        		break;
	        	case 1:
	        		mStrokeJoinStyle = Join.BEVEL;
	        		break;
	        	case 2:
	        		mStrokeJoinStyle = Join.ROUND;
	        		break;        		
	            }
	            
	            switch(typedArray.getInt(R.styleable.GlowEffectTextView_strokefont_cap, -1))
	            {
	        	case 0:
	        		mStrokeCapStyle = Cap.BUTT;
	        		break;
	        	case 1:
	        		mStrokeCapStyle = Cap.ROUND;
	        		break;
	        	case 2:
	        		mStrokeCapStyle = Cap.SQUARE;
	        		break;        		
	            }
            }     

            // set blur filter attributes
            mbUseBlurMaskFilter = typedArray.getBoolean(R.styleable.GlowEffectTextView_blurmaskfilter, false);
            if(mbUseBlurMaskFilter)
            {
	            mBlurMaskFilterRadius = typedArray.getFloat(R.styleable.GlowEffectTextView_blurmaskfilter_radius, 1.0f);
	            // A missing style attribute reads as 0 and so gives INNER; values outside 0 to 3
	            // keep the field's NORMAL default.
	            switch(typedArray.getInt(R.styleable.GlowEffectTextView_blurmaskfilter_style, 0))
	            {
	        	case 0:
	        		mBlurMaskFilterStyle = BlurMaskFilter.Blur.INNER;
	        		break;
	        	case 1:
	        		mBlurMaskFilterStyle = BlurMaskFilter.Blur.NORMAL;
	        		break;
	        	case 2:
	        		mBlurMaskFilterStyle = BlurMaskFilter.Blur.OUTER;
	        		break;        		
	        	case 3:
	        		mBlurMaskFilterStyle = BlurMaskFilter.Blur.SOLID; 
	        		break;
	            }
	            
	            mBlurMaskFilter = new BlurMaskFilter(mBlurMaskFilterRadius, mBlurMaskFilterStyle);
            }           
           
            // BlurMaskFilter is not supported on hardware-accelerated canvases, so views that blur
            // are switched to a software layer.
            if(mbUseInnerShadow || mbUseBlurMaskFilter)
            	setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            
            typedArray.recycle();              
        }
	}
	
	@Override
	public void onDraw(Canvas canvas) 
	{		
		Paint textPaint = getPaint();
		
		// Captured before anything else so they can be put back after the passes that must not
		// repeat them.
		Drawable[] originalCompoundDrawable = getCompoundDrawables();
		
		// The first pass draws the text and compound drawables normally; every later pass draws
		// only text over it.
		super.onDraw(canvas);
		
		// The lock has to come before the drawables are removed: the padding snapshot still
		// includes the drawables, so the text keeps its position, and the setters below cannot
		// trigger relayout or redraw.
		updateLock();
		
		setCompoundDrawables(null, null, null, null);		
		
		// draw outer shadow		
		if(mbUseOuterShadow)
		{
			// The outer shadow comes from drawing the text again with a shadow layer on top of the
			// first pass.
			setShadowLayer(mOuterShadowRadius, mOuterShadowDx, mOuterShadowDy, mOuterShadowColor);
			
			super.onDraw(canvas);
	        
			// The shadow is cleared so that later passes have none.
			setShadowLayer(0.0f, 0.0f, 0.0f, 0);
			setTextColor(mTextColor);
		}    
		
		// draw stroke font
        if(mbUseStroke)
        {  
        	// The blur is set only when the stroke pass runs, so it softens the outline.
        	if(mbUseBlurMaskFilter)
        		textPaint.setMaskFilter(mBlurMaskFilter);
        	
        	textPaint.setStyle(Paint.Style.STROKE);
        	
        	if(mStrokeCapStyle != null)
        		textPaint.setStrokeCap(mStrokeCapStyle);
        	
        	if(mStrokeMiter >= 0)
        		textPaint.setStrokeMiter(mStrokeMiter);
        	
        	if(mStrokeJoinStyle != null)
        		textPaint.setStrokeJoin(mStrokeJoinStyle);
        	
        	// Paint strokes are centred on the glyph path, so half of the stroke width overlaps
        	// the glyph edges already drawn.
        	setTextColor(mStrokeColor);
        	textPaint.setStrokeWidth(mStrokeWidth);       	
        	
        	super.onDraw(canvas);
        	
        	// Fill style is restored so later passes and the next frame draw solid text.
        	textPaint.setStyle(Paint.Style.FILL);
        	setTextColor(mTextColor);            
        }
        
        //draw inner shadow
        if(mbUseInnerShadow)
        {
        	// The previous bitmap is recycled before a new one of the current view size is
        	// allocated.
        	if(mCache != null && !mCache.isRecycled())
                mCache.recycle();
			
			// Bitmap.createBitmap throws when width or height is zero, so this pass needs a
			// laid-out view.
			mCache = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			mCanvas.setBitmap(mCache);
			
			// First bitmap draw: the full text in the inner shadow color.
			setTextColor(mInnerShadowColor);			
			super.onDraw(mCanvas);
			// Under DST_OUT only the source alpha matters, so black serves as the eraser for the
			// blurred copy drawn next.
			setTextColor(Color.BLACK);
			
			// The blurred, offset copy erases the shadow-colored text where they overlap. With dx
			// = dy = 1 the shifted copy covers all but a band about one pixel wide along each
			// glyph's top and left edges, and the blur softens that band's inner side.
			textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			textPaint.setMaskFilter(new BlurMaskFilter(mInnerShadowRadius, BlurMaskFilter.Blur.NORMAL));
			
			// Save and restore keep the translation from affecting later draws on mCanvas.
			mCanvas.save();
			mCanvas.translate(mInnerShadowDx, mInnerShadowDy);
			super.onDraw(mCanvas);
			mCanvas.restore();			
			
			// The remaining band is composited at the view origin over the earlier passes.
			canvas.drawBitmap(mCache, 0, 0, null);
			
			mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);				
			
			// Xfermode and mask filter are reset so the next frame's first pass draws plainly.
			textPaint.setXfermode(null);
			textPaint.setMaskFilter(null);
			
			setTextColor(mTextColor);
			setShadowLayer(0.0f, 0.0f, 0.0f, 0);
        }          
        
        // The drawables are re-set with their intrinsic sizes as bounds while the lock still drops
        // the resulting layout and redraw requests.
        if(originalCompoundDrawable != null)
            setCompoundDrawablesWithIntrinsicBounds(originalCompoundDrawable[0], originalCompoundDrawable[1], originalCompoundDrawable[2], originalCompoundDrawable[3]);                
        
        setTextColor(mTextColor);
        
        // Unlocking comes last so that every setter call above stayed silent.
        updateUnLock();
	}
	
	/**
	 * Only the low eight bits of the alpha survive the shift into bits 24 to 31. For example, 128
	 * with an original of 0xFFFF0000 gives 0x80FF0000, and 256 shifts out entirely and gives alpha
	 * 0.
	 */
	public void updateStrokeColor(int alphaVlue)
	{
		mStrokeColor = (alphaVlue << 24) | (mStrokeOriginalColor & 0x00FFFFFF);
		
		invalidate();
	}
	
	/**
	 * The same alpha replacement is applied to each color: the outer one feeds the shadow layer
	 * and the inner one the bitmap pass.
	 */
	public void updateShadowColor(int innerShadowAlphaVlue, int outerShadowAlphaVlue)
	{
		mInnerShadowColor = (innerShadowAlphaVlue << 24) | (mInnerOriginalShadowColor & 0x00FFFFFF);
		mOuterShadowColor = (outerShadowAlphaVlue << 24) | (mOuterOriginalShadowColor & 0x00FFFFFF);
		
		invalidate();
	}
	
	/**
	 * Only the flags change: no attributes are read, no software layer is set and no redraw is
	 * requested, so disabled-at-init effects use their default zero values and white.
	 */
	public void setEffect(boolean useStroke, boolean useInnerShadow, boolean useOuterShadow)
	{
		mbUseStroke       = useStroke;
		mbUseInnerShadow  = useInnerShadow;
		mbUseOuterShadow  = useOuterShadow;
	}
	
	/**
	 * This and the following overrides drop invalidation and layout requests while onDraw holds
	 * the lock.
	 */
	@Override
	public void invalidate() 
	{		
		if(!mbUpdateLock)
			super.invalidate();
	}			
		
	@Override
	public void invalidate(Rect rect)
	{
		if(!mbUpdateLock)
			super.invalidate(rect);
	}
	
	@Override
	public void invalidate(int l, int t, int r, int b) 
	{
		if(!mbUpdateLock)
			super.invalidate(l, t, r, b);
	}
	
	@Override
	public void postInvalidate() 
	{
		if(!mbUpdateLock)
			super.postInvalidate();
	}
	
	@Override
	public void postInvalidate(int left, int top, int right, int bottom)
	{
		if(!mbUpdateLock)
			super.postInvalidate(left, top, right, bottom);
	}
	
	@Override
	public void requestLayout() 
	{		
		if(!mbUpdateLock)
			super.requestLayout();
	}
							
	/**
	 * While the lock is held, this and the three getters below return the snapshot taken before
	 * the drawables were removed.
	 */
	@Override
	public int getCompoundPaddingLeft()
	{
		return mbUpdateLock ? mUpdateLockCompoundPadding[0] : super.getCompoundPaddingLeft();
	}

	@Override
	public int getCompoundPaddingRight()
	{
		return mbUpdateLock ? mUpdateLockCompoundPadding[1] : super.getCompoundPaddingRight();
	}

	@Override
	public int getCompoundPaddingTop()
	{
		return mbUpdateLock ? mUpdateLockCompoundPadding[2] : super.getCompoundPaddingTop();
	}

	@Override
	public int getCompoundPaddingBottom()
	{
		return mbUpdateLock ? mUpdateLockCompoundPadding[3] : super.getCompoundPaddingBottom();
	}
	
	public void updateLock()
	{		
		// The getters are called while the flag is still false, so they return the real padding
		// from TextView.
		mUpdateLockCompoundPadding = new int[]{getCompoundPaddingLeft(), getCompoundPaddingRight(), getCompoundPaddingTop(), getCompoundPaddingBottom()}; 
		
		mbUpdateLock = true;		
	}
	
	public void updateUnLock()
	{
		mbUpdateLock = false;
	}
}
