/*
 * Holds launcher-wide helper logic that works on the workspace, drag layer, hotseat and trays the
 * launcher has built. It decides whether a dragged icon or widget fits a CellLayout, searches
 * every page for room, and routes tray open, close, state and drop calls by an integer tray mode.
 * Icon press and release scale animations share two animator fields and two pending flags, so a
 * click arriving mid-press is replayed when the press ends. initLauncherHelper must run once the
 * launcher's views exist, though the drop checks re-fetch some references when still null. Static
 * helpers supply interpolators, a bar show/hide animation, a header-screen widget check and the
 * foreground process id.
 */
package com.almero.launcher3;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.app.ActivityManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for Launcher
 */
public class LauncherHelper {
    private static String TAG = "LauncherHelper";
    private static boolean LOGD = false;
    
    /**
     * Durations are in milliseconds: a press shrinks over 120 ms and a release grows back over 70
     * ms.
     */
    private static int PRESS_ANIMATION_DURATION = 120;
    private static int RELEASE_ANIMATION_DURATION = 70;
    /**
     * A press scales the icon image to 85% of its starting scale, for example 1.0 to 0.85; a
     * release always animates from 0.85 back to 1.0.
     */
    private static float PRESS_SCALE_DOWN_LIMIT_VALUE = 0.85f;
    
    /**
     * Only the launcher is set at construction; the other view references stay null until
     * initLauncherHelper reads them from it.
     */
    private Launcher mLauncher = null;
    private Workspace mWorkspace = null;
    private WorkspaceHelper mWorkspaceHelper = null;
    private DragController mDragController = null;
	private Hotseat mHotseat = null;
    private DragLayer mDragLayer = null;

    /**
     * One toast is kept and reused, so a new message replaces the text of the shown one instead of
     * queuing another toast.
     */
    private Toast mToastMessage = null;

    private LiveIconManager mLiveIconManager = null;

    private HomeSettingsManager mHomeSettingsManager = null;
    private MyHomeTrayManager mMyHomeTrayManager = null;
    private SecretPanel mSecretPanel = null;

    /**
     * Scratch array for the drag-layer location in checkDropEnabled; its contents are only
     * meaningful until the next call that writes it.
     */
    private int[] mTempIntArr = new int[2];

    private boolean mbForceOpenTray = false;
    /**
     * Reused by getScreenHeight and getScreenWidth, which overwrite both coordinates on every
     * call.
     */
    private Point mTmpPoint = new Point(); 
    private Rect mTempRect = new Rect();
    
    /**
     * Mode 1 is the widget tray and mode 3 the my-home tray. In every other mode the tray calls
     * below do nothing, and isTrayOpen returns false.
     */
    private int mTrayMode = 0;
    private boolean mbTouchAddModeExitEnabled = false;
    
    /**
     * Each set is non-null only while it runs; the set's own listener clears it on cancel or end,
     * and the release path reads the press field to know whether a press is still in progress.
     */
    private AnimatorSet mShortcutAndFolderIconPressAnimatorSet = null;
    private AnimatorSet mShortcutAndFolderIconReleaseAnimatorSet = null;
    /**
     * Set by a release that arrives while the press runs, and read when that press ends to decide
     * whether to play the release and fire the click.
     */
    private boolean mIsPendingAction = false;
    private boolean mIsPendingAnimation = false;

    private boolean mbUseIconPressAnimation = false;

    /**
     * Result of checkDropEnabledForAllDesktopPage: -1 for no room, an existing page index, or the
     * page count itself when a new page would be appended.
     */
    protected int mDropEnabledDesktopPage;

    /**
     * The helper is unusable for workspace work until initLauncherHelper has been called after the
     * launcher creates its views.
     */
    LauncherHelper(Launcher launcher) {
        mLauncher = launcher;
    }

    /**
     * Must run after the launcher has created its workspace, hotseat, drag controller and drag
     * layer; the workspace helper is taken from the workspace, so the workspace must be non-null
     * here.
     */
    public void initLauncherHelper() {
        mWorkspace = mLauncher.getWorkspace();
        mWorkspaceHelper = mWorkspace.getWorkspaceHelper();
		mHotseat = mLauncher.getHotseat();
        mDragController = mLauncher.getDragController();
        mDragLayer = mLauncher.getDragLayer();
    }

    public void destroy() {
        
    }

    public void setForceOpenTray(boolean bSet) {
        mbForceOpenTray = bSet;
    }

    public boolean isForceOpenTray() {
        return mbForceOpenTray;
    }

    /**
     * The first call creates the toast; later calls only swap its text. A posY of zero or less
     * leaves the gravity as it was, which for a reused toast is whatever an earlier call set.
     */
    public void showToastMessage(String msg, int posY) {
        if (mToastMessage == null) {
            mToastMessage = Toast.makeText(mLauncher, msg,
                    Toast.LENGTH_SHORT);
        } else {
            mToastMessage.setText(msg);
        }

        if (mToastMessage != null) {
            if (posY > 0) {
                mToastMessage.setGravity(Gravity.CENTER, 0, posY);
            }
            mToastMessage.show();
        }
    }

    /**
     * Same reuse and gravity rules as the string overload, taking the text from a string resource.
     */
    public void showToastMessage(int resId, int posY) {
        if (mToastMessage == null) {
            mToastMessage = Toast.makeText(mLauncher, resId,
                    Toast.LENGTH_SHORT);
        } else {
            mToastMessage.setText(resId);
        }

        if (mToastMessage != null) {
            if (posY > 0) {
                mToastMessage.setGravity(Gravity.CENTER, 0, posY);
            }
            mToastMessage.show();
        }
    }

    /**
     * cancel hides the current toast; with bInit the instance is dropped so the next show builds a
     * fresh toast with default gravity.
     */
    public void closeToastMessage(boolean bInit) {
        if (mToastMessage != null) {
            mToastMessage.cancel();
        }

        if (bInit) {
            mToastMessage = null;
        }
    }
    
    /* check enable for drop
     * @param target target CellLayout
     * @return true if the item can be dropped on the target
     */
    public boolean checkDropEnabled(int[] cellXY, int minSpanX, int minSpanY, int spanX, int spanY,
            View ignoreView, CellLayout target) {
        // Starts false; only the icon-merge, vacant-cell and reorder paths below turn it true.
        boolean bDropEnabled = false;
        
        // No target CellLayout
        if (target == null) {
            if (!LOGD) {
                Log.d(TAG, "bDropEnabled = " + bDropEnabled);
            }
            return bDropEnabled;
        }

        // Covers calls made before initLauncherHelper, re-reading the workspace and its helper.
        if (mWorkspace == null) {
            mWorkspace = mLauncher.getWorkspace();
            mWorkspaceHelper = mWorkspace.getWorkspaceHelper();
        }
        
        View dragView= null;
        // dragView stays null when the workspace has no drag info, and then the own-layout test
        // and the final unoccupied marking cannot match.
        CellLayout.CellInfo dragCellInfo= mWorkspace.getDragInfo();
        
        if(dragCellInfo != null){
            dragView= dragCellInfo.cell;
        }
        
        // Icon
        if (spanX <= 1 && spanY <= 1) {
            // For a single cell a plain vacancy search decides; the found position is written into
            // cellXY.
            bDropEnabled = target.findCellForSpanIgnoring(cellXY, spanX, spanY,
                    ignoreView);

            // In case of that the drag object is a shortcut, we need to check
            // the case of folder creation.
            if (!bDropEnabled) {
                if (mDragController == null) {
                    mDragController = mLauncher.getDragController();
                }

                if (mDragController != null) {
                    DropTarget.DragObject dragObject = mDragController.getDragObject();
                    if (dragObject != null) {
                        // The cast requires the drag object's dragInfo to be an ItemInfo.
                        ItemInfo item = (ItemInfo)dragObject.dragInfo;
                        if (!LOGD) {
                            Log.d(TAG, "dragObject.dragSource = " + dragObject.dragSource + ", item.itemType = " + item.itemType);
                            Log.d(TAG, "target.getShortcutAndFolderCount() = " + target.getShortcutAndFolderCount());
                        }

                        // An item dragged within the workspace may always go back onto its own
                        // layout. When it comes from another page, only applications and shortcuts
                        // pass, and only when the target already holds something to merge into.
                        if (dragObject.dragSource instanceof Workspace) {
                            // Header screens and regular pages are looked up through separate id
                            // methods, so the id compared below comes from the matching set.
                            long idForScreen;

                            // use IdForHeaderScreen for Header Screen
                            if (target.isHeaderScreen()) {
                                idForScreen = mWorkspace.getIdForHeaderScreen(target);
                            }
                            else {
                                idForScreen = mWorkspace.getIdForScreen(target);
                            }
                            
                            // The dragged view's current parent layout; equality with the target
                            // means the icon is being dropped back onto its own page.
                            CellLayout dragViewParent = mWorkspace.getParentCellLayoutForView(dragView);
                            
                            // applications and shortcuts are the items that can form a folder
                            if ((item.screenId == idForScreen && target.equals(dragViewParent))
                                    || (item.screenId != idForScreen 
                                        && (item.itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION
                                            || item.itemType == LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT)
                                        && target.getShortcutAndFolderCount() > 0))
                            {
                                bDropEnabled = true;
                            }
                        } else {
                            // Drags from other sources have no own-layout case, so only
                            // applications and shortcuts pass, and only onto a layout that already
                            // has a shortcut or folder.
                            if ((item.itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION
                                    || item.itemType == LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT)
                                    && target.getShortcutAndFolderCount() > 0) {
                                bDropEnabled = true;
                            }
                        }
                    }
                }
            }
        }
        // Widget
        else {
            // Multi-cell items (widgets) first try a plain vacancy search, which writes the found
            // origin into cellXY.
            bDropEnabled = target.findCellForSpanIgnoring(cellXY, spanX, spanY, ignoreView);

            // A negative coordinate means no cell was written, so the result is forced false even
            // if the search reported success.
            if (cellXY[0] < 0 || cellXY[1] < 0) {
                bDropEnabled = false;
            }

            if(LOGD){
                Log.d(TAG, "checkDropEnabled()");
                Log.d(TAG, "minSpanX = " + minSpanX + ", minSpanY = " + minSpanY);
                Log.d(TAG, "spanX = " + spanX + ", spanY = " + spanY);
            }
                
            if (!bDropEnabled) {
                int[] loc = mTempIntArr;
                // A factor of 1.0 leaves the paddings unscaled.
                float springLoadedShrinkFactor = 1.0f;
                if(mDragLayer == null) {
                    mDragLayer = mLauncher.getDragLayer();
                }

                // The layout's position inside the drag layer gives the x origin for the trial
                // drop points.
                mDragLayer.getLocationInDragLayer(target, loc);
                
                final int celllWidth = mWorkspaceHelper.getCellWidth(target, true);
                final int cellHeight = mWorkspaceHelper.getCellHeight(target, true);
                final int paddingLeft = (int)(target.getPaddingLeft() * springLoadedShrinkFactor);
                final int paddingTop = (int)(target.getPaddingTop() * springLoadedShrinkFactor);
                final int cellCountX = target.getCountX();
                final int cellCountY = target.getCountY();
                
                // Try a reorder from the first vacant cell of each row
                for (int j = 0; j < cellCountY; j++) {
                    for (int i = 0; i < cellCountX; i++) {
                        boolean bCellOccupied = target.isOccupied(i, j);
                        
                        if(!bCellOccupied) {
                            // Shift for centering.
                            final int pixelX = loc[0] + paddingLeft + i * celllWidth + (celllWidth / 2);
                            // Centre of row j; for example j 1, cell height 120 and paddingTop 10
                            // give 120 + 10 + 60 = 190.
                            final int pixely = j * cellHeight + paddingTop + (cellHeight / 2);
                            int[] resultSpan = new int[2];
    
                            // The reorder's answer replaces cellXY, so a negative coordinate
                            // afterwards means the item could not be fitted from this point.
                            cellXY = target.performReorder(pixelX, pixely, minSpanX, minSpanY, spanX,
                                            spanY, dragView, cellXY, resultSpan, 1);
                            
                            if (cellXY[0] >= 0 && cellXY[1] >= 0) {
                                // The trial reorder is reverted before returning, so the check
                                // leaves the layout as it was and only reports the cell.
                                target.revertTempState();
    
                                bDropEnabled = true;
                                
                                if (LOGD) {
                                    Log.d(TAG, "bDropEnabled = true");
                                }
                                
                                return bDropEnabled;
                            }
                            // After one failed attempt the rest of the row is skipped and the next
                            // row's first vacant cell is tried; fully occupied rows produce no
                            // attempt.
                            break;
                        }
                    }
                }
            }
            
            // Widget
            if (LOGD) {
                Log.d(TAG, "cellXY[0] = " + cellXY[0] + ", cellXY[1] = " + cellXY[1] );
            }

            // Reverts for the failed-reorder path and for the path where the first vacancy search
            // succeeded.
            target.revertTempState();

            // The final answer rests on cellXY alone, so any non-negative origin left by either
            // search counts as droppable.
            if(cellXY[0] >= 0 && cellXY[1] >= 0){
                bDropEnabled = true;
            }else{
                bDropEnabled = false;
            }
        }

        // Only when the caller passes the dragged view itself as ignoreView are that view's cells
        // marked unoccupied on the target after the check.
        if(dragView != null){
            if(ignoreView == dragView){
                target.markCellsAsUnoccupiedForView(ignoreView);
            }
        }
        
        if (!LOGD) {
            Log.d(TAG, "bDropEnabled = " + bDropEnabled);
        }
        
        return bDropEnabled;
    }
    
    /**
     * Searches the current page first, then every other page in ascending order, stopping at the
     * first with room; null is passed for the cell because only the yes/no answer is needed.
     */
    public boolean checkDropEnabledForAllDesktopPage(int spanX, int spanY, View ignoreView){
        boolean bDropEnabled = false;
        View object = null;    
        
        if (mWorkspace == null) {
            mWorkspace = mLauncher.getWorkspace();            
        }
        
        // Reset on each call so a stale page from an earlier search is never reported.
        mDropEnabledDesktopPage= -1;
        
        if (mWorkspace != null) {
            final int pageCount = mWorkspace.getPageCount();     
            final int currentPageIdx = mWorkspace.getCurrentPage();     
            
            object = mWorkspace.getPageAt(currentPageIdx, false);    
                        
            if (object instanceof CellLayout) {
                CellLayout celllayout = (CellLayout)object;
                
                bDropEnabled = celllayout.findCellForSpanIgnoring(null, spanX, spanY, ignoreView);
                if(bDropEnabled){
                    mDropEnabledDesktopPage= currentPageIdx;
                }                
            }
            
            // Only runs when the current page is full; the current index is skipped because it was
            // already tested.
            if (!bDropEnabled) {
                for (int i = 0; i < pageCount; i++) {
                    if (currentPageIdx != i) {
                        object = mWorkspace.getPageAt(i, false);
                        if (object instanceof CellLayout) {
                            CellLayout celllayout = (CellLayout)object;

                            bDropEnabled = celllayout.findCellForSpanIgnoring(null, spanX, spanY, ignoreView);
                            if(bDropEnabled){
                                mDropEnabledDesktopPage= i;
                                break;
                            }
                        }
                    }
                }
            }
            
            // No room anywhere: a new page can still be added
            if(mDropEnabledDesktopPage == -1 && pageCount < getScreenMaxCount()){
                // For example four full pages give page index 4 and true; six full pages leave -1
                // and false because the cap of six is reached.
                mDropEnabledDesktopPage= pageCount;
                bDropEnabled= true;
            }
        }
        
        return bDropEnabled;
    }

    /**
     * The search of checkDropEnabledForAllDesktopPage; a new page counts only with allowNewPage.
     */
    public boolean checkDropEnabledForAllPage(int spanX, int spanY, View ignoreView, boolean allowNewPage) {
        // Relies on the side effect of the full search, which sets mDropEnabledDesktopPage.
        boolean bDropEnabled = checkDropEnabledForAllDesktopPage(spanX, spanY, ignoreView);
        // A page index equal to the page count means the search only succeeded by appending a
        // page, so without allowNewPage that success is withdrawn and the page reset to -1.
        if (!allowNewPage && bDropEnabled && mDropEnabledDesktopPage == mWorkspace.getPageCount()) {
            mDropEnabledDesktopPage = -1;
            bDropEnabled = false;
        }
        return bDropEnabled;
    }

    public void setHomeSettingsManager(HomeSettingsManager manager) {
        mHomeSettingsManager = manager;
    }

    public HomeSettingsManager getHomeSettingsManager() {
        return mHomeSettingsManager;
    }

    public void setMyHomeTrayManager(MyHomeTrayManager manager) {
        mMyHomeTrayManager = manager;
    }

    public MyHomeTrayManager getMyHomeTrayManager() {
        return mMyHomeTrayManager;
    }

    public void setSecretPanel(SecretPanel panel) {
        mSecretPanel = panel;
    }

    public SecretPanel getSecretPanel() {
        return mSecretPanel;
    }

    /**
     * False when no panel is set, as well as when the panel is not shown.
     */
    public boolean isSecretPanelVisible() {
        return mSecretPanel != null && mSecretPanel.isShown();
    }

    /**
     * Counts the secret items read from the database; returns 0 when the launcher has no apps
     * manager.
     */
    public int getSecretAppsCount() {
        AppsManager appsManager = mLauncher.getAppsManager();
        return appsManager == null ? 0 : appsManager.getSecretItemsFromDb().size();
    }

    public void launchSecretSettings() {
        // Opens the system security settings screen through the launcher's safe start, with no
        // source view or tag.
        mLauncher.startActivitySafely(null, new Intent(Settings.ACTION_SECURITY_SETTINGS), null);
    }

    /**
     * Unregisters the panel from the drag controller both as a drop target and as a drag listener;
     * the stored panel is cleared only if it is this same panel, so a newer panel stays set.
     */
    public void removeDragDropTarget(SecretPanel panel) {
        if (mDragController != null) {
            mDragController.removeDropTarget(panel);
            mDragController.removeDragListener(panel);
        }
        if (mSecretPanel == panel) {
            mSecretPanel = null;
        }
    }

    /**
     * Each lookup uri moved to the secret contacts is kept as a key of the preferences; a move
     * back to the normal contacts removes it.
     */
    public static void updateSecretContactListPref(boolean secret, ArrayList<Uri> uriList, SharedPreferences pref) {
        // All keys are written through one editor and committed synchronously at the end; an empty
        // list commits no changes.
        SharedPreferences.Editor editor = pref.edit();
        for (Uri uri : uriList) {
            if (secret) {
                editor.putBoolean(uri.toString(), true);
            } else {
                editor.remove(uri.toString());
            }
        }
        editor.commit();
    }

    public void setTouchAddModeExitEnabled(boolean bSet) {
        mbTouchAddModeExitEnabled = bSet;
    }

    public boolean getTouchAddModeExitEnabled() {
        return mbTouchAddModeExitEnabled;
    }

    public boolean isLandscape() {
        boolean bLandscape = false;

        // Reports portrait when the launcher reference is missing.
        if (mLauncher == null) {
            Log.e(TAG, "mLauncher is null.");
            return false;
        }

        bLandscape = mLauncher.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        return bLandscape;
    }

    /**
     * Each page and its header layout recount their shortcuts and folders; missing layouts are
     * skipped, and every page object is cast to CellLayout.
     */
    public void checkShortcutAndFolderCount(){
        if (mWorkspace != null) {
            final int childCount = mWorkspace.getPageCount();            
            
            for (int i = 0; i < childCount; i++) {
                final CellLayout child = (CellLayout)mWorkspace.getPageAt(i, false);
                if (child != null) {
                    child.checkShortcutAndFolderCount();
                }

                final CellLayout headerScreen = (CellLayout)mWorkspace.getPageAt(i, true);
                if (headerScreen != null) {
                    headerScreen.checkShortcutAndFolderCount();
                }
            }
        }
    }
    
    /**
     * Fixed page cap of six, shared by isMaxScreenCount and the new-page case of the page search.
     */
    public int getScreenMaxCount() {
        return 6;
    }

    /**
     * False when the workspace has not been set yet, so the cap is not reported before
     * initialisation.
     */
    public boolean isMaxScreenCount() {
        return (mWorkspace == null)
               ? false
               : (mWorkspace.getPageCount() >= getScreenMaxCount());
    }

    public void setLiveIconManager(LiveIconManager liveIconmanager) {
        mLiveIconManager = liveIconmanager;
    }

    /**
     * Both live-icon forwarders do nothing when the live-icon feature is off or no manager has
     * been set.
     */
    public void stopLiveIconAnimation(int page, boolean setOriginalIcon, long delayed) {
        if (HomeSettingsInfo.USE_LIVE_ICON) {
            if (mLiveIconManager != null) {
                mLiveIconManager.stopLiveIconAnimation(page, setOriginalIcon, delayed);
            }
        }
    }

    public void startLiveIconAnimation(int page, ShortcutInfo info, boolean findByComponetName, long delayed) {
        if (HomeSettingsInfo.USE_LIVE_ICON) {
            if (mLiveIconManager != null) {
                mLiveIconManager.startLiveIconAnimation(page, info, findByComponetName, delayed);
            }
        }
    }

    /**
     * componentName must be in ComponentName.toShortString() form to match. A negative page
     * searches every container; otherwise only that page's containers are searched. Only the first
     * matching shortcut is animated, through the ShortcutInfo overload with lookup by component
     * name.
     */
    public void startLiveIconAnimation(int page, String componentName, long delayed) {
        if (componentName == null) {
            if(LOGD){
                Log.d(TAG, "startLiveIconAnimation() => componentName is null.");
            }
            return;
        }

        // Any negative page, not only -1, selects the all-screens search.
        boolean bAllScreen = (page < 0) ? true : false;

        ArrayList<ShortcutAndWidgetContainer> childrenLayouts = null;

        if (mWorkspace != null) {

            if(bAllScreen)
            	childrenLayouts = mWorkspace.getAllShortcutAndWidgetContainers();
            else
                childrenLayouts = mWorkspace.getShortcutAndWidgetContainerWithoutSecretPanel(page, true);
        }
        
        if (childrenLayouts == null) {
            if(LOGD){
                Log.d(TAG, "startLiveIconAnimation() => childrenLayouts is null.");
            }
            return;
        }

        int childCount = childrenLayouts.size();
        if (childCount < 1) {
            if(LOGD){
                Log.d(TAG, "startLiveIconAnimation() => size of childrenLayouts is less than 1.");
            }
            return;
        }
        
        ShortcutAndWidgetContainer layout= null;
        int count= 0;
        View child= null;
        Object tag= null;
        ShortcutInfo info= null;
        ComponentName name= null;

        for(int i= 0; i < childCount; i++){
        	layout= childrenLayouts.get(i);
        	
        	count= layout.getChildCount();
        	for(int j= 0; j < count; j++){
        		child= layout.getChildAt(j);
        		
        		tag= child.getTag();
        		if(tag instanceof ShortcutInfo) {        			
        		    info = (ShortcutInfo)tag;
        		    
        		    // Shortcuts without an intent or an explicit component can never match and are
        		    // skipped.
        		    name = (info.intent == null) ? null : info.intent.getComponent();
                    if (name != null && componentName.equals(name.toShortString())) {
                    	startLiveIconAnimation(page, info, true, delayed);
                        return;
                    }        		              
        		} 
        	}
        }
        
        if(LOGD){
            Log.d(TAG, "startLiveIconAnimation() => Not equal componentName.");
        }
    }

    public void setStartLiveIconInclueFolder(boolean bSet) {
        if (HomeSettingsInfo.USE_LIVE_ICON) {
            if (mLiveIconManager != null) {
                mLiveIconManager.setStartLiveIconInclueFolder(bSet);
            }
        }
    }

    /**
     * Returns true for every component string except one fixed entry, and false for all strings
     * when the feature is off; pkg must not be null.
     */
    boolean isValidPackageForLiveIcon(String pkg) {
        if (HomeSettingsInfo.USE_LIVE_ICON) {
            return (pkg.equals("{com.almero.app.mms/com.almero.app.mms.ui.EntryActivity}") == false)
                    ? true : false;
        }
        else {
            return false;
        }
    }
    
    /**
     * With the feature on, mLiveIconManager must already be set, since it is called without a null
     * check; setLiveIcon has the same precondition.
     */
    public boolean checkLiveIconEnabled(ShortcutInfo info, ShortcutIcon icon) {
        if (HomeSettingsInfo.USE_LIVE_ICON == false) {
            return false;
        }

        return mLiveIconManager.checkLiveIconEnabled(info, icon);
    }

    public void setLiveIcon(ShortcutInfo info, ShortcutIcon icon) {
        if (HomeSettingsInfo.USE_LIVE_ICON) {
            mLiveIconManager.setLiveIcon(info, icon);
        }
    }

    /**
     * Returns null whenever the feature is off, even if a manager has been set.
     */
    public LiveIconManager getLiveIconManager() {
        if (HomeSettingsInfo.USE_LIVE_ICON) {
            return mLiveIconManager;
        }
        else {
            return null;
        }
    }

    /**
     * Display.getSize writes the width and height of the default display in pixels into the shared
     * point; only the needed coordinate is returned.
     */
    public int getScreenHeight(){
        Display display= mLauncher.getWindowManager().getDefaultDisplay();
        
        display.getSize(mTmpPoint);
        
        return mTmpPoint.y;
    }

    public int getScreenWidth(){
        Display display= mLauncher.getWindowManager().getDefaultDisplay();

        display.getSize(mTmpPoint);

        return mTmpPoint.x;
    }

    /**
     * Mode 1 opens the widget tray only if the launcher has one; mode 3 requires
     * mMyHomeTrayManager to be set.
     */
    public void openTray() {
        switch (mTrayMode) {
            case 1:
                if (mLauncher.getWidgetTrayView() != null) {
                    mLauncher.getWidgetTrayView().openTray();
                }
                break;
            case 3:
                mMyHomeTrayManager.openMyHomeTray();
                break;
            default:
                break;
        }
    }

    /**
     * enterEditMode reaches only the widget tray; the my-home tray close takes no argument.
     */
    public void closeTray(boolean enterEditMode) {
        switch (mTrayMode) {
            case 1:
                if (mLauncher.getWidgetTrayView() != null) {
                    mLauncher.getWidgetTrayView().closeTray(enterEditMode);
                }
                break;
            case 3:
                mMyHomeTrayManager.closeMyHomeTray();
                break;
            default:
                break;
        }
    }

    public int getTrayMode() {
        return mTrayMode;
    }

    public void setTrayMode(int mode) {
        mTrayMode = mode;
    }

    public boolean isTrayOpen() {
        return isTrayOpen(mTrayMode);
    }

    /**
     * Takes an explicit mode so a tray can be tested even when it is not the current mode; other
     * modes report closed.
     */
    public boolean isTrayOpen(int whichTray) {
        boolean ret = false;

        switch (whichTray) {
            case 1:
                // tray state 4 means the widget tray is open
                if(mLauncher.getWidgetTrayView() != null && mLauncher.getWidgetTrayView().getTrayState() == 4){
                    ret = true;
                }
                break;
            case 3:
                // Null-safe for both a missing manager and a manager without a tray.
                MyHomeTray myHomeTray = (mMyHomeTrayManager != null) ? mMyHomeTrayManager.getTray() : null;
                ret = myHomeTray != null && myHomeTray.getTrayState() == 4;
                break;
            default:
                break;
        }

        return ret;
    }

    /**
     * In mode 1 the widget tray view must exist; in mode 3 a missing tray is skipped, though the
     * manager must be set.
     */
    public void setInstallAnimationEnd() {
        switch (mTrayMode) {
            case 1:
                mLauncher.getWidgetTrayView().setInstallAnimationEnd();
                break;
            case 3:
                if (mMyHomeTrayManager.getTray() != null) {
                    mMyHomeTrayManager.getTray().setInstallAnimationEnd();
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Forwards the drop to the active tray; mode 1 needs the widget tray view and mode 3 needs
     * both the manager and its tray to be non-null.
     */
    public void runDropAnimation(RelativeLayout target, Workspace workspace, PendingAddItemInfo pendingInfo, int[] targetCell, int[] spanXY) {
        switch (mTrayMode) {
			case 1:
				mLauncher.getWidgetTrayView().runDropAnimation(target, workspace, pendingInfo, targetCell, spanXY);
				break;
			case 3:
				mMyHomeTrayManager.getTray().runDropAnimation(target, workspace, pendingInfo, targetCell, spanXY);
				break;
			default:
				break;
		}
	}

	public boolean getUseIconPressAnimation() {
	    return mbUseIconPressAnimation;
	}

    /**
     * Shrinks only the inner image view of a ShortcutIcon or FolderIcon; other views are ignored.
     * A shortcut starts from its icon scale and a folder from its own scaleX, so a folder at 1.0
     * goes to 0.85 over 120 ms.
     */
    public void startShortcutAndFolderIconPressAnimation(final View view) {
    	if (view != null) {
    	    View animateView = null;
    	    float fromScaleDown, toScaleDown;
    	    
			if (view instanceof ShortcutIcon) {
                ShortcutIcon icon = (ShortcutIcon)view;

				fromScaleDown = icon.getIconScale();
	    		toScaleDown = fromScaleDown * PRESS_SCALE_DOWN_LIMIT_VALUE;
				animateView = icon.getShortcutImageView();
			}
			else if (view instanceof FolderIcon) {
                FolderIcon icon = (FolderIcon)view;

				fromScaleDown = icon.getScaleX();
	    		toScaleDown = fromScaleDown * PRESS_SCALE_DOWN_LIMIT_VALUE;
				animateView = icon.getFolderIconImageView();
			}
			else {
				return;
			}

			// A press already running is cancelled before starting anew; cancelling fires its
			// listener, which clears the field and the pending action.
			if (mShortcutAndFolderIconPressAnimatorSet != null) {
				mShortcutAndFolderIconPressAnimatorSet.cancel();
				mShortcutAndFolderIconPressAnimatorSet = null;
			}
  
			mShortcutAndFolderIconPressAnimatorSet = LauncherAnimUtils.createAnimatorSet();
            final ObjectAnimator animScaleDownX = LauncherAnimUtils.ofFloat(animateView, "scaleX", new float[]{fromScaleDown, toScaleDown});
            final ObjectAnimator animScaleDownY = LauncherAnimUtils.ofFloat(animateView, "scaleY", new float[]{fromScaleDown, toScaleDown});

            animScaleDownX.setDuration(PRESS_ANIMATION_DURATION);
            animScaleDownY.setDuration(PRESS_ANIMATION_DURATION);

            mShortcutAndFolderIconPressAnimatorSet.play(animScaleDownX).with(animScaleDownY);

            mShortcutAndFolderIconPressAnimatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
					// A cancelled press discards any click stored while it ran.
					mShortcutAndFolderIconPressAnimatorSet = null;
                    mIsPendingAction = false;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The field is cleared before the release is started so the release sees no
                    // running press and does not defer itself again.
                    mShortcutAndFolderIconPressAnimatorSet = null;

                    // A release arrived while pressing: play it now
                    if (mIsPendingAction || mIsPendingAnimation) {
                        // The deferred release is started with pendingAnimation false and the
                        // stored action flag, so the click fires only if it was requested.
                        startShortcutAndFolderIconReleaseAnimation(view, mIsPendingAction, false);
                        mIsPendingAnimation = false;
                        mIsPendingAction = false;
                    }
                }
                
                @Override
                public void onAnimationRepeat(Animator animaton) { }

                @Override
                public void onAnimationStart(Animator animation) { }
            });

            mShortcutAndFolderIconPressAnimatorSet.start();
    	}
	}

    /**
     * Plays the 0.85 to 1.0 grow over 70 ms and, when pendingAction is true, fires the click at
     * the end. If a press is still running, the flags are stored and the release waits for the
     * press to end whenever either flag is true.
     */
    public void startShortcutAndFolderIconReleaseAnimation(final View view, final boolean pendingAction, final boolean pendingAnimation) {
    	if (view != null) {
    	    View animateView = null;
    	    float fromScaleUp, toScaleUp;

    	    if (view instanceof ShortcutIcon) {
    		    ShortcutIcon icon = (ShortcutIcon)view;

    		    toScaleUp = 1.0f;
    		    fromScaleUp = toScaleUp * PRESS_SCALE_DOWN_LIMIT_VALUE;
    		    animateView = icon.getShortcutImageView();
    	    }
    	    else if (view instanceof FolderIcon) {
    		    FolderIcon icon = (FolderIcon)view;

    		    fromScaleUp = PRESS_SCALE_DOWN_LIMIT_VALUE;
    		    toScaleUp = 1.0f;
    		    animateView = icon.getFolderIconImageView();
    	    }
    	    else {
    		    return;
    	    }

			if (mShortcutAndFolderIconPressAnimatorSet != null) {
			    // Storing both flags also overwrites values from an earlier deferred release, so
			    // only the last request is replayed.
			    mIsPendingAction = pendingAction;
			    mIsPendingAnimation = pendingAnimation;
				
			    // Defer the release until the press animation ends
			    if (pendingAction || pendingAnimation) {
			        return;
			    }

			    // With both flags false the press is ended at once; its end listener sees the
			    // flags just cleared and does not start a second release.
			    mShortcutAndFolderIconPressAnimatorSet.end();
			}

			// Cancelling a running release only clears its field in the listener, so a superseded
			// release never fires its click.
			if (mShortcutAndFolderIconReleaseAnimatorSet != null) {
				mShortcutAndFolderIconReleaseAnimatorSet.cancel();
				mShortcutAndFolderIconReleaseAnimatorSet = null;
			}
  
			mShortcutAndFolderIconReleaseAnimatorSet = LauncherAnimUtils.createAnimatorSet();
            final ObjectAnimator animScaleUpX = LauncherAnimUtils.ofFloat(animateView, "scaleX", new float[]{fromScaleUp, toScaleUp});
            final ObjectAnimator animScaleUpY = LauncherAnimUtils.ofFloat(animateView, "scaleY", new float[]{fromScaleUp, toScaleUp});

            animScaleUpX.setDuration(RELEASE_ANIMATION_DURATION);
            animScaleUpY.setDuration(RELEASE_ANIMATION_DURATION);

            mShortcutAndFolderIconReleaseAnimatorSet.play(animScaleUpX).with(animScaleUpY);

            mShortcutAndFolderIconReleaseAnimatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
					mShortcutAndFolderIconReleaseAnimatorSet = null;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
					mShortcutAndFolderIconReleaseAnimatorSet = null;

					// The click runs after the grow finishes: the all-apps shortcut opens all
					// apps, other shortcuts start their intent, and a folder icon is handled as a
					// folder click.
					if (pendingAction) {
						if (view instanceof ShortcutIcon) {
						    Object obj = view.getTag();
						    boolean isAllAppsButton = false;
						    Intent intent = null;

						    if (obj instanceof ItemInfo) {
						        ItemInfo info = (ItemInfo)obj;

                                if (info.isAllAppsIconInfo() == true) {
                                    isAllAppsButton = true;
                                }
						        
						        // The cast requires any ItemInfo tag on a ShortcutIcon to be a
						        // ShortcutInfo.
						        intent = ((ShortcutInfo)info).intent;
						    }

						    if (isAllAppsButton) {
						        mLauncher.onClickAllAppsButton(view);
						    }
						    else {
						        // A shortcut with no intent starts nothing.
						        if (intent != null && obj != null) {
						            mLauncher.startActivitySafely(view, intent, obj);
	                            }
						    }
						}
						else if (view instanceof FolderIcon) {
						    FolderIcon fi = (FolderIcon)view;
						    
						    mLauncher.handleFolderClick(fi);
						}
					}
                }
                
                @Override
                public void onAnimationRepeat(Animator animaton) { }

                @Override
                public void onAnimationStart(Animator animation) { }
            });

            mShortcutAndFolderIconReleaseAnimatorSet.start();
	    }
	}

    /**
     * Runs the input through the Z curve first and then decelerates the result with factor 0.75.
     */
    public static class ZoomOutInterpolator implements TimeInterpolator {
        private final DecelerateInterpolator decelerate =
                new DecelerateInterpolator(0.75f);
        private final ZInterpolator zInterpolator = new ZInterpolator(0.13f);

        @Override
        public float getInterpolation(float input) {
            return decelerate.getInterpolation(zInterpolator.getInterpolation(input));
        }
    }

    /**
     * Maps 0 to 0 and 1 to 1 with early fast progress; with focal length 0.13, input 0.5 gives (1
     * - 0.13/0.63) / (1 - 0.13/1.13), about 0.794 / 0.885, or 0.897.
     */
    public static class ZInterpolator implements TimeInterpolator {
        private float focalLength;

        public ZInterpolator(float foc) {
            focalLength = foc;
        }

        @Override
        public float getInterpolation(float input) {
            // Dividing by the value at input 1 normalises the curve so it ends exactly at 1.
            return (1.0f - focalLength / (focalLength + input)) /
                (1.0f - focalLength / (focalLength + 1.0f));
        }
    }
    
    /**
     * States 1 and 2 and unknown states show the bar at y 0 and full alpha; state 3 moves it up
     * 200 px and state 4 down 200 px, both fading out. Without animate the values apply at once,
     * the runnable runs and null is returned. With animate an unstarted 400 ms set is returned for
     * the caller to start.
     */
    public static Animator getLauncherBarStateAnimation(Context context, View target,
    		int state, boolean animate, Runnable onCompleteRunnable) {
        AnimatorSet anim = null;
        
        if (animate) {
        	anim = LauncherAnimUtils.createAnimatorSet();
        }

        final TimeInterpolator interpolator = new ZoomOutInterpolator();

        int y = 0;
        float alpha = 1.0f;
        switch (state) {
	        case 1:
	            y = 0;
	            alpha = 1.0f;
	            break;
	        case 2:
	            y = 0;
	            alpha = 1.0f;
	            break;
	        case 3:
	            y = -200;
	            alpha = 0.0f;
	            break;
	        case 4:
	            y = 200;
	            alpha = 0.0f;
	            break;
	        default:
	            y = 0;
	            alpha = 1.0f;
	            break;
        }

        if (animate) {
        	final LauncherViewPropertyAnimator animator =
                new LauncherViewPropertyAnimator(target);
        	animator.translationY(y).alpha(alpha).setDuration(400).setInterpolator(interpolator);
        	animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    target.setLayerType(View.LAYER_TYPE_NONE, null);
                    if (onCompleteRunnable != null) {
                    	onCompleteRunnable.run();
                    }
                }
        	});
        	anim.play(animator);
    	    // The hardware layer is set once the animator is added to the set, and the end
    	    // listener drops it before running the runnable.
    	    target.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
    		target.setTranslationY(y);
    		target.setAlpha(alpha);
            if (onCompleteRunnable != null) {
            	onCompleteRunnable.run();
            }
        }

        return anim;
    }

    /**
     * Widget providers allowed on a header screen, matched as substrings of the provider's
     * ComponentName.toString().
     */
    private static String[] sHeaderScreenDropWidgetList = {
        "{com.almero.app.music/com.almero.app.music.widget.MusicAppWidgetProviderHyundaiCard}",
        
        "{com.android.gallery3d/com.almero.app.photowidget.PhotoWidgetProvider}", 
        "{com.almero.app.skyclockwidget/com.almero.app.skyclockwidget.ClockWidget_Digital01}",
        "{com.almero.app.skyclockwidget/com.almero.app.skyclockwidget.ClockWidget_Date01}",
        "{com.almero.app.skyclockwidget/com.almero.app.skyclockwidget.ClockWidget_Weather01}",
        "{com.almero.app.hcardwidget/com.almero.app.hcardwidget.provider.AppWidgetProviderTalk}",
        "{com.google.android.googlequicksearchbox/com.google.android.googlequicksearchbox.SearchWidgetProvider}"
    };
    
    /**
     * Returns -1 for anything that is not a widget info or whose provider is null, 1 for a listed
     * provider and 0 for any other provider; three info types are recognised.
     */
    public static int checkDropEnabledWidgetOnHeaderScreen(Object info){
        int result= -1;  // -1 : not widget

        if (info instanceof LauncherAppWidgetInfo) {
            LauncherAppWidgetInfo itemInfo = (LauncherAppWidgetInfo)info;
            
            if(itemInfo.providerName!= null){
                result = isHeaderScreenDropWidget(itemInfo.providerName) ? 1 : 0;
            }
        }
        else if(info instanceof AppWidgetProviderInfo){
            AppWidgetProviderInfo itemInfo = (AppWidgetProviderInfo)info;
            
            if(itemInfo.provider!= null){
                result = isHeaderScreenDropWidget(itemInfo.provider) ? 1 : 0;
            }
        }
        else if (info instanceof PendingAddItemInfo) {
            PendingAddItemInfo itemInfo = (PendingAddItemInfo)info;
            
            if(itemInfo.componentName!= null){
                result = isHeaderScreenDropWidget(itemInfo.componentName) ? 1 : 0;
            }
        } 
        
        return result;        
    }
    
    /**
     * ComponentName.toString() yields ComponentInfo{package/class}, so each braced entry matches
     * when the full flattened name is contained; null gives false.
     */
    public static boolean isHeaderScreenDropWidget(ComponentName componentName){
        if (componentName != null) {            
            final int count = sHeaderScreenDropWidgetList.length;

            for (int i = 0; i < count; i++) {
                if (componentName.toString().contains(sHeaderScreenDropWidgetList[i])) {
                    return true;
                }
            }
        }

        return false;
    }
    
    /**
     * Returns the pid of the first running process with foreground importance in the order the
     * activity manager lists them, or -1 when none is found.
     */
    public static int getTopForegroundApplicationPid(Context context) {

        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return info.pid;
            }
        }

        return -1;
    }
}
