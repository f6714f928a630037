/*
 * Touch listener that lets a mostly horizontal drag across a GridView check or uncheck each item
 * it passes, while other drags stay ordinary scrolls. ACTION_DOWN records the start point, the
 * item under it, that item's bounds, and a target state opposite to the item's current checked
 * state. ACTION_MOVE switches to select mode once the drag is long and horizontal enough, then
 * applies the target state to each item the finger leaves. ACTION_UP applies it to the final item,
 * and returning false hands an event on to the grid.
 */
package com.almero.launcher3;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

public class DraggableGridViewListener implements View.OnTouchListener {

	private enum EVENT_STATE {
		SCROLL, SELECTE
	};

	private GridView mGridView;
	private AppsScrollScreenAdapter mAdapter;
	private int mBorderTop;
	private int mBorderBottom;
	private int mBorderLeft;
	private int mBorderRight;
	private int mItemPosToCheck;
	private int mFirstItemPos;
	private boolean mCheckedState;
	private EVENT_STATE mEventState;
	private float mFirstTouchX;
	private float mFirstTouchY;

	public DraggableGridViewListener(GridView gridView,
			AppsScrollScreenAdapter adapter) {
		mGridView = gridView;
		mAdapter = adapter;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mEventState = EVENT_STATE.SCROLL;
			mFirstTouchX = x;
			mFirstTouchY = y;

			// A press outside any item clears the item positions, so the drag stays a scroll.
			int pos = mGridView.pointToPosition((int) x, (int) y);
			mItemPosToCheck = pos;
			mFirstItemPos = pos;
			if (pos == GridView.INVALID_POSITION) {
		      break;
		    }
			
			ViewGroup mViewToCheck = (ViewGroup) mGridView.getChildAt(pos
					- mGridView.getFirstVisiblePosition());
			setBorder(mViewToCheck);
			// Every item touched in this gesture gets this same value, so a drag that starts on a
			// checked item unchecks the whole run.
			mCheckedState = !mAdapter.getCheckedState(mItemPosToCheck);
			break;
		case MotionEvent.ACTION_UP:
			if (mEventState == EVENT_STATE.SELECTE) {
				pos = mGridView.pointToPosition((int) x, (int) y);
				if (pos != GridView.INVALID_POSITION) {
					if (mFirstItemPos == pos) {
						long nowT = 0;
						MotionEvent cancelE = MotionEvent.obtain(nowT, nowT,
								MotionEvent.ACTION_CANCEL, x, y, 0, 0, 0, 0, 0,
								0, 0);
						v.dispatchTouchEvent(cancelE);
						cancelE.recycle();
					}
					mAdapter.setChecked(pos, mCheckedState, true);
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mEventState == EVENT_STATE.SCROLL) {
				// a mostly horizontal drag switches to multi-select
				float dx = Math.abs(x - mFirstTouchX);
				float dy = Math.abs(y - mFirstTouchY);
				// Checked once the drag passes 100 pixels on either axis, and re-checked on each
				// move while still in SCROLL. For example, dx 120 and dy 40 switches to SELECTE,
				// while a press that began outside every item never switches.
				if ((dx > 100 || dy > 100) && mItemPosToCheck != GridView.INVALID_POSITION) {
					mEventState = dx > dy ? EVENT_STATE.SELECTE
							: EVENT_STATE.SCROLL;
				}
			} else {				
				// Moves inside the current item's bounds, edges included, are consumed with no
				// change.
				if (isInBorder((int) x, (int) y)) {
					return true;
				}
				changeBorder((int) x, (int) y);
				// While the finger is still on the first item, sends ACTION_CANCEL through v so
				// the grid drops its own press handling; this listener ignores the cancel and
				// returns false for it.
				if (mFirstItemPos == mItemPosToCheck) {
					long nowT = 0;
					MotionEvent cancelE = MotionEvent.obtain(nowT, nowT,
							MotionEvent.ACTION_CANCEL, x, y, 0, 0, 0, 0, 0, 0,
							0);
					v.dispatchTouchEvent(cancelE);
					cancelE.recycle();
				}
				
				int i = mGridView.pointToPosition((int) x, (int) y);
			    if (i != GridView.INVALID_POSITION) {
			    	// Applies the target state to the item just left, then moves tracking to the
			    	// new item.
			    	mAdapter.setChecked(mItemPosToCheck, mCheckedState, true);
			        mItemPosToCheck = i;
			    }
				
				return true;
			}
		}
		
		return false;
	}

	private void setBorder(View view) {
		if (view != null) {
			mBorderTop = view.getTop();
			mBorderBottom = view.getBottom();
			mBorderLeft = view.getLeft();
			mBorderRight = view.getRight();
		}
	}

	private boolean isInBorder(int x, int y) {
		return (x < mBorderLeft || x > mBorderRight || y < mBorderTop || y > mBorderBottom) ? false : true;
	}
	
	private void changeBorder(int x, int y){
		int pos = mGridView.pointToPosition(x, y);
		if (pos != GridView.INVALID_POSITION) {
			View chosenView = mGridView.getChildAt(
					pos - mGridView.getFirstVisiblePosition());
			setBorder(chosenView);
		}
	}
}
