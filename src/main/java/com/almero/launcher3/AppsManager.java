package com.almero.launcher3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

public class AppsManager {
    public static boolean mEnableScaleEditMode = false;
    static int APPS_BG_TRANSPARENT = 1;
    static int APPS_BG_BASIC = 2;
    public static int MULTICHECK_FOLDER_FROM_WORKSPACE  = 0;
    public static int MULTICHECK_FOLDER_FROM_ALLAPPS 	= 1;
    public static int MULTICHECK_FOLDER_FROM_OPTIONMENU = 2;
    private static boolean setBGhasError = false;

    private Context mContext;
    private AppsFrameLayout mAppsFrameLayout;

    private AppsDb mAppsDb;
    private Launcher mLauncher;
    private AppsViewHelper mAppsViewHelper = null;
    private AppsCustomizePagedView mAppsCustomizeContent;
    private AppsCustomizeTabHost mAppsCustomizeTabHost;
    AppsFolderInfo						mRemoveAppsFolderInfo;
    private ArrayList<AppInfo> mAppsList;
    private int mSortType = 0;
    private int mCurrentSortMenu = 0;
    private int mFuncState = 0;
    private boolean mRemoveUnusedApps = true;
    private boolean mfinishedAppsBind = false;
    private boolean mEditModeState = false;
    private int mStorageAppsCount = 0;
    private ItemInfo mAppFromWhere  = null;
    int mIndexFromWhere = -1;
    int mGroupFromWhere = -1;
    int mPageFromWhere = -1;
    AppInfo mFolderAppItemFromWhere = null;
    int mFolderAppItemIndexFromWhere = -1;
    private boolean	mInitializePositon = false;

    private AppsEditBar mEditBar;

    private Toast mToast = null;
    private LinearLayout mTutorial = null;

    private int mDialogSelectedItem = -1;
    boolean mAppsBGChanged = false;
    private boolean isBGready = false;
    private Handler mHandler = new Handler();
    private ShowSoftInputRunnable mSoftInputRunnable;

    private int mStorageState = 0;
    private AppsFunctionListView mAppsFunctionListView;
    private TextView mStorageEmptyText_search;
    private AppsSearchView mAppsHeader_Searchview;

    private String[][] mUpdateIconList = {IconInfoVega.MENU_PLANNER, IconInfoVega.MENU_WEATHER};
    private boolean mNeedUpdateAppCount = false;
    boolean firstRequst = true;

    private FrameLayout mDimLayout = null;
    private boolean mIsMultichecking= false;

    public AppsManager(Context context) {
        mContext = context;
        mAppsList = new ArrayList<AppInfo>();
    }

    public void setLauncher(Launcher launcher) {
        mLauncher = launcher;
    }

    public void setAppsDb(AppsDb db) {
        mAppsDb = db;
    }

    public void setAppsViewHelper(AppsViewHelper viewhelper) {
        mAppsViewHelper = viewhelper;
    }

    public AppsViewHelper getAppsViewHelper() {
        return mAppsViewHelper;
    }

    public void initSize() {
        if (mLauncher != null) {
        }
    }

    private boolean isAppsFrameinTransition() {
        return false;
    }

    public void reset() {
        reset(false);
    }

    /**
     * Without enforce, a frame in transition defers to resetAfterTransition.
     * isAppsFrameinTransition always returns false here, so the direct reset always runs.
     */
    public void reset(boolean enforce) {
        if (!enforce && (mAppsFrameLayout != null) && isAppsFrameinTransition()) {
            mAppsFrameLayout.resetAfterTransition(true);
        } else {

            if (mAppsCustomizeTabHost != null) {
                mAppsCustomizeTabHost.reset();
            }
            if (isEditMode()) {
                setEditMode(false, false);
            }
            if (isSearchMode()) {
                setAppsFunctionMode(0);
            }
            if (isMulticheckingMode()) {
                if (mAppsViewHelper != null) mAppsViewHelper.removeAppsMultiSelectListLayout();
            }
        }
    }

    /**
     * Precedence is search (closing the suggestion popup first), multi-check, open folder, then
     * edit mode. Returns false when nothing consumed the key.
     */
    public boolean onBackPressed() {
        boolean result = true;
        if (isSearchMode()) {
            if (mAppsHeader_Searchview != null && mAppsHeader_Searchview.isSuggestPopupShowing()) {
                mAppsHeader_Searchview.dismissSuggestPopup();
            } else {
                mStorageState = 0;
                setAppsFunctionMode(0);
            }
        } else if (isMulticheckingMode()) {
            if (mAppsViewHelper != null) mAppsViewHelper.removeAppsMultiSelectListLayout();
        } else if (getOpenFolder() != null) {
            closeFolder();
        } else if (isEditMode()) {
            setEditMode(false, false);
        } else {
            result = false;
        }
        return result;
    }

    public void requestFocus() {
        if (mAppsCustomizeTabHost != null) {
            mAppsCustomizeTabHost.requestFocus();
        }
    }

    /**
     * A single Toast is reused, so quick successive calls replace the text instead of queueing.
     */
    public void showToastText(String text) {
        if (mToast == null) {
            mToast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(text);
        }
        if (mToast != null) mToast.show();
    }

    public void showToastText(int text) {
        if (mToast == null) {
            mToast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(text);
        }
        if (mToast != null) mToast.show();
    }

    /**
     * The empty view is shown only after binding has finished, so loading never flashes it.
     */
    boolean showEmptyAppsView() {
        if (mAppsViewHelper != null) {
            if (mfinishedAppsBind && isAppsListEmpty()) {
                mAppsViewHelper.setAppsEmptyView(true);
                return true;
            } else {
                mAppsViewHelper.setAppsEmptyView(false);
            }
        }
        return false;
    }

    boolean isAppsListEmpty() {
        boolean result = true;
        if (AppsInfo.isUserRearrangeMode()) {
            if (isAppsListInScreen()) result = false;
        } else if (AppsInfo.isFolderMode()) {
            if (getFolderListCount() != 0) result = false;
        } else if (getSortedAppsCount() != 0) {
            result = false;
        }
        return result;
    }

    public int getSortedAppsCount() {
        return (mAppsCustomizeContent != null) ? mAppsCustomizeContent.getAppsSize() : 0;
    }

    public int getFolderListCount() {
        return (mAppsCustomizeContent != null) ? mAppsCustomizeContent.getAppsFolderListSize() : 0;
    }

    public boolean isAppsListInScreen() {
        return (mAppsCustomizeContent != null) ? mAppsCustomizeContent.isAppsListInScreen() : false;
    }

    public void setAppsList(ArrayList<AppInfo> apps) {
        mAppsList = apps;
        if (apps != null) {
            for (int i = 0; i < apps.size(); i++) setStoredFavorite(apps.get(i));
        }
    }

    /**
     * The app carries the favourite bit (2 of extraAppInfo) of its AppsDb row.
     */
    private void setStoredFavorite(AppInfo app) {
        AppsItemInfo dbInfo = (app != null && mAppsDb != null) ? mAppsDb.getAppInfofromDb(convertToAppsItemInfo(app)) : null;
        if (app != null) app.isFavoriteApp = dbInfo != null && (dbInfo.extraAppInfo & 2) == 2;
    }

    public ArrayList<AppInfo> getAppsList() {
        return mAppsList;
    }

    public ArrayList<AppInfo> getAppsList(int mode) {
        return getAppsList(mode, AppsInfo.SORT_NAME);
    }

    /**
     * Returns null, not an empty list, when the sorted list cannot be built.
     */
    public ArrayList<AppInfo> getAppsList(int mode, int sort) {
        ArrayList<AppInfo> sortedList = new ArrayList<AppInfo>();
        if (!storeSortedAppsList(mode, sort, sortedList)) {
            sortedList = null;
        }
        return sortedList;
    }

    private void handleDuplicatedAppInfo(AppInfo item) {
        AppInfo checkInfo;
        for (int i = 0; i < mAppsList.size(); i++) {
            checkInfo = mAppsList.get(i);
            if (item.getShortComponentName().equals(
                    checkInfo.getShortComponentName())) {
                mAppsList.remove(checkInfo);
            }
        }
    }


    private void addOnAllAppsList(ArrayList<AppInfo> apps) {
        if (mAppsList != null) {
            int count = apps.size();
            int index;
            AppInfo item;
            for (int i = 0; i < count; i++) {
                item = apps.get(i);
                setStoredFavorite(item);
                // Entries with the same short component name are dropped first, so a re-sent app
                // is not listed twice.
                handleDuplicatedAppInfo(item);
                // Precondition: mAppsList is already ordered by this same comparator, otherwise
                // the binary search gives a meaningless slot. A negative result is the encoded
                // insertion point. For example, with titles [A, C, E], inserting D returns -3,
                // which becomes index 2, giving [A, C, D, E].
                index = Collections.binarySearch(mAppsList, item, LauncherModel.getComparator(mContext));
                if (index < 0) index = -(index + 1);
                mAppsList.add(index, item);
            }
        }
    }

    private void removeOnAllAppsList(ArrayList<AppInfo> apps) {
        if (mAppsList != null) {
            int count = apps.size();
            int index;
            AppInfo item;
            for (int i = 0; i < count; i++) {
                item = apps.get(i);
                index = findAppByComponent(mAppsList, item);
                if (index >= 0) mAppsList.remove(index);
            }
        }
    }

    /**
     * Keeps the list newest-first by lastUpdateTime. The new item goes before the first strictly
     * older entry, so ties land after existing equal times. For example, inserting 20 into [30,
     * 20, 10] gives [30, 20, 20(new), 10]. An empty list, or one with no older entry, gets the
     * item appended.
     */
    void addOnListWithReverseTime(ArrayList<AppInfo> apps, AppInfo appinfo) {
        if (apps == null || appinfo == null) return;
        AppInfo storedItem;
        boolean added = false;
        for (int j = 0; j < apps.size(); j++) {
            storedItem = apps.get(j);
            if (appinfo.lastUpdateTime > storedItem.lastUpdateTime) {
                apps.add(j, appinfo);
                added = true;
                break;
            }
        }
        if (!added) apps.add(appinfo);
    }


    public boolean isFinishedAppsBind() {
        return mfinishedAppsBind;
    }

    public void setAppsCustomizeGroup(AppsCustomizeTabHost tabHost, AppsCustomizePagedView content) {
        mAppsCustomizeTabHost = tabHost;
        mAppsCustomizeContent = content;
    }

    /**
     * Latches the db's arrange-renewal flag before the pages are filled. setUserRearranged clears
     * it.
     */
    public void dispatchBindAllApplications(boolean updateSpecificApp) {
        if (mAppsList != null) {
            if (mAppsDb != null && mAppsDb.isArrangeRenewal()) mInitializePositon = true;

            if (mAppsCustomizeTabHost != null && mAppsCustomizeContent != null) {
                if (AppsInfo.isUserRearrangeMode()) {
                    mAppsCustomizeContent.distributeAppsToScreen(mAppsList);
                } else if (AppsInfo.isFolderMode()) {
                    mAppsCustomizeContent.setAppsToFolderScreen(mAppsList);
                } else {
                    mAppsCustomizeContent.setAppsToScreen(getAppsList(AppsInfo.getCagegory(), AppsInfo.getSortType()));
                }
                showEmptyAppsView();
            }
        }
    }

    public void dispatchBindPackageAdded(ArrayList<AppInfo> apps) {
        if (apps != null && apps.size() > 0) {
            addOnAllAppsList(apps);
            if (mAppsCustomizeContent != null) {
                mAppsCustomizeContent.addApps(apps);
                showEmptyAppsView();
            }
        }
    }

    public void dispatchBindPackageUpdated(ArrayList<AppInfo> apps) {
        if (apps != null && apps.size() > 0) {
            // An update is a removal followed by a sorted re-insert, so a changed entry lands at
            // its new comparator position rather than staying where it was.
            removeOnAllAppsList(apps);
            addOnAllAppsList(apps);
            if (mAppsCustomizeContent != null) {
                mAppsCustomizeContent.updateApps(apps);
                showEmptyAppsView();
            }
        }
    }

    public void dispatchBindPackageRemoved(ArrayList<AppInfo> apps) {
        if (apps != null && apps.size() > 0) {
            removeOnAllAppsList(apps);
            if (mAppsCustomizeContent != null) {
                mAppsCustomizeContent.removeApps(apps);
                showEmptyAppsView();
            }
            if (mAppsFunctionListView != null) {
                mAppsFunctionListView.removeApps(apps);
                updateTextEmpty(mFuncState, false);
            }
        }
    }

    /**
     * mAppsDb must be set. Unused-app cleanup runs only on the first finished bind.
     */
    public void dispatchfinishAppsBind() {
        if (mRemoveUnusedApps) {
            mAppsDb.removeUnusedAppFromDb();
            mRemoveUnusedApps = false;
        }
        mfinishedAppsBind = true;
        showEmptyAppsView();
    }

    public boolean isGridTypeChanged() {
        return false;
    }

    public void setGridType(int gridType) {
        if (mAppsDb != null) {
            mAppsDb.setGridType(gridType);
            AppsInfo.setGridType(gridType);
        }
    }

    public boolean isUserRearranged() {
        return (mAppsDb != null) ? mAppsDb.isRearranged() : false;
    }

    public void setUserRearranged() {
        if (mAppsDb != null) mAppsDb.setRearranged();

        if (mInitializePositon) {
            if (mAppsDb != null) mAppsDb.resetArrangeRenewal();
            mInitializePositon = false;
        }
    }

    /**
     * There are three paths. An open workspace folder receives shortcuts, an open all-apps folder
     * receives the apps, and otherwise a new folder is built. Returns false only when a new folder
     * would hold a single app. A null or empty list shows a toast on every path and still returns
     * true.
     */
    public boolean addMulticheckedAppsToFolder(ArrayList<AppInfo> checklist, String title, int color) {
        boolean handled = false;
        if (mLauncher != null) {
            Folder folder = mLauncher.getWorkspace().getOpenFolder();
            if (folder != null) {
                // add to workspace folder from multiselect
                if (checklist != null) {
                    for (int i = 0; i < checklist.size(); i++) {
                        ShortcutInfo newShortcut = checklist.get(i).makeShortcut();
                        newShortcut.spanX = 1;
                        newShortcut.spanY = 1;
                        // Each shortcut is stored inside the open folder's container id, with
                        // screen 0 and the shortcut's own cellX/cellY.
                        LauncherModel.addOrMoveItemInDatabase(mLauncher, newShortcut, folder.getInfo().id, 0, newShortcut.cellX, newShortcut.cellY);
                        folder.getInfo().add(newShortcut);
                    }
                    folder.bind(folder.getInfo());
                }
                handled = true;
            }
        }

        if (!handled) {
            AppsFolder appsfolder = getOpenFolder();
            if (appsfolder != null) {
                // add to allapps folder from multiselect
                if (checklist != null && checklist.size() > 0) {
                    appsfolder.addAppsListToFolder(checklist);
                    if (mAppsCustomizeContent != null) {
                        // Apps leave the pages without a relayout. The flags set below make the
                        // folder refresh the paged view when it closes.
                        mAppsCustomizeContent.removeAppsWithoutUpdateByFolderMultiCheck(checklist);
                        appsfolder.mIconFolderDrop = true;
                        appsfolder.mNeedUpdatePageViewWhenFolderClosed = true;
                        appsfolder.mNeedPagedIconAnimation = false;
                    }
                }
            } else {
                if (checklist != null) {
                    if (checklist.size() > 1) {
                        if (mAppsCustomizeContent != null) {
                            // Order matters: the apps leave the pages, the folder slot is
                            // allocated, the folder record is saved, and then each app is saved
                            // under the folder's sequence.
                            mAppsCustomizeContent.removeAppsWithoutUpdateByFolderMultiCheck(checklist);

                            // Negative colours are clamped to 0.
                            if (color < 0) color = 0;
                            AppsItemInfo folderItemInfo = mAppsCustomizeContent.makeNewAppsItemInfoWithScreenInfo(title, color);
                            if (folderItemInfo != null) {
                                // The folder gets a clone of checklist, so later changes to the
                                // caller's list do not alter its contents.
                                AppsFolderInfo item = mAppsCustomizeContent.makeAndUpdateFolderInfo(folderItemInfo, (ArrayList<AppInfo>) checklist.clone());
                                if (item != null) {
                                    updateAppToDb(item, folderItemInfo.screen, folderItemInfo.appIndex); //update popup at the same in db
                                    updateFolderApps(item.folderSequence, checklist); // update apps info fold sequence
                                    mAppsCustomizeContent.findFolderInfoAndUpdatePagedViewByFolderClose(item, false, true);
                                }
                            }
                        }
                    } else if (checklist.size() == 1) {
                        Log.w("AppsManager", "addMulticheckedAppsToFolder :  its more than 2  apps need to make folder");
                        showToastText(2131493021);
                        return false;
                    }
                }
            }
        }
        if (checklist == null || (checklist != null && checklist.size() == 0)) showToastText(2131493022);
        return true;
    }

    /**
     * Each app is written with screen 400, its position in checklist as index, and the folder's
     * sequence. appIconInfo is set to 2 before the write.
     */
    public void updateFolderApps(int folderSequence, ArrayList<AppInfo> checklist) {
        if (checklist != null) {
            int size = checklist.size();
            AppInfo info;
            for (int i = 0; i < size; i++) {
                info = checklist.get(i);
                if (info != null) {
                    info.appIconInfo = 2;
                    updateAppToDb(info, AppsCustomizePagedView.SCREEN_IN_FOLDER, i, folderSequence);
                }
            }
        }
    }

    public void updateAppToDb(AppInfo appInfo, int screen, int index) {
        updateAppToDb(appInfo, screen, index, 0);
    }

    public void updateAppToDb(AppInfo appInfo, int screen, int index, int forlderIndex) {
        if (appInfo == null || mAppsDb == null) return;
        AppsItemInfo info = convertToAppsItemInfo(appInfo, screen, index, forlderIndex);
        if (info != null) {
            // A position update keeps the stored time and the favourite and secret bits (and
            // the secret index) of the row, so it drops no marker.
            AppsItemInfo dbInfo = mAppsDb.getAppInfofromDb(info);
            if (dbInfo != null) {
                info.timeInfo = dbInfo.timeInfo;
                info.extraAppInfo = dbInfo.extraAppInfo;
                info.extraAppIndex = dbInfo.extraAppIndex;
            }
            mAppsDb.updateItemToDb(info);
        }
    }

    public void updateAppsFavoriteInfoToDb(AppInfo appInfo, int extrainfo, long extratime) {
        if (appInfo == null || mAppsDb == null) return;
        AppsItemInfo itemInfo = convertToAppsItemInfo(appInfo);
        AppsItemInfo dbInfo = mAppsDb.getAppInfofromDb(itemInfo);
        // When no row is stored yet, the freshly built key record is written instead, so the
        // favourite marker is saved either way. The changes go into a new AppsItemInfo built from
        // it.
        if (dbInfo == null) dbInfo = itemInfo;
        if (dbInfo != null) {
            AppsItemInfo info = new AppsItemInfo(dbInfo);
            // Only the favourite bit (2) changes; the secret bit stays.
            info.extraAppInfo = (info.extraAppInfo & ~2) | extrainfo;
            info.timeInfo = extratime;
            mAppsDb.updateItemToDb(info);
        }
    }

    public void updateAppToDb(AppsFolderInfo appInfo, int screen, int index) {
        updateAppToDb(appInfo, screen, index, appInfo.folderSequence);
    }

    public void updateAppToDb(AppsFolderInfo appInfo, int screen, int index, int forlderIndex) {
        if (appInfo == null || mAppsDb == null) return;
        mAppsDb.updateItemToDb(convertToAppsItemInfo(appInfo, screen, index, forlderIndex));
    }

    public void removeAppFromDb(AppsFolderInfo appInfo) {
        if (appInfo == null || mAppsDb == null) return;
        AppsItemInfo item = convertToAppsItemInfo(appInfo, -1, -1, appInfo.folderSequence);
        mAppsDb.removeItemToDb(item);
    }

    public AppsItemInfo getAppInfofromDb(AppsItemInfo item) {
        return (mAppsDb != null) ? mAppsDb.getAppInfofromDb(item) : null;
    }

    public int getFolderSizeFromDb() {
        return (mAppsDb != null) ? mAppsDb.getFolderSizeFromDb() : 0;
    }

    public ArrayList<AppsItemInfo> getFolderArrayFromDb() {
        return (mAppsDb != null) ? mAppsDb.getFolderArrayFromDb() : null;
    }

    public ArrayList<ComponentName> getHiddenComponentFromDb() {
        ArrayList<AppsItemInfo> hiddenList = getHiddenItemsFromDb();
        ArrayList<ComponentName> list = null;
        ComponentName component;
        AppsItemInfo hiddenItem;
        if (hiddenList != null) {
            list = new ArrayList<ComponentName>();
            for (int i = 0; i < hiddenList.size(); i++) {
                hiddenItem = hiddenList.get(i);
                component = parsePackageName(hiddenItem.packageName);
                if (component != null) list.add(component);
            }
        }
        return list;
    }

    public ArrayList<AppsItemInfo> getHiddenItemsFromDb() {
        return (mAppsDb != null) ? mAppsDb.getHiddenItemsFromDb() : null;
    }

    /**
     * Deletes the row of the item (matched by its packageName key), e.g. a secret-box entry whose
     * activity no longer exists.
     */
    public void removeAppFromDb(AppsItemInfo item) {
        if (item == null || mAppsDb == null) return;
        mAppsDb.removeItemToDb(item);
    }

    /**
     * Apps kept in the secret box, in box order. Never null, so callers can take its size.
     */
    public ArrayList<AppsItemInfo> getSecretItemsFromDb() {
        return (mAppsDb != null) ? mAppsDb.getSecretItemsFromDb() : new ArrayList<AppsItemInfo>();
    }

    /**
     * Component an item stands for in the secret box. A shortcut that names only a package
     * stands for that package's launch activity. Null when neither resolves.
     */
    private ComponentName getSecretComponent(ShortcutInfo item) {
        if (item == null || item.intent == null) return null;
        ComponentName cn = item.intent.getComponent();
        if (cn == null && item.intent.getPackage() != null && mContext != null) {
            Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(item.intent.getPackage());
            if (launch != null) cn = launch.getComponent();
        }
        return cn;
    }

    /**
     * The stored row of the component (its drawer row, if any) copied, or a new row with the
     * screen and index the favourite fallback uses. The row keeps its drawer place while secret.
     */
    private AppsItemInfo makeSecretRow(String key) {
        AppsItemInfo keyInfo = new AppsItemInfo();
        keyInfo.packageName = key;
        AppsItemInfo dbInfo = mAppsDb.getAppInfofromDb(keyInfo);
        if (dbInfo != null) return new AppsItemInfo(dbInfo);
        keyInfo.screen = -1;
        keyInfo.appIndex = 1000;
        return keyInfo;
    }

    /**
     * Writes the secret flag and box position of a copy of the row; only changed values reach
     * the db (updateItemToDb compares them).
     */
    private void writeSecretRow(AppsItemInfo row, int index, boolean secret) {
        AppsItemInfo info = new AppsItemInfo(row);
        if (secret) {
            info.extraAppInfo |= AppsDb.SECRET_APP;
            info.extraAppIndex = index;
        } else {
            info.extraAppInfo &= ~AppsDb.SECRET_APP;
            info.extraAppIndex = 0;
        }
        mAppsDb.updateItemToDb(info);
    }

    /**
     * Adds the item's app at the end of the secret box; an app already there is left as it is.
     */
    public void insertSecretDBFromSecretPanel(ShortcutInfo item) {
        if (mAppsDb == null || isAlreadyExistInSecretList(item)) return;
        updateSecretDBFromSecretPanel(item, getSecretItemsFromDb().size());
    }

    /**
     * Moves the item's app to position index of the secret box (adding it when it is not there)
     * and renumbers the others 0..n-1 so positions match the panel's adapter. An index past the
     * end puts it last.
     */
    public void updateSecretDBFromSecretPanel(ShortcutInfo item, int index) {
        ComponentName cn = getSecretComponent(item);
        if (cn == null || mAppsDb == null) return;
        String key = cn.toShortString();

        ArrayList<AppsItemInfo> secrets = mAppsDb.getSecretItemsFromDb();
        AppsItemInfo moving = null;
        for (int i = 0; i < secrets.size(); i++) {
            if (key.equals(secrets.get(i).packageName)) {
                moving = secrets.remove(i);
                break;
            }
        }
        if (moving == null) moving = makeSecretRow(key);

        if (index < 0) index = 0;
        if (index > secrets.size()) index = secrets.size();
        secrets.add(index, moving);
        for (int i = 0; i < secrets.size(); i++) {
            AppsItemInfo row = secrets.get(i);
            if (row == moving || row.extraAppIndex != i) writeSecretRow(row, i, true);
        }
    }

    /**
     * Takes every app of the item's package out of the secret box (the panel removes them
     * together) and renumbers the apps that stay.
     */
    public void removeSecretDBFromSecretPanel(ShortcutInfo item) {
        ComponentName cn = getSecretComponent(item);
        if (cn == null || mAppsDb == null) return;
        String packageName = cn.getPackageName();

        ArrayList<AppsItemInfo> secrets = mAppsDb.getSecretItemsFromDb();
        int index = 0;
        for (int i = 0; i < secrets.size(); i++) {
            AppsItemInfo row = secrets.get(i);
            ComponentName rowName = parsePackageName(row.packageName);
            if (rowName != null && packageName.equals(rowName.getPackageName())) {
                writeSecretRow(row, 0, false);
            } else {
                if (row.extraAppIndex != index) writeSecretRow(row, index, true);
                index++;
            }
        }
    }

    /**
     * True when the item's component is already kept in the secret box.
     */
    public boolean isAlreadyExistInSecretList(ShortcutInfo item) {
        ComponentName cn = getSecretComponent(item);
        if (cn == null || mAppsDb == null) return false;
        AppsItemInfo keyInfo = new AppsItemInfo();
        keyInfo.packageName = cn.toShortString();
        AppsItemInfo dbInfo = mAppsDb.getAppInfofromDb(keyInfo);
        return dbInfo != null && (dbInfo.extraAppInfo & AppsDb.SECRET_APP) == AppsDb.SECRET_APP;
    }

    /**
     * Shortcuts for every app of the item's package, from the all-apps list. Never empty for a
     * non-null item: when the package is not listed the item itself is returned.
     */
    public ArrayList<ShortcutInfo> getMultiAppPackageShortCutInfo(ShortcutInfo item) {
        ArrayList<ShortcutInfo> list = new ArrayList<ShortcutInfo>();
        if (item == null) return list;
        for (AppInfo app : getAppsOfPackage(item.getPackageName())) list.add(app.makeShortcut());
        if (list.isEmpty()) list.add(item);
        return list;
    }

    /**
     * Titles of the apps of a package in the all-apps list, or null when it has none.
     */
    public String[] getMultiAppPackagetitle(String packageName) {
        ArrayList<String> titles = new ArrayList<String>();
        for (AppInfo app : getAppsOfPackage(packageName)) {
            titles.add(app.title != null ? app.title.toString() : "");
        }
        return titles.isEmpty() ? null : titles.toArray(new String[titles.size()]);
    }

    /**
     * True when the package has more than one app in the all-apps list.
     */
    public boolean isMultiAppPackage(String packageName) {
        return getAppsCountForPackage(packageName) > 1;
    }

    /**
     * Joins the titles for the multi-app dialog, e.g. {"Mail", "Calendar"} gives "Mail, Calendar".
     */
    public String makeDialogString(String[] titles) {
        StringBuilder sb = new StringBuilder();
        if (titles != null) {
            for (int i = 0; i < titles.length; i++) {
                if (titles[i] == null) continue;
                if (sb.length() > 0) sb.append(", ");
                sb.append(titles[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Number of apps of the package in the all-apps list (all of them go into the secret box
     * together).
     */
    public int getAppsCountForPackage(String packageName) {
        return getAppsOfPackage(packageName).size();
    }

    /**
     * The apps of the package in the all-apps list, in list order; empty when it has none.
     */
    private ArrayList<AppInfo> getAppsOfPackage(String packageName) {
        ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
        if (packageName != null && mAppsList != null) {
            for (int i = 0; i < mAppsList.size(); i++) {
                AppInfo app = mAppsList.get(i);
                if (app != null && packageName.equals(app.getPackageName())) apps.add(app);
            }
        }
        return apps;
    }

    /**
     * True when both names are the same package; secret-box items of one package move together.
     */
    public boolean comparePackageNameForSecret(String packageName, String otherPackageName) {
        return packageName != null && packageName.equals(otherPackageName);
    }

    public static AppsItemInfo convertToAppsItemInfo(AppInfo app, int screen, int index, int folderIndex) {
        AppsItemInfo itemInfo = new AppsItemInfo();
        itemInfo.screen = screen;
        itemInfo.appIndex = index;
        itemInfo.folderinfo = folderIndex;
        // The field named packageName receives the full short component string "{pkg/cls}", not
        // just the package. Both parsePackageName and the favourite lookup depend on that form.
        if (app != null) itemInfo.packageName = app.intent.getComponent().toShortString();
        return itemInfo;
    }

    public static AppsItemInfo convertToAppsItemInfo(AppInfo app, int screen, int index) {
        return convertToAppsItemInfo(app, screen, index, 0);
    }

    public static AppsItemInfo convertToAppsItemInfo(AppInfo app) {
        // Uses screen -1 and index 1000. These values reach the db whenever the favourite methods
        // fall back to this record because no stored row exists.
        return convertToAppsItemInfo(app, -1, 1000);
    }

    public static AppsItemInfo convertToAppsItemInfo(AppsFolderInfo app, int screen, int index, int folderIndex) {
        AppsItemInfo itemInfo = new AppsItemInfo();
        itemInfo.screen = screen;
        itemInfo.appIndex = index;
        itemInfo.folderinfo = folderIndex;
        itemInfo.packageName = AppsDb.FOLDER;
        itemInfo.title = app.title.toString();
        itemInfo.extrainfo = app.color;
        itemInfo.timeInfo = app.timeInfo;
        // Side effect: the folder keeps a reference to the record built for it in itemDbinfo.
        app.itemDbinfo = itemInfo;
        return itemInfo;
    }

    /**
     * Compares against each app's full short component string "{pkg/cls}", ignoring case, and
     * returns the first match or null. An entry without an intent component throws.
     */
    public static AppInfo findAppByPackageName(ArrayList<AppInfo> apps, String packageName) {
        AppInfo info;
        AppInfo returnInfo = null;
        if (apps != null) {
            int count = apps.size();
            String name;
            for (int i = 0; i < count; i++) {
                info = apps.get(i);
                name = info.intent.getComponent().toShortString();
                if (name.equalsIgnoreCase(packageName)) {
                    returnInfo = info;
                    break;
                }
            }
        }
        return returnInfo;
    }

    public static ComponentName parsePackageName(String componentString) {
        ComponentName name = null;
        String pkg;
        String cls;

        // Expects the "{pkg/cls}" form produced by ComponentName.toShortString(), which is what
        // convertToAppsItemInfo stores. Returns null when there is no '/' or when '/' is the last
        // character. A null string throws.
        int sep = componentString.indexOf('/');
        if (sep < 0 || (sep + 1 >= componentString.length())) {
            return null;
        }

        // The first and last characters (the braces) are cut off. For example, "{com.a/.Main}"
        // gives pkg "com.a" and cls ".Main", and the leading dot then expands cls to "com.a.Main".
        pkg = componentString.substring(1, sep);
        cls = componentString.substring(sep + 1, componentString.length() - 1);
        if (cls.length() > 0 && cls.charAt(0) == '.') {
            cls = pkg + cls;
        }
        name = new ComponentName(pkg, cls);

        return name;
    }

    /**
     * mFuncState values: 0 is the initial state, 10 search, 20 share, 30 storage.
     */
    public boolean isSearchMode() {
        return (mFuncState == 10);
    }

    public boolean isShareMode() {
        return (mFuncState == 20);
    }

    public boolean isStorageMode() {
        return (mFuncState == 30);
    }

    public boolean isInitState() {
        return !isTutorialOpen() && !isEditMode()
                && (mFuncState == 0);
    }

    public boolean isEditMode() {
        return mEditModeState;
    }

    /**
     * Turning edit mode on is refused with a toast when there are no apps, and the state stays
     * unchanged. On exit, restoreApp runs before updateAllDb, which runs only when the user has
     * rearranged. The scale path gates that on isUserMode, the other path on isUserRearrangeMode.
     */
    public void setEditMode(boolean mode, boolean animated) {
        if (mEditModeState != mode) {
            if (mode && mAppsCustomizeContent != null && mAppsCustomizeContent.isAppsEmpty()) {
                showToastText(2131492976);
                return;
            }
            mEditModeState = mode;
            if (mLauncher   != null) mLauncher.setAppsDropTarget(mode, AppsInfo.getSortType());
            if (mAppsCustomizeContent != null) {
                mAppsCustomizeContent.notifyModeChangeAppsCustomizeView(mode);

                if (mEnableScaleEditMode) {
                    if (!mode) {
                        if (AppsInfo.isUserMode()) {
                            mAppsCustomizeContent.restoreApp();
                            if (isUserRearranged()) mAppsCustomizeContent.updateAllDb();
                        }
                        exitSpringLoadedDragMode();
                    } else {
                        enterSpringLoadedDragMode(animated);
                    }
                } else {
                    if (!mode) {
                        mAppsCustomizeContent.restoreApp();
                        if (AppsInfo.isUserRearrangeMode() && isUserRearranged()) mAppsCustomizeContent.updateAllDb();
                        exitSpringLoadedDragMode();
                    } else {
                        enterSpringLoadedDragMode(animated);
                    }
                }
            }
        }
    }


    public void setEditBar(AppsEditBar editbar) {
        mEditBar = editbar;
    }

    public static int findAppByComponent(ArrayList<AppInfo> list, AppInfo item) {
        int found = -1;
        String component;
        if (item != null) {
            component = item.getShortComponentName();
            found = findAppByComponent(list, component);
        }
        return found;
    }

    public static int findAppByComponent(ArrayList<AppInfo> list, String component) {
        String compareComponent = null;
        int found = -1;
        AppInfo app;
        if (list == null) return found;

        for (int i = 0; i < list.size(); i++) {
            // Any exception while reading an entry is swallowed and the entry is skipped. A null
            // component therefore makes every comparison throw, and the result is -1.
            try{
                app = list.get(i);
                compareComponent = app.getShortComponentName();
                if (component.equals(compareComponent)) {
                    found = i;
                    break;
                }
            } catch (Exception ex) {
            }
        }
        return found;
    }

    public ItemInfo getAppFromWhere() {
        return mAppFromWhere;
    }

    public int getAppIndexFromWhere() {
        return mIndexFromWhere;
    }

    public int getPageIndexFromWhere() {
        return mPageFromWhere;
    }

    /**
     * Counts down but never below 0.
     */
    public void setStorageCount() {
        if (mStorageAppsCount > 0) mStorageAppsCount--;
    }

    public boolean getDbInitializePosValue() {
        if (mAppsDb != null && mAppsDb.isArrangeRenewal()) mInitializePositon = true;
        return mInitializePositon;
    }

    /**
     * The same category without enforce is ignored. With enforce, there is no page reset and no
     * rebinding; only the header, tab buttons, page sync and empty view are updated.
     */
    public void setAppsCategory(int mode, boolean enforce) {
        if (mAppsCustomizeContent != null && mAppsCustomizeTabHost != null) {
            if (AppsInfo.getCagegory() == mode && !enforce) {
                Log.d("AppsManager", "can't change apps sort type - sort type : " + AppsInfo.getSortType() + " mode : " + mode + " enforce : " + enforce);
            } else {
                if (!enforce) {
                    if (mAppsCustomizeTabHost != null) mAppsCustomizeTabHost.setCurrentTab(0);
                    if (mAppsCustomizeContent != null) mAppsCustomizeContent.setCurrentPage(0);
                }

                AppsInfo.setCagegory(mode);

                if (mAppsViewHelper != null) {
                    mAppsViewHelper.setAppsHeaderText(mode);
                    mAppsViewHelper.updateAppsTabButton(mode);
                }

                if (!enforce) {
                    if (AppsInfo.isUserRearrangeMode()) {
                        mAppsCustomizeContent.distributeAppsToScreen(mAppsList);
                    } else if (AppsInfo.isFolderMode()) {
                        mAppsCustomizeContent.setAppsToFolderScreen(mAppsList);
                    } else {
                        mAppsCustomizeContent.setAppsToScreen(getAppsList(mode, AppsInfo.getSortType()));
                    }
                }
                mAppsCustomizeContent.changeSortModeSyncPages();

                showEmptyAppsView();
            }
        } else {
            Log.d("AppsManager", "can't change apps sort type : mAppsCustomizeContent/mAppsCustomizeTabHost is null");
        }
    }

    public boolean setRememberAppToMove(AppInfo app) {
        return setRememberAppToMove(app, 0);
    }

    public boolean setRememberAppToMove(AppInfo app, int index) {
        return setRememberAppToMove(-1, app, index);
    }

    /**
     * A null app clears all remembered origins and returns false. A non-null app leaves
     * mPageFromWhere as it was.
     */
    public boolean setRememberAppToMove(int group, AppInfo app, int index) {
        boolean result = true;

        if (app != null) {
            mAppFromWhere  = app;
            mIndexFromWhere = index;
            mGroupFromWhere = group;
            if (mAppsCustomizeContent != null) {
            }
        } else {
            mAppFromWhere  = null;
            mIndexFromWhere = -1;
            mGroupFromWhere = -1;
            mPageFromWhere = -1;
            result = false;
        }
        return result;
    }

    /**
     * A non-null app leaves mGroupFromWhere as it was.
     */
    public boolean setRememberAppToMove(int page, ItemInfo app, int index) {
        boolean result = true;

        if (app != null) {
            mAppFromWhere  = app;
            mIndexFromWhere = index;
            mPageFromWhere = page;
        } else {
            mAppFromWhere  = null;
            mIndexFromWhere = -1;
            mPageFromWhere = -1;
            result = false;
        }
        return result;
    }


    public boolean setRememberFolderAppItemToMove(AppInfo app) {
        return setRememberFolderAppItemToMove(app, -1);
    }

    public boolean setRememberFolderAppItemToMove(AppInfo app, int index) {
        boolean result = true;

        if (app != null) {
            mFolderAppItemFromWhere  = app;
            mFolderAppItemIndexFromWhere = index;
        } else {
            mFolderAppItemFromWhere  = null;
            mFolderAppItemIndexFromWhere = -1;
            result = false;
        }
        return result;
    }

    public void setAppUnreadCount(String packageName, int count) {
        AppInfo info;
        if (mAppsList != null) {
            info = findAppByPackageName(mAppsList, packageName);
            if (info != null) {
                info.countInfo = count;
            }
        }
    }


    boolean isUpdateIconAppByLiveIcon(String packageName) {
        for (int i = 0; i < mUpdateIconList.length; i++) {
            for (int j = 0; j < mUpdateIconList[i].length; j++) {
                if (mUpdateIconList[i][j].equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void updateAppIcon(String packageName, Drawable icon) {
        AppInfo info;
        if (mAppsList != null && isUpdateIconAppByLiveIcon(packageName)) {
            info = findAppByPackageName(mAppsList, packageName);
            if (info != null) {
                if (icon != null) {
                    // The icon must be a BitmapDrawable, otherwise the cast throws.
                    info.liveIconBitmap = ((BitmapDrawable) icon).getBitmap();
                    if (mAppsCustomizeContent != null) mAppsCustomizeContent.updateAppIcon(info);
                }
            }
        }
    }

    public void updateCallCount(int count) {
        updateAppCount(IconInfoVega.MENU_DIAL, count);
        updateAppCount(IconInfoVega.MENU_CALLLOG, count);
    }

    public void updateMsgCount(int count) {
        updateAppCount(IconInfoVega.MENU_MESSAGE, count);
    }

    public void updateTalkCount(int count) {
        updateAppCount(OperatorApps.MENU_TALK, count);
    }

    public void updateEmailCount(int count) {
        updateAppCount(IconInfoVega.MENU_EMAIL, count);
    }

    public void updateTstoreCount(int count) {
        updateAppCount(OperatorApps.MENU_TSTORE, count);
    }

    public void updateGeneralBadgeCount(String[] packageName, int count) {
        updateAppCount(packageName, count);
    }

    public boolean needUpdateAllAppsAppCount() {
        return mNeedUpdateAppCount;
    }

    /**
     * Each name in appString is looked up by exact short component name, and names not found are
     * passed over. While the launcher is paused, the count is stored but the view refresh is
     * skipped, and mNeedUpdateAppCount records that a full refresh is owed (the launcher runs it on
     * resume). While that flag is set, the unchanged-count shortcut below does not apply.
     */
    private void updateAppCount(String[] appString, int count) {
        int callIndex;
        AppInfo foundApp;
        for (int i = 0; i < appString.length; i++) {
            if (mAppsList != null) {
                callIndex = findAppByComponent(mAppsList, appString[i]);

                // The size check bounds the index returned by findAppByComponent before get() is
                // called.
                if (callIndex >= 0 && mAppsList.size() > callIndex) {
                    foundApp = mAppsList.get(callIndex);
                    // stop at the first entry that is missing or already up to date
                    if (foundApp == null || (!mNeedUpdateAppCount && foundApp.countInfo == count)) {
                        return;
                    }
                    foundApp.countInfo = count;
                    if (mAppsCustomizeContent != null) {
                        if (mLauncher != null && mLauncher.isLauncherPaused()) {
                            mNeedUpdateAppCount = true;
                        } else {
                            mAppsCustomizeContent.updateAppUnreadCount(foundApp);
                            if (mLauncher != null) mLauncher.updateShortcutsUnreadCount();
                        }
                    }
                }
            }
        }
    }

    /**
     * The refresh owed while paused: the drawer icons and the home shortcuts show the counts again.
     * Any exception, including one from an unset mAppsCustomizeContent, ends the whole pass; it is
     * logged, not rethrown.
     */
    public void updateAllAppsUnreadCount() {
        AppInfo info;
        if (mAppsList != null) {
            try {
                for (int i = 0; i < mAppsList.size(); i++) {
                    info = mAppsList.get(i);
                    mAppsCustomizeContent.updateAppUnreadCount(info);
                }
                if (mLauncher != null) mLauncher.updateShortcutsUnreadCount();
                mNeedUpdateAppCount = false;
            } catch (Exception e) {
                Log.e("AppsManager", "Error update unread count : " + e);
            }
        }
    }

    public void setSortTypeToDb(int mode) {
        if (mAppsDb != null) {
            mAppsDb.setSortTypeToDb(AppsInfo.getDbSortType(mode));
        }
    }

    public void setAppsFunctionScreen(FrameLayout frameLayout) {
        mAppsFunctionListView = (AppsFunctionListView) frameLayout.findViewById(R.id.apps_functionlist_view);
        mStorageEmptyText_search = (TextView) frameLayout.findViewById(R.id.search_text_nothing);
    }

    private void setAppsFunctionView(int mode) {
        if (mAppsViewHelper != null) mAppsViewHelper.setAppsFunctionListView(mode);
    }

    public void requestSearchFocus() {
        if (mAppsHeader_Searchview != null && firstRequst) {
            mAppsHeader_Searchview.requestFocus();
            firstRequst = false;
        }
    }

    public boolean requestFocusTutorial() {
        return false;
    }

    public boolean requestFocusAppsActionBar() {
        return false;
    }

    public int getStarageState() {
        return mStorageState;
    }

    public void setAppsVoiceSearchVisiblity(int visibility) {
    }

    /**
     * Shows the keyboard 400 ms later. The runnable is created once, so it keeps the view from the
     * first call.
     */
    private void showInputMethod(View view) {
        if (mSoftInputRunnable == null) mSoftInputRunnable = new ShowSoftInputRunnable(view);
        if (mHandler != null) mHandler.postDelayed(mSoftInputRunnable, 400);
    }

    public void cancelSoftInput() {
        if (mHandler != null && mSoftInputRunnable != null) mHandler.removeCallbacks(mSoftInputRunnable);
    }

    public void setAppsFrameLayout(AppsFrameLayout appsFrameLayout) {
        mAppsFrameLayout = appsFrameLayout;
    }

    public boolean isTutorialOpen() {
        return false;
    }

    /**
     * Toggles search and returns true only when search was entered. Storage mode, edit mode or the
     * tutorial block it with a toast.
     */
    public boolean showAppsSearch() {
        boolean result = false;
        if (mLauncher != null && mLauncher.isAllAppsVisible()) {
            if (isStorageMode() || isEditMode() || isTutorialOpen()) {
                showToastText(2131493012);
            } else {
                if (isSearchMode()) {
                    setAppsFunctionMode(0);
                } else {
                    setAppsFunctionMode(10);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * The no-result text is visible only in search mode with visible true; any other case hides
     * it.
     */
    public void updateTextEmpty(int mode, boolean visible) {
        if (mode == 10) {
            if (mStorageEmptyText_search != null) {
                if (isSearchMode() && visible) {
                    mStorageEmptyText_search.setVisibility(View.VISIBLE);
                } else {
                    mStorageEmptyText_search.setVisibility(View.GONE);
                }
            }
        } else {
            if (mStorageEmptyText_search != null) mStorageEmptyText_search.setVisibility(View.GONE);
        }
    }

    /**
     * Appends to the given list and never clears it, so callers pass an empty list. Mode 1 gives
     * downloaded apps, mode 2 favourites, and any other mode every app that shouldShowApp accepts.
     * Returns false only when mAppsList or list is null.
     */
    public boolean storeSortedAppsList(int mode, int sort, ArrayList<AppInfo> list) {
        boolean stored = true;

        if (mAppsList == null || list == null) {
            return !stored;
        }
        AppInfo appinfo;

        switch (mode) {
            case AppsInfo.CATEGORY_DOWNLOAD:
                stored = getDownloadAppsList(list, sort);
                break;
            case AppsInfo.CATEGORY_FAVORITE:
                stored = getFavoriteAppsList(list, sort);
                break;
            default:
                for (int i = 0; i < mAppsList.size(); i++) {
                    appinfo = mAppsList.get(i);
                    if (AppInfo.shouldShowApp(appinfo)) list.add(appinfo);
                }
                // Install-time ordering in the default branch applies only to mode 0 with sort 2.
                if (mode == AppsInfo.CATEGORY_ALL && sort == AppsInfo.SORT_TIME) {
                    Collections.sort(list, LauncherModel.INSTALL_TIME_COMPARATOR);
                }
        }
        return stored;
    }

    private boolean getDownloadAppsList(ArrayList<AppInfo> list, int sort) {
        boolean result = true;
        AppInfo appinfo;

        if (mAppsList == null || list == null) {
            return false;
        }
        for (int i = 0; i < mAppsList.size(); i++) {
            appinfo = mAppsList.get(i);
            if (appinfo != null && appinfo.isDownloaded && AppInfo.shouldShowApp(appinfo)) {
                list.add(appinfo);
            }
        }

        // Only sort 1 keeps mAppsList order, which is the comparator order maintained by
        // addOnAllAppsList. Every other value sorts by install time.
        if(sort != AppsInfo.SORT_NAME) {
            Collections.sort(list, LauncherModel.INSTALL_TIME_COMPARATOR);
        }
        return result;
    }

    private boolean getFavoriteAppsList(ArrayList<AppInfo> list, int sort) {
        boolean result = true;
        if (mAppsList == null || mAppsDb == null || list == null) return false;

        ArrayList<AppsItemInfo> favoriteList = mAppsDb.getFavoriteItemsFromDb();
        AppInfo info;
        if (favoriteList != null) {
            AppsItemInfo itemInfo;
            for (int i = 0; i < favoriteList.size(); i++) {
                itemInfo = favoriteList.get(i);
                for (int j = 0; j < mAppsList.size(); j++) {
                    info = mAppsList.get(j);
                    // ComponentName.toString() has the form "ComponentInfo{pkg/cls}", so the
                    // stored "{pkg/cls}" string is matched as a substring. Matching apps get their
                    // favourite flag and icon info set even when shouldShowApp then excludes them
                    // from the list.
                    if (info.getComponentName().toString().contains(itemInfo.packageName)) {
                        info.isFavoriteApp = true;
                        info.appIconInfo = 0;
                        if (AppInfo.shouldShowApp(info)) list.add(info);
                    }
                }
            }
        }
        // Favourites stay in the order the db returns them unless sort is 1.
        if(sort == AppsInfo.SORT_NAME) {
            Collections.sort(list, LauncherModel.getComparator(mContext));
        }
        return result;
    }

    private boolean updateInfoAppToFavorite(AppInfo app) {
        boolean ret = false;
        if (app != null) {
            AppsItemInfo dbInfo = mAppsDb.getAppInfofromDb(convertToAppsItemInfo(app));
            // The app is marked only when no row exists or bit 2 of extraAppInfo is clear, so
            // repeating the call on a favourite returns false.
            if (dbInfo == null || (dbInfo != null && ((dbInfo.extraAppInfo & 2) != 2))) {
                updateAppsFavoriteInfoToDb(app, 2, System.currentTimeMillis());
                app.isFavoriteApp = true;
                ret = true;
            }
        }
        return ret;
    }


    /**
     * The in-memory flag is cleared before the db write. Returns true only when the paged view was
     * also refreshed, which requires mAppsCustomizeContent.
     */
    private boolean updateInfoFavoriteToApp(AppInfo appInfo) {
        AppsItemInfo dbInfo, info;
        boolean result = false;
        if (appInfo != null && mAppsDb != null) {
            appInfo.isFavoriteApp = false;

            AppsItemInfo itemInfo = convertToAppsItemInfo(appInfo);
            dbInfo = mAppsDb.getAppInfofromDb(itemInfo);
            if (dbInfo == null) dbInfo = itemInfo;
            if (dbInfo != null) {
                info = new AppsItemInfo(dbInfo);
                info.extraAppInfo &= ~2;
                info.timeInfo = 0;
                mAppsDb.updateItemToDb(info);
                if (mAppsCustomizeContent != null) {
                    mAppsCustomizeContent.restoreFavoriteApp(appInfo);
                    showEmptyAppsView();
                    result = true;
                }
            }
        }
        return result;
    }

    public void storeAppToFavorite(AppInfo app) {
        if (updateInfoAppToFavorite(app)) {
            showToastText(2131493051);
        } else {
            showToastText(2131493052);
        }
    }

    public void restoreFavorite(AppInfo app) {
        if (updateInfoFavoriteToApp(app)) {
            showToastText(2131493016);
        }
    }

    AppsFolder getOpenFolder() {
        return (mAppsCustomizeContent != null) ? mAppsCustomizeContent.getOpenFolder() : null;
    }

    public void closeFolder() {
        if (mAppsCustomizeContent != null) mAppsCustomizeContent.closeFolder();
    }

    public void closeFolder(boolean anim) {
        if (mAppsCustomizeContent != null) mAppsCustomizeContent.closeFolder(anim);
    }

    /**
     * Looked up once and cached; needs mAppsFrameLayout to be set.
     */
    public FrameLayout getAppsDimLayout() {
        if (mDimLayout == null) {
            mDimLayout = (FrameLayout) mAppsFrameLayout.findViewById(R.id.apps_dim_root_layout);
        }
        return mDimLayout;
    }

    AppsFrameLayout getAppsFrameLayout() {
        return mAppsFrameLayout;
    }

    public void setMulticheckingMode(boolean multichecking) {
        mIsMultichecking = multichecking;
    }

    public boolean isMulticheckingMode() {
        return mIsMultichecking;
    }


    /**
     * Enter the "spring loaded" mode of the AppsCustomize pane
     */
    void enterSpringLoadedDragMode(boolean animated) {
        if(mLauncher != null && mAppsCustomizeContent != null) {
            if(AppsInfo.isUserRearrangeMode()) {
                mAppsCustomizeContent.notifyModeChangeAppsCustomizeView(true);
            }

            // The chosen id matters only for being non-zero; see setChildrenLayoutBackground.
            int bgRes;
            if(HomeSettingsInfo.getWallpaperColorStyle() == 0) {
                bgRes = 2130837582;
            } else {
                bgRes = 2130837580;
            }

            if(mAppsCustomizeContent.isAppsFixedGrid()) {
                setChildrenLayoutBackground(bgRes);
            } else {
                if(HomeSettingsInfo.getHomeScreenGridStyle() == 0) {
                    setChildrenLayoutBackground(bgRes);
                } else {
                	setChildrenLayoutBackground(bgRes);
                }
            }

            if(mAppsViewHelper != null) {
                mAppsViewHelper.getAppsSortTabHideAnimation(180).start();
                mAppsViewHelper.getAppsHeaderHideAnimation(180).start();
            }
        }
    }

    /**
     * Exit the "spring loaded" mode of the AppsCustomize pane
     */
    void exitSpringLoadedDragMode() {
        if (mAppsCustomizeContent != null) {
            setChildrenLayoutBackground(0);
            if(mAppsViewHelper != null) {
                mAppsViewHelper.getAppsSortTabShowAnimation(200).start();
                mAppsViewHelper.getAppsHeaderShowAnimation(200).start();
            }
        }
    }

    /**
     * resID is used only as a zero/non-zero switch. Non-zero shows every page background and asks
     * for the side-screen background view once per page; zero hides them and removes it. Requires
     * mAppsCustomizeContent to be set.
     */
    void setChildrenLayoutBackground(int resID) {
        int count = mAppsCustomizeContent.getChildCount();
        AppsCustomizeCellLayout cellLayout;
        for (int i = 0; i < count; i++) {
            cellLayout = (AppsCustomizeCellLayout) mAppsCustomizeContent.getPageAt(i);
            if (cellLayout != null) {
                if (resID != 0) {
                    cellLayout.setBackgroundAlpha(1.f);
                    if(AppsInfo.isUserRearrangeMode() || count > 1) {
                        mAppsCustomizeContent.addSideScreenBGView();
                    }
                } else {
                    cellLayout.setBackgroundAlpha(0.f);
                    mAppsCustomizeContent.removeSideScreenBGView();
                }
            }
        }
    }

    public AppInfo getFolderItemFromWhere() {
        return mFolderAppItemFromWhere;
    }

    public int getFolderItemIndexFromWhere() {
        return mFolderAppItemIndexFromWhere;
    }

    /**
     * The page count is taken before distribution so the sort edit mode can add pages relative to
     * it.
     */
    public void addAndUpdateAppsBeforeFirstEdit() {
        if (mAppsCustomizeTabHost != null && mAppsCustomizeContent != null) {
            int numPagesBeforeSetApps = mAppsCustomizeContent.getNumAppsPages();
            mAppsCustomizeContent.distributeAppsToScreen(mAppsList);
            mAppsCustomizeContent.addScreenAppListAppsSortEditMode(numPagesBeforeSetApps);
        }
    }

    public void uninstallApp(AppInfo appInfo) {
        if (mLauncher != null) {
            mLauncher.uninstallPackage(appInfo.getPackageName());
            mAppFromWhere = null;
        }
    }

    public boolean dispatchDropTarget(int mode, boolean animated) {
        return false;
    }

    /**
     * Every switch clears the search query and the function list. mFuncState changes only when
     * mAppsFunctionListView is set; otherwise the mode stays as it was. Always returns true.
     */
    public boolean setAppsFunctionMode(int mode) {
        setAppsFunctionView(mode);

        if (mAppsHeader_Searchview != null) {
            mAppsHeader_Searchview.setQuery("", false);
            mAppsHeader_Searchview.clearFocus();
        }
        if (mAppsFunctionListView != null) {
            mAppsFunctionListView.removeAppAll();
            // Mode 0 cancels any pending keyboard show and resets the storage state.
            if (mode == 0) {
                cancelSoftInput();
                mFuncState = mode;
                mStorageState = 0;
            } else {
                mFuncState = mode;
                // Other modes refill the list with sort 1. firstRequst is reset so
                // requestSearchFocus focuses the search view once per entry.
                if (storeSortedAppsList(mode, AppsInfo.SORT_NAME, mAppsFunctionListView.getAppsList())) {
                    mAppsFunctionListView.notifyDataSetChanged();
                }
                firstRequst = true;
            }

            if (mAppsViewHelper != null) mAppsViewHelper.updateAppsHeaderBottomViews();
        }

        updateTextEmpty(mode, false);
        return true;
    }

    public void setAppsHeader(FrameLayout appsHeader, AppsSearchView searcher) {
        mAppsHeader_Searchview = searcher;
        if (mAppsHeader_Searchview != null) {
            mAppsHeader_Searchview.setAppsManager(this);
            mAppsHeader_Searchview.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) showInputMethod(view.findFocus());
                }
            });
        }
    }

    public boolean isFolderEditable(int folderinfo) {
        return true;
    }

    public boolean isEditBarVisible() {
        return (mEditBar.getVisibility() == View.VISIBLE);
    }

    public void showEditBar(boolean animate) {
        showEditBar(animate, false);
    }

    public void showEditBar(boolean animate, boolean startDrag) {
        if (mLauncher != null) mLauncher.setStatusBarVisibility(false);

        if (mEditBar != null) {
            mEditBar.cancelAnimation();
            if (animate) {
                mEditBar.runShowAnimation();
            } else {
                mEditBar.setVisibility(View.VISIBLE);
            }
            mEditBar.register(startDrag);
        }
    }

    public void hideEditBar(boolean animate) {
        // The status bar is restored only while edit mode is still on.
        if (mLauncher != null && mEditModeState) mLauncher.setStatusBarVisibility(true);

        if (mEditBar != null) {
            mEditBar.cancelAnimation();
            if (animate) {
                mEditBar.runHideAnimation();
            } else {
                mEditBar.setVisibility(View.GONE);
            }
            mEditBar.unregister();
        }
    }

    void setRemoveAppsFolderInfo(AppsFolderInfo info) {
        mRemoveAppsFolderInfo = info;
    }

    /**
     * A no-op when the sort does not change. The sort is saved to AppsInfo and the db before the
     * pages are rebuilt. Category 3 rebuilds folders without using the sort value.
     */
    private void selectSortMenu(int sortMenu) {
        if (mAppsCustomizeContent != null && AppsInfo.getSortType() != sortMenu) {
            AppsInfo.setSortType(sortMenu);
            setSortTypeToDb(sortMenu);

            switch (AppsInfo.getCagegory()) {
                case AppsInfo.CATEGORY_ALL:
                    if (AppsInfo.isUserRearrangeMode()) {
                        mAppsCustomizeContent.distributeAppsToScreen(mAppsList);
                        mAppsCustomizeContent.updateAllPage();
                    } else {
                        mAppsCustomizeContent.setAppsToScreen(getAppsList(AppsInfo.CATEGORY_ALL, sortMenu));
                    }
                    break;
                case AppsInfo.CATEGORY_DOWNLOAD:
                case AppsInfo.CATEGORY_FAVORITE:
                    mAppsCustomizeContent.setAppsToScreen(getAppsList(AppsInfo.getCagegory(), sortMenu));
                    break;
                case AppsInfo.CATEGORY_FOLDER:
                    mAppsCustomizeContent.setAppsToFolderScreen(mAppsList);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * User-mode dialog rows 0, 1 and 2 map to sort types 0, 2 and 1. getDialogValue is the inverse
     * mapping, so the checked row matches.
     */
    private DialogInterface.OnClickListener getUserSortListener() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        selectSortMenu(AppsInfo.SORT_USER);
                        if (dialog != null) dialog.dismiss();
                        break;
                    case 1:
                        selectSortMenu(AppsInfo.SORT_TIME);
                        if (dialog != null) dialog.dismiss();
                        break;
                    case 2:
                        selectSortMenu(AppsInfo.SORT_NAME);
                        if (dialog != null) dialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Other categories have two rows: row 0 maps to sort 2 and row 1 to sort 1.
     */
    private DialogInterface.OnClickListener getOtherSortListener() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        selectSortMenu(AppsInfo.SORT_TIME);
                        if (dialog != null) dialog.dismiss();
                        break;
                    case 1:
                        selectSortMenu(AppsInfo.SORT_NAME);
                        if (dialog != null) dialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * For example, sort 2 gives row 1 in user mode and row 0 otherwise. Any unlisted sort falls to
     * the last row.
     */
    private int getDialogValue(int sortType) {
        int retVal = 0;

        if (AppsInfo.isUserMode()) {
            if(sortType == AppsInfo.SORT_USER) {
                retVal = 0;
            } else if(sortType == AppsInfo.SORT_TIME) {
                retVal = 1;
            } else {
                retVal = 2;
            }
        } else {
            if(sortType == AppsInfo.SORT_TIME) {
                retVal = 0;
            } else {
                retVal = 1;
            }
        }

        return retVal;
    }

    /**
     * Returns null when no launcher is set. Like the remove-folder dialog, the managed dialog id
     * is removed when it closes, so it is rebuilt and checks the current sort at each showing.
     */
    public Dialog createSortDialog(final int id) {
        AlertDialog dialog = null;

        if (mLauncher != null) {
            DialogInterface.OnClickListener listener;
            if (AppsInfo.isUserMode()) {
                listener = getUserSortListener();
            } else {
                listener = getOtherSortListener();
            }

            int itemId = 2131296256;
            int dialogValue = getDialogValue(AppsInfo.getSortType());

            if (AppsInfo.isUserMode()) {
                itemId = 2131296256;
            } else if (AppsInfo.isDownLoadMode()) {
                itemId = 2131296257;
            } else if (AppsInfo.isFavoriteMode()) {
                itemId = 2131296258;
            } else if (AppsInfo.isFolderMode()) {
                itemId = 2131296259;
            }

            AlertDialog.Builder sortDialog = new AlertDialog.Builder(mContext)
                    .setTitle(2131493046)
                    .setSingleChoiceItems(itemId, dialogValue, listener);
            dialog = sortDialog.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface d) {
                    mLauncher.removeDialog(id);
                }
            });
        }
        return dialog;
    }

    /**
     * Every exit clears mRemoveAppsFolderInfo and removes the managed dialog, so it is rebuilt on
     * the next show. Removal happens only on OK.
     */
    public Dialog createRemoveFolderDialog(final int id) {
        AlertDialog alertDialog = null;

        if (mLauncher != null) {
            AlertDialog.Builder removeFolderDialog = new AlertDialog.Builder(mContext)
                    .setTitle(2131493024)
                    .setMessage(2131493025)

                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            mLauncher.removeDialog(id);
                            mRemoveAppsFolderInfo = null;
                        }
                    })

                    .setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mLauncher.removeDialog(id);
                            if (mRemoveAppsFolderInfo != null) {
                                mAppsCustomizeContent.removeFolder(mRemoveAppsFolderInfo);
                                mRemoveAppsFolderInfo = null;
                            }
                        }
                    })

                    .setNegativeButton(android.R.string.cancel, new Dialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            mLauncher.removeDialog(id);
                            mRemoveAppsFolderInfo = null;
                        }
                    });

            alertDialog = removeFolderDialog.create();
        }
        return alertDialog;
    }

    /**
     * Runs on the main-thread Handler after a delay. mLauncher must be set by then because run()
     * uses it without a check.
     */
    class ShowSoftInputRunnable implements Runnable {
        private View view;

        public ShowSoftInputRunnable(View v) {
            view = v;
        }

        public void run() {
            InputMethodManager imm = (InputMethodManager) mLauncher.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(view, 0);
        }
    }

}
