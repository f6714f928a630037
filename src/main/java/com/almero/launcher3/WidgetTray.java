/*
 * Implements the launcher's widget tray, a sliding panel of widget, shortcut and app entries that
 * the user can tap or long-press to place on the workspace. It builds on ObjectTray and keeps two
 * levels: a top list from WidgetTrayData.getWidgetsList(0), and a second level filled for one
 * selected group, either that group's entries or, for the group id "ALLAPPS", the sorted app list.
 * initView and initValue read sizes from resources, and createBackground and createButton build
 * one layout per level. loadTrayItemsLayout then inflates views into the level chosen by
 * mIsTrayTop. A tap goes through startDropAnimation and runDropAnimation to add the item at once,
 * a long-press goes through beginDraggingWidget to the DragController, and onDropCompleted tidies
 * up afterwards, while dispatchKeyEvent moves keypad focus across items with paging and
 * wrap-around.
 */
package com.almero.launcher3;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.TableMaskFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Handlers find an item's info by the index its view has in the current level's view list
 * (mArrImageController or mArrImageController2Depth), so each info list is filled in step with the
 * matching view list.
 */
public class WidgetTray extends ObjectTray {

	private final String TAG = "WidgetTray";
	/**
	 * Static, so it is shared by every tray instance; initView sets it, and getFramedWidgetPreview
	 * draws it behind the icon for any frame larger than 1x1.
	 */
	private static Drawable mDefaultWidgetBackground;
	/**
	 * Taken from LauncherAppState in initView; createTray, setLayout and loadTrayItemsLayout use
	 * it without a null check, so initView must run first.
	 */
	private WidgetTrayData mWidgetData;
    /**
     * Top-level infos, index-aligned with mArrImageController; only loadTrayItemsLayout refills
     * it, and destroyTray empties it.
     */
    private ArrayList<Object> mArrItemInfos = new ArrayList<Object>();
    /**
     * Second-depth item infos. This holds AlmeroWidgetInfo entries, or AppInfo entries for the
     * all-apps group.
     */
    private ArrayList<Object> mArrItemInfos2Depth = new ArrayList<Object>();

    //for widget slide dock
    private Button mWidgetTrayButton;

    // paddingPercentage to ensure widgets have spacing around them when
    // selected for dragging.
    private final float mWidgetPreviewIconPaddingPercentage = 0.25f;

    /**
     * Size of one workspace cell in pixels; getFramedWidgetPreview multiplies these by the widget
     * span to size an icon-only preview frame.
     */
    private int mPreviewCellWidth;
    private int mPreviewCellHeight;
    private int mTrayTextSpanHeight;
    /**
     * Set when a DOWN key press was handled, so that dispatchKeyEvent swallows the matching
     * ACTION_UP and the press does not also act as ENTER or an arrow release; that UP clears it.
     */
    private boolean mIsConsumedFocus = false;
    private boolean mIsUpdateWidgetTrayLayout = false;
    /**
     * True while the second level lists apps; dispatchKeyEvent then steps LEFT and RIGHT one index
     * at a time instead of using the two-row rules.
     */
    private boolean mIsApps = false;

    /**
     * Supplied through setDragController; onLongClick and beginDraggingWidget call it without a
     * null check, so it must be set before the first long-press.
     */
    private DragController mDragController;
    /**
     * Created in initValue and used by both name comparators, so sorting the app list needs
     * initValue to have run.
     */
    private Collator mCollator;

    public WidgetTray(Context context) {
        super(context);
    }
    public WidgetTray(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void openTray() {
        super.openTray();
    }

    @Override
    protected void openTray(Object ItemInfo) {
        // The argument is cast to AlmeroWidgetInfo, so only that type or null may be passed.
        changeLayout((AlmeroWidgetInfo)ItemInfo);
        super.openTray(ItemInfo);
    }

    /**
     * The superclass teardown runs first, then both info lists are emptied so no stale info is
     * left to be looked up by a view index after a rebuild.
     */
    @Override
    public void destroyTray() {
        super.destroyTray();

        if (mArrItemInfos != null)
            mArrItemInfos.clear();
        if (mArrItemInfos2Depth != null)
            mArrItemInfos2Depth.clear();
    }

    /**
     * Every tray measurement comes from resources plus the parent view's current size, so this
     * must run after the parent has been laid out; a parent of width or height zero gives a
     * zero-sized tray side.
     */
    @Override
    protected void initValue() {

		mCollator = Collator.getInstance();

		// The cast needs getContext() to be an Activity, otherwise initValue throws
		// ClassCastException.
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		Resources res = getContext().getResources();

        boolean is_Portrait = isPortrait();

		// Portrait spans the tray across the parent's full width with widget_tray_width as its
		// height; landscape swaps the roles, so that dimension is the tray's narrow side in both
		// orientations.
		mTrayWidth = is_Portrait ? getTrayParentView().getWidth() :res.getDimensionPixelSize(R.dimen.widget_tray_width);
        mTrayHeight = is_Portrait ? res.getDimensionPixelSize(R.dimen.widget_tray_width) : getTrayParentView().getHeight();
        // The enlarged size of the tray; its difference from the normal size becomes
        // mTrayMaxMoveValue below.
        mTrayHeightExtention = res.getDimensionPixelSize(R.dimen.widget_tray_height);
		mTrayGroupWidth = res.getDimensionPixelSize(R.dimen.widget_tray_group_width);
		// Items per row; a page holds twice this many when two lines are shown, which
		// mMaxItemsInPage records.
		mTrayItemCount = res.getInteger(R.integer.widget_tray_group_size);

		mTrayItemWidth = res.getDimensionPixelSize(R.dimen.widget_tray_item_width);
		mTrayItemHeight =  res.getDimensionPixelSize(R.dimen.widget_tray_item_height);
        mTrayIconLeft = res.getDimensionPixelSize(R.dimen.widget_tray_icon_left);
        mTrayIconTop = res.getDimensionPixelSize(R.dimen.widget_tray_icon_top);
        mTrayArrowTopMargin = res.getDimensionPixelSize(R.dimen.tray_arrow_top_margin);
        mTrayArrowTopMarginExtension = res.getDimensionPixelSize(R.dimen.tray_arrow_top_margin_extension);
        mTrayArrowLeftMargin = res.getDimensionPixelSize(R.dimen.tray_arrow_left_margin);
        mTrayTextSpanHeight = res.getDimensionPixelSize(R.dimen.widget_tray_text_width);

        // Only the intrinsic size of the previous-arrow drawable is read, and it sets
        // mArrowButtonWidth and mArrowButtonHeight.
        Drawable drawableArrow = res.getDrawable(getPreviousArrowRes());
        mArrowButtonWidth = drawableArrow.getIntrinsicWidth();
        mArrowButtonHeight = drawableArrow.getIntrinsicHeight();

		// One item's full height is the icon box plus the label offset plus the label height; for
		// example 100 + 8 + 24 gives an mItemHeight of 132.
		mItemHeight = mTrayItemHeight + res.getDimensionPixelSize(R.dimen.widget_tray_text_top)
		        + res.getDimensionPixelSize(R.dimen.widget_tray_text_width);
        mPreviewCellWidth = res.getDimensionPixelSize(R.dimen.cell_width);
        mPreviewCellHeight = res.getDimensionPixelSize(R.dimen.cell_height);
        // With the status bar height at zero, the drag start Y and the top bounds computed below
        // are not shifted by it.
        mStatusBarHeight = 0;

        // For example a group size of 4 gives 8 items per page; dispatchKeyEvent and getPageByItem
        // use the same doubled count when mIsTwoLines is set.
        mMaxItemsInPage = mTrayItemCount * 2;
        // In portrait items sit side by side with no gap, so one step equals one item width; in
        // landscape the height left after the items is shared out as gaps.
        if(is_Portrait){
           mItemGap = 0;
           mItemInterval = mTrayItemWidth + mItemGap;
           // How far the tray can grow beyond its normal size; landscape subtracts mTrayWidth
           // because that is the narrow side there.
           mTrayMaxMoveValue =  mTrayHeightExtention - mTrayHeight;
        } else {
            // Example: tray height 600, mItemHeight 132 and 4 items leave (600 - 528) / 4 = 18 px
            // per gap, so the interval is 150. Integer division drops any remainder, and items
            // taller than the tray make the gap negative.
            mItemGap = (mTrayHeight - (mItemHeight * (mTrayItemCount))) / mTrayItemCount ;
            mItemInterval = mItemHeight + mItemGap;
            mTrayMaxMoveValue =  mTrayHeightExtention - mTrayWidth;
        }

        // Both tops are measured from the parent's bottom; parent height 1920, extension 700 and
        // normal size 500 give mTrayMaxTop 1220 and mTrayMinTop 1420, so the expanded tray has the
        // smaller top.
        mTrayMaxTop = getTrayParentView().getHeight() + mStatusBarHeight - mTrayHeightExtention;
        mTrayMinTop = getTrayParentView().getHeight() + mStatusBarHeight - mTrayHeight;

		mTouchOffset = res.getDimensionPixelSize(R.dimen.widget_tray_touch_offset);
        mMoveInterval  = res.getDimensionPixelSize(R.dimen.widget_tray_move_interval);

        mAniItemCount = mTrayItemCount + 2;
        mTrayButtonTouchArea = 0;
	}

    /**
     * mState is 0 while the superclass builds, and becomes 1 once the tray exists but is still
     * hidden; onClick acts only at state 4.
     */
    @Override
    protected void createTray() {
        mState = 0;

        super.createTray();

		mIsTrayTop = true;

		// The pending packages-updated flag is cleared before the load below, so
		// updateWidgetTrayView does not repeat the reload for the same update.
		if (mWidgetData.getPackagesUpdated()) {
    		mWidgetData.setPackagesUpdated(false);
		}
        loadTrayItemsLayout();
        setVisibility(INVISIBLE);

		mIsCreated = true;
		mState = 1;
        mIsUsingLocator = true;
    }

    // for shortcut from widget
    private RelativeLayout createAlmeroWidgetItem(AlmeroWidgetInfo iteminfo) {

	       // Used by loadTrayItemsLayout for entries with mixedInfo 2 or more. Unlike the other
	       // builders it adds the view to mArrImageController itself and tags it with the
	       // AlmeroWidgetInfo, not a pending add info; onClick and onLongClick treat such entries
	       // as groups and reopen the tray on them instead of placing them.
	       RelativeLayout item =(RelativeLayout) LayoutInflater.from(mLauncher).inflate(
	                R.layout.widget_tray_item_layout, null, false);
	       ImageView iv = (ImageView)item.findViewById(R.id.iv_widget_tray_icon);
	       Drawable drawable = iteminfo.icon;
	       if (iv != null)
	           iv.setImageDrawable(drawable);

	       TextView tv = (TextView) item.findViewById(R.id.tv_widget_tray_label);
	       if (tv != null)
	           tv.setText(iteminfo.label);

	       mArrImageController.add(item);
	       item.setTag(iteminfo);
           item.setOnTouchListener(this);
           item.setOnLongClickListener(this);
	       return item;
	   }

    /**
     * The same background layout is inflated once per level, and each copy gets an item group
     * inset by widget_tray_group_marginLeft; the background images send their touches to this
     * tray's onTouch so touches on empty space are still tracked.
     */
    @Override
    protected void createBackground() {
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mTrayLayout1Depth = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.widget_tray_background,
                null);
        mTrayLayout1Depth.setLayoutParams(p);
        ImageView bgView1 = (ImageView) mTrayLayout1Depth.findViewById(R.id.iv_widget_tray_bg);
        if (bgView1 != null) {
            bgView1.setOnTouchListener(this);
        }
        mTrayLayout2Depth = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.widget_tray_background,
                null);
        mTrayLayout2Depth.setLayoutParams(p);
        ImageView bgView2 = (ImageView) mTrayLayout2Depth.findViewById(R.id.iv_widget_tray_bg);
        if (bgView2 != null) {
            bgView2.setOnTouchListener(this);
        }

        int group_width = getContext().getResources().getDimensionPixelSize(R.dimen.widget_tray_group_width);
        int group_marginLeft = getContext().getResources().getDimensionPixelSize(
                R.dimen.widget_tray_group_marginLeft);
        // Both groups share p2, a fixed group width at full height with the left margin applied.
        RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(group_width,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        p2.leftMargin = group_marginLeft;
        mTrayItemGroup = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.widget_tray_item_group, null);
        mTrayItemGroup.setLayoutParams(p2);
        mTrayItemGroup2Depth = (RelativeLayout) LayoutInflater.from(getContext()).inflate(
                R.layout.widget_tray_item_group, null);
        mTrayItemGroup2Depth.setLayoutParams(p2);
        mTrayLayout1Depth.addView(mTrayItemGroup);
        mTrayLayout2Depth.addView(mTrayItemGroup2Depth);
    }

    /**
     * The spotlight background and initLocator are applied only when the superclass actually
     * created a locator.
     */
    @Override
    protected void createLocator() {
        super.createLocator();

        if (mTrayLocator != null) {
 		    mTrayLocator.setBackgroundResource(R.drawable.t_spotlight_tab);
            initLocator();
        }
    }

    /**
     * A pending package change is applied only while mState is 4; at other times the
     * packages-updated flag stays set, and setLayout reloads when it next returns to the top
     * level. At the top level the list is reloaded; inside a group, that group is rebuilt first
     * only if its id is among the changed groups, and then the no-argument load runs.
     */
    public void updateWidgetTrayView() {

		if (mWidgetData == null) return;
		if(mState == 4 && mWidgetData.getPackagesUpdated()){
	        ArrayList<String> changedGroups = mWidgetData.getChangedGroups(); //current package group update
            mWidgetData.clearChangedGroups();
    		mWidgetData.setPackagesUpdated(false);
	        if (mIsTrayTop) {
                loadTrayItemsLayout();
            } else if (mSaveItemInfo != null && mSaveItemInfo instanceof AlmeroWidgetInfo) {
                // mSaveItemInfo is the second-level info saved by onLongClick; any other type
                // there skips the group rebuild.
                AlmeroWidgetInfo parentItemInfo = (AlmeroWidgetInfo)mSaveItemInfo;
                // package changed event
                if (changedGroups != null && changedGroups.contains(parentItemInfo._id)) {
                    mWidgetData.setCurrentGroupId(parentItemInfo._id);
                    mWidgetData.makeGroupItems(parentItemInfo._id);
                    loadTrayItemsLayout(parentItemInfo);
                }
                loadTrayItemsLayout();
            }
	        updateTrayLayout();
    	}
    }

    /**
     * A non-null ItemInfo shows the second level and, only when mSaveReopen is set, rebuilds that
     * group and points the animation at its views. A null ItemInfo returns to the top: it clears
     * the group selection, reloads if packages changed meanwhile, and restores the page of
     * mSaveFirstIndex, the index saved by a top-level tap or long-press.
     */
    @Override
    protected void setLayout(Object ItemInfo) {

        // A parent item is selected. A list of appropriate child items
        // for this selected parent item should exist in our data. Copy it to
        // the working list for rendering.
        if (ItemInfo != null) { //if parentview
            mTrayLayout2Depth.setVisibility(View.VISIBLE);
            if (mSaveReopen) {
                // Only a AlmeroWidgetInfo carries a group id; for any other object the group data
                // is left as it was, and loadTrayItemsLayout returns without building anything.
                if (ItemInfo instanceof AlmeroWidgetInfo) {
                    AlmeroWidgetInfo parentItemInfo = (AlmeroWidgetInfo)ItemInfo;
                    mWidgetData.setCurrentGroupId(parentItemInfo._id);
                    mWidgetData.makeGroupItems(parentItemInfo._id);
                }
                mIsTrayTop = false;
                loadTrayItemsLayout(ItemInfo);

                setPageValues(mIsTwoLines);
                mTrayAnim.setArrList(mArrImageController2Depth);
            }
        } else {
            mIsTrayTop = true;
            mWidgetData.setCurrentGroupId(null);
            mWidgetData.setCurrentGroupItems(null);
            if (mWidgetData.getPackagesUpdated()) {
                mWidgetData.setPackagesUpdated(false);
                Log.w(TAG, "package update is needed");
                loadTrayItemsLayout();
            }
            mTrayLayout1Depth.setVisibility(View.VISIBLE);
            mIsApps = false;
            // A saved index below zero means no top-level item was recorded, so the default page
            // values are used.
            if (mSaveFirstIndex > -1) {
            	int firstItemIndex = getIconCorrectionIndex(mSaveFirstIndex);
                setPageValues(mIsTwoLines, firstItemIndex);
            } else {
                setPageValues(mIsTwoLines);
            }
            m2DepthCurrentPage = -1;
            mTrayAnim.setArrList(mArrImageController);
        }
    }

    /**
     * The group selection is cleared before closing, so the next open starts at no group; the null
     * check lets this run even when no widget data was obtained.
     */
    @Override
    public void closeTray(boolean enterEditMode) {

        if(mWidgetData != null){
            mWidgetData.setCurrentGroupId(null);
            mWidgetData.setCurrentGroupItems(null);
        }

        super.closeTray(enterEditMode);
    }

// KEYPAD_NAVIGATION_S
    private int getNextFocusViewInCurrentScreen(int direction) {
    	// Returns the index TAB or shift-TAB should focus, kept inside the visible page, or -1
    	// when the step would leave the page. Example: first visible index 8, one line of 4 and 20
    	// views give the range 8 to 11; RIGHT from 11 returns -1, and with nothing or a Button
    	// focused, LEFT starts at 11 and RIGHT at 8.
    	int firstViewIndex = getFirstViewIndex();
		ArrayList<RelativeLayout> imgs = getArrImageController();
    	// The last visible index, capped at the list end; with two lines of 4 starting at index 16
    	// in a 20-item list it is min(23, 19) = 19.
    	int maxCount = Math.min(firstViewIndex + (mIsTwoLines ? mMaxItemsInPage : mTrayItemCount) - 1, imgs.size()-1);
        int index = -1;
        if (imgs == null || imgs.size() == 0) {

    	} else {
    		View focusedView = findFocus();

            if (focusedView == null || focusedView instanceof Button) {
                if (direction == KeyEvent.KEYCODE_DPAD_LEFT){
                    index = maxCount; // first screen's last item
                } else {
                    index = firstViewIndex; // first screen's first item
                }
            } else {
                // A focused view that is not in the list gives -1, which is returned unchanged, so
                // no focus change happens.
                index = imgs.indexOf(focusedView);

                if (index != -1) {
                    switch (direction) {
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            if (index - 1 < firstViewIndex) {
                                index = -1; // out of index and no focus change
                            }else{
                                --index;
                            }
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            if (index + 1 > maxCount) {
                                index = -1; // out of index and no focus change
                            }else{
                                ++index;
                            }
                            break;
                    }
                }
            }
		}
		return index;
    }

    /**
     * Readable names for debug logging; any action or key code not listed comes back as its plain
     * number.
     */
    private String getKeyAction(int action) {
		if (action == KeyEvent.ACTION_DOWN) return "KeyEvent.ACTION_DOWN";
		else if (action == KeyEvent.ACTION_UP) return "KeyEvent.ACTION_UP";
		else if (action == KeyEvent.ACTION_MULTIPLE) return "KeyEvent.ACTION_MULTIPLE";
		else return String.valueOf(action);
	}
    private String getKeyCode(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP) return "KeyEvent.KEYCODE_DPAD_UP";
		else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) return "KeyEvent.KEYCODE_DPAD_DOWN";
		else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) return "KeyEvent.KEYCODE_DPAD_LEFT";
		else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) return "KeyEvent.KEYCODE_DPAD_RIGHT";
		else if (keyCode == KeyEvent.KEYCODE_TAB) return "KeyEvent.KEYCODE_TAB";
		else return String.valueOf(keyCode);
	}
    /**
     * Returns the 1-based page of a WidgetIcon in the current view list, or -1 for null or any
     * other view. Example: one line of 4 and index 9 give 9 / 4 + 1 = 3; a WidgetIcon missing from
     * the list has index -1 and maps to page 1, because Java integer division turns -1 / 4 into 0.
     */
    private int getPageByItem(View view) {
        int currentPage = -1;
        ArrayList<RelativeLayout> imgs = getArrImageController();
        int maxCount = (mIsTwoLines ? mTrayItemCount * 2 : mTrayItemCount);
        if (view == null || !(view instanceof WidgetIcon)) {
        } else {
            currentPage = imgs.indexOf(view) / maxCount + 1;
        }
        return currentPage;
    }
    /**
     * Arrow and TAB presses (DOWN or repeat) move focus among the items; an ENTER or centre
     * release activates the tray button or the focused item; a release following a consumed press
     * is swallowed through mIsConsumedFocus. Anything else returns false without calling the
     * superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        boolean DEBUG_FOCUS = false;
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        if (DEBUG_FOCUS) Log.d(TAG, "dispatchKeyEvent() action : " + getKeyAction(action) + ", keyCode : "
                + getKeyCode(keyCode));

        if (DEBUG_FOCUS) {
            if (action == KeyEvent.ACTION_MULTIPLE) {
                Log.d(TAG, "dispatchKeyEvent() action repeat : " + event.getRepeatCount());
            }
        }

        // The range test uses DPAD_UP, DPAD_DOWN, DPAD_LEFT and DPAD_RIGHT being consecutive codes
        // in Android's KeyEvent, so it covers exactly the four arrows.
        if ((action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_MULTIPLE)
                && (keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_TAB)) {
            boolean is_Portrait = isPortrait();

            ArrayList<RelativeLayout> imgs = getArrImageController();
            View focusedView = findFocus();
            int focusPage = getPageByItem(focusedView);
            if (DEBUG_FOCUS) Log.d(TAG, "dispatchKeyEvent() currentPage : " + getCurrentPage() + ", focusPage : " + focusPage);
            // An item focused on a page other than the one shown counts as no focus, so the first
            // key after scrolling lands on the visible page rather than stepping from an
            // off-screen item.
            if (focusedView != null && !(focusedView instanceof Button) && focusPage != getCurrentPage()) {
                focusedView = null;
            }
            if (focusedView == null) {
                if (DEBUG_FOCUS) Log.d(TAG, "dispatchKeyEvent() no focus" );
            	int firstIdx = getFirstViewIndex();

                // With an empty list no item takes focus, but the key is still consumed.
                if (firstIdx >= 0 && firstIdx < imgs.size()) {
                    imgs.get(firstIdx).requestFocus();
                    playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);
                }
            	mIsConsumedFocus = true;  // no focus status up,down,left,right is consumed
            	return true;
            } else {
                // With the tray button focused only DOWN in portrait leaves it, to the page's
                // first item; every other arrow and TAB is swallowed.
                if (focusedView instanceof Button){
                    if (is_Portrait && keyCode == KeyEvent.KEYCODE_DPAD_DOWN && !imgs.isEmpty()) {
                        int firstIdx = getFirstViewIndex();
                        if (DEBUG_FOCUS) Log.d(TAG, "dispatchKeyEvent() Button : firstIdx = " + firstIdx);

                        imgs.get(firstIdx).requestFocus();
                        playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);
                    }
                    mIsConsumedFocus = true;  // focus in button up,down,left,right is consumed except KEYCODE_DPAD_DOWN in portrait case
                    return true;
                }
                // LEFT from the page's first item changes page: from index 0 on page 1 it wraps to
                // the list's last item, otherwise it scrolls back one page. When all items fit on
                // one page it returns false and the key is left unhandled.
                if (focusedView instanceof WidgetIcon && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    int firstIdx = getFirstViewIndex();
                    int maxCount = (mIsTwoLines) ? mTrayItemCount * 2 : mTrayItemCount;
                    int lastIdx = Math.min(firstIdx + maxCount - 1, imgs.size() - 1);
                    if (DEBUG_FOCUS) Log.d(TAG, "dispatchKeyEvent() Icon : firstIdx = " + firstIdx + ", lastIdx = " + lastIdx);

                    if (focusedView != null && imgs.indexOf(focusedView) == firstIdx) {
                        if (imgs.size() <= maxCount) {
                            return false;
                        }
                        if (getCurrentPage() == 1 && firstIdx == 0){ //맨왼쪽 아이템에서 맨오른쪽 아이템으로 이동
                            moveLoopingLayoutByKeyPad(1, true, imgs.size() - 1);
                            imgs.get(imgs.size() - 1).requestFocus();
                        }else{ //왼쪽 페이지로 이동
                            moveLayoutByKeyPad(1);

                            // Example: one line of 4 with the page starting at index 8 moves focus
                            // to 7, the last item of the previous page.
                            int nextIdx = Math.min(firstIdx - 1, imgs.size() - 1);
                            imgs.get(nextIdx).requestFocus();
                        }
                        mIsConsumedFocus = true;
                        return true;
                    }
                    // Otherwise LEFT is handled only in the app list, or with two lines from the
                    // second row's first item (firstIdx + mTrayItemCount), which steps to the
                    // first row's last item; other cases fall through to return false.
                    if(mIsApps || (mIsTwoLines && focusedView != null && imgs.indexOf(focusedView) == mTrayItemCount + firstIdx) ){
                        imgs.get(imgs.indexOf(focusedView) - 1).requestFocus();
                        playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
                        mIsConsumedFocus = true;
                        return true;
                    }
                } else if (focusedView instanceof WidgetIcon && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    int firstIdx = getFirstViewIndex();
                    int maxCount = (mIsTwoLines) ? mTrayItemCount * 2 : mTrayItemCount;
                    int lastIdx = Math.min(firstIdx + maxCount - 1, imgs.size() - 1);
                    int focusedIdx = imgs.indexOf(focusedView);
                    if (DEBUG_FOCUS) Log.d(TAG, "dispatchKeyEvent() Icon : firstIdx = " + firstIdx + ", lastIdx = "
                            + lastIdx + ", focusedIdx = " + focusedIdx);

                    if (focusedView != null && imgs.indexOf(focusedView) == lastIdx) {
                        if (imgs.size() <= maxCount) {
                            return false;
                        }
                        if (getCurrentPage() == getMaxPage() && lastIdx == imgs.size() - 1){ //마지막 페이지의 맨 뒷 아이템에서 첫번째 아이템으로 이동
                            moveLoopingLayoutByKeyPad(2, true, 0);
                            imgs.get(0).requestFocus();
                        }else{ //오른쪽 페이지로 이동
                            moveLayoutByKeyPad(2);
                            int nextIdx = Math.min(lastIdx + 1, imgs.size() - 1);
                            imgs.get(nextIdx).requestFocus();
                        }
                        mIsConsumedFocus = true;
                        return true;
                    }
                    // With two lines, RIGHT from the first row's last item (firstIdx +
                    // mTrayItemCount - 1) steps to the second row's first item.
                    if(mIsApps || (mIsTwoLines && focusedView != null && imgs.indexOf(focusedView) == mTrayItemCount + firstIdx - 1) ){
                        imgs.get(imgs.indexOf(focusedView) + 1).requestFocus();
                        playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
                        mIsConsumedFocus = true;
                        return true;
                    }
                    // Any other focused icon steps to the next index; since lastIdx was handled
                    // above, for an item before lastIdx the next index stays within the list.
                    if (focusedView != null){
                        imgs.get(imgs.indexOf(focusedView) + 1).requestFocus();
                        playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
                        mIsConsumedFocus = true;
                        return true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_TAB) {
                    int direction = (event.isShiftPressed() ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT);
                    int focusedViewIndex = getNextFocusViewInCurrentScreen(direction);
                    if (focusedViewIndex == -1) {  // current screen's last item
                        mWidgetTrayButton.requestFocus();
                    } else {
                        RelativeLayout nextView = imgs.get(focusedViewIndex);
                        nextView.requestFocus();

                        checkArrowButtonVisible();
                    }

                    playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
                    mIsConsumedFocus = true;
                    return true;
                }
            }
        } else if (action == KeyEvent.ACTION_UP) { // key action up
            if (mIsConsumedFocus) {
                mIsConsumedFocus = false;
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                Log.d(TAG, "dispatchKeyEvent() KEYCODE_ENTER");

                // ENTER on the tray button switches a one-line tray to two lines, or reapplies the
                // page values when it already has two, then starts the layout move animation with
                // a 150 duration argument.
                if(mWidgetTrayButton.isFocused()){
                    if(!mIsTwoLines){
                        rearrangeItemLayout();
                        mSaveIsTwoLines = true;
                        makeLayoutTwoLines(mSaveIsTwoLines);
                    } else {
                        setPageValues(mIsTwoLines);
                    }
                    performHapticFeedback(Haptic.BUTTON_CLICK, 1);
                    startLayoutMoveAnimation(true, !mIsTwoLines, 150);
                    return true;
                } else {
                    // ENTER on any other focused view acts as a tap through onClick; the key is
                    // consumed even when nothing is focused.
                    View focusedView = findFocus();
                    if (focusedView != null) {
                        onClick(focusedView);
                    }
                    return true;
                }
            } else if (keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT) {
                // An arrow release with no valid focus puts focus on the page's first item; this
                // covers arrow presses whose DOWN this method did not consume.
                ArrayList<RelativeLayout> imgs = getArrImageController();
                View focusedView = findFocus();
                int focusPage = getPageByItem(focusedView);
                if (DEBUG_FOCUS) Log.d(TAG, "dispatchKeyEvent() focusedView : " + focusedView + ", mTrayItemCount : "
                        + mTrayItemCount);
                if (DEBUG_FOCUS && focusedView instanceof WidgetIcon) Log.d(TAG, "dispatchKeyEvent() index : " + imgs.indexOf(focusedView));
                if (DEBUG_FOCUS) Log.d(TAG, "dispatchKeyEvent() currentPage : " + getCurrentPage() + ", focusPage : " + focusPage);
                if (focusedView != null && !(focusedView instanceof Button) && focusPage != getCurrentPage()) {
                    focusedView = null;
                }
                if (focusedView == null) {
                if (DEBUG_FOCUS) Log.d(TAG, "dispatchKeyEvent() no focus" );
                    int firstIdx = getFirstViewIndex();

                    imgs.get(firstIdx).requestFocus();
                    playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);
                    return true;
                }
            }
        }

        if (DEBUG_FOCUS) Log.d(TAG, "dispatchKeyEvent() Default Event" );
        return result;
    }
// KEYPAD_NAVIGATION_E

    @Override
	protected void loadTrayItemsLayout(Object ItemInfo) {
		// Rebuilds the item infos and views for the top level, when mIsTrayTop is set or ItemInfo
		// is null, or otherwise for ItemInfo's group. An argument that is not a AlmeroWidgetInfo
		// is ignored.
		ArrayList<AlmeroWidgetInfo> list = null;
		// Only one of list and listAllapps is filled, depending on whether the ALLAPPS group is
		// being built.
		ArrayList<AppInfo> listAllapps = null;

		if (ItemInfo != null && !(ItemInfo instanceof AlmeroWidgetInfo) ){
			return;
		}

		// Without a device profile the grid is 0 x 0; spans are capped by it below, so the span
		// label would then read 0x0.
		int numColumns = 0, numRows = 0;
		DynamicGrid dynamicGrid = LauncherAppState.getInstance().getDynamicGrid();
		if (dynamicGrid != null && dynamicGrid.getDeviceProfile() != null) {
			numColumns = (int) dynamicGrid.getDeviceProfile().numColumns;
			numRows = (int) dynamicGrid.getDeviceProfile().numRows;
		}

		AlmeroWidgetInfo parentItemInfo = (AlmeroWidgetInfo) ItemInfo;
		if( !mIsTrayTop && ItemInfo != null) {
            // The group id "ALLAPPS" builds the app list: a copy of the launcher's apps, sorted,
            // with entries whose specificApp is 1 removed, stored as AppInfo in the second-level
            // info list.
            if (parentItemInfo._id != null && parentItemInfo._id.equals("ALLAPPS")) {
                listAllapps = new ArrayList<AppInfo>();
                listAllapps.addAll(mLauncher.getAppsManager().getAppsList());
                // Sorting comes before filtering; removing through the iterator keeps the
                // remaining apps in sorted order.
                sortWidgetListItem(listAllapps);
                Iterator<AppInfo> iter = listAllapps.iterator();
                while (iter.hasNext()) {
                    AppInfo appInfo = iter.next();
                    if (appInfo.specificApp == 1)
                        iter.remove();
                }
                // The info list, the view list and the group's child views of the level are all
                // cleared together, so the loops below fill both lists from empty in the same
                // order.
                mArrItemInfos2Depth.clear();
                mArrItemInfos2Depth.addAll(listAllapps);
                mArrImageController2Depth.clear();
                trayRemoveAllViews(mTrayItemGroup2Depth);
		    } else {
		        list = new ArrayList<AlmeroWidgetInfo>();
		        // The group's entries come from getWidgetsList with the group id, while the top
		        // level calls it with 0 alone; both are copied into a fresh list before use.
		        list.addAll(mWidgetData.getWidgetsList(1, parentItemInfo._id));
                mArrItemInfos2Depth.clear();
                mArrItemInfos2Depth.addAll(list);
                mArrImageController2Depth.clear();
                trayRemoveAllViews(mTrayItemGroup2Depth);
	    	}
		} else {
			list = new ArrayList<AlmeroWidgetInfo>();
	    	list.addAll(mWidgetData.getWidgetsList(0));
			mArrItemInfos.clear();
			mArrItemInfos.addAll(list);
			mArrImageController.clear();
			trayRemoveAllViews(mTrayItemGroup);
		}

        // Every app gets a WidgetIcon view tagged with its AppInfo and this tray's listeners;
        // mIsApps is then set for keypad navigation.
        if (!mIsTrayTop && ItemInfo != null && parentItemInfo._id != null
                && parentItemInfo._id.equals("ALLAPPS")) {
            debugPrint("loadTrayItems for allapps", listAllapps);
            for (int i = 0; i < listAllapps.size(); i++) {
                AppInfo appInfo = listAllapps.get(i);
                RelativeLayout item = null;

                item = createWidgetTrayItem(appInfo, false, null, 0, 0);
                mArrImageController2Depth.add(item);
                item.setTag(appInfo);
                item.setOnTouchListener(this);
                item.setOnLongClickListener(this);

                if (item != null) {
                    if (!mIsTrayTop && ItemInfo != null)
                        mTrayItemGroup2Depth.addView(item, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    else
                        mTrayItemGroup.addView(item, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                }
            }
            mIsApps = true;
        } else {
            debugPrint("loadTrayItems(): load list. parent=" + ItemInfo, list);
            // The provider list is fetched once and searched by class name for each entry below.
            List<AppWidgetProviderInfo> widgetList = mWidgetData.getAllProviders();

		for (int i = 0; i < list.size(); i++) {
			AlmeroWidgetInfo pwi = list.get(i);
			RelativeLayout item = null;
            // Entries with mixedInfo 2 or more get a plain icon-and-label view; entries below 2
            // first have their provider looked up and size-checked.
            if (pwi.mixedInfo >= 2) { //shortcut from widget
			    item = createAlmeroWidgetItem(list.get(i));
			} else {
			    // get widget provider info
			    AppWidgetProviderInfo appWidgetProviderInfo = getAppWidgetProviderInfo(widgetList, pwi.className);

			    // widget size check
			    if (pwi.mixedInfo != 1
			            && !enableWidgetSize(appWidgetProviderInfo)) {
			        // An entry whose mixedInfo is not 1 and whose provider is missing or does not
			        // fit the grid is removed from the info list and gets no view, so the info and
			        // view lists stay in step.
			        if (!mIsTrayTop && ItemInfo != null)
			            mArrItemInfos2Depth.remove(pwi);
			        else
			            mArrItemInfos.remove(pwi);
			    } else {
                // mixedInfo 0 inflates the item layout here and shows a span label; mixedInfo 1
                // goes through createWidgetTrayItem, which shows no span.
                if (pwi.mixedInfo == 0) {
                    item = (RelativeLayout) LayoutInflater.from(mLauncher).inflate(R.layout.widget_tray_item_layout,
                            null, false);
                    ImageView iv = (ImageView) item.findViewById(R.id.iv_widget_tray_icon);
                    TextView tv = (TextView) item.findViewById(R.id.tv_widget_tray_label);

                    TextView tvSpan = (TextView) item.findViewById(R.id.tv_widget_tray_span);

                    // set widget's min and current span
                    if (appWidgetProviderInfo != null) {
                        // The span is stored, then clamped to the grid and stored again, so
                        // createItemInfo keeps the clamped span while the minimum span stays
                        // unclamped. Example: a 5x2 widget on a 4x4 grid is labelled "4x2" and
                        // keeps spanX 4.
                        int[] mSpanXY = Launcher.getSpanForWidget(mLauncher, appWidgetProviderInfo);
                        pwi.createItemInfo.spanX = mSpanXY[0];
                        pwi.createItemInfo.spanY = mSpanXY[1];
                        int[] mMinSpanXY = Launcher.getMinSpanForWidget(mContext, appWidgetProviderInfo);
                        pwi.createItemInfo.minSpanX = mMinSpanXY[0];
                        pwi.createItemInfo.minSpanY = mMinSpanXY[1];

                        int countX = Math.min(mSpanXY[0], numColumns);
                        int countY = Math.min(mSpanXY[1], numRows);
                        if(tvSpan != null) tvSpan.setText(countX + "x" + countY);
                        pwi.createItemInfo.spanX = countX;
                        pwi.createItemInfo.spanY = countY;
                	}

                    // widget name or shortcut name
                    if (iv == null) {
                    } else {
                        iv.setImageDrawable(pwi.icon);
                        iv.setScaleType(pwi.scale);
                    }
                    if (tv == null) {
                    } else {
                        tv.setText(pwi.label);
                    }
                    if (tvSpan == null) {
                    } else {
                        tvSpan.setVisibility(View.VISIBLE);
                    }
                } else if (pwi.mixedInfo == 1) {
                    item = createWidgetTrayItem(pwi, true, appWidgetProviderInfo, numColumns, numRows);
                } else {
                    Log.e(TAG, "Error. item is none of widget or shortcut!\n" + pwi);
                }
                // Views go into the list of the level being built, so their indices match the info
                // list built above.
                if (!mIsTrayTop && ItemInfo != null) {
                    mArrImageController2Depth.add(item);
                } else {
                    mArrImageController.add(item);
                }
                // The drag code casts the tag to PendingAddItemInfo, and getDraggingView also
                // reads its span from it.
                if (item != null) {
                    // The tag is the pending add info, not the AlmeroWidgetInfo, because the drag
                    // and drop code casts the tag to PendingAddItemInfo.
                    item.setTag(pwi.createItemInfo);
                    item.setOnTouchListener(this);
                    item.setOnLongClickListener(this);
                }
			    }
			}
            // Only non-null views join the group layout; for mixedInfo 2 and up this is the only
            // place the view is attached to a group.
            if (item != null) {
                if (!mIsTrayTop && ItemInfo != null) {
                    mTrayItemGroup2Depth.addView(item, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                } else {
                    mTrayItemGroup.addView(item, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                }
            }
		}
		// mIsApps is cleared after any widget list build, including a top-level reload.
		mIsApps = false;
		}
	}

	private void debugPrint(String message, ArrayList<?> list) {
	}

	/**
	 * Returns whether PackageManager still knows the package, logging and returning false when it
	 * does not; taps and long-presses use it to reopen the tray at the top instead of placing an
	 * item from a removed package.
	 */
	private boolean checkValidPackage(String packagename) {
	    PackageManager pm = getContext().getPackageManager();
	    boolean result = false;

	    try {
	        PackageInfo pi = pm.getPackageInfo(packagename, PackageManager.GET_PROVIDERS);
	        if (pi != null) result = true;
	        else result = false;
	    }
	    catch (PackageManager.NameNotFoundException nnfe) {
	    }

	    if (!result) {
	        Log.e(TAG, "Package [" + packagename + "] not found!");
	        return false;
        } else return true;
	}

	// begin item drag
	@Override
	public boolean onLongClick(View v) {
		// Refuses while a move or hold is in progress, and swallows the press while scrolling is
		// locked or a drag is already running. AppInfo items start a shared workspace drag of
		// their icon; entries with mixedInfo 0 or 1 start a tray drag; any other entry is passed
		// to onClick, which opens its group.
		if (mIsMove || mIsHold){
			return false;
		}
        if (v instanceof RelativeLayout) {
            if (mIsScrollLocked) {
                Log.w(TAG, "onLongClick() : Ignore long pressed while Widget Tray Tutorial is displayed.");
                return true;
            }
            if (mDragController.isDragging()) {
                Log.w(TAG, "onLongClick() : Ignore long pressed while Widget Tray's Icon is dragging.");
                return true;
            }
            ArrayList<Object> arrItemInfos = getArrItemInfos();
            ArrayList<RelativeLayout> arrImageController = getArrImageController();
            // mDragView and mDragIdx are shared with getDraggingView and getDropAnimaionTarget,
            // which fall back to the view at mDragIdx when the given view has no icon.
            mDragView = (RelativeLayout)v;
            mDragIdx = arrImageController.indexOf(mDragView);
            mIsDown = false;
            mActivePointerId = -1;
            if (mDragIdx < 0 || mDragIdx >= arrItemInfos.size()) {
                Log.e(TAG, "onLongClick() : Error. Out of bound index " + mDragIdx);
            } else {
                // While the install-animation flag is set the press only refreshes it from the
                // drag layer, so the item is not dragged until a later press finds the flag clear.
                if (mbInstallAnimation) {
                    DragLayer dragLayer = mLauncher.getDragLayer();
                    if (dragLayer != null) {
                        mbInstallAnimation = dragLayer.isRunningDropAnimation();
                    } else {
                        mbInstallAnimation = false;
                    }
                }else {
                    Object itemInfo = arrItemInfos.get(mDragIdx);
                    // An app drag marks the second level for reopening, because AppInfo entries
                    // exist only in the ALLAPPS group.
                    if (itemInfo instanceof AppInfo) {
                        mReopen2ndDepth = true;
                        AppInfo appInfo = (AppInfo)itemInfo;
                        mLauncher.enterSpringLoadedEditMode();
                        WidgetImageView icon = (WidgetImageView)v.findViewById(R.id.iv_widget_tray_icon);
                        // The icon's tag is replaced with the AppInfo so that the workspace drag
                        // carries the app rather than the tray entry.
                        icon.setTag(appInfo);
                        mLauncher.getWorkspace().onDragStartedWithItem(icon);
                        mLauncher.getWorkspace().beginDragShared(icon, this);
                        mDragView.performHapticFeedback(Haptic.LONG_PRESS, 1);
                    } else {
                        AlmeroWidgetInfo parentItemInfo = (AlmeroWidgetInfo)arrItemInfos.get(mDragIdx);
                        // A top-level press saves its index for setLayout to restore the page; a
                        // second-level press saves the pressed info and marks the second level for
                        // reopening.
                        if (mIsTrayTop)
                            mSaveFirstIndex = mDragIdx;
                        else {
                            mReopen2ndDepth = true;
                            mSaveItemInfo = parentItemInfo;
                        }
                        // Only mixedInfo 0 and 1 entries are dragged; the rest act as a tap.
                        boolean isWidgetOrShortcut = parentItemInfo.mixedInfo == 0
                                || parentItemInfo.mixedInfo == 1;
                        if (!isWidgetOrShortcut) {
                            onClick(mDragView);
                        } else if (! mLauncher.getDragModeDelayedInProgress() ){
                            if (!checkValidPackage(parentItemInfo.packageName)) {
                                reOpenTray(null); // close tray as packages were removed.
                                return true;
                            }

                            // The tag must be a PendingAddItemInfo here, which loadTrayItemsLayout
                            // sets for mixedInfo 0 and 1; mIsHold then blocks further long-presses
                            // until endDragging clears it.
                            if(!mDragController.isDragging()) {
                                ((PendingAddItemInfo)mDragView.getTag()).screenId = -1;
                                beginDragging(mDragView);
                                mIsHold = true;
                            }
                        }
                    }
                    clearGlowingOutline(v);
                }
            }
            return true;
        }
		return false;
	}

	/**
	 * Acts only while mState is 4. A top-level tap records its index and clears saved second-level
	 * state. An AppInfo becomes a new application PendingAddItemInfo at cell 1,1 that is dropped
	 * with an animation; mixedInfo 0 or 1 entries animate their own pending info; any other entry
	 * reopens the tray on itself, after a package check for mixedInfo 2 or a finished-loading
	 * check for mixedInfo 5.
	 */
	@Override
	public void onClick(View v) {  //Launch associated Activity
		if (mLauncher == null) return;

	    if (mState != 4) {
	        Log.e(TAG, "onClick() : Error. Tray Not Opened !!");
	        return;
	    }

	    if(v instanceof RelativeLayout){
    	    ArrayList<Object> arrItemInfos = getArrItemInfos();
            ArrayList<RelativeLayout> arrImageController = getArrImageController();
    		mDragView = (RelativeLayout)v;
            mDragIdx = arrImageController.indexOf(mDragView);
            mIsDown = false;
    		mActivePointerId = -1;
    		if (mDragIdx < 0 || mDragIdx >= arrItemInfos.size())
    		  Log.e(TAG, "onClick() : Error. Out of bound index " + mDragIdx);
    		else {
    			if(!mbInstallAnimation) {
        	          if (mIsTrayTop){
                          mSaveFirstIndex = mDragIdx;
                          mReopen2ndDepth = false;
                          mSaveItemInfo = null; //하위 진입 전 데이터 미존재
        	          }
    				Object itemInfo = arrItemInfos.get(mDragIdx);
    				if (itemInfo instanceof AppInfo) {
    				    if ( mLauncher != null && !mLauncher.getDragModeDelayedInProgress()) {
    					AppInfo appInfo = (AppInfo)itemInfo;
    					v.performHapticFeedback(Haptic.LAUNCHER_SHORTCUT_CLICK, 1);
    					PendingAddItemInfo pendingAddItemInfo = new PendingAddItemInfo();
    					pendingAddItemInfo.componentName = appInfo.getComponentName();
    					pendingAddItemInfo.cellX = 1;
    					pendingAddItemInfo.cellY = 1;
                        pendingAddItemInfo.itemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;
    					// getDraggingView reads the view's tag as a PendingAddItemInfo, so the new
    					// info must replace the AppInfo before the animation starts.
    					mDragView.setTag(pendingAddItemInfo);
    					startDropAnimation(mDragView);
    					if(mTotalMoveRawX != 0)
    					    move(-mTotalMoveRawX);
    				    }
    				} else {
    					AlmeroWidgetInfo parentItemInfo = (AlmeroWidgetInfo)itemInfo;

                        // Entries that cannot be placed open their group; a removed package or
                        // apps still loading stop that and give the reopen-at-top or the waiting
                        // toast instead.
                        if (parentItemInfo.mixedInfo != 0
                                && parentItemInfo.mixedInfo != 1) {
                            v.performHapticFeedback(Haptic.LAUNCHER_SHORTCUT_CLICK, 1);
                            playSoundEffect(SoundEffectConstants.CLICK);
                            if (parentItemInfo.mixedInfo == 2 && !checkValidPackage(parentItemInfo.packageName)) {
                                reOpenTray(null); // close tray as packages were removed.
                            } else if (parentItemInfo.mixedInfo == 5 && !mLauncher.getAppsManager().isFinishedAppsBind()) {
                                mLauncher.getLauncherHelper().showToastMessage(R.string.waiting_to_finish_loading_apps, -1);
                            } else {
    	                    reOpenTray((AlmeroWidgetInfo) itemInfo);
                            }
    	                    return;
                        } else if (mLauncher != null && !mLauncher.getDragModeDelayedInProgress()) {
                            v.performHapticFeedback(Haptic.LAUNCHER_SHORTCUT_CLICK, 1);
                            if (!checkValidPackage(parentItemInfo.packageName)) {
                                reOpenTray(null); // close tray as packages were removed.
                            } else {
                            ((PendingAddItemInfo)mDragView.getTag()).screenId = -1;
        					startDropAnimation(mDragView);

        					if(mTotalMoveRawX != 0)
        					    move(-mTotalMoveRawX);
                        }
    					}
    				}
    			}
        	}
    	}
	}

    /**
     * Returns the icon view inside the target, or when the target has none, the icon of the item
     * at mDragIdx in the current level.
     */
    @Override
    protected View getDropAnimaionTarget(RelativeLayout target) {
        View v =target.findViewById(R.id.iv_widget_tray_icon);
        if (v == null ){
            ArrayList<RelativeLayout> arrImageController = getArrImageController();
            RelativeLayout item = arrImageController.get(mDragIdx);
            v =item.findViewById(R.id.iv_widget_tray_icon);
         }
         return v;
    }

    /**
     * Flies the tapped item's icon from its place in the tray to the cell it will occupy, and only
     * when the flight ends adds the item to the workspace; 150 ms later the drag view is removed
     * and the tray's alpha is reset to 1. Without a drop layout or a drag view nothing is added.
     */
    @Override
    public void runDropAnimation(final RelativeLayout target, final Workspace workspace, final PendingAddItemInfo pendingInfo, final int[] targetCell, int[] mTargetSpanXY) {
         CellLayout layout = workspace.getCurrentDropLayout();
         final ObjectTray tray = this;
         DragLayer dragLayer = mLauncher.getDragLayer();


         Rect fromRect = new Rect();
         Rect toRect = new Rect();
         final DragView dragView = getDraggingView(target);
         if(dragView == null || layout == null) {
             if (dragView != null) dragView.remove();
             return;
         }
         final View v = getDropAnimaionTarget(target);
         if (v != null )
           dragLayer.getViewRectRelativeToSelf(v, fromRect);
         else
             dragLayer.getViewRectRelativeToSelf(target, fromRect);

         int imageWidth = fromRect.right - fromRect.left;
         int imageHeight = fromRect.bottom - fromRect.top;

         float finalScale;
         final int loc[] = new int[2];

         Resources res = getContext().getResources();
         final float shrunkenState;
         if(res != null ){
             // The resource is a percentage, so 80 gives a factor of 0.8; 0.8 is also used when no
             // resources are available.
             shrunkenState = res.getInteger(R.integer.config_dragdropscalefactor_shift_desktop) / (float) 100;
         }else {
             shrunkenState = 0.8f;
         }

         // Apps and shortcuts land icon-centred: X centres the tray image in the estimated cell
         // rect and Y adds the profile's icon top padding. Example: cell left 100, width 200 and
         // image width 80 give loc[0] = 100 + 60 = 160 before conversion to drag-layer
         // coordinates.
         if(pendingInfo.itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION || pendingInfo.itemType == LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT ){
             if (mLauncher != null) {
                 mLauncher.getLauncherHelper();
             }
             final DynamicGrid dynamicGrid = LauncherAppState.getInstance().getDynamicGrid();
             dragLayer.getDescendantCoordRelativeToSelf(layout, loc);

             finalScale = shrunkenState *  1.0f;
             Rect r = workspace.estimateItemPosition(layout, pendingInfo, targetCell[0], targetCell[1], mTargetSpanXY[0], mTargetSpanXY[1]);
             loc[0] = Math.round(r.left + (r.width() - imageWidth) / 2.0f);
             loc[1] =  Math.round(r.top + (dynamicGrid != null && dynamicGrid.getDeviceProfile() != null ? dynamicGrid.getDeviceProfile().iconTopPaddingPx : 0.0f));

             dragLayer.getDescendantCoordRelativeToSelf(layout, loc);
             int[] clickDropOffset = getClickDropAnimationOffset();
             // The view shrinks about its centre, so its corner moves by half the size it loses:
             // 80 px at scale 0.8 loses 16 px and shifts by 8. getClickDropAnimationOffset gives
             // zero on both axes, so only this centring applies.
             loc[0] -=  (Math.round((imageWidth - finalScale * imageWidth) / 2.0f) - clickDropOffset[0]);
             loc[1] -=  (Math.round((imageHeight - finalScale * imageHeight) / 2.0f) - clickDropOffset[1]);
         } else {
             // Widgets centre the drag view on the estimated rect after that rect is scaled into
             // drag-layer coordinates.
             finalScale = shrunkenState;
             Rect r = workspace.estimateItemPosition(layout, pendingInfo, targetCell[0], targetCell[1], mTargetSpanXY[0], mTargetSpanXY[1]);
             loc[0] = r.left;
             loc[1] = r.top ;
             float scale = dragLayer.getDescendantCoordRelativeToSelf(layout, loc);
             loc[0] = (int) (loc[0] - (dragView.getMeasuredWidth() -  r.width() * scale) / 2);
             loc[1] = (int) (loc[1] - (dragView.getMeasuredHeight() - r.height() * scale ) / 2);
         }

         toRect.left = loc[0];
         toRect.top = loc[1];
         toRect.right = toRect.left + imageWidth;
         toRect.bottom = toRect.top + imageHeight;

         Runnable onAnimationEndRunnable = new Runnable() {
             public void run() {
                 workspace.getWorkspaceHelper().addItemByWidgetTray(target, pendingInfo);
                 (new Handler()).postDelayed(new Runnable() {
                     public void run() {
                         dragView.remove();
                         tray.setAlpha(1f);
                     }
                 }, 150);
             }
         };
         // Effect 3 is used for every type except shortcuts, which use 4; installAnimateView
         // receives the number as is.
         int effect = 3;
         if(pendingInfo.itemType == LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT ){
             effect = 4;
         }
         dragLayer.installAnimateView(dragView, fromRect, toRect, 1.0f, finalScale, 400,
                 new DecelerateInterpolator(1f), new DecelerateInterpolator(1f), new DecelerateInterpolator(1f),
                 onAnimationEndRunnable, effect);

         // With two lines the tray fades to 0.4 alpha during the 400 ms flight, and the end
         // runnable sets it back to 1.
         if (mIsTwoLines) {
             PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 0.4f);
             ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(this, alpha);
             oa.setDuration(400);
             oa.start();
         }
    }

    private int[] getClickDropAnimationOffset() {
        return new int[] {
                0, 0
        };
    }

    /**
     * Builds a DragView from the icon's drawable at its intrinsic size and shows it at the last
     * touch position. Widget pending infos take their span from getSpanForWidget; any other info
     * is set to 1x1. The tag must be a PendingAddItemInfo, and null is returned when no icon view
     * is found.
     */
    @Override
    protected DragView getDraggingView(View target) {
        ImageView image = (ImageView)target.findViewById(R.id.iv_widget_tray_icon);
        PendingAddItemInfo createItemInfo = (PendingAddItemInfo)target.getTag();
        if (image == null ){
            ArrayList<RelativeLayout> arrImageController = getArrImageController();
            View p = arrImageController.get(mDragIdx);
            image = (ImageView)p.findViewById(R.id.iv_widget_tray_icon);
            if (image == null)
                return null;
        }
        Drawable preview = image.getDrawable();
        // Compose the drag image
        Bitmap bitmap;

        RectF mTmpScaleRect = new RectF(0f, 0f, 1f, 1f);
        if (image != null)
            image.getImageMatrix().mapRect(mTmpScaleRect);
        float scale = 1.0f;

        final int w = (int) (preview.getIntrinsicWidth() * scale);
        final int h = (int) (preview.getIntrinsicHeight() * scale);
        if (createItemInfo instanceof PendingAddWidgetInfo){
            PendingAddWidgetInfo createWidgetInfo = (PendingAddWidgetInfo) createItemInfo;
            int[] mSpanXY = Launcher.getSpanForWidget(getContext(), createWidgetInfo);
            createItemInfo.spanX = mSpanXY[0];
            createItemInfo.spanY = mSpanXY[1];
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            renderDrawableToBitmap(preview, bitmap, 0, 0, w, h, scale, mDragViewMultiplyColor);
        } else {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas.setBitmap(bitmap);
            mCanvas.save();
            preview.draw(mCanvas);
            mCanvas.restore();
            mCanvas.setBitmap(null);
            createItemInfo.spanY = 1;
            createItemInfo.spanX = 1;
        }

        if (createItemInfo instanceof PendingAddWidgetInfo) {
            createItemInfo = (PendingAddWidgetInfo)createItemInfo;
            if (!(((PendingAddWidgetInfo)createItemInfo).previewImage > 0)) {
                MaskFilter alphaClipTable = TableMaskFilter.CreateClipTable(0, 255);
                Paint mPaint = new Paint();
                mPaint.setMaskFilter(alphaClipTable);
            }
        }
        int originalDownX = 0;
        // A move coordinate of -1 falls back to the down position, and Y is shifted by
        // mStatusBarHeight, which initValue sets to 0.
        originalDownX = (int) (Float.compare(mMoveRawX, -1f) == 0 ? mDownRawX : mMoveRawX);
        int[] coords = new int[] {
                originalDownX, (int) ((Float.compare(mMoveRawY, -1f) == 0 ? mDownRawY : mMoveRawY) - mStatusBarHeight)
        };
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int registrationX = 0;
        int registrationY = 0;
        float dragViewScale = 1.0f;
        // Registration point 0,0 and scale 1, so the drag image is placed by its corner at the
        // touch point.
        final DragView dragView = new DragView(mLauncher, bitmap, registrationX, registrationY, 0, 0, width, height, dragViewScale);
        dragView.show(coords[0], coords[1]);
        bitmap.recycle();
        return dragView;

    }

    @Override
    protected void createGlowingOutline(View v) {
        // A WidgetIcon child found by a fixed resource id receives the call; views without that
        // child are left as they are.
        WidgetIcon wi = (WidgetIcon) v.findViewById(2131689613);
        if (wi != null) {
            wi.createGlowingOutline();
        }

    }

    @Override
    protected void clearGlowingOutline(View v) {
        WidgetIcon wi = (WidgetIcon) v.findViewById(2131689613);
        if (wi != null) {
            wi.clearGlowingOutline();
        }

    }

    /**
     * Loads the provider's preview image and scales it to fit the workspace size estimated for the
     * widget's span clamped to the grid, keeping the aspect ratio; a negative estimate means no
     * limit on that axis. Example: a 400x200 preview with a 300x300 limit scales by 0.75 to
     * 300x150.
     */
    public Drawable getWidgetPreview(PendingAddWidgetInfo info) {
        PackageManager packageManager = getContext().getPackageManager();
        Drawable drawable = packageManager.getDrawable(info.componentName.getPackageName(), info.previewImage, null);
        if (drawable == null) {
            return null;
        } else {
            // Take the drawable provided and convert it to an abstracted
            // "preview" drawable sized for the workspace.
            int previewWidth = drawable.getIntrinsicWidth();
            int previewHeight = drawable.getIntrinsicHeight();
            int[] estimatedSpan = Launcher.getSpanForWidget(getContext(), info);
            int cols = 0;
            int rows = 0;
            DynamicGrid dynamicGrid = LauncherAppState.getInstance().getDynamicGrid();
            if (dynamicGrid != null && dynamicGrid.getDeviceProfile() != null) {
                cols = Math.min(estimatedSpan[0], (int) dynamicGrid.getDeviceProfile().numColumns);
                rows = Math.min(estimatedSpan[1], (int) dynamicGrid.getDeviceProfile().numRows);
            }
            int[] size = mLauncher.getWorkspace().estimateItemSize(cols, rows, info, true);
            int maxWidth = size[0];
            int maxHeight = size[1];
            if (maxWidth < 0)
                maxWidth = Integer.MAX_VALUE;
            if (maxHeight < 0)
                maxHeight = Integer.MAX_VALUE;

            // Scale the original preview into current screen dimension.
            float scale = maxWidth / (float) previewWidth;
            // The width-based factor is tried first; if the height then overflows, the
            // height-based factor is used instead, and it is the smaller of the two.
            if (previewHeight * scale > maxHeight) {
                scale = maxHeight / (float) previewHeight;
            }

            // Compound assignment to an int truncates, so 333 * 0.75 becomes 249.
            if (Float.compare(scale, 1f) != 0) {
                previewWidth *= scale;
                previewHeight *= scale;
            }

            // Draw the scaled preview into the final bitmap.
            Bitmap preview = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
            renderDrawableToBitmap(drawable, preview, 0, 0, previewWidth, previewHeight);
            Resources res = getContext().getResources();
            return new BitmapDrawable(res, preview);
        }
    }
    /**
     * Returns the provider preview when one is declared; otherwise it draws the widget's icon
     * centred in a frame sized by span, or returns null when no icon drawable loads. The argument
     * must be a PendingAddWidgetInfo because of the cast, and its span is overwritten with the
     * span clamped to the grid.
     */
    public Drawable getFramedWidgetPreview(PendingAddItemInfo createItemInfo) {
        Bitmap preview = null;
        Drawable drawable = null;
        int previewWidth;
        int previewHeight;
        PendingAddWidgetInfo createWidgetInfo = (PendingAddWidgetInfo) createItemInfo;
        int[] estimatedSpan = Launcher.getSpanForWidget(getContext(), createWidgetInfo);

        int cols = 0;
        int rows = 0;
        DynamicGrid dynamicGrid = LauncherAppState.getInstance().getDynamicGrid();
        if (dynamicGrid != null && dynamicGrid.getDeviceProfile() != null) {
            cols = Math.min(estimatedSpan[0], (int) dynamicGrid.getDeviceProfile().numColumns);
            createItemInfo.spanX = cols;
            rows = Math.min(estimatedSpan[1], (int) dynamicGrid.getDeviceProfile().numRows);
            createItemInfo.spanY = rows;
        }
        // Cap the size of the drawable
        int[] size = mLauncher.getWorkspace().estimateItemSize(estimatedSpan[0], estimatedSpan[1], createWidgetInfo, true);
        int maxWidth = size[0];
        int maxHeight = size[1];
        if (maxWidth < 0)
            maxWidth = Integer.MAX_VALUE;
        if (maxHeight < 0)
            maxHeight = Integer.MAX_VALUE;

        // A non-zero previewImage means the provider supplies its own preview, and the framed
        // drawing below is skipped.
        if (createWidgetInfo.previewImage != 0) {
            return getWidgetPreview(createWidgetInfo);
        } else {
            PackageManager packageManager = getContext().getPackageManager();
            int iconId = createWidgetInfo.icon;
            if (iconId > 0)
                drawable = packageManager.getDrawable(createItemInfo.componentName.getPackageName(), iconId, null);
            if (drawable == null) {
                return null;
            }
            if (drawable != null) {
                // scale the preview to the cell size of this widget, fitting
                // within the current screen constraints
                previewWidth = cols * mPreviewCellWidth;
                // Example: a 2x1 widget with 80x100 cells gives a 160x100 frame before the size
                // caps.
                previewHeight = rows * mPreviewCellHeight;
                float scale = 1f;
                if (previewWidth > maxWidth) {
                    scale = maxWidth / (float) previewWidth;
                }
                if (previewHeight * scale > maxHeight) {
                    scale = maxHeight / (float) previewHeight;
                }

                if (Float.compare(scale, 1f) != 0) {
                    previewWidth *= scale;
                    previewHeight *= scale;
                }

                preview = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);

                // The icon keeps a quarter-icon padding on each side and is never shrunk: a 48 px
                // icon gives a 72 px target, so a smallest side of 100 scales it by about 1.39 to
                // 66 px, placed at (46, 16) in a 160x100 frame.
                int paddedSize = (int) (mAppIconSize * mWidgetPreviewIconPaddingPercentage);
                int smallestSide = Math.min(previewWidth, previewHeight);
                float iconScale = Math.max((float) smallestSide / (mAppIconSize + 2 * paddedSize), 1f);

                // A 1x1 frame gets only the icon, with no background.
                if (cols != 1 || rows != 1) {
                    renderDrawableToBitmap(mDefaultWidgetBackground, preview, 0, 0, previewWidth, previewHeight);
                }

                try {
                    int hoffset = (int) ((previewWidth / 2) - ((mAppIconSize * iconScale) / 2));
                    int yoffset = (int) ((previewHeight / 2) - ((mAppIconSize * iconScale) / 2));
                    int iconWidth = (int) (mAppIconSize * iconScale);
                    int iconHeight = (int) (mAppIconSize * iconScale);

                    renderDrawableToBitmap(drawable, preview, hoffset, yoffset, iconWidth, iconHeight);
                } catch (Resources.NotFoundException e) {
                }
            }

            Resources res = getContext().getResources();
            return new BitmapDrawable(res, preview);
        }
    }

    /**
     * Widget pending infos drag the framed preview at its own size and start from the tray icon's
     * drawable bounds; any other info draws the tray icon onto a padded square with the multiply
     * highlight and is set to 1x1. Returns without dragging when the item has no icon view or no
     * drawable.
     */
    private void beginDraggingWidget(View v) {

        ImageView image = (ImageView) v.findViewById(R.id.iv_widget_tray_icon);

        final PendingAddItemInfo createItemInfo = (PendingAddItemInfo)v.getTag();

        Drawable preview = null;
        if (createItemInfo instanceof PendingAddWidgetInfo) {
            preview = getFramedWidgetPreview(createItemInfo);
        }

        if (preview == null) {
            if (image != null) {
                preview = image.getDrawable();
            }
        }
        if (preview == null) {
            return;
        }
        if (image == null) {
            return;
        }
        // Compose the drag image
        Bitmap bitmap;

        RectF mTmpScaleRect = new RectF(0f, 0f, 1f, 1f);

        if (image != null)
            image.getImageMatrix().mapRect(mTmpScaleRect);

        float scale = 1.0f;

        final int w = (int) (preview.getIntrinsicWidth() * scale);
        final int h = (int) (preview.getIntrinsicHeight() * scale);

        Point imageDragViewOffset = null;
        Rect dragRect = null;
        if (createItemInfo instanceof PendingAddWidgetInfo) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            renderDrawableToBitmap(preview, bitmap, 0, 0, w, h, scale, mDragViewMultiplyColor);
            dragRect = image.getDrawable().getBounds();
        } else {
            // The square is mWidgetPreviewIconPaddedDimension on each side; with a 48 px icon that
            // is 72, and the centred icon rect below runs from 12 to 60 on both axes.
            bitmap = Bitmap.createBitmap(mWidgetPreviewIconPaddedDimension, mWidgetPreviewIconPaddedDimension,
                    Bitmap.Config.ARGB_8888);
            mCanvas.setBitmap(bitmap);
            mCanvas.save();
            preview.draw(mCanvas);
            mCanvas.restore();

            // Draw a highlight on the drag bitmap
            mCanvas.drawColor(mDragViewMultiplyColor, PorterDuff.Mode.MULTIPLY);

            mCanvas.setBitmap(null);
            createItemInfo.spanY = 1;
            createItemInfo.spanX = 1;

            int iconPaddingTop = 0;
            DynamicGrid dynamicGrid = LauncherAppState.getInstance().getDynamicGrid();
            if (dynamicGrid != null && dynamicGrid.getDeviceProfile() != null) {
                iconPaddingTop = dynamicGrid.getDeviceProfile().iconTopPaddingPx;
            }
            // Shifts the drag image by -1 horizontally and by the profile's icon top padding minus
            // 1 vertically.
            imageDragViewOffset = new Point(-1, iconPaddingTop - 1);

            final int top = (bitmap.getWidth() - mAppIconSize) / 2;
            final int left = (bitmap.getHeight() - mAppIconSize) / 2;
            final int right = left + mAppIconSize;
            final int bottom = top + mAppIconSize;
            dragRect = new Rect(left, top, right, bottom);
        }

        if (createItemInfo instanceof PendingAddWidgetInfo) {
            if (!(((PendingAddWidgetInfo)createItemInfo).previewImage > 0)) {
                MaskFilter alphaClipTable = TableMaskFilter.CreateClipTable(0, 255);
                Paint mPaint = new Paint();
                mPaint.setMaskFilter(alphaClipTable);
            }
        }
        // drag start position from the raw touch position
        int originalDownX = 0;
        originalDownX = (int) (Float.compare(mMoveRawX, -1f) == 0 ? mDownRawX : mMoveRawX);
        int originalDownY = (int) ((Float.compare(mMoveRawY, -1f) == 0 ? mDownRawY : mMoveRawY) - mStatusBarHeight);

        // Called with true here and with false in endDragging.
        mLauncher.unlockScreenOrientation(true);
        // Apps and shortcuts hand the workspace the image view, while widgets hand it the pending
        // info and the drag bitmap.
        if (!(createItemInfo.itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION || createItemInfo.itemType == LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT)) {
            mLauncher.getWorkspace().onDragStartedWithItem(createItemInfo, bitmap, false);

        } else {
            mLauncher.getWorkspace().onDragStartedWithItem(image);

        }
        if (createItemInfo instanceof PendingAddWidgetInfo) {
            // The drag starts scaled to the tray icon's bounds: a 300x150 preview from 60x60
            // bounds gives max(0.2, 0.4) = 0.4.
            float initialDragViewScale = Math.max(dragRect.width() / (float)w,  dragRect.height() / (float)h);
            mDragController.startDrag(bitmap, originalDownX,
                    originalDownY, this, createItemInfo, imageDragViewOffset, dragRect, initialDragViewScale, true);
        } else {
            mDragController.startDrag(bitmap, originalDownX, originalDownY, this, createItemInfo,
                 imageDragViewOffset, dragRect);
        }
        bitmap.recycle();
    }
    /**
     * Adjusts the final drop position and scale in place through the pos and scale arrays. A drop
     * into a folder uses scale 0.4 and adds offsets on both axes; otherwise the hotseat uses 1.0
     * and the workspace 0.8, adding the X offset and subtracting the Y offset. Every offset comes
     * from resource integers, with a separate set when the flexible grid style is on and set to 1.
     */
    public void setShortcutDragingDropFinalPos(CellLayout layout, int[] pos, float[] scale, boolean dropInsideFolder) {
        final Resources res = getContext().getResources();
        final boolean hotseat = layout.isHotseat();

        if (dropInsideFolder) {
            scale[0] = scale[1] = 0.4f;
            if (hotseat) {
                if ( HomeSettingsInfo.USE_FLEXIBLE_GRID_STYLE && HomeSettingsInfo.getHomeScreenGridStyle() == 1) {
                    pos[0] += res.getInteger(R.integer.config_drag_drop_folder_pos_hotseat_seabreize_x);
                    pos[1] += res.getInteger(R.integer.config_drag_drop_folder_pos_hotseat_seabreize_y);
                } else {
                    pos[0] += res.getInteger(R.integer.config_drag_drop_folder_pos_hotseat_x);
                    pos[1] += res.getInteger(R.integer.config_drag_drop_folder_pos_hotseat_y);
                }
            } else {
                if (HomeSettingsInfo.USE_FLEXIBLE_GRID_STYLE && HomeSettingsInfo.getHomeScreenGridStyle() == 1) {
                    pos[0] += res.getInteger(R.integer.config_drag_drop_folder_pos_desktop_seabreize_x);
                    pos[1] += res.getInteger(R.integer.config_drag_drop_folder_pos_desktop_seabreize_y);
                } else {
                    pos[0] += res.getInteger(R.integer.config_drag_drop_folder_pos_desktop_x);
                    pos[1] += res.getInteger(R.integer.config_drag_drop_folder_pos_desktop_y);
                }
            }
        } else { // the shortcut will be moved on workspace without forming a folder
            if (hotseat) {
                scale[0] = scale[1] = 1.0f;
                if (HomeSettingsInfo.USE_FLEXIBLE_GRID_STYLE && HomeSettingsInfo.getHomeScreenGridStyle() == 1) {
                    pos[0] += res.getInteger(R.integer.config_drag_drop_pos_hotseat_seabreize_x);
                    pos[1] -= res.getInteger(R.integer.config_drag_drop_pos_hotseat_seabreize_y);
                } else {
                    pos[0] += res.getInteger(R.integer.config_drag_drop_pos_hotseat_x);
                    pos[1] -= res.getInteger(R.integer.config_drag_drop_pos_hotseat_y);
                }
            } else {
                scale[0] = scale[1] = 0.8f;
                if (HomeSettingsInfo.USE_FLEXIBLE_GRID_STYLE && HomeSettingsInfo.getHomeScreenGridStyle() == 1) {
                    pos[0] += res.getInteger(R.integer.config_drag_drop_pos_desktop_seabreize_x);
                    pos[1] -= res.getInteger(R.integer.config_drag_drop_pos_desktop_seabreize_y);
                } else {
                    pos[0] += res.getInteger(R.integer.config_drag_drop_pos_desktop_x);
                    pos[1] -= res.getInteger(R.integer.config_drag_drop_pos_desktop_y);
                }
            }
        }
    }
    /**
     * Spring-loaded edit mode is entered before the drag starts; endDragging leaves it again when
     * the drop fails or lands outside the workspace and delete target.
     */
    private void beginDragging(RelativeLayout v) {
        mLauncher.enterSpringLoadedEditMode();
        beginDraggingWidget(v);
    }
    /**
     * A failed drop also sends onDragExit(null) to the workspace. Edit mode is left, with the
     * extra empty screen removed, unless the drop succeeded on the workspace or a delete target.
     * mIsHold and mIsMove are cleared so new long-presses are accepted.
     */
    private void endDragging(View target, boolean success) {
        if (!success) {
            mLauncher.getWorkspace().onDragExit(null);
        }
        if (!success || (target != mLauncher.getWorkspace() && !(target instanceof DeleteDropTarget))) {
            mLauncher.getWorkspace().removeExtraEmptyScreen(true, null, 0, true);
            mLauncher.exitSpringLoadedEditMode(false);
        }
        mLauncher.unlockScreenOrientation(false);
        mIsHold = false;
        mIsMove = false;
    }
    private void itemDrop() {
        itemVisible(mDragView, View.VISIBLE);
    }

    /**
     * The view is looked up in the current level's list, and move(1) runs only when it is found.
     */
    private void itemVisible(RelativeLayout v, int visible) {
        ArrayList<RelativeLayout> arrImageController = getArrImageController();
        int idx = arrImageController.indexOf(v);
        if(idx == -1){
            Log.e(TAG, "itemVisible():" + " Out of index Exception. visibility=" + visible + " v=" + v);
        }else{
            RelativeLayout item = arrImageController.get(idx);
            item.setVisibility(visible);
            move(1);
        }
    }

    /**
     * Accepts any drop, but onDrop and the drag callbacks below do nothing, so a drop onto the
     * tray itself places nothing.
     */
    @Override
    public boolean acceptDrop(DropTarget.DragObject dragObject) {
        return true;
    }
    @Override
    public boolean isDropEnabled() {
        return true;
    }
    @Override
    public void onDrop(DropTarget.DragObject dragObject) {
    }
    @Override
    public void onDragEnter(DropTarget.DragObject dragObject) {
    }
    @Override
    public void onDragExit(DropTarget.DragObject dragObject) {
    }
    @Override
    public void onDragOver(DropTarget.DragObject dragObject) {
    }
    /**
     * After ending the drag, a failed drop on the workspace has the item's span recomputed to tell
     * a lack of space apart from other failures: the hotseat gets the invalid-space message and
     * other layouts the out-of-space one. An open folder is closed unless it was the target, and
     * the dragged view is shown again.
     */
    @Override
    public void onDropCompleted(View target, DropTarget.DragObject d, boolean isFlingToDelete, boolean success) {
        endDragging(target, success);

        // Display an error message if the drag failed due to there not being enough space on the target layout
        // we were dropping on.
        if (!success) {
            boolean showOutOfSpaceMessage = false;
            if (target instanceof Workspace) {
                Workspace workspace = (Workspace) target;
                CellLayout layout = workspace.getCurrentDragTargetLayoutInWorkspaceAndHotseat();
                ItemInfo itemInfo = (ItemInfo) d.dragInfo;
                if (layout != null) {
                    layout.calculateSpans(itemInfo);
                    showOutOfSpaceMessage = !layout.findCellForSpan(null, itemInfo.spanX, itemInfo.spanY);
                }
            }
            if (showOutOfSpaceMessage) {
                boolean hotseatLayout = mLauncher.isHotseatLayout(mLauncher.getWorkspace().getCurrentDragTargetLayoutInWorkspaceAndHotseat());
                if (hotseatLayout) {
                    mLauncher.showInvalidSpaceMessage();
                } else {
                    mLauncher.showOutOfSpaceMessage(false);
                }
            }
            d.deferDragViewCleanupPostAnimation = false;
        }
        if (!(target instanceof Folder) && mLauncher.getWorkspace().getFolderOpened()) {
            mLauncher.closeFolder();
        }
        itemDrop();
        postInvalidateItemsLocation();
    }

    public void setDragController(DragController dragController) {
        mDragController = dragController;
    }

    /**
     * Reads the widget data, icon size and drag colours; the alternative icon size is used only
     * when the flexible grid style is on and set to 1.
     */
    @Override
    protected void initView(Context context) {
        Resources res = context.getResources();
        LauncherAppState appState = LauncherAppState.getInstance();
		mWidgetData = appState.getWidgetTrayData();
		mCanvas = new Canvas();

        if (HomeSettingsInfo.USE_FLEXIBLE_GRID_STYLE) {
            if (HomeSettingsInfo.getHomeScreenGridStyle() == 1) {
                mAppIconSize = res.getDimensionPixelSize(R.dimen.config_app_icon_size_seabreize);
            } else {
                mAppIconSize = res.getDimensionPixelSize(R.dimen.config_app_icon_size);
            }
        } else {
            mAppIconSize = res.getDimensionPixelSize(R.dimen.config_app_icon_size);
        }
        mDefaultWidgetBackground = res.getDrawable(R.drawable.default_widget_preview_holo);

		mDragViewMultiplyColor = res.getColor(R.color.temp_color);
		// The icon plus 25% padding on each side: a 48 px icon gives 48 * 1.5 = 72.
		mWidgetPreviewIconPaddedDimension = (int) (mAppIconSize * (1 + (2 * mWidgetPreviewIconPaddingPercentage))) ;

		mIsCreated = false;
        mIsScrollLocked = false;
		mTrayLocator = null;
	}

    private void renderDrawableToBitmap(Drawable d, Bitmap bitmap, int x, int y, int w, int h) {
        // Delegates to the eight-argument form with scale 1 and opaque white 0xFFFFFFFF as the
        // multiply colour.
        renderDrawableToBitmap(d, bitmap, x, y, w, h, 1f, 0xFFFFFFFF);
    }

    private ArrayList<Object> getArrItemInfos(){
        // mIsTrayTop decides which level every index lookup uses, so it must match the level whose
        // views are on screen.
        return mIsTrayTop? mArrItemInfos : mArrItemInfos2Depth;
    }

    @Override
    protected void createButton() {
        // The button is taken from the layout of the current level; dispatchKeyEvent and both
        // changeButton forms use it without a null check.
        if (mIsTrayTop) {
            mWidgetTrayButton = (Button)mTrayLayout1Depth.findViewById(R.id.tv_widget_tray_button);
        } else {
            mWidgetTrayButton = (Button)mTrayLayout2Depth.findViewById(R.id.tv_widget_tray_button);
        }
        if (mWidgetTrayButton != null) {
            mWidgetTrayButton.setOnTouchListener(this);
            changeButton(mIsTwoLines);
        }
    }

    @Override
    protected void changeButton(boolean isTwoLines, boolean isTouched) {
        // Picks the touched or the plain arrow background; the one-argument form below sets the
        // plain one.
        if(isTouched)
            mWidgetTrayButton.setBackgroundResource(R.drawable.widget_arrow_backtouch_bt);
        else
            mWidgetTrayButton.setBackgroundResource(R.drawable.widget_arrow_bt);
    }

    @Override
    protected void changeButton(boolean isTwoLines) {
        mWidgetTrayButton.setBackgroundResource(R.drawable.widget_arrow_bt);
    }

	public void changeLayout(AlmeroWidgetInfo parentView){
	}

    @Override
    public void onFlingToDelete(DropTarget.DragObject dragObject, int x, int y, PointF vec) {
    }
    /**
     * Fling-to-delete is not supported, so the related callbacks stay empty.
     */
    @Override
    public boolean supportsFlingToDelete() {
        return false;
    }
    @Override
    public void onFlingToDeleteCompleted() {
    }

	//for widget origin size
    private AppWidgetProviderInfo getAppWidgetProviderInfo(List<AppWidgetProviderInfo> widgetList, String className) {
        // A linear search by provider class name only, so the first provider in the list with that
        // class name wins whatever its package; null when none matches.
        for (AppWidgetProviderInfo info : widgetList) {
            if (info.provider.getClassName().equals(className))
                return info;
        }
        return null;
    }

	//for widget origin size
    private boolean enableWidgetSize(AppWidgetProviderInfo widget) {
        // True only when the smaller of the default and minimum spans is positive and fits the
        // grid on both axes; a null provider or no device profile gives false. Example: span 3x2
        // and minimum 2x1 on a 4x4 grid check 2x1 and pass.
        boolean result = false;

        if (widget == null) {
            Log.e(TAG, "Widget can not fit on this device because widget is null");
        } else {
            int[] spanXY = Launcher.getSpanForWidget(mLauncher, widget);
            int[] minSpanXY = Launcher.getMinSpanForWidget(mLauncher, widget);

            int minSpanX = Math.min(spanXY[0], minSpanXY[0]); // Always assign
                                                              // the smallest
                                                              // spans
            int minSpanY = Math.min(spanXY[1], minSpanXY[1]);
            DynamicGrid dynamicGrid = LauncherAppState.getInstance().getDynamicGrid();
            if (dynamicGrid != null && dynamicGrid.getDeviceProfile() != null) {
                if (minSpanX <= dynamicGrid.getDeviceProfile().numColumns
                        && minSpanY <= dynamicGrid.getDeviceProfile().numRows
                        && minSpanX > 0
                        && minSpanY > 0) {
                    result = true;
                } else {
                    Log.e(TAG, "Widget " + widget.provider + " can not fit on this device ("
                            + widget.minWidth + ", " + widget.minHeight + ")");
                }
            }
        }
        return result;
    }

	@Override
    protected void clear2DepthArrayList() {
        if (mArrItemInfos2Depth != null)
            mArrItemInfos2Depth.clear();
        super.clear2DepthArrayList();
    }

    /**
     * Inflates an item whose icon and label come from a AlmeroWidgetInfo when widgetOrShortcut is
     * true, or from an AppInfo otherwise. A mismatched type is logged and still yields an item
     * with no icon and a null label.
     */
    private WidgetIcon createWidgetTrayItem(Object iteminfo, boolean widgetOrShortcut,
            AppWidgetProviderInfo appWidgetProviderInfo, int currWidth, int currHeight) {
        AlmeroWidgetInfo widgetInfo = null;
        AppInfo appInfo = null;
        CharSequence label = null;
        if (widgetOrShortcut && iteminfo instanceof AlmeroWidgetInfo) {
            widgetInfo = (AlmeroWidgetInfo)iteminfo;
            label = widgetInfo.label;
        } else if (!widgetOrShortcut && iteminfo instanceof AppInfo) {
            appInfo = (AppInfo)iteminfo;
            label = appInfo.title;
        } else {
            Log.e(TAG, iteminfo + " is not enable object");
        }

        // The root is cast to WidgetIcon, which getPageByItem and dispatchKeyEvent require before
        // treating the view as a tray item; callers set the tag and listeners.
        WidgetIcon item = (WidgetIcon)LayoutInflater.from(mLauncher).inflate(R.layout.widget_tray_item_layout, null,
                false);
        ImageView iv = (ImageView)item.findViewById(R.id.iv_widget_tray_icon);
        if (widgetOrShortcut) {
            if (widgetInfo != null) {
                iv.setImageDrawable(widgetInfo.icon);
                iv.setScaleType(widgetInfo.scale);
            }
        } else {
            if (appInfo != null) {
                iv.setImageBitmap(appInfo.iconBitmap);
            }
        }

        // A mismatched info leaves label null, so the label shows empty text.
        TextView tv = (TextView)item.findViewById(R.id.tv_widget_tray_label);
        tv.setText(label);

        return item;
    }

    // allapp sort sequence : korean first, then collator order
    private Comparator<AppInfo> APPS_NAME_COMPARATOR_KOR = new Comparator<AppInfo>() {
        // Labels starting with a Hangul character sort before all others; within each group the
        // collator decides. An empty or null label throws inside the try, and the catch compares
        // again with empty strings in place of nulls.
        public final int compare(AppInfo a, AppInfo b) {
            String sa = null;
            String sb = null;

            try {

                sa = getLabel(a);
                sb = getLabel(b);

                // isKorean covers the Unicode Hangul Compatibility Jamo range U+3131 to U+3163 and
                // the Hangul Syllables block U+AC00 to U+D7AF.
                boolean isLowerKorean = isKorean(sa.charAt(0));
                boolean isUpperKorean = isKorean(sb.charAt(0));

                if (isLowerKorean ^ isUpperKorean) {
                    return isLowerKorean ? -1 : 1;
                } else {
                    return mCollator.compare(sa, sb);
                }
            } catch (Exception e) {
                if (sa == null)
                    sa = "";
                if (sb == null)
                    sb = "";

                return mCollator.compare(sa, sb);
            }
        }
    };

    // allapp sort sequence : collator order
    private Comparator<AppInfo> APPS_NAME_COMPARATOR = new Comparator<AppInfo>() {
        // When getLabel throws, the label that was not read yet becomes the empty string, and the
        // collator compares what remains.
        public final int compare(AppInfo a, AppInfo b) {
            String sa = null;
            String sb = null;
            try {
                sa = getLabel(a);
                sb = getLabel(b);
            } catch (Exception e) {
                if (sa == null)
                    sa = "";
                if (sb == null)
                    sb = "";
            }
            return mCollator.compare(sa, sb);
        }
    };

    /**
     * The Hangul-first comparator is used only when the locale string is exactly ko_KR; a bare ko
     * locale falls back to plain collator order.
     */
    private void sortWidgetListItem(ArrayList<AppInfo> items) {
        Resources resources = mContext.getResources();
        if (resources.getConfiguration().locale.toString().equals("ko_KR")) {
            Collections.sort(items, APPS_NAME_COMPARATOR_KOR);
        } else {
            Collections.sort(items, APPS_NAME_COMPARATOR);
        }
    }

    private boolean isKorean(char c) {
        return (c >= '\u3131' && c <= '\u3163') || (c >= 0xAC00 && c <= 0xD7AF);
    }

    // for comparator
    private String getLabel(AppInfo o) {
        // The cast needs getTitle to return a String or null; any other CharSequence throws
        // ClassCastException, which both comparators catch.
        return (String)o.getTitle();
    }
}
