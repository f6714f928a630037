package com.almero.launcher3;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A list of apps used two ways. As the search list (the search view's query and close listener)
 * it shows the apps whose title matches the query, and a tap launches the app and records it as
 * a recent search. As the multi-select list of apps_todrop_folder_view it shows a check box per
 * app and a tap toggles it.
 *
 * AppsManager fills getAppsList() and then calls notifyDataSetChanged(). Matching ignores case;
 * a Korean initial consonant matches every syllable starting with it (e.g. "ㅎ" finds "한"), and
 * katakana, half-width katakana and hiragana match each other.
 */
public class AppsFunctionListView extends ListView implements SearchView.OnQueryTextListener,
        SearchView.OnCloseListener, AdapterView.OnItemClickListener {
    private Launcher mLauncher;
    private AppsManager mAppsManager;
    private DragController mDragController;

    /** The apps to choose from, filled by AppsManager. */
    private final ArrayList<AppInfo> mApps = new ArrayList<AppInfo>();
    /** The apps of mApps matching the query, as the list shows them. */
    private final ArrayList<AppInfo> mShown = new ArrayList<AppInfo>();
    private final ArrayList<AppInfo> mChecked = new ArrayList<AppInfo>();
    private String mQuery = "";
    private int mSourceSize;
    private int mFolderItemNum;
    private boolean mSearchListening;
    private final AppsAdapter mAdapter = new AppsAdapter();
    private final int mIconSize;

    public AppsFunctionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIconSize = (int) (48 * context.getResources().getDisplayMetrics().density);
        setAdapter(mAdapter);
        setOnItemClickListener(this);
    }

    public void setLauncher(Launcher launcher) {
        mLauncher = launcher;
    }

    public void setAppsManager(AppsManager appsManager) {
        mAppsManager = appsManager;
    }

    public void setDragController(DragController dragController) {
        mDragController = dragController;
    }

    private boolean isMultiCheckList() {
        return getId() == R.id.apps_todrop_folder_listview;
    }

    /** The list AppsManager fills; call notifyDataSetChanged() after changing it. */
    public ArrayList<AppInfo> getAppsList() {
        return mApps;
    }

    /** The checked apps in list order. */
    public ArrayList<AppInfo> getMulticheckApps() {
        ArrayList<AppInfo> checked = new ArrayList<AppInfo>();
        for (AppInfo app : mApps) {
            if (mChecked.contains(app)) {
                checked.add(app);
            }
        }
        return checked;
    }

    public void removeApps(ArrayList<AppInfo> apps) {
        if (apps == null) {
            return;
        }
        for (AppInfo app : apps) {
            int index = AppsManager.findAppByComponent(mApps, app);
            if (index >= 0) {
                mChecked.remove(mApps.remove(index));
            }
        }
        refresh();
    }

    public void removeAppAll() {
        mApps.clear();
        mChecked.clear();
        mQuery = "";
        refresh();
    }

    public void notifyDataSetChanged() {
        refresh();
    }

    /** The number of apps already in the folder the checked apps go to. */
    public void setFolderItemNum(int num) {
        mFolderItemNum = num;
    }

    /** Drops the references to the apps, which belong to AppsManager. */
    public void clearSharedAppInfo() {
        mApps.clear();
        mShown.clear();
        mChecked.clear();
        mSourceSize = 0;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A list set up by AppsManager alone (found by its id apps_functionlist_view) takes the
     * launcher from its context and listens to the search view itself.
     */
    private void ensureSetup() {
        if (mLauncher == null && getContext() instanceof Launcher) {
            mLauncher = (Launcher) getContext();
        }
        if (mAppsManager == null && mLauncher != null) {
            mAppsManager = mLauncher.getAppsManager();
        }
        if (!mSearchListening && !isMultiCheckList() && mAppsManager != null
                && mAppsManager.getAppsViewHelper() != null) {
            AppsSearchView searchView = mAppsManager.getAppsViewHelper().getAppsActionbar_search();
            if (searchView != null) {
                searchView.setOnQueryTextListener(this);
                searchView.setOnCloseListener(this);
                mSearchListening = true;
            }
        }
    }

    private void refresh() {
        ensureSetup();
        mShown.clear();
        String query = normalize(mQuery);
        for (AppInfo app : mApps) {
            if (app != null && matches(app.title, query)) {
                mShown.add(app);
            }
        }
        mSourceSize = mApps.size();
        mAdapter.notifyDataSetChanged();
        if (!isMultiCheckList() && mAppsManager != null) {
            mAppsManager.updateTextEmpty(10, mShown.isEmpty() && mQuery.length() > 0);
        }
    }

    @Override
    protected void layoutChildren() {
        // AppsManager may fill the list without notifying; the adapter must agree with it.
        if (mApps.size() != mSourceSize) {
            refresh();
        }
        super.layoutChildren();
    }

    // ------------------------------------------------------------------ search

    @Override
    public boolean onQueryTextChange(String newText) {
        mQuery = (newText != null) ? newText.trim() : "";
        if (mApps.isEmpty() && mAppsManager != null) {
            mAppsManager.storeSortedAppsList(AppsInfo.CATEGORY_ALL, AppsInfo.SORT_NAME, mApps);
        }
        refresh();
        return true;
    }

    /** Enter launches the first match. */
    @Override
    public boolean onQueryTextSubmit(String query) {
        onQueryTextChange(query);
        if (!mShown.isEmpty()) {
            launch(this, mShown.get(0));
        }
        return true;
    }

    /** The close button leaves search mode; the search view stays expanded. */
    @Override
    public boolean onClose() {
        if (mAppsManager != null) {
            mAppsManager.setAppsFunctionMode(0);
        }
        return true;
    }

    /** q is the normalized query (the list normalizes it once for all titles). */
    static boolean matches(CharSequence title, String q) {
        if (q == null || q.length() == 0) {
            return true;
        }
        if (title == null) {
            return false;
        }
        String t = normalize(title.toString());
        for (int start = 0; start + q.length() <= t.length(); start++) {
            int i = 0;
            while (i < q.length() && charMatches(t.charAt(start + i), q.charAt(i))) {
                i++;
            }
            if (i == q.length()) {
                return true;
            }
        }
        return false;
    }

    /** Lower case; Japanese kana as full-width hiragana. */
    private static String normalize(String text) {
        String s = text.toLowerCase(Locale.ROOT);
        if (UtilJapanese.isJapanese(s)) {
            if (UtilJapanese.checkHankaku(s)) {
                s = UtilJapanese.changeHankakuToZenkakuFromKana(s);
            }
            s = UtilJapanese.toHiragana(s);
        }
        return s;
    }

    private static boolean charMatches(char t, char q) {
        if (t == q) {
            return true;
        }
        if (q != ' ' && UtilKorean.isKoreanChosung(q)) {
            // Doubled consonants fold to single ones on both sides.
            int group = UtilKorean.getKoreanLetterGroup(t, true);
            return group != -1 && group == UtilKorean.getKoreanChosung(q, true);
        }
        return false;
    }

    // ------------------------------------------------------------------ taps

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < 0 || position >= mShown.size()) {
            return;
        }
        AppInfo app = mShown.get(position);
        if (isMultiCheckList()) {
            if (!mChecked.remove(app)) {
                mChecked.add(app);
            }
            mAdapter.notifyDataSetChanged();
        } else {
            launch(view, app);
        }
    }

    private void launch(View view, AppInfo app) {
        if (mLauncher == null || app.intent == null) {
            return;
        }
        mLauncher.startActivitySafely(view, app.intent, app);
        ComponentName component = app.intent.getComponent();
        AppsViewHelper helper = (mAppsManager != null) ? mAppsManager.getAppsViewHelper() : null;
        AppsSearchView searchView = (helper != null) ? helper.getAppsActionbar_search() : null;
        if (searchView != null && component != null) {
            searchView.putRecentSearchList(component);
        }
    }

    // ------------------------------------------------------------------ rows

    private class AppsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mShown.size();
        }

        @Override
        public AppInfo getItem(int position) {
            return mShown.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = createRow();
            }
            AppInfo app = mShown.get(position);
            ImageView icon = (ImageView) row.getChildAt(0);
            TextView title = (TextView) row.getChildAt(1);
            CheckBox check = (CheckBox) row.getChildAt(2);
            Bitmap bitmap = (app.getLiveIconBitmap() != null) ? app.getLiveIconBitmap() : app.geticonBitmap();
            icon.setImageBitmap(bitmap);
            title.setText(app.title);
            check.setChecked(mChecked.contains(app));
            row.setTag(app);
            return row;
        }

        private LinearLayout createRow() {
            Context context = getContext();
            int padding = mIconSize / 6;
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);

            ImageView icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            row.addView(icon, new LinearLayout.LayoutParams(mIconSize, mIconSize));

            TextView title = new TextView(context);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setPadding(padding, 0, padding, 0);
            row.addView(title, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

            CheckBox check = new CheckBox(context);
            // The row takes the tap; the box only shows the state.
            check.setClickable(false);
            check.setFocusable(false);
            check.setVisibility(isMultiCheckList() ? VISIBLE : GONE);
            row.addView(check, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            return row;
        }
    }
}
