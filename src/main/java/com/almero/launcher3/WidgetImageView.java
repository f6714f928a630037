/*
 * An ImageView that obtains a HolographicOutlineHelper for its context through init in either
 * constructor and holds a preallocated Rect; it adds no drawing of its own.
 */
package com.almero.launcher3;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class WidgetImageView extends ImageView{
	private HolographicOutlineHelper mOutlineHelper;
	private final Rect mTempRect = new Rect();
	
	public WidgetImageView(Context context) {
		super(context);
		init();
	}
	
	public WidgetImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		mOutlineHelper = HolographicOutlineHelper.obtain(getContext());
	}
	
}
