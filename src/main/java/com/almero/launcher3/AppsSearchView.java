/*
 * Extends the platform SearchView with a dropdown of recently launched apps. Releasing a touch
 * over the empty search field while AppsManager reports search mode opens the dropdown, which
 * lists the stored components by label, newest first. Recent entries live in a private
 * SharedPreferences file as a single '|'-joined string of ComponentName.toString() values, stored
 * oldest first. putRecentSearchList appends an entry, getRecentSearchList reads the list and
 * prunes it, and deleteSearchListAt removes one entry. Picking a row launches that component
 * through the Launcher activity and hides the keyboard, and each row's X button deletes its entry
 * and rebuilds the popup.
 */
package com.almero.launcher3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

public class AppsSearchView extends SearchView {
	private Context mContext;
	/**
	 * Null until the first showRecentSearchPopupWindow call, then replaced by a fresh PopupWindow
	 * on each later call.
	 */
	private PopupWindow mPopWindow;
	/**
	 * Width trimmed from the right edge of the hit-test rectangle; at 0 the whole drawing rect
	 * counts.
	 */
	private static int VOICE_BUTTON_WIDTH = 0;
	private AppsManager mAppsManager;
	/**
	 * Opened lazily by whichever of getRecentSearchList, putRecentSearchList or deleteSearchListAt
	 * runs first.
	 */
	private SharedPreferences mPref = null;
	private AppsSearchSuggestListView mListview;
	private SearchSuggestAdapter mAdapter;
	
    
	public AppsSearchView(Context context) {
        super(context);
        mContext = context;
    }

	public AppsSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        
        if(null != getContext() && null != getContext().getResources()) {
            // Looks up the platform SearchView's text field by resource name; when it is not
            // found, none of the styling below is applied.
            AutoCompleteTextView editView = (AutoCompleteTextView)findViewById(getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
            if(editView != null){
                editView.setTextColor(Color.BLACK);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)editView.getLayoutParams();
                if(lp != null) {
                    // Shifts the top margin by 13 pixels, pulling the text field upward.
                    lp.topMargin -= 13;
                    editView.setLayoutParams(lp);
                }

                editView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.apps_searchview_text_size));
                editView.setHintTextColor(getContext().getResources().getColor(R.color.apps_searchview_hint_color));
            }
        }
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        float x = ev.getX();
        float y = ev.getY();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
            	// The popup only opens on a release over an empty query, so once text is typed,
            	// taps no longer show the recent list.
            	if (getQuery().length() == 0) {
                	Rect rect = new Rect();
                	getDrawingRect(rect);
                	rect.right = rect.right - VOICE_BUTTON_WIDTH;
                	// Needs a manager set through setAppsManager that is in search mode; with no
                	// manager, taps never open the popup.
                	if (rect.contains((int)x, (int)y) && null != mAppsManager && mAppsManager.isSearchMode()) {
                		showRecentSearchPopupWindow();
            		}
            	}
                break;
            default:
            	break;
        }
        return super.onTouchEvent(ev);
    }
    
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return super.requestFocus(direction, previouslyFocusedRect);
    }

    public void showRecentSearchPopupWindow(){
		// Closes any earlier popup first, because the field is overwritten below and only the
		// newest popup is tracked.
		if(null != mPopWindow && mPopWindow.isShowing()){
			mPopWindow.dismiss();
		}
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View view = inflater.inflate(R.layout.apps_search_suggest_list, null);

		mPopWindow = new PopupWindow(view, getWidth(), LayoutParams.WRAP_CONTENT, false);
		
		// With a background set and outside touches enabled, a touch outside the popup dismisses
		// it.
		mPopWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopWindow.setOutsideTouchable(true);
		mPopWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		mListview = (AppsSearchSuggestListView) view.findViewById(R.id.search_suggest_listview);

		final ComponentName componentlist[] = getRecentSearchList();

		// With no stored recents, the popup is built but never shown.
		if(null == componentlist || componentlist.length <= 0) {
			return;
		}
		String titlelist[] = new String[componentlist.length];
		for(int i=0; i<componentlist.length; i++){
			ComponentName cn = componentlist[i];

			try {
				ActivityInfo ai = mContext.getPackageManager().getActivityInfo(cn, 0);
				
				// A failed lookup leaves a null title at that index, so titles stay aligned with
				// componentlist positions.
				titlelist[i] = (String) ai.loadLabel(mContext.getPackageManager());
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		if(null == mListview || null == titlelist || titlelist.length <= 0){
			return;
		} else{
			mAdapter = new SearchSuggestAdapter(mContext, titlelist);
			mListview.setAdapter(mAdapter);
			
			// Measures one row with unbounded specs and passes its measured height, together with
			// the row count, to setChildHeight.
			View listItem = mAdapter.getView(0, null, null);
			if(listItem != null){
				if(listItem.getLayoutParams() == null){
					listItem.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				}
				
				int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				listItem.measure(width, height);
				
				mListview.setChildHeight(listItem.getMeasuredHeight(), titlelist.length);
			}
			
			mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
					// position indexes componentlist directly, because the titles were built in
					// the same newest-first order.
					final ComponentName cn = componentlist[position];
					final Intent i = new Intent().setComponent(cn);
					((Launcher) mContext).startActivitySafely(clickedView, i, null);
					if(null != mPopWindow && mPopWindow.isShowing()){
						mPopWindow.dismiss();
					}

					// Hides the soft keyboard through the decor view's window token, but only when
					// the decor view exists and is attached.
					final Window window = ((Launcher) mContext).getWindow();
					if (null != window) {
						final View decorView = window.peekDecorView();
						if (null != decorView && null != decorView.getWindowToken()) {
							InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
						}
					}
				}
			});
			mListview.setFocusable(true);
			mListview.setFocusableInTouchMode(true);
			mListview.setSelector(R.drawable.selector_holo_light);
			mListview.bringToFront();
			
			int width = getWidth();
			int xpos = 0;
			int ypos = 0;
			
			// Resource values replace the view-width default and the zero offsets before the popup
			// is dropped below this view.
			if (getResources() != null) {
				width = (int) (getResources().getDimension(R.dimen.apps_searchview_popup_width));
				xpos = getResources().getInteger(R.integer.apps_searchview_popup_xpos);
				ypos = getResources().getInteger(R.integer.apps_searchview_popup_ypos);
			}

			mPopWindow.setWidth(width);
			mPopWindow.showAsDropDown(AppsSearchView.this, xpos, ypos);
		}
	}
    
    /**
     * The first pass resolves each stored entry to an activity and deletes entries the package
     * manager no longer knows. The second pass re-reads the preference, so the returned array
     * reflects those removals. Returns null when nothing is stored.
     */
    private ComponentName[] getRecentSearchList(){
    	String recentlist;
    	ComponentName[] recents = null;
    	
    	if(null == mPref){
	        mPref = mContext.getSharedPreferences("launcher.apps.recent_search_list", Context.MODE_PRIVATE);
    	}
    	if(null != mPref){
	    	recentlist = mPref.getString("recent_search_list", null);
	    	String[] list = parseComponentNames(recentlist);
	    	if(null != list && null != recentlist && recentlist.length() > 0){
		    	String[] titlelist = new String[list.length];
		    	recents = new ComponentName[list.length];
		    	for(int i=0; i<list.length; i++){
		    		// Reverses storage order so that index 0 is the newest entry: "a|b|c" yields
		    		// c, b, a.
		    		recents[i] = parsePackageName(list[list.length-1-i]);
		    		try {
		     			ActivityInfo ai = mContext.getPackageManager().getActivityInfo(recents[i], 0);
		     			titlelist[i] = (String) ai.loadLabel(mContext.getPackageManager());
					} catch (PackageManager.NameNotFoundException e) {
						// drop entries whose activity no longer exists
						deleteSearchListAt(titlelist.length-1-i);
						e.printStackTrace();
					}
		    	}
	    	}
	    	
	    	// apply() updates the in-memory preferences at once, so deletions made in the first
	    	// pass are visible to this re-read.
	    	recentlist = mPref.getString("recent_search_list", null);
	    	list = parseComponentNames(recentlist);

	    	recents = null;
	    	if(null != list && null != recentlist && recentlist.length() > 0){
		    	recents = new ComponentName[list.length];
		    	for(int i=0; i<list.length; i++){
		    		recents[i] = parsePackageName(list[list.length-1-i]);
		    	}
	    	}
    	}
    	
    	return recents;
    }

    /**
     * Put component name of recent search.
     *
     * @param cn The ComponentName to put recent list.
     */
    public void putRecentSearchList(ComponentName cn){
    	String recentlist;
    	
    	if(null == mPref){
	        mPref = mContext.getSharedPreferences("launcher.apps.recent_search_list", Context.MODE_PRIVATE);
    	}
    	if(null != mPref){
    		
    		recentlist = mPref.getString("recent_search_list", null);
        	if(null != recentlist && recentlist.length() > 0){
        		
        		String[] list = parseComponentNames(recentlist);
        		// Caps the list length: with more than five entries the oldest is dropped before
        		// appending, so at most six remain. For example, "a|b|c|d|e|f" plus g becomes
        		// "b|c|d|e|f|g".
        		if (null != list && list.length > 5) {
        			recentlist = deleteFirstSearchList(recentlist);
        		}
        		recentlist += "|";
        	} else {
        		recentlist = "";
        	}

        	SharedPreferences.Editor editor = mPref.edit();
        	// A component whose string is already present is neither re-added nor moved, and
        	// nothing is written in that case, including any trim done above.
        	if (null != editor && !recentlist.contains(cn.toString())) {
    			recentlist += cn.toString();
        		
        		// clear() wipes every key in this preferences file before the list key is written
        		// back.
        		editor.clear();
        		editor.putString("recent_search_list", recentlist);
        		
    			editor.apply();
        	}
    	}
    }
    
	/**
	 * index is a storage index, with 0 as the oldest entry. A negative index does nothing, and an
	 * index past the end rewrites the list unchanged.
	 */
	private void deleteSearchListAt(int index){
		String recentlist;
		
		if(0 <= index){
	    	if(null == mPref){
		        mPref = mContext.getSharedPreferences("launcher.apps.recent_search_list", Context.MODE_PRIVATE);
	    	}
	    	recentlist = mPref.getString("recent_search_list", null);
        	SharedPreferences.Editor editor = mPref.edit();
        	
	    	if( null != recentlist && null != editor ){
	    		String result = "";
	    		// Rebuilds the '|'-joined string from every entry except the one at index, so
	    		// "a|b|c" with index 1 becomes "a|c".
	    		String[] list = recentlist.split("\\|");
	    		for(int i=0; i<list.length; i++){
	    			if(i != index){
	    				if(result.length() == 0){
	    					result += list[i];
	    				} else {
	    					result += ("|" + list[i]);
	    				}
	    			}
	    		}
	    		editor.clear();
        		editor.putString("recent_search_list", result);
    			editor.apply();
	    	}
		}
	}
	
	/**
	 * Returns the text after the first '|', so "a|b|c" gives "b|c"; when there is no '|', it
	 * returns null.
	 */
	private String deleteFirstSearchList(String recentList) {
		String result = null;

		for (int i = 0; i < recentList.length(); i++) {
			if ('|' == recentList.charAt(i)) {
				result = recentList.substring(i + 1);
				break;
			}
		}

		return result;
	}
 
    /**
     * Parse component names from the stored recent list.
     *
     * @param recentList The String of component names separated by '|'.
     */
	public static String[] parseComponentNames(String recentList) {
		// Returns null for null input; String.split drops trailing empty strings.
		return null != recentList ? recentList.split("\\|") : null;
	}

    /**
     * Parse a ComponentName from its string form.
     *
     * @param componentString ComponentName's toString() form, "ComponentInfo{pkg/cls}".
     */
    public static ComponentName parsePackageName(String componentString) {
        ComponentName name;
        // For example, "ComponentInfo{com.x/.Main}" gives package com.x and class com.x.Main,
        // since a class name starting with '.' is prefixed with the package. Returns null when
        // there is no '/' or the '/' is the last character.
        int sep = componentString.indexOf('/');

        if (sep < 0 || (sep+1) >= componentString.length()) {
            name = null;
        } else {
            // skip the "ComponentInfo{" prefix and the closing brace
            String pkg = componentString.substring(14, sep);
            String cls = componentString.substring(sep+1, componentString.length()-1);
            if (cls.length() > 0 && cls.charAt(0) == '.') {
                cls = pkg + cls;
            }
            name = new ComponentName(pkg, cls);
        }
        return name;
    }
    
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		final InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // BACK reaches this method before the keyboard consumes it, so while the keyboard is
        // active the popup closes too; the event still goes on to the superclass.
        if( (imm.isActive()) && event.getKeyCode() == KeyEvent.KEYCODE_BACK){
        	if(mPopWindow != null && mPopWindow.isShowing()){
        		mPopWindow.dismiss();
        	}
        }
		return super.dispatchKeyEventPreIme(event);
	}
	
	public void dismissSuggestPopup(){
		if(mPopWindow != null && mPopWindow.isShowing()){
    		mPopWindow.dismiss();
    	}
	}
	
	public boolean isSuggestPopupShowing() {
		return null != mPopWindow ? mPopWindow.isShowing() : false;
	}
	
	/**
	 * Backs the popup list with the label array, in the same newest-first order as the component
	 * array.
	 */
	private class SearchSuggestAdapter extends BaseAdapter {
	
	    String[] titleList;
	    Context baseContext;
	    private LayoutInflater mInflater;
	
	    public SearchSuggestAdapter(Context context, String listData[]) {
	        titleList = listData;
	        mInflater = LayoutInflater.from(context);
	        baseContext = context;
	    }
	
	    @Override
	    public int getCount() {
	        return titleList.length;
	    }
	
	    @Override
	    public String getItem(int position) {
	        return titleList[position];
	    }
	
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	// Inflates a new row on every call and ignores convertView, so each row gets its own
	    	// X-button listener bound to its position.
	    	View view = mInflater.inflate(R.layout.apps_recent_search_list_subview, null);
	
	        TextView text = (TextView) view.findViewById(R.id.apps_search_textview);
		    LinearLayout button = (LinearLayout) view.findViewById(R.id.apps_search_x_button);

	        button.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// Converts the newest-first row position into the oldest-first storage index:
	            	// with 3 rows, position 0 deletes storage index 2. The popup is then rebuilt
	            	// from the updated list.
	            	deleteSearchListAt(titleList.length-1-position);
	            	
	            	if(mPopWindow != null && mPopWindow.isShowing()){
	            		mPopWindow.dismiss();
	            	}
	            	showRecentSearchPopupWindow();
	            }
	        });
	
	        text.setText(titleList[position]);
	
	        text.getText().toString();
	        return view;
	    }
	}
	
	/**
	 * Must be set before touches can open the popup; see onInterceptTouchEvent.
	 */
	public void setAppsManager(AppsManager appsManager) {
		this.mAppsManager = appsManager;
	}
}
