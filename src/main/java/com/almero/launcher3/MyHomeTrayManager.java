/*
 * Builds and drives a three-tab tray overlay (basic, custom, download) that is attached to the
 * launcher's drag layer. openMyHomeTray builds the TabHost lazily through createMyHomeTray, which
 * adds the tabs, hooks the listeners and finds the three MyHomeTray views; it then slides and
 * fades the overlay in. Each tab change closes the previously open tray, tracked in
 * mPreMyHomeTrayTab, and opens the selected one. Landscape adds the tabs in reverse order, so
 * logical index t sits at tab position 2 - t. closeMyHomeTray animates the overlay out and tears
 * everything down, nulling the fields so the next open rebuilds it; a tab requested by intent
 * through mEnterState is applied once on the next open.
 */
package com.almero.launcher3;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * MyHome Tray을 관리 한다
 * 
 */
public class MyHomeTrayManager {

    private static String TAG = "MyHomeTrayManager";

    /**
     * The trays shown under the basic, custom and download tabs; they are found in
     * createMyHomeTray and set to null when the tray is closed or destroyed.
     */
    private MyHomeTray mBasicTray;
    private MyHomeTray mCustomTray;
    private MyHomeTray mDownloadTray;
    private TextView mTabBasicTitle;
    private TextView mTabCustomTitle;
    private TextView mTabDownloadTitle;

    private TabHost mMyHomeTabHost;

    private Launcher mLauncher = null;
    private Workspace mWorkspace = null;
    private LauncherHelper mLauncherHelper = null;
    private WorkspaceHelper mWorkspaceHelper = null;
    /**
     * Logical index of the tray currently open (0 basic, 1 custom, 2 download), whatever the
     * orientation; the tab listener uses it to pick which tray to close.
     */
    private int mPreMyHomeTrayTab = 0;
    /**
     * Tab to select on the next open, using the same 0 to 2 logical indexes, or -1 when none is
     * pending; it is set from an intent and cleared by openMyHomeTray.
     */
    private int mEnterState = -1;

    /**
     * The launcher must already have its workspace, since the workspace helper is fetched here
     * without a null check.
     */
    MyHomeTrayManager(Launcher launcher) {
        mLauncher = launcher;
        mLauncherHelper = mLauncher.getLauncherHelper();
        mWorkspace = mLauncher.getWorkspace();
        mWorkspaceHelper = mWorkspace.getWorkspaceHelper();
    }

    private void createMyHomeTray() {
        Context context = mLauncher;
        Resources resources = mLauncher.getResources();

        // In portrait the workspace scrolling indicator is hidden while the tray is up;
        // closeMyHomeTray shows it again under the same condition.
        if (!mLauncherHelper.isLandscape()) {
            WorkspaceHelper wsHelper = null;
            if (mWorkspace != null) {
                wsHelper = mWorkspace.getWorkspaceHelper();
            }
            if (wsHelper != null) {
                wsHelper.hideScrollingIndicator(true);
            }
        }

        if (mLauncher != null) {
            mLauncher.hideScreenLockImage(true);
        }

        mMyHomeTabHost = (TabHost)View.inflate(context, R.layout.activity_myhometray, null);
        // On a TabHost inflated from a layout, setup() must run before addTab.
        mMyHomeTabHost.setup();

        // .. attach to root view
        mLauncher.getDragLayer().addView(mMyHomeTabHost, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mMyHomeTabHost.getTabWidget().setPadding(0, 0, 0, 0);

        // Load the tab animation
        Animation alphaAnimation = AnimationUtils.loadAnimation(context, R.anim.tabletmode_tab);
        // setFillAfter keeps the titles at the animation's end state once it finishes.
        alphaAnimation.setFillAfter(true);

        // create the subtabs
        LayoutInflater inflater = mLauncher.getLayoutInflater();

        // Each indicator is inflated with the tab widget for layout params but not attached, since
        // addTab attaches it. Landscape adds download, custom, basic, so position p holds logical
        // tray 2 - p; in portrait position and index match, and only the landscape titles get the
        // fade animation.
        View lLayout = inflater.inflate(R.layout.myhome_tab_indicator,
                mMyHomeTabHost.getTabWidget(), false);

        // 가로 모드일 경우는 오른쪽 탭부터
        if (mLauncherHelper.isLandscape()) {
            mTabDownloadTitle = (TextView)lLayout.findViewById(R.id.tv_title);
            mTabDownloadTitle.setText(resources.getString(R.string.myhome_tray_download_app_title));
            mTabDownloadTitle.setAnimation(alphaAnimation);
            mMyHomeTabHost.addTab(mMyHomeTabHost.newTabSpec("download").setIndicator(lLayout).setContent(R.id.tray_download));
        } else {
            mTabBasicTitle = (TextView)lLayout.findViewById(R.id.tv_title);
            mTabBasicTitle.setText(resources.getString(R.string.myhome_tray_basic_title));
            mMyHomeTabHost.addTab(mMyHomeTabHost.newTabSpec("basic").setIndicator(lLayout).setContent(R.id.tray_basic));
        }

        lLayout = inflater.inflate(R.layout.myhome_tab_indicator,
                mMyHomeTabHost.getTabWidget(), false);
        if (mLauncherHelper.isLandscape()) {
            // 가로 모드일 경우는 오른쪽 탭부터
            mTabCustomTitle = (TextView)lLayout.findViewById(R.id.tv_title);
            mTabCustomTitle.setText(resources.getString(R.string.myhome_tray_custom_title));
            mTabCustomTitle.setAnimation(alphaAnimation);
            mMyHomeTabHost.addTab(mMyHomeTabHost.newTabSpec("custom").setIndicator(lLayout).setContent(R.id.tray_custom));
        } else {
            mTabCustomTitle = (TextView)lLayout.findViewById(R.id.tv_title);
            mTabCustomTitle.setText(resources.getString(R.string.myhome_tray_custom_title));
            mMyHomeTabHost.addTab(mMyHomeTabHost.newTabSpec("custom").setIndicator(lLayout).setContent(R.id.tray_custom));
        }

        lLayout = inflater.inflate(R.layout.myhome_tab_indicator,
                mMyHomeTabHost.getTabWidget(), false);
        if (mLauncherHelper.isLandscape()) {
            // 가로 모드일 경우는 오른쪽 탭부터
            mTabBasicTitle = (TextView)lLayout.findViewById(R.id.tv_title);
            mTabBasicTitle.setText(resources.getString(R.string.myhome_tray_basic_title));
            mTabBasicTitle.setAnimation(alphaAnimation);
            mMyHomeTabHost.addTab(mMyHomeTabHost.newTabSpec("basic").setIndicator(lLayout).setContent(R.id.tray_basic));
        } else {
            mTabDownloadTitle = (TextView)lLayout.findViewById(R.id.tv_title);
            mTabDownloadTitle.setText(resources.getString(R.string.myhome_tray_download_app_title));
            mMyHomeTabHost.addTab(mMyHomeTabHost.newTabSpec("download").setIndicator(lLayout).setContent(R.id.tray_download));
        }

        // add listener to throw event when full view
        ViewGroup fullView = (ViewGroup)mMyHomeTabHost.findViewById(R.id.myhome_fullview);
        fullView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startFullView();
            }
        });

        // set listener to tab change
        mMyHomeTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // The previously open tray is closed before the new one opens. In the basic branch
                // any previous index other than 1 closes the download tray, and the other two
                // branches likewise treat anything but 0 as the remaining tray; setTrayMode gets
                // the logical index.
                if (tabId.equals("basic")) {
                    if (mPreMyHomeTrayTab == 1) {
                        mCustomTray.closeTray();
                    } else {
                        mDownloadTray.closeTray();
                    }
                    mBasicTray.setTrayMode(0);
                    mBasicTray.openTray();
                    mPreMyHomeTrayTab = 0;
                    
                } else if (tabId.equals("custom")) {
                    if (mPreMyHomeTrayTab == 0) {
                        mBasicTray.closeTray();
                    } else {
                        mDownloadTray.closeTray();
                    }
                    mCustomTray.setTrayMode(1);
                    mCustomTray.openTray();
                    mPreMyHomeTrayTab = 1;
                    
                } else if (tabId.equals("download")) {
                    if (mPreMyHomeTrayTab == 0) {
                        mBasicTray.closeTray();
                    } else {
                        mCustomTray.closeTray();
                    }
                    mDownloadTray.setTrayMode(2);
                    mDownloadTray.openTray();
                    mPreMyHomeTrayTab = 2;
                }
            }
        });

        // The three tray views live inside the tab content container, so addMyHomeTray looks them
        // up there.
        ViewGroup tabContentView = (ViewGroup)mMyHomeTabHost.findViewById(android.R.id.tabcontent);
        addMyHomeTray(tabContentView);

        // addMyHomeTray has opened the basic tray, so the listener must start from index 0.
        int preTab = mPreMyHomeTrayTab;
        mPreMyHomeTrayTab = 0;

        // Landscape opens on position 1, which is custom in both orders. Portrait restores the
        // last tray: for example, preTab 1 selects custom, and the listener, seeing index 0,
        // closes basic and opens custom. With preTab 0, basic is already open.
        if (mLauncherHelper.isLandscape()) {
            mMyHomeTabHost.setCurrentTab(1);
        } else {
            mMyHomeTabHost.setCurrentTab(preTab);
        }
    }

    public TabHost getTabHost() {
        return mMyHomeTabHost;
    }

    public void openMyHomeTray() {
        mLauncher.getDragLayer().performHapticFeedback(Haptic.BUTTON_CLICK);

        // The TabHost is built on first open and again after each close, because the close path
        // nulls it.
        if (mMyHomeTabHost == null) {
            createMyHomeTray();
        }

        final int enterState = mEnterState;
        // Visibility is set when the animation starts, so the TabHost and the current tab's tray
        // appear just as the fade-in begins.
        Animator.AnimatorListener openAnimatorListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
                if (mMyHomeTabHost != null) {
                    mMyHomeTabHost.setVisibility(View.VISIBLE);
                    MyHomeTray tab = getTray();
                    if (tab != null) {
                        tab.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        };

        // The overlay starts 100 pixels off along its slide axis (x in landscape, y in portrait)
        // and fully transparent, then animates to position 0 and full opacity over 200 ms;
        // closeMyHomeTray reverses this.
        if (mLauncherHelper.isLandscape()) {
            mMyHomeTabHost.setX(100);
            mMyHomeTabHost.setAlpha(0.0f);

            if (mMyHomeTabHost != null)
                mMyHomeTabHost.animate().alpha(1.0f).x(0.0f).setDuration(200).setListener(openAnimatorListener);
        } else {
            mMyHomeTabHost.setY(100);
            mMyHomeTabHost.setAlpha(0.0f);

            if (mMyHomeTabHost != null)
                mMyHomeTabHost.animate().alpha(1.0f).y(0.0f).setDuration(200).setListener(openAnimatorListener);
        }

        // A pending enter state is applied once and then cleared. Landscape maps it through 2 -
        // index, so download (2) selects position 0 and basic (0) selects position 2.
        if (mMyHomeTabHost != null && mEnterState != -1) {
            mMyHomeTabHost.setCurrentTab(mLauncherHelper.isLandscape() ? 2 - mEnterState : mEnterState);
            mEnterState = -1;
        }

    }

    /**
     * Opens the basic tray in mode 0 as soon as the trays are found, so a fresh build starts with
     * basic open; createMyHomeTray resets mPreMyHomeTrayTab to 0 to match.
     */
    private void addMyHomeTray(View insideView) {
        mBasicTray = (MyHomeTray) insideView.findViewById(R.id.tray_basic);
        mCustomTray = (MyHomeTray) insideView.findViewById(R.id.tray_custom);
        mDownloadTray = (MyHomeTray) insideView.findViewById(R.id.tray_download);
        mBasicTray.setTrayMode(0);
        mBasicTray.openTray();
    }

    /**
     * MyHome Tray를 닫는다.
     */
    public void closeMyHomeTray() {
        if (!mLauncherHelper.isLandscape()) {
            WorkspaceHelper wsHelper = null;
            if (mWorkspace != null) {
                wsHelper = mWorkspace.getWorkspaceHelper();
            }
            if (wsHelper != null) {
                wsHelper.showScrollingIndicator(true);
            }
        }

        Animator.AnimatorListener closeAnimatorListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            // All teardown waits for the close animation to end. Afterwards the trays and the
            // TabHost are null, so a later openMyHomeTray rebuilds them, and
            // updateMyHomeTrayContents does nothing until then.
            @Override
            public void onAnimationEnd(Animator animation) {
                // Detaches the trays from the tab content and clears the tab listener and the tabs
                // before the trays are closed and released below.
                releaseMyHomeTabHost();

                // 탭 안에 있는 myhome 트레이 내용도 cleanup
                mBasicTray.closeTray();
                mBasicTray.releaseMemory();
                mBasicTray = null;
                mCustomTray.closeTray();
                mCustomTray.releaseMemory();
                mCustomTray = null;
                mDownloadTray.closeTray();
                mDownloadTray.releaseMemory();
                mDownloadTray = null;

                mMyHomeTabHost.setVisibility(View.GONE);
                mMyHomeTabHost.removeAllViews();
                RecycleUtils.recursiveRecycle(mMyHomeTabHost);
                ((ViewManager) mMyHomeTabHost.getParent()).removeView(mMyHomeTabHost);
                mMyHomeTabHost = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        };

        // With no TabHost nothing is animated, so the teardown in onAnimationEnd does not run,
        // while the hotseat and screen lock steps below still do.
        if (mLauncherHelper.isLandscape()) {
            if (mMyHomeTabHost != null)
                mMyHomeTabHost.animate().alpha(0.0f).x(100.0f).setDuration(200).setListener(closeAnimatorListener);
        } else {
            if (mMyHomeTabHost != null)
                mMyHomeTabHost.animate().alpha(0.0f).y(100.0f).setDuration(200).setListener(closeAnimatorListener);
        }

        mLauncher.showHotseat(true);
        mLauncher.showScreenLockImage(false);

        if (!mLauncher.getIshomeScreenLockSub()) {
            mLauncher.setIsHomeScreenLockSub(true);
        }
    }

    /**
     * Full View 로 보여준다
     */
    public void startFullView() {
        if (mMyHomeTabHost != null)
            mMyHomeTabHost.setPressed(false);

        // A result of -1 skips launching the design file list activity; the tray and hotseat
        // changes in animFullView happen either way.
        int iDefaultLocation = mLauncher.mDesignHomeHelper.getMyHomeTrayIndex();
        if (iDefaultLocation != -1) {
            mLauncher.mDesignHomeHelper.startDesignFileListActivity(mLauncher, iDefaultLocation);
        }

        animFullView(true);
    }

    /**
     * Full view 시작/종료 시 Tray와 Hotseat 처리
     * 
     * @param bRunAnim Full view 진입 여부
     */
    public void animFullView(boolean bRunAnim) {
        if (bRunAnim) {
            mLauncherHelper.closeTray(false);
            mLauncher.showHotseat(false);
        } else {
            // Full View 종료시 Tray Open 한다
            mLauncherHelper.openTray();
            mLauncher.hideHotseat(false);
        }
    }

    /**
     * MyHome Tray Contents 를 업테이트 한다
     * 
     * @param decoType custom, download
     * @param bsList MyHome Tray에 업데이트할 Icon List
     */
    public void updateMyHomeTrayContents(String decoType, ArrayList<DecoItemInfo> bsList,
            DesignHomeHelper.DesignFileListState designFileListState) {

        // Only the custom and download trays take updates. Basic or any other type returns at
        // once, a null tray (before the first open or after a close) is skipped, and decoType must
        // be non-null.
        MyHomeTray targetTray = null;
        if (decoType.equals("custom"))
            targetTray = mCustomTray;
        else if (decoType.equals("download"))
            targetTray = mDownloadTray;
        else
            return;

        if (targetTray != null) {
            targetTray.updateContents(decoType, bsList, designFileListState);
        }
    }

    /**
     * 강제로 Tab을 change 한다
     * 
     * @param decoType custom, download
     */
    public void changeTrayTab(String decoType) {
        // Unknown types fall back to basic (0). The index is mapped for landscape as in
        // openMyHomeTray, so custom stays at position 1 and download moves to position 0.
        int tab = 0;
        if (decoType.equals("custom")) {
            tab = 1;
        } else if (decoType.equals("download")) {
            tab = 2;
        }

        if (mMyHomeTabHost != null) {
            mMyHomeTabHost.setCurrentTab(mLauncherHelper.isLandscape() ? 2 - tab : tab);
        }
    }

    /**
     * Does nothing when the TabHost is null; the title views are recycled here, while the caller
     * recycles the TabHost itself.
     */
    private void releaseMyHomeTabHost() {
        if (mMyHomeTabHost != null) {
            ViewGroup tabContentView = (ViewGroup)mMyHomeTabHost.findViewById(android.R.id.tabcontent);
            if (tabContentView != null) {
                tabContentView.removeView(mBasicTray);
                tabContentView.removeView(mCustomTray);
                tabContentView.removeView(mDownloadTray);
            }
            mMyHomeTabHost.setOnTabChangedListener(null);
            mMyHomeTabHost.animate().setListener(null);
            mMyHomeTabHost.clearAllTabs();

            RecycleUtils.recursiveRecycle(mTabBasicTitle);
            RecycleUtils.recursiveRecycle(mTabCustomTitle);
            RecycleUtils.recursiveRecycle(mTabDownloadTitle);
        }
    }

    /**
     * Tears down at once with no animation. Unlike the close path, it neither calls closeTray or
     * releaseMemory on the trays nor restores the scrolling indicator, hotseat or screen lock
     * image.
     */
    public void destroyMyHomeTray() {
        if (mMyHomeTabHost != null) {
            mMyHomeTabHost.setVisibility(View.GONE);
            mMyHomeTabHost.removeAllViews();
        }
        RecycleUtils.recursiveRecycle(mMyHomeTabHost);
        mMyHomeTabHost = null;

        mBasicTray = null;
        mCustomTray = null;
        mDownloadTray = null;
    }

    /**
     * Returns the tray for the selected tab's tag, or null when the TabHost has not been built or
     * has been released.
     */
    public MyHomeTray getTray() {
        MyHomeTray targetTray = null;
        if (mMyHomeTabHost != null) {
            String tabTag = mMyHomeTabHost.getCurrentTabTag();
            if (tabTag.equals("basic")) {
                targetTray = mBasicTray;
            } else if (tabTag.equals("custom")) {
                targetTray = mCustomTray;
            } else if (tabTag.equals("download")) {
                targetTray = mDownloadTray;
            }
        }

        return targetTray;
    }

    /**
     * True only while a download entry is pending, that is, between setMyHomeTrayEnterState and
     * the next openMyHomeTray.
     */
    public boolean isDownloadEnterState() {
        if (mEnterState == 2)
            return true;
        else
            return false;
    }

    public void setMyHomeTrayEnterState(Intent intent) {
        if (intent == null)
            return;

        // Offsets map to logical tabs: 2000 to download, 1000 to custom, and 0 to 999 to basic.
        // Any other value, such as the -1 default when the extra is absent or 1500, leaves the
        // pending state unchanged.
        int DesignHomeOffset = intent.getIntExtra("design_list_offset", -1);

        if (DesignHomeOffset == 2000) {
            mEnterState = 2; // Download Icon
        } else if (DesignHomeOffset == 1000) {
            mEnterState = 1; // Custom Icon
        } else if (DesignHomeOffset >= 0 && DesignHomeOffset < 1000) {
            mEnterState = 0; // Basic Icon
        }
    }

    public void resumeMyHomeTray() {
        // Runs only with a pending enter state and a workspace that has finished loading;
        // mEnterState is not cleared here but on the next openMyHomeTray.
        if (mEnterState != -1) {
            if (!mLauncher.isWorkspaceLoading()) {
                mLauncherHelper.setTrayMode(3);
                mLauncher.enterSpringLoadedAddMode();
            }
        }
    }
}
