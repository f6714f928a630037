/*
 * Shows decoration groups in a launcher tray whose source depends on the tray mode: mode 0 loads
 * presets from the deco database, mode 1 loads the user's designs and mode 2 loads downloaded
 * designs from the design file database. Items are loaded once into mArrItemInfos and inflated
 * into mTrayItemGroup and mArrImageController. In modes 1 and 2 a leading add or download button
 * fills slot 0, and a blank placeholder keeps list, controller and child indexes equal. Clicks
 * start a widget drop or a design-helper action, key events move focus between tabs, panel and
 * items, and updateContents patches items in place.
 */
package com.almero.launcher3;

import android.app.Activity;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Extends ObjectTray and fills in this tray's sizes, item views, state values and key handling;
 * most fields used below (mState, mArrImageController, mTrayLayout1Depth and so on) are inherited.
 */
public class MyHomeTray extends ObjectTray {

    /**
     * Source selector: -1 until setTrayMode is called, 0 for presets, 1 for own designs (with an
     * add button) and 2 for downloads (with a download button); updateContents treats -1 as "only
     * switch tabs on ADD".
     */
    private int mTrayMode = -1;
    /**
     * Kept index-aligned with mArrImageController and the children of mTrayItemGroup, which is why
     * a blank entry is put at index 0 whenever a button occupies the first slot.
     */
    private ArrayList<DecoItemInfo> mArrItemInfos = new ArrayList<DecoItemInfo>();

    /**
     * Shared by every instance; onClick passes it into each pending widget request, so it should
     * be set through the static setter before items are clicked.
     */
    private static AppWidgetProviderInfo mMyHomeAppWidgetProviderInfo;

    /**
     * Last clicked item layout; onClick overwrites its tag with the pending widget info before the
     * drop animation.
     */
    private RelativeLayout mDragView;
    /**
     * Index of the last clicked item in the controller list, reused by getDraggingView and
     * getDropAnimaionTarget to find the matching item and image.
     */
    private int mDragIdx;

    /**
     * Tag values that mark the two kinds of leading button, so onClick and getTrayItemSize can
     * tell them apart from design items.
     */
    private final String ADD_BUTTON = "ADD";
    private final String DOWNLOAD_BUTTON = "DOWNLOAD";

    /**
     * Set when an ACTION_DOWN has been fully handled here, so the matching ACTION_UP is swallowed
     * instead of being treated as a click.
     */
    private boolean mIsConsumedFocus = false;

    /**
     * The context must be a Launcher, because it is cast directly and a different context throws
     * ClassCastException.
     */
    public MyHomeTray(Context context) {
        super(context);
        mLauncher = (Launcher)context;
        mTrayMode = -1;
    }

    public MyHomeTray(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLauncher = (Launcher)context;
        mTrayMode = -1;
    }

    /**
     * Delegates to the two-argument constructor, so setup is the same as for an inflated view.
     */
    public MyHomeTray(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    /**
     * Resets mIsCreated and mTrayLocator so the tray and its locator are built again from scratch.
     */
    protected void initView(Context context) {
        final Resources res = context.getResources();
        mCanvas = new Canvas();
        mAppIconSize = res.getDimensionPixelSize(R.dimen.domestic_all_apps_button_icon_width_height);
        mDragViewMultiplyColor = res.getColor(R.color.drag_view_multiply_color);

        mIsCreated = false;
        mTrayLocator = null;
    }

    /**
     * Derives every size and offset the tray uses from resources, the current orientation and
     * on-screen positions. It reads the parent view's height and the workspace's screen location,
     * so it only gives sensible values after layout has run.
     */
    protected void initValue() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final Resources res = getContext().getResources();
        // Portrait lays items out along the width, landscape along the height, so width and height
        // resources swap roles below.
        final boolean is_Portrait = isPortrait();

        mTrayWidth = is_Portrait? mLauncher.getLauncherHelper().getScreenWidth() : res.getDimensionPixelSize(R.dimen.apps_tray_height);
        // In landscape the tray spans the full height of its parent view instead of a fixed
        // dimension.
        mTrayHeight = is_Portrait? res.getDimensionPixelSize(R.dimen.apps_tray_height) : getTrayParentView().getHeight();

        mTrayItemWidth = is_Portrait? res.getDimensionPixelSize(R.dimen.pa_tray_item_height) : res.getDimensionPixelSize(R.dimen.pa_tray_item_width);
        mTrayItemHeight = is_Portrait? res.getDimensionPixelSize(R.dimen.pa_tray_item_width) : res.getDimensionPixelSize(R.dimen.pa_tray_item_height);

        // Items shown per row; a page holds two rows (see mMaxItemsInPage).
        mTrayItemCount = res.getInteger(R.integer.pa_tray_col_default_count);
        mTrayIconLeft = 0;
        mTrayIconTop = 0;

        Drawable drawableArrow = res.getDrawable(R.drawable.apps_deco_up);
        mArrowButtonWidth = drawableArrow.getIntrinsicWidth();
        mArrowButtonHeight = drawableArrow.getIntrinsicHeight();

        int[] locationOnScreen = new int[2];
        // The workspace's Y position on screen stands in for the status bar height, which
        // getDraggingView subtracts from raw touch Y.
        mLauncher.getWorkspace().getLocationOnScreen(locationOnScreen);
        mStatusBarHeight = locationOnScreen[1];
        // Centres the arrow button vertically, e.g. a tray height of 200 and an arrow height of 60
        // give a top margin of 70.
        mTrayArrowTopMargin = (mTrayHeight - mArrowButtonHeight) / 2;
        mTrayArrowLeftMargin = res.getDimensionPixelSize(R.dimen.default_tray_arrow_left_margin);

        mItemHeight = mTrayItemHeight;
        // Two rows per page, e.g. 5 items per row give 10 items per page, which getCurrentLastItem
        // relies on.
        mMaxItemsInPage = mTrayItemCount*2;

        if(is_Portrait) {
            // Splits the leftover width evenly into one gap per item, e.g. width 1080, item width
            // 200 and 5 items give (1080 - 1000) / 5 = 16, so items are 216 pixels apart. Integer
            // division drops any remainder.
            mItemGap = (mTrayWidth - (mTrayItemWidth * mTrayItemCount)) / mTrayItemCount;
            mItemInterval = mTrayItemWidth + mItemGap;
            mTrayMaxMoveValue = mTrayHeightExtention - mTrayHeight;
        } else {
            // Same spacing rule along the height in landscape, using the item height instead of
            // the item width.
            mItemGap = (mTrayHeight - (mItemHeight * mTrayItemCount)) / mTrayItemCount;
            mItemInterval = mItemHeight + mItemGap;
            mTrayMaxMoveValue = mTrayHeightExtention - mTrayWidth;
        }

        int indicator_height = res.getDimensionPixelSize(R.dimen.indicator_height);
        // The top limit is the extended tray height above the bottom edge and the lower limit is
        // the normal tray height above it, both counted from the parent height plus the indicator
        // height.
        mTrayMaxTop = (getTrayParentView().getHeight() + indicator_height) - mTrayHeightExtention;
        mTrayMinTop = (getTrayParentView().getHeight() + indicator_height) - mTrayHeight;

        mTouchOffset = res.getDimensionPixelSize(R.dimen.tray_touch_offset);
        mMoveInterval = res.getDimensionPixelSize(R.dimen.tray_move_interval);

        // Animates two more items than fit in one row, so items just outside the visible row are
        // covered too.
        mAniItemCount = mTrayItemCount + 2;
        mTrayButtonTouchArea = 0;
        mDragViewMultiplyColor = res.getColor(R.color.drag_view_multiply_color);

        // Starts the drag index at the first item so getDraggingView has a valid index before any
        // click.
        mDragIdx = 0;
    }

    /**
     * Styles and initialises the locator only when the parent actually created one.
     */
    protected void createLocator() {
        super.createLocator();
        if(mTrayLocator != null) {
            mTrayLocator.setBackgroundResource(R.drawable.deco_ic_switch_bg);
            initLocator();
        }
    }

    /**
     * Builds a drag image for the item at mDragIdx, placed at the last move position, or at the
     * down position when no move was recorded (-1). Status bar height is subtracted so Y is
     * relative to the window content. Returns null when that list entry is null.
     */
    protected DragView getDraggingView(View v) {
        DragView ret = null;
        int x = (int)(mMoveRawX == -1 ? mDownRawX : mMoveRawX);
        int y = (int)((mMoveRawY == -1 ? mDownRawY : mMoveRawY) - mStatusBarHeight);

        DecoItemInfo item = mArrItemInfos.get(mDragIdx);
        if(item == null) {
            ret = null;
        } else {
            Bitmap bitmap = item.imageBitmap;
            // Items without their own preview bitmap (including the blank placeholder used for
            // buttons) are dragged with the placeholder drawable's bitmap.
            if(bitmap == null) {
                BitmapDrawable drawable = (BitmapDrawable)getContext().getResources().getDrawable(R.drawable.deco_ic_placeholder);
                bitmap = drawable.getBitmap();
            }
            int drawableWidth = bitmap.getWidth();
            int drawableHeight = bitmap.getHeight();

            // Uses the bitmap at its natural size with no offsets and scale 1.
            ret = new DragView(mLauncher, bitmap, 0, 0, 0, 0, drawableWidth, drawableHeight, 1f);
            ret.show(x, y);
        }

        return ret;
    }

    /**
     * Keeps mState at 0 while the parent builds the tray, then sets it to 1 so the tray counts as
     * created but closed. It starts hidden, showing the top-level layout.
     */
    protected void createTray() {
        mState = 0;
        super.createTray();

        mIsTrayTop = true;
        setWorkSpaceScrollingClick(true);
        setVisibility(View.INVISIBLE);

        mIsCreated = true;
        mState = 1;
        mIsUsingLocator = true;
    }

    protected void openTray(Object pageInfo) {
        // Items and their views must exist before the parent opens the tray and lays them out.
        this.loadTrayItemsLayout();
        super.openTray(pageInfo);
    }

    /**
     * Shows all items and the arrow buttons, then sets mState to 2 (opening). A handler on the
     * current thread moves the state to 4 after 200 ms, but only if it is still 2, so a close in
     * between (which sets 1) is not undone.
     */
    protected void animationOpen() {
        requestLayout();
        Handler delayHandler = new Handler();
        delayHandler.postDelayed(new Runnable() {
            public void run() {
                if(mState == 2)
                    mState = 4;
            }
        }, 200);
        
        visibleAllItem();

        // A reopen skips the open animation once; the flag is cleared so the next normal open
        // animates again.
        if(!mSaveReopen)
            mTrayAnim.startOpenMenuAnimation();
        mSaveReopen = false;

        setVisibleArrowButton(mLeftArrowButton, true);
        setVisibleArrowButton(mRightArrowButton, true);
        // Both arrows are shown first and checkArrowButtonVisible then hides any that do not apply
        // to the current page.
        checkArrowButtonVisible();

        mState = 2;
    }

    /**
     * Stops an open animation still running while opening, drops its listeners so none fire later,
     * hides the tray and whichever depth layout is current, and returns mState to 1 (closed).
     */
    protected void animationClose() {
        if(mState == 2 && mOpenAnimator != null) {
            if(mOpenAnimator.isStarted())
                mOpenAnimator.cancel();
        }

        if(mOpenAnimator != null)
            mOpenAnimator.removeAllListeners();
        mOpenAnimator = null;

        closeAniEnd();
        setVisibility(View.INVISIBLE);

        if(mIsTrayTop) {
            mTrayLayout1Depth.setVisibility(View.INVISIBLE);
        } else {
            mTrayLayout2Depth.setVisibility(View.INVISIBLE);
        }

        mState = 1;
    }



    /**
     * Loads items only when the list is empty and returns true in that case (even if no database
     * was available and the list stays empty). A non-empty list is kept as is and false is
     * returned, which makes loadTrayItemsLayout skip rebuilding the views.
     */
    public boolean loadTrayItems() {
        boolean isLoad = true;
        if(mArrItemInfos.size() > 0) {
            isLoad = false;
        } else {
            mArrItemInfos.clear();
            // Modes 1 and 2 read from the design file database; every other mode goes to the deco
            // database, where only mode 0 loads anything.
            if(mTrayMode == 1 || mTrayMode == 2) {
                LauncherAppState app = LauncherAppState.getInstance();
                DesignFileDb designFileDb = app.getDesignFileDb();
                if(designFileDb != null) {
                    if(mTrayMode == 1) {
                        mArrItemInfos = designFileDb.getMyDesignGroupListFromDb();
                    } else if(mTrayMode == 2) {
                        mArrItemInfos = designFileDb.getDownloadGroupListFromDb();
                    }
                }
            } else {
                LauncherAppState app = LauncherAppState.getInstance();
                DecoDb decoDb = app.getDecoDb();
                if(decoDb != null) {
                    if(mTrayMode == 0) {
                        mArrItemInfos = decoDb.getPresetGroupListFromDb();
                    }
                }
            }
        }

        return isLoad;
    }

    /**
     * Rebuilds the item views only after a fresh load, and only for the top level or when no page
     * info is given. Controller entries and children are cleared and rebuilt in the same order, so
     * their indexes match.
     */
    protected void loadTrayItemsLayout(Object pageInfo) {
        boolean isLoad = loadTrayItems();

        if(isLoad) {
            if(mIsTrayTop || pageInfo == null) {
                final ArrayList<DecoItemInfo> list = mArrItemInfos;

                mArrImageController.clear();
                trayRemoveAllViews(mTrayItemGroup);

                RelativeLayout itemInfo = null;
                boolean isAdd = false;
                // Modes 1 and 2 put a button in slot 0, which moves every design item one slot
                // right (item i goes to slot i + 1).
                if(mTrayMode == 1) {
                    itemInfo = createAddButton(0);
                    mTrayItemGroup.addView(itemInfo);
                    isAdd = true;
                } else if(mTrayMode == 2) {
                    itemInfo = createDownloadButton(0);
                    mTrayItemGroup.addView(itemInfo);
                    isAdd = true;
                }

                // list is the same object as mArrItemInfos, so the placeholder is inserted only
                // after this loop, keeping it out of the views.
                for(int i = 0; i < list.size(); i++) {
                    DecoItemInfo decoInfo = list.get(i);
                    itemInfo = createItemLayout(decoInfo, (isAdd ? i +1 : i));
                    mTrayItemGroup.addView(itemInfo);
                }

                // A blank entry at index 0 stands for the button so list indexes match controller
                // and child indexes, e.g. 3 designs give a 4-entry list whose entry 0 is the
                // button.
                if(isAdd)
                    mArrItemInfos.add(0, new DecoItemInfo());
            }
        }
    }

    /**
     * Inflates the add button, tags it ADD_BUTTON and registers it at the given controller index.
     */
    private RelativeLayout createAddButton(int idx) {
        RelativeLayout itemLayout = (RelativeLayout)LayoutInflater.from(getContext()).inflate(R.layout.deco_tray_add_button, null, false);
        itemLayout.setTag(ADD_BUTTON);
        addLayoutInController(itemLayout, idx);

        return itemLayout;
    }

    private RelativeLayout createDownloadButton(int idx) {
        RelativeLayout itemLayout = (RelativeLayout)LayoutInflater.from(getContext()).inflate(R.layout.deco_tray_download_button, null, false);
        itemLayout.setTag(DOWNLOAD_BUTTON);
        addLayoutInController(itemLayout, idx);

        return itemLayout;
    }

    /**
     * Wires an item into the tray's touch and long-click handling and makes it focusable so key
     * navigation can reach it. The index must be no greater than the controller list's size, or
     * ArrayList.add throws.
     */
    private void addLayoutInController(RelativeLayout itemLayout, int idx) {
        itemLayout.setOnTouchListener(this);
        itemLayout.setOnLongClickListener(this);
        itemLayout.setClickable(true);
        itemLayout.setFocusable(true);
        mArrImageController.add(idx, itemLayout);
    }

    /**
     * Inflates one design item, shows its preview or the placeholder, sets its new badge and
     * registers it at the given controller index.
     */
    private RelativeLayout createItemLayout(DecoItemInfo iteminfo, int idx) {
        RelativeLayout itemLayout = (RelativeLayout)LayoutInflater.from(getContext()).inflate(R.layout.deco_tray_item_button, null, false);
        ImageView iv = (ImageView)itemLayout.findViewById(R.id.button_contentimage);
        if(iv != null) {
            Bitmap preview = iteminfo.imageBitmap;
            if(preview == null) {
                iv.setImageResource(R.drawable.deco_ic_placeholder);
            } else {
                iv.setImageBitmap(preview);
            }
        }

        reflashNewBadge(iteminfo, itemLayout);
        addLayoutInController(itemLayout, idx);

        return itemLayout;
    }

    /**
     * Builds the two depth layouts from the same layout resource and sharing one LayoutParams
     * object. Only the first receives the item group, and the tray background is applied only when
     * one is set.
     */
    protected void createBackground() {
        RelativeLayout.LayoutParams layoutParams1Depth = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mTrayLayout1Depth = (RelativeLayout)LayoutInflater.from(getContext()).inflate(R.layout.tray_layout, null);
        mTrayLayout1Depth.setLayoutParams(layoutParams1Depth);
        ImageView main_area = (ImageView)mTrayLayout1Depth.findViewById(R.id.main_area);
        if(main_area != null)
            main_area.setOnTouchListener(this);
        
        if(main_area != null && mTrayBackground != null)
            main_area.setBackground(mTrayBackground);

        mTrayItemGroup = (RelativeLayout)LayoutInflater.from(getContext()).inflate(R.layout.tray_parentview_layout, null);
        mTrayItemGroup.setLayoutParams(layoutParams1Depth);
        mTrayLayout1Depth.addView(mTrayItemGroup);

        mTrayLayout2Depth = (RelativeLayout)LayoutInflater.from(getContext()).inflate(R.layout.tray_layout, null);
        mTrayLayout2Depth.setLayoutParams(layoutParams1Depth);
        ImageView main_area2 = (ImageView)mTrayLayout2Depth.findViewById(R.id.main_area);
        if(main_area2 != null)
            main_area2.setOnTouchListener(this);

        if(main_area2 != null && mTrayBackground != null)
            main_area2.setBackground(mTrayBackground);
    }

    /**
     * Non-null page info shows the second-depth layout and reloads it only on a reopen. Otherwise
     * it shows the top level and restores the page from the saved first index when there is one.
     * Either way the animation list is pointed at the matching controller list.
     */
    protected void setLayout(Object pageInfo) {
        if(pageInfo != null) {
            mTrayLayout2Depth.setVisibility(View.VISIBLE);
            if(mSaveReopen) {
                mIsTrayTop = false;
                loadTrayItemsLayout(pageInfo);

                setPageValues(mIsTwoLines);

                mTrayAnim.setArrList(mArrImageController2Depth);
            }
        } else {
            mIsTrayTop = true;
            mTrayLayout1Depth.setVisibility(View.VISIBLE);
            // A saved index of -1 or less means nothing was saved, so the default page values are
            // used.
            if(mSaveFirstIndex > -1) {
                int idx = getIconCorrectionIndex(mSaveFirstIndex);
                setPageValues(mIsTwoLines, idx);
            } else {
                setPageValues(mIsTwoLines);
            }
            // Leaving the second depth clears its page number.
            m2DepthCurrentPage = -1;

            mTrayAnim.setArrList(mArrImageController);
        }
    }

    /**
     * Must be called before items are loaded; loadTrayItems, the leading button and updateContents
     * all depend on this value.
     */
    public void setTrayMode(int trayMode) {
        mTrayMode = trayMode;
    }

    /**
     * Handles a click on an item layout unless an install animation is running. It records the
     * clicked index, then shows the limit dialog or starts the panel maker for the add button,
     * starts the store flow for the download button, or builds a widget drop for a design item.
     * Clicks are ignored while a delayed drag mode is in progress.
     */
    public void onClick(View v) {
        if(v instanceof RelativeLayout) {
            ArrayList<RelativeLayout> arrImageController = getArrImageController();

            if(!mbInstallAnimation) {
                mDragView = (RelativeLayout)v;
                // Because of the placeholder at index 0, this controller index is also the item's
                // index in mArrItemInfos.
                mDragIdx = arrImageController.indexOf(v);

                // Resets touch tracking so the click does not go on as a drag.
                mIsDown = false;
                mActivePointerId = -1;

                // Only the top level records the clicked index and clears any pending second-depth
                // reopen.
                if(mIsTrayTop) {
                    mSaveFirstIndex = mDragIdx;
                    mReopen2ndDepth = false;
                    mSaveItemInfo = null;
                }

                if(mLauncher == null || mLauncher.getDragModeDelayedInProgress()) {
                    // Ignore clicks while a delayed drag mode is in progress
                } else {
                    v.performHapticFeedback(Haptic.LAUNCHER_SHORTCUT_CLICK, 1);
                    playSoundEffect(SoundEffectConstants.CLICK);

                    Object tag = v.getTag();
                    if(tag != null && tag.equals(ADD_BUTTON)) {
                        // getTrayItemSize leaves out the add button, so this compares the real
                        // number of designs with the limit of 30, e.g. 30 designs show the limit
                        // dialog and 29 start the panel maker.
                        if(getTrayItemSize() >= 30) {
                            mLauncher.showMyHomeCustomMaxDialog();
                        } else {
                            mLauncher.mDesignHomeHelper.startPanelMaker();
                        }
                    } else if(tag != null && tag.equals(DOWNLOAD_BUTTON)) {
                        mLauncher.mDesignHomeHelper.startAppsPlay();
                    } else {
                        // Saving items and a null entry return here, which skips the scroll reset
                        // and the final mSaveFirstIndex update below.
                        DecoItemInfo itemInfo = mArrItemInfos.get(mDragIdx);
                        if(itemInfo == null)
                            return;

                        if(itemInfo.isSaving) {
                            mLauncher.getLauncherHelper().showToastMessage(R.string.deco_cannot_creating_toast, -1);
                            return;
                        } else {
                            // Clears the new badge through the database, which notifyNewBadge does
                            // only in download mode.
                            notifyNewBadge(itemInfo);

                            // Describes a widget to place on the home screen: no screen yet (-1),
                            // the design's group id, and a file path only for group ids of 1000 or
                            // more.
                            final PendingAddWidgetInfo pendingInfo = new PendingAddWidgetInfo(mMyHomeAppWidgetProviderInfo, null, null);
                            pendingInfo.itemType = LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET;
                            pendingInfo.componentName = new ComponentName("com.almero.homedeco", "com.almero.homedeco.widget.DecoWidgetProvider");
                            pendingInfo.screenId = -1;
                            pendingInfo.groupId = itemInfo.group;
                            if(pendingInfo.groupId >= 1000) {
                                pendingInfo.filePath = itemInfo.filePath;
                            }

                            // The widget always spans the full grid: the fixed design-home cell
                            // counts when the custom grid is on, otherwise the workspace's current
                            // cell counts. The minimum span equals the span, so it cannot be
                            // resized smaller.
                            if(Launcher.USE_CUSTOM_GRID) {
                                pendingInfo.spanX = Workspace.DESIGN_HOME_CELL_COUNT_X;
                                pendingInfo.spanY = Workspace.DESIGN_HOME_CELL_COUNT_Y;
                                pendingInfo.minSpanX = Workspace.DESIGN_HOME_CELL_COUNT_X;
                                pendingInfo.minSpanY = Workspace.DESIGN_HOME_CELL_COUNT_Y;
                            } else {
                                final int[] spans = new int[2];
                                WorkspaceHelper.getCellCountXY(spans);
                                pendingInfo.spanX = spans[0];
                                pendingInfo.spanY = spans[1];
                                pendingInfo.minSpanX = spans[0];
                                pendingInfo.minSpanY = spans[1];
                            }

                            // The clicked view's tag is replaced by the pending info before the
                            // drop animation starts from that view.
                            mDragView.setTag(pendingInfo);

                            startDropAnimation(mDragView);
                        }
                    }

                    // Scrolls back by whatever offset has built up so the tray returns to its
                    // resting position.
                    if(mTotalMoveRawX != 0) {
                        move(-mTotalMoveRawX);
                    }
                }

                mSaveFirstIndex = mDragIdx;
            }
        }
    }

    /**
     * Returns the clicked layout's content image. When the layout has none, it falls back to the
     * image of the controller entry at mDragIdx.
     */
    protected View getDropAnimaionTarget(RelativeLayout view) {
        View v = view.findViewById(R.id.button_contentimage);
        
        if(v == null) {
            ArrayList<RelativeLayout> arrImageController = getArrImageController();
            RelativeLayout viewTarget = arrImageController.get(mDragIdx);
            v = (ImageView)viewTarget.findViewById(R.id.button_contentimage);            
        }
        
        return v;
    }

    /**
     * Returns the last item on the current page: the list's last item when the page is not full,
     * otherwise the item at first index plus page size minus 1. For example, 7 items from index 0
     * with 10 per page give index 6, and 25 items from index 10 give index 19.
     */
    protected RelativeLayout getCurrentLastItem() {
        final int totalCount = mArrImageController.size();
        final int firstIndex = getFirstViewIndex();
        if(totalCount < (firstIndex + mMaxItemsInPage))
            return mArrImageController.get(totalCount - 1);
        else
            return mArrImageController.get((firstIndex + mMaxItemsInPage - 1));
    }

    protected RelativeLayout getCurrentFirstItem() {
        final int firstIndex = getFirstViewIndex();
        return mArrImageController.get(firstIndex);
    }

    /**
     * Gives a readable name for the up and down actions and the plain number for any other action.
     */
    private String getKeyAction(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            return "KeyEvent.ACTION_DOWN";
        } else if (action == KeyEvent.ACTION_UP) {
            return "KeyEvent.ACTION_UP";
        } else {
            return String.valueOf(action);
        }
    }
    
    /**
     * Gives a readable name for the four arrow keys and tab, and the plain number for any other
     * key.
     */
    private String getKeyCode(int keyCode) {
        if(keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            return "KeyEvent.KEYCODE_DPAD_UP";
        } else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            return "KeyEvent.KEYCODE_DPAD_DOWN";
        } else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            return "KeyEvent.KEYCODE_DPAD_LEFT";
        } else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            return "KeyEvent.KEYCODE_DPAD_RIGHT";
        } else if(keyCode == KeyEvent.KEYCODE_TAB) {
            return "KeyEvent.KEYCODE_TAB";
        } else {
            return String.valueOf(keyCode);
        }
    }

    /**
     * Lists the keys the tray lets through; dispatchKeyEvent swallows every other key while the
     * tray is visible.
     */
    private boolean checkKeyCode(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_TAB:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                return true;
            default:
                return false;
        }
    }

    /**
     * While the tray is visible, moves focus between the mode's tab widget, the panel content and
     * the tray items. Arrow and tab key presses are handled on ACTION_DOWN, and enter or centre
     * acts on ACTION_UP. When the tray is not visible it returns false.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (getVisibility() == View.VISIBLE) {

            final int action = event.getAction();
            final int keyCode = event.getKeyCode();

            TabHost tab = mLauncher.getLauncherHelper().getMyHomeTrayManager().getTabHost();
            final View tabButtonFocused = tab.getTabWidget().findFocus();
            final View itemFacused = findFocus();
            final ViewGroup panel = (ViewGroup)tab.findViewById(R.id.panel_content);

            if(!checkKeyCode(keyCode)) {
                // Keys not handled by the tray are swallowed
                return true;
            } else if(action == KeyEvent.ACTION_DOWN &&
                    ((keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT) || keyCode == KeyEvent.KEYCODE_TAB)) {

                // Up from an item jumps to this mode's tab (the mode number is used as the tab
                // index), and the flag makes the matching key release be swallowed.
                if(tabButtonFocused == null && itemFacused != null && itemFacused instanceof RelativeLayout && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    tab.setCurrentTab(mTrayMode);
                    tab.getTabWidget().requestFocus();
                    playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
                    mIsConsumedFocus = true;
                    return true;
                } else if(panel != null && panel.hasFocus() && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    // From the panel, left goes back to the tab widget and right goes to the first
                    // item on the current page.
                    if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        tab.setCurrentTab(mTrayMode);
                        tab.getTabWidget().requestFocus();
                    } else {
                        RelativeLayout firstItem = getCurrentFirstItem();
                        firstItem.requestFocus();
                    }
                    playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
                    mIsConsumedFocus = true;
                    return true;
                } else if(tabButtonFocused == null && itemFacused != null && itemFacused instanceof RelativeLayout &&
                        (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    // Arrow movement between items: an item beyond the left or right edge scrolls
                    // the tray one step that way. These paths do not return here, so they reach
                    // the final return false.
                    View nextView = itemFacused.focusSearch(getDirectionFromKeyCode(event.getKeyCode()));

                    ArrayList<RelativeLayout> arrImageController = getArrImageController();
                    if(nextView != null) {
                        if(nextView instanceof RelativeLayout) {
                            int focusLeft = nextView.getLeft();

                            // A left edge below 0 means the next item lies off the start of the
                            // tray, so it scrolls with direction 1; an edge at or past mTrayWidth
                            // scrolls with direction 2.
                            if(focusLeft < 0) {
                                moveLayoutByKeyPad(1);
                            } else if(focusLeft >= mTrayWidth) {
                                moveLayoutByKeyPad(2);
                            }
                        } else if(nextView instanceof ShortcutIcon) {
                            // When the next focus would leave for a shortcut icon, right on the
                            // last page loops to item 0 and left on page 1 loops to the last item,
                            // provided there is more than one page. The flag keeps the result, so
                            // the key release is swallowed only when looping actually happened.
                            if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && getCurrentPage() == getMaxPage() && getMaxPage() > 1) {
                                mIsConsumedFocus = moveLoopingLayoutByKeyPad(2, true, 0);
                                return true;
                            } else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT && getCurrentPage() == 1 && getMaxPage() > 1) {
                                mIsConsumedFocus = moveLoopingLayoutByKeyPad(1, true, arrImageController.size() - 1);
                                return true;
                            }
                        } else {
                            return false;
                        }
                    } else {
                        // With no view to move to, looping applies the same wrap rules but only
                        // when looping is enabled.
                        if(mEnableLooping && getMaxPage() > 1) {
                            if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && getCurrentPage() == getMaxPage() && getMaxPage() > 1) {
                                mIsConsumedFocus = moveLoopingLayoutByKeyPad(2, true, 0);
                                return true;
                            } else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT && getCurrentPage() == 1 && getMaxPage() > 1) {
                                mIsConsumedFocus = moveLoopingLayoutByKeyPad(1, true, arrImageController.size() - 1);
                                return true;
                            }
                        }
                    }
                } else if(keyCode == KeyEvent.KEYCODE_TAB) {

                    // Tab works like right and shift-tab like left. From an item, a visible
                    // neighbour takes focus and a neighbour off the left edge sends focus to the
                    // panel. A neighbour past the right edge leaves focus where it is, but the key
                    // is still consumed.
                    if(tabButtonFocused == null && itemFacused != null && itemFacused instanceof RelativeLayout) {
                        int direction = (event.isShiftPressed() ? View.FOCUS_LEFT : View.FOCUS_RIGHT);
                        View nextView = itemFacused.focusSearch(direction);

                        if(nextView != null) {
                            if(nextView instanceof RelativeLayout) {
                                int focusLeft = nextView.getLeft();

                                if(focusLeft < 0) {
                                    if(panel != null)
                                        panel.requestFocus();
                                } else if(focusLeft < mTrayWidth) {
                                    nextView.requestFocus();
                                }

                                playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
                                mIsConsumedFocus = true;
                                return true;
                            } else {
                                // When the neighbour is not an item, tabbing from the first item
                                // on the page goes to the panel.
                                if(itemFacused.equals(getCurrentFirstItem())) {
                                    if(panel != null)
                                        panel.requestFocus();
                                } else if(itemFacused.equals(getCurrentLastItem())) {
                                    
                                }
                                
                                playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
                                mIsConsumedFocus = true;
                                return true;
                            }
                        }
                    } else if(tabButtonFocused != null && itemFacused == null) {
                        // From the tab widget, forward tab moves into the panel; shift-tab is
                        // consumed without a move.
                        int direction = (event.isShiftPressed() ? View.FOCUS_LEFT : View.FOCUS_RIGHT);
                        if(direction == View.FOCUS_RIGHT && panel != null) {
                            panel.requestFocus();
                        }

                        playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
                        mIsConsumedFocus = true;
                        return true;
                    } else {
                        // Otherwise tabbing only moves from the panel: back to the tab widget or
                        // forward to the first item on the page. Every tab press in this branch is
                        // consumed.
                        int direction = (event.isShiftPressed() ? View.FOCUS_LEFT : View.FOCUS_RIGHT);

                        if(panel != null && panel.hasFocus() && direction == View.FOCUS_LEFT) {
                            tab.setCurrentTab(mTrayMode);
                            tab.getTabWidget().requestFocus();
                        } else if(panel != null && panel.hasFocus() && direction == View.FOCUS_RIGHT) {
                            RelativeLayout firstItem = getCurrentFirstItem();
                            firstItem.requestFocus();
                        }
                        playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
                        mIsConsumedFocus = true;
                        return true;
                    }
                }
            } else if(action == KeyEvent.ACTION_UP) {

                // Swallows the release of a key whose press was already handled, and clears the
                // flag for the next key.
                if(mIsConsumedFocus) {
                    mIsConsumedFocus = false;
                    return true;
                }

                if((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                    // An item with focus is clicked as if tapped; a focused panel opens the full
                    // view. The enter or centre release is consumed in both cases, even when
                    // nothing has focus.
                    if(tabButtonFocused == null && itemFacused != null) {
                        performHapticFeedback(Haptic.LAUNCHER_SHORTCUT_CLICK, 1);
                        onClick(itemFacused);
                    } else if(panel != null && panel.findFocus() != null) {
                        mLauncher.getLauncherHelper().getMyHomeTrayManager().startFullView();
                    }
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        // Reached when the tray is hidden, or when an arrow press was not consumed above, so the
        // key is left to normal handling.
        return false;
    }

    //When left/right keycode, move in looping mode
    protected boolean moveLoopingLayoutByKeyPad(int direction, boolean isConsume, int focusIdx) {
        // Loops the tray past its end in the given direction: 2 sets the move offset to -1 and 1
        // sets it to +1 before the one-argument move runs. When isConsume is set, focus goes to
        // the item at focusIdx. Returns false, without moving, when looping is disabled.
        boolean bReturn = true;
        if(mEnableLooping) {
            ArrayList<RelativeLayout> imgs = getArrImageController();

            if(direction == 2) {
                mTotalMoveRawX = -1;
            } else if(direction == 1) {
                mTotalMoveRawX = 1;
            }
            MyHomeTray.this.moveLoopingLayoutByKeyPad(direction);

            if(isConsume) {
                RelativeLayout loopingItem = imgs.get(focusIdx);
                loopingItem.requestFocus();
            }

            checkArrowButtonVisible();
        } else {
            bReturn = false;
        }
        return bReturn;
    }

    /**
     * Stores the provider info for all instances; it is read in onClick when building pending
     * widget requests.
     */
    public static void setMyHomeAppWidgetProviderInfo(AppWidgetProviderInfo info) {
        mMyHomeAppWidgetProviderInfo = info;
    }
    
    public static AppWidgetProviderInfo getMyHomeAppWidgetProviderInfo() {
        return mMyHomeAppWidgetProviderInfo;
    }

    /**
     * Recycles the item views and clears the item list. The list and the launcher are null
     * afterwards, so the tray should not be loaded, clicked or updated again.
     */
    public void releaseMemory() {
        super.releaseMemory();

        if(mTrayItemGroup != null) {
            RecycleUtils.recursiveRecycle(mTrayItemGroup);
            mTrayItemGroup = null;
        }

        if(mArrItemInfos != null)
            mArrItemInfos.clear();
        mArrItemInfos = null;

        mLauncher = null;
        RecycleUtils.recursiveRecycle(this);
    }

    /**
     * Counts design items, leaving out the blank entry that stands for a visible add or download
     * button in slot 0. For example, 3 designs plus the add button give a list size of 4 and a
     * result of 3. It returns 0 after releaseMemory.
     */
    public int getTrayItemSize() {
        int trayItemSize = 0;

        if(mArrItemInfos != null) {
            trayItemSize = mArrItemInfos.size();

            if(trayItemSize > 0) {
                View itemLayout = mTrayItemGroup.getChildAt(0);
                if(itemLayout != null && itemLayout.getVisibility() == View.VISIBLE) {
                    Object tag = itemLayout.getTag();
                    if(tag != null && tag instanceof String) {
                        if(((String)tag).equals(ADD_BUTTON) || ((String)tag).equals(DOWNLOAD_BUTTON)) {
                            trayItemSize--;
                        }
                    }
                }
            }
        }

        return trayItemSize;
    }

    /**
     * Applies a change from the design helper to the loaded items, matching entries by group id.
     * When no mode is set, only ADD reacts, by switching tabs. Otherwise the matching views are
     * refreshed, inserted or removed, and the tray layout is updated.
     */
    public void updateContents(String message, ArrayList<DecoItemInfo> updateItemInfoList, DesignHomeHelper.DesignFileListState listState) {
        if(mTrayMode == -1) {
            if(listState == DesignHomeHelper.DesignFileListState.ADD) {
                mLauncher.getLauncherHelper().getMyHomeTrayManager().changeTrayTab(message);
            }
        } else {
            if(listState == DesignHomeHelper.DesignFileListState.UPDATE) {
                ArrayList<DecoItemInfo> arrItemInfo = mArrItemInfos;
                if(arrItemInfo != null) {
                    // For each changed item, the first list entry with the same group is updated.
                    // Its view is found at the same index among the group's children, which relies
                    // on list and children staying aligned.
                    for(int i = 0; i < updateItemInfoList.size(); i++) {
                        DecoItemInfo itemInfo = updateItemInfoList.get(i);
                        for(int j = 0; j < arrItemInfo.size(); j++) {
                            DecoItemInfo item = arrItemInfo.get(j);
                            if(itemInfo.group == item.group) {
                                RelativeLayout itemLayout = (RelativeLayout)mTrayItemGroup.getChildAt(j);

                                ImageView iv = (ImageView)itemLayout.findViewById(R.id.button_contentimage);
                                // The old drawable is cleared before setting the new preview or
                                // the placeholder.
                                iv.setImageDrawable(null);
                                Bitmap preview = itemInfo.imageBitmap;
                                if(preview == null) {
                                    iv.setImageResource(R.drawable.deco_ic_placeholder);
                                } else {
                                    iv.setImageBitmap(preview);
                                }

                                reflashSaving(itemInfo, itemLayout);
                                reflashNewBadge(itemInfo, itemLayout);
                                break;
                            }
                        }
                    }
                }
            } else if(listState == DesignHomeHelper.DesignFileListState.ADD) {
                // Each new item is inserted at index 1 in both the views and the list, directly
                // after slot 0, so later entries push earlier ones right. For example, adding [A,
                // B] leaves B at 1 and A at 2.
                for(int i = 0; i < updateItemInfoList.size(); i++) {
                    DecoItemInfo itemInfo = updateItemInfoList.get(i);
                    // Registers the new layout at controller index 1 as well, keeping controller,
                    // children and list aligned.
                    RelativeLayout itemLayout = createItemLayout(itemInfo, 1);
                    reflashSaving(itemInfo, itemLayout);
                    mTrayItemGroup.addView(itemLayout, 1);
                    mArrItemInfos.add(1, itemInfo);
                }

                // Moves to page 1, where the new items appear, then switches to the tab given by
                // the message.
                pageMove(1);
                mLauncher.getLauncherHelper().getMyHomeTrayManager().changeTrayTab(message);
            } else if(listState == DesignHomeHelper.DesignFileListState.DELETED) {
                ArrayList<DecoItemInfo> arrItemInfo = mArrItemInfos;
                if(arrItemInfo != null) {
                    for(int i = 0; i < updateItemInfoList.size(); i++) {
                        DecoItemInfo itemInfo = updateItemInfoList.get(i);
                        for(int j = 0; j < arrItemInfo.size(); j++) {
                            DecoItemInfo item = arrItemInfo.get(j);
                            // Removes the matching entry from the controller, the view group and
                            // the list at the same index so they stay aligned. The removed item's
                            // own children are cleared too.
                            if(itemInfo.group == item.group) {
                                RelativeLayout itemLayout = (RelativeLayout)mTrayItemGroup.getChildAt(j);

                                mArrImageController.remove(itemLayout);
                                mTrayItemGroup.removeView(itemLayout);
                                trayRemoveAllViews(itemLayout);
                                mArrItemInfos.remove(j);
                                break;
                            }
                        }
                    }
                }
            } else if(listState == DesignHomeHelper.DesignFileListState.SAVED || listState == DesignHomeHelper.DesignFileListState.UPDATE_NEW) {
                ArrayList<DecoItemInfo> arrItemInfo = mArrItemInfos;
                if(arrItemInfo != null) {
                    for(int i = 0; i < updateItemInfoList.size(); i++) {
                        DecoItemInfo itemInfo = updateItemInfoList.get(i);
                        for(int j = 0; j < arrItemInfo.size(); j++) {
                            DecoItemInfo item = arrItemInfo.get(j);
                            // Saving and new-badge changes refresh only the progress overlay and
                            // the badge, and leave the image as it is.
                            if(itemInfo.group == item.group) {
                                RelativeLayout itemLayout = (RelativeLayout)mTrayItemGroup.getChildAt(j);

                                reflashSaving(itemInfo, itemLayout);
                                reflashNewBadge(itemInfo, itemLayout);
                                break;
                            }
                        }
                    }
                }
            }

            // Runs after any change while a mode is set, including when nothing matched.
            updateTrayLayout();
        }
    }

    /**
     * Shows the item's new badge when the item is marked new and hides it otherwise; a layout
     * without a badge view is left untouched.
     */
    private void reflashNewBadge(DecoItemInfo itemInfo, RelativeLayout itemLayout) {
        if(itemLayout != null) {
            TextView tv = (TextView)itemLayout.findViewById(R.id.new_deco);
            if(tv != null) {
                if(itemInfo.isNew)
                    tv.setVisibility(View.VISIBLE);
                else
                    tv.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows the progress bar and the mask over the image while the item is saving and hides both
     * otherwise. Nothing changes unless both views are found.
     */
    private void reflashSaving(DecoItemInfo itemInfo, RelativeLayout itemLayout) {
        if(itemLayout != null) {
            ProgressBar pb = (ProgressBar)itemLayout.findViewById(android.R.attr.label);
            ImageView iv = (ImageView)itemLayout.findViewById(R.id.button_contentimage_mask);
            if(pb != null && iv != null) {
                if(itemInfo.isSaving) {
                    pb.setVisibility(View.VISIBLE);
                    iv.setVisibility(View.VISIBLE);
                } else {
                    pb.setVisibility(View.INVISIBLE);
                    iv.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Only download mode passes the badge change to the design file database; other modes leave it
     * alone.
     */
    public void notifyNewBadge(DecoItemInfo itemInfo) {
        if(mTrayMode == 2) {
            LauncherAppState app = LauncherAppState.getInstance();
            DesignFileDb designFileDb = app.getDesignFileDb();
            if(designFileDb != null) {
                designFileDb.notifyNewBadge(itemInfo);
            }
        }
    }

}
