/*
 * Keeps the launcher's widget tray model: a first-depth list of tray entries and the second-depth
 * list of whichever group the tray has open. The first depth holds a shortcuts group, an all-apps
 * group, Almero items and groups read from provider metadata and an XML group table, and
 * downloaded widgets, merged into one entry per package when a package has several. Main-thread
 * entry points queue AsyncTasks on the serial executor; each runs a full rebuild or an add, update
 * or remove pass in the background, then re-captures group icons on the main thread and may
 * refresh the tray view. Passes other than the full rebuild fall back to it until mInitialized is
 * set. Adds and updates end by sorting the source lists and calling rebuildFirstDepth, which
 * recreates mWidgets from them; removals also edit mWidgets directly.
 */
package com.almero.launcher3;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.widget.ImageView;

import com.android.internal.util.XmlUtils;

import org.xmlpull.v1.XmlPullParser;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WidgetTrayData {
	private final String TAG = "WidgetTrayData";
	private final boolean	TIME_DEBUG = false;
	private void start() {}
	private void end(String tag, String str) {}

	private Context mContext;
	private Launcher mLauncher;

	/**
	 * First-depth list handed out by getWidgetsList; it is recreated from the source lists by
	 * rebuildFirstDepth, so direct edits to it last only until the next rebuild.
	 */
	private ArrayList<AlmeroWidgetInfo> mWidgets;
	/**
	 * Class names whose "com.almero.appwidget" metadata id is "simplehome" or "hidden"; they never
	 * become tray entries, and matching providers are skipped when the tray is compared with the
	 * installed providers.
	 */
	private ArrayList<String>	mFilterSimpleHome;
	/**
	 * Subset of the simple-home classes whose providers are currently installed, kept apart so
	 * removals can prune it without losing the filter itself.
	 */
	private ArrayList<String>	mInstalledSimpleHome;
	/**
	 * Classes whose metadata id names no known group; each becomes a single entry in
	 * mAllAlmeroItems rather than a downloaded widget.
	 */
	private ArrayList<String>	mFilterAlmeroWidget1depth;
	/**
	 * Classes that belong to a second-depth group; this list is parallel to mAlmeroWidget2depthId,
	 * so the same index pairs a class with its group id.
	 */
	private ArrayList<String>	mFilterAlmeroWidget2depth;
	/**
	 * Almero single items and, after the initial rebuild, the Almero group entries too; it is
	 * sorted on its own and placed after the shortcuts and all-apps groups.
	 */
	private ArrayList<AlmeroWidgetInfo>	mAllAlmeroItems;
	/**
	 * Downloaded widgets: single provider entries, plus merged per-package entries for packages
	 * with several providers; placed last in the first depth.
	 */
	private ArrayList<AlmeroWidgetInfo>	mDownloadedWidgets1stDepth;

	/**
	 * Set only at the end of a full rebuild; while false, every queued pass runs the full rebuild
	 * instead of its incremental work.
	 */
	private	boolean	mInitialized;
	/**
	 * Set by any pass that changed tray data; the post callback refreshes the view while it is
	 * true, and only setPackagesUpdated clears it.
	 */
	private boolean mPackagesUpdated;
	private boolean mSecretUpdated;

	/**
	 * Fixed first entry of the first depth; rebuildFirstDepth reinserts it each time, so it must
	 * exist before any rebuild.
	 */
	private AlmeroWidgetInfo		mShortcutsGroup;
	private AlmeroWidgetInfo		mAllAppsGroup;
	/**
	 * Group entries built from the XML table; the same objects are added to mAllAlmeroItems, so
	 * label and icon updates through either list are seen in both.
	 */
	private ArrayList<AlmeroWidgetInfo> mAllAlmeroGroups;
	/**
	 * Group definitions parsed from the widget tray XML; findAlmeroGroupIndex looks ids up here to
	 * tell group ids from plain item ids.
	 */
	private ArrayList<AlmeroWidgetGroup> mAlmeroWidgetGroups;
	/**
	 * Ids of second-depth lists that need rebuilding (group ids, package names or "SHORTCUT");
	 * checkAddedOrEnabledWidgets also uses package names here to avoid merging a package twice.
	 */
	private ArrayList<String>		mChangedGroups;
	/**
	 * Id and item list of the second depth the view has open; both are set from outside and read
	 * by background passes to decide whether the open list changed.
	 */
	private String					mCurrentGroupId;
	private ArrayList<AlmeroWidgetInfo>	mCurrentGroupItems;

	private ArrayList<AlmeroWidgetInfo>	mGroupItems; // 2nd Depth. All items for a widget group
	/**
	 * Tasks queued or running; entries are removed by the post callback or by cancelAllTasks, and
	 * isDataReady scans them.
	 */
	private ArrayList<WidgetTrayAsyncTask> mRunningTasks;

	// Sub category groups
	private ArrayList<String> mAlmeroWidget2depthId;
	/**
	 * Maps a package to a second-depth group id; a later put for the same package replaces the
	 * earlier one.
	 */
	private Map<String, String> mAlmeroWidget2depthPacakgeId;

	// group widgets
	private static Drawable GROUP_BG = null;
	private int					WIDGET_TRAY_ICON_WIDTH;
	private int					WIDGET_TRAY_ICON_HEIGHT;
	private int					ICON_SIZE;
	private	int					WIDGET_TRAY_GROUP_BG_WIDTH;
	private int					WIDGET_TRAY_GROUP_BG_HEIGHT;
	private int					WIDGET_TRAY_GROUP_MARGIN_TOP;
	private int					WIDGET_TRAY_GROUP_MARGIN;


	/**
	 * Collator.getInstance() uses the default locale current when init runs; both comparators
	 * share this one instance.
	 */
	private Collator					mCollator;
	/**
	 * Puts labels whose first character is a Hangul jamo or syllable ahead of all others, and
	 * orders within each side by the collator. For example "가계부" against "Alarm" returns -1
	 * without consulting the collator.
	 */
	private Comparator<AlmeroWidgetInfo> WIDGET_NAME_COMPARATOR_KOR = new Comparator<AlmeroWidgetInfo>() {
		@Override
		public int compare(final AlmeroWidgetInfo itemA, final AlmeroWidgetInfo itemB) {
			String strItemA = null;
			String strItemB = null;
			int ret;

			// Any exception here, such as an empty label making charAt throw or a label that is
			// not a String failing the cast in getLabel, drops to a plain collator comparison with
			// missing labels treated as "".
			try {
				strItemA = getLabel(itemA);
				strItemB = getLabel(itemB);

				boolean isAKorean = isKorean(strItemA.charAt(0));
				boolean isBKorean = isKorean(strItemB.charAt(0));
				if ((isAKorean ^ isBKorean)) {
					ret = isAKorean ? -1 : 1;
				} else {
					ret = mCollator.compare(strItemA, strItemB);
				}
			} catch (Exception e) {
				if (strItemA == null) {
					strItemA = "";
				}
				if (strItemB == null) {
					strItemB = "";
				}
				ret = mCollator.compare(strItemA, strItemB);
			}
			return ret;
		}
	};

	/**
	 * Plain collator order by label, used for every locale other than ko_KR.
	 */
	private Comparator<AlmeroWidgetInfo> WIDGET_NAME_COMPARATOR = new Comparator<AlmeroWidgetInfo>() {
		@Override
		public int compare(final AlmeroWidgetInfo itemA, final AlmeroWidgetInfo itemB) {
			String strItemA = null;
			String strItemB = null;

			// If getLabel fails on the first item neither string is set and both become ""; if it
			// fails on the second only that one becomes "".
			try {
				strItemA = getLabel(itemA);
				strItemB = getLabel(itemB);
			} catch (Exception e) {
				if (strItemA == null) {
					strItemA = "";
				}
				if (strItemB == null) {
					strItemB = "";
				}
			}
			return mCollator.compare(strItemA, strItemB);
		}
	};

	private ArrayList<String> mSecret2DepthPackages = new ArrayList();

	/**
	 * All lists and sizes are prepared in the constructor; setLauncher must be called before
	 * background passes can refresh the view or test widget sizes.
	 */
	public WidgetTrayData(Context context) {
		mContext = context;
		init();
	}

	/**
	 * Allocates every list once; later passes clear and refill them rather than replacing them,
	 * except mGroupItems and mAllAlmeroGroups, which are reassigned elsewhere.
	 */
	private void init() {
		Resources res = mContext.getResources();
		mWidgets = new ArrayList<AlmeroWidgetInfo>();
		mFilterSimpleHome = new ArrayList<String>();
		mInstalledSimpleHome = new ArrayList<String>();
		mFilterAlmeroWidget1depth = new ArrayList<String>();
		mFilterAlmeroWidget2depth = new ArrayList<String>();
		mAllAlmeroItems = new ArrayList<AlmeroWidgetInfo>();
		mDownloadedWidgets1stDepth = new ArrayList<AlmeroWidgetInfo>();
		mAlmeroWidgetGroups = new ArrayList<AlmeroWidgetGroup>();
		mChangedGroups = new ArrayList<String>();
		mGroupItems = new ArrayList<AlmeroWidgetInfo>();
		mAlmeroWidget2depthId = new ArrayList<String>();
		mAlmeroWidget2depthPacakgeId = new HashMap<String, String>();
		mCollator = Collator.getInstance();
		WIDGET_TRAY_ICON_WIDTH = res.getDimensionPixelSize(R.dimen.widget_tray_icon_width);
		WIDGET_TRAY_ICON_HEIGHT = res.getDimensionPixelSize(R.dimen.widget_tray_icon_height);

		// Grid style 1 uses the lower icon size dimension; every other style and the non-flexible
		// default use the regular one. ICON_SIZE then bounds all fallback previews and group
		// icons.
		if (HomeSettingsInfo.USE_FLEXIBLE_GRID_STYLE) {
			if (HomeSettingsInfo.getHomeScreenGridStyle() == 1) {
				ICON_SIZE = res.getDimensionPixelSize(R.dimen.app_icon_size_lower);
			} else {
				ICON_SIZE = res.getDimensionPixelSize(R.dimen.app_icon_size);
			}
		} else {	// Default
			ICON_SIZE = res.getDimensionPixelSize(R.dimen.app_icon_size);
		}

		WIDGET_TRAY_GROUP_BG_WIDTH = res.getDimensionPixelSize(R.dimen.widget_tray_group_bg_width);
		WIDGET_TRAY_GROUP_BG_HEIGHT = res.getDimensionPixelSize(R.dimen.widget_tray_group_bg_height);
		WIDGET_TRAY_GROUP_MARGIN_TOP = res.getDimensionPixelSize(R.dimen.widget_tray_group_margin_top);
		// Sum of the top and bottom margins, subtracted from the background height when centring
		// an icon vertically in addGroupBackground.
		WIDGET_TRAY_GROUP_MARGIN = WIDGET_TRAY_GROUP_MARGIN_TOP + res.getDimensionPixelSize(R.dimen.widget_tray_group_margin_bottom);
		GROUP_BG = res.getDrawable(R.drawable.widget_tray_group_bg);
		mRunningTasks = new ArrayList<WidgetTrayAsyncTask>();
		mInitialized = false;
		mPackagesUpdated = false;
	}

	/**
	 * Reports false while any tracked task is queued or running; with no tracked tasks it returns
	 * true even before the first load.
	 */
	public boolean isDataReady() {
		for (WidgetTrayAsyncTask task : mRunningTasks) {
			if (task.isRunning()) {
				return false;
			}
		}

		return true;
	}

	public void setLauncher(Launcher l) {
		mLauncher = l;
	}

	// check For Locale/Country Changed
	private String mLocale = null;
	/**
	 * Reports a change when the stored locale string differs, or when mcc or mnc differ. Before
	 * the first save mLocale is null and mMcc/mMnc are -1, so only the network codes are compared;
	 * a device reporting mcc 450 would then count as changed.
	 */
	public boolean checkForLocaleChanged(String newLocale, int mcc, int mnc) {
		if (mLocale != null) {
			if (!mLocale.equals(newLocale)) {
				return true;
			}
		}
		if (mMcc != mcc || mMnc != mnc) {
			return true;
		}
		return false;
	}
	/**
	 * Called at the end of full rebuilds and locale passes so the next checkForLocaleChanged
	 * compares against the configuration the data was built with.
	 */
	private void saveCurrentLocale() {
		if (mContext != null) {
			Configuration config = mContext.getResources().getConfiguration();
			mLocale = config.locale.toString();
			mMcc = config.mcc;
			mMnc = config.mnc;
		}
	}
	private int mMcc = -1;
	private int mMnc = -1;
	
	private enum TaskType {
		RenewAll,
		LocaleChange,
		AddPackages,
		UpdatePackages,
		RemovePackages,
	}

	/**
	 * INIT until onPreExecute, LOADING while queued or running, DONE after the post step or
	 * cancellation; isRunning treats both INIT and LOADING as running.
	 */
	private enum STATE {
		INIT,
		LOADING,
		DONE,
	}

	/**
	 * One hook is run on the worker thread from doInBackground and the other on the main thread
	 * from onPostExecute, both with the same task and data.
	 */
	interface WidgetTrayAsyncTaskCallback {
		void run(WidgetTrayAsyncTask task, WidgetTrayAsyncTaskData data);
	}

	/**
	 * Carries the package names of the change, or null for full rebuilds and locale passes, plus
	 * the two callbacks.
	 */
	class WidgetTrayAsyncTaskData {
		String[] packages;
		WidgetTrayAsyncTaskCallback doInBackgroundCallback;
		WidgetTrayAsyncTaskCallback postExecuteCallback;
		WidgetTrayAsyncTaskData(String[] pkgs, WidgetTrayAsyncTaskCallback bgR, WidgetTrayAsyncTaskCallback postR) {
			packages = pkgs;
			doInBackgroundCallback = bgR;
			postExecuteCallback = postR;
		}
	}

	/**
	 * Generic wrapper that runs the background callback and then, on the main thread, icon
	 * recapture and the post callback; every task is submitted to the serial executor, so passes
	 * never overlap.
	 */
	class WidgetTrayAsyncTask extends AsyncTask<WidgetTrayAsyncTaskData, Void, WidgetTrayAsyncTaskData> {
		TaskType taskType;
		STATE taskState = STATE.INIT;

		WidgetTrayAsyncTask(TaskType type) {
			taskType = type;
		}

		/**
		 * AsyncTask calls this on the submitting thread inside executeOnExecutor, so the task
		 * already counts as running when it is added to mRunningTasks.
		 */
		@Override
		protected void onPreExecute() {
			taskState = STATE.LOADING;
			super.onPreExecute();
		}

		/**
		 * Anything other than exactly one data object yields null, and onPostExecute then skips
		 * the post callback.
		 */
		@Override
		protected WidgetTrayAsyncTaskData doInBackground(WidgetTrayAsyncTaskData... params) {
			WidgetTrayAsyncTaskData ret = null;
			if ((params != null) && (params.length == 1)) {
				params[0].doInBackgroundCallback.run(this, params[0]);
				ret = params[0];
			}
			return ret;
		}

		@Override
		protected void onPostExecute(WidgetTrayAsyncTaskData result) {
			// Group icons are re-captured on the main thread after every task, before the post
			// callback. Until then, groups built by loadAlmeroWidgetGroups carry the placeholder
			// icon from addGroupBackground(null).
			updateAlmeroWidgetGroupIcon();
			// Marked DONE before the post callback, so isDataReady already ignores this task when
			// the callback refreshes the view.
			taskState = STATE.DONE;

			if (result != null) {
				result.postExecuteCallback.run(this, result);
			}
		}

		/**
		 * AsyncTask calls this instead of onPostExecute for a cancelled task; the task was already
		 * dropped from mRunningTasks by cancelAllTasks.
		 */
		@Override
		protected void onCancelled(WidgetTrayAsyncTaskData result) {
			taskState = STATE.DONE;
		}

		public boolean isRunning() {
			return (taskState != STATE.DONE) ? true : false;
		}
	}

	// Caution: this is Main Thread
	public void initializeData() {
		// cancel(false) does not interrupt a pass already running; the serial executor still
		// starts the new full rebuild only after it finishes, and cancelled tasks skip their post
		// callback.
		cancelAllTasks();

		WidgetTrayAsyncTaskCallback bgR = new WidgetTrayAsyncTaskCallback() {
			@Override
			public void run(WidgetTrayAsyncTask task, WidgetTrayAsyncTaskData data) {
				try {
					initializeDataInBackground(task, data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		WidgetTrayAsyncTaskCallback postR = new WidgetTrayAsyncTaskCallback() {
			@Override
			public void run(WidgetTrayAsyncTask task, WidgetTrayAsyncTaskData data) {
				try {
					asyncTaskPostCallback(task, data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		WidgetTrayAsyncTaskData trayData = new WidgetTrayAsyncTaskData(null, bgR, postR);
		WidgetTrayAsyncTask t = new WidgetTrayAsyncTask(TaskType.RenewAll);
		t.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, trayData);
		mRunningTasks.add(t);
	}

	// Caution: this is Main Thread
	public void updateLocale() {
		// Unlike initializeData this does not cancel queued tasks; it relabels in place once data
		// exists and otherwise does a full rebuild.
		WidgetTrayAsyncTaskCallback bgR = new WidgetTrayAsyncTaskCallback() {
			@Override
			public void run(WidgetTrayAsyncTask task, WidgetTrayAsyncTaskData data) {
				if (mInitialized) {
					updateLocaleInBackground(task, data);
				} else {
					initializeDataInBackground(task, data);
				}
			}
		};
		WidgetTrayAsyncTaskCallback postR = new WidgetTrayAsyncTaskCallback() {
			@Override
			public void run(WidgetTrayAsyncTask task, WidgetTrayAsyncTaskData data) {
				asyncTaskPostCallback(task, data);
			}
		};
		WidgetTrayAsyncTaskData trayData = new WidgetTrayAsyncTaskData(null, bgR, postR);
		WidgetTrayAsyncTask t = new WidgetTrayAsyncTask(TaskType.LocaleChange);
		t.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, trayData);
		mRunningTasks.add(t);
	}

	// Caution: this is Main Thread
	public void addWidget(final String[] packages) {
		// new Handler() binds to the calling thread's looper, so the add is queued 2000 ms later
		// on that thread and the task is submitted from there.
		Handler delayHandler = new Handler();
		delayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				add(packages);
			}
		}, 2000);
	}

	public void updateWidget(final String[] packages) {
		Handler delayHandler = new Handler();
		delayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				update(packages);
			}
		}, 2000);
	}

	public void removeWidget(final String[] packages) {
		Handler delayHandler = new Handler();
		delayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				remove(packages);
			}
		}, 2000);
	}

	/**
	 * Uses the same remove path as removeWidget but after 500 ms; the remove pass ignores the
	 * package names and compares against all installed providers.
	 */
	public void unavailableWidget(final String[] packages){
		Handler delayHandler = new Handler();
		delayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				remove(packages);
			}
		}, 500);
	}

	public boolean getPackagesUpdated() {
		return mPackagesUpdated;
	}

	public void setPackagesUpdated(boolean updated) {
		mPackagesUpdated = updated;
	}

	public ArrayList<AlmeroWidgetInfo> getWidgetsList(int type) {
		return getWidgetsList(type, null);
	}

	/**
	 * Type 1 returns the prepared second-depth list only when id matches the _id of its first
	 * item, the id makeGroupItems was last built for; every other type returns the first depth.
	 * The result is a new list each time, but its entries are the shared objects.
	 */
	public ArrayList<AlmeroWidgetInfo> getWidgetsList(int type, String id) {
		ArrayList<AlmeroWidgetInfo> filteredWidgets = new ArrayList<AlmeroWidgetInfo>();

		switch (type) {
			case 1:
				if ((id != null) && (mGroupItems.size() > 0) && (id.equals(mGroupItems.get(0)._id))) {
					filteredWidgets.addAll(mGroupItems);
				} else {
					Log.e(TAG, "getWidgetsList() can not retrive items in 2nd depth, id=" + id);
				}
				break;
			default:
				filteredWidgets.addAll(mWidgets);
				break;
		}

		return filteredWidgets;
	}

	/**
	 * Removes through the iterator so the list can be emptied while it is walked.
	 */
	private void cancelAllTasks() {
		Iterator<WidgetTrayAsyncTask> iter = mRunningTasks.iterator();
		while (iter.hasNext()) {
			WidgetTrayAsyncTask task = iter.next();
			task.cancel(false);
			iter.remove();
		}
	}

	/**
	 * Runs on the main thread. If the background pass finished without a completed rebuild, for
	 * example after an exception, it rebuilds synchronously here before deciding whether to
	 * refresh the view.
	 */
	private void asyncTaskPostCallback(WidgetTrayAsyncTask task, WidgetTrayAsyncTaskData data) {
		mRunningTasks.remove(task);

		if (task.isCancelled() == false) {
			if (mInitialized == false) { // Abnormal case occurred
				Log.w(TAG, "Some abnormal case occurred. Rebuild widget tray data all.");
				initializeDataInBackground(task, data);
			}

			if ((mPackagesUpdated) || (mSecretUpdated)) {
				updateView();
			}
		}
	}

	private void debugPrint(final String mark, ArrayList<AppWidgetProviderInfo> widgets) {}

	/**
	 * Full rebuild. Order matters: groups are parsed first so loadAlmeroItems can tell group ids
	 * from item ids, and loadAlmeroItems strips every provider carrying the Almero key, so only
	 * the rest reach the downloaded-widget loop.
	 */
	private void initializeDataInBackground(WidgetTrayAsyncTask task, WidgetTrayAsyncTaskData data) {
		start();
		Resources res = mContext.getResources();
		mInitialized = false;
		mFilterSimpleHome.clear();
		mFilterAlmeroWidget1depth.clear();
		mFilterAlmeroWidget2depth.clear();
		mInstalledSimpleHome.clear();
		mAllAlmeroItems.clear();
		mDownloadedWidgets1stDepth.clear();
		mAlmeroWidgetGroups.clear();
		mChangedGroups.clear();
		mGroupItems.clear();

		// Load all widget providers including Almero Groups.
		List<AppWidgetProviderInfo>  widgetProviders = getAllProviders();
		debugPrint("getAllProviders by init.", (ArrayList)widgetProviders);

		// get group data from the widget tray XML
		mAllAlmeroGroups = loadAlmeroWidgetGroups(widgetProviders);

		// to get Simple Home, Almero Items
		loadAlmeroItems(widgetProviders);

		// to get Download Widget by package name
		int size;
		// Groups the remaining providers by package. For a package with providers A, B and C, B
		// and C are removed inside the loop, size becomes 3, a merged entry is added and A is
		// removed. If the package cannot be resolved the merged entry is null and A stays, so the
		// next pass adds it as a single entry.
		while (widgetProviders.size() > 0) {
			AppWidgetProviderInfo info = widgetProviders.get(0);
			size = 1;
			for (int j = 1; j < widgetProviders.size(); j++) {
				AppWidgetProviderInfo sameInfo = widgetProviders.get(j);
				if (info.provider.getPackageName().equals(sameInfo.provider.getPackageName())) {
					size++;
					widgetProviders.remove(sameInfo);
					// Stepping j back keeps the scan correct after removal shifts later elements
					// down.
					j--;
				}
			}
			if (1 < size) {
				AlmeroWidgetInfo item = getWidgetGroupItem(info.provider.getPackageName());
				if (item != null) {
					mDownloadedWidgets1stDepth.add(item);
					widgetProviders.remove(info);
				}
			} else {
				mDownloadedWidgets1stDepth.add(getAlmeroWidgetInfo(info));
				widgetProviders.remove(info);
			}
		}
		
		// to get shortcuts group
		mShortcutsGroup = new AlmeroWidgetInfo();
		mShortcutsGroup._id = "SHORTCUT";
		mShortcutsGroup.label = res.getString(R.string.widget_tray_group_shortcuts);
		mShortcutsGroup.mixedInfo = 3;
		mShortcutsGroup.icon = res.getDrawable(R.drawable.ic_launcher_shortcuts);
		// The icon is replaced by the null-input rendering of addGroupBackground, which draws the
		// shortcuts drawable over the whole background-sized bitmap.
		mShortcutsGroup.icon = addGroupBackground(null);

		// to get All Apps group
		mAllAppsGroup = new AlmeroWidgetInfo();
		// Both fixed groups are built before checkExistGroupItem, because add1DepthGroupItem there
		// calls rebuildFirstDepth, which reinserts them.
		mAllAppsGroup._id = "ALLAPPS";
		mAllAppsGroup.label = res.getString(R.string.all_apps_button_label);
		mAllAppsGroup.mixedInfo = 5;
		mAllAppsGroup.icon = res.getDrawable(IconUtils.getDefaultAllAppsIconResourceId());
		mAllAppsGroup.icon = addGroupBackground(mAllAppsGroup.icon);

		// Runs before sorting. It drops Almero groups and merged download entries that have fewer
		// than two widgets fitting the grid, moving a single fitting widget to the first depth in
		// their place.
		checkExistGroupItem();

		// sort for download items
		sortWidgetListItem(mDownloadedWidgets1stDepth);

		// sort for group items into almero items.
		mAllAlmeroItems.addAll(mAllAlmeroGroups);
		sortWidgetListItem(mAllAlmeroItems);

		// rebuild the first depth
		rebuildFirstDepth();
		// Set only after everything above succeeded, so an exception leaves it false and the post
		// callback rebuilds again.
		mInitialized = true;
		mPackagesUpdated = true;
		saveCurrentLocale();
		end(TAG, "initializeDataInBackground() 1st="+mWidgets.size());
	}

	/**
	 * Relabels entries for a new locale without reloading icons or membership; it needs an
	 * existing first depth and returns early when mWidgets is empty.
	 */
	private void updateLocaleInBackground(WidgetTrayData.WidgetTrayAsyncTask task, WidgetTrayData.WidgetTrayAsyncTaskData data) {
		start();
		List<AppWidgetProviderInfo> widgetProviders = getAllProviders();

		PackageManager pm = mContext.getPackageManager();

		if (mWidgets.size() == 0) {
			Log.e(TAG, "FATAL: mWidget's size is 0.");
			return;
		}

		// Shortcuts
		if (mShortcutsGroup != null) {
			mShortcutsGroup.label = mContext.getResources().getString(R.string.widget_tray_group_shortcuts);
		}

		// AllApps
		if (mAllAppsGroup != null) {
			mAllAppsGroup.label = mContext.getResources().getString(R.string.all_apps_button_label);
		}

		// Almero Groups
		for (int i = 0; i < mAllAlmeroItems.size(); i++) {
			AlmeroWidgetInfo item = mAllAlmeroItems.get(i);
			// Almero Items
			if (item.mixedInfo == 0) {
				AppWidgetProviderInfo widgetInfo = findAppWidgetInfo(widgetProviders, item.className);
				if (widgetInfo != null) {
					item.label = widgetInfo.label;
					mAllAlmeroItems.set(i, item);
				}
			// Almero Groups
			} else if (item.mixedInfo > 3) {
				// Relies on mAllAlmeroGroups holding the same object as mAllAlmeroItems, so
				// indexOf finds it by identity/equality.
				AlmeroWidgetGroup group = findAlmeroGroupIndex(item._id);
				if (group != null) {
					int idx = mAllAlmeroGroups.indexOf(item);
					int titleId = group.getTitleId();
					item.label = mContext.getString(titleId);
					mAllAlmeroGroups.set(idx, item);
					mAllAlmeroItems.set(i, item);
				}
			}
		}
		// sort for mAllAlmeroItems
		sortWidgetListItem(mAllAlmeroItems);

		// Download Widgets
		for (int i = 0; i < mDownloadedWidgets1stDepth.size(); i++) {
			AlmeroWidgetInfo item = mDownloadedWidgets1stDepth.get(i);
			ApplicationInfo appInfo = null;

			// Download Widgets
			if (item.mixedInfo == 0) {
				AppWidgetProviderInfo widgetInfo = findAppWidgetInfo(widgetProviders, item.className);
				if (widgetInfo != null) {
					item.label = widgetInfo.label;
					mDownloadedWidgets1stDepth.set(i, item);
				}
			} else if (item.mixedInfo == 2) {	// merged group
				try {
					appInfo = pm.getApplicationInfo(item.packageName, 0);
				} catch (PackageManager.NameNotFoundException e) {
					Log.e(TAG, "Group widget name not found on ApplicationInfo.");
					continue;
				}
				item.label = pm.getApplicationLabel(appInfo);
				mDownloadedWidgets1stDepth.set(i, item);
			}
		}

		// rebuild the First Depth
		rebuildFirstDepth();
		mPackagesUpdated = true;
		saveCurrentLocale();
		end(TAG, "updateLocaleInBackground()");
	}

	// Caution: this is Main Thread
	private void add(String[] packages) {
		WidgetTrayAsyncTaskCallback bgR = new WidgetTrayAsyncTaskCallback() {
			@Override
			public void run(WidgetTrayAsyncTask task, WidgetTrayAsyncTaskData data) {
				try {
					if (mInitialized) {
						addInBackground(task, data);
					} else {
						initializeDataInBackground(task, data);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		WidgetTrayAsyncTaskCallback postR = new WidgetTrayAsyncTaskCallback() {
			@Override
			public void run(WidgetTrayAsyncTask task, WidgetTrayAsyncTaskData data) {
				try {
					asyncTaskPostCallback(task, data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		WidgetTrayAsyncTaskData trayData = new WidgetTrayAsyncTaskData(packages, bgR, postR);
		WidgetTrayAsyncTask t = new WidgetTrayAsyncTask(TaskType.AddPackages);
		t.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, trayData);
		mRunningTasks.add(t);
	}

	// Caution: this is Main Thread
	private void update(String[] packages) {
		WidgetTrayAsyncTaskCallback bgR = new WidgetTrayAsyncTaskCallback() {
			@Override
			public void run(WidgetTrayAsyncTask task, WidgetTrayAsyncTaskData data) {
				try {
					if (mInitialized) {
						updateInBackground(task, data);
					} else {
						initializeDataInBackground(task, data);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		WidgetTrayAsyncTaskCallback postR = new WidgetTrayAsyncTaskCallback() {
			@Override
			public void run(WidgetTrayAsyncTask task, WidgetTrayAsyncTaskData data) {
				try {
					asyncTaskPostCallback(task, data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		WidgetTrayAsyncTaskData trayData = new WidgetTrayAsyncTaskData(packages, bgR, postR);
		WidgetTrayAsyncTask t = new WidgetTrayAsyncTask(TaskType.UpdatePackages);
		t.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, trayData);
		mRunningTasks.add(t);
	}

	// Caution: this is Main Thread
	private void remove(String[] packages) {
		WidgetTrayAsyncTaskCallback bgR = new WidgetTrayAsyncTaskCallback() {
			@Override
			public void run(WidgetTrayAsyncTask task, WidgetTrayAsyncTaskData data) {
				try {
					if (mInitialized) {
						removeInBackground(task, data);
					} else {
						initializeDataInBackground(task, data);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		WidgetTrayAsyncTaskCallback postR = new WidgetTrayAsyncTaskCallback() {
			@Override
			public void run(WidgetTrayAsyncTask task, WidgetTrayAsyncTaskData data) {
				try {
					asyncTaskPostCallback(task, data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		WidgetTrayAsyncTaskData trayData = new WidgetTrayAsyncTaskData(packages, bgR, postR);
		WidgetTrayAsyncTask t = new WidgetTrayAsyncTask(TaskType.RemovePackages);
		t.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, trayData);
		mRunningTasks.add(t);
	}

	// Rebuilds all data if the first depth no longer matches the installed widget providers
	public void check1stDepthData() {
		// Runs synchronously on the calling thread. Each installed provider is matched against a
		// copy of the first depth; matched providers leave the list, so the index only advances
		// when nothing matched.
		start();
		AppWidgetManager awm = AppWidgetManager.getInstance(mContext);
		List<AppWidgetProviderInfo> widgetProviders = awm.getInstalledProviders();
		ArrayList<AlmeroWidgetInfo> copiedArray = new ArrayList<AlmeroWidgetInfo>();

		if (widgetProviders.size() == 0) {
			return;
		}

		copiedArray.addAll(mWidgets);
		boolean remained = false;

		int i = 0;
		for (; i < widgetProviders.size(); ) {
			remained = false;
			AppWidgetProviderInfo info = widgetProviders.get(i);
			String packageName = info.provider.getPackageName();
			String className = info.provider.getClassName();

			// Filter checks sit inside the loop over tray entries, so with an empty copy no
			// provider is ever filtered out and all of them count as unmatched.
			for (int k = 0; k < copiedArray.size(); k ++) {
				AlmeroWidgetInfo item = copiedArray.get(k);

				if (mFilterSimpleHome.contains(className)) {
					widgetProviders.remove(info);
					remained = true;
					break;
				} else if (mFilterAlmeroWidget1depth.contains(className)) {
					widgetProviders.remove(info);
					remained = true;
					break;
				} else if (mFilterAlmeroWidget2depth.contains(className)) {
					widgetProviders.remove(info);
					remained = true;
					break;
				} else if (item.mixedInfo == 0) {
					if (className.equals(item.className)) {
						widgetProviders.remove(info);
						copiedArray.remove(item);
						remained = true;
						break;
					}
				} else if (item.mixedInfo == 2) {
					if (packageName.equals(item.packageName)) {
						widgetProviders.remove(info);
						for (int t = i; t < widgetProviders.size(); t++) {
							AppWidgetProviderInfo info1 = widgetProviders.get(t);
							packageName = info1.provider.getPackageName();
							if ((packageName != null) && packageName.equals(item.packageName)) {
								widgetProviders.remove(info1);
								t--;
							}
						}
						remained = true;
						copiedArray.remove(item);
						break;
					}
				}
			}

			if (remained == false) {
				i++;
			}
		}

		// check whether any listed item is left unmatched
		boolean changed = false;
		// Leftover tray entries are only checked when every provider matched. Entries of other
		// types, such as the shortcuts and Almero groups, never count as changes.
		if (widgetProviders.size() == 0) {
			for (AlmeroWidgetInfo item : copiedArray) {
				String className = item.className;

				if (mFilterSimpleHome.contains(className)) {
					continue;
				} else if (mFilterAlmeroWidget1depth.contains(className)) {
					continue;
				} else if (mFilterAlmeroWidget2depth.contains(className)) {
					continue;
				} else if (item.mixedInfo == 0) {
					changed = true;
					break;
				} else if (item.mixedInfo == 2) {
					changed = true;
					break;
				}
			}
		}

		// if the data is not same, Do it!
		if ((widgetProviders.size() > 0) || changed) {
			initializeData();
		}
		end(TAG, "check1stDepthData()");
	}

	/**
	 * Add pass: for each package, create-shortcut activities mark the shortcut group changed and
	 * providers go through checkAddedOrEnabledWidgets. Packages with neither are skipped.
	 */
	private void addInBackground(WidgetTrayAsyncTask task, WidgetTrayAsyncTaskData data) {
		start();
		String[] packages = data.packages;
		PackageManager pm = mContext.getPackageManager();
		List<AppWidgetProviderInfo> widgetProviders = getAllProviders();

		final Intent shortcutsIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
		List<ResolveInfo> shortcuts = pm.queryIntentActivities(shortcutsIntent, 0);
		ArrayList<ResolveInfo> shortcutInfos = new ArrayList<ResolveInfo>();
		ArrayList<AppWidgetProviderInfo> widgetInfos = new ArrayList<AppWidgetProviderInfo>();

		for (int i = 0; i < packages.length; i++) {
			shortcutInfos = getShortcutsFromPackage(shortcuts, packages[i]);
			widgetInfos = getWidgetsFromPackage(widgetProviders, packages[i]);
			if ((shortcutInfos.size() == 0) && (widgetInfos.size() == 0)) {
				continue;
			} else {
				if (shortcutInfos.size() > 0) {
					mChangedGroups.add("SHORTCUT");
					mPackagesUpdated = true;
				}
				if (widgetInfos.size() > 0) {
					checkAddedOrEnabledWidgets(widgetInfos);
					mPackagesUpdated = true;
				}
			}
		}
		end(TAG, "addInBackground()");
	}
	
	/**
	 * Update pass: a package with no shortcuts or widgets, as when it is disabled, is stripped
	 * from the tray; otherwise unseen providers take the add path and already shown ones are
	 * refreshed in place.
	 */
	private void updateInBackground(WidgetTrayAsyncTask task, WidgetTrayAsyncTaskData data) {
		start();
		String[] packages = data.packages;
		PackageManager pm = mContext.getPackageManager();
		List<AppWidgetProviderInfo> widgetProviders = getAllProviders();

		final Intent shortcutsIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
		List<ResolveInfo> shortcuts = pm.queryIntentActivities(shortcutsIntent, 0);
		ArrayList<ResolveInfo> shortcutInfos = new ArrayList<ResolveInfo>();
		ArrayList<AppWidgetProviderInfo> widgetInfos = new ArrayList<AppWidgetProviderInfo>();

		for (int i = 0; i < packages.length; i++) {
			shortcutInfos = getShortcutsFromPackage(shortcuts, packages[i]);
			widgetInfos = getWidgetsFromPackage(widgetProviders, packages[i]);

			// check if no shortcuts, no widgets
			if ((shortcutInfos.size() == 0) && (widgetInfos.size() == 0)) {
				if (isWidgetTray2Opened() && "SHORTCUT".equals(mCurrentGroupId)) {
					// |= keeps an earlier true; the shortcut list only counts when the open second
					// depth is the shortcut group.
					mPackagesUpdated |= checkDisabledShortcuts(mCurrentGroupItems, packages[i]);
				}
				mPackagesUpdated |= checkDisabledWidgets(packages[i]);
				continue;
			} else {
				// for shortcuts
				if ((shortcutInfos.size() > 0) && isWidgetTray2Opened() && "SHORTCUT".equals(mCurrentGroupId)) {
					mChangedGroups.add("SHORTCUT");
					mPackagesUpdated = true;
				}

				// for widgets
				if (widgetInfos.size() > 0) {
					// True when at least one provider of the package is not yet represented, in
					// which case the whole provider list goes through the add path.
					boolean needToUpdate = checkEnabledWidgets(widgetInfos);
					if (needToUpdate) {
						checkAddedOrEnabledWidgets(widgetInfos);
					} else {
						updateWidgetsLocal(packages[i], widgetInfos);
					}
					mPackagesUpdated = true;
				}
			}
		}

		end(TAG, "updateInBackground()");
	}	

	/**
	 * Remove pass: the package names in the data are not used; the tray is compared against the
	 * full current provider and shortcut lists instead.
	 */
	private void removeInBackground(WidgetTrayAsyncTask task, WidgetTrayAsyncTaskData data) {
		start();
		PackageManager pm = mContext.getPackageManager();
		List<AppWidgetProviderInfo> widgetProviders = getAllProviders();

		final Intent shortcutsIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
		List<ResolveInfo> shortcutsResolveInfo = pm.queryIntentActivities(shortcutsIntent, 0);

		if (isWidgetTray2Opened() && "SHORTCUT".equals(mCurrentGroupId)) {
			mPackagesUpdated |= removeUninstalledShortcuts(mCurrentGroupItems, shortcutsResolveInfo);
		}
		mPackagesUpdated |= removeUninstalledWidgets(widgetProviders);

		end(TAG, "removeInBackground() " + mPackagesUpdated);
	}

	/**
	 * Asks the tray view to redraw; does nothing before setLauncher or while the launcher has no
	 * tray view.
	 */
	private void updateView() {
		if (mLauncher != null) {
			WidgetTray widgetTray = mLauncher.getWidgetTrayView();
			if (widgetTray != null) {
				widgetTray.updateWidgetTrayView();
			}
		}
	}

	/**
	 * Tries each provider in turn as a single downloaded entry, then as a single Almero item, then
	 * as part of a merged entry in either list, and finally against the open second depth. Sorting
	 * and the rebuild run once at the end, only for lists that changed.
	 */
	private void updateWidgetsLocal(String packageName, ArrayList<AppWidgetProviderInfo> widgetInfos) {
		boolean rebuildFirstDepth = false;
		boolean sortAllAlmeroItems = false;
		boolean sortDownloaded = false;

		for (int k = 0; k < widgetInfos.size(); k++) {
			AppWidgetProviderInfo appWidgetProviderInfo = widgetInfos.get(k);
			if (updateWidgetsSubArray(mDownloadedWidgets1stDepth, appWidgetProviderInfo)) {
				sortDownloaded = true;
				rebuildFirstDepth = true;
			} else if (updateWidgetsSubArray(mAllAlmeroItems, appWidgetProviderInfo)) {
				sortAllAlmeroItems = true;
				rebuildFirstDepth = true;
			} else {
				if (updateWidgetGroupItem(mDownloadedWidgets1stDepth, appWidgetProviderInfo, widgetInfos.size())) {
					sortDownloaded = true;
					rebuildFirstDepth = true;
				}
				if (updateWidgetGroupItem(mAllAlmeroItems, appWidgetProviderInfo, widgetInfos.size())) {
					sortAllAlmeroItems = true;
					rebuildFirstDepth = true;
				}
				if (isWidgetTray2Opened() && (mCurrentGroupId != null)) {
					if (updateWidgetsSubArray(mCurrentGroupItems, appWidgetProviderInfo)) {
						mChangedGroups.add(mCurrentGroupId);
						// The open group is flagged on the first matching provider and the loop
						// stops there, skipping later providers of the package.
						break;
					}
				}
			}
		}

		// When no existing entry matched, the package may now qualify for an Almero group or a
		// single Almero item.
		if (rebuildFirstDepth == false) {
			if (checkAddGroupItem(packageName)) {
				sortAllAlmeroItems = true;
				rebuildFirstDepth = true;
			}
		}

		if (sortDownloaded) {
			sortWidgetListItem(mDownloadedWidgets1stDepth);
		}

		if (sortAllAlmeroItems) {
			sortWidgetListItem(mAllAlmeroItems);
		}

		if (rebuildFirstDepth) {
			rebuildFirstDepth();
		}
	}

	/**
	 * Asks WorkspaceHelper.invoke to call getInstalledProvidersAll with the int argument 1, naming
	 * getInstalledProviders as the fallback; a null result, like a missing AppWidgetManager,
	 * becomes an empty list. Callers may remove from the returned list.
	 */
	public List<AppWidgetProviderInfo> getAllProviders() {
		List<AppWidgetProviderInfo> widgetProviders;
		AppWidgetManager awm = AppWidgetManager.getInstance(mContext);
		if (awm == null) {
			Log.e(TAG, "get AppWidgetManager failed while getAllProviders()");
			widgetProviders = new ArrayList<AppWidgetProviderInfo>();
			return widgetProviders;
		}

		final String getInstalledProvidersMethodName = "getInstalledProvidersAll";
		final Class<?>[] paramGetInstalledProvidersTypes = {int.class};
		final Object[] paramGetInstalledProvides = { new Integer(1) };
		final String getInstalledProvidersFailMsg = "getAllProviders(): Failed on getting installed widget providers list.";
		final String getInstalledProvidersFallbackMethodName = "getInstalledProviders";
		widgetProviders = (List<AppWidgetProviderInfo>)WorkspaceHelper.invoke(awm, getInstalledProvidersMethodName, paramGetInstalledProvidersTypes, paramGetInstalledProvides,
																					  getInstalledProvidersFallbackMethodName, null, null);
		if (widgetProviders == null) {
			Log.e(TAG, getInstalledProvidersFailMsg);
			widgetProviders = new ArrayList<AppWidgetProviderInfo>();
		}

		return widgetProviders;
	}

	/**
	 * Replaces the first single entry with the provider's class by a freshly built one, refreshing
	 * label, preview and _id; merged and group entries are never touched here.
	 */
	private boolean updateWidgetsSubArray(ArrayList<AlmeroWidgetInfo> widgets, AppWidgetProviderInfo info) {
		boolean result = false;
		for (int i = 0; i < widgets.size(); i++) {
			AlmeroWidgetInfo sub = widgets.get(i);
			if (sub.mixedInfo == 0) {
				if ((sub.className != null) && sub.className.equals(info.provider.getClassName())) {
					AlmeroWidgetInfo item = getAlmeroWidgetInfo(info);
					widgets.set(i, item);
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * For a merged entry of the provider's package: with fewer than two providers (findCount is
	 * the package's provider count) it is dropped from the downloaded list, and with exactly one a
	 * single entry is appended first. Appending before remove(i) keeps index i pointing at the
	 * merged entry. With two or more the merged entry is rebuilt.
	 */
	private boolean updateWidgetGroupItem(ArrayList<AlmeroWidgetInfo> widgets, AppWidgetProviderInfo info, int findCount) {
		boolean result = false;

		for (int i = 0; i < widgets.size(); i++) {
			AlmeroWidgetInfo sub = widgets.get(i);
			if (sub.mixedInfo == 2) {
				if ((sub.packageName != null) && sub.packageName.equals(info.provider.getPackageName())) {
					if ((sub != null) && (sub.mixedInfo == 2) && (findCount < 2)) {
						if ((findCount == 1) && (info != null)) {
							mDownloadedWidgets1stDepth.add(getAlmeroWidgetInfo(info));
						}
						mDownloadedWidgets1stDepth.remove(i);
						result = true;
						break;
					} else {
						AlmeroWidgetInfo item = getWidgetGroupItem(info.provider.getPackageName());
						if (item != null) {
							widgets.set(i, item);
							result = true;
							break;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * True when the open shortcut list has an entry from the package; the shortcut group is then
	 * flagged for rebuilding.
	 */
	private boolean checkDisabledShortcuts(ArrayList<AlmeroWidgetInfo> arrayList, String changedGroup) {
		boolean result = false;
		for (int i = 0; i < arrayList.size(); i++) {
			AlmeroWidgetInfo item = arrayList.get(i);
			String packageName = item.packageName;
			if (changedGroup.equals(packageName)) {
				result = true;
				mChangedGroups.add("SHORTCUT");
				break;
			}
		}
		return result;
	}

	// Returns true if a widget in the list is not shown in the tray yet
	private boolean checkEnabledWidgets(ArrayList<AppWidgetProviderInfo> arrayList) {
		// Collects what the first depth already shows: class names of single entries and package
		// names of merged entries. Group entries are not collected.
		ArrayList<String> installedWidgetsClassName = new ArrayList<String>();
		ArrayList<String> installedWidgetsPackageName = new ArrayList<String>();

		for (int i = 0; i < mWidgets.size(); i++) {
			AlmeroWidgetInfo item = mWidgets.get(i);
			if (item.mixedInfo == 0) {
				installedWidgetsClassName.add(item.className);
			} else if (item.mixedInfo == 2) {
				installedWidgetsPackageName.add(item.packageName);
			}
		}
		for (int i = 0; i < arrayList.size(); i++) {
			AppWidgetProviderInfo info = arrayList.get(i);
			String className = info.provider.getClassName();

			if (mFilterSimpleHome.contains(className)) {
				continue;
			} else {
				String packageName = info.provider.getPackageName();
				if (installedWidgetsClassName.contains(className) || installedWidgetsPackageName.contains(packageName)) {
					continue;
				} else {
					// A second-depth class only counts as new when the tray has that Almero group
					// open, the group lists the class, and the open items lack it; otherwise it is
					// skipped.
					if (mFilterAlmeroWidget2depth.contains(className)) {
						if (isWidgetTray2Opened() && (mCurrentGroupId != null)) {
							boolean contained = false;
							if (mAlmeroWidget2depthId.contains(mCurrentGroupId)) {
								for (String s : getGroupArray(mCurrentGroupId)) {
									if (s.equals(className)) {
										contained = true;
										break;
									}
								}
								if (contained) {
									contained = false;
									for (AlmeroWidgetInfo item : mCurrentGroupItems) {
										if (className.equals(item.className)) {
											contained = true;
											break;
										}
									}
									if (!contained) {
										return true;
									} else {
										continue;
									}
								} else {
									continue;
								}
							} else {
								continue;
							}
						} else {
							continue;
						}
					}
				}
				// Any remaining provider that is neither filtered nor shown makes the package need
				// the add path.
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes every trace of the package: installed simple-home classes, Almero items, and
	 * downloaded entries. The open second-depth group is flagged when it includes the package, and
	 * a second-depth group left with under two providers is demoted.
	 */
	private boolean checkDisabledWidgets(final String packageName) {
		boolean result = false;
		int i;

		// Matches installed simple-home class names that begin with the package name, e.g. package
		// "com.ex" matches "com.ex.Clock".
		for (i = 0 ; i < mInstalledSimpleHome.size() ; i++) {
			String filter = mInstalledSimpleHome.get(i);
			if (filter.startsWith(packageName)) {
				mInstalledSimpleHome.remove(i);
				result = true;
				i--;
			}
		}

		// Entries are removed by object from all three lists and i steps back, so the next element
		// is not skipped.
		for (i = 0 ; i < mAllAlmeroItems.size() ; i++) {
			AlmeroWidgetInfo info = mAllAlmeroItems.get(i);
			String filter = info.packageName;
			if (packageName.equals(filter)) {
				mAllAlmeroGroups.remove(info);
				mAllAlmeroItems.remove(info);
				mWidgets.remove(info);
				result = true;
				i--;
			}
		}

		for (i = 0 ; i < mDownloadedWidgets1stDepth.size() ; i++) {
			AlmeroWidgetInfo info = mDownloadedWidgets1stDepth.get(i);
			String filter = info.packageName;
			if (packageName.equals(info.packageName)) {
				mDownloadedWidgets1stDepth.remove(info);
				mWidgets.remove(info);
				result = true;
				i--;
			}
		}

		if (isWidgetTray2Opened() && (mCurrentGroupId != null)) {
			if (mAlmeroWidget2depthId.contains(mCurrentGroupId)) {
				String[] list = getGroupArray(mCurrentGroupId);
				for (String s : list) {
					if (s.startsWith(packageName)) {
						mChangedGroups.add(mCurrentGroupId);
						result = true;
						break;
					}
				}
			} else {
				if (packageName.equals(mCurrentGroupId)) {
					mChangedGroups.add(mCurrentGroupId);
					result = true;
				}
			}
		}

		// mAlmeroWidget2depthPacakgeId holds one group id per package; when a package lists
		// classes in several groups, the last one loaded wins.
		String groupId = mAlmeroWidget2depthPacakgeId.get(packageName);
		// Counts installed providers of the package's group, stopping at two. With fewer than two
		// the group entry is removed and, when one provider is left, it comes back as a single
		// first-depth item.
		if (groupId != null) {
			int findWidgetCount = 0;
			List<AppWidgetProviderInfo> widgetProviders = getAllProviders();
			AppWidgetProviderInfo moveAppWidgetProviderInfo = null;

			for (i = 0 ; i < mAlmeroWidget2depthId.size() ; i++) {
				if (mAlmeroWidget2depthId.get(i).equals(groupId)) {
					for (AppWidgetProviderInfo info : widgetProviders) {
						if (info.provider.getClassName().equals(mFilterAlmeroWidget2depth.get(i))) {
							findWidgetCount++;
							moveAppWidgetProviderInfo = info;
							if (findWidgetCount > 1) {
								break;
							}
						}
					}
				}
			}

			if (findWidgetCount < 2) {
				for (i = 0 ; i < mAllAlmeroItems.size() ; i++) {
					AlmeroWidgetInfo info = mAllAlmeroItems.get(i);
					if ((info.mixedInfo == 4)
							&& groupId.equals(info._id)) {
						mAllAlmeroItems.remove(info);
						mWidgets.remove(info);
						mAllAlmeroGroups.remove(info);
						result = true;
						if (moveAppWidgetProviderInfo != null) {
							add1DepthGroupItem(groupId, moveAppWidgetProviderInfo);
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Rebuilds mWidgets from scratch out of mShortcutsGroup, mAllAppsGroup, mAllAlmeroItems and
	 * mDownloadedWidgets1stDepth. Any edit made directly to mWidgets elsewhere lasts only until
	 * the next call. Callers therefore sort the source lists first and rebuild afterwards.
	 */
	private void rebuildFirstDepth() {
		mWidgets.clear();
		mWidgets.addAll(mDownloadedWidgets1stDepth);
		// Inserting at index 0 after the downloaded block puts these items ahead of it. The
		// all-apps and shortcuts groups then go in front of everything, giving: shortcuts,
		// all apps, mAllAlmeroItems, downloaded.
		mWidgets.addAll(0, mAllAlmeroItems);
		mWidgets.add(0, mAllAppsGroup);
		mWidgets.add(0, mShortcutsGroup);

		// For this operator value the whole first depth, fixed groups included, is re-sorted by
		// label, so the order above no longer holds.
		if (Model.getOperatorInfo() == 5) {
			sortWidgetListItem(mWidgets);
		}
	}
	
	/**
	 * Sorts new providers by filter: simple-home classes are only recorded as installed;
	 * first-depth classes join mAllAlmeroItems; second-depth classes flag their group. Anything
	 * else joins the downloaded list if it fits the grid, with widgets of the same package merged
	 * into one group entry.
	 */
	private void checkAddedOrEnabledWidgets(ArrayList<AppWidgetProviderInfo> widgetInfos) {
		// Filter membership is tested in order simple-home, first-depth, second-depth; a class on
		// several lists is handled by the first match.
		boolean rebuildFirstDepth = false;
		boolean sortAllAlmeroItems = false;
		boolean sortDownloaded = false;

		ArrayList<AlmeroWidgetInfo> arrayAlmero1st = new ArrayList<AlmeroWidgetInfo>();
		ArrayList<AlmeroWidgetInfo> arrayDownloaded = new ArrayList<AlmeroWidgetInfo>();

		for (int i = 0; i < widgetInfos.size(); i++) {
			AppWidgetProviderInfo info = widgetInfos.get(i);
			String className = info.provider.getClassName();

			if (mFilterSimpleHome.contains(className)) {
				if (!mInstalledSimpleHome.contains(className)) {
					mInstalledSimpleHome.add(className);
				}
			} else if (mFilterAlmeroWidget1depth.contains(className)) {
				AlmeroWidgetInfo item = getAlmeroWidgetInfo(info);
				arrayAlmero1st.add(item);
			} else if (mFilterAlmeroWidget2depth.contains(className)) {
				AlmeroWidgetInfo item = getAlmeroWidgetInfo(info);
				mChangedGroups.add(getGroupId(item));
			} else {
				// Downloaded widgets that cannot fit the grid are dropped here; enableWidgetSize
				// returns false for all of them before setLauncher.
				if (enableWidgetSize(info)) {
					AlmeroWidgetInfo item = getAlmeroWidgetInfo(info);
					arrayDownloaded.add(item);
				}
			}
		}

		for (int i = 0; i < arrayAlmero1st.size(); i++) {
			AlmeroWidgetInfo item = arrayAlmero1st.get(i);
			mAllAlmeroItems.add(item);
			sortAllAlmeroItems = true;
			rebuildFirstDepth = true;
		}

		if (0 < arrayDownloaded.size()) {
			sortDownloaded = true;
			rebuildFirstDepth = true;
		}

		int i = 0;
		// Merges same-package widgets. For [A1(P), B(Q), A2(P)]: at i=0 A1 finds A2, P is recorded
		// in mChangedGroups, a merged P entry is added and A1, A2 are removed; B then has no
		// partner and is added singly. A package already in mChangedGroups is added as singles.
		while (i < arrayDownloaded.size()) {
			boolean isMergeGroup = false;
			// The index only advances when an item is kept, because a merge removes the current
			// item and shifts the next one into place.
			AlmeroWidgetInfo next, item = arrayDownloaded.get(i);
			for (int j = i + 1; j < arrayDownloaded.size(); j++) {
				next = arrayDownloaded.get(j);
				if (item.packageName.equals(next.packageName) && !mChangedGroups.contains(item.packageName)) {
					isMergeGroup = true;
					mChangedGroups.add(item.packageName);
					break;
				}
			}

			if (isMergeGroup) {
				AlmeroWidgetInfo info = getWidgetGroupItem(item.packageName);
				if (info != null) {
					mDownloadedWidgets1stDepth.add(info);
				}
				for (int j = i + 1; j < arrayDownloaded.size(); j++) {
					AlmeroWidgetInfo in = arrayDownloaded.get(j);
					if (in.packageName.equals(item.packageName)) {
						arrayDownloaded.remove(in);
						mDownloadedWidgets1stDepth.remove(in);
						j--;
					}
				}
				arrayDownloaded.remove(item);
			} else {
				mDownloadedWidgets1stDepth.add(item);
				i++;
			}
		}

		if (sortAllAlmeroItems) {
			sortWidgetListItem(mAllAlmeroItems);
		}

		if (sortDownloaded) {
			sortWidgetListItem(mDownloadedWidgets1stDepth);
		}

		if (rebuildFirstDepth) {
			rebuildFirstDepth();
		}
	}

	/**
	 * Removes items of the open shortcut list whose package no longer has a create-shortcut
	 * activity. setCurrentGroupItems stores the caller's own list, so the removal is visible to
	 * its owner.
	 */
	private boolean removeUninstalledShortcuts(ArrayList<AlmeroWidgetInfo> shortcutGroup, List<ResolveInfo> shortcutsResolveInfo) {
		ArrayList<String> compareString = new ArrayList<String>();
		boolean result = false;

		for (int i = 0; i < shortcutsResolveInfo.size(); i++) {
			ResolveInfo shortcutInfo = shortcutsResolveInfo.get(i);
			compareString.add(shortcutInfo.activityInfo.packageName);
		}

		for (int i = 0; i < shortcutGroup.size(); i++) {
			AlmeroWidgetInfo item = shortcutGroup.get(i);
			String packageName = item.packageName;
			if (!compareString.contains(packageName)) {
				shortcutGroup.remove(item);
				result = true;
				i--;
			}
		}
		return result;
	}

	// Removes uninstalled widgets; returns true if anything changed.
	private boolean removeUninstalledWidgets(List<AppWidgetProviderInfo> widgetProviders) {
		// Builds the package and class names of every installed provider, then drops simple-home
		// classes, single Almero items and downloaded entries whose names are absent. Group
		// entries are not removed here.
		ArrayList<String> packageName = new ArrayList<String>();
		ArrayList<String> className = new ArrayList<String>();
		boolean result = false;
		int i;

		packageName.clear();
		className.clear();

		for (i = 0; i < widgetProviders.size(); i++) {
			AppWidgetProviderInfo widgetInfo = widgetProviders.get(i);
			packageName.add(widgetInfo.provider.getPackageName());
			className.add(widgetInfo.provider.getClassName());
		}

		for (i = 0; i < mInstalledSimpleHome.size(); i++) {
			String filter = mInstalledSimpleHome.get(i);
			if (!className.contains(filter)) {
				mInstalledSimpleHome.remove(i);
				i--;
			}
		}

		// Only single items are checked; group entries in this list are left for other passes.
		for (i = 0; i < mAllAlmeroItems.size(); i++) {
			AlmeroWidgetInfo info = mAllAlmeroItems.get(i);
			if (info.mixedInfo == 0) {
				String filter = info.packageName;
				if (!packageName.contains(filter)) {
					mAllAlmeroGroups.remove(info);
					mAllAlmeroItems.remove(info);
					mWidgets.remove(info);
					result = true;
					i--;
				}
			}
		}

		for (i = 0; i < mDownloadedWidgets1stDepth.size(); i++) {
			AlmeroWidgetInfo info = mDownloadedWidgets1stDepth.get(i);
			if ((info.mixedInfo == 0) || (info.mixedInfo == 2)) {
				String filter = info.packageName;
				if (!packageName.contains(filter)) {
					mDownloadedWidgets1stDepth.remove(info);
					mWidgets.remove(info);
					result = true;
					i--;
				}
			}
		}

		// Check 2nd Depth Items
		if (isWidgetTray2Opened() && (mCurrentGroupId != null)) {
			for (AlmeroWidgetInfo info : mCurrentGroupItems) {
				if (packageName.contains(info.packageName) == false) {
					mChangedGroups.add(mCurrentGroupId);
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Linear filter on the activity's package name; an empty result means the package offers no
	 * shortcuts.
	 */
	private ArrayList<ResolveInfo> getShortcutsFromPackage(List<ResolveInfo> shortcuts, String packageName) {
		ArrayList<ResolveInfo> foundShortcuts = new ArrayList<ResolveInfo>();
		for (int i = 0; i < shortcuts.size(); i++) {
			ResolveInfo shortcutInfo = shortcuts.get(i);
			if (packageName.equals(shortcutInfo.activityInfo.packageName)) {
				foundShortcuts.add(shortcutInfo);
			}
		}
		return foundShortcuts;
	}

	private ArrayList<AppWidgetProviderInfo> getWidgetsFromPackage(List<AppWidgetProviderInfo> widgets, String packageName) {
		ArrayList<AppWidgetProviderInfo> foundWidgets = new ArrayList<AppWidgetProviderInfo>();
		for (int i = 0; i < widgets.size(); i++) {
			AppWidgetProviderInfo widgetInfo = widgets.get(i);
			if (packageName.equals(widgetInfo.provider.getPackageName())) {
				foundWidgets.add(widgetInfo);
			}
		}
		return foundWidgets;
	}

	/**
	 * First provider with the exact class name, or null when none matches or className is null.
	 */
	private AppWidgetProviderInfo findAppWidgetInfo(List<AppWidgetProviderInfo> widgets, String className) {
		AppWidgetProviderInfo info = null;

		if (className != null) {
			for (int i = 0; i < widgets.size(); i++) {
				info = widgets.get(i);
				if (className.equals(info.provider.getClassName())) {
					return info;
				}
			}
		} else {
			Log.e(TAG, "findAppWidgetInfo() className is NULL!");
			return null;
		}

		return null;
	}

	/**
	 * Returns the first group definition with this id, or null for a null or unknown id.
	 */
	private AlmeroWidgetGroup findAlmeroGroupIndex(String groupId) {
		AlmeroWidgetGroup item = null;
		if (groupId == null) {
			return null;
		} else if (mAlmeroWidgetGroups != null) {
			for (int i = 0; i < mAlmeroWidgetGroups.size(); i++) {
				if (groupId.equals(mAlmeroWidgetGroups.get(i).getGroupId())) {
					item = mAlmeroWidgetGroups.get(i);
					break;
				}
			}
		}
		return item;
	}

	/**
	 * mAlmeroWidget2depthId and mFilterAlmeroWidget2depth are parallel lists filled together in
	 * loadAlmeroItems, so equal indexes pair a group id with a class name. Returns an empty array
	 * for an unknown id.
	 */
	private String[] getGroupArray(String groupId) {
		ArrayList<String>list = new ArrayList<String>();
		int i;
		for (i = 0; i < mAlmeroWidget2depthId.size(); i++) {
			if (groupId.equals(mAlmeroWidget2depthId.get(i))) {
				list.add(mFilterAlmeroWidget2depth.get(i));
			}
		}
		Object[] objectArray = list.toArray();
		int size = objectArray.length;
		String[] arr = new String[size];
		for (i = 0; i < objectArray.length; i++) {
			arr[i] = (String) objectArray[i];
		}
		return arr;
	}

	/**
	 * Scans the group entries in order and returns the first group whose class list contains the
	 * item's class; otherwise the package name. A class listed under "clock" gets "clock", an
	 * unlisted one its package. With no group entries loaded it parses the XML first.
	 */
	private String getGroupId(AlmeroWidgetInfo info) {
		boolean bFound = false;

		if ((mAllAlmeroGroups == null) || (mAllAlmeroGroups.size() == 0)) {
			List<AppWidgetProviderInfo> widgetProviders = getAllProviders();
			mAllAlmeroGroups = loadAlmeroWidgetGroups(widgetProviders);
		}

		String id = null;
		for (int i = 0; (i < mAllAlmeroGroups.size()) && !bFound; i++) {
			AlmeroWidgetInfo item = mAllAlmeroGroups.get(i);
			if (item != null) {
				String groupId = item._id;
				String [] list = getGroupArray(groupId);
				if (list != null) {
					for (int j = 0; j < list.length; j++) {
						String value = list[j];
						if ((value != null) && (value.equals(info.className))) {
							id = groupId;
							bFound = true;
							break;
						}
					}
				}
			}
		}
		if (id == null) {
			id = info.packageName;
		}
		return id;
	}

	/**
	 * One shortcut entry per activity that answers ACTION_CREATE_SHORTCUT, each with _id
	 * "SHORTCUT".
	 */
	private ArrayList<AlmeroWidgetInfo> getShortcuts() {
		PackageManager pm = mContext.getPackageManager();
		ArrayList<AlmeroWidgetInfo> shortcutList = new ArrayList<AlmeroWidgetInfo>();

		final Intent shortcutsIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
		List<ResolveInfo> shortcuts = pm.queryIntentActivities(shortcutsIntent, 0);
		for (int i = 0; i < shortcuts.size(); i++) {
			ResolveInfo info = shortcuts.get(i);
			AlmeroWidgetInfo item = getAlmeroWidgetInfo(info);
			shortcutList.add(item);
		}

		return shortcutList;
	}

	/**
	 * With null input the shortcuts drawable fills the whole background-sized bitmap. Otherwise
	 * the icon is scaled so its longer side is 45% of ICON_SIZE and drawn on GROUP_BG; with
	 * ICON_SIZE 100 a 200x100 icon becomes 45x22, and a 120-pixel background gives hoffset
	 * (120-45)/2 = 37.
	 */
	private Drawable addGroupBackground(Drawable dr) {
		BitmapDrawable ret;
		Bitmap preview;
		int hoffset;
		int voffset;
		Resources res = mContext.getResources();

		if (dr == null) {
			preview = Bitmap.createBitmap(WIDGET_TRAY_GROUP_BG_WIDTH, WIDGET_TRAY_GROUP_BG_HEIGHT, Bitmap.Config.ARGB_8888);
			renderDrawableToBitmap(res.getDrawable(R.drawable.ic_launcher_shortcuts), preview, WIDGET_TRAY_GROUP_BG_WIDTH, WIDGET_TRAY_GROUP_BG_HEIGHT);
			ret = new BitmapDrawable(res, preview);
		} else {
			int newWidth, newHeight;
			int width = dr.getIntrinsicWidth();
			int height = dr.getIntrinsicHeight();
			int size = (int) (ICON_SIZE * 0.45f);
			if (width >= height) {
				newWidth = size;
				newHeight = (int) ((float) height * ((float) newWidth / (float) width));
			} else {
				newHeight = size;
				newWidth = (int) ((float) width * ((float) newHeight / (float) height));
			}

			hoffset = (WIDGET_TRAY_GROUP_BG_WIDTH - newWidth) / 2;
			// Centres the icon in the height left after both margins, starts below the top margin
			// and adds a fixed correction dimension.
			voffset = WIDGET_TRAY_GROUP_MARGIN_TOP + (WIDGET_TRAY_GROUP_BG_HEIGHT - WIDGET_TRAY_GROUP_MARGIN - newHeight) / 2 + res.getDimensionPixelSize(R.dimen.widget_tray_group_offset_x_correction);
			preview = Bitmap.createBitmap(WIDGET_TRAY_GROUP_BG_WIDTH, WIDGET_TRAY_GROUP_BG_HEIGHT, Bitmap.Config.ARGB_8888);
			renderDrawableToBitmap(GROUP_BG, preview, WIDGET_TRAY_GROUP_BG_WIDTH, WIDGET_TRAY_GROUP_BG_HEIGHT);
			renderDrawableToBitmap(dr, preview, hoffset, voffset, newWidth, newHeight);
			ret = new BitmapDrawable(res, preview);
		}
		return ret;
	}

	/**
	 * Builds a single widget entry whose icon wraps the preview bitmap; _id comes from getGroupId,
	 * and the provider's resize metadata is recorded as a side effect. A null provider gives an
	 * empty entry.
	 */
	private AlmeroWidgetInfo getAlmeroWidgetInfo(AppWidgetProviderInfo info) {
		AlmeroWidgetInfo item = new AlmeroWidgetInfo();

		if (info == null) {
			Log.e(TAG, "getAlmeroWidgetInfo() returns empty.");
			return item;
		}
		item.packageName = info.provider.getPackageName();
		item.className = info.provider.getClassName();
		item.label = info.label;
		item.preview = getWidgetPreview(info);
		item.icon = new FastBitmapDrawable(item.preview);
		item.scale = ImageView.ScaleType.CENTER_INSIDE;

		item.mixedInfo = 0;
		item.component = info.provider;
		item.minHeight = info.minHeight;
		item.minWidth = info.minWidth;
		item.createItemInfo = new PendingAddWidgetInfo(info, null, null);

		item._id = getGroupId(item); // group id or package name

		updateAlmeroWidgetMetadata(info);
		return item;
	}

	/**
	 * Builds a shortcut entry; its pending item carries only the shortcut type and component.
	 */
	private AlmeroWidgetInfo getAlmeroWidgetInfo(ResolveInfo info) {
		AlmeroWidgetInfo item = new AlmeroWidgetInfo();
		PackageManager pm = mContext.getPackageManager();

		if (info == null) {
			Log.e(TAG, "getAlmeroWidgetInfo() returns empty.");
			return item;
		}

		item._id = "SHORTCUT";
		item.label = info.loadLabel(pm);
		item.preview = getShortcutPreview(info);
		item.icon = new FastBitmapDrawable(item.preview);
		item.scale = ImageView.ScaleType.CENTER_INSIDE;

		item.mixedInfo = 1;
		item.className = info.activityInfo.name;
		item.packageName = info.activityInfo.packageName;
		item.component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		item.createItemInfo = new PendingAddItemInfo();
		item.createItemInfo.itemType = LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT;
		item.createItemInfo.componentName = item.component;

		return item;
	}

	/**
	 * Prefers the provider's preview image, scaled so its longer side matches the tray icon size;
	 * with a 200-pixel width a 400x300 preview becomes 200x150. Without a preview image or when it
	 * fails to load, the icon is used instead.
	 */
	private Bitmap getWidgetPreview(AppWidgetProviderInfo info) {
		PackageManager pm = mContext.getPackageManager();
		String packageName = info.provider.getPackageName();
		Drawable d = null;
		Bitmap preview = null;

		// Try to load the preview image
		if (info.previewImage != 0) {
			d = pm.getDrawable(packageName, info.previewImage, null);
			if (d == null) {
				Log.w(TAG, "Can't load icon drawable 0x" + Integer.toHexString(info.icon)
						+ " for provider: " + info.provider);
			} else {
				int newWidth, newHeight;
				int width = d.getIntrinsicWidth();
				int height = d.getIntrinsicHeight();
				if (width >= height) {
					newWidth = WIDGET_TRAY_ICON_WIDTH;
					newHeight = (int) ((float) height * ((float) newWidth / (float) width));
				} else {
					newHeight = WIDGET_TRAY_ICON_HEIGHT;
					newWidth = (int) ((float) width * ((float) newHeight / (float) height));
				}
				preview = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

				renderDrawableToBitmap(d, preview, newWidth, newHeight);
			}
		}

		if (d == null) {
			int width, height;
			int newWidth, newHeight;
			int newX, newY;
			float scale;

			try {
				Resources res = mContext.getResources();
				Drawable icon = null;
				// Falls back to a drawable from this context's own resources by a fixed id when
				// the provider has no usable icon.
				if (info.icon > 0) {
					icon = pm.getDrawable(packageName, info.icon, null);
				}
				if (icon == null) {
					icon = res.getDrawable(2130903040);
				}

				if (icon != null) {
					width = icon.getIntrinsicWidth();
					height = icon.getIntrinsicHeight();
					newWidth = width;
					newHeight = height;
					scale = 1f;
					// Shrinks to fit ICON_SIZE on both axes and never enlarges. With ICON_SIZE 96
					// a 192x144 icon gets scale 0.5, becoming 96x72, and is drawn at x 0, y 24:
					// centred across and resting on the bottom edge.
					if (newWidth > ICON_SIZE) {
						scale = (float) ICON_SIZE / newWidth;
					}
					if (newHeight * scale > ICON_SIZE) {
						scale = (float) ICON_SIZE / newHeight;
					}

					if (Float.compare(scale, 1.0f) != 0) {
						newWidth = (int) ((float) newWidth * scale);
						newHeight = (int) ((float) newHeight * scale);
					}

					newX = (ICON_SIZE - newWidth) / 2;
					newY = ICON_SIZE - newHeight;

					preview = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
					renderDrawableToBitmap(icon, preview, newX, newY, newWidth, newHeight);
				}
			} catch (Resources.NotFoundException e) {
				//no icon here. Skip!
			}
		}

		return preview;
	}

	/**
	 * Always returns an ICON_SIZE square; it stays blank when the app state has no icon cache.
	 */
	private Bitmap getShortcutPreview(ResolveInfo info) {
		int newWidth, newHeight;
		int width = ICON_SIZE;
		int height = ICON_SIZE;
		Bitmap preview = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		if (LauncherAppState.getInstance().getIconCache() != null) {
			Drawable d = LauncherAppState.getInstance().getIconCache().getFullResIcon(info);
			newWidth = width;
			newHeight = height;
			renderDrawableToBitmap(d, preview, newWidth, newHeight);
		}
		return preview;
	}
	
	private void renderDrawableToBitmap(Drawable d, Bitmap bitmap, int width, int height) {
		renderDrawableToBitmap(d, bitmap, 0, 0, width, height);
	}

	/**
	 * The drawable's bounds are saved and restored because drawables such as GROUP_BG are reused
	 * for many bitmaps; detaching the bitmap afterwards leaves the canvas unbound.
	 */
	private void renderDrawableToBitmap(Drawable d, Bitmap bitmap,
			int x, int y, int w, int h) {
		if (bitmap != null) {
			Canvas canvas = new Canvas(bitmap);
			canvas.scale(1.0f, 1.0f);
			Rect oldBounds = d.copyBounds();
			d.setBounds(x, y, x + w, y + h);
			d.draw(canvas);
			d.setBounds(oldBounds); // Restore the bounds
			canvas.setBitmap(null);
		}
	}

	/**
	 * Only the exact locale string "ko_KR" selects the Hangul-first order; the choice is made per
	 * call from the current configuration.
	 */
	private void sortWidgetListItem(ArrayList<AlmeroWidgetInfo> list) {
		Resources res = mContext.getResources();
		if (res.getConfiguration().locale.toString().equals("ko_KR")) {
			Collections.sort(list, WIDGET_NAME_COMPARATOR_KOR);
		} else {
			Collections.sort(list, WIDGET_NAME_COMPARATOR);
		}
	}

	/**
	 * Returns a copy, or null rather than an empty list when nothing changed, so callers must test
	 * for null.
	 */
	public ArrayList<String> getChangedGroups() {
		ArrayList<String> changedGroups = null;
		if (mChangedGroups.size() > 0) {
			changedGroups = new ArrayList<String>(mChangedGroups);
		}
		return changedGroups;
	}

	public void clearChangedGroups() {
		if (mChangedGroups != null) {
			mChangedGroups.clear();
		}
	}

	public void setCurrentGroupId(String groupId) {
		mCurrentGroupId = groupId;
	}

	public void setCurrentGroupItems(ArrayList<AlmeroWidgetInfo> currentItems) {
		mCurrentGroupItems = currentItems;
	}

	/**
	 * Builds the second-depth list: create-shortcut activities for "SHORTCUT", the classes listed
	 * for a Almero group id, or else every provider of the package named by groupId. A null id
	 * leaves mGroupItems empty and skips the backup.
	 */
	public void makeGroupItems(String groupId) {
		if (mGroupItems == null) {
			mGroupItems = new ArrayList<AlmeroWidgetInfo>();
		}
		mGroupItems.clear();

		if (groupId == null) {
			Log.e(TAG, "makeGroupItems(): ERR: groupId is NULL!");
			return;
		}

		// The shortcut case replaces the list object with a new one from getShortcuts instead of
		// filling the cleared list.
		if ("SHORTCUT".equals(groupId)) {
			mGroupItems = getShortcuts();
		} else {
			List<AppWidgetProviderInfo> widgetProviders = getAllProviders();
			if (mAlmeroWidget2depthId.contains(groupId)) {
				for (int i = 0; i < mAlmeroWidget2depthId.size(); i++) {
					if (mAlmeroWidget2depthId.get(i).equals(groupId)) {
						for (AppWidgetProviderInfo info : widgetProviders) {
							if (info.provider.getClassName().equals(mFilterAlmeroWidget2depth.get(i))) {
								mGroupItems.add(getAlmeroWidgetInfo(info));
							}
						}
					}
				}
			} else {
				for (AppWidgetProviderInfo info : widgetProviders) {
					if (groupId.equals(info.provider.getPackageName())) {
						mGroupItems.add(getAlmeroWidgetInfo(info));
					}
				}
			}
		}
		sortWidgetListItem(mGroupItems);

		// Create a backup
		if (mCurrentGroupItems == null) {
			mCurrentGroupItems = new ArrayList<AlmeroWidgetInfo>();
		}
		mCurrentGroupItems.clear();
		mCurrentGroupItems.addAll(mGroupItems);
	}

	/**
	 * True only when the tray view reports one of two state values and isObjectTrayTop is false;
	 * without a launcher or tray view it is false.
	 */
	private boolean isWidgetTray2Opened() {
		boolean ret = false;
		if (mLauncher != null) {
			WidgetTray widgetTray = mLauncher.getWidgetTrayView();
			if (widgetTray != null) {
				int trayState = widgetTray.getTrayState();
				if ((trayState == 4) || (trayState == 2)) {
					if (!widgetTray.isObjectTrayTop()) {
						ret = true;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Builds a merged per-package entry from the application's label and icon, or returns null
	 * when the package cannot be resolved.
	 */
	private AlmeroWidgetInfo getWidgetGroupItem(String packageName) {
		AlmeroWidgetInfo groupInfo = new AlmeroWidgetInfo();
		ApplicationInfo appInfo = null;

		// Create Group Item by mixing widgets
		PackageManager pm = mContext.getPackageManager();
		try {
			appInfo = pm.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Group widget name not found on ApplicationInfo. " + packageName);
			return null;
		}
		groupInfo.packageName = packageName;
		groupInfo._id = packageName;
		groupInfo.label = pm.getApplicationLabel(appInfo);
		groupInfo.mixedInfo = 2;
		groupInfo.icon = pm.getApplicationIcon(appInfo);

		// An oversized icon is drawn into an ICON_SIZE square, stretched without keeping its
		// aspect ratio, before being placed on the group background.
		if ((groupInfo.icon.getIntrinsicWidth() > ICON_SIZE) || (groupInfo.icon.getIntrinsicHeight() > ICON_SIZE)) {
			Resources res = mContext.getResources();
			Bitmap bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
			renderDrawableToBitmap(groupInfo.icon, bitmap, ICON_SIZE, ICON_SIZE);
			Drawable ret = new BitmapDrawable(res, bitmap);
			groupInfo.icon = ret;
		}
		groupInfo.icon = addGroupBackground(groupInfo.icon);

		return groupInfo;
	}

	/**
	 * Hangul compatibility jamo and Hangul syllable code points count; other Hangul blocks do not.
	 */
	private boolean isKorean(char alphabet) {
		 boolean result = false;
		 boolean isJamo = (alphabet >= 0x3131 && alphabet <= 0x3163) ? true : false;
		 boolean isKoreanWord = (alphabet >= 0xAC00 && alphabet <= 0xD7AF) ? true : false;
		 if (isJamo || isKoreanWord) {
		        result = true;
		 }
		 return result;
	}

	/**
	 * The cast throws for a label that is a CharSequence but not a String; both comparators catch
	 * that.
	 */
	private String getLabel(final AlmeroWidgetInfo object) {
		return (String) object.label;
	}

	private HashMap<String, int[]>	mWidgetResizeMaxLimit = null;
	/**
	 * The map is created on first use; a later call for the same class replaces the stored width
	 * and height.
	 */
	private void applyMaxSize(String className, int width, int height){
		if(mWidgetResizeMaxLimit == null){
			mWidgetResizeMaxLimit = new HashMap<String, int[]>();
			mWidgetResizeMaxLimit.clear();
		}
		int[] values = { width, height };
		mWidgetResizeMaxLimit.put(className, values);
	}

	/**
	 * False before any limit was recorded or for unknown classes; getWidgetResizeMaxLimit then
	 * returns null, else the stored {width, height} array.
	 */
	public boolean checkWidgetResizeMaxLimit(String className) {
		return ( mWidgetResizeMaxLimit == null )?
				false : mWidgetResizeMaxLimit.containsKey(className);
	}

	public int[] getWidgetResizeMaxLimit(String className) {
		return ( mWidgetResizeMaxLimit == null )?
				null : mWidgetResizeMaxLimit.get(className);
	}

	/**
	 * Reads the "com.almero.appwidget.maxresizewidth" and "com.almero.appwidget.maxresizeheight"
	 * metadata of the widget provider to determine its maximum resize values.
	 */
	private void updateAlmeroWidgetMetadata(AppWidgetProviderInfo info) {
		// -1 marks a missing key, so a limit is recorded only when both keys are present, and a
		// declared value of -1 counts as missing. A provider whose receiver cannot be found
		// records nothing.
		if (mContext != null) {
			try {
				PackageManager pm = mContext.getPackageManager();
				ActivityInfo activityInfo = pm.getReceiverInfo(info.provider, PackageManager.GET_META_DATA);
				Bundle metadata = activityInfo.metaData;
				String className = info.provider.getClassName();
				final String META_KEY_RESIZE_MAX_WIDTH = "com.almero.appwidget.maxresizewidth";
				final String META_KEY_RESIZE_MAX_HEIGHT = "com.almero.appwidget.maxresizeheight";
				int maxResizeWidth = -1;
				int maxResizeHeight = -1;
				if ((metadata != null) && (metadata.containsKey(META_KEY_RESIZE_MAX_WIDTH))) {
					maxResizeWidth = metadata.getInt(META_KEY_RESIZE_MAX_WIDTH);
				}
				if ((metadata != null) && (metadata.containsKey(META_KEY_RESIZE_MAX_HEIGHT))) {
					maxResizeHeight = metadata.getInt(META_KEY_RESIZE_MAX_HEIGHT);
				}
				if ((maxResizeWidth != -1) && (maxResizeHeight != -1)) {
					applyMaxSize(className, maxResizeWidth, maxResizeHeight);
				}
			} catch (PackageManager.NameNotFoundException nnfe) {
				// nothing!
			}
		}
	}

	/**
	 * Reads the "com.almero.appwidget" metadata of each provider to get widget group info.
	 */
	private void loadAlmeroItems(List<AppWidgetProviderInfo> widgetProviders) {

		// Only the second-depth id lists are cleared here; the class filters they pair with are
		// cleared by the full rebuild before this runs.
		mAlmeroWidget2depthId.clear();
		mAlmeroWidget2depthPacakgeId.clear();

		int i = 0;
		while (i < widgetProviders.size()) {
			try {
				AppWidgetProviderInfo info = widgetProviders.get(i);

				if (mContext != null) {
					PackageManager pm = mContext.getPackageManager();
					ActivityInfo activityInfo = pm.getReceiverInfo(info.provider, PackageManager.GET_META_DATA);
					Bundle metadata = activityInfo.metaData;
					String className = info.provider.getClassName();

					final String META_KEY_RESIZE_MAX_WIDTH = "com.almero.appwidget.maxresizewidth";
					final String META_KEY_RESIZE_MAX_HEIGHT = "com.almero.appwidget.maxresizeheight";
					int maxResizeWidth = -1;
					int maxResizeHeight = -1;

					if ((metadata != null) && (metadata.containsKey(META_KEY_RESIZE_MAX_WIDTH))) {
						maxResizeWidth = metadata.getInt(META_KEY_RESIZE_MAX_WIDTH);
					}
					if ((metadata != null) && (metadata.containsKey(META_KEY_RESIZE_MAX_HEIGHT))) {
						maxResizeHeight = metadata.getInt(META_KEY_RESIZE_MAX_HEIGHT);
					}
					if ((maxResizeWidth != -1) && (maxResizeHeight != -1)) {
						applyMaxSize(className, maxResizeWidth, maxResizeHeight);
					}

					if ((metadata != null) && (metadata.containsKey("com.almero.appwidget"))) {
						String id = metadata.getString("com.almero.appwidget");
						String packageName = info.provider.getPackageName();

						// An id that is null or names no group read from the XML makes the class a
						// simple-home filter for "simplehome" or "hidden", and a single Almero
						// item otherwise; a known group id makes it second-depth.
						if ((id == null) || (findAlmeroGroupIndex(id) == null)) {
							if ("simplehome".equals(id) || "hidden".equals(id)) {
								mFilterSimpleHome.add(className);
								if (!mInstalledSimpleHome.contains(className)) {
									mInstalledSimpleHome.add(className);
								}
							} else {
								mFilterAlmeroWidget1depth.add(className);
								mAllAlmeroItems.add(getAlmeroWidgetInfo(info));
							}
						} else {
							mFilterAlmeroWidget2depth.add(className);
							mAlmeroWidget2depthId.add(id);
							mAlmeroWidget2depthPacakgeId.put(packageName, id);
						}
						// Every provider carrying the key leaves the list, so it cannot also
						// become a downloaded widget; stepping i back cancels the increment below.
						widgetProviders.remove(i);
						i--;
					} else if (metadata == null) {
						Log.e(TAG, "Metadata null provider = " + info.provider.getPackageName());
					}
				} else {
					Log.w(TAG, "mContext is null, package = " + info.provider.getPackageName());
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			i++;
		} // widgetProviders.size()
	}

	/**
	 * The resource name, when given, is preferred over the package name as the icon key. Without
	 * recapture the icon is the null-input rendering of addGroupBackground, until
	 * updateAlmeroWidgetGroupIcon runs after the task.
	 */
	private AlmeroWidgetInfo getAlmeroWidgetGroupInfo(AlmeroWidgetGroup group, boolean recapturedIcon) {
		// Group entries are marked mixedInfo 4, which the removal and relabel passes use to tell
		// them from single items.
		AlmeroWidgetInfo info = new AlmeroWidgetInfo();
		String pkgName = null;

		if (group.getResName() != null) {
			pkgName = group.getResName();
		} else {
			pkgName = group.getPackageName();
		}

		info._id = group.getGroupId();
		info.label = mContext.getString(group.getTitleId());
		info.mixedInfo = 4;
		info.packageName = pkgName;

		if (recapturedIcon == true) {
			info.icon = getAlmeroWidgetGroupIcon(pkgName);
		} else {
			info.icon = addGroupBackground(info.icon);
		}

		return info;
	}

	/**
	 * A name containing "apps_icon_" is treated as an icon resource name: each component name from
	 * IconUtils is cut from its second character up to the first '/', and the first installed
	 * package's icon wins. Other names are used as a package directly. With nothing found, the
	 * null rendering of addGroupBackground results.
	 */
	private Drawable getAlmeroWidgetGroupIcon(String pkgName) {
		String 	packageName;
		String[] componentNames;
		Drawable	retDrawable = null;
		String 	resName = null;

		if (pkgName != null) {
			if (pkgName.contains("apps_icon_")) {
				resName = pkgName;
			}
		}

		if (resName != null) {
			componentNames = IconUtils.findSKYIconComponentName(resName);
			if (componentNames != null) {
				for (int i = 0; i < componentNames.length; i++) {
					packageName = componentNames[i].substring(1, componentNames[i].indexOf('/'));
					PackageManager pm = mContext.getPackageManager();
					try {
						ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
						retDrawable = pm.getApplicationIcon(appInfo);
						if ((retDrawable.getIntrinsicWidth() > ICON_SIZE) || (retDrawable.getIntrinsicHeight() > ICON_SIZE)) {
							Bitmap bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
							renderDrawableToBitmap(retDrawable, bitmap, ICON_SIZE, ICON_SIZE);
							Drawable ret = new BitmapDrawable(mContext.getResources(), bitmap);
							retDrawable = ret;
						}
						break;
					} catch (PackageManager.NameNotFoundException e) {
						//move to next component
						continue;
					}
				}
			}
		} else if (pkgName != null) {
			PackageManager pm = mContext.getPackageManager();
			try {
				ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, 0);
				retDrawable = pm.getApplicationIcon(appInfo);
				if ((retDrawable.getIntrinsicWidth() > ICON_SIZE) || (retDrawable.getIntrinsicHeight() > ICON_SIZE)) {
					Bitmap bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
					renderDrawableToBitmap(retDrawable, bitmap, ICON_SIZE, ICON_SIZE);
					Drawable ret = new BitmapDrawable(mContext.getResources(), bitmap);
					retDrawable = ret;
				}
			} catch (PackageManager.NameNotFoundException e) {
				// nothing!
			}
		}
		return addGroupBackground(retDrawable);
	}

	/**
	 * Recaptured AlmeroWidgetInfo.icon in AlmeroWidgetGroups
	 */
	private void updateAlmeroWidgetGroupIcon() {
		// Runs on the main thread after every task. Only group entries are touched, and since
		// mAllAlmeroItems holds the same objects, the first depth sees the new icons too.
		AlmeroWidgetInfo info;
		if (mAllAlmeroGroups != null) {
			for (int i = 0; i < mAllAlmeroGroups.size(); i++) {
				info = mAllAlmeroGroups.get(i);
				info.icon = getAlmeroWidgetGroupIcon(info.packageName);
			}
		}
	}

	/**
	 * Loads the groups declared as WidgetGroup tags in the widget tray XML.
	 */
	private ArrayList<AlmeroWidgetInfo> loadAlmeroWidgetGroups(List<AppWidgetProviderInfo> widgetProviders) {
		// Parses until the root WidgetTray element closes; attributes 0 to 3 are group id, title,
		// resource name and package name. Any exception, for example getString on a missing title,
		// ends parsing with the groups read so far, and group definitions are cleared only once
		// the root element is found.
		ArrayList<AlmeroWidgetInfo> arrayList = new ArrayList<AlmeroWidgetInfo>();

		Resources resources = mContext.getResources();
		try {
			XmlResourceParser parser = resources.getXml(R.xml.widget_tray);
			AttributeSet attrs = Xml.asAttributeSet(parser);
			XmlUtils.beginDocument(parser, "WidgetTray");
			final int depth = parser.getDepth();
			mAlmeroWidgetGroups.clear();

			int type;
			while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
					&& type != XmlPullParser.END_DOCUMENT) {
				if (type != XmlPullParser.START_TAG) {
					continue;
				}
				final String tag = parser.getName();
				TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.WidgetTrayGroup);
				if ("WidgetGroup".equals(tag)) {
					String groupId = a.getString(0);
					int titleId = a.getResourceId(1, -1);
					String resName = a.getString(2);
					String pkgName = a.getString(3);

					AlmeroWidgetGroup group = new AlmeroWidgetGroup(groupId, titleId, resName, pkgName);
					mAlmeroWidgetGroups.add(group);
					arrayList.add(getAlmeroWidgetGroupInfo(group, false));
				}
				a.recycle();
			}
		} catch (Exception e) {
			Log.w(TAG, "Got exception parsing WidgetTray Item.", e);
		}

		return arrayList;
	}

	/**
	 * Plain holder for one group definition from the XML.
	 */
	private class AlmeroWidgetGroup {
		private String groupId;
		private int titleId;
		private String resName;
		private String packageName;

		AlmeroWidgetGroup(String group, int title, String res, String pkgName) {
			this.groupId = group;
			this.titleId = title;
			this.resName = res;
			this.packageName = pkgName;
		}

		public String getGroupId() {
			return this.groupId;
		}

		public int getTitleId() {
			return this.titleId;
		}

		public String getResName() {
			return this.resName;
		}

		public String getPackageName() {
			return this.packageName;
		}
	}

	/**
	 * Uses the smaller of the default and minimum spans on each axis. A widget with span 4x2 and
	 * minimum 2x1 needs 2x1 and fits a 4x4 grid; a zero span, a missing grid or a missing launcher
	 * makes it not fit.
	 */
	private boolean enableWidgetSize(AppWidgetProviderInfo widget) {
		boolean ret = false;

		if (widget == null) {
			Log.e(TAG, "Widget can not fit on this device because widget is null");
			return false;
		} else if (mLauncher == null) {
			Log.e(TAG, "Widget can not fit on this device because mLauncher is null");
			return false;
		} else {
			int[] spanXY = Launcher.getSpanForWidget(mLauncher, widget);
			int[] minSpanXY = Launcher.getMinSpanForWidget(mLauncher, widget);
			int minSpanX = Math.min(spanXY[0], minSpanXY[0]);
			int minSpanY = Math.min(spanXY[1], minSpanXY[1]);
			DynamicGrid grid = LauncherAppState.getInstance().getDynamicGrid();
			if ((grid != null) && (grid.getDeviceProfile() != null) &&
				(minSpanX <= grid.getDeviceProfile().numColumns) && (minSpanY <= grid.getDeviceProfile().numRows) &&
				(minSpanX > 0) && (minSpanY > 0)) {
				ret = true;
			}
			return ret;
		}
	}

	private void checkExistGroupItem() {
		// To check the first depth almero group widgets
		if (mAllAlmeroGroups != null) {
			// For each group, counts installed providers whose metadata names it and that fit the
			// grid, stopping at two. Two keep the group; one replaces it with a single item; none
			// drops it. The index advances only when the group is kept.
			for (int i = 0; i < mAllAlmeroGroups.size(); ) {
				String groupId = mAllAlmeroGroups.get(i)._id;
				int findCount = 0;
				List<AppWidgetProviderInfo> widgetProviders = getAllProviders();
				AppWidgetProviderInfo findAppWidgetProviderInfo = null;
				for (int j = 0; j < widgetProviders.size(); j++) {
					try {
						AppWidgetProviderInfo info = widgetProviders.get(j);
						if (mContext != null) {
							PackageManager pm = mContext.getPackageManager();
							ActivityInfo activityInfo = pm.getReceiverInfo(info.provider, PackageManager.GET_META_DATA);
							Bundle metadata = activityInfo.metaData;
							if ((metadata != null) && (metadata.containsKey("com.almero.appwidget"))) {
								String widgetGroupId = metadata.getString("com.almero.appwidget");
								if (groupId.equals(widgetGroupId)) {
									if (enableWidgetSize(info)) {
										findCount++;
										findAppWidgetProviderInfo = info;
										if (findCount > 1) {
											break;
										}
									}
								}
							}
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}

				if (1 < findCount) {
					i++;
				} else {
					if ((findCount == 1) && (groupId != null) && (findAppWidgetProviderInfo != null)) {
						add1DepthGroupItem(groupId, findAppWidgetProviderInfo); // exception widget size check
					}
					mAllAlmeroGroups.remove(i);
				}
			}
		}

		// To check the first depth download widgets
		if (mDownloadedWidgets1stDepth != null) {
			int findCount = 0;
			for (int i = 0; i < mDownloadedWidgets1stDepth.size(); i++) {
				AlmeroWidgetInfo ginfo = mDownloadedWidgets1stDepth.get(i);
				AppWidgetProviderInfo findAppWidgetProviderInfo = null;

				if (ginfo.mixedInfo == 2) {
					// to find packageName whether enable to resize
					List<AppWidgetProviderInfo> widgetProviders = getAllProviders();
					for (int j = 0; j < widgetProviders.size(); j++) {
						AppWidgetProviderInfo info = widgetProviders.get(j);
						if (info.provider.getPackageName().equals(ginfo.packageName)) {
							boolean enable = enableWidgetSize(info);
							if (enable == true) {
								findCount++;
								findAppWidgetProviderInfo = info;
								if (findCount > 1) {
									break;
								}
							}
						}
					}
				}

				if ((findCount < 2) && (ginfo.mixedInfo == 2)) {
					if ((findCount == 1) && (findAppWidgetProviderInfo != null)) {
						mDownloadedWidgets1stDepth.add(getAlmeroWidgetInfo(findAppWidgetProviderInfo)); // exception widget size check
					}
					mDownloadedWidgets1stDepth.remove(i);
					i--;
				}
				// Reset per entry so counts from one merged entry do not carry into the next.
				findCount = 0;
			}
		}
	}

	/**
	 * Counts this package's providers carrying the "com.almero.appwidget" key. Two or more make
	 * its group visible and remove its single entries. Exactly one is added as a single
	 * first-depth item unless already present.
	 */
	private boolean checkAddGroupItem(String packageName) {
		// groupId ends up as the metadata id of the last matching provider found.
		boolean visible = false;
		List<AppWidgetProviderInfo> widgetProviders = getAllProviders();
		int findWidgetCount = 0;
		AppWidgetProviderInfo findAppWidgetProviderInfo = null;
		String groupId = null;
		for (int j = 0; j < widgetProviders.size(); j++) {
			try {
				AppWidgetProviderInfo info = widgetProviders.get(j);
				if (packageName.equals(info.provider.getPackageName())) {
					if (mContext != null) {
						PackageManager pm = mContext.getPackageManager();
						ActivityInfo activityInfo = pm.getReceiverInfo(info.provider, PackageManager.GET_META_DATA);
						Bundle metadata = activityInfo.metaData;
						if ((metadata != null) && (metadata.containsKey("com.almero.appwidget"))) {
							groupId = metadata.getString("com.almero.appwidget");
							findWidgetCount++;
							findAppWidgetProviderInfo = info;
							if (findWidgetCount > 1) {
								visible = true;
								addAlmeroGroup(groupId);
								removeGroupItemBy1Depth(groupId);
								break;
							}
						}
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		if (visible == false) {
			// With one provider, it is added as a single item when neither its group id nor its
			// package is present yet; if the group id is then present in mAllAlmeroItems, the
			// group branch below runs.
			if ((findAppWidgetProviderInfo != null) && (groupId != null)) {
				if ((findGroupId(groupId) == false) && (findAllAlmeroItems(packageName) == false)) {
					// exception widget size check
					add1DepthGroupItem(groupId, findAppWidgetProviderInfo);
				}

				if (findGroupId(groupId) == true) {
					visible = true;
					addAlmeroGroup(groupId);
					removeGroupItemBy1Depth(groupId);
				}
			}
		}
		return visible;
	}

	// Widget Items > 1 : ADD Groups
	private void addAlmeroGroup(String groupId) {
		// Builds the group entry with a recaptured icon and adds it to the group list, the Almero
		// items and the first depth, unless an entry with that id exists; an id absent from the
		// XML groups adds nothing.
		for (int i = 0; i < mAlmeroWidgetGroups.size(); i++) {
			AlmeroWidgetGroup almeroWidgetGroup = mAlmeroWidgetGroups.get(i);
			if (almeroWidgetGroup.getGroupId().equals(groupId)) {
				AlmeroWidgetInfo almeroWidgetInfo = getAlmeroWidgetGroupInfo(almeroWidgetGroup, true);

				boolean bFound = false;
				for (int j = 0; j < mAllAlmeroGroups.size(); j++) {
					AlmeroWidgetInfo almeroGroup = mAllAlmeroGroups.get(j);
					if (almeroGroup._id.equals(almeroWidgetInfo._id)) {
						bFound = true;
						break;
					}
				}
				if (!bFound) {
					mAllAlmeroGroups.add(almeroWidgetInfo);
					mAllAlmeroItems.add(almeroWidgetInfo);
					mWidgets.add(almeroWidgetInfo);
					sortWidgetListItem(mAllAlmeroItems);
				}
			}
		}
	}

	// Widget Items > 1 : Remove 1Depth Items by Groups
	private void removeGroupItemBy1Depth(String groupId) {
		// Removes non-group entries carrying the group id from the Almero items and the first
		// depth, leaving the group entry itself.
		for (int i = 0; i < mAllAlmeroItems.size(); i++) {
			AlmeroWidgetInfo info = mAllAlmeroItems.get(i);
			if (info.mixedInfo != 4) {
				if (groupId.equals(info._id)) {
					mAllAlmeroItems.remove(info);
					i--;
				}
			}
		}

		for (int i = 0; i < mWidgets.size(); i++) {
			AlmeroWidgetInfo info = mWidgets.get(i);
			if (info.mixedInfo != 4) {
				if (groupId.equals(info._id)) {
					mWidgets.remove(info);
				}
			}
		}
	}

	// Widget Items == 1 : ADD the 1Depth Item to the first depth
	private void add1DepthGroupItem(String groupId, AppWidgetProviderInfo info) {
		// The single item's _id is overwritten with the group id so findGroupId and
		// removeGroupItemBy1Depth can find it later; the rebuild then recreates mWidgets from the
		// source lists.
		AlmeroWidgetInfo almeroWidgetInfo = getAlmeroWidgetInfo(info);
		almeroWidgetInfo._id = groupId;
		mAllAlmeroItems.add(almeroWidgetInfo);
		mWidgets.add(almeroWidgetInfo);
		sortWidgetListItem(mAllAlmeroItems);
		rebuildFirstDepth();
	}

	// Check Group Existing
	private boolean findGroupId(String groupId) {
		// Matches any entry of mAllAlmeroItems, group or single item, by _id.
		boolean find = false;
		for (AlmeroWidgetInfo almeroWidgetInfo : mAllAlmeroItems) {
			if (almeroWidgetInfo._id.equals(groupId)) {
				find = true;
				break;
			}
		}
		return find;
	}

	// Check whether a Almero item with this class name exists
	private boolean findAllAlmeroItems(String className) {
		// Exact comparison against class names of entries; entries without a class name never
		// match.
		boolean find = false;
		for (AlmeroWidgetInfo almeroWidgetInfo : mAllAlmeroItems) {
			if ((almeroWidgetInfo.className != null) && almeroWidgetInfo.className.equals(className)) {
				find = true;
				break;
			}
		}
		return find;
	}
}
