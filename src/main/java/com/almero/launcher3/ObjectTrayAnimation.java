/*
 * Animates a list of tray items (RelativeLayouts) and a locator image by sliding them along the
 * scroll axis, which is horizontal in portrait and vertical in landscape. Callers first supply the
 * item list, locator, tray size and the icon and move intervals. readyAnimation then records which
 * items are visible and where the first item sits, and later getGap measures how far that item has
 * moved since. Each animation is a MoveAnimation that starts at an offset and ends at the item's
 * laid-out position, staggered by start offset or by duration so items arrive one after another.
 */
package com.almero.launcher3;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class ObjectTrayAnimation implements Animation.AnimationListener{
    
    private final String TAG = "ObjectTrayAnimation";
    private final boolean DEBUG = false;
    /**
     * OvershootInterpolator runs past 1 before settling, so items briefly pass their resting
     * place.
     */
    private OvershootInterpolator mInterpolator = new OvershootInterpolator();
    private View mObjectTray;
    private Context mContext;
    private ArrayList<RelativeLayout> mArrImageController;
    /**
     * Used instead of mInterpolator when a fling method gets a non-zero interpolatorType.
     */
    private ScrollInterpolator mScrollInterpolator = new ScrollInterpolator();
    /**
     * Upper bound on how many items the no-argument startOpenMenuAnimation slides in.
     */
    private int mAniItemCount;
    private ImageView mLocator;
    /**
     * Set by readyAnimation; startFlingItemAnimation walks from mFirstIdx to the end, or from
     * mLastIdx down to 0.
     */
    private int mFirstIdx = 0;
    private int mLastIdx = 0;
    /**
     * Spacing between neighbouring items along the scroll axis; setVisibleIdx and
     * getAnimationFirstIndex divide by it, so it must be non-zero first.
     */
    private int mIconInterval;
    private int mTrayWidth;
    private int mTrayHeight;
    /**
     * Divides the tray size in the MoveAnimation constructor, so it must be non-zero before any
     * animation is built.
     */
    private int mMoveInterval;
    /**
     * Scroll-axis position of the first item, recorded by readyAnimation or setFromX; getGap
     * measures movement against it.
     */
    private int mFromX = 0;
    
    public ObjectTrayAnimation(Context context, View obejctTray) {
        mContext = context;
        mObjectTray = obejctTray;
    }
    
    public void setArrList(ArrayList<RelativeLayout> ArrImageController) {
        mArrImageController = ArrImageController;
    }
    
    public void setLocator(ImageView locator) {
        mLocator = locator;
    }
    
    /**
     * setArrList keeps the caller's list itself, so clear() empties that list too; afterwards
     * every method that reads the list needs setArrList again.
     */
    public void resetArrList() {
        if(mArrImageController != null) {
            mArrImageController.clear();
            mArrImageController = null;
        }
    }
    
    public void setAniItemCount(int aniItemCount) {
        mAniItemCount = aniItemCount;
    }
    
    public void setTraySize(int trayWidth, int trayHeight)   {
        mTrayWidth = trayWidth;
        mTrayHeight = trayHeight;
    }
    
    public void setTrayIconInterval(int trayIconInterval) {
        mIconInterval = trayIconInterval;
    }
    
    public void setTrayMoveInterval(int moveInterval) {
        mMoveInterval = moveInterval;
    }
    
    /**
     * Picks the scroll axis: portrait uses left edges and the tray width, landscape uses top edges
     * and the tray height.
     */
    private boolean isPortrait() {
        int orientation = mContext.getResources().getConfiguration().orientation;
        return (orientation == Configuration.ORIENTATION_PORTRAIT);
    }
    
    /**
     * Call after layout with a non-empty list, before startFlingItemAnimation or getGap, since it
     * fixes the visible range and the baseline.
     */
    public void readyAnimation() {
        setVisibleIdx();
        setFromXLoc();
    }
    
    /**
     * Example in portrait: the first item's right edge at -250, interval 100 and tray width 480
     * give mFirstIdx 3 (250/100 is 2, remainder 50, rounded up) and mLastIdx min(3 + 6, size - 1).
     */
    private void setVisibleIdx() {
        int left = 0;
        int cnt = 0;
        int gap = 0;
        boolean is_Portrait = isPortrait();
        RelativeLayout rl = mArrImageController.get(0);
        if(is_Portrait) {
            left = rl.getRight();
            cnt = mTrayWidth;
        } else {
            left = rl.getBottom();
            cnt = mTrayHeight;
        }
        if(left > 0) {
            mFirstIdx = 0;
        } else {
            mFirstIdx = (-left) / mIconInterval;
            gap = (-left) % mIconInterval;
            // A remainder means a partly hidden item, which rounding up skips.
            if(gap != 0) {
                mFirstIdx = mFirstIdx + 1;
            }
        }
        // Whole intervals that fit in the tray, plus two.
        cnt = cnt / mIconInterval + 2;
        mLastIdx = Math.min(mFirstIdx + cnt, mArrImageController.size() - 1);
    }
    
    private void setFromXLoc() {
        RelativeLayout rl = mArrImageController.get(0);
        mFromX = isPortrait() ? rl.getLeft() : rl.getTop();
    }
    
    protected void setFromX(int locX)  {
        mFromX = locX;
    }
    
    /**
     * Positive when the first item now sits before the baseline; mFromX 0 with left -300 gives
     * 300.
     */
    protected int getGap() {
        RelativeLayout rl = mArrImageController.get(0);
        return isPortrait() ? (mFromX - rl.getLeft()) : (mFromX - rl.getTop()); 
    }
    
    /**
     * Rounds down, unlike setVisibleIdx, so a partly hidden first item is included; left -250 with
     * interval 100 gives 2. An empty list or a non-negative position gives 0.
     */
    private int getAnimationFirstIndex() {
        int firstIdx = 0;
        int iconLeft = 0;
        if(mArrImageController.size() > 0) {
            RelativeLayout rl = mArrImageController.get(0);
            iconLeft = isPortrait() ? rl.getLeft() : rl.getTop();
            if(iconLeft < 0) {
                firstIdx = (-iconLeft) / mIconInterval;
            }
        }
        return firstIdx;
    }
    
    /**
     * Each item starts mIconInterval times the animated count beyond its position; 5 items at
     * interval 100 start 500 further along.
     */
    public void startOpenMenuAnimation() {
        int animationSize = 0;
        if(mArrImageController.size() > mAniItemCount) {
            animationSize = mAniItemCount;
        } else {
            animationSize = mArrImageController.size();
        }
        RelativeLayout rl;
        float loc, fromLocX;
        int startIdx = getAnimationFirstIndex();
        int lastIdx = Math.min(mArrImageController.size(), startIdx + animationSize);
        for(int i = startIdx; i < lastIdx; i++) {
            rl = mArrImageController.get(i);
            loc = isPortrait() ? rl.getLeft() : rl.getTop();
            fromLocX = loc + (mIconInterval * animationSize);
            fromLocX = isPortrait() ? fromLocX : (-fromLocX);                
            MoveAnimation ma = new MoveAnimation(fromLocX, loc);
            ma.setFillEnabled(true);
            ma.setDuration(200);
            // Item k after startIdx begins 20k ms late.
            ma.setStartOffset((i - startIdx) * 20);
            ma.setInterpolator(mInterpolator);
            mArrImageController.get(i).startAnimation(ma);
        }
    }
    
    /**
     * Slides one item in from a full tray width past its position over 200 ms; an index at or past
     * the list end is ignored.
     */
    private void moveAnimationStart(int index, int offset) {
        if(index < mArrImageController.size()) {
            RelativeLayout rl = mArrImageController.get(index);
            float loc = isPortrait() ? rl.getLeft() : rl.getTop();
            float fromLocX = loc + mTrayWidth;
            fromLocX = isPortrait() ? fromLocX : (-fromLocX);                
            MoveAnimation ma = new MoveAnimation(fromLocX, loc);
            ma.setFillEnabled(true);
            ma.setDuration(200);
            ma.setStartOffset(offset);
            ma.setInterpolator(mInterpolator);
            mArrImageController.get(index).startAnimation(ma);
        }
    }
    
    /**
     * Pages are 1-based and hold two rows of widgetTrayItemCount items, with i and i +
     * widgetTrayItemCount in one column. With count 4, page 2 animates columns 8 to 11 (partners
     * 12 to 15), column 7/3 of the previous page and, unless it is the last page, column 16/20 of
     * the next.
     */
    public void startOpenMenuAnimation(int currentPage, int maxPage, int widgetTrayItemCount) {
        int loc = 0;
        int arrSize = mArrImageController.size();
        int startIdx = (currentPage - 1) * (widgetTrayItemCount * 2);
        int endIdx = Math.min(arrSize, startIdx + widgetTrayItemCount);
        int offset = 0;
        // A start index past the list end animates nothing.
        if(startIdx <= arrSize) {
            if(currentPage > 1) {
                int index = startIdx - 1;
                moveAnimationStart(index, offset);
                moveAnimationStart(index - widgetTrayItemCount, offset);
                offset += 20;
            }
            for(int i = startIdx; i < endIdx; i++) {
                loc = i;
                moveAnimationStart(loc, offset);
                loc = loc + widgetTrayItemCount;
                if(loc < arrSize) {
                    moveAnimationStart(loc, offset);
                }
                // Both rows of a column share one offset, and each column starts 20 ms after the
                // previous one.
                offset += 20;
            }
            if(currentPage != maxPage) {
                startIdx = startIdx + (widgetTrayItemCount * 2);
                moveAnimationStart(startIdx, offset);
                startIdx = startIdx + widgetTrayItemCount;
                if(startIdx < arrSize) {
                    moveAnimationStart(startIdx, offset);
                }
            }
        }
    }
    
    /**
     * Handles wrapping between the first and last page. maxPage rounds up: 10 items at 8 per page
     * give 2 pages.
     */
    public void startFlingPageAnimationForLooping(int curPage, int maxItemsInPage, boolean isTwoLines) {
        RelativeLayout rl;
        long gap = this.getGap();
        float fromLocX, toLocX;
        int duration = 200;
        // With two lines, each first-row index also moves the item one row below it.
        int widgetTrayItemCount = isTwoLines ? maxItemsInPage / 2 : maxItemsInPage;
        int startIdx = 0;
        int endIdx = 0;
        int index = 0;
        int arrSize = mArrImageController.size();
        int maxPage = (arrSize / maxItemsInPage) + (arrSize % maxItemsInPage > 0 ? 1 : 0);
        
        // On page 1, the last page's first row takes page 1's first-row positions shifted back one
        // tray-view width, and then page 1's first row flings in.
        if(curPage == 1) {
            startIdx = (maxPage - 1) * maxItemsInPage;
            endIdx = Math.min(startIdx + widgetTrayItemCount, arrSize);
            for(int i = startIdx; i < endIdx; i++, index++) {
                rl = mArrImageController.get(index);                
                fromLocX = rl.getLeft() + (gap - mObjectTray.getWidth());
                toLocX = rl.getLeft() - mObjectTray.getWidth();
                MoveAnimation ma = createMoveAnimation(fromLocX, toLocX, duration);
                startPageAnimation(i, ma, widgetTrayItemCount, isTwoLines);
                // Here staggering lengthens each duration by 20 ms instead of delaying the start.
                duration += 20;
            }
            
            endIdx = isTwoLines ? maxItemsInPage / 2 : maxItemsInPage;
            for(int i = 0; i < endIdx; i++) {
                flingPageAnimation(i, gap, duration, widgetTrayItemCount, isTwoLines);
                duration += 20;
            }
        } else {
            startIdx = widgetTrayItemCount - 1;
            for(int i = startIdx; i >= 0; i--) {
                flingPageAnimation(i, gap, duration, widgetTrayItemCount, isTwoLines);
                duration += 20;
            }
            startIdx = (maxPage - 1) * maxItemsInPage;
            endIdx = Math.min(startIdx + widgetTrayItemCount - 1, arrSize - 1);
            for(int i = endIdx; i >= startIdx; i--) {
                flingPageAnimation(i, gap, duration, widgetTrayItemCount, isTwoLines);
                duration += 20;
            }
        }
    }
    
    /**
     * Example: 8 items per page, prePage 2 and curPage 3 cover indices 8 to 23. On the same page,
     * a positive gap also takes the page before, otherwise the page after.
     */
    public void startFlingPageAnimation(int prePage, int curPage, int maxItemsInPage, boolean isTwoLines) {      
        long gap = this.getGap();
        int startIdx = 0;
        int endIdx = 0;
        
        if(prePage == curPage) {
            if(gap > 0) {
                startIdx = (curPage - 2) * maxItemsInPage;
                endIdx = (curPage * maxItemsInPage) - 1;
            } else {
                startIdx = (curPage - 1) * maxItemsInPage;
                endIdx = ((curPage + 1) * maxItemsInPage) - 1;
            }
        } else {
            if(prePage > curPage) {
                startIdx = (curPage - 1) * maxItemsInPage;
                endIdx = (prePage * maxItemsInPage) - 1;
            } else {
                startIdx = (prePage - 1) * maxItemsInPage;
                endIdx = (curPage * maxItemsInPage) - 1;
            }
        }
        // Clamping covers page 1 with a positive gap and the last page, where the range would
        // leave the list.
        startIdx = (startIdx < 0) ? 0 : startIdx;
        int arrSize = mArrImageController.size();
        endIdx = (endIdx >= arrSize) ? arrSize - 1 : endIdx;
        // The offset from a first-row item to its second-row partner; startPageAnimation uses it
        // only when isTwoLines is set.
        int widgetTrayItemCount = maxItemsInPage / 2;
        int duration = 200;
        // The loop order follows the sign of gap, so the items visited first get the shortest
        // durations.
        if(gap > 0) {
            for(int i = startIdx; i <= endIdx; i++) {
                if (isTwoLines) {
                    // Only first-row items start here; startPageAnimation moves each one's
                    // second-row partner.
                    if((i % maxItemsInPage) < widgetTrayItemCount) {
                        flingPageAnimation(i, gap, duration, widgetTrayItemCount, isTwoLines);
                        duration += 20;
                    }
                } else {
                    flingPageAnimation(i, gap, duration, widgetTrayItemCount, isTwoLines);
                    duration += 20;
                }
            }
        } else {
            for(int i = endIdx; i >= startIdx; i--) {
                if (isTwoLines) {
                    if((i % maxItemsInPage) < widgetTrayItemCount) {
                        flingPageAnimation(i, gap, duration, widgetTrayItemCount, isTwoLines);
                        duration += 20;
                    }    
                } else {
                    flingPageAnimation(i, gap, duration, widgetTrayItemCount, isTwoLines);
                    duration += 20;
                }
            }
        }
    }

    /**
     * No start offset is set; callers stagger by passing longer durations.
     */
    private MoveAnimation createMoveAnimation(float fromLocX, float toLocX, int duration) {
        MoveAnimation ma = new MoveAnimation(fromLocX, toLocX);
        ma.setFillEnabled(true);
        ma.setDuration(duration);
        ma.setInterpolator(mInterpolator);
        return ma;
    }
    
    /**
     * Starts the item gap away from its laid-out position (added in portrait, subtracted in
     * landscape) and ends there.
     */
    private void flingPageAnimation(int i, long gap, int duration, int widgetTrayItemCount, boolean isTwoLines) {
        RelativeLayout rl = mArrImageController.get(i);
        float toLocX = isPortrait() ? rl.getLeft() : rl.getTop();
        float fromLocX;
        fromLocX = isPortrait() ? toLocX + gap : toLocX - gap;
        MoveAnimation ma = createMoveAnimation(fromLocX, toLocX, duration);
        startPageAnimation(i, ma, widgetTrayItemCount, isTwoLines);
    }
    
    /**
     * One Animation object drives both rows of a column, so they move in lockstep; a partner index
     * past the end is skipped.
     */
    private void startPageAnimation(int i, MoveAnimation ma, int widgetTrayItemCount, boolean isTwoLines) {
        mArrImageController.get(i).startAnimation(ma);
        if(isTwoLines) {
            if((i + widgetTrayItemCount) < mArrImageController.size()) {
                mArrImageController.get(i + widgetTrayItemCount).startAnimation(ma);
            }
        }
    }
    
    /**
     * A positive gap walks from mFirstIdx to the list end, otherwise from mLastIdx down to 0.
     * Duration is 100 ms plus 50 per step, so with mFirstIdx 3, item 5 takes 200 ms;
     * interpolatorType 0 picks the overshoot curve.
     */
    public void startFlingItemAnimation(int interpolatorType) {
        long gap = this.getGap();
        boolean is_Portrait = isPortrait();
        RelativeLayout rl;
        float fromLocX, toLocX;
        int delay;
        int size = mArrImageController.size();
        if(gap > 0) {
            for(int i = mFirstIdx; i < size; i++) {
                rl = mArrImageController.get(i);
                if(is_Portrait) {
                    toLocX = rl.getLeft();
                    fromLocX = toLocX + gap;
                } else {
                    fromLocX = rl.getTop();
                    toLocX = fromLocX + gap;
                }
                MoveAnimation ma = new MoveAnimation(fromLocX, toLocX);
                ma.setFillEnabled(true);
                delay = (i - mFirstIdx) * 50 + 100;
                ma.setDuration(delay);  
                if(interpolatorType == 0) {
                    ma.setInterpolator(mInterpolator);
                } else {
                    ma.setInterpolator(mScrollInterpolator);
                }
                rl.startAnimation(ma);  
            }  
        } else {
            for(int i = mLastIdx; i > -1; i--) {
                rl = mArrImageController.get(i);
                if(is_Portrait) {
                    toLocX = rl.getLeft();
                    fromLocX = toLocX + gap;
                } else {
                    fromLocX = rl.getTop();
                    toLocX = fromLocX + gap;
                }
                MoveAnimation ma = new MoveAnimation(fromLocX, toLocX);
                ma.setFillEnabled(true);
                delay = (mLastIdx - i) * 50 + 100;
                ma.setDuration(delay);  
                if(interpolatorType == 0) {
                    ma.setInterpolator(mInterpolator);
                } else {
                    ma.setInterpolator(mScrollInterpolator);
                }
                rl.startAnimation(ma);                 
            }
        }
    }
    
    /**
     * MoveAnimation(0, gap) offsets the locator by -gap at first and by 0 at the end, so it slides
     * onto its laid-out place; a zero gap does nothing, and duration is cut to whole milliseconds.
     */
    public void startFlingLocatorAnimation(int gap, float duration, int interpolatorType) {
        if (gap == 0 ) return;
        MoveAnimation ma_locator = new MoveAnimation(0, gap);
        ma_locator.setFillEnabled(true);
        ma_locator.setDuration((int)duration);
        if(interpolatorType == 0) {
            ma_locator.setInterpolator(mInterpolator);
        } else {
            ma_locator.setInterpolator(mScrollInterpolator);
        }
        mLocator.startAnimation(ma_locator); 
    }
    
    /**
     * Does nothing once resetArrList has dropped the list; otherwise ends every item's animation.
     */
    public void stopFlingItemAnimation() {
        if(mArrImageController != null) {
            for(int i = 0; i < mArrImageController.size(); i++) {
                mArrImageController.get(i).clearAnimation();
            }
        }
    }
    
    /**
     * Offsets the view along the scroll axis by fromLoc minus toLoc at first, shrinking to zero,
     * so it ends where its layout puts it.
     */
    class MoveAnimation extends Animation {
        private float mFromLocX;
        private float mToLocX;
        private Camera mCamera;  
        private float mGapLocX;
        private float mInterval;
        
        public MoveAnimation(float fromLocX, float toLocX) {
            mFromLocX = fromLocX;
            mToLocX = toLocX;
            // Integer division happens before conversion: width 480 with move interval 7 gives 68,
            // not 68.57.
            mInterval = isPortrait() ? mTrayWidth / mMoveInterval : mTrayHeight / mMoveInterval;
            setFillEnabled(true);
        }
        
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {  
            mCamera = new Camera();
            mGapLocX = mFromLocX - mToLocX;
            super.initialize(width, height, parentWidth, parentHeight);    
        }
        
        @Override  
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {                    
            final Matrix matrix = transformation.getMatrix();
            // save and restore stop the reused Camera from carrying this frame's translation into
            // the next.
            mCamera.save();
            
            // Gap 300 at interpolatedTime 0.5 gives 150; an overshooting interpolator passes 1,
            // briefly making the offset negative.
            float locX = mGapLocX * (1 - interpolatedTime);
            float y = getLocY(mToLocX + (mInterval / 2)) - getLocY(mToLocX + locX + (mInterval / 2)); 
            if(isPortrait()) {
                mCamera.translate(locX, y, 0.0f);                
            } else {
                mCamera.translate(y, locX, 0.0f);
            }
            mCamera.getMatrix( matrix );            
            mCamera.restore();  
            
            super.applyTransformation(interpolatedTime, transformation);
        }
        
        private float getLocY(float toXValue) {
            return (float) 0.0;
        }  
    }
    
    /**
     * Quintic ease-out, (t - 1)^5 + 1: 0.5 maps to 0.96875, so most motion happens early and the
     * curve ends flat at 1.
     */
    private static class ScrollInterpolator implements Interpolator {
        public ScrollInterpolator() {            
        }
        
        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1;
        }       
    }
    
    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
    
}
