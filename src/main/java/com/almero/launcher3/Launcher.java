/*
 * Runs the home screen's lifecycle and is the hub the helpers and managers call back into. On
 * create it reads the stored page count, builds helpers and views in the order their constructors
 * need, registers the live-icon observer and the design-home receiver, and starts the model's
 * loader. startBinding resets what an earlier bind built, the bind callbacks add pages, items,
 * folders and widgets, and finishBindingItems clears mWorkspaceLoading, before which clicks and
 * long presses are ignored. mSpringLoadedState decides what BACK, HOME, MENU and long presses do.
 * Adding a shortcut or widget can need another activity, so its target waits in the pending fields
 * until onActivityResult finishes it.
 */
package com.almero.launcher3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The home screen activity. It builds the managers of the package in the order their
 * constructors need, inflates the drag layer with the workspace, hotseat, drop-target bar and the
 * hidden apps drawer, then receives the loaded items from {@link LauncherModel} and turns them
 * into views.
 */
public class Launcher extends Activity implements View.OnClickListener, View.OnLongClickListener,
        View.OnFocusChangeListener, LauncherModel.Callbacks {
    private static final String TAG = "Launcher";

    /**
     * Read here by onLongClick, onBackPressed, onNewIntent and onKeyDown: INIT is the plain home
     * screen, ADD has a tray open, EDIT has an item being dragged, TRANSTIONEFFECT has the
     * transition chooser open.
     */
    public enum SpringLoadedState {
        SPRING_LOADED_INIT,
        SPRING_LOADED_ADD,
        SPRING_LOADED_EDIT,
        SPRING_LOADED_SWITCHER,
        SPRING_LOADED_PRE_SWITCHER_FADEIN,
        SPRING_LOADED_PRE_SWITCHER_FADEOUT,
        SPRING_LOADED_TRANSTIONEFFECT
    }

    // Feature switches. The first two are the ones HomeSettingsInfo holds.
    static boolean USE_FLEXIBLE_GRID_STYLE = HomeSettingsInfo.USE_FLEXIBLE_GRID_STYLE;
    static boolean USE_LIVE_ICON = HomeSettingsInfo.USE_LIVE_ICON;
    /** Design-home widgets take the workspace grid, not a fixed design grid. */
    static boolean USE_CUSTOM_GRID = false;
    /** The launcher draws under a translucent status bar. */
    static boolean USE_TRANSPARENT_STATUSBAR = true;
    /** Icon style package used when none is chosen or the chosen one is gone. */
    static String ICON_STYLE_DEFAULT = "com.almero.vegaicontheme.default";
    /** Page count and home page, kept in launcher.screens.preferences by PanelManager. */
    static int SCREEN_COUNT = 1;
    static int DEFAULT_SCREEN = 0;

    /** Request codes of the activities started for a result. */
    static final int REQUEST_CREATE_SHORTCUT = 1;
    static final int REQUEST_CREATE_APPWIDGET = 5;
    static final int REQUEST_BIND_APPWIDGET = 11;
    static final int REQUEST_HOME_SETTINGS = 20;
    static final int REQUEST_PANEL_MAKER = 28;
    static final int REQUEST_MYHOME_EDIT = 29;
    static final int REQUEST_DESIGN_FILE_LIST = 30;

    /** Result codes of HomeSettings other than RESULT_OK. */
    static final int RESULT_SHOW_CANVAS_SWITCHER = 13;
    static final int RESULT_SHOW_TIPS = 14;
    static final int RESULT_SHOW_TRANSITION_EFFECT = 19;

    /** Dialog ids handed to showDialog by the managers. */
    static final int DIALOG_SECRET_MULTI_APP = 8;
    static final int DIALOG_DESIGN_IMPORT_EXPORT = 13;
    static final int DIALOG_APPS_SORT_FIRST = 17;
    static final int DIALOG_APPS_SORT_LAST = 20;
    static final int DIALOG_APPS_REMOVE_FOLDER = 21;

    /**
     * The widget ids allocated below belong to the AppWidgetHost of this id.
     */
    private static final int APPWIDGET_HOST_ID = 1024;
    /**
     * Delays in ms before edit mode is left after a successful drop;
     * exitSpringLoadedDragModeDelayed picks between them.
     */
    private static final int EXIT_SPRINGLOADED_SHORT_TIMEOUT = 300;
    private static final int EXIT_SPRINGLOADED_LONG_TIMEOUT = 600;

    /**
     * Only screen_count and default_screen are read from it here.
     */
    private static final String PREF_SCREENS = "launcher.screens.preferences";
    /**
     * Actions the design-home receiver listens for; onCreate puts all of them into one
     * IntentFilter.
     */
    private static final String[] DESIGN_HOME_ACTIONS = {
        "com.almero.homedeco.action.UPDATE",
        "com.almero.homedeco.action.SAVE_COMPLETE",
        "com.almero.homedeco.action.NEW_CONFIRM",
        "com.almero.homedeco.action.WIDGETAREA_CHANGED",
        "com.almero.homedeco.action.DELETE_WIDGET",
        "com.almero.homedeco.action.DELETE_DATA"
    };
    /** Signature permission that senders of the decoration app's broadcasts must hold. */
    private static final String DESIGN_HOME_PERMISSION = "com.almero.launcher3.permission.DESIGN_HOME";

    PanelManager mPanelManager;
    DesignHomeHelper mDesignHomeHelper;
    boolean mIsLandscape;

    /**
     * Main-thread handler for delayed exits, orientation unlocks, the live-icon observer and the
     * reset's final recreate; onDestroy clears everything still pending on it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private LauncherModel mModel;
    private IconCache mIconCache;
    private LauncherHelper mLauncherHelper;
    private DragController mDragController;
    private AppsManager mAppsManager;
    private LayoutInflater mInflater;

    private DragLayer mDragLayer;
    private Workspace mWorkspace;
    private Hotseat mHotseat;
    private SearchDropTargetBar mSearchDropTargetBar;
    private PageIndicator mPageIndicator;
    private ImageView mWorkspaceBottomDivider;
    private ImageView mScreenLockImage;
    private AppsFrameLayout mAppsFrameLayout;
    private WidgetTray mWidgetTray;
    private HomeSettingsManager mHomeSettingsManager;
    private HotseatDataHelper mHotseatDataHelper;
    private MyHomeTrayManager mMyHomeTrayManager;
    private ChangeIconManager mChangeIconManager;

    private AppWidgetManager mAppWidgetManager;
    private AppWidgetHost mAppWidgetHost;
    /**
     * Widgets bound in this activity, searched by id in findAppWidget and released in
     * resetHomeScreen; cleared at the start of each bind.
     */
    private final ArrayList<LauncherAppWidgetInfo> mAppWidgets = new ArrayList<LauncherAppWidgetInfo>();
    /**
     * Folders of the current bind by id; filled by bindItems and bindFolders and cleared by
     * startBinding.
     */
    private final HashMap<Long, FolderInfo> mFolders = new HashMap<Long, FolderInfo>();

    private SpringLoadedState mSpringLoadedState = SpringLoadedState.SPRING_LOADED_INIT;
    /**
     * True when edit mode was entered from add mode, so leaving edit mode reopens the tray instead
     * of going back to INIT.
     */
    private boolean mEditEnteredFromAdd;
    /**
     * Set when a long press here starts a drag, so mItemDragEndListener only ends the edit modes
     * this class started.
     */
    private boolean mItemDragFromWorkspace;
    private boolean mDragModeDelayedInProgress;
    /**
     * The delayed exit posted on mHandler, kept so cancelDelayedExit can remove it before it runs.
     */
    private Runnable mExitSpringLoadedRunnable;

    /**
     * Starts true because the activity is not in front until onResume.
     */
    private boolean mPaused = true;
    private boolean mTouchPressed;
    /**
     * True from creation until finishBindingItems and again from each startBinding; while set,
     * clicks, long presses and the HOME scroll are ignored.
     */
    private boolean mWorkspaceLoading = true;
    private boolean mFirstBindDone;
    /**
     * Set while another activity runs for a result; a HOME intent then does not scroll to the home
     * page.
     */
    private boolean mWaitingForResult;
    private boolean mOptionMenuOpened;
    private boolean mDisallowScrollOnNewIntent;
    private boolean mHomeScreenLockSub;
    private boolean mRunningItemDropAnimation;
    private boolean mDesignHomeReceiverRegistered;

    private String mIconStylePackage = ICON_STYLE_DEFAULT;

    /** Where a shortcut or widget waiting for another activity's result goes. */
    private long mPendingContainer;
    private long mPendingScreenId;
    private int[] mPendingCell = new int[2];
    private int[] mPendingSpan = new int[] {1, 1};
    private PendingAddWidgetInfo mPendingWidget;
    /**
     * Together with the fields above, the target of an add that waits for another activity; -1
     * means no widget id is allocated.
     */
    private int mPendingAppWidgetId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The shared state needs the application context before getInstance can build anything.
        LauncherAppState.setApplicationContext(getApplicationContext());
        LauncherAppState app = LauncherAppState.getInstance();
        // Registers this activity as the model's callbacks receiver; the returned model later
        // drives the bind callbacks.
        mModel = app.setLauncher(this);
        mIconCache = app.getIconCache();
        mInflater = getLayoutInflater();
        mIsLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        SharedPreferences screens = getSharedPreferences(PREF_SCREENS, Context.MODE_PRIVATE);
        // The stored page count and home page, or the defaults 1 and 0 on a first start;
        // bindScreens corrects both after loading.
        SCREEN_COUNT = screens.getInt("screen_count", SCREEN_COUNT);
        DEFAULT_SCREEN = screens.getInt("default_screen", DEFAULT_SCREEN);

        // The managers below read each other through the launcher's getters in their
        // constructors, so this order is fixed.
        mLauncherHelper = new LauncherHelper(this);
        mDragController = new DragController(this);
        mAppsManager = new AppsManager(this);
        AppsDb appsDb = new AppsDb(this);
        mAppsManager.setAppsDb(appsDb);
        appsDb.loadAllFromDb();
        appsDb.initDbInfo();

        mAppWidgetManager = AppWidgetManager.getInstance(this);
        // Listening starts in onStart and stops in onStop, so widget updates reach the host only
        // while the activity is visible.
        mAppWidgetHost = new AppWidgetHost(this, APPWIDGET_HOST_ID);

        if (USE_TRANSPARENT_STATUSBAR) {
            // Added before the content view is set, so the first layout already lies under the
            // status bar.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.launcher);
        // setupViews needs the inflated layout and the managers built above; the home settings
        // manager below needs mWorkspace from it.
        setupViews();

        mHomeSettingsManager = new HomeSettingsManager(this);
        mHomeSettingsManager.setWorkspace(mWorkspace);
        mHomeSettingsManager.initHomeSettingsInfo();
        mHomeSettingsManager.setHomeSettingsInfo();
        mWorkspace.setHomeSettingsManager(mHomeSettingsManager);
        mLauncherHelper.setHomeSettingsManager(mHomeSettingsManager);
        // Rotation, locator and hotseat background are applied once here and again whenever
        // HomeSettings returns.
        applyHomeSettingsToViews();
        // Hotseat restore data of the grid in use: type 1 for the 4x4 grid, 0 for the 5x5 one.
        mHotseatDataHelper = new HotseatDataHelper(this);
        mHotseatDataHelper.setCurrentHotseatDataType(getHomeScreenGridStyle() == 1 ? 0 : 1);

        // Builds the drawer's views inside the drag layer; setupViews has already hidden
        // mAppsFrameLayout.
        new AppsViewHelper(this, mAppsManager).setupAllAppsViews(mDragLayer);

        LiveIconManager liveIconManager = new LiveIconManager(this);
        liveIconManager.init(this);
        liveIconManager.initLiveIconDbHelper();
        mLauncherHelper.setLiveIconManager(liveIconManager);
        // Any change under the live-icon provider's URI, descendants included, reaches
        // mLiveIconObserver; onDestroy unregisters it.
        getContentResolver().registerContentObserver(LiveIconMultiTableProvider.URI_DEFAULT, true,
                mLiveIconObserver);
        mChangeIconManager = new ChangeIconManager(this);

        mDesignHomeHelper = new DesignHomeHelper(this);
        IntentFilter designFilter = new IntentFilter();
        for (String action : DESIGN_HOME_ACTIONS) {
            designFilter.addAction(action);
        }
        // RECEIVER_EXPORTED exists from API 33, where the export choice is passed explicitly;
        // earlier releases take the four-argument form. In both, only senders holding the
        // permission are delivered.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mDesignHomeHelper.getDesignHomeReceiver(), designFilter, DESIGN_HOME_PERMISSION, null,
                    Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mDesignHomeHelper.getDesignHomeReceiver(), designFilter, DESIGN_HOME_PERMISSION, null);
        }
        // Recorded so onDestroy unregisters only a receiver that was actually registered.
        mDesignHomeReceiverRegistered = true;
        app.getDesignFileDb().setLauncher(this);

        mMyHomeTrayManager = new MyHomeTrayManager(this);
        mLauncherHelper.setMyHomeTrayManager(mMyHomeTrayManager);
        // The launch intent is handed to the my-home tray manager, as onNewIntent does for later
        // intents that carry a list offset.
        mMyHomeTrayManager.setMyHomeTrayEnterState(getIntent());

        // Loading starts last, after every view and callback target exists; its results arrive
        // through the bind callbacks.
        mModel.startLoader(true);
    }

    /** Finds the views of R.layout.launcher and joins them to the drag controller. */
    private void setupViews() {
        mDragLayer = (DragLayer) findViewById(R.id.drag_layer);
        mWorkspace = (Workspace) mDragLayer.findViewById(R.id.workspace);
        mHotseat = (Hotseat) mDragLayer.findViewById(R.id.hotseat);
        mSearchDropTargetBar = (SearchDropTargetBar) mDragLayer.findViewById(R.id.search_drop_target_bar);
        mPageIndicator = (PageIndicator) mDragLayer.findViewById(R.id.page_indicator);
        mWorkspaceBottomDivider = (ImageView) mDragLayer.findViewById(R.id.workspace_bottom_divider);
        mScreenLockImage = (ImageView) mDragLayer.findViewById(R.id.screen_lock_image);
        mAppsFrameLayout = (AppsFrameLayout) mDragLayer.findViewById(R.id.all_apps_layout);
        if (mAppsFrameLayout != null) {
            // The drawer starts hidden; isAllAppsVisible reads this visibility as the drawer's
            // state.
            mAppsFrameLayout.setVisibility(View.GONE);
        }

        // The drag layer, workspace, hotseat and drop bar all get the drag controller before any
        // drag can start.
        mDragLayer.setup(this, mDragController);
        mWorkspace.setup(mDragController);
        mWorkspace.setOnLongClickListener(this);
        mHotseat.setup(this);
        mDragController.addDragListener(mHotseat);
        // Receives onDragEnd for every drag, and ends edit mode only after drags that onLongClick
        // started.
        mDragController.addDragListener(mItemDragEndListener);
        mSearchDropTargetBar.setup(this, mDragController);

        // The widget tray adds itself to the drag layer, found by this id, when it opens.
        mWidgetTray = new WidgetTray(this);
        mWidgetTray.setId(R.id.widget_tray);
        mWidgetTray.setLauncher(this);
        mWidgetTray.setDragController(mDragController);
        // Not created yet (ObjectTray.destroyTray's state): it must not be laid out until opened.
        mWidgetTray.setVisibility(View.INVISIBLE);
        WidgetTrayData widgetTrayData = LauncherAppState.getInstance().getWidgetTrayData();
        widgetTrayData.setLauncher(this);
        // The data outlives the activity: it is (re)built on the first start and after a change of
        // locale or network country.
        Configuration config = getResources().getConfiguration();
        // Compares the current locale string and mobile country and network codes with those the
        // data was last built for.
        if (widgetTrayData.checkForLocaleChanged(config.locale.toString(), config.mcc, config.mnc)) {
            widgetTrayData.updateLocale();
        }

        mLauncherHelper.initLauncherHelper();
        WorkspaceHelper workspaceHelper = mWorkspace.getWorkspaceHelper();
        workspaceHelper.setLauncher(this);
        workspaceHelper.getTransition().setLauncher(this);

        // Built last, after the workspace helper and its transition know the launcher; it then
        // sets up the workspace pages.
        mPanelManager = new PanelManager(this, this);
        mPanelManager.initWorkspaceView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mAppWidgetHost.startListening();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
        // The home-key value is in place only while resume() runs and is cleared right after it.
        mWorkspace.mLoopingWallpaper.addHomeKeyHandleValue(LoopingWallpaper.HOMEKEY_REACHED_TO_ON_RESUME);
        mWorkspace.mLoopingWallpaper.resume();
        mWorkspace.mLoopingWallpaper.clearHomeKeyHandleValue();
        if (mMyHomeTrayManager != null) {
            mMyHomeTrayManager.resumeMyHomeTray();
        }
        // Unread counts are refreshed only when the apps manager reports them stale.
        if (mAppsManager.needUpdateAllAppsAppCount()) {
            mAppsManager.updateAllAppsUnreadCount();
        }
        if (USE_LIVE_ICON && !mWorkspaceLoading) {
            // Live icons of the current page restart unless loading is still going on;
            // finishBindingItems starts them in that case.
            mLauncherHelper.startLiveIconAnimation(getCurrentWorkspaceScreen(), null, false, 300);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPaused = true;
        if (USE_LIVE_ICON) {
            // Live-icon animations stop and any toast closes while the launcher is not in front.
            mLauncherHelper.stopLiveIconAnimation(-1, false, 0);
        }
        mLauncherHelper.closeToastMessage(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mAppWidgetHost.stopListening();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every runnable still posted on mHandler, such as delayed exits and orientation
        // unlocks, so none of them runs on a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        getContentResolver().unregisterContentObserver(mLiveIconObserver);
        if (mModel != null) {
            // Stops the model's loader for this activity.
            mModel.stopLoader();
        }
        if (mDesignHomeReceiverRegistered) {
            // The receiver is the design-home helper's own object, the same one registered in
            // onCreate.
            unregisterReceiver(mDesignHomeHelper.getDesignHomeReceiver());
            mDesignHomeReceiverRegistered = false;
        }
        if (mPanelManager != null) {
            mPanelManager.onDestroy();
        }
        if (mHotseat != null) {
            // The hotseat was added as a drag listener in setupViews; it is removed before the
            // hotseat is torn down.
            mDragController.removeDragListener(mHotseat);
            mHotseat.onDestroy();
        }
        mWorkspace.mLoopingWallpaper.destroy();
    }

    /** New data of the live-icon app is queried again (LiveIconDbHelper merges close changes). */
    private final ContentObserver mLiveIconObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            // Delivered on the main thread through mHandler; does nothing before the live-icon
            // manager is set in onCreate.
            LiveIconManager liveIconManager = mLauncherHelper.getLiveIconManager();
            if (liveIconManager != null) {
                liveIconManager.startLiveIconDBHandler(-1, -1);
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Kept as the current intent so later getIntent calls see it.
        setIntent(intent);

        // The checks run in this order and the first two return early: a my-home tray request,
        // then a design-home widget to add, then a plain HOME press.
        if (intent.hasExtra("design_list_offset")) {
            mMyHomeTrayManager.setMyHomeTrayEnterState(intent);
            return;
        }
        // A group id of -1, or no group id at all, means no design-home widget is asked for.
        int designGroupId = intent.getIntExtra("DESIGNHOME_GROUPID", -1);
        if (designGroupId != -1) {
            addDesignHomeWidget(designGroupId, intent.getStringExtra("filePath"));
            return;
        }

        // Home pressed while the launcher is in front: back to the plain home screen.
        if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            mWorkspace.mLoopingWallpaper.addHomeKeyHandleValue(LoopingWallpaper.HOMEKEY_REACHED_TO_ON_NEW_INTENT);
            // The multi-select list opened from a home folder goes with the folder.
            mAppsManager.getAppsViewHelper().removeAppsMultiSelectListLayout();
            closeFolder();
            if (isAllAppsVisible()) {
                showWorkspace(true);
            }
            if (mPanelManager.isSwitcherEnabled()) {
                mPanelManager.hideSwitcher(false);
            }
            if (mSpringLoadedState == SpringLoadedState.SPRING_LOADED_ADD) {
                exitSpringLoadedAddMode();
            }
            // No scroll right after a design-home screen asked for none, while a result is
            // awaited, or while loading.
            if (!mDisallowScrollOnNewIntent && !mWaitingForResult && !mWorkspaceLoading) {
                mWorkspace.moveToDefaultScreen(true);
            }
        }
        // Cleared after every intent, HOME or not, so the flag holds for one intent only.
        mDisallowScrollOnNewIntent = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // ACTION_DOWN starts a press and ACTION_UP or ACTION_CANCEL ends it; isTouchPressed
        // reports this flag.
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mTouchPressed = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mTouchPressed = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    // ---------------------------------------------------------------------------------------
    // LauncherModel.Callbacks

    @Override
    public void startBinding() {
        // Set back to true so input is ignored until finishBindingItems; views and maps of an
        // earlier bind are cleared before the new ones arrive.
        mWorkspaceLoading = true;
        closeFolder();
        mAppWidgets.clear();
        mFolders.clear();
        mWorkspace.removeAllWorkspaceScreens();
        mHotseat.resetLayout();
        mHotseat.startLoadItems();
    }

    @Override
    public void bindScreens(ArrayList<Long> orderedScreenIds) {
        // Pages are inserted in the order the model gives.
        for (Long screenId : orderedScreenIds) {
            mWorkspace.insertNewWorkspaceScreen(screenId);
        }
        if (mWorkspace.getPageCount() == 0) {
            // An empty database still gets one page to drop items on.
            LauncherProvider provider = LauncherAppState.getLauncherProvider();
            // Without the provider the new page gets id 0.
            long screenId = (provider != null) ? provider.generateNewScreenId() : 0L;
            mWorkspace.insertNewWorkspaceScreen(screenId);
            ArrayList<Long> order = new ArrayList<Long>();
            order.add(screenId);
            // The new page's id is written as the whole screen order, so the next load finds it.
            mModel.updateWorkspaceScreenOrder(this, order);
        }
        SCREEN_COUNT = mWorkspace.getPageCount();
        // A stale home page index is reset: with 3 pages, a stored 5 becomes 0.
        if (DEFAULT_SCREEN < 0 || DEFAULT_SCREEN >= SCREEN_COUNT) {
            DEFAULT_SCREEN = 0;
        }
        // Saves the corrected page count and home page through PanelManager.
        mPanelManager.writeScreensInfo();
    }

    @Override
    public void bindItems(ArrayList<ItemInfo> items) {
        for (ItemInfo item : items) {
            if (item.container != LauncherSettings.Favorites.CONTAINER_DESKTOP
                    && item.container != LauncherSettings.Favorites.CONTAINER_HOTSEAT) {
                continue;   // folder contents are bound with their folder
            }
            // For the hotseat the screen id is ignored; a desktop item whose page was not inserted
            // is logged and skipped.
            CellLayout layout = getCellLayout(item.container, item.screenId);
            if (layout == null) {
                Log.w(TAG, "bindItems: no page for " + item);
                continue;
            }
            View view;
            if (item instanceof ShortcutInfo) {
                view = createShortcut(R.layout.application, layout, (ShortcutInfo) item);
            } else if (item instanceof FolderInfo) {
                FolderInfo folderInfo = (FolderInfo) item;
                // Recorded before the icon is made. fromXml gives only the click listener, so long
                // click and focus are added here as createShortcut does for shortcuts.
                mFolders.put(folderInfo.id, folderInfo);
                view = FolderIcon.fromXml(R.layout.folder_icon, this, layout, folderInfo, mIconCache);
                view.setOnLongClickListener(this);
                view.setOnFocusChangeListener(this);
            } else {
                Log.w(TAG, "bindItems: unknown item " + item);
                continue;
            }
            // Each view goes in at the cell and span stored with its item.
            mWorkspace.addInScreen(view, item.container, item.screenId, item.cellX, item.cellY,
                    item.spanX, item.spanY);
        }
    }

    @Override
    public void bindFolders(HashMap<Long, FolderInfo> folders) {
        // Adds to the folders bindItems recorded rather than replacing them.
        mFolders.putAll(folders);
    }

    @Override
    public void bindAppWidget(LauncherAppWidgetInfo info) {
        AppWidgetProviderInfo providerInfo = mAppWidgetManager.getAppWidgetInfo(info.appWidgetId);
        // A widget whose provider is uninstalled, or whose page is missing, is skipped; its
        // database row is left as it is.
        if (providerInfo == null) {
            Log.w(TAG, "bindAppWidget: provider gone for widget " + info.appWidgetId);
            return;
        }
        if (getCellLayout(info.container, info.screenId) == null) {
            Log.w(TAG, "bindAppWidget: no page for " + info);
            return;
        }
        AppWidgetHostView hostView = mAppWidgetHost.createView(this, info.appWidgetId, providerInfo);
        hostView.setTag(info);
        hostView.setOnLongClickListener(this);
        // The item keeps its host view so deleteAppWidgetById and handleMyHomeWidgetAreaChanged
        // can reach the view.
        info.hostView = hostView;
        mAppWidgets.add(info);
        mWorkspace.addInScreen(hostView, info.container, info.screenId, info.cellX, info.cellY,
                info.spanX, info.spanY);
    }

    @Override
    public void finishBindingItems() {
        // Runs before finishLoadItems, while the hotseat is still taking its loaded items.
        addAllAppsButtonIfMissing();
        mHotseat.finishLoadItems();
        mWorkspaceLoading = false;
        // Only the first bind moves to the home page; later reloads keep the page the user is on.
        if (!mFirstBindDone) {
            mFirstBindDone = true;
            mWorkspace.moveToDefaultScreen(false);
        }
        if (USE_LIVE_ICON && !mPaused) {
            mLauncherHelper.startLiveIconAnimation(getCurrentWorkspaceScreen(), null, false, 300);
        }
        if (mMyHomeTrayManager != null && !mPaused) {
            mMyHomeTrayManager.resumeMyHomeTray();
        }
    }

    @Override
    public void bindAllApplications(ArrayList<AppInfo> apps) {
        ArrayList<AppInfo> list = new ArrayList<AppInfo>(apps);
        // Sorted on a copy so the caller's list keeps its order.
        Collections.sort(list, LauncherModel.getComparator(this));
        mAppsManager.setAppsList(list);
        mAppsManager.dispatchBindAllApplications(false);
        mAppsManager.dispatchfinishAppsBind();
    }

    @Override
    public void bindAppsAdded(ArrayList<AppInfo> apps) {
        mAppsManager.dispatchBindPackageAdded(apps);
        // Each package once, even when several of its apps came in.
        LauncherAppState.getInstance().getWidgetTrayData().addWidget(packagesOf(apps));
        restoreHotseatItems(apps);
    }

    /**
     * An added app that left the hotseat with its package comes back to the slot it had (its
     * restore item), the hotseat's other items moving aside.
     */
    private void restoreHotseatItems(ArrayList<AppInfo> apps) {
        ArrayList<HotseatData.HotseatDataInfo> restores =
                mHotseatDataHelper.getCurrentHotseatData().getAllRestoreItemList();
        CellLayout layout = mHotseat.getLayout();
        // Nothing is restored without restore data or a hotseat layout.
        if (restores == null || layout == null) {
            return;
        }
        for (HotseatData.HotseatDataInfo restore : restores) {
            for (AppInfo app : apps) {
                // Counted inside the loop because each restored icon adds a child.
                int count = layout.getShortcutsAndWidgets().getChildCount();
                // An app is restored only when it matches the saved component and the hotseat
                // still has a free slot.
                if (!app.getComponentName().equals(restore.toComponentName())
                        || count >= LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile().numHotseatIcons) {
                    continue;
                }
                // The saved rank is clamped to the items now present: a saved rank 6 with 3 items
                // gives rank 3, the end of the row.
                int order = Math.max(0, Math.min(restore.order, count));
                int[] cell = {mHotseat.getCellXFromOrder(order), mHotseat.getCellYFromOrder(order)};
                // Moves the existing children aside to free the cell at that rank before the new
                // icon goes in.
                mHotseat.reLayoutChildrenInLayout(layout, cell, true, true);
                ShortcutInfo info = app.makeShortcut();
                info.container = LauncherSettings.Favorites.CONTAINER_HOTSEAT;
                View icon = createShortcut(R.layout.application, layout, info);
                mWorkspace.addInScreen(icon, info.container, order, cell[0], cell[1], 1, 1);
                // Stored at the same rank and cell the view was placed at.
                LauncherModel.addItemToDatabase(this, info, info.container, order, cell[0], cell[1], false);
                mHotseatDataHelper.removeRestoreItem(restore);
                // One app per restore item; the loop then goes on with the next restore item.
                break;
            }
        }
        // Saved once after all restores, whether or not any of them matched.
        mHotseatDataHelper.commit();
    }

    @Override
    public void bindAppsUpdated(ArrayList<AppInfo> apps) {
        mAppsManager.dispatchBindPackageUpdated(apps);
        LauncherAppState.getInstance().getWidgetTrayData().updateWidget(packagesOf(apps));
        HashSet<String> packages = new HashSet<String>();
        // A set gives quick package checks for each icon.
        Collections.addAll(packages, packagesOf(apps));
        for (ShortcutIcon icon : getShortcutIcons()) {
            ShortcutInfo info = (ShortcutInfo) icon.getTag();
            if (packages.contains(info.getPackageName())) {
                // The stored bitmap is cleared before the view is filled again with the icon
                // cache.
                info.setIcon(null);
                icon.applyFromShortcutInfo(info, mIconCache);
            }
        }
    }

    /** The shortcut views of the home pages and the hotseat. */
    private ArrayList<ShortcutIcon> getShortcutIcons() {
        ArrayList<ShortcutIcon> icons = new ArrayList<ShortcutIcon>();
        for (ShortcutAndWidgetContainer container : mWorkspace.getAllShortcutAndWidgetContainers()) {
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                // Only shortcut views tagged with a ShortcutInfo; folders and widgets are left
                // out, and the contents of folders are not searched.
                if (child instanceof ShortcutIcon && child.getTag() instanceof ShortcutInfo) {
                    icons.add((ShortcutIcon) child);
                }
            }
        }
        return icons;
    }

    @Override
    public void bindAppsRemoved(ArrayList<String> packageNames, ArrayList<AppInfo> apps) {
        mAppsManager.dispatchBindPackageRemoved(apps);
        LauncherAppState.getInstance().getWidgetTrayData().removeWidget(
                packageNames.toArray(new String[packageNames.size()]));
        // The shortcuts of the removed packages and activities leave the home screen and folders.
        HashSet<ComponentName> removedComponents = new HashSet<ComponentName>();
        // Component names of removed apps, for shortcuts whose package stays but whose activity is
        // gone.
        for (AppInfo app : apps) {
            removedComponents.add(app.getComponentName());
        }
        boolean hotseatChanged = false;
        for (ShortcutAndWidgetContainer container : mWorkspace.getAllShortcutAndWidgetContainers()) {
            CellLayout layout = (CellLayout) container.getParent();
            // Walked from the end because children are removed during the walk; a forward index
            // would skip the child after each removed one.
            for (int i = container.getChildCount() - 1; i >= 0; i--) {
                View child = container.getChildAt(i);
                Object tag = child.getTag();
                if (tag instanceof ShortcutInfo
                        && isRemoved((ShortcutInfo) tag, packageNames, removedComponents)) {
                    // Only hotseat shortcuts with an explicit component are kept for restoring;
                    // their screen id is their rank in the hotseat.
                    if (layout == mHotseat.getLayout() && ((ShortcutInfo) tag).intent.getComponent() != null) {
                        // Kept as a restore item: it comes back when its package does.
                        mHotseatDataHelper.addRestoreItem(((ShortcutInfo) tag).intent.getComponent(),
                                (int) ((ShortcutInfo) tag).screenId);
                        hotseatChanged = true;
                    }
                    layout.removeView(child);
                } else if (tag instanceof FolderInfo && child instanceof FolderIcon) {
                    FolderInfo folder = (FolderInfo) tag;
                    // Iterates over a copy because folder.remove changes the contents list.
                    for (ShortcutInfo item : new ArrayList<ShortcutInfo>(folder.contents)) {
                        if (isRemoved(item, packageNames, removedComponents)) {
                            folder.remove(item);
                        }
                    }
                    ((FolderIcon) child).updateIcon();
                }
            }
        }
        // The restore data is saved and the hotseat relaid out only when a hotseat shortcut was
        // removed.
        if (hotseatChanged) {
            mHotseatDataHelper.commit();
            mHotseat.updateChildrenLayout();
        }
    }

    private static boolean isRemoved(ShortcutInfo info, ArrayList<String> packageNames,
            HashSet<ComponentName> removedComponents) {
        if (info.intent == null) {
            return false;
        }
        // A package match removes any shortcut of that package; a component match removes only
        // application items, so a custom shortcut to the removed activity of a kept package stays.
        return packageNames.contains(info.getPackageName())
                || (info.itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION
                        && removedComponents.contains(info.intent.getComponent()));
    }

    /** The apps' packages, each once, though a package comes with each of its apps. */
    private static String[] packagesOf(ArrayList<AppInfo> apps) {
        // LinkedHashSet drops duplicates and keeps the order in which packages were first seen.
        LinkedHashSet<String> packages = new LinkedHashSet<String>();
        for (AppInfo app : apps) {
            packages.add(app.getPackageName());
        }
        return packages.toArray(new String[packages.size()]);
    }

    /**
     * Puts the all-apps button (item type 2000) into the hotseat when the loaded items have none:
     * at the middle rank, or the first free cell when that one is taken. It is saved like any
     * hotseat item.
     */
    private void addAllAppsButtonIfMissing() {
        // Nothing is added when the drawer is disabled or the hotseat already shows the button.
        if (LauncherAppState.isDisableAllApps() || mHotseat.getAllAppsButtonView() != null) {
            return;
        }
        CellLayout layout = mHotseat.getLayout();
        // Middle rank: a 5 by 1 hotseat gives 5 / 2 = 2, the third slot.
        int rank = Math.max(layout.getCountX(), layout.getCountY()) / 2;
        int x = mHotseat.getCellXFromOrder(rank);
        int y = mHotseat.getCellYFromOrder(rank);
        if (layout.isOccupied(x, y)) {
            // With no free cell the button is not added at all.
            int[] cell = layout.findEmptyCell();
            if (cell == null) {
                return;
            }
            x = cell[0];
            y = cell[1];
            // The rank follows the cell actually used, so the stored rank and cell agree.
            rank = mHotseat.getOrderInHotseat(x, y);
        }
        ShortcutInfo info = new ShortcutInfo();
        info.itemType = LauncherSettings.Favorites.ITEM_TYPE_ALLAPPS;
        info.container = LauncherSettings.Favorites.CONTAINER_HOTSEAT;
        info.screenId = rank;
        info.cellX = x;
        info.cellY = y;
        View button = createShortcut(R.layout.application, layout, info);
        mWorkspace.addInScreen(button, info.container, info.screenId, x, y, 1, 1);
        LauncherModel.addItemToDatabase(this, info, info.container, info.screenId, x, y, false);
    }

    // ---------------------------------------------------------------------------------------
    // Item views

    /**
     * Inflates a shortcut icon of layoutResId (not attached to parent) showing info, with the
     * launcher as its click, long-click and focus listener.
     */
    public View createShortcut(int layoutResId, ViewGroup parent, ShortcutInfo info) {
        ShortcutIcon icon = (ShortcutIcon) mInflater.inflate(layoutResId, parent, false);
        // The all-apps item gets its label and, when it has no icon yet, the default drawer icon;
        // every other item takes the drawer's unread count.
        if (info.isAllAppsIconInfo()) {
            info.title = getString(R.string.all_apps_button_label);
            if (info.getIcon(null) == null) {
                info.setIcon(BitmapFactory.decodeResource(getResources(),
                        IconUtils.getDefaultAllAppsIconResourceId()));
            }
        } else {
            setUnreadCount(info);
        }
        // The tag is what onClick, onLongClick and the refresh methods of this class read back.
        icon.setTag(info);
        icon.applyFromShortcutInfo(info, mIconCache);
        icon.setOnClickListener(this);
        icon.setOnLongClickListener(this);
        icon.setOnFocusChangeListener(this);
        // Live icons are hooked up only when the feature is on, its manager exists and the item
        // qualifies.
        if (USE_LIVE_ICON && mLauncherHelper.getLiveIconManager() != null
                && mLauncherHelper.checkLiveIconEnabled(info, icon)) {
            mLauncherHelper.setLiveIcon(info, icon);
        }
        return icon;
    }

    public CellLayout getCellLayout(long container, long screenId) {
        // Hotseat items ignore screenId; any other container looks up the workspace page by id,
        // which may give null.
        if (container == LauncherSettings.Favorites.CONTAINER_HOTSEAT) {
            return (mHotseat != null) ? mHotseat.getLayout() : null;
        }
        return (mWorkspace != null) ? mWorkspace.getScreenWithId(screenId) : null;
    }

    public boolean isHotseatLayout(View layout) {
        return mHotseat != null && layout != null && layout == mHotseat.getLayout();
    }

    /** Copies the unread count the drawer keeps for the app onto the shortcut. */
    public void setUnreadCount(ShortcutInfo info) {
        if (info == null || info.intent == null || info.intent.getComponent() == null) {
            return;
        }
        ArrayList<AppInfo> apps = mAppsManager.getAppsList();
        if (apps == null) {
            return;
        }
        // The drawer's entry is found by the component's short string; a negative index means the
        // app is not in the drawer and the count is left as it was.
        int index = AppsManager.findAppByComponent(apps, info.intent.getComponent().toShortString());
        if (index >= 0) {
            info.countInfo = apps.get(index).countInfo;
        }
    }

    /** Shows the unread counts the drawer keeps on the home and hotseat shortcuts again. */
    void updateShortcutsUnreadCount() {
        for (ShortcutIcon icon : getShortcutIcons()) {
            setUnreadCount((ShortcutInfo) icon.getTag());
            icon.applyCountInfoView();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Clicks and keys

    @Override
    public void onClick(View v) {
        // Ignored when the view is detached from a window, the switcher is showing or the
        // workspace is loading, and again during a drag.
        if (v.getWindowToken() == null || isSwitcherEnabled() || mWorkspaceLoading) {
            return;
        }
        if (mDragController.isDragging()) {
            return;
        }
        Object tag = v.getTag();
        if (tag instanceof ShortcutInfo) {
            // The all-apps button opens the drawer at once, without the press animation.
            if (((ShortcutInfo) tag).isAllAppsIconInfo()) {
                onClickAllAppsButton(v);
                return;
            }
            // The launch runs when the release animation ends (LauncherHelper).
            mLauncherHelper.startShortcutAndFolderIconPressAnimation(v);
            mLauncherHelper.startShortcutAndFolderIconReleaseAnimation(v, true, false);
        } else if (tag instanceof FolderInfo && v instanceof FolderIcon) {
            // Folders take the same press and release pair as shortcuts.
            mLauncherHelper.startShortcutAndFolderIconPressAnimation(v);
            mLauncherHelper.startShortcutAndFolderIconReleaseAnimation(v, true, false);
        }
    }

    /**
     * A long press on a home-screen item starts dragging it; on the empty workspace it opens the
     * widget tray in add mode.
     */
    @Override
    public boolean onLongClick(View v) {
        // No drag or tray while loading, in the switcher or drawer, during a drag, or while a drop
        // animation runs; false lets the event go on.
        if (mWorkspaceLoading || isSwitcherEnabled() || isAllAppsVisible()
                || mDragController.isDragging() || mRunningItemDropAnimation) {
            return false;
        }
        // A locked home screen ignores long presses.
        if (mHomeSettingsManager != null && mHomeSettingsManager.getHomeScreenLock()) {
            return false;
        }
        if (v == mWorkspace || v instanceof CellLayout) {
            // Only from the plain home screen; in any other state the long press is not used.
            if (mSpringLoadedState == SpringLoadedState.SPRING_LOADED_INIT) {
                mLauncherHelper.setTrayMode(1);
                enterSpringLoadedAddMode();
                return true;
            }
            return false;
        }
        Object tag = v.getTag();
        // Only item views laid out in a CellLayout can be dragged. Edit mode is entered before the
        // drag starts, and the flag lets onDragEnd leave it again.
        if (tag instanceof ItemInfo && v.getLayoutParams() instanceof CellLayout.LayoutParams) {
            enterSpringLoadedEditMode();
            mItemDragFromWorkspace = true;
            mWorkspace.startDrag(new CellLayout.CellInfo(v));
            return true;
        }
        return false;
    }

    /** Ends the edit mode a long press on a home-screen item started, once its drag is over. */
    private final DragController.DragListener mItemDragEndListener = new DragController.DragListener() {
        @Override
        public void onDragStart(DragSource source, Object info, int dragAction) {
        }

        @Override
        public void onDragEnd() {
            if (mItemDragFromWorkspace) {
                mItemDragFromWorkspace = false;
                exitSpringLoadedDragModeDelayed(true, false, null);
            }
        }
    };

    /** A focused icon is drawn selected. */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        v.setSelected(hasFocus);
    }

    public void startActivitySafely(View v, Intent intent, Object tag) {
        // NEW_TASK starts each launched activity in its own task rather than on top of the
        // launcher's.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.e(TAG, "Unable to launch " + intent + " (" + tag + ")", e);
            mLauncherHelper.showToastMessage(R.string.activity_not_found, -1);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Activity's two-argument startActivityForResult goes through this method too; a negative
        // code is a plain start and clears the flag.
        mWaitingForResult = requestCode >= 0;
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // MENU is always consumed: the drawer's menu, the my-home design menu, or HomeSettings
        // from the plain home screen; in any other state it does nothing.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (isAllAppsVisible()) {
                mAppsManager.getAppsViewHelper().showAppsPopupMenu();
            } else if (mLauncherHelper.isTrayOpen(3)) {
                // The my-home tray passes MENU on: its design-home menu (import / export).
                showDialog(DIALOG_DESIGN_IMPORT_EXPORT);
            } else if (mSpringLoadedState == SpringLoadedState.SPRING_LOADED_INIT && !mWorkspaceLoading) {
                showLauncherOptionMenu(false);
            }
            return true;
        }
        // SEARCH goes to the drawer's search only while the drawer shows; otherwise it gets the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && isAllAppsVisible()) {
            mAppsManager.getAppsViewHelper().onSearchRequested();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // The first matching case in this order handles BACK: drag, multi-select, open folder,
        // drawer, switcher, transition effect, add mode, edit mode.
        if (mDragController.isDragging()) {
            mDragController.cancelDrag();
        } else if (mAppsManager.isMulticheckingMode()) {
            // The multi-select list lies over an open home folder too; it goes first.
            mAppsManager.onBackPressed();
        } else if (findOpenFolder() != null) {
            closeFolder();
        } else if (isAllAppsVisible()) {
            // The drawer gets BACK first; it closes only when the drawer does not use the key.
            if (!mAppsManager.onBackPressed()) {
                showWorkspace(true);
            }
        } else if (mPanelManager.isSwitcherEnabled()) {
            mPanelManager.hideSwitcher(false);
        } else if (mSpringLoadedState == SpringLoadedState.SPRING_LOADED_TRANSTIONEFFECT) {
            mWorkspace.getWorkspaceHelper().getTransition().closeTransitionEffect();
            setSpringLoadedState(SpringLoadedState.SPRING_LOADED_INIT);
        } else if (mSpringLoadedState == SpringLoadedState.SPRING_LOADED_ADD) {
            exitSpringLoadedAddMode();
        } else if (mSpringLoadedState == SpringLoadedState.SPRING_LOADED_EDIT) {
            exitSpringLoadedEditMode(true);
        }
        // The home screen itself is never left with BACK.
    }

    // ---------------------------------------------------------------------------------------
    // Home settings and other results

    /** Opens HomeSettings; its result comes back in onActivityResult. */
    private void openHomeSettings() {
        Intent intent = new Intent(this, HomeSettings.class);
        try {
            startActivityForResult(intent, REQUEST_HOME_SETTINGS);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "HomeSettings not found", e);
            // The menu flag is cleared here because no result will come back to clear it.
            mOptionMenuOpened = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result ends the wait set by startActivityForResult.
        mWaitingForResult = false;
        switch (requestCode) {
            case REQUEST_HOME_SETTINGS:
                mOptionMenuOpened = false;
                handleHomeSettingsResult(resultCode, data);
                break;
            case REQUEST_CREATE_SHORTCUT:
                if (resultCode == RESULT_OK && data != null) {
                    completeAddShortcut(data);
                }
                break;
            case REQUEST_BIND_APPWIDGET:
                // A bind that was refused or cancelled, or whose pending widget is gone, releases
                // the allocated id.
                if (resultCode == RESULT_OK && mPendingWidget != null) {
                    completeBindAppWidget(mPendingAppWidgetId);
                } else {
                    abandonPendingAppWidget();
                }
                break;
            case REQUEST_CREATE_APPWIDGET:
                // After configuration the widget is placed; a cancelled configuration releases the
                // id.
                if (resultCode == RESULT_OK && mPendingWidget != null) {
                    completeAddAppWidget(mPendingAppWidgetId);
                } else {
                    abandonPendingAppWidget();
                }
                break;
            case REQUEST_PANEL_MAKER:
            case REQUEST_MYHOME_EDIT:
            case REQUEST_DESIGN_FILE_LIST:
                // The design-home screens report back by broadcast; a list offset picks the tab
                // of the my-home tray to open.
                if (resultCode == RESULT_OK && data != null && data.hasExtra("design_list_offset")) {
                    mMyHomeTrayManager.setMyHomeTrayEnterState(data);
                }
                break;
            default:
                break;
        }
    }

    private void handleHomeSettingsResult(int resultCode, Intent data) {
        // Whatever the result (BACK too), what was saved meanwhile takes effect now.
        if (applyHomeSettings()) {
            // A grid change restarts the activity and skips the result's other flags.
            recreate();
            return;
        }
        if (resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }
            // restarthomescreen asks for a restart; changeallicons forces one.
            boolean restart = data.getBooleanExtra("restarthomescreen", false);
            if (data.getBooleanExtra("changeallicons", false)) {
                // The style goes to every icon: changed icons are dropped and all are taken anew.
                LauncherAppState.removeCustomizedIcons(this, true);
                restart = true;
            }
            // A reset recreates the activity itself after its background work, so no second
            // restart is made here.
            if (data.getBooleanExtra("resethomescreen", false)) {
                resetHomeScreen();
            } else if (restart) {
                recreate();
            }
        } else if (resultCode == RESULT_SHOW_CANVAS_SWITCHER) {
            mPanelManager.showSwitcher(true, true);
            mPanelManager.showSwitcher(true, false);
        } else if (resultCode == RESULT_SHOW_TRANSITION_EFFECT) {
            // The hotseat hides and the state is set before the effect chooser opens; BACK later
            // closes it through the TRANSTIONEFFECT case.
            hideHotseat(true);
            setSpringLoadedState(SpringLoadedState.SPRING_LOADED_TRANSTIONEFFECT);
            mWorkspace.getWorkspaceHelper().getTransition().openTransitionEffect();
        } else if (resultCode == RESULT_SHOW_TIPS) {
            mLauncherHelper.showToastMessage(R.string.home_tips, -1);
        }
    }

    /**
     * Reads the saved home settings again and shows them on the running home screen. A new grid
     * style is applied by a restart instead (returns true), after the hotseat of the old grid is
     * saved to its restore data and the data of the new grid is chosen.
     */
    private boolean applyHomeSettings() {
        SharedPreferences prefs = getSharedPreferences("launchersettings.preferences", Context.MODE_PRIVATE);
        int grid = prefs.getInt("homescreengridstyleindex", 0);
        // Example: a previous index 0 and a new index 1 is a change; the current hotseat is saved
        // and the data type becomes 0.
        if (USE_FLEXIBLE_GRID_STYLE && grid != prefs.getInt("homescreengridstylepreviousindex", grid)) {
            mHotseatDataHelper.saveCurrentHotseatItems(mHotseat);
            mHotseatDataHelper.setCurrentHotseatDataType(grid == 1 ? 0 : 1);
            // commit writes synchronously, so the activity started by the restart reads the new
            // previous index and does not restart again.
            prefs.edit().putInt("homescreengridstylepreviousindex", grid).commit();
            return true;
        }
        // Without a grid change the settings are read again and applied in place.
        mHomeSettingsManager.setHomeSettingsInfo();
        applyHomeSettingsToViews();
        mWorkspace.mLoopingWallpaper.setFixedWallpaperValueChanged(prefs.getInt("TAG_FIXED_WALLPAPER_CHANGED_VALUE", 2));
        mWorkspace.mLoopingWallpaper.setLoopingWallpaperValueChanged(prefs.getInt("TAG_LOOPING_WALLPAPER_CHANGED_VALUE", 2));
        // The icon-and-label options: home-screen and hotseat icons, and the drawer's pages.
        for (ShortcutIcon icon : getShortcutIcons()) {
            icon.applyFromShortcutInfo((ShortcutInfo) icon.getTag(), mIconCache);
        }
        // The drawer's pages are rebuilt only when its paged view exists.
        View apps = mDragLayer.findViewById(R.id.apps_customize_pane_content);
        if (apps instanceof AppsCustomizePagedView) {
            ((AppsCustomizePagedView) apps).updateAllPage();
        }
        return false;
    }

    /** Rotation, page indicator (locator) and hotseat background as the settings say. */
    private void applyHomeSettingsToViews() {
        applyScreenOrientation();
        setVisible(mPageIndicator, mHomeSettingsManager.getShowLocator());
        // Styles of HomeSettingsSelectHotseatBGStyle: 0 transparent, 2 none, 3 translucent.
        int style = mHomeSettingsManager.getHotseatBGStyleIndex();
        mHotseat.setBackgroundResource(style == 2 ? 0
                : style == 3 ? R.drawable.hotseat_bg_translucent : R.drawable.hotseat_bg_transparent);
    }

    /**
     * Empties the home screen database and loads the default workspace again, then rebuilds the
     * launcher. The widgets of the old items are released first.
     */
    private void resetHomeScreen() {
        mModel.stopLoader();
        // Walks a copy because deleteAppWidget removes each item from mAppWidgets.
        for (LauncherAppWidgetInfo info : new ArrayList<LauncherAppWidgetInfo>(mAppWidgets)) {
            deleteAppWidget(info);
        }
        final LauncherProvider provider = LauncherAppState.getLauncherProvider();
        // The database work runs off the main thread; recreate is then posted back to the main
        // thread through mHandler.
        new Thread("ResetHomeScreen") {
            @Override
            public void run() {
                getContentResolver().delete(LauncherSettings.Favorites.CONTENT_URI, null, null);
                getContentResolver().delete(LauncherSettings.WorkspaceScreens.CONTENT_URI, null, null);
                if (provider != null) {
                    // The default layout is loaded into the tables just emptied.
                    provider.loadDefaultFavoritesIfNecessary(LauncherProvider.getDefaultWorkspaceXml());
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The home page goes back to the first page of the default layout.
                        DEFAULT_SCREEN = 0;
                        recreate();
                    }
                });
            }
        }.start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_SECRET_MULTI_APP) {
            SecretPanel panel = mLauncherHelper.getSecretPanel();
            // Without a secret panel no dialog is made.
            return (panel != null) ? panel.makeMultiAppPopupQuestion(id) : null;
        } else if (id == DIALOG_DESIGN_IMPORT_EXPORT) {
            return mDesignHomeHelper.showImportExportListDialog(this);
        } else if (id >= DIALOG_APPS_SORT_FIRST && id <= DIALOG_APPS_SORT_LAST) {
            return mAppsManager.createSortDialog(id);
        } else if (id == DIALOG_APPS_REMOVE_FOLDER) {
            return mAppsManager.createRemoveFolderDialog(id);
        }
        return super.onCreateDialog(id);
    }

    // ---------------------------------------------------------------------------------------
    // Folders

    public void handleFolderClick(FolderIcon folderIcon) {
        Folder folder = folderIcon.getFolder();
        if (folder == null || folder.getInfo() == null) {
            return;
        }
        // A click on an open folder closes it; any other open folder is closed before this one
        // opens, so at most one is open.
        if (folder.getInfo().opened) {
            closeFolder(folder);
            return;
        }
        Folder open = findOpenFolder();
        if (open != null) {
            closeFolder(open);
        }
        // A view can have only one parent, so a folder still attached from an earlier open is
        // removed before it is added to the drag layer.
        if (folder.getParent() != null) {
            ((ViewGroup) folder.getParent()).removeView(folder);
        }
        // opened is set before the folder is added, since findOpenFolder tells the open folder by
        // this flag.
        folder.getInfo().opened = true;
        mDragLayer.addView(folder);
        folder.animateOpen();
    }

    public void closeFolder() {
        Folder folder = findOpenFolder();
        if (folder != null) {
            closeFolder(folder);
        }
    }

    private void closeFolder(Folder folder) {
        // The flag is cleared at once, before the close animation ends.
        folder.getInfo().opened = false;
        folder.animateClosed();
    }

    /** The folder panel shown in the drag layer, if any. */
    private Folder findOpenFolder() {
        if (mDragLayer == null) {
            return null;
        }
        // Searched from the top child down; the first folder whose info says opened is returned.
        for (int i = mDragLayer.getChildCount() - 1; i >= 0; i--) {
            View child = mDragLayer.getChildAt(i);
            if (child instanceof Folder && ((Folder) child).getInfo() != null
                    && ((Folder) child).getInfo().opened) {
                return (Folder) child;
            }
        }
        return null;
    }

    /** Forgets a folder that was deleted from the home screen. */
    public void removeFolder(FolderInfo info) {
        mFolders.remove(info.id);
    }

    // ---------------------------------------------------------------------------------------
    // Apps drawer

    public void onClickAllAppsButton(View v) {
        showAllApps(true);
    }

    private void showAllApps(boolean animated) {
        // Nothing happens without a drawer or when it already shows.
        if (mAppsFrameLayout == null || isAllAppsVisible()) {
            return;
        }
        closeFolder();
        if (USE_LIVE_ICON) {
            // Live icons stop while the drawer covers the home screen; showWorkspace restarts
            // them.
            mLauncherHelper.stopLiveIconAnimation(-1, false, 0);
        }
        mAppsFrameLayout.setVisibility(View.VISIBLE);
        mAppsFrameLayout.bringToFront();
        if (animated) {
            // Fades in from transparent over 200 ms.
            mAppsFrameLayout.setAlpha(0f);
            mAppsFrameLayout.animate().alpha(1f).setDuration(200).start();
        } else {
            mAppsFrameLayout.setAlpha(1f);
        }
        // INVISIBLE keeps their layout while they are hidden.
        mWorkspace.setVisibility(View.INVISIBLE);
        mHotseat.setVisibility(View.INVISIBLE);
        setVisible(mPageIndicator, false);
        mAppsManager.requestFocus();
    }

    /** Closes the apps drawer and shows the home screen again. */
    public void showWorkspace(boolean animated) {
        if (isAllAppsVisible()) {
            // The drawer is reset and its fade-in cancelled before it is hidden, so a running fade
            // cannot leave it half shown.
            mAppsManager.reset();
            mAppsFrameLayout.animate().cancel();
            mAppsFrameLayout.setVisibility(View.GONE);
            mWorkspace.setVisibility(View.VISIBLE);
            mHotseat.setVisibility(View.VISIBLE);
            setVisible(mPageIndicator, mHomeSettingsManager.getShowLocator());
            if (animated) {
                mWorkspace.setAlpha(0f);
                mWorkspace.animate().alpha(1f).setDuration(200).start();
            }
            if (USE_LIVE_ICON) {
                mLauncherHelper.startLiveIconAnimation(getCurrentWorkspaceScreen(), null, false, 300);
            }
        }
    }

    public boolean isAllAppsVisible() {
        return mAppsFrameLayout != null && mAppsFrameLayout.getVisibility() == View.VISIBLE;
    }

    public boolean isAppCustomizeState() {
        // The drawer is the only customize state here.
        return isAllAppsVisible();
    }

    /** The drawer's paged view reports no page motion of its own, so this is never true. */
    public boolean isAppsPageMoving() {
        return false;
    }

    /** In drawer edit mode the edit bar, holding the drawer's drop targets, is shown. */
    public void setAppsDropTarget(boolean mode, int sortType) {
        // Leaving drawer edit mode also shows the status bar again.
        if (mode) {
            mAppsManager.showEditBar(true);
        } else {
            mAppsManager.hideEditBar(true);
            setStatusBarVisibility(true);
        }
    }

    /** Asks for a name, then lets the user pick the apps of a new drawer folder. */
    public void showAppsFolderDialog() {
        final EditText name = new EditText(this);
        name.setSingleLine(true);
        new AlertDialog.Builder(this)
                .setTitle(R.string.apps_folder_name)
                .setView(name)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The trimmed name goes to the multi-select list; an empty name is passed
                        // on as is.
                        String title = name.getText().toString().trim();
                        mAppsManager.getAppsViewHelper().showMultiSelectList(title, 0);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void uninstallPackage(String packageName) {
        // ACTION_DELETE on a package URI opens the system's uninstall screen for that package.
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null));
        startActivitySafely(null, intent, packageName);
    }

    public void startApplicationDetailsActivity(ComponentName componentName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", componentName.getPackageName(), null));
        startActivitySafely(null, intent, componentName);
    }

    public void updateWidgetTrayApps(String[] packageNames) {
        LauncherAppState.getInstance().getWidgetTrayData().updateWidget(packageNames);
    }

    // ---------------------------------------------------------------------------------------
    // Spring-loaded states

    public SpringLoadedState getSpringLoadedState() {
        return mSpringLoadedState;
    }

    public void setSpringLoadedState(SpringLoadedState state) {
        mSpringLoadedState = state;
    }

    /** Add mode: the tray of the current tray mode (widgets, or my-home designs) is open. */
    public void enterSpringLoadedAddMode() {
        // Cancels a pending delayed exit first, so it cannot undo this new state later.
        cancelDelayedExit();
        closeFolder();
        setSpringLoadedState(SpringLoadedState.SPRING_LOADED_ADD);
        hideHotseat(true);
        // With no tray mode set (0) the mode onLongClick uses, 1, is taken.
        if (mLauncherHelper.getTrayMode() == 0) {
            mLauncherHelper.setTrayMode(1);
        }
        mLauncherHelper.openTray();
    }

    private void exitSpringLoadedAddMode() {
        // Mode 3 is closed through the my-home tray manager, any other open tray directly; the
        // mode goes back to 0 afterwards.
        if (mLauncherHelper.getTrayMode() == 3) {
            mMyHomeTrayManager.closeMyHomeTray();
        } else if (mLauncherHelper.isTrayOpen()) {
            mLauncherHelper.closeTray(false);
        }
        mLauncherHelper.setTrayMode(0);
        mEditEnteredFromAdd = false;
        setSpringLoadedState(SpringLoadedState.SPRING_LOADED_INIT);
        showHotseat(true);
    }

    /** Edit mode: an item is being dragged over the home screen. */
    public void enterSpringLoadedEditMode() {
        cancelDelayedExit();
        // A second entry keeps the first entry's record of where edit mode came from.
        if (mSpringLoadedState == SpringLoadedState.SPRING_LOADED_EDIT) {
            return;
        }
        mEditEnteredFromAdd = mSpringLoadedState == SpringLoadedState.SPRING_LOADED_ADD;
        // Coming from add mode the tray closes so the item can be dropped; leaving edit mode
        // reopens it.
        if (mEditEnteredFromAdd && mLauncherHelper.isTrayOpen()) {
            mLauncherHelper.closeTray(true);
        }
        setSpringLoadedState(SpringLoadedState.SPRING_LOADED_EDIT);
        showHotseat(true);
    }

    /** Leaves edit mode: back to add mode (tray reopened) when it came from there. */
    public void exitSpringLoadedEditMode(boolean animated) {
        cancelDelayedExit();
        // From edit mode: back to add mode with the tray, or to INIT. In add mode this leaves add
        // mode; in any other state it does nothing.
        if (mSpringLoadedState == SpringLoadedState.SPRING_LOADED_EDIT) {
            if (mEditEnteredFromAdd) {
                mEditEnteredFromAdd = false;
                setSpringLoadedState(SpringLoadedState.SPRING_LOADED_ADD);
                hideHotseat(animated);
                mLauncherHelper.openTray();
            } else {
                setSpringLoadedState(SpringLoadedState.SPRING_LOADED_INIT);
                showHotseat(animated);
            }
        } else if (mSpringLoadedState == SpringLoadedState.SPRING_LOADED_ADD) {
            exitSpringLoadedAddMode();
        }
    }

    /** Leaves edit mode after a short pause that lets a drop animation finish. */
    public void exitSpringLoadedDragModeDelayed(boolean successfulDrop, boolean extendedDelay,
            final Object onCompleteRunnable) {
        cancelDelayedExit();
        mDragModeDelayedInProgress = true;
        mExitSpringLoadedRunnable = new Runnable() {
            @Override
            public void run() {
                mDragModeDelayedInProgress = false;
                mExitSpringLoadedRunnable = null;
                exitSpringLoadedEditMode(true);
                // onCompleteRunnable runs only when it is a Runnable, after edit mode has been
                // left.
                if (onCompleteRunnable instanceof Runnable) {
                    ((Runnable) onCompleteRunnable).run();
                }
            }
        };
        // Delay 0 after a failed drop, 600 ms with an extended delay, otherwise 300 ms.
        mHandler.postDelayed(mExitSpringLoadedRunnable, !successfulDrop ? 0
                : (extendedDelay ? EXIT_SPRINGLOADED_LONG_TIMEOUT : EXIT_SPRINGLOADED_SHORT_TIMEOUT));
    }

    private void cancelDelayedExit() {
        if (mExitSpringLoadedRunnable != null) {
            mHandler.removeCallbacks(mExitSpringLoadedRunnable);
            mExitSpringLoadedRunnable = null;
        }
        // Cleared even when nothing was pending.
        mDragModeDelayedInProgress = false;
    }

    public boolean getDragModeDelayedInProgress() {
        return mDragModeDelayedInProgress;
    }

    public boolean isSwitcherEnabled() {
        return mPanelManager != null && mPanelManager.isSwitcherEnabled();
    }

    // ---------------------------------------------------------------------------------------
    // Chrome around the workspace

    public void setStatusBarVisibility(boolean visible) {
        if (visible) {
            // FLAG_FULLSCREEN hides the status bar; clearing it shows the bar again.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void showHotseat(boolean animated) {
        fade(mHotseat, true, animated);
    }

    public void hideHotseat(boolean animated) {
        fade(mHotseat, false, animated);
    }

    public void showScreenLockImage(boolean animated) {
        fade(mScreenLockImage, true, animated);
    }

    public void hideScreenLockImage(boolean animated) {
        fade(mScreenLockImage, false, animated);
    }

    /** While the canvas switcher covers the home screen, the hotseat and its divider are hidden. */
    public void setWorkSpaceHide(boolean hide) {
        setVisible(mHotseat, !hide);
        setVisible(mWorkspaceBottomDivider, !hide);
    }

    /** Shows the drop-target bar, for drags that start no drag listener of its own. */
    public void showSearchDropTargetBar() {
        if (mSearchDropTargetBar != null) {
            mSearchDropTargetBar.setVisibility(View.VISIBLE);
            mSearchDropTargetBar.setAlpha(1f);
        }
    }

    /** Plays the bar's hide animation, as at the end of a drag. */
    public void hideSearchDropTargetBar() {
        if (mSearchDropTargetBar != null) {
            mSearchDropTargetBar.finishAnimations();
        }
    }

    /** The launcher's option menu is the HomeSettings screen; it counts as open until it returns. */
    public void showLauncherOptionMenu(boolean animated) {
        if (!mOptionMenuOpened) {
            mOptionMenuOpened = true;
            openHomeSettings();
        }
    }

    public void hideLauncherOptionMenu(boolean animated) {
        mOptionMenuOpened = false;
    }

    public boolean isLauncherOptionMenuOpened() {
        return mOptionMenuOpened;
    }

    /** The canvas switcher's title and done button sit on top of the drag layer. */
    public void addSwitcherView(View v) {
        mDragLayer.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void showOutOfSpaceMessage(boolean isHotseatLayout) {
        mLauncherHelper.showToastMessage(R.string.out_of_space, -1);
    }

    public void showInvalidSpaceMessage() {
        mLauncherHelper.showToastMessage(R.string.invalid_space, -1);
    }

    public void showMyHomeCustomMaxDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.myhome_custom_max)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static void setVisible(View v, boolean visible) {
        if (v != null) {
            // INVISIBLE, not GONE, so hiding never moves the views around it.
            v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private static void fade(final View v, final boolean show, boolean animated) {
        if (v == null) {
            return;
        }
        // Cancelling first drops a running hide's end action, which would otherwise make the view
        // invisible after a show; cancelled animations do not run their end actions.
        v.animate().cancel();
        if (!animated) {
            // Without animation the alpha and visibility are set at once.
            v.setAlpha(show ? 1f : 0f);
            v.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            return;
        }
        if (show) {
            v.setVisibility(View.VISIBLE);
            // Made visible first so the fade-in can be seen.
            v.animate().alpha(1f).setDuration(200).withEndAction(null).start();
        } else {
            v.animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    v.setVisibility(View.INVISIBLE);
                }
            }).start();
        }
    }

    /** Follows the auto-rotation setting: free rotation, or the device's natural orientation. */
    private void applyScreenOrientation() {
        boolean auto = mHomeSettingsManager != null && mHomeSettingsManager.getAutoScreenRotation();
        setRequestedOrientation(auto ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }

    /** Ends the orientation lock held during a drag, now or after a short delay. */
    public void unlockScreenOrientation(boolean immediate) {
        if (immediate) {
            applyScreenOrientation();
        } else {
            // After 500 ms the orientation follows the setting again.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    applyScreenOrientation();
                }
            }, 500);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Adding shortcuts and widgets from the trays

    /** Asks the shortcut's activity for the shortcut to place at cell. */
    public void processShortcutFromDrop(ComponentName componentName, long container, long screenId,
            int[] cell, Object loc) {
        // The target is stored because the shortcut comes back later, in onActivityResult with
        // REQUEST_CREATE_SHORTCUT.
        setPendingTarget(container, screenId, cell, null);
        Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        intent.setComponent(componentName);
        Utilities.startActivityForResultSafely(this, intent, REQUEST_CREATE_SHORTCUT);
    }

    private void setPendingTarget(long container, long screenId, int[] cell, int[] span) {
        mPendingContainer = container;
        mPendingScreenId = screenId;
        // Copies, so later changes to the caller's arrays do not move the pending target; a null
        // span means 1 by 1.
        mPendingCell = new int[] {cell[0], cell[1]};
        mPendingSpan = (span != null) ? new int[] {span[0], span[1]} : new int[] {1, 1};
    }

    private void completeAddShortcut(Intent data) {
        Intent shortcutIntent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        if (shortcutIntent == null) {
            return;
        }
        ShortcutInfo info = new ShortcutInfo();
        info.itemType = LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT;
        info.title = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        info.intent = shortcutIntent;
        // A bitmap extra wins; otherwise the icon resource is looked up by name in its package,
        // and any failure leaves the shortcut without an icon.
        Bitmap icon = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        if (icon == null) {
            Intent.ShortcutIconResource res = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            if (res != null) {
                try {
                    Resources r = getPackageManager().getResourcesForApplication(res.packageName);
                    icon = BitmapFactory.decodeResource(r, r.getIdentifier(res.resourceName, null, null));
                } catch (Exception e) {
                    Log.w(TAG, "No icon for shortcut " + info.title, e);
                }
            }
        }
        if (icon != null) {
            info.setIcon(icon);
        }

        CellLayout layout = getCellLayout(mPendingContainer, mPendingScreenId);
        if (layout == null) {
            // The target page can be gone by the time the result arrives.
            showOutOfSpaceMessage(false);
            return;
        }
        int[] cell = mPendingCell;
        // A taken cell falls back to the first empty cell of the same page; a full page shows the
        // out-of-space message.
        if (layout.isOccupied(cell[0], cell[1])) {
            cell = layout.findEmptyCell();
            if (cell == null) {
                showOutOfSpaceMessage(isHotseatLayout(layout));
                return;
            }
        }
        View view = createShortcut(R.layout.application, layout, info);
        // Placed on screen first, then written to the database at the same cell.
        mWorkspace.addInScreen(view, mPendingContainer, mPendingScreenId, cell[0], cell[1], 1, 1);
        LauncherModel.addItemToDatabase(this, info, mPendingContainer, mPendingScreenId,
                cell[0], cell[1], false);
    }

    /**
     * Binds a new widget id to the provider of info (asking the user when binding is not allowed
     * yet), runs the provider's configuration activity when it has one, then places the widget.
     */
    public void addAppWidgetFromDrop(PendingAddWidgetInfo info, long container, long screenId,
            int[] cell, int[] span, Object loc) {
        setPendingTarget(container, screenId, cell, span);
        mPendingWidget = info;
        // A new id is allocated for every add; abandonPendingAppWidget releases it if the add does
        // not finish.
        mPendingAppWidgetId = mAppWidgetHost.allocateAppWidgetId();
        // When this launcher may bind the provider the bind is done at once; otherwise the system
        // asks the user and the answer arrives in onActivityResult with REQUEST_BIND_APPWIDGET.
        if (mAppWidgetManager.bindAppWidgetIdIfAllowed(mPendingAppWidgetId, info.componentName)) {
            completeBindAppWidget(mPendingAppWidgetId);
        } else {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mPendingAppWidgetId);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.componentName);
            try {
                startActivityForResult(intent, REQUEST_BIND_APPWIDGET);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "Cannot bind widget " + info.componentName, e);
                abandonPendingAppWidget();
            }
        }
    }

    private void completeBindAppWidget(int appWidgetId) {
        AppWidgetProviderInfo providerInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
        // The provider's configuration activity runs only for ordinary widgets; design-home
        // widgets (groupId above 0) are told their design after they are placed.
        if (providerInfo != null && providerInfo.configure != null && mPendingWidget.groupId <= 0) {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            intent.setComponent(providerInfo.configure);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            try {
                startActivityForResult(intent, REQUEST_CREATE_APPWIDGET);
                return;
            } catch (ActivityNotFoundException | SecurityException e) {
                Log.w(TAG, "No configuration activity for " + providerInfo.provider, e);
            }
        }
        // Reached when no configuration is needed or it cannot be started.
        completeAddAppWidget(appWidgetId);
    }

    private void completeAddAppWidget(int appWidgetId) {
        PendingAddWidgetInfo pending = mPendingWidget;
        // Pending state is cleared before placing, so a later cancel cannot release this id.
        mPendingWidget = null;
        mPendingAppWidgetId = -1;

        LauncherAppWidgetInfo info = new LauncherAppWidgetInfo();
        info.itemType = LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET;
        info.appWidgetId = appWidgetId;
        info.providerName = pending.componentName;
        info.spanX = mPendingSpan[0];
        info.spanY = mPendingSpan[1];
        info.minSpanX = pending.minSpanX;
        info.minSpanY = pending.minSpanY;
        info.container = mPendingContainer;
        info.screenId = mPendingScreenId;
        info.cellX = mPendingCell[0];
        info.cellY = mPendingCell[1];
        // The row is written before bindAppWidget, which makes the view and adds the item to
        // mAppWidgets.
        LauncherModel.addItemToDatabase(this, info, info.container, info.screenId, info.cellX,
                info.cellY, false);
        bindAppWidget(info);

        // A design-home widget is told which design it shows.
        if (pending.groupId > 0) {
            mDesignHomeHelper.sendMyHomeConfigure(this, appWidgetId, pending.groupId, pending.filePath);
        }
    }

    private void abandonPendingAppWidget() {
        // -1 means there is no id to release.
        if (mPendingAppWidgetId != -1) {
            mAppWidgetHost.deleteAppWidgetId(mPendingAppWidgetId);
        }
        mPendingWidget = null;
        mPendingAppWidgetId = -1;
    }

    /** Places the design-home widget of groupId (started by RunDesignHome) on a page with room. */
    private void addDesignHomeWidget(int groupId, String filePath) {
        ComponentName provider = new ComponentName("com.almero.homedeco",
                "com.almero.homedeco.widget.DecoWidgetProvider");
        AppWidgetProviderInfo providerInfo = findProvider(this, provider);
        if (providerInfo == null) {
            Log.w(TAG, "Design-home widget provider is not installed");
            return;
        }
        PendingAddWidgetInfo pending = new PendingAddWidgetInfo(providerInfo, null, null);
        pending.itemType = LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET;
        pending.componentName = provider;
        pending.groupId = groupId;
        pending.filePath = filePath;
        int[] spans = new int[2];
        // The design widget spans either the fixed design grid or the whole workspace grid.
        if (USE_CUSTOM_GRID) {
            spans[0] = Workspace.DESIGN_HOME_CELL_COUNT_X;
            spans[1] = Workspace.DESIGN_HOME_CELL_COUNT_Y;
        } else {
            WorkspaceHelper.getCellCountXY(spans);
        }
        pending.spanX = pending.minSpanX = spans[0];
        pending.spanY = pending.minSpanY = spans[1];
        // The page the search found, or a new page at its index when no page has room.
        if (!mLauncherHelper.checkDropEnabledForAllPage(spans[0], spans[1], null, true)) {
            showOutOfSpaceMessage(false);
            return;
        }
        int page = mLauncherHelper.mDropEnabledDesktopPage;
        if (page == mWorkspace.getPageCount()) {
            mPanelManager.addScreenForObjectArrange(page);
        }
        long screenId = mWorkspace.getScreenIdForPageIndex(page);
        CellLayout layout = getCellLayout(LauncherSettings.Favorites.CONTAINER_DESKTOP, screenId);
        int[] cell = new int[2];
        // Even on the chosen page, a span that does not fit shows the out-of-space message.
        if (layout == null || !layout.findCellForSpan(cell, spans[0], spans[1])) {
            showOutOfSpaceMessage(false);
            return;
        }
        // The workspace scrolls to the page before the widget is bound there.
        mWorkspace.scrollToScreen(page, 400);
        addAppWidgetFromDrop(pending, LauncherSettings.Favorites.CONTAINER_DESKTOP, screenId, cell,
                spans, null);
    }

    /** Releases the widget's id and deletes its database row. */
    public void deleteAppWidget(final LauncherAppWidgetInfo info) {
        mAppWidgets.remove(info);
        LauncherModel.deleteItemFromDatabase(this, info);
        final int appWidgetId = info.appWidgetId;
        // Releasing the id goes to the system widget service, so it runs on its own thread; the
        // list and row are updated at once.
        new Thread("DeleteAppWidget") {
            @Override
            public void run() {
                mAppWidgetHost.deleteAppWidgetId(appWidgetId);
            }
        }.start();
    }

    /** Deletes a widget by id (and its database row); with removeItem its view goes too. */
    public void deleteAppWidgetById(int appWidgetId, boolean removeItem) {
        LauncherAppWidgetInfo found = findAppWidget(appWidgetId);
        if (found == null) {
            // An id with no widget bound here is still released.
            mAppWidgetHost.deleteAppWidgetId(appWidgetId);
            return;
        }
        if (removeItem) {
            CellLayout layout = mWorkspace.getParentCellLayoutForView(found.hostView);
            if (layout != null) {
                layout.removeView(found.hostView);
            }
        }
        deleteAppWidget(found);
    }

    /**
     * The cells a design-home widget covers changed: the widget and its favorites row move to the
     * area the given cells span.
     */
    public void handleMyHomeWidgetAreaChanged(int appWidgetId, ArrayList<DecoItemInfo> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        // Bounding box of the cells: cells at (1,1) and (2,2), each 1 by 1, give left 1, top 1,
        // right 3, bottom 3, so a 2 by 2 span at (1,1).
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = 0, bottom = 0;
        for (DecoItemInfo cell : items) {
            left = Math.min(left, cell.cellX);
            top = Math.min(top, cell.cellY);
            right = Math.max(right, cell.cellX + cell.spanX);
            bottom = Math.max(bottom, cell.cellY + cell.spanY);
        }
        LauncherAppWidgetInfo info = findAppWidget(appWidgetId);
        if (info == null || info.hostView == null) {
            return;
        }
        CellLayout layout = getCellLayout(info.container, info.screenId);
        if (layout != null) {
            // Cells are freed under the old position before the layout params change, then marked
            // under the new one.
            layout.markCellsAsUnoccupiedForView(info.hostView);
        }
        info.cellX = left;
        info.cellY = top;
        info.spanX = right - left;
        info.spanY = bottom - top;
        CellLayout.LayoutParams lp = (CellLayout.LayoutParams) info.hostView.getLayoutParams();
        lp.cellX = info.cellX;
        lp.cellY = info.cellY;
        lp.cellHSpan = info.spanX;
        lp.cellVSpan = info.spanY;
        if (layout != null) {
            layout.markCellsAsOccupiedForView(info.hostView);
        }
        // Relaid out on screen first, then the new cell and span are stored.
        info.hostView.requestLayout();
        LauncherModel.modifyItemInDatabase(this, info, info.container, info.screenId,
                info.cellX, info.cellY, info.spanX, info.spanY);
    }

    /** The bound widget of the id, or null. */
    private LauncherAppWidgetInfo findAppWidget(int appWidgetId) {
        for (LauncherAppWidgetInfo info : mAppWidgets) {
            if (info.appWidgetId == appWidgetId) {
                return info;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Widget spans

    private static AppWidgetProviderInfo findProvider(Context context, ComponentName provider) {
        if (provider == null) {
            return null;
        }
        // Linear search of the installed providers by component; null when the provider is not
        // installed.
        List<AppWidgetProviderInfo> providers = AppWidgetManager.getInstance(context).getInstalledProviders();
        for (AppWidgetProviderInfo info : providers) {
            if (provider.equals(info.provider)) {
                return info;
            }
        }
        return null;
    }

    /** Cells needed for a size in pixels: n cells hold n * 70 - 30 dp. */
    private static int spanForSize(Context context, int sizePx) {
        float density = context.getResources().getDisplayMetrics().density;
        float dp = sizePx / density;
        // Example at density 2: 220 px is 110 dp and (110 + 30) / 70 = 2 cells; 300 px is 150 dp
        // and 180 / 70 = 2.57, rounded up to 3. Never less than 1.
        return Math.max(1, (int) Math.ceil((dp + 30f) / 70f));
    }

    /** Spans of a pending widget: those already set on it (design widgets), else its provider's. */
    static int[] getSpanForWidget(Context context, PendingAddWidgetInfo info) {
        // A span above 1 on either axis means the caller set the spans, as for design widgets, and
        // they are used as they are.
        if (info.spanX > 1 || info.spanY > 1) {
            return new int[] {info.spanX, info.spanY};
        }
        AppWidgetProviderInfo providerInfo = findProvider(context, info.componentName);
        if (providerInfo != null) {
            return getSpanForWidget(context, providerInfo);
        }
        // Without an installed provider the stored spans are used, raised to at least 1.
        return new int[] {Math.max(1, info.spanX), Math.max(1, info.spanY)};
    }

    static int[] getSpanForWidget(Context context, AppWidgetProviderInfo info) {
        return new int[] {spanForSize(context, info.minWidth), spanForSize(context, info.minHeight)};
    }

    /** The smallest spans the widget may be resized to, from its minimum resize size. */
    static int[] getMinSpanForWidget(Context context, AppWidgetProviderInfo info) {
        int[] span = getSpanForWidget(context, info);
        // The resize minimum counts only on an axis the provider lets be resized and only when it
        // is set.
        int width = ((info.resizeMode & AppWidgetProviderInfo.RESIZE_HORIZONTAL) != 0
                && info.minResizeWidth > 0) ? info.minResizeWidth : info.minWidth;
        int height = ((info.resizeMode & AppWidgetProviderInfo.RESIZE_VERTICAL) != 0
                && info.minResizeHeight > 0) ? info.minResizeHeight : info.minHeight;
        // Never larger than the default span: a minimum width of 250 dp is 4 cells and a resize
        // minimum of 110 dp gives 2, so the minimum span is 2.
        return new int[] {Math.min(span[0], spanForSize(context, width)),
                Math.min(span[1], spanForSize(context, height))};
    }

    // ---------------------------------------------------------------------------------------
    // Accessors

    public Workspace getWorkspace() {
        return mWorkspace;
    }

    public Hotseat getHotseat() {
        return mHotseat;
    }

    public DragController getDragController() {
        return mDragController;
    }

    public DragLayer getDragLayer() {
        return mDragLayer;
    }

    public LauncherHelper getLauncherHelper() {
        return mLauncherHelper;
    }

    public AppsManager getAppsManager() {
        return mAppsManager;
    }

    public LauncherModel getModel() {
        return mModel;
    }

    public IconCache getIconCache() {
        return mIconCache;
    }

    public LayoutInflater getInflater() {
        return mInflater;
    }

    /** This layout has no search box, so there is no search bar to trade places with. */
    public View getQsbBar() {
        return null;
    }

    public WidgetTray getWidgetTrayView() {
        return mWidgetTray;
    }

    public ImageView getWorkspaceBottomDivider() {
        return mWorkspaceBottomDivider;
    }

    public int getCurrentWorkspaceScreen() {
        // Falls back to the home page index before the workspace exists.
        return (mWorkspace != null) ? mWorkspace.getCurrentPage() : DEFAULT_SCREEN;
    }

    public String getIconStylePackage() {
        return mIconStylePackage;
    }

    /**
     * Makes pkg the icon style: ThemeManager selects it among the style packages (the icon-style
     * agent's list and pkg) and every icon is taken anew from the icon cache.
     */
    public void setCurrentIconStylePackage(String pkg) {
        mIconStylePackage = pkg;
        ThemeManager themeManager = LauncherAppState.getInstance().getThemeManager();
        ArrayList<String> themes = mHomeSettingsManager.getDownloadIconStyleList();
        // The downloaded style list is extended with pkg so the theme manager's package list holds
        // it.
        if (pkg != null && !themes.contains(pkg)) {
            themes.add(pkg);
        }
        themeManager.resetThemePackageList();
        themeManager.updateThemePackageList(themes);
        themeManager.setThemePackage(themeManager.getThemeIndex(pkg));
        // Flushing the cache makes later icon requests build their bitmaps in the new style.
        mIconCache.flush();
    }

    public ChangeIconManager getChangeIconManager() {
        return mChangeIconManager;
    }

    public int getHomeScreenGridStyle() {
        return HomeSettingsInfo.getHomeScreenGridStyle();
    }

    /** The one writer of the grid style; HomeSettingsInfo serves the other readers. */
    public void setHomeScreenGridStyle(int style) {
        HomeSettingsInfo.sCurrentWorkspaceGridStyle = style;
    }

    public Bitmap getRoundedIconIfWhiteTheme(ShortcutInfo info, Bitmap icon) {
        return getRoundedIconIfWhiteTheme(info, icon, false);
    }

    /**
     * On a white wallpaper theme icons get rounded corners; otherwise the icon is returned as is,
     * or as a copy when copy is set.
     */
    public Bitmap getRoundedIconIfWhiteTheme(ShortcutInfo info, Bitmap icon, boolean copy) {
        if (icon == null) {
            return null;
        }
        // Style 1 is the white theme; any other returns the icon, copied as a mutable ARGB_8888
        // bitmap when copy is set.
        if (HomeSettingsInfo.getWallpaperColorStyle() != 1) {
            return copy ? icon.copy(Bitmap.Config.ARGB_8888, true) : icon;
        }
        int w = icon.getWidth();
        int h = icon.getHeight();
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Corner radius is a fifth of the shorter side: a 96 px icon gets 19.2 px corners.
        float radius = Math.min(w, h) * 0.2f;
        canvas.drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);
        // SRC_IN keeps the icon's pixels only where the rounded shape was drawn, cutting the
        // corners off.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(icon, 0, 0, paint);
        return out;
    }

    // ---------------------------------------------------------------------------------------
    // State queries and flags

    public boolean isLauncherPaused() {
        return mPaused;
    }

    public boolean isTouchPressed() {
        return mTouchPressed;
    }

    public boolean isWorkspaceLoading() {
        return mWorkspaceLoading;
    }

    public boolean isLargeSystemFontSize() {
        // Any font scale above 1.0 counts as large.
        return getResources().getConfiguration().fontScale > 1.0f;
    }

    public boolean getIshomeScreenLockSub() {
        return mHomeScreenLockSub;
    }

    public void setIsHomeScreenLockSub(boolean sub) {
        mHomeScreenLockSub = sub;
    }

    public void setRunningItemDropAnimation(boolean running) {
        // onLongClick ignores presses while this is set.
        mRunningItemDropAnimation = running;
    }

    public void setWaitingForResult(boolean waiting) {
        mWaitingForResult = waiting;
    }

    /** The next HOME intent does not scroll to the home page (a design-home screen returns). */
    public void setDisallowScrollOnNewIntent() {
        mDisallowScrollOnNewIntent = true;
    }

    public void setMyHomePendingTransition() {
        // Replaces the window animation of the activity switch just made, so it must follow a
        // startActivity or finish call.
        overridePendingTransition(R.anim.design_contents_in, R.anim.design_contents_hold);
    }
}
