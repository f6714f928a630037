/*
 * Computes on-screen rectangles for a grid of page thumbnails in a page switcher, sized from
 * resource dimensions and the page count. The constructor and updateLayout first read sizes
 * through setSwitcherAttributes, then call createLayoutInfo. createLayoutInfo runs
 * createTableInfo, which fills the items-per-row list and the top padding. It then runs the two
 * layout builders, which read that list and padding. createLayout produces rectangles offset by
 * the screen origin and a parallel list of header strips. createLayout_2 produces a second set on
 * a double-width table with enlarged gaps, shifted relative to the current page.
 */
package com.almero.launcher3;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

public class SwitcherLayoutInfo {
    // animation
    public float mScale;
    /**
     * Unlike mScale, the alpha resource value is stored as read, without dividing by 100.
     */
    public float mAlpha;

    private int mAniLongDuration;
    private int mAniShortDuration;

    private Resources mRes;
    private int mOrientation;

    private int mScreenWidth;
    private int mScreenHeight;
    private int mScreenCount;
    private int mCurrentPage;
    private int mScreenX;
    private int mScreenY;

    private int mSwitcherItemWidth;     // Item의 가로 길이
    private int mSwitcherItemHeight;    // Item의 세로 길이
    private int mSwitcherAddbtnY;       // AddButton의 Y 위치

    private int mGapHorizontal;
    private int mGapVertical;

    private int mTopPadding;

    private ArrayList<Integer> mCountEachRow = new ArrayList<Integer>();

    private ArrayList<LayoutInfo> mItems = new ArrayList<LayoutInfo>();
    private ArrayList<LayoutInfo> mItems_2 = new ArrayList<LayoutInfo>();
    private ArrayList<RectF> mHomeBtnRects = new ArrayList<RectF>();

    private float mHomeBtnHeight;

    public SwitcherLayoutInfo(int width, int height, int workspaceItemCount, Resources res, int deviceOrientation, int currentWP, int screenX, int screenY) {
        mRes = res;
        mOrientation = deviceOrientation;
        mScreenWidth = width;
        // Usable height excludes the tray, so the vertical centring in createTableInfo works
        // within the area above it.
        mScreenHeight = (int) (height - mRes.getDimension(R.dimen.tp_tray_height));
        mScreenCount = workspaceItemCount;
        mCurrentPage = currentWP;

        mScreenX = screenX;
        mScreenY = screenY;

        mHomeBtnHeight = mRes.getDimensionPixelSize(R.dimen.switcher_item_height_button);
        // Attributes must be loaded before the layouts are built, because the builders read item
        // size, gaps and padding.
        setSwitcherAttributes();

        createLayoutInfo(mScreenCount);
    }

    /**
     * Only stores the page; mItems_2 keeps its old shift until createLayoutInfo or updateLayout
     * runs again.
     */
    public void setCurrentPage(int page) {
        mCurrentPage = page;
    }

    /**
     * Attributes are reloaded as well because the item height and add-button Y depend on the page
     * count.
     */
    public void updateLayout(int workspaceItemCount, int currentWP) {
        mCurrentPage = currentWP;
        mScreenCount = workspaceItemCount;
        setSwitcherAttributes();
        createLayoutInfo(mScreenCount);
    }

    private void setSwitcherAttributes() {
        // The integer resource is a percentage, so 80 becomes a scale of 0.8.
        mScale = mRes.getInteger(R.integer.switcher_preview_scale)/100f;
        mAlpha = (float)mRes.getInteger(R.integer.switcher_preview_alpha);
        mAniLongDuration = mRes.getInteger(R.integer.switcher_emerge_duration);
        mAniShortDuration = mRes.getInteger(R.integer.switcher_other_duration);

        mSwitcherItemWidth = mRes.getDimensionPixelSize(R.dimen.switcher_item_width);
        // One page and two to five pages read the same dimensions; only six or more pages switch
        // to the "more" height and add-button Y.
        if (mScreenCount == 1) {
            mSwitcherItemHeight = mRes.getDimensionPixelSize(R.dimen.switcher_item_height);
            mSwitcherAddbtnY = mRes.getDimensionPixelSize(R.dimen.switcher_addbtn_y);
        } else if ( mScreenCount < 6  ) {
            mSwitcherItemHeight = mRes.getDimensionPixelSize(R.dimen.switcher_item_height);
            mSwitcherAddbtnY = mRes.getDimensionPixelSize(R.dimen.switcher_addbtn_y);
        } else {
            mSwitcherItemHeight = mRes.getDimensionPixelSize(R.dimen.switcher_item_height_more);
            mSwitcherAddbtnY = mRes.getDimensionPixelSize(R.dimen.switcher_addbtn_y_more);
        }

        mGapHorizontal = mRes.getDimensionPixelSize(R.dimen.switcher_item_gap_horizontal);
        mGapVertical = mRes.getDimensionPixelSize(R.dimen.switcher_item_gap_vertical);
    }

    /**
     * The order matters: both layout builders iterate the row list and use the top padding that
     * createTableInfo sets.
     */
    public void createLayoutInfo(int workspaceItemCount) {
        createTableInfo(workspaceItemCount);
        createLayout(workspaceItemCount);
        createLayout_2(workspaceItemCount);
    }

    public int getAnimationLongDuration() {
        return mAniLongDuration;
    }

    public int getAnimationShortDuration() {
        return mAniShortDuration;
    }

    public int getItemWidth() {
        return mSwitcherItemWidth;
    }

    public int getItemHeight() {
        return mSwitcherItemHeight;
    }

    public int getAddbtnY() {
        return mSwitcherAddbtnY;
    }

    public LayoutInfo getItemLayoutInfo(int which) {
        // An index at or past the end yields null, but a negative index still reaches get and
        // throws IndexOutOfBoundsException.
        return mItems.size()>which?mItems.get(which):null;
    }

    public LayoutInfo getItemLayoutInfo_2(int which) {
        return mItems_2.size()>which?mItems_2.get(which):null;
    }

    public void createTableInfo(int screenCount) {

        mCountEachRow.clear();

        // Orientation value 5 is laid out exactly like portrait.
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT || mOrientation==5) {

            boolean addButtonEnable = true;
            // The add button slot is dropped once the screen order list holds 12 or more entries,
            // so 11 entries give 5 and keep it enabled.
            if (Workspace.mScreenOrder.size() / 2 >= 6) {
                addButtonEnable = false;
            }

            // With the add button enabled, counts of one to six pages get one extra slot (three
            // pages give rows 3 and 1, four slots). Otherwise the row totals equal the page count.
            // Counts outside 1 to 8 leave the list empty, so no rectangles are built.
            switch (screenCount) {
            case 1:
                if (addButtonEnable) {
                    mCountEachRow.add(2);
                } else {
                    mCountEachRow.add(1);
                }
                break;
            case 2:
                if (addButtonEnable) {
                    mCountEachRow.add(3);
                } else {
                    mCountEachRow.add(2);
                }
                break;
            case 3:
                if (addButtonEnable) {
                    mCountEachRow.add(3);
                    mCountEachRow.add(1);
                } else {
                    mCountEachRow.add(1);
                    mCountEachRow.add(2);
                }
                break;
            case 4:
                if (addButtonEnable) {
                    mCountEachRow.add(3);
                    mCountEachRow.add(2);
                } else {
                    mCountEachRow.add(2);
                    mCountEachRow.add(2);
                }
                break;
            case 5:
                if (addButtonEnable) {
                    mCountEachRow.add(3);
                    mCountEachRow.add(3);
                } else {
                    mCountEachRow.add(2);
                    mCountEachRow.add(3);
                }
                break;
            case 6:
                if (addButtonEnable) {
                    mCountEachRow.add(3);
                    mCountEachRow.add(3);
                    mCountEachRow.add(1);
                } else {
                    mCountEachRow.add(3);
                    mCountEachRow.add(3);
                }
                break;
            case 7:
                mCountEachRow.add(3);
                mCountEachRow.add(3);
                mCountEachRow.add(1);
                break;
            case 8:
                mCountEachRow.add(2);
                mCountEachRow.add(3);
                mCountEachRow.add(3);
                break;
            }
        } else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape rows hold up to four items; one to six pages get one extra slot, while
            // seven and eight pages fill exactly 7 and 8 slots.
            switch (screenCount) {
            case 1:
                mCountEachRow.add(2);
                break;
            case 2:
                mCountEachRow.add(3);
                break;
            case 3:
                mCountEachRow.add(4);
                break;
            case 4:
                mCountEachRow.add(3);
                mCountEachRow.add(2);
                break;
            case 5:
                mCountEachRow.add(3);
                mCountEachRow.add(3);
                break;
            case 6:
                mCountEachRow.add(4);
                mCountEachRow.add(3);
                break;
            case 7:
                mCountEachRow.add(4);
                mCountEachRow.add(3);
                break;
            case 8:
                mCountEachRow.add(4);
                mCountEachRow.add(4);
                break;
            }
        }

        // The padding centres two rows whatever the actual row count: height 1000, item 300 and
        // gap 40 give (1000 - 640) * 0.5 = 180.
        mTopPadding = (int)((mScreenHeight - (mSwitcherItemHeight*2+mGapVertical))*0.5f);
    }

    public void createLayout(int screenCount) {
        mItems.clear();
        mHomeBtnRects.clear();
        LayoutInfo item;

        float tableWidth  = mScreenWidth;

        int nCountEachRow = mCountEachRow.size();

        // Row padding is always computed for a three-item row, so shorter rows align left to the
        // same grid and four-item landscape rows extend past it.
        int rowCntComp = 3;

        for (int k = 0; k < nCountEachRow; k++) {
            int rowCnt = mCountEachRow.get(k);

            float tableItemsWidth  = mSwitcherItemWidth * rowCntComp + mGapHorizontal * (rowCntComp-1);
            // With width 1080, item 300 and gap 30, the three-item span is 960, so the padding is
            // 60 and item 1 starts at 60 + 300 + 30 = 390.
            float rowPadding = ((tableWidth - tableItemsWidth)/2f);

            for (int i = 0; i < rowCnt; i++) {
                int tx = (int)(rowPadding + mSwitcherItemWidth * i + mGapHorizontal * i);
                int ty = mTopPadding + (mSwitcherItemHeight + mGapVertical) * k;

                int r = tx + mSwitcherItemWidth;
                int b = ty + mSwitcherItemHeight;

                // The screen origin is added after right and bottom are derived, so the item size
                // stays unchanged.
                tx += mScreenX;
                r += mScreenX;
                ty += mScreenY;
                b += mScreenY;

                item = new LayoutInfo(tx, ty, r, b);
                mItems.add(item);
                // Each header strip is the top mHomeBtnHeight pixels of the matching item, so it
                // shares that item's index in mItems.
                mHomeBtnRects.add(new RectF(tx, ty, r, ty+mHomeBtnHeight));
            }
        }
    }

    public void createLayout_2(int screenCount) {
        mItems_2.clear();
        LayoutInfo item;

        // The table is twice the screen width, and every horizontal and vertical gap is multiplied
        // by 70.
        float tableWidth  = mScreenWidth * 2;

        int gap1 = 70;
        int gap2 = 70;
        int gap3 = 70;
        int nCountEachRow = mCountEachRow.size();

        int rowCntComp = 3;

        for (int k = 0; k < nCountEachRow; k++) {
            int rowCnt = mCountEachRow.get(k);

            float tableItemsWidth  = mSwitcherItemWidth * rowCntComp + mGapHorizontal * gap3 * (rowCntComp-1);
            // With item 300, gap 30 and screen width 1080, the span is 900 + 30 * 70 * 2 = 5100,
            // so rowPadding is (2160 - 5100) / 2 = -1470 and item 1 starts at -1470 + 300 + 2100 =
            // 930.
            float rowPadding = ((tableWidth - tableItemsWidth)/2f);

            for (int i = 0; i < rowCnt; i++) {
                int tx = (int)(rowPadding + mSwitcherItemWidth * i + (mGapHorizontal * gap1) * i);
                int ty = mTopPadding + (mSwitcherItemHeight + mGapVertical * gap2) * k;

                int r = tx + mSwitcherItemWidth;
                int b = ty + mSwitcherItemHeight;

                item = new LayoutInfo(tx, ty, r, b);
                mItems_2.add(item);
            }
        }

        LayoutInfo cWpsItem = null;
        // If the current page has no rectangle, the loop below is skipped and no item gets the
        // shift or the screen origin.
        if (mItems_2.size() > mCurrentPage) {
            cWpsItem = mItems_2.get(mCurrentPage);
        }

        if (cWpsItem != null) {
            int nCntWps = mItems_2.size();
            for (int i = 0; i < nCntWps; i++) {
                LayoutInfo tmpItem = mItems_2.get(i);
                // The current page's own rectangle keeps its table coordinates and receives no
                // screen origin.
                if (i != mCurrentPage) {
                    if (i < mCurrentPage) {
                        // Items before the current page move so that left becomes tmp.left -
                        // cur.left + width/2. With cur.left 930, width 300 and tmp.left -1470,
                        // this gives -2250 before the origin is added. Right uses the same form,
                        // so the width is preserved.
                        tmpItem.left -= cWpsItem.left - mSwitcherItemWidth/2;
                        tmpItem.top -= cWpsItem.top - mSwitcherItemHeight/2;
                        tmpItem.right -= cWpsItem.right - mSwitcherItemWidth/2;
                        tmpItem.bottom -= cWpsItem.bottom - mSwitcherItemHeight/2;

                        tmpItem.left += mScreenX;
                        tmpItem.right += mScreenX;
                        tmpItem.top += mScreenY;
                        tmpItem.bottom += mScreenY;
                    } else {
                        // Items after the current page shift by the full item width and height
                        // instead of half.
                        tmpItem.left -= cWpsItem.left - mSwitcherItemWidth;
                        tmpItem.top -= cWpsItem.top - mSwitcherItemHeight;
                        tmpItem.right -= cWpsItem.right - mSwitcherItemWidth;
                        tmpItem.bottom -= cWpsItem.bottom - mSwitcherItemHeight;

                        tmpItem.left += mScreenX;
                        tmpItem.right += mScreenX;
                        tmpItem.top += mScreenY;
                        tmpItem.bottom += mScreenY;
                    }
                }
            }
        }
    }

    /**
     * The lists are set to null, so any later layout or lookup call on this object throws
     * NullPointerException.
     */
    public void clear() {
        mCountEachRow.clear();
        mCountEachRow = null;
        mItems.clear();
        mItems = null;
        mItems_2.clear();
        mItems_2 = null;
        mHomeBtnRects.clear();
        mHomeBtnRects = null;
    }


    /**
     * Mutable pixel bounds; createLayout_2 edits the public fields in place after construction.
     */
    public static class LayoutInfo {
        public int left;
        public int top;
        public int right;
        public int bottom;

        LayoutInfo(int l, int t, int r, int b) {
            this.left = l;
            this.top = t;
            this.right = r;
            this.bottom = b;
        }

        /**
         * A new Rect is built on each call, so changing it leaves this LayoutInfo untouched.
         */
        public Rect getRect() {
            return new Rect(left, top, right, bottom);
        }
    }
}
