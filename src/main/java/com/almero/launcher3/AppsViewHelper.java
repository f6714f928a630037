/*
 * Builds and drives the all-apps screen chrome: the header with its search and menu buttons, the
 * bottom category tabs, the edit bar, an optional function list, a search header and a
 * multi-select folder list. setupAllAppsViews looks up the fixed views inside the drag layer,
 * registers this helper as their click listener and hands them to AppsManager, so it must run
 * before most other methods do anything useful. The search header, function list and multi-select
 * list are inflated lazily on first use and attached to the view tree then. All button clicks come
 * back through onClick, which dispatches on view id. The open or closed state of the popup menu is
 * tracked in mPopupMenuVisible.
 */
package com.almero.launcher3;

import android.animation.Animator;
import android.app.SearchManager;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One instance serves as the click listener for every header, tab and OK button it wires, so
 * onClick tells them apart only by view id.
 */
public class AppsViewHelper implements View.OnClickListener
{
	private Launcher mLauncher;
	private AppsManager mAppsManager;

	private AppsFrameLayout mAllAppsLayout;
	private AppsCustomizeTabHost  mAppsCustomizeTabHost;
	private AppsCustomizePagedView mAppsCustomizeContent;
	private FrameLayout mAppsHeader;
	private LinearLayout mAppsHeader_mainLayout;
	private RelativeLayout mAppsHeader_searchLayout;	
	private TextView mAppsHeaderTextView;
	private LinearLayout mAppsSearchButton;
	private LinearLayout mAppsMenuButton;
	private AppsSearchView mAppsHeader_search;
    private FrameLayout mAppsBottomTab;
    private LinearLayout mAppsSortLayout;
    private TextView mAppsSortButton;
	private TextView mDownloadSortButton;
	private TextView mFavoriteSortButton;
	private TextView mFolderSortButton;
	private FrameLayout mAppsFunctionFrame;
	private AppsFunctionListView mAppsFunctionListView;
	private RelativeLayout mMulticheckActionbar;	
	private LinearLayout mMulticheckFrame;
	private TextView mMulticheckEmptyTextView;
	private AppsEditBar mAppsEditbar;
	public AppsFunctionListView mMulticheckListView;
	private PopupMenu mApps_menu;	
	/**
	 * Set true right after a popup is shown and cleared only by popup_dismiss_listener, so it
	 * blocks a second menu while one is open.
	 */
	private boolean mPopupMenuVisible = false;
	/**
	 * Attached to every popup built in showAppsPopupMenu; clearing the flag here is what lets the
	 * menu open again after any dismissal, including closeAppsPopupMenu.
	 */
	public PopupMenu.OnDismissListener popup_dismiss_listener = new PopupMenu.OnDismissListener()
	{
		@Override
		public void onDismiss(PopupMenu menu) {
			mPopupMenuVisible = false;
		}
	};
	private PopupMenu.OnMenuItemClickListener menu_listener = new PopupMenu.OnMenuItemClickListener()
	{
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Returning false leaves the click unconsumed while the all-apps layout is animating,
			// so no mode change starts mid-transition.
			if (isAllAppsinTransition()) return false;   
			
			switch(item.getItemId()) {

				// 홈화면 아이콘 꾸미기
				case R.id.apps_menu_home_icon_settings:
					// When the launcher or content view is missing, the readiness check is skipped
					// and edit mode is entered anyway; only a known not-ready state shows the
					// toast and stays out of edit mode.
					if (mLauncher != null && mAppsCustomizeContent != null) {
						if (!mAppsCustomizeContent.isDataReady()) {
							mLauncher.getLauncherHelper().showToastMessage(R.string.icon_on_home_apps_message, -1);
							break;
						}
					}

					mAppsManager.setEditMode(true, true);
					break;

				// 폴더 관리
				case R.id.apps_menu_folder_manage:
					
					// Same condition that setAppsMenuVisibility uses to show this item, so a click
					// that still arrives outside rearrange mode does nothing.
					if(AppsInfo.isUserRearrangeMode())
						mLauncher.showAppsFolderDialog();
					break;

				// 사용자 설정
				case R.id.apps_menu_setting:
					showAppsDialogPopup();
					break;
			}

			// Returns true for any id that passes the transition check, including ids that match
			// no case.
			return true;	
		}
	};	
	/**
	 * Registers this helper with the manager so the manager can call back into it; every view
	 * field stays null until setupAllAppsViews runs.
	 */
	public AppsViewHelper(Launcher launcher, AppsManager appsManager)
	{
		mLauncher = launcher;
		mAppsManager = appsManager;
		if(mAppsManager != null)
			mAppsManager.setAppsViewHelper(this);
	}
	
	// setVisibility() on a view that may be null
	void setVisibleView(View v, int vis)
	{
		if (v != null)
			v.setVisibility(vis);
	}

	public AppsFrameLayout getAllAppsLayout()
	{
		return mAllAppsLayout;
	}
	
	public AppsCustomizeTabHost getAppsCustomizeTabHost()
	{
		return mAppsCustomizeTabHost;
	}
	
	public AppsCustomizePagedView getAppsCustomizeContent()
	{
		return mAppsCustomizeContent;
	}	
	
	public DragController getDragController()
	{
		return (mLauncher != null) ? mLauncher.getDragController() : null;
	}

	public void setupAllAppsViews(DragLayer dragLayer)
	{

		// Each lookup below is guarded by the view found in the step before it, so a missing
		// all_apps_layout leaves every view field null and makes the later view calls no-ops.
		if (dragLayer != null)
		{
			mAllAppsLayout = (AppsFrameLayout) dragLayer.findViewById(R.id.all_apps_layout);
		}

		if (mAllAppsLayout != null)
		{
			mAppsCustomizeTabHost = (AppsCustomizeTabHost) mAllAppsLayout.findViewById(R.id.apps_customize_pane);
			mAppsHeader = (FrameLayout)mAllAppsLayout.findViewById(R.id.apps_header);
			mAppsBottomTab = (FrameLayout)mAllAppsLayout.findViewById(R.id.apps_bottomtab); 
			mAppsEditbar = (AppsEditBar)mAllAppsLayout.findViewById(R.id.apps_editbar);	
			
			// The edit bar gets the drag controller from the launcher, so mLauncher must be set by
			// the constructor before this runs.
			if(mAppsEditbar != null)
				mAppsEditbar.setup(mLauncher, mAppsManager, getDragController());
		}

		if (mAppsCustomizeTabHost != null)
		{
			mAppsCustomizeContent = (AppsCustomizePagedView) mAppsCustomizeTabHost.findViewById(R.id.apps_customize_pane_content);
			mAppsCustomizeContent.setup(mLauncher, getDragController());		
			mAppsListEmpty = (TextView)mAppsCustomizeTabHost.findViewById(R.id.apps_list_empty);
		}
		
		// header
		if(mAppsHeader != null) 
		{
			mAppsHeader_mainLayout = (LinearLayout)mAppsHeader.findViewById(R.id.apps_header_mainLayout);
			mAppsHeaderTextView = (TextView) mAppsHeader.findViewById(R.id.apps_header_textview);
			mAppsSearchButton = (LinearLayout)mAppsHeader.findViewById(R.id.apps_search_button);
			if (mAppsSearchButton != null)
				mAppsSearchButton.setOnClickListener(this);

			mAppsMenuButton = (LinearLayout)mAppsHeader.findViewById(R.id.apps_menu_button);
			if (mAppsMenuButton != null)
				mAppsMenuButton.setOnClickListener(this);
		}
		
		// bottom tab 
		if(mAppsBottomTab != null)
		{
			mAppsSortLayout = (LinearLayout)mAppsBottomTab.findViewById(R.id.apps_bottomsort_layout);
			mAppsSortButton = (TextView)mAppsBottomTab.findViewById(R.id.apps_bottomsort_all_button);
			mDownloadSortButton = (TextView)mAppsBottomTab.findViewById(R.id.apps_bottomsort_download_button);
			mFavoriteSortButton = (TextView)mAppsBottomTab.findViewById(R.id.apps_bottomsort_favorite_button);
			mFolderSortButton = (TextView)mAppsBottomTab.findViewById(R.id.apps_bottomsort_folder_button);

			if(mAppsSortButton != null) mAppsSortButton.setOnClickListener(this);
			if(mDownloadSortButton != null) mDownloadSortButton.setOnClickListener(this);
			if(mFavoriteSortButton != null) mFavoriteSortButton.setOnClickListener(this);
			if(mFolderSortButton != null) mFolderSortButton.setOnClickListener(this);			
		}
		
		// On the first setup the search layout is normally still null; showAllAppsSearchView
		// inflates it later and calls initSearchView itself.
		if(mAppsHeader_searchLayout != null)
			initSearchView();	

		if(mAppsManager != null)
		{
			mAppsManager.setLauncher(mLauncher);
			mAppsManager.setAppsFrameLayout(mAllAppsLayout);
			// The manager receives the views in this order before initSize and the category update
			// below, which act on the views it now holds.
			mAppsManager.setAppsCustomizeGroup(mAppsCustomizeTabHost, mAppsCustomizeContent);
			mAppsManager.setEditBar(mAppsEditbar);
		}
		
		if(mAllAppsLayout != null)
		{
			mAllAppsLayout.setLauncher(mLauncher);
			mAllAppsLayout.setAppsManager(mAppsManager);
			mAllAppsLayout.setAppsCustomizePagedView(mAppsCustomizeContent);
			
			if(mAppsManager != null)
			{
				mAppsManager.initSize();				
				
		        // mAppsHeader_search is usually still null here; showAllAppsSearchView passes the
		        // header again once the search view exists.
		        mAppsManager.setAppsHeader(mAppsHeader, mAppsHeader_search);		
				// Applies the stored category with true, whereas the tab clicks in onClick pass
				// false.
				mAppsManager.setAppsCategory(AppsInfo.getCagegory(),true);

			}
		}
	}
	
	public boolean isAllAppsVisible()
	{
		return (mLauncher != null) ? mLauncher.isAllAppsVisible() : false;
	}	
	
	public boolean isAllAppsinTransition()
	{
		// Reports false before setup, so the menu and transition guards let clicks through when no
		// layout exists.
		return (mAllAppsLayout != null) ? mAllAppsLayout.isTransitioning() : false;
	}		

	private TextView mAppsListEmpty;
	/**
	 * Shows or hides the empty-list text inside the tab host; does nothing if setupAllAppsViews
	 * did not find it.
	 */
	public void setAppsEmptyView(boolean visible)
	{
		if(mAppsListEmpty != null)
		{
			if(visible)
			{
				if(AppsInfo.isDownLoadMode())
					mAppsListEmpty.setText(R.string.all_apps_empty);
				else
					mAppsListEmpty.setText(R.string.all_apps_empty);

				mAppsListEmpty.setVisibility(View.VISIBLE);
			}
			else
				mAppsListEmpty.setVisibility(View.GONE);	
		}
	}

	private void setAppsSortViewVisibility(int sortType, int visiblity)
	{
		setVisibleView(mAppsCustomizeTabHost, visiblity);
	} 
	
	/**
	 * Maps the four category constants to their string resources and sets the result as the header
	 * title.
	 */
	void setAppsHeaderText(int category)
	{
		int textID = 0;
		switch(category)
		{
			case AppsInfo.CATEGORY_ALL:
				textID = R.string.apps_sort_all;
				break;
			case AppsInfo.CATEGORY_DOWNLOAD:
				textID = R.string.apps_sort_download;
				break;
			case AppsInfo.CATEGORY_FAVORITE:
				textID = R.string.apps_sort_favorite;
				break;
			case AppsInfo.CATEGORY_FOLDER:
				textID = R.string.apps_sort_folder;
				break;							
		}
		
		if(mAppsHeaderTextView != null) mAppsHeaderTextView.setText(textID);
	}

	/**
	 * Mode 0 hides the function frame and shows the tab host. Any other value inflates the frame
	 * on first use, shows it, and makes the tab host INVISIBLE, so the tab host keeps its layout
	 * space while covered.
	 */
	public void setAppsFunctionListView(int mode)
	{
		if(mode == 0)
		{
			setVisibleView(mAppsFunctionFrame, View.GONE);
			setAppsSortViewVisibility(AppsInfo.getSortType(), View.VISIBLE); 
		}
		else
		{
			addAppsFuncionListLayout();
			setVisibleView(mAppsFunctionFrame, View.VISIBLE);
			setAppsSortViewVisibility(AppsInfo.getSortType(), View.INVISIBLE);

		}	
	}	
	
	private LayoutInflater getInflater()
	{
		return (mLauncher != null) ? mLauncher.getInflater() : null;
	}
	public void addAppsFuncionListLayout() 
	{
		// A non-null mAppsFunctionFrame marks the layout as already added, so repeated calls
		// inflate nothing new.
		if(mAllAppsLayout != null && mAppsManager != null && mAppsFunctionFrame == null)
		{
			LayoutInflater inflater = getInflater();
			if (inflater!= null)
			{
				// Inflating with attachToRoot false takes layout params from mAllAppsLayout
				// without attaching; the explicit addView below attaches it once.
				mAppsFunctionFrame = (FrameLayout) inflater.inflate(R.layout.apps_function_listview, mAllAppsLayout,false);
				if (mAppsFunctionFrame != null) 
				{
					mAllAppsLayout.addView(mAppsFunctionFrame);

					mAppsFunctionListView = (AppsFunctionListView) mAppsFunctionFrame.findViewById(R.id.apps_functionlist_view);
					if(mAppsFunctionListView != null)
					{ 
						mAppsFunctionListView.setLauncher(mLauncher);
						mAppsFunctionListView.setAppsManager(mAppsManager);
						mAppsFunctionListView.setDragController(getDragController());
						
						// The listeners are wired here if the search view already exists when the
						// list is inflated; otherwise initSearchView wires them.
						if(mAppsHeader_search != null)
						{
							mAppsHeader_search.setOnQueryTextListener(mAppsFunctionListView);
							mAppsHeader_search.setOnCloseListener(mAppsFunctionListView);
						}
					}
					if(mAppsManager != null)
						mAppsManager.setAppsFunctionScreen(mAppsFunctionFrame);
				}
			}
		}
	}

	private void initSearchView()
	{
        // Precondition: mAppsHeader_searchLayout is non-null, because it is dereferenced without a
        // check. Both callers guard or create it first.
        mAppsHeader_search = (AppsSearchView) mAppsHeader_searchLayout.findViewById(R.id.apps_header_search);
		if(mAppsHeader_search != null)
		{
			// The field opens expanded and then gives up focus, so it starts open without holding
			// input focus; the submit button stays off.
			mAppsHeader_search.onActionViewExpanded();
			mAppsHeader_search.clearFocus();
			mAppsHeader_search.setSubmitButtonEnabled(false);
			if(mAppsFunctionListView != null)
			{
				mAppsHeader_search.setOnQueryTextListener(mAppsFunctionListView);
				mAppsHeader_search.setOnCloseListener(mAppsFunctionListView);
			}

			final SearchManager searchManager = (SearchManager) mLauncher.getSystemService(Context.SEARCH_SERVICE);       
			if (searchManager != null)
			{
				// Searchable configuration is looked up for the launcher's own component through
				// the system SearchManager.
				mAppsHeader_search.setSearchableInfo(searchManager.getSearchableInfo(mLauncher.getComponentName()));
			}	
		}		
	}
	
	public void showAllAppsSearchView()
	{
		LayoutInflater inflater = getInflater();
		
		// Inflates the search layout only once; later calls skip the whole block because
		// mAppsHeader_searchLayout is already set.
		if(inflater != null && mAllAppsLayout != null && mAppsHeader != null 
		   && mAppsHeader_searchLayout == null)
		{
			mAppsHeader_searchLayout = (RelativeLayout)inflater.inflate(R.layout.apps_header_search_layout, mAppsHeader,false);
			if(mAppsHeader != null) mAppsHeader.addView(mAppsHeader_searchLayout);
			
			initSearchView();
			
			// Gives the manager the header again, now with the real search view; the call made in
			// setupAllAppsViews usually passed null for it.
			if(mAppsManager != null)
				mAppsManager.setAppsHeader(mAppsHeader, mAppsHeader_search);
		}
	}
	
	public boolean onSearchRequested() 
	{    
		// Creating both the search header and the function list first ensures the query listeners
		// are connected before the search opens.
		showAllAppsSearchView();
	    addAppsFuncionListLayout();

		boolean bRet = false;
		
		if(mAppsHeader_search != null)
		{
			if(mAppsHeader_search.isIconified())
				mAppsHeader_search.onActionViewExpanded();

			// Returns false when the search view could not be created, or when showAppsSearch
			// declines because all apps is hidden or there is no manager.
			bRet = showAppsSearch();
		}
        return bRet;	
    }
	
	public boolean showAppsSearch()
	{
		return (isAllAppsVisible() && mAppsManager != null) ? mAppsManager.showAppsSearch() : false;
	}	
	
	public void showAppsPopupMenu()
	{	
		// Opens only when all apps is visible and not animating, the manager is in its init or
		// edit state and not storage mode, no tutorial is open, no popup is already shown and the
		// launcher reports no touch press.
		if((isAllAppsVisible() && !isAllAppsinTransition() && mLauncher != null  && mAppsManager != null)
			&&  (mAppsManager.isInitState() || mAppsManager.isEditMode()) && !mAppsManager.isStorageMode()
			&&	(!mAppsManager.isTutorialOpen() && !mPopupMenuVisible && !mLauncher.isTouchPressed())
			&&  isAllAppsVisible())
		{ 
			// An open apps folder is closed before the menu appears.
			if(mAppsManager.getOpenFolder() != null)
			{
				mAppsManager.closeFolder();
			}

			// Each call builds a fresh PopupMenu anchored at the header's menu button and aligned
			// to its end edge.
			mApps_menu = new PopupMenu(mLauncher, mAppsMenuButton, Gravity.END);
			Menu menu = mApps_menu.getMenu();
			MenuInflater inflater = mApps_menu.getMenuInflater();

			inflater.inflate(R.menu.apps_menu, menu); 
			mApps_menu.setOnMenuItemClickListener(menu_listener);

			mApps_menu.setOnDismissListener(popup_dismiss_listener);    
			// Item visibility is set after inflation and before show, so hidden items never appear
			// even briefly.
			setAppsMenuVisibility(menu);

			mApps_menu.show();
			mPopupMenuVisible = true;
		}	
	}		
	
	public void closeAppsPopupMenu()
	{
		// Dismissing fires popup_dismiss_listener, which clears mPopupMenuVisible.
		if(mApps_menu != null && mPopupMenuVisible)
		{
			mApps_menu.dismiss();
		}	
	}

	public void setAppsMenuVisibility(final Menu menu) 
	{
		if(mAppsManager == null)return;
		// In edit mode all three known items are hidden; folder management also needs user
		// rearrange mode. Example: rearrange mode off and not editing gives two visible items.
		boolean isEditing = mAppsManager.isEditMode();
		
		for(int i=0; i < menu.size(); ++i)
		{
			final MenuItem item = menu.getItem(i);
			final int itemId = item.getItemId();
			
			switch(itemId)
			{
				case R.id.apps_menu_home_icon_settings:
					item.setVisible(!isEditing);
					break;
					
				case R.id.apps_menu_folder_manage:
					item.setVisible(AppsInfo.isUserRearrangeMode() && !isEditing); 
					break;
					
				case R.id.apps_menu_setting:
					item.setVisible(!isEditing);
					break;
				default:
					break;
			}
		}
	}	
	
	/**
	 * category 0 to 3 highlight all, download, favorite and folder; other values leave the
	 * drawables unchanged. All four tab buttons must have been found by setupAllAppsViews.
	 */
	public void updateAppsTabButton(int category)
	{
		switch(category)
		{
			case AppsInfo.CATEGORY_ALL:
				mAppsSortButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.icon_bottom_tab_all_on,0,0);
				mDownloadSortButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.icon_bottom_tab_download,0,0);
				mFavoriteSortButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.icon_bottom_tab_favorite,0,0);
				mFolderSortButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.icon_bottom_tab_folder,0,0);
				break;
			case AppsInfo.CATEGORY_DOWNLOAD:
				mAppsSortButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.icon_bottom_tab_all,0,0);
				mDownloadSortButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.icon_bottom_tab_download_on,0,0);
				mFavoriteSortButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.icon_bottom_tab_favorite,0,0);
				mFolderSortButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.icon_bottom_tab_folder,0,0);
				break;
			case AppsInfo.CATEGORY_FAVORITE:
				mAppsSortButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.icon_bottom_tab_all,0,0);
				mDownloadSortButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.icon_bottom_tab_download,0,0);
				mFavoriteSortButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.icon_bottom_tab_favorite_on,0,0);
				mFolderSortButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.icon_bottom_tab_folder,0,0);
				break;
			case AppsInfo.CATEGORY_FOLDER:
				mAppsSortButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.icon_bottom_tab_all,0,0);
				mDownloadSortButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.icon_bottom_tab_download,0,0);
				mFavoriteSortButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.icon_bottom_tab_favorite,0,0);
				mFolderSortButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.icon_bottom_tab_folder_on,0,0);
				break;	
		}
	}
	
    @Override
    public void onClick(View v) 
    {
    	int id = v.getId();
    	switch(id)
    	{
	    	// Each bottom tab asks the manager for its category with false, in contrast to the
	    	// true used during setup.
	    	case R.id.apps_bottomsort_all_button:
				if(mAppsManager != null)
					mAppsManager.setAppsCategory(AppsInfo.CATEGORY_ALL, false);
				break;
			case R.id.apps_bottomsort_download_button:
				if(mAppsManager != null)
					mAppsManager.setAppsCategory(AppsInfo.CATEGORY_DOWNLOAD, false);
				break;
			case R.id.apps_bottomsort_favorite_button:
				if(mAppsManager != null)
					mAppsManager.setAppsCategory(AppsInfo.CATEGORY_FAVORITE, false);
				break;
			case R.id.apps_bottomsort_folder_button:
				if(mAppsManager != null)
					mAppsManager.setAppsCategory(AppsInfo.CATEGORY_FOLDER, false);
				break;
			case R.id.apps_menu_button:
				if(mLauncher != null)
				{
					showAppsPopupMenu();
					break;
				}
				// without a launcher, falls through to the ok button handling
			case R.id.apps_todropfolder_ok_button:
				// The OK button acts only while the manager is in multichecking mode, which
				// prepareAddMultiselectPage turns on and removeAppsMultiSelectListLayout turns
				// off.
				if(mAppsManager != null && mAppsManager.isMulticheckingMode())
				{
					if(mMulticheckListView != null)
					{
						ArrayList<AppInfo> addApps = mMulticheckListView.getMulticheckApps();
						// Uses the title and color stored by showMultiSelectList; only on success
						// is the list removed, the open folder's add button focused, and the
						// stored values reset to null and -1.
						if(mAppsManager.addMulticheckedAppsToFolder(addApps, mAppsFolderTitle,mAppsFolderColor))
						{
							removeAppsMultiSelectListLayout();
							
							AppsFolder af = mAppsManager.getOpenFolder();
							if(af != null)
								af.requestFocusAddButton();
							
							mAppsFolderTitle = null;
							mAppsFolderColor = -1;							
						}
					}	
				}
				break;		
			case R.id.apps_search_button:
				if(mLauncher != null && mAppsCustomizeContent != null)
				{
					// The search button is blocked with the same toast as the icon settings item
					// while content data is not ready.
					if(!mAppsCustomizeContent.isDataReady() && mLauncher.getLauncherHelper() != null)
					{
						mLauncher.getLauncherHelper().showToastMessage(R.string.icon_on_home_apps_message, -1);
						break;
					}
				}
				
				onSearchRequested();				
				break;
		}
    }	
 
	public void updateAppsHeaderBottomViews()
	{
		// Precondition: mAppsManager is non-null, because it is used without a check.
		final boolean isEditMode = mAppsManager.isEditMode();
		final boolean isSearchMode = mAppsManager.isSearchMode();
		
		// In search mode the header and bottom tab turn INVISIBLE, keeping their space, and the
		// search layout shows; otherwise the search layout is GONE. Example: edit mode without
		// search shows the header and tab but hides the search button.
		if(isSearchMode)
		{
			setVisibleView(mAppsHeader_mainLayout, View.INVISIBLE);			
			setVisibleView(mAppsBottomTab, View.INVISIBLE);
			setVisibleView(mAppsHeader_searchLayout, View.VISIBLE);
		}
		else
		{
			setVisibleView(mAppsHeader_searchLayout, View.GONE);
			setVisibleView(mAppsHeader_mainLayout, View.VISIBLE);
			setVisibleView(mAppsBottomTab, View.VISIBLE);
		}
		
		if(isEditMode || isSearchMode)
		{
			setVisibleView(mAppsSearchButton, View.GONE);
		}
		else
		{
			setVisibleView(mAppsSearchButton, View.VISIBLE);
		}		
	}

	public AppsSearchView getAppsActionbar_search()
	{
		return mAppsHeader_search;
	}
	
	public RelativeLayout getAppsActionbar_searchLayout()
	{
		return mAppsHeader_searchLayout;
	}
	public void addMultiSelectListLayout()
	{
		// Inflates once; a non-null mMulticheckFrame means the list is already on screen.
		if (mLauncher == null || mMulticheckFrame != null)
			return;
	   
		// The multi-select frame is attached to the launcher's drag layer, not to the all-apps
		// layout.
		mMulticheckFrame = (LinearLayout)mLauncher.getInflater().inflate(R.layout.apps_todrop_folder_view, mLauncher.getDragLayer(), false);
		if(mMulticheckFrame != null)
		{
			mLauncher.getDragLayer().addView(mMulticheckFrame);
			mMulticheckListView = (AppsFunctionListView)mMulticheckFrame.findViewById(R.id.apps_todrop_folder_listview);
			mMulticheckEmptyTextView = (TextView)mMulticheckFrame.findViewById(R.id.apps_todrop_folder_list_empty);
			if(mMulticheckListView != null)
			{
				mMulticheckListView.setLauncher(mLauncher);
				mMulticheckListView.setAppsManager(mAppsManager);

				final FrameLayout frame_bottom = (FrameLayout)mMulticheckFrame.findViewById(R.id.apps_todrop_folder_bottom);
				final ImageView button_ok = (ImageView)frame_bottom.findViewById(R.id.apps_todropfolder_ok_button);
				// Clicks on the OK button return through onClick to the
				// apps_todropfolder_ok_button case.
				button_ok.setOnClickListener(this);
				
				setVisibleView(mMulticheckFrame, View.VISIBLE);
			}	
		}
	}
	
	public void prepareAddMultiselectPage(int from)
	{	
		if(mMulticheckListView == null || mAppsManager == null)
			return;
				
		int folderItemNum = 0;
		final ArrayList<AppInfo> list = mMulticheckListView.getAppsList();
		// The list view's own list is handed to the manager to be stored for all apps by name; the
		// steps below edit that same list in place.
		mAppsManager.storeSortedAppsList(AppsInfo.CATEGORY_ALL, AppsInfo.SORT_NAME, list);

		// multi-select from workspace folder
		if(from == AppsManager.MULTICHECK_FOLDER_FROM_WORKSPACE && mLauncher.getWorkspace() != null)
		{
			final Folder wf = mLauncher.getWorkspace().getOpenFolder();
			// Returns early without entering multichecking mode when no workspace folder is open
			// or it lacks the default shortcut item.
			if(wf == null || !wf.hasDefaultShortcutItem())
				return;
	
			folderItemNum = wf.getItemCount();
			// The default shortcut item is left out of the count; for example, 5 items including
			// it give folderItemNum 4.
			if(wf.hasDefaultShortcutItem()) folderItemNum -= 1;
		}
		else
		{
			// multi-select from apps folder
			if(from == AppsManager.MULTICHECK_FOLDER_FROM_ALLAPPS)
			{
				final AppsFolder af = mAppsManager.getOpenFolder();
				if(af == null)
					return;
				
				// For an apps folder the count is the folder's app count; the option-menu path
				// leaves folderItemNum at 0.
				folderItemNum = af.getAppCount();
			}
			// multi-select from options menu
			if(from == AppsManager.MULTICHECK_FOLDER_FROM_OPTIONMENU)
			{
				
			}
			// remove folder from multiselect list 
			for(int i=list.size()-1; i >= 0; --i)
			{
				if(list.get(i).appIconInfo == 2)
					list.remove(i);
			}			
		}
		
		// An empty list swaps in the empty-text view, yet multichecking mode is still enabled
		// below.
		if(list.size() < 1)
		{
			setVisibleView(mMulticheckListView, View.GONE);
			setVisibleView(mMulticheckEmptyTextView, View.VISIBLE);
		}	

		mMulticheckListView.setFolderItemNum(folderItemNum);  
		mAppsManager.setMulticheckingMode(true);		
		mMulticheckListView.setFocusable(true);		
	}
	
	public void removeAppsMultiSelectListLayout()
	{
		// mMulticheckListView is dereferenced without a check; it is set together with
		// mMulticheckFrame in addMultiSelectListLayout.
		if(mLauncher != null && mMulticheckFrame != null && mAppsManager != null)
		{
			// Views are recycled recursively before the frame is detached from the drag layer.
			RecycleUtils.recursiveRecycle(mMulticheckFrame);
			mMulticheckListView.clearSharedAppInfo();
			mLauncher.getDragLayer().removeView(mMulticheckFrame);
			
			mMulticheckFrame = null;
			// Ending multichecking mode makes later OK clicks in onClick do nothing.
			mAppsManager.setMulticheckingMode(false);
			
			mMulticheckFrame = null;
			mMulticheckListView = null;
			mMulticheckActionbar = null;
		}	
	}	
	
	public void updateAppsActionBarViews()
	{
	}
	  
	/**
	 * Title and color are kept from showMultiSelectList until a successful OK click; the color
	 * starts at 0 and is reset to -1 afterwards.
	 */
	private String mAppsFolderTitle = null;
	private int mAppsFolderColor;
	public void showMultiSelectList(String title, int color)
	{
		mAppsFolderTitle = title;
		mAppsFolderColor = color;
		// The layout must exist before the prepare step, which returns early while
		// mMulticheckListView is null.
		addMultiSelectListLayout();
		prepareAddMultiselectPage(AppsManager.MULTICHECK_FOLDER_FROM_OPTIONMENU);
		updateAppsActionBarViews();
	}
	
	public void showAppsDialogPopup() 
	{
		if(mLauncher == null)
			return;
		
		// The first true mode check wins, in the order user, download, favorite, folder; with no
		// mode set the value stays 17. Example: download mode and not user mode gives 19.
		int dialogType = 17;
		if(AppsInfo.isUserMode())
			dialogType = 17;  
		else if(AppsInfo.isDownLoadMode())
			dialogType = 19;			
		else if(AppsInfo.isFavoriteMode())
			dialogType = 18;			
		else if(AppsInfo.isFolderMode())
			dialogType = 20;			
		
		mLauncher.showDialog(dialogType);
	}

	/**
	 * Needs mAllAppsLayout set. The returned animator is not started; the caller runs it. Each
	 * header and sort-tab animator looks its view up again on every call.
	 */
	Animator getAppsHeaderShowAnimation(int duration)
	{
		View header = mAllAppsLayout.findViewById(R.id.apps_header_mainLayout);
		LauncherViewPropertyAnimator showAnim = new LauncherViewPropertyAnimator(header);
		showAnim.translationY(0).setDuration(duration)
		.setInterpolator(new Workspace.ZoomInInterpolator());
		
		return showAnim;
	}
	
	Animator getAppsHeaderHideAnimation(int duration)
	{
		View header = mAllAppsLayout.findViewById(R.id.apps_header_mainLayout);
		LauncherViewPropertyAnimator hideAnim = new LauncherViewPropertyAnimator(header);
		// Hiding moves the header down by its measured height, so an unmeasured header has height
		// 0 and does not move.
		hideAnim.translationY(header.getMeasuredHeight()).setDuration(duration)
		.setInterpolator(new Workspace.ZoomInInterpolator());
		
		return hideAnim;
	}
	
	Animator getAppsSortTabShowAnimation(int duration)
	{
		View sortTab = mAllAppsLayout.findViewById(R.id.apps_bottomsort_layout);
		LauncherViewPropertyAnimator showAnim = new LauncherViewPropertyAnimator(sortTab);
		showAnim.translationY(0).setDuration(duration)
		.setInterpolator(new Workspace.ZoomInInterpolator());
		
		return showAnim;
	}
	
	Animator getAppsSortTabHideAnimation(int duration)
	{
		View sortTab = mAllAppsLayout.findViewById(R.id.apps_bottomsort_layout);
		LauncherViewPropertyAnimator hideAnim = new LauncherViewPropertyAnimator(sortTab);
		// The sort tab hides upward, by the negative of its measured height; the show animator
		// returns it to 0.
		hideAnim.translationY(-sortTab.getMeasuredHeight()).setDuration(duration)
		.setInterpolator(new Workspace.ZoomInInterpolator());
		
		return hideAnim;
	}}
