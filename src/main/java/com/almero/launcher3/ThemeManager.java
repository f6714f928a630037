/*
 * Keeps an ordered list of theme resource packages and one active theme chosen from it, and serves
 * that theme's drawables, bitmaps and titles. Packages are checked as they are added, then
 * selected by 1-based index or by package name. Selecting a theme clears the cached drawables and
 * icon-background bitmaps so later lookups read from the new theme. destroy drops the list and the
 * active theme, detaches drawable callbacks and recycles held bitmaps.
 */
package com.almero.launcher3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;

public final class ThemeManager
{
	private Context mContext = null;
	private int defaultThemeTitleId;
	/**
	 * Active theme; null means no theme is selected, and lookups through it then return null.
	 */
	private ExtR mThemeRes = null;
	/**
	 * Position i holds theme index i+1 for the public index-based methods.
	 */
	private ArrayList<ExtR> mThemePackageList = new ArrayList<ExtR>();
	
	// apps resource
	private Drawable mAppsDelIcon;
	private Drawable mLauncherNotiIconBg;
	private Drawable mAppsNaviIcon;	
	private Drawable mAppsNaviIconSel;
	private Drawable mAppsBg;
	private ArrayList<Bitmap> mAppsIconBg = new ArrayList<Bitmap>();
	
	private boolean _Debug = false;
	private static final String SUBTAG = "ThemeManager";
	
	/**
	 * Copied from the selected theme's mHasThemeBG on each successful selection.
	 */
	boolean mHasThemeIconBg = false;
	
	public ThemeManager(Context context){
		mContext = context;
		defaultThemeTitleId = R.string.default_theme_title;
	}
	
	public void destroy(){
		if(mThemePackageList!=null){
			mThemePackageList.clear();
			mThemePackageList = null;
		}
		mThemeRes = null;
		unbindDrawableAll() ;
		clearThemeIconBgImage();
	}
	
	private void unbindDrawableAll()
	{
		unbindDrawable(mAppsDelIcon);
		unbindDrawable(mLauncherNotiIconBg);
		unbindDrawable(mAppsNaviIcon);
		unbindDrawable(mAppsNaviIconSel);
		unbindDrawable(mAppsBg);
	}
	
    private void recycleBitmap(Bitmap image) {    
        if (image != null) {
        	image.recycle();
        }
    }
    
	/**
	 * Clearing the callback detaches the drawable from whatever view it last drew into.
	 */
	private void unbindDrawable(Drawable drwable) {
        if (drwable != null) {
        	drwable.setCallback(null);
        }
    }
	
	public boolean isThemeVersionAvailable(ExtR themeRes){
		if(_Debug)
			Log.w(SUBTAG, "isThemeVersionAvailable : " + themeRes);
		
		if(themeRes != null){
			int version = themeRes.getInteger("theme_version_info");
			// Only version 1 passes: 0 or 2 is rejected.
			if (version > 0 && version <= 1) {
				return true;
			}
		}
		
		return false;
	}
	
	public void addThemePackage(String PackageName){
		// The list may have been nulled by destroy or resetThemePackageList, so it is rebuilt on
		// demand.
		if(mThemePackageList == null)
			mThemePackageList = new ArrayList<ExtR>();
		
		// load themes
		if(mThemePackageList != null){
			if(_Debug)
				Log.w(SUBTAG, "setThemePackage info : "+ PackageName);
			if(PackageName!=null){
				ExtR themeRes = new ExtR(PackageName);
				if(themeRes !=null && themeRes.Init(mContext)){
					if(_Debug)
						Log.w(SUBTAG, "themeRes init success: ");
					
					// A name containing the launcher's own package is put first, becoming index 1,
					// and skips the version check.
					if (PackageName.contains("com.almero.launcher"))
					{
						mThemePackageList.add(0, themeRes);
					}
					else {
						if(isThemeVersionAvailable(themeRes)){
							if(_Debug)
								Log.w(SUBTAG, "setThemePackage themeRes : "+ themeRes);
							// The same package added twice appears twice; index lookups then find
							// the first copy.
							mThemePackageList.add(themeRes);						
						}
					}
				}
			}
		}
	}
	
	public boolean setThemePackage(int index)
	{
		if(mThemePackageList!=null)
		{
			// 1-based: index 1 reads element 0, and index equal to size reads the last element.
			if(index > 0 && mThemePackageList.size() >= index)
			{
				mThemeRes = mThemePackageList.get(index-1);
				clearThemeIconBgImage();
				initThemeIcon();
				mHasThemeIconBg = mThemeRes.mHasThemeBG;
				return true;
			}
			else
			{
				mThemeRes = null;
				// Falls through to return false in both branches; the call may still fill the
				// mAppsBg cache.
				if(mThemePackageList.size() == 1){
					if (getThemeAppsBg(mThemePackageList.get(0)) != null)
					{
						return false;
					}
				}
			}
		}
		
		return false;
	}
	
	public boolean setThemePackage(String packageName){
		if(mThemePackageList!=null){
			// A null name or empty list deselects the theme; a name with no match leaves the
			// current theme unchanged.
			if(packageName!=null && mThemePackageList.size() > 0){
				for(int i=0; i<mThemePackageList.size(); i++){
					if(mThemePackageList.get(i).getPackageName().equals(packageName)){
						mThemeRes = mThemePackageList.get(i);
						clearThemeIconBgImage();
						
						initThemeIcon();
						mHasThemeIconBg = mThemeRes.mHasThemeBG;
						return true;
					}
				}
			}else{
				mThemeRes = null;
			}
		}
		
		return false;
	}
	
	public int getThemeIndex(String themePackage){
		if(mThemePackageList!=null){
			for(int i=0; i<mThemePackageList.size(); i++){
				ExtR temp = mThemePackageList.get(i);
				if(temp.getPackageName().equals(themePackage)){
					// Returns the 1-based index, or -1 below when no package matches.
					return i+1;
				}
			}
		}
		return -1;
	}
	
	public String getThemeTitle(int index){
		if(mThemePackageList!=null && (index-1) >=0 && mThemePackageList.size()>(index-1)){
			ExtR themeRes = mThemePackageList.get((index-1));
			if(themeRes!=null){
				String temp = themeRes.getPackageName();
				String title;
				// The built-in theme takes its title from the launcher's string resource, other
				// themes from their own theme_title text.
				if (temp.contains("com.almero.launcher"))
				{
					title = mContext.getText(defaultThemeTitleId).toString();
				}
				else{
					title = themeRes.getText("theme_title").toString();
				}
				return title;
			}
		}
		
		return null;
	}
	
	public String getThemeTitle(String packageName){
		// Unknown packages and missing titles both give an empty string rather than null.
		String title = "";
		int index = getThemeIndex(packageName);
		if(index>0){
			String temp = getThemeTitle(index);
			if ( temp == null )
				temp = "";
			title = temp;
		}
		return title;
	}
	
	public void updateThemePackageList(ArrayList<String> list){
		Log.d(SUBTAG, "updateThemePackageList() size=" + (list != null ? list.size() : 0));
		//test debug
		if(_Debug && list != null){
			for ( int i=0; i<list.size(); i++ )
				Log.d(SUBTAG, "updateThemePackageList("+ i + ") package=" + list.get(i) );
		}
		
		// Appends to the current list; call resetThemePackageList first to rebuild it without
		// duplicates.
		if(list != null){
			int listSize = list.size();
			for(int i=0; i<listSize; i++){
				addThemePackage(list.get(i));
			}
		}
	}
	
	public void resetThemePackageList(){
		if(mThemePackageList != null){
			mThemePackageList.clear();
			mThemePackageList = null;
		}
	}
	
	void initThemeIcon(){
		mAppsDelIcon = null;
		mLauncherNotiIconBg = null;
		mAppsNaviIcon = null;
		mAppsNaviIconSel = null;
		mAppsBg = null;
	}

	public Drawable getThemeAppsBg(ExtR themeRes){
		// Cached: once loaded, later calls return the same drawable whatever themeRes is passed,
		// until initThemeIcon or destroy clears it.
		if(mAppsBg == null && themeRes!=null){
			int id = themeRes.getInteger(R.array.apps_bg);
			// An id of zero or below means the theme gives no apps background.
			if(id > 0){
				mAppsBg = themeRes.getDrawable(id);
			}
		}
		return mAppsBg;
	}

	public Bitmap getThemeIconImage(String pathName){
		if(mThemeRes != null){
			Bitmap icon = mThemeRes.getBitmapImage(pathName);
			if(icon!=null){
				int width = icon.getWidth();
				int height = icon.getHeight();
				// Both sides must exceed 20 pixels; a 20x48 bitmap returns null.
				if(width>20 && height>20)
					return icon;
			}
		}
		return null;
	}
	
	public Drawable getThemeIconDrawable(String pathName){
		if(mThemeRes != null){
			return mThemeRes.getDrawable(pathName);
		}
		return null;
	}
	
	/**
	 * Recycles each held bitmap before emptying the list, so callers must not keep using bitmaps
	 * taken from it.
	 */
	public void clearThemeIconBgImage() {
		if ( mAppsIconBg != null ) {
			for ( int i = 0; i < mAppsIconBg.size(); i++ ) {
				Bitmap bg = mAppsIconBg.get(i);
				if(bg!=null){
	            	recycleBitmap(bg);
				}
			}
			mAppsIconBg.clear();
		}
	}
	
	public Bitmap getThemeIconBgImage(int bgIndex){
		return IconUtils.getDnIconBgImage(bgIndex);
	}
}
