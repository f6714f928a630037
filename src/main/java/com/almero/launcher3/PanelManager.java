/*
 * Drives the home-screen page switcher, a grid of scaled page thumbnails that the user opens and
 * closes by pinching, and in which pages can be opened, added, dragged into a new order, deleted
 * or made the default. The launcher's spring-loaded state moves from INIT to PRE_SWITCHER_FADEIN
 * while a pinch opens it, then to SWITCHER, then to PRE_SWITCHER_FADEOUT, and back to INIT;
 * ScaleListener, onSwitcherTouchEvent and the click and drop callbacks move it. Each slot's from
 * and to position, scale and alpha live in TransformationParam. dispatchDraw and drawChild
 * interpolate those values on every frame, either by pinch progress or by eased time. Changes to
 * page order and to the default screen are written to the model and to shared preferences.
 */
package com.almero.launcher3;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.almero.launcher3.PanelManager.TransformationParam.Param;
import com.almero.launcher3.SwitcherLayoutInfo.LayoutInfo;

import java.util.ArrayList;

public class PanelManager implements DragController.DragMotionListener{

    /** Page index of the secret panel, -1 while there is none. */
    static int IndexOfSecretPanel = -1;
    /** True while the secret panel is shown in the switcher. */
    static boolean IsSecretMode = false;
    
    private Context mContext = null;

    private Launcher mLauncher = null;
    
    private Workspace mWorkspace = null;
    private Hotseat mHotseat = null;
    private ScreenInfoAsyncTask mScreenInfoAsyncTask;

    /**
     * Snapshot of the screen count and the default screen, taken when a pinch starts opening the
     * switcher. On hide, updateScreenInfoForSwitcher compares the current values against it to
     * decide whether the workspace animation arrays must be rebuilt.
     */
    private int prevScreenCount = 0;
    private int prevDefaultScreen;
    
    // For Position Transformation
    public SwitcherLayoutInfo mSwitcherLayoutInfo = null;
    // For Animation
    private RelativeLayout mSwitcherTitleLayout = null;
    private View mSwitcherView;
    private ImageView mDoneButton;
    /**
     * Holds one Param per slot, sized to the page count plus one so that the add-button slot has
     * its own entry. It is replaced whenever the page count changes, and clearSwitcher nulls it.
     */
    public TransformationParam mSwitcherTransParam = null;
    
    /**
     * Slot positions recorded before a delete (restorePreviousXY) or an add
     * (restorePreviousXYForADD). The delete and add animations start each page from these values,
     * so pages slide from where they were last drawn to their new slot.
     */
    int[] mPreviousToX = null;
    int[] mPreviousToY = null;
    
    // For Drawing
    private Paint mSwitcherAddbuttonPaint = null;
    private Paint mSwitcherAddTextPaint = null;

    public int mSwitcher_search_width;
    private boolean mIsSwitcherViewAdded = false;

    /**
     * The slot the dragged page would currently land in. It is set to the page's own index when
     * the drag starts, moved by onDragMove, and used as the target by onDropCompleted when the
     * drop is not accepted.
     */
    public int mLastVacantPostion = -1;
    
    /**
     * The kind of animation in flight, read by SwitcherAnimationListener. The values are 1
     * fade-in, 2 fade-out, 3 translate while reordering, 4 add, 5 delete and 6 the dropped page
     * settling into its slot. onAnimationEnd resets it to 0.
     */
    private int mAnimationType = 0;
    private View mTmpDragView = null;

    private SwitcherClickListener mSwitcherClickListener = null;
    public SwitcherAnimationListener mSwitcherAnimationListener = null;
    
    /**
     * Together with the duration and mAnimationStartTime, this forms the clock that dispatchDraw
     * advances. A start time of 0 means the first frame has not been drawn yet. Every start method
     * resets it to 0, so the clock begins when drawing actually begins.
     */
    private boolean mIsSwitcherAnimating = false;
    private int mSwitcherAnimationDuration = 0;
    private long mAnimationStartTime = 0;
    
    private Bitmap mDragBitmap = null;
    private Bitmap mSwitcherAddbutton = null;
    private String mSwitcherAddPanel;
    private int mSwitcherHomeBtnAreaHeight = 0;
    
    /**
     * Alphas on the 0–255 scale, converted from resource percentages in prepareSwitcherResource;
     * for example, 60 becomes 60*255/100 = 153.
     */
    public int mNewPanelTextAlpha = 0;
    public int mLockedPanelAlpha = 0;
    
    /**
     * Off-screen ImageViews that this class never attaches to a parent. drawChild lays them out
     * and draws them straight onto the canvas as slot backgrounds: normal, pressed, and the
     * default-page normal and pressed variants.
     */
    private View mSwitcherPanelView;
    private View mSwitcherPanelViewPressed;
    private View mSwitcherPanelViewHome;
    private View mSwitcherPanelViewPressedHome;
    private View mSwitcherPanelViewAdd;
    
    /**
     * Destination rectangle for the add-button bitmap, reused across frames. drawChild sets it on
     * each frame in unscaled canvas coordinates.
     */
    private RectF mSwitcherAddButtonRect;
    
    // For Pinch
    public static ScaleGestureDetector mScaleDetector;
    public static ScaleListener mScaleListener;
    /**
     * Set once a pinch has moved past pinchStartValue, and cleared when the pinch ends and in
     * clearSwitcher. While it is set, onLongClick will not start a page drag.
     */
    public static boolean isPinch = false;
    /**
     * Pinch progress in the range 0..1, shared by drawChild and the methods that bake progress
     * into the params. In PRE_SWITCHER_FADEIN, 1 draws each slot at its from values and 0 at its
     * to values; PRE_SWITCHER_FADEOUT is the reverse. It returns to 1 when a committed pinch ends.
     */
    float multiValue = 1.0f;
    /**
     * The screen diagonal in pixels, set in prepareSwitcherResource; for a 1080x1920 display,
     * sqrt(1080²+1920²) ≈ 2202. A spreading pinch maps its span between firstSpan and this value
     * onto multiValue.
     */
    private float pinch_max = 0.0f;
    /**
     * Spans at or below 250 px do not update progress. Opening progress also requires firstSpan to
     * exceed pinchStartValue plus this value, which keeps that formula's divisor positive.
     */
    private final float pinch_min = 250.0f;
    /**
     * For this many milliseconds after a pinch ends, new pinches, clicks and long clicks on the
     * switcher are ignored. The interval is measured from pinchEnd_time.
     */
    private final int pinchMotion_gap = 300;
    
    int pinchEnd_time = 0;
    /**
     * How far, in pixels, the span must change before the pinch's direction is decided. It is also
     * subtracted in the divisor of the fade-in progress formula.
     */
    int pinchStartValue = 10;
    
    // For Long Press
    public int mSwitcherDownIndex;
    CheckLongPressHelper mLongPressHelper;
    
    // For Scrolling
    private int mMoveY = 0;
    private int mMoveY_save = 0;
    private int mMoveY_Min = 0;
    private int mMoveY_Max = 0;
    private int mDownY = 0;

    
    /**
     * initWorkspaceView must be called before the rest of the class is used, because the workspace
     * and hotseat are fetched there rather than here.
     */
    public PanelManager(Context ctx, Launcher l) {
        
        mContext = ctx;
        mLauncher = l;
        mSwitcher_search_width = mContext.getResources().getInteger(R.integer.switcher_page_width);
        
        mScreenInfoAsyncTask = new ScreenInfoAsyncTask();
        
        final String DB_NAME_SCREENS = "launcher.screens.preferences";
        mContext.getSharedPreferences(DB_NAME_SCREENS,
                Context.MODE_PRIVATE);
        
    }

    /**
     * Persists the launcher-wide SCREEN_COUNT and DEFAULT_SCREEN statics to the screens
     * preferences file. commit writes synchronously; updateScreenInfoForSwitcher calls this
     * through ScreenInfoAsyncTask, so that write runs on a background thread.
     */
    public void writeScreensInfo() {
        
          final String PRREF_NAME_SCREENS = "launcher.screens.preferences";
          final String KEY_SCREEN_COUNT = "screen_count";
          final String KEY_DEFAUL_SCREEN = "default_screen";
          
          SharedPreferences.Editor editor = mContext.getSharedPreferences(PRREF_NAME_SCREENS, Context.MODE_PRIVATE).edit();
          editor.putInt(KEY_SCREEN_COUNT, Launcher.SCREEN_COUNT);
          editor.putInt(KEY_DEFAUL_SCREEN, Launcher.DEFAULT_SCREEN);
          editor.commit();

    }
    
    /**
     * Must run once the launcher has its workspace and hotseat, since almost every other method
     * dereferences mWorkspace. It also creates the scale detector whose listener opens and closes
     * the switcher.
     */
    public void initWorkspaceView() {
        
        mWorkspace = mLauncher.getWorkspace();
        mHotseat = mLauncher.getHotseat();
        // for pinch
        mScaleListener = new ScaleListener();    
        mScaleDetector = new ScaleGestureDetector(mContext, mScaleListener);
        
    }   
    /**
     * Changes only the in-memory static; the value reaches preferences on the next
     * writeScreensInfo.
     */
    public void setDefaultScreen(int screenIndex) {
        
        Launcher.DEFAULT_SCREEN = screenIndex;
        
    }
    
    public boolean isSwitcherEnabled() {
        
        // Returns true in any of the three switcher states, including both pinch-driven
        // transitions, so callers treat a half-open switcher as open.
        return mLauncher.getSpringLoadedState().equals(Launcher.SpringLoadedState.SPRING_LOADED_SWITCHER) || 
               mLauncher.getSpringLoadedState().equals(Launcher.SpringLoadedState.SPRING_LOADED_PRE_SWITCHER_FADEIN) ||
               mLauncher.getSpringLoadedState().equals(Launcher.SpringLoadedState.SPRING_LOADED_PRE_SWITCHER_FADEOUT);
        
    }
    
    /**
     * Tears down one page. It deletes the page's widgets. When isDB is set, it also deletes
     * folders and their contents, unregisters drop targets and deletes database rows for the
     * page's items. It then empties the page's two layouts and removes the screen. Widgets whose
     * container is the desktop or -102 are deleted whether or not isDB is set. Their rows are
     * handled by deleteAppWidget rather than deleteItemFromDatabase.
     */
    private void removeScreen(int screenIndex, boolean isDB) {
        
        if(mWorkspace != null && mWorkspace.getPageAt(screenIndex) != null) {
            
                ArrayList<ItemInfo> itemList = mWorkspace.getItemFromScreen(screenIndex);
                ArrayList<View> viewList = mWorkspace.getCellFromScreen(screenIndex);
                int cnt = itemList.size();
                for(int i = 0 ; i < cnt ; i++) {
                    ItemInfo info = itemList.get(i);
                    // Meeting an item whose container is NO_ID abandons the rest of the removal, so
                    // the page is not removed. Items earlier in the list have already been
                    // processed by then.
                    if(info.container == ItemInfo.NO_ID) {
                        return;
                    }

                    if((info.container == LauncherSettings.Favorites.CONTAINER_DESKTOP ||
                            info.container == -102L) &&
                         info instanceof LauncherAppWidgetInfo) {
                        LauncherAppWidgetInfo widgetInfo = (LauncherAppWidgetInfo) info;
                        mLauncher.deleteAppWidget(widgetInfo);
                    }
    
                    if(isDB == true) {
                        if (info instanceof FolderInfo) {
                            final FolderInfo userFolderInfo = (FolderInfo) info;
                            LauncherModel.deleteFolderContentsFromDatabase(mLauncher, userFolderInfo);
                            mLauncher.removeFolder(userFolderInfo);
                        }
                        
                        if(viewList != null) {
                            int len = viewList.size();
                            for(int j = 0 ; j < len ; j++) {
                                View v = viewList.get(j);
                                // Matches the cell by identity between its tag and the item, and
                                // unregisters at most one drop target per item.
                                if(v.getTag() == info && v instanceof DropTarget) {
                                    mLauncher.getDragController().removeDropTarget((DropTarget)v);
                                    break;
                                }
                            }
                        }
                        if (!(info instanceof LauncherAppWidgetInfo)) {
                            LauncherModel.deleteItemFromDatabase(mLauncher, info);                   
                        }
                    }
                }
                
                // Each page index owns two workspace pages: the one fetched with true (held as the
                // header) and the one fetched with false. Both content layouts are emptied without
                // a layout pass before removeScreen_switcher drops the screen.
                ViewGroup headerDesktop = (ViewGroup) ((ViewGroup) mWorkspace.getPageAt(screenIndex, true)).getChildAt(0);
                headerDesktop.removeAllViewsInLayout();
                ViewGroup desktop = (ViewGroup) ((ViewGroup) mWorkspace.getPageAt(screenIndex, false)).getChildAt(0);
                desktop.removeAllViewsInLayout();
                
                mWorkspace.removeScreen_switcher(screenIndex);
        }
    }

    /**
     * Appends a screen through addScreen_Switcher. The launcher is reinstalled as the workspace
     * long-click listener only outside the switcher states, because setSwitcherClickListener
     * manages the workspace listeners while the switcher is shown.
     */
    private void addScreen(int screenIndex) {
        if(mWorkspace != null) {
            mWorkspace.addScreen_Switcher();
            if(!isSwitcherEnabled())
                mWorkspace.setOnLongClickListener(mLauncher); 
        }
    }
    
    /**
     * Inserts a new empty screen when both the current page count and the requested index are
     * below the launcher maximum. The new screen id comes from the provider, and a negative id is
     * only logged. On success, the screen count and default are written to preferences
     * synchronously, the scroll limits are recomputed, and the new screen order (without header
     * screens) is pushed to the model.
     */
    public void addScreenForObjectArrange(int screenIndex) {
        if(mWorkspace != null) {
            int maxScreenCount = mLauncher.getLauncherHelper().getScreenMaxCount();
            if((mWorkspace.getPageCount() < maxScreenCount) && (screenIndex < maxScreenCount)) {
                long screenId = LauncherAppState.getLauncherProvider().generateNewScreenId();
                if((screenId < 0) || (screenId == -1L)) {
                    Log.d("PanelManager", "addScreenForObjectArrange Invalid Screen Id. newScreenId = " + screenId);
                } else {
                    mWorkspace.insertNewWorkspaceScreen(screenId);
                    mWorkspace.setOnLongClickListener(mLauncher);
                    SharedPreferences.Editor editor = mContext.getSharedPreferences("launcher.screens.preferences", Context.MODE_PRIVATE).edit();
                    editor.putInt("screen_count", Launcher.SCREEN_COUNT);
                    editor.putInt("default_screen", Launcher.DEFAULT_SCREEN);
                    editor.commit();
                    
                    mWorkspace.setMaxScroll();
                    mWorkspace.setAutoAddScreen();
                    ArrayList<Long> tempScreenOrder = mWorkspace.getScreenOrderWithoutHeaderScreen();
                    mLauncher.getModel().updateWorkspaceScreenOrder(mLauncher, tempScreenOrder);
                }

            } else
                Log.d("PanelManager", "addScreenForObjectArrange Max Screen Count. screen = " + screenIndex + ", maxScreenCount = " +maxScreenCount);
        }
    }
    
    /**
     * Called twice for each opening. With isPreAnimation set (pinch start), it resets scroll and
     * press state, snapshots the count and default, and enters PRE_SWITCHER_FADEIN. It also puts
     * every page on a hardware layer with fully opaque contents and builds the resources and
     * params that pinch progress interpolates. Without it (pinch committed), unless all apps is
     * visible, it enters SWITCHER, shows the title view, optionally starts the eased fade-in from
     * where the pinch left the slots, and begins receiving drag motion.
     */
    public void showSwitcher(boolean isAnimation, boolean isPreAnimation) {

        /****************************************************************************
            1. SPRING_LOADED_INIT    2. SPRING_LOADED_PRE_SWITCHER_FADEIN
            3. SPRING_LOADED_SWITCHER    4. SPRING_LOADED_PRE_SWITCHER_FADEOUT
        ****************************************************************************/
        
        if(mLauncher == null || mWorkspace == null)
            return;       
       
        mWorkspace.getWorkspaceHelper().workspaceShowHideAnimation(false, WorkspaceHelper.MODE_WORKSPACE_TO_CANVAS_SWICHER_ANIMATION);
        mLauncher.setWorkSpaceHide(true);
        mLauncher.hideLauncherOptionMenu(true);

        if(isPreAnimation) {
            mMoveY_save = 0;
            mMoveY = 0;
            mDownY = -1;
            mSwitcherDownIndex = -1;

            mLauncher.closeFolder();

            prevDefaultScreen = Launcher.DEFAULT_SCREEN;
            prevScreenCount = Launcher.SCREEN_COUNT;
            
            mLauncher.setSpringLoadedState(Launcher.SpringLoadedState.SPRING_LOADED_PRE_SWITCHER_FADEIN);

            int cnt_workspace = mWorkspace.getChildCount();

            for (int i = 0; i < cnt_workspace; i++) {
                CellLayout cl = (CellLayout)mWorkspace.getChildAt(i);
                if(cl != null) {
                    ShortcutAndWidgetContainer sawc = cl.getShortcutsAndWidgets();
                    if(sawc != null)
                        sawc.setAlpha(1.0f);
                    if(cl.getLayerType() != View.LAYER_TYPE_HARDWARE) cl.enableHardwareLayer(true);
                }
            }
            
            mWorkspace.setSoundEffectsEnabled(false);
            mWorkspace.setFocusable(false);
            
            // The layout info is computed from page sizes and positions, so it is built only once
            // the workspace has a measured width. If this step is skipped, drawChild builds it
            // lazily.
            if(mWorkspace.getMeasuredWidth() != 0) {
                prepareSwitcherResource();
                setSwitcherClickListener(mSwitcherClickListener);
                setSwitcherLayoutParams_preFadein();
            } 

        } else {

            if(!mLauncher.isAllAppsVisible()) {
                if(mWorkspace.getMeasuredWidth() != 0) {
                     prepareSwitcherView();
                }

                mLauncher.setSpringLoadedState(Launcher.SpringLoadedState.SPRING_LOADED_SWITCHER);
            
                if(isAnimation)
                    startSwitcherFadeInAnimation();
                
                mWorkspace.invalidate();

                // From here until hideSwitcher removes the listener, drag motion reaches
                // onDragMove.
                mLauncher.getDragController().addDragMotionListener(this);
                
                View v = mLauncher.getCurrentFocus();
                if(v != null)
                    v.clearFocus();

            }
        }
    }
    
    /**
     * Does nothing while any switcher animation runs. For a pinch close, the state is set back to
     * SWITCHER so that drawChild uses its time-based branch instead of pinch progress; listeners
     * and the title were already handled by preCloseSwitcher. For other closes (a tap on a page,
     * or Done), listeners are handed back and the title hidden here. The fade-out then starts, and
     * onAnimationEnd calls clearSwitcher when it finishes. Screen info is written in the
     * background.
     */
    public void hideSwitcher(boolean isPinch) {
               
        if((isInSwitcherAnimation() == true) || mLauncher == null || mWorkspace == null)
            return;
                
        mLauncher.getHotseat().setVisibility(View.VISIBLE);
        mWorkspace.getWorkspaceHelper().workspaceShowHideAnimation(true, WorkspaceHelper.MODE_WORKSPACE_TO_CANVAS_SWICHER_ANIMATION);
        mLauncher.setWorkSpaceHide(false);
        
        if(isPinch)
            mLauncher.setSpringLoadedState(Launcher.SpringLoadedState.SPRING_LOADED_SWITCHER);
        else {
            setSwitcherClickListener(null);
            mWorkspace.setOnLongClickListener(mLauncher); 
            startSwitcherDescriptionAnimation(false);
        }
        
        startSwitcherFadeOutAnimation(isPinch);
        
        if(mWorkspace.isLiveWallpaperUsing()) {
            mWorkspace.snapToPage(mWorkspace.mCurrentPage);    
        }
        mLauncher.getDragController().removeDragMotionListener(this);
        
        updateScreenInfoForSwitcher(true);

        if(HomeSettingsInfo.USE_LIVE_ICON && mWorkspace != null ) {
            mLauncher.getLauncherHelper().startLiveIconAnimation(mWorkspace.getCurrentPage(), null, false, 300);

        }
    }

    /**
     * Backs out of an opening pinch that ended with the fingers spreading. The state goes to
     * SWITCHER so drawChild uses the eased branch, and the fade-out starts from the current pinch
     * progress; onAnimationEnd then clears the switcher. When onScaleEnd calls this, only the
     * first phase of showSwitcher has run, which is why screen info and the drag listener are left
     * alone.
     */
    public void cancelShowSwitcher() {          

        mWorkspace.getWorkspaceHelper().workspaceShowHideAnimation(true, WorkspaceHelper.MODE_WORKSPACE_TO_CANVAS_SWICHER_ANIMATION);
        mLauncher.getHotseat().setVisibility(View.VISIBLE);
        
        mLauncher.showHotseat(true);
        
        mLauncher.setSpringLoadedState(Launcher.SpringLoadedState.SPRING_LOADED_SWITCHER);
        setSwitcherClickListener(null);

        startSwitcherFadeOutAnimation(true);
        

        if(HomeSettingsInfo.USE_LIVE_ICON) {
            mLauncher.getLauncherHelper().startLiveIconAnimation(mWorkspace.getCurrentPage(), null, false, 300);
        }
    }
    
    /**
     * Removal comes first so that changeDefaultScreenForSwitcher's fallback to pageCount/2 uses
     * the count after removal. For example, with 5 pages and default 3, removing page 3 leaves 4
     * pages and makes the default 2.
     */
    public void removeScreenForSwitcher(int screenIndex, boolean isDB) {
        
        removeScreen(screenIndex, isDB);
        changeDefaultScreenForSwitcher(screenIndex, 5);
        
    }
    
    /**
     * Adds a page only in SWITCHER state, and only while both Launcher.SCREEN_COUNT and the
     * workspace page count are below the maximum.
     */
    public void addScreenForSwitcher() {
        
        int maxCount = mLauncher.getLauncherHelper().getScreenMaxCount();
        if((mLauncher.getSpringLoadedState().equals(Launcher.SpringLoadedState.SPRING_LOADED_SWITCHER)) && (Launcher.SCREEN_COUNT < maxCount) && (mWorkspace.getPageCount() < maxCount))
            addScreen(mWorkspace.getPageCount());
        
    }
    
    /**
     * Creates a new task for each call, because an AsyncTask instance can be executed only once.
     */
    public void updateScreenInfoForSwitcher(boolean isHidden) {
        
        if(isHidden) {
            if(mWorkspace != null && ((prevScreenCount != Launcher.SCREEN_COUNT) || (prevDefaultScreen != Launcher.DEFAULT_SCREEN) ))
                mWorkspace.initAnimationArrays();
        }
        new ScreenInfoAsyncTask().execute();
        
    }
    
    /**
     * Cubic ease-out. With t the time elapsed after start_time as a fraction of total_duration, it
     * returns from + (to-from)*((t-1)^3+1), clamped so the result never passes to. For example,
     * with from 0, to 100, total 400 and elapsed 200: t-1 = -0.5, its cube is -0.125, the factor
     * is 0.875 and the result is 87.5. At 400 the factor is 1 and the result is 100. An elapsed
     * time at or below start_time returns from unchanged.
     */
    private float getInterpolation(float base_duration, float from, float to, float total_duration, float start_time) { 
        if (base_duration <= start_time) return from; 
        base_duration -= start_time; 
        float change = to-from; 
        base_duration = base_duration / total_duration - 1; 
        float f = base_duration * base_duration * base_duration + 1; 
        from += change*f; 
        if(change>0 && from>to) from=to; 
        if(change<0 && from<to) from=to; 

        return from; 
    } 
    
    /**
     * Draws one switcher slot. When isDrawingState is false, the page and its header are drawn
     * normally through the workspace. Otherwise, the slot's position, scale and alpha come from
     * its Param in one of three ways. In the two PRE states they follow multiValue, except in
     * PRE_SWITCHER_FADEOUT while animating. They follow eased time when an animation runs and the
     * slot's flag is set. Otherwise they are the resting to values. The panel background is drawn
     * unscaled, then the canvas is scaled and the page with its header, or the add button, is
     * drawn on top.
     */
    protected void drawChild(Canvas canvas, View view, int index, boolean isDrawingState, boolean animationState) {
        
        if(isDrawingState) {
            if(mSwitcherLayoutInfo == null)
                prepareSwitcherResource();
            
            View back = mWorkspace.getPageAt(index, true);

            float transform_current_x = 0;
            float transform_current_y = 0;
            float transform_current_scale = mSwitcherLayoutInfo.mScale;
            float transform_current_alpha = mSwitcherLayoutInfo.mAlpha;
            
            TransformationParam.Param param = mSwitcherTransParam.getParam(index);
            if(param != null) {
                
                boolean isInSwitcherAnimation = isInSwitcherAnimation();
                
                Launcher.SpringLoadedState currentState = mLauncher.getSpringLoadedState();
                
                if(Launcher.SpringLoadedState.SPRING_LOADED_PRE_SWITCHER_FADEIN.equals(currentState)) {
                    transform_current_x = param.toX + (param.fromX - param.toX) * multiValue;
                    transform_current_y = param.toY + (param.fromY - param.toY) * multiValue;
                    transform_current_alpha = param.toAlpha + (param.fromAlpha - param.toAlpha) * multiValue;
                    transform_current_scale = param.toScale + (param.fromScale - param.toScale) * multiValue;
                } else if(Launcher.SpringLoadedState.SPRING_LOADED_PRE_SWITCHER_FADEOUT.equals(currentState) && (isInSwitcherAnimation != true)) {
                    transform_current_x = param.fromX + (param.toX - param.fromX) * multiValue;
                    transform_current_y = param.fromY + (param.toY - param.fromY) * multiValue;
                    transform_current_alpha = param.fromAlpha + (param.toAlpha - param.fromAlpha) * multiValue;
                    transform_current_scale = param.fromScale + (param.toScale - param.fromScale) * multiValue;
                } else if(isInSwitcherAnimation && mSwitcherTransParam.getAnimationFlag(index)){
                    if(isInSwitcherAnimation()) {
                        long tick = SystemClock.uptimeMillis() - mAnimationStartTime;
                        transform_current_alpha = getInterpolation(tick, param.fromAlpha, param.toAlpha, mSwitcherAnimationDuration, 0);
                        transform_current_x  = getInterpolation(tick, param.fromX, param.toX, mSwitcherAnimationDuration, 0);
                        transform_current_y = getInterpolation(tick, param.fromY, param.toY, mSwitcherAnimationDuration, 0);
                        transform_current_scale = getInterpolation(tick, param.fromScale, param.toScale, mSwitcherAnimationDuration, 0);
                    }
                } else {
                    transform_current_x = param.toX;
                    transform_current_y = param.toY;
                    transform_current_alpha = param.toAlpha;
                    transform_current_scale = param.toScale;
                }        
                // The vertical scroll offset is applied after interpolation, so every branch is
                // shifted by the same amount.
                transform_current_y = transform_current_y + mMoveY;
                
                canvas.save();
                canvas.translate(transform_current_x, transform_current_y);
                Log.d("PanelManager", "drawChild: x "+transform_current_x + ", y "+ transform_current_y);
                
                // The add-button slot is the one just past the last page, and it exists only while
                // there is room for another page. dispatchDraw passes a null view for it.
                boolean isAddbutton = false;
                int maxCount = mLauncher.getLauncherHelper().getScreenMaxCount();
                int childCount = mWorkspace.getPageCount();
                if((index == childCount) && (childCount < maxCount))
                    isAddbutton = true;
                
                int itemWidht = mSwitcherLayoutInfo.getItemWidth();
                int itemHeight = mSwitcherLayoutInfo.getItemHeight();
                int addBtnY = mSwitcherLayoutInfo.getAddbtnY();
                
                float itemScaleValue = mSwitcherLayoutInfo.mScale;
                float itemAlphaValue = mSwitcherLayoutInfo.mAlpha;
                
                // Chooses the background. With nothing pressed, the current page gets a panel
                // sized by the live scale, so the panel grows with the page during fade-in and
                // fade-out. A pressed slot gets the pressed panel as last laid out. The add slot
                // reuses the normal panel. Other pages get a panel at the fixed item size and
                // alpha, with default-page slots using the home variants. Width is
                // itemWidth/itemScale*currentScale; for example, a 300 px item at scale 0.25 drawn
                // at 0.5 gives 600.
                if((mSwitcherDownIndex == -1) && (index == mWorkspace.mCurrentPage)) {
                    if(index == Launcher.DEFAULT_SCREEN) {
                        mSwitcherPanelViewHome.getBackground().setAlpha((int)transform_current_alpha);
                        mSwitcherPanelViewHome.layout(0, 0, (int)((float)itemWidht/itemScaleValue*transform_current_scale), (int)((float)itemHeight/itemScaleValue*transform_current_scale));
                        mSwitcherPanelViewHome.draw(canvas);    
                    } else {
                        mSwitcherPanelView.getBackground().setAlpha((int)transform_current_alpha);
                        mSwitcherPanelView.layout(0, 0, (int)((float)itemWidht/itemScaleValue*transform_current_scale), (int)((float)itemHeight/itemScaleValue*transform_current_scale));
                        mSwitcherPanelView.draw(canvas);
                    }
                } else if((mSwitcherDownIndex != -1) && (index == mSwitcherDownIndex)) {
                    if(index == Launcher.DEFAULT_SCREEN)
                        mSwitcherPanelViewPressedHome.draw(canvas);
                    else
                        mSwitcherPanelViewPressed.draw(canvas);
                } else if(isAddbutton){
                    mSwitcherPanelView.draw(canvas);
                } else {
                    if(index == Launcher.DEFAULT_SCREEN) {
                        mSwitcherPanelViewHome.getBackground().setAlpha((int)itemAlphaValue);
                        mSwitcherPanelViewHome.layout(0, 0, itemWidht, itemHeight);
                        mSwitcherPanelViewHome.draw(canvas);
                    } else {
                        mSwitcherPanelView.getBackground().setAlpha((int)itemAlphaValue);
                        mSwitcherPanelView.layout(0, 0, itemWidht, itemHeight);
                        mSwitcherPanelView.draw(canvas);
                    }
                }
    
                canvas.scale(transform_current_scale, transform_current_scale);
                
                int paint_alpha = 0;
                
                // The add button stays invisible until the slot alpha passes 200, then ramps up
                // over the last 55 steps. Alpha 227.5 gives (27.5/55)*255 = 127 and alpha 255
                // gives 255, so the button appears only near the end of a fade-in.
                if(transform_current_alpha < 200.0f)
                    paint_alpha = 0;
                else
                    paint_alpha = (int) (((transform_current_alpha - 200.0f) / (255.0f-200.0f)) * 255.0f);
                mSwitcherAddbuttonPaint.setAlpha(paint_alpha);
                
                if(isAddbutton && mSwitcherAddbutton != null) {
                    
                    int btnw = mSwitcherAddbutton.getWidth();
                    int btnh = mSwitcherAddbutton.getHeight();
    
                    // The button is drawn unscaled. The scaled state is dropped, and the bitmap is
                    // centred horizontally in the slot at addBtnY below the slot top. The canvas
                    // is then saved again so that the closing restore still pairs with a save.
                    canvas.restore();
    
                    mSwitcherAddButtonRect.set((itemWidht-btnw)*0.5f+transform_current_x, addBtnY+transform_current_y, ((itemWidht-btnw)*0.5f+transform_current_x)+btnw, (addBtnY+transform_current_y)+btnh);
    
                    canvas.drawBitmap(mSwitcherAddbutton, null, mSwitcherAddButtonRect, mSwitcherAddbuttonPaint);
                    canvas.save();
    
                } else {
                    // Centres the full-size page within the slot and leaves the home-button area
                    // above it, working in page units. For example, a 300 px slot at scale 0.25 is
                    // 1200 units wide, so a 1080-wide page is shifted (1200-1080)/2 = 60 units,
                    // which is 15 px on screen. The page is drawn before its header, so the header
                    // ends up on top.
                    canvas.translate((itemWidht/itemScaleValue-mWorkspace.getPageAt(0).getWidth())*0.5f, (float)mSwitcherHomeBtnAreaHeight/itemScaleValue);
                    view.draw(canvas);
                    back.draw(canvas);
                }
                canvas.restore();
            }
            
        } else {
            // Outside the switcher states, each page is drawn through the workspace's own
            // drawChild, page first and then its header.
            if(view != null) {
                View hiddenBack = mWorkspace.getPageAt(index, true);
                mWorkspace.drawChild(canvas,view,mWorkspace.getDrawingTime());
                if(hiddenBack != null)
                    mWorkspace.drawChild(canvas,hiddenBack,mWorkspace.getDrawingTime());
            }
        }
        
    }

    /**
     * Draws every slot on each frame and advances the switcher animation clock. On the first frame
     * of an animation it stamps the start time and fires onAnimationStart. Once the elapsed time
     * reaches the duration, the animating flag drops and onAnimationEnd runs; until then,
     * postInvalidate requests the next frame.
     */
    public void dispatchDraw(Canvas canvas) {

        if(mIsSwitcherAnimating) {
            long tick = 0;
            if(mAnimationStartTime == 0) {
                mAnimationStartTime = SystemClock.uptimeMillis();
                if(mSwitcherAnimationListener != null)
                mSwitcherAnimationListener.onAnimationStart();
                tick = 0;
            } else {
                tick = SystemClock.uptimeMillis() - mAnimationStartTime;
            }
            if(tick >= mSwitcherAnimationDuration) {
                mIsSwitcherAnimating = false;
                if(mSwitcherAnimationListener != null)
                    mSwitcherAnimationListener.onAnimationEnd();
                
                mWorkspace.postInvalidate();
                
            } else {    
                mWorkspace.postInvalidate();
            }
        }
        if(mAnimationStartTime == 0)
            mAnimationStartTime = SystemClock.uptimeMillis();

        // When there is room for another page, the slot loop runs one past the last page and
        // passes a null view for the add slot; at the maximum, it covers exactly the pages. For
        // example, with a maximum of 6, 4 pages draw slots 0..4 with 4 as the add slot, and 6
        // pages draw slots 0..5. Pages that are hidden or at alpha 0, such as one being dragged,
        // are skipped.
        int maxCount = mLauncher.getLauncherHelper().getScreenMaxCount();
        int count = mWorkspace.getPageCount();
        if(mWorkspace.getPageCount() >= maxCount)
            count = count - 1;
        boolean isDrawingBitmaps = false;
        
        boolean isDraw = false;
        
        // read after the animation callbacks, which may reset the state
        Launcher.SpringLoadedState currentState = mLauncher.getSpringLoadedState();
        if(Launcher.SpringLoadedState.SPRING_LOADED_SWITCHER.equals(currentState) || 
                Launcher.SpringLoadedState.SPRING_LOADED_PRE_SWITCHER_FADEIN.equals(currentState) ||
                Launcher.SpringLoadedState.SPRING_LOADED_PRE_SWITCHER_FADEOUT.equals(currentState))
            isDraw = true;
        
        for (int i = 0; i < count + 1; i++) {
            
            View view = mWorkspace.getPageAt(i);

            if(i != count || (mWorkspace.getPageCount() >= maxCount)) {
                if (view.getVisibility() != View.GONE && Float.compare(view.getAlpha(),0.0f) != 0) {
                    drawChild(canvas,view,i,isDraw,isDrawingBitmaps);
                }
            } else {
                view = null;
                drawChild(canvas,view,i,isDraw,isDrawingBitmaps);
            }
        }
    }

    /**
     * First step of a spreading, closing pinch. It enters PRE_SWITCHER_FADEOUT, hands click
     * handling back to the launcher, hides the title and computes the fade-out params. multiValue
     * can then carry the slots from the grid toward their full-screen places. cancelCloseSwitcher
     * undoes this.
     */
    public void preCloseSwitcher() {
        
        mLauncher.setSpringLoadedState(Launcher.SpringLoadedState.SPRING_LOADED_PRE_SWITCHER_FADEOUT);

        setSwitcherClickListener(null);
        mWorkspace.setOnLongClickListener(mLauncher);

        startSwitcherDescriptionAnimation(false);
        setSwitcherLayoutParams_preFadeout();
        
    }

    /**
     * Restores the switcher after a spreading pinch that ended by closing again. The fade-in
     * params are recomputed and then baked with the current multiValue inside
     * startSwitcherFadeInAnimation, so the eased return starts from the pinch's current progress.
     */
    public void cancelCloseSwitcher() {

        mLauncher.setSpringLoadedState(Launcher.SpringLoadedState.SPRING_LOADED_SWITCHER);
        startSwitcherDescriptionAnimation(true);
        
        setSwitcherClickListener(mSwitcherClickListener);
        setSwitcherLayoutParams_preFadein();
        startSwitcherFadeInAnimation();

    }

    /**
     * Ends a switcher session. It returns the state to INIT and clears the animation and pinch
     * flags. It recycles the bitmaps and drops params, layout info, listeners, panels and paints,
     * so the next opening rebuilds them through prepareSwitcherResource. It also turns hardware
     * layers off on every workspace child. onAnimationEnd calls it when a fade-out finishes.
     */
    public void clearSwitcher() {
        
        mWorkspace.setSoundEffectsEnabled(true);
        isPinch = false;
        mIsSwitcherAnimating = false;
        
        mLauncher.setSpringLoadedState(Launcher.SpringLoadedState.SPRING_LOADED_INIT);
        
        mSwitcherDownIndex = -1;
        if(mSwitcherTransParam != null) {
            mSwitcherTransParam.clearParamList();
            mSwitcherTransParam = null;
        }
        if(mDragBitmap != null && !mDragBitmap.isRecycled()) {
            mDragBitmap.recycle();
            mDragBitmap = null;
        }
        if(mSwitcherAddbutton != null && !mSwitcherAddbutton.isRecycled()) {
            mSwitcherAddbutton.recycle();
            mSwitcherAddbutton = null;
        }
        if(mSwitcherLayoutInfo != null) {
            mSwitcherLayoutInfo.clear();
            mSwitcherLayoutInfo = null;
        }
        if(mPreviousToX != null) {
            mPreviousToX = null;
        }
        if(mPreviousToY != null) {
            mPreviousToY = null;
        }
        if(mTmpDragView != null) {
            mTmpDragView = null;
        }
        if(mSwitcherLayoutInfo != null) {
            mSwitcherLayoutInfo = null;
        }

        if(mSwitcherClickListener != null) {
            mSwitcherClickListener        = null;
        }
        if(mSwitcherAnimationListener != null) {
            mSwitcherAnimationListener    = null;
        }
        if(mSwitcherAddPanel != null) {
            mSwitcherAddPanel = null;
        }
        if(mSwitcherAddbuttonPaint != null) {
            mSwitcherAddbuttonPaint = null;
        }
        if(mSwitcherAddTextPaint != null) {
            mSwitcherAddTextPaint = null;
        }
        if(mSwitcherPanelView != null) {
            mSwitcherPanelView = null;
        }
        if(mSwitcherPanelViewPressed != null) {
            mSwitcherPanelViewPressed = null;
        }
        if(mSwitcherPanelViewHome != null) {
            mSwitcherPanelViewHome = null;
        }
        if(mSwitcherPanelViewPressedHome != null) {
            mSwitcherPanelViewPressedHome = null;
        }
        if(mSwitcherPanelViewAdd != null) {
            mSwitcherPanelViewAdd = null;
        }
        if(mSwitcherAddButtonRect != null) {
            mSwitcherAddButtonRect = null;
        }
        if(mScreenInfoAsyncTask != null) {
            mScreenInfoAsyncTask = null;
        }
        int cnt_workspace = mWorkspace.getChildCount();
        for (int i = 0; i < cnt_workspace; i++) {
            CellLayout cl = (CellLayout)mWorkspace.getChildAt(i);
            cl.enableHardwareLayer(false);
        }
        mWorkspace.clearChildrenCache();
    }
    
    public void onDestroy() {
    }    
    
    /**
     * Builds everything the switcher draws with: the add-button bitmap and text, the alphas, the
     * click and animation listeners, the drag image view, the pinch range, the slot grid for the
     * current page count and orientation, a Param per slot plus one for the add slot, the paints,
     * and off-screen panel views sized to one slot. Params, panel views and the drag view are kept
     * if they already exist. Layout info and the add bitmap are replaced on every call.
     */
    public void prepareSwitcherResource() {
        
        // Resources for drawing
        mSwitcherAddbutton = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.homescreen_btn_add_desktop_normal);
        mSwitcherAddPanel = mContext.getResources().getString(R.string.switcher_add_screen_button_text);
        mSwitcherHomeBtnAreaHeight = mContext.getResources().getDimensionPixelSize(R.dimen.switcher_home_top_area);
        mLockedPanelAlpha = mContext.getResources().getInteger(2131165322)*255/100;
        mNewPanelTextAlpha = mContext.getResources().getInteger(R.integer.switcher_text_alpha)*255/100;

        mSwitcherClickListener = new SwitcherClickListener();
        mSwitcherAnimationListener = new SwitcherAnimationListener();

        if(mTmpDragView == null) {
            mTmpDragView = new ImageView(mLauncher);
            ((ImageView)mTmpDragView).setBackgroundResource(R.drawable.homescreen_canvas_manager_icontray_01_ic_selected);           
        }
        
        pinch_max = (int)Math.sqrt(mWorkspace.mDisplayWidth*mWorkspace.mDisplayWidth + mWorkspace.mDisplayHeight*mWorkspace.mDisplayHeight);

        mSwitcherLayoutInfo = new SwitcherLayoutInfo(mWorkspace.getPageAt(0).getWidth(),
                                                     mWorkspace.mDisplayHeight, 
                                                     mWorkspace.getPageCount(),
                                                     mLauncher.getResources(),
                                                     mLauncher.getRequestedOrientation(),
                                                     mWorkspace.mCurrentPage,
                                                     (int) mWorkspace.getPageAt(0).getX(),
                                                     (int) mWorkspace.getPageAt(0).getY());
        
        if(mSwitcherTransParam == null)
            mSwitcherTransParam = new TransformationParam(mWorkspace.getPageCount() + 1);
                
        mSwitcherAddbuttonPaint = new Paint();
        mSwitcherAddTextPaint = new Paint();
        mSwitcherAddTextPaint.setColor(Color.argb(mNewPanelTextAlpha, 255, 255, 255));
        mSwitcherAddTextPaint.setTextSize(45);
        mSwitcherAddTextPaint.setAntiAlias(true);
        mSwitcherAddTextPaint.setTextAlign(Paint.Align.CENTER);
        
        int w = mSwitcherLayoutInfo.getItemWidth();
        int h = mSwitcherLayoutInfo.getItemHeight();
        
        // Resources for navigation
        if(mSwitcherPanelView == null) {
            mSwitcherPanelView = new ImageView(mLauncher);
            ((ImageView)mSwitcherPanelView).setBackgroundResource(R.drawable.homescreen_thmnail_cs_default);
            mSwitcherPanelView.layout(0, 0, w, h);

            mSwitcherPanelViewPressed = new ImageView(mLauncher);
            ((ImageView)mSwitcherPanelViewPressed).setBackgroundResource(R.drawable.homescreen_thmnail_cs_pressed);
            mSwitcherPanelViewPressed.layout(0, 0, w, h);
 
            mSwitcherPanelViewHome = new ImageView(mLauncher);
            ((ImageView)mSwitcherPanelViewHome).setBackgroundResource(R.drawable.homescreen_thmnail_home_default);
            mSwitcherPanelViewHome.layout(0, 0, w, h);
            
            mSwitcherPanelViewPressedHome = new ImageView(mLauncher);
            ((ImageView)mSwitcherPanelViewPressedHome).setBackgroundResource(R.drawable.homescreen_thmnail_home_pressed);
            mSwitcherPanelViewPressedHome.layout(0, 0, w, h);
 
            mSwitcherPanelViewAdd = new ImageView(mLauncher);
            ((ImageView)mSwitcherPanelViewAdd).setBackgroundResource(R.drawable.homescreen_thmnail_btn_addm_nor);
            mSwitcherPanelViewAdd.layout(0, 0, w, h);
        }    
        mSwitcherAddButtonRect = new RectF();
        
    }
    
    /**
     * Starts dragging page index. It shows the drop-target bar and places the drag image over the
     * slot in workspace coordinates, pushed 100 px down; onDragMove and dropSwitcher take the same
     * 100 back off. It renders the page with its header into the image and starts a move drag. The
     * source page goes to alpha 0, so dispatchDraw stops drawing it and
     * getViewBySwitcherLayoutPositon ignores it. mLastVacantPostion starts at the page's own
     * index.
     */
    void dragSwitcher(View view, int index) {

        if(mLauncher != null) {
            mLauncher.showSearchDropTargetBar();
        }

        SwitcherLayoutInfo.LayoutInfo info = mSwitcherLayoutInfo.getItemLayoutInfo(index);
        
        if(info == null)
            return;
        
        mTmpDragView.layout(info.left-(int)mWorkspace.getPageAt(0).getX(), info.top-(int)mWorkspace.getPageAt(0).getY()+100, info.right-(int)mWorkspace.getPageAt(0).getX(), info.bottom-(int)mWorkspace.getPageAt(0).getY()+100);

        createSwitcherDragView(view, mWorkspace.getPageAt(index, true), (ImageView)mTmpDragView);
        if(index == Launcher.DEFAULT_SCREEN) {
            mTmpDragView.setBackgroundResource(R.drawable.homescreen_thmnail_home_pressed);
        } else {
            mTmpDragView.setBackgroundResource(R.drawable.homescreen_canvas_manager_icontray_01_ic_selected);
        }
        mLauncher.getDragController().startDrag(mWorkspace.getPageCount(), mTmpDragView, mWorkspace, view.getTag(), DragController.DRAG_ACTION_MOVE, mMoveY_save);
        
        mLastVacantPostion = getViewIndex(view);
        mWorkspace.getPageAt(index).setAlpha(0.0f);
        
        if(mDragBitmap != null && !mDragBitmap.isRecycled()) {
            mDragBitmap.recycle();
            mDragBitmap = null;
        }

    } 

    /**
     * Keeps DEFAULT_SCREEN on the same page after a move (workType 3, where mSwitcherDownIndex
     * moved to screenIndex) or a delete (workType 5). Moving the default page carries the default
     * with it, and a page crossing the default shifts it by one. For example, with default 2,
     * moving page 4 to 0 makes the default 3, and moving page 1 onto 2 makes it 1. Deleting a page
     * before the default lowers it by one. Deleting the default shows a toast and falls back to
     * the middle of the remaining pages. Any other workType changes nothing.
     */
    public void changeDefaultScreenForSwitcher(int screenIndex, int workType) {

        // workType 3: move, 5: delete
        if (workType == 3) {
            if (mSwitcherDownIndex != -1) {
                int tmpDefaultScreen = Launcher.DEFAULT_SCREEN;
                if (mSwitcherDownIndex == tmpDefaultScreen) {
                    setDefaultScreen(screenIndex);
                } else if (screenIndex == tmpDefaultScreen) {
                    if (mSwitcherDownIndex < screenIndex) {
                        setDefaultScreen(tmpDefaultScreen - 1);
                    } else {
                        setDefaultScreen(tmpDefaultScreen + 1);
                    }
                } else {
                    if (screenIndex < tmpDefaultScreen) {
                        if (mSwitcherDownIndex > tmpDefaultScreen) {
                            setDefaultScreen(tmpDefaultScreen + 1);
                        }
                    } else if (screenIndex > tmpDefaultScreen) {
                        if (mSwitcherDownIndex < tmpDefaultScreen) {
                            setDefaultScreen(tmpDefaultScreen - 1);
                        }
                    } else {
                        setDefaultScreen(mWorkspace.getPageCount()/2);
                    }
                }
            }
        } else if(workType == 5) {
            if(screenIndex < Launcher.DEFAULT_SCREEN) {
                setDefaultScreen(Launcher.DEFAULT_SCREEN-1);
            } else if(screenIndex == Launcher.DEFAULT_SCREEN) {
                mLauncher.getLauncherHelper().showToastMessage(R.string.panel_delete_6, -1);
                setDefaultScreen(mWorkspace.getPageCount()/2);
            }
        }

    }
    
    /**
     * Finishes a page drag at targetIndex. The default screen is adjusted before the pages move,
     * because that step reads the old index from mSwitcherDownIndex. Each page index maps to two
     * workspace children, desktop at 2*index and header at 2*index+1, and both are reinserted
     * there. After a real move, the workspace finishes reordering, the items of every affected
     * page are saved again, and the current page is kept on the same page. Finally, the dropped
     * page animates from the drag view's last position into its slot.
     */
    void dropSwitcher(int targetIndex) {
        
        if(mWorkspace == null || mLauncher == null)
            return;
        
        int count = mWorkspace.getPageCount();

        changeDefaultScreenForSwitcher(targetIndex, 3);
        for(int i = 0 ; i < count +1 ; i++)
            mSwitcherTransParam.setAnimationFlag(i, false);
        
        
        CellLayout tempDragViewHeader = (CellLayout) mWorkspace.getPageAt(mSwitcherDownIndex, true);
        CellLayout tempDragViewDesktop = (CellLayout) mWorkspace.getPageAt(mSwitcherDownIndex, false);

        if(tempDragViewHeader != null && tempDragViewDesktop != null && mSwitcherDownIndex != targetIndex) {
            mWorkspace.removeView(tempDragViewHeader, true);
            mWorkspace.removeView(tempDragViewDesktop, false);
            mWorkspace.addView(tempDragViewDesktop, (targetIndex*2));
            mWorkspace.addView(tempDragViewHeader, ((targetIndex*2)+1));
        }    
        
        mWorkspace.getPageAt(targetIndex, true).setAlpha(1.0f);
        mWorkspace.getPageAt(targetIndex, false).setAlpha(1.0f);
        
        if(tempDragViewHeader != null && tempDragViewDesktop != null && (mSwitcherDownIndex != targetIndex)) {
            mWorkspace.onEndReordering();
            updateDBItems_forMove(mSwitcherDownIndex, targetIndex);
        
            // Example of keeping the current page: with pages A B C D and current page 2 (C),
            // dropping A at 3 gives B C D A, and the current page becomes 1, which is still C. If
            // the dragged page was the current one, the current page follows it to its new index.
            int currentPage = mWorkspace.mCurrentPage;        
            if(tempDragViewHeader != null && tempDragViewDesktop != null) {
                if(mSwitcherDownIndex == currentPage) {
                    mWorkspace.setCurrentPage(getViewIndex(tempDragViewDesktop));
                } else if(mSwitcherDownIndex < currentPage) {
                    if(getViewIndex(tempDragViewDesktop) >= currentPage)
                        mWorkspace.setCurrentPage(mWorkspace.mCurrentPage-1);
                } else if ((mSwitcherDownIndex > currentPage)){
                    if(getViewIndex(tempDragViewDesktop) <= currentPage)
                        mWorkspace.setCurrentPage(mWorkspace.mCurrentPage+1);
                }
            }
        }
        setSwitcherLayoutParams_preFadein();
    
        DragController dragController = mLauncher.getDragController();
        if(dragController != null) {
            DropTarget.DragObject object = dragController.getDragObject();
            DragView view = dragController.getDragView();
            // A drag view at x 0 is treated as absent, and no settle animation runs. Otherwise,
            // the slot's Param gets from values at the drag view's position, converted to
            // workspace scroll coordinates with the 100 px drag offset removed. Alpha and scale
            // stay at their resting values, so only the position animates, over the short
            // duration.
            if(object != null && object.dragView != null && Float.compare(object.dragView.getX(),0.0f) != 0) {
                mAnimationType = 6;
                TransformationParam.Param from = new TransformationParam.Param();
                TransformationParam.Param to = mSwitcherTransParam.getParam(targetIndex);
                if(to != null && view != null) {
                    from = new TransformationParam.Param(to);
                    from.fromX = (int)(view.getX() + mWorkspace.getScrollForPage(mWorkspace.mCurrentPage) - mWorkspace.getX());
                    from.fromY = (int)(view.getY() + mWorkspace.getPageAt(mWorkspace.mCurrentPage).getY() -100);
                    from.fromAlpha = from.toAlpha;
                    from.fromScale = from.toScale;
                    mSwitcherTransParam.setParam(targetIndex, from);
                    mSwitcherTransParam.setAnimationFlag(targetIndex, true);
                    mIsSwitcherAnimating = true;
                    mSwitcherAnimationDuration = mSwitcherLayoutInfo.getAnimationShortDuration();
                    mAnimationStartTime = 0;
                    
                    mWorkspace.invalidate();
                }
            }
        }
        mSwitcherDownIndex = -1;
        mWorkspace.invalidate();
    }
    
    /**
     * Linear search by identity over the pages; returns -1 when no page is v.
     */
    public int getViewIndex(View v) {
        for(int i = 0 ; i < mWorkspace.getPageCount() ; i++) {
            if(v == mWorkspace.getPageAt(i)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Acts only in SWITCHER state. The drag point is converted into the slot rects' coordinates by
     * adding the page 0 offset and removing the 100 px drag offset. A point over no slot keeps the
     * last slot. A change of slot starts a translate animation only when none is running, and only
     * then does mLastVacantPostion advance, so a slot change made during an animation is picked up
     * on a later move.
     */
    public void onDragMove(View v, DragSource source, Rect rect, int touchx, int touchy) {
        
        if(mLauncher.getSpringLoadedState().equals(Launcher.SpringLoadedState.SPRING_LOADED_SWITCHER)) {
            int oldPosition = mLastVacantPostion;        
            int currentX = (int) (touchx + mWorkspace.getPageAt(0).getX());
            int currentY = (int) (touchy + (mWorkspace.getPageAt(0).getY() -100));
            
            int newPosition = findSwitcherLayoutPosition(currentX, currentY, false);
         
            if(newPosition == -1)
                newPosition = mLastVacantPostion;
            
            if(newPosition != oldPosition)            
                if(!isInSwitcherAnimation()) {
                    startSwitcherTranslateAnimation(oldPosition, newPosition);
                    mLastVacantPostion = newPosition;
                }
            
            mWorkspace.mLastMotionX = currentX;
            mWorkspace.mLastMotionY = currentY;
                    
        }
    }

    /**
     * Hit-tests the slots in order, shifting each one by the vertical scroll, and returns the
     * first slot that contains the point, or -1. When there is room for another page, isClick also
     * includes the add-button slot, so taps can hit it but drags cannot land on it.
     */
    public int findSwitcherLayoutPosition(int touchX, int touchY, boolean isClick) {
    
        int childCount = mWorkspace.getPageCount();
        int maxPageCount = mLauncher.getLauncherHelper().getScreenMaxCount();
        
        if(isClick && childCount < maxPageCount) 
            childCount++;

        for(int i = 0 ; i < childCount ; i++) {
            SwitcherLayoutInfo.LayoutInfo info = mSwitcherLayoutInfo.getItemLayoutInfo(i);
            if(info != null) {
                Rect rect = info.getRect();
                rect.top += mMoveY;
                rect.bottom += mMoveY;

                if(rect.contains(touchX, touchY))
                    return i;
            }
        }
        return -1;
    }
    
    /**
     * Finds the page resting in a slot by testing the slot's centre against each visible page's
     * target rectangle. That rectangle is toX minus the current page's scroll, with width
     * getScrollForPage(1) times the scale and height the display height times the scale. Pages at
     * alpha 0, such as the one being dragged, are skipped, so the dragged page never answers for a
     * slot.
     */
    private View getViewBySwitcherLayoutPositon(int position) {
        
        int childCount = mWorkspace.getPageCount();
        SwitcherLayoutInfo.LayoutInfo info = mSwitcherLayoutInfo.getItemLayoutInfo(position);
        if(info == null)
            return null;
        RectF currentRect = new RectF(info.getRect());
        float scale = mSwitcherLayoutInfo.mScale;
        
        for(int i = 0 ; i < childCount ; i++) {
            View v = mWorkspace.getPageAt(i);            
            if (v.getVisibility() != View.GONE && Float.compare(v.getAlpha(),0.0f) != 0) {
                Param p = mSwitcherTransParam.getParam(i);
                if(p == null)
                    continue;
                int left = p.toX;
                int top = p.toY;
                left = left - mWorkspace.getScrollForPage(mWorkspace.mCurrentPage);
                int right = left + (int) ((float)mWorkspace.getScrollForPage(1)*scale);
                int bottom = top + (int) ((float)mWorkspace.mDisplayHeight*scale);
                Rect r = new Rect(left, top, right, bottom);
                if(r.contains((int)currentRect.centerX(), (int)currentRect.centerY()))
                    return v;
            }
        }
        return null;
    }

    /**
     * Queues the items of every page between the two indices for a background move. The page now
     * at toIndex is queued first, then each page stepping back toward fromIndex. For example,
     * moving 1 to 4 queues 4, 3, 2, 1, and moving 4 to 1 queues 1, 2, 3, 4. Before the thread
     * starts, shortcut and folder counts are reset and, for the shifted pages, the cell screen ids
     * are refreshed. A fromIndex of -1 falls back to mLastVacantPostion.
     */
    private void updateDBItems_forMove(int fromIndex, int toIndex) {
            
        if(fromIndex == -1)
            fromIndex = mLastVacantPostion;
        if(fromIndex == toIndex)
            return;
        
        int gap = fromIndex < toIndex ? 1 : -1;
        
        LauncherModel.MoveItemsThread mt = new LauncherModel.MoveItemsThread(mLauncher);    
        
        ShortcutAndWidgetContainer moveViewChildrenHeader = null;
        ShortcutAndWidgetContainer moveViewChildrenDesktop = null;
        CellLayout moveViewHeader = (CellLayout) mWorkspace.getPageAt(toIndex, true);
        CellLayout moveViewDesktop = (CellLayout) mWorkspace.getPageAt(toIndex, false);

        moveViewHeader.resetShortcutAndFolderCount();
        moveViewDesktop.resetShortcutAndFolderCount();
        
        moveViewChildrenHeader = moveViewHeader.getShortcutsAndWidgets();
        moveViewChildrenDesktop = moveViewDesktop.getShortcutsAndWidgets();

        mt.addItemsToMove(moveViewChildrenHeader, toIndex);
        mt.addItemsToMove(moveViewChildrenDesktop, toIndex);        

        int len = Math.abs(fromIndex-toIndex);
        
        for(int i = 0 ; i < len ; i++) {
            CellLayout viewHeader = null;
            CellLayout viewDesktop = null;
            ShortcutAndWidgetContainer viewChildrenHeader = null;
            ShortcutAndWidgetContainer viewChildrenDesktop = null;

            int index = (toIndex-((i+1)*gap));
            viewHeader = (CellLayout) mWorkspace.getPageAt(index, true);
            viewDesktop = (CellLayout) mWorkspace.getPageAt(index, false);

            viewHeader.resetShortcutAndFolderCount();
            viewDesktop.resetShortcutAndFolderCount();
        
            viewChildrenHeader = viewHeader.getShortcutsAndWidgets();
            viewHeader.getCellInfo().screenId = mWorkspace.getIdForHeaderScreen(viewHeader);
            viewChildrenDesktop = viewDesktop.getShortcutsAndWidgets();
            viewDesktop.getCellInfo().screenId = mWorkspace.getIdForScreen(viewDesktop);

            if(viewChildrenHeader != null)     mt.addItemsToMove(viewChildrenHeader, index);
            if(viewChildrenDesktop != null)    mt.addItemsToMove(viewChildrenDesktop, index);

        }
        
        mt.start();

    }

    /**
     * After a page is removed, every page from screenIndex to the end has a new index, and their
     * items are queued with it. For example, removing page 1 of 5 queues pages 1, 2 and 3 of the
     * remaining 4. Removing the last page queues nothing, because screenIndex then equals the new
     * count.
     */
    private void updateDBItems_forRemove(int screenIndex) {
            
        if(screenIndex >= mWorkspace.getPageCount())
            return;

        LauncherModel.MoveItemsThread mt = new LauncherModel.MoveItemsThread(mLauncher);    
        
        int len = Math.abs(mWorkspace.getPageCount()-screenIndex);
        
        for(int i = 0 ; i < len ; i++) {            
            CellLayout viewHeader = null;
            CellLayout viewDesktop = null;
            ShortcutAndWidgetContainer viewChildrenHeader = null;
            ShortcutAndWidgetContainer viewChildrenDesktop = null;

            int index = screenIndex + i;
            viewHeader = (CellLayout) mWorkspace.getPageAt(index, true);
            viewDesktop = (CellLayout) mWorkspace.getPageAt(index, false);
            
            viewHeader.resetShortcutAndFolderCount();
            viewDesktop.resetShortcutAndFolderCount();
            
            viewChildrenHeader = viewHeader.getShortcutsAndWidgets();
            viewChildrenDesktop = viewDesktop.getShortcutsAndWidgets();
            viewHeader.getCellInfo().screenId = mWorkspace.getIdForHeaderScreen(viewHeader);
            viewDesktop.getCellInfo().screenId = mWorkspace.getIdForScreen(viewDesktop);
            
            if(viewChildrenHeader != null)
                mt.addItemsToMove(viewChildrenHeader, index);

            if(viewChildrenDesktop != null)
                mt.addItemsToMove(viewChildrenDesktop, index);

        }
        mt.start();
    }
    
    /***************************************************************************************
     * <pre>
     * SWITCHER_PREPARE_FADEIN state의 각 화면들의 widget들의 실제 hierarchy의 위치를 고려하여 해당 widget이 있어야 하는 위치를 계산하여 TransformationParam 구조체로 할당한다.
     * </pre>
     ***************************************************************************************/
    public void setSwitcherLayoutParams_preFadein() {
        
        if(mWorkspace == null)
            return;
        
        int childCount = mWorkspace.getPageCount();
        int maxCount = mLauncher.getLauncherHelper().getScreenMaxCount();
        
        if(mWorkspace.getPageCount() < maxCount)
            childCount++;
        
        float scale = mSwitcherLayoutInfo.mScale;
        float alpha = mSwitcherLayoutInfo.mAlpha;
        int itemWidth = mSwitcherLayoutInfo.getItemWidth();
        
        for(int i = 0 ; i < childCount ; i++) {
            LayoutInfo layoutInfo = mSwitcherLayoutInfo.getItemLayoutInfo(i);
            LayoutInfo layoutInfo2 = mSwitcherLayoutInfo.getItemLayoutInfo_2(i);
            Param p = mSwitcherTransParam.getParam(i);
            View v = mWorkspace.getPageAt(i);
            
            if(p == null || layoutInfo == null || layoutInfo2 == null)
                continue;
                
            p.toX = layoutInfo.left + mWorkspace.getScrollForPage(mWorkspace.mCurrentPage);
            p.toY = layoutInfo.top;
            Log.d("PanelManager", "setSwitcherLayoutParams_preFadein: param.toX "+p.toX+ ", param.toY "+p.toY + ", getScrollForPage "+mWorkspace.getScrollForPage(mWorkspace.mCurrentPage));
            if(i == mWorkspace.mCurrentPage && v != null) {
                // drawChild shifts the scaled page by (itemWidth/scale - pageWidth)/2 and moves it
                // down by the home-area height over scale. Subtracting both offsets here means
                // that, at scale 1, the current page lands exactly on its real left and top.
                p.fromX = (int) (v.getLeft() - (((float)itemWidth/mSwitcherLayoutInfo.mScale - mWorkspace.getChildAt(0).getWidth()) * 0.5f));
                p.fromY = (int) (v.getTop() - ((float)mSwitcherHomeBtnAreaHeight/mSwitcherLayoutInfo.mScale) + mMoveY);
            } else {
                p.fromX = layoutInfo2.left + mWorkspace.getScrollForPage(mWorkspace.mCurrentPage);
                p.fromY = layoutInfo2.top;
            }
            p.fromAlpha = 0;
            p.toAlpha = alpha;
            if(i == mWorkspace.mCurrentPage)
                p.fromScale = 1.0f;
            else
                p.fromScale = scale;
            p.toScale = scale;

            mSwitcherTransParam.setParam(i, p);
        }
        
    }

    /****************************************************************************************
    * <pre>
    * SWITCHER_PREPARE_FADEOUT state의 각 화면들의 widget들의 실제 hierarchy의 위치를 고려하여 해당 widget이 있어야 하는 위치를 계산하여 TransformationParam 구조체로 할당한다.
    * </pre>
    ****************************************************************************************/
    public void setSwitcherLayoutParams_preFadeout() {
        
        if(mSwitcherLayoutInfo == null)
            return;
        
        mSwitcherLayoutInfo.setCurrentPage(mWorkspace.mCurrentPage);
        mSwitcherLayoutInfo.createLayout_2(mWorkspace.getPageCount()+1);
        
        final int pivotScreen = mWorkspace.mCurrentPage;
        
        int childCount = mWorkspace.getPageCount();
        int maxCount = mLauncher.getLauncherHelper().getScreenMaxCount();
        
        if(mWorkspace.getPageCount() < maxCount)
            childCount++;
        
        float scale = mSwitcherLayoutInfo.mScale;
        float alpha = mSwitcherLayoutInfo.mAlpha;
        int itemWidth = mSwitcherLayoutInfo.getItemWidth();
        
        for(int i = 0 ; i < childCount ; i++) {
            LayoutInfo layoutInfo = mSwitcherLayoutInfo.getItemLayoutInfo(i);
            LayoutInfo layoutInfo2 = mSwitcherLayoutInfo.getItemLayoutInfo_2(i);
            Param p = mSwitcherTransParam.getParam(i);
            
            if(p == null || layoutInfo == null || layoutInfo2 == null)
                continue;
            
            View v = mWorkspace.getPageAt(i);
            
            p.fromX = layoutInfo.left + mWorkspace.getScrollForPage(pivotScreen);
            p.fromY = layoutInfo.top;
            if(i != mWorkspace.mCurrentPage) {
                p.toX = layoutInfo2.left + mWorkspace.getScrollForPage(pivotScreen);
                p.toY = layoutInfo2.top;
            } else {
                p.toX = (int) (v.getLeft() - (((float)itemWidth/scale - mWorkspace.getPageAt(0).getWidth()) * 0.5f));
                p.toY = (int) (v.getTop() - ((float)mSwitcherHomeBtnAreaHeight/mSwitcherLayoutInfo.mScale)+mMoveY);
            }
            p.fromAlpha = alpha;
            p.toAlpha = 0;
            p.fromScale = scale;
            if(i == mWorkspace.mCurrentPage) {
                p.toScale = 1.0f;
            } else {
                p.toScale = scale;
            }

            mSwitcherTransParam.setParam(i, p);
        }
        
    }

    /**
     * Bakes pinch progress into the from values using drawChild's PRE_SWITCHER_FADEIN formula, so
     * the eased fade-in starts where the pinch left each slot. For example, alpha going from 0 to
     * 255 at multiValue 0.4 gives a new fromAlpha of 255 + (0-255)*0.4 = 153. Positions are
     * truncated to int. Creates the Param table if it is missing.
     */
    public void setSwitcherLayoutParams_fadein() {
        
        if(mSwitcherTransParam == null)
            mSwitcherTransParam = new TransformationParam(mWorkspace.getChildCount()+1);
        
        int childCount = mWorkspace.getPageCount();
        int maxCount = mLauncher.getLauncherHelper().getScreenMaxCount();
        
        if(mWorkspace.getPageCount() < maxCount)
            childCount++;

        for(int i = 0 ; i < childCount ; i++) {
            Param p = mSwitcherTransParam.getParam(i);
            if(p != null) {
                p.fromX = (int) (p.toX + (p.fromX-p.toX)*multiValue);
                p.fromY = (int) (p.toY + (p.fromY-p.toY)*multiValue);
                p.fromAlpha = p.toAlpha + (p.fromAlpha-p.toAlpha)*multiValue;
                p.fromScale = p.toScale + (p.fromScale-p.toScale)*multiValue;
                mSwitcherTransParam.setParam(i, p);
            }
        }
        
    }

    /****************************************************************************************
    * <pre>
    * 전체 화면들의 widget들의 hierarchy 비율을 화면에 보여주기 위해 pinch 비율만큼 재계산한다.
    * </pre>
    ****************************************************************************************/
    public void setSwitcherLayoutParams_pinchFadeout() {
        int childCount = mWorkspace.getPageCount();
        int maxCount = mLauncher.getLauncherHelper().getScreenMaxCount();
        
        if(mWorkspace.getPageCount() < maxCount)
            childCount++;

        for(int i = 0 ; i < childCount ; i++) {
            Param p = mSwitcherTransParam.getParam(i);
            if(p != null) {
                p.fromX = (int) (p.fromX + (p.toX-p.fromX)*multiValue);
                p.fromY = (int) (p.fromY + (p.toY-p.fromY)*multiValue);
                p.fromAlpha = p.fromAlpha + (p.toAlpha-p.fromAlpha)*multiValue;
                p.fromScale = p.fromScale + (p.toScale-p.fromScale)*multiValue;
                mSwitcherTransParam.setParam(i, p);
            }
        }
        
    }

    // 실제 switcher fadein을 위한 애니메이션을 시작한다.    
    private void startSwitcherFadeInAnimation() {
        mAnimationType = 1;
        setSwitcherLayoutParams_fadein();
        mSwitcherTransParam.setAnimationFlagToAll(true);
        mAnimationStartTime = 0;
        mIsSwitcherAnimating = true;
        mSwitcherAnimationDuration = mSwitcherLayoutInfo.getAnimationLongDuration();
        mWorkspace.invalidate();
    }
    /****************************************************************************************
    * <pre> 실제 switcher fadeout을 위한 애니메이션을 시작한다.</pre>
    ****************************************************************************************/
    private void startSwitcherFadeOutAnimation(boolean isPinch) {

        if(mWorkspace != null) {
            mAnimationType = 2;
            
            if(isPinch) {
                this.setSwitcherLayoutParams_preFadeout();
                this.setSwitcherLayoutParams_pinchFadeout();
            } else {
                this.setSwitcherLayoutParams_preFadeout();
            }
            
            if(mSwitcherTransParam != null)
                mSwitcherTransParam.setAnimationFlagToAll(true);
            mAnimationStartTime = 0;
            mIsSwitcherAnimating = true;
             
            if(mSwitcherLayoutInfo == null)
                mSwitcherAnimationDuration = 500;
            else
                mSwitcherAnimationDuration = mSwitcherLayoutInfo.getAnimationLongDuration();
            
            mWorkspace.invalidate();            
        }
    }
    // dropping과 reordering을 위해서 다른 view의 위치를 이동하기 위해 애니메이션을 시작한다.
    private void startSwitcherTranslateAnimation(int prev, int next) {

        if(prev == next)
            return;
        
        mAnimationType = 3;
        
        int len = Math.abs(prev-next);
        int gap = prev-next > 0 ? 1 : -1;
        
        TransformationParam.Param[] toParam = new TransformationParam.Param[len];
        int[] paramIndex = new int[len];
        
        LayoutInfo info = null;
        float scale = mSwitcherLayoutInfo.mScale;
        float alpha = mSwitcherLayoutInfo.mAlpha;
        
        for(int i = 0 ; i < len ; i++) {
            int index = next+(i*gap);
            View v = getViewBySwitcherLayoutPositon(index);
            
            int vIndex = getViewIndex(v);
            
            if(vIndex == -1)
                return;
            
            paramIndex[i] = vIndex;
            
            info = mSwitcherLayoutInfo.getItemLayoutInfo(index + gap);
            Param param = mSwitcherTransParam.getParam(vIndex);
            if(param == null || info == null)
                continue;
            
            toParam[i] = new Param(param);
            toParam[i].reverse();
            toParam[i].toX = info.left + mWorkspace.getScrollForPage(mWorkspace.mCurrentPage);
            toParam[i].toY = info.top;
            toParam[i].toAlpha = alpha;
            toParam[i].toScale = scale;
        
        }
        for(int i = 0 ; i < len ; i++) {
            int index = paramIndex[i];
            mSwitcherTransParam.setParam(index, toParam[i]);
            mSwitcherTransParam.setAnimationFlag(index, true);
        }
        mAnimationStartTime = 0;
        mIsSwitcherAnimating = true;
        mSwitcherAnimationDuration = mSwitcherLayoutInfo.getAnimationShortDuration();            

        mWorkspace.invalidate();
        
    }
    /***************************************************************************************
    * <pre> Reordering과 Hiding을 위한, remove를 위한 애니메이션을 시작한다. </pre>
    * *************************************************************************************/
    private void startSwitcherDeleteAnimation() {
        mAnimationType = 5;

        int len = mWorkspace.getPageCount();
        
        TransformationParam.Param[] toParam = new TransformationParam.Param[len];
        int[] paramIndex = new int[len];
        
        LayoutInfo info = null;
        float scale = mSwitcherLayoutInfo.mScale;
        float alpha = mSwitcherLayoutInfo.mAlpha;
        
        for(int i = 0 ; i < len ; i++) {
            paramIndex[i] = i;
            
            info = mSwitcherLayoutInfo.getItemLayoutInfo(i);            
            Param param = mSwitcherTransParam.getParam(i);
            
            if(param == null || info == null)
                continue;
            
            toParam[i] = new Param(param);
            toParam[i].reverse();
            toParam[i].fromX = mPreviousToX[i];
            toParam[i].fromY = mPreviousToY[i];

            toParam[i].toX = info.left + mWorkspace.getScrollForPage(mWorkspace.mCurrentPage);
            toParam[i].toY = info.top;
            toParam[i].toAlpha = alpha;
            toParam[i].toScale = scale;
        
        }
        for(int i = 0 ; i < len ; i++) {
            int index = paramIndex[i];
            mSwitcherTransParam.setParam(index, toParam[i]);
            mSwitcherTransParam.setAnimationFlag(index, true);
        }
        mIsSwitcherAnimating = true;
        mSwitcherAnimationDuration = mSwitcherLayoutInfo.getAnimationShortDuration();
        mAnimationStartTime = 0;
        mWorkspace.invalidate();
        
    }
    /***************************************************************************************
    * <pre> Reordering과 Hiding을 위한, add를 위한 애니메이션을 시작한다. </pre>
    ****************************************************************************************/
    private void startSwitcherAddAnimation() {
        mAnimationType = 4;

        int len = mWorkspace.getPageCount();
        
        TransformationParam.Param[] toParam = new TransformationParam.Param[len];
        
        LayoutInfo info = null;
        float scale = mSwitcherLayoutInfo.mScale;
        float alpha = mSwitcherLayoutInfo.mAlpha;
        
        for(int i = 0 ; i < len ; i++) {
            info = mSwitcherLayoutInfo.getItemLayoutInfo(i);
            
            Param param = mSwitcherTransParam.getParam(i);
            if(param == null || info == null)
                continue;
            
            toParam[i] = new Param(param);
            toParam[i].reverse();
            
            if(i != len-1) {
                toParam[i].fromX = mPreviousToX[i];
                toParam[i].fromY = mPreviousToY[i];
            }
            toParam[i].toX = info.left + mWorkspace.getScrollForPage(mWorkspace.mCurrentPage);
            toParam[i].toY = info.top;
            toParam[i].toAlpha = alpha;
            toParam[i].toScale = scale;
        
        }
        for(int i = 0 ; i < len ; i++) {
            mSwitcherTransParam.setParam(i, toParam[i]);
            mSwitcherTransParam.setAnimationFlag(i, true);
        }
        mIsSwitcherAnimating = true;
        mSwitcherAnimationDuration = mSwitcherLayoutInfo.getAnimationShortDuration();            
        mAnimationStartTime = 0;
        mWorkspace.invalidate();
        
    }
        
    public boolean isInSwitcherAnimation() {
        return mIsSwitcherAnimating;
    }
    
    public boolean isPinchAvailable() {
        return ( !mLauncher.isAllAppsVisible() && mWorkspace.getFolderOpened() != true &&
                 !isInSwitcherAnimation() && !mLauncher.getDragController().isDragging() &&
                 !mLauncher.isLauncherOptionMenuOpened() && !mWorkspace.isSwitchingAnimationState());

                
    }
    
    /**
     * A null listener hands click handling back to the launcher; otherwise, the same listener is
     * passed as both arguments of setSwitcherListener.
     */
    private void setSwitcherClickListener(SwitcherClickListener listener) {
        if(mWorkspace != null) {       
            if(listener == null) {
                    mWorkspace.setSwitcherListener(mLauncher, null);
            } else {
                    mWorkspace.setSwitcherListener(listener, listener);
            }
        }
    }
    
    /**
     * Builds an item-sized bitmap with both images centred horizontally. The header sits at the
     * bottom of the home-button area, and the icon at half of that height plus the header height.
     * For example, a 40 px area and a 60 px header put the header at 40 and the icon at 50. The
     * icon is drawn first, so the header covers it where they overlap. Each draw has its own try
     * block, so a failure in one still leaves the other drawn.
     */
    public Bitmap combineHeader(Bitmap icon, Bitmap header) {

        int w = mSwitcherLayoutInfo.getItemWidth();
        int h = mSwitcherLayoutInfo.getItemHeight();
        
        Bitmap combineBitmap = null;
        combineBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        
        Canvas comboImage = new Canvas(combineBitmap); 
        try {
            comboImage.drawBitmap(icon, (w-icon.getWidth())*0.5f, ((float)(mSwitcherHomeBtnAreaHeight+header.getHeight())*0.5f), null);
        }catch (Exception e) {}
        try {
            comboImage.drawBitmap(header, (w-header.getWidth())*0.5f, mSwitcherHomeBtnAreaHeight, null);
        }catch (Exception e) {}
            
        return combineBitmap;
    }
    
    /**
     * Snapshots the page through its drawing cache and scales it by the slot scale; for example,
     * 1080x1920 at 0.25 gives 270x480. It renders the header the same way and merges the two with
     * combineHeader into mDragBitmap, which becomes the image of the invisible drag view. Failures
     * in either step are swallowed, and false is returned only when no bitmap was produced. The
     * drawing cache is released afterwards.
     */
    private boolean createSwitcherDragView(View iconView, View headerView, ImageView dragView) {
        
        boolean result = true;
        iconView.setDrawingCacheEnabled(true);
        iconView.buildDrawingCache();

        try {
            mDragBitmap = Bitmap.createBitmap(iconView.getDrawingCache());                
            mDragBitmap = Bitmap.createScaledBitmap(mDragBitmap, (int)((float)mDragBitmap.getWidth()*mSwitcherLayoutInfo.mScale), 
                                                                 (int)((float)mDragBitmap.getHeight()*mSwitcherLayoutInfo.mScale), 
                                                                 false);
        } catch (Exception ex) {
        }        

        
        try {
            Bitmap headerBitmap = Bitmap.createBitmap(headerView.getWidth(), headerView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(headerBitmap);
            headerView.draw(c);
            
            headerBitmap = Bitmap.createScaledBitmap(headerBitmap, (int)((float)headerView.getWidth()*mSwitcherLayoutInfo.mScale), 
                                                                   (int)((float)headerView.getHeight()*mSwitcherLayoutInfo.mScale), 
                                                                   false);
            
            mDragBitmap = combineHeader(mDragBitmap, headerBitmap);
            
            headerBitmap.recycle();
            
        }catch(Exception e) {}
        
        iconView.setDrawingCacheEnabled(false);
        iconView.destroyDrawingCache();
              
        if(mDragBitmap != null) {
            dragView.setScaleType(ImageView.ScaleType.CENTER);
            dragView.setImageBitmap(mDragBitmap);
            dragView.setVisibility(View.INVISIBLE);
        } else
            result = false;

        return result;
    }

    public class SwitcherAnimationListener {
        public SwitcherAnimationListener() {
            
        }
        
        public void onAnimationStart() {
            switch(mAnimationType) {
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                break;
            }    
        }
        
        /**
         * Clears every slot's animation flag, then finishes according to type. Fade-in snaps the
         * workspace to the current page. Fade-out restores content alpha and calls clearSwitcher,
         * which returns the state to INIT; neighbouring pages are hidden when the workspace fades
         * adjacent screens, and otherwise all pages are made opaque. Add decodes the add-button
         * bitmap again. The type is then reset to 0.
         */
        public void onAnimationEnd() {
            
            if(mSwitcherTransParam != null)
                mSwitcherTransParam.setAnimationFlagToAll(false);
                
                switch(mAnimationType) {
                    case 1:
                        mWorkspace.snapToPage(mWorkspace.mCurrentPage);
                        break;
                    case 2:
                        if(mWorkspace.mFadeInAdjacentScreens) {
                            for(int i = 0 ; i < mWorkspace.getPageCount() ; i++) {
                                if(i != mWorkspace.mCurrentPage) {
                                    CellLayout cl = (CellLayout)mWorkspace.getPageAt(i);
                                    if(cl != null) {
                                        ShortcutAndWidgetContainer sawc = cl.getShortcutsAndWidgets();
                                        if(sawc != null && Float.compare(sawc.getAlpha(),0.0f) != 0)
                                            sawc.setAlpha(0);
                                    }
                                }
                            }
                        } else {
                            for(int i = 0 ; i < mWorkspace.getPageCount() ; i++) {
                                CellLayout cl = (CellLayout)mWorkspace.getPageAt(i);
                                if(cl != null) {
                                    ShortcutAndWidgetContainer sawc = cl.getShortcutsAndWidgets();
                                    if(sawc != null && Float.compare(sawc.getAlpha(),1.0f) != 0)
                                        sawc.setAlpha(1.0f);
                                }
                            }
                        }
                        clearSwitcher();
                        break;
                    case 3:
                        break;
                    case 4:
                        mSwitcherAddbutton = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.homescreen_btn_add_desktop_normal);
                        break;
                    case 5:
                        break;
                }
                mAnimationType = 0;
        }
    }

    /**
     * Installed on the workspace while the switcher is shown. Both handlers resolve the slot from
     * the workspace's last motion point, which onSwitcherTouchEvent keeps up to date.
     */
    public class SwitcherClickListener implements View.OnClickListener, View.OnLongClickListener {
        /**
         * A click counts only when it ends on the slot pressed at ACTION_DOWN and more than 300 ms
         * after the last pinch ended; a click during an animation just clears the press. On the
         * add slot, it adds a page, subject to a fixed limit of 6 here as well as the maximum
         * checked in addScreenForSwitcher. On any other slot, that page becomes current and the
         * switcher closes.
         */
        public void onClick(View v) {

            int timeInterval = (int)(System.currentTimeMillis() - pinchEnd_time);
            if (pinchEnd_time == 0 || timeInterval >= pinchMotion_gap) {
                if(isInSwitcherAnimation()) {
                    mSwitcherDownIndex = -1;
                    mWorkspace.invalidate();
                    return;
                }
    
                int currentX = (int) mWorkspace.mLastMotionX;
                int currentY = (int) mWorkspace.mLastMotionY;
                
                int index = findSwitcherLayoutPosition(currentX, currentY, true);
                
                if(index != -1 && index == mSwitcherDownIndex) {
                    mWorkspace.setSoundEffectsEnabled(true);
                    mWorkspace.playSoundEffect(SoundEffectConstants.CLICK);                
                    mWorkspace.setSoundEffectsEnabled(false);
    
                    if(index == mWorkspace.getPageCount()) {
                        
                        if(mWorkspace.getPageCount() < 6)
                            addScreenForSwitcher();
                        
                    } else {
                        mLauncher.setSpringLoadedState(Launcher.SpringLoadedState.SPRING_LOADED_PRE_SWITCHER_FADEOUT);
                        mWorkspace.setCurrentPage(index);
                        mWorkspace.invalidate();
                        hideSwitcher(false);
                    }
                }
                
            } else {
                mSwitcherDownIndex = -1;
                return;
            }
            
            mSwitcherDownIndex = -1;
            mWorkspace.invalidate();
        }

        /**
         * Starts a page drag only if all of these hold: the slot under the last touch point is the
         * pressed one, no pinch ended within 300 ms, no drag is running, there is more than one
         * screen, no animation is running and no pinch is active. With only one screen, a long
         * press on the first slot or on no slot also clears the press highlight.
         */
        @Override
        public boolean onLongClick(View v) {

            if(mWorkspace == null)
                return true;
            
            
            int currentX = (int) mWorkspace.mLastMotionX;
            int currentY = (int) mWorkspace.mLastMotionY;
    
            int index = findSwitcherLayoutPosition(currentX, currentY, false);        

            if(index == -1) {
                mSwitcherDownIndex = -1;
                mWorkspace.invalidate();
                return true;
            }
            
                
            int timeInterval = (int)(System.currentTimeMillis() - pinchEnd_time);
            if((pinchEnd_time != 0 && timeInterval < pinchMotion_gap) || 
                                   (mLauncher.getDragController().isDragging()) || 
                                    Launcher.SCREEN_COUNT <= 1 ) {
                if((Launcher.SCREEN_COUNT <= 1) && (findSwitcherLayoutPosition((int)mWorkspace.mLastMotionX, (int)mWorkspace.mLastMotionY, true) < 1))
                    mSwitcherDownIndex = -1;
                return true;
            }
            
            if (isInSwitcherAnimation() || index == -1 || index != mSwitcherDownIndex || isPinch) {
                return true;
            }
            
            View child = mWorkspace.getPageAt(index);
            dragSwitcher(child, index);
            
            return true;

        }
    }

    
    /**
     * A fixed-size table with one Param per slot, created for the page count plus one. getParam
     * returns null for indices outside the table, and the flag accessors ignore them. setParam
     * expects an index inside the table. clearParamList nulls every entry, and both of its callers
     * discard the table right afterwards.
     */
    public final static class TransformationParam {

        private Param[] mParamList = null;
        private int mScreenCount;
        
        TransformationParam(int screenCount) {
            
            mScreenCount = screenCount;
            mParamList = new Param[mScreenCount];
            for(int i = 0 ; i < mScreenCount ; i++) {
                mParamList[i] = new Param();
            }
            
        }
        
        public void setParam(int index, Param param) {
            
            if(mParamList != null)
                mParamList[index] = param;
            
        }
        public Param getParam(int index) {
            
            if(mParamList != null && index >= 0 && index < mScreenCount)
                return mParamList[index];
            
            return null;
        }

        public void setAnimationFlag(int index, boolean value) {

            if(mParamList != null && index >= 0 && index < mScreenCount)
                mParamList[index].needAnimation = value;
        }

        public void setAnimationFlagToAll(boolean value) {

            if(mParamList != null) {
                for(int i = 0 ; i < mScreenCount ; i++)
                    mParamList[i].needAnimation = value;
            }
        }

        public boolean getAnimationFlag(int index) {

            if(mParamList != null && index >= 0 && index < mScreenCount)
                return mParamList[index].needAnimation;

            return false;
        }

        public int size() {
            return mScreenCount;
        }

        public void clearParamList() {

            for(int i = 0 ; i < mScreenCount ; i++) {
                mParamList[i] = null;
            }
        }

        /**
         * The from and to values of one slot: x and y in workspace scroll coordinates, scale, and
         * alpha on the 0–255 scale. needAnimation tells drawChild to use its eased-time branch.
         * The copy constructor copies everything except needAnimation, which starts out false.
         */
        public static class Param {
    
            public int fromX;
            public int toX;
            public int fromY;
            public int toY;
            public float fromScale;
            public float toScale;
            public float fromAlpha;
            public float toAlpha;
            public boolean needAnimation;
            Param() {
                
            }
            Param(Param param) {
                this.fromX = param.fromX;
                this.toX = param.toX;
                this.fromY = param.fromY;
                this.toY = param.toY;
                this.fromScale = param.fromScale;
                this.toScale = param.toScale;
                this.fromAlpha = param.fromAlpha;
                this.toAlpha = param.toAlpha;
            }

            /**
             * Swaps from and to for position, scale and alpha, leaving needAnimation untouched.
             * The animation builders call this so that a slot's resting place becomes its starting
             * point before they overwrite the to values.
             */
            public void reverse() {
                Param temp = new Param();
                temp.fromX = this.fromX;
                temp.fromY = this.fromY;
                temp.fromScale = this.fromScale;
                temp.fromAlpha = this.fromAlpha;
                
                this.fromX = this.toX;
                this.toX = temp.fromX;
                this.fromY = this.toY;
                this.toY = temp.fromY;
                this.fromScale = this.toScale;
                this.toScale = temp.fromScale;
                this.fromAlpha= this.toAlpha;
                this.toAlpha = temp.fromAlpha;
            }

            /**
             * Resets position, scale, alpha and the animation flag to zero.
             */
            public void clear() {
                fromX = toX = fromY = toY = 0;
                fromScale = toScale = fromAlpha = toAlpha = 0f;
                needAnimation = false;
            }
            
        }
    }

    public void cancelLongPress() {
        if(mLongPressHelper != null)
            mLongPressHelper.cancelLongPress();
    }
    
    /**
     * Handles touch while the switcher is shown. A pending long press is cancelled on each new
     * down and after a long press has fired. During an animation, or with two or more pointers,
     * only the last motion point is updated, any press highlight is dropped, and the event is not
     * forwarded. Otherwise, a down records its slot and posts a long press; a move scrolls the
     * grid and clears the press once the finger leaves its slot; up and cancel stop the long
     * press. The event then goes on to the workspace.
     */
    public void onSwitcherTouchEvent(MotionEvent ev) {
        
        if(mLongPressHelper == null) {
            mLongPressHelper = new CheckLongPressHelper(mWorkspace);            
        }

        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            mLongPressHelper.cancelLongPress();
        } else if(mLongPressHelper.hasPerformedLongPress()) {
            mLongPressHelper.cancelLongPress();
        }
        
        if(isInSwitcherAnimation() == true ||
           ev.getPointerCount() >= 2) {
            mWorkspace.mLastMotionX = ev.getX();
            mWorkspace.mLastMotionY = ev.getY();
            if(mLauncher.getDragController().isDragging() == true) {
                return;
            } 
            
            if(ev.getPointerCount() >= 2) {
                if(mSwitcherDownIndex != -1) {
                    mSwitcherDownIndex = -1;
                    mWorkspace.invalidate();
                }
            }
            
            return;
        }
        
        int maxCount = mLauncher.getLauncherHelper().getScreenMaxCount();

        final int action = ev.getAction();

        switch (action) {
            
            case MotionEvent.ACTION_DOWN: {
                
                mLongPressHelper.postCheckForLongPress();
                mWorkspace.mLastMotionX = ev.getX();
                mWorkspace.mLastMotionY = ev.getY();
                mSwitcherDownIndex = findSwitcherLayoutPosition((int)mWorkspace.mLastMotionX, (int)mWorkspace.mLastMotionY, true);
                if(mWorkspace.getPageCount() < maxCount && mSwitcherDownIndex == mWorkspace.getPageCount())
                    mSwitcherAddbutton = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.homescreen_btn_add_desktop_normal);
                mWorkspace.invalidate();
                
                break;
            } 
            case MotionEvent.ACTION_MOVE:
                // When the offset hits a bound, mDownY is rewritten so that the current y maps
                // exactly onto that bound. Dragging back then moves the grid immediately, instead
                // of first making up the overshoot.
                mMoveY = (int) (ev.getY()-mDownY+mMoveY_save);
                if(mMoveY < mMoveY_Min) {
                    mMoveY = mMoveY_Min;
                    mDownY = (int) (ev.getY()-mMoveY+mMoveY_save);
                } else if(mMoveY > mMoveY_Max) {
                    mMoveY = mMoveY_Max;
                    mDownY = (int) (ev.getY()-mMoveY+mMoveY_save);
                }
    
                mWorkspace.mLastMotionX = ev.getX();
                mWorkspace.mLastMotionY = ev.getY();
    
                int newIndex = findSwitcherLayoutPosition((int)mWorkspace.mLastMotionX, (int)mWorkspace.mLastMotionY, true);
                
                if(mSwitcherDownIndex != newIndex) {      
                    mWorkspace.cancelLongPress();
                    if(mWorkspace.getPageCount() < maxCount && mSwitcherDownIndex == mWorkspace.getPageCount())
                        mSwitcherAddbutton = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.homescreen_btn_add_desktop_normal);
                    mSwitcherDownIndex = -1;
                }
                mWorkspace.invalidate();
                break;
                
            case MotionEvent.ACTION_UP: {
                mWorkspace.mLastMotionX = ev.getX();
                mWorkspace.mLastMotionY = ev.getY();
                mSwitcherAddbutton = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.homescreen_btn_add_desktop_normal);
                mWorkspace.invalidate();
                mLongPressHelper.cancelLongPress();
                break;
            }
                
            case MotionEvent.ACTION_CANCEL:
                
                mWorkspace.mLastMotionX = ev.getX();
                mWorkspace.mLastMotionY = ev.getY();
                mSwitcherAddbutton = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.homescreen_btn_add_desktop_normal);
            
                mLongPressHelper.cancelLongPress();
                break;
                
            default:break;
        }
        mWorkspace.onTouchEvent_switcher(ev);
    }

    /**
     * The title and Done view is inflated and added to the launcher only once; later openings just
     * make the title visible again.
     */
    void prepareSwitcherView() {
        if(mIsSwitcherViewAdded == false) {
            mSwitcherView = View.inflate(mContext, R.layout.canvermanager, null);
            mLauncher.addSwitcherView(mSwitcherView);
        
            mSwitcherTitleLayout = (RelativeLayout)mSwitcherView.findViewById(R.id.canvas_manager_title);
            mDoneButton = (ImageView)mSwitcherView.findViewById(R.id.cs_done);
            setDoneButton();
        
            mIsSwitcherViewAdded = true;
        } else {
            startSwitcherDescriptionAnimation(true);
        }
    }
    
    /**
     * Done closes the switcher onto the default screen and ignores presses while an animation
     * runs. The state is set to PRE_SWITCHER_FADEOUT first, and hideSwitcher then takes its
     * non-pinch path.
     */
    void setDoneButton() {
        if(mDoneButton != null)
        mDoneButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                if(isInSwitcherAnimation())
                    return;
                mLauncher.setSpringLoadedState(Launcher.SpringLoadedState.SPRING_LOADED_PRE_SWITCHER_FADEOUT);
                mWorkspace.setCurrentPage(Launcher.DEFAULT_SCREEN);
            
                mWorkspace.snapToPage(Launcher.DEFAULT_SCREEN);
                
                hideSwitcher(false);
            }
        });
    }

    public void startSwitcherDescriptionAnimation(boolean show) {
        if(mSwitcherTitleLayout != null) {
            if(show)
                mSwitcherTitleLayout.setVisibility(View.VISIBLE);
            else
                mSwitcherTitleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The order matters here. The old resting positions are saved before the layout is rebuilt for
     * the new page count. The Param table is then replaced, because its size is fixed at the page
     * count plus one. Finally, fresh params are computed and the add animation slides the pages
     * from the saved positions.
     */
    public void updateSwitcherForAddAction() {
        
        restorePreviousXYForADD();
        mSwitcherLayoutInfo.updateLayout(mWorkspace.getPageCount(), mWorkspace.mCurrentPage);
        mSwitcherTransParam.clearParamList();
        mSwitcherTransParam = null;
        mSwitcherTransParam = new TransformationParam(mWorkspace.getPageCount()+1);
        setSwitcherLayoutParams_preFadein();
        startSwitcherAddAnimation();
    }

    /**
     * Saves, before a page is deleted, where each remaining page is resting. k skips the deleted
     * index, so entry i describes the page that will be at index i afterwards, and x is shifted by
     * gap page scrolls to follow the change of current page. For example, with four pages, index 1
     * deleted and gap 0, entries 0, 1 and 2 take the to positions of params 0, 2 and 3. The arrays
     * are reallocated only when they are too short.
     */
    public void restorePreviousXY(int index, int gap) {
        int childCnt = mWorkspace.getPageCount();
        if(mPreviousToX == null || mPreviousToX.length < childCnt) {
            mPreviousToX = null;
            mPreviousToX = new int[childCnt];
        }
        if(mPreviousToY == null || mPreviousToY.length < childCnt) {
            mPreviousToY = null;
            mPreviousToY = new int[childCnt];
        }
        int k = 0;
        for(int i = 0 ; i < childCnt ; i++) {
            if(i == index)
                k++;
            Param param = mSwitcherTransParam.getParam(k);
            if(param != null) {
                mPreviousToX[i] = param.toX + mWorkspace.getScrollForPage(1)*gap;
                mPreviousToY[i] = param.toY;
            }
            k++;
        }
        
    }

    /**
     * Saves each page's resting to position before an add changes the layout. The arrays are
     * reallocated only when they are too short.
     */
    public void restorePreviousXYForADD() {
        int childCnt = mWorkspace.getPageCount();
        if(mPreviousToX == null || mPreviousToX.length < childCnt) {
            mPreviousToX = null;
            mPreviousToX = new int[childCnt];
        }
        if(mPreviousToY == null || mPreviousToY.length < childCnt) {
            mPreviousToY = null;
            mPreviousToY = new int[childCnt];
        }
        
        for(int i = 0 ; i < childCnt ; i++) {
            Param param = mSwitcherTransParam.getParam(i);
            if(param != null) {
                mPreviousToX[i] = param.toX;
                mPreviousToY[i] = param.toY;
            }
        }
    }

    
    /**
     * Chooses the current page for after a deletion and then records the old positions. Deleting
     * the current page moves to (count-1)/2 with the count taken before removal, which is the
     * middle of the remaining pages. Deleting an earlier page lowers the current page by one, and
     * deleting a later page leaves it alone. The resulting change is the gap passed to
     * restorePreviousXY; for example, with 5 pages, current 3 and page 1 deleted, the current page
     * becomes 2 and the gap is -1.
     */
    public void changeCurrentScreen(final int dragViewIndex) {
        
        final int previousPage = mWorkspace.mCurrentPage;
            
        int aniGap = 0;
        if((mWorkspace.mCurrentPage == dragViewIndex) || (mWorkspace.mCurrentPage > dragViewIndex)) {
            if((mWorkspace.mCurrentPage == dragViewIndex))
                mWorkspace.setCurrentPage((mWorkspace.getPageCount()-1)/2);
            else
                mWorkspace.setCurrentPage(mWorkspace.mCurrentPage-1);
            
            aniGap = mWorkspace.mCurrentPage - previousPage;
        }
        
        restorePreviousXY(dragViewIndex, aniGap);
    }
    
    /**
     * Resolves a page drag in SWITCHER state. A drop on DeleteDropTarget removes the page in this
     * order: pick the new current page and save the old positions, remove the page and adjust the
     * default, save the shifted items again, rebuild the layout and params, then animate.
     * InfoDropTarget makes the dragged page the default and shows it again. Any other failed drop
     * puts the page back at the last vacant slot, unless a fade-out is running.
     */
    public void onDropCompleted(View target, boolean success) {

        if(mLauncher.getSpringLoadedState().equals(Launcher.SpringLoadedState.SPRING_LOADED_SWITCHER)) {
            if(target instanceof DeleteDropTarget) {
                
                final int tmpDragViewIndex = mSwitcherDownIndex;
    
                changeCurrentScreen(tmpDragViewIndex);

                removeScreenForSwitcher(tmpDragViewIndex, true);
                updateDBItems_forRemove(tmpDragViewIndex);
                mSwitcherLayoutInfo.updateLayout(mWorkspace.getPageCount(), mWorkspace.mCurrentPage);
                setSwitcherLayoutParams_preFadein();
                startSwitcherDeleteAnimation();

                mSwitcherDownIndex = -1;

            } else if(target instanceof InfoDropTarget) {

                setDefaultScreen(mSwitcherDownIndex);
                mWorkspace.getPageAt(mSwitcherDownIndex).setAlpha(1.0f);
                
                setSwitcherLayoutParams_preFadein();                
                mSwitcherDownIndex = -1;
                mWorkspace.invalidate();
                
                mLauncher.getLauncherHelper().showToastMessage(R.string.panel_delete_6, -1);
                
            } else if(success == false) {
                if(mAnimationType != 2) {
                    dropSwitcher(mLastVacantPostion);
                }
            }
        } else if(mLauncher.getSpringLoadedState().equals(Launcher.SpringLoadedState.SPRING_LOADED_SWITCHER)){
            if(success == false) {
                if(mAnimationType != 2) {
                    dropSwitcher(mLastVacantPostion);
                }
            }
        }        
    }
    
    /**
     * Turns pinch gestures into switcher transitions. A pinch's direction is fixed when its span
     * first changes by more than pinchStartValue: 0 for closing, 1 for spreading. Later events
     * record the latest direction in pinchType_end. Closing from INIT opens the switcher and then
     * drives fade-in progress; spreading in the switcher starts closing and drives fade-out
     * progress. onScaleEnd commits or cancels according to the last direction.
     */
    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        float firstSpan = 0;
        float secondSpan = 0;
        boolean isFirstTime = false;
        int pinchType_start = -1;
        int pinchType_end = -1;
        boolean passThisPinch = false;
        int beginX;
        int beginY;
        
        public ScaleListener() {
            
        }
        
        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            if(passThisPinch == true) {
                return true;
            }
            
            int pinchGap = 0;
            int value = 0;
            
            // For example, with firstSpan 600 and a current span of 585, the change of 15 exceeds
            // 10, so the pinch is recorded as closing (type 0).
            pinchGap = (int) (detector.getCurrentSpan()-firstSpan);
            value = pinchGap < 0 ? pinchGap*-1 : pinchGap;
            
            if(value > pinchStartValue && isFirstTime == true) {
                isPinch = true;
                secondSpan = detector.getCurrentSpan();
                float gap = secondSpan - firstSpan;
                if(gap < 0)    pinchType_start = 0;
                else pinchType_start = 1;
            
            } else if(isFirstTime == false){
                
                float currentSpan = detector.getCurrentSpan();
                if((currentSpan - secondSpan) < 0)
                    pinchType_end = 0;
                else pinchType_end = 1;
                secondSpan = currentSpan;
            }
            
            if(pinchType_start == 0) {
                // The switcher opens only if the workspace is not mid-scroll, or is within 10 px
                // of the current page. The page nearest the screen centre is made current first
                // and any scroll is ended, so the switcher opens on that page.
                if(isFirstTime == true && mLauncher.getSpringLoadedState().equals(Launcher.SpringLoadedState.SPRING_LOADED_INIT) &&
                   ( !mWorkspace.isPageMoving() || !(Math.abs(mWorkspace.getScroller().getCurrX() - mWorkspace.getPageAt(mWorkspace.getCurrentPage()).getX()) > 10)) ) {
                    int current = mWorkspace.getPageNearestToCenterOfScreen();
                    if(current != mWorkspace.getCurrentPage()) {
                        mWorkspace.setCurrentPage(mWorkspace.getPageNearestToCenterOfScreen());
                        mWorkspace.snapToPage(mWorkspace.mCurrentPage, 0);
                    }
                    if(mWorkspace.isPageMoving()) {
                        mWorkspace.mTouchState = Workspace.TOUCH_STATE_REST;
                        mWorkspace.mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                        mWorkspace.pageEndMoving();
                    }
                    mWorkspace.hideOutlines();
                    showSwitcher(true, true);
                    if(mLauncher.isLauncherOptionMenuOpened()) {
                        mLauncher.hideLauncherOptionMenu(true);
                    }
                } else if(mLauncher.getSpringLoadedState().equals(Launcher.SpringLoadedState.SPRING_LOADED_PRE_SWITCHER_FADEIN) && detector.getCurrentSpan() > pinch_min && firstSpan > (pinchStartValue+pinch_min)) {
                    if(detector.getCurrentSpan() > firstSpan) firstSpan = detector.getCurrentSpan();
                    multiValue = (detector.getCurrentSpan() - pinch_min) / (firstSpan-pinchStartValue - pinch_min);
                    if(multiValue > 1.0f) multiValue = 1.0f;
                    mWorkspace.invalidate();
                }
                isFirstTime = false;
            } else if(pinchType_start == 1) {
                // Fade-out progress is the span's growth divided by the room left up to the
                // diagonal; firstSpan is lowered if the fingers close past where they started. For
                // example, with firstSpan 500 and pinch_max 2202, a span of 1000 gives 500/1702 ≈
                // 0.29.
                if(mLauncher.getSpringLoadedState().equals(Launcher.SpringLoadedState.SPRING_LOADED_PRE_SWITCHER_FADEOUT) && detector.getCurrentSpan() < pinch_max && detector.getCurrentSpan() > pinch_min) {
                    if(detector.getCurrentSpan() < firstSpan) firstSpan = detector.getCurrentSpan();
                    multiValue = (detector.getCurrentSpan() - firstSpan)/(pinch_max-firstSpan);
                    if(multiValue <= 0.0f) multiValue = 0.0f;
                    mWorkspace.invalidate();
                } else if(mLauncher.getSpringLoadedState() == Launcher.SpringLoadedState.SPRING_LOADED_SWITCHER && detector.getCurrentSpan() < pinch_max && detector.getCurrentSpan() > pinch_min) {

                    // The slot under the pinch's starting focus becomes the current page, so that
                    // page is the one that expands to full screen. preCloseSwitcher then enters
                    // PRE_SWITCHER_FADEOUT, so later events take the branch above.
                    int index = findSwitcherLayoutPosition(beginX + (int)mWorkspace.getPageAt(0).getX(), beginY + (int)mWorkspace.getPageAt(0).getY(), false);
                    if(index != -1)
                        mWorkspace.setCurrentPage(index);

                    multiValue = (detector.getCurrentSpan() - firstSpan)/(pinch_max-firstSpan);

                    preCloseSwitcher();
                    mSwitcherDownIndex = -1;
                }
                isFirstTime = false;

            }
            return super.onScale(detector);
        }

        /**
         * Puts every workspace child on a hardware layer first. A pinch starting within 300 ms of
         * the last one's end is marked to be ignored by onScale and onScaleEnd. Otherwise, this
         * records the starting span and focus and resets the direction.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            
            for (int i = 0; i < mWorkspace.getChildCount(); i++) {
                CellLayout cl = (CellLayout)mWorkspace.getChildAt(i);
                if(cl.getLayerType() != View.LAYER_TYPE_HARDWARE) {
                    cl.enableHardwareLayer(true);
                }
            }

            int timeInterval = (int)(System.currentTimeMillis() - pinchEnd_time);
            if(pinchEnd_time == 0 || timeInterval >= pinchMotion_gap) {
                passThisPinch = false;
                if(HomeSettingsInfo.USE_LIVE_ICON == true) {
                    mLauncher.getLauncherHelper().stopLiveIconAnimation(-1, false, 0);
                }
                pinchType_start = -1;
                isFirstTime = true;
                firstSpan = detector.getCurrentSpan();
                beginX = (int) detector.getFocusX();
                beginY = (int) detector.getFocusY();
                return super.onScaleBegin(detector);
            }
            passThisPinch = true;
            return true;
        }

        /**
         * A pinch that never passed the threshold ends here without effect. Otherwise,
         * pinchEnd_time starts the 300 ms guard against clicks and new pinches, and the direction
         * of the final movement decides the outcome. A closing pinch that ends with a spread
         * cancels the opening; otherwise the opening completes with the fade-in. A spreading pinch
         * that ends with a close cancels the closing; otherwise the switcher hides.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

            if(pinchType_start == -1)
                return;
            mSwitcherAddbutton = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.homescreen_btn_add_desktop_normal);
            isPinch = false;
            
            pinchEnd_time = (int)System.currentTimeMillis();
            
            if(passThisPinch != true) {
                if(pinchType_start == 0 && mLauncher.getSpringLoadedState().equals(Launcher.SpringLoadedState.SPRING_LOADED_PRE_SWITCHER_FADEIN)) {
                    if(pinchType_end == 1)
                        cancelShowSwitcher();
                    else showSwitcher(true, false);
                    multiValue = 1.0f;
                } else if(pinchType_start == 1 && mLauncher.getSpringLoadedState().equals(Launcher.SpringLoadedState.SPRING_LOADED_PRE_SWITCHER_FADEOUT)) {
                    if(pinchType_end == 0)
                        cancelCloseSwitcher();
                    else hideSwitcher(true);
                    multiValue = 1.0f;
                }

                pinchType_start = -1;

                super.onScaleEnd(detector);
            }
        }

    }


    /**
     * Runs writeScreensInfo on AsyncTask's background thread; the synchronized block locks the
     * task instance.
     */
    private class ScreenInfoAsyncTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            synchronized (this) {
                writeScreensInfo();
                return 0;
            }
        }

    }


}
