/*
 * Shows the launcher's hidden-app panel: a grid of shortcuts rebuilt from the apps manager's
 * secret database, an empty-state view, a spinner that switches between manual and name order, and
 * up/down arrows for scrolling while dragging. The panel is both a drag listener and a drop
 * target. During a drag, onDragStart, onDragEnter and onDragOver map the pointer to a grid slot
 * through scaleDragViewPosition and shift icons aside; a repeating alarm scrolls the grid while
 * the pointer rests on an arrow. onDrop checks the item with acceptDrop_sub, runs
 * animateItemOnDrop and then stores the result through performOnDrop and addItem. Packages with
 * several launchable activities go through pendingDrop and a confirmation dialog, whose listeners
 * send exactly one result back to the drag controller. The drag callbacks rely on the grid,
 * adapter, spinner and arrow views that onFinishInflate creates, and on the shared fields
 * mTargetPosition, isAdd and mShowArrowButton.
 */
package com.almero.launcher3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SecretPanel extends LinearLayout implements View.OnClickListener, DragController.DragListener, DropTarget {

    private Launcher        mLauncher         = null;
    private AppsManager     mAppsManager      = null;

    private ImageView       mAppsButton       = null;
    public SecretPanelGridView   mGridView         = null;
    private SecretPanelAdapter mSecretPanelAdapter  = null;
	
    private PackageManager  mPackageManager           = null;

    private RelativeLayout  mEmptyScreen      = null;
    private Spinner  mOrderSpinner     = null;
    private float   mSpringLoadedShrinkFactor = 1.0f;
    /**
     * Slot the pointer was last mapped to by onDragOver. -1 means no slot, -2 the up arrow and -3
     * the down arrow. animateItemOnDrop reads it for drops from outside the panel.
     */
    private int mTargetPosition;

    private ArrayAdapter<String> mOrderSpinnelAdapter;
    /**
     * Column count, and the row count used in the capacity checks; onFinishInflate replaces this
     * default from resources. With 5 columns, one screen is 5*5 = 25 cells and the drop limit is
     * 5*6 = 30 children.
     */
    private int mNumCols = 5;
    /**
     * Gates controlArrowButtonVisibility. Only onDragStart sets it, so the arrows never appear
     * outside a drag.
     */
    private boolean mShowArrowButton = false;
    /**
     * True while the current drag began outside the panel. scaleDragViewPosition then lets the
     * pointer target the empty slot after the last child instead of clamping to the last child.
     */
    public boolean isAdd = false;

    private ImageView       mUpArrowButton      = null;
    private ImageView       mDownArrowButton    = null;
    private ImageView mUpArrowBg     = null;
    private ImageView mDownArrowBg   = null;

    /**
     * Item waiting for the multi-app confirmation dialog; makeMultiAppPopupQuestion builds the
     * dialog text from its package.
     */
    private ShortcutInfo mPendingAddInfo = null;
    /**
     * Drag held by pendingDrop until its result is handed to the drag controller's
     * releasePendingDrop.
     */
    private DropTarget.DragObject mPendingDropDragObject = null;

    private final int ARROW_WIDTH = 54;
    private final int ARROW_HEIGHT = 54;

    private final int ARROW_BG_WIDTH = 1050;
    private final int ARROW_BG_HEIGHT = 303;

    /**
     * Package names that may not be hidden, filled once from AppsSecretBoxDropTarget's table by
     * initProhibitList.
     */
    private ArrayList<String> mProhibitList = new ArrayList<String>();
    /**
     * Results of animateItemOnDrop. OK makes onDrop persist the item, FAIL makes it cancel the
     * drag, and SUSPEND makes it do neither.
     */
    final int ACCEPT_ANI_OK = 0;
    final int ACCEPT_ANI_FAIL = 1;
    final int ACCEPT_ANI_SUSPEND = 2;

    public SecretPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The cast requires the panel to be inflated with the Launcher activity as its context;
        // any other context throws ClassCastException here.
        mLauncher = (Launcher) context;
        mAppsManager = mLauncher.getAppsManager();
        mPackageManager = context.getPackageManager();	
        // Registration happens in the constructor, before the child views exist. The drag
        // callbacks can therefore only run once inflation has finished.
        mLauncher.getDragController().addSecretDropTarget(this);
        mLauncher.getDragController().addSecretDragListener(this);
        mShowArrowButton = false;
        
        initProhibitList();
    }

    /**
     * Each table entry is scanned for the text between its first "{" and its first "/". For a
     * component string such as "ComponentInfo{a.b/a.b.Main}" that is the package "a.b". The list
     * is filled only while it is empty, so later calls do not add duplicates.
     */
    private void initProhibitList() {
        if (mProhibitList == null) {
            mProhibitList = new ArrayList<String>();
        }

        if (mProhibitList.size() == 0) {
            String START = "{";
            String SEP = "/";

            for (String[] list : AppsSecretBoxDropTarget.mUnsupportableAppList) {
                int startPos = 0;
                int endPos = 0;
                String[] packages = new String[list.length];
                int j = 0;

                for (int i = 0; i < list.length; i++) {
                    String item = list[i];
                    if (item != null) {
                        startPos = item.indexOf(START);
                        endPos = item.indexOf(SEP);
                        if (startPos >= 0 && endPos >= 0) {
                            // j counts only entries that had both markers, so the matches fill the
                            // front of packages.
                            packages[j] = item.substring(startPos + 1, endPos);
                            j++;
                        }
                    }
                }

                Collections.addAll(mProhibitList, packages);
            }
        }
    }

    private void createSpinner() {
    	// Spinner position 0 is manual order and position 1 is name order. notifySecretAppsChanged
    	// and the drag code test these positions directly.
    	mOrderSpinner = (Spinner)findViewById(R.id.secret_panel_order_spinner);
        if(mOrderSpinner != null) {
            ArrayList<String> sort_list_norm = new ArrayList<String>();
            sort_list_norm.add(mLauncher.getString(R.string.sort_manual));
            sort_list_norm.add(mLauncher.getString(R.string.sort_name));
            mOrderSpinnelAdapter = new ArrayAdapter<String>(mLauncher,R.layout.order_spinner_item, sort_list_norm );
            mOrderSpinnelAdapter.setDropDownViewResource(R.layout.order_spinner_dropdown_item);
            mOrderSpinner.setAdapter(mOrderSpinnelAdapter);
            mOrderSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
    
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Any selection, including the one made when the adapter is first set, reloads
                    // the list from the database in the newly chosen order.
                    notifySecretAppsChanged();
                }
    
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
    
            });
            mOrderSpinner.setBackgroundResource(R.drawable.drop_down_bottom_ap);
       }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        Resources res = mLauncher.getResources();

        if (mAppsManager == null) {
            mAppsManager = mLauncher.getAppsManager();
        }

        if (mAppsManager != null) {
            // The resource is a percentage, for example 80 gives 0.8. The hit-rect methods use it
            // to shrink the drop area while the workspace is scaled down for dragging.
            mSpringLoadedShrinkFactor = res.getInteger(R.integer.config_appsCustomizeSpringLoadedShrinkPercentage) / 100.0f;

            mAppsButton = (ImageView) findViewById(R.id.search_apps_button);
            if (mAppsButton != null) {
                mAppsButton.setOnClickListener(this);
            }
            createSpinner();

            mGridView = (SecretPanelGridView) findViewById(R.id.secret_grid);
            if (mGridView != null) {
                // The adapter starts from the current database contents. makeSecretList drops
                // entries whose activity or package is gone, and also removes them from the
                // database.
                ArrayList<AppsItemInfo> appsList = mAppsManager.getSecretItemsFromDb();
                ArrayList<ShortcutInfo> secretList = makeSecretList(appsList);
                mSecretPanelAdapter = new SecretPanelAdapter(mLauncher, secretList);
                mGridView.setAdapter(mSecretPanelAdapter);
                
                int colWidth = 0;
                int hPadding = 0;
                int topPadding = 0;
                int bottomPadding = 0;

                // Grid style 1 with flexible grids picks the six-column dimensions; every other
                // case uses the five-column set. Both the padding and mNumCols come from the same
                // branch, so the cell math in scaleDragViewPosition matches the grid.
                if (Launcher.USE_FLEXIBLE_GRID_STYLE
                        && 1 == mLauncher.getHomeScreenGridStyle()) {
                    colWidth = res.getDimensionPixelSize(R.dimen.home_grid_cell_width_6);
                    hPadding = res.getDimensionPixelSize(R.dimen.home_grid_h_padding_6);
                    topPadding = res.getDimensionPixelSize(R.dimen.home_grid_top_padding_6);
                    bottomPadding = res.getDimensionPixelSize(R.dimen.home_grid_bottom_padding_6);
                    mNumCols = res.getInteger(R.integer.secret_panel_6_grid_cols);
                } else {
                    colWidth = res.getDimensionPixelSize(R.dimen.home_grid_cell_width_5);
                    hPadding = res.getDimensionPixelSize(R.dimen.home_grid_h_padding_5);
                    topPadding = res.getDimensionPixelSize(R.dimen.home_grid_top_padding_5);
                    bottomPadding = res.getDimensionPixelSize(R.dimen.home_grid_bottom_padding_5);
                    mNumCols = res.getInteger(R.integer.secret_panel_5_grid_cols);
                }

                mGridView.setPadding(hPadding, topPadding, hPadding, bottomPadding);
                mGridView.setColumnWidth(colWidth);
                mGridView.setNumColumns(mNumCols);
                mGridView.requestLayout();
                mGridView.setFocusable(false);
            }

            mEmptyScreen = (RelativeLayout) findViewById(R.id.secret_empty_area);

            // Arrows are created after the grid so that addChild can find the grid area they are
            // placed in.
            createArrowButton();

            // Runs last because it needs both the grid and the empty-screen view and returns early
            // if either is missing.
            updateView();
        }
    }

    /**
     * Returns null only when no apps manager can be obtained, and an empty list when the database
     * list is null. Each database entry is kept only if a launcher activity still matches its
     * class and its package is still installed. Entries that fail the first check are removed from
     * the database, and entries that fail the second are removed through the matching app in the
     * apps list. Survivors become launch intents resolved to ShortcutInfo by the model, and null
     * results are skipped.
     */
    private ArrayList<ShortcutInfo> makeSecretList(ArrayList<AppsItemInfo> list) {
        ArrayList<ShortcutInfo> infoList = null;
        if(mAppsManager == null) {
            mAppsManager = mLauncher.getAppsManager();
        }

        if(mAppsManager == null) {
            return null;
        }

        infoList = new ArrayList<ShortcutInfo>();
        if (list == null) {
            return infoList;
        }

        Intent intent_launch = new Intent(Intent.ACTION_MAIN);
        intent_launch.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> appList = mLauncher.getPackageManager().queryIntentActivities(intent_launch, 0);

        for(int i = 0; i < list.size(); i++) {
            ComponentName cn = AppsManager.parsePackageName(list.get(i).packageName);
            boolean isReal = false;
            for(int j = 0; j < appList.size(); j++) {
                // The match is a substring test of the class name against each resolved activity's
                // string form, not an exact component comparison.
                if(appList.get(j).activityInfo.toString().contains(cn.getClassName())) {
                    isReal = true;
                    break;
                }
            }
            if(!isReal) {
                mAppsManager.removeAppFromDb(list.get(i));
                continue;
            } else {
                boolean isPackage = true;
                if (cn != null && cn.getPackageName() != null && cn.getClassName() != null) {
                	// GET_UNINSTALLED_PACKAGES also finds packages removed with their data kept,
                	// so those still count as available.
                	isPackage = isAvailablePackageInfo(mLauncher.getPackageManager(), cn.getPackageName().toString());
				}
                if(!isPackage && mAppsManager.getAppsList() != null) {
                	for(int j = 0; j < mAppsManager.getAppsList().size(); j++){
                		if(cn.getPackageName().equals(mAppsManager.getAppsList().get(j).getPackageName())){
                			mAppsManager.removeSecretDBFromSecretPanel(mAppsManager.getAppsList().get(j).makeShortcut());
                			break;
                		} 
                	}
                    continue;
                } else {
                    Intent intent1 = new Intent(Intent.ACTION_MAIN);
                    intent1.addCategory(Intent.CATEGORY_LAUNCHER);
                    // Setting the intent flags.
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent1.setComponent(cn);

                    ShortcutInfo info = mLauncher.getModel().getShortcutInfo(mPackageManager, intent1, mLauncher);
                    if(info != null) {
                        info.intent = intent1;
                        infoList.add(info);
                    }
                }
            }
        }

        return infoList;
    }

    public void onClick(View v) {
        if(v != null) {
           switch(v.getId()) {
               // Taps on the spinner do nothing here; order changes arrive through the spinner's
               // item-selected listener.
               case R.id.secret_panel_order_spinner: 
                   break;
               case R.id.search_apps_button:
                   if (mLauncher != null){
                       mLauncher.getLauncherHelper().launchSecretSettings();
                   }
                   break;
           }
        }
    }
    
    /**
     * INVISIBLE rather than GONE keeps the hidden view's space, so the layout does not jump when
     * the panel switches between empty and filled.
     */
    public void updateView() {
        if (mGridView == null || mEmptyScreen == null) {
            return;
        }

        if (mLauncher.getLauncherHelper().getSecretAppsCount() == 0) {
            mEmptyScreen.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.INVISIBLE);
        } else {
            mGridView.setVisibility(View.VISIBLE);
            mEmptyScreen.setVisibility(View.INVISIBLE);
        }
    }
    
	/**
	 * Maps the caller's view id codes to badge targets. Code 1 gives the dial and call log entries
	 * the same count, code 6 updates the listed packages, and unknown codes are ignored.
	 */
	public void updateUnreadCount(int viewId, int count, String[] packages) {
		if (mSecretPanelAdapter != null) {
		    switch (viewId) {
		    	case 1:
                    mSecretPanelAdapter.updateAppCount(IconInfoVega.MENU_DIAL, count);
                    mSecretPanelAdapter.updateAppCount(IconInfoVega.MENU_CALLLOG, count);
                    break;
                case 2:
                	mSecretPanelAdapter.updateAppCount(IconInfoVega.MENU_MESSAGE, count);
                    break;
                case 3:
                	mSecretPanelAdapter.updateAppCount(IconInfoVega.MENU_EMAIL, count);
                    break;
                case 4:
                	mSecretPanelAdapter.updateAppCount(OperatorApps.MENU_VOICEMAIL, count);
                    break;
                case 5:
                	mSecretPanelAdapter.updateAppCount(OperatorApps.MENU_TSTORE, count);
                    break;
                case 6:
                	mSecretPanelAdapter.updateAppCount(packages, count);
                	break;
		    }
		}
	}
	
	/**
	 * Package lookup used as an installed-or-not test; NameNotFoundException is swallowed and
	 * reported as false.
	 */
	public static boolean isAvailablePackageInfo(PackageManager pm, String packageName){
        PackageInfo packageinfo = null;
        try {
                packageinfo = pm.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {}
        if (packageinfo == null) {		
                return false;
        } else {		
                return true;
        }
	}

    /**
     * Reloads the whole list from the database instead of patching the adapter, then sorts it by
     * name when spinner position 1 is selected. Otherwise the database order is the manual order.
     * invalidateViews redraws the existing child views with the new data.
     */
    public void notifySecretAppsChanged() {
        if(mAppsManager == null) {
            mAppsManager = mLauncher.getAppsManager();
        }

        if(mAppsManager == null || mSecretPanelAdapter == null) {
            return;
        }

        ArrayList<AppsItemInfo> appsList = mAppsManager.getSecretItemsFromDb();
        ArrayList<ShortcutInfo> secretList = makeSecretList(appsList);
        if ( mOrderSpinner.getSelectedItemPosition() == 1) { //name
            Collections.sort(secretList, AppsItemInfo.NAME_COMPARATOR);
        }
        mSecretPanelAdapter.clear();
        mSecretPanelAdapter.addAll(secretList);

        mGridView.invalidateViews();
    }

    /**
     * All four views start INVISIBLE. The two backgrounds share one LayoutParams object, and so do
     * the two arrows. Positions are set later by setArrowButtonLayout and visibility by
     * controlArrowButtonVisibility.
     */
    private void createArrowButton() {
        LinearLayout.LayoutParams bgLp = new LinearLayout.LayoutParams (ARROW_BG_WIDTH, ARROW_BG_HEIGHT);

        mUpArrowBg = new ImageView (getContext());
        mUpArrowBg.setImageResource(R.drawable.secret_panel_up_arrow_bg);
        mUpArrowBg.setLayoutParams(bgLp);
        mUpArrowBg.setVisibility(View.INVISIBLE);
        addChild(mUpArrowBg);

        mDownArrowBg = new ImageView (getContext());
        mDownArrowBg.setImageResource(R.drawable.secret_panel_down_arrow_bg);
        mDownArrowBg.setLayoutParams(bgLp);
        mDownArrowBg.setVisibility(View.INVISIBLE);
        addChild(mDownArrowBg);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (ARROW_WIDTH, ARROW_HEIGHT);

        mUpArrowButton = new ImageView (getContext());
        mUpArrowButton.setImageResource(R.drawable.secret_panel_up_arrow);
        mUpArrowButton.setLayoutParams(lp);
        mUpArrowButton.setVisibility(View.INVISIBLE);
        addChild(mUpArrowButton);

        mDownArrowButton = new ImageView (getContext());
        mDownArrowButton.setImageResource(R.drawable.secret_panel_down_arrow);
        mDownArrowButton.setLayoutParams(lp);
        mDownArrowButton.setVisibility(View.INVISIBLE);
        addChild(mDownArrowButton);
    }

    /**
     * The indexOfChild check keeps a view from being added twice when the arrows are created
     * again. If the grid area is missing, the view is simply not attached.
     */
    private void addChild(View v) {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.secret_grid_area);
        if (layout != null && layout.indexOfChild(v) == -1) {
            layout.addView(v);
        }
    }

    /**
     * Centers the arrows horizontally on the grid. The up pieces sit at the grid top and the down
     * pieces end at the grid bottom. With a grid width of 1080, the background x is (1080 - 1050)
     * / 2 = 15 and the arrow x is (1080 - 54) / 2 = 513.
     */
    private void setArrowButtonLayout() {
        if (mGridView == null) {
            return;
        }

        int x = 0;
        int y = 0;

        x = (mGridView.getWidth() - ARROW_BG_WIDTH) / 2;
        y = mGridView.getTop();
        mUpArrowBg.setX(x);
        mUpArrowBg.setY(y);

        y = mGridView.getBottom() - ARROW_BG_HEIGHT;
        mDownArrowBg.setX(x);
        mDownArrowBg.setY(y);

        x = (mGridView.getWidth() - ARROW_WIDTH) / 2;
        y = mGridView.getTop();
        mUpArrowButton.setX(x);
        mUpArrowButton.setY(y);

        y = mGridView.getBottom() - ARROW_HEIGHT;
        mDownArrowButton.setX(x);
        mDownArrowButton.setY(y);

    }

    public void hideArrowButton () {

        if(mUpArrowBg != null) {
            mUpArrowBg.setVisibility(View.INVISIBLE);
        }

        if(mDownArrowBg != null) {
            mDownArrowBg.setVisibility(View.INVISIBLE);
        }

        if (mUpArrowButton != null) {
            mUpArrowButton.setVisibility(View.INVISIBLE);
        }

        if (mDownArrowButton != null) {
            mDownArrowButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The up arrow shows when the grid has scrolled past its first item. It also shows at the top
     * when more children are drawn than fit on one screen, for example 26 > 25 with 5 columns. The
     * down arrow uses the mirror test on the last visible position. Visibility is set only when it
     * actually changes.
     */
    public void controlArrowButtonVisibility() {

        int firstIndex = 0;
        int lastIndex = 0;
        int totalIndex = 0;

        int drawCount = 0;
        int count = 0;
        int colCount = 0;

        if (mGridView == null) {
            return;
        }

        if ( !mShowArrowButton) {
            hideArrowButton();
            return;
        }

        // createArrowButton can be run again after releaseAll nulled the arrows; the arrows are
        // then positioned immediately.
        if (mUpArrowButton == null) {
            createArrowButton();
            setArrowButtonLayout();
        }

        firstIndex = mGridView.getFirstVisiblePosition();
        lastIndex = mGridView.getLastVisiblePosition();
        totalIndex = mGridView.getCount();
        drawCount = mGridView.getChildCount();
        colCount = mNumCols;
        count = colCount * colCount;

        if((firstIndex > 0 || (firstIndex == 0 && drawCount > count))) {
            if(mUpArrowButton != null && mUpArrowButton.getVisibility() != View.VISIBLE) {
                mUpArrowBg.setVisibility(View.VISIBLE);
                mUpArrowButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (mUpArrowButton != null && mUpArrowButton.getVisibility() != View.INVISIBLE) {
                mUpArrowBg.setVisibility(View.INVISIBLE);
                mUpArrowButton.setVisibility(View.INVISIBLE);
            }
        }

        if(lastIndex < (totalIndex - 1) || (lastIndex == (totalIndex - 1) && drawCount > count)) {
            if (mDownArrowButton.getVisibility() != View.VISIBLE) {
                mDownArrowBg.setVisibility(View.VISIBLE);
                mDownArrowButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (mDownArrowButton.getVisibility() != View.INVISIBLE) {
                mDownArrowBg.setVisibility(View.INVISIBLE);
                mDownArrowButton.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public void removeAllViews() {
        // The panel removes itself from its parent first, which must be a
        // ShortcutAndWidgetContainer, or the cast throws. It then unregisters and frees its
        // children before the normal child removal.
        final ShortcutAndWidgetContainer sawc = (ShortcutAndWidgetContainer) getParent();
        sawc.removeView(this);

        releaseAll();

        super.removeAllViews();
    }

    /**
     * Unregisters from drag and drop, then detaches and nulls every view and the adapter. The
     * grid's adapter is cleared before the grid is removed so that it drops its adapter reference.
     * After this, the drag callbacks that dereference mGridView or the arrows must not run.
     */
    private void releaseAll() {

        if (mLauncher != null) {
            mLauncher.getLauncherHelper().removeDragDropTarget(this);
        }

        if (mAppsButton != null) {
            mAppsButton.setOnClickListener(null);
            mAppsButton.setOnLongClickListener(null);
            removeView(mAppsButton);
            mAppsButton = null;
        }

        if (mUpArrowBg != null) {
            removeView(mUpArrowBg);
            mUpArrowBg = null;
        }

        if (mDownArrowBg != null) {
            removeView(mDownArrowBg);
            mDownArrowBg = null;
        }

        if (mUpArrowButton != null) {
            removeView(mUpArrowButton);
            mUpArrowButton = null;
        }

        if (mDownArrowButton != null) {
            removeView(mDownArrowButton);
            mDownArrowButton = null;
        }

        if (mGridView != null) {
            mGridView.setAdapter(null);
            removeView(mGridView);
            mGridView = null;
        }

        if (mSecretPanelAdapter != null) {
            mSecretPanelAdapter.releaseAll();
            mSecretPanelAdapter = null;
        }
    }

	/**
	 * For a drag from outside the panel, the dragged and vacant indexes are set to the slot right
	 * after the last drawn child. For example, first visible 5 plus 25 children gives 30. isAdd
	 * stays set until releaseIsAdd, so a second start without a release keeps those indexes. A
	 * drag from inside the panel clears isAdd instead.
	 */
	public void onDragStart(DragSource source, Object info, int dragAction) {
		if(!(source instanceof SecretPanelGridView)) {
			if(!isAdd){
			    isAdd = true;
			    if(mGridView != null) {
			    	mGridView.setDragViewIndex(mGridView.getChildCount() + mGridView.getFirstVisiblePosition());
			    	mGridView.setLastVacantPosition(mGridView.getChildCount() + mGridView.getFirstVisiblePosition());
			    }
			}
		} else {
			releaseIsAdd();	
		}

		if (mGridView != null) {
			mGridView.initItemPos();
			mGridView.initBGRect();
		}

		// Each drag starts with no target slot and no pending scroll left over from the previous
		// drag.
		mTargetPosition = -1;
		cleanupScrollAlarm();
		
		mShowArrowButton = true;
		
		// The arrows are repositioned only while the up arrow's left edge still equals the grid's.
		// controlArrowButtonVisibility then shows them according to the current scroll position.
		if (mUpArrowButton.getLeft() == mGridView.getLeft()) {
		    setArrowButtonLayout();
		}
		controlArrowButtonVisibility();
	}

	/**
	 * Clearing mShowArrowButton keeps later visibility updates from showing the arrows again until
	 * the next drag starts.
	 */
	public void onDragEnd() {
	    hideArrowButton();
	    mShowArrowButton = false;
	    mGridView.setDrawShadow(false);
	}

	public void releaseIsAdd() {
	    isAdd = false;
	}
	    
    /**
     * A rejected item makes the secret panel's cell layout draw its occupied background as a
     * refusal cue, and marks the grid as not accepting. An accepted item resets the target slot
     * and any scroll alarm.
     */
    public void onDragEnter(DropTarget.DragObject d) {
    	
        mGridView.initShadowAlpha();
        mGridView.setDrawShadow(true);
        if (!acceptDrop_sub(d)) {
            CellLayout layout = (CellLayout)mLauncher.getWorkspace().getChildAt(PanelManager.IndexOfSecretPanel);
            if (layout != null) {
                layout.drawAllOccupiedScreenBG(true);
            }
            mGridView.isAceepted = false;
        } else {
            mGridView.isAceepted = true;
            mTargetPosition = -1;
            cleanupScrollAlarm();
        }
    }

    public void onDragOver(DropTarget.DragObject d) {

        if (!acceptDrop_sub(d)) {
            CellLayout layout = (CellLayout)mLauncher.getWorkspace().getChildAt(PanelManager.IndexOfSecretPanel);
            if (layout != null) {
                layout.drawAllOccupiedScreenBG(true);
                layout.invalidate();
            }
        } else {
            // The drag point is offset by half the drag view's width and height before it is
            // mapped to a slot.
            float[] r = new float[]{d.x + d.dragView.getWidth() * 0.5f, d.y + d.dragView.getHeight() * 0.5f};

            // -2: over the up arrow, -3: over the down arrow, -1: no cell
            int index = scaleDragViewPosition(r);
            mTargetPosition = index;
            // Icons shift only for a real cell, only when the grid is not already scrolling, and
            // only in manual order; name order has no insertion point to open.
            if (index != -3 && index != -2 && index != -1 && !mGridView.isScrolling && 
                mOrderSpinner.getSelectedItemPosition() == 0) { //Manual
                mGridView.startTransAnimation(index);
            }

            int firstIndex = mGridView.getFirstVisiblePosition();
            int lastIndex = mGridView.getLastVisiblePosition();
            int totalIndex = mSecretPanelAdapter.getCount();
            int drawCount = mGridView.getChildCount();
            int colCount = mNumCols;
            int count = colCount * colCount;

            boolean aboveVisible = false;
            boolean belowVisible = false;

            // Over an arrow, scrollByDrag moves the grid by one step and returns a duration that
            // arms the repeating alarm. A zero duration arms nothing, and an arrow with nothing
            // left to scroll in its direction cancels the alarm.
            if(!mGridView.isScrolling && (index == -3 || index == -2)) {

                if(firstIndex > 0 || (firstIndex == 0 && drawCount > count)) {
                    aboveVisible = true;
                }

                if(lastIndex < (totalIndex - 1) || (lastIndex == (totalIndex - 1) && drawCount > count)) {
                    belowVisible = true;
                }

                int duration = 0;
                if(index == -2 && aboveVisible) {
                    duration = mGridView.scrollByDrag(-1);
                    startScrollAlarm(-1, duration);
                } else if(index == -3 && belowVisible) {
                    duration = mGridView.scrollByDrag(1);
                    startScrollAlarm(1, duration);
                } else {
                    cleanupScrollAlarm();
                }

            } else if(!mGridView.isScrolling && index != -1){
                // Leaving the arrows for a cell stops scrolling at once when the grid is idle.
                // While a scroll is still running, the listener is only flagged so that its next
                // alarm does nothing.
                cleanupScrollAlarm();
            } else if(index != -1){
                cleanupScrollNext();
            }
        }
    }

    /**
     * Returns -2 or -3 when an arrow is visible and the pointer lies within arrowSize px of the
     * grid's top or bottom edge. Otherwise it returns a cell index row * mNumCols + column,
     * clamped to the child count, or -1 when no cell contains the pointer. Cells are laid out from
     * a horizontal margin of 10% of the grid width and a vertical origin that adds the workspace
     * page, the grid and the first child's scroll offset.
     */
    public int scaleDragViewPosition(float[] r) {
        int column = -1;

        int[] index = new int[] {-1, -1};
        int firstItemY = 0;
        // Half of 20% of the grid width. A 1000 px grid gives a left margin of 100.
        int xOffset = (int)(mGridView.getWidth() * 0.2f * 0.5f);
        int yOffset = 0;

        Rect rt;
        boolean isFind = false;

        yOffset = (int) ((int)mLauncher.getWorkspace().getChildAt(0).getY() + mGridView.getY());
        yOffset = (int) (yOffset + mLauncher.getWorkspace().getY());

        int cw = mSecretPanelAdapter.getCellWidth();
        int ch = mSecretPanelAdapter.getCellHeight();
        int arrowSize = 124;

        for(int i = 0; i < mNumCols; i++) {
            for(int j = 0; j < mNumCols + 1; j++) {
                if (isFind) {
                    break;
                }

                firstItemY = 0;
                if (mGridView.getChildCount() > 0) {
                    firstItemY = mGridView.getFirstChildData(SecretPanelGridView.GET_Y);
                }

                if (mUpArrowButton.getVisibility() == View.VISIBLE && r[1] >= yOffset && r[1] < (yOffset + arrowSize) ) {
                    column = -2;
                    isFind = true;
                    break;
                }

                if (mDownArrowButton.getVisibility() == View.VISIBLE && r[1] >= (yOffset + (mNumCols * ch) - arrowSize) && r[1] <(yOffset + (mNumCols * ch)) ) {
                    column = -3;
                    isFind = true;
                    break;
                }

                // Row j may reach mNumCols, one row past a square screen, so the slot after a full
                // screen can still be hit.
                rt = new Rect(i * cw + xOffset , j * ch + yOffset + firstItemY, (i + 1) * cw + xOffset, (j + 1) * ch + yOffset + firstItemY);

                if (rt.contains((int)r[0], (int)r[1])) {
                    index[0] = i;
                    index[1] = j;
                    // Example with 5 columns, cw 200, ch 250, xOffset 100, yOffset 300 and
                    // firstItemY 0: the point (550, 900) falls in column 2 and row 2, giving 2*5 +
                    // 2 = 12.
                    column = index[1] * mNumCols + index[0];
                    if(isAdd) {
                        if(column >= 0 && column < (mNumCols * (mNumCols + 1))) {
                            // When adding, an index past the children snaps to the child count,
                            // which is the append slot. When moving, the limit is the last child,
                            // because the dragged item is already one of the children.
                            if(column > mGridView.getChildCount()) {
                                column = mGridView.getChildCount();
                                isFind = true;
                            }
                        } else {
                            column = -1;
                            isFind = true;
                        }
                    } else {
                        if(column >= 0 && column < (mNumCols * (mNumCols + 1))) {
                            if(column >= mGridView.getChildCount()) {
                                column = mGridView.getChildCount() - 1;
                                isFind = true;
                            }
                        } else {
                            column = -1;
                            isFind = true;
                        }
                    }
                    break;
                }
            }
        }

        return column;
    }
    
    public void onDragExit(DropTarget.DragObject d) {
        // Outside secret mode the panel ignores drag exits completely.
        if(!PanelManager.IsSecretMode)
            return;

        mGridView.setDrawShadow(false);
        CellLayout layout = null;
        if (!acceptDrop_sub(d)) {
            layout = (CellLayout)mLauncher.getWorkspace().getChildAt(PanelManager.IndexOfSecretPanel);
            if (layout != null) {
                layout.drawAllOccupiedScreenBG(false);
            }
        } else {
            // An unfinished outside drag that leaves the panel plays the cancel animation, so the
            // icons moved aside for it slide back.
            if (!(d.dragSource instanceof SecretPanelGridView)) {
                if (!d.dragComplete && mGridView != null) {
                    mGridView.startCancelAnimation(null, null);
                }
            }

            // An internal drag that leaves a grid which is not exactly one full screen moves the
            // vacated slot to the end in manual order. If an animation is still running, the move
            // is deferred through setNeedToStartOutAni.
            if(d.dragSource instanceof SecretPanelGridView && mGridView != null
                    && mLauncher.getDragController().isDragging() && !d.dragComplete
                    && mGridView.getChildCount() != mGridView.getNumColumns() * mGridView.getNumColumns()) {
                if (mGridView.isInAnimation) {
                    mGridView.setNeedToStartOutAni(true);
                } else {
                    if(mOrderSpinner.getSelectedItemPosition() == 0) { //Manual
                    mGridView.startTransAnimation(mGridView.getChildCount() -1);
                    }
                }
            }
            
            cleanupScrollAlarm();
        }
    }

    public void onDrop(final DropTarget.DragObject d) {
        if(mGridView == null || !acceptDrop_sub(d)) {
            return;
        }
        
        if(mLauncher != null && mLauncher.getWorkspace() != null) {
            if(mLauncher.getWorkspace().getFolderOpened())
                mLauncher.closeFolder();
        }

        if(!(d.dragSource instanceof SecretPanelGridView)) {
            // Outside items are refused while the grid is scrolling or when it already holds more
            // than mNumCols*(mNumCols+1) children, for example 30 with 5 columns.
            if (mGridView.isScrolling || mGridView.getChildCount() > mNumCols * (mNumCols + 1)) {
                mLauncher.getDragController().cancelDrag();
                exitSpringLoadedState(d.dragSource instanceof Workspace);
                return;
            }
        }

        // SUSPEND is the default, so a drag without ItemInfo, or an animation still in progress,
        // leaves the drag neither committed nor cancelled.
        int animState = ACCEPT_ANI_SUSPEND;
        ItemInfo item = d.dragInfo instanceof ItemInfo ? (ItemInfo) d.dragInfo : null;
        if (item != null) {
            ShortcutInfo info;
            if (item instanceof AppInfo)  {
                info = ((AppInfo)item).makeShortcut();
                // Apps dragged from the app list become 1x1 shortcuts before they are placed in
                // the grid.
                info.spanX = 1;
                info.spanY = 1;
            } else if (item instanceof ShortcutInfo) {
                info = ((ShortcutInfo)item);	
            } else {
                return;
            }
            animState = animateItemOnDrop(d, info);
            if (animState == ACCEPT_ANI_OK) {
                performOnDrop(d, info);
            } else if (animState == ACCEPT_ANI_FAIL) {
                mLauncher.getDragController().cancelDrag();
            }
        }
    }


    /**
     * Items from the workspace leave edit mode. Items from any other source leave the delayed drag
     * mode.
     */
    public void exitSpringLoadedState(final boolean isSourceWorkspaceItem){
        if ( isSourceWorkspaceItem ) {
            mLauncher.exitSpringLoadedEditMode(false);
        } else {
            mLauncher.exitSpringLoadedDragModeDelayed(true, false, null);
        }
    }

    /**
     * For internal moves whose vacant slot is visible, the drop animation is played unless the
     * grid holds more than one screen and the slot lies in the first row or past the first screen.
     * In that case, for example slot 3 or 25 with 5 columns, the drag is cancelled. During a
     * scroll the drop is stored for the grid to finish afterwards, and a slot out of view cancels
     * the drag. For outside items, manual order needs a real target slot; name order only leaves
     * spring-loaded mode after 700 ms.
     */
    private int animateItemOnDrop(final DropTarget.DragObject d, final ShortcutInfo item) {
        if (d.dragSource instanceof SecretPanelGridView) {
            // D&D Animation while D&D Open in SecretPanel
            d.deferDragViewCleanupPostAnimation = false;
            if ( !mGridView.isScrolling && mGridView.getLastVacantPosition() >= mGridView.getFirstVisiblePosition() 
                && mGridView.getLastVacantPosition() <= mGridView.getLastVisiblePosition()) {

                // Converts the adapter position into an index among the drawn children, which is
                // what the row checks below compare against.
                int lastIdx = mGridView.getLastVacantPosition() - mGridView.getFirstVisiblePosition();
                if (lastIdx < 0) {
                    lastIdx += mNumCols;
                }

                if ( mGridView.getChildCount() > mNumCols * mNumCols && 
                    (lastIdx < mNumCols || lastIdx >= (mNumCols * mNumCols)) ) {
                    d.deferDragViewCleanupPostAnimation = mGridView.isDeferedInCancelDragAnimation();
                    mGridView.startCancelAnimation(d, d.dragView);
                    exitSpringLoadedState(d.dragSource instanceof Workspace);
                    return ACCEPT_ANI_FAIL;
                } else {
                    d.deferDragViewCleanupPostAnimation = true;
                    mGridView.startDropAnimation(d.dragView);
                }
            } else if ( mGridView.isScrolling ) {
                d.deferDragViewCleanupPostAnimation = mGridView.isDeferedInCancelDragAnimation();
                mGridView.getAfterProcessingData().setType(7);
                mGridView.getAfterProcessingData().setDragView(d.dragView);
                mGridView.getAfterProcessingData().setDragObject(d);
                mGridView.getAfterProcessingData().setDragSource(d.dragSource);
                mGridView.getAfterProcessingData().setAniStartXY(d.dragView.getX() - (d.dragView.getWidth() * 0.5f),
                        d.dragView.getY() - d.dragView.getHeight() - getY());
            } else {
                d.deferDragViewCleanupPostAnimation = mGridView.isDeferedInCancelDragAnimation();
                mGridView.startCancelAnimation(d, d.dragView);
                exitSpringLoadedState(d.dragSource instanceof Workspace);
            }
        } else {
            // D&D Animation while D&D Open in other place
            if(mSecretPanelAdapter.getCount() == 0) {
                mGridView.setVisibility(View.VISIBLE);
                mEmptyScreen.setVisibility(View.INVISIBLE);
            }

            if(mOrderSpinner.getSelectedItemPosition() == 0) { //Manual
                d.deferDragViewCleanupPostAnimation = true;
                int targetPos = mTargetPosition;
                // A drop on an arrow or outside every cell has no insertion point, so the item
                // animates back and the drag fails.
                if (targetPos == -1 || targetPos == -3 || targetPos == -2) {
                    mGridView.startCancelAnimation(d, null);
                    return ACCEPT_ANI_FAIL;
                }
                // A false result means the add animation has not taken over yet; SUSPEND makes
                // onDrop skip both committing and cancelling.
                if (!mGridView.startAddAnimation(targetPos, d, item)){
                	return ACCEPT_ANI_SUSPEND;
                } else {
                	mLauncher.getWorkspace().mAnimatingViewIntoPlace = false;
                }
            } else {
                d.deferDragViewCleanupPostAnimation = false;
                postDelayed(new Runnable() {
                    public void run() {
                        exitSpringLoadedState(d.dragSource instanceof Workspace);
                    }
                }, 700);
            }
        }
        return ACCEPT_ANI_OK;
    }

    /**
     * Finds the drawn child whose tag has the same component as item. It gives that child
     * live-icon frames when frames exist for the component's short string, the package is valid
     * for live icons, and the icon is not cropped or customized. Otherwise it stops the animation
     * and reapplies the static icon from the icon cache.
     */
    private void startLiveIconInSecretPanel(ShortcutInfo item) {
        if (!Launcher.USE_LIVE_ICON) {
            return;
        }

        LiveIconManager liveIconManager = mLauncher.getLauncherHelper().getLiveIconManager();
        HashMap<String, Drawable[]> liveIconHashMap = liveIconManager.getLiveIconHashMap();
        if (liveIconHashMap == null || item == null) {
            return;
        }

        ComponentName inputCN = null;
        if (item.intent == null) {
            return;
        } else {
            inputCN = item.intent.getComponent();
        }
        if (inputCN == null) {
            return;
        }

        if (mGridView == null) {
            mGridView = (SecretPanelGridView) findViewById(R.id.secret_grid);
        }

        if (mGridView == null) {
            // Without a grid, the live-icon animation is started for the workspace's current page
            // instead.
            mLauncher.getLauncherHelper().startLiveIconAnimation(mLauncher.getWorkspace().getCurrentPage(), null, false, 100);
            return;
        }

        int count = mGridView.getChildCount();

        for (int i = 0; i < count; i++) {
            View v = mGridView.getChildAt(i);

            Object object = v.getTag();
            if (object instanceof ShortcutInfo) {
                boolean doIt = false;
                ShortcutInfo info = (ShortcutInfo)object;
                ComponentName cn = null;
                if (info.intent == null) {
                    continue;
                } else {
                    cn = info.intent.getComponent();
                }
                if (inputCN.equals(cn)) {
                    String compareComponent = cn.toShortString();
                    if (liveIconHashMap.containsKey(compareComponent)) {
                        Drawable[] frame = liveIconHashMap.get(compareComponent);
                        ShortcutIcon icon = (ShortcutIcon)v;
                        if (frame != null && frame.length >= 1) {
                            doIt = true;
                        }
                        if (doIt && mLauncher.getLauncherHelper().isValidPackageForLiveIcon(compareComponent)) {
                            doIt = true;
                        } else {
                            doIt = false;
                        }
                        // Icons the user has cropped or customized don't get a live icon.
                        if (info.mCropDBId != 0 || info.mCustomizedIcon != null) {
                            doIt = false;
                        }
                        if (doIt) {
                            icon.setAnimFrame(frame);
                            icon.startLiveIconAnimation();
                        } else {
                            icon.stopLiveIconAnimation();
                            icon.applyFromShortcutInfo(info, mLauncher.getIconCache());
                        }
                    }
                }
            } // if (object instanceof ShortcutInfo)
        }
    }

    /**
     * Internal moves write the new position to the database only when the vacant index lies inside
     * the adapter's range. Outside items are inserted through addItem, and spring-loaded mode ends
     * 260 ms later. The live icon restarts one second after that, and never while the tray is
     * forced open.
     */
    public void performOnDrop(final DropTarget.DragObject d, final ShortcutInfo item) {

        if(mAppsManager == null) {
            mAppsManager = mLauncher.getAppsManager();
        }

        if(mAppsManager == null) {
            return;
        }

        if(d.dragSource instanceof SecretPanelGridView) {            
            int index = mGridView.getLastVacantPosition();
            if(index >= 0 && index < mSecretPanelAdapter.getCount()) {
                mAppsManager.updateSecretDBFromSecretPanel(item, index);
            }
            if (Launcher.USE_LIVE_ICON && mLauncher != null && !mLauncher.getLauncherHelper().isForceOpenTray()) {
                postDelayed(new Runnable() {
                    public void run() {
                        startLiveIconInSecretPanel(item);
                    }
                }, 1000);
            }
        } else {
            addItem(item, mGridView.getLastVacantPosition());

            postDelayed(new Runnable() {
                public void run() {
                    exitSpringLoadedState(d.dragSource instanceof Workspace);
                    if (Launcher.USE_LIVE_ICON && mLauncher != null && !mLauncher.getLauncherHelper().isForceOpenTray()) {
                        postDelayed(new Runnable() {
                            public void run() {
                                startLiveIconInSecretPanel(item);
                            }
                        }, 1000);
                    }
                }
            }, 260);
        }

        // Widget-tray sources also get their tray entry refreshed for the item's package.
        if(d.dragSource instanceof WidgetTray) {
            final String[] packageNames = { item.getPackageName() };
            if(mLauncher != null) {
                mLauncher.updateWidgetTrayApps(packageNames);
            }
        }
    }

    /**
     * Duplicates already in the secret list are ignored. A target past the adapter's end appends,
     * and any other target inserts. The database work runs 260 ms later: insert, place at target,
     * then place the package's other activities right after it. For example, target 4 with two
     * sibling classes places them at 5 and 6. The list is then reloaded from the database.
     */
    public void addItem(final ShortcutInfo item, final int target) {
        if(mAppsManager == null) {
            mAppsManager = mLauncher.getAppsManager();
        }

        if(mAppsManager == null) {
            return;
        }

        if(!mAppsManager.isAlreadyExistInSecretList(item)) {
            if(target>mSecretPanelAdapter.getCount())
                mSecretPanelAdapter.add(item);
            else
            mSecretPanelAdapter.insert(item, target);
            postDelayed(new Runnable() {
                public void run() {
                    ArrayList<ShortcutInfo> appinfoList = mAppsManager.getMultiAppPackageShortCutInfo(item);
                    int size = appinfoList.size();
                    
                    mAppsManager.insertSecretDBFromSecretPanel(item);
                    mAppsManager.updateSecretDBFromSecretPanel(item, target);

                    // Only entries whose class differs from the dropped one get consecutive
                    // positions; the dropped activity keeps target itself.
                    if (size > 1 && item != null) {
                        int offset = 1;
                        String targetClass = item.getClassName();
                        for(ShortcutInfo info : appinfoList) {
                            String className = null;
                            if (info != null) className = info.getClassName();
                            if (targetClass != null && className != null && !targetClass.equals(className)) {
                                mAppsManager.updateSecretDBFromSecretPanel(info, target + offset);
                                offset++;
                            }
                        }
                    } // End if multi-package
                    
                    notifySecretAppsChanged();
                    // An item coming from the home screen is removed from the home screen database.
                    if(item != null && (item.container == LauncherSettings.Favorites.CONTAINER_DESKTOP || item.container == LauncherSettings.Favorites.CONTAINER_HOTSEAT)) {
                        // A hidden home-screen item must not stay on the home screen, so its row
                        // is deleted and its container cleared.
                        LauncherModel.deleteItemFromDatabase(mLauncher, item);
                        item.container = ItemInfo.NO_ID;
                    }
                }                              
            }, 260);
        }
    }
    
    /**
     * False when no apps manager is available, which lets pendingDrop accept the drop without a
     * dialog.
     */
    private boolean hasMultipleApplication(ShortcutInfo item) {
        if(mAppsManager == null) {
            mAppsManager = mLauncher.getAppsManager();
        }
        if(mAppsManager == null) {
            return false;
        } else {
            return mAppsManager.isMultiAppPackage(item.getPackageName());
        }
    }
    
    /**
     * Keeps the drag so the drag controller can be answered later. Outside drops of a package with
     * several activities show the confirmation dialog and move the icons back; every other
     * supported item is accepted immediately. Drag info that is neither AppInfo nor ShortcutInfo
     * returns without answering the drag controller.
     */
    public void pendingDrop(final DropTarget.DragObject d) {
        mPendingDropDragObject = d;
        if (d.dragInfo != null) {
            boolean handled = false;

            ShortcutInfo info = null;
            if (d.dragInfo instanceof AppInfo)  {
                info = ((AppInfo)d.dragInfo).makeShortcut();
                info.spanX = 1;
                info.spanY = 1;
            } else if (d.dragInfo instanceof ShortcutInfo) {
                info = ((ShortcutInfo)d.dragInfo);
            } else {
                return;
            }

            if (!handled && !(d.dragSource instanceof SecretPanelGridView) && hasMultipleApplication(info)) {
                mPendingAddInfo = info;
                mMultiAppPopupResultHandled = false;
                mLauncher.showDialog(Launcher.DIALOG_SECRET_MULTI_APP);
                mGridView.startCancelAnimation(null, null);
                handled = true;
            }

            if (!handled) {
                handleResultForPendingDrop(true);
            }
        }
    }

    /**
     * Becomes true once the dialog's first answer has been forwarded. Cancelling with the button
     * triggers both the click listener and, through dialog.cancel(), the cancel listener, and
     * without this flag the pending drop would be released twice.
     */
    private boolean mMultiAppPopupResultHandled = false;

    private void handlePopupResult(boolean okOrCancel) {
        if (!mMultiAppPopupResultHandled) {
            handleResultForPendingDrop(okOrCancel);
        }
        mMultiAppPopupResultHandled = true;
    }

    private void handleResultForPendingDrop(boolean accepted) {
        mLauncher.getDragController().releasePendingDrop(mPendingDropDragObject, accepted);
    }

    /**
     * authenticated is always true here, so the stored drag is passed on to pendingDrop.
     */
    public void handleFingerScanResultForPendingDrop() {
        boolean authenticated = true;

        if (authenticated) {
            // Unlocked. So perform Drag & Drop.
            pendingDrop(mPendingDropDragObject);
        } else {
            // Locked. So don't perform Drag & Drop.
            handleResultForPendingDrop(false);
        }
    }

    private DialogInterface.OnCancelListener mPopupCancelListener =
        new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mLauncher.removeDialog(Launcher.DIALOG_SECRET_MULTI_APP);
                handlePopupResult(false);
            }
        };

    private DialogInterface.OnDismissListener mPopupDismissListener =
            new DialogInterface.OnDismissListener() {
                // Any way of closing the dialog plays the cancel animation, so icons shifted for
                // the pending item return to their places.
                public void onDismiss(DialogInterface dialog) {
                    mGridView.startCancelAnimation(null, null);
                }
            };

    private DialogInterface.OnClickListener mPopupCancelClickListener =
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                mLauncher.removeDialog(Launcher.DIALOG_SECRET_MULTI_APP);
                handlePopupResult(false);
            }
        };

     private DialogInterface.OnClickListener mPopupOkClickListener =
        new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int which) {
                handlePopupResult(true);
                mLauncher.removeDialog(Launcher.DIALOG_SECRET_MULTI_APP);
            }
        };

    /**
     * Returns null when nothing is pending or the apps manager is missing. The message is the
     * header string, the joined activity titles (or an empty string) and the footer string. The
     * handled flag is reset so the new dialog can report once.
     */
    public Dialog makeMultiAppPopupQuestion(int id) {
        if(mAppsManager == null) {
            mAppsManager = mLauncher.getAppsManager();
        }

        Dialog dialog = null;
        if (mPendingAddInfo != null && mAppsManager != null) {
            Resources resources = mLauncher.getResources();
            String multiAppTitleHeader = null;
            String multiAppTitleFooter = null;

            String[] titles = mAppsManager.getMultiAppPackagetitle(mPendingAddInfo.getPackageName());
            String title = "";

            if (titles != null) {
                title = mAppsManager.makeDialogString(titles);
            } else {
                title = "";
            }

            multiAppTitleHeader = resources.getString(R.string.favorite_can_be_associated_apps_1);
            multiAppTitleFooter = resources.getString(R.string.favorite_can_be_associated_apps_3);
            title = multiAppTitleHeader + title + multiAppTitleFooter;

            AlertDialog.Builder builder = new AlertDialog.Builder(mLauncher)
            .setTitle(resources.getString(R.string.favorite_can_be_associated_title))
            .setMessage(title)
            .setOnCancelListener(mPopupCancelListener)
            .setOnDismissListener(mPopupDismissListener)
            .setNegativeButton(R.string.cancel, mPopupCancelClickListener)
            .setPositiveButton(R.string.ok, mPopupOkClickListener);

            mMultiAppPopupResultHandled = false;
            dialog = builder.create();
        }
        return dialog;
    }
    

    
    /**
     * Same checks as acceptDrop_sub, but each refusal also shows a toast and most also play the
     * cancel animation. It additionally refuses until the apps manager has finished binding apps.
     * The checks run in this order: binding, the 60-item limit, home-screen launchers, prohibited
     * packages, then the item type.
     */
    public boolean acceptDrop(DragObject object) {
          if(mAppsManager == null) {
              mAppsManager = mLauncher.getAppsManager();
          }
          ItemInfo item = (ItemInfo)object.dragInfo;
          int itemType = item.itemType;
          String packageName = null;
          Intent intent = null;

          if (item instanceof AppInfo) {
              AppInfo info = (AppInfo) item;
              intent = info.intent;
              packageName = info.getPackageName();
          } else if (item instanceof ShortcutInfo) {
              ShortcutInfo info = (ShortcutInfo) item;
              intent = info.intent;
              packageName = info.getPackageName();
          }

          if(mAppsManager == null || !mAppsManager.isFinishedAppsBind()) {
              if (mGridView != null) {
                  mGridView.startCancelAnimation(null, null);
              }
              return false;
          }

          // item type 0: application, 1: shortcut
          int count = mSecretPanelAdapter.getCount();
          // An app counts for every launchable activity of its package. For example, 58 items plus
          // a package with 3 activities gives 61, which is over the limit. Moves inside the panel
          // never change the count.
          if(itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION && (!(object.dragSource instanceof SecretPanelGridView))) {
              count += mAppsManager.getAppsCountForPackage(packageName);
          }

          if(!(object.dragSource instanceof SecretPanelGridView) && count > 60) {    
              mLauncher.getLauncherHelper().showToastMessage(R.string.msg_add_error_secret, -1);
              if (mGridView != null) {
                  mGridView.startCancelAnimation(null, null);
              }
              return false;
          }

          if(is3rdPartyLauncher(packageName)) {
              mLauncher.getLauncherHelper().showToastMessage(R.string.msg_add_error_secret_prohibit, -1);
              if (mGridView != null) {
                  mGridView.startCancelAnimation(null, null);
              }
              return false;
          }

          if (intent != null && itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION) {
              if (checkProhibitedItem(intent)) {
                  mLauncher.getLauncherHelper().showToastMessage(R.string.msg_add_error_secret_prohibit, -1);
                  if (mGridView != null) {
                      mGridView.startCancelAnimation(null, null);
                  }
                  return false;
              }
              return true;
          } else if (itemType != LauncherSettings.Favorites.ITEM_TYPE_APPLICATION) {
              boolean isAccept = false;
              if (itemType == LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT) {
                  isAccept = checkAppShortcut(item);
              }
              if (!isAccept) {
                  mLauncher.getLauncherHelper().showToastMessage(R.string.msg_add_error_secret_shortcut, -1);
              }
              return isAccept;
          } else {
              // Reached only for an application item without an intent; the toast is the widget
              // error, and the drop is refused.
              if (intent == null) {
                  mLauncher.getLauncherHelper().showToastMessage(R.string.msg_add_error_secret_widget, -1);
              }
              return false;
          }
    }
    
    /**
     * Silent variant used by the drag-enter, drag-over, drag-exit and drop callbacks, which run
     * repeatedly during one drag and must not toast or animate. Application items with an intent
     * pass unless prohibited. Shortcut items pass only through checkAppShortcut, and any other
     * item type is refused.
     */
    public boolean acceptDrop_sub(DragObject object) {
       if(mAppsManager == null) {
           mAppsManager = mLauncher.getAppsManager();
       }
       if(mAppsManager == null) {
           return false;
       }

       ItemInfo item = (ItemInfo)object.dragInfo;
       int itemType = item.itemType;
       String packageName = null;
       Intent intent = null;

       if (item instanceof AppInfo) {
           AppInfo info = (AppInfo) item;
           intent = info.intent;
           packageName = info.getPackageName();
       } else if (item instanceof ShortcutInfo) {
           ShortcutInfo info = (ShortcutInfo) item;
           intent = info.intent;
           packageName = info.getPackageName();
       }

       int count = mSecretPanelAdapter.getCount();
       if(itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION && (!(object.dragSource instanceof SecretPanelGridView))) {
           count += mAppsManager.getAppsCountForPackage(packageName);
       }

       if(!(object.dragSource instanceof SecretPanelGridView) && count > 60) {
           return false;
       }

       if(is3rdPartyLauncher(packageName)) {
           return false;
       }

       if (intent != null && itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION) {
           if (checkProhibitedItem(intent)) {
               return false;
           }
           return true;
       } else if (itemType != LauncherSettings.Favorites.ITEM_TYPE_APPLICATION) {
           if (itemType == LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT) {
               return checkAppShortcut(item);
           }
       }
       return false;
    }

    /**
     * Accepts only intents with an explicit package and a MAIN action whose categories include
     * LAUNCHER or INFO, so the shortcut opens an app's entry screen.
     */
    private boolean checkAppShortcut(ItemInfo info) {
        boolean result = false;
        if (info == null) {
            return result;
        }

        int itemType = info.itemType;
        Intent intent = null;
        if (info instanceof AppInfo) {
            intent = ((AppInfo) info).intent;
        } else if (info instanceof ShortcutInfo) {
            intent = ((ShortcutInfo) info).intent;
        }

        if (intent != null && intent.getPackage() != null && intent.getAction() != null && intent.getCategories() != null) {
            if (intent.getAction().equals(Intent.ACTION_MAIN)) {
                if (intent.getCategories().contains(Intent.CATEGORY_LAUNCHER) || intent.getCategories().contains(Intent.CATEGORY_INFO)) {
                    result = true;
                }
            }
        }
        return result;
    }
    
    /**
     * True when the package itself declares a HOME activity, so home-screen apps are never hidden.
     */
    private boolean is3rdPartyLauncher(String s) {
        boolean bConfirm=true;
        PackageManager packageManager = mLauncher.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN,null);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setPackage(s);
        List<ResolveInfo> appList=packageManager.queryIntentActivities(intent, 0);
        if(appList.size() > 0)
        {
            bConfirm = true;
        }
        else{
            bConfirm = false;
        }

        return bConfirm;
    }
    

    /**
     * A null intent counts as prohibited. An intent without a component never matches, because
     * only the component's package is compared against mProhibitList.
     */
    private boolean checkProhibitedItem(Intent intent) {
        if (intent == null) {
            return true;
        }

        ComponentName cn = null;
        String packageName = null;

        cn = intent.getComponent();
        if (cn != null) {
            packageName = cn.getPackageName();
        }

        if (packageName != null && mProhibitList.contains(packageName)) {
            return true;
        } else {
            return false;
        }
    }

    public void onFlingToDelete(DragObject dragobject, int i, int j, PointF pointf) {
    }

    public boolean isDropEnabled() {
        // Drops are enabled only in secret mode once a launcher is attached.
        return mLauncher != null ? PanelManager.IsSecretMode : true;
    }

    /**
     * Reports an empty rect when there is no grid or secret mode is off, so no drop lands here.
     * During a drag the grid's rect is scaled from its top-left by the shrink factor, for example
     * 1000 x 1200 at 0.8 becomes 800 x 960.
     */
    public void getHitRect(Rect outRect) {
    	if(outRect != null) {
            if (mGridView == null) {
                outRect.bottom = 0;
                outRect.right = 0;
                outRect.top = 0;
                outRect.left = 0;
                return;
            }
            
            if(!PanelManager.IsSecretMode) {
        		outRect.bottom = 0;
        		outRect.right = 0;
                outRect.top = 0;
                outRect.left = 0;
    		} else {
    			mGridView.getHitRect(outRect);
                if(mLauncher.getDragController().isDragging()) {
                    int width = outRect.right - outRect.left;
                    int height = outRect.bottom - outRect.top;

                    outRect.right = outRect.left + (int) (width * mSpringLoadedShrinkFactor);
                    outRect.bottom = outRect.top + (int) (height * mSpringLoadedShrinkFactor);
                }
    		}
    	}
    }
    
    public SecretPanelAdapter getAdapter() {
        return mSecretPanelAdapter;
    }

    /**
     * Drives repeated scrolling while the pointer stays over an arrow. At most one
     * ScrollAlarmListener is set at a time.
     */
    private final Alarm mScrollAlarm = new Alarm();
    private final int SCROLL_ALARM_TIMEOUT = 100;

    /**
     * Cancelling and also clearing the listener makes sure a stale listener cannot scroll once a
     * new one is installed.
     */
    private void cleanupScrollAlarm() {
        mScrollAlarm.cancelAlarm();
        mScrollAlarm.setOnAlarmListener(null);
    }

    /**
     * Used while a scroll is running: the alarm stays set, but its listener is marked so that its
     * next run does nothing and does not re-arm.
     */
    private void cleanupScrollNext() {
        if(mScrollAlarm.alarmPending()) {
            ScrollAlarmListener listener = (ScrollAlarmListener) mScrollAlarm.getOnAlarmListener();
            if (listener != null) {
                listener.mCleanup = true;
            }
        }	
    }

    /**
     * Any pending alarm is replaced. A zero duration from scrollByDrag means no scroll happened,
     * so nothing is armed.
     */
    private void startScrollAlarm(int direction, int duration) {
        if (mScrollAlarm.alarmPending()) {
            cleanupScrollAlarm();
        }
        if (duration != 0) {
            ScrollAlarmListener listener = new ScrollAlarmListener(direction);
            mScrollAlarm.setOnAlarmListener(listener);
            mScrollAlarm.setAlarm(duration);
        }
    }

    /**
     * mDirection is -1 for up and 1 for down. mCleanup stops the listener without cancelling the
     * alarm.
     */
    class ScrollAlarmListener implements OnAlarmListener {
        int mDirection;
        boolean mCleanup;
        public ScrollAlarmListener(int dir) {
            mDirection = dir;
            mCleanup = false;
        }

        /**
         * Scrolls one more step when the grid is idle and re-arms with the returned duration while
         * there is still content in mDirection's direction. If the grid is still scrolling, the
         * default of 50 ms re-arms the check.
         */
        public void onAlarm(Alarm alarm) {
            int duration = 50;

            if (!mCleanup) {

                int firstIndex = mGridView.getFirstVisiblePosition();
                int lastIndex = mGridView.getLastVisiblePosition();
                int totalIndex = mSecretPanelAdapter.getCount();
                int drawCount = mGridView.getChildCount();
                int colCount = mNumCols;
                int count = colCount * colCount;

                boolean aboveVisible = false;
                boolean belowVisible = false;

                if(firstIndex > 0 || (firstIndex == 0 && drawCount > count)) {
                    aboveVisible = true;
                }
                if(lastIndex < (totalIndex - 1) || (lastIndex == (totalIndex - 1) && drawCount > count)) {
                    belowVisible = true;
                }
                
            	if(mGridView != null && !mGridView.isScrolling) {
            		duration = mGridView.scrollByDrag(mDirection);
            	}
            	if ((duration > 0 && belowVisible && mDirection == 1) || (duration > 0 && aboveVisible && mDirection == -1)) {
            		mScrollAlarm.setAlarm(duration);
            	}

            } //if (!mCleanup) {
        } //public void onAlarm(Alarm alarm) {
    } //class ScrollAlarmListener implements OnAlarmListener {

    /**
     * Gives the grid's rect in drag-layer coordinates only in secret mode with the panel shown.
     * When another screen is current, the workspace is scaled, so each side is trimmed by half the
     * shrink. For example, a width of 1000 at 0.8 trims 100 px from the left and from the right.
     */
    public void getHitRectRelativeToDragLayer(Rect outRect) {
        if(outRect != null) {
            if (mGridView == null) {
                outRect.bottom = 0;
                outRect.right = 0;
                outRect.top = 0;
                outRect.left = 0;
                return;
            }
            
            if(PanelManager.IsSecretMode && mLauncher.getLauncherHelper().isSecretPanelVisible()) {
                mLauncher.getDragLayer().getDescendantRectRelativeToSelf(mGridView, outRect);
                if (mLauncher.getCurrentWorkspaceScreen() != PanelManager.IndexOfSecretPanel) {
                    int width = outRect.right - outRect.left;
                    int xOffset = (int) ((width * (1.0f - mSpringLoadedShrinkFactor)) * 0.5f);
                    outRect.left += xOffset;
                    outRect.right -= xOffset;
                }
            } else {
                outRect.bottom = 0;
                outRect.right = 0;
                outRect.top = 0;
                outRect.left = 0;
            }
        }
    }
    
    /**
     * The platform Spinner has no public call that closes its dropdown; the dropdown goes with
     * the window.
     */
    public void closeSpinner() {
    }
}
