/*
 * Launcher item carrying an icon and title in memory; database, string and unbind behaviour are
 * passed straight to ItemInfo.
 */
package com.almero.launcher3;

import android.content.ContentValues;
import android.graphics.drawable.Drawable;

class TransitionItemInfo extends ItemInfo{
	Drawable icon;
	CharSequence title;
	
    @Override
    void onAddToDatabase(ContentValues values) {
    	super.onAddToDatabase(values);
    }

    @Override
    public String toString() {
        return super.toString();
    }
    
    @Override
    void unbind()
    {
    	super.unbind();
    }

}
