/*
 * Draws the static image wallpaper inside the launcher so the workspace can loop past its first
 * and last pages. When the workspace scroll goes below zero or past its maximum, the view
 * cross-fades two slices of the main wallpaper (left and right) and moves the wallpaper offset
 * through the workspace's offset interpolator. Bitmaps come from WallpaperManager on AsyncTasks;
 * the results are assigned on the UI thread and kept in a byte-sized LruCache under fixed keys.
 * getTypeOfWallpaper, reached from resume, decides between an image and a live wallpaper, sets the
 * looping mode and desired widths, and starts the loads. A Handler-driven runnable instead steps
 * the offset for page-based live wallpapers, and touchEventOwn records the release direction that
 * the fade animation follows.
 */
package com.almero.launcher3;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.Display;
import android.view.MotionEvent;
import android.view.RemotableViewMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class LoopingWallpaper extends FrameLayout {

	/**
	 * Application context; getWallpaperManager uses it as its second source, after the workspace.
	 */
	private Context mAppCtx = null;
	/**
	 * Holds the main and side bitmaps under the keys "mWallpaperBitmap", "mLeftWall" and
	 * "mRightWall". drawCanvasWithBitmap prefers the cached entry over the field when the field is
	 * the same bitmap.
	 */
	private LruCache<String, Bitmap> mBitmapCache;
	
	private Bitmap mWallpaperBitmap = null;
	private Bitmap mLeftWall;
	private Bitmap mRightWall;
	/**
	 * Null after a query means an image wallpaper is set; non-null means a live wallpaper.
	 */
	private WallpaperInfo mWallpaperInfo;
	private boolean mIsImageWallpaper;

	private TaskLoadingWallpaperForEntire mTaskLoadingWallpaper;
	/**
	 * Loads the main bitmap and then the side slices in one background pass. The slices are cut
	 * from the main bitmap, so the main load must run first.
	 */
	private class TaskLoadingWallpaperForEntire extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... arg0) {
			Thread.currentThread().setName("TaskLoadingWallpaperForEntire");
			
			try {
				loadMainWallpaper();
				
				// Side slices are only needed when the workspace is not all landscape; the same
				// test guards the side task.
				if(mWorkspace != null && !mWorkspace.isAllLandscape()) loadSideWallpapers();
			} catch(Error e) {
				
				// Error is caught as well as Exception, so a failure such as OutOfMemoryError
				// while reading the wallpaper is logged instead of leaving the worker thread.
				Log.e("LoopingWallpaper", "Error occured and catched in TaskLoadingWallpaperForMain", e);
				
			} catch(Exception e) {
				
				Log.e("LoopingWallpaper", "An exception occured and catched in TaskLoadingWallpaperForEntire", e);
				
			}
			
			return null;
		}
		
		
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			try {
				// Runs on the UI thread after loading and posts redraws of this view and of the
				// workspace's current page.
				invalidateMyselfAndWorkspace();
			} catch(Exception e) {
				Log.e("LoopingWallpaper", "Failed to invalidate.", e);
			} catch(Error e) {
				Log.e("LoopingWallpaper", "Failed to invalidate.", e);
			}
			
			mTaskLoadingWallpaper = null;
		}

		
		protected void onCancelled() {			
			super.onCancelled();
		}
		
	}
	private TaskLoadingWallpaperForMain mTaskLoadingWallpaperForMain;
	/**
	 * Loads only the main bitmap. While this task runs, its field stays non-null, and
	 * loadMainWallpaperThroughThread uses that field as a guard against starting a duplicate.
	 */
	private class TaskLoadingWallpaperForMain extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			// Runs on the calling thread before loading. Its nested load request starts no
			// second main task, because this task's field is already set.
			checkWallpaperDimensions();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			Thread.currentThread().setName("TaskLoadingWallpaperForMain");
			
			try {
				// Fills mWallpaperBitmap and mWidthOfWallpaper and may change mLoopingMode, all
				// from the worker thread.
				loadMainWallpaper();
			} catch(Error e) {
				Log.e("LoopingWallpaper", "Error occured and catched in TaskLoadingWallpaperForMain", e);
				
			} catch(Exception e) {
				
				Log.e("LoopingWallpaper", "An exception occured and catched in TaskLoadingWallpaperForMain", e);
				
			}
			
			return null;
		}
		
		
		@Override
		protected void onPostExecute(Void result) {
			
			super.onPostExecute(result);
			
			try {
			invalidateMyselfAndWorkspace();
			} catch(Exception e) {
				Log.e("LoopingWallpaper", "Failed to invalidate.", e);
			} catch(Error e) {
				Log.e("LoopingWallpaper", "Failed to invalidate.", e);
			}
			
			// With a main bitmap now possibly present, the image-wallpaper path of
			// setWindowBackground no longer returns early and can make this view visible again.
			setWindowBackground();
			
			// Clearing the field lets the next load request create a new task.
			mTaskLoadingWallpaperForMain = null;
		}

		
		@Override
		protected void onCancelled() {
			
			super.onCancelled();
		}
		
	}
	private TaskLoadingWallpaperForSides mTaskLoadingWallpaperForSides;
	/**
	 * Background pass that only cuts the side slices; it relies on the main bitmap being loaded
	 * already, or it requests that load.
	 */
	private class TaskLoadingWallpaperForSides extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPostExecute(Void result) {
			
			super.onPostExecute(result);
			
			// Clearing the field re-enables loadSideWallpapersThroughThread, which starts nothing
			// while this field is set.
			mTaskLoadingWallpaperForSides = null;
		}


		@Override
		protected Void doInBackground(Void... arg0) {
			Thread.currentThread().setName("TaskLoadingWallpaperForSides");
			try {
				if(mWorkspace != null && !mWorkspace.isAllLandscape()) loadSideWallpapers();
			} catch(Error e) {
				// Logs the message, cause and class as text instead of passing the throwable.
				Log.e("LoopingWallpaper", "An error occured and catched in TaskLoadingWallpaperForSides; " + e.getMessage() + "; " + e.getCause() + "; " + e.getClass()); 
			} catch(Exception e) {
				Log.e("LoopingWallpaper", "An exeption occured and catched in TaskLoadingWallpaperForSides", e);
			}
			
			return null;
		}
		
		protected void onCancelled() {
			
			super.onCancelled();
			
		}
		
	}
	
	/**
	 * Fallback transition duration for setScreenTransitionCurrentSpeed: (600 - 350) / 20 = 12 in
	 * integer math, plus 10, gives an alpha increment of 22 per frame.
	 */
	private final static int DURATION_FOR_SCROLLING = 350;
	/**
	 * Page count; startScrollLiveWallpaper uses it for an offset step of 1 / (n - 1), for example
	 * 0.25 with five pages.
	 */
	private int mNumOfPanel;
	
	/**
	 * Flag values summed by addHomeKeyHandleValue and reset to 0 by clearHomeKeyHandleValue.
	 * resume tests for the sum 7 + 11 = 18.
	 */
	static int FLAG_CLEAD = 0;
	static int HOMEKEY_REACHED_TO_ON_CREATE = 3;
	static int HOMEKEY_REACHED_TO_ON_NEW_INTENT = 7;
	static int HOMEKEY_REACHED_TO_ON_RESUME = 11;
	
	/**
	 * Set by setupValues from the real display metrics (height greater than width means portrait),
	 * not from the Configuration.
	 */
	private int mOrientation;
	private int mDifferntialWitScreenSize;
	/**
	 * After updateDesiredMinWidth this is either half of mDoubleWidthOfScreen or the whole of it.
	 */
	private int mDesiredMinWidth;
	/**
	 * Set to 1 or 2 in this class. Mode 2 blocks every background load; the translation helpers
	 * also test for 4.
	 */
	private int mLoopingMode;
	private int mWidthOfWallpaper;
	/**
	 * Twice the display width as computed by getDesiredScreenSize, for example 2160 for a
	 * 1080-pixel-wide portrait display.
	 */
	private int mDoubleWidthOfScreen;
	/**
	 * Amount added to sMaxAlphaValue on each frame of the fade that follows a release;
	 * setScreenTransitionCurrentSpeed keeps it at 20 or more.
	 */
	private int mIncrementForAlpha = 15;
	private static int sMagicNumberForAlpha = 7;
	/**
	 * Static, so it is shared by every instance. It starts at 262, is reset to getAlpha on
	 * ACTION_UP, and grows by mIncrementForAlpha on each drawn frame.
	 */
	private static int sMaxAlphaValue = 255 + sMagicNumberForAlpha;
	
	private boolean mLoopable;
	private boolean mIsFixedWallpaper;
	/**
	 * Only the values 1.0 and 0.0 start stepping in the live-wallpaper runnable and in
	 * startScrollLiveWallpaper; any other value leaves the offset where it is.
	 */
	private float mFinalHorizontalWallpaperOffset;
	/**
	 * -1 means no release is pending. 2 means the release came at or past the right end, and 1
	 * means at or below zero; touchEventOwn sets it.
	 */
	private int mDirection;
	private Paint mPaintMain;
	private Paint mPaintLeft;
	private Paint mPaintRight;
	private int mMaxScrollXOfWorkspace;
	private int mScrollXOfWorkspace;
	/**
	 * Last action recorded by touchEventOwn. ACTION_UP enables the three-argument setAlphas, and
	 * ACTION_DOWN turns off the jump filter in moveOffsetOfWallpaper.
	 */
	private int mTouchFlag;
	private float mLastesOffset = -1;
	private int mLastestAction = -1;
	/**
	 * Last offset accepted by moveOffsetOfWallpaper; -1 means no offset has been accepted yet, and
	 * the jump filter is then off.
	 */
	private float mPreviousOffset = -1;
	/**
	 * Equals mHeightOfStatusbar, which is stored negative, so bitmaps are drawn shifted up by the
	 * status bar height.
	 */
	private float mTranslationY;
	private int mHeightOfStatusbar;
	/**
	 * Non-zero only in landscape; dispatchDraw adds it to the display width when it checks a
	 * landscape bitmap.
	 */
	private int mHeightOfSystembar;
	private int mHeightOfDisplay;
	private int mWidthOfDisplay;
	/**
	 * Records the full width or height used when invalidate(l, t, r, b) receives a non-positive
	 * right or bottom.
	 */
	private int mWidthToInvalidate, mHeightToInvalidate;
	
	/**
	 * True when the live wallpaper belongs to one particular package; those wallpapers are driven
	 * page by page and not by the looping fade.
	 */
	private boolean mIsLiveWallpaperBasedOnPage;
	private boolean mIsLiveWallpaperMadeBaseOnPages = false;
	
	private Workspace mWorkspace;
	private WallpaperManager mWallpaperManager;
	/**
	 * Window token kept while attached; setIsFixedWallpaper uses it when no workspace is set.
	 */
	private IBinder mWindowToken;
	private static int sMagicNumofRight = 168;
	private String mLog = "";
	
	private float mOffsetInDips = -1;
	
	/**
	 * Guards setupValues so the display and bar sizes are read only once per initView.
	 */
	private boolean valuesInitialized = false; 
	
	private Launcher mLauncher;
	
	private Handler mHandler;
	private Runnable mRunnableSettingLiveWallpaperOffset;
	private float mRunnableScrollX;
	private float mCurrY;
	
	/**
	 * Workspace interpolator that receives the horizontal offsets. The handleCanvas methods and
	 * moveOffsetOfWallpaper dereference it without a null check, so it must be set before drawing
	 * past either end.
	 */
	private Workspace.WallpaperOffsetInterpolator mWallpaperOffset;
	
	private DisplayMetrics mDisplayMetrics;
	
	
	/**
	 * All three constructors finish in initView, which creates the cache and turns on the hardware
	 * layer.
	 */
	public LoopingWallpaper(Context context) {
		super(context);
		initView(context);
		
	}
	
	public LoopingWallpaper(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		
	}	
	
	public LoopingWallpaper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initView(context);
	}
	
	void setLauncher(Launcher ln) {
		mLauncher = ln;
		
	}

	/**
	 * Draws only when the workspace reports a portrait-shaped wallpaper, and the children are
	 * drawn only inside those branches. The bitmap is fetched from WallpaperManager on the UI
	 * thread if it is missing. In portrait it is drawn only when it is no wider than the display.
	 * In landscape it is drawn only when it is at least the display width plus the system bar. Its
	 * y position is the negative status bar height, for example -75 for a 75-pixel bar.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		
		boolean isPortraitWallpaper = false;
		if(mWorkspace != null) isPortraitWallpaper = mWorkspace.getPortraitWallpaper();
		
		if(isPortraitWallpaper && isPortraitWallpaper) {
			
			if(!isBitmapAvailable(mWallpaperBitmap) && getWallpaperManager() != null) {
				// forgetLoadedWallpaper releases the manager's own reference once this view holds
				// the bitmap.
				mWallpaperBitmap = mWallpaperManager.getBitmap();
				mWallpaperManager.forgetLoadedWallpaper();
			}
			
			if(isBitmapAvailable(mWallpaperBitmap) && mHeightOfStatusbar != 0) {
				
				if(mOrientation == Configuration.ORIENTATION_PORTRAIT) {
					
					if(mWallpaperBitmap.getWidth() <= mWidthOfDisplay) {
						
						try {
							canvas.drawBitmap(mWallpaperBitmap, 0, mHeightOfStatusbar, null);
							super.dispatchDraw(canvas);
						} catch(Exception e) {
							
						}
						
					}
					
				} else {
					
					if(mWallpaperBitmap.getWidth() >= mWidthOfDisplay + mHeightOfSystembar) {
						
						try {
							canvas.drawBitmap(mWallpaperBitmap, 0, mHeightOfStatusbar, null);
							super.dispatchDraw(canvas);
						} catch(Exception e) {
							
						}
						
					}
					
				}
				
			}
			
		}
		
	}

	/**
	 * Left empty: the wallpaper is drawn through dispatchDraw and through drawCanvas, which the
	 * workspace calls with its own canvas.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		
		super.onWindowFocusChanged(hasWindowFocus);
		
		if(hasWindowFocus) {
			// Gaining focus re-reads the display and wallpaper sizes and may start background
			// loads. mWorkspace is dereferenced next, so it must already be set.
			checkWallpaperDimensions();
			
			if(mWorkspace.isAllLandscape() && mWallpaperOffset != null) {
				
				// With an all-landscape workspace, the offsets are re-sent at the interpolator's
				// current X, and the stored Y offset becomes 0.
				mWorkspace.setWallpaperOffsets("onWindowFocusChanged()", mWallpaperOffset.getCurrX(), 0);
				
				if(mWorkspace.isAllLandscape()) {
					
					updateWallpaperOffsetY(0f);
					
				} else {
					
					updateWallpaperOffsetY(0.5f);
					
				}
				
			}
		}
		
	}
	
	/**
	 * Treats r as a width rather than a right edge and shifts the rectangle by this view's scroll.
	 * A non-positive r or b is replaced by the view's width or height. Example: l = 10, r = 0,
	 * width 1080, scroll 2160 invalidates x from 2170 to 3250.
	 */
	@Override
	public void invalidate(int l, int t, int r, int b) {
		
		if(r <= 0) {
			
			mWidthToInvalidate = r = getWidth();
			
		}
		
		if(b <= 0) {
			
			mHeightToInvalidate = b = getHeight();
			
		}
		
		super.invalidate(mScrollX + l, t, mScrollX + l + r, b);
		
	}
	
	@Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        // Keeps the token so setIsFixedWallpaper can set offsets through WallpaperManager when no
        // workspace is set.
        mWindowToken = getWindowToken();
    }
    
	@Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        mWindowToken = null;
    }	
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		
	}
	
	@Override
	@RemotableViewMethod
	public void setVisibility(int visibility) {
		
		super.setVisibility(visibility);
		
		
	}

	/**
	 * Shared by every constructor. The cache limit is 4 * 1024 * 1024 * 3 = 12,582,912 bytes,
	 * measured by sizeOf. Clearing valuesInitialized makes the next setupValues call read the
	 * display again.
	 */
	private void initView(Context context) {
		
		if(mAppCtx == null) mAppCtx = context.getApplicationContext();
		
		if(mWindowToken == null) mWindowToken = getWindowToken(); 


		
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
		
		// Cache sized in bytes (12 MB)
		mBitmapCache = new LruCache<String, Bitmap>(4 * 1024 * 1024 * 3) {
			
			@Override
			protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
				super.entryRemoved(evicted, key, oldValue, newValue);
				
			}
	
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
	
	
				// Entries are weighed by their pixel byte count, so a 2160 x 2340 RGB_565 side
				// slice counts 2 bytes per pixel; a null entry counts 0.
				return bitmap != null ? bitmap.getByteCount() : 0;
	
			}
	
		};
		
		valuesInitialized = false;
		
		
	}
	
	/**
	 * Called with the workspace and its largest scroll X. Only the workspace and the scroll limit
	 * are stored, plus the application context.
	 */
	void setupWorkspaceInfo(Context c, Workspace workspace, int maxScrollX) {
		mAppCtx = c.getApplicationContext();
		
		mMaxScrollXOfWorkspace = maxScrollX;
		mWorkspace = workspace;
		
		// A fully transparent background, so nothing is painted behind the wallpaper bitmaps this
		// view draws.
		setBackground(new ColorDrawable(0x00000000));
		
	}


	/**
	 * Stores only when the key is absent, so an existing entry under the same key is kept. That is
	 * why loadSideWallpapers clears the old sides before it adds new ones. Access is synchronized
	 * on the cache because loads and draws can reach it from different threads.
	 */
	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		
		if (key != null && getBitmapFromMemCache(key) == null && mBitmapCache != null && bitmap != null) {
			
			synchronized(mBitmapCache) {
				
				mBitmapCache.put(key, bitmap);
				
			}
			
		}
		
	}

	/**
	 * A null key or a missing cache does nothing; the removal is synchronized like the other cache
	 * calls.
	 */
	private void removeBitmapCached(String key) {
		
		if(mBitmapCache != null) {
			
			if(isItNull(key, "key, removeBitmapCached()")) return;
			
			synchronized(mBitmapCache) {
				
				mBitmapCache.remove(key);
				
			}
			
		}
		
	}
	
	/**
	 * Returns null when the cache is missing, the key is null, or nothing is stored under the key.
	 */
	private Bitmap getBitmapFromMemCache(String key) {

		Bitmap bitmap = null;

		if (mBitmapCache != null) {
			
			if(isItNull(key, "key, getBitmapFromMemCache()")) return null;
			
			synchronized(mBitmapCache) {
				
				bitmap = mBitmapCache.get(key);
				
			}
			
		}

		return bitmap;

	}
	
	/**
	 * Needs mWorkspace. When the home-key value is exactly 18, the wallpaper type is recomputed
	 * only when the cached state looks stale: no live wallpaper but the main bitmap is missing or
	 * not flagged as an image, or a live wallpaper while flagged as an image. Any other home-key
	 * value always recomputes.
	 */
	void resume() {
		
		if(isItNull(mWorkspace, "mWorkspace, LoopingWallpaper.resume()")) return;
		
		
		if(mHomeKeyHandleValue == (HOMEKEY_REACHED_TO_ON_NEW_INTENT + HOMEKEY_REACHED_TO_ON_RESUME)) {
			
			if(mWorkspace.getWallpaperManager().getWallpaperInfo() == null) {
				
				if(isMainWallpaperNull()) {
					
					getTypeOfWallpaper();
					
				}else {
					
					if(!getIsItImageWallpaper()) getTypeOfWallpaper();
						
				}
				
				if(isMainWallpaperNull() || !getIsItImageWallpaper()) getTypeOfWallpaper();
				
			}else {
				
				if(getIsItImageWallpaper()) getTypeOfWallpaper();
				
			}
			
		}else {
			getTypeOfWallpaper();
			
		}
		
		
	}
	
	/**
	 * Runs only while the workspace is scrolled past an end. First, when a side slice is missing,
	 * recycled or smaller than the display, it asks for a side load; that request is itself
	 * guarded by mode, loopable, fixed and a running task. Then it draws the left or right
	 * overscroll.
	 */
	private void onDrawOwn(Canvas canvas) {
		
		if((mScrollXOfWorkspace < 0 || mScrollXOfWorkspace > mMaxScrollXOfWorkspace)
				&& mWorkspace != null && !mWorkspace.isAllLandscape() && (!isBitmapAvailable(mLeftWall) || !isBitmapAvailable(mRightWall) || !isBitmapCorrectSize(mLeftWall) || !isBitmapCorrectSize(mRightWall))) {
			
			try {
				loadSideWallpapersThroughThread();
			} catch(Exception | Error e) {
				
			}
			
		}
		
			
			if (mWorkspace != null && !mWorkspace.isAllLandscape()) {
				
				if (mScrollXOfWorkspace < 0) {
					handleCanvasLeft(canvas);
				} else if (mScrollXOfWorkspace > mMaxScrollXOfWorkspace) {
					
					handleCanvasRight(canvas);
					
				}
				
			}
			
			
			
		
	}
	
	/**
	 * Stores the scroll values before the visibility check, so offsets stay current even while
	 * this view is GONE. It draws only when scrollX is outside 0 to maxX.
	 */
	void drawCanvas(Canvas canvas, int scrollX, int maxX) {
		
		mScrollXOfWorkspace = scrollX;
		mMaxScrollXOfWorkspace = maxX;
		
		if(getVisibility() == View.GONE) return;
		
		boolean run = false;
		
		if(mScrollXOfWorkspace < 0 || mScrollXOfWorkspace > mMaxScrollXOfWorkspace) run = true;

		if(run) onDrawOwn(canvas);
		
	}
		
	/**
	 * Draws one wallpaper bitmap into a display-sized clip centred in the current clip bounds. In
	 * the spring-loaded add or edit states, the clip is set and restored but nothing is drawn.
	 * When the argument is the same object as one of the three fields, the cached bitmap under
	 * that field's key is used if there is one.
	 */
	private void drawCanvasWithBitmap(Canvas canvas, Bitmap bitmap, Paint paint, float translationX, float translationY) {
		
		
		boolean isListPopuped = false;
		
		if(mLauncher != null) {
			Launcher.SpringLoadedState state = mLauncher.getSpringLoadedState();
			if(state == Launcher.SpringLoadedState.SPRING_LOADED_ADD || state == Launcher.SpringLoadedState.SPRING_LOADED_EDIT) {
				
				isListPopuped = true;
				
			}
			
		}
		
		if(isBitmapAvailable(bitmap)) {
			
			if(bitmap == mWallpaperBitmap) {
				
				Bitmap cached = getBitmapFromMemCache("mWallpaperBitmap");
				
				if(cached != null) {
					
					bitmap = cached;
					
				}else {
					
					bitmap = mWallpaperBitmap;
					
				}
				
			}else if(bitmap == mLeftWall) {
				
				Bitmap cached = getBitmapFromMemCache("mLeftWall");
				
				if(cached != null) {
					
					bitmap = cached;
					
				}else {
					
					bitmap = mLeftWall;
					
				}
				
			}else if(bitmap == mRightWall) {
				
				Bitmap cached = getBitmapFromMemCache("mRightWall");
				
				if(cached != null) {
					
					bitmap = cached;
					
				}else {
					
					bitmap = mRightWall;
					
				}
				
			}
			
			// The clip starts at the workspace scroll, so it tracks the page currently shown on
			// screen.
			float clipStartX = mScrollXOfWorkspace;
			float clipEndX = clipStartX + mWidthOfDisplay;

			
			canvas.save();
			
			
			
			// Clip to a display-sized area centered in the current clip bounds
			Rect clipBound = canvas.getClipBounds();
			int left = (int)clipStartX;
			// Example: clip bounds 1080 wide and a 1080-pixel display give left = scroll + 0; a
			// 1200-wide clip gives left = scroll + 60.
			left += (clipBound.right - clipBound.left - mWidthOfDisplay) / 2;
			int top = (clipBound.bottom - clipBound.top - mHeightOfDisplay) / 2;
			RectF clip = new RectF(left, top, left + mWidthOfDisplay, top + mHeightOfDisplay);
			// REPLACE discards the existing clip, so the bitmap may cover areas outside the
			// previous clip. The save and restore around this keep that change local.
			canvas.clipRect(clip, Region.Op.REPLACE);
			
			
			if(isBitmapAvailable(bitmap) && !isListPopuped) {
				
				
				try {
					
					// clipBound was read before clipRect, so x measures from the new clip's right
					// edge to the old one's. Example: 1080 - 780 + translationX = 300 +
					// translationX.
					float x = (int)(clipBound.right - clip.right + translationX);
					
					// The bitmap is centred vertically with integer division, then moved by
					// translationY. Example: clip height 2340, bitmap 2400, translationY -75 gives
					// y = -75 + (-30) = -105.
					float y = translationY + ((clipBound.bottom - clipBound.top - bitmap.getHeight()) / 2);
					
					canvas.drawBitmap(bitmap, x, y, paint);
					
				} catch(IllegalArgumentException | NullPointerException e) {
					
					
				}
				
			}
			
			canvas.restore();
			
		}

	}
	
	/**
	 * Handles scroll below zero. With mDirection 2, the fade is the release animation: alpha comes
	 * from the growing sMaxAlphaValue and the left slice is drawn. Otherwise alpha follows the
	 * overscroll distance and the right slice is drawn. Both paths feed moveOffsetOfWallpaper.
	 */
	private void handleCanvasLeft(Canvas canvas) {

		// Example: scroll -300, max 4320, display 1080 gives oneTenth 432, ratio 2.5 and offset
		// -120 / 4320 ≈ -0.028.
		float offset = getWallpaperOffsetX(mScrollXOfWorkspace);


		if (mDirection == 2) {
			
			float translationX = getTranslationOfX(mScrollXOfWorkspace, mDirection);
			
			// Each call raises the shared starting value, so a release fades in over about (255 -
			// start) / increment frames, for example 12 frames from 0 at 22.
			sMaxAlphaValue += mIncrementForAlpha;
			
			int alpha = sMaxAlphaValue;			
						
			setAlphas(alpha, mDirection, mTouchFlag);
			
			drawCanvasWithBitmap(canvas, mLeftWall, mPaintLeft, translationX, mTranslationY);
			
			offset += 0.1f;
      
			// At full alpha, the offset is forced without the jump filter. Below full alpha it is
			// pushed near the far end, capped at 1.0, and filtered.
			if (alpha >= 255) {
				
				moveOffsetOfWallpaper(offset, true);
				
			} else {
				
				offset += 0.90909094f;
				if(offset > 1.0f) offset = 1.0f;
				
				moveOffsetOfWallpaper(offset, false);
				
			}
			
		} else {
			
			float translationX = getTranslationOfX(mScrollXOfWorkspace);

			int alpha = getAlpha(mScrollXOfWorkspace);
			
			// Adding 10 above 245 makes alpha reach 255 at 246, so the full-alpha branch is taken
			// slightly earlier than the clamp alone would allow.
			if ( alpha > 245 )
				alpha += 10;
						
			setAlphas(alpha);
			
			drawCanvasWithBitmap(canvas, mRightWall, mPaintRight, translationX, mTranslationY);
						
			if (alpha >= 255) {
				
				// At full alpha, the offset is set to 0.90909094 and forced through.
				moveOffsetOfWallpaper(0.90909094f, true);
				
			} else {
				
				
				// When the interpolator already sits within 0.01 of 0.90909094, the base offset is
				// lifted by that value; otherwise it is lifted by 0.1. It is then clamped to at
				// least 0.
				if(Math.abs(mWallpaperOffset.getCurrX() - 0.90909094f) <= 0.01f) {
					offset += Math.min(0.90909094f, mWallpaperOffset.getCurrX());
					
				}else {
					
					offset += 0.1f;
					
				}
				
				if(offset < 0) offset = 0;
				
				if(mPreviousOffset == 0.90909094f && mPreviousOffset == 0.1f) {
					
					moveOffsetOfWallpaper(offset, false);
					
				}else {
					
					moveOffsetOfWallpaper(offset, true);
					
				}
				
			}
			
		}

	}

	/**
	 * Mirror of handleCanvasLeft for scroll past the maximum. mDirection 1 runs the release fade
	 * on the right slice; otherwise the distance-based fade draws the left slice.
	 */
	private void handleCanvasRight(Canvas canvas) {

		float offset = getWallpaperOffsetX(mScrollXOfWorkspace);



		if (mDirection == 1) {
			
			float translationX = getTranslationOfX(mScrollXOfWorkspace, mDirection);
			
			sMaxAlphaValue += mIncrementForAlpha;
			
			int alpha = sMaxAlphaValue;			
			
			
			setAlphas(alpha, mDirection, mTouchFlag); 
			
			drawCanvasWithBitmap(canvas, mRightWall, mPaintRight, translationX, mTranslationY);
			
			// In the release fade the base offset is lifted by 0.90909094. At full alpha it is
			// lifted again and capped at 0.90909094 before a forced move; below full alpha it gets
			// a further 0.1 and is filtered.
			offset += 0.90909094f;

			if (alpha >= 255) {
				
				
				if(Math.abs(mWallpaperOffset.getCurrX() - 0.90909094f) <= 0.01f) {
					offset += Math.min(0.90909094f, mWallpaperOffset.getCurrX());
					
				}else {
					
                    offset += 0.90909094f;

					
				}
				
				if(offset > 0.90909094f) offset = 0.90909094f;
				
				moveOffsetOfWallpaper(offset, true);
				
			} else {
				
				offset += 0.1f;
				
				moveOffsetOfWallpaper(offset, false);
				
			}
			
		} else {
			
			float translationX = getTranslationOfX(mScrollXOfWorkspace);

			int alpha = getAlpha(mScrollXOfWorkspace);
			
			if ( alpha > 245 ) alpha +=10;
			
			setAlphas(alpha);
			
			drawCanvasWithBitmap(canvas, mLeftWall, mPaintLeft, translationX, mTranslationY);
			
			if (alpha >= 255) {
				
				// At full alpha the offset is set to 0.1 and forced through.
				moveOffsetOfWallpaper(0.1f, true);
				
			} else {
				
				
				if(Math.abs(mWallpaperOffset.getCurrX() - 0.90909094f) <= 0.01f) {
					offset += Math.min(0.90909094f, mWallpaperOffset.getCurrX());
					
				}else {
					
					offset += 0.90909094f;
					
				}
				
				// Capped at 1.0 before the filtered move, so small overscrolls stay near the top
				// of the offset range.
				if(offset > 1.0f) offset = 1.0f;
				
				moveOffsetOfWallpaper(offset, false);
				
			}
			
		}
		
	}

	/**
	 * Records a state change only when the previous recorded action was DOWN or the action
	 * differs. A repeated non-DOWN action, such as MOVE after MOVE, returns false and changes
	 * nothing. On UP it picks the fade direction and seeds the alpha from the current overscroll.
	 * Example: release at 4400 with max 4320 gives direction 2 and alpha 80 / 2.6 = 30.
	 */
	boolean touchEventOwn(MotionEvent ev) {

		boolean consumed = true;
		int action = ev.getAction();

		if ((mLastestAction == MotionEvent.ACTION_DOWN) || (action != mLastestAction)) {

			mTouchFlag = action;

			mDirection = -1;
			
			if (action == MotionEvent.ACTION_UP) {
				
				
				// The right-end test comes first, so with a maximum of 0 a release at 0 gives
				// direction 2.
				if (mScrollXOfWorkspace >= mMaxScrollXOfWorkspace) mDirection = 2;
				else if (mScrollXOfWorkspace <= 0) mDirection = 1;

				sMaxAlphaValue = getAlpha(mScrollXOfWorkspace);
				
			}

			mLastestAction = action;

		}else {
			
			consumed = false;
			
		}

		return consumed;
	}	

	/**
	 * Maps a scroll position to a wallpaper offset. Past the maximum, only the distance beyond it
	 * is used. The tenth is computed in integer division before widening to float. With a maximum
	 * of 0 the result is NaN, since the ratio becomes infinite and then 0 is divided by 0.
	 */
	private float getWallpaperOffsetX(float scrollX) {

		float oneTenth = mMaxScrollXOfWorkspace / 10;

		float ratioScaled = mWidthOfDisplay / oneTenth;

		float modifiedScrollX = scrollX;
		if(scrollX > mMaxScrollXOfWorkspace) modifiedScrollX = scrollX - mMaxScrollXOfWorkspace;
		
		float newWMOffset = (modifiedScrollX / ratioScaled) / mMaxScrollXOfWorkspace;
		
		
		return newWMOffset;

	}

	/**
	 * Alpha grows by 1 for every 2.6 pixels of overscroll, clamped to 0 to 255. Example: 300
	 * pixels gives 115, and 663 pixels reaches 255. Inside the range, x minus the maximum is not
	 * positive, so alpha is 0.
	 */
	private int getAlpha(float scrollX) {

		float x = scrollX;

		if (x < 0)
			x *= -1;
		else
			x -= mMaxScrollXOfWorkspace;

		int alpha = (int) (x / 2.6f);

		if (alpha > 255)
			alpha = 255;
		else if (alpha < 0)
			alpha = 0;

		return alpha;

	}

	/**
	 * Overscroll distance divided by 2.56; 256 pixels gives 100. A scroll inside the range is not
	 * reduced, so 2000 gives 781.25.
	 */
	private float getOutBoundOffset(float scrollX) {

		float x = scrollX;

		if (x < 0)
			x *= -1;
		else if (x > mMaxScrollXOfWorkspace)
			x -= mMaxScrollXOfWorkspace;

		float modifiedOffset = x / 2.56f;

		return modifiedOffset;

	}

	/**
	 * Horizontal position of the slice during the release fade. The formulas read the
	 * mScrollXOfWorkspace field; scrollX is only returned as-is when no branch matches. Example:
	 * direction 1, portrait, mode 1, scroll -256, double width 2160 gives -256 - 25 - 261 = -542.
	 */
	private float getTranslationOfX(float scrollX, int direction) {

		float trX = scrollX;

		if (direction == 2) {
			if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {

				if (mLoopingMode == 4) {
					trX = mScrollXOfWorkspace + getOutBoundOffset(mScrollXOfWorkspace) / 4 - mDoubleWidthOfScreen / 2;
				} else {

					trX = mScrollXOfWorkspace
							+ getOutBoundOffset(mScrollXOfWorkspace) / 4 - mDoubleWidthOfScreen / 20;
				}

			} else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {

				if (mLoopingMode == 4) {
					trX = mScrollXOfWorkspace - mWidthOfDisplay + getOutBoundOffset(mScrollXOfWorkspace) / 4;
				} else {

					trX = mScrollXOfWorkspace
							+ getOutBoundOffset(mScrollXOfWorkspace) / 4 - mDoubleWidthOfScreen / 20;
				}

			}

		} else if (direction == 1) {

			if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
				if (mLoopingMode == 4) {
					trX = mScrollXOfWorkspace - getOutBoundOffset(mScrollXOfWorkspace) / 4;
				} else {
					trX = mScrollXOfWorkspace - getOutBoundOffset(mScrollXOfWorkspace) / 4
							- mDoubleWidthOfScreen / 8.275862f;
				}
			} else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {

				trX = mScrollXOfWorkspace - getOutBoundOffset(mScrollXOfWorkspace) / 4 - mDoubleWidthOfScreen / 11f;

			}
		}

		return trX;
	}

	/**
	 * Position of the slice for the distance-based fade. Example, left side in portrait with mode
	 * 1: scroll -256 and double width 2160 give -256 + 25 - 366.1 = -597.1. In landscape with mode
	 * 1 it shifts by -w + w / 1.5, which is -780 for w = 2340. On the right side it only subtracts
	 * a quarter of the overscroll.
	 */
	private float getTranslationOfX(float scrollX) {
		float trX = scrollX;
		if (scrollX < 0) {
			if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {

				if (mLoopingMode == 4) {
					trX = mScrollXOfWorkspace - mWidthOfDisplay + getOutBoundOffset(mScrollXOfWorkspace) / 4;
				} else {
					trX = mScrollXOfWorkspace
							+ getOutBoundOffset(mScrollXOfWorkspace) / 4 - mDoubleWidthOfScreen / 5.9f;
				}

			} else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {

				if (mLoopingMode == 4) {

					trX = mScrollXOfWorkspace - mWidthOfDisplay + getOutBoundOffset(mScrollXOfWorkspace) / 4;
				} else {

					trX = mScrollXOfWorkspace
							+ (-mWidthOfDisplay + mWidthOfDisplay / 1.5f)
							+ getOutBoundOffset(mScrollXOfWorkspace) / 4;
				}

			}
		} else if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
			trX -= getOutBoundOffset(mScrollXOfWorkspace) / 4;
		} else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {

			trX -= getOutBoundOffset(mScrollXOfWorkspace) / 4;

		}

		return trX;
	}

	/**
	 * Splits the clamped alpha between the two paints so that they sum to 255. Example: alpha 115
	 * below zero gives the left paint 140 and the right paint 115; past the maximum the two values
	 * swap.
	 */
	private void setAlphas(int alpha) {
		int alphaValue = alpha;
		if (alphaValue > 255)
			alphaValue = 255;
		else if (alphaValue < 0)
			alphaValue = 0;
		
		if (mScrollXOfWorkspace < 0) {
			if(mPaintLeft != null) mPaintLeft.setAlpha(255 - alphaValue);
			if(mPaintRight != null) mPaintRight.setAlpha(alphaValue);
		} else {
			if(mPaintLeft != null) mPaintLeft.setAlpha(alphaValue);
			if(mPaintRight != null) mPaintRight.setAlpha(255 - alphaValue);
			
		}
		
	}

	/**
	 * Changes the paints only after an ACTION_UP with direction 1 or 2; in any other case both
	 * alphas stay as they were.
	 */
	private void setAlphas(int alpha, int direction, int touchFlag) {

		int alphaValue = alpha;
		if (alphaValue > 255)
			alphaValue = 255;
		else if (alphaValue < 0)
			alphaValue = 0;

		
		if (direction == 2 && touchFlag == MotionEvent.ACTION_UP) {
			if(mPaintLeft != null)  mPaintLeft.setAlpha(alphaValue);
			if(mPaintRight != null) mPaintRight.setAlpha(255 - alphaValue);
			
		} else if(direction == 1 && touchFlag == MotionEvent.ACTION_UP){
			if(mPaintLeft != null) mPaintLeft.setAlpha(255 - alphaValue);
			if(mPaintRight != null) mPaintRight.setAlpha(alphaValue);
			
		}

	}

	/**
	 * Skips when the interpolator already holds the offset. Non-forced moves flip the previous
	 * value between 0.1 and 0.90909094, so a jump across the ends is measured against the opposite
	 * end; example: previous 0.1 becomes 0.90909094 and 0.95 passes with a difference of 0.041.
	 * Accepted values go to the interpolator and to the workspace, which gets 0.5 when the
	 * wallpaper is fixed. mWallpaperOffset and mWorkspace must be set.
	 */
	private void moveOffsetOfWallpaper(float offset, boolean forcedClear) {

		boolean can = true;
		
		if(mWallpaperOffset.getCurrX() == offset) can = false;
		
		if(can && !forcedClear) {
			
			if(mPreviousOffset == 0.90909094f) mPreviousOffset = 0.1f; 
			else if(mPreviousOffset == 0.1f) mPreviousOffset = 0.90909094f;
			
			// Right after a press the jump check is off.
			// Otherwise steps over 0.0942f are dropped: from 0.5, 0.59 passes and 0.6 is rejected.
			if(mTouchFlag == MotionEvent.ACTION_DOWN) mPreviousOffset = -1f;
			
			// Ignore jumps that are too large compared to the previous offset
			if(mPreviousOffset != -1 && Math.abs(offset - mPreviousOffset) > 0.0942f) can = false;
			
			
		}
		
		if(can) {
			
			// Recorded only on acceptance, so a rejected jump leaves the reference point unchanged
			// for the next frame.
			mPreviousOffset = offset;
			
			
			mWallpaperOffset.setHorizontalWallpaperOffset(offset);
			
			
			if(!mWorkspace.isAllLandscape()) {
				if(mIsFixedWallpaper) {
					mWorkspace.setWallpaperOffsets("moveOffsetOfWallpaper", 0.5f);
				}else {
					mWorkspace.setWallpaperOffsets("moveOffsetOfWallpaper", offset);
				}
			}
				
			
			mLastesOffset = offset;
			
		}
		
	}

	/**
	 * Clears the wallpapers first, while getWallpaperManager can still reach the manager through
	 * the workspace or context, and then drops every reference. The task fields are set to null
	 * but the tasks are not cancelled.
	 */
	void destroy() {
		
		clearWallpapers();

		
		mPaintMain = null;
		mPaintLeft = null;
		mPaintRight = null;
		
		
		mWallpaperManager = null;
		mWallpaperOffset = null;
		
		mRunnableSettingLiveWallpaperOffset = null;
		
		mAppCtx = null;
		
		mTaskLoadingWallpaper = null;
		mTaskLoadingWallpaperForMain = null;
		mTaskLoadingWallpaperForSides = null;
		
		mHandler = null;
		
		mWorkspace = null;
		mWindowToken = null;
		
    	destroyDrawingCache();
		
	}
	
	/**
	 * Removes pending posts before the handler reference is dropped. A later start creates a new
	 * Handler on the calling thread.
	 */
	void clearRunnableForLiveWallpaper() {
		
		if(mRunnableSettingLiveWallpaperOffset != null) {
			
			if(mHandler != null) mHandler.removeCallbacks(mRunnableSettingLiveWallpaperOffset);
			
			mHandler = null;
			
			mRunnableSettingLiveWallpaperOffset = null;
			
		}
		
	}
	
	/**
	 * Each cache entry is removed before its bitmap is recycled, so a draw never gets a recycled
	 * bitmap back from the cache under these keys.
	 */
	void clearSideWallpapers() {
		
		removeBitmapCached("mLeftWall");
		removeBitmapCached("mRightWall");
		recycleBitmap(mLeftWall);
		mLeftWall = null;
		recycleBitmap(mRightWall);
		mRightWall = null;
		
	}
	
	void clearMainWallpaper() {
		
		removeBitmapCached("mWallpaperBitmap");
		recycleBitmap(mWallpaperBitmap);
		mWallpaperBitmap = null;
		
	}
	
	/**
	 * Also resets the live-wallpaper flags, so isItMultiPhoto queries the manager again on its
	 * next call.
	 */
	void clearWallpapers() {
		
		
		if(getWallpaperManager() != null) mWallpaperManager.forgetLoadedWallpaper();
		
		mWallpaperInfo = null;
		mIsLiveWallpaperBasedOnPage = false;
		
		
		clearMainWallpaper();
		clearSideWallpapers();
		
	}
	
	Bitmap getMainWallpaper() {
		return mWallpaperBitmap;
	}
	
	int getHeightOfSystembar() {
		return mHeightOfSystembar;
	}
	
	/**
	 * Fetched lazily from the workspace, then the application context, then the view's own
	 * context, and cached. Once found it stays until destroy clears it; null means none of the
	 * three was available.
	 */
	WallpaperManager getWallpaperManager() {
		
		if(mWallpaperManager == null) {
			if(mWorkspace != null) {
				mWallpaperManager = mWorkspace.getWallpaperManager();
			}else if(mAppCtx != null){
				mWallpaperManager = (WallpaperManager)mAppCtx.getSystemService(Context.WALLPAPER_SERVICE);
			}else if(mContext != null){
				mWallpaperManager = (WallpaperManager)mContext.getSystemService(Context.WALLPAPER_SERVICE);
			}else {
				Log.e("LoopingWallpaper", "getWallpaperManager() Can't retrieve wallpaper manager. Everything is null!");
			}
		}
		
		return mWallpaperManager;
		
	}
	
	/**
	 * Starts from the manager's desired size, then replaces it with the workspace's current
	 * wallpaper size. For a portrait-shaped size, a width of 0 or less gives twice the display
	 * width and any other width is used directly. A landscape-shaped size gives doubleWidth.
	 * Examples: 1080 x 2340 gives 1080, and 3000 x 2000 gives doubleWidth. mWorkspace must be set.
	 */
	private int getCurrentWallpaperSize(int desiredMinWidth, int doubleWidth) {
		
		if(getWallpaperManager() != null) {
			
			int[] wh = new int[2];
			int minWidth = getDesireMinimumWidthOfWallpaperManager();
			int minHeight = mWallpaperManager.getDesiredMinimumHeight();
			
			wh[0] = minWidth;
			wh[1] = minHeight;
			
			int newDesiredMinWidth = desiredMinWidth;
			
			try {
				wh = mWorkspace.getCurrentWallpaperSize();
			} catch(NoSuchMethodError e) {
				Log.e("LoopingWallpaper", "Need to be added getCurrentWallpaperSize in WallpaperManager");
			}
			
			if(wh[0] < wh[1]) {
				
				if(wh[0] <= 0) {
					
					newDesiredMinWidth =  mWidthOfDisplay * 2;
					
				}else {
					
					if(wh[0] != desiredMinWidth) newDesiredMinWidth = wh[0];
					
				}
				
			}else {
				
				newDesiredMinWidth = doubleWidth;
				
			}
			
			desiredMinWidth = newDesiredMinWidth;
			
		}
		
		return desiredMinWidth;
		
	}
	
	/**
	 * A width strictly between half and the full double width, or at most half, becomes mode 2 at
	 * half. Only widths of at least the double width become mode 1 at the full double width.
	 * Examples with a double width of 2160: 1620 and 1080 give mode 2 at 1080; 2160 gives mode 1
	 * at 2160.
	 */
	void updateDesiredMinWidth(int current, int doubleWidth) {
		
		mDesiredMinWidth = current;
		mDoubleWidthOfScreen = doubleWidth;
		int modified = mDesiredMinWidth;
		
		modified = getCurrentWallpaperSize(current, doubleWidth);
		
		if(mDesiredMinWidth != modified) mDesiredMinWidth = modified; 
		
		if(mDesiredMinWidth > mDoubleWidthOfScreen >> 1 && mDesiredMinWidth < mDoubleWidthOfScreen) {
			
			// Uses mWidthOfWallpaper from the last main load, which is 0 before any load.
			mDifferntialWitScreenSize = mDoubleWidthOfScreen - mWidthOfWallpaper;
			mLoopingMode = 2;
			mDesiredMinWidth = mDoubleWidthOfScreen >> 1;
			
		}else {
			
			mLoopingMode = 1;
			
			if(mDesiredMinWidth <= mDoubleWidthOfScreen >> 1) {
				mLoopingMode = 2;
				
				mDesiredMinWidth = mDoubleWidthOfScreen >> 1;
				
			}else if(mDesiredMinWidth >= mDoubleWidthOfScreen) {
				mLoopingMode = 1;
				
				mDesiredMinWidth = mDoubleWidthOfScreen;
				
			}else if(mDesiredMinWidth >= mDoubleWidthOfScreen >> 1) {
				mLoopingMode = 1;
				
				mDesiredMinWidth = mDoubleWidthOfScreen;
				
			}
			
		}
		
	}
	
	void updateOffsetInDips(float value) {
		mOffsetInDips = value;
	}
	
	void updateFinalHorizontalWallpaperOffset(float value) {
		mFinalHorizontalWallpaperOffset = value;
	}
	
	void updateWallpaperOffsetY(float value) {
		mCurrY = value;
	}	
	
	// Truncates the value to one decimal place
	static float convertFormat(float value) {
		// Example: 0.6000000238 gives 6 and then 0.6. Negative values truncate toward zero, so
		// -0.25 gives -0.2.
		int x10 = (int) (value * 10);
		
		return x10 / 10f;
	}
	
	
	/**
	 * Builds the runnable that steps mRunnableScrollX by 0.2 toward 1.0 or 0.0 and reposts itself
	 * every 10 ms until it gets there. It sets flicking true while moving and false at the end.
	 * Each run truncates the value to one decimal and pushes it to the interpolator and to the
	 * workspace with mCurrY. Example: starting at 0 it passes 0.2, 0.4, 0.6 and 0.8 and stops on
	 * the fifth run at 1.0.
	 */
	void makeRunnableForLiveWallpaper() {
		
		if(mHandler == null) mHandler = new Handler();
		
		mRunnableSettingLiveWallpaperOffset = new Runnable() {
			
					public void run() {

						if(mFinalHorizontalWallpaperOffset == 1.0f) {
							
							if (mRunnableSettingLiveWallpaperOffset != null) {

								// Updates are synchronized on the runnable itself;
								// startScrollLiveWallpaper locks the same object when it sets the
								// starting value.
								synchronized(mRunnableSettingLiveWallpaperOffset) {
									
									mRunnableScrollX += 0.2f;
									
								}
								if (mRunnableScrollX < 1.0f) {
									
									if (mHandler != null) mHandler.postDelayed(mRunnableSettingLiveWallpaperOffset, 10);

									if (mWallpaperOffset != null) mWallpaperOffset.setLiveWallpaperIsFlicking(true);

									
								} else {
									
									if (mWallpaperOffset != null) mWallpaperOffset.setLiveWallpaperIsFlicking(false);

									
								}

							}
							
						} else if (mFinalHorizontalWallpaperOffset == 0.0f) {
							
							if (mRunnableSettingLiveWallpaperOffset != null) {

								synchronized(mRunnableSettingLiveWallpaperOffset) {
									
									mRunnableScrollX -= 0.2f;
									
								}
								if (mRunnableScrollX > 0.0f) {
									
									if (mHandler != null) mHandler.postDelayed(mRunnableSettingLiveWallpaperOffset, 10);

									if (mWallpaperOffset != null) mWallpaperOffset.setLiveWallpaperIsFlicking(true);

									
								} else {
									
									if (mWallpaperOffset != null) mWallpaperOffset.setLiveWallpaperIsFlicking(false);

								}

							}
							
						}
						
						// Runs even when the final offset is neither 0 nor 1, in which case the
						// current value is pushed once without stepping.
						if (mRunnableSettingLiveWallpaperOffset != null) {

							synchronized(mRunnableSettingLiveWallpaperOffset) {
								
								mRunnableScrollX = convertFormat(mRunnableScrollX);
								
							}
							
							if (mWallpaperOffset != null) mWallpaperOffset.setHorizontalWallpaperOffset(mRunnableScrollX);

							if (mWorkspace != null && !mWorkspace.isAllLandscape()) {
								
								mWorkspace.setWallpaperOffsets("makeRunnableForLiveWallpaper", mRunnableScrollX, mCurrY);
								
							}

						}
						
					}
					
				};
	}
	
	/**
	 * Page-based live wallpapers jump straight to offset 0 or 1, or to -1 when the final offset is
	 * neither, and get offset steps of 1 / (panels - 1); with one panel that step is infinity.
	 * Other live wallpapers start the runnable from the opposite end, so it animates across the
	 * full range.
	 */
	void startScrollLiveWallpaper() {
		
		
		if(mIsLiveWallpaperBasedOnPage) {
			
			float offsetToGo = -1;
			if(mFinalHorizontalWallpaperOffset == 1.0f) {
				
				offsetToGo = 1;
				
			}else if(mFinalHorizontalWallpaperOffset == 0.0f) {
				
				offsetToGo = 0;
				
			}
			
			
			mWallpaperOffset.setHorizontalWallpaperOffset(offsetToGo);
			
			
			if(!mWorkspace.isAllLandscape()) mWorkspace.setWallpaperOffsets("startScrollLiveWallpaper", offsetToGo, mCurrY);
			
			if(offsetToGo == 0 || offsetToGo == 1) {
				
				
				if(!mWorkspace.isAllLandscape() && getWallpaperManager() != null) {
					mWallpaperManager.setWallpaperOffsetSteps(1 / (float)(mNumOfPanel - 1), 1);
					
				}
			}
			
		}else {
			
			if (mRunnableSettingLiveWallpaperOffset == null) makeRunnableForLiveWallpaper();
			
			if (mFinalHorizontalWallpaperOffset == 1.0f) {
				
				synchronized(mRunnableSettingLiveWallpaperOffset) {
					
					mRunnableScrollX = 0.0f;
					
				}
				
			} else if (mFinalHorizontalWallpaperOffset == 0.0f) {
				
				synchronized(mRunnableSettingLiveWallpaperOffset) {
					
					mRunnableScrollX = 1.0f;
					
				}
				
			}
			
			mWallpaperOffset.setLiveWallpaperIsFlicking(true);
			
			if(mHandler == null) mHandler = new Handler();
			
			// Removing first keeps only one copy of the runnable queued, so two stepping loops
			// cannot run at once.
			mHandler.removeCallbacks(mRunnableSettingLiveWallpaperOffset);
			mHandler.post(mRunnableSettingLiveWallpaperOffset);
			
			
		}
		
	}
	
	void loadSideWallpapersIfNull() {
		
		
		// Loads sides only when looping is on, the wallpaper is not fixed, mode is not 2, and a
		// slice is missing, recycled or smaller than the display.
		if(mLoopingMode != 2 && mLoopable && !mIsFixedWallpaper && (!isBitmapAvailable(mLeftWall) || !isBitmapAvailable(mRightWall) || !isBitmapCorrectSize(mLeftWall) || !isBitmapCorrectSize(mRightWall))) {
			
			loadSideWallpapersThroughThread();
			
		}
		
		
	}
	
	/**
	 * Returns true whenever the bitmap was missing, even if the load guard then started no task.
	 * The live-wallpaper runnable is cleared in every case.
	 */
	boolean loadMainWallpaperIfNull() {
		boolean ret = false;
		
		if(!isBitmapAvailable(mWallpaperBitmap)) {
			loadMainWallpaperThroughThread();
			
			ret = true;
		}
		
		clearRunnableForLiveWallpaper();
		
		return ret;
	}
	
	void loadMainWallpaperThroughThread() {
		
		// AsyncTask.execute must be called on the UI thread, and onPreExecute runs on the calling
		// thread, so callers on a worker post here first.
		if(mLoopingMode != 2 && mLoopable && !mIsFixedWallpaper && mTaskLoadingWallpaperForMain == null) {
			
			mTaskLoadingWallpaperForMain = new TaskLoadingWallpaperForMain();
			mTaskLoadingWallpaperForMain.execute();
			
		}
		
	}
	
	void loadSideWallpapersThroughThread() {
		
		if(mLoopingMode != 2 && mLoopable && !mIsFixedWallpaper && mTaskLoadingWallpaperForSides == null) {
			
			mTaskLoadingWallpaperForSides = new TaskLoadingWallpaperForSides();
			mTaskLoadingWallpaperForSides.execute();
			
		}
		
	}
	
	private void loadWallpaperThroughAsyncTaskSeperated() {
		
		loadMainWallpaperThroughThread();
		
		// Repeats the mode and loopable tests; the fixed-wallpaper test is left to
		// loadSideWallpapersThroughThread.
		if(mLoopingMode != 2 && mLoopable) loadSideWallpapersThroughThread();
		
	}
	
	
	
	/**
	 * Runs on a worker thread and needs mLauncher. When the main bitmap is missing, it only
	 * requests that load and returns without slicing. Otherwise it cuts the two slices, hands them
	 * to the UI thread, then removes the main bitmap from the cache and recycles it. After that,
	 * loadMainWallpaperIfNull sees it as missing.
	 */
	private void loadSideWallpapers() throws Exception, Error{
		
		StringBuilder ex = new StringBuilder();
				
		if(mPaintLeft == null) mPaintLeft = new Paint(Paint.ANTI_ALIAS_FLAG);
		if(mPaintRight == null) mPaintRight = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		boolean done = false;
		
		if(!isBitmapAvailable(mWallpaperBitmap)) {
			done = true;
			
			// The main task checks the dimensions before it loads, so it starts on the UI thread
			// (this view is never attached, so its own post would never run).
			mLauncher.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadMainWallpaperThroughThread();
				}
			});
			
		}
		
		if(isBitmapAvailable(mWallpaperBitmap)) {
			
			mWidthOfWallpaper = mWallpaperBitmap.getWidth();
			int height = mWallpaperBitmap.getHeight();
			
			if(mLoopingMode != 2) {
				
				Bitmap.Config config = Bitmap.Config.RGB_565;
				
				// Each side wall covers two thirds of the main wallpaper, taken from the left and right ends
				final Bitmap left = Bitmap.createBitmap(mWallpaperBitmap, 0, 0, mWidthOfWallpaper / 3 * 2, height).copy(config, true);
				final Bitmap right = Bitmap.createBitmap(mWallpaperBitmap, mWidthOfWallpaper / 3, 0, (mWidthOfWallpaper / 3) * 2, height).copy(config, true);
				
				// On the UI thread, old sides leave the cache and are recycled first, so the new
				// ones can be stored under the same keys.
				mLauncher.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						clearSideWallpapers();
						mLeftWall = left;
						mRightWall = right;
						addBitmapToMemoryCache("mLeftWall", mLeftWall);
						addBitmapToMemoryCache("mRightWall", mRightWall);
					}
				});
				
				boolean isLeftNull = isItNull(left, "mLeftWall, loadSideWallpapers()");
				
				
				boolean isRightNull = isItNull(right, "mRightWall, loadSideWallpapers()");
				
				
			}
			
			// done is true only when the main bitmap was missing on entry; only the bitmap read in
			// this call is recycled.
			if(done) {
				
				if(getWallpaperManager() != null) mWallpaperManager.forgetLoadedWallpaper();
				
			}else {
				
				if(mBitmapCache != null) mBitmapCache.remove("mWallpaperBitmap");
				
				recycleBitmap(mWallpaperBitmap);
				
			}
			
		}else {
			
			if(done) {
				
				if(getWallpaperManager() != null) mWallpaperManager.forgetLoadedWallpaper();
				
			}
			
		}
		
	}

	/**
	 * Runs on a worker thread. It reads the bitmap, caps its width at the double screen width and
	 * picks the looping mode. Example with a double width of 2160: a 1620-wide bitmap gives mode
	 * 2; 2160 or 1080 falls through to the desired-width rules. If getBitmap returns null, the
	 * previous mWidthOfWallpaper is kept.
	 */
	private void loadMainWallpaper() throws Exception, Error {
		
		StringBuilder ex = new StringBuilder("");
		
		if(getWallpaperManager() != null) {
			Bitmap bitmap = null;
			
			mWallpaperBitmap = mWallpaperManager.getBitmap();
			
			if(mWallpaperBitmap != null) mWidthOfWallpaper = mWallpaperBitmap.getWidth();
			if(mWidthOfWallpaper > mDoubleWidthOfScreen) mWidthOfWallpaper = mDoubleWidthOfScreen;
			
			if(mWidthOfWallpaper > mDoubleWidthOfScreen >> 1 && mWidthOfWallpaper < mDoubleWidthOfScreen) {
				
				mDifferntialWitScreenSize = mDoubleWidthOfScreen - mWidthOfWallpaper;
				
				mLoopingMode = 2;
				
			}else {
				
				mLoopingMode = 1;
				
				if(mDesiredMinWidth <= mDoubleWidthOfScreen >> 1) {
					mLoopingMode = 2;
					
					mDesiredMinWidth = mDoubleWidthOfScreen >> 1;
					
				}else if(mDesiredMinWidth >= mDoubleWidthOfScreen) {
					mLoopingMode = 1;
					
					mDesiredMinWidth = mDoubleWidthOfScreen;
					
				}else if(mDesiredMinWidth >= mDoubleWidthOfScreen >> 1) {
					mLoopingMode = 1;
					
					// Unlike updateDesiredMinWidth, this branch sets half the double width while
					// staying in mode 1.
					mDesiredMinWidth = mDoubleWidthOfScreen >> 1;
					
				}
				
			}
			
			mWallpaperManager.forgetLoadedWallpaper();
			recycleBitmap(bitmap);
			
		}
		
	}
	
	/**
	 * Portrait uses the manager's desired width and landscape uses twice its desired height. Any
	 * other orientation, or an exception, gives 0.
	 */
	private int getDesireMinimumWidthOfWallpaperManager() {
		int desiredWidth = 0;
		
		if(getWallpaperManager() == null) {
			Log.e("LoopingWallpaper", "getDesireMinimumWidthOfWallpaperManager() Can't retrieve wallpaper manager!");
			
		} else {
			
			if(mOrientation == Configuration.ORIENTATION_PORTRAIT) {
				
				try {
					desiredWidth = mWallpaperManager.getDesiredMinimumWidth();
				} catch(Exception e) {
					
				}
				
			}else if(mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				
				try {
					desiredWidth = mWallpaperManager.getDesiredMinimumHeight() * 2;
				} catch(Exception e) {
					
				}
				
			}
			
		}
		
		return desiredWidth;
		
	}	
	
	/**
	 * Needs mLauncher. It reads the real display size and classifies the wallpaper by the
	 * workspace's current wallpaper size. Only a portrait-shaped size with a positive width uses
	 * the display width; everything else uses twice the display width. It sends that width to the
	 * workspace and suggests new desired dimensions to the manager when they differ. Example: a
	 * 3000 x 2000 image on a 1080-wide display gives 2160. It returns true whenever a manager is
	 * available.
	 */
	boolean checkWallpaperDimensions() {
		boolean correct = false;
		int height;
		int width;
		int wallpaperWidth;
		

		Display d = mLauncher.getWindowManager().getDefaultDisplay();
		if(mDisplayMetrics == null) mDisplayMetrics = new DisplayMetrics();
		d.getRealMetrics(mDisplayMetrics);
		
		boolean isPortraitScreen = mDisplayMetrics.widthPixels < mDisplayMetrics.heightPixels ? true : false;
		
		width = mDisplayMetrics.widthPixels;
		height = mDisplayMetrics.heightPixels;
		
		if(getWallpaperManager() != null) {
		
			int desiredWidth = mWallpaperManager.getDesiredMinimumWidth();
			int desiredHeight = mWallpaperManager.getDesiredMinimumHeight();
			
			mWallpaperInfo = mWallpaperManager.getWallpaperInfo();
			int[] wh = {0, 0};
			
			wh[0] = desiredWidth;
			wh[1] = desiredHeight;
			
			if(mWallpaperInfo == null) {
				
				try {
					
					wh = mWorkspace.getCurrentWallpaperSize();
					
				} catch(NoSuchMethodError e) {
					Log.e("LoopingWallpaper", "Need to be added getCurrentWallpaperSize in WallpaperManager");
				} catch(Exception | Error e) {
					
				}
				
				if(wh[0] < wh[1]) {
					
					if(wh[0] <= 0) {
						
						wallpaperWidth = width * 2;
						if(mWorkspace != null) mWorkspace.setPortraitWallpaper(false);
						
						
					}else {
						
						if(mWorkspace != null) mWorkspace.setPortraitWallpaper(true);
						wallpaperWidth = width;
						
					}
					
					if(mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						
						// In landscape a portrait-shaped wallpaper is sized from the swapped axes:
						// 1080 x 2340 metrics give 4680 wide and 2160 tall.
						wallpaperWidth = (int) (height * 2.0f);
						height = (int) (width * 2.0f);
						
					}
					
				}else {
					
					wallpaperWidth = width * 2;
					if(mWorkspace != null) mWorkspace.setPortraitWallpaper(false);
					
				}
				
			}else {
				
				wallpaperWidth = width * 2;
				
				if(mWorkspace != null) mWorkspace.setPortraitWallpaper(false);
				
			}
			
			if(!LoopingWallpaper.isItNull(mWorkspace, "mWorkspace, checkWallpaperDimensions() in LoopingWallpaper")) mWorkspace.setWallpaperWidth(wallpaperWidth);
			
			if(isPortraitScreen) {
				
				try {
					
					// && binds tighter than ||, so this suggests new sizes whenever the desired
					// width differs from wallpaperWidth, or from both the width and twice the
					// width, unless the workspace is all landscape.
					if((desiredWidth != width && desiredWidth != width * 2 || desiredWidth != wallpaperWidth)
							&& mWorkspace != null && !mWorkspace.isAllLandscape()) {
						
						Log.i("LoopingWallpaper", "Suggesting desired dimensions with " + wallpaperWidth + ", " + height);
						Class<?>[] methodParams = {int.class, int.class};
						Object[] objs = {new Integer(wallpaperWidth), new Integer(height)};
						// WorkspaceHelper.invoke is given a preferred method name and a fallback
						// name with the same arguments; any exception leads to the public
						// suggestDesiredDimensions in the catch block.
						WorkspaceHelper.invoke(mWallpaperManager, "suggestDesiredDimensionsNoCallbacks", methodParams, objs,
								"suggestDesiredDimensions", methodParams, objs);
						
						
						
					}
					
				}
				
				catch(Exception e) {
					Log.w("LoopingWallpaper", "Failed to set suggested desired dimentions through no-callbacks.", e);
					Log.w("LoopingWallpaper", "Suggesting desired dimensions with " + wallpaperWidth + ", " + height);
					mWallpaperManager.suggestDesiredDimensions(wallpaperWidth, height);
					
				}
				
			}else {
				
				try {
				
					if((desiredWidth != width && desiredWidth != width * 2 || desiredWidth != wallpaperWidth
							|| desiredHeight != height) && mWorkspace != null && !mWorkspace.isAllLandscape()) {
						
						Log.i("LoopingWallpaper", "Suggesting desired dimensions with " + wallpaperWidth + ", " + height);
						Class<?>[] methodParams = {int.class, int.class};
						Object[] objs = {new Integer(wallpaperWidth), new Integer(height)};
						WorkspaceHelper.invoke(mWallpaperManager, "suggestDesiredDimensionsNoCallbacks", methodParams, objs,
								"suggestDesiredDimensions", methodParams, objs);
						
						
						
					}
				
				}catch(Exception e) {
					
					Log.w("LoopingWallpaper", "Failed to set suggested desired dimentions through no-callbacks.", e);
					Log.w("LoopingWallpaper", "Suggesting desired dimensions with " + wallpaperWidth + ", " + height);
					mWallpaperManager.suggestDesiredDimensions(wallpaperWidth, height);
					
				}
				
			}
			
			// Starts the loads only for an image wallpaper, only while this view has window focus,
			// and only when a side slice field is null.
			if(mWallpaperInfo == null && hasWindowFocus() && (mLeftWall == null || mRightWall == null)) loadWallpaperThroughAsyncTaskSeperated();
			
			correct = true;
			
		}
		
		return correct;
		
	}
	
	/**
	 * postInvalidate can be called from any thread, so the AsyncTask callbacks and other callers
	 * can use this; this view is redrawn whether or not a workspace is set.
	 */
	private void invalidateMyselfAndWorkspace() {
		
		if(!isItNull(mWorkspace, "mWorkspace, invalidateMyselfAndWorkspace()")) {
			
			
			
			postInvalidate(mScrollX, 0, mScrollX + getWidth(), getHeight());
			
			
			
			try {
				invalidateWorkspace();
			}catch(Exception e) {
			}
			
		} else {
			
			
			postInvalidate(mScrollX, 0, mScrollX + getWidth(), getHeight());
			
		}

	}
	
	/**
	 * Invalidates the current page's rectangle in the workspace's scroll coordinates. Example:
	 * page 2 with width 1080 gives 2160 to 3240.
	 */
	private void invalidateWorkspace() {
		
		if(!isItNull(mWorkspace, "mWorkspace, invalidateWorkspace()")) {
			
			
			int width = mWorkspace.getWidth();
			int height = mWorkspace.getHeight();
			
			int currentPage = mWorkspace.getCurrentPage();
			
			mWorkspace.invalidateOwn(currentPage * width, 0, currentPage * width + width, height);
			
			
		}
		
	}
	
	/**
	 * The setters return this so the workspace can chain them.
	 */
	LoopingWallpaper setWallpaperOffsetInterpolator(Workspace.WallpaperOffsetInterpolator wallpaperOffset) {
		mWallpaperOffset = wallpaperOffset;
		
		return this;
	}
	
	LoopingWallpaper setIsLoopable(boolean isLoopable, boolean isSingleWallpaperSize) {
		mLoopable = isLoopable;
		
		
		return this;
	}	
	
	LoopingWallpaper setIsFixedWallpaper(boolean isFixedWallpaper) {
		
		mIsFixedWallpaper = isFixedWallpaper;
		
		// A fixed image wallpaper is centred at 0.5. It goes through the workspace when set;
		// otherwise it goes straight to the manager with the window token, which sets Y to 0.5
		// too. Page-based live wallpapers are left alone.
		if(mIsFixedWallpaper && !isItMultiPhoto()) {
			
			if(mWorkspace != null) {
				
				mWorkspace.setWallpaperOffsets("setIsFixedWallpaper", 0.5f);
				
			}else if(mWindowToken != null){
				
				mWallpaperManager.setWallpaperOffsets(mWindowToken, 0.5f, 0.5f);
				
			}
			
		}
		

		
		return this;
	}		
	
	LoopingWallpaper setNumOfPanel(int numOfPanel) {
		mNumOfPanel = numOfPanel;
		return this;
	}
	
	/**
	 * A faster transition gives a larger per-frame alpha step. Examples: 100 gives 25 + 10 = 35;
	 * 500 gives 5 + 10 = 15, raised to 20; 1000 gives -10, raised to 20.
	 */
	void setScreenTransitionCurrentSpeed(int currentTransitoinSpeed) {
		
		if(currentTransitoinSpeed <= 0) currentTransitoinSpeed = DURATION_FOR_SCROLLING;
		
		mIncrementForAlpha = (600 - currentTransitoinSpeed) / 20;
		
		mIncrementForAlpha += 10;
		if(mIncrementForAlpha < 20) mIncrementForAlpha = 20;
		
	}


	/**
	 * Null and already-recycled bitmaps are skipped, so calling this twice on the same bitmap does
	 * nothing the second time.
	 */
	void recycleBitmap(Bitmap bitmap) {
		
		if(bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		
	}
	

	boolean getIsItImageWallpaper() {
		return mIsImageWallpaper;
	}
	
	boolean isMainWallpaperNull() {
		return mWallpaperBitmap == null;
	}
	
	/**
	 * For an image wallpaper, the workspace's current size decides the shape, which is stored in
	 * the workspace. For a live wallpaper, the workspace's portrait flag turns drawing on or off,
	 * and true is returned. It needs mWallpaperManager already fetched and, for image wallpapers,
	 * a workspace.
	 */
	private boolean updateWallpaperOrientation() {
		
		boolean portraitWallpaper = true;
		
		int[] wh = {0, 0};
		int minWidth = getDesireMinimumWidthOfWallpaperManager();
		int minHeight = mWallpaperManager.getDesiredMinimumHeight();
		
		wh[0] = minWidth;
		wh[1] = mWallpaperManager.getDesiredMinimumHeight();
		
		if(mWallpaperInfo == null) {
			
			try {
				
				wh = mWorkspace.getCurrentWallpaperSize();
				
			} catch(NoSuchMethodError e) {
				Log.e("LoopingWallpaper", "Need to be added getCurrentWallpaperSize in WallpaperManager");
			}
			
			
			if(wh[0] < wh[1]) {
				
				if(wh[0] <= 0) {
					
					portraitWallpaper = false;
					
				}else {
					
					portraitWallpaper = true;
					
				}
				
			}else {
				
				portraitWallpaper = false;
				
			}
			
			if(mWorkspace != null) mWorkspace.setPortraitWallpaper(portraitWallpaper);
			
		}else {
			
			if(mWorkspace != null && mWorkspace.getPortraitWallpaper()) {
				
				setWillNotDraw(false);
				
			}else {
				
				setWillNotDraw(true);
				
			}
			
		}
		
		return portraitWallpaper;
		
	}
	
	/**
	 * Refreshes mWallpaperInfo and the image flag. An image wallpaper also resets both page-based
	 * flags and makes this view visible; a live wallpaper is marked page-based when its package
	 * name matches one fixed name.
	 */
	boolean isItImageWallpaper() {
		
		boolean result = false;
		
		if(getWallpaperManager() != null) {
			mWallpaperInfo = mWallpaperManager.getWallpaperInfo();
	
			mIsImageWallpaper = (mWallpaperInfo == null);
			
			if(!mIsImageWallpaper) {
				
				mIsLiveWallpaperBasedOnPage = mWallpaperInfo.getPackageName().equals("com.almero.wallpaper.multiphoto") ? true : false;
				
			}else {
				
				mIsLiveWallpaperBasedOnPage = false;
				mIsLiveWallpaperMadeBaseOnPages = false;
				
				setVisibility(View.VISIBLE);
				
			}
			
			result = mIsImageWallpaper;
			
		}
		
		
		return result;
	}
	
	/**
	 * Once the page-based flag is set, it is returned without querying the manager again until
	 * clearWallpapers resets it; with no manager the result is false.
	 */
	boolean isItMultiPhoto() {
		
		boolean result = false;
		
		if(!mIsLiveWallpaperBasedOnPage) {
			
			if(getWallpaperManager() != null) {
				
				mWallpaperInfo = mWallpaperManager.getWallpaperInfo();
				
				mIsImageWallpaper = (mWallpaperInfo == null);
				
				if(!mIsImageWallpaper) mIsLiveWallpaperBasedOnPage = mWallpaperInfo.getPackageName().equals("com.almero.wallpaper.multiphoto") ? true : false;
				
			}else {
				
				return result;
				
			}
			
		}
		
		result = mIsLiveWallpaperBasedOnPage;
		
		return result;
		
	}	
	
	/**
	 * A slice must be at least display-sized. A 2160-wide wallpaper yields 1440-wide slices, which
	 * pass on a 1080-wide display, while a 1200-wide one yields 800 and fails.
	 */
	boolean isBitmapCorrectSize(Bitmap bmp) { return isBitmapAvailable(bmp) && bmp.getWidth() >= mWidthOfDisplay && bmp.getHeight() >= mHeightOfDisplay; }
	
	boolean isBitmapAvailable(Bitmap bitmap) {
		boolean available = false;
		
		boolean needToCheckBitmap = (bitmap != null);
		
		if(needToCheckBitmap) {
			if(!bitmap.isRecycled()) available = true;
			
		}
		
		return available;
	}
	
	/**
	 * Plain null test; callers pass a label naming the value and the calling method.
	 */
	static boolean isItNull(Object obj, String functionCalled) {
		
		if(obj == null) return true;
		return false;
		
	}
	
	/**
	 * Three int fields share this declaration; each starts at 0.
	 */
	private int mLoopingWallpaperValue, mFixedWallpaperValue, mHomeKeyHandleValue = FLAG_CLEAD;
	int getFixedWallpaperValue() { return mFixedWallpaperValue; }
	void setFixedWallpaperValue(int value) { mFixedWallpaperValue = value; }
	/**
	 * Flags accumulate until cleared; for example, adding 7 and then 11 gives the 18 that resume
	 * checks for.
	 */
	void addHomeKeyHandleValue(int value) { mHomeKeyHandleValue += value; }
	void clearHomeKeyHandleValue() { mHomeKeyHandleValue = FLAG_CLEAD; }
	
	/**
	 * Needs mLauncher and runs its body once per initView. It reuses mDisplayMetrics as-is when
	 * checkWallpaperDimensions has already filled it. The status bar height is stored negated, so
	 * it can serve directly as the upward translation for drawing.
	 */
	void setupValues() {
		
		

		if(!valuesInitialized) {
			
			Resources resources = getResources();
				
			WindowManager wm = mLauncher.getWindowManager();
			
			
			if(mDisplayMetrics == null) {
				
				mDisplayMetrics = new DisplayMetrics();
				wm.getDefaultDisplay().getRealMetrics(mDisplayMetrics);
			}
			
			if(mDisplayMetrics.heightPixels > mDisplayMetrics.widthPixels) {
				mOrientation = Configuration.ORIENTATION_PORTRAIT;
			}else {
				mOrientation = Configuration.ORIENTATION_LANDSCAPE;
			}
			
			mHeightOfStatusbar = getStatusBarHeight(resources) * -1;
			mHeightOfSystembar = getSystemBarHeight(resources);
			
			mTranslationY = mHeightOfStatusbar;
			
			mHeightOfDisplay = mDisplayMetrics.heightPixels;
			mWidthOfDisplay = mDisplayMetrics.widthPixels;
			
			
			valuesInitialized = true;
			
		}
		
	}
	
	/**
	 * Returns 0 with a transparent status bar; otherwise uses the platform dimension, or the app's
	 * own resource when the platform has none.
	 */
	private int getStatusBarHeight(Resources resources) {
		int result = 0;
		
		if(Launcher.USE_TRANSPARENT_STATUSBAR) {
			
			result = 0;
			
		}else {
			int dimen = getSystemDimen(resources, "status_bar_height");
			if(dimen < 0) {
				result = resources.getDimensionPixelSize(R.dimen.status_bar_height);
			} else {
				result = dimen;
			}
			
		}
		
		return result;
	}
	
	/**
	 * Only landscape reads the system bar height, so portrait always gets 0.
	 */
	private int getSystemBarHeight(Resources resources) {
		int result = 0;
		
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			
			int resourceId = getSystemDimen(resources, "system_bar_height");
			if (resourceId >= 0) result = resourceId;
			
		}
		
		return result;
	}

	/**
	 * getIdentifier returns 0 for an unknown name, which leaves the result at -1 so callers can
	 * fall back.
	 */
	private int getSystemDimen(Resources res, String key) {
		int result = -1;
		
		int id = -1;
		if(res != null) id = res.getIdentifier(key, "dimen", "android");
		
		if(id > 0) result = res.getDimensionPixelSize(id);
		
		return result;
		
	}
	
	/**
	 * A live wallpaper sets the window flag so the system shows it. For an image wallpaper this
	 * view is made visible, unless the app-customize state is active or no main bitmap is held.
	 */
	void setWindowBackground() {
		
		if(isLiveWallpaperUsing()) {
			
			setWindowFlagShowingWallpaper(true);
			
		}else {
			
			if(mLauncher.isAppCustomizeState() || getMainWallpaper() == null) return;
			
			setWindowFlagShowingWallpaper(false);
			
		}
		
	}
		
	void setWindowFlagShowingWallpaper(boolean value) {
		
		Window w = mLauncher.getWindow();
		
		if(w != null) {
			
			if(value) {
				
				// Masking with FLAG_SHOW_WALLPAPER leaves 1048576 only when the flag is already
				// set, so it is added once.
				if((w.getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER) != 1048576) {
					
					w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
					
					Log.i("LoopingWallpaper", "Added window flag showing wallpaper");
					
				}
				
				if(mLauncher != null && (isLiveWallpaperUsing() || mLauncher.isAppCustomizeState())) setVisibility(View.GONE);
				
			} else if(getVisibility() != View.VISIBLE) {
				
				setVisibility(View.VISIBLE);
			}
			
		}
		
	}
	
	/**
	 * Reads the field rather than the getter, so it reports true until a manager has been fetched.
	 */
	private boolean isLiveWallpaperUsing() {
		
		boolean using = true;
		
		if(mWallpaperManager != null) {
			
			WallpaperInfo i = mWallpaperManager.getWallpaperInfo();
			
			if(i == null) using = false;
			
		}
		
		return using;
		
	}
	
	/**
	 * Value 1, or the fixed setting, fixes the wallpaper and drops the side slices. Otherwise
	 * value 0, or looping on a non-portrait wallpaper, unfixes it and loads the slices. Without a
	 * settings manager, fixed defaults to true and the first branch is taken.
	 */
	void setFixedWallpaperValueChanged(int value) {
		
		setFixedWallpaperValue(value);
		
		boolean workspaceIsToBeFixed = true;
		boolean workspaceIsToBeLoopabled = false;
		
		if(mWorkspace != null && mWorkspace.getHomeSettingsManager() != null) {
			
			workspaceIsToBeFixed = mWorkspace.getHomeSettingsManager().getFixedWallpaper();
			workspaceIsToBeLoopabled = mWorkspace.getHomeSettingsManager().getHomeScreenLooping();

			
		}
		
		if(getFixedWallpaperValue() == 1 || workspaceIsToBeFixed) {
			
			setIsFixedWallpaper(true);
			clearSideWallpapers();
			
			
		}else if(getFixedWallpaperValue() == 0 || workspaceIsToBeLoopabled && !mWorkspace.getPortraitWallpaper()) {
			
			setIsFixedWallpaper(false);
			loadSideWallpapersIfNull();
			
			
		}
		
	}
	
	void setLoopingWallpaperValueChanged(int value) {
		
		// mWorkspace is dereferenced before the null test below, so it must be set.
		boolean mIsPortrait = mWorkspace.getPortraitWallpaper();
		mLoopingWallpaperValue = value;
		
		boolean workspaceIsToBeLoopabled = false;
		
		if(mWorkspace != null && mWorkspace.getHomeSettingsManager() != null) {
			
			workspaceIsToBeLoopabled = mWorkspace.getHomeSettingsManager().getHomeScreenLooping();
			
		}
		
		// && binds tighter than ||, so either value 1 or looping on a non-portrait wallpaper turns
		// looping on and loads the slices.
		if(mLoopingWallpaperValue == 1 || workspaceIsToBeLoopabled && !mIsPortrait) {
			
			setIsLoopable(true, mIsPortrait);
			
			loadSideWallpapersIfNull();
			
		}else if(mLoopingWallpaperValue == 0 || !workspaceIsToBeLoopabled && mIsPortrait) {
			
			setIsLoopable(false, mIsPortrait);
			clearSideWallpapers();
			
		}
		
	}
	
	/**
	 * The main decision pass. It finds the desired and double widths, which also set the
	 * workspace's portrait flag, then the looping mode, the Y offset, fixed and looping from
	 * settings, the page count and the wallpaper shape. Image wallpapers with workspace focus load
	 * the main bitmap, or recheck the dimensions, and the slices when they are looping. Live
	 * wallpapers clear the bitmaps and may switch to page-based offsets.
	 */
	private void getTypeOfWallpaper() {
		
		if(mWorkspace == null) {
			
			Log.e("LoopingWallpaper", "getTypeOfWallpaper(): workspace is null!");
			
			return;
			
		}
		
		WallpaperManager manager = getWallpaperManager();
		int desiredMinWidth = 0;
		
		if(mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			
			desiredMinWidth = manager.getDesiredMinimumHeight() * 2;
			
		}else{
			
			desiredMinWidth = manager.getDesiredMinimumWidth();
			
		}
		
		int doubleWidthOfScreen = getDesiredScreenSize(desiredMinWidth);
		
		if(desiredMinWidth > doubleWidthOfScreen) {
			
			Log.w("LoopingWallpaper", "getTypeOfWallpaper, desiredMinWidth is bigger than doubleWidthOfScreen. " + desiredMinWidth + ", " + doubleWidthOfScreen);
			
			// Keeps the desired width within the double width before updateDesiredMinWidth picks
			// the mode.
			desiredMinWidth = doubleWidthOfScreen;
			
		}
		
		updateDesiredMinWidth(desiredMinWidth, doubleWidthOfScreen);
		
		
		if(mWorkspace.isAllLandscape()) {
			
			updateWallpaperOffsetY(0f);
			
		}else {
			
			updateWallpaperOffsetY(0.5f);
			
		}
		
		boolean mIsPortrait = mWorkspace.getPortraitWallpaper();
		
		boolean workspaceIsToBeFixed = true;
		boolean workspaceIsToBeLoopabled = false;
		
		if(mWorkspace != null && mWorkspace.getHomeSettingsManager() != null) {
			
			workspaceIsToBeFixed = mWorkspace.getHomeSettingsManager().getFixedWallpaper();
			workspaceIsToBeLoopabled = mWorkspace.getHomeSettingsManager().getHomeScreenLooping();
			
		}
		
		setIsFixedWallpaper(workspaceIsToBeFixed);
		setIsLoopable(workspaceIsToBeLoopabled, mIsPortrait);
		
		setNumOfPanel(mWorkspace.getPageCount());
		
		boolean portraitWallpaper = updateWallpaperOrientation();
		
		boolean itemNeedToClear = false;
		
		isItImageWallpaper();
		mWorkspace.setImageWallpaper(mIsImageWallpaper);
		
		if(mIsImageWallpaper) {
			
			mIsLiveWallpaperMadeBaseOnPages = false;
			
			if(mWorkspace.hasWindowFocus()) {
				
				if(!loadMainWallpaperIfNull()) checkWallpaperDimensions();
				
				if(!portraitWallpaper && workspaceIsToBeLoopabled) {
					
					if(!workspaceIsToBeFixed) loadSideWallpapersIfNull();
					
				}
				
			}
			
			// Portrait image wallpapers are cleared at the end, after setWindowBackground has seen
			// the bitmap; dispatchDraw later fetches them directly from the manager.
			itemNeedToClear = portraitWallpaper;
			
		}else {
			
			clearWallpapers();
			if(workspaceIsToBeFixed && !mIsLiveWallpaperMadeBaseOnPages) {
				
				mIsLiveWallpaperMadeBaseOnPages = isItMultiPhoto();
				
			}else if(!workspaceIsToBeFixed) {
				
				mIsLiveWallpaperMadeBaseOnPages = isItMultiPhoto();
				if(mIsLiveWallpaperMadeBaseOnPages) setWallpaperOffsetIntegrated(false, mIsLiveWallpaperMadeBaseOnPages);
				
			}
			
			mIsImageWallpaper = false;
			
			
			
			mWorkspace.setPortraitWallpaper(false);
			
		}
		
		setWindowBackground();
		
		if(itemNeedToClear) {
  
			clearWallpapers();
			
		}
		
		
	}
	
	/**
	 * Returns twice the display's narrower side when it is held as the width, or twice the height
	 * when the metrics are wide but the stored orientation is portrait. It also marks the
	 * wallpaper portrait when the desired width fits in a single screen. Example with 1080 x 2340:
	 * the result is 2160; a desired width of 1080 is portrait and 2160 is not. Without metrics it
	 * returns the manager's desired width.
	 */
	private int getDesiredScreenSize(int desiredMinWidth) {
		
		boolean mIsPortrait = false;
		
		int result;
		
		if(isItNull(mDisplayMetrics, "mDisplayMetrics, getDesiredScreenSize()")) {
			
			result = mWallpaperManager.getDesiredMinimumWidth();
			
			Log.e("LoopingWallpaper", "getDesiredScreenSize(): mDisplayMetrics is null. So returning desired minimum width of wallpape. width=" + result);
			
		}else {
			boolean isPortrait = mWorkspace != null ? mWorkspace.getPortraitWallpaper() : false;
			
			if(mDisplayMetrics.widthPixels > mDisplayMetrics.heightPixels) {
				
				if(mOrientation == Configuration.ORIENTATION_PORTRAIT) {
					
					result = (int) (mDisplayMetrics.heightPixels *  2.0f);
					if(desiredMinWidth <= mDisplayMetrics.heightPixels)  {
						
						mIsPortrait = true;	
						
					}else if(desiredMinWidth <= mDisplayMetrics.heightPixels){
						
						mIsPortrait = isPortrait;
						
					}
					
					
				} else {
					
					result = (int) (mDisplayMetrics.widthPixels * 2.0f);
					
					if(desiredMinWidth <= mDisplayMetrics.widthPixels){
						
						mIsPortrait = true;
						
					}else if(desiredMinWidth <= mDisplayMetrics.widthPixels){
						
						mIsPortrait = isPortrait;
						
					}
					
				}
				
					
			} else {
				
				result = (int) (mDisplayMetrics.widthPixels * 2.0f);
				
				if(desiredMinWidth <= mDisplayMetrics.widthPixels) {
					
					mIsPortrait = true;
					
				} else if(desiredMinWidth <= mDisplayMetrics.widthPixels) {
					
					mIsPortrait = isPortrait;
					
				}
				
			}
			
			if(mWorkspace != null) mWorkspace.setPortraitWallpaper(mIsPortrait);
			
		}
		
		return result;
		
	}
	/**
	 * Only page-based live wallpapers are handled. The first page gets 0, or 0.1 when forced; the
	 * last page keeps 1.0 unless forced, which gives 0.90909094. Middle page i of n gets i / (n -
	 * 1), so page 2 of 5 gives 0.5. The offset goes to the workspace, its interpolator and the
	 * wallpaper.
	 */
	private void setWallpaperOffsetIntegrated(boolean forceRun, boolean mIsItLiveWallpaperBasedOnAPage){
		
		float wallPaperOffset = 1.0f;
		float wallPaperOffsetMin = 0.1f;
		
		if(mWorkspace == null){
			
			Log.e("LoopingWallpaper", "setWallpaperOffsetIntegrated() mWorkspace is null!");
			return;
		}
		
		if(mIsItLiveWallpaperBasedOnAPage){
			
			int childCount = mWorkspace.getPageCount();
			int currentPage = mWorkspace.getCurrentPage();
			if(currentPage == 0){
				
				if(forceRun){
					wallPaperOffset= 0.1f;
				} else {
					
					wallPaperOffset = 0.0f;
				}
				
			} else if(currentPage == childCount-1) {
				if(forceRun){
					wallPaperOffset = 0.90909094f;
				}
			} else {
				
				childCount = childCount-1;
				
				wallPaperOffset = 1.0f / (float)childCount;
				wallPaperOffset *= currentPage;
				
			}
			
			if(mIsImageWallpaper){
				// For image wallpapers the dip offset is the desired width times the offset, at
				// least 0.1; for example, 2160 x 0.5 gives 1080.
				float offsetInDips = mWallpaperManager.getDesiredMinimumWidth() * wallPaperOffset;
				if(offsetInDips < wallPaperOffsetMin){
					offsetInDips = wallPaperOffsetMin;
				}
				updateOffsetInDips(offsetInDips);
				
			}
			
			mWorkspace.setHorizontalWallpaperOffset(wallPaperOffset);
			
			if(!isItNull(mWorkspace.mWallpaperOffset, "mWorkspace.mWallpaperOffset, setWallpaperOffsetIntegrated()")) {
				mWorkspace.mWallpaperOffset.setHorizontalWallpaperOffset(wallPaperOffset);
			}
			mWorkspace.setWallpaperOffsets("setWallpaperOffsetIntegrated()", wallPaperOffset);
		}
		
	}
	
	
}
