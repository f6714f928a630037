package com.almero.launcher3;

import android.view.View;

import java.util.ArrayList;

/**
 * The folder opened in the drawer. While it is open AppsCustomizePagedView shows its apps and an
 * add button instead of the drawer items.
 */
public class AppsFolder {
    /** Set when apps were dropped into the folder while it was open. */
    public boolean mIconFolderDrop;
    /** When set, closing the folder writes the drawer positions again (apps left the pages). */
    public boolean mNeedUpdatePageViewWhenFolderClosed;
    /** Whether the paged icons animate when the folder closes; the drawer does not animate them. */
    public boolean mNeedPagedIconAnimation;

    private final AppsCustomizePagedView mPagedView;
    private final AppsFolderInfo mInfo;
    private View mAddButton;

    AppsFolder(AppsCustomizePagedView pagedView, AppsFolderInfo info) {
        mPagedView = pagedView;
        mInfo = info;
    }

    public AppsFolderInfo getInfo() {
        return mInfo;
    }

    /**
     * Appends the apps not yet in the folder, saves the folder's members and shows them.
     */
    public void addAppsListToFolder(ArrayList<AppInfo> apps) {
        if (apps == null) {
            return;
        }
        for (AppInfo app : apps) {
            if (app != null && AppsManager.findAppByComponent(mInfo.contents, app) < 0) {
                app.appIconInfo = 2;
                mInfo.contents.add(app);
            }
        }
        AppsManager appsManager = mPagedView.getAppsManager();
        if (appsManager != null) {
            appsManager.updateFolderApps(mInfo.folderSequence, mInfo.contents);
        }
        mPagedView.onFolderContentsChanged(this);
    }

    public int getAppCount() {
        return mInfo.contents.size();
    }

    public void requestFocusAddButton() {
        if (mAddButton != null) {
            mAddButton.requestFocus();
        }
    }

    void setAddButton(View addButton) {
        mAddButton = addButton;
    }
}
