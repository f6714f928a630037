/*
 * Shows a strip of selectable items for choosing either a screen transition effect (mode 0) or a
 * transition speed (mode 1), built from an XML resource and driven through the ObjectTray hooks
 * initValue, createTray, animationOpen, animationClose and setLayout. A click, or Enter or DPAD
 * center routed through dispatchKeyEvent, sets mSelectedIndex. selectItem then writes that index
 * to the launchersettings.preferences store, mirrors it to the workspace's settings manager, and
 * previews it with simulateTransition, which snaps the workspace to a neighbouring page and back.
 * mTrayMode is static and every constructor resets it to -1, so setTrayMode must be called after
 * construction and before sizing or loading. While it is -1, initValue leaves item sizes untouched
 * and loadTrayItemsLayout only logs. Item views are appended to mArrImageController in XML order,
 * so a list index, a stored preference index and the speed label slots 0 to 3 all refer to the
 * same item.
 */
package com.almero.launcher3;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.util.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TransitionTray extends ObjectTray {
    /**
     * System font scale, read in initValue and used by createItemLayout to size the title text
     * height.
     */
    private float mSystemFontRatio;
    /**
     * Display density, used to convert the dp constants in createItemLayout to pixels.
     */
    private float mResMultiplier;
    /**
     * Index into mArrImageController of the highlighted item; it drives the highlight in
     * animationOpen and the page chosen by setCurrentPageValue.
     */
    private int mSelectedIndex;
    /**
     * Static, so it is shared by every instance: 0 selects effect items, 1 selects speed items,
     * and -1 means not set yet.
     */
    private static int mTrayMode;
    /**
     * Item data parsed from XML; loadTrayItems clears and refills it on each load.
     */
    private ArrayList<TransitionItemInfo> mArrItemInfos = new ArrayList<TransitionItemInfo>();
    private boolean mIsOpened = false;

    /**
     * Holds the effect and speed indexes, the custom-set flag and the custom speed that selectItem
     * and simulateTransition read and write.
     */
    private SharedPreferences mEffectPref;
    private SharedPreferences.Editor mEditor;

    private Workspace mWorkspace;

    /**
     * Set when a key-down is handled, so dispatchKeyEvent swallows the matching key-up exactly
     * once.
     */
    private boolean mIsConsumedFocus = false;

    /**
     * Kept in a field so the delayed return snap in simulateTransition uses the same duration as
     * the outward snap.
     */
    private int mSnapDuration = 0;
    /**
     * Stretches each preview duration, for example 350 ms becomes 507 ms after the int cast.
     */
    private float CORRECT_DURATION = 1.45f;

    /**
     * The cast below requires the context to be a Launcher activity. Resetting the static mode
     * here also resets it for any other live tray.
     */
    public TransitionTray(Context context) {
        super(context);
        mTrayMode = -1;
        mLauncher = (Launcher)context;

        mEffectPref = context.getSharedPreferences("launchersettings.preferences", Context.MODE_PRIVATE);
        mEditor = mEffectPref.edit();
    }

    public TransitionTray(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLauncher = (Launcher)context;
        mTrayMode = -1;

        mEffectPref = context.getSharedPreferences("launchersettings.preferences", Context.MODE_PRIVATE);
        mEditor = mEffectPref.edit();
    }

    /**
     * defStyle is ignored; this delegates to the two-argument constructor.
     */
    public TransitionTray(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    @Override
    protected void initValue() {

        DisplayMetrics display = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(display);

        Resources res = getContext().getResources();

        boolean is_Portrait = isPortrait();

        mTrayWidth = is_Portrait ? getScreenWidth() : res.getDimensionPixelSize(R.dimen.tray_width);
        mTrayHeight = is_Portrait ? res.getDimensionPixelSize(R.dimen.tray_width) : getScreenHeight();

        // Only modes 0 and 1 set item size and count; with mode -1 the values from a previous call
        // or the superclass remain.
        if(mTrayMode == 0){
            mTrayItemWidth = is_Portrait ? res.getDimensionPixelSize(R.dimen.tray_item_width)
                                                    : res.getDimensionPixelSize(R.dimen.tray_width);
            mTrayItemHeight = is_Portrait ? res.getDimensionPixelSize(R.dimen.tray_width)
                                                    : res.getDimensionPixelSize(R.dimen.tray_item_width);
            mTrayItemCount = res.getInteger(R.integer.tray_item_count);

        } else if(mTrayMode == 1){
            mTrayItemWidth = is_Portrait ? res.getDimensionPixelSize(R.dimen.tray_setting_item_width)
                                                    : res.getDimensionPixelSize(R.dimen.tray_width);
            mTrayItemHeight = is_Portrait ? res.getDimensionPixelSize(R.dimen.tray_width)
                                                    : res.getDimensionPixelSize(R.dimen.tray_setting_item_width);
            mTrayItemCount = res.getInteger(R.integer.tray_setting_item_count);
        }

        mTrayIconLeft = 0;
        mTrayIconTop = res.getDimensionPixelSize(R.dimen.tray_icon_top);

        Drawable drawableArrow = res.getDrawable(R.drawable.quick_icon_arrow_normal);
        mArrowButtonWidth = drawableArrow.getIntrinsicWidth();
        mArrowButtonHeight = drawableArrow.getIntrinsicHeight();

        // Centers the arrow across the tray's height, for example (100 - 40) / 2 = 30.
        mTrayArrowTopMargin = (mTrayHeight - mArrowButtonHeight)/2;
        mTrayArrowLeftMargin = res.getDimensionPixelSize(R.dimen.tray_arrow_margin);

        mItemHeight = mTrayItemHeight;
        // A page holds two rows of mTrayItemCount items.
        mMaxItemsInPage = mTrayItemCount*2;

        if(is_Portrait){
            // Splits the leftover length into one gap per item, with integer truncation: a width
            // of 1080, an item of 200 and a count of 5 give (1080 - 1000) / 5 = 16, so the
            // interval is 216.
            mItemGap = ((mTrayWidth - mTrayItemWidth*mTrayItemCount)/(mTrayItemCount));
            mItemInterval = mTrayItemWidth + mItemGap;
            mTrayMaxMoveValue = mTrayHeightExtention - mTrayHeight;
        } else {
            mItemGap = ((mTrayHeight - mItemHeight*mTrayItemCount)/(mTrayItemCount));
            mItemInterval = mItemHeight + mItemGap;
            mTrayMaxMoveValue = mTrayHeightExtention - mTrayWidth;
        }

        int finalStatusbarHeight = res.getDimensionPixelSize(R.dimen.statusBarHeight);
        // Both limits are measured from the parent's current height plus the status bar, so the
        // parent must already be laid out. The extended height gives the smaller top.
        mTrayMaxTop = getTrayParentView().getHeight() + finalStatusbarHeight - mTrayHeightExtention;
        mTrayMinTop = getTrayParentView().getHeight() + finalStatusbarHeight - mTrayHeight;

        mTouchOffset = res.getDimensionPixelSize(R.dimen.tray_touch_offset);
        mMoveInterval = res.getDimensionPixelSize(R.dimen.tray_move_interval);
        mAniItemCount = mTrayItemCount + 2;
        mTrayButtonTouchArea = 0;

        mSystemFontRatio = res.getConfiguration().fontScale;
        mResMultiplier =  res.getDisplayMetrics().density;
    }

    @Override
    protected void createTray() {
        // mState moves from 0 while building to 1 once built. animationOpen sets 2 and later 4,
        // and animationClose returns it to 1.
        mState = 0;

        super.createTray();

        mIsTrayTop = true;

        // Depends on mTrayMode, so setTrayMode must come first.
        loadTrayItemsLayout();
        setWorkSpaceScrollingClick(true);
        // Stays hidden until the tray is opened.
        this.setVisibility(View.INVISIBLE);
        mIsCreated = true;
        mState = 1;

        // Uses mSelectedIndex, so a selection set before creation decides the starting page.
        setCurrentPageValue();
        mIsUsingLocator = false;
    }

    @Override
    protected void openTray(Object itemInfo) {
        super.openTray(itemInfo);
        mIsOpened = true;

    }

    @Override
    protected void animationOpen() {
        requestLayout();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mState == 2){
                    mState = 4;
                }
            }
        }, 200);

        visibleAllItem();

        // mSelectedIndex must lie within mArrImageController, or get throws.
        setItemSelected(mArrImageController.get(mSelectedIndex), true);

        // When reopening (mSaveReopen), the open animation is skipped and the flag is cleared so
        // the next open animates again.
        if(!mSaveReopen){
            mTrayAnim.startOpenMenuAnimation();
        }

        mSaveReopen = false;

        setVisibleArrowButton(mLeftArrowButton, true);
        setVisibleArrowButton(mRightArrowButton, true);
        checkArrowButtonVisible();
        mState = 2;
    }

    protected void setCurrentPageValue(){
        if(mTrayItemCount == 0 ) return;

        // The page is 1-based, index / items per row plus one: with 4 per row, index 5 gives 2,
        // index 4 gives 2 and index 0 gives 1. The zero check avoids division by zero.
        int page= mSelectedIndex/mTrayItemCount + 1;

        setCurrentPage(page);
    }

    @Override
    public void closeTray(boolean enterEditMode) {
        super.closeTray(enterEditMode);

        mIsOpened = false;
    }

    @Override
    protected void animationClose() {

        if(mState == 2){
            if(mOpenAnimator != null && mOpenAnimator.isStarted()){
                mOpenAnimator.cancel();
            }

        }

        if(mOpenAnimator != null){
            mOpenAnimator.removeAllListeners();
        }

        mOpenAnimator = null;

        closeAniEnd();
        this.setVisibility(INVISIBLE);

        if(mIsTrayTop){
            mTrayLayout1Depth.setVisibility(View.INVISIBLE);
        } else {
            mTrayLayout2Depth.setVisibility(View.INVISIBLE);
        }
        mState = 1;
    }


    /**
     * Parses a document whose root is trayitems. Every start tag nested below the root becomes one
     * item with the Favorite title and icon attributes. The loop stops at the root's end tag (same
     * depth) or at end of document. A parse or IO error is logged, and the items read so far are
     * kept. Each element needs a title resource, because getString(-1) throws.
     */
    private void loadTrayItems(int resId){
        mArrItemInfos.clear();
        Context context = getContext();

        XmlResourceParser parser = null;
           try  {
                parser = context.getResources().getXml(resId);
                   AttributeSet attrs = Xml.asAttributeSet(parser);
                   XmlUtils.beginDocument(parser, "trayitems");

                   final int depth = parser.getDepth();

                   int type;
                   while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
                           && type != XmlPullParser.END_DOCUMENT) {

                       if (type != XmlPullParser.START_TAG) {
                           continue;
                       }

                       TypedArray a = context.obtainStyledAttributes(attrs,
                               R.styleable.Favorite);

                       TransitionItemInfo transtionItemInfo = new TransitionItemInfo();
                       int titleResId = a.getResourceId(R.styleable.Favorite_title, -1);
                       transtionItemInfo.title = context.getString(titleResId);
                       transtionItemInfo.icon = a.getDrawable(R.styleable.Favorite_icon);
                       // TypedArray instances are pooled and must be recycled after use.
                       a.recycle();

                       mArrItemInfos.add(transtionItemInfo);
                    }
            } catch (XmlPullParserException e) {
                Log.w("TransitionSettingTray", "Got exception parsing Tray Item.", e);
            } catch (IOException e) {
                Log.w("TransitionSettingTray", "Got exception parsing Tray Item.", e);
            } finally {
                // The parser is closed on every path, including after an exception.
                if (parser != null) parser.close();
            }
    }

    @Override
    protected void loadTrayItemsLayout(Object parentItemInfo) {

        if(mTrayMode == 0){
            loadTrayItems(R.xml.tray_screen_transition);
        } else if(mTrayMode == 1){
            loadTrayItems(R.xml.tray_transition_speed);
        } else {
            Log.e("TransitionSettingTray", "loadTrayItemsLayout() mTrayMode not initialize : "+mTrayMode);
            return;
        }

        if(mIsTrayTop || parentItemInfo == null){
            ArrayList<TransitionItemInfo> list = mArrItemInfos;

            // createItemLayout appends to mArrImageController, so it is cleared first to keep
            // indexes matching item order.
            mArrImageController.clear();

            trayRemoveAllViews(mTrayItemGroup);
            for (int i = 0; i < list.size(); i++) {
                TransitionItemInfo trayItem = list.get(i);
                RelativeLayout layout = createItemLayout(trayItem);

                if(!mIsTrayTop && parentItemInfo != null){
                    mTrayItemGroup2Depth.addView(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                } else {
                    mTrayItemGroup.addView(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

                }
            }

            // Speed labels fill slots 0 to 3, so the speed XML must yield at least four items.
            if(mTrayMode == 1){
                setSpeedText();
            }
        }

    }

    /**
     * Builds one item view with its icon and title. The text height is 33 dp in portrait and 20 dp
     * in landscape, scaled by font scale and density; a font scale of 1.0 at density 3.0 in
     * portrait gives 99 px. The title wraps to two lines only in portrait and only when it
     * contains a newline. The view is appended to mArrImageController and tagged with its item
     * info.
     */
    private RelativeLayout createItemLayout(TransitionItemInfo iteminfo) {
        RelativeLayout layout = (RelativeLayout)LayoutInflater.from(getContext()).inflate(R.layout.transition_item_layout, null, false);

        TextView tv = (TextView)layout.findViewById(R.id.tray_item_name);
        ImageView iv = (ImageView)layout.findViewById(R.id.universe_app_icon);
        TextView speed_tv = (TextView)layout.findViewById(R.id.transition_speed_info);

        Drawable drawable = iteminfo.icon;
        if(iv != null) iv.setImageDrawable(drawable);
        if(tv != null) tv.setText(iteminfo.title);
        if(speed_tv != null) speed_tv.setTextColor(getResources().getColorStateList(R.color.transition_controller_speed_text_color));

        boolean isTextTwoLine = iteminfo.title.toString().contains("\n");
        int textViewHeight = (int)((isPortrait() ? 33.0F : 20.0F)*mSystemFontRatio * mResMultiplier);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mTrayItemWidth, textViewHeight);
        tv.setLayoutParams(lp);
        tv.setSelected(true);
        if(isPortrait()){
            tv.setMaxLines(2);
        } else {
            tv.setSingleLine();
        }
        if(!isTextTwoLine) tv.setSingleLine();
        tv.setEllipsize(TextUtils.TruncateAt.END);

        if(!isPortrait()){
            // Centers a 48 dp icon plus the text within one interval: an interval of 216, density
            // 2 (96 px) and text 40 give (216 - 96 - 40) / 2 = 40.
            int itemTopPaddingLand = (int)(mItemInterval - 48*mResMultiplier - textViewHeight)/2;
            layout.setPadding(0, itemTopPaddingLand, 0, 0);
        }

        mArrImageController.add(layout);

        layout.setTag(iteminfo);

        layout.setOnTouchListener(this);
        layout.setOnLongClickListener(this);
        layout.setClickable(true);
        layout.setFocusable(true);

        return layout;
    }

    @Override
    protected void createBackground() {

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


        mTrayLayout1Depth = (RelativeLayout)LayoutInflater.from(getContext()).inflate(R.layout.tray_background_layout, null);
        mTrayLayout1Depth.setLayoutParams(params);

        ImageView bgView1 = (ImageView)mTrayLayout1Depth.findViewById(R.id.tray_background_view);

        if(bgView1 != null) bgView1.setOnTouchListener(this);

        if(bgView1 != null && mTrayBackground != null) bgView1.setBackground(mTrayBackground);


        mTrayLayout2Depth = (RelativeLayout)LayoutInflater.from(getContext()).inflate(R.layout.tray_background_layout, null);
        mTrayLayout2Depth.setLayoutParams(params);

        ImageView bgView2 = (ImageView)mTrayLayout2Depth.findViewById(R.id.tray_background_view);
        if(bgView2 != null) bgView2.setOnTouchListener(this);
        if(bgView2 != null && mTrayBackground != null) bgView2.setBackground(mTrayBackground);


        mTrayItemGroup = (RelativeLayout)LayoutInflater.from(getContext()).inflate(R.layout.tray_items_layout, null);
        mTrayItemGroup.setLayoutParams(params);

        mTrayItemGroup2Depth = (RelativeLayout)LayoutInflater.from(getContext()).inflate(R.layout.tray_items_layout, null);
        mTrayItemGroup2Depth.setLayoutParams(params);

        mTrayLayout1Depth.addView(mTrayItemGroup);
        mTrayLayout2Depth.addView(mTrayItemGroup2Depth);
    }

    private void setItemSelected(View v, boolean enable) {

        // Null and non-RelativeLayout views are ignored.
        if(v == null || !(v instanceof RelativeLayout)) return;

        RelativeLayout child = (RelativeLayout)v;


        if(enable){
            child.setSelected(true);
        } else {
            child.setSelected(false);
        }

    }

    @Override
    protected void setLayout(Object obj) {

        if(obj != null){
            mTrayLayout2Depth.setVisibility(View.VISIBLE);

            if(mSaveReopen){
                mIsTrayTop = false;
                loadTrayItemsLayout(obj);
                setPageValues(mIsTwoLines);
                mTrayAnim.setArrList(mArrImageController2Depth);
            }


        } else {

            mIsTrayTop = true;
            mTrayLayout1Depth.setVisibility(View.VISIBLE);

            if(mSaveFirstIndex > -1){
                int firstItemIndex =  getIconCorrectionIndex(mSaveFirstIndex);
                setPageValues(mIsTwoLines, firstItemIndex);
            } else {
                setPageValues(mIsTwoLines);
            }

            m2DepthCurrentPage = -1;
            mTrayAnim.setArrList(mArrImageController);
        }
    }

    /**
     * Because the field is static, this changes the mode for every instance. Call it before
     * createTray.
     */
    public void setTrayMode(int mode){
        mTrayMode = mode;
    }

    /**
     * The custom label in slot 3 is set first. Slots 0, 1 and 2 get the smooth, basic and quick
     * labels.
     */
    private void setSpeedText(){
        Resources res = getResources();


        boolean isCustomSet = mEffectPref.getBoolean("screentransitioncustomset", false);
        changeCustomIcon(!isCustomSet, getCustomDisplaySpeed());


        String smoothSpeed = res.getString(R.string.transition_speed_smooth);
        String basicSpeed = res.getString(R.string.transition_speed_basic);
        String quickSpeed = res.getString(R.string.transition_speed_quick);

        setIconSpeedText(basicSpeed, 1);
        setIconSpeedText(quickSpeed, 2);
        setIconSpeedText(smoothSpeed, 0);

    }

    private void setIconSpeedText(String speed, int index){

        TextView tv = (TextView)mArrImageController.get(index).findViewById(R.id.transition_speed_info);

        if(tv != null){
            tv.setText(speed);
        }

    }

    /**
     * Maps a duration in ms to a display number as |d - 600| / 5: 350 gives 50, 100 gives 100, 600
     * gives 0 and 0 gives 120.
     */
    protected int getDisplaySpeed(int speedFromTransition){

        int currentValFromZero = Math.abs(speedFromTransition - 600);
        int maxValFromZero = Math.abs(-500);
        float ratio = (float) maxValFromZero / 100.f;
        return (int) ((float) currentValFromZero / ratio);
    }

    /**
     * Same mapping applied to the stored custom speed. Its default of 0 yields 120, and it returns
     * 0 once releaseMemory has cleared the preferences.
     */
    protected int getCustomDisplaySpeed(){
        int mCurrentDisplaySpeed = 0;

        if(mEffectPref != null){
            int speed = mEffectPref.getInt("screentransitioncustomspeed", 0);
            int currentValFromZero = Math.abs(speed - 600);
            float ratio = (float) Math.abs(-500) / 100.f;
            mCurrentDisplaySpeed = (int) ((float) currentValFromZero / ratio);
        }

         return mCurrentDisplaySpeed;

    }

    /**
     * Shows "C" only when one is true and the current speed index is not 3. Otherwise it shows the
     * number; for example, one true, index 3 and speed 50 show "50". Without a workspace or
     * settings manager, the index is taken as 0.
     */
    public void changeCustomIcon(boolean one, int speed){

        int index = 0;
        if(mWorkspace != null && mWorkspace.getHomeSettingsManager() != null){
            index = mWorkspace.getHomeSettingsManager().getScreenTransitionSpeedIndex();
        }
        String displayStr = (one && index != 3) ? "C" : Integer.toString(speed);
        setIconSpeedText(displayStr, 3);

    }

    public int getTrayMode(){
        return mTrayMode;
    }

    public void setWorkspace(Workspace workspace) {
        mWorkspace = workspace;
    }

    //effect 상태에 따라서 0, 1, 2 => (0 : effect
    //                                             1 : speed, 2 : custom)
    protected void simulateTransition(final int state){
        // Previews a transition by snapping away and back. It clears any running transition and
        // needs at least two pages.
        if(mWorkspace != null){
            mWorkspace.getWorkspaceHelper().getTransition().clearTransition(true, true, true);
            if(mWorkspace.getChildCount() < 2) return;

            int halfWorkspaceCounter = mWorkspace.getChildCount()/2;
            final int currentPage = mWorkspace.getCurrentPage();
            // Picks a neighbour inside the range: with 5 pages the half is 2, so page 2 goes to 3
            // and page 3 goes to 2.
            int index =  mWorkspace.getCurrentPage() <= halfWorkspaceCounter ? currentPage + 1 : currentPage - 1;

            // With exactly two pages the half is 1, so page 1 would map to 2, past the end; the
            // other page is used instead.
            int page = (mWorkspace.getChildCount() == 2) ? (currentPage == 0) ? (currentPage + 1) : (currentPage - 1) : index;

            if(state == 2){
                // Durations before stretching: custom uses the stored speed (default 350); preset
                // index 1 is 350, 2 is 225 and any other is 475; effect mode is 350.
                mSnapDuration = mEffectPref.getInt("screentransitioncustomspeed", 350);
            } else if(state == 1){
                int speedIndex = mEffectPref.getInt("screentransitionspeedindex", 0);
                if(speedIndex == 1){
                    mSnapDuration = 350;
                } else if(speedIndex == 2){
                    mSnapDuration = 225;
                } else {
                    mSnapDuration = 475;
                }
            } else {
                mSnapDuration = 350;
            }

            mSnapDuration = (int)(((float)mSnapDuration)*CORRECT_DURATION);
            mWorkspace.snapToPage(page, false, false, mSnapDuration, false);

            // The return snap is posted after the outward duration so the outward snap can finish
            // first. It reads mSnapDuration when it runs, so a later preview changes it, and it
            // rechecks the workspace because releaseMemory clears it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mWorkspace != null) mWorkspace.snapToPage(currentPage, false, false, mSnapDuration, false);
                }
            }, mSnapDuration);

        } else {
            Toast.makeText(getContext(), "workspace is null ", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {

        if(v instanceof RelativeLayout){

            ArrayList<RelativeLayout> arrImageController = getArrImageController();

            mSelectedIndex = arrImageController.indexOf(v);
            for(int i=0; i<arrImageController.size(); i++){
                if(i != mSelectedIndex){
                    setItemSelected(arrImageController.get(i), false);
                }
            }

            setItemSelected(arrImageController.get(mSelectedIndex), true);
            v.performHapticFeedback(Haptic.BUTTON_CLICK, 1);
            playSoundEffect(SoundEffectConstants.CLICK);

            selectItem(mSelectedIndex);

            mSaveFirstIndex = mSelectedIndex;
        }
    }

    /**
     * Effect mode commits the effect index and previews with the effect duration. Speed mode
     * writes the speed index and commits it in either branch, with the custom flag in the custom
     * branch. Index 3 is the custom slot: it sends the stored custom speed to the settings
     * manager, previews with that duration, refreshes the slot 3 label and shows the speed popup.
     */
    private void selectItem(int mSelectedIndex){

            if(getTrayMode() == 0){
                mEditor.putInt("screentransitioneffectindex", mSelectedIndex);
                mEditor.commit();
                if(mWorkspace != null && mWorkspace.getHomeSettingsManager() != null){
                    mWorkspace.getHomeSettingsManager().setScreenTransitionEffectIndex(mSelectedIndex);
                }
                simulateTransition(0);
            } else if(getTrayMode() == 1){

                mEditor.putInt("screentransitionspeedindex", mSelectedIndex);
                if(mWorkspace != null && mWorkspace.getHomeSettingsManager() != null){
                    mWorkspace.getHomeSettingsManager().setScreenTransitionSpeedIndex(mSelectedIndex);
                }

                if(mSelectedIndex == 3){
                    mEditor.putBoolean("screentransitioncustomset", true);
                    mEditor.commit();

                    if(mWorkspace != null && mWorkspace.getHomeSettingsManager() != null){
                        mWorkspace.getHomeSettingsManager().setScreenTransitionCurrentSpeed(mEffectPref.getInt("screentransitioncustomspeed", 0));
                    }

                    simulateTransition(2);

                    int speed = getCustomDisplaySpeed();
                    changeCustomIcon(false, speed);

                    mWorkspace.getWorkspaceHelper().getTransition().showTransitionEffectPopup(speed);

                } else {
                    mEditor.commit();

                    simulateTransition(1);
                }
            } else {
                Toast.makeText(getContext(), "onClick() NONE STATE", Toast.LENGTH_SHORT).show();
            }
    }

    protected void setSelectedIndex(int index){
        mSelectedIndex = index;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(getVisibility() != View.VISIBLE) return false;

        int action = event.getAction();
        int keyCode = event.getKeyCode();

        if (action == KeyEvent.ACTION_DOWN && ((keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT) || keyCode == KeyEvent.KEYCODE_TAB)) {

            boolean is_Portrait = isPortrait();
            ArrayList<RelativeLayout> imgs = getArrImageController();

            View focusedView = findFocus();

            // When nothing is focused, moving into the tray (down in portrait, right in landscape)
            // focuses the first visible item; other arrows pass through.
            if ((focusedView == null && keyCode != KeyEvent.KEYCODE_TAB)) {

                if((is_Portrait && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) || (!is_Portrait && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)){
                    final int focusedViewIndex = getFirstViewIndex();
                    RelativeLayout nextView = imgs.get(focusedViewIndex);
                    if (nextView != null) {
                        nextView.requestFocus();
                        checkArrowButtonVisible();
                        mIsConsumedFocus = true;
                        return true;
                    }
                } else {
                    return false;
                }

            } else{

                // While a FrameLayout has focus, arrows along the tray's axis are swallowed.
                if((focusedView instanceof FrameLayout) && ((is_Portrait && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) || (!is_Portrait && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)))){
                    mIsConsumedFocus = true;
                    return true;
                }

                if (keyCode >= KeyEvent.KEYCODE_DPAD_UP  && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT) {

                    int direction = getDirectionFromKeyCode(event.getKeyCode());
                    View nextView = focusedView.focusSearch(direction);

                    if(nextView != null){
                        if (nextView instanceof RelativeLayout) {

                            // Uses the position along the tray's axis: an item before 0 scrolls
                            // back (1), and one at or past the tray's length scrolls forward (2).
                            // The key is not consumed, so the framework still moves focus.
                            int nextViewLeft = (is_Portrait) ? nextView.getLeft() : nextView.getTop();

                            if(nextViewLeft < 0){
                                moveLayoutByKeyPad(1);
                            } else if(nextViewLeft >= (is_Portrait ? mTrayWidth : mTrayHeight) ){
                                moveLayoutByKeyPad(2);
                            }
                        } else if(nextView instanceof ShortcutIcon) {

                            // Leaving toward a ShortcutIcon (up in portrait, left in landscape)
                            // returns false but marks the key-up to be swallowed. With looping and
                            // more than one page, the other directions wrap to the last or first
                            // item.
                            if((is_Portrait && keyCode == KeyEvent.KEYCODE_DPAD_UP) || (!is_Portrait && keyCode == KeyEvent.KEYCODE_DPAD_LEFT)){
                                mIsConsumedFocus = true;
                            } else if(mEnableLooping && getMaxPage() > 1) {
                                if (((is_Portrait && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) || (!is_Portrait && keyCode == KeyEvent.KEYCODE_DPAD_UP))) {
                                    mIsConsumedFocus = moveLoopingLayoutByKeyPad(1, true, imgs.size() - 1);
                                    return true;
                                } else if (((is_Portrait && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) || (!is_Portrait && keyCode == KeyEvent.KEYCODE_DPAD_DOWN))) {
                                    mIsConsumedFocus = moveLoopingLayoutByKeyPad(2, true, 0);
                                    return true;
                                }
                            }
                        } else {
                            return false;
                        }
                    } else if(mEnableLooping && getMaxPage() > 1){
                        if (((is_Portrait && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) || (!is_Portrait && keyCode == KeyEvent.KEYCODE_DPAD_DOWN))) {
                            if (getCurrentPage() == getMaxPage()) {
                                mIsConsumedFocus = moveLoopingLayoutByKeyPad(2, true, 0);
                                return true;
                            }
                        } else if (((is_Portrait && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) || (!is_Portrait && keyCode == KeyEvent.KEYCODE_DPAD_UP))) {
                            if (getCurrentPage() == 1) {
                                mIsConsumedFocus = moveLoopingLayoutByKeyPad(1, true, imgs.size() - 1);
                                return true;
                            }
                        }
                    }

                } else if (keyCode == KeyEvent.KEYCODE_TAB) {

                    // TAB cycles within the current screen, and Shift+TAB cycles backward.
                    int direction = event.isShiftPressed() ? View.FOCUS_BACKWARD : View.FOCUS_FORWARD;
                    int focusedViewIndex = getNextFocusViewInCurrentScreen(direction);

                    if (focusedViewIndex != -1){
                        RelativeLayout nextView = imgs.get(focusedViewIndex);
                        nextView.requestFocus();
                        checkArrowButtonVisible();
                    }
                    mIsConsumedFocus = true;
                    return true;
                }
            }
        } else if (action == KeyEvent.ACTION_UP) {
            if(mIsConsumedFocus == true){
                mIsConsumedFocus = false;
                return true;
            }
            if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
                View focusedView = findFocus();
                if(focusedView != null){
                    performHapticFeedback(Haptic.LAUNCHER_SHORTCUT_CLICK, 1);
                    onClick(focusedView);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the next index within the visible range, firstViewIndex to maxCount, where maxCount
     * is the last visible index clipped to the list. For example, first 4, one row of 4 and 10
     * items give 7, so forward from 7 wraps to 4 and backward from 4 wraps to 7. With nothing
     * focused, backward starts at maxCount and forward at first. It returns -1 when the list is
     * empty or the focused view is not an item.
     */
    private int getNextFocusViewInCurrentScreen(int direction){
        int focusedViewIndex = -1;

        final int firstViewIndex = getFirstViewIndex();
        final ArrayList<RelativeLayout> arrImageController = getArrImageController();
        final int maxCount = Math.min((mIsTwoLines ? mMaxItemsInPage : mTrayItemCount) + firstViewIndex - 1, arrImageController.size() - 1);
        if(arrImageController != null && arrImageController.size() != 0){
            View focusedView = findFocus();
            if(focusedView == null){
                focusedViewIndex = direction == View.FOCUS_BACKWARD ? maxCount : firstViewIndex;
            } else {
                focusedViewIndex = arrImageController.indexOf(focusedView);
                if(focusedViewIndex != -1){
                    switch(direction){
                    case View.FOCUS_BACKWARD :
                        focusedViewIndex =  (focusedViewIndex-1 < firstViewIndex) ? maxCount : --focusedViewIndex;
                        break;
                    case View.FOCUS_FORWARD :
                        focusedViewIndex =  (focusedViewIndex+1 > maxCount) ? firstViewIndex : ++focusedViewIndex;
                        break;
                    }
                }

            }
        }

        return focusedViewIndex;
    }


    @Override
    public void releaseMemory() {

        super.releaseMemory();

        if(mTrayItemGroup != null) {
            RecycleUtils.recursiveRecycle(mTrayItemGroup);
            mTrayItemGroup = null;
        }

        if(mArrItemInfos != null) mArrItemInfos.clear();
        mArrItemInfos = null;

        mEditor = null;
        mEffectPref = null;
        mWorkspace = null;

        mLauncher = null;

        RecycleUtils.recursiveRecycle(this);
    }
}
