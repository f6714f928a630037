package com.almero.launcher3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class WidgetIcon extends RelativeLayout{
	private Context mContext;
	private int mFocusedGlowColor;
	private int mFocusedOutlineColor;
	private final Canvas mTempCanvas = new Canvas();
 	private ImageView mCoverView;
 	
	public WidgetIcon(Context context) {
		super(context);
		mContext = context;
		initValue();
	}
	
	public WidgetIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initValue();
	}
	
	public WidgetIcon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initValue();
	}
	
	private void initValue(){
		// Alpha 0x7F makes the tint about half opaque.
		mFocusedGlowColor = 0x7F256B5D;
		mFocusedOutlineColor = 0x7F256B5D;
		
		// Created once and reused, so focus changes add and remove the same instance.
		mCoverView = new ImageView(mContext);
		mCoverView.setBackgroundColor(mFocusedOutlineColor);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
	}
	
    /**
     * Shows the glowing outline while this view is focused and removes it otherwise.
     */
    @Override
    public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {       	
            createGlowingOutline();
        } else {
            clearGlowingOutline();
        }
    }

	
	/**
	 * Overlays a tinted cover view on the widget icon, sized like the icon.
	 */
	public void createGlowingOutline() {

		WidgetImageView v = (WidgetImageView)findViewById(R.id.widget_icon);
		if(v != null) {
			// The cover shares the icon's LayoutParams object, so it takes the icon's size and rules,
			// and an edit to either view's params affects both.
			mCoverView.setLayoutParams(v.getLayoutParams());
			
			RelativeLayout r = (RelativeLayout)findViewById(R.id.layout_icon);
			// One child means only the icon is there, so the cover is added once. Re-adding a view
			// that already has a parent would throw.
			if(r.getChildCount() == 1) {
				r.addView(mCoverView);
			}
		}
	}
	
	/**
	 * Removing a cover that was never added leaves the layout unchanged.
	 */
	public void clearGlowingOutline() {
	
		RelativeLayout r = (RelativeLayout)findViewById(R.id.layout_icon);
		r.removeView(mCoverView);

	}
}
