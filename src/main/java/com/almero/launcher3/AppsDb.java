/*
 * Keeps an in-memory mirror of the apps table behind AppsProvider (mItemsDb) plus a 1000-slot map
 * of which row ids are in use (mDbOccupied), and sends every provider write through a FIFO of jobs
 * run by one AsyncTask at a time. loadAllFromDb fills the mirror, then initDbInfo reads the
 * settings rows (reserved packageName keys whose value sits mostly in appIndex) into AppsInfo. The
 * add, update and remove methods compare the request with the mirror, and addToThreadDb changes
 * the mirror at once on the calling thread while queueing the matching provider write.
 * handleAsyncDbTask dispatches queued jobs in batches while AsyncDbStateIdle is true, and each
 * task's onPostExecute runs any pending unused-app scan and then dispatches the next batch.
 */
package com.almero.launcher3;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppsDb {
	
	/**
	 * Rows in provider load order, with inserts appended; list positions are passed along with
	 * queued jobs, and every lookup returns the first match.
	 */
	private ArrayList<AppsItemInfo> mItemsDb = new ArrayList<AppsItemInfo>();
	/**
	 * One flag per row id from 0 to 999, set while that id is in use; ids of 1000 or more are
	 * never tracked because setDbOccupied ignores them.
	 */
	private List<Boolean> mDbOccupied = new ArrayList<Boolean>();
	/**
	 * Pending provider jobs, consumed from the front so writes reach the provider in the order
	 * they were queued.
	 */
	private ArrayList<DbThreadInfo> mDbBuffer = new ArrayList<DbThreadInfo>();
    private Context mContext;
    private Callback mCallback;
    /**
     * Rows with these packageName keys hold launcher settings rather than apps; all comparisons
     * use equals, so only the text matters.
     */
    public static final String SORT_TYPE = new String("SORT_TYPE");
    public static final String SKY_THEME = new String("SKY_THEME");
    public static final String GROUP_TITLE = new String("GROUP_TITLE");
    public static final String INIT_ARRANGE = new String("INIT_ARRANGE");
    public static final String WALLPAPER_TYPE = new String("WALLPAPER_TYPE");
    public static final String REARRANGED = new String("REARRANGED");
    public static final String FOLDER = new String("APPS_FOLDER");
    public static final String GRID_TYPE = new String("GRID_TYPE");
    public static final String STORAGE_LOCKED = new String("STORAGE_LOCKED");
    /**
     * False while a batch is running, so only one AsyncDbTask is in flight and the queue order
     * holds; onPostExecute sets it back to true.
     */
    private boolean AsyncDbStateIdle = true;
    /**
     * Set when an INIT_ARRANGE row exists at init; resetArrangeRenewal clears it and deletes that
     * row.
     */
    private boolean mArrangeRenewal = false;
    private boolean mRearranged = false;
	
	public interface Callback {
        
    }
	
	/**
	 * One queued job: operations 0 to 2 carry an item to insert, update or delete, and operation 3
	 * carries only unusedIndex, the mirror position where the next unused-app scan starts.
	 */
	private class DbThreadInfo {
		private int operation;
		private AppsItemInfo appItemInfo;
		private int unusedIndex = 0;
		
		DbThreadInfo() {
			
		}
		
		void set(AppsItemInfo appinfo, int operation) {
			this.appItemInfo = appinfo;
			this.operation = operation;
		}
		
		void set(int operation, int index) {
			this.operation = operation;
			this.unusedIndex = index;
		}
	}
	
	/**
	 * Fills all 1000 flags with false so that get and set by id need no bounds growth.
	 */
	AppsDb(Context context) {
		mContext = context;
		for (int index = 0; index < 1000; ++index)
			mDbOccupied.add(false);
	}
	
	/**
	 * Reads settings from the mirror, so it must run after loadAllFromDb; with an empty mirror it
	 * falls back to SORT_USER and background index 1 and leaves the grid type as it was.
	 */
	public void initDbInfo() {
		AsyncDbStateIdle = true;
		int rowIndex = findPackageNameInDb(SORT_TYPE);
		if (rowIndex >= 0) {
			AppsInfo.setSortTypeFromDb(mItemsDb.get(rowIndex).appIndex);
		} else {
			AppsInfo.setSortType(AppsInfo.SORT_USER);
		}
		rowIndex = findPackageNameInDb(INIT_ARRANGE);
		if (rowIndex >= 0) {
			mArrangeRenewal = true;
		}
		rowIndex = findPackageNameInDb(WALLPAPER_TYPE);
		if (rowIndex >= 0) {
			AppsInfo.setAppsBGIndex(mItemsDb.get(rowIndex).appIndex);
		} else {
			AppsInfo.setAppsBGIndex(1);
		}
		rowIndex = findPackageNameInDb(REARRANGED);
		if (rowIndex >= 0) {
			mRearranged = true;
		}
		rowIndex = findPackageNameInDb(GRID_TYPE);
	    if (rowIndex >= 0) {
	    	AppsInfo.setGridType(mItemsDb.get(rowIndex).appIndex);
	    }
	    // Runs last because it can queue provider updates.
	    checkOldPageInfo();
	}
	
	// Converts old-format group entries (screen 300) into GROUP_TITLE entries
	private void checkOldPageInfo() {
		for (int index = 0; index < mItemsDb.size(); ++index) {
			AppsItemInfo appItemInfo = mItemsDb.get(index);
			// A converted row takes its old appIndex as screen and its old packageName as title;
			// the stored object is changed in place, so only the provider write is queued.
			if (appItemInfo.screen == 300) {
				appItemInfo.screen = appItemInfo.appIndex;
				appItemInfo.title = new String(appItemInfo.packageName);
				appItemInfo.packageName = GROUP_TITLE;
				addToThread(1, appItemInfo);
			}
		}
	}
	
	public boolean isRearranged() {
		return mRearranged;
	}
	
	/**
	 * Goes through addItemToDb, so when a REARRANGED row already exists with the same default
	 * screen, appIndex and folderinfo, nothing is written.
	 */
	public void setRearranged() {
		AppsItemInfo appItemInfo = new AppsItemInfo();
		appItemInfo.packageName = REARRANGED;
		addItemToDb(appItemInfo);
		mRearranged = true;
	}
	
	public boolean isArrangeRenewal() {
		return mArrangeRenewal;
	}
	
	public void resetArrangeRenewal() {
		if (mArrangeRenewal) {
			AppsItemInfo appItemInfo = new AppsItemInfo();
			appItemInfo.packageName = INIT_ARRANGE;
			removeItemfromDb(appItemInfo);
			mArrangeRenewal = false;
		}
	}
	
	public void setGridType(int type) {
		AppsItemInfo appItemInfo = new AppsItemInfo();
		appItemInfo.appIndex = type;
		appItemInfo.packageName = GRID_TYPE;
		addItemToDb(appItemInfo);
	}
	
	/**
	 * Counts the rows whose packageName is FOLDER.
	 */
	public int getFolderSizeFromDb() {
		int count = 0;
		for (int index = 0; mItemsDb != null && index < mItemsDb.size(); ++index) {
			AppsItemInfo appItemInfo = mItemsDb.get(index);
			if (appItemInfo.packageName.equals(FOLDER)) {
				count++;
			}
		}
		return count;
	}
	
	public ArrayList<AppsItemInfo> getFolderArrayFromDb() {
		ArrayList<AppsItemInfo> folders = new ArrayList<AppsItemInfo>();
		if (mItemsDb != null && folders != null) {
			for (int index = 0; index < mItemsDb.size(); ++index) {
				AppsItemInfo appItemInfo = mItemsDb.get(index);
				if (appItemInfo != null && appItemInfo.packageName.equals(FOLDER)) {
					folders.add(appItemInfo);
				}
			}
		}
		return folders;
	}
	
	public ArrayList<AppsItemInfo> getHiddenItemsFromDb() {
		ArrayList<AppsItemInfo> items = new ArrayList<AppsItemInfo>();
		if (mItemsDb != null && items != null) {
			for (int index = 0; index < mItemsDb.size(); ++index) {
				AppsItemInfo appItemInfo = mItemsDb.get(index);
				// Hidden rows are those on the SCREEN_HIDDEN page, returned in INDEX_COMPARATOR
				// order.
				if (appItemInfo != null && appItemInfo.screen == AppsCustomizePagedView.SCREEN_HIDDEN) {
					items.add(appItemInfo);
				}
			}
			Collections.sort(items, AppsItemInfo.INDEX_COMPARATOR);
		}
		return items;
	}
	
	public ArrayList<AppsItemInfo> getFavoriteItemsFromDb() {
		ArrayList<AppsItemInfo> items = new ArrayList<AppsItemInfo>();
		if (mItemsDb != null && items != null) {
			for (int index = 0; index < mItemsDb.size(); ++index) {
				AppsItemInfo appItemInfo = mItemsDb.get(index);
				// Bit 2 of extraAppInfo marks a favourite, the same column that SECRET_APP uses
				// for bit 1.
				if (appItemInfo != null && (appItemInfo.extraAppInfo & 2) == 2) {
					items.add(appItemInfo);
				}
			}
			Collections.sort(items, AppsItemInfo.FAVORITE_COMPARATOR);
		}
		return items;
	}
	
	/**
	 * Bit of extraAppInfo (column secretappinfo) marking an app kept in the secret box; its place
	 * in the box is extraAppIndex (column secretappindex). The value 2 of the same column is the
	 * favourite marker.
	 */
	public static final int SECRET_APP = 1;
	
	/**
	 * Rows flagged with SECRET_APP, in secret-box order (extraAppIndex ascending). The stored
	 * objects are returned, so callers copy before changing them.
	 */
	public ArrayList<AppsItemInfo> getSecretItemsFromDb() {
		ArrayList<AppsItemInfo> items = new ArrayList<AppsItemInfo>();
		if (mItemsDb != null) {
			for (int index = 0; index < mItemsDb.size(); ++index) {
				AppsItemInfo appItemInfo = mItemsDb.get(index);
				if (appItemInfo != null && (appItemInfo.extraAppInfo & SECRET_APP) == SECRET_APP) {
					items.add(appItemInfo);
				}
			}
			Collections.sort(items, new java.util.Comparator<AppsItemInfo>() {
				public int compare(AppsItemInfo a, AppsItemInfo b) {
					return Integer.compare(a.extraAppIndex, b.extraAppIndex);
				}
			});
		}
		return items;
	}
	
	/**
	 * Existing rows are found by findItemIndexInDb, by folderinfo for folders and otherwise by the
	 * first name match. SORT_TYPE, WALLPAPER_TYPE and STORAGE_LOCKED are always rewritten;
	 * SKY_THEME is rewritten when title or appIndex differs; other rows when screen, appIndex or
	 * folderinfo differs, and folders also on a new title or extrainfo. Example: stored screen 2
	 * and appIndex 5, incoming screen 2 and appIndex 6, gives an update. The secret and favourite
	 * fields are compared only in updateItemToDb.
	 */
	public void addItemToDb(AppsItemInfo appItemInfo) {
		int itemIndex = findItemIndexInDb(appItemInfo);
		boolean updateDb = false;
		AppsItemInfo appItemInfoInDb = null;
		if (itemIndex >= 0) {
			appItemInfoInDb = mItemsDb.get(itemIndex);
			if (appItemInfoInDb != null) {
			    if (appItemInfoInDb.packageName.equals(SORT_TYPE) || appItemInfoInDb.packageName.equals(WALLPAPER_TYPE) ||
			    	appItemInfoInDb.packageName.equals(STORAGE_LOCKED)){
			    	updateDb = true;
			    } else if (appItemInfoInDb.packageName.equals(SKY_THEME) && ((appItemInfo.title != null && !appItemInfo.title.equals(appItemInfoInDb.title)) || appItemInfo.appIndex != appItemInfoInDb.appIndex)) {
			    	updateDb = true;
			    } else if (appItemInfo.screen != appItemInfoInDb.screen || appItemInfo.appIndex != appItemInfoInDb.appIndex ||
			    	appItemInfo.folderinfo != appItemInfoInDb.folderinfo) {
			    	updateDb = true;
			    } else if (appItemInfoInDb.packageName.equals(FOLDER)) {
			    	if ((appItemInfo.title != null && !appItemInfo.title.equals(appItemInfoInDb.title)) ||
			    		appItemInfo.extrainfo != appItemInfoInDb.extrainfo) {
				    	updateDb = true;
			    	}
			    }
		    }
		} else updateDb = true;
		if (updateDb) {
			if (appItemInfoInDb != null) {
				// The provider update targets the row by id, and the incoming object replaces the
				// stored one in the mirror, so it must carry the stored id.
				appItemInfo.id = appItemInfoInDb.id;
				addToThreadDb(1, appItemInfo, itemIndex);
			} else addToThreadDb(0, appItemInfo, 0);
		}
	}
	/**
	 * Like addItemToDb but without the settings cases, and it also rewrites a row when
	 * extraAppIndex or extraAppInfo changed, which is how secret-box and favourite flags reach the
	 * provider.
	 */
	public void updateItemToDb(AppsItemInfo appItemInfo) {
		int itemIndex = findItemIndexInDb(appItemInfo);
		boolean updateDb = false;
		AppsItemInfo appItemInfoInDb = null;
		if (itemIndex >= 0) {
			appItemInfoInDb = mItemsDb.get(itemIndex);
			if (appItemInfoInDb != null) {
			    if (appItemInfo.screen != appItemInfoInDb.screen || appItemInfo.appIndex != appItemInfoInDb.appIndex ||
			    	appItemInfo.folderinfo != appItemInfoInDb.folderinfo) {
			    	updateDb = true;
			    } else if (appItemInfoInDb.packageName.equals(FOLDER) && 
			    	(!appItemInfoInDb.title.equals(appItemInfo.title) || appItemInfo.extrainfo != appItemInfoInDb.extrainfo)) {
			    	updateDb = true;
                } else if (appItemInfo.extraAppIndex != appItemInfoInDb.extraAppIndex ||
 			    	appItemInfo.extraAppInfo != appItemInfoInDb.extraAppInfo) {
			    	updateDb = true;
			    }
		    }
		} else updateDb = true;
		if (updateDb) {
			if (appItemInfoInDb != null) {
				appItemInfo.id = appItemInfoInDb.id;
				addToThreadDb(1, appItemInfo, itemIndex);
			} else addToThreadDb(0, appItemInfo, 0);
		}
	}
	public void removeItemToDb(AppsItemInfo appItemInfo) {
		int itemIndex = findItemIndexInDb(appItemInfo);
		if (itemIndex >= 0) {
			// Queues the stored object rather than the argument, so the id that is freed and
			// deleted is the mirror's own.
			addToThreadDb(2, mItemsDb.get(itemIndex), itemIndex);
		}
	}
	public void removeItemfromDb(AppsItemInfo appItemInfo) {
		int itemIndex = findItemIndexInDb(appItemInfo);
		if (itemIndex >= 0) {
			addToThreadDb(2, mItemsDb.get(itemIndex), itemIndex);
		}
	}
	public void removeItemfromDb(String packageName) {
		// Indices come highest first, so removing each one from the mirror at once does not shift
		// the lower positions still to be processed.
		List<Integer> itemIndexes = findOnlyPackageNameIndexInDb(packageName);
		AppsItemInfo appItemInfoInDb = null;
		for (int index = 0; index < itemIndexes.size(); ++index) {
			int dbindex = itemIndexes.get(index);
			if (mItemsDb.size() > dbindex) {
				appItemInfoInDb = mItemsDb.get(itemIndexes.get(index));	
				addToThreadDb(2, appItemInfoInDb, itemIndexes.get(index));
			}
		}
	}
	public void setSortTypeToDb(int sortType) {
		AppsItemInfo appItemInfo = null;
		// An existing SORT_TYPE row is changed in place; addItemToDb then always queues an update,
		// because SORT_TYPE rows are rewritten unconditionally.
		int index = findPackageNameInDb(SORT_TYPE);
		if (index >= 0) {
			appItemInfo = mItemsDb.get(index);
			appItemInfo.appIndex = sortType;
		} else {
			appItemInfo = new AppsItemInfo();
			appItemInfo.id = getAvailableDbIndex();
			appItemInfo.packageName = SORT_TYPE;
			appItemInfo.appIndex = sortType;
		}
		addItemToDb(appItemInfo);
	}
	/**
	 * Returns the lowest free id below 1000, or -1 when all are taken, in which case addToThreadDb
	 * drops the insert.
	 */
	private int getAvailableDbIndex() {
		if (mDbOccupied != null) {
			for (int i = 0; i < 1000; ++i) {
				if (!mDbOccupied.get(i)) {
					return i;
				}
			}
		}
		return -1;
	}
	private void setDbOccupied(int index, boolean occupied) {
		if (mDbOccupied != null && index < 1000)
			mDbOccupied.set(index, occupied);
	}
	
	public AppsItemInfo getAppInfofromDb(AppsItemInfo appItemInfo) {
		int index = findItemIndexInDb(appItemInfo);
		if (index >= 0 && index < mItemsDb.size()) {
			return mItemsDb.get(index);
		}
		return null;
	}
	
	private int findItemIndexInDb(AppsItemInfo appItemInfo) {
		int itemIndex = -1;
		String name = appItemInfo.packageName;
		// All folder rows share the FOLDER name, so they are told apart by folderinfo.
		if (name != null && name.equals(FOLDER)) {
			itemIndex = findFolderInDb(name, appItemInfo.folderinfo);
		} else {
			itemIndex = findPackageNameInDb(name);
		}
		return itemIndex;
	}
	
	private int findFolderInDb(String packageName, int folderinfo) {
		if (mItemsDb != null) {
			for (int index = 0; index < mItemsDb.size(); ++index) {
				AppsItemInfo appItemInfo = mItemsDb.get(index);
				if (appItemInfo.packageName.equals(packageName) && folderinfo == appItemInfo.folderinfo) return index;
			}
		}
		return -1;
	}
	
	private int findPackageNameInDb(String packageName) {
		if (mItemsDb != null) {
			for (int index = 0; index < mItemsDb.size(); ++index) {
				AppsItemInfo appItemInfo = mItemsDb.get(index);
				if (appItemInfo.packageName.equals(packageName)) return index;
			}
		}
		return -1;
	}
	/**
	 * True only for a non-null component whose package LauncherModel.isAvailablePackageInfo
	 * reports as unavailable.
	 */
	private boolean isUnusedAppByComponent(ComponentName compName) {
		return compName != null && mContext != null
				&& !LauncherModel.isAvailablePackageInfo(mContext.getPackageManager(), compName.getPackageName());
	}
	
	/**
	 * Appends to the mirror without clearing it, and marks each loaded id as used. A missing
	 * required column ends the whole load in the outer catch, while a failing row is only logged
	 * and skipped.
	 */
	public void loadAllFromDb() {
		ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = null;
        try {
        	cursor = resolver.query(AppsProvider.CONTENT_URI, null, null, null, null);
        	try {
                final int idIndex = cursor.getColumnIndexOrThrow("_id");
                final int screenIndex = cursor.getColumnIndex("screen");
                final int appindexIndex = cursor.getColumnIndexOrThrow("appindex");
                final int packagenameIndex = cursor.getColumnIndexOrThrow("packagename");
                final int titleIndex = cursor.getColumnIndexOrThrow("title");
                final int extrainfoIndex = cursor.getColumnIndexOrThrow("extrainfo");
                final int folderinfoIndex = cursor.getColumnIndexOrThrow("folderinfo");
                final int secretappIndex = cursor.getColumnIndexOrThrow("secretappindex");
                final int secretinfoIndex = cursor.getColumnIndexOrThrow("secretappinfo");
                final int timeinfoIndex = cursor.getColumnIndexOrThrow("timeinfo");
            	while (cursor.moveToNext()) {
        	    	try {
        	    		AppsItemInfo appItemInfo = new AppsItemInfo();
        	    		appItemInfo.id = cursor.getInt(idIndex);
        	    		appItemInfo.screen = cursor.getInt(screenIndex);
        	     	    appItemInfo.appIndex = cursor.getInt(appindexIndex);
        	     	    appItemInfo.packageName = cursor.getString(packagenameIndex);
        	     	    appItemInfo.title = cursor.getString(titleIndex);
        	     	    appItemInfo.extrainfo = cursor.getInt(extrainfoIndex);
        	     	    appItemInfo.folderinfo = cursor.getInt(folderinfoIndex);
        	     	    appItemInfo.extraAppIndex = cursor.getInt(secretappIndex);
        	     	    appItemInfo.extraAppInfo = cursor.getInt(secretinfoIndex);
        	     	    appItemInfo.timeInfo = cursor.getLong(timeinfoIndex);
        	     	    
        	    		mItemsDb.add(appItemInfo);
		                setDbOccupied(appItemInfo.id, true);
        	    	} catch (Exception e) {
        	    		Log.d("AppsDb", "AllApps items loading interrupted: "+e);
        	    	}
            	}
        	} finally {
        		cursor.close();
        	}
        } catch (Exception e) {
        	Log.d("AppsDb", "AllApps loading cursor interrupted: "+e);
        }
	}
	public void removeUnusedAppFromDb() {
		// A scan starts only once the mirror holds more than 480 rows, and it begins at the last
		// position through a queued job 3.
		if (mItemsDb != null && mItemsDb.size() > 480) {
			addUnusedThread(mItemsDb.size() - 1);
		}
	}
	// Scans at most 50 entries backwards from indexDb, then queues the rest
	public void removeUnusedAppFromDb(int indexDb) {
		// Walks downward over rows whose name contains a component form and removes those whose
		// package is gone. A removal takes the row out of the mirror immediately, which shifts
		// only higher positions, so the downward walk is unaffected. Example: start 100 checks
		// positions 100 down to 50, breaks with indexDb 49 and queues the next scan from 49. A
		// start below 50 runs to -1 and queues nothing.
		if (mItemsDb != null && mItemsDb.size() > indexDb) {
			int startIndex = indexDb;
			while (indexDb >= 0) {
				AppsItemInfo appinfo = mItemsDb.get(indexDb);
				if (appinfo.packageName.contains("{") && isUnusedAppByComponent(AppsManager.parsePackageName(appinfo.packageName))) {
					removeItemfromDb(appinfo);
				}
				if (--indexDb + 50 < startIndex) break;
			}
			if (indexDb > 0) addUnusedThread(indexDb); //if is the end of mItemsDB then no need add unused thread
		}
	}
	
	private void addUnusedThread(int indexDb) {
		DbThreadInfo dbInfo = new DbThreadInfo();
		// The scan job waits in the same FIFO as writes, so it runs only after the writes queued
		// before it.
		dbInfo.set(3, indexDb);
		if (mDbBuffer != null) mDbBuffer.add(dbInfo);
		handleAsyncDbTask();
	}
	
	public List<Integer> findOnlyPackageNameIndexInDb(String packageName) {
		List<Integer> indexes = new ArrayList<Integer>();
		if (mItemsDb != null) {
			try {
				// Component names match on their package part, other names on the whole name, and
				// indices come out highest first; an exception ends
				// the scan and returns what was found so far.
				for (int index = mItemsDb.size() - 1; index >= 0; --index) {
					AppsItemInfo appinfo = mItemsDb.get(index);
					// Names containing "{" are parsed by AppsManager.parsePackageName into a
					// component so their package part can be matched.
					ComponentName compName = appinfo.packageName.contains("{") ? AppsManager.parsePackageName(appinfo.packageName) : null;
					if (compName != null ? packageName.equals(compName.getPackageName()) : appinfo.packageName.equals(packageName)) {
						indexes.add(index);
					}
				}
			} catch (Exception e) {}
		}
		return indexes;
	}
	
	private void addItemToDataBase(AppsItemInfo appItemInfo) {
        ContentValues values = new ContentValues();
        ContentResolver resolver = mContext.getContentResolver();
        // Only ids below 1000 are inserted; the values come from onAddToDatabase, and this runs on
        // the task's background thread.
        if (appItemInfo.id < 1000) {
	        appItemInfo.onAddToDatabase(values);
	        try {
	             resolver.insert(AppsProvider.CONTENT_URI, values);
	        } catch (Exception e) {
	        	Log.d("AppsDb", "AllApps items addItemToDataBase interrupted: "+e);
	        }
        }
    }
	private void updateItemInDataBase(AppsItemInfo appItemInfo) {
        ContentValues values = new ContentValues();
        ContentResolver resolver = mContext.getContentResolver();
        appItemInfo.onAddToDatabase(values);
        try {
        	// The row is addressed by a URI built from its id.
        	resolver.update(AppsProvider.getContentUri(appItemInfo.id), values, null, null);
        } catch (Exception e) {
        	Log.d("AppsDb", "AllApps items updateItemInDataBase interrupted: "+e);
        }
	}
	private void removeItemFromDataBase(AppsItemInfo appItemInfo) {
		if (appItemInfo != null) {
			ContentResolver resolver = mContext.getContentResolver();
	        try {
	        	resolver.delete(AppsProvider.getContentUri(appItemInfo.id), null, null);
	        } catch (Exception e) {
	        	Log.d("AppsDb", "Apps items removeItemFromDataBase interrupted: "+e);
	        }
		}
	}
	/**
	 * Drops the mirror and the id flags; mDbBuffer and any running task are left as they are.
	 */
	public void destroy() {
		if (mItemsDb != null) {
			mItemsDb.clear();
			mItemsDb = null;
		}
		if (mDbOccupied != null) {
			mDbOccupied.clear();
			mDbOccupied = null;
		}
	}
	// operation: 0 = insert, 1 = update, 2 = delete
	private void addToThreadDb(int operation, AppsItemInfo appinfo, int indexDb) {
		// Nothing changes, neither the mirror nor the provider, unless Model.is(4864) returns
		// false or the row is SKY_THEME. Otherwise the mirror is updated on the calling thread
		// before the provider write runs, so later lookups already see the change.
		if (!Model.is(4864) || appinfo.packageName.equals(SKY_THEME)) {
            switch (operation) {
        	case 0:
        		int id = getAvailableDbIndex();
        		if (id >= 0) {
        			appinfo.id = id;
	        		if (addToThread(operation, appinfo)) {
	        			// The new row goes to the end of the mirror, and its id is marked as used
	        			// only here.
	        			mItemsDb.add(appinfo);
	        			mDbOccupied.set(id, true);
	        		}
        		}
        		break;
        	case 1:
        		if (addToThread(operation, appinfo)) {
        			mItemsDb.set(indexDb, appinfo);
        		}
        		break;
        	case 2:
        		if (addToThread(operation, appinfo)) {
        			// The row is removed by its position, and then its id is freed for reuse.
        			mItemsDb.remove(indexDb);
        			mDbOccupied.set(appinfo.id, false);
        		}
        		break;
        	}
	    } 
	}
	/**
	 * Queues the job and tries to dispatch it; it returns true in every case, so callers always
	 * apply their mirror change.
	 */
	private boolean addToThread(int operation, AppsItemInfo appinfo) {
	    DbThreadInfo dbInfo = new DbThreadInfo();
	    dbInfo.set(appinfo, operation);
	    if (mDbBuffer != null) {
	    	mDbBuffer.add(dbInfo);
	    }
	    handleAsyncDbTask();
	    return true;
	}
	// Runs queued operations in batches of 10, 5, 3 or 1
	private void handleAsyncDbTask() {
	    // Takes the largest batch of 10, 5, 3 or 1 that fits. Example: 7 pending jobs run as 5,
	    // then 1, then 1. The jobs are passed to execute before they are removed from the queue.
	    // An empty queue clears mCallback.
	    if (mDbBuffer != null && mDbBuffer.size() > 0) {
	    	if (AsyncDbStateIdle) {
	    		AsyncDbStateIdle = false;
	    		if (mDbBuffer.size() >= 10) {
	    			new AsyncDbTask().execute(mDbBuffer.get(0), mDbBuffer.get(1), mDbBuffer.get(2), mDbBuffer.get(3), mDbBuffer.get(4), 
	    										mDbBuffer.get(5), mDbBuffer.get(6), mDbBuffer.get(7), mDbBuffer.get(8), mDbBuffer.get(9));
	    			removeDbBuffer(10);
	    		} else if (mDbBuffer.size() >= 5) {
	    			new AsyncDbTask().execute(mDbBuffer.get(0), mDbBuffer.get(1), mDbBuffer.get(2), mDbBuffer.get(3), mDbBuffer.get(4));
	    			removeDbBuffer(5);
	    		} else if (mDbBuffer.size() >= 3) {
	    			new AsyncDbTask().execute(mDbBuffer.get(0), mDbBuffer.get(1), mDbBuffer.get(2));
	    			removeDbBuffer(3);
	    		} else {
	    			new AsyncDbTask().execute(mDbBuffer.get(0));
	    			removeDbBuffer(1);
	    		}
	    	}
	    } else {
			if (mCallback != null) {
				mCallback = null;
			}
	    }
	}
	
	/**
	 * Applies a batch of jobs to the provider in order off the main thread and collects the scan
	 * jobs for the main thread.
	 */
	private class AsyncDbTask extends AsyncTask<DbThreadInfo, Void, Integer> {

	    private final ArrayList<Integer> mUnusedIndexes = new ArrayList<Integer>();

	    AsyncDbTask() {}

	    @Override
	    protected Integer doInBackground(DbThreadInfo... params) {
	    	synchronized (this) {
	    		int count = params.length;
	    		for (int i = 0; i < count; i++) {
	    			DbThreadInfo dbInfo = params[i];
	    			switch (dbInfo.operation) {
	    				case 0:
	    					addItemToDataBase(dbInfo.appItemInfo);
	    					break;
	    				case 1:
	    					updateItemInDataBase(dbInfo.appItemInfo);
	    					break;
	    				case 2:
	    					removeItemFromDataBase(dbInfo.appItemInfo);
	    					break;
	    				case 3:
	    					// The scan runs in onPostExecute on the main thread, where it can queue
	    					// further removals and another scan job.
	    					mUnusedIndexes.add(dbInfo.unusedIndex);
	    			}
	    		}
	        }
	        return 0;
	    }
	    
	    @Override
	    protected void onPostExecute(Integer result) {
	    	// Scans run first; each removal they queue calls handleAsyncDbTask while the state is
	    	// still busy, so it only enqueues, and the single dispatch below then picks everything
	    	// up.
	    	for (int index = 0; index < mUnusedIndexes.size(); ++index) {
	    		removeUnusedAppFromDb(mUnusedIndexes.get(index));
	    	}
	    	AsyncDbStateIdle = true;
        	handleAsyncDbTask();
	    }
	}
	
	/**
	 * Removes up to count jobs from the front and stops early once the queue is empty.
	 */
	private void removeDbBuffer(int count) {
		for(int index = 0; index < count; ++index) {
			if (mDbBuffer.size() > 0) {
				mDbBuffer.remove(0);
			}
		}
	}
}
