package com.almero.launcher3;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The open view of a folder: its title (R.id.folder_name) over its items (R.id.folder_content),
 * one shortcut icon per item in a grid of up to MAX_COLUMNS columns, then the default "add apps"
 * item, which opens the drawer's multi-select list for this folder. The Launcher adds it to the
 * DragLayer and calls animateOpen(); animateClosed() takes it out again. Item clicks go to the
 * Launcher, which starts the app.
 */
public class Folder extends LinearLayout {
    static boolean USE_BLACK_ICON_THEME;

    private static final int MAX_COLUMNS = 4;
    private static final float OPEN_START_SCALE = 0.9f;
    private static final int OPEN_DURATION = 150;

    private final Launcher mLauncher;
    private FolderInfo mInfo;
    private FolderIcon mFolderIcon;
    private TextView mTitle;
    private GridLayout mContent;
    private View mAddItem;

    public Folder(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLauncher = (Launcher) context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitle = (TextView) findViewById(R.id.folder_name);
        mContent = (GridLayout) findViewById(R.id.folder_content);
    }

    /**
     * Inflates the folder panel. Its layout parameters are those of the DragLayer, which it is
     * added to when it opens.
     */
    static Folder fromXml(Launcher launcher) {
        ViewGroup dragLayer = launcher.getDragLayer();
        return (Folder) LayoutInflater.from(launcher).inflate(R.layout.user_folder, dragLayer, false);
    }

    void setFolderIcon(FolderIcon icon) {
        mFolderIcon = icon;
    }

    /** Shows the title and one icon per item of info, in the order of its contents. */
    public void bind(FolderInfo info) {
        mInfo = info;
        mTitle.setText(info.title);
        mContent.removeAllViews();

        ArrayList<ShortcutInfo> items = info.contents;
        int count = items.size();
        int columns = Math.max(1, Math.min(MAX_COLUMNS, count + 1));
        mContent.setColumnCount(columns);

        Resources r = getResources();
        int cellWidth = r.getDimensionPixelSize(R.dimen.grid_cell_width);
        int cellHeight = r.getDimensionPixelSize(R.dimen.grid_cell_height);
        for (int i = 0; i < count; i++) {
            View item = mLauncher.createShortcut(R.layout.application, mContent, items.get(i));
            item.setOnClickListener(mLauncher);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(
                    GridLayout.spec(i / columns), GridLayout.spec(i % columns));
            lp.width = cellWidth;
            lp.height = cellHeight;
            mContent.addView(item, lp);
        }
        mAddItem = createAddItem();
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams(
                GridLayout.spec(count / columns), GridLayout.spec(count % columns));
        lp.width = cellWidth;
        lp.height = cellHeight;
        mContent.addView(mAddItem, lp);
    }

    /** The "add apps" item: the checked apps of the drawer's multi-select list join this folder. */
    private View createAddItem() {
        TextView add = new TextView(getContext());
        add.setGravity(Gravity.CENTER);
        add.setTextColor(0xFFFFFFFF);
        add.setCompoundDrawablesWithIntrinsicBounds(null,
                getResources().getDrawable(android.R.drawable.ic_input_add, null), null, null);
        add.setText(R.string.apps_folder_add_apps);
        add.setFocusable(true);
        add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppsViewHelper helper = mLauncher.getAppsManager().getAppsViewHelper();
                if (helper != null) {
                    helper.addMultiSelectListLayout();
                    helper.prepareAddMultiselectPage(AppsManager.MULTICHECK_FOLDER_FROM_WORKSPACE);
                }
            }
        });
        return add;
    }

    public FolderInfo getInfo() {
        return mInfo;
    }

    public int getItemCount() {
        return mContent.getChildCount();
    }

    /** The "add apps" item is the last child of the grid, counted by getItemCount. */
    public boolean hasDefaultShortcutItem() {
        return mAddItem != null && mAddItem.getParent() == mContent;
    }

    /** Starts the live-icon animation of every item that has live-icon frames. */
    public void startLiveIconInFolder(Object arg) {
        LauncherHelper helper = mLauncher.getLauncherHelper();
        if (helper == null) {
            return;
        }
        int count = mContent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = mContent.getChildAt(i);
            if (child instanceof ShortcutIcon && child.getTag() instanceof ShortcutInfo) {
                ShortcutIcon icon = (ShortcutIcon) child;
                ShortcutInfo info = (ShortcutInfo) child.getTag();
                if (helper.checkLiveIconEnabled(info, icon)) {
                    helper.setLiveIcon(info, icon);
                    icon.startLiveIconAnimation();
                }
            }
        }
    }

    /**
     * Shows the folder, already added to the DragLayer by the Launcher. The items are bound again
     * first, so items added to the FolderInfo while it was closed appear.
     */
    public void animateOpen() {
        if (mInfo != null) {
            bind(mInfo);
        }
        setVisibility(View.VISIBLE);
        setAlpha(1f);
        setScaleX(OPEN_START_SCALE);
        setScaleY(OPEN_START_SCALE);
        animate().scaleX(1f).scaleY(1f).setDuration(OPEN_DURATION).start();
        if (mContent.getChildCount() > 0) {
            mContent.getChildAt(0).requestFocus();
        }
    }

    /** Takes the folder out of its parent at once and redraws the folder icon's preview. */
    public void animateClosed() {
        animate().cancel();
        setScaleX(1f);
        setScaleY(1f);
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        if (mInfo != null) {
            mInfo.opened = false;
        }
        if (mFolderIcon != null) {
            mFolderIcon.updateIcon();
        }
    }
}
