/*
 * Adapter that backs the secret panel's icon grid with ShortcutInfo items and builds one cell view
 * per app. The constructor requires a Launcher context and, through init, reads display settings
 * and grid dimensions once. getView reuses or inflates a cell, binds the item, styles it in
 * applySecretPanelStyle, and sets visibility during drags and add animations. It also attaches a
 * D-pad handler that pages focus through the grid. updateAppCount writes unread counts into
 * matching items and moveItem reorders them. Every bound view is kept weakly so releaseAll can
 * recycle the cells.
 */
package com.almero.launcher3;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SecretPanelAdapter extends ArrayAdapter<ShortcutInfo>{

    private final IconCache mIconCache;
    private int mCellWidth, mCellHeight;
    private final LayoutInflater mInflater;

    private int mFontColor;
    private float mFontSize;
    private int mTopPadding, mDrawablePadding, mPaddingLeft, mPaddingRight;

    private boolean mTextShadow = false;
    private Launcher mLauncher;
    private LauncherModel mModel;
    private Resources mResources;

    private boolean mbShowIconLabel  = true;
    private boolean mbShowAppIcon = true;

    /**
     * Weak references so this list does not keep cells alive; getView appends one entry per call,
     * so a reused cell is added again each time it is rebound.
     */
    private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();

	/**
	 * The context is cast to Launcher, so any other Context throws ClassCastException here.
	 */
	public SecretPanelAdapter(Context context, ArrayList<ShortcutInfo> apps) {
        super(context, 0, apps);
        mInflater = LayoutInflater.from(context);

        LauncherAppState app = LauncherAppState.getInstance();
        mIconCache = app.getIconCache();

        mLauncher = (Launcher) context;
        mModel = mLauncher.getModel();
        mResources = mLauncher.getResources();

        init();
	}

    private void init(){
        HomeSettingsManager homeSettingsManager = null;

        if(mLauncher != null
                && mLauncher.getLauncherHelper() != null
                && mLauncher.getLauncherHelper().getHomeSettingsManager() != null){

            homeSettingsManager = mLauncher.getLauncherHelper().getHomeSettingsManager();
            // When the apply option is 2, the label and icon flags keep their default of true and
            // the stored settings are ignored.
            if (homeSettingsManager.getIconLabelApplyOption() != 2) {
                mbShowIconLabel = homeSettingsManager.getShowIconLabel();
                mbShowAppIcon = homeSettingsManager.getShowAppIcon();
            }
        }

        boolean bFontsizeLarge = false;
        if (mLauncher != null) {
            bFontsizeLarge = mLauncher.isLargeSystemFontSize();
        }

        int iconSize;
        // Grid style 1 under the flexible grid uses the car_grid dimensions; every other case uses
        // the standard grid ones. Each set has a larger font for large system font sizes.
        if (Launcher.USE_FLEXIBLE_GRID_STYLE && mLauncher != null && 1 == mLauncher.getHomeScreenGridStyle()){
        	mCellWidth = mResources.getDimensionPixelSize(R.dimen.car_grid_cell_width);
        	mCellHeight = mResources.getDimensionPixelSize(R.dimen.car_grid_cell_height);
        	mTopPadding = mResources.getDimensionPixelSize(R.dimen.car_grid_top_padding);
        	mPaddingLeft = mResources.getDimensionPixelSize(R.dimen.car_grid_padding_left);
        	mPaddingRight = mResources.getDimensionPixelSize(R.dimen.car_grid_padding_right);
        	mDrawablePadding = mResources.getDimensionPixelSize(R.dimen.car_grid_drawable_padding);
        	mFontSize = mResources.getDimension(bFontsizeLarge ? R.dimen.car_grid_font_size_large : R.dimen.car_grid_font_size);
        	iconSize = mResources.getDimensionPixelSize(R.dimen.car_grid_icon_size);
        } else {
            mCellWidth = mResources.getDimensionPixelSize(R.dimen.grid_cell_width);
            mCellHeight = mResources.getDimensionPixelSize(R.dimen.grid_cell_height);
            mTopPadding = mResources.getDimensionPixelSize(R.dimen.grid_top_padding);
            mPaddingLeft = mResources.getDimensionPixelSize(R.dimen.grid_padding_left);
            mPaddingRight = mResources.getDimensionPixelSize(R.dimen.grid_padding_right);
            mDrawablePadding = mResources.getDimensionPixelSize(R.dimen.grid_drawable_padding);
            mFontSize = mResources.getDimension(bFontsizeLarge ? R.dimen.grid_font_size_large : R.dimen.grid_font_size);
            iconSize = mResources.getDimensionPixelSize(R.dimen.grid_icon_size);
        }

        // Without a settings manager, the label color stays 0 and the text shadow stays off.
        if(homeSettingsManager != null){
            mFontColor = homeSettingsManager.getIconLabelColor();
            mTextShadow = homeSettingsManager.getShowIconLabelShadow();
        }
        // With labels hidden, the icon is centered vertically; for example a 120 px cell with a 60
        // px icon gives (120-60)*0.5 = 30 px of top padding.
        if(mbShowIconLabel == false)
            mTopPadding = (int)((mCellHeight - iconSize)*0.5f);
    }

    /**
     * Cell size and padding are fixed once init has run; the grid uses them to lay out its cells.
     */
    public int getCellWidth(){
        return mCellWidth;
    }

    public int getCellHeight(){
        return mCellHeight;
    }

    public int getTopPadding(){
        return mTopPadding;
    }

    public void releaseAll(){
        RecycleUtils.recursiveRecycle(mRecycleList);
    }

    /**
     * Reads the ShortcutInfo from the view's tag, so getView must call setTag before this method.
     * The view must also be a ShortcutIcon containing the icon_title, icon and icon_info children.
     */
    private void applySecretPanelStyle(View convertView){

        BubbleTextView textview = (BubbleTextView) convertView.findViewById(R.id.icon_title);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);

        ShortcutInfo info;
        TextView infoView = (TextView) convertView.findViewById(R.id.icon_info);

        if (convertView.getTag() instanceof ShortcutInfo) {
            info = (ShortcutInfo) convertView.getTag();
        }else
            info = null;

        // Label text appears only when both labels and app icons are shown; otherwise it is
        // cleared, and a text icon carries the title instead.
        if(mbShowIconLabel && mbShowAppIcon){
            if(info != null)
                textview.setText((String) info.title);
        } else {
            textview.setText("");
        }

        if(imageView != null){
            imageView.setPadding(0, mTopPadding, 0, 0);

            ShortcutIcon s = (ShortcutIcon)convertView;
            // With app icons hidden, the title is drawn into a bitmap in the label color and
            // shadow setting, and the cell is marked as a text icon so it is handled that way.
            if(!mbShowAppIcon){

                info.getIcon(mIconCache);

                Bitmap b = Utilities.createIconText((String)info.title, mFontColor, mTextShadow, getContext(), null);
                imageView.setImageBitmap(b);
                s.setIsTextIcon(true);
            }
            else{
                s.setIsTextIcon(false);
            }
        }

        // The label sits below the icon at a multiple of its top padding; for example a 10 px
        // padding puts it 55 px down in grid style 1 and 50 px down otherwise.
        if (Launcher.USE_FLEXIBLE_GRID_STYLE && mLauncher != null && 1 == mLauncher.getHomeScreenGridStyle()){
			textview.setPadding(0, (int)(mTopPadding * 5.5f), 0, 0);
		} else {
			textview.setPadding(0, (int)(mTopPadding * 5.0f), 0, 0);
		}
        // The style is applied first because setTextAppearance resets size and color; the calls
        // after it override those values with the computed ones.
        textview.setTextAppearance(mLauncher, R.style.CellTextViewStyle);
        textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
        textview.setTextColor(mFontColor);
        textview.setSingleLine(false);
        textview.setMaxLines(2);
        textview.setEllipsize(TextUtils.TruncateAt.END);
        if (AppsInfo.isTextTheme()) {
            textview.setVisibility(View.VISIBLE);
        }

        LauncherHelper helper;
        // Defaults to true, so the shadow is drawn when settings are unavailable.
        boolean iconLabelShadow = true;

        if(mLauncher != null
                && mLauncher.getLauncherHelper() != null
                && mLauncher.getLauncherHelper().getHomeSettingsManager() != null){
            helper = mLauncher.getLauncherHelper();
            iconLabelShadow = helper.getHomeSettingsManager().getShowIconLabelShadow();
        }

        if(iconLabelShadow == true){

            String iconStylePackage = mLauncher.getIconStylePackage();
            int mShadowLargeColor = 0;

            if("com.almero.vegaicontheme.limited".equals(iconStylePackage)){
                mShadowLargeColor = Color.parseColor("#FF000000");
            }else if("com.almero.vegaicontheme.miroo".equals(iconStylePackage)){
                mShadowLargeColor = Color.parseColor("#FF000000");
            } else {
                mShadowLargeColor = Color.parseColor("#FF000000");
            }

            // Shadow with a 4 px blur radius, shifted 2 px down.
            if(textview != null)
                textview.setShadowLayer(4.0f, 0.0f, 2.0f, mShadowLargeColor);

        }

        ((ShortcutIcon)convertView).setBubbleTextView(textview);
        ((ShortcutIcon)convertView).setCountInfoView(infoView);

        // A count badge is shown only for items whose intent names a component, and only when the
        // count is positive. Other items have their count reset to 0 and the badge hidden.
        if(infoView != null && info.intent != null && info.intent.getComponent() != null){
            ((ShortcutIcon)convertView).applyCountInfoView();
            if(info.countInfo > 0){
                infoView.setText(String.valueOf(info.countInfo));
                infoView.setVisibility(View.VISIBLE);
            }
            else
                infoView.setVisibility(View.GONE);
        }else{
            info.countInfo = 0;
            if(infoView != null)
                infoView.setVisibility(View.GONE);
        }

    }

    /**
     * With a null parent the convertView is returned unbound, and may be null. A new cell gets the
     * fixed cell size and the Launcher as its click listener; a reused cell keeps both.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ShortcutInfo info = getItem(position);
        if(parent == null)
            return convertView;
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.my_hide_app_cell, parent, false);
            convertView.setLayoutParams(new AbsListView.LayoutParams(mCellWidth, mCellHeight));
            convertView.setOnClickListener(mLauncher);
        }
        mLauncher.setUnreadCount(info);
        // The tag must be set before the next two calls, which read the item from the view.
        convertView.setTag(info);
        convertView.setOnFocusChangeListener(mLauncher);

        ((ShortcutIcon) convertView).applyFromShortcutInfo(info, mIconCache);
        applySecretPanelStyle(convertView);
        mRecycleList.add(new WeakReference<View>(convertView));

        // Cells hidden earlier are shown again only when no animation is running and no delete
        // type is active (-1).
        if (!SecretPanelGridView.isInAnimation && SecretPanelGridView.mDeleteType == -1
                && convertView.getVisibility() != View.VISIBLE) {
            convertView.setVisibility(View.VISIBLE);
        }

        // While an existing item is dragged, outside add mode, the cell at the grid's drag index
        // stays invisible.
        if(mLauncher.getLauncherHelper().getSecretPanel() != null && mLauncher.getLauncherHelper().getSecretPanel().isAdd == false && mLauncher.getDragController().isDragging()) {
            if(position == mLauncher.getLauncherHelper().getSecretPanel().mGridView.getDragViewIndex()){
                convertView.setVisibility(View.INVISIBLE);
            }
        }

        // During the add animation the last cell is hidden, which is where the item being added
        // ends up.
        if(mLauncher.getLauncherHelper().getSecretPanel() != null && position == getCount() - 1 && SecretPanelGridView.isInAnimation && mLauncher.getLauncherHelper().getSecretPanel().isAdd == true) {
            convertView.setVisibility(View.INVISIBLE);
        }

        if (Launcher.USE_LIVE_ICON) {
            ShortcutIcon iconSecret = (ShortcutIcon) convertView;
            if (mLauncher.getLauncherHelper().checkLiveIconEnabled(info, iconSecret)) {
                mLauncher.getLauncherHelper().setLiveIcon(info, iconSecret);
            }
        }

        // index is the cell's slot within the visible window. UP in the first row, with rows
        // scrolled above, moves focus backwards and consumes the key. DOWN in the last row of a
        // window numCol rows tall (slots 12 to 15 when numCol is 4), with items below, moves focus
        // forward. Keys are also consumed while focus is moving, or for DOWN while scrolling.
        convertView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View arg0, int keyCode, KeyEvent keyEvent) {
                if(keyEvent.getAction() == KeyEvent.ACTION_DOWN){
                    if (mLauncher.getLauncherHelper().getSecretPanel() != null) {
                        SecretPanelGridView gridView = mLauncher.getLauncherHelper().getSecretPanel().mGridView;
                        int index = position - gridView.getFirstVisiblePosition();
                        int numCol = gridView.getNumColumns();
                        switch(keyCode) {
                            case KeyEvent.KEYCODE_DPAD_UP:
                                if (index < numCol && index >= 0) {
                                    if(gridView.getFirstVisiblePosition() > 0){
                                        gridView.requestFocusToNextChild(true);
                                        return true;
                                    }
                                }
                                if(gridView.getIsMovingFocus())
                                    return true;
                                break;
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                if (index < numCol*numCol && index >= numCol*numCol-numCol) {
                                    if(gridView.getLastVisiblePosition() < getCount()-1){
                                        gridView.requestFocusToNextChild(false);
                                        return true;
                                    }
                                }
                                if(gridView.getIsMovingFocus() || gridView.isScrolling){
                                    return true;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                return false;
            }
        });
        return convertView;
    }

    /**
     * Matches items by ComponentName.toShortString against each string in appString and sets count
     * on every match. Items whose intent or component is null throw inside the try and are
     * skipped. countUpdated is never cleared, so after the first match the adapter is notified on
     * that item and on each later one.
     */
    public void updateAppCount(String[] appString, int count){

        ShortcutInfo shortcutInfo;
        String compareComponent;
        boolean countUpdated = false;
        for(int i=0 ; i< getCount(); i++){
            shortcutInfo = getItem(i);
            try{
                compareComponent = shortcutInfo.intent.getComponent().toShortString();
            }catch(NullPointerException nPE){
                continue;
            }
            for(int j=0 ; j<appString.length ; j++){
                if(appString[j].equals(compareComponent)){
                    shortcutInfo.countInfo = count;
                    countUpdated = true;
                    break;
                }
            }
            if(countUpdated)
                notifyDataSetChanged();
        }
    }

    public ShortcutInfo getInfoFromIndex(int index){
        return getItem(index);
    }

    /**
     * toPosition is an index in the list after removal; for example A B C D with moveItem(0, 2)
     * becomes B C D, then B C A D. Each remove and insert notifies observers when notify-on-change
     * is on, which is ArrayAdapter's default.
     */
    public void moveItem(int fromPosition, int toPosition){
        ShortcutInfo item = getItem(fromPosition);
        remove(item);
        insert(item, toPosition);
    }
}
