package com.almero.launcher3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The drawer's pages of app icons, side by side and swiped horizontally. AppsManager hands it the
 * apps of the current category:
 * - setAppsToScreen: a sorted list, shown as it is;
 * - distributeAppsToScreen: the user arrangement, where the AppsDb rows give each app its page and
 *   index, folders hold their members and hidden apps (screen 100) are left out;
 * - setAppsToFolderScreen: only the folders.
 * Tapping an app launches it, tapping a folder opens it in place. A long press starts edit mode
 * and drags the app; in the user arrangement an app dropped on the pages moves there.
 */
public class AppsCustomizePagedView extends ViewGroup implements View.OnClickListener,
        View.OnLongClickListener, DragSource, DropTarget {
    static final int SCREEN_HIDDEN = 100;
    static final int SCREEN_IN_FOLDER = 400;

    private static final int SNAP_DURATION = 300;
    private static final int MIN_FLING_DISTANCE_DP = 25;
    /** Time between two page turns while a dragged icon rests at a side of the pages. */
    private static final long DRAG_PAGE_TURN_DELAY = 600;

    private Launcher mLauncher;
    private DragController mDragController;
    private AppsManager mAppsManager;

    /** What the pages show when no folder is open: AppInfo and AppsFolderInfo objects. */
    private final ArrayList<Object> mItems = new ArrayList<Object>();
    private final ArrayList<AppsFolderInfo> mFolders = new ArrayList<AppsFolderInfo>();
    private AppsFolder mOpenFolder;
    private int mPageBeforeFolder;
    private boolean mDataReady;
    private boolean mEditMode;
    private boolean mDropTargetRegistered;
    private boolean mSideScreenBG;
    private int mExtraPages;

    private int mCurrentPage;
    private final Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private boolean mPageScrolling;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMinFlingDistance;

    private Object mDragItem;
    private long mLastDragPageTurn;
    private final Paint mSidePaint = new Paint();

    public AppsCustomizePagedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        mTouchSlop = config.getScaledTouchSlop();
        mMinFlingVelocity = config.getScaledMinimumFlingVelocity();
        mMinFlingDistance = (int) (MIN_FLING_DISTANCE_DP * context.getResources().getDisplayMetrics().density);
        mSidePaint.setColor(0x44FFFFFF);
        setWillNotDraw(false);
    }

    public void setup(Launcher launcher, DragController dragController) {
        mLauncher = launcher;
        mDragController = dragController;
        mAppsManager = (launcher != null) ? launcher.getAppsManager() : null;
    }

    AppsManager getAppsManager() {
        return mAppsManager;
    }

    /** True once the pages were given their apps. */
    public boolean isDataReady() {
        return mDataReady;
    }

    // ------------------------------------------------------------------ grid

    private int getCellCountX() {
        return (AppsInfo.getGridType() == 1) ? 5 : 4;
    }

    private int getCellCountY() {
        return 5;
    }

    private int getCellsPerPage() {
        return getCellCountX() * getCellCountY();
    }

    private DeviceProfile getDeviceProfile() {
        LauncherAppState app = LauncherAppState.getInstance();
        return (app != null && app.getDynamicGrid() != null) ? app.getDynamicGrid().getDeviceProfile() : null;
    }

    public boolean isAppsFixedGrid() {
        DeviceProfile grid = getDeviceProfile();
        return grid == null || grid.appsFixedGrid;
    }

    private int getIconSize() {
        DeviceProfile grid = getDeviceProfile();
        if (grid != null && grid.allAppsIconSizePx > 0) {
            return grid.allAppsIconSizePx;
        }
        return (int) (48 * getResources().getDisplayMetrics().density);
    }

    // ------------------------------------------------------------------ paging

    public View getPageAt(int index) {
        return getChildAt(index);
    }

    /** The pages the shown items need (at least one), without the empty pages added for editing. */
    public int getNumAppsPages() {
        int perPage = getCellsPerPage();
        return Math.max(1, (getShownItems().size() + perPage - 1) / perPage);
    }

    public void setCurrentPage(int page) {
        mScroller.forceFinished(true);
        mCurrentPage = Math.max(0, Math.min(page, getChildCount() - 1));
        scrollTo(mCurrentPage * getWidth(), 0);
        invalidate();
    }

    private void snapToPage(int page) {
        // With drawer looping on, turning before the first page or after the last wraps.
        if (mLauncher != null && mLauncher.getLauncherHelper().getHomeSettingsManager().getAllAppsLooping()
                && getChildCount() > 1) {
            page = (page + getChildCount()) % getChildCount();
        }
        page = Math.max(0, Math.min(page, getChildCount() - 1));
        mCurrentPage = page;
        int dx = page * getWidth() - getScrollX();
        mScroller.forceFinished(true);
        mScroller.startScroll(getScrollX(), 0, dx, 0, SNAP_DURATION);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    /** Rebuilds every page from the items (icons, titles and badges are read again). */
    public void updateAllPage() {
        rebuildPages();
    }

    /** After a category change: pages matching the items, the current page kept in range. */
    public void changeSortModeSyncPages() {
        if (getChildCount() != getNumAppsPages() + mExtraPages) {
            rebuildPages();
        } else {
            setCurrentPage(mCurrentPage);
        }
    }

    public void addSideScreenBGView() {
        if (!mSideScreenBG) {
            mSideScreenBG = true;
            invalidate();
        }
    }

    public void removeSideScreenBGView() {
        if (mSideScreenBG) {
            mSideScreenBG = false;
            invalidate();
        }
    }

    /**
     * Keeps at least pageCount pages while editing; the empty ones take apps dropped on them and go
     * when edit mode ends.
     */
    public void addScreenAppListAppsSortEditMode(int pageCount) {
        mExtraPages = Math.max(0, pageCount - getNumAppsPages());
        rebuildPages();
    }

    public void notifyModeChangeAppsCustomizeView(boolean editMode) {
        mEditMode = editMode;
        if (editMode && AppsInfo.isUserRearrangeMode()) {
            if (!mDropTargetRegistered && mDragController != null) {
                mDragController.addDropTarget(this);
                mDropTargetRegistered = true;
            }
        } else if (mDropTargetRegistered) {
            mDragController.removeDropTarget(this);
            mDropTargetRegistered = false;
        }
        if (!editMode && mExtraPages > 0) {
            mExtraPages = 0;
            rebuildPages();
        }
    }

    // ------------------------------------------------------------------ content

    /** The apps shown on the pages (folders not counted). */
    public int getAppsSize() {
        int count = 0;
        for (Object item : mItems) {
            if (item instanceof AppInfo) {
                count++;
            }
        }
        return count;
    }

    public int getAppsFolderListSize() {
        return mFolders.size();
    }

    public boolean isAppsEmpty() {
        return mItems.isEmpty();
    }

    public boolean isAppsListInScreen() {
        return !mItems.isEmpty();
    }

    /** Shows a sorted list as it is. */
    public void setAppsToScreen(ArrayList<AppInfo> list) {
        mOpenFolder = null;
        mItems.clear();
        mFolders.clear();
        if (list != null) {
            for (AppInfo app : list) {
                if (app != null) {
                    mItems.add(app);
                }
            }
        }
        mDataReady = true;
        rebuildPages();
    }

    /** Shows the folders, each filled with its member apps from list. */
    public void setAppsToFolderScreen(ArrayList<AppInfo> list) {
        mOpenFolder = null;
        ArrayList<Object> arranged = arrangeByDb(list);
        mItems.clear();
        for (Object item : arranged) {
            if (item instanceof AppsFolderInfo) {
                mItems.add(item);
            }
        }
        mDataReady = true;
        rebuildPages();
    }

    /** Shows the user arrangement stored in AppsDb. */
    public void distributeAppsToScreen(ArrayList<AppInfo> list) {
        mOpenFolder = null;
        ArrayList<Object> arranged = arrangeByDb(list);
        mItems.clear();
        mItems.addAll(arranged);
        mDataReady = true;
        rebuildPages();
    }

    /** An item placed by its AppsDb row. */
    private static class Placed {
        final Object item;
        final int screen;
        final int index;
        final int order;

        Placed(Object item, int screen, int index, int order) {
            this.item = item;
            this.screen = screen;
            this.index = index;
            this.order = order;
        }
    }

    private static final Comparator<Placed> PLACED_COMPARATOR = new Comparator<Placed>() {
        @Override
        public int compare(Placed a, Placed b) {
            if (a.screen != b.screen) {
                return Integer.compare(a.screen, b.screen);
            }
            if (a.index != b.index) {
                return Integer.compare(a.index, b.index);
            }
            return Integer.compare(a.order, b.order);
        }
    };

    /**
     * Reloads the folders from AppsDb and orders apps and folders by their rows' page and index.
     * Apps inside a folder go into it, hidden apps are left out, apps without a position fill the
     * free slots in list order.
     */
    private ArrayList<Object> arrangeByDb(ArrayList<AppInfo> list) {
        loadFolders();
        ArrayList<Placed> placed = new ArrayList<Placed>();
        ArrayList<Object> unplaced = new ArrayList<Object>();
        ArrayList<ArrayList<Placed>> members = new ArrayList<ArrayList<Placed>>();
        for (int i = 0; i < mFolders.size(); i++) {
            members.add(new ArrayList<Placed>());
        }
        int order = 0;
        if (list != null) {
            for (AppInfo app : list) {
                if (app == null || !AppInfo.shouldShowApp(app)) {
                    continue;
                }
                AppsItemInfo row = (mAppsManager != null)
                        ? mAppsManager.getAppInfofromDb(AppsManager.convertToAppsItemInfo(app)) : null;
                if (row != null && row.screen == SCREEN_HIDDEN) {
                    continue;
                }
                if (row != null && row.screen == SCREEN_IN_FOLDER) {
                    int folder = findFolderIndex(row.folderinfo);
                    if (folder >= 0) {
                        app.appIconInfo = 2;
                        members.get(folder).add(new Placed(app, 0, row.appIndex, order++));
                        continue;
                    }
                }
                if (app.appIconInfo == 2) {
                    app.appIconInfo = 0;
                }
                if (row != null && row.screen >= 0 && row.screen < SCREEN_HIDDEN) {
                    placed.add(new Placed(app, row.screen, row.appIndex, order++));
                } else {
                    unplaced.add(app);
                }
            }
        }
        for (int i = 0; i < mFolders.size(); i++) {
            AppsFolderInfo folder = mFolders.get(i);
            ArrayList<Placed> inFolder = members.get(i);
            Collections.sort(inFolder, PLACED_COMPARATOR);
            folder.contents.clear();
            for (Placed p : inFolder) {
                folder.contents.add((AppInfo) p.item);
            }
            folder.closedFolderBitamp = AppsFolderIcon.createClosedFolderBitmap(folder, getIconSize());
            AppsItemInfo row = folder.itemDbinfo;
            if (row != null && row.screen >= 0 && row.screen < SCREEN_HIDDEN) {
                placed.add(new Placed(folder, row.screen, row.appIndex, order++));
            } else {
                unplaced.add(folder);
            }
        }
        // Placed items go to their slots (page * cells per page + index); the unplaced ones fill
        // the slots before them and follow the last one. Gaps left unfilled close up.
        Collections.sort(placed, PLACED_COMPARATOR);
        int perPage = getCellsPerPage();
        ArrayList<Object> result = new ArrayList<Object>();
        int next = 0;
        for (Placed p : placed) {
            int slot = p.screen * perPage + p.index;
            while (result.size() < slot && next < unplaced.size()) {
                result.add(unplaced.get(next++));
            }
            result.add(p.item);
        }
        while (next < unplaced.size()) {
            result.add(unplaced.get(next++));
        }
        return result;
    }

    /** Rebuilds mFolders from the FOLDER rows, keeping the objects of folders already known. */
    private void loadFolders() {
        ArrayList<AppsItemInfo> rows = (mAppsManager != null) ? mAppsManager.getFolderArrayFromDb() : null;
        ArrayList<AppsFolderInfo> folders = new ArrayList<AppsFolderInfo>();
        if (rows != null) {
            for (AppsItemInfo row : rows) {
                int known = findFolderIndex(row.folderinfo);
                AppsFolderInfo folder = (known >= 0) ? mFolders.get(known) : new AppsFolderInfo();
                setFolderRow(folder, row);
                folders.add(folder);
            }
        }
        mFolders.clear();
        mFolders.addAll(folders);
    }

    /** The folder takes its title, colour, number and time from its FOLDER row. */
    private static void setFolderRow(AppsFolderInfo folder, AppsItemInfo row) {
        folder.title = (row.title != null) ? row.title : "";
        folder.color = row.extrainfo;
        folder.folderSequence = row.folderinfo;
        folder.timeInfo = row.timeInfo;
        folder.itemDbinfo = row;
    }

    private int findFolderIndex(int folderSequence) {
        for (int i = 0; i < mFolders.size(); i++) {
            if (mFolders.get(i).folderSequence == folderSequence) {
                return i;
            }
        }
        return -1;
    }

    /** Re-reads the current category's sorted list from AppsManager. */
    private void reloadSortedList() {
        if (mAppsManager != null) {
            setAppsToScreen(mAppsManager.getAppsList(AppsInfo.getCagegory(), AppsInfo.getSortType()));
        }
    }

    public void addApps(ArrayList<AppInfo> list) {
        if (!mDataReady || list == null) {
            return;
        }
        if (AppsInfo.isUserRearrangeMode()) {
            for (AppInfo app : list) {
                if (app != null && AppInfo.shouldShowApp(app) && findItem(app) < 0 && findFolderOf(app) == null) {
                    mItems.add(app);
                }
            }
            rebuildPages();
        } else if (!AppsInfo.isFolderMode()) {
            reloadSortedList();
        }
    }

    /** Replaces the changed apps' objects on the pages and in the folders. */
    public void updateApps(ArrayList<AppInfo> list) {
        if (!mDataReady || list == null) {
            return;
        }
        if (AppsInfo.isUserRearrangeMode() || AppsInfo.isFolderMode()) {
            for (AppInfo app : list) {
                if (app == null) {
                    continue;
                }
                int index = findItem(app);
                if (index >= 0) {
                    mItems.set(index, app);
                }
                for (AppsFolderInfo folder : mFolders) {
                    int member = AppsManager.findAppByComponent(folder.contents, app);
                    if (member >= 0) {
                        app.appIconInfo = 2;
                        folder.contents.set(member, app);
                    }
                }
            }
            refreshFolderBitmaps();
            rebuildPages();
        } else {
            reloadSortedList();
        }
    }

    public void removeApps(ArrayList<AppInfo> list) {
        if (!mDataReady || list == null) {
            return;
        }
        if (AppsInfo.isUserRearrangeMode() || AppsInfo.isFolderMode()) {
            removeFromItems(list);
            for (AppsFolderInfo folder : mFolders) {
                for (AppInfo app : list) {
                    int member = AppsManager.findAppByComponent(folder.contents, app);
                    if (member >= 0) {
                        folder.contents.remove(member);
                    }
                }
            }
            refreshFolderBitmaps();
            rebuildPages();
        } else {
            reloadSortedList();
        }
    }

    /** Takes the apps off the pages without redrawing them; a folder update follows. */
    public void removeAppsWithoutUpdateByFolderMultiCheck(ArrayList<AppInfo> list) {
        removeFromItems(list);
    }

    private void removeFromItems(ArrayList<AppInfo> list) {
        if (list == null) {
            return;
        }
        for (AppInfo app : list) {
            int index = findItem(app);
            if (index >= 0) {
                mItems.remove(index);
            }
        }
    }

    /** The position of the app among the items, by component; -1 when absent. */
    private int findItem(AppInfo app) {
        String component = (app != null) ? app.getShortComponentName() : null;
        if (component == null) {
            return -1;
        }
        for (int i = 0; i < mItems.size(); i++) {
            Object item = mItems.get(i);
            if (item instanceof AppInfo && component.equals(((AppInfo) item).getShortComponentName())) {
                return i;
            }
        }
        return -1;
    }

    private AppsFolderInfo findFolderOf(AppInfo app) {
        for (AppsFolderInfo folder : mFolders) {
            if (AppsManager.findAppByComponent(folder.contents, app) >= 0) {
                return folder;
            }
        }
        return null;
    }

    private void refreshFolderBitmaps() {
        for (AppsFolderInfo folder : mFolders) {
            folder.closedFolderBitamp = AppsFolderIcon.createClosedFolderBitmap(folder, getIconSize());
        }
    }

    public void updateAppIcon(AppInfo info) {
        for (PagedViewIcon icon : findIcons(info)) {
            icon.applyFromApplicationInfo((AppInfo) icon.getTag(), false, null);
        }
    }

    public void updateAppUnreadCount(AppInfo info) {
        for (PagedViewIcon icon : findIcons(info)) {
            ((View) icon.getParent()).invalidate();
        }
    }

    /** The icons on the pages showing this app (matched by component). */
    private ArrayList<PagedViewIcon> findIcons(AppInfo info) {
        ArrayList<PagedViewIcon> icons = new ArrayList<PagedViewIcon>();
        String component = (info != null) ? info.getShortComponentName() : null;
        if (component == null) {
            return icons;
        }
        for (int p = 0; p < getChildCount(); p++) {
            ViewGroup page = (ViewGroup) getChildAt(p);
            for (int i = 0; i < page.getChildCount(); i++) {
                View child = page.getChildAt(i);
                Object tag = child.getTag();
                if (child instanceof PagedViewIcon && tag instanceof AppInfo
                        && component.equals(((AppInfo) tag).getShortComponentName())) {
                    icons.add((PagedViewIcon) child);
                }
            }
        }
        return icons;
    }

    /** Ends a pending move: the dragged icon shows again and the extra edit pages go. */
    public void restoreApp() {
        mDragItem = null;
        mExtraPages = 0;
        if (mAppsManager != null) {
            mAppsManager.setRememberAppToMove(null);
        }
        rebuildPages();
    }

    /** The app stopped being a favourite: the favourites tab drops it. */
    public void restoreFavoriteApp(AppInfo info) {
        if (AppsInfo.isFavoriteMode()) {
            int index = findItem(info);
            if (index >= 0) {
                mItems.remove(index);
                rebuildPages();
            }
        }
    }

    /**
     * Writes the user arrangement: every item's page and index, and every folder's members.
     * AppsDb writes only rows that changed.
     */
    public void updateAllDb() {
        if (mAppsManager == null || !AppsInfo.isUserRearrangeMode()) {
            return;
        }
        int perPage = getCellsPerPage();
        for (int i = 0; i < mItems.size(); i++) {
            Object item = mItems.get(i);
            if (item instanceof AppInfo) {
                mAppsManager.updateAppToDb((AppInfo) item, i / perPage, i % perPage);
            } else if (item instanceof AppsFolderInfo) {
                mAppsManager.updateAppToDb((AppsFolderInfo) item, i / perPage, i % perPage);
            }
        }
        for (AppsFolderInfo folder : mFolders) {
            mAppsManager.updateFolderApps(folder.folderSequence, folder.contents);
        }
    }

    // ------------------------------------------------------------------ folders

    /**
     * The row of a new folder: the next folder number and the slot after the last item.
     */
    public AppsItemInfo makeNewAppsItemInfoWithScreenInfo(String title, int color) {
        int sequence = 0;
        for (AppsFolderInfo folder : mFolders) {
            sequence = Math.max(sequence, folder.folderSequence);
        }
        ArrayList<AppsItemInfo> rows = (mAppsManager != null) ? mAppsManager.getFolderArrayFromDb() : null;
        if (rows != null) {
            for (AppsItemInfo row : rows) {
                sequence = Math.max(sequence, row.folderinfo);
            }
        }
        int perPage = getCellsPerPage();
        int slot = mItems.size();
        AppsItemInfo info = new AppsItemInfo();
        info.packageName = AppsDb.FOLDER;
        info.title = (title != null) ? title : "";
        info.extrainfo = color;
        info.folderinfo = sequence + 1;
        info.screen = slot / perPage;
        info.appIndex = slot % perPage;
        info.timeInfo = System.currentTimeMillis();
        return info;
    }

    /** Makes the folder of a new folder row, holding apps, and puts it at its slot. */
    public AppsFolderInfo makeAndUpdateFolderInfo(AppsItemInfo itemInfo, ArrayList<AppInfo> apps) {
        if (itemInfo == null) {
            return null;
        }
        AppsFolderInfo folder = new AppsFolderInfo();
        setFolderRow(folder, itemInfo);
        if (apps != null) {
            for (AppInfo app : apps) {
                if (app != null) {
                    app.appIconInfo = 2;
                    folder.contents.add(app);
                }
            }
        }
        folder.closedFolderBitamp = AppsFolderIcon.createClosedFolderBitmap(folder, getIconSize());
        mFolders.add(folder);
        if (AppsInfo.isUserRearrangeMode() || AppsInfo.isFolderMode()) {
            int slot = itemInfo.screen * getCellsPerPage() + itemInfo.appIndex;
            mItems.add(Math.max(0, Math.min(slot, mItems.size())), folder);
        }
        return folder;
    }

    /**
     * Brings the pages up to date after a folder changed, as when it closes: its icon is drawn
     * again and, with relayout, every page is rebuilt. animate is not used (nothing animates).
     */
    public void findFolderInfoAndUpdatePagedViewByFolderClose(AppsFolderInfo info, boolean animate, boolean relayout) {
        if (info == null) {
            return;
        }
        if (mOpenFolder != null && mOpenFolder.getInfo() == info) {
            closeFolder(animate);
            return;
        }
        info.closedFolderBitamp = AppsFolderIcon.createClosedFolderBitmap(info, getIconSize());
        if (!AppsInfo.isUserRearrangeMode() && !AppsInfo.isFolderMode()) {
            // A sorted tab lists every app, folder members included.
            reloadSortedList();
        } else if (relayout) {
            rebuildPages();
        } else {
            updateFolderIcon(info);
        }
    }

    private void updateFolderIcon(AppsFolderInfo info) {
        for (int p = 0; p < getChildCount(); p++) {
            ViewGroup page = (ViewGroup) getChildAt(p);
            for (int i = 0; i < page.getChildCount(); i++) {
                View child = page.getChildAt(i);
                if (child instanceof PagedViewIcon && child.getTag() == info) {
                    ((PagedViewIcon) child).applyFromApplicationInfo(info, false, null);
                }
            }
        }
    }

    /**
     * Deletes the folder: its apps take its place on the pages (or, outside the user
     * arrangement, lose their position) and the folder row is removed.
     */
    public void removeFolder(AppsFolderInfo info) {
        if (info == null) {
            return;
        }
        if (mOpenFolder != null && mOpenFolder.getInfo() == info) {
            mOpenFolder = null;
        }
        int index = mItems.indexOf(info);
        if (index >= 0) {
            mItems.remove(index);
            if (AppsInfo.isUserRearrangeMode()) {
                mItems.addAll(index, info.contents);
            }
        }
        mFolders.remove(info);
        for (AppInfo app : info.contents) {
            app.appIconInfo = 0;
        }
        if (mAppsManager != null) {
            mAppsManager.removeAppFromDb(info);
            if (AppsInfo.isUserRearrangeMode()) {
                updateAllDb();
            } else {
                for (AppInfo app : info.contents) {
                    mAppsManager.updateAppToDb(app, -1, 1000);
                }
            }
        }
        rebuildPages();
    }

    public AppsFolder getOpenFolder() {
        return mOpenFolder;
    }

    private void openFolder(AppsFolderInfo info) {
        if (mOpenFolder != null) {
            return;
        }
        mPageBeforeFolder = mCurrentPage;
        mOpenFolder = new AppsFolder(this, info);
        rebuildPages();
        setCurrentPage(0);
    }

    /** Shows the open folder's apps again after they changed. */
    void onFolderContentsChanged(AppsFolder folder) {
        AppsFolderInfo info = folder.getInfo();
        info.closedFolderBitamp = AppsFolderIcon.createClosedFolderBitmap(info, getIconSize());
        if (folder == mOpenFolder) {
            rebuildPages();
        }
    }

    public void closeFolder() {
        closeFolder(false);
    }

    /** Returns to the drawer pages; animate is not used. */
    public void closeFolder(boolean animate) {
        AppsFolder folder = mOpenFolder;
        if (folder == null) {
            return;
        }
        mOpenFolder = null;
        AppsFolderInfo info = folder.getInfo();
        info.closedFolderBitamp = AppsFolderIcon.createClosedFolderBitmap(info, getIconSize());
        if (folder.mNeedUpdatePageViewWhenFolderClosed) {
            updateAllDb();
        }
        rebuildPages();
        setCurrentPage(mPageBeforeFolder);
    }

    // ------------------------------------------------------------------ pages and icons

    private ArrayList<?> getShownItems() {
        return (mOpenFolder != null) ? mOpenFolder.getInfo().contents : mItems;
    }

    /** Creates the pages and icons for the shown items (plus the open folder's add button). */
    private void rebuildPages() {
        ArrayList<?> items = getShownItems();
        int perPage = getCellsPerPage();
        int slots = items.size() + ((mOpenFolder != null) ? 1 : 0);
        int pages = Math.max(1, (slots + perPage - 1) / perPage) + ((mOpenFolder == null) ? mExtraPages : 0);
        // New pages keep the background AppsManager gave the pages (shown while editing).
        View first = getChildAt(0);
        float backgroundAlpha = (first instanceof AppsCustomizeCellLayout)
                ? ((AppsCustomizeCellLayout) first).getBackgroundAlpha() : 0f;
        removeAllViews();
        for (int p = 0; p < pages; p++) {
            addView(newPage(backgroundAlpha));
        }
        for (int i = 0; i < items.size(); i++) {
            AppsCustomizeCellLayout page = (AppsCustomizeCellLayout) getChildAt(i / perPage);
            View icon = createIcon(items.get(i));
            if (icon != null) {
                page.addView(icon);
            }
        }
        if (mOpenFolder != null) {
            AppsCustomizeCellLayout page = (AppsCustomizeCellLayout) getChildAt(items.size() / perPage);
            View add = createAddButton();
            page.addView(add);
            mOpenFolder.setAddButton(add);
        }
        setCurrentPage(mCurrentPage);
        requestLayout();
    }

    private AppsCustomizeCellLayout newPage(float backgroundAlpha) {
        AppsCustomizeCellLayout page = new AppsCustomizeCellLayout(getContext());
        page.setGridSize(getCellCountX(), getCellCountY());
        page.setBackgroundAlpha(backgroundAlpha);
        return page;
    }

    private View createIcon(Object item) {
        PagedViewIcon icon = new PagedViewIcon(getContext());
        styleIcon(icon);
        if (item instanceof AppInfo) {
            icon.applyFromApplicationInfo((AppInfo) item, false, null);
            if (item == mDragItem) {
                icon.setVisibility(INVISIBLE);
            }
        } else if (item instanceof AppsFolderInfo) {
            icon.applyFromApplicationInfo((AppsFolderInfo) item, false, null);
        } else {
            return null;
        }
        icon.setOnClickListener(this);
        icon.setOnLongClickListener(this);
        return icon;
    }

    private void styleIcon(TextView icon) {
        icon.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        icon.setSingleLine(true);
        icon.setEllipsize(TextUtils.TruncateAt.END);
        icon.setFocusable(true);
        DeviceProfile grid = getDeviceProfile();
        if (grid != null && grid.allAppsIconTextSizePx > 0) {
            icon.setTextSize(TypedValue.COMPLEX_UNIT_PX, grid.allAppsIconTextSizePx);
        }
        int padding = (int) (4 * getResources().getDisplayMetrics().density);
        icon.setPadding(padding, padding, padding, padding);
    }

    private View createAddButton() {
        TextView add = new TextView(getContext());
        styleIcon(add);
        Drawable plus = getResources().getDrawable(android.R.drawable.ic_input_add, null);
        int size = getIconSize();
        plus.setBounds(0, 0, size, size);
        add.setCompoundDrawables(null, plus, null, null);
        add.setText(R.string.apps_folder_add_apps);
        add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppsViewHelper helper = (mAppsManager != null) ? mAppsManager.getAppsViewHelper() : null;
                if (helper != null) {
                    helper.addMultiSelectListLayout();
                    helper.prepareAddMultiselectPage(AppsManager.MULTICHECK_FOLDER_FROM_ALLAPPS);
                }
            }
        });
        return add;
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof AppsFolderInfo) {
            openFolder((AppsFolderInfo) tag);
        } else if (tag instanceof AppInfo && mLauncher != null) {
            if (mAppsManager != null && mAppsManager.isEditMode()) {
                return;
            }
            AppInfo app = (AppInfo) tag;
            mLauncher.startActivitySafely(v, app.intent, app);
        }
    }

    /**
     * Starts edit mode if needed and drags the app; its icon stays hidden until the drag ends.
     * A long press on a folder asks whether to remove it (dialog 21).
     */
    @Override
    public boolean onLongClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof AppsFolderInfo && mOpenFolder == null && mLauncher != null && mAppsManager != null
                && !mAppsManager.isEditMode()) {
            mAppsManager.setRemoveAppsFolderInfo((AppsFolderInfo) tag);
            mLauncher.showDialog(Launcher.DIALOG_APPS_REMOVE_FOLDER);
            return true;
        }
        if (!(tag instanceof AppInfo) || mOpenFolder != null || mLauncher == null || mDragController == null
                || mAppsManager == null || mDragController.isDragging()) {
            return false;
        }
        if (!mAppsManager.isEditMode()) {
            mAppsManager.setEditMode(true, true);
            if (!mAppsManager.isEditMode()) {
                return false;
            }
        }
        AppInfo app = (AppInfo) tag;
        int[] loc = new int[2];
        mLauncher.getDragLayer().getLocationInDragLayer(v, loc);
        mDragItem = app;
        mAppsManager.setRememberAppToMove(mCurrentPage, (ItemInfo) app, mItems.indexOf(app));
        mDragController.startDrag(createDragBitmap(v), loc[0], loc[1], this, app, null, null);
        v.setVisibility(INVISIBLE);
        return true;
    }

    private static Bitmap createDragBitmap(View v) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()),
                Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    // ------------------------------------------------------------------ DragSource

    @Override
    public boolean supportsFlingToDelete() {
        return false;
    }

    @Override
    public boolean supportsAppInfoDropTarget() {
        return true;
    }

    @Override
    public boolean supportsDeleteDropTarget() {
        return true;
    }

    @Override
    public float getIntrinsicIconScaleFactor() {
        return 1f;
    }

    @Override
    public void onFlingToDeleteCompleted() {
    }

    /** Anywhere but on the pages the app stays where it was, so its icon shows again. */
    @Override
    public void onDropCompleted(View target, DropTarget.DragObject d, boolean isFlingToDelete, boolean success) {
        if (target != this && mDragItem != null) {
            mDragItem = null;
            rebuildPages();
        }
        mDragItem = null;
    }

    // ------------------------------------------------------------------ DropTarget

    @Override
    public boolean isDropEnabled() {
        return mEditMode && mOpenFolder == null && AppsInfo.isUserRearrangeMode() && getVisibility() == VISIBLE;
    }

    @Override
    public boolean acceptDrop(DropTarget.DragObject d) {
        return d.dragSource == this && d.dragInfo instanceof AppInfo && mItems.indexOf(d.dragInfo) >= 0;
    }

    /** Moves the dropped app to the cell under the drop point. */
    @Override
    public void onDrop(DropTarget.DragObject d) {
        Object item = d.dragInfo;
        int from = mItems.indexOf(item);
        if (from < 0) {
            return;
        }
        int[] center = getDragCenter(d);
        int to = getItemIndexAt(center[0], center[1]);
        mItems.remove(from);
        mItems.add(Math.max(0, Math.min(to, mItems.size())), item);
        mDragItem = null;
        rebuildPages();
        if (mAppsManager != null) {
            mAppsManager.setUserRearranged();
        }
    }

    @Override
    public void onDragEnter(DropTarget.DragObject d) {
        mLastDragPageTurn = SystemClock.uptimeMillis();
    }

    /** Resting at a side turns the page (an extra empty page follows the last one). */
    @Override
    public void onDragOver(DropTarget.DragObject d) {
        long now = SystemClock.uptimeMillis();
        if (now - mLastDragPageTurn < DRAG_PAGE_TURN_DELAY || getWidth() == 0) {
            return;
        }
        int[] center = getDragCenter(d);
        int x = toLocal(center[0], center[1])[0];
        int edge = getWidth() / 10;
        if (x < edge && mCurrentPage > 0) {
            snapToPage(mCurrentPage - 1);
            mLastDragPageTurn = now;
        } else if (x > getWidth() - edge) {
            if (mCurrentPage == getChildCount() - 1) {
                mExtraPages++;
                addView(newPage(((AppsCustomizeCellLayout) getChildAt(0)).getBackgroundAlpha()));
            }
            snapToPage(mCurrentPage + 1);
            mLastDragPageTurn = now;
        }
    }

    @Override
    public void onDragExit(DropTarget.DragObject d) {
    }

    @Override
    public void onFlingToDelete(DropTarget.DragObject d, int x, int y, PointF vec) {
    }

    @Override
    public void getHitRectRelativeToDragLayer(Rect outRect) {
        if (mLauncher != null) {
            mLauncher.getDragLayer().getDescendantRectRelativeToSelf(this, outRect);
        }
    }

    /**
     * The centre of the dragged icon in drag-layer coordinates (d.x, d.y is its top-left corner).
     */
    static int[] getDragCenter(DropTarget.DragObject d) {
        int width = (d.dragView != null) ? d.dragView.getMeasuredWidth() : 0;
        int height = (d.dragView != null) ? d.dragView.getMeasuredHeight() : 0;
        return new int[] { d.x + width / 2, d.y + height / 2 };
    }

    /** Drag-layer coordinates to coordinates within the current page. */
    private int[] toLocal(int x, int y) {
        int[] loc = new int[2];
        if (mLauncher != null) {
            mLauncher.getDragLayer().getLocationInDragLayer(this, loc);
        }
        return new int[] { x - loc[0], y - loc[1] };
    }

    private int getItemIndexAt(int x, int y) {
        int[] local = toLocal(x, y);
        View page = getPageAt(mCurrentPage);
        int cell = (page instanceof AppsCustomizeCellLayout)
                ? ((AppsCustomizeCellLayout) page).getCellIndexAt(local[0], local[1]) : 0;
        return mCurrentPage * getCellsPerPage() + cell;
    }

    // ------------------------------------------------------------------ layout and touch

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, height);
        }
        if (mScroller.isFinished()) {
            scrollTo(mCurrentPage * width, 0);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mSideScreenBG && mEditMode && getChildCount() > 1) {
            // Strips at the sides of the current page tell that more pages follow.
            int strip = Math.max(1, getWidth() / 40);
            int left = getScrollX();
            if (mCurrentPage > 0) {
                canvas.drawRect(left, 0, left + strip, getHeight(), mSidePaint);
            }
            if (mCurrentPage < getChildCount() - 1) {
                canvas.drawRect(left + getWidth() - strip, 0, left + getWidth(), getHeight(), mSidePaint);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                mPageScrolling = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX);
                float dy = Math.abs(ev.getY() - mDownY);
                if (!mPageScrolling && dx > mTouchSlop && dx > dy) {
                    mPageScrolling = true;
                    mLastX = ev.getX();
                    cancelLongPressOfChildren();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPageScrolling = false;
                break;
        }
        return mPageScrolling;
    }

    private void cancelLongPressOfChildren() {
        View page = getPageAt(mCurrentPage);
        if (page != null) {
            page.cancelLongPress();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mPageScrolling && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mPageScrolling = true;
                }
                if (mPageScrolling) {
                    int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
                    int target = (int) (getScrollX() + mLastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(target, maxScroll)), 0);
                }
                mLastX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocity = mVelocityTracker.getXVelocity();
                float moved = ev.getX() - mDownX;
                int page = (getWidth() > 0) ? (getScrollX() + getWidth() / 2) / getWidth() : mCurrentPage;
                if (Math.abs(velocity) > mMinFlingVelocity && Math.abs(moved) > mMinFlingDistance) {
                    page = (velocity > 0) ? mCurrentPage - 1 : mCurrentPage + 1;
                }
                snapToPage(page);
                releaseVelocityTracker();
                mPageScrolling = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                snapToPage(mCurrentPage);
                releaseVelocityTracker();
                mPageScrolling = false;
                break;
        }
        return true;
    }

    private void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
