package com.almero.launcher3;

import android.animation.TimeInterpolator;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.IBinder;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The home screen: a horizontally paged ViewGroup of screens. Each screen is a pair of CellLayout
 * children: its desktop page at child 2*i and its header page at child 2*i+1. The header page
 * (isHeaderScreen(), a DeviceProfile.headerScreenNumColumns x headerScreenNumRows grid with cells
 * as tall as the desktop's) lies over the top rows of its desktop page and is drawn after it; it
 * takes touches only where it holds an item. Each page has its own screen id; a header's id is
 * derived from its desktop's (see getHeaderScreenId). The workspace scrolls and snaps between
 * screens on touch, places item views on its pages or in the hotseat, and is the drag source and
 * drop target for moving those items. While the page switcher (PanelManager) is shown, touches
 * and drawing go to it.
 */
public class Workspace extends ViewGroup implements DragSource, DropTarget, DragScroller {
    private static final String TAG = "Workspace";

    // ---- nested helpers

    /** Holds the horizontal wallpaper offset last set for the workspace. */
    public class WallpaperOffsetInterpolator {
        private float mCurrX = 0.5f;
        private boolean mFlicking;

        public float getCurrX() {
            return mCurrX;
        }

        public void setHorizontalWallpaperOffset(float offset) {
            mCurrX = Math.max(0f, Math.min(offset, 1f));
        }

        public void setLiveWallpaperIsFlicking(boolean flicking) {
            mFlicking = flicking;
        }
    }

    /** Perspective-like curve: fast at first, easing towards 1 (smaller focal length, stronger). */
    public static class ZInterpolator implements TimeInterpolator {
        private final float mFocalLength;

        public ZInterpolator(float foc) {
            mFocalLength = foc;
        }

        public float getInterpolation(float input) {
            float full = 1.0f - mFocalLength / (mFocalLength + 1.0f);
            return (1.0f - mFocalLength / (mFocalLength + input)) / full;
        }
    }

    /** Zooming in: the mirror image of ZoomOutInterpolator. */
    public static class ZoomInInterpolator implements TimeInterpolator {
        private final ZoomOutInterpolator mZoomOut = new ZoomOutInterpolator();

        public float getInterpolation(float input) {
            return 1.0f - mZoomOut.getInterpolation(1.0f - input);
        }
    }

    /** Zooming out: a perspective curve followed by a deceleration. */
    public static class ZoomOutInterpolator implements TimeInterpolator {
        private final DecelerateInterpolator mDecelerate = new DecelerateInterpolator(0.75f);
        private final ZInterpolator mZ = new ZInterpolator(0.13f);

        public float getInterpolation(float input) {
            return mDecelerate.getInterpolation(mZ.getInterpolation(input));
        }
    }

    // ---- constants / static state
    static final int TOUCH_STATE_REST = 0;
    static final int TOUCH_STATE_SCROLLING = 1;
    static final int INVALID_PAGE = -1;
    private static final int DEFAULT_SNAP_DURATION = 350;
    private static final float SIGNIFICANT_MOVE_FRACTION = 0.4f;

    /** Spans of the design-home widget: the whole page grid. */
    static int DESIGN_HOME_CELL_COUNT_X;
    static int DESIGN_HOME_CELL_COUNT_Y;
    /** Screen ids of the pages in child order: desktop and header id of each screen in turn. */
    static ArrayList<Long> mScreenOrder = new ArrayList<Long>();

    // ---- fields accessed directly by helpers
    int mCurrentPage;
    int mTouchState = TOUCH_STATE_REST;
    int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
    float mLastMotionX;
    float mLastMotionY;
    int mDisplayWidth;
    int mDisplayHeight;
    float mDensity;
    int mMaxScrollX;
    int mPageSpacing;
    boolean mFadeInAdjacentScreens;
    boolean mIsPageMoving;
    boolean mAnimatingViewIntoPlace;
    float mSpringLoadedShrinkFactor = 1.0f;
    int[] mTargetCell = new int[2];
    LoopingWallpaper mLoopingWallpaper;
    WallpaperOffsetInterpolator mWallpaperOffset;

    private final Launcher mLauncher;
    private final WorkspaceHelper mWorkspaceHelper;
    private HomeSettingsManager mHomeSettingsManager;
    private DragController mDragController;
    private PageIndicator mPageIndicator;
    private final HashMap<Long, CellLayout> mWorkspaceScreens = new HashMap<Long, CellLayout>();

    // paging
    private final Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mNextPage = INVALID_PAGE;
    private float mDownMotionX;
    private final int mTouchSlop;
    private final int mMaximumVelocity;
    private final int mFlingThresholdVelocity;
    private final int mMinFlingDistance;
    private boolean mSwitcherLongPressed;
    /**
     * Steps a running snap once per animation frame, so that it also ends where no frames are
     * drawn (computeScroll is otherwise only called while drawing).
     */
    private final Runnable mScrollStep = new Runnable() {
        @Override
        public void run() {
            computeScroll();
            if (!mScroller.isFinished() || mNextPage != INVALID_PAGE) {
                postOnAnimation(this);
            }
        }
    };

    // drag and drop
    private CellLayout.CellInfo mDragInfo;
    private CellLayout mDragTargetLayout;
    private Bitmap mDragOutline;
    private final int[] mTmpXY = new int[2];

    // wallpaper
    private WallpaperManager mWallpaperManager;
    private boolean mPortraitWallpaper;
    private boolean mImageWallpaper;
    private int mWallpaperWidth;

    private View.OnLongClickListener mLongClickListener;

    public Workspace(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Workspace(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLauncher = (context instanceof Launcher) ? (Launcher) context : null;

        final DisplayMetrics dm = getResources().getDisplayMetrics();
        mDensity = dm.density;
        mDisplayWidth = dm.widthPixels;
        mDisplayHeight = dm.heightPixels;

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledPagingTouchSlop();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mFlingThresholdVelocity = (int) (500 * mDensity);
        mMinFlingDistance = (int) (25 * mDensity);

        mScroller = new Scroller(context, new DecelerateInterpolator(1.5f));
        mWallpaperOffset = new WallpaperOffsetInterpolator();
        // Draws the side walls of the wallpaper while the scroll runs past either end.
        mLoopingWallpaper = new LoopingWallpaper(context);
        mLoopingWallpaper.setWallpaperOffsetInterpolator(mWallpaperOffset);
        setHapticFeedbackEnabled(false);

        final int[] grid = WorkspaceHelper.getCellCountXY(new int[2]);
        DESIGN_HOME_CELL_COUNT_X = grid[0];
        DESIGN_HOME_CELL_COUNT_Y = grid[1];

        // The transition manager reads this helper back in its constructor, so the helper comes
        // first; the helper then makes (and keeps) the transition manager.
        mWorkspaceHelper = new WorkspaceHelper(this);
        mWorkspaceHelper.getTransition();
    }

    /**
     * Joins the drag controller (as drop target and drag scroller) and finds the page indicator.
     */
    public void setup(DragController dragController) {
        mDragController = dragController;
        if (dragController != null) {
            dragController.addDropTarget(this);
            dragController.setDragScoller(this);
        }
        if (mLauncher != null) {
            View indicator = mLauncher.findViewById(R.id.page_indicator);
            if (indicator instanceof PageIndicator) {
                mPageIndicator = (PageIndicator) indicator;
            }
            mLoopingWallpaper.setLauncher(mLauncher);
            mLoopingWallpaper.setupValues();
        }
        mLoopingWallpaper.setupWorkspaceInfo(getContext(), this, mMaxScrollX);
        updatePageIndicator();
    }

    // ---- measure, layout and drawing

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int pageWidth = Math.max(0, widthSize - getPaddingLeft() - getPaddingRight());
        final int pageHeight = Math.max(0, heightSize - getPaddingTop() - getPaddingBottom());
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            int height = pageHeight;
            if (isHeader(child) && i > 0 && getChildAt(i - 1) instanceof CellLayout) {
                // The header's rows are as tall as the rows of the desktop page under it.
                final int desktopRows = ((CellLayout) getChildAt(i - 1)).getCountY();
                final int headerRows = ((CellLayout) child).getCountY();
                height = desktopRows > 0 ? Math.min(pageHeight, pageHeight * headerRows / desktopRows) : 0;
            }
            child.measure(MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(widthSize, heightSize);
    }

    private static boolean isHeader(View page) {
        return page instanceof CellLayout && ((CellLayout) page).isHeaderScreen();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int top = getPaddingTop();
        final int pageWidth = Math.max(0, (r - l) - getPaddingLeft() - getPaddingRight());
        for (int i = 0; i < getChildCount(); i++) {
            // Both pages of screen i / 2 start at the screen's left edge.
            final View child = getChildAt(i);
            final int left = getPaddingLeft() + (i / 2) * (pageWidth + mPageSpacing);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        setMaxScroll();
        // At rest the current page stays in view (first layout, size changes, page moves).
        if (mScroller.isFinished() && mTouchState == TOUCH_STATE_REST && mNextPage == INVALID_PAGE
                && getPageCount() > 0) {
            mCurrentPage = clampPage(mCurrentPage);
            final int x = getScrollForPage(mCurrentPage);
            if (getScrollX() != x) {
                scrollTo(x, 0);
            }
        }
    }

    /** Public so that the page switcher can draw single pages. */
    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mLoopingWallpaper != null) {
            mLoopingWallpaper.drawCanvas(canvas, getScrollX(), mMaxScrollX);
        }
        if (isSwitcherShown()) {
            mLauncher.mPanelManager.dispatchDraw(canvas);
        } else {
            super.dispatchDraw(canvas);
        }
    }

    public void invalidateOwn(int l, int t, int r, int b) {
        invalidate(l, t, r, b);
    }

    // ---- paging

    /** The number of screens (each is two children: desktop and header page). */
    public int getPageCount() {
        return getChildCount() / 2;
    }

    /** The desktop page of the screen, or null. */
    public View getPageAt(int index) {
        return getPageAt(index, false);
    }

    /** The header page (isHeader) or the desktop page of the screen, or null. */
    public View getPageAt(int index, boolean isHeader) {
        final int child = index * 2 + (isHeader ? 1 : 0);
        return (index >= 0 && child < getChildCount()) ? getChildAt(child) : null;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    /** Jumps to the page without animation. */
    public void setCurrentPage(int page) {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        mNextPage = INVALID_PAGE;
        if (getPageCount() == 0) {
            mCurrentPage = 0;
            return;
        }
        mCurrentPage = clampPage(page);
        scrollTo(getScrollForPage(mCurrentPage), 0);
        if (mTouchState == TOUCH_STATE_REST) {
            pageEndMoving();
        }
        updatePageIndicator();
        invalidate();
    }

    private int clampPage(int page) {
        return Math.max(0, Math.min(page, getPageCount() - 1));
    }

    public int getPageNearestToCenterOfScreen() {
        final int screenCenter = getScrollX() + getViewportWidth() / 2;
        int nearest = 0;
        int minDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getPageCount(); i++) {
            final View page = getPageAt(i);
            final int pageCenter = page.getLeft() + page.getMeasuredWidth() / 2;
            final int distance = Math.abs(pageCenter - screenCenter);
            if (distance < minDistance) {
                minDistance = distance;
                nearest = i;
            }
        }
        return nearest;
    }

    /** The scroll x at which the page fills the viewport. */
    public int getScrollForPage(int index) {
        final View page = getPageAt(index);
        if (page != null && page.getMeasuredWidth() > 0) {
            return page.getLeft() - getPaddingLeft();
        }
        final int pageWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        return Math.max(0, index) * (pageWidth + mPageSpacing);
    }

    /**
     * How far the page is from the screen center, from -1 (one page to the left of the
     * center) through 0 (centered) to 1.
     */
    public float getScrollProgress(int screenCenter, View v, int page) {
        final int halfScreenSize = getViewportWidth() / 2;
        final int totalDistance = v.getMeasuredWidth() + mPageSpacing;
        if (totalDistance == 0) {
            return 0f;
        }
        final int delta = screenCenter - (getScrollForPage(page) + halfScreenSize);
        final float progress = delta / (float) totalDistance;
        return Math.max(-1.0f, Math.min(progress, 1.0f));
    }

    public int getViewportWidth() {
        return getMeasuredWidth();
    }

    public Scroller getScroller() {
        return mScroller;
    }

    public boolean isPageMoving() {
        return mIsPageMoving;
    }

    /** Live icons rest while the pages move and run again on the page that ends up current. */
    private void pageBeginMoving() {
        if (!mIsPageMoving && mLauncher != null && mLauncher.getLauncherHelper() != null) {
            mLauncher.getLauncherHelper().stopLiveIconAnimation(-1, false, 0);
        }
        mIsPageMoving = true;
    }

    public void pageEndMoving() {
        if (mIsPageMoving && mLauncher != null && mLauncher.getLauncherHelper() != null) {
            mLauncher.getLauncherHelper().startLiveIconAnimation(mCurrentPage, null, false, 300);
        }
        mIsPageMoving = false;
    }

    public void snapToPage(int whichPage) {
        snapToPage(whichPage, getSnapDuration());
    }

    /** Scrolls to the page over duration ms; 0 jumps at once. */
    public void snapToPage(int whichPage, int duration) {
        if (getPageCount() == 0) {
            return;
        }
        // Looping: the page before the first is the last, the one after the last the first; the
        // scroll runs on to it and jumps to the page's own place at the end.
        final boolean wrap = getLoopingScroll() > 0 && (whichPage == -1 || whichPage == getPageCount());
        final int newX = wrap ? whichPage * getLoopingScroll() : getScrollForPage(clampPage(whichPage));
        whichPage = wrap ? (whichPage + getPageCount()) % getPageCount() : clampPage(whichPage);
        mNextPage = whichPage;
        final int delta = newX - getScrollX();
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        pageBeginMoving();
        if (duration <= 0 || delta == 0) {
            scrollTo(newX, 0);
            completePageSwitch();
            return;
        }
        mScroller.startScroll(getScrollX(), 0, delta, 0, duration);
        postInvalidateOnAnimation();
        removeCallbacks(mScrollStep);
        postOnAnimation(mScrollStep);
    }

    /** The flags of the transition preview are not needed here; it snaps like snapToPage. */
    public void snapToPage(int whichPage, boolean b1, boolean b2, int duration, boolean b3) {
        snapToPage(whichPage, duration);
    }

    public void scrollToScreen(int page, int duration) {
        snapToPage(page, duration);
    }

    /** The transition speed setting (ms) when one is set, else a default. */
    private int getSnapDuration() {
        if (mHomeSettingsManager != null && mHomeSettingsManager.getScreenTransitionCurrentSpeed() > 0) {
            return mHomeSettingsManager.getScreenTransitionCurrentSpeed();
        }
        return DEFAULT_SNAP_DURATION;
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            final int x = mScroller.getCurrX();
            if (getScrollX() != x) {
                scrollTo(x, 0);
            }
            postInvalidateOnAnimation();
        } else if (mNextPage != INVALID_PAGE) {
            completePageSwitch();
        }
    }

    /** Ends a snap: the target page becomes current. */
    private void completePageSwitch() {
        mCurrentPage = clampPage(mNextPage);
        mNextPage = INVALID_PAGE;
        final int x = getScrollForPage(mCurrentPage);
        if (getScrollX() != x) {
            scrollTo(x, 0);
        }
        if (mTouchState == TOUCH_STATE_REST) {
            pageEndMoving();
        }
        updatePageIndicator();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mLauncher != null && mLauncher.getLauncherHelper() != null && getChildCount() > 0
                && getChildAt(0).getWidth() > 0) {
            mWorkspaceHelper.getTransition().screenScrolledTransitionUI(l + getViewportWidth() / 2);
            syncHeaderPages();
        }
    }

    /**
     * Gives each header page its desktop page's transition transform (the transition effects
     * set it on the desktop page only). Both pages share the screen's left and top edge, so the
     * same pivot, scale, rotation and translation keep the header over the desktop's top rows.
     */
    public void syncHeaderPages() {
        for (int i = 0; i < getPageCount(); i++) {
            final View page = getPageAt(i);
            final View header = getPageAt(i, true);
            if (page == null || header == null) {
                continue;
            }
            header.setPivotX(page.getPivotX());
            header.setPivotY(page.getPivotY());
            header.setCameraDistance(page.getCameraDistance());
            header.setTranslationX(page.getTranslationX());
            header.setTranslationY(page.getTranslationY());
            header.setRotation(page.getRotation());
            header.setRotationX(page.getRotationX());
            header.setRotationY(page.getRotationY());
            header.setScaleX(page.getScaleX());
            header.setScaleY(page.getScaleY());
            if (page instanceof CellLayout && header instanceof CellLayout) {
                // The effects fade a page's items, not the page itself.
                ((CellLayout) header).getShortcutsAndWidgets().setAlpha(
                        ((CellLayout) page).getShortcutsAndWidgets().getAlpha());
            }
        }
    }

    /**
     * With home-screen looping on, how far the scroll may run past either end (one page step,
     * where the other end's page comes in); 0 otherwise.
     */
    private int getLoopingScroll() {
        if (mHomeSettingsManager == null || !mHomeSettingsManager.getHomeScreenLooping()) {
            return 0;
        }
        return getScrollForPage(1) - getScrollForPage(0);
    }

    public void setMaxScroll() {
        final int maxScrollX = getPageCount() > 0 ? getScrollForPage(getPageCount() - 1) : 0;
        if (maxScrollX != mMaxScrollX) {
            mMaxScrollX = maxScrollX;
            mLoopingWallpaper.setupWorkspaceInfo(getContext(), this, mMaxScrollX);
        }
    }

    public boolean isWorkSpaceScrolling() {
        return mTouchState != TOUCH_STATE_REST || !mScroller.isFinished();
    }

    /** This workspace has no shrunken (overview) state of its own. */
    public boolean isSmall() {
        return false;
    }

    private void updatePageIndicator() {
        if (mPageIndicator != null) {
            mPageIndicator.setPageCount(getPageCount());
            mPageIndicator.setCurrentPage(mCurrentPage);
        }
    }

    public PageIndicator getPageIndicator() {
        return mPageIndicator;
    }

    // ---- touch

    private boolean isSwitcherShown() {
        return mLauncher != null && mLauncher.mPanelManager != null && mLauncher.mPanelManager.isSwitcherEnabled();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Pinches go to the switcher's gesture detector (opening and closing the switcher).
        if (mLauncher != null && mLauncher.mPanelManager != null && PanelManager.mScaleDetector != null
                && (isSwitcherShown() || mLauncher.mPanelManager.isPinchAvailable())) {
            PanelManager.mScaleDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isSwitcherShown()) {
            return true;
        }
        if (getChildCount() == 0) {
            return false;
        }
        // The events before a scroll is taken over count for the fling's speed too.
        trackVelocity(ev);
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && mTouchState == TOUCH_STATE_SCROLLING) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                mDownMotionX = mLastMotionX = ev.getX();
                mLastMotionY = ev.getY();
                mActivePointerId = ev.getPointerId(0);
                // A touch while a snap is still far from its end takes over the scroll.
                final boolean nearlyDone = mScroller.isFinished()
                        || Math.abs(mScroller.getFinalX() - mScroller.getCurrX()) < mTouchSlop;
                if (nearlyDone) {
                    mTouchState = TOUCH_STATE_REST;
                    if (!mScroller.isFinished()) {
                        mScroller.abortAnimation();
                        completePageSwitch();
                    }
                } else {
                    takeOverScroll();
                    mTouchState = TOUCH_STATE_SCROLLING;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                determineScrollingStart(ev);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                resetTouchState();
                break;
        }
        return mTouchState != TOUCH_STATE_REST;
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void determineScrollingStart(MotionEvent ev) {
        final int pointerIndex = ev.findPointerIndex(mActivePointerId);
        if (pointerIndex == -1 || ev.getPointerCount() > 1) {
            return;
        }
        final float x = ev.getX(pointerIndex);
        final float y = ev.getY(pointerIndex);
        final int xDiff = (int) Math.abs(x - mLastMotionX);
        final int yDiff = (int) Math.abs(y - mLastMotionY);
        if (xDiff > mTouchSlop && xDiff > yDiff) {
            mTouchState = TOUCH_STATE_SCROLLING;
            mLastMotionX = x;
            mLastMotionY = y;
            pageBeginMoving();
            final View page = getPageAt(mCurrentPage);
            if (page != null) {
                page.cancelLongPress();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isSwitcherShown()) {
            mLauncher.mPanelManager.onSwitcherTouchEvent(ev);
            return true;
        }
        if (getChildCount() == 0) {
            return super.onTouchEvent(ev);
        }
        mLoopingWallpaper.touchEventOwn(ev);
        trackVelocity(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished()) {
                    takeOverScroll();
                }
                mDownMotionX = mLastMotionX = ev.getX();
                mLastMotionY = ev.getY();
                mActivePointerId = ev.getPointerId(0);
                if (mTouchState == TOUCH_STATE_SCROLLING) {
                    pageBeginMoving();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTouchState == TOUCH_STATE_SCROLLING) {
                    final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                    if (pointerIndex == -1) {
                        break;
                    }
                    final float x = ev.getX(pointerIndex);
                    final int deltaX = (int) (mLastMotionX - x);
                    mLastMotionX = x;
                    mLastMotionY = ev.getY(pointerIndex);
                    final int loop = getLoopingScroll();
                    final int newX = Math.max(-loop, Math.min(getScrollX() + deltaX, mMaxScrollX + loop));
                    if (newX != getScrollX()) {
                        scrollTo(newX, 0);
                    }
                } else {
                    determineScrollingStart(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mTouchState == TOUCH_STATE_SCROLLING) {
                    final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                    final float x = pointerIndex == -1 ? mLastMotionX : ev.getX(pointerIndex);
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    final int velocityX = (int) mVelocityTracker.getXVelocity(mActivePointerId);
                    final int deltaX = (int) (x - mDownMotionX);
                    final View page = getPageAt(mCurrentPage);
                    final int pageWidth = page != null ? page.getMeasuredWidth() : getViewportWidth();
                    final boolean isFling = Math.abs(deltaX) > mMinFlingDistance
                            && Math.abs(velocityX) > mFlingThresholdVelocity;
                    final boolean isSignificantMove = Math.abs(deltaX) > pageWidth * SIGNIFICANT_MOVE_FRACTION;
                    int finalPage;
                    if (isFling) {
                        finalPage = velocityX > 0 ? mCurrentPage - 1 : mCurrentPage + 1;
                    } else if (isSignificantMove) {
                        finalPage = deltaX > 0 ? mCurrentPage - 1 : mCurrentPage + 1;
                    } else {
                        finalPage = getPageNearestToCenterOfScreen();
                    }
                    resetTouchState();
                    snapToPage(finalPage);
                } else {
                    resetTouchState();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mTouchState == TOUCH_STATE_SCROLLING) {
                    resetTouchState();
                    snapToPage(getPageNearestToCenterOfScreen());
                } else {
                    resetTouchState();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
        }
        return true;
    }

    /** A touch stops a running snap where it is; the page shown most becomes current. */
    private void takeOverScroll() {
        mScroller.abortAnimation();
        removeCallbacks(mScrollStep);
        mNextPage = INVALID_PAGE;
        mCurrentPage = getPageNearestToCenterOfScreen();
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = ev.getActionIndex();
        if (ev.getPointerId(pointerIndex) == mActivePointerId) {
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mLastMotionX = mDownMotionX = ev.getX(newPointerIndex);
            mLastMotionY = ev.getY(newPointerIndex);
            mActivePointerId = ev.getPointerId(newPointerIndex);
            if (mVelocityTracker != null) {
                mVelocityTracker.clear();
            }
        }
    }

    private void resetTouchState() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mTouchState = TOUCH_STATE_REST;
        mActivePointerId = MotionEvent.INVALID_POINTER_ID;
    }

    // ---- screens

    /**
     * The screen id of a header page: -2 - the id of its desktop page. Desktop ids are never
     * negative (LauncherProvider.generateNewScreenId), so header ids are -2 and below, apart
     * from ItemInfo.NO_ID (-1), and the screen order the model stores (ids >= 0) leaves them out.
     */
    public static long getHeaderScreenId(long desktopScreenId) {
        return -2 - desktopScreenId;
    }

    public static boolean isHeaderScreenId(long screenId) {
        return screenId <= -2;
    }

    public long getScreenIdForCurrentPage() {
        return getScreenIdForPageIndex(mCurrentPage);
    }

    /** The id of the desktop page of the screen, or -1. */
    public long getScreenIdForPageIndex(int index) {
        final View page = getPageAt(index);
        return (page instanceof CellLayout) ? getIdForScreen((CellLayout) page) : -1;
    }

    /** The desktop or header page with the id, or null. */
    public CellLayout getScreenWithId(long screenId) {
        return mWorkspaceScreens.get(screenId);
    }

    /** The id of the page (a header page has its header id), or -1. */
    public long getIdForScreen(CellLayout layout) {
        for (Map.Entry<Long, CellLayout> e : mWorkspaceScreens.entrySet()) {
            if (e.getValue() == layout) {
                return e.getKey();
            }
        }
        return -1;
    }

    /** The header id of the screen the page (header or desktop) belongs to, or -1. */
    public long getIdForHeaderScreen(CellLayout layout) {
        final long id = getIdForScreen(layout);
        if (id == -1 || isHeaderScreenId(id)) {
            return id;
        }
        return getHeaderScreenId(id);
    }

    /**
     * Adds a screen for the desktop id at the end: its desktop page with the grid of the device
     * profile and its header page. A header id names no screen of its own (the model can list
     * one when only items carry it) and is passed over.
     */
    public void insertNewWorkspaceScreen(long screenId) {
        if (isHeaderScreenId(screenId)) {
            return;
        }
        if (mWorkspaceScreens.containsKey(screenId)) {
            Log.w(TAG, "Screen id " + screenId + " already exists");
            return;
        }
        final int[] grid = WorkspaceHelper.getCellCountXY(new int[2]);
        final CellLayout page = newPage(screenId, grid[0] > 0 ? grid[0] : 4, grid[1] > 0 ? grid[1] : 4);
        // Only the desktop page takes empty-cell long presses: an empty header cell takes no
        // touch, so the desktop items under it stay usable.
        page.setOnLongClickListener(mLongClickListener);

        final long headerId = getHeaderScreenId(screenId);
        final int[] headerGrid = WorkspaceHelper.getCellCountXY(new int[2], -1, null, true);
        final CellLayout header = newPage(headerId, headerGrid[0] > 0 ? headerGrid[0] : grid[0],
                headerGrid[1] > 0 ? headerGrid[1] : 2);
        header.setIsHeaderScreen(true);

        addView(page, getChildCount(),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(header, getChildCount(),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mWorkspaceScreens.put(screenId, page);
        mWorkspaceScreens.put(headerId, header);
        mScreenOrder.add(screenId);
        mScreenOrder.add(headerId);
        Launcher.SCREEN_COUNT = getPageCount();
        updatePageIndicator();
    }

    private CellLayout newPage(long screenId, int countX, int countY) {
        final CellLayout page = new CellLayout(getContext());
        page.setGridSize(countX, countY);
        page.getCellInfo().screenId = screenId;
        page.getCellInfo().container = LauncherSettings.Favorites.CONTAINER_DESKTOP;
        page.setSoundEffectsEnabled(false);
        return page;
    }

    /** Screens are only added on request; this keeps the screen count and indicator current. */
    public void setAutoAddScreen() {
        Launcher.SCREEN_COUNT = getPageCount();
        updatePageIndicator();
    }

    /** The desktop ids in screen order: the order the model stores. */
    public ArrayList<Long> getScreenOrderWithoutHeaderScreen() {
        ArrayList<Long> order = new ArrayList<Long>();
        for (Long id : mScreenOrder) {
            if (!isHeaderScreenId(id)) {
                order.add(id);
            }
        }
        return order;
    }

    /** No extra empty screen is ever added, so there is none to remove. */
    public void removeExtraEmptyScreen(boolean animate, Object onComplete, int delay, boolean stripEmptyScreens) {
        if (onComplete instanceof Runnable) {
            ((Runnable) onComplete).run();
        }
    }

    /**
     * Takes one page of a screen out of the workspace; the switcher removes both pages of a
     * screen and adds them back elsewhere (desktop first, header right after it).
     */
    public void removeView(View v, boolean isHeader) {
        if (v != null && v.getParent() == this) {
            super.removeView(v);
        }
    }

    public void removeAllWorkspaceScreens() {
        removeAllViews();
        mWorkspaceScreens.clear();
        mScreenOrder.clear();
        mCurrentPage = 0;
        mNextPage = INVALID_PAGE;
        scrollTo(0, 0);
        setMaxScroll();
        updatePageIndicator();
    }

    /** The items (tags) on the screen's desktop and header pages. */
    public ArrayList<ItemInfo> getItemFromScreen(int index) {
        ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
        for (View v : getCellFromScreen(index)) {
            if (v.getTag() instanceof ItemInfo) {
                items.add((ItemInfo) v.getTag());
            }
        }
        return items;
    }

    /** The item views on the screen's desktop page, then those on its header page. */
    public ArrayList<View> getCellFromScreen(int index) {
        ArrayList<View> views = new ArrayList<View>();
        for (ShortcutAndWidgetContainer container : getShortcutAndWidgetContainerWithoutSecretPanel(index, false)) {
            for (int i = 0; i < container.getChildCount(); i++) {
                views.add(container.getChildAt(i));
            }
        }
        return views;
    }

    /** The item containers of every page (desktop and header), then the hotseat's. */
    public ArrayList<ShortcutAndWidgetContainer> getAllShortcutAndWidgetContainers() {
        ArrayList<ShortcutAndWidgetContainer> containers = new ArrayList<ShortcutAndWidgetContainer>();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof CellLayout) {
                containers.add(((CellLayout) getChildAt(i)).getShortcutsAndWidgets());
            }
        }
        final CellLayout hotseat = getHotseatLayout();
        if (hotseat != null) {
            containers.add(hotseat.getShortcutsAndWidgets());
        }
        return containers;
    }

    /**
     * The item containers of one screen (desktop and header page), plus the hotseat's when
     * withHotseat. The workspace has no secret-panel page, so none is left out.
     */
    public ArrayList<ShortcutAndWidgetContainer> getShortcutAndWidgetContainerWithoutSecretPanel(int page,
            boolean withHotseat) {
        ArrayList<ShortcutAndWidgetContainer> containers = new ArrayList<ShortcutAndWidgetContainer>();
        for (int h = 0; h < 2; h++) {
            final View layout = getPageAt(page, h == 1);
            if (layout instanceof CellLayout) {
                containers.add(((CellLayout) layout).getShortcutsAndWidgets());
            }
        }
        final CellLayout hotseat = getHotseatLayout();
        if (withHotseat && hotseat != null) {
            containers.add(hotseat.getShortcutsAndWidgets());
        }
        return containers;
    }

    private CellLayout getHotseatLayout() {
        if (mLauncher != null && mLauncher.getHotseat() != null) {
            return mLauncher.getHotseat().getLayout();
        }
        return null;
    }

    public void addInScreen(View child, long container, long screenId, int x, int y, int spanX, int spanY) {
        addInScreen(child, container, screenId, x, y, spanX, spanY, false);
    }

    /**
     * Puts the item view at the cell of the page with the screen id, or of the hotseat for the
     * hotseat container; insert puts it first in the child order. Shortcuts and folders get the
     * Launcher as click and long-click listener.
     */
    public void addInScreen(View child, long container, long screenId, int x, int y, int spanX, int spanY,
            boolean insert) {
        final CellLayout layout;
        if (container == LauncherSettings.Favorites.CONTAINER_HOTSEAT) {
            layout = getHotseatLayout();
        } else {
            layout = getScreenWithId(screenId);
        }
        if (layout == null) {
            Log.e(TAG, "addInScreen: no layout for container " + container + ", screen " + screenId);
            return;
        }

        final ViewGroup.LayoutParams genericLp = child.getLayoutParams();
        final CellLayout.LayoutParams lp;
        if (genericLp instanceof CellLayout.LayoutParams) {
            lp = (CellLayout.LayoutParams) genericLp;
            lp.cellX = x;
            lp.cellY = y;
            lp.cellHSpan = spanX;
            lp.cellVSpan = spanY;
        } else {
            lp = new CellLayout.LayoutParams(x, y, spanX, spanY);
        }
        if (spanX < 0 && spanY < 0) {
            lp.isLockedToGrid = false;
        }

        final int childId = getCellLayoutChildId(container, screenId, x, y);
        final boolean markCells = !(child instanceof Folder);
        if (!layout.addViewToCellLayout(child, insert ? 0 : -1, childId, lp, markCells)) {
            Log.w(TAG, "Failed to add to item at (" + x + "," + y + ") to CellLayout");
        }

        if (!(child instanceof Folder)) {
            child.setHapticFeedbackEnabled(false);
            child.setOnLongClickListener(mLauncher);
        }
        final Object tag = child.getTag();
        if (tag instanceof ShortcutInfo || tag instanceof FolderInfo) {
            child.setOnClickListener(mLauncher);
        }
        if (child instanceof DropTarget && mDragController != null) {
            mDragController.addDropTarget((DropTarget) child);
        }
    }

    private static int getCellLayoutChildId(long container, long screenId, int x, int y) {
        return (container == LauncherSettings.Favorites.CONTAINER_HOTSEAT ? 1 << 24 : 0)
                | ((int) (screenId & 0xFF) << 16) | ((x & 0xFF) << 8) | (y & 0xFF);
    }

    public void moveToDefaultScreen(boolean animate) {
        if (animate) {
            snapToPage(Launcher.DEFAULT_SCREEN);
        } else {
            setCurrentPage(Launcher.DEFAULT_SCREEN);
        }
    }

    // ---- switcher (overview) support

    /**
     * Adds a new empty screen at the end and stores the new screen order. In the switcher, its
     * slots are then laid out again for the new count (the new page takes the "+" slot).
     */
    public void addScreen_Switcher() {
        final LauncherProvider provider = LauncherAppState.getLauncherProvider();
        final long screenId = provider != null ? provider.generateNewScreenId() : -1;
        if (screenId < 0) {
            Log.w(TAG, "addScreen_Switcher: no new screen id");
            return;
        }
        insertNewWorkspaceScreen(screenId);
        setMaxScroll();
        saveScreenOrder();
        if (isSwitcherShown() && mLauncher.mPanelManager.mSwitcherLayoutInfo != null) {
            mLauncher.mPanelManager.updateSwitcherForAddAction();
        }
    }

    /** Removes both pages of the screen at the index and stores the new screen order. */
    public void removeScreen_switcher(int index) {
        final View page = getPageAt(index);
        final View header = getPageAt(index, true);
        if (!(page instanceof CellLayout)) {
            return;
        }
        for (View v : new View[] {header, page}) {
            if (v instanceof CellLayout) {
                final long id = getIdForScreen((CellLayout) v);
                super.removeView(v);
                mWorkspaceScreens.remove(id);
                mScreenOrder.remove(Long.valueOf(id));
            }
        }
        Launcher.SCREEN_COUNT = getPageCount();
        setMaxScroll();
        if (getPageCount() > 0) {
            setCurrentPage(mCurrentPage);
        } else {
            mCurrentPage = 0;
        }
        updatePageIndicator();
        saveScreenOrder();
    }

    private void saveScreenOrder() {
        if (mLauncher != null && mLauncher.getModel() != null) {
            mLauncher.getModel().updateWorkspaceScreenOrder(mLauncher, getScreenOrderWithoutHeaderScreen());
        }
    }

    /** In the switcher the workspace itself takes the taps and long presses. */
    public void setSwitcherListener(View.OnClickListener click, View.OnLongClickListener longClick) {
        super.setOnClickListener(click);
        super.setOnLongClickListener(longClick);
    }

    /** Called with every switcher touch: a tap that was not a long press is a click. */
    public void onTouchEvent_switcher(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mSwitcherLongPressed = false;
                break;
            case MotionEvent.ACTION_UP:
                if (!mSwitcherLongPressed) {
                    performClick();
                }
                mSwitcherLongPressed = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mSwitcherLongPressed = false;
                break;
        }
    }

    @Override
    public boolean performLongClick() {
        final boolean handled = super.performLongClick();
        if (isSwitcherShown()) {
            mSwitcherLongPressed = true;
        }
        return handled;
    }

    /**
     * Long presses on the workspace go to every desktop page (empty-cell long press). Header
     * pages get none, so a touch on an empty header cell falls through to the desktop page.
     */
    @Override
    public void setOnLongClickListener(View.OnLongClickListener l) {
        super.setOnLongClickListener(l);
        mLongClickListener = l;
        for (int i = 0; i < getPageCount(); i++) {
            getPageAt(i).setOnLongClickListener(l);
        }
    }

    public boolean isSwitchingAnimationState() {
        return mLauncher != null && mLauncher.mPanelManager != null && mLauncher.mPanelManager.isInSwitcherAnimation();
    }

    public boolean isSwitchingState() {
        return isSwitcherShown();
    }

    /** Brings the paging state in line with a changed screen count or default screen. */
    public void initAnimationArrays() {
        setMaxScroll();
        setCurrentPage(mCurrentPage);
    }

    /** Drops the drawing caches of the item views. */
    public void clearChildrenCache() {
        for (ShortcutAndWidgetContainer container : getAllShortcutAndWidgetContainers()) {
            for (int i = 0; i < container.getChildCount(); i++) {
                container.getChildAt(i).destroyDrawingCache();
            }
        }
    }

    /**
     * After the switcher moved a screen (both its pages): the screen order follows the new child
     * order and is stored.
     */
    public void onEndReordering() {
        mScreenOrder.clear();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof CellLayout) {
                CellLayout page = (CellLayout) getChildAt(i);
                long id = getIdForScreen(page);
                page.getCellInfo().screenId = id;
                mScreenOrder.add(id);
            }
        }
        requestLayout();
        saveScreenOrder();
    }

    /** The workspace draws no drag outlines on its pages, so there is nothing to hide. */
    public void hideOutlines() {
    }

    // ---- folders

    public boolean getFolderOpened() {
        return getOpenFolder() != null;
    }

    /** An open folder is shown in the drag layer. */
    public Folder getOpenFolder() {
        final DragLayer dragLayer = mLauncher != null ? mLauncher.getDragLayer() : null;
        if (dragLayer != null) {
            for (int i = 0; i < dragLayer.getChildCount(); i++) {
                View child = dragLayer.getChildAt(i);
                if (child instanceof Folder && child.getVisibility() == View.VISIBLE) {
                    return (Folder) child;
                }
            }
        }
        return null;
    }

    // ---- helpers / settings

    public WorkspaceHelper getWorkspaceHelper() {
        return mWorkspaceHelper;
    }

    public HomeSettingsManager getHomeSettingsManager() {
        return mHomeSettingsManager;
    }

    void setHomeSettingsManager(HomeSettingsManager manager) {
        mHomeSettingsManager = manager;
    }

    // ---- drag & drop: source side

    /**
     * Starts dragging the item of the cell: the view is hidden, its cells freed, and a bitmap of
     * it is handed to the drag controller with the item as drag info. cellInfo, made for this
     * drag from the view (CellInfo(View)), is kept as the drag info.
     */
    public void startDrag(CellLayout.CellInfo cellInfo) {
        final View child = cellInfo != null ? cellInfo.cell : null;
        if (child == null || mDragController == null) {
            return;
        }
        mDragInfo = cellInfo;

        final CellLayout parent = getParentCellLayoutForView(child);
        if (parent != null) {
            parent.markCellsAsUnoccupiedForView(child);
        }
        onDragStartedWithItem(child);
        beginDragShared(child, this);
        child.setVisibility(View.INVISIBLE);
    }

    /** Starts a drag of a bitmap of the view, placed where the view is, for the given source. */
    public void beginDragShared(View child, DragSource source) {
        mDragTargetLayout = null;
        final Bitmap b = createViewBitmap(child);
        getLocationInDragLayer(child, mTmpXY);
        mDragController.startDrag(b, mTmpXY[0], mTmpXY[1], source, child.getTag(), null, null);
    }

    /** Keeps a picture of the dragged view as the drag outline. */
    public void onDragStartedWithItem(View v) {
        mDragTargetLayout = null;
        mDragOutline = createViewBitmap(v);
    }

    /** Keeps the item's preview, scaled to the item's size on a page, as the drag outline. */
    public void onDragStartedWithItem(PendingAddItemInfo info, Bitmap b, boolean clipAlpha) {
        mDragTargetLayout = null;
        if (b == null || b.isRecycled()) {
            mDragOutline = null;
            return;
        }
        final int[] size = estimateItemSize(info.spanX, info.spanY, info, false);
        final int w = size[0] > 0 ? size[0] : b.getWidth();
        final int h = size[1] > 0 ? size[1] : b.getHeight();
        mDragOutline = Bitmap.createScaledBitmap(b, Math.max(1, w), Math.max(1, h), true);
    }

    private static Bitmap createViewBitmap(View v) {
        final int w = Math.max(1, v.getWidth() > 0 ? v.getWidth() : v.getMeasuredWidth());
        final int h = Math.max(1, v.getHeight() > 0 ? v.getHeight() : v.getMeasuredHeight());
        final Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    public CellLayout.CellInfo getDragInfo() {
        return mDragInfo;
    }

    public Bitmap getDragOutline() {
        return mDragOutline;
    }

    public boolean supportsFlingToDelete() {
        return false;
    }

    public boolean supportsAppInfoDropTarget() {
        return true;
    }

    public boolean supportsDeleteDropTarget() {
        return true;
    }

    public float getIntrinsicIconScaleFactor() {
        return 1f;
    }

    public void onFlingToDeleteCompleted() {
    }

    /**
     * The end of a drag that started here (the fourth argument is success). A successful drop
     * elsewhere (delete target, folder, secret panel) took the item away, so its view is removed;
     * a failed one puts the view back into its cells. The view is shown again either way.
     */
    public void onDropCompleted(View target, DropTarget.DragObject d, boolean isFlingToDelete, boolean success) {
        if (mDragInfo == null || mDragInfo.cell == null) {
            mDragInfo = null;
            return;
        }
        final View cell = mDragInfo.cell;
        final CellLayout parent = getParentCellLayoutForView(cell);
        if (success) {
            if (target != this && parent != null) {
                parent.removeView(cell);
                if (cell instanceof DropTarget && mDragController != null) {
                    mDragController.removeDropTarget((DropTarget) cell);
                }
            }
        } else if (parent != null) {
            parent.markCellsAsOccupiedForView(cell);
        }
        cell.setVisibility(View.VISIBLE);
        mDragInfo = null;
    }

    // ---- drag & drop: target side

    public boolean isDropEnabled() {
        return true;
    }

    /**
     * A drag of a workspace item may drop wherever a page or the hotseat is under the point
     * (onDrop puts it back when it does not fit); an item from elsewhere needs room there.
     */
    public boolean acceptDrop(DragObject d) {
        getDragCenter(d, mTmpXY);
        final CellLayout layout = findDropLayout(mTmpXY[0], mTmpXY[1], d);
        if (layout == null) {
            return false;
        }
        if (isOwnDrag(d)) {
            return true;
        }
        final ItemInfo info = (d.dragInfo instanceof ItemInfo) ? (ItemInfo) d.dragInfo : null;
        if (info == null) {
            return false;
        }
        toLayoutPoint(layout, mTmpXY[0], mTmpXY[1], mTmpXY);
        return findDropCell(layout, mTmpXY, Math.max(1, info.spanX), Math.max(1, info.spanY), null) != null;
    }

    private boolean isOwnDrag(DragObject d) {
        return mDragInfo != null && mDragInfo.cell != null && d.dragInfo == mDragInfo.cell.getTag();
    }

    /**
     * Drops at the nearest vacant area of the page (or hotseat) under the point. A workspace
     * item is moved there and its row updated, or put back where it was when it does not fit;
     * an app, shortcut or widget from elsewhere is added.
     */
    public void onDrop(DragObject d) {
        // Drops here are not animated, so the drag view goes when the drag ends.
        d.deferDragViewCleanupPostAnimation = false;
        getDragCenter(d, mTmpXY);
        final CellLayout layout = findDropLayout(mTmpXY[0], mTmpXY[1], d);
        mDragTargetLayout = layout;
        if (isOwnDrag(d)) {
            dropOwnItem(layout, d);
        } else if (layout != null && d.dragInfo instanceof ItemInfo) {
            dropExternalItem(layout, d, (ItemInfo) d.dragInfo);
        }
    }

    private void dropOwnItem(CellLayout layout, DragObject d) {
        final View cell = mDragInfo.cell;
        final ItemInfo info = (ItemInfo) cell.getTag();
        final CellLayout oldParent = getParentCellLayoutForView(cell);
        final int spanX = Math.max(1, mDragInfo.spanX);
        final int spanY = Math.max(1, mDragInfo.spanY);

        int[] target = null;
        if (layout != null) {
            getDragCenter(d, mTmpXY);
            toLayoutPoint(layout, mTmpXY[0], mTmpXY[1], mTmpXY);
            target = findDropCell(layout, mTmpXY, spanX, spanY, cell);
        }
        if (target == null) {
            // No room: back to its own cells.
            if (oldParent != null) {
                oldParent.markCellsAsOccupiedForView(cell);
            }
            cell.setVisibility(View.VISIBLE);
            return;
        }

        final long container = dropContainer(layout);
        final long screenId = dropScreenId(layout, target);

        if (oldParent != null) {
            oldParent.removeView(cell);
        }
        addInScreen(cell, container, screenId, target[0], target[1], spanX, spanY);
        if (info != null) {
            LauncherModel.moveItemInDatabase(getContext(), info, container, screenId, target[0], target[1]);
        }
        cell.setVisibility(View.VISIBLE);
    }

    private long dropContainer(CellLayout layout) {
        return mLauncher.isHotseatLayout(layout) ? LauncherSettings.Favorites.CONTAINER_HOTSEAT
                : LauncherSettings.Favorites.CONTAINER_DESKTOP;
    }

    /** A hotseat cell's screen is its order in the hotseat. */
    private long dropScreenId(CellLayout layout, int[] cell) {
        return mLauncher.isHotseatLayout(layout) ? mLauncher.getHotseat().getOrderInHotseat(cell[0], cell[1])
                : getIdForScreen(layout);
    }

    private void dropExternalItem(CellLayout layout, DragObject d, ItemInfo item) {
        final int spanX = Math.max(1, item.spanX);
        final int spanY = Math.max(1, item.spanY);
        getDragCenter(d, mTmpXY);
        toLayoutPoint(layout, mTmpXY[0], mTmpXY[1], mTmpXY);
        final int[] target = findDropCell(layout, mTmpXY, spanX, spanY, null);
        if (target == null || mLauncher == null) {
            return;
        }
        final long container = dropContainer(layout);
        final long screenId = dropScreenId(layout, target);

        if (item instanceof PendingAddItemInfo) {
            final PendingAddItemInfo pending = (PendingAddItemInfo) item;
            if (pending.itemType == LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET
                    && pending instanceof PendingAddWidgetInfo) {
                mLauncher.addAppWidgetFromDrop((PendingAddWidgetInfo) pending, container, screenId, target,
                        new int[] {spanX, spanY}, null);
            } else if (pending.itemType == LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT) {
                mLauncher.processShortcutFromDrop(pending.componentName, container, screenId, target, null);
            }
            return;
        }

        final ShortcutInfo shortcut;
        if (item instanceof AppInfo) {
            shortcut = new ShortcutInfo((AppInfo) item);
        } else if (item instanceof ShortcutInfo) {
            shortcut = (ShortcutInfo) item;
        } else {
            return;
        }
        final View view = mLauncher.createShortcut(R.layout.application, layout, shortcut);
        if (view != null) {
            addInScreen(view, container, screenId, target[0], target[1], 1, 1);
            LauncherModel.addOrMoveItemInDatabase(mLauncher, shortcut, container, screenId, target[0], target[1]);
        }
    }

    /**
     * The nearest vacant cell of the layout for the span, or null. A full hotseat that has fewer
     * cells than icons it can hold first gets one more cell at its end.
     */
    private int[] findDropCell(CellLayout layout, int[] point, int spanX, int spanY, View ignore) {
        int[] cell = layout.findNearestVacantArea(point[0], point[1], spanX, spanY, ignore, null);
        if (cell[0] < 0 && mLauncher.isHotseatLayout(layout) && spanX == 1 && spanY == 1) {
            final DeviceProfile grid = LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile();
            final int max = (int) grid.numHotseatIcons;
            // A landscape hotseat is one column (see Hotseat.resetLayout).
            final boolean vertical = grid.isLandscape;
            final int count = vertical ? layout.getCountY() : layout.getCountX();
            if (count < max) {
                layout.setGridSize(vertical ? 1 : count + 1, vertical ? count + 1 : 1);
                final ShortcutAndWidgetContainer children = layout.getShortcutsAndWidgets();
                for (int i = 0; i < children.getChildCount(); i++) {
                    if (children.getChildAt(i) != ignore) {
                        layout.markCellsAsOccupiedForView(children.getChildAt(i));
                    }
                }
                cell = layout.findNearestVacantArea(point[0], point[1], spanX, spanY, ignore, null);
            }
        }
        return cell[0] < 0 ? null : cell;
    }

    public void onDragEnter(DragObject d) {
        if (d != null) {
            getDragCenter(d, mTmpXY);
            mDragTargetLayout = findDropLayout(mTmpXY[0], mTmpXY[1], d);
        }
    }

    public void onDragOver(DragObject d) {
        if (d != null) {
            getDragCenter(d, mTmpXY);
            final CellLayout layout = findDropLayout(mTmpXY[0], mTmpXY[1], d);
            if (layout != null) {
                mDragTargetLayout = layout;
            }
        }
    }

    /**
     * Keeps the last layout dragged over, so that after a failed drop callers can still ask
     * where the item was going (getCurrentDragTargetLayoutInWorkspaceAndHotseat).
     */
    public void onDragExit(DragObject d) {
    }

    public void onFlingToDelete(DragObject d, int x, int y, PointF vec) {
    }

    /** The pages' area joined with the hotseat's, both drop onto this target. */
    public void getHitRectRelativeToDragLayer(Rect outRect) {
        final int[] loc = new int[2];
        getLocationInDragLayer(this, loc);
        outRect.set(loc[0], loc[1], loc[0] + getWidth(), loc[1] + getHeight());
        final Hotseat hotseat = mLauncher != null ? mLauncher.getHotseat() : null;
        if (hotseat != null && hotseat.getVisibility() == View.VISIBLE) {
            getLocationInDragLayer(hotseat, loc);
            outRect.union(loc[0], loc[1], loc[0] + hotseat.getWidth(), loc[1] + hotseat.getHeight());
        }
    }

    /**
     * The center of the dragged image in drag-layer coordinates (d.x, d.y is its top-left); the
     * item lands where its image is.
     */
    private static void getDragCenter(DragObject d, int[] out) {
        out[0] = d.x;
        out[1] = d.y;
        if (d.dragView != null) {
            out[0] += d.dragView.getMeasuredWidth() / 2;
            out[1] += d.dragView.getMeasuredHeight() / 2;
        }
    }

    /** The page a tray item is dropped into by a click: the page being shown (or snapped to). */
    public CellLayout getCurrentDropLayout() {
        final View page = getPageAt(mNextPage != INVALID_PAGE ? mNextPage : mCurrentPage);
        return (page instanceof CellLayout) ? (CellLayout) page : null;
    }

    /** The page or hotseat layout last dragged over, or null. */
    public CellLayout getCurrentDragTargetLayoutInWorkspaceAndHotseat() {
        return mDragTargetLayout;
    }

    public CellLayout getParentCellLayoutForView(View v) {
        if (v != null && v.getParent() instanceof ShortcutAndWidgetContainer
                && v.getParent().getParent() instanceof CellLayout) {
            return (CellLayout) v.getParent().getParent();
        }
        return null;
    }

    /** The frame of a cell region in the layout's coordinates. */
    public Rect estimateItemPosition(CellLayout cl, ItemInfo pendingInfo, int hCell, int vCell, int hSpan, int vSpan) {
        final Rect r = new Rect();
        cl.cellToRect(hCell, vCell, hSpan, vSpan, r);
        return r;
    }

    /** Pixel size of a span on a page, or -1, -1 while the pages have no size yet. */
    public int[] estimateItemSize(int hSpan, int vSpan, ItemInfo itemInfo, boolean springLoaded) {
        final View page = getPageAt(mCurrentPage);
        if (page instanceof CellLayout && ((CellLayout) page).getCellWidth() > 0) {
            final CellLayout cl = (CellLayout) page;
            return new int[] {hSpan * cl.getCellWidth(), vSpan * cl.getCellHeight()};
        }
        return new int[] {-1, -1};
    }

    /**
     * The hotseat's layout when the drag-layer point is over the hotseat, else the layout of the
     * screen under the point: its header page when the point is over the header, the dragged
     * item may go there (LauncherHelper.checkDropEnabledWidgetOnHeaderScreen: widgets of the
     * header list) and the header has room for it, else its desktop page. Null elsewhere.
     */
    private CellLayout findDropLayout(int x, int y, DragObject d) {
        final Hotseat hotseat = mLauncher != null ? mLauncher.getHotseat() : null;
        if (hotseat != null && hotseat.getVisibility() == View.VISIBLE && hotseat.getLayout() != null
                && isPointInView(hotseat, x, y)) {
            return hotseat.getLayout();
        }
        if (getVisibility() != View.VISIBLE) {
            return null;
        }
        for (int i = 0; i < getPageCount(); i++) {
            final View page = getPageAt(i);
            if (!(page instanceof CellLayout) || !isPointInView(page, x, y)) {
                continue;
            }
            final View header = getPageAt(i, true);
            if (header instanceof CellLayout && isPointInView(header, x, y)
                    && fitsOnHeader((CellLayout) header, d, x, y)) {
                return (CellLayout) header;
            }
            return (CellLayout) page;
        }
        return null;
    }

    private boolean fitsOnHeader(CellLayout header, DragObject d, int x, int y) {
        if (d == null || !(d.dragInfo instanceof ItemInfo)
                || LauncherHelper.checkDropEnabledWidgetOnHeaderScreen(d.dragInfo) != 1) {
            return false;
        }
        final ItemInfo info = (ItemInfo) d.dragInfo;
        final boolean own = isOwnDrag(d);
        final int spanX = Math.max(1, own ? mDragInfo.spanX : info.spanX);
        final int spanY = Math.max(1, own ? mDragInfo.spanY : info.spanY);
        final int[] point = new int[2];
        toLayoutPoint(header, x, y, point);
        return findDropCell(header, point, spanX, spanY, own ? mDragInfo.cell : null) != null;
    }

    private boolean isPointInView(View v, int x, int y) {
        final int[] loc = new int[2];
        getLocationInDragLayer(v, loc);
        return x >= loc[0] && x < loc[0] + v.getWidth() && y >= loc[1] && y < loc[1] + v.getHeight();
    }

    /** Converts a drag-layer point into the layout's own coordinates. */
    private void toLayoutPoint(CellLayout layout, int x, int y, int[] out) {
        final int[] loc = new int[2];
        getLocationInDragLayer(layout, loc);
        out[0] = x - loc[0];
        out[1] = y - loc[1];
    }

    /** Position of the view in the drag layer (window positions, so scrolling is included). */
    private void getLocationInDragLayer(View v, int[] out) {
        v.getLocationInWindow(out);
        final DragLayer dragLayer = mLauncher != null ? mLauncher.getDragLayer() : null;
        if (dragLayer != null) {
            final int[] origin = new int[2];
            dragLayer.getLocationInWindow(origin);
            out[0] -= origin[0];
            out[1] -= origin[1];
        }
    }

    // ---- DragScroller: dragging near an edge moves one page

    public void scrollLeft() {
        final int from = mNextPage != INVALID_PAGE ? mNextPage : mCurrentPage;
        if (from > 0) {
            snapToPage(from - 1);
        }
    }

    public void scrollRight() {
        final int from = mNextPage != INVALID_PAGE ? mNextPage : mCurrentPage;
        if (from < getPageCount() - 1) {
            snapToPage(from + 1);
        }
    }

    /**
     * True when there is a page in that direction (SCROLL_LEFT = left, otherwise right). The
     * switcher shows all pages at once, so a page dragged there never scrolls the workspace.
     */
    public boolean onEnterScrollArea(int x, int y, int direction) {
        if (isSwitcherShown()) {
            return false;
        }
        final int from = mNextPage != INVALID_PAGE ? mNextPage : mCurrentPage;
        return direction == DragController.SCROLL_LEFT ? from > 0 : from < getPageCount() - 1;
    }

    public boolean onExitScrollArea() {
        return true;
    }

    // ---- wallpaper

    public boolean isLiveWallpaperUsing() {
        final WallpaperManager wm = getWallpaperManager();
        return wm != null && wm.getWallpaperInfo() != null;
    }

    /** The workspace has no landscape-only mode. */
    public boolean isAllLandscape() {
        return false;
    }

    public boolean getPortraitWallpaper() {
        return mPortraitWallpaper;
    }

    public void setPortraitWallpaper(boolean portrait) {
        mPortraitWallpaper = portrait;
    }

    public void setImageWallpaper(boolean image) {
        mImageWallpaper = image;
    }

    public WallpaperManager getWallpaperManager() {
        if (mWallpaperManager == null) {
            mWallpaperManager = WallpaperManager.getInstance(getContext());
        }
        return mWallpaperManager;
    }

    public WallpaperOffsetInterpolator getWallpaperOffsets() {
        return mWallpaperOffset;
    }

    public void setWallpaperOffsets(String caller, float xOffset) {
        setWallpaperOffsets(caller, xOffset, 0.5f);
    }

    /** Passes the offsets to the wallpaper while the workspace is in a window. */
    public void setWallpaperOffsets(String caller, float xOffset, float yOffset) {
        final IBinder token = getWindowToken();
        final WallpaperManager wm = getWallpaperManager();
        if (token != null && wm != null) {
            wm.setWallpaperOffsets(token, xOffset, yOffset);
        }
    }

    /** The wallpaper's size as the system wants it (width, height); 0 when unknown. */
    public int[] getCurrentWallpaperSize() {
        final WallpaperManager wm = getWallpaperManager();
        if (wm == null) {
            return new int[] {0, 0};
        }
        return new int[] {Math.max(0, wm.getDesiredMinimumWidth()), Math.max(0, wm.getDesiredMinimumHeight())};
    }

    public void setWallpaperWidth(int width) {
        mWallpaperWidth = width;
    }

    public void setHorizontalWallpaperOffset(float offset) {
        mWallpaperOffset.setHorizontalWallpaperOffset(offset);
    }
}
