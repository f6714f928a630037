/*
 * Keeps the launcher's home-screen items and app list in memory and in step with the favorites
 * database and the package manager. startLoader posts a LoaderTask to one background
 * HandlerThread; the task reads the favorites rows into the static sBg collections under sBgLock,
 * queries launchable activities into mAllApps, and posts bind calls in a fixed order to a
 * main-thread handler. Package broadcasts reach onReceive and become PackageUpdatedTasks on the
 * same worker, so loads and package updates run one after another. The static write methods change
 * the content provider first and then mirror the change in the sBg collections. initialize must be
 * given callbacks before startLoader does anything.
 */
package com.almero.launcher3;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import com.almero.launcher3.LauncherSettings.Favorites;
import com.almero.launcher3.LauncherSettings.WorkspaceScreens;

/**
 * The launcher's data: loads the home-screen items from the database and the launchable apps
 * from the package manager on a worker thread and hands them to the {@link Callbacks} on the main
 * thread; follows package changes (it is the package BroadcastReceiver LauncherAppState
 * registers); and writes item changes to the database.
 */
public class LauncherModel extends BroadcastReceiver {
    static final String TAG = "Launcher.Model";

    /** Provider of the design-home widget. */
    private static final ComponentName MY_HOME_WIDGET_PROVIDER = new ComponentName(
            "com.almero.homedeco", "com.almero.homedeco.widget.DecoWidgetProvider");

    /**
     * Operation codes onReceive picks for a PackageUpdatedTask; a remove leaves the package's
     * current activity list empty, and an add keeps the package's cached icons.
     */
    private static final int OP_ADD = 1;
    private static final int OP_UPDATE = 2;
    private static final int OP_REMOVE = 3;

    /** What the model hands its results to; the Launcher implements it. */
    public interface Callbacks {
        /**
         * All calls arrive on the main thread. A load calls startBinding, bindScreens, bindItems
         * and bindFolders in one message, then bindAppWidget once per widget, then
         * finishBindingItems, and bindAllApplications after the app list is read.
         */
        void startBinding();
        void bindScreens(ArrayList<Long> orderedScreenIds);
        void bindItems(ArrayList<ItemInfo> items);
        void bindFolders(HashMap<Long, FolderInfo> folders);
        void bindAppWidget(LauncherAppWidgetInfo info);
        void finishBindingItems();
        /**
         * bindAllApplications gets a copy of the whole sorted list; the three bindApps methods
         * carry only one package's changes.
         */
        void bindAllApplications(ArrayList<AppInfo> apps);
        void bindAppsAdded(ArrayList<AppInfo> apps);
        void bindAppsUpdated(ArrayList<AppInfo> apps);
        void bindAppsRemoved(ArrayList<String> packageNames, ArrayList<AppInfo> apps);
    }

    // The home-screen items as the database holds them, kept in step by the writes below.
    static final Object sBgLock = new Object();
    /** Every item by id, folder contents included. */
    static final HashMap<Long, ItemInfo> sBgItemsIdMap = new HashMap<Long, ItemInfo>();
    /** Shortcuts, folders and the all-apps button on the desktop and in the hotseat. */
    static final ArrayList<ItemInfo> sBgWorkspaceItems = new ArrayList<ItemInfo>();
    /**
     * Widgets are kept apart from sBgWorkspaceItems: every add and every load puts a
     * LauncherAppWidgetInfo here and never in the workspace list.
     */
    static final ArrayList<LauncherAppWidgetInfo> sBgAppWidgets =
            new ArrayList<LauncherAppWidgetInfo>();
    /**
     * Also holds provisional folders that findOrMakeFolder makes while loading, when a content row
     * is read before its folder's row; loadWorkspace removes any whose folder row never appears.
     */
    static final HashMap<Long, FolderInfo> sBgFolders = new HashMap<Long, FolderInfo>();
    /** Desktop page ids in page order. */
    static final ArrayList<Long> sBgWorkspaceScreens = new ArrayList<Long>();

    /** Newest install or update first. */
    public static final Comparator<AppInfo> INSTALL_TIME_COMPARATOR = new Comparator<AppInfo>() {
        // Arguments are swapped so the later lastUpdateTime sorts first: a at 200 and b at 100
        // gives Long.compare(100, 200) = -1, so a comes before b.
        public int compare(AppInfo a, AppInfo b) {
            return Long.compare(b.lastUpdateTime, a.lastUpdateTime);
        }
    };

    private final LauncherAppState mApp;
    private final IconCache mIconCache;
    private final Object mLock = new Object();
    /**
     * Bind calls are posted here so they run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Loads and package updates are all posted to this one worker looper, so they execute one at a
     * time in posting order.
     */
    private final Handler mWorker;
    /**
     * Held weakly so the model does not keep a finished Launcher reachable; it is read and written
     * under mLock.
     */
    private WeakReference<Callbacks> mCallbacks;
    /**
     * The most recently started load; cleared by stopLoader, or by the task itself when it ends
     * while still the current one.
     */
    private LoaderTask mLoaderTask;

    /** Every launchable activity as last loaded; guarded by itself. */
    private final ArrayList<AppInfo> mAllApps = new ArrayList<AppInfo>();
    /**
     * Set once a load fills mAllApps; until then a PackageUpdatedTask changes the list but binds
     * nothing to the callbacks.
     */
    private boolean mAllAppsLoaded;

    public LauncherModel(LauncherAppState app, IconCache iconCache) {
        mApp = app;
        mIconCache = iconCache;
        // Each model starts its own worker thread at background priority; its looper backs
        // mWorker.
        HandlerThread worker = new HandlerThread("launcher-loader",
                Process.THREAD_PRIORITY_BACKGROUND);
        worker.start();
        mWorker = new Handler(worker.getLooper());
    }

    /** Sets who receives the results (null for nobody). */
    public void initialize(Callbacks callbacks) {
        // Under mLock so startLoader, the loader and tryGetCallbacks see the new reference;
        // passing null still stores a WeakReference whose get returns null, which startLoader
        // treats as no callbacks.
        synchronized (mLock) {
            mCallbacks = new WeakReference<Callbacks>(callbacks);
        }
    }

    /**
     * Loads the home screen and the apps on the worker thread and binds them on the main thread.
     * A load still running is stopped first. Does nothing without callbacks.
     */
    public void startLoader(boolean isLaunching) {
        synchronized (mLock) {
            // With no receiver there is nothing to bind, so no load starts.
            if (mCallbacks == null || mCallbacks.get() == null) {
                return;
            }
            // The old task only gets its flag set; whether it is running or still queued, it
            // returns at its next check, and the new task, posted after it on the same looper,
            // starts only once the old one has ended.
            if (mLoaderTask != null) {
                mLoaderTask.stopLocked();
            }
            // isLaunching is only written to the log by the task.
            mLoaderTask = new LoaderTask(mApp.getContext(), isLaunching);
            mWorker.post(mLoaderTask);
        }
    }

    public void stopLoader() {
        synchronized (mLock) {
            if (mLoaderTask != null) {
                // A running load ends at its next mStopped check; binds it already posted still
                // reach the main thread but tryGetCallbacks makes them do nothing.
                mLoaderTask.stopLocked();
                mLoaderTask = null;
            }
        }
    }

    /** A copy of the apps as last loaded. */
    public ArrayList<AppInfo> getAllApps() {
        // The copy is taken under the list's own lock so callers can iterate it while a
        // PackageUpdatedTask changes mAllApps.
        synchronized (mAllApps) {
            return new ArrayList<AppInfo>(mAllApps);
        }
    }

    /** Orders apps by title as the locale sorts, then by component. */
    public static Comparator<AppInfo> getComparator(Context context) {
        // One Collator for the default locale, made when the comparator is made and reused for
        // each comparison.
        final Collator collator = Collator.getInstance();
        return new Comparator<AppInfo>() {
            public int compare(AppInfo a, AppInfo b) {
                // Titles are trimmed and a null title becomes empty, so "  Mail" and "Mail"
                // compare equal; the tie then goes to the component names, giving two apps with
                // one label a fixed order.
                String titleA = (a.title != null) ? a.title.toString().trim() : "";
                String titleB = (b.title != null) ? b.title.toString().trim() : "";
                int result = collator.compare(titleA, titleB);
                // If either component is null, a title tie returns 0.
                if (result == 0 && a.componentName != null && b.componentName != null) {
                    result = a.componentName.compareTo(b.componentName);
                }
                return result;
            }
        };
    }

    /** Whether the package is installed. */
    public static boolean isAvailablePackageInfo(PackageManager pm, String packageName) {
        if (packageName == null) {
            return false;
        }
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed;
            // flags 0 asks for no extra data.
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Whether a design-home widget is placed on the home screen. */
    public static boolean isMyHomeWidgetOnScreen() {
        // Read under sBgLock because the loader and the write methods change the widget list on
        // other threads.
        synchronized (sBgLock) {
            for (LauncherAppWidgetInfo info : sBgAppWidgets) {
                if (MY_HOME_WIDGET_PROVIDER.equals(info.providerName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A shortcut for the activity the intent names, or null when it is not installed. */
    public ShortcutInfo getShortcutInfo(PackageManager manager, Intent intent, Context context) {
        // Only an intent naming a component can give a shortcut.
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            return null;
        }
        ActivityInfo activityInfo;
        try {
            // Throws when the activity is not installed, which returns null.
            activityInfo = manager.getActivityInfo(cn, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        ShortcutInfo info = new ShortcutInfo();
        info.itemType = Favorites.ITEM_TYPE_APPLICATION;
        info.intent = intent;
        CharSequence label = activityInfo.loadLabel(manager);
        // Falls back to the activity's class name when no label loads.
        info.title = (label != null) ? label.toString() : cn.getClassName();
        // The icon comes from the shared IconCache, looked up by the intent.
        info.setIcon(mIconCache.getIcon(intent));
        return info;
    }

    // ---- database writes; callers pass a Context (the Launcher)

    /** Adds the item when it has no container yet, otherwise moves it. */
    public static void addOrMoveItemInDatabase(Context context, ItemInfo item, long container,
            long screenId, int cellX, int cellY) {
        // An item with no container has no row yet; one with a container already has a row to
        // update.
        if (item.container == ItemInfo.NO_ID) {
            addItemToDatabase(context, item, container, screenId, cellX, cellY, false);
        } else {
            moveItemInDatabase(context, item, container, screenId, cellX, cellY);
        }
    }

    /** Stores a new item at the given place; the item gets its id. */
    public static void addItemToDatabase(Context context, ItemInfo item, long container,
            long screenId, int cellX, int cellY, boolean notify) {
        // The place is set on the item first so onAddToDatabase writes it into the values.
        item.container = container;
        item.screenId = screenId;
        item.cellX = cellX;
        item.cellY = cellY;
        ContentValues values = new ContentValues();
        item.onAddToDatabase(values);
        // With notify false the insert goes through the URI that does not notify observers.
        Uri result = context.getContentResolver().insert(
                notify ? Favorites.CONTENT_URI : Favorites.CONTENT_URI_NO_NOTIFICATION, values);
        // On failure the item keeps its old id and joins none of the in-memory collections.
        if (result == null) {
            Log.e(TAG, "Could not add " + item);
            return;
        }
        // parseId reads the new row id from the last segment of the returned URI.
        item.id = ContentUris.parseId(result);
        item.requiresDbUpdate = false;
        synchronized (sBgLock) {
            sBgItemsIdMap.put(item.id, item);
            // Widgets go to their own list whatever the container; other items join the workspace
            // list only for desktop or hotseat containers, so an item added straight into a folder
            // is tracked by id alone.
            if (item instanceof LauncherAppWidgetInfo) {
                sBgAppWidgets.add((LauncherAppWidgetInfo) item);
            } else if (isWorkspaceContainer(container)) {
                sBgWorkspaceItems.add(item);
            }
            // A folder is tracked both in the id map and in sBgFolders.
            if (item instanceof FolderInfo) {
                sBgFolders.put(item.id, (FolderInfo) item);
            }
        }
    }

    public static void moveItemInDatabase(Context context, ItemInfo item, long container,
            long screenId, int cellX, int cellY) {
        // Only the place columns are written; the spans in the row stay as they are.
        updateItemInDatabaseHelper(context, placeItem(item, container, screenId, cellX, cellY), item);
    }

    public static void modifyItemInDatabase(Context context, ItemInfo item, long container,
            long screenId, int cellX, int cellY, int spanX, int spanY) {
        // Spans are set on the item and added to the place values, so one update writes position
        // and size.
        item.spanX = spanX;
        item.spanY = spanY;
        ContentValues values = placeItem(item, container, screenId, cellX, cellY);
        values.put(Favorites.SPANX, spanX);
        values.put(Favorites.SPANY, spanY);
        updateItemInDatabaseHelper(context, values, item);
    }

    /** Sets the item's place and returns the matching column values. */
    private static ContentValues placeItem(ItemInfo item, long container, long screenId,
            int cellX, int cellY) {
        // The item itself is changed too, so memory matches what the returned values will write.
        item.container = container;
        item.screenId = screenId;
        item.cellX = cellX;
        item.cellY = cellY;
        ContentValues values = new ContentValues();
        values.put(Favorites.CONTAINER, container);
        values.put(Favorites.SCREEN, screenId);
        values.put(Favorites.CELLX, cellX);
        values.put(Favorites.CELLY, cellY);
        return values;
    }

    private static void updateItemInDatabaseHelper(Context context, ContentValues values,
            ItemInfo item) {
        // The row is picked by item.id alone; an id with no row makes the update match nothing,
        // while the in-memory steps below still run.
        context.getContentResolver().update(Favorites.getContentUri(item.id, false), values,
                null, null);
        item.requiresDbUpdate = false;
        synchronized (sBgLock) {
            // Widgets stay in sBgAppWidgets wherever they move. Other items join or leave
            // sBgWorkspaceItems by their new container: moving a shortcut from the desktop into
            // folder 12 removes it, and moving it back adds it once, the contains check keeping it
            // from being listed twice.
            if (!(item instanceof LauncherAppWidgetInfo)) {
                boolean inWorkspace = isWorkspaceContainer(item.container);
                if (inWorkspace && !sBgWorkspaceItems.contains(item)) {
                    sBgWorkspaceItems.add(item);
                } else if (!inWorkspace) {
                    sBgWorkspaceItems.remove(item);
                }
            }
        }
    }

    public static void deleteItemFromDatabase(Context context, ItemInfo item) {
        // The row is deleted first, then the item leaves every in-memory collection.
        context.getContentResolver().delete(Favorites.getContentUri(item.id, false), null, null);
        synchronized (sBgLock) {
            forgetItemLocked(item);
        }
    }

    /** Deletes the folder and everything in it. */
    public static void deleteFolderContentsFromDatabase(Context context, FolderInfo info) {
        ContentResolver cr = context.getContentResolver();
        // Two deletes: the folder's own row, then every row whose container is the folder id, the
        // second through the no-notification URI.
        cr.delete(Favorites.getContentUri(info.id, false), null, null);
        cr.delete(Favorites.CONTENT_URI_NO_NOTIFICATION, Favorites.CONTAINER + "=?",
                new String[] { String.valueOf(info.id) });
        synchronized (sBgLock) {
            forgetItemLocked(info);
            // Folder contents are found in the id map by their container and removed from it.
            Iterator<ItemInfo> it = sBgItemsIdMap.values().iterator();
            while (it.hasNext()) {
                if (it.next().container == info.id) {
                    it.remove();
                }
            }
        }
    }

    /**
     * The caller must hold sBgLock. Removing an item from a list it is not in changes nothing.
     */
    private static void forgetItemLocked(ItemInfo item) {
        sBgItemsIdMap.remove(item.id);
        sBgWorkspaceItems.remove(item);
        if (item instanceof LauncherAppWidgetInfo) {
            sBgAppWidgets.remove(item);
        }
        if (item instanceof FolderInfo) {
            sBgFolders.remove(item.id);
        }
    }

    /** Desktop, hotseat or another page area (negative ids); folders have positive ids. */
    private static boolean isWorkspaceContainer(long container) {
        // A container of 12 (a folder id) gives false, a negative desktop or hotseat id gives
        // true, and NO_ID is excluded explicitly.
        return container < 0 && container != ItemInfo.NO_ID;
    }

    /** Stores the desktop pages in the given order. */
    public void updateWorkspaceScreenOrder(Context context, ArrayList<Long> screens) {
        // Null and negative ids are skipped and ranks follow position among the kept ids: [5,
        // null, -1, 3] writes page 5 at rank 0 and page 3 at rank 1.
        ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        for (Long id : screens) {
            if (id != null && id >= 0) {
                ContentValues v = new ContentValues();
                v.put(WorkspaceScreens._ID, id);
                v.put(WorkspaceScreens.SCREEN_RANK, rows.size());
                rows.add(v);
            }
        }
        ContentResolver cr = context.getContentResolver();
        // The page table is emptied and written again whole, so any page left out of screens loses
        // its row.
        cr.delete(WorkspaceScreens.CONTENT_URI, null, null);
        cr.bulkInsert(WorkspaceScreens.CONTENT_URI, rows.toArray(new ContentValues[rows.size()]));
        // When loadWorkspace calls this it already holds sBgLock; Java monitors are reentrant, so
        // this nested lock does not block. The memory list takes the same filtered order.
        synchronized (sBgLock) {
            sBgWorkspaceScreens.clear();
            for (ContentValues v : rows) {
                sBgWorkspaceScreens.add(v.getAsLong(WorkspaceScreens._ID));
            }
        }
    }

    /** The stored desktop page ids in page order. */
    public static ArrayList<Long> loadWorkspaceScreensDb(Context context) {
        ArrayList<Long> screens = new ArrayList<Long>();
        // Sorted by SCREEN_RANK so list order is page order; a null cursor gives an empty list.
        Cursor c = context.getContentResolver().query(WorkspaceScreens.CONTENT_URI,
                new String[] { WorkspaceScreens._ID }, null, null,
                WorkspaceScreens.SCREEN_RANK);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    screens.add(c.getLong(0));
                }
            } finally {
                c.close();
            }
        }
        return screens;
    }

    /**
     * Saves again, on its own thread, the positions of the items of the pages given to it, after
     * pages were reordered: each item takes the id of the page it now sits on.
     */
    public static class MoveItemsThread extends Thread {
        private final Launcher mLauncher;
        private final Context mContext;
        private final ArrayList<Long> mIds = new ArrayList<Long>();
        private final ArrayList<ContentValues> mValues = new ArrayList<ContentValues>();

        public MoveItemsThread(Launcher launcher) {
            super("launcher-move-items");
            mLauncher = launcher;
            // Writes in run use the application context; the Launcher is used only to reach its
            // workspace in addItemsToMove.
            mContext = launcher.getApplicationContext();
        }

        /** Notes the items of one page (call on the main thread, before start). */
        public void addItemsToMove(ShortcutAndWidgetContainer container, int screenIndex) {
            if (container == null) {
                return;
            }
            // -1 means no page id was found for the container; its items then keep their own
            // screenId.
            long screenId = -1;
            ViewParent parent = container.getParent();
            Workspace workspace = mLauncher.getWorkspace();
            if (parent instanceof CellLayout && workspace != null) {
                CellLayout layout = (CellLayout) parent;
                // Header pages have their own id lookup on the workspace.
                screenId = layout.isHeaderScreen() ? workspace.getIdForHeaderScreen(layout)
                        : workspace.getIdForScreen(layout);
            }
            int count = container.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = container.getChildAt(i);
                Object tag = child.getTag();
                // Only children tagged with a stored item, one whose id is not NO_ID, are saved.
                if (!(tag instanceof ItemInfo)) {
                    continue;
                }
                ItemInfo item = (ItemInfo) tag;
                if (item.id == ItemInfo.NO_ID) {
                    continue;
                }
                mIds.add(item.id);
                // placeItem also sets the item's screenId in memory now, on the calling thread,
                // while the database write waits for run.
                mValues.add(placeItem(item, item.container,
                        (screenId >= 0) ? screenId : item.screenId, item.cellX, item.cellY));
            }
        }

        @Override
        public void run() {
            ContentResolver cr = mContext.getContentResolver();
            // One update per noted item, in the order noted; the sBg collections are not touched
            // here.
            for (int i = 0; i < mIds.size(); i++) {
                cr.update(Favorites.getContentUri(mIds.get(i), false), mValues.get(i), null,
                        null);
            }
        }
    }

    // ---- loading

    private class LoaderTask implements Runnable {
        private final Context mContext;
        private final boolean mIsLaunching;
        /**
         * volatile because stopLocked is called from other threads under mLock while run reads the
         * flag on the worker without it.
         */
        private volatile boolean mStopped;

        LoaderTask(Context context, boolean isLaunching) {
            mContext = context;
            mIsLaunching = isLaunching;
        }

        void stopLocked() {
            mStopped = true;
        }

        public void run() {
            final Callbacks callbacks;
            // The callbacks are captured once; every bind this load posts checks them again
            // through tryGetCallbacks.
            synchronized (mLock) {
                callbacks = (mCallbacks != null) ? mCallbacks.get() : null;
            }
            // A task stopped before the worker reached it does no work.
            if (callbacks == null || mStopped) {
                return;
            }
            Log.d(TAG, "Loading (launching=" + mIsLaunching + ")");
            // The steps run in order: read the workspace, post its binds, read the apps, post the
            // app bind. A stop between steps ends the load, and binds already posted are not
            // withdrawn.
            loadWorkspace();
            if (mStopped) {
                return;
            }
            bindWorkspace(callbacks);
            loadAllApps();
            if (mStopped) {
                return;
            }
            // A copy, so package updates that later change mAllApps do not change the list the
            // main thread binds.
            final ArrayList<AppInfo> apps = getAllApps();
            mHandler.post(new Runnable() {
                public void run() {
                    Callbacks cb = tryGetCallbacks(callbacks);
                    if (cb != null) {
                        cb.bindAllApplications(apps);
                    }
                }
            });
            // Clears the field only if no newer load has replaced this one.
            synchronized (mLock) {
                if (mLoaderTask == this) {
                    mLoaderTask = null;
                }
            }
        }

        /** The callbacks, if they are still those this load started for and it was not stopped. */
        Callbacks tryGetCallbacks(Callbacks oldCallbacks) {
            synchronized (mLock) {
                // Returns callbacks only when they are the very object the load began with: if
                // setLauncher installed another Launcher in between, this load's binds do nothing
                // and the new load binds instead.
                if (mStopped || mCallbacks == null) {
                    return null;
                }
                Callbacks callbacks = mCallbacks.get();
                return (callbacks == oldCallbacks) ? callbacks : null;
            }
        }

        private void loadWorkspace() {
            final ContentResolver cr = mContext.getContentResolver();
            final PackageManager pm = mContext.getPackageManager();
            // The provider may add default favorites before the first read; this step is skipped
            // while no provider has registered itself.
            LauncherProvider provider = LauncherAppState.getLauncherProvider();
            if (provider != null) {
                provider.loadDefaultFavoritesIfNecessary(0);
            }

            final ArrayList<Long> itemsToRemove = new ArrayList<Long>();
            // The whole read runs under sBgLock, so write methods on other threads wait until the
            // collections are filled again.
            synchronized (sBgLock) {
                sBgItemsIdMap.clear();
                sBgWorkspaceItems.clear();
                sBgAppWidgets.clear();
                sBgFolders.clear();
                sBgWorkspaceScreens.clear();

                // Rows come sorted by container, page, row and column.
                Cursor c = cr.query(Favorites.CONTENT_URI, null, null, null,
                        Favorites.CONTAINER + "," + Favorites.SCREEN + "," + Favorites.CELLY + ","
                        + Favorites.CELLX);
                // A null cursor ends the read with the collections empty; run then goes on to bind
                // them empty.
                if (c == null) {
                    return;
                }
                try {
                    // A stop mid-read leaves the collections part filled; run returns before
                    // binding them.
                    while (!mStopped && c.moveToNext()) {
                        ItemInfo item = loadItem(c, pm);
                        if (item == null) {
                            // Rows that cannot be shown are noted by id and deleted after the lock
                            // is released.
                            itemsToRemove.add(c.getLong(c.getColumnIndexOrThrow(Favorites._ID)));
                            continue;
                        }
                        sBgItemsIdMap.put(item.id, item);
                        if (item instanceof LauncherAppWidgetInfo) {
                            sBgAppWidgets.add((LauncherAppWidgetInfo) item);
                            continue;
                        }
                        if (item instanceof FolderInfo) {
                            // Contents may have made a stand-in folder already; take them over.
                            FolderInfo standIn = sBgFolders.put(item.id, (FolderInfo) item);
                            // put returns the provisional folder it replaced; its shortcuts move
                            // into the real folder, so none read earlier are lost.
                            if (standIn != null) {
                                ((FolderInfo) item).contents.addAll(standIn.contents);
                            }
                        }
                        // Desktop and hotseat items go in the workspace list; a shortcut with a
                        // positive container goes into that folder, made provisionally if its row
                        // is not read yet. Other items are kept only in the id map.
                        if (isWorkspaceContainer(item.container)) {
                            sBgWorkspaceItems.add(item);
                        } else if (item instanceof ShortcutInfo && item.container > 0) {
                            findOrMakeFolder(item.container).add((ShortcutInfo) item);
                        }
                    }
                } finally {
                    c.close();
                }

                // Contents of a folder that has no row of its own are dropped.
                Iterator<FolderInfo> folders = sBgFolders.values().iterator();
                while (folders.hasNext()) {
                    FolderInfo folder = folders.next();
                    // A folder whose id-map entry is not itself never had its row read. Example:
                    // shortcuts in container 12 with no row 12 are marked for deletion and leave
                    // the id map, and folder 12 leaves sBgFolders.
                    if (sBgItemsIdMap.get(folder.id) != folder) {
                        for (ShortcutInfo item : folder.contents) {
                            itemsToRemove.add(item.id);
                            sBgItemsIdMap.remove(item.id);
                        }
                        folders.remove();
                    }
                }

                // Page order: the stored one, then any page holding items but missing from it.
                ArrayList<Long> screens = loadWorkspaceScreensDb(mContext);
                boolean screensChanged = false;
                ArrayList<Long> itemScreens = new ArrayList<Long>();
                for (ItemInfo item : sBgWorkspaceItems) {
                    if (item.container == Favorites.CONTAINER_DESKTOP) {
                        itemScreens.add(item.screenId);
                    }
                }
                for (LauncherAppWidgetInfo item : sBgAppWidgets) {
                    if (item.container == Favorites.CONTAINER_DESKTOP) {
                        itemScreens.add(item.screenId);
                    }
                }
                // Sorting and the contains check add missing pages once each in ascending order:
                // stored [2, 0] with desktop items on pages 4, 0, 1 and 1 gives [2, 0, 1, 4],
                // which is then written back with ranks 0 to 3.
                Collections.sort(itemScreens);
                for (Long id : itemScreens) {
                    if (!screens.contains(id)) {
                        screens.add(id);
                        screensChanged = true;
                    }
                }
                // Stored pages that hold no items stay in the list.
                sBgWorkspaceScreens.addAll(screens);
                if (screensChanged) {
                    // Writes the page table only when pages were added; the call also refills
                    // sBgWorkspaceScreens from the filtered rows.
                    updateWorkspaceScreenOrder(mContext, new ArrayList<Long>(screens));
                }
            }

            // Deletes run outside sBgLock, one row per id.
            for (Long id : itemsToRemove) {
                Log.d(TAG, "Removing item " + id + " that can no longer be shown");
                cr.delete(Favorites.getContentUri(id, false), null, null);
            }
        }

        /** The item of the cursor's row, or null when it can no longer be shown. */
        private ItemInfo loadItem(Cursor c, PackageManager pm) {
            // The type column picks how the item is built; an unknown type returns null, so its
            // row is deleted.
            final int itemType = c.getInt(c.getColumnIndexOrThrow(Favorites.ITEM_TYPE));
            final ItemInfo item;
            switch (itemType) {
                case Favorites.ITEM_TYPE_APPLICATION:
                case Favorites.ITEM_TYPE_SHORTCUT:
                case Favorites.ITEM_TYPE_ALLAPPS:
                    item = loadShortcut(c, pm, itemType);
                    break;
                case Favorites.ITEM_TYPE_FOLDER: {
                    FolderInfo folder = new FolderInfo();
                    // A folder keeps its stored title; loadWorkspace attaches its contents.
                    folder.title = c.getString(c.getColumnIndexOrThrow(Favorites.TITLE));
                    item = folder;
                    break;
                }
                case Favorites.ITEM_TYPE_APPWIDGET:
                    item = loadAppWidget(c, pm);
                    break;
                default:
                    Log.w(TAG, "Unknown item type " + itemType);
                    return null;
            }
            if (item == null) {
                return null;
            }
            // The common columns are read only for items that were built.
            item.id = c.getLong(c.getColumnIndexOrThrow(Favorites._ID));
            item.container = c.getLong(c.getColumnIndexOrThrow(Favorites.CONTAINER));
            item.screenId = c.getLong(c.getColumnIndexOrThrow(Favorites.SCREEN));
            item.cellX = c.getInt(c.getColumnIndexOrThrow(Favorites.CELLX));
            item.cellY = c.getInt(c.getColumnIndexOrThrow(Favorites.CELLY));
            // Spans below 1 are raised to 1, so a stored span of 0 loads as 1.
            item.spanX = Math.max(1, c.getInt(c.getColumnIndexOrThrow(Favorites.SPANX)));
            item.spanY = Math.max(1, c.getInt(c.getColumnIndexOrThrow(Favorites.SPANY)));
            return item;
        }

        private ShortcutInfo loadShortcut(Cursor c, PackageManager pm, int itemType) {
            ShortcutInfo info = new ShortcutInfo();
            info.itemType = itemType;
            String title = c.getString(c.getColumnIndexOrThrow(Favorites.TITLE));
            info.title = title;
            // The all-apps button needs only its type and title and has no intent.
            if (itemType == Favorites.ITEM_TYPE_ALLAPPS) {
                return info;
            }
            String uri = c.getString(c.getColumnIndexOrThrow(Favorites.INTENT));
            // A missing or unparsable intent makes the row unshowable.
            if (uri == null) {
                return null;
            }
            try {
                info.intent = Intent.parseUri(uri, 0);
            } catch (URISyntaxException e) {
                return null;
            }
            // Only application items are checked against the package manager; other shortcut rows
            // keep their stored title and are kept whatever their target.
            if (itemType == Favorites.ITEM_TYPE_APPLICATION) {
                // An app that is gone is dropped; the label is taken anew (it follows the locale).
                ComponentName cn = info.intent.getComponent();
                if (cn == null) {
                    return null;
                }
                try {
                    CharSequence label = pm.getActivityInfo(cn, 0).loadLabel(pm);
                    if (label != null) {
                        info.title = label.toString();
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    return null;
                }
            }
            // A shortcut never leaves here with a null title.
            if (info.title == null) {
                info.title = "";
            }
            info.mCropDBId = c.getInt(c.getColumnIndexOrThrow(Favorites.CROP_DB_ID));
            info.mDownloadPackageName =
                    c.getString(c.getColumnIndexOrThrow(Favorites.DOWNLOAD_PACKAGE));
            // Only bitmap-type rows have their icon blob decoded; a blob that fails to decode
            // leaves mCustomizedIcon null.
            if (c.getInt(c.getColumnIndexOrThrow(Favorites.ICON_TYPE))
                    == Favorites.ICON_TYPE_BITMAP) {
                byte[] data = c.getBlob(c.getColumnIndexOrThrow(Favorites.ICON));
                if (data != null) {
                    info.mCustomizedIcon = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            }
            // The cached icon is set first so the shortcut has one even when no changed icon is
            // found below.
            info.setIcon(mIconCache.getIcon(info.intent));
            // A changed icon (crop id) replaces the app's icon where its source still has it.
            Launcher launcher = mApp.getLauncher();
            // Asked only when the crop id is non-zero and a Launcher is attached; a null answer
            // keeps the cached icon.
            Bitmap changedIcon = (info.mCropDBId != 0 && launcher != null)
                    ? launcher.getChangeIconManager().getChangeIcon(info, false) : null;
            if (changedIcon != null) {
                info.setIcon(changedIcon);
            }
            return info;
        }

        private LauncherAppWidgetInfo loadAppWidget(Cursor c, PackageManager pm) {
            int appWidgetId = c.getInt(c.getColumnIndexOrThrow(Favorites.APPWIDGET_ID));
            String flat = c.getString(c.getColumnIndexOrThrow(Favorites.APPWIDGET_PROVIDER));
            ComponentName provider = (flat != null) ? ComponentName.unflattenFromString(flat)
                    : null;
            // A row with no provider name but a bound id asks AppWidgetManager, which gives null
            // for an id with no widget.
            if (provider == null && appWidgetId != -1) {
                AppWidgetProviderInfo info =
                        AppWidgetManager.getInstance(mContext).getAppWidgetInfo(appWidgetId);
                provider = (info != null) ? info.provider : null;
            }
            // A widget whose provider is unknown or whose package is not installed is dropped, and
            // loadWorkspace then deletes its row.
            if (provider == null || !isAvailablePackageInfo(pm, provider.getPackageName())) {
                return null;
            }
            return new LauncherAppWidgetInfo(appWidgetId, provider);
        }

        private void bindWorkspace(final Callbacks callbacks) {
            final ArrayList<ItemInfo> items;
            final ArrayList<LauncherAppWidgetInfo> widgets;
            final HashMap<Long, FolderInfo> folders;
            final ArrayList<Long> screens;
            // Copies are taken under sBgLock so the posted binds work on lists that later writes
            // do not change.
            synchronized (sBgLock) {
                items = new ArrayList<ItemInfo>(sBgWorkspaceItems);
                widgets = new ArrayList<LauncherAppWidgetInfo>(sBgAppWidgets);
                folders = new HashMap<Long, FolderInfo>(sBgFolders);
                screens = new ArrayList<Long>(sBgWorkspaceScreens);
            }
            // Desktop items in page order, then the hotseat.
            Collections.sort(items, new Comparator<ItemInfo>() {
                // Boolean.compare puts false first, so every desktop item comes before the
                // hotseat. Hotseat items order by screenId, desktop items by their page's position
                // in screens; a page missing from screens has index -1 and sorts first.
                public int compare(ItemInfo a, ItemInfo b) {
                    int byContainer = Boolean.compare(a.container == Favorites.CONTAINER_HOTSEAT,
                            b.container == Favorites.CONTAINER_HOTSEAT);
                    if (byContainer != 0) {
                        return byContainer;
                    }
                    if (a.container == Favorites.CONTAINER_HOTSEAT) {
                        return Long.compare(a.screenId, b.screenId);
                    }
                    return Integer.compare(screens.indexOf(a.screenId),
                            screens.indexOf(b.screenId));
                }
            });

            // One message for the start and the main lists, one per widget, then one for the
            // finish; all go on the main looper in this order, and separate messages let other
            // main-thread work run between widgets.
            mHandler.post(new Runnable() {
                public void run() {
                    Callbacks cb = tryGetCallbacks(callbacks);
                    if (cb != null) {
                        // Within this message the four calls always run in this order.
                        cb.startBinding();
                        cb.bindScreens(screens);
                        cb.bindItems(items);
                        cb.bindFolders(folders);
                    }
                }
            });
            for (final LauncherAppWidgetInfo widget : widgets) {
                mHandler.post(new Runnable() {
                    public void run() {
                        Callbacks cb = tryGetCallbacks(callbacks);
                        if (cb != null) {
                            cb.bindAppWidget(widget);
                        }
                    }
                });
            }
            mHandler.post(new Runnable() {
                public void run() {
                    Callbacks cb = tryGetCallbacks(callbacks);
                    if (cb != null) {
                        cb.finishBindingItems();
                    }
                }
            });
        }

        private void loadAllApps() {
            final PackageManager pm = mContext.getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Every activity matching MAIN with LAUNCHER; each becomes one AppInfo.
            List<ResolveInfo> infos = pm.queryIntentActivities(mainIntent, 0);
            ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
            for (ResolveInfo info : infos) {
                apps.add(new AppInfo(pm, info, mIconCache));
            }
            // Sorted before taking the lock, so the lock is held only while the list is replaced.
            Collections.sort(apps, getComparator(mContext));
            synchronized (mAllApps) {
                mAllApps.clear();
                mAllApps.addAll(apps);
                // From here on PackageUpdatedTask posts its changes to the callbacks.
                mAllAppsLoaded = true;
            }
        }
    }

    /**
     * The caller must hold sBgLock. A folder made here has only its id; loadWorkspace replaces it
     * when the real folder row is read, or deletes its contents if none is.
     */
    private static FolderInfo findOrMakeFolder(long id) {
        FolderInfo folder = sBgFolders.get(id);
        if (folder == null) {
            folder = new FolderInfo();
            folder.id = id;
            sBgFolders.put(id, folder);
        }
        return folder;
    }

    // ---- package changes

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final Uri data = intent.getData();
        // A package broadcast's data URI has the scheme package and the package name as its
        // scheme-specific part; a missing or empty name ends handling.
        final String packageName = (data != null) ? data.getSchemeSpecificPart() : null;
        if (packageName == null || packageName.length() == 0) {
            return;
        }
        final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        final int op;
        // CHANGED becomes an update, REMOVED a removal unless replacing, ADDED an update when
        // replacing and an add otherwise. An app upgrade sends REMOVED and ADDED, both with
        // EXTRA_REPLACING, so it yields one update task.
        if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
            op = OP_UPDATE;
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            if (replacing) {
                return; // an ADDED with EXTRA_REPLACING follows
            }
            op = OP_REMOVE;
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            op = replacing ? OP_UPDATE : OP_ADD;
        } else {
            return;
        }
        // The work runs on the worker, behind any load already queued there.
        mWorker.post(new PackageUpdatedTask(op, packageName));
    }

    /** Brings the apps and the home screen in line with one package's change. */
    private class PackageUpdatedTask implements Runnable {
        private final int mOp;
        private final String mPackageName;

        PackageUpdatedTask(int op, String packageName) {
            mOp = op;
            mPackageName = packageName;
        }

        public void run() {
            final Context context = mApp.getContext();
            final PackageManager pm = context.getPackageManager();
            // For updates and removals the package's cached icons are dropped, so the AppInfos
            // made below load fresh ones.
            if (mOp != OP_ADD) {
                mIconCache.removePackage(mPackageName);
            }

            // The package's launchable activities as they are now.
            final ArrayList<AppInfo> current = new ArrayList<AppInfo>();
            final HashSet<ComponentName> currentComponents = new HashSet<ComponentName>();
            // A removal leaves current empty, so every entry of the package counts as removed.
            if (mOp != OP_REMOVE) {
                Intent mainIntent = new Intent(Intent.ACTION_MAIN);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                mainIntent.setPackage(mPackageName);
                for (ResolveInfo info : pm.queryIntentActivities(mainIntent, 0)) {
                    AppInfo app = new AppInfo(pm, info, mIconCache);
                    current.add(app);
                    currentComponents.add(app.componentName);
                }
            }

            final ArrayList<AppInfo> added = new ArrayList<AppInfo>();
            final ArrayList<AppInfo> updated = new ArrayList<AppInfo>();
            final ArrayList<AppInfo> removed = new ArrayList<AppInfo>();
            final boolean bind;
            // Comparing and writing back mAllApps happen in one hold of its lock. Example: entries
            // A and B, now B and C, give updated [B], removed [A] and added [C]; the new B and C
            // replace the old entries and the list is sorted again.
            synchronized (mAllApps) {
                bind = mAllAppsLoaded;
                Iterator<AppInfo> it = mAllApps.iterator();
                while (it.hasNext()) {
                    AppInfo old = it.next();
                    if (!mPackageName.equals(old.getPackageName())) {
                        continue;
                    }
                    it.remove();
                    AppInfo now = null;
                    // Matched by component; the new AppInfo goes into updated, not the old one.
                    for (AppInfo app : current) {
                        if (app.componentName.equals(old.componentName)) {
                            now = app;
                        }
                    }
                    if (now != null) {
                        updated.add(now);
                    } else {
                        removed.add(old);
                    }
                }
                for (AppInfo app : current) {
                    // Entries in updated are the same objects as in current, so contains finds
                    // them.
                    if (!updated.contains(app)) {
                        added.add(app);
                    }
                }
                mAllApps.addAll(current);
                Collections.sort(mAllApps, getComparator(context));
            }

            // Home-screen shortcuts of activities that are gone.
            ArrayList<ItemInfo> gone = new ArrayList<ItemInfo>();
            // Only application shortcuts are checked, folder contents included since the id map
            // holds them; shortcut-type items pointing into the package are left alone.
            synchronized (sBgLock) {
                for (ItemInfo item : sBgItemsIdMap.values()) {
                    if (item instanceof ShortcutInfo
                            && item.itemType == Favorites.ITEM_TYPE_APPLICATION) {
                        ShortcutInfo info = (ShortcutInfo) item;
                        ComponentName cn = (info.intent != null) ? info.intent.getComponent()
                                : null;
                        if (cn != null && mPackageName.equals(cn.getPackageName())
                                && !currentComponents.contains(cn)) {
                            gone.add(item);
                        }
                    }
                }
            }
            // Deleted after sBgLock is released; deleteItemFromDatabase takes the lock again for
            // each item.
            for (ItemInfo item : gone) {
                deleteItemFromDatabase(context, item);
            }

            // Before the first app load finishes nothing is bound; the database and mAllApps are
            // still updated.
            if (!bind) {
                return;
            }
            final ArrayList<String> packageNames = new ArrayList<String>();
            // packageNames names the package only on removal.
            if (mOp == OP_REMOVE) {
                packageNames.add(mPackageName);
            }
            mHandler.post(new Runnable() {
                public void run() {
                    Callbacks cb;
                    // Uses whatever callbacks are current when the message runs, with no check
                    // against any load.
                    synchronized (mLock) {
                        cb = (mCallbacks != null) ? mCallbacks.get() : null;
                    }
                    if (cb == null) {
                        return;
                    }
                    if (!added.isEmpty()) {
                        cb.bindAppsAdded(added);
                    }
                    if (!updated.isEmpty()) {
                        cb.bindAppsUpdated(updated);
                    }
                    if (!removed.isEmpty() || !packageNames.isEmpty()) {
                        cb.bindAppsRemoved(packageNames, removed);
                    }
                    // A package without launcher activities (widgets only) reaches the widget tray
                    // here; its removal went through bindAppsRemoved above.
                    if (added.isEmpty() && updated.isEmpty() && mOp != OP_REMOVE) {
                        // A fresh add goes to addWidget, a change or replacing add to
                        // updateWidget; getWidgetTrayData makes the tray data on first use.
                        String[] packages = {mPackageName};
                        if (mOp == OP_ADD) {
                            mApp.getWidgetTrayData().addWidget(packages);
                        } else {
                            mApp.getWidgetTrayData().updateWidget(packages);
                        }
                    }
                }
            });
        }
    }
}
