/*
 * Drives a paged strip of item views that slides in from the bottom edge in portrait or the right
 * edge in landscape, and that the user can stretch from one row or column to two. Two item sets
 * share the strip: a top level and a second level, picked by mIsTrayTop. Every page, list and
 * item-group accessor switches on that flag. openTray lays the strip out and animates it in, and
 * closeTray animates it out. Touches on items page through them via setOnTouchEvent, move and
 * fling. Touches on the handle band resize the strip via onTouchEvent, moveLayout and flingLayout.
 * mState gates most entry points, and subclasses fill in the layout, item and click hooks.
 */
package com.almero.launcher3;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.TableMaskFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * The drag-source and drop-target callbacks are mostly empty or return false here.
 * supportsDeleteDropTarget is the only one that answers true, so subclasses supply any real drag
 * behaviour.
 */
public class ObjectTray extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, DragSource, DropTarget {
    private final String TAG = "ObjectTray";
    private final boolean DEBUG = false;

	protected Launcher mLauncher;
    protected boolean mIsCreated;
    protected boolean mIsScrollLocked;
    /**
     * mTrayMinTop and mTrayMaxTop are compared with getTop() or getLeft() during a handle drag to
     * decide whether the tray may still move in the dragged direction.
     */
    protected int mTrayMinTop;
    protected int mTrayMaxTop;
    protected RelativeLayout mDragView;
    
    /**
     * The "X" fields hold whichever raw axis the current gesture tracks. Item drags in portrait
     * store rawX, but handle drags in portrait store rawY. In landscape the two are swapped, so
     * read them together with the handler that wrote them.
     */
    protected float mDownRawX, mMoveRawX;
    protected float mDownRawY, mMoveRawY;
    protected float mPreRawX, mPreRawY;

    protected int mCurrentPage;
    protected int m2DepthCurrentPage;
    protected int mMaxPage;
    protected int m2DepthMaxPage;
    protected int mTrayItemCount;
    protected int mMaxItemsInPage;
    protected int mWidgetPreviewIconPaddedDimension;
    protected int mAppIconSize;
    protected int mTouchOffset;
    protected int mTrayItemWidth;
    protected int mTrayItemHeight;
    protected int mArrowButtonWidth;
    protected int mArrowButtonHeight;
    protected int mTrayArrowLeftMargin;
    protected int mTrayArrowTopMargin;
    protected int mTrayArrowTopMarginExtension;
    private float mDownTime;
    protected int mItemInterval;
    protected int mItemGap;
    protected int mItemHeight;
    protected int mMoveInterval;
    /**
     * Running drag distance along the tracked axis, summed as previous minus current position. A
     * positive value means the finger moved toward the start edge. move() subtracts it from every
     * item position, and it is reset to 0 after a release, a cancel or a fling.
     */
    protected int mTotalMoveRawX;
    protected int mTotalMoveRawY;
    /**
     * Unclamped sum of handle-drag movement, kept even when mTotalMoveRawX is pinned at a limit.
     * flingLayout uses it to tell a push against the limit from no movement at all.
     */
    protected int mTotalRealMoveRawY;
    protected int mDragIdx;
    protected int mDragViewMultiplyColor;
    protected int mStatusBarHeight;
    
    protected int mTrayIconLeft;
    protected int mTrayIconTop;
    protected int mTrayHeight;
    protected int mTrayHeightExtention;
    protected int mTrayWidth;
    protected int mTrayGroupWidth;
    protected int mTrayMaxMoveValue;
    protected int mTrayButtonTouchArea;
    /**
     * Static, so every tray instance hands the same value to its ObjectTrayAnimation in
     * createTray.
     */
    protected static int mAniItemCount = 0;

    /**
     * Lifecycle value. destroyTray sets -1, the close animation's end sets 1, the open animation's
     * start sets 2, and the close animation's start sets 3. The open animation's end, after a
     * delay, and the end of a resize animation both set 4, and a resize animation sets 5 while it
     * runs. Item paging, fling and handle drags only act in 4.
     */
    protected int mState = -1;
    protected Object mSaveItemInfo;
    protected ObjectAnimator mOpenAnimator;
    protected ObjectAnimator mCloseAnimator;
    /**
     * mIsTwoLines is the committed row mode. mSaveIsTwoLines is set only while a handle drag that
     * began in one-row mode lays items out as two rows. move() honours either one.
     */
    protected boolean mIsTwoLines;
    protected boolean mSaveIsTwoLines;
    protected boolean mIsArrowButtonVisible = true;
    protected boolean mIsTrayTop = true;
    protected boolean mHapticFlingStarted;
    /**
     * Static and shared by all instances. getDraggingView draws into it without creating it, so it
     * has to be assigned before a non-widget drag preview is built.
     */
    protected static Canvas mCanvas;
    /**
     * Set while a drop-to-workspace animation is pending so that a second startDropAnimation does
     * nothing. It is cleared by setInstallAnimationEnd after 400 ms, by closeTray(), by openTray,
     * or when the animation cannot run.
     */
    protected boolean mbInstallAnimation;
    protected boolean mIsUsingLocator;

    protected ObjectTrayAnimation mTrayAnim;
    protected RelativeLayout mTrayLayout1Depth;
    protected RelativeLayout mTrayLayout2Depth;
    protected RelativeLayout mTrayItemGroup;
    protected RelativeLayout mTrayItemGroup2Depth;
    protected ImageView mTrayLocator;
    protected ImageView mLeftArrowButton;
    protected ImageView mRightArrowButton;
    protected boolean mSaveReopen;
    protected boolean mReopen2ndDepth;
    protected int mSaveFirstIndex = -1;
    protected ArrayList<RelativeLayout> mArrImageController = new ArrayList<RelativeLayout>();
    protected ArrayList<RelativeLayout> mArrImageController2Depth = new ArrayList<RelativeLayout>();

    protected boolean mIsDown, mIsMove, mIsHold;
    protected VelocityTracker mVelocityTracker;
    protected final int INVALID_POINTER = -1;
    /**
     * Only pointer id 0 is accepted on ACTION_DOWN. Any other id is stored as INVALID_POINTER,
     * which makes later moves fail the findPointerIndex check.
     */
    protected int mActivePointerId = INVALID_POINTER;

    private View mDownView;
    private View mCurrentView;
    private boolean mWorkSpaceScrollingClick = false;
    /** Background of the tray's item areas; subclasses set it on their layouts when present. */
    protected Drawable mTrayBackground = null;
    /**
     * Caps how narrow the locator gets. With more than 10 pages its width stays at one tenth of
     * the locator area instead of shrinking further.
     */
    private final int LOCATOR_MIN_WIDTH_COUNT = 10;
    
    protected boolean mEnableLooping = true;
    /**
     * Set by fling when a page change wrapped from last to first or from first to last. While set,
     * the ACTION_UP locator animation is skipped.
     */
    protected boolean mIsLooping = false;
    // 0 : stay, 1 : left, 2 : right
    private int mDirection = 0;

	public ObjectTray(Context context) {
		super(context);
		initView(context);
	}

	public ObjectTray(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * Runs inside the constructor, so a subclass override executes before that subclass's own
	 * field initializers have run.
	 */
	protected void initView(Context context) {}

	/**
	 * Returns the tray to an unusable state. mState -1 makes openTray(Object) and closeTray do
	 * nothing until a subclass sets the state again. Animators are cancelled and stripped of
	 * listeners so their end callbacks cannot re-show or reopen anything.
	 */
	public void destroyTray() {
		Log.w(TAG, "destroyTray()");
		mState = -1;
		mIsCreated = false;
        if (mOpenAnimator != null) {
            if (mOpenAnimator.isStarted()) mOpenAnimator.cancel();
            mOpenAnimator.removeAllListeners();
            mOpenAnimator = null;
        }
        if (mCloseAnimator != null){
            if (mCloseAnimator.isStarted())mCloseAnimator.cancel();
            mCloseAnimator.removeAllListeners();
            mCloseAnimator = null;
        }
		// Items are hidden while the lists still reference them; the lists are cleared just below.
		invisibleAllItem();
		if (mLeftArrowButton != null)mLeftArrowButton.setVisibility(View.INVISIBLE);
		if (mRightArrowButton != null)mRightArrowButton.setVisibility(View.INVISIBLE);
		if (mTrayLayout1Depth != null)mTrayLayout1Depth.setVisibility(View.INVISIBLE);
		if (mTrayLayout2Depth != null)mTrayLayout2Depth.setVisibility(View.INVISIBLE);
		setVisibility(View.INVISIBLE);
		if (mArrImageController != null)mArrImageController.clear();
		if (mArrImageController2Depth != null)mArrImageController2Depth.clear();
		if (mTrayAnim != null)mTrayAnim.resetArrList();
		// Recycling covers both item groups and both depth layouts, which drops every child view
		// built for either level.
		if (mTrayItemGroup != null) trayRemoveAllViews(mTrayItemGroup);
        if (mTrayItemGroup2Depth != null) trayRemoveAllViews(mTrayItemGroup2Depth);
        if (mTrayLayout1Depth != null) trayRemoveAllViews(mTrayLayout1Depth);
        if (mTrayLayout2Depth != null) trayRemoveAllViews(mTrayLayout2Depth);
	}
	
	public boolean isObjectTrayTop(){
	    return mIsTrayTop;
	}

	/**
	 * Order matters here. initValue has to fill the dimension fields before they are copied into
	 * the new ObjectTrayAnimation. The arrows have to exist before checkArrowButtonLayout lays
	 * them out and reads their visibility.
	 */
	protected void createTray(){
        initValue();
        mTrayAnim = new ObjectTrayAnimation(getContext(), this);
        mTrayAnim.setAniItemCount(mAniItemCount);
        mTrayAnim.setTraySize(mTrayGroupWidth, mTrayHeight);
        mTrayAnim.setTrayIconInterval(mItemInterval);
        mTrayAnim.setTrayMoveInterval(mMoveInterval);
        createBackground();
        createArrowButton();
        checkArrowButtonLayout();
	}
	
	protected void initValue(){};
	protected void createBackground(){};
	
	protected void createLocator(){
        // The locator is looked up inside whichever depth layout is current, so it has to be
        // recreated after switching levels.
        if(mIsTrayTop)mTrayLocator = (ImageView)mTrayLayout1Depth.findViewById(R.id.tray_locator);
        else mTrayLocator = (ImageView)mTrayLayout2Depth.findViewById(R.id.tray_locator);
        if(mTrayLocator != null){
	        mTrayLocator.setBackgroundResource(R.drawable.tray_locator);
            initLocator();
        }
	}
	
	/**
	 * Sizes and places the page locator from the page count and current page. Example: mTrayWidth
	 * 1000 with 20 px side margins gives an area of 960. For 4 pages the width is 240, the step is
	 * (960 - 240) / 3 = 240, and page 3 sits at 20 + 240 * 2 = 500.
	 */
	protected void initLocator() {
	    if (mTrayLocator != null) {
	        int maxPage = getMaxPage();
	        if (maxPage > 1) {
	            LayoutParams lp = (LayoutParams) mTrayLocator.getLayoutParams();
	            float f_locatorSideMargin = (float) (lp.leftMargin + lp.rightMargin);
	            float f_locatorArea = mTrayWidth - f_locatorSideMargin;
	            
	            float f_locatorWidth = 0f;
	            // With 20 pages the width is 960 / 10 = 96, and the step becomes (960 - 96) / 19,
	            // about 45.5 per page.
	            if (maxPage > LOCATOR_MIN_WIDTH_COUNT) {
	                f_locatorWidth = f_locatorArea / LOCATOR_MIN_WIDTH_COUNT;
	            } else {
	                f_locatorWidth = f_locatorArea/ (float) maxPage;
	            }
	            
	            float f_locatorMoveDistance = (f_locatorArea - f_locatorWidth) / (float) (maxPage - 1);
	            float f_locatorX = f_locatorSideMargin / 2 + f_locatorMoveDistance * (getCurrentPage() - 1);
	            // Clamps the position into the area. A result at or beyond the area edge snaps to
	            // area minus width, and a negative result becomes 0.
	            if (f_locatorX >= f_locatorArea) {
	                f_locatorX = f_locatorArea - f_locatorWidth;
	            } else if (f_locatorX < 0f) {
	                f_locatorX = 0;
	            }
	            
	            mTrayLocator.getLayoutParams().width = (int) f_locatorWidth;
	            mTrayLocator.setX(f_locatorX);
	            
	            mTrayLocator.setVisibility(View.VISIBLE);
	            mTrayLocator.requestLayout();
	        } else {
	            mTrayLocator.setVisibility(View.INVISIBLE);
	        }
	    }
	}
	
	protected void createButton(){};
	protected void changeButton(boolean isTwoLines, boolean isTouched){};
	protected void changeButton(boolean isTwoLines){}
	
	/**
	 * Recomputes the page count after items were added or removed, by ceiling division. For
	 * example, 13 items at 5 per page gives 2 + 1 = 3 pages. mTrayItemCount or mMaxItemsInPage
	 * must be non-zero for the current mode.
	 */
	protected void updateTrayLayout(){
        ArrayList<RelativeLayout> arrImageController = getArrImageController();
        int arrSize = arrImageController.size();
        int myItemCount = mIsTwoLines ? mMaxItemsInPage : mTrayItemCount;
        int maxPage = arrSize / myItemCount + (arrSize % myItemCount > 0 ? 1 : 0);
        int preMaxPage = getMaxPage();
        if (preMaxPage != maxPage) {
            invalidateItemsLocation();
            // If the viewer is not on the old last page and the current page still exists, only
            // the count changes. If the count shrank and the viewer was on the old last page, or
            // is now past the end, the view jumps to the new last page with an animation.
            if (getCurrentPage() != preMaxPage && getCurrentPage() <= maxPage) {
                setMaxPage(maxPage);
            } else if (preMaxPage > maxPage) {
                setCurrentPage(maxPage);
                setMaxPage(maxPage);
                mTrayAnim.readyAnimation();
                invalidateItemsLocation();
                mTrayAnim.startFlingPageAnimation(maxPage, maxPage, myItemCount, mIsTwoLines);
            } else {
                setMaxPage(maxPage);
            }
            initLocator();
        }
	}

    /**
     * Builds the tray on first use, then runs the shared open path with no item info.
     */
    public void openTray() {
        if (!mIsCreated) createTray();
        openTray(null);
    }

    /**
     * tray를 열때 패키지 정보를 갖고 있는 경우 패키지 관련 함수를 부른 후 이 함수를 부르자.
     */
    protected void openTray(Object itemInfo) {
        // Opens only from state 1, after a close, or state 3, while closing. A running close
        // animation is cancelled so its end callback cannot hide the tray again.
        if (mState == 1 || mState == 3) {
            if (mState == 3 && mCloseAnimator != null && mCloseAnimator.isStarted()) {
                mCloseAnimator.cancel();
                mCloseAnimator = null;
            }            
            if (mLauncher != null) {
                DragLayer dragLayer = mLauncher.getDragLayer();
                if (dragLayer != null) {
                    View trayView = dragLayer.findViewById(R.id.widget_tray);
                    // The close animation's end removes the widget tray view from the drag layer,
                    // so it is added back here if absent.
                    if (trayView == null)dragLayer.addView(mLauncher.getWidgetTrayView());
                }
            }
            
            addViewTrayBackground();

            // After closeTray(true) on the second level, the saved item info is reused once so
            // that the same second-level content reopens.
            if (itemInfo == null && mReopen2ndDepth && mSaveItemInfo != null) {
                itemInfo = mSaveItemInfo;
                mReopen2ndDepth = false;
            }
            
            boolean is_Portrait = isPortrait();
            setLayout(itemInfo);
            // On a fresh open the items stay hidden until the slide-in ends; the open animation's
            // end makes them visible. A reopen keeps them showing throughout.
            if (!mSaveReopen) invisibleAllItem();

            invalidateItemsLocation();
            setVisibility(View.VISIBLE);
            
            if (mSaveReopen) {
                //안뜨거나 마지막이 아닌 하위에서 상위 폴더를 수정할 경우 item들이 보여야할때 처리 한다.
                if (mIsTrayTop) {
                    visibleAllItem();
                } else {
                    // On the second level only the first page's worth stays visible and the rest
                    // are GONE. For example, with 10 per page and 25 items, entries 0 to 9 show
                    // and 10 to 24 are gone.
                    ArrayList<RelativeLayout> arrImageController = getArrImageController();
                    int arrSize = arrImageController.size();
                    int endIndex = Math.min(arrSize, (mIsTwoLines ? mMaxItemsInPage : mTrayItemCount));
                    for(int i = 0; i < endIndex; i++)arrImageController.get(i).setVisibility(View.VISIBLE);
                    for(int i = endIndex; i < arrSize; i++)arrImageController.get(i).setVisibility(View.GONE);
                }
            }
            
            createButton();
            // The locator is only created in portrait when the subclass enables it. mTrayAnim
            // still receives whatever mTrayLocator holds, possibly a previous one or null.
            if (is_Portrait && mIsUsingLocator)createLocator();
            mTrayAnim.setLocator(mTrayLocator);
            
            if (mbInstallAnimation) {
                mbInstallAnimation = false;
            }
            animationOpen();
        }
    }
    
    /**
     * Any in-progress press is cleared first. The close animation's end then calls openTray with
     * the saved info because mSaveReopen is set, unless the launcher's spring-loaded state is
     * SPRING_LOADED_INIT.
     */
    public void reOpenTray(AlmeroWidgetInfo itemInfo) {
        if (mIsDown) initTouchEvent();
        mSaveItemInfo = itemInfo;
        mSaveReopen = true;
        closeTray(false);
    }
    
    protected void setLayout(Object itemInfo){};
	
    /**
     * Besides the normal close, this forgets the saved first index and any pending
     * install-animation guard.
     */
    public void closeTray() {
        closeTray(false);
        mSaveFirstIndex = -1;
        mbInstallAnimation = false;
    }
	
	public void closeTray(boolean enterEditMode) {
        // Closes only while opening (2) or open (4). Entering edit mode from the second level
        // marks it for reopening. Otherwise the second-level list is cleared 150 ms later, before
        // the 200 ms slide-out finishes.
        if (mState == 4 || mState == 2) {
            if (!mIsTrayTop && enterEditMode)mReopen2ndDepth = true;
            else {
                mReopen2ndDepth = false;
                //2nd에 있는 itemTradle들은 Tray가 대기상태이므로 닫을때가 되었다면 미리 안보이게 하자.
                //어차피 reopenTray함수를 부르면 2nd Tray는 초기화 되기 때문에 remove해주자.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        clear2DepthArrayList();
                    }
                }, 150);
            }
            animationClose();
        } else {
            mReopen2ndDepth = false;
        }
	}
	
	/**
	 * Slides the tray in over 200 ms. In portrait y goes from the screen height to the screen
	 * height minus the tray height, or minus the extended height in two-row mode. For example,
	 * 1920 with a 300 px tray goes to 1620. In landscape x moves in the same way from the parent
	 * width.
	 */
	protected void animationOpen() {
        if (mState == 3 && mCloseAnimator != null && mCloseAnimator.isStarted()) {
            mCloseAnimator.cancel();
        }
        // Any close animator is detached so its end callback cannot hide or reopen the tray during
        // this open.
        if (mCloseAnimator != null)mCloseAnimator.removeAllListeners();
        mCloseAnimator = null;
        
        PropertyValuesHolder offset;
        if (isPortrait()) {
            float startY = getScreenHeight();
            float endY;
            if (mIsTwoLines)
            	endY = startY - mTrayHeightExtention;
            else
            	endY = startY - (mTrayHeight);
            offset = PropertyValuesHolder.ofFloat("y", startY, endY);
        } else {
            float startX = getTrayParentView().getWidth();
            float endX;
            if (mIsTwoLines)
            	endX = startX - mTrayHeightExtention;
            else
            	endX = startX - (mTrayWidth);
            offset = PropertyValuesHolder.ofFloat("x", startX, endX);
        }
        mOpenAnimator = ObjectAnimator.ofPropertyValuesHolder(this, offset);
        mOpenAnimator.setDuration(200);
        mOpenAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
            	mState = 2;
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // Items become visible only after the slide finishes. A fresh open then plays the
                // item intro, while a reopen skips it.
                visibleAllItem();
                long duration = 0;
                if (!mSaveReopen) {
                    if (mIsTwoLines) {
                        int currentPage = getCurrentPage();
                        int maxPage = getMaxPage();
                        // In two-row mode a stale current page is recomputed from the first
                        // visible item. For example, index 20 with 10 per page gives 2 + 0 + 1 =
                        // 3.
                        if (currentPage > maxPage) {
                            Log.d(TAG, "onAnimationEnd() Error currentPage : " + currentPage + ", maxPage : " + maxPage);
                            //currentPage가 maxPage 보다 큰 경우 첫번째로 보이는 아이콘 위치로 currentPage 값을 보정 해준다.
                            int firstViewIndex = getFirstViewIndex();
                            currentPage = firstViewIndex / mMaxItemsInPage + (firstViewIndex % mMaxItemsInPage > 0 ? 1 : 0);
                            currentPage += 1;
                            setCurrentPage(currentPage);
                        }
                        mTrayAnim.startOpenMenuAnimation(currentPage, maxPage, mTrayItemCount);
                    } else {
                        mTrayAnim.startOpenMenuAnimation();
                    }
                    // A fresh open waits 240 ms before accepting touches as state 4, and a reopen
                    // waits 0 ms.
                    duration = 120 * 2;
                }
                
                mSaveReopen = false;
        		setVisibleArrowButton(mLeftArrowButton, true);
        		setVisibleArrowButton(mRightArrowButton, true);
                checkArrowButtonVisible();
                int focusedViewIndex = getFirstViewIndex();
                ArrayList<RelativeLayout> arrImageController2 = getArrImageController();
                // Focuses the item that getFirstViewIndex finds in the first slot, so keypad
                // navigation starts on the visible page.
                if(arrImageController2.size() > 0) arrImageController2.get(focusedViewIndex).requestFocus();
                
                //스크롤링 시작과끝 벽에부딧힘, 왼쪽 or 오른쪽으로 넘어갈 수 없음 일때 튕기는 현상 때문에
                //mState = 4;를 시간을 주고 변경 하자. 스크롤링 상태에서 롱클릭이 작동 되어 팝업이 동작 하지 않는 문제가 있었다.
                final long delay = duration;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // The state moves to 4 only if nothing has started closing the tray in the
                        // meantime.
                        if(mState == 2) mState = 4;
                    }
                }, delay);
            }
        });
        mOpenAnimator.setInterpolator(new DecelerateInterpolator());
        mOpenAnimator.start();
	}
	
	/**
	 * Slides the tray from its current position out past the parent's bottom or right edge over
	 * 200 ms. A running open animation is cancelled and detached so its delayed state change and
	 * focus work cannot interfere.
	 */
	protected void animationClose() {
        if (mState == 2 && mOpenAnimator != null && mOpenAnimator.isStarted()) {
            mOpenAnimator.cancel();
        }
        if (mOpenAnimator != null)mOpenAnimator.removeAllListeners();
        mOpenAnimator = null;
        
        PropertyValuesHolder offset;
        if (isPortrait()) {
            float endY = getTrayParentView().getHeight();
            offset = PropertyValuesHolder.ofFloat("y", getY(), endY);
        } else {
            float endX = getTrayParentView().getWidth();
            offset = PropertyValuesHolder.ofFloat("x", getX(), endX);
        }
        
        mCloseAnimator = ObjectAnimator.ofPropertyValuesHolder(this, offset);
        mCloseAnimator.setDuration(200);
        mCloseAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
            	// The arrows are hidden as soon as the slide-out starts, not at its end.
            	mState = 3;
            	setVisibleArrowButton(mLeftArrowButton, false);
            	setVisibleArrowButton(mRightArrowButton, false);
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // Items are parked off-screen, the depth layout is hidden, and the tray view is
                // taken out of the drag layer, which openTray adds back.
                closeAniEnd();
            	setVisibility(View.INVISIBLE);
                if(mIsTrayTop)mTrayLayout1Depth.setVisibility(View.INVISIBLE);
                else mTrayLayout2Depth.setVisibility(View.INVISIBLE);
                // The state only becomes 1 if it is still 3, so a close that was overtaken by
                // another state change does not overwrite it.
                if(mState == 3)mState = 1;
                
				if (mLauncher != null) {
				    DragLayer dragLayer = mLauncher.getDragLayer();
				    if (dragLayer != null) {
	                    dragLayer.removeView(mLauncher.getWidgetTrayView());
				    }
				}
                
                // Completes reOpenTray. Only here is the tray reopened with the saved item, and
                // only when the launcher is not in SPRING_LOADED_INIT.
                if (mSaveReopen && mLauncher.getSpringLoadedState() != Launcher.SpringLoadedState.SPRING_LOADED_INIT)
                	openTray(mSaveItemInfo);
            }
        });
        mCloseAnimator.setInterpolator(new DecelerateInterpolator());
        mCloseAnimator.start();
	}
	
	/**
	 * Lays every item at (-1000, -1000, 0, 0) so nothing draws until the next move() places them
	 * again.
	 */
	protected void closeAniEnd(){
		ArrayList<RelativeLayout> arrImageController = getArrImageController();
		for(int i = 0; i < arrImageController.size(); i++){
			arrImageController.get(i).layout(-1000, -1000, 0, 0);
		}
	}

	protected void visibleAllItem(){
		ArrayList<RelativeLayout> arrImageController = getArrImageController();
		for(int i = 0; i < arrImageController.size(); i++){
			arrImageController.get(i).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Used on a fresh open and in destroyTray so items do not flash at stale positions before the
	 * open animation.
	 */
	protected void invisibleAllItem(){
		ArrayList<RelativeLayout> arrImageController = getArrImageController();
		for(int i = 0; i < arrImageController.size(); i++){
			arrImageController.get(i).setVisibility(View.INVISIBLE);
		}
	}

	private void setVisibleImage(boolean visible){
		setVisibleArrowButton(mLeftArrowButton, visible);
		setVisibleArrowButton(mRightArrowButton, visible);
		setVisibleArrowButton(mTrayLocator, visible);
	}
	
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
    	// A down event within mTrayButtonTouchArea px of the top edge in portrait, or the left
    	// edge in landscape, is the handle band. It is taken from the children so that the whole
    	// gesture reaches onTouchEvent as a resize. For example, with a 60 px band a touch at y 40
    	// is taken.
    	if(event.getAction() == MotionEvent.ACTION_DOWN && (isPortrait() && event.getY() < mTrayButtonTouchArea || !isPortrait() && event.getX() < mTrayButtonTouchArea )) return true;
        return false;
    }

    @Override
	public boolean onTouch(View v, MotionEvent event){
		// Touch listener for item views. While scrolling is locked, moves are dropped and not
		// consumed. Everything else goes through setOnTouchEvent, and ImageView touches always
		// report consumed.
		boolean ret = false;

		final int action = event.getAction();

        if (mIsScrollLocked && action == MotionEvent.ACTION_MOVE) {
			ret = false;
		} else if (v instanceof ImageView) {
			ret = setOnTouchEvent(v, event);
            checkArrowButtonLayout();
			ret = true;
		} else {
			ret = setOnTouchEvent(v, event);
            checkArrowButtonLayout();
		}

		return ret;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Handles handle-band drags that stretch or shrink the tray. It acts only in state 4, and
		// while scrolling is locked it ignores moves but still processes down, up and cancel.
		boolean ret = false;

		final int action = event.getAction();
		if (mState == 4 && (!mIsScrollLocked || action != MotionEvent.ACTION_MOVE)) {
		    acquireVelocityTrackerAndAddMovement(event);

			switch(event.getAction() & MotionEvent.ACTION_MASK){
			case MotionEvent.ACTION_DOWN:{
                mActivePointerId = event.getPointerId(0);
                if (mActivePointerId != 0) {
                    mActivePointerId = INVALID_POINTER;
                    break;
                }

                mIsHold = false;
                mIsMove = false;
                mIsDown = true;
    			mTotalMoveRawX = 0;

    			if(isPortrait()) {
    				// In portrait the vertical raw coordinate goes into the "X" fields, because
    				// the resize axis is vertical.
    				mPreRawX = event.getRawY();
    				mDownRawX = event.getRawY();
    			} else {
    				mPreRawX = event.getRawX();
    				mDownRawX = event.getRawX();
    			}
    			
                changeButton(mIsTwoLines, true);

                setVisibleImage(false);
                mIsArrowButtonVisible = false;
                
                // A drag from one-row mode first moves to an odd page and lays items out in two
                // rows, through mSaveIsTwoLines, so the second row is already placed while the
                // tray is pulled open.
                if (!mIsTwoLines) {
                    rearrangeItemLayout();
                    mSaveIsTwoLines = true;
                    makeLayoutTwoLines(mSaveIsTwoLines);
                }
                performHapticFeedback(Haptic.BUTTON_PRESS, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
    			break;
			}
			case MotionEvent.ACTION_UP:{
			    if (!mIsDown) {
			        mActivePointerId = INVALID_POINTER;
			        break;
			    }
			    mIsDown = false;
                mActivePointerId = INVALID_POINTER;
			    
                final float time = event.getEventTime() - event.getDownTime();
                mIsHold = false;
                // A quick tap, under 200 ms with net movement inside mTouchOffset, toggles the row
                // mode with a 150 ms animation. Anything else is resolved by flingLayout from
                // velocity and distance.
                boolean doClick = (time < 200.0f);

                if (doClick && mTotalMoveRawX < mTouchOffset && mTotalMoveRawX > -mTouchOffset) {
                    startLayoutMoveAnimation(false, !mIsTwoLines, 150);
                } else {
                    flingLayout(false);
                }

                mIsArrowButtonVisible = true;

                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }

                mIsMove = false;
                mMoveRawX = -1;
                mMoveRawY = -1;
                mTotalMoveRawX = 0;
                mTotalRealMoveRawY = 0;
                mSaveIsTwoLines = false;
                releaseVelocityTracker();
				break;
			}
			case MotionEvent.ACTION_MOVE:{
			    if (event.findPointerIndex(mActivePointerId) == -1 || mIsHold || !mIsDown)break;
			    int startPosition;
                if(isPortrait()) {
                    mMoveRawX = event.getRawY();
                    startPosition = getTop();
                }else {
                    mMoveRawX = event.getRawX();
                    startPosition = getLeft();
                }

                // Positive when the finger moves up or left, which is the direction that enlarges
                // a one-row tray.
                float gapRawX2 = mPreRawX - mMoveRawX;
                mIsMove = true;
                mTotalRealMoveRawY += (int)gapRawX2;
                final int mayChangePosition = Float.compare(gapRawX2, 0);
                // Movement is applied unless the tray already sits at mTrayMaxTop and the finger
                // pushes it further in the enlarging direction.
                if (startPosition != mTrayMaxTop || mayChangePosition <= 0 || startPosition == mTrayMinTop && mayChangePosition < 0) {
                    mTotalMoveRawX += (int)gapRawX2;
                    // mTotalMoveRawX is held in [-mTrayMaxMoveValue, 0] for two rows, which can
                    // only shrink, and [0, mTrayMaxMoveValue] for one row, which can only grow.
                    // The step is cut to what fits. For example, with a limit of 200, a total of
                    // 190 plus a step of 30 gives 220, so the step becomes 10 and the total 200.
                    if (mIsTwoLines) {
                        if (mTotalMoveRawX < -mTrayMaxMoveValue){
                            gapRawX2 = (float)(-mTrayMaxMoveValue-(mTotalMoveRawX - (int)gapRawX2));
                            mTotalMoveRawX = -mTrayMaxMoveValue;
                        } else if(mTotalMoveRawX > 0){
                            gapRawX2 = 0 - (mTotalMoveRawX - (int)gapRawX2);
                            mTotalMoveRawX = 0;
                        }
                    }else {
                            if(mTotalMoveRawX > mTrayMaxMoveValue ){
                                gapRawX2 = (float)(mTrayMaxMoveValue-(mTotalMoveRawX - (int)gapRawX2));
                                mTotalMoveRawX = mTrayMaxMoveValue;
                            }else if (mTotalMoveRawX < 0){
                                gapRawX2 = 0 - (mTotalMoveRawX - (int)gapRawX2);
                                mTotalMoveRawX = 0;
                            }
                        }
                    if (Float.compare(gapRawX2, 0) != 0) {
                        // A step clipped to zero does not move the tray.
                        moveLayout((int) gapRawX2);
                    }
                }
                mPreRawX = mMoveRawX;
				break;
			}
			case MotionEvent.ACTION_CANCEL:{
			    mIsDown = false;
			    mActivePointerId = INVALID_POINTER;
			    // A cancel during a hold leaves the drag state untouched; otherwise it resolves
			    // like a release through flingLayout.
			    if (!mIsHold) {
			        flingLayout(false);
	                changeButton(mIsTwoLines, false);

	                mIsArrowButtonVisible = true;

	                mIsMove = false;
	                mMoveRawX = -1;
	                mMoveRawY = -1;
	                mTotalMoveRawX = 0;
	                mTotalRealMoveRawY = 0;
	                mSaveIsTwoLines = false;
	                releaseVelocityTracker();
			    }
			    break;
			}
			}
			ret = true;
		}
		return ret;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // While visible, pins the current depth layout to the parent's bottom edge in portrait
        // (height mTrayHeight) or its right edge in landscape. The landscape width is
        // mTrayHeightExtention in two-row mode and mTrayWidth otherwise. Items and arrows are then
        // re-placed because a layout pass does not position them.
        int parentHeight, parentWidth;
        if (getVisibility() == View.VISIBLE) {
    		if(isPortrait()){
    			parentHeight = getTrayParentView().getHeight();
    			if (mIsTrayTop) mTrayLayout1Depth.layout(0, parentHeight - mTrayHeight, mTrayWidth, parentHeight);
                else mTrayLayout2Depth.layout(0, parentHeight - mTrayHeight, mTrayWidth, parentHeight);
    		} else {
    			parentWidth = getTrayParentView().getWidth();
    			if (mIsTwoLines) {
                    if (mIsTrayTop){
                        mTrayLayout1Depth.layout(parentWidth - mTrayHeightExtention, 0, parentWidth, mTrayHeight);
                    } else { 
                        mTrayLayout2Depth.layout(parentWidth - mTrayHeightExtention, 0, parentWidth, mTrayHeight);
                    }
                } else {
                    if (mIsTrayTop)
                        mTrayLayout1Depth.layout(parentWidth - mTrayWidth, 0, parentWidth, mTrayHeight);
                    else 
                        mTrayLayout2Depth.layout(parentWidth - mTrayWidth, 0, parentWidth, mTrayHeight);
                }
    		}
    		invalidateItemsLocation();
        }
		super.onLayout(changed, left, top, right, bottom);
		
		if (getVisibility() == View.VISIBLE && mIsArrowButtonVisible) checkArrowButtonLayout();
	}

	/**
	 * Item-level gesture handler: it drags pages, taps to click and holds to long-press. It
	 * records the active view in mCurrentView and always feeds the velocity tracker that fling
	 * reads.
	 */
	protected boolean setOnTouchEvent(View v, MotionEvent event){
	    boolean ret = false;
		final float curTime = event.getEventTime();
		
		acquireVelocityTrackerAndAddMovement(event);
        mCurrentView = v;
		
		switch(event.getAction() & MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:{
                mActivePointerId = event.getPointerId(0);
                if (mActivePointerId != 0) {
                    mActivePointerId = INVALID_POINTER;
                    break;
                }

                mDownTime = event.getDownTime();
                mDownView = v;
                mIsHold = false;
                mIsMove = false;
                mIsDown = true;

                mMoveRawX = -1;
                mMoveRawY = -1;

                // In landscape rawY goes into the "X" fields, so "X" is always the paging axis and
                // "Y" the cross axis.
                if (isPortrait()) {
                    mPreRawX = event.getRawX();
                    mPreRawY = event.getRawY();
                    mDownRawX = event.getRawX();
                    mDownRawY = event.getRawY();
                } else {
                    mPreRawX = event.getRawY();
                    mPreRawY = event.getRawX();
                    mDownRawX = event.getRawY();
                    mDownRawY = event.getRawX();
                }
                
                // Stops any running item fling so a press freezes the strip at its current
                // positions before the glow is drawn.
                mTrayAnim.stopFlingItemAnimation();
                createGlowingOutline(v);
                invalidateItemsLocation();
                break;
            }
            case MotionEvent.ACTION_UP:{
                if (!mIsDown) {
                    mActivePointerId = INVALID_POINTER;
                    
                    clearGlowingOutline(v);
                    break;
                }
                mIsDown = false;
                mActivePointerId = INVALID_POINTER;
                
                final float flicktime = curTime - mDownTime;
                mIsHold = false;
                
                // A click needs the release on the same view as the press, total movement inside
                // mTouchOffset on both axes, and under 200 ms since mDownTime. The workspace must
                // also not be scrolling, unless mWorkSpaceScrollingClick allows it.
                if (v instanceof RelativeLayout && mDownView.equals(mCurrentView)) {
                    boolean doClick = false;
                    if (mTotalMoveRawX < mTouchOffset && mTotalMoveRawX > -mTouchOffset
                            && mTotalMoveRawY < mTouchOffset && mTotalMoveRawY > -mTouchOffset) {
                        doClick = true;
                    }

                    //workspace에 click 되어 icon이 실행되면 해당 화면으로 가지만 그 끄는 도중에 workspace fling이 실행되어야 하는 경우를 embeded click 으로 판별한다.
                    if(flicktime < 200.0f && doClick && (mWorkSpaceScrollingClick || !mLauncher.getWorkspace().isWorkSpaceScrolling())) onClick(mCurrentView);
                    // A release that moved too far to be a click pages or snaps back through
                    // fling.
                    if (!doClick) fling(0);
                } else {
                    fling(0);
                }
                
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                
                mIsMove = false;
                mMoveRawX = -1;
                mMoveRawY = -1;
                mTotalMoveRawX = 0;
                mTotalMoveRawY = 0;

                // Snaps the locator to the page chosen by fling, then animates from the old x.
                // Example: 4 pages and a 240 px jump give 100 + 4 * 240 * 0.086, about 182.6, as
                // the second argument to startFlingLocatorAnimation.
                if (mTrayLocator != null && mTrayLocator.getVisibility() == View.VISIBLE) {
                    int maxPage = getMaxPage();
                    int currentPage = getCurrentPage();
                    LayoutParams lp = (LayoutParams) mTrayLocator.getLayoutParams();
                    float f_locatorSideMargin = (float) (lp.leftMargin + lp.rightMargin);
                    float f_locatorArea = mTrayWidth - f_locatorSideMargin;
                    float f_locatorWidth = 0f;
                    if (maxPage > LOCATOR_MIN_WIDTH_COUNT) {
                        f_locatorWidth = f_locatorArea / LOCATOR_MIN_WIDTH_COUNT;
                    } else {
                        f_locatorWidth = f_locatorArea/ (float) maxPage;
                    }
                    float f_locatorMoveDistance = (f_locatorArea - f_locatorWidth) / (float) (maxPage - 1);
                    
                    float start = mTrayLocator.getX();
                    float toX = f_locatorSideMargin / 2 + (f_locatorMoveDistance * (currentPage - 1));
                    if (toX >= f_locatorArea) {
                        toX = f_locatorArea - f_locatorWidth;
                    } else if (toX < 0f) {
                        toX = 0;
                    }

                    float diff = toX - mTrayLocator.getX();
                    if (diff >= 0f) {
                        diff = +diff; 
                    } else {
                        diff = -diff;
                    }
                    float positiveDiff = 100 + (maxPage * diff)  * 0.086f;
                    mTrayLocator.setX(toX);
                    
                    // A wrapped page change skips this animation, leaving the locator at its new
                    // position.
                    if (!mIsLooping) {
                        if (mIsTwoLines)mTrayAnim.startFlingLocatorAnimation((int) (toX - start), positiveDiff, 0);
                        else mTrayAnim.startFlingLocatorAnimation((int) (toX - start), positiveDiff, 0);
                    }
                }
                
                releaseVelocityTracker();
                clearGlowingOutline(v);
                break;
            }
            case MotionEvent.ACTION_MOVE:{
                if (event.findPointerIndex(mActivePointerId) == -1 || mIsHold || !mIsDown)break;
                if(isPortrait()) {
                    mMoveRawX = event.getRawX();
                    mMoveRawY = event.getRawY();
                }else {
                    mMoveRawX = event.getRawY();
                    mMoveRawY = event.getRawX();
                }

                float gapRawX2 = mPreRawX - mMoveRawX;
                float gapRawY2 = mPreRawY - mMoveRawY;

                // A hold counts while both the last step and the total stay inside mTouchOffset on
                // both axes. After 400 ms the long click fires and the method returns early, so no
                // movement is applied. A bigger step restarts the 400 ms timer from the current
                // event.
                if (v instanceof RelativeLayout && mDownView.equals(mCurrentView) &&
                            gapRawX2 < mTouchOffset && gapRawX2 > -mTouchOffset && mTotalMoveRawX < mTouchOffset && mTotalMoveRawX > -mTouchOffset &&
                            gapRawY2 < mTouchOffset && gapRawY2 > -mTouchOffset && mTotalMoveRawY < mTouchOffset && mTotalMoveRawY > -mTouchOffset) {
                        if (curTime - mDownTime > 400f) {
                            mIsMove = false;
                            mTotalMoveRawX = 0;
                            mTotalMoveRawY = 0;

                            ret = onLongClick(mCurrentView);
                        }
                        return ret;
                    }else{
                        mDownTime = curTime;
                    }
                    mIsMove = true;
                    // The totals keep growing, and move() places items from the total and not from
                    // this step.
                    mTotalMoveRawX = (int) (mTotalMoveRawX + gapRawX2);
                    mTotalMoveRawY = (int) (mTotalMoveRawY + gapRawY2);
                    
                    moveIcon((int)gapRawX2);
                    
                    if (mTrayLocator != null && mState == 4) {
                        int currentPage = getCurrentPage();
                        int maxPage = getMaxPage();

                        // 첫 페이지와 마지막 페이지 밖으로는 locator를 움직이지 않는다.
                        if ((currentPage != 1 || mTotalMoveRawX >= 0) && (currentPage != maxPage || mTotalMoveRawX <= 0)) {
                            // The locator follows the finger at 1/pageCount of its speed. It may
                            // leave the area by up to three quarters of its width on the left and
                            // keep a quarter inside on the right. With a width of 240 and an area
                            // of 960, x stays within -180 to 900.
                            LayoutParams lp = (LayoutParams) mTrayLocator.getLayoutParams();
                            float f_locatorSideMargin = (float) (lp.leftMargin + lp.rightMargin);
                            float f_locatorArea = mTrayWidth - f_locatorSideMargin;
                            int locatorWidth = mTrayLocator.getWidth();
                            
                            int page = mIsTrayTop ? mMaxPage : m2DepthMaxPage;
                            float f_locatorMoveDistance = gapRawX2 / page;
                            float f_locatorX = mTrayLocator.getX() + f_locatorMoveDistance;
                            if (f_locatorX < -(locatorWidth * 3 / 4)) f_locatorX = -(locatorWidth * 3 / 4);
                            else if (f_locatorX > f_locatorArea - locatorWidth / 4) {
                                f_locatorX = f_locatorArea - locatorWidth / 4;
                            }
                            mTrayLocator.setX(f_locatorX);
                        }
                    }
                    
                mPreRawX = mMoveRawX;
                mPreRawY = mMoveRawY;
                
                // Once the finger moves, the press glow is removed.
                clearGlowingOutline(v);
                break;
            }
            case MotionEvent.ACTION_CANCEL:{
                mIsDown = false;
                mActivePointerId = INVALID_POINTER;
                if (!mIsHold) {
                    mIsMove = false;
                    mMoveRawX = -1;
                    mMoveRawY = -1;
                    mTotalMoveRawX = 0;
                    mTotalMoveRawY = 0;
                    
                    releaseVelocityTracker();
                    clearGlowingOutline(v);
                    invalidateItemsLocation();
                }
                break;
            }
        }
        return ret;
	}
	
	protected void createGlowingOutline(View v){};
	protected void clearGlowingOutline(View v){};
	
	/**
	 * Repositions items only while the tray is open in state 4 and has items. Positions come from
	 * mTotalMoveRawX, which the caller has already updated.
	 */
	protected void moveIcon(int moveValue){
		ArrayList<RelativeLayout> arrImageController = getArrImageController();
        if (arrImageController == null || arrImageController.size() == 0)return;
        if(mState == 4)move(moveValue);
	}

	/**
	 * Finds the list index whose centre lies in the first slot window (-mItemGap/2, mItemInterval
	 * + mItemGap/2]. For example, with an interval of 200 and a gap of 20 the window is (-10,
	 * 210]. If no centre matches, the last index is returned when that item starts within the
	 * visible length, and 0 otherwise. An empty list gives 0.
	 */
	protected int getFirstViewIndex(){
		int index = 0;
        ArrayList<RelativeLayout> arrImageController = getArrImageController();
		if(arrImageController.size() != 0){
	        boolean is_Portrait = isPortrait();
			RelativeLayout v;
			int centerLoc, width;
			if (is_Portrait)width = mTrayGroupWidth; else width = mTrayHeight;
			
			final int firstLeftEdge = -(mItemGap / 2);
			final int firstRightEdge = mItemInterval - firstLeftEdge;
			for (int i = 0 ; i < arrImageController.size() ; i++){
				v = arrImageController.get(i);
				if(is_Portrait)centerLoc = v.getLeft() + mTrayItemWidth / 2;
				else centerLoc = v.getTop() + mItemHeight / 2;
				// index가 처음이든 마지막일 경우도 고려 한다.
				if (firstLeftEdge < centerLoc && centerLoc <= firstRightEdge) {
				    return i;
				}
			}
			
            View v0 = arrImageController.get(arrImageController.size() - 1);
            int loc1 = 0;
            if(is_Portrait)loc1 = v0.getLeft();
            else loc1 = v0.getTop();

            if(loc1 <= width)index = arrImageController.size() - 1;
            else index = 0;
		}
		return index;
	}
	
	/**
	 * Defers the relayout to the view's message queue, after the current pass has finished.
	 */
	protected void postInvalidateItemsLocation(){
	    post(new Runnable() {
            public void run() {
                invalidateItemsLocation();
            }
        });
	}
	
	/**
	 * Re-places items for the current page and drag offset, then the locator.
	 */
	protected void invalidateItemsLocation() {
	    move(0);
	    initLocator();
	}

	/**
	 * Computes every item's bounds from its index, the current page and the drag offset. In
	 * one-row portrait mode left is mItemInterval * i - mTrayGroupWidth * (page - 1) -
	 * mTotalMoveRawX. For example, with an interval of 200, a width of 1000 and page 2, item 6
	 * lands at 200.
	 */
	protected void move(int moveValue) {
        ArrayList<RelativeLayout> arrImageController = getArrImageController();
		int loc1 = 0;
		boolean is_Portrait = isPortrait();
		int index = 0, top = 0, bottom = 0, left = 0, right = 0, arrSize = arrImageController.size();
		boolean isTwoLines = mIsTwoLines || mSaveIsTwoLines;
		if (is_Portrait) {
			top = mTrayIconTop;
			bottom = top + mItemHeight;
			int currentPage = getCurrentPage();
			for (int i = 0; i < arrSize; i++) {
                boolean isTopLine = true;
			    if (isTwoLines) {
			        // In two-row mode, indexes in the second half of each page go one mItemHeight
			        // lower and reuse the column of their first-half partner. With 5 per row and
			        // 10 per page, i = 13 maps to column 1 * 5 + 3 = 8 and i = 17 to 5 + 7 - 5 =
			        // 7, and pages are offset by mTrayWidth.
			        int remainderIndex = i % mMaxItemsInPage;
			        isTopLine = remainderIndex > mTrayItemCount - 1 ? true : false;
			        int correctionIndex = i / mMaxItemsInPage * mTrayItemCount + remainderIndex + (isTopLine ? -mTrayItemCount : 0); 
			        index = mItemInterval * correctionIndex - mTrayWidth * (currentPage - 1);
			    } else index = mItemInterval * i - mTrayGroupWidth * (currentPage - 1);
			    loc1 = index - mTotalMoveRawX;
				left = loc1;
				right = loc1 + mTrayItemWidth;
				if (isTwoLines && isTopLine) arrImageController.get(i).layout(left, top + mItemHeight, right, bottom + mItemHeight);
				else arrImageController.get(i).layout(left, top, right, bottom);
			}
	        
            // Wrap-around placement only applies with looping enabled and more than one page.
            if (!mEnableLooping || getMaxPage() <= 1) return;
            
            // looping 시 이어서 보여질 반대쪽 끝 페이지의 item들을 배치한다.
			int absoluteIndex = 0;
            // On the last page while dragging forward, or after fling left mDirection at 1 with no
            // offset, the first page's items are laid out right after the end so they slide in.
            // These are child i of the item group, not list entry i.
            if (currentPage == getMaxPage() && (mTotalMoveRawX > 0 || mTotalMoveRawX == 0 && mDirection == 1)) {
                int maxIdx = isTwoLines ? mMaxItemsInPage : mTrayItemCount;
                for (int i = 0; i < maxIdx; i++) {
                    boolean isTopLine = true;
                    if (isTwoLines) {
                        int remainderIndex = i % mMaxItemsInPage;
                        isTopLine = remainderIndex > mTrayItemCount - 1 ? true : false;
                        int correctionIndex = (i + mMaxItemsInPage) / mMaxItemsInPage * mTrayItemCount + remainderIndex 
                                + (isTopLine ? -mTrayItemCount : 0); 
                        
                        absoluteIndex = correctionIndex * mItemInterval;
                    } else {
                        absoluteIndex = i * mItemInterval + mTrayGroupWidth;
                    }
                    loc1 = absoluteIndex - mTotalMoveRawX;
                    left = loc1;
                    right = loc1 + mTrayItemWidth;
                    
                    if (isTwoLines && isTopLine)getTrayItemGroup().getChildAt(i).layout(left, top + mItemHeight, right, bottom + mItemHeight);
                    else getTrayItemGroup().getChildAt(i).layout(left, top, right, bottom);
                }
            } else if (currentPage == 1 && (mTotalMoveRawX < 0 || mTotalMoveRawX == 0 && mDirection == 2)) {
                // On page 1 while dragging backward, or with mDirection 2, the last page's items
                // are laid out before the start. For example, with 3 pages of 5, an interval of
                // 200 and a width of 1000, item 10 lands at 2000 - 3000 = -1000, one page to the
                // left.
                int maxPage = getMaxPage();
                final int backStart = (maxPage - 1) * (isTwoLines ? mMaxItemsInPage : mTrayItemCount);
                int maxIdx = Math.min(arrSize, backStart + (isTwoLines ? mMaxItemsInPage : mTrayItemCount));
                for (int i = backStart; i < maxIdx; i++) {
                    boolean isTopLine = true;
                    if (isTwoLines) {
                        int remainderIndex = i % mMaxItemsInPage;
                        isTopLine = remainderIndex > mTrayItemCount - 1 ? true : false;
                        int correctionIndex = (i + mMaxItemsInPage) / mMaxItemsInPage * mTrayItemCount + remainderIndex 
                                + (isTopLine ? -mTrayItemCount : 0); 
                        
                        absoluteIndex = mItemInterval * correctionIndex - mTrayWidth * (maxPage + 1);
                    } else {
                        absoluteIndex = mItemInterval * i - mTrayGroupWidth * maxPage;
                    }

                    loc1 = absoluteIndex - mTotalMoveRawX;
                    left = loc1;
                    right = loc1 + mTrayItemWidth;
                    
                    if (isTwoLines && isTopLine)getTrayItemGroup().getChildAt(i).layout(left, top + mItemHeight, right, bottom + mItemHeight);
                    else getTrayItemGroup().getChildAt(i).layout(left, top, right, bottom);
                }
            }
		} else {
			// Landscape stacks items vertically. loc1 restarts at each page boundary
			// (correctionIndex a multiple of mTrayItemCount) and otherwise adds mItemInterval to
			// the previous item's value, so items must be visited in order. The second row shifts
			// right by mTrayItemWidth.
			left = mTrayIconLeft;
			right = left + mTrayItemWidth;
            int currentPage = getCurrentPage();
			for (int i = 0; i < arrSize; i++) {
                boolean isTopLine = true;
                int correctionIndex = i;
                if (isTwoLines) {
                    int remainderIndex = i % mMaxItemsInPage;
                    isTopLine = remainderIndex > mTrayItemCount - 1 ? true : false;
                    correctionIndex = i / mMaxItemsInPage * mTrayItemCount + remainderIndex + (isTopLine ? -mTrayItemCount : 0) ;
                }

                if (correctionIndex % mTrayItemCount == 0){
                    index = correctionIndex / mTrayItemCount;
                    loc1 = mTrayHeight * index - mTrayHeight * (currentPage - 1);
                } else { 
                    loc1 = loc1 + mItemInterval;
                }
                top = loc1 - mTotalMoveRawX;
                bottom = top + mItemHeight;
                if (isTwoLines && isTopLine) arrImageController.get(i).layout(left + mTrayItemWidth, top, right + mTrayItemWidth, bottom);
                else arrImageController.get(i).layout(left, top, right, bottom);
			}
		}
	}
	
	/**
	 * Settles a paging drag on release. It only runs in state 4 with items, and it needs
	 * mVelocityTracker, which setOnTouchEvent acquires before calling it. Velocity is computed in
	 * pixels per 500 ms, and more than 100 counts as a fling.
	 */
	public void fling(int interpolator) {
		if(mState == 4){
        	ArrayList<RelativeLayout> arrImageController = getArrImageController();
			if(arrImageController.size() != 0){
                int moveX = mTotalMoveRawX;
                mTrayAnim.readyAnimation();
                VelocityTracker velocityTracker = mVelocityTracker;
                ViewConfiguration configuration = ViewConfiguration.get(getContext());
                velocityTracker.computeCurrentVelocity(500, configuration.getScaledMaximumFlingVelocity());
                
                int prePage = getCurrentPage();

                int maxItemcount = mIsTwoLines ? mMaxItemsInPage : mTrayItemCount;
                
                // 마지막 page에서 더 이상 가지 못하고 진행하지 못할때
                if (mEnableLooping && prePage == getMaxPage()) {
                }

                if (mIsTwoLines) {
                    int velocity = Math.abs((int)(isPortrait() ? velocityTracker.getXVelocity() : velocityTracker.getYVelocity()));
                    boolean isFling = velocity > 100 ? true : false;
                    
                    // A positive total means the content was pushed toward the start, so the next
                    // page is direction 2. A page changes only when the drag exceeded one item
                    // interval or was a fling. Two-row mode always moves one page, while one-row
                    // mode moves by velocity.
                    if (mTotalMoveRawX > 0 && (mTotalMoveRawX > mItemInterval || isFling)) {
                        mDirection = 2;
                        pageMove(mDirection, 1);
                    } else if (mTotalMoveRawX < 0 && (-mTotalMoveRawX > mItemInterval || isFling)) {
                        mDirection = 1;
                        pageMove(mDirection, 1);
                    }
                } else {
                    int velocity = Math.abs((int)(isPortrait() ? velocityTracker.getXVelocity() : velocityTracker.getYVelocity()));
                    boolean isFling = velocity > 100 ? true : false;
                    
                    if (mTotalMoveRawX > 0 && (mTotalMoveRawX > mItemInterval || isFling)) {
                        mDirection = 2;
                        pageMove(mDirection, getMovePageCount(velocity));
                    } else if (mTotalMoveRawX < 0 && (-mTotalMoveRawX > mItemInterval || isFling)) {
                        mDirection = 1;
                        pageMove(mDirection, getMovePageCount(velocity));
                    }
                }
                mTotalMoveRawX = 0;
                int curPage = getCurrentPage();

                // On the last page, a forward drag too short to wrap keeps mDirection 1. The
                // following relayout then still places the first page after the end while the
                // strip snaps back.
                if (mEnableLooping && curPage == getMaxPage() && curPage == prePage && moveX > 0) {
                    mDirection = 1;
                }
                invalidateItemsLocation();

                // A wrap is reported only for last-to-first with direction 2 or first-to-last with
                // direction 1, with looping enabled and more than one page.
                mIsLooping = getMaxPage() > 1 && mEnableLooping
                        && ((prePage == getMaxPage() && curPage == 1 && mDirection == 2) 
                                || (prePage == 1 && curPage == getMaxPage() && mDirection == 1));

                if (mIsTwoLines) {
                    if (mIsLooping) {
                        mTrayAnim.startFlingPageAnimationForLooping(curPage, maxItemcount, mIsTwoLines);
                    } else if (mEnableLooping && getMaxPage() > 1 && curPage == getMaxPage() && curPage == prePage && moveX > 0) {
                        mTrayAnim.startFlingPageAnimationForLooping(curPage, maxItemcount, mIsTwoLines);
                    } else {
                        mTrayAnim.startFlingPageAnimation(prePage, curPage, maxItemcount, mIsTwoLines);
                    }
                } else if (mIsLooping) {
                    mTrayAnim.startFlingPageAnimationForLooping(curPage, maxItemcount, mIsTwoLines);
                } else if (mEnableLooping && getMaxPage() > 1 && curPage == getMaxPage() && curPage == prePage && moveX > 0) {
                    mTrayAnim.startFlingPageAnimationForLooping(curPage, maxItemcount, mIsTwoLines);
                } else {
                    mTrayAnim.startFlingItemAnimation(0);
                }
                // Cleared after the animations are started so later plain relayouts do not place
                // wrap-around items.
                mDirection = 0;
			}
		}
	}
	
	/**
	 * Only updates the layout params, so the caller has to request a layout for the new size to
	 * take effect.
	 */
	protected void setWidgetTrayLayout(boolean twoLines){
        ViewGroup.LayoutParams params = getLayoutParams();
        if (isPortrait()) {
            if (twoLines) params.height = mTrayHeightExtention;
            else params.height = mTrayHeight;
        } else {
            if (twoLines) params.width = mTrayHeightExtention;
            else params.width = mTrayWidth;
        }
	}
	
	/**
	 * These four accessors route page state to the top-level or second-level fields, so callers
	 * never read the fields directly.
	 */
	protected int getCurrentPage() {
	    return mIsTrayTop ? mCurrentPage : m2DepthCurrentPage;
	}
	
	protected void setCurrentPage(int currentPage) {
	    if (mIsTrayTop) mCurrentPage = currentPage;
	    else m2DepthCurrentPage = currentPage;
	}
	
	protected int getMaxPage() {
	    return mIsTrayTop ? mMaxPage : m2DepthMaxPage;
	}
	
    protected void setMaxPage(int maxPage) {
        if (mIsTrayTop) mMaxPage = maxPage;
        else m2DepthMaxPage = maxPage;
    }
	
    /**
     * 라인이 바뀌거나 삭제작업시 페이지 처리가 되기 때문에 페이지 값만 상정 해준다.
     */
    protected void setPageValues(boolean isTwoLines) {
        // Page count is the ceiling of items over per-page count; for example, 23 items at 10 per
        // page gives 3. The current page is raised to 1 if it is below 1, but it is not lowered to
        // the new maximum.
        ArrayList<RelativeLayout> arrImageController = getArrImageController();
        int arrImageControllerSize = arrImageController.size();
        int myItemCount = isTwoLines ? mMaxItemsInPage : mTrayItemCount;
        int currentPage = getCurrentPage();
        if (currentPage < 1)setCurrentPage(1);
        int maxPage = arrImageControllerSize / myItemCount + (arrImageControllerSize % myItemCount > 0 ? 1 : 0);
        
        setMaxPage(maxPage);
    }
    
    /**
     * 2Depth Tray로 로딩 할때 currentpage를 firstIndex에 따라 결정할 필요가 있을 경우에만 사용하자.
     * @param isTwoLines
     * @param firstViewIndex index
     */
	protected void setPageValues(boolean isTwoLines, int firstViewIndex){
        ArrayList<RelativeLayout> arrImageController = getArrImageController();
		int arrImageControllerSize = arrImageController.size();
		int myItemCount = isTwoLines ? mMaxItemsInPage : mTrayItemCount;
		final int currentPage = firstViewIndex / myItemCount + (firstViewIndex % myItemCount > 0 ? 1 : 0) + 1;
		setCurrentPage(currentPage);
		if(firstViewIndex + myItemCount >= arrImageControllerSize)setMaxPage(currentPage);
        else {
			int maxPage = currentPage + ( (arrImageControllerSize - firstViewIndex - myItemCount) / myItemCount + ((arrImageControllerSize - firstViewIndex - myItemCount) % myItemCount > 0 ? 1 : 0 ) );
            setMaxPage(maxPage);
		}
	}
	
	/**
	 * Moves one page in the direction.
	 */
	protected void pageMove(int direction) {
		pageMove(direction, 1);
	}

	/**
	 * Direction 2 moves forward and direction 1 back, each clamped to [1, max]. With looping, a
	 * move from the last page always lands on page 1, and one from page 1 on the last page,
	 * whatever movePage is. For example, page 3 of 5 with movePage 4 gives 7, which is clamped to
	 * 5.
	 */
	protected void pageMove(int direction, int movePage){
		if(direction == 2){
            if(mIsTrayTop){
                if (mEnableLooping && mCurrentPage == getMaxPage()) mCurrentPage = 1;
                else {
                    mCurrentPage += movePage;
                    if(mCurrentPage > mMaxPage)mCurrentPage = mMaxPage;
                }
            } else {
                if (mEnableLooping && m2DepthCurrentPage == getMaxPage()) m2DepthCurrentPage = 1;
                else {
                    m2DepthCurrentPage += movePage;
                    if(m2DepthCurrentPage > m2DepthMaxPage)m2DepthCurrentPage = m2DepthMaxPage;
                }
            }
		} else if(direction == 1){
            if(mIsTrayTop)  {
                if (mEnableLooping && mCurrentPage == 1) mCurrentPage = mMaxPage;
                else {
                    mCurrentPage -= movePage;
                    if(mCurrentPage < 1)mCurrentPage = 1;
                }
            } else {
                if (mEnableLooping && m2DepthCurrentPage == 1) m2DepthCurrentPage = m2DepthMaxPage;
                else {
                    m2DepthCurrentPage -= movePage;
                    if(m2DepthCurrentPage < 1)m2DepthCurrentPage = 1;
                }
            }
		}
	}
	
	/**
	 * Maps the fling speed, in the caller's pixels-per-500 ms units, to pages: below 800 gives 1,
	 * below 1600 gives 2, below 2400 gives 3, and anything else gives 4. For example, 1000 gives
	 * 2.
	 */
	protected int getMovePageCount(int velocity) {
        return (velocity < 800) ? 1 : (velocity < 1600) ? 2 : (velocity < 2400) ? 3 : 4;
	}
	
    /**
     * Before switching to two rows, an even page number steps back one page with an animation, for
     * example 4 to 3. Odd pages are left alone.
     */
    protected void rearrangeItemLayout(){
        int prePage = getCurrentPage();
        if (prePage % 2 == 0) {
            setCurrentPage(prePage - 1);
            invalidateItemsLocation();
            mTrayAnim.startFlingPageAnimation(prePage, prePage - 1, mTrayItemCount, mIsTwoLines);
        }
    }
	
    /**
     * Rounds an index down to the first index of its page; for example, 13 with 10 per page gives
     * 10.
     */
    protected int getIconCorrectionIndex(int savedIndex) {
	    int trayCountGap = mIsTwoLines ? mMaxItemsInPage : mTrayItemCount;
        return savedIndex / trayCountGap * trayCountGap;
    }
	
	/**
	 * Page values and size are computed for two rows whatever the argument, starting from the item
	 * now in the first slot.
	 */
	protected void makeLayoutTwoLines(boolean isTwoLines) {
        setPageValues(true, getFirstViewIndex());
        setWidgetTrayLayout(true);
        invalidateItemsLocation();
        requestLayout();
    }
	
	/**
	 * A fling toggles the mode when it moved in the direction that mode allows, enlarging from one
	 * row or shrinking from two. Without a fling the mode toggles past half of mTrayMaxMoveValue,
	 * or on zero net movement. For example, with a limit of 200, a total of 120 toggles and 80
	 * does not.
	 */
	private boolean getIsTwoLines(boolean isFling) {
        final int tempDatumPoint = mTrayMaxMoveValue / 2;
        boolean isTwoLines = mIsTwoLines;
        if (isFling) {
            if (mTotalMoveRawX > 0 && !mIsTwoLines || mTotalMoveRawX < 0 && mIsTwoLines) {
                isTwoLines = (isTwoLines == true ? false : true);
            }
        } else if ((mTotalMoveRawX > 0 && mTotalMoveRawX > tempDatumPoint)
                || (mTotalMoveRawX < 0 && mTotalMoveRawX < -tempDatumPoint) || mTotalMoveRawX == 0) {
            isTwoLines = (isTwoLines == true ? false : true);
        }
        return isTwoLines;
	}

    /**
     * Animates y in portrait or x in landscape from where the drag left the tray to the resting
     * offset of the target mode. For example, with a 1920 parent, 300 and 500 heights and a 120
     * drag from one row toward two, it goes from 1500 to 1420.
     */
    private void layoutMoveAnimation(Animator.AnimatorListener animatorListener, boolean isTwoLines, long duration) {
        boolean is_Portrait = isPortrait();
        int parentHeght;

        if (is_Portrait) {
            parentHeght = getTrayParentView().getHeight();
        } else {
            parentHeght = getTrayParentView().getWidth();
        }
        String propertyName = is_Portrait ? "y" : "x";
        
        final float start;
        final float end;
        if (mIsTwoLines) {
            start = parentHeght - mTrayHeightExtention - mTotalMoveRawX;
            if(isTwoLines)end = parentHeght - mTrayHeightExtention;
            else end = parentHeght - (is_Portrait ? mTrayHeight : mTrayWidth);
        } else {
            start = parentHeght - (is_Portrait ? mTrayHeight : mTrayWidth) - mTotalMoveRawX;
            if(isTwoLines)end = parentHeght - mTrayHeightExtention;
            else end = parentHeght - (is_Portrait ? mTrayHeight : mTrayWidth);
        }
        
        ValueAnimator bounceAnim = ObjectAnimator.ofFloat(this, propertyName, start, end);
        bounceAnim.setDuration(duration);
        bounceAnim.setInterpolator(new DecelerateInterpolator());
        if(animatorListener != null)bounceAnim.addListener(animatorListener);
        bounceAnim.start();
    }
    
    /**
     * Moves the tray opposite to the value, so a positive step moves it up in portrait or left in
     * landscape.
     */
    protected void moveLayout(int moveValue) {
        if (isPortrait()) {
            int locY = (int) (getY() - moveValue);
            setY(locY);
        } else {
            int locX = (int) (getX() - moveValue);
            setX(locX);
        }
    }
    
    /**
     * Decides how a handle drag ends. Velocity is measured in px per 150 ms, and more than 100 is
     * a fling. A fast fling animates instantly. Otherwise the duration scales with the remaining
     * distance: with a limit of 200 and a total of 50 it is 150 * 150 / 200 = 112 ms. Without a
     * tracker it counts as a fling of 150 ms.
     */
    protected void flingLayout(boolean isFocusButton) {
        boolean is_Fling = true;
        long duration = 150;
        
        VelocityTracker velocityTracker = mVelocityTracker;
        if (velocityTracker != null) {
            ViewConfiguration configuration = ViewConfiguration.get(getContext());
            velocityTracker.computeCurrentVelocity(150, configuration.getScaledMaximumFlingVelocity());
            float yvel = isPortrait() ? velocityTracker.getYVelocity() : velocityTracker.getXVelocity();
            is_Fling = Math.abs(yvel) > 100f ? true : false;

            float absVel = yvel < 0 ? -yvel : yvel;
            if (absVel > mTrayMaxMoveValue) duration = 0;
            else duration = (mTrayMaxMoveValue - mTotalMoveRawX) * 150 / mTrayMaxMoveValue;
        }
        
        // A slow drag that only pushed against the mode's limit, so its clamped total stayed 0,
        // does not animate. The temporary two-row layout is undone when the drag began in one-row
        // mode, and the controls are restored in place.
        if (!is_Fling && ((mIsTwoLines && mTotalRealMoveRawY > 0 && mTotalMoveRawX == 0) 
                || (!mIsTwoLines && mTotalRealMoveRawY < 0 && mTotalMoveRawX == 0))) {

            if (mSaveIsTwoLines && !mIsTwoLines) {
                setPageValues(mIsTwoLines, getFirstViewIndex());
                setWidgetTrayLayout(mIsTwoLines);
            }
            
            if (mTrayLocator != null) mTrayLocator.setVisibility(View.VISIBLE);
            
            changeButton(mIsTwoLines);

            initLocator();
            requestLayout();
        } else {
            boolean isTwoLines = getIsTwoLines(is_Fling);
            startLayoutMoveAnimation(isFocusButton, isTwoLines, duration);
        }
    }
    
    /**
     * The button is updated to the target mode immediately, but mIsTwoLines is only committed when
     * the animation ends. mState is 5 meanwhile, so paging and handle input are blocked.
     */
    protected void startLayoutMoveAnimation(boolean isFocusButton, boolean isTwoLines, long duration) {
        changeButton(isTwoLines);
        
        AnimatorListenerAdapter animatorListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mState = 5;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Page values are recomputed only when returning to one row. Two-row page values
                // were already set when the drag started.
                mIsTwoLines = isTwoLines;
                mSaveIsTwoLines = false;
                if (!mIsTwoLines)setPageValues(mIsTwoLines, getFirstViewIndex());
                setWidgetTrayLayout(mIsTwoLines);
                initLocator();
                mState = 4;
                
                if (!isPortrait()) requestLayout();
            }
        };

        layoutMoveAnimation(animatorListener, isTwoLines, duration);
    }
	
	/**
	 * Both arrows share a single LayoutParams instance. The left arrow starts hidden and the right
	 * one visible, and portrait images depend on the wallpaper colour style.
	 */
	protected void createArrowButton() {
		LayoutParams lp = new LayoutParams(mArrowButtonWidth, mArrowButtonHeight);
		boolean isPortrait = isPortrait();
		
		mLeftArrowButton = new ImageView(getContext());
		if (isPortrait) mLeftArrowButton.setImageResource(getPreviousArrowRes());
		else mLeftArrowButton.setImageResource(R.drawable.tb_arrow_left_n);
		mLeftArrowButton.setLayoutParams(lp);
		setVisibleArrowButton(mLeftArrowButton, false);
		
		mRightArrowButton = new ImageView(getContext());
		if (isPortrait) mRightArrowButton.setImageResource(getNextArrowRes());
		else mRightArrowButton.setImageResource(R.drawable.tb_arrow_right_n);
		mRightArrowButton.setLayoutParams(lp);
		setVisibleArrowButton(mRightArrowButton, true);
	}
	
	/**
	 * Returns one of two fixed resource ids, chosen by whether the wallpaper colour style is 0;
	 * getNextArrowRes works the same way.
	 */
	protected static int getPreviousArrowRes() {
        int wallpaperColorStyle = HomeSettingsInfo.getWallpaperColorStyle();
        int id = 2130837642;
        if (wallpaperColorStyle == 0) id = 2130837643;
        return id;
	}

    protected static int getNextArrowRes() {
        int wallpaperColorStyle = HomeSettingsInfo.getWallpaperColorStyle();
        int id = 2130837640;
        if (wallpaperColorStyle == 0) id = 2130837641;
        return id;
    }

	protected void setVisibleArrowButton(ImageView view, boolean visible) {
		if(view != null){
	        if(visible)view.setVisibility(View.VISIBLE);
			else view.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Shows arrows only when there is more than one page of items. It decides from the laid-out
	 * positions of the first and last items, so it must run after move().
	 */
	protected void checkArrowButtonVisible(){
		ArrayList<RelativeLayout> arrImageController = getArrImageController();
		int arrSize = arrImageController.size();
		int trayWidth;
		if(isPortrait()) trayWidth = mTrayGroupWidth; else trayWidth = mTrayHeight;
		int maxItem = trayWidth / mItemInterval;
		if(maxItem % mItemInterval == 0)maxItem--;
		if(arrSize <= (mIsTwoLines ? mMaxItemsInPage : mTrayItemCount)){
    		mLeftArrowButton.setVisibility(View.INVISIBLE);
    		mRightArrowButton.setVisibility(View.INVISIBLE);
		}else{
    		if(isPortrait()){
        		int loc1 = arrImageController.get(0).getLeft();
        		int loc2 = arrImageController.get(arrSize - 1).getRight();
        		int loc3 = arrImageController.get(arrSize - 1).getLeft();
        		// In portrait the left arrow hides when the first item starts at or after 0 and,
        		// with looping, before the group width. The right arrow shows when the last item
        		// ends past the width, when it is wholly left of 0 under looping, or when both
        		// ends still sit at 0 before the items have been laid out.
        		if(loc1 >= 0 && (!mEnableLooping || loc1 < mTrayGroupWidth)) mLeftArrowButton.setVisibility(View.INVISIBLE);
        		else mLeftArrowButton.setVisibility(View.VISIBLE);
        		if(loc2 > mTrayGroupWidth || (mEnableLooping && loc2 <= 0 && arrSize > maxItem)
        		        || (loc1 == 0 && loc3 == 0 && arrSize > maxItem))  {
        			mRightArrowButton.setVisibility(View.VISIBLE);
        		} else mRightArrowButton.setVisibility(View.INVISIBLE);
    		} else{
        		// Landscape does no looping checks: the top arrow shows when the first item is
        		// above 0, and the bottom arrow shows when the last item ends below mTrayHeight.
        		int loc1 = arrImageController.get(0).getTop();
        		int loc2 = arrImageController.get(arrSize - 1).getBottom();
        		int loc3 = arrImageController.get(arrSize - 1).getTop();
        		if(loc1 < 0) mLeftArrowButton.setVisibility(View.VISIBLE);
        		else mLeftArrowButton.setVisibility(View.INVISIBLE);
                if(loc2 > mTrayHeight || (loc1 == 0 && loc3 == 0 && arrSize > maxItem) ) {
        			mRightArrowButton.setVisibility(View.VISIBLE);
        		} else {
        			mRightArrowButton.setVisibility(View.INVISIBLE);
        		}
    		}
		}
	}
	
	/**
	 * In portrait the arrows sit at the same inset from the left and right edges, with the top
	 * inset chosen by the row mode. In landscape both share one column, at the top and bottom
	 * margins. Both arrows must already exist.
	 */
	protected void checkArrowButtonLayout() {
		int left, top, right, bottom;
		if (isPortrait()) {
			left = mTrayArrowLeftMargin;
			if (mIsTwoLines) top = mTrayArrowTopMarginExtension;
			else top = mTrayArrowTopMargin;
			right = left + mArrowButtonWidth;
			bottom = top + mArrowButtonHeight;
			mLeftArrowButton.layout(left, top, right, bottom);
		
			right = mTrayWidth - (mTrayArrowLeftMargin);
			left = right - mArrowButtonWidth;
			if (mIsTwoLines) top = mTrayArrowTopMarginExtension;
			else top = mTrayArrowTopMargin;
			bottom = top + mArrowButtonHeight;
			mRightArrowButton.layout(left, top, right, bottom);
		} else {
			if (mIsTwoLines) left = mTrayArrowTopMarginExtension; 
			else left = mTrayArrowLeftMargin;
			top = mTrayArrowTopMargin;
			right = left + mArrowButtonWidth;
			bottom = top + mArrowButtonHeight;
			mLeftArrowButton.layout(left, top, right, bottom);

			if (mIsTwoLines) left = mTrayArrowTopMarginExtension; 
			else left = mTrayArrowLeftMargin;
			right = left + mArrowButtonWidth;
			bottom = mTrayHeight - mTrayArrowTopMargin;
			top = bottom - mArrowButtonHeight;
			mRightArrowButton.layout(left, top, right, bottom);
		}
		checkArrowButtonVisible();
	}
	
	protected void addChild(View v){
		// Adds a view at most once and always leaves it hidden; open and layout steps make it
		// visible later.
		if(indexOfChild(v) == -1)addView(v);
		v.setVisibility(View.INVISIBLE);		
	}
	
	/**
	 * Delegates the recursive recycling to RecycleUtils, and ignores a null view.
	 */
	protected void trayRemoveAllViews(View view) {
		if (view != null) {
	        RecycleUtils.recursiveRecycle(view);
		}
	}	
	
    protected void clear2DepthArrayList() {
    	if (mArrImageController2Depth != null)mArrImageController2Depth.clear();
		trayRemoveAllViews(mTrayItemGroup2Depth);
	}
	
	/**
	 * Does nothing until mIsCreated is set.
	 */
	protected void addViewTrayBackground(){
		if (mIsCreated) {
			addChild(mTrayLayout1Depth);
            addChild(mTrayLayout2Depth);
            addChild(mLeftArrowButton);
            addChild(mRightArrowButton);
		}
	}

    /**
     * Needs mLauncher to be set, otherwise this throws.
     */
    protected DragLayer getTrayParentView() {
        return mLauncher.getDragLayer();
    }
    
    protected void loadTrayItemsLayout() {
        loadTrayItemsLayout(null);
    }
	
    protected void loadTrayItemsLayout(Object parentItemInfo) {}
    
	public void setLauncher(Launcher launcher) { mLauncher = launcher;}
	
	protected ArrayList<RelativeLayout> getArrImageController() {
	    // All item operations go through this, so switching mIsTrayTop changes which list is laid
	    // out, shown or hidden.
	    return mIsTrayTop ? mArrImageController : mArrImageController2Depth;
	}
	
	private RelativeLayout getTrayItemGroup() {
	    return mIsTrayTop ? mTrayItemGroup : mTrayItemGroup2Depth;
	}
	
    @Override
    public boolean onLongClick(View v){
    	// Base trays never consume a long press; subclasses start drags from here.
    	return false;
    }
    
	@Override
	public void onClick(View v) {}

	@Override
	public void onDrop(DragObject dragObject) {
	}

	@Override
	public void onDragEnter(DragObject dragObject) {
	}

	@Override
	public void onDragOver(DragObject dragObject) {
	}

	@Override
	public void onDragExit(DragObject dragObject) {}
	
	@Override
	public void onFlingToDelete(DragObject dragObject, int x, int y, PointF vec) {
	}

	@Override
	public boolean acceptDrop(DragObject dragObject) {
		return false;
	}
	
	@Override
	public void getHitRectRelativeToDragLayer(Rect outRect) {
	}
	
	@Override
	public boolean isDropEnabled() {
		return false;
	}
	
	@Override
	public boolean supportsFlingToDelete() {
		return false;
	}

	@Override
	public void onFlingToDeleteCompleted() {
	}
	
	@Override
	public boolean supportsAppInfoDropTarget() {
		return false;
	}

	@Override
	public boolean supportsDeleteDropTarget() {
		// The only drop-target capability the base tray reports as supported.
		return true;
		
	}

	@Override
	public float getIntrinsicIconScaleFactor() {
		return 0;
	}
	
	@Override
	public void onDropCompleted(View target, DragObject d, boolean isFlingToDelete, boolean success) {
	}
	
	/**
	 * The tracker is created lazily, so every touch path feeds the same instance until
	 * releaseVelocityTracker or an up event recycles it.
	 */
	protected void acquireVelocityTrackerAndAddMovement(MotionEvent ev) {
		if(mVelocityTracker == null){
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}
	
	protected void releaseVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
	
    protected boolean isPortrait() {
        // Any orientation other than ORIENTATION_PORTRAIT, including square or undefined, is
        // treated as landscape.
        int orientation = getResources().getConfiguration().orientation;
        return (orientation == Configuration.ORIENTATION_PORTRAIT) ? true : false;
    }
    
    /**
     * Drops a half-finished press before a reopen. It does not reset mTotalMoveRawY or the
     * velocity tracker.
     */
    private void initTouchEvent() {
        mIsDown = false;
        mActivePointerId = INVALID_POINTER;
        mIsMove = false;
        mMoveRawX = -1;
        mTotalMoveRawX = 0;
        mTotalRealMoveRawY = 0;
        mSaveIsTwoLines = false;
    }
    
    /**
     * Pages once by keypad. With looping it can wrap through pageMove. Sound, haptics, the
     * animation and the locator slide only happen when the page actually changed.
     */
    public void moveLayoutByKeyPad(int direction){
        mTrayAnim.readyAnimation();
        int prePage = getCurrentPage();
        pageMove(direction, 1);
        invalidateItemsLocation();
        int curPage = getCurrentPage();
        int myItemCount = mIsTwoLines ? mMaxItemsInPage : mTrayItemCount;
        //Slide Sound for move
        if(prePage != curPage){
            mTrayAnim.startFlingPageAnimation(prePage, curPage, myItemCount, mIsTwoLines);
            performHapticFeedback(Haptic.WORKSPACE_FLING_START, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
            if(direction == 1) playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
            else playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
            // The locator's jump is measured by placing it with initLocator and animating over the
            // difference from its old x.
            if (mTrayLocator != null) {
                float f_start = mTrayLocator.getX();
                initLocator();
                float f_gap = mTrayLocator.getX() - f_start;
                mTrayAnim.startFlingLocatorAnimation((int) f_gap, 100f, 0);
            }
            checkArrowButtonVisible();
        }
    }
    
    /**
     * Forward moves start the looping animation from the group width, or mTrayHeight in landscape.
     * The first relayout uses the caller's nonzero mTotalMoveRawX so move() places the wrap-around
     * items. After that, the offset is zeroed and the items are laid out again.
     */
    public void moveLoopingLayoutByKeyPad(int direction) {
        if (direction == 2) {
            mTrayAnim.setFromX(isPortrait() ? mTrayGroupWidth : mTrayHeight);
        } else {
            mTrayAnim.readyAnimation();
        }
        pageMove(direction, 1);
        invalidateItemsLocation();
        int curPage = getCurrentPage();
        int myItemCount = mIsTwoLines ? mMaxItemsInPage : mTrayItemCount;
        mTrayAnim.startFlingPageAnimationForLooping(curPage, myItemCount, mIsTwoLines);
        
        // Slide Sound for move
        performHapticFeedback(Haptic.WORKSPACE_FLING_START, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        if(direction == 1) playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
        else playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
        checkArrowButtonVisible();
        mTotalMoveRawX = 0;
        invalidateItemsLocation();
        if (mTrayLocator != null) {
            float f_start = mTrayLocator.getX();
            initLocator();
            float f_gap = mTrayLocator.getX() - f_start;
            mTrayAnim.startFlingLocatorAnimation((int) f_gap, 100f, 0);
        }
    }
    
    /**
     * Forces a one-pixel offset so the wrap-around branch in move() matches. Direction 2 sets -1,
     * which suits page 1 after wrapping from the last page, and direction 1 sets 1, which suits
     * the last page after wrapping from 1. It then optionally focuses item index. Without looping
     * it changes nothing and returns false.
     */
    protected boolean moveLoopingLayoutByKeyPad(int direction, boolean isFocus, int index) {
        if (mEnableLooping) {
            ArrayList<RelativeLayout> imgs = getArrImageController();

            
            if (direction == 2) {
                mTotalMoveRawX = -1;
            } else if (direction == 1) {
                mTotalMoveRawX = 1;
            }
            moveLoopingLayoutByKeyPad(direction);
            if (isFocus) {
                RelativeLayout focusView = imgs.get(index);
                focusView.requestFocus();
            }
            checkArrowButtonVisible();
            return true;
        } else {
            return false;
        }
    }
	
	/**
	 * Does nothing while the workspace scrolls or while another drop animation is pending. When no
	 * cell on the current page fits the item, the item is handed straight to addItemByWidgetTray
	 * without animating.
	 */
	protected void startDropAnimation(RelativeLayout target){
        if (mLauncher.getWorkspace().isWorkSpaceScrolling()) {
            Log.e(TAG, "startDropAnimation() Workspace scrolling is not over. return; " + mLauncher.getWorkspace().getCurrentPage());
            return;
        }

	    if(!mbInstallAnimation){
            mbInstallAnimation = true;
            PendingAddItemInfo pendingInfo = (PendingAddItemInfo)target.getTag();
            Workspace ws = mLauncher.getWorkspace();
            if(ws == null){
                mbInstallAnimation = false;
                return;
            }
            
            int[] targetCell = new int[2];
            int[] spanXY = new int[2];
            if(!checkInstallSpace(target, pendingInfo, targetCell, spanXY)){
                ws.getWorkspaceHelper().addItemByWidgetTray(target, pendingInfo);
                return;
            }
            runDropAnimation(target, ws, pendingInfo, targetCell, spanXY);
	    }
	}

	protected View getDropAnimaionTarget(RelativeLayout layout){
		return null;
	}
	
    /**
     * Flies a drag preview from the tray item to the estimated cell on the current workspace page
     * over 400 ms. The item is added at the end, and 150 ms later the preview is removed and the
     * tray alpha restored. In two-row mode the tray fades to 0.4 meanwhile.
     */
    public void runDropAnimation(final RelativeLayout target, Workspace ws, final PendingAddItemInfo pendingInfo, int[] targetCell, int[] spanXY) {
        CellLayout cellLayout = ws.getCurrentDropLayout();
        final Launcher launcher = mLauncher;
        final DragLayer dragLayer = launcher.getDragLayer();

        Rect from = new Rect();
        Rect to = new Rect();

        final ObjectTray tray = this;

        final DragView dragView = getDraggingView(target);
        if(dragView != null && cellLayout != null){
        	//from
    		View v = getDropAnimaionTarget(target);
    		if(v != null)dragLayer.getViewRectRelativeToSelf(v, from);
    		else dragLayer.getViewRectRelativeToSelf(target, from);
            
            
            int imageWidth = from.right - from.left;
            int imageHeight = from.bottom - from.top;

            //to
            Rect r = ws.estimateItemPosition(cellLayout, pendingInfo, targetCell[0], targetCell[1], spanXY[0], spanXY[1]);

            int[] loc = new int[2];
            loc[0] = r.left;
            loc[1] = r.top;
            // Based on the scale of the view being dragged, determine how to offset the drop location
            // so that it lines up where the item will be placed in the cellLayout
            float cellLayoutScale = launcher.getDragLayer().getDescendantCoordRelativeToSelf(cellLayout, loc);
            Resources res = getContext().getResources();
            // The resource holds a percentage, so 80 becomes 0.8. When there are no resources, 0.8
            // is used.
            float dragViewScale = res != null ? (res.getInteger(R.integer.drag_view_scale) / (float)100) : 0.8f;

            loc[0] -= (dragView.getMeasuredWidth() - cellLayoutScale * r.width()) / 2;
            loc[1] -= (dragView.getMeasuredHeight() - cellLayoutScale * r.height()) / 2;
            to.left = loc[0];
            to.top = loc[1];
            to.right = to.left + imageWidth;
            to.bottom = to.top + imageHeight;
            
            int duration = 400;
            
            Runnable onAnimationEndRunnable = new Runnable() {
                @Override
                public void run() {
                    ws.getWorkspaceHelper().addItemByWidgetTray(target, pendingInfo);
                    new Handler().postDelayed(new Runnable() { public void run() {
                        dragView.remove();
                        tray.setAlpha(1f);
                    }}, 150);
               }
           };

            int aniEndRemoveTarget = 3;
            dragLayer.installAnimateView(dragView, from, to, 1f, dragViewScale, 
                    duration, new DecelerateInterpolator(1f), new DecelerateInterpolator(1f), new DecelerateInterpolator(1f), 
                    onAnimationEndRunnable, aniEndRemoveTarget);
            if(mIsTwoLines){
                PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 0.4f);
                ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(tray, alpha);
                oa.setDuration(400);
                oa.start();
            }
        }else{
        	// Without a preview or a cell layout there is nothing to animate, so the guard is
        	// released at once.
        	if (dragView != null) dragView.remove();
        	mbInstallAnimation = false;
        }
    }

	/**
	 * Builds a DragView from the item's preview image, falling back to entry mDragIdx when the
	 * view has none. Widgets get a bitmap scaled by the image matrix and a span from
	 * Launcher.getSpanForWidget. Other items get a square bitmap of
	 * mWidgetPreviewIconPaddedDimension and a 1 by 1 span, both tinted with
	 * mDragViewMultiplyColor.
	 */
	protected DragView getDraggingView(View v) {
		ImageView image = (ImageView)v.findViewById(R.id.item_image);
		PendingAddItemInfo createItemInfo = (PendingAddItemInfo)v.getTag();
		if(image == null){
			ArrayList<RelativeLayout> arrImageController = getArrImageController();
			if(arrImageController == null || arrImageController.size() == 0)return null;

			View v1=  arrImageController.get(mDragIdx);
			image = (ImageView)v1.findViewById(R.id.item_image);
            if (image == null) return null;
		}
		
        Drawable preview = image.getDrawable();
        RectF scaleRect = new RectF(0,0,1,1);
		// Mapping the unit rectangle through the image matrix yields its x scale in right; a
		// non-positive result falls back to 1.
		image.getImageMatrix().mapRect(scaleRect);
		float scale = scaleRect.right;

		if(scale <= 0)scale = 1;
		int previewWidth = (int)(preview.getIntrinsicWidth() * scale);
		int previewHeight = (int)(preview.getIntrinsicHeight() * scale);

        Bitmap b;
        if (createItemInfo instanceof PendingAddWidgetInfo) {
            PendingAddWidgetInfo createWidgetInfo = (PendingAddWidgetInfo)createItemInfo;
            int[] spanXY = Launcher.getSpanForWidget(this.getContext(), createWidgetInfo);
            createItemInfo.spanX = spanXY[0];
            createItemInfo.spanY = spanXY[1];
            b = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
            renderDrawableToBitmap(preview, b, 0, 0, previewWidth, previewHeight, scale, mDragViewMultiplyColor);
        } else {
            b = Bitmap.createBitmap(mWidgetPreviewIconPaddedDimension, mWidgetPreviewIconPaddedDimension, Bitmap.Config.ARGB_8888);
            mCanvas.setBitmap(b);
            mCanvas.save();
            preview.draw(mCanvas);
            mCanvas.restore();
            mCanvas.drawColor(mDragViewMultiplyColor, PorterDuff.Mode.MULTIPLY);
            mCanvas.setBitmap(null);
            createItemInfo.spanY = 1;
            createItemInfo.spanX = 1;
        }
        
        if(createItemInfo instanceof PendingAddWidgetInfo){
            if(((PendingAddWidgetInfo)createItemInfo).previewImage <= 0){
                MaskFilter alphaClipTable = TableMaskFilter.CreateClipTable(0, 255);
                new Paint().setMaskFilter(alphaClipTable);
            }
        }       
        // -1 is the "no move yet" sentinel, so the preview appears at the down point. Y is shifted
        // up by the status bar height.
        int dragLayerX = (int)(Float.compare(mMoveRawX, -1) == 0 ? mDownRawX : mMoveRawX);
        int dragLayerY = (int)((Float.compare(mMoveRawY, -1) == 0 ? mDownRawY : mMoveRawY) - mStatusBarHeight);
        int width = b.getWidth();
        int height = b.getHeight();
        DragView dragView = new DragView(mLauncher, b, 0, 0, 0, 0, width, height, 1f);
        dragView.show(dragLayerX, dragLayerY);
        b.recycle();
        return dragView;
    }
    
    /**
     * Temporarily resizes the drawable to the target box on a scaled canvas and restores its old
     * bounds afterwards. multiplyColor only decides whether to tint; the colour applied is always
     * the widget_tray_drag_view_multiply_color resource.
     */
    protected void renderDrawableToBitmap(Drawable d, Bitmap bitmap, int x, int y, int w, int h, float scale, int multiplyColor) {
        Resources res = getContext().getResources();
        if (bitmap != null) {
            Canvas c = new Canvas(bitmap);
            c.scale(scale, scale);
            Rect oldBounds = d.copyBounds();
            d.setBounds(x, y, x + w, y + h);
            d.draw(c);
            d.setBounds(oldBounds); // Restore the bounds
            if (multiplyColor != -1)c.drawColor(res.getColor(R.color.widget_tray_drag_view_multiply_color), PorterDuff.Mode.MULTIPLY );
            c.setBitmap(null);
        }
    }
    
   /**
    * Fills targetCell and spanXY with a free cell and span on the current desktop page and returns
    * whether one was found. On failure they hold -1, -1 and 0, 0. When null arrays are passed,
    * fresh local ones are used, so the caller receives nothing.
    */
   protected boolean checkInstallSpace(View v, PendingAddItemInfo pendingInfo, int[] targetCell, int[] spanXY){
        boolean findCellForSpan = false;
        if(targetCell == null)targetCell = new int[2];
        if(spanXY == null)spanXY = new int[2];
        
        targetCell[0] = targetCell[1] = -1;
        spanXY[0] = spanXY[1] = 0;
        
        if(v != null && pendingInfo != null){
            long screenId = mLauncher.getWorkspace().getScreenIdForPageIndex(mLauncher.getWorkspace().getCurrentPage());
            CellLayout cellLayout = mLauncher.getCellLayout(LauncherSettings.Favorites.CONTAINER_DESKTOP, screenId);
            if(cellLayout != null) findCellForSpan = cellLayout.findCellForSpan(targetCell, pendingInfo.spanX, pendingInfo.spanY);
            if(findCellForSpan){
                spanXY[0] = pendingInfo.spanX;
                spanXY[1] = pendingInfo.spanY;
            }else{
                targetCell[0] = targetCell[1] = -1;
                spanXY[0] = spanXY[1] = 0;
            }
        }
        return findCellForSpan;
   }
    
   /**
    * Releases the drop-animation guard after 400 ms, the same length as the drop flight.
    */
   public void setInstallAnimationEnd(){
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mbInstallAnimation = false; }
        }, 400);
   }
   
    public int getTrayState() {
        return mState;
    }
    
    /**
     * Without a launcher this returns 0, so the open animation would start from y 0.
     */
    protected int getScreenHeight() {
        return mLauncher != null ? mLauncher.getLauncherHelper().getScreenHeight() : 0;
    }

    protected int getScreenWidth() {
        return mLauncher != null ? mLauncher.getLauncherHelper().getScreenWidth() : 0;
    }

    /**
     * A click on a tray item also counts while the workspace is scrolling when this is set.
     */
    protected void setWorkSpaceScrollingClick(boolean enable) {
        mWorkSpaceScrollingClick = enable;
    }

    /**
     * The focus direction for a d-pad key.
     */
    protected int getDirectionFromKeyCode(int keyCode) {
        return FocusHelper.directionFromKeyCode(keyCode);
    }

    /**
     * Recycles any velocity tracker and drops the background reference.
     */
    public void releaseMemory() {
        releaseVelocityTracker();
        mTrayBackground = null;
    }
}
