/*
 * Loads frame sets for a fixed list of components from a content provider and caches them by
 * component string. A timer gathers update requests and posts startLiveIconQuery to a Handler. The
 * AsyncQueryHandler then passes the cursor to queryLiveIconDB. For each row flagged new, that
 * method builds frames from image blobs or from the target app's drawables, stores them in the
 * map, gives the last frame to AppsManager, may start an animation, and clears the row's flag.
 * init must run before a query, and clear drops the handler and the map.
 */
package com.almero.launcher3;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class LiveIconDbHelper {

	/**
	 * A row is used only when its component string equals the entry at the row's id, so index 2
	 * must match row id 2; queryLiveIconDB stops at any id outside 0..5.
	 */
	public static final String COMPONENT_NAME_ARRAY[] = {
		"{com.android.deskclock/com.almero.app.clock.ClockLauncher}", 
		"{com.android.email/com.android.email.activity.Welcome}", 
		"{com.almero.app.mms/com.almero.app.mms.ui.EntryActivity}",
		"{com.android.contacts/com.android.contacts.DialtactsCallLogEntryActivity}",
		"{com.android.calendar/com.android.calendar.AllInOneActivity}",
		"{com.almero.weather/com.almero.weather.app.WeatherDetail}"
	};


	/**
	 * Only token onQueryComplete acts on; clear cancels any pending query with it.
	 */
	private static final int DB_QUERY_BOOT_ID            = 1;
	
	private WeakReference<Launcher> mLauncher;
	/**
	 * Keyed by component string; a row that was new but gave no usable frames is stored with a
	 * null value.
	 */
	private HashMap<String, Drawable[]> mLiveIconHashMap;
	private LiveIconAsyncQueryHandler mLiveIconQueryHandler;
    private Timer mLiveIconTimerHandler;
	private LiveIconTimerTask mLiveIconTimerTask;
	private OnLiveIconQueryCompletedCallback mOnLiveIconQueryCompletedCallback;
	/**
	 * Static, so cursor processing is serialized across every instance of this helper.
	 */
	private static final Object mLock = new Object();

	public LiveIconDbHelper() {
		
	}
	
	public LiveIconDbHelper(Launcher launcher) {
		init(launcher);
	}
	
	/**
	 * The map is created only when absent, so a second init keeps cached frames, while the query
	 * handler is always replaced.
	 */
	public void init(Launcher launcher) {
		if (mLiveIconHashMap == null) {
			mLiveIconHashMap = new HashMap<String, Drawable[]>();
			if (mLiveIconHashMap != null) {
				mLiveIconHashMap.clear();
			}
		}
		
		mLauncher = new WeakReference<Launcher>(launcher);
		mLiveIconQueryHandler = new LiveIconAsyncQueryHandler(mLauncher.get());
	}
	
	public void clear() {
		if (mLiveIconQueryHandler != null) {
			mLiveIconQueryHandler.cancelOperation(DB_QUERY_BOOT_ID);
			mLiveIconQueryHandler = null;
		}
		if (mLiveIconHashMap != null) {
			mLiveIconHashMap.clear();
			mLiveIconHashMap = null;
		}
	}
	
	// Frames are stored as image blobs starting at column 5
	private Drawable[] getIconFromDBByteArray(Cursor c, int frameCount) {
		// Column 5 holds frame 0, so frameCount 3 reads columns 5, 6 and 7; one undecodable frame
		// makes the whole result null instead of a partial array.
		Drawable retFramesD[] = new Drawable[frameCount];
		for (int i = 0; i < frameCount; i = i + 1) {
			byte[] iconBlob = c.getBlob(i + 5);
			WeakReference<Drawable> iconDRef = new WeakReference<Drawable>(getBitmapFromByteArray(iconBlob));
			retFramesD[i] = iconDRef.get();

			if (retFramesD[i] == null) {
				retFramesD = null;
				break;
			}
		}
		
		return retFramesD;
	}
	
	// Frames are drawables of the target app, named by a prefix plus a 1-based index
	private Drawable[] getIconFromDBByRes(Cursor c, int frameCount) {
		Context context = mLauncher.get();
		
		// For "{com.android.calendar/com.android.calendar.AllInOneActivity}" the brace is at 0 and
		// the slash at 21, giving substring(1, 21), the package name.
		String pkgNameFull = c.getString(1);
		int start = pkgNameFull.indexOf("{");
		int end = pkgNameFull.indexOf("/");
		String pkgName = pkgNameFull.substring(Math.max(0, start + 1), Math.max(0, end));
		
		Drawable retFramesD[] = null;
		
		if (pkgName == null || TextUtils.isEmpty(pkgName)) {
			return retFramesD;
		}
		
		PackageManager packageManager = context.getPackageManager();
		Resources appRes = null;
		
		try {
			appRes = packageManager.getResourcesForApplication(pkgName);
			if (appRes == null) return retFramesD;
		} catch (PackageManager.NameNotFoundException e) {
			return retFramesD;
		} catch (NullPointerException e) {
			return retFramesD;
		}
		
		// Column 21 holds a drawable name prefix; with prefix "clock_" and 3 frames the code looks
		// up clock_1, clock_2 and clock_3 in the target package.
		String prefix = c.getString(21);
		
		if (prefix == null || TextUtils.isEmpty(prefix)) {
			return retFramesD;
		}
		
		retFramesD = new Drawable[frameCount];
		for (int i = 0; i < frameCount; i = i + 1) {
			String icon = prefix + (i + 1);
			if (icon == null || TextUtils.isEmpty(icon)) {
				return null;
			}
			
			int iconId = appRes.getIdentifier(icon, "drawable", pkgName);
			// A missing drawable returns null at once, so the caller never sees a partly filled
			// array.
			if (iconId == 0) {
				return null;
			}
			WeakReference<Drawable> frameDRef = new WeakReference<Drawable>(appRes.getDrawable(iconId));
			retFramesD[i] = frameDRef.get();

			if (retFramesD[i] == null) {
				return null;
			}
		}
		
		return retFramesD;
	}
	
	private Drawable getBitmapFromByteArray(byte[] byteArray) {
		// decodeByteArray gives null for bytes it cannot decode, and resizeFrame then returns null
		// too.
		WeakReference<Bitmap> iconBRef = new WeakReference<Bitmap>(BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length));
		return resizeFrame(iconBRef.get());
	}
	
	private Drawable resizeFrame(Bitmap src) {
		Drawable retIconD = null;
		
		if (src == null) {
			return retIconD;
		}

		Launcher launcher = mLauncher.get();
		if (launcher == null) {
			return retIconD;
		}
		
		// Style 1 rescales the bitmap to the icon texture size; other styles keep the source
		// bitmap and only set the drawable bounds to that size, so drawing scales it.
		if (HomeSettingsInfo.getHomeScreenGridStyle() == 1) {
			WeakReference<Bitmap> dstBRef = new WeakReference<Bitmap>
				(Bitmap.createScaledBitmap(src, Utilities.sIconTextureWidth, Utilities.sIconTextureHeight, true));
			Bitmap dst = dstBRef.get();
			if (dst == null) {
				return retIconD;
			}
			
			BitmapDrawable scaledIconB = new BitmapDrawable(launcher.getResources(), dst);
			// A new BitmapDrawable starts with empty bounds, so this check normally passes and the
			// bounds become the texture size.
			Rect r = scaledIconB.getBounds();
			if (r.right - r.left != Utilities.sIconTextureWidth || r.bottom - r.top != Utilities.sIconTextureHeight) {
				scaledIconB.setBounds(0, 0, Utilities.sIconTextureWidth, Utilities.sIconTextureHeight);
			}
			retIconD = scaledIconB;
		} else {
			BitmapDrawable nonScaledIconB = new BitmapDrawable(launcher.getResources(), src);
			Rect r = nonScaledIconB.getBounds();
			if (r.right - r.left != Utilities.sIconTextureWidth || r.bottom - r.top != Utilities.sIconTextureHeight) {
				nonScaledIconB.setBounds(0, 0, Utilities.sIconTextureWidth, Utilities.sIconTextureHeight);
			}
			retIconD = nonScaledIconB;
		}
		
		return retIconD;
	}
	
	/**
	 * Only grid style 1 rescales, and then every frame must be a BitmapDrawable with a live bitmap
	 * or the result is null; other styles return the same array unchanged.
	 */
	private Drawable[] resizeFrames(Drawable d[]) {
		Drawable retFramesD[] = null;
		
		if (d == null || d.length < 1) {
			return retFramesD;
		}
		
		int count = d.length;
		
		Launcher launcher = mLauncher.get();
		if (launcher == null) {
			return retFramesD;
		}
		
		if (HomeSettingsInfo.getHomeScreenGridStyle() == 1) {
			retFramesD = new Drawable[count];
			for (int i = 0; i < count; i = i + 1) {
				if (!(d[i] instanceof BitmapDrawable)) {
					retFramesD = null;
					break;
				}
				
				WeakReference<Bitmap> srcIconBRef = new WeakReference<Bitmap>(((BitmapDrawable)d[i]).getBitmap());
				Bitmap srcIconB = srcIconBRef.get();
				if (srcIconB == null || srcIconB.isRecycled()) {
					retFramesD = null;
					break;
				}
				
				WeakReference<Bitmap> dstIconBRef = new WeakReference<Bitmap>
					(Bitmap.createScaledBitmap(srcIconB, Utilities.sIconTextureWidth, Utilities.sIconTextureHeight, true));
				Bitmap dstIconB = dstIconBRef.get();
				if (dstIconB == null || dstIconB.isRecycled()) {
					retFramesD = null;
					break;
				}
				
				WeakReference<BitmapDrawable> tmpIconDRef = new WeakReference<BitmapDrawable>(new BitmapDrawable(launcher.getResources(), dstIconB));
				retFramesD[i] = tmpIconDRef.get();
				if (retFramesD[i] == null) {
					retFramesD = null;
					break;
				}
				
				Rect r = tmpIconDRef.get().getBounds();
				if (r.right - r.left != Utilities.sIconTextureWidth || r.bottom - r.top != Utilities.sIconTextureHeight) {
					tmpIconDRef.get().setBounds(0, 0, Utilities.sIconTextureWidth, Utilities.sIconTextureHeight);
				}
			}
		} else {
			retFramesD = d;
		}
		
		return retFramesD;
	}
	
	private void updateLiveIconHashMap(String key, Drawable value[]) {
		if (key != null && TextUtils.isEmpty(key)) {
		}
		if (value != null && value.length > 0) {
			// Empty or null frame arrays are stored as null, so the key still records that the row
			// was handled.
			mLiveIconHashMap.put(key, value);
		} else {
			mLiveIconHashMap.put(key, null);
		}
		
		AppsManager appsManager = mLauncher.get().getAppsManager();
		if (appsManager != null && value != null && value.length > 0) {
			Drawable d[] = mLiveIconHashMap.get(key);
			if (d != null && d.length > 0) {
				// The last frame becomes the app's static icon in AppsManager.
				appsManager.updateAppIcon(key, d[d.length - 1]);
			}
		}

		try {
			Launcher launcher = mLauncher.get();
			// The animation starts only while the launcher is not paused, the workspace is not
			// loading and pages are not moving; any exception is swallowed so the remaining rows
			// are still processed.
			if (!launcher.isLauncherPaused() && !launcher.isWorkspaceLoading() && !launcher.getWorkspace().mIsPageMoving) {
				LauncherHelper helper = launcher.getLauncherHelper();
				if (helper != null) {
					helper.startLiveIconAnimation(-1, key, 100L);
				}
			}
		} catch (Exception e) {

		}
	}
	
	/**
	 * Reads column 0 as the row id, 1 as the component string, 3 as the frame count and 4 as the
	 * new flag. Flag 1 decodes blobs, flag 2 loads resources and then resizes. Other nonzero flags
	 * build nothing but are still reset.
	 */
	private void queryLiveIconDB(Cursor c) {
		if (c.moveToFirst()) {
			do {
				int id = c.getInt(0);
				String pkgNameFull = c.getString(1);//Component Name
				int isNew = c.getInt(4);
				int frameCount = c.getInt(3);

				// break, not continue: an out-of-range id ends the scan, though the completion
				// callback still fires afterwards.
				if (id < 0 || id > 5) break;
				if (!COMPONENT_NAME_ARRAY[id].equals(pkgNameFull)) continue;

				// Capped at 15, so blob frames use at most columns 5 through 19.
				if (frameCount > 15) frameCount = 15;
				
				if (isNew != 0) {
					switch (isNew) {
						case 1:
							updateLiveIconHashMap(pkgNameFull, getIconFromDBByteArray(c, frameCount));
							break;
						case 2:
							updateLiveIconHashMap(pkgNameFull, resizeFrames(getIconFromDBByRes(c, frameCount)));
							break;
						default:
							break;
					}
					// The flag is cleared even when no frames could be built, so a failing row is
					// not retried until the provider flags it again.
					resetNewDataTrigger(id);
				}
			} while (c.moveToNext());
		} else return;
		
		if (mOnLiveIconQueryCompletedCallback != null) {
			mOnLiveIconQueryCompletedCallback.onQueryCompleted();
		}
	}
	
	/**
	 * A negative id targets the whole table and any other id targets one row; in both cases isnew
	 * is set to 0.
	 */
	private void resetNewDataTrigger(long id) {
		Launcher launcher = mLauncher.get();
		if (launcher == null) {
			return;
		}
		Uri uri;
		if (id < 0) {
			uri = Uri.parse("content://com.almero.app.provider.liveicon2/liveicons_default?notify=false");
		} else {
			uri = Uri.parse("content://com.almero.app.provider.liveicon2/liveicons_default/" + id + "?notify=false");
		}
		ContentResolver resolver = launcher.getContentResolver();
		ContentValues cv = new ContentValues();
		cv.put("isnew", 0);
		resolver.update(uri, cv, null, null);
	}

	private final class LiveIconAsyncQueryHandler extends AsyncQueryHandler {
		public LiveIconAsyncQueryHandler(Context context) {
			super(context.getContentResolver());
		}
		
		/**
		 * Runs on the thread that created the handler; the cursor is closed after processing, and
		 * unknown tokens fall through to the close below.
		 */
		@Override protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			synchronized (mLock) {
				switch(token) {
					case DB_QUERY_BOOT_ID:
						if (cursor == null) return;
						queryLiveIconDB(cursor);
						cursor.close();
						return;
					default:
						break;
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Does nothing if the launcher was collected or after clear; the null projection means column
	 * indices follow the provider's table layout.
	 */
	public void startLiveIconQuery() {
		Launcher launcher = mLauncher.get();
		if (launcher == null) {
			return;
		}
		Uri uri = LiveIconMultiTableProvider.URI_DEFAULT;
		if (mLiveIconQueryHandler != null) {
			mLiveIconQueryHandler.startQuery(DB_QUERY_BOOT_ID, null, uri, null, null, null, null);
		}
	}
	
	public interface OnLiveIconQueryCompletedCallback {
		public void onQueryCompleted();
	}
	
	public void setOnLiveIconQueryCompletedCallback(OnLiveIconQueryCompletedCallback callback) {
		mOnLiveIconQueryCompletedCallback = callback;
	}
    
	/**
	 * The first call creates the timer, defaulting a negative delay to 1 ms and a negative period
	 * to 6000 ms; every call adds one pending request. With three calls before the first tick,
	 * tick one reduces the count to 1, tick two posts one query and sets 0, and the timer then
	 * stops.
	 */
	synchronized void startLiveIconHandler(long delayed, long period) {
        if (mLiveIconTimerHandler == null) {
	        mLiveIconTimerHandler = new Timer();
	        if (mLiveIconTimerTask == null) {
	        	mLiveIconTimerTask = new LiveIconTimerTask();
	        }
	        mLiveIconTimerHandler.schedule(
        		mLiveIconTimerTask, delayed > -1 ? delayed : 1, period > -1 ? period : 6000L);
		}
        if (mLiveIconTimerTask != null) {
        	mLiveIconTimerTask.updateLiveIconCount();
        }
	}
	
	/**
	 * Both are dropped because a cancelled TimerTask cannot be scheduled again; the next start
	 * builds new ones.
	 */
	synchronized void stopLiveIconHandler() {
		if (mLiveIconTimerTask != null) {
			mLiveIconTimerTask.cancel();
			mLiveIconTimerTask = null;
		}
		if (mLiveIconTimerHandler != null) {
			mLiveIconTimerHandler.cancel();
			mLiveIconTimerHandler = null;
		}
	}

	private final class LiveIconTimerTask extends TimerTask {

		private int mUpdateLiveIconCount = 0;
        /**
         * Bound to the Looper of the thread that creates the task, so startLiveIconQuery runs
         * there rather than on the Timer thread; that thread must have a Looper.
         */
        private final Handler mTaskHandler = new Handler();

        @Override
		public void run() {
          // Uses the same monitor as startLiveIconHandler and stopLiveIconHandler, so counting and
          // stopping do not interleave.
          synchronized (LiveIconDbHelper.this) {
            if (mUpdateLiveIconCount > 0) {
            	if (mUpdateLiveIconCount > 1) {
            		mUpdateLiveIconCount = 1;
            	} else {
            		mTaskHandler.post(new Runnable() {
                        @Override
                        public void run() {
							startLiveIconQuery();
                        }
                	});
            		mUpdateLiveIconCount = 0;
	            }
            	
            }
            if (mUpdateLiveIconCount == 0) {
            	// Reached only when no request is pending, so the timer cancels itself from its
            	// own thread.
            	stopLiveIconHandler();
			}
          }
		}
        
        public void updateLiveIconCount() {
        	mUpdateLiveIconCount += 1;
        }
	}
	
	/**
	 * Returns the live map itself, which is null after clear.
	 */
	public HashMap<String, Drawable[]> getLiveIconHashMap() {
		return mLiveIconHashMap;
	}
}
