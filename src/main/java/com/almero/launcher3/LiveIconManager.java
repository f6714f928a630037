/*
 * Drives animated launcher icons. It keeps a map from each component's short string to its
 * animation frames, filled when the database helper's query completes, and uses that map to start
 * or stop frame animations on workspace icons. Callers post start or stop requests through
 * startLiveIconAnimation and stopLiveIconAnimation, which encode the scope and target into a
 * message on an internal Handler. handleMessage then runs one of two walkers, which visit every
 * child of the current page's containers or of all containers. init must run first, since it binds
 * the launcher, workspace, database helper and handler. Before init, and while the map is null or
 * empty, the start, stop and icon queries do nothing.
 */
package com.almero.launcher3;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class LiveIconManager {
    private Context mContext = null;

    private Launcher mLauncher = null;

    private Workspace mWorkspace = null;
    private PanelManager mPanelManager = null;

    private LiveIconDbHelper mLiveIconDbHelper;
    /**
     * Keyed by ComponentName.toShortString(), since every lookup here builds its key that way. It
     * stays null until the first query completes, and the query callback replaces it wholesale
     * rather than merging into it.
     */
    public HashMap<String, Drawable[]> mLiveIconAnimationHashMap = null;

    /**
     * One-shot flag. When it is set, the next start walk that meets a folder with a non-null
     * Folder starts live icons inside that folder and clears the flag, so later folders in the
     * same walk are skipped.
     */
    private boolean mbRunAnimationIncludeFolder = false;

    public LiveIconManager(Context context) {
        mContext = context;
    }

    /**
     * Must run before the other methods, on a thread with a Looper. The no-argument Handler built
     * here binds to the calling thread's Looper, so every start and stop request is later handled
     * on that thread. The mLiveIconAnimationSelfHandler field holds the strong reference that
     * keeps the handler alive.
     */
    public void init(Launcher launcher) {
        mLauncher = launcher;
        mWorkspace = mLauncher.getWorkspace();
        mPanelManager = mLauncher.mPanelManager;

        LauncherAppState app = LauncherAppState.getInstance();
        mLiveIconDbHelper = app.setLauncherForLiveIconDbHelper(mLauncher);

        // for LiveIcon Animation
        mLiveIconAnimationSelfHandlerReference = new WeakReference<LiveIconAnimationSelfHandler>(new LiveIconAnimationSelfHandler());
        mLiveIconAnimationSelfHandler = mLiveIconAnimationSelfHandlerReference.get();
    }

    /**
     * Requires init first, because mLiveIconDbHelper is set there; otherwise it does nothing. It
     * starts the helper with -1, -1 and registers a callback that publishes the helper's map once
     * the query finishes. Until that callback runs, the checks and walks below have nothing to act
     * on.
     */
    public void initLiveIconDbHelper() {
        if (mLiveIconDbHelper != null) {
            mLiveIconDbHelper.startLiveIconHandler(-1, -1);
            mLiveIconDbHelper.setOnLiveIconQueryCompletedCallback(new LiveIconDbHelper.OnLiveIconQueryCompletedCallback() {
                @Override
                public void onQueryCompleted() {
                    if (mLiveIconDbHelper != null) {
                        mLiveIconAnimationHashMap = mLiveIconDbHelper.getLiveIconHashMap();
                    }
                }
            });
        }
    }

    /**
     * Only the start walker reads this flag, and it clears the flag itself.
     */
    public void setStartLiveIconInclueFolder(boolean bSet) {
        mbRunAnimationIncludeFolder = bSet;
    }

    /**
     * Forwards the delay and period unchanged to the helper; it is a no-op before init.
     */
    public void startLiveIconDBHandler(long delayed, long period) {
        if (mLiveIconDbHelper != null) {
            mLiveIconDbHelper.startLiveIconHandler(delayed, period);
        }
    }

    /**
     * Returns true only when all of these hold: the shortcut has a component, the map is loaded,
     * the component's short string passes isValidPackageForLiveIcon, the icon is not a text icon,
     * and the key maps to at least one frame. Example: a map entry holding an empty array yields
     * false.
     */
    public boolean checkLiveIconEnabled(ShortcutInfo info, ShortcutIcon icon) {
        if (info != null && info.intent != null && info.intent.getComponent() != null) {
            if (icon != null) {

                if (mLiveIconAnimationHashMap == null || mLiveIconAnimationHashMap.size() < 1) {
                    return false;
                }

                String compareCN = info.intent.getComponent().toShortString();
                if (!mLauncher.getLauncherHelper().isValidPackageForLiveIcon(compareCN)) {
                    return false;
                }

                if (!mLiveIconAnimationHashMap.isEmpty()) {
                    if (mLiveIconAnimationHashMap.containsKey(compareCN) && !icon.isTextIcon()) {
                        WeakReference<Drawable[]> animFrameDRef = new WeakReference<Drawable[]>(mLiveIconAnimationHashMap.get(compareCN));
                        Drawable[] animFrame = animFrameDRef.get();

                        if (animFrame != null && animFrame.length >= 1) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Hands the component's frames to the icon without starting them. Unlike checkLiveIconEnabled,
     * it does not consult isValidPackageForLiveIcon. A missing key or an empty array leaves the
     * icon untouched.
     */
    public void setLiveIcon(ShortcutInfo info, ShortcutIcon icon) {
        if (info != null && info.intent != null && info.intent.getComponent() != null) {
            if (icon != null) {

                if (mLiveIconAnimationHashMap == null || mLiveIconAnimationHashMap.size() < 1) {
                    return;
                }

                if (icon.isTextIcon()) {
                    return;
                }

                String compareCN = info.intent.getComponent().toShortString();
                WeakReference<Drawable[]> animFrameDRef = new WeakReference<Drawable[]>(mLiveIconAnimationHashMap.get(compareCN));
                Drawable[] animFrame = animFrameDRef.get();

                if (animFrame != null && animFrame.length >= 1) {
                    icon.setAnimFrame(animFrame);
                }
            }
        }
    }

    // internal async handler for live icon animation
    private WeakReference<LiveIconAnimationSelfHandler> mLiveIconAnimationSelfHandlerReference;
    /**
     * Strong reference to the handler, null until init; that null is what makes
     * startLiveIconAnimation and stopLiveIconAnimation no-ops before then.
     */
    private LiveIconAnimationSelfHandler mLiveIconAnimationSelfHandler;
    /**
     * Message codes. The two plain START codes act on the current page and the ALL_SCREEN ones on
     * every container. The _ALL suffix means no target, so every mapped icon is considered. The
     * STOP codes pick the current page or all screens.
     */
    private static final int START_LIVE_ICON_INTERNAL        = 0;
    private static final int START_LIVE_ICON_INTERNAL_ALL    = 1;
    private static final int START_LIVE_ICON_ALL_SCREEN_INTERNAL     = 2;
    private static final int START_LIVE_ICON_ALL_SCREEN_INTERNAL_ALL = 3;
    private static final int STOP_LIVE_ICON_CURRENT_PAGE     = 4;
    private static final int STOP_LIVE_ICON_ALL_SCREEN       = 5;

    /**
     * START messages: arg2 == 1 means match by component name, otherwise by ShortcutInfo equality.
     * The page sent in arg1 is not read; the workspace's current page at delivery time is used.
     * STOP messages carry the setOriginalIcon flag in arg1.
     */
    private class LiveIconAnimationSelfHandler extends Handler {
        /**
         * Decodes the message, then runs a walker synchronously on the handler's thread. START
         * codes ending in _ALL ignore obj and arg2, and unknown codes are dropped.
         */
        @Override
        public void handleMessage(Message msg) {
            ShortcutInfo targetInfo = null;
            boolean bFindByComponentName = false;
            boolean bSetOriginalIcon = false;

            switch (msg.what) {
                case START_LIVE_ICON_INTERNAL:
                    if (msg != null) {
                        if (msg.obj instanceof ShortcutInfo) {
                            targetInfo = ((ShortcutInfo) msg.obj);
                        }

                        if (targetInfo != null) {
                            if (msg.arg2 == 1) {
                                bFindByComponentName = true;
                            } else {
                                bFindByComponentName = false;
                            }
                        }
                    }
                    startLiveIconAnimationInternal(mWorkspace.getCurrentPage(), targetInfo, bFindByComponentName);
                    break;

                case START_LIVE_ICON_INTERNAL_ALL:
                    targetInfo = null;
                    bFindByComponentName = false;
                    startLiveIconAnimationInternal(mWorkspace.getCurrentPage(), targetInfo, bFindByComponentName);
                    break;

                case START_LIVE_ICON_ALL_SCREEN_INTERNAL:
                    if (msg != null) {
                        if (msg.obj instanceof ShortcutInfo) {
                            targetInfo = ((ShortcutInfo) msg.obj);
                        }

                        if (targetInfo != null) {
                            if (msg.arg2 == 1) {
                                bFindByComponentName = true;
                            } else {
                                bFindByComponentName = false;
                            }
                        }
                    }
                    // -1 makes the walker take all containers instead of one page.
                    startLiveIconAnimationInternal(-1, targetInfo, bFindByComponentName);
                    break;

                case START_LIVE_ICON_ALL_SCREEN_INTERNAL_ALL:
                    targetInfo = null;
                    bFindByComponentName = false;
                    startLiveIconAnimationInternal(-1, targetInfo, bFindByComponentName);
                    break;

                // Stops animations on the current page.
                case STOP_LIVE_ICON_CURRENT_PAGE:
                    if (msg != null && msg.arg1 == 1) {
                        bSetOriginalIcon = true;
                    }
                    stopLiveIconAnimationInternal(mWorkspace.getCurrentPage(), bSetOriginalIcon);
                    break;

                case STOP_LIVE_ICON_ALL_SCREEN:
                    if (msg != null && msg.arg1 == 1) {
                        bSetOriginalIcon = true;
                    }
                    stopLiveIconAnimationInternal(-1, bSetOriginalIcon);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Drops every queued start and stop message, so only the request about to be posted stays
     * pending; messages already delivered are unaffected.
     */
    private void resetLiveIconAnimationHandler() {
        if (mLiveIconAnimationSelfHandler != null) {
            mLiveIconAnimationSelfHandler.removeMessages(START_LIVE_ICON_INTERNAL);
            mLiveIconAnimationSelfHandler.removeMessages(START_LIVE_ICON_INTERNAL_ALL);
            mLiveIconAnimationSelfHandler.removeMessages(START_LIVE_ICON_ALL_SCREEN_INTERNAL);
            mLiveIconAnimationSelfHandler.removeMessages(START_LIVE_ICON_ALL_SCREEN_INTERNAL_ALL);
            mLiveIconAnimationSelfHandler.removeMessages(STOP_LIVE_ICON_CURRENT_PAGE);
            mLiveIconAnimationSelfHandler.removeMessages(STOP_LIVE_ICON_ALL_SCREEN);
        }
    }

    /**
     * Picks a message code from the page's sign and the target. page < 0 means all screens, a null
     * target means all mapped icons, and arg2 is 1 only for component matching. Example: page 2
     * with a target and findByComponetName true posts START_LIVE_ICON_INTERNAL with arg1 2 and
     * arg2 1, delivered after delayed milliseconds.
     */
    public void startLiveIconAnimation(int page, ShortcutInfo targetInfo, boolean findByComponetName, long delayed) {
        if (mLiveIconAnimationSelfHandler != null) {
            Message msg = null;

            // Component-matched starts keep earlier pending requests, so several targeted starts
            // can queue together. Every other start cancels everything pending, including a
            // pending stop.
            if (!findByComponetName) {
                resetLiveIconAnimationHandler();
            }

            // Example: page -1 with a null target posts START_LIVE_ICON_ALL_SCREEN_INTERNAL_ALL,
            // which starts animations across all screens.
            if (page < 0) {
                if (targetInfo != null) {
                    if (findByComponetName) {
                        msg = mLiveIconAnimationSelfHandler.obtainMessage(START_LIVE_ICON_ALL_SCREEN_INTERNAL, -1, 1, targetInfo);
                    } else {
                        msg = mLiveIconAnimationSelfHandler.obtainMessage(START_LIVE_ICON_ALL_SCREEN_INTERNAL, -1, 0, targetInfo);
                    }
                } else {
                    msg = mLiveIconAnimationSelfHandler.obtainMessage(START_LIVE_ICON_ALL_SCREEN_INTERNAL_ALL, -1, 0, null);
                }
            } else {
                if (targetInfo != null) {
                    if (findByComponetName) {
                        msg = mLiveIconAnimationSelfHandler.obtainMessage(START_LIVE_ICON_INTERNAL, page, 1, targetInfo);
                    } else {
                        msg = mLiveIconAnimationSelfHandler.obtainMessage(START_LIVE_ICON_INTERNAL, page, 0, targetInfo);
                    }
                } else {
                    msg = mLiveIconAnimationSelfHandler.obtainMessage(START_LIVE_ICON_INTERNAL_ALL, page, 0, null);
                }
            }
            mLiveIconAnimationSelfHandler.sendMessageDelayed(msg, delayed);
        }
    }

    /**
     * Always clears pending requests first, so a stop supersedes any queued start. arg1 carries
     * setOriginalIcon as 1 or 0. The page placed in arg2 is not read by the handler, which uses
     * the current page instead.
     */
    public void stopLiveIconAnimation(int page, boolean setOriginalIcon, long delayed) {
        if (mLiveIconAnimationSelfHandler != null) {
            Message msg = null;
            resetLiveIconAnimationHandler();

            if (page < 0) {
                msg = mLiveIconAnimationSelfHandler.obtainMessage(STOP_LIVE_ICON_ALL_SCREEN, (setOriginalIcon ? 1 : 0), -1);
            } else {
                msg = mLiveIconAnimationSelfHandler.obtainMessage(STOP_LIVE_ICON_CURRENT_PAGE, (setOriginalIcon ? 1 : 0), page);
            }
            mLiveIconAnimationSelfHandler.sendMessageDelayed(msg, delayed);
        }
    }

    /**
     * Walks the chosen containers' children. For each shortcut with a component, it either sets
     * the frames and starts animating, or, when the entry fails the checks, stops a running
     * animation and reapplies the normal icon from the icon cache. Icons whose component is not a
     * map key, or that do not match the target, are skipped untouched.
     */
    private void startLiveIconAnimationInternal(int page, ShortcutInfo targetInfo, boolean findByComponetName) {
        if (mLauncher == null || mWorkspace == null || mPanelManager == null) {
            return;
        }

        // Nothing to do until the query callback has published a non-empty map.
        if (mLiveIconAnimationHashMap == null || mLiveIconAnimationHashMap.size() < 1) {
            return;
        }

        ShortcutAndWidgetContainer layout;
        Drawable[] aniFrame;
        String compareCN;
        boolean bAllScreen = false;
        boolean bNeedToBeStarted = false;

        // Locks the map instance read here, the same object the stop walker locks, so the two
        // walks never interleave on that instance.
        synchronized (mLiveIconAnimationHashMap) {
            if (page < 0) {
                bAllScreen = true;
            }

            ArrayList<ShortcutAndWidgetContainer> childrenLayouts = null;

            if (bAllScreen) {
                childrenLayouts = mWorkspace.getAllShortcutAndWidgetContainers();
            } else {
                childrenLayouts = mWorkspace.getShortcutAndWidgetContainerWithoutSecretPanel(page, true);
            }

            if (childrenLayouts != null && childrenLayouts.size() >= 1) {
                int childCount = childrenLayouts.size();

                for (int j = 0; j < childCount; j++) {
                    layout = childrenLayouts.get(j);
                    int count = layout.getChildCount();

                    for (int i = 0; i < count; i++) {
                        View view = layout.getChildAt(i);
                        Object tag = view.getTag();

                        // Folder tags are handled in the else branch below; any other tag is
                        // ignored.
                        if (tag instanceof ShortcutInfo) {
                            ShortcutInfo info = (ShortcutInfo) tag;
                            bNeedToBeStarted = false;
                            compareCN = null;

                            if (info != null) {
                                ComponentName cn = (info.intent == null ? null: info.intent.getComponent());
                                if (cn != null) {
                                    // A view tagged with a ShortcutInfo is assumed to be a
                                    // ShortcutIcon; any other view type would throw
                                    // ClassCastException here.
                                    ShortcutIcon icon = (ShortcutIcon) view;
                                    aniFrame = null;

                                    if (targetInfo == null) {
                                        compareCN = cn.toShortString();
                                        if (mLiveIconAnimationHashMap.containsKey(compareCN)) {
                                            bNeedToBeStarted = true;
                                            aniFrame = mLiveIconAnimationHashMap.get(compareCN);
                                        } else {
                                            continue;
                                        }
                                    } else {
                                        // With findByComponetName, any icon launching the same
                                        // component matches, so copies of one app on several pages
                                        // all start. Otherwise only the icon whose ShortcutInfo
                                        // equals the target matches.
                                        if (findByComponetName ? cn.equals((targetInfo.intent == null? null : targetInfo.intent.getComponent())) : targetInfo.equals(info)) {
                                            compareCN = cn.toShortString();
                                            if (mLiveIconAnimationHashMap.containsKey(compareCN)) {
                                                bNeedToBeStarted = true;
                                                aniFrame = mLiveIconAnimationHashMap.get(compareCN);
                                            } else {
                                                continue;
                                            }
                                        } else {
                                            continue;
                                        }
                                    }

                                    // A key with an empty frame array, or a package rejected by
                                    // isValidPackageForLiveIcon, sends the icon to the
                                    // stop-and-restore branch below.
                                    if (bNeedToBeStarted) {
                                        if (aniFrame != null && aniFrame.length >= 1 && mLauncher.getLauncherHelper().isValidPackageForLiveIcon(compareCN)) {
                                            bNeedToBeStarted = true;
                                        } else {
                                            bNeedToBeStarted = false;
                                        }
                                    }

                                    if (bNeedToBeStarted) {
                                        if (aniFrame != null) {
                                            icon.setAnimFrame(aniFrame);
                                            icon.startLiveIconAnimation();
                                        }
                                    } else {
                                        // A non-null mLiveIconAnimation is taken as "currently
                                        // animating"; only then is the icon stopped and rebuilt
                                        // from its ShortcutInfo.
                                        if (icon.mLiveIconAnimation != null) {
                                            icon.stopLiveIconAnimation();
                                            icon.applyFromShortcutInfo(info, mLauncher.getIconCache());
                                        }
                                    }
                                }
                            }
                        } else if (tag instanceof FolderInfo) {
                            FolderInfo folderInfo = (FolderInfo) tag;
                            FolderIcon folderIcon = (FolderIcon)view;

                            // Closed folders redraw their preview on every start walk, whether or
                            // not the flag is set.
                            if (!folderInfo.opened) {
                                folderIcon.updateIcon();
                            }

                            if (mbRunAnimationIncludeFolder && folderIcon.getFolder() != null) {
                                Folder folder = folderIcon.getFolder();
                                folder.startLiveIconInFolder(null);
                                setStartLiveIconInclueFolder(false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors the start walker, but only touches icons whose component is a map key and whose
     * mLiveIconAnimation is non-null; folders are not visited.
     */
    private void stopLiveIconAnimationInternal(int page, boolean setOriginalIcon) {
        if (mLauncher == null || mWorkspace == null || mPanelManager == null) {
            return;
        }

        if (mLiveIconAnimationHashMap == null || mLiveIconAnimationHashMap.size() < 1) {
            return;
        }

        boolean bAllScreen = false;
        synchronized (mLiveIconAnimationHashMap) {
            if (page < 0) {
                bAllScreen = true;
            }

            ArrayList<ShortcutAndWidgetContainer> childrenLayouts = null;

            if (bAllScreen) {
                childrenLayouts = mWorkspace.getAllShortcutAndWidgetContainers();
            } else {
                childrenLayouts = mWorkspace.getShortcutAndWidgetContainerWithoutSecretPanel(page, true);
            }

            if (childrenLayouts != null && childrenLayouts.size() >= 1) {
                int childCount = childrenLayouts.size();

                for (int j = 0; j < childCount; j++) {
                    ShortcutAndWidgetContainer layout = childrenLayouts.get(j);
                    int count = layout.getChildCount();

                    for (int i = 0; i < count; i++) {
                        View view = layout.getChildAt(i);
                        Object tag = view.getTag();

                        if (tag instanceof ShortcutInfo) {
                            ShortcutInfo info = (ShortcutInfo) tag;

                            if (info != null) {
                                ComponentName cn = (info.intent == null ? null: info.intent.getComponent());

                                if (cn != null) {
                                    String compareCN = cn.toShortString();
                                    ShortcutIcon icon = (ShortcutIcon) view;

                                    if (mLiveIconAnimationHashMap.containsKey(compareCN)) {
                                        if (icon.mLiveIconAnimation != null) {
                                            boolean bRestoreOriginalIcon = false;
                                            // The normal icon is restored when requested, or when
                                            // the package no longer passes
                                            // isValidPackageForLiveIcon. Otherwise the animation
                                            // only stops, without reapplying the ShortcutInfo.
                                            if (setOriginalIcon || !mLauncher.getLauncherHelper().isValidPackageForLiveIcon(compareCN)) {
                                                bRestoreOriginalIcon = true;
                                            }

                                            if (bRestoreOriginalIcon) {
                                                icon.stopLiveIconAnimation();
                                                icon.applyFromShortcutInfo(info, mLauncher.getIconCache());
                                            } else {
                                                icon.stopLiveIconAnimation();
                                            }
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the field itself, so a caller sees a later replacement of the map only by calling
     * again.
     */
    public HashMap<String, Drawable[]> getLiveIconHashMap() {
        return mLiveIconAnimationHashMap;
    }
}
