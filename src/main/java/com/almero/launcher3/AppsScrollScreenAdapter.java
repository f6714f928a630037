/*
 * Shows a list of AppInfo as a grid with one TextView per app: the icon sits above a single-line
 * title that is cut with an ellipsis, and the AppInfo is the view's tag. setChecked records marks
 * by position in a SparseBooleanArray, and getView reads them to shade checked cells.
 */
package com.almero.launcher3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Grid adapter of apps that can be checked (DraggableGridViewListener checks them by swiping).
 * A checked cell is drawn highlighted.
 */
public class AppsScrollScreenAdapter extends BaseAdapter {
    /**
     * ARGB background of a checked cell; unchecked cells get 0, which is fully transparent.
     */
    private static final int CHECKED_COLOR = 0x5533B5E5;

    private final Context mContext;
    private final ArrayList<AppInfo> mApps;
    private final SparseBooleanArray mChecked = new SparseBooleanArray();
    private final int mIconSize;

    public AppsScrollScreenAdapter(Context context, ArrayList<AppInfo> apps) {
        mContext = context;
        // A null list becomes empty, so getCount returns 0 rather than throwing.
        mApps = (apps != null) ? apps : new ArrayList<AppInfo>();
        // 48 dp in pixels; at density 2.0 the icon bounds are 96 x 96.
        mIconSize = (int) (48 * context.getResources().getDisplayMetrics().density);
    }

    public boolean getCheckedState(int position) {
        return mChecked.get(position, false);
    }

    public void setChecked(int position, boolean checked, boolean notify) {
        // Out-of-range positions are ignored, so marks exist only for real rows.
        if (position < 0 || position >= mApps.size()) {
            return;
        }
        mChecked.put(position, checked);
        // Passing false lets callers set several marks and refresh once.
        if (notify) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mApps.size();
    }

    @Override
    public AppInfo getItem(int position) {
        return mApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells keep the last app's state, so every property below is set again.
        TextView cell = (convertView instanceof TextView) ? (TextView) convertView : new TextView(mContext);
        AppInfo app = mApps.get(position);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setSingleLine(true);
        cell.setEllipsize(TextUtils.TruncateAt.END);
        // Prefers the live icon. With no bitmap, the drawable is cleared so a recycled cell drops
        // its old icon.
        Bitmap bitmap = (app.getLiveIconBitmap() != null) ? app.getLiveIconBitmap() : app.geticonBitmap();
        if (bitmap != null) {
            BitmapDrawable icon = new BitmapDrawable(mContext.getResources(), bitmap);
            // setCompoundDrawables draws with the drawable's own bounds, so they must be set
            // first.
            icon.setBounds(0, 0, mIconSize, mIconSize);
            cell.setCompoundDrawables(null, icon, null, null);
        } else {
            cell.setCompoundDrawables(null, null, null, null);
        }
        cell.setText(app.title);
        cell.setTag(app);
        cell.setBackgroundColor(getCheckedState(position) ? CHECKED_COLOR : 0);
        return cell;
    }
}
