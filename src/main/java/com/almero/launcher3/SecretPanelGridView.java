/*
 * A scrolling grid of shortcut icons that also acts as a drag source. A long press hands the
 * pressed cell to the workspace's shared drag path and hides that cell. While a drag or an
 * animation runs, onDraw stops drawing normally and paints a background bitmap, hand-interpolated
 * copies of the cells that are moving, and an outline over the vacant slot. Each animation stores
 * its start time, sets the shared isInAnimation flag and a type code, and fills per-cell from and
 * to positions in mSecretItemTransParam over the fixed cell origins in mItemPos; endAnimation then
 * restores visibility and clears the parameters. Work that arrives while the grid is scrolling
 * waits in AfterProcessingData until setIsScrolling(false), and a drop or add that arrives during
 * a move animation runs from endAnimation.
 */
package com.almero.launcher3;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * The class registers itself in init as both its own scroll listener and its own item long-click
 * listener, and the DragSource callbacks at the end of the class decide what happens to the item
 * after a drag it started.
 */
public class SecretPanelGridView extends GridView implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, DragSource {


    /**
     * Plain float pair holding one cell's top-left origin in grid-local pixels; it only appears
     * inside mItemPos.
     */
    private class Pos {
        float x;
        float y;

        Pos(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Static, so every instance reads and writes the same flag through setIsInAnimation. onDraw
     * switches to hand-drawn mode while it is true, and startTransAnimation returns early while it
     * is true.
     */
    public static boolean  isInAnimation = false; 
    
    /**
     * Selector values for getFirstChildData; any other value makes that method return 0.
     */
    public static int GET_Y = 0;
    public static int GET_HEIGHT = 1;
    public static int GET_WIDTH = 2;
    /**
     * Written by scrollByDrag and read by isDeferedInCancelDragAnimation, which moves its first
     * index down one row whenever this is not -1.
     */
    public static int SCROLL_DIRECTION = -1;

    /**
     * Static delete mode chosen in onDropCompleted: -1 means none, and 0, 1 or 2 select how the
     * dragged item is removed. Types 1 and 2 also make the delete frames read children one index
     * earlier after the dragged cell.
     */
    public static int mDeleteType = -1;

    /**
     * Target point of the dragged cell. A long press sets it to the pressed child's x and y, and
     * startCancelAnimation recomputes it. Drop and cancel frames interpolate toward it.
     */
    private float mDropPosX = -1;
    private float mDropPosY = -1;

	/**
	 * SystemClock.uptimeMillis at the start of the current animation; onDraw subtracts it to get
	 * the elapsed time passed to drawAnimation.
	 */
	private long aniStartTime = -1;
	
    
    /**
     * Start point of the drag view's path when the cancel animation draws that view itself; set
     * only in startCancelAnimation.
     */
    private float aniStartX = -1;
    private float aniStartY = -1;
	/**
	 * Adapter position of the item being dragged, or -1 for an item coming in from outside
	 * (startAddAnimation). It becomes a child index by subtracting getFirstVisiblePosition.
	 */
	private int mDragViewIndex = -1;
	/**
	 * Item taken from the adapter at long-press time. It is reinserted on drop, and its package
	 * name selects which adapter entries are removed on delete.
	 */
	private ShortcutInfo mDragShortcut = null;
	
    /**
     * Adapter position of the slot that is currently empty and would receive the dragged item.
     * Each move animation moves it to its target, and drop, add and the shadow all read it.
     */
    private int mLastVacantPosition = -1;
	
	
	
    private Launcher mLauncher;
    private SecretPanelAdapter mAdapter;
    private DragController mDragController;
    /**
     * Floating drag view; taken from the drag controller on long press and replaced by the add,
     * cancel and drop-completion paths.
     */
    private DragView mDragView;
    
    // 0: none, 3: move, 4: add, 5: delete, 6: drop, 7: cancel
    private int mAnimationType = -1;
    
    /**
     * Kept in step with the real column count by setNumColumns, and used by every row and column
     * calculation below.
     */
    private int mNumColumns = 5;
    
    /**
     * Number of cells treated as one page. setNumColumns resets it to columns × (columns + 1), for
     * example 30 for 5 columns, and it bounds the vacancy, the hovered cell and several "overflow"
     * checks.
     */
    private int mPageItemMax = 25;
    /**
     * Long-press gate. It is cleared when the finger moves 20 px or more while the list is not
     * idle, and it is set again on every down, up and cancel and at the end of non-move
     * animations.
     */
    private boolean mLongClickEnable = true;
    /**
     * Time of the last up, cancel or animation end; onItemLongClick needs at least
     * TOUCH_UP_THRESHOLD ms since then.
     */
    private long mTouchUpTime = 0;
    /**
     * Time of the last down, reset to the up time on release; onItemLongClick needs
     * LONG_CLICK_TRESHOLD ms since it.
     */
    private long mTouchDownTime = 0;
    private final long TOUCH_UP_THRESHOLD = 500;
    private final long LONG_CLICK_TRESHOLD = 250;
    
    /**
     * Milliseconds of scroll per pixel of offset. Scrolling 100 px takes 400 ms at the normal rate
     * or 100 ms at the fast rate.
     */
    private final int SCROLL_DURATION_PER_OFFSET = 4;
    private final int SCROLL_DURATION_PER_OFFSET_FAST = 1;

    /**
     * Offsets sampled in onScrollStateChanged; getDiraction compares the pair. Both start at -1,
     * so the direction reads 0 until they differ.
     */
    private int mPrevScrollOffset = -1;
    private int mScrollOffset = -1;
    
    /**
     * Last state reported to onScrollStateChanged. Long presses, move animations and movement
     * tracking all check it against SCROLL_STATE_IDLE.
     */
    private int mScrollState = GridView.OnScrollListener.SCROLL_STATE_IDLE;
    
    /**
     * Icon whose pressed or focused background bitmap onDraw paints behind the grid in normal
     * mode.
     */
    private ShortcutIcon mPressedOrFocusedIcon;
    
    /**
     * True when the cancel target lies in a row outside the visible page. drawAnimation then draws
     * the drag view itself instead of letting the drag layer animate it.
     */
    private boolean mIsCancelAniDrawDragViewHere = false;
    
    /**
     * Set by the runnables in smoothScroll. Clearing it through setIsScrolling replays any
     * deferred work.
     */
    public boolean isScrolling = false;
    
    /**
     * When false, onInterceptTouchEvent takes every event and onTouchEvent consumes it without
     * passing it to GridView. Delete type 1 turns it off, and dropCompletedByUnsecretDropTarget
     * turns it back on.
     */
    private boolean mTouchScrollEnable = true;
    
    /**
     * Scale applied to cell sizes and to this view's y when drop and add targets are computed in
     * the shrunken spring-loaded layout.
     */
    float mSpringLoadedShrinkFactor = 1.0f;

    /**
     * Shared paint whose alpha is set to 255 for the background and to mShadowAlpha for the
     * outline before each use.
     */
    private Paint mPaint = new Paint();

    /**
     * Per-cell from/to offsets plus an animation flag. It is created lazily by initParam with one
     * entry per mItemPos slot.
     */
    private PanelManager.TransformationParam mSecretItemTransParam;
    
    /**
     * Outline alpha starts at 150, and setDrawShadow fades it between 0 and 150.
     */
    private final int INIT_ALPHA_VALUE = 150;
    private int mShadowAlpha = INIT_ALPHA_VALUE;
    private boolean mIsdrawShadow = true;
    /**
     * Fixed pixel inset at which the drag outline bitmap is drawn inside the vacant cell.
     */
    private final int LEFT = 40;
    private final int TOP = 28;

    /**
     * Background bitmap and its source and destination rectangles. drawBG draws nothing until
     * initBGRect has filled both rectangles.
     */
    private Bitmap mBG = null;
    private Rect mRectBGSrc = null;
    private Rect mRectBGDst = null;
    /**
     * Extra pixel offsets added to computed drop and cancel targets. init chooses them from the
     * grid style and the label settings.
     */
    private int plusToDropX = 0;
    private int plusToDropY = 0;

    /**
     * Cell origins in grid-local pixels, row-major, with mNumColumns + 2 rows of mNumColumns
     * cells. Slot n sits at column n % columns and row n / columns.
     */
    private ArrayList<Pos> mItemPos = null;
    
    /**
     * Holds the single task deferred while scrolling. A newer deferral overwrites the older one.
     */
    private AfterProcessingData mAfterProcessingData = new AfterProcessingData();

    /**
     * Blocks re-entry into requestFocusToNextChild until its delayed runnable has moved the focus.
     */
    private boolean mIsMovingFocus = false;

    /**
     * Raw screen point of the last down. It is set to null on up and cancel, which makes
     * ignoreMoveForLongClick return false.
     */
    private Point mTouchDownPoint = new Point(-1, -1);
    
    /**
     * Shadow fade animator. setDrawShadow replaces it only when it is not running, so a request
     * made during a fade is dropped.
     */
    ValueAnimator anim = new ValueAnimator();
    /**
     * drawShadow does nothing at all while this is false.
     */
    public boolean isAceepted = true;
    /**
     * Work queued while a move animation runs and started from endAnimation once the move
     * finishes. addObject and addInfo carry the arguments for the queued add.
     */
    private boolean NeedToStartOutAni = false;
    private boolean NeedToStartDropAniAfterMove = false;
    private boolean NeedToStartAddAniAfterMove = false;
    private DropTarget.DragObject addObject = null;
    private ShortcutInfo addInfo = null;
    
    public SecretPanelGridView(Context context) {
        super(context);
        init(context);
    }

    public SecretPanelGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SecretPanelGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The context must be the Launcher activity, because it is cast directly. This also fetches
     * the drag controller, registers the view as its own long-click and scroll listener, and loads
     * the shrink factor, drop offsets and background bitmap.
     */
    private void init(Context context) {
        mLauncher = (Launcher) context;
        mDragController = mLauncher.getDragController();
        setOnItemLongClickListener(this);
        setOnScrollListener(this);
        
        mPrevScrollOffset = -1;
        mScrollOffset = -1;
		// The resource holds a percentage, so for example a value of 80 gives a shrink factor of
		// 0.8.
		mSpringLoadedShrinkFactor = mLauncher.getResources().getInteger(
				R.integer.config_appsCustomizeSpringLoadedIconScaleHome) / 100.0f;
        if(mBG==null){
        	// Grid style 1 under the flexible grid reads its own pair of drop-offset resources;
        	// every other style shares the other pair.
        	if(Launcher.USE_FLEXIBLE_GRID_STYLE && mLauncher.getHomeScreenGridStyle() == 1){
        		plusToDropX = mLauncher.getResources().getInteger(R.integer.secretPannel_threeStyleDrop_X);
        		plusToDropY = mLauncher.getResources().getInteger(R.integer.secretPannel_threeStyleDrop_Y);
        	}else{
        		plusToDropX = mLauncher.getResources().getInteger(R.integer.secretPannel_fourFiveDrop_X);
        		plusToDropY = mLauncher.getResources().getInteger(R.integer.secretPannel_fourFiveDrop_Y);
        	}
        	
        	// Hiding labels moves the drop target down by a fixed amount. Showing labels with
        	// icons hidden moves it left instead, and also slightly up outside style 1.
        	if(mLauncher != null && mLauncher.getLauncherHelper() != null && mLauncher.getLauncherHelper().getHomeSettingsManager()!= null){
        		if(!mLauncher.getLauncherHelper().getHomeSettingsManager().getShowIconLabel()){
                	if(Launcher.USE_FLEXIBLE_GRID_STYLE && mLauncher.getHomeScreenGridStyle() == 1){
                		plusToDropY += 30;
                	}else{
                		plusToDropY += 41;	
                	}
                	
        		}else if(!mLauncher.getLauncherHelper().getHomeSettingsManager().getShowAppIcon()){
                	if(Launcher.USE_FLEXIBLE_GRID_STYLE && mLauncher.getHomeScreenGridStyle() == 1){
                		plusToDropX -= 20;
                	}else{
                		plusToDropX -= 14;
                		plusToDropY -= 2;
                	}
        		}	
        	}
            setBG();
        }
    }

    /**
     * Returns false when the resource bitmap is already recycled, and mBG then holds that bitmap.
     * Otherwise mBG gets a mutable ARGB_8888 copy of the resource bitmap.
     */
    private boolean setBG(){
    	boolean reValue = true;
    	BitmapDrawable d = null;
    	// Picks the same grid-style background as init's offsets, so the image and the drop
    	// geometry belong to the same layout.
    	if(Launcher.USE_FLEXIBLE_GRID_STYLE && mLauncher.getHomeScreenGridStyle() == 1){
    		d = (BitmapDrawable) getResources().getDrawable(R.drawable.touch_bg_3x3);
		}else{
			d = (BitmapDrawable) getResources().getDrawable(R.drawable.touch_bg_4x5);
		}
    	
    	// A recycled resource bitmap cannot be copied. It is stored as is, and the false result
    	// lets drawBG skip drawing it.
    	if(d.getBitmap().isRecycled()) {
    		mBG = d.getBitmap();
    		reValue = false;
    	}else{
    		// Bitmap.copy returns a new mutable bitmap, so releaseBG can recycle mBG without
    		// touching the drawable's own bitmap.
    		mBG = d.getBitmap().copy(Bitmap.Config.ARGB_8888, true);	
    	}
    	return reValue;
    }

    @Override
    public void setNumColumns(int cnt) {
    	super.setNumColumns(cnt);
        mNumColumns = cnt;
        mPageItemMax = mNumColumns*(mNumColumns+1);
    }
    @Override
    public void setAdapter(ListAdapter adapter) {
    	mAdapter = (SecretPanelAdapter)adapter;
        super.setAdapter(adapter);
    }

    private void setTouchScrollEnable(boolean enable) {
		mTouchScrollEnable = enable;
	}

    /**
     * Reads from the first visible child and returns 0 when there is none. Its y is negative when
     * the top row is partly scrolled off, and many positions add it so they follow the scroll.
     */
    public int getFirstChildData(int kind){
		int value = 0;
    	if(this.getChildAt(0)!=null){
        	if(kind == GET_Y){
        		value = (int) this.getChildAt(0).getY();
        	}else if(kind == GET_HEIGHT){
        		value = this.getChildAt(0).getHeight();
        	}else if(kind == GET_WIDTH){
        		value = this.getChildAt(0).getWidth();
        	}
    	}
		return value;
    }
    
    /**
     * Used while dragging near an edge. It returns how long the caller should wait, in ms, or 0.
     * When cells are shifted it reverses them with a cancel animation instead of scrolling.
     * Otherwise it scrolls half a cell: with 200 px cells the offset is 100 (or -100 for direction
     * -1) and the result is 100 × 1 + 50 = 150.
     */
    public int scrollByDrag(int direction){

		SCROLL_DIRECTION = direction;
    	int ani_duration = 0;
        if(!isInAnimation){
        	if(isAnimatedViewExist()){
        		startCancelAnimation(null, null);
        	}else{
        		int offset = 0;
        		offset = (int)(mAdapter.getCellHeight()*0.5f);
        		if(direction == -1) offset *= -1;
        		smoothScroll(offset, SCROLL_DURATION_PER_OFFSET_FAST);
        		ani_duration = Math.abs(offset)*(SCROLL_DURATION_PER_OFFSET_FAST) + 50 ;
        	}
        }
        return ani_duration;
    }
    
    /**
     * True when any current child index has its animation flag set. initParam must have created
     * mSecretItemTransParam first.
     */
    public boolean isAnimatedViewExist(){
    	boolean result = false;
    	for(int i=0; i<getChildCount(); i++){
    		if(mSecretItemTransParam.getAnimationFlag(i) == true){
    			result = true;
    			break;
    		}
    	}
    	return result;
    }

    public void setIsInAnimation(boolean flag){
		isInAnimation = flag;
	}

	public int getDragViewIndex(){
		return mDragViewIndex;
	}

	/**
	 * Returns -1 when the sampled offset went down, 1 when it went up, and 0 when it is unchanged.
	 */
	private int getDiraction(){
		int dir = 0;
		if(mPrevScrollOffset > mScrollOffset){
            dir = -1;
        }else if(mScrollOffset > mPrevScrollOffset){
            dir = 1;
        }
		return dir;
	}

	public AfterProcessingData getAfterProcessingData(){
		return mAfterProcessingData;
	}
	public boolean getIsMovingFocus(){
		return mIsMovingFocus;
	}

    /**
     * Key-navigation helper. It scrolls by one row, then about 100 ms later moves focus one row up
     * or down. Both scroll offsets read the first child of the second visible row, so at least
     * mNumColumns + 1 children must be present.
     */
    public void requestFocusToNextChild(boolean up){
        if(!isScrolling && !mIsMovingFocus){
            mIsMovingFocus = true;
            if(up){
                post(new Runnable() {
                    @Override
                    public void run() {
                        int offset = (int)-getChildAt(mNumColumns).getY();
                        smoothScroll(offset, 2);
                    }
                });
            
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int focusedChildPos = getFocusedChildPosition();
                        if(focusedChildPos != -1){
                            // No child one row above means the focus simply stays where it is.
                            if(getChildAt(focusedChildPos - mNumColumns) != null){
                                getChildAt(focusedChildPos - mNumColumns).requestFocus();
                            }
                        }
                        mIsMovingFocus = false;
                    }
                }, 100);
            }else{
                post(new Runnable() {
                    @Override
                    public void run() {
                        int offset = (int)getChildAt(mNumColumns).getY() + 5;
                        smoothScroll(offset, 2);
                    }
                });
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int focusedChildPos = getFocusedChildPosition();
                        if(focusedChildPos != -1){
                            // When there is no child a full row below, focus goes to the last
                            // visible child instead.
                            if(focusedChildPos + mNumColumns < getChildCount()){
                                getChildAt(focusedChildPos + mNumColumns).requestFocus();
                            }else{
                                getChildAt(getChildCount()-1).requestFocus();
                            }
                        }
                        mIsMovingFocus = false;
                    }
                }, 100);
            }
        }
    }
    
    /**
     * Index among the visible children, not an adapter position; -1 when no child has focus.
     */
    public int getFocusedChildPosition(){
        int FocusedChildPos = -1;
        for(int i=0; i<getChildCount(); i++){
            if(getChildAt(i).isFocused()){
                FocusedChildPos = i;
                break;
            }
        }
        return FocusedChildPos;
    }
    
    /**
     * The outline fades out while scrolling and back in when scrolling stops, and only the stop
     * replays deferred work.
     */
    public void setIsScrolling(boolean flag){
        isScrolling = flag;
        setDrawShadow(!isScrolling);
        if(!isScrolling && mAfterProcessingData.type != -1){
            // Run the work that was deferred while the grid was scrolling
            switch(mAfterProcessingData.type){
                // A drop that arrived mid-scroll is replayed here with the drag view saved at that
                // time.
                case 6 : 
                	startDropAnimation(mAfterProcessingData.dragView);
                	break;
                case 5 :
					int pos = mAfterProcessingData.position;
					// The marker -100 means the position was unknown when deferred. The dragged
					// cell's child index is recomputed now, because the first visible position may
					// have changed during the scroll.
					if(mAfterProcessingData.position == -100) pos = mDragViewIndex - getFirstVisiblePosition();
					startDeleteAnimation(pos);
                    break;
                case 7 : 
                	// The cancel animation is replayed only if a drag view was saved, but the
                	// panel always leaves spring-loaded state here.
                	if(mAfterProcessingData.dragView != null ){
                    	startCancelAnimation(mAfterProcessingData.dragObject, mAfterProcessingData.dragView);
                	}
                	if(mLauncher.getLauncherHelper().getSecretPanel() != null) mLauncher.getLauncherHelper().getSecretPanel().exitSpringLoadedState(mAfterProcessingData.dragSource instanceof Workspace);
                	break;
            }
            // Cleared after the switch so each deferred task runs once.
            mAfterProcessingData.clearAllData();
        }
    }
   

    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The current offset is sampled on every state change, so getDiraction can compare it with
        // the value kept from the last idle state.
        mScrollOffset = computeVerticalScrollOffset();
        getScrollOffset();
        mScrollState = scrollState;
        if(scrollState == SCROLL_STATE_IDLE){
            // At idle the previous offset catches up with the current one, so the direction reads
            // 0 until scrolling starts again, and the arrows are refreshed.
            mPrevScrollOffset = mScrollOffset;
            updateArrowButton();
        }
    }
    
    /**
     * The duration grows with distance: 100 px at 2 ms per pixel takes 200 ms. isScrolling stays
     * true for that time plus 50 ms. Both steps are posted, so they run after the current frame; a
     * zero offset does nothing and leaves isScrolling unchanged.
     */
    private void smoothScroll(final int scrollOffset, int SCROLL_DURATION){
		if(scrollOffset != 0){
			final int scrollDuration = Math.abs(scrollOffset)*SCROLL_DURATION;
			final int cbDuration = scrollDuration+50;	
            post(new Runnable() {
                @Override
                public void run() {
                    setIsScrolling(true);
                    smoothScrollBy(scrollOffset, scrollDuration);
                }
            });
			
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    setIsScrolling(false);
                    updateArrowButton();
                }
            }, cbDuration);
		}
	}
    
    private void updateArrowButton(){
        // Only a grandparent that is a SecretPanel gets its arrows refreshed; any other parent
        // chain is ignored.
        if(getParent() != null){
            ViewParent parentsParent = getParent().getParent();
            if(parentsParent instanceof SecretPanel){
                SecretPanel secretPanel = (SecretPanel) parentsParent;
                secretPanel.controlArrowButtonVisibility();
            }
        }
    }
    
    /**
     * Normally the first child's y. When scrolling forward with the top row partly hidden, it uses
     * the second row's y instead: a first-row y of -60 with the next row at 140 gives 140.
     */
    private int getScrollOffset(){
		int dir = getDiraction();
		int scrollOffset = 0;
    	int child_count = getChildCount();
        if(child_count > 0){
            scrollOffset = getFirstChildData(GET_Y);
        }
        if(dir == 1 && scrollOffset < 0 && child_count > mNumColumns){
            scrollOffset = (int) getChildAt(mNumColumns).getY();
        }
		return scrollOffset;
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Arrows are refreshed only once a direction has been seen, which avoids work during
		// scroll callbacks with no offset change.
		int dir = getDiraction();
		if(dir != 0)updateArrowButton();
    }

    
    
    @Override
    protected void attachLayoutAnimationParameters(View child,
            ViewGroup.LayoutParams params, int index, int count) {

        super.attachLayoutAnimationParameters(child, params, index, count);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	boolean result = false;
        if(mTouchScrollEnable){
        	final int action = event.getAction();
        	if (action == MotionEvent.ACTION_UP) {
            	if(!mLongClickEnable) mLongClickEnable = true;
            	// Setting the down time equal to the up time makes the "held long enough" test in
            	// onItemLongClick fail until a new down arrives.
            	mTouchUpTime = System.currentTimeMillis();
            	mTouchDownTime = mTouchUpTime;

            	mTouchDownPoint = null;
            	// Every finger lift releases the panel's add state, so a drag coming in from
            	// outside no longer counts as an add.
            	if(mLauncher.getLauncherHelper().getSecretPanel()!= null) mLauncher.getLauncherHelper().getSecretPanel().releaseIsAdd();
            } else if (action == MotionEvent.ACTION_MOVE) {
            	// Movement matters only while the list is moving; a drift of 20 px or more then
            	// disables the long press for this gesture.
            	if(mLongClickEnable && mScrollState != SCROLL_STATE_IDLE){
                    if(!ignoreMoveForLongClick(mTouchDownPoint, getRawPoint(event))) mLongClickEnable = false;    	
            	}
            } else if (action == MotionEvent.ACTION_CANCEL) {
            	if(!mLongClickEnable) mLongClickEnable = true;
            	mTouchUpTime = System.currentTimeMillis();
            	mTouchDownTime = mTouchUpTime;

            	mTouchDownPoint = null;
            	if(mLauncher.getLauncherHelper().getSecretPanel()!= null) mLauncher.getLauncherHelper().getSecretPanel().releaseIsAdd();

            } else if (action == MotionEvent.ACTION_DOWN) {
            	if(!mLongClickEnable) mLongClickEnable = true;
            	mTouchDownTime = System.currentTimeMillis();
            	mTouchDownPoint = null;
            	mTouchDownPoint = getRawPoint(event);
            }
            result = super.onTouchEvent(event);
        }else{
            result = true;
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev){
    	boolean result = false;
		if(!mTouchScrollEnable){
            result = true;
		}else{
            final int action = ev.getAction();
    	    if (action == MotionEvent.ACTION_UP) {
            	if(!mLongClickEnable) mLongClickEnable = true;
            	mTouchUpTime = System.currentTimeMillis();
            	// The held-time check must run before the down time is overwritten on the next
            	// line, or the difference would always be 0.
            	if(mTouchUpTime - mTouchDownTime >= LONG_CLICK_TRESHOLD) result = true;
            	mTouchDownTime = mTouchUpTime;

            	mTouchDownPoint = null;
            	if(mLauncher.getLauncherHelper().getSecretPanel()!= null) mLauncher.getLauncherHelper().getSecretPanel().releaseIsAdd();
            } else if (action == MotionEvent.ACTION_MOVE) {
            	if(mLongClickEnable && mScrollState != SCROLL_STATE_IDLE){
                    if(!ignoreMoveForLongClick(mTouchDownPoint, getRawPoint(ev))) mLongClickEnable = false;    	
            	}
            } else if (action == MotionEvent.ACTION_CANCEL) {
            	if(!mLongClickEnable) mLongClickEnable = true;
            	mTouchUpTime = System.currentTimeMillis();
            	mTouchDownTime = mTouchUpTime;

            	mTouchDownPoint = null;
            	if(mLauncher.getLauncherHelper().getSecretPanel()!= null) mLauncher.getLauncherHelper().getSecretPanel().releaseIsAdd();

            } else if (action == MotionEvent.ACTION_DOWN) {
            	if(!mLongClickEnable) mLongClickEnable = true;
            	mTouchDownTime = System.currentTimeMillis();
            	mTouchDownPoint = null;
            	mTouchDownPoint = getRawPoint(ev);
            }
			if(!result) result = super.onInterceptTouchEvent(ev);
		}
        return result;
    }   

    /**
     * Screen coordinates are used, so the distance check stays valid while the list scrolls under
     * the finger.
     */
    private Point getRawPoint(MotionEvent e){
    	return new Point((int)e.getRawX(), (int)e.getRawY());
    }
    
    /**
     * True only for a move shorter than 20 px in straight-line distance. A move of dx 12 and dy 16
     * measures exactly 20 and is not ignored. A missing point also yields false.
     */
    private boolean ignoreMoveForLongClick(Point oldPos, Point newPos){
    	boolean result = false;
    	if(oldPos != null && newPos != null){
			int distance = (int)Math.sqrt(Math.pow(newPos.x-oldPos.x, 2) + Math.pow(newPos.y-oldPos.y, 2));
			if(distance < 20) result = true;
    	}else{
    		result = false;
    	}
    	return result;
    }
    
    

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
    	boolean reValue = false;
		if(mLauncher.getAppsManager() == null || mLauncher.getAppsManager().isFinishedAppsBind()){
			// Measured from the last up, cancel or animation end, because endAnimation also
			// refreshes mTouchUpTime.
			long diff = System.currentTimeMillis() - mTouchUpTime;
			if(System.currentTimeMillis() - mTouchDownTime >= LONG_CLICK_TRESHOLD){
				if (mLongClickEnable && diff >= TOUCH_UP_THRESHOLD && mScrollState == SCROLL_STATE_IDLE && !mDragController.isDragging()) {
					Workspace workspace = mLauncher.getWorkspace();

					if (!(mLauncher.isSwitcherEnabled() || workspace.isPageMoving())) {
						boolean isSafety = false;
						if(mLauncher != null && mLauncher.getLauncherHelper() != null && mLauncher.getLauncherHelper().getHomeSettingsManager() != null){
							isSafety = mLauncher.getLauncherHelper().getHomeSettingsManager().getHomeScreenLock();
						}
						if(isSafety){
							mLauncher.getLauncherHelper().showToastMessage(R.string.secret_dragging_unactivated, -1);
							reValue = true;
						}else{

							int mFirstVisibleIndex = this.getFirstVisiblePosition();
							// The pressed position must map to a visible child.
							if(getChildCount() > position-mFirstVisibleIndex){
								// Cell origins and parameters must exist before any shift or drop
								// animation reads them.
								initItemPos();
								initParam();
								
								// The vacancy and the drag index both start at the pressed cell,
								// so startTransAnimation shifts cells relative to it.
								setLastVacantPosition(position);
								setDragViewIndex(position);
								mDragShortcut = (ShortcutInfo) this.getItemAtPosition(position);
								View childAt = adapterView.getChildAt(position-mFirstVisibleIndex);

								// The pressed cell's grid-local origin becomes the first drop
								// target.
								mDropPosX = childAt.getX();
								mDropPosY = childAt.getY();

								// The whole ShortcutIcon wrapper is dragged, not just its inner
								// text view.
								if (view instanceof BubbleTextView && view.getParent() instanceof ShortcutIcon) {
									view = (View) view.getParent();
								}
								workspace.onDragStartedWithItem(view);
								workspace.beginDragShared(view, this);

								// The picked cell stays hidden until a drop, cancel or delete
								// animation ends.
								changeChildViewVisibility((position-mFirstVisibleIndex), false);
								mLauncher.enterSpringLoadedEditMode();
								// Read after beginDragShared, which is the call that lets the
								// controller produce the drag view.
								mDragView = mDragController.getDragView();
								// Resets the outline to full alpha for the new drag.
								initShadowAlpha();
								reValue = true;
							}else{
								reValue = false;
							}
						}
					}
				}
			}     
		}
		return reValue;
    }

    public void initItemPos(){
        // Built once on first use. Cell height is view height / columns, so a 1000 px view with 5
        // columns gives rows at 0, 200, … 1200, seven rows in all. A later size change does not
        // rebuild it.
        if(mItemPos == null){
            mItemPos = new ArrayList<Pos>();
			float x,y;
			float oneCellWidth = getColumnWidth();
			float oneCellHeight = this.getHeight()/mNumColumns;
			for(int i=0; i<mNumColumns+2; i++){
				for(int j=0; j<mNumColumns; j++){
					x = j*oneCellWidth;
					y = i*oneCellHeight;
					mItemPos.add(new Pos(x, y));
				}
			}
			initParam();
        }
    }
    public void initParam(){
        // Created once and sized to mItemPos, so initItemPos must run first. Each entry's
        // to-position is seeded with its own cell origin, which is what findVisibileViewPosition
        // later matches against.
        if(mSecretItemTransParam == null){
			mSecretItemTransParam = new PanelManager.TransformationParam(mItemPos.size());
			for (int i = 0; i < mItemPos.size(); i++) {
				if(mSecretItemTransParam != null && 
						mSecretItemTransParam.getParam(i) != null &&
						mItemPos.get(i) != null) {
					
					mSecretItemTransParam.getParam(i).toX = (int) mItemPos.get(i).x;
					mSecretItemTransParam.getParam(i).toY = (int) mItemPos.get(i).y;
				}
			}
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if((!mDragController.isDragging() && !isInAnimation)){
        	if (mPressedOrFocusedIcon != null) {
        		final int padding = mPressedOrFocusedIcon.getPressedOrFocusedBackgroundPadding();
        		final Bitmap b = mPressedOrFocusedIcon.getPressedOrFocusedBackground();
        		if (b != null) {
        			canvas.drawBitmap(b, mPressedOrFocusedIcon.getLeft() + getPaddingLeft() - padding,
        					mPressedOrFocusedIcon.getTop() + getPaddingTop() - padding, null);
        		}
        	}
            super.onDraw(canvas);

        	
        }else {
			// Elapsed milliseconds since the current animation started; every interpolation runs
			// from 0 to 260 of this.
			long currentTime = SystemClock.uptimeMillis() - aniStartTime;
			drawBG(canvas);
			drawAnimation(canvas, currentTime);
			drawShadow(canvas);
			postInvalidate();
		}
    }

    public void setDrawShadow(boolean flag) {
    	// Showing sets mIsdrawShadow when the fade starts, and hiding clears it only when the fade
    	// ends, so the 150 → 0 fade is actually seen. Each fade lasts 260 ms and writes its value
    	// into mShadowAlpha.
    	if(mIsdrawShadow != flag){
        	if(anim != null && !anim.isRunning()){
            	anim = null;
            	if(flag) {
            		anim = ValueAnimator.ofInt(0, 150);
                    anim.addListener(new Animator.AnimatorListener() {
                        @Override public void onAnimationStart(Animator animation) { mIsdrawShadow = true;invalidate();}
    					@Override public void onAnimationRepeat(Animator animation) {}
    					@Override public void onAnimationEnd(Animator animation) {}
    					@Override public void onAnimationCancel(Animator animation) {
    					}
                    });
                    
            	} else {
                    anim = ValueAnimator.ofInt(150, 0);
                    anim.addListener(new Animator.AnimatorListener() {
                        @Override public void onAnimationStart(Animator animation) {}
    					@Override public void onAnimationRepeat(Animator animation) {}
    					@Override public void onAnimationEnd(Animator animation) {mIsdrawShadow = false;}
    					@Override public void onAnimationCancel(Animator animation) {}
                    });
            	}
            	anim.setDuration(260);
            	anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
    				@Override public void onAnimationUpdate(ValueAnimator animation) {
    					mShadowAlpha = (Integer)animation.getAnimatedValue();
    				}
    			});
            	anim.start();
        	}
        }
    }

    public void initShadowAlpha(){
    	// Restores full outline alpha without starting a fade.
    	mShadowAlpha = INIT_ALPHA_VALUE;
    }

    public void drawShadow(Canvas canvas){
    	// The outline is drawn only while the drag view's centre lies over the vacant slot and the
    	// grid is not scrolling. Hovering elsewhere starts a fade-out, and returning starts a
    	// fade-in.
    	if(isAceepted){
			int first = getFirstVisiblePosition();
			int vacantPosi = mLastVacantPosition - first;

            int hoveredPosi = -1;
            DropTarget.DragObject d = mDragController.getDragObject();
            if(d!=null && d.dragView != null){
                float[] c = new float[2];
                // The hover point is the drag object's x and y plus half the drag view's size, in
                // the same space scaleDragViewPosition tests.
                c[0] = d.x + d.dragView.getWidth() * 0.5f;
                c[1] = d.y + d.dragView.getHeight() * 0.5f;
                hoveredPosi = scaleDragViewPosition(c);
            }
        	if(hoveredPosi == vacantPosi){
        		if(!mIsdrawShadow)setDrawShadow(true);
        	}else if(hoveredPosi != vacantPosi && mIsdrawShadow){
        			setDrawShadow(false);
        	}
        	int offsetOfTOP = 0;
			// The outline follows the scroll only when there are more items than columns², for
			// example more than 25 with 5 columns.
			if(mAdapter.getCount() > mNumColumns*mNumColumns){
            	offsetOfTOP = getFirstChildData(GET_Y);
			}
			if(!mLauncher.getLauncherHelper().getHomeSettingsManager().getShowIconLabel())
			{
				int iconLabelPadding = 0;
				if(Launcher.USE_FLEXIBLE_GRID_STYLE 
						&& mLauncher != null && 1 == mLauncher.getHomeScreenGridStyle()){
					iconLabelPadding = mLauncher.getResources().getDimensionPixelSize(R.dimen.home_theme_iconlabel_padding);
				}else{
					iconLabelPadding = mLauncher.getResources().getDimensionPixelSize(R.dimen.home_hall_theme_iconlabel_padding);
				}
				// With labels hidden, the panel adapter's top padding minus the label padding of
				// the current grid style is added, to keep the outline on the icon.
				offsetOfTOP += mLauncher.getLauncherHelper().getSecretPanel().getAdapter().getTopPadding() - iconLabelPadding;
			}
        	// The vacancy must also lie within one page, because mItemPos is indexed with it
        	// directly.
        	if(hoveredPosi == vacantPosi && mLauncher.getWorkspace().getDragOutline() != null && mIsdrawShadow && vacantPosi >= 0 && vacantPosi<mPageItemMax && !isScrolling){
    			canvas.save();
    			canvas.translate(mItemPos.get(vacantPosi).x, mItemPos.get(vacantPosi).y+offsetOfTOP);
    			mPaint.setAlpha(mShadowAlpha);
    			canvas.drawBitmap(mLauncher.getWorkspace().getDragOutline(), LEFT, TOP, mPaint);
    			canvas.restore();
    		}
    	}
    }


    
    public void initBGRect(){
    	// Built only once. The destination spans the view's width and its height plus one cell
    	// row, so the image still covers the partly scrolled row.
    	if(mRectBGSrc == null || mRectBGDst == null ){
    		mRectBGSrc =  new Rect(0,0,mBG.getWidth(), mBG.getHeight());
    		mRectBGDst = new Rect(0,0,getWidth(),getHeight()+getHeight()/mNumColumns);
    	}
    }
    public void releaseBG(){
    	if(mBG != null){
    		// The next drawBG call rebuilds mBG through setBG.
    		mBG.recycle();
    	}
    	mBG = null;
    }
    public void drawBG(Canvas canvas){
    	// Draws nothing until initBGRect has run, and nothing when the resource bitmap is
    	// recycled.
    	if(mRectBGSrc != null && mRectBGDst != null){
            if(mBG == null || mBG.isRecycled()){
            	boolean b = setBG();
            	if(!b)return;
            }
        	mPaint.setAlpha(255);
    		canvas.save();
    		// Shifting by the first child's y makes the background scroll with the rows.
    		canvas.translate(0, getFirstChildData(GET_Y));
    		canvas.drawBitmap(mBG, mRectBGSrc, mRectBGDst, mPaint);
    		canvas.restore();
    	}
    }
    
    public int scaleDragViewPosition(float[] xy) {
        // Maps a point to a cell index in the shrunken layout. Columns start at 10% of the width,
        // and rows are offset by the workspace's first page y, this view's y and the workspace's
        // y. With 5 columns, 150 × 180 cells, padding 50 and top 300, the point (260, 700) lands
        // in column 1, row 2, giving 11. It returns -1 when no cell matches or the index is not
        // below mPageItemMax.
        int hoveredPosition = -1;

        int c[] = {-1, -1};
        float SCALE_FAC = 0.20f;
        int padding = (int)(getWidth()*SCALE_FAC*0.5f);
        int offsetOfLeft = (int)mLauncher.getWorkspace().getChildAt(0).getY();
        int offsetOfTop = (int)((int)(offsetOfLeft + getY()) + mLauncher.getWorkspace().getY());
        
        int cellWidth = mAdapter.getCellWidth();
        int cellHeight = mAdapter.getCellHeight();
        
        boolean isFound = false;
        for(int j=0; j<mNumColumns; j++){
        	int scroll_offset = 0;
			// Rows follow the scroll only when more than columns² children are laid out.
			if(getChildCount() > mNumColumns*mNumColumns){
				scroll_offset = getFirstChildData(GET_Y);
			}
        	for(int k=0; k<mNumColumns+1; k++){
        		// The first matching cell wins; later cells are not tested once one is found.
        		if(!isFound){
                    int x = j*cellWidth+padding;
                    int y = k*cellHeight+offsetOfTop+scroll_offset;
                    int w = (j+1)*cellWidth+padding;
                    int h = (k+1)*cellHeight + offsetOfTop +scroll_offset;
                    Rect rect = new Rect(x,y,w,h);
                    if(rect.contains((int)xy[0], (int)xy[1])){
                        c[0] = j;
                        c[1] = k;
                        hoveredPosition = c[1] * mNumColumns + c[0];
                        if(hoveredPosition < 0 || hoveredPosition >= mPageItemMax){
                        	hoveredPosition = -1;
                        }
                        isFound = true;
                    }
        		}
        	}
        }
        return hoveredPosition;
    }
    
    
    private void drawAnimation(Canvas canvas, long time) {
		int first = getFirstVisiblePosition();

		if(mAnimationType == 6){
			// drop
			if(mLastVacantPosition < 0 || mLastVacantPosition - first >= getChildCount()) return;
			int childIndex;

			float x = getInterpolation(time, aniStartX, mDropPosX, 260, 0);
			float y = getInterpolation(time, aniStartY, mDropPosY, 260, 0);

			for (int i = 0; i < getChildCount(); i++) {
				if(mSecretItemTransParam.getAnimationFlag(i) == true){
					boolean isDrawDrawdView = true;
					if(i == mDragViewIndex - first) isDrawDrawdView = false;
					if(isDrawDrawdView){
						childIndex = i;
						// The adapter has already moved the item, so a flagged slot maps to a
						// shifted child. For example, with drag 7 and vacancy 3, flagged slot 4 is
						// drawn from child 5; when the drag index is below the vacancy, children
						// are read one earlier instead.
						if(mDragViewIndex > mLastVacantPosition){
							if(i >= mLastVacantPosition - first && childIndex < mDragViewIndex - first){
								childIndex++;
							}
						}else if (mDragViewIndex < mLastVacantPosition){
							if(i <= mLastVacantPosition - first && childIndex > mDragViewIndex - first){
								childIndex--;
							}
						}
						View v = getChildAt(childIndex);
						if (v != null){
							PanelManager.TransformationParam.Param param = mSecretItemTransParam.getParam(i);
							if(param!=null){
								// Each cell is drawn at its final to-position; the interpolated
								// drop point is used only when a slot has no parameter.
								x = param.toX;
								y = param.toY;
							}
							canvas.save();
							canvas.translate(x, y);
							v.draw(canvas);
							canvas.restore();
						}
					}
				}
			}
		}else if(mAnimationType == 3){
			// move
			PanelManager.TransformationParam.Param param = null;
			// The move animation ends at the top of the frame once 260 ms have passed, so that
			// last frame still draws every cell at its exact to-position.
			if(time > 260) endAnimation();
			for(int i=0; i<getChildCount(); i++){
				if(mSecretItemTransParam.getAnimationFlag(i)==true){
					View v = getChildAt(i);
					
					boolean isFinished = false;
					if(time > 260) isFinished = true;
	
					float x = 0;
					float y = 0;
					param = mSecretItemTransParam.getParam(i);
					if(isFinished && param != null){
						x = param.toX;
	                	y = param.toY;
					}else if(param != null){
						x = getInterpolation(time, param.fromX, param.toX, 260, 0);
						y = getInterpolation(time, param.fromY, param.toY, 260, 0);
					}
	                canvas.save();
					canvas.translate(x, y);
					v.draw(canvas);
					canvas.restore();
				}
			}
		}else if(mAnimationType == 4){
			// add
			float x=0;
			float y=0;
			int childIndex;
			for (int i = 0; i < getChildCount(); i++) {
				if (mSecretItemTransParam.getAnimationFlag(i)==true) { 
					childIndex = i;
					// Children at or after the vacancy are read one index later, and each is drawn
					// at its to-position.
					if(i >= mLastVacantPosition - first) childIndex++;
					View v = getChildAt(childIndex);
					if(v != null){
						PanelManager.TransformationParam.Param param = mSecretItemTransParam.getParam(i);
						if(param!=null) {
							x = param.toX;
							y = param.toY;
						}
						canvas.save();
						canvas.translate(x, y);
						v.draw(canvas);
						canvas.restore();
					}
				}
			}
		}else if(mAnimationType == 5){
			// delete
			for(int i=0; i<getChildCount()+1; i++){
				if(mSecretItemTransParam.getAnimationFlag(i)==true){
					if (i == mDragViewIndex - first) continue; 
					int index = i;
					// Delete types 1 and 2 read each child after the dragged one one index
					// earlier.
					if ((mDeleteType == 1 || mDeleteType == 2) && i > mDragViewIndex - first) {
						index = index - 1;
					}
					
					PanelManager.TransformationParam.Param param = mSecretItemTransParam.getParam(i);
					float x=0;
					float y=0;
					if(param!=null){
						x = getInterpolation(time, param.fromX, param.toX, 260, 0);
						y = getInterpolation(time, param.fromY, param.toY, 260, 0);
					}
					canvas.save();
					canvas.translate(x, y);
					if(getChildAt(index)!=null){
						getChildAt(index).draw(canvas);
					}
					canvas.restore();
				}
			}
		}else if(mAnimationType == 7){
			// cancel
			if(mIsCancelAniDrawDragViewHere){
				float x = getInterpolation(time, aniStartX, mDropPosX, 260, 0);
				float y = getInterpolation(time, aniStartY, mDropPosY, 260, 0);
				canvas.save();
				canvas.translate(x, y);
				mDragView.draw(canvas);
				canvas.restore();
			}

			for (int i = 0; i < getChildCount(); i++) {
				if(mSecretItemTransParam.getAnimationFlag(i)==true){
					PanelManager.TransformationParam.Param param = mSecretItemTransParam.getParam(i);
					float x=0;
					float y=0;
					if(param!=null){
						x = getInterpolation(time, param.fromX, param.toX, 260, 0);
						y = getInterpolation(time, param.fromY, param.toY, 260, 0);
					}
					canvas.save();
					canvas.translate(x, y);
					getChildAt(i).draw(canvas);
					canvas.restore();
				}
			}
		}
		// Every type except move ends after 260 ms here, once its frame has been drawn.
		if(mAnimationType!=3){
			if(time > 260) endAnimation();
		}
	}
    
    public void startDropAnimation(final DragView dragView) {
        // A drop arriving during a move animation is queued until the move ends; any other running
        // animation is cut short. While scrolling, the drop is stored and replayed by
        // setIsScrolling(false).
        if(isInAnimation){
        	if(mAnimationType == 3){
        		setNeedToStartDropAniAfterMove(true);
        		return;	
        	}else{
        		endAnimation();
        	}
        }else if(isScrolling){
            mAfterProcessingData.setType(6);
            mAfterProcessingData.setDragView(dragView);
            return;
        }
		int first = getFirstVisiblePosition();
		// Clamps the vacancy into the visible page: past the page it goes just after the last
		// visible item, before the first it goes just before the first.
		if(mLastVacantPosition - first > mPageItemMax-1){
			setLastVacantPosition(getLastVisiblePosition()+1);
		}else if(mLastVacantPosition - first < 0){
			setLastVacantPosition(first-1);
		}
		final int targetPos = mLastVacantPosition - first;

		// The item is reordered in the adapter only when the target adapter position already
		// exists.
		if(mAdapter.getCount() > targetPos+first){
			mAdapter.remove(mDragShortcut);
			mAdapter.insert(mDragShortcut, targetPos+first);
		}
		mAnimationType = 6;
		setIsInAnimation(true);

		aniStartTime = SystemClock.uptimeMillis();
        postInvalidate();

		// Target geometry matches scaleDragViewPosition but uses the shrink factor and adds the
		// plusToDrop offsets. Target 7 with 5 columns gives row 7 / 5 + 1 = 2 and column 2, so x =
		// 2 × cellWidth + padding + plusToDropX.
		int cellWidth = (int) (mAdapter.getCellWidth() * mSpringLoadedShrinkFactor);
		int cellHeight = (int) (mAdapter.getCellHeight() * mSpringLoadedShrinkFactor);

		float SCALE_FAC = 0.20f;
		int padding = (int) (getWidth() * SCALE_FAC * 0.5f);
		int offsetOfLeft = (int) mLauncher.getWorkspace().getChildAt(0).getY();
		int offsetOfTop = (int) ((int) (offsetOfLeft + (getY() * mSpringLoadedShrinkFactor)) + plusToDropY + mLauncher
				.getWorkspace().getY());

		int w =padding + plusToDropX;
		int h =offsetOfTop;

		int targetRow = (targetPos / mNumColumns) + 1;
		int targetColumn = (targetPos % mNumColumns);

		int scrollOffset = 0;
		// Rows shift with the scroll only when more than columns² children are laid out, scaled
		// like the cells.
		if (getChildCount() > mNumColumns * mNumColumns) {
			scrollOffset = (int) (getFirstChildData(GET_Y) * mSpringLoadedShrinkFactor);
		}
		Rect r = new Rect();
		mLauncher.getDragLayer().getViewRectRelativeToSelf(dragView, r);
		if (mLauncher != null) {
			mLauncher.setRunningItemDropAnimation(true);
		}
		// The drag layer moves the real drag view from its current rectangle to the target over
		// 260 ms; the callback reveals the landed cell and clears the launcher's running-drop
		// flag.
		mLauncher.getDragLayer().animateViewIntoPosition(dragView, r.left,
				r.top, cellWidth * targetColumn + w, cellHeight * targetRow + h
						+ scrollOffset, 1f, 1f, 1f, 1f, 1f, new Runnable() {
					public void run() {
						changeChildViewVisibility(targetPos, true);
						if (mLauncher != null) {
							mLauncher.setRunningItemDropAnimation(false);
						}
					}
				}, 0, 260, mLauncher.getWorkspace());

		if (mLauncher.getLauncherHelper().getSecretPanel() != null) {
			mLauncher.getLauncherHelper().getSecretPanel()
					.exitSpringLoadedState(mDragController.getDragSource() instanceof Workspace);
		}
		setDrawShadow(false);
	}





    public boolean startAddAnimation(int targetPos, DropTarget.DragObject dragobject, ShortcutInfo info) {
    	// Animates an item dropped in from outside the grid. During a move animation it stores its
    	// arguments and returns false, and endAnimation replays it and then calls performOnDrop.
    	// Otherwise it returns true.
    	boolean reValue = false;
        
        if(isInAnimation && mAnimationType == 3){
    		setNeedToStartAddAniAfterMove(true, dragobject, info);
            mDragView = dragobject.dragView;
            reValue = false;	
        }else{
    		initItemPos();
    		
            // The vacancy becomes the target slot, and the drag index -1 marks that no cell of
            // this grid is being carried.
            setLastVacantPosition(getFirstVisiblePosition()+targetPos);
            setDragViewIndex(-1);
            
            mAnimationType = 4;
            
            if(dragobject.dragView != null) mDragView = dragobject.dragView;

			int scrollOffset = 0;
            if(getChildCount() > mNumColumns*mNumColumns){
            	scrollOffset = (int) (getFirstChildData(GET_Y) * mSpringLoadedShrinkFactor);
            }
            
			setIsInAnimation(true);

    		aniStartTime = SystemClock.uptimeMillis();
            postInvalidate();
    		int cellWidth = (int)(mAdapter.getCellWidth() * mSpringLoadedShrinkFactor);
    		int cellHeight = (int)(mAdapter.getCellHeight()* mSpringLoadedShrinkFactor);

    		float SCALE_FAC = 0.20f;
    		int padding = (int)(getWidth()*SCALE_FAC*0.5f);
            int offsetOfLeft = (int)mLauncher.getWorkspace().getChildAt(0).getY();
            int offsetOfTop = (int)((int)(offsetOfLeft + getY()*mSpringLoadedShrinkFactor) + plusToDropY + mLauncher.getWorkspace().getY());

            int w =padding + plusToDropX;
            int h =offsetOfTop;

    		// Same target geometry as the drop: targetPos 12 with 5 columns lands in column 2 of
    		// row 12 / 5 + 1 = 3.
    		int targetRow = targetPos/mNumColumns;
    		int targetColumn = targetPos%mNumColumns;
    		
    		targetRow += 1;
			Rect r = new Rect();
			mLauncher.getDragLayer().getViewRectRelativeToSelf(mDragView, r);
			if (mLauncher != null) {
				mLauncher.setRunningItemDropAnimation(true);
			}
			mLauncher.getDragLayer().animateViewIntoPosition(mDragView, r.left,
					r.top, cellWidth * targetColumn + w, scrollOffset + cellHeight
							* targetRow + h, 1f, 1f, 1f, 1f, 1f, new Runnable() {
						public void run() {
							if (mLauncher != null) {
								mLauncher.setRunningItemDropAnimation(false);
							}
						}
					}, 0,
					260, mLauncher.getWorkspace());

    		setDrawShadow(false);
    		reValue = true;
        }
        return reValue;
    }

    public void startDeleteAnimation(int pos){
    	// pos is a child index, and -1 does nothing. Cells already shifted are sent back: those
    	// before pos to their own slot, those after it to the previous slot. Unshifted cells after
    	// pos are flagged, hidden and moved from their slot to the previous one, which closes the
    	// gap left by the deleted item.
    	if(pos == -1) return;
		for(int i=0; i<getChildCount()+1; i++){
			// Delete type 1 also hides the deleted cell itself.
			if(mDeleteType == 1 && i == pos){
				changeChildViewVisibility(i, false);
			}
			int index = i;
			if(index == pos) continue;
			// Stops at the end of mItemPos, which has columns × (columns + 2) slots.
			if(index >= mItemPos.size())break;
			PanelManager.TransformationParam.Param param = null;
			if(mSecretItemTransParam.getAnimationFlag(index) == true){
				param = mSecretItemTransParam.getParam(i);
				// A missing parameter stops setup before the animation is started.
				if(param == null) return;
				param.reverse();
	               
				if(index < pos){
					param.toX = (int) mItemPos.get(i).x;
					param.toY = (int) mItemPos.get(i).y;
				}else{
					// A step back from slot 0 sends the cell to the last column of the row just
					// above the view.
					if(index-1 < 0){
						param.toX = getFirstChildData(GET_WIDTH) * (mNumColumns-1);
						param.toY = -getFirstChildData(GET_HEIGHT);
					}else{
						param.toX = (int) mItemPos.get(i-1).x;
						param.toY = (int) mItemPos.get(i-1).y;
					}
				}
				// Positions are stored with the scroll offset added, matching how move parameters
				// are built.
				param.toY += getFirstChildData(GET_Y);
				mSecretItemTransParam.setParam(i, param);
			}else{
				if(index > pos){
					
					param = mSecretItemTransParam.getParam(i);

					param.fromX = (int) mItemPos.get(i).x;
					param.fromY = (int) mItemPos.get(i).y;
	
					if(i-1 < 0){
						param.toX = getFirstChildData(GET_WIDTH) * (mNumColumns-1);
						param.toY = -getFirstChildData(GET_HEIGHT);
					}else{
						param.toX = (int) mItemPos.get(i-1).x;
						param.toY = (int) mItemPos.get(i-1).y;
					}
					param.toY += getFirstChildData(GET_Y);
					param.fromY += getFirstChildData(GET_Y);
	
					mSecretItemTransParam.setAnimationFlag(i, true);
					mSecretItemTransParam.setParam(i, param);
					
					changeChildViewVisibility(i, false);
				}
			}
		}
		// Setting the type, start time and flag and then invalidating makes onDraw start drawing
		// the delete frames.
		mAnimationType = 5;

		aniStartTime = SystemClock.uptimeMillis();
		setIsInAnimation(true);
		invalidate();
		setDrawShadow(false);
    }

    /**
     * False as soon as one visible child is hidden, which means a cell is already open somewhere
     * on the page.
     */
    public boolean isAllVisible(){
    	boolean reValue = true;
    	for(int i=0; i<getChildCount(); i++){
    		if(getChildAt(i).getVisibility() != View.VISIBLE){
    			reValue = false;
    			break;
    		}
    	}
    	return reValue;
    }
    public void setNeedToStartOutAni(boolean b){
    	NeedToStartOutAni = b;
    }
    public void setNeedToStartDropAniAfterMove(boolean b){
    	NeedToStartDropAniAfterMove = b;
    }
    /**
     * Clearing the flag also drops the stored object and info so they are not reused.
     */
    public void setNeedToStartAddAniAfterMove(boolean b, DropTarget.DragObject object, ShortcutInfo info){
    	NeedToStartAddAniAfterMove = b;
    	if(b){
    		addObject = object;
    		addInfo = info;
    	}else{
    		addObject = null;
    		addInfo = null;
    	}
    }


    
	public void startTransAnimation(int targetPos) {
		// Shifts every cell between the vacancy and targetPos, a child index, one step toward the
		// vacancy. With vacancy 2 and target 5 the three cells 5, 4 and 3 move to 4, 3 and 2, and
		// the vacancy becomes 5. It does nothing while the target is already vacant, while
		// animating, or while scrolling.
		int first = getFirstVisiblePosition();
		if(mLastVacantPosition - first == targetPos 
				|| isInAnimation
				|| mScrollState != SCROLL_STATE_IDLE
				|| isScrolling) return;
		PanelManager.TransformationParam.Param[] param = null;
        // With no vacancy yet, it starts at the target, so nothing shifts on this call.
        if(mLastVacantPosition == -1) setLastVacantPosition(targetPos + first);

		mAnimationType = 3;

        // For an add from outside with no hidden cell, the vacancy and drag index go just past the
        // last visible child, so the cells shift toward the end.
        if(mLauncher.getLauncherHelper().getSecretPanel() != null &&  mLauncher.getLauncherHelper().getSecretPanel().isAdd && isAllVisible()){
            setLastVacantPosition(getChildCount() + getFirstVisiblePosition());
            setDragViewIndex(getChildCount() + getFirstVisiblePosition());
        }

		// Same clamp into the visible page as startDropAnimation uses.
		if(mLastVacantPosition - first > mPageItemMax-1){
			setLastVacantPosition(getLastVisiblePosition()+1);
		}else if(mLastVacantPosition - first < 0){
			setLastVacantPosition(first-1);
		}
		
		int changedCount = Math.abs((mLastVacantPosition - first)-targetPos);
		int dir = -1;
		if(((mLastVacantPosition - first)-targetPos) > 0){
			dir = 1;
		}
		param = new PanelManager.TransformationParam.Param[changedCount];
		int[] paramIndex = new int[changedCount];
		int index;

        for(int i=0; i<changedCount; i++){
            index = targetPos+(i*dir);
            // Earlier moves leave children displaced, so the slot is mapped to the child currently
            // drawn there.
            paramIndex[i] = findVisibileViewPosition(index);
            param[i] = new PanelManager.TransformationParam.Param();
            
            param[i].fromX = (int) mItemPos.get(index).x;
            param[i].fromY = (int) mItemPos.get(index).y;
            
            // Stepping before slot 0 goes to the row above the view, and stepping past the last
            // slot clamps to it.
            if(index+dir < 0){
            	param[i].toX = getFirstChildData(GET_WIDTH) * (mNumColumns-1);
            	param[i].toY = -getFirstChildData(GET_HEIGHT);
            } else if( index+dir >= mItemPos.size() ){
            	param[i].toX = (int) mItemPos.get(mItemPos.size()-1).x;
            	param[i].toY = (int) mItemPos.get(mItemPos.size()-1).y;
            } else{
            	param[i].toX = (int) mItemPos.get(index+dir).x;
            	param[i].toY = (int) mItemPos.get(index+dir).y;
            }
            param[i].fromY += getFirstChildData(GET_Y);
            param[i].toY += getFirstChildData(GET_Y);
        }
        
        for(int i=0; i<changedCount; i++){
        	// Moved cells are flagged and hidden, so from now on only drawAnimation paints them.
        	mSecretItemTransParam.setParam(paramIndex[i], param[i]);
        	mSecretItemTransParam.setAnimationFlag(paramIndex[i], true);
            changeChildViewVisibility(paramIndex[i], false);
        }

        if(!isScrolling){
        	aniStartTime = SystemClock.uptimeMillis();
        	setIsInAnimation(true);
        	invalidate();
        	setLastVacantPosition(targetPos+first);
        }
	}

    public boolean isDeferedInCancelDragAnimation(){
        // Decides whether the dragged cell sits inside the page and the cancel should wait for the
        // animation. With 5 columns, first position 10 and drag index 17, the index is 7, inside
        // [5, 25), so the result is true. The first row and, when more than columns² children are
        // laid out, rows past columns² give false.
        int first = getFirstVisiblePosition();
        if((isScrolling || getChildCount() > mPageItemMax) && SCROLL_DIRECTION != -1){
            first += mNumColumns;
        }
        int index = mDragViewIndex - first;
        boolean result = index >= 0 && index < mPageItemMax;
        if((getChildCount() > mNumColumns*mNumColumns && index >= mNumColumns*mNumColumns) || index < mNumColumns){
            result = false;
        }
        return result;
    }
	
    public void startCancelAnimation(DropTarget.DragObject dragObject, DragView dragView) {
        // Does nothing with no children or when a cancel is already running. Shifted cells are
        // reversed back to their own slots. When a drag view is given, its home cell is computed
        // in the shrunken layout, and either the drag layer animates it there or onDraw draws it,
        // depending on whether that row is on the page.
        if(getChildCount() < 1 || (isInAnimation && mAnimationType == 7)) return;
		mAnimationType = 7;
        for(int i=0; i<getChildCount(); i++){
        	boolean dest = mSecretItemTransParam.getAnimationFlag(i);
            if(dest == true){
            	PanelManager.TransformationParam.Param param = mSecretItemTransParam.getParam(i);
    			if(param == null) return;
    	        param.reverse();
                param.toX = (int) mItemPos.get(i).x;
                param.toY = (int) (mItemPos.get(i).y + getFirstChildData(GET_Y));
    			mSecretItemTransParam.setParam(i, param);
            }
        }

        if(dragView != null){
            int firstVisibleIndex = getFirstVisiblePosition();
            int relativeDragViewIndex = mDragViewIndex - firstVisibleIndex;
			// A negative index, meaning the item's row has scrolled above, wraps into the first
			// row: -3 with 5 columns becomes 2.
			if(relativeDragViewIndex < 0) relativeDragViewIndex = mNumColumns+relativeDragViewIndex;

			float factor = 1.0f;
		    // Uses the workspace's shrink factor here, while the scroll adjustment below still
		    // uses this view's.
		    factor = mLauncher.getWorkspace().mSpringLoadedShrinkFactor;
			int cellWidth = (int) (mAdapter.getCellWidth() * factor);
			int cellHeight = (int) (mAdapter.getCellHeight() * factor);

			float SCALE_FAC = 0.20f;
			int padding = (int) (getWidth() * SCALE_FAC * 0.5f) + plusToDropX;
			int offsetOfTop = (int) ((int) ((int) mLauncher.getWorkspace().getChildAt(0).getY() + (getY() * factor))
					+ plusToDropY + mLauncher.getWorkspace().getY());

			int x = padding;

			int targetRow = (relativeDragViewIndex / mNumColumns) + 1;
			int targetColumn = (relativeDragViewIndex % mNumColumns);

			if (getChildCount() > mNumColumns * mNumColumns) {
				if (relativeDragViewIndex < mNumColumns) {
					// For a home row above the page, the target is that column's x plus 50 and one
					// cell height above the top.
					mDropPosX = getFirstChildData(GET_WIDTH) * (mDragViewIndex % mNumColumns) + 50;
					mDropPosY = -getFirstChildData(GET_HEIGHT);
					mIsCancelAniDrawDragViewHere = true;
				} else if (relativeDragViewIndex >= mNumColumns * mNumColumns) {
					mDropPosX = getFirstChildData(GET_WIDTH) * (mDragViewIndex % mNumColumns) + 50;
					mDropPosY = offsetOfTop + (targetRow * cellHeight);
					mIsCancelAniDrawDragViewHere = true;
				} else {
					mDropPosX = x + (targetColumn * cellWidth);
					mDropPosY = offsetOfTop + (targetRow * cellHeight);
					mIsCancelAniDrawDragViewHere = false;
				}
			} else {
				mDropPosX = x + (targetColumn * cellWidth);
				mDropPosY = offsetOfTop + (targetRow * cellHeight);
				mIsCancelAniDrawDragViewHere = false;
			}

            
            if(getChildCount() > mNumColumns*mNumColumns){
            	mDropPosY = mDropPosY + (int)(getFirstChildData(GET_Y) * mSpringLoadedShrinkFactor);
            }

            if(mIsCancelAniDrawDragViewHere){
            	mDragView = dragView;
                // Without a live drag view, the start comes from the point saved at deferral time,
                // or is set equal to the target so the view does not move. Otherwise it is derived
                // from the live drag view's position.
                if(mDragController.getDragObject().dragView == null){
                	if(mAfterProcessingData.aniStartX != -1 && mAfterProcessingData.aniStartY != -1){
                		aniStartX = mAfterProcessingData.aniStartX;
                		aniStartY = mAfterProcessingData.aniStartY;
                	}else{
                		aniStartX = mDropPosX;
                		aniStartY = mDropPosY;
                	}
                }else{
                    aniStartX = mDragController.getDragObject().dragView.getX() - mDragController.getDragObject().dragView.getWidth() * 0.5f;
                    aniStartY = mDragController.getDragObject().dragView.getY() - mDragController.getDragObject().dragView.getHeight() - getY();
                }
            }else{
    			Rect r = new Rect();
    			mLauncher.getDragLayer().getViewRectRelativeToSelf(dragView, r);
    			if (mLauncher != null) {
    				mLauncher.setRunningItemDropAnimation(true);
    			}
    			// Captured as a final local so the end callback reveals the cell that was computed
    			// now.
    			final int index = relativeDragViewIndex;
    			mLauncher.getDragLayer().animateViewIntoPosition(dragView, r.left,
    					r.top, (int) mDropPosX, (int) mDropPosY, 1f, 1f, 1f, 1f,
    					1f, new Runnable() {
    						public void run() {
    							changeChildViewVisibility(index, true);
    							if (mLauncher != null) {
    								mLauncher.setRunningItemDropAnimation(false);
    							}
    						}
    					}, 0, 260, mLauncher.getWorkspace());
            }
            
        }else{
        	mIsCancelAniDrawDragViewHere = false;
        }
        aniStartTime = SystemClock.uptimeMillis();
        setIsInAnimation(true);
        invalidate();
        setDrawShadow(false);
    }
    
    public int findVisibileViewPosition(int i) {
    	// Returns the child whose stored to-position equals slot i's origin plus the scroll
    	// offset, skipping the dragged child, or i itself when none matches. Every visible child
    	// must have a parameter, which initParam provides.
    	int first = getFirstVisiblePosition();
        int index = i;
        Pos currPos = mItemPos.get(i);
        for(int j=0; j<getChildCount(); j++){
        	if(j != mDragViewIndex - first){
        		PanelManager.TransformationParam.Param param = mSecretItemTransParam.getParam(j);
        		if(currPos.x == param.toX && currPos.y+getFirstChildData(GET_Y) == param.toY){
        			index = j;
        			break;
        		}
        	}
        }
        return index;
    }
    
    public void changeChildViewVisibility(int childIndex, boolean visible) {
    	
    	// Out-of-range indexes are ignored. INVISIBLE keeps the cell's space in the layout, so the
    	// other cells do not reflow.
    	if(getChildAt(childIndex) != null){
	        boolean canBeDragged = visible;
	        if (canBeDragged) {
	            if (getChildAt(childIndex).getVisibility() != View.VISIBLE) {
	            	getChildAt(childIndex).setVisibility(View.VISIBLE);
	            }
	        } else {
	            if (getChildAt(childIndex).getVisibility() != View.INVISIBLE) {
	            	getChildAt(childIndex).setVisibility(View.INVISIBLE);
	            }
	        } 
    	}
    }
    
    public void endAnimation() {
        // Does nothing unless an animation is running. The flag is cleared first, so the next
        // onDraw goes back to normal drawing unless a drag is still running.
        if(isInAnimation){
        	int first = getFirstVisiblePosition();
            setIsInAnimation(false);
            
            // Non-move endings reset the long-press timers, so a new long press again needs 500
            // ms, and release the panel's add state when no drag is running.
            if(mAnimationType != 3 && mAnimationType != 0){
            	if(!mLongClickEnable) mLongClickEnable = true;
            	mTouchUpTime = System.currentTimeMillis();
            	mTouchDownTime = mTouchUpTime;

            	if(!mDragController.isDragging() && mLauncher.getLauncherHelper().getSecretPanel() != null) mLauncher.getLauncherHelper().getSecretPanel().releaseIsAdd();
            }
            // After a drop, the vacancy cell and each remapped shifted cell are shown again, using
            // the same index mapping as the drop frames.
            if(mAnimationType == 6){
            	mAnimationType = 0;
            	changeChildViewVisibility(mLastVacantPosition - first, true);
            	for(int i=0; i<getChildCount(); i++){
            		if(mSecretItemTransParam.getAnimationFlag(i) == true){
                    	int index = i;
            			if(i != mDragViewIndex - first){
            				if(mDragViewIndex > mLastVacantPosition){
            					if(i >= mLastVacantPosition - first && index < mDragViewIndex - first){
            						index++;
            					}
            				}else if (mDragViewIndex < mLastVacantPosition){
            					if(i <= mLastVacantPosition - first && index > mDragViewIndex - first){
            						index--;
            					}
            				}
                    		changeChildViewVisibility(index, true);
            			}
            		}
            	}

            	clearParam();
            }else if(mAnimationType == 3){
                for(int i=0; i<getChildCount(); i++){
                    if(mSecretItemTransParam.getParam(i) != null && mSecretItemTransParam.getAnimationFlag(i)){
                        // After a move, each from is set to its to, so the next move starts where
                        // the cells now sit. Flags and hidden cells stay until a drop or cancel.
                        mSecretItemTransParam.getParam(i).fromX = mSecretItemTransParam.getParam(i).toX;
                        mSecretItemTransParam.getParam(i).fromY = mSecretItemTransParam.getParam(i).toY;
                    }
                }
                // Queued work is posted so it runs after this frame. The out-shift moves the
                // vacancy to the last child slot, except for delete type 1, and runs only when no
                // drop is queued.
                if(!NeedToStartDropAniAfterMove && NeedToStartOutAni){
                	post(new Runnable() {
						public void run() {
							if(mDeleteType != 1) startTransAnimation(getChildCount()-1);
							setNeedToStartOutAni(false);
						}
					});
                }
                if(NeedToStartDropAniAfterMove){
                	post(new Runnable() {
						public void run() {
							startDropAnimation(mDragView);
							setNeedToStartDropAniAfterMove(false);
						}
					});
                }
                if(NeedToStartAddAniAfterMove){
                	post(new Runnable() {
						public void run() {
	                        // Replays the stored add at the vacancy the move reached, then hands
	                        // the item to the panel's drop handling.
	                        startAddAnimation(mLastVacantPosition-getFirstVisiblePosition(), addObject, addInfo);
	                        if(mLauncher.getLauncherHelper().getSecretPanel() != null ) mLauncher.getLauncherHelper().getSecretPanel().performOnDrop(addObject, addInfo);
	                        setNeedToStartAddAniAfterMove(false, null, null);
						}
					});
                }
            }else if(mAnimationType == 4){
            	mAnimationType = 0;
            	for(int i=0; i<getChildCount(); i++){
            		if(getChildAt(i).getVisibility() != View.VISIBLE)
                		changeChildViewVisibility(i, true);
            	}
            	clearParam();
            }else if(mAnimationType == 5){
            	if(mLauncher.getAppsManager() != null ){
                	// Delete type 0 removes every adapter entry matched by package for the dragged
                	// shortcut before the database entry is removed.
                	if(mDeleteType == 0){
                    	ArrayList<ShortcutInfo> pickData = mLauncher.getAppsManager().getMultiAppPackageShortCutInfo(mDragShortcut);
                    	int moveCount = pickData.size();
                    	for(int i=0; i<moveCount; i++){
                    		for(int j=0; j<mAdapter.getCount(); j++){
                    			ShortcutInfo temp = mAdapter.getInfoFromIndex(j);
                    			if(mLauncher.getAppsManager().comparePackageNameForSecret(mDragShortcut.getPackageName(), temp.getPackageName())){
                    				mAdapter.remove(temp);
                    			}
                    		}
                    	}
                	}

					mLauncher.getAppsManager().removeSecretDBFromSecretPanel(mDragShortcut);

					// Type 0 waits 100 ms before revealing the cells, and types 1 and 2 reveal
					// them at once. The shared delete type is reset now, before the delayed reveal
					// runs.
					long delay = 0;
					if (mDeleteType == 0) {
						delay = 100;
					} else if (mDeleteType == 1 || mDeleteType == 2) {
						delay = 0;
					}
                	
					postDelayed(new Runnable() {
                		public void run() {
                			mAnimationType = 0;
                			int count = getChildCount()+1;
                			for(int i=0; i<count; i++){
                				if(i==getChildCount())continue;
                				if(getChildAt(i).getVisibility() != View.VISIBLE){
                					changeChildViewVisibility(i, true);
                				}
                			}
    						clearParam();
                		}
                	},delay);
    				setDeleteType(-1);	
            	}
            	
            	
            }else if(mAnimationType == 7){
                // If the drag is still running, the vacancy goes back to the dragged item's
                // position and that cell stays hidden.
                if(mDragController.isDragging()){
                    setLastVacantPosition(mDragViewIndex);
                }
            	mAnimationType = 0;
            	boolean isDragging = mLauncher.getDragController().isDragging();
            	if(!isDragging){
            		int dragListIndex = mDragViewIndex-first;
            		if(0<=dragListIndex && dragListIndex<getChildCount()){
            			changeChildViewVisibility(dragListIndex, true);
            		}
            	}
            	for(int i=0; i<getChildCount(); i++){
            		if(getChildAt(i).getVisibility() != View.VISIBLE){
                    	if(!isDragging || i != mDragViewIndex-first) changeChildViewVisibility(i, true);
            		}
            	}
        		clearParam();
            }
        }
    }
    
    public void clearParam(){
		// Only the parameter values and flags are cleared; the object and its size stay for the
		// next animation.
		if(mSecretItemTransParam != null) {
			for (int i = 0; i < mSecretItemTransParam.size(); i++) {
				if(mSecretItemTransParam != null && mSecretItemTransParam.getParam(i) != null) mSecretItemTransParam.getParam(i).clear();
			}
			mSecretItemTransParam.setAnimationFlagToAll(false);
		}
    }
    public int getLastVacantPosition(){
		return mLastVacantPosition;
	}
    public void setLastVacantPosition(int position){
		mLastVacantPosition = position;
	}
	public void setDragViewIndex(int index){
		mDragViewIndex = index;
	}
    private float getInterpolation(float currentTime, float fromPos, float toPos, float duration, float startTimeDelay){
    	// Cubic ease-out: t = (elapsed − delay) / duration − 1 and position = from + change × (t³
    	// + 1). From 0 to 100 over 260 ms, 130 ms gives t = −0.5 and position 87.5. Before the
    	// delay it returns from, and past the end it is clamped to to.
    	float x = fromPos;
    	if(currentTime > startTimeDelay){
            float c = toPos - fromPos;
            currentTime = currentTime -startTimeDelay;
            float swing = 0;
            if(true){
            	currentTime = currentTime / (duration);
            	currentTime -= 1.0f;
            	x = fromPos + (c*(currentTime*currentTime*currentTime + 1.0f));
            }else{
            	x = fromPos + (c*((currentTime/ (duration)) - 1.0f + swing));
            }
            if(c > 0 && x > toPos) x = toPos;
            if(c < 0 && x < toPos) x = toPos;
    	}
        return x;
    }
    
    
    /**
     * Fling-to-delete is not offered for items dragged from this grid.
     */
    public boolean supportsFlingToDelete() { return false; }
    public void onFlingToDeleteCompleted() { }
    /** The app-info target is not handled in onDropCompleted. */
    public boolean supportsAppInfoDropTarget() { return false; }
    /** A drop on the delete (unsecret) target takes the item out of the box (delete type 1). */
    public boolean supportsDeleteDropTarget() { return true; }
    /** Icons are dragged at their natural size. */
    public float getIntrinsicIconScaleFactor() { return 1f; }

    /**
     * Static, so it is shared with every instance and with drawAnimation.
     */
    public void setDeleteType(int type){
    	mDeleteType = type;
    }

    public void cancelScrolling(){
    	// Aligns the grid to a whole row. With 200 px cells and a first-child y of -120, 120
    	// exceeds 100, so the selection jumps to the next row.
    	if(getChildCount() > 0 && getChildAt(0) != null){
    		int first = getFirstVisiblePosition();
    		// Snap to the nearer row
    		if(-getFirstChildData(GET_Y) > mAdapter.getCellHeight()*0.5f){
    			setSelection(first + mNumColumns);
    		}else{
    			setSelection(first);
    		}
    	}
    }
    
    
    
    /**
     * One pending task, with a type code that matches the animation codes (5 delete, 6 drop, 7
     * cancel), plus what it needs to run. clearAllData brings everything back to its initial value
     * after replay.
     */
    public class AfterProcessingData {
    	private int type = -1;
    	private boolean cancelIncludeDragView = false;
    	private int position = -1;
    	private DropTarget.DragObject dragObject = null;
    	private DragView dragView = null;
    	private DragSource dragSource = null;
    	private ShortcutInfo shortcutInfo = null;
    	private float aniStartX = -1;
    	private float aniStartY = -1;

        public void setType(int type){
        	this.type = type;
        }
        public void setPosition(int position){
        	this.position = position;
        }
    	public void setDragObject(DropTarget.DragObject o){
    		dragObject = o;
    	}
    	public void setDragView(DragView v){
    		dragView = v;
    	}
    	public void setDragSource(DragSource s){
    		dragSource = s;
    	}
    	/**
    	 * Saved at deferral time, because the live drag view may be gone when the cancel is
    	 * replayed.
    	 */
    	public void setAniStartXY(float x, float y){
    		aniStartX = x;
    		aniStartY = y;
    	}
    	public void clearAllData(){
    		type = -1;
    		cancelIncludeDragView = false;
    		position = -1;
    		dragObject = null;
    		dragView = null;
    		dragSource = null;
    		shortcutInfo = null;
    		aniStartY = -1;
    		aniStartX = -1;
    	}    	
    }
    public void onDropCompleted(View target, DropTarget.DragObject d, boolean isFlingToDelete, boolean success) {
    	// Called after a drag this view started. A successful drop outside the panel removes the
    	// item, choosing delete type 0, 1 or 2 from the target and the counts. A failed drop on
    	// the workspace, or a drop with no target, returns the item by drop or cancel, now or
    	// after scrolling. Nothing happens when there is no apps manager.
    	if(mLauncher.getAppsManager() != null ){
            if (success && !(target instanceof SecretPanel)) {
				mLauncher.getLauncherHelper().showToastMessage(R.string.secret_dragging_completed, -1);
            }
        	setDeleteType(-1);
    		if(success && (target instanceof Workspace || target instanceof Hotseat || target instanceof Folder || target instanceof DeleteDropTarget)){
        		mDragView = d.dragView;
        		ArrayList<ShortcutInfo> pickData = mLauncher.getAppsManager().getMultiAppPackageShortCutInfo(mDragShortcut);
        		// Type 0 is chosen when the cells left form whole rows and the adapter overflows a
        		// page: 27 children minus 2 package matches gives 25, a multiple of 5.
        		if(success && (getChildCount() - pickData.size()) % mNumColumns == 0 && mAdapter.getCount() > mPageItemMax){
        		    setDeleteType(0);
        		}else if(success && target instanceof DeleteDropTarget){
        		    setDeleteType(1);
        		}else if(success && getChildCount() == mPageItemMax && mAdapter.getCount() > mPageItemMax){
        		    setDeleteType(2);
        		}else{
        		    setDeleteType(0);
        		}
				// While another animation runs, any case other than the whole-row overflow is
				// forced to type 2.
				if (isInAnimation
						&& (!success
								|| (getChildCount() - pickData.size())
										% mNumColumns != 0 || mAdapter
								.getCount() <= mPageItemMax)) {
    				setDeleteType(2);
    			}

    			if(mDeleteType == 0){
    				// Outside a scroll it animates now, and otherwise it defers with the -100
    				// marker so the child index is recomputed later.
    				if(!isScrolling && getChildCount() <= mPageItemMax){
            			startDeleteAnimation(mDragViewIndex - getFirstVisiblePosition());
            			if(mAdapter.getCount() == 0 && mLauncher.getLauncherHelper().getSecretPanel() != null)mLauncher.getLauncherHelper().getSecretPanel().updateView();
    				}else{
            			mAfterProcessingData.setType(5);
            			mAfterProcessingData.setPosition(-100);
    				}
    			}else if(mDeleteType == 1){
            		// Type 1 freezes touch, moves the item to the vacancy and keeps only that cell
            		// hidden. dropCompletedByUnsecretDropTarget finishes the removal and restores
            		// touch.
            		setTouchScrollEnable(false);
					if (mLastVacantPosition != mDragViewIndex) {
						mAdapter.moveItem(mDragViewIndex, mLastVacantPosition);
					}

					for (int i = 0; i < getChildCount(); i++) {
						if (i != mLastVacantPosition
								- getFirstVisiblePosition()) {
							if (getChildAt(i).getVisibility() != View.VISIBLE) {
								changeChildViewVisibility(i, true);
							}
						} else {
							if (getChildAt(i).getVisibility() != View.INVISIBLE) {
								changeChildViewVisibility(i, false);
							}
						}
					}
    			}else if(mDeleteType == 2){
                	// Type 2 removes the package's adapter entries first, then animates or defers
                	// the delete like type 0.
                	int moveCount = pickData.size();
                	for(int i=0; i<moveCount; i++){
                		for(int j=0; j<mAdapter.getCount(); j++){
                			ShortcutInfo temp = mAdapter.getInfoFromIndex(j);
                			if(mLauncher.getAppsManager().comparePackageNameForSecret(mDragShortcut.getPackageName(), temp.getPackageName())){
                				mAdapter.remove(temp);
                			}
                		}
                	}
    				if(!isScrolling && getChildCount() <= mPageItemMax){
            			startDeleteAnimation(mDragViewIndex - getFirstVisiblePosition());
            			if(mAdapter.getCount() == 0 && mLauncher.getLauncherHelper().getSecretPanel() != null)mLauncher.getLauncherHelper().getSecretPanel().updateView();
    				}else{
            			mAfterProcessingData.setType(5);
            			mAfterProcessingData.setPosition(-100);
    				}
    			}
    		}else if(!success && target instanceof Workspace){
    			// A failed drop on the workspace returns the item to its vacancy when that slot is
    			// visible, and saves the new order. For slots past the first columns² cells in an
    			// overflowing grid it cancels the drag instead, with cleanup deferred.
    			int mLastVisibleIndex = mLastVacantPosition - getFirstVisiblePosition();
    			if(mLastVisibleIndex >= 0 && ((getChildCount()==mPageItemMax && mLastVisibleIndex < getChildCount())
    					|| (getChildCount()<mPageItemMax && mLastVisibleIndex < getChildCount()))){
    				if(getChildCount()>mNumColumns*mNumColumns && (mLastVacantPosition - getFirstVisiblePosition()) >= mNumColumns*mNumColumns){
    					d.deferDragViewCleanupPostAnimation = true;
	    			    mDragController.cancelDrag();
    				}else{
    					startDropAnimation(d.dragView);
	    				mLauncher.getAppsManager().updateSecretDBFromSecretPanel(mDragShortcut, mLastVacantPosition);
    				}
    			}else{
        			// When the vacancy is off screen, the item goes back to its own cell with a
        			// cancel animation, now or after scrolling.
        			if(!isScrolling && getChildCount() <= mPageItemMax){
        	            d.deferDragViewCleanupPostAnimation = isDeferedInCancelDragAnimation();
                        startCancelAnimation(d, d.dragView);
        				if(mLauncher.getLauncherHelper().getSecretPanel() != null) mLauncher.getLauncherHelper().getSecretPanel().exitSpringLoadedState(d.dragSource instanceof Workspace);
        			}else{
        	            d.deferDragViewCleanupPostAnimation = isDeferedInCancelDragAnimation();
                    	mAfterProcessingData.setType(7);
                    	mAfterProcessingData.setDragView(d.dragView);
                    	mAfterProcessingData.setDragObject(d);
                    	mAfterProcessingData.setDragSource(d.dragSource);
                    	mAfterProcessingData.setAniStartXY(d.dragView.getX() - d.dragView.getWidth() * 0.5f, d.dragView.getY() - d.dragView.getHeight() - getY());
        			}
    			}
            } else if (target == null && !isFlingToDelete && !success) {            
            	// A drop with no target is handled only for drags started from a grid of this
            	// class that still have a drag view.
            	if(!(d.dragSource instanceof SecretPanelGridView)) return;
            	if(d.dragView == null) return;
            	
    			if(!isScrolling && getChildCount() <= mPageItemMax){
    	            d.deferDragViewCleanupPostAnimation = isDeferedInCancelDragAnimation();
                    startCancelAnimation(d, d.dragView);
    				if(mLauncher.getLauncherHelper().getSecretPanel() != null) mLauncher.getLauncherHelper().getSecretPanel().exitSpringLoadedState(d.dragSource instanceof Workspace);
    			}else{
    	            d.deferDragViewCleanupPostAnimation = isDeferedInCancelDragAnimation();
                	mAfterProcessingData.setType(7);
                	mAfterProcessingData.setDragView(d.dragView);
                	mAfterProcessingData.setDragObject(d);
                	mAfterProcessingData.setDragSource(d.dragSource);
                	mAfterProcessingData.setAniStartXY(d.dragView.getX() - d.dragView.getWidth() * 0.5f, d.dragView.getY() - d.dragView.getHeight() - getY());
    			}
            }
    	}
    }

	public void dropCompletedByUnsecretDropTarget(DropTarget.DragObject d) {
		// Snaps to a whole row first when scrolled or overflowing, so the child indexes below line
		// up with rows. Only delete type 1, set in onDropCompleted, continues.
		if (isScrolling || getChildCount() > mPageItemMax) {
			cancelScrolling();
		}
		if (mDeleteType == 1) {
			for (int i = 0; i < getChildCount(); i++) {
				if (mSecretItemTransParam.getAnimationFlag(i)) {
					changeChildViewVisibility(i, false);
				}
			}

			if (mLauncher.getAppsManager() != null && mAdapter != null) {
				ArrayList<ShortcutInfo> pickData = mLauncher.getAppsManager()
						.getMultiAppPackageShortCutInfo(mDragShortcut);
				int moveCount = pickData.size();
				for (int i = 0; i < moveCount; i++) {
					for (int j = 0; j < mAdapter.getCount(); j++) {
						ShortcutInfo temp = mAdapter.getInfoFromIndex(j);
						if (mLauncher.getAppsManager()
								.comparePackageNameForSecret(mDragShortcut.getPackageName(), temp.getPackageName())) {
							mAdapter.remove(temp);
						}
					}
				}
				// Removal order: adapter entries first, then the delete animation at the dragged
				// cell's child index, then a panel refresh if nothing is left, and finally touch
				// is re-enabled.
				int index = mDragViewIndex - getFirstVisiblePosition();
				startDeleteAnimation(index);
				if(mAdapter.getCount() == 0 && mLauncher.getLauncherHelper().getSecretPanel() != null)mLauncher.getLauncherHelper().getSecretPanel().updateView();
				setTouchScrollEnable(true);
			}
		}
	}
	
	void setPressedOrFocusedIcon(ShortcutIcon icon) {
        // Both the old and the new icon areas are invalidated, so the old highlight is erased and
        // the new one drawn.
        final ShortcutIcon oldIcon = mPressedOrFocusedIcon;
        mPressedOrFocusedIcon = icon;

        if (oldIcon != null) invalidateShortcutIcon(oldIcon);
        if (mPressedOrFocusedIcon != null) invalidateShortcutIcon(mPressedOrFocusedIcon);
    }

    private void invalidateShortcutIcon(ShortcutIcon item) {
        final int padding = item.getPressedOrFocusedBackgroundPadding();
        // The dirty rectangle matches where onDraw paints the background bitmap: the icon's bounds
        // shifted by the grid padding and widened by the bitmap's padding on every side.
        invalidate(item.getLeft() + getPaddingLeft() - padding,
                item.getTop() + getPaddingTop() - padding,
                item.getRight() + getPaddingLeft() + padding,
                item.getBottom() + getPaddingTop() + padding);
    }

}
