/*
 * Places items dropped from a widget tray onto the current desktop page, reports grid and cell
 * sizes, calls methods by reflection, and builds the show and hide animations for the views around
 * the workspace. setLauncher must be called after construction, because the placement, orientation
 * and animation paths read the launcher and its helper. addItemByWidgetTray gets the grid size
 * from getCellCountXY and searches the current CellLayout for room. If there is none it tries a
 * reorder, then another page, and finally shows an out-of-space message. All of these share
 * mWorkspace.mTargetCell as the slot that holds the chosen top-left cell.
 * workspaceShowHideAnimation starts the set built by getWorkspaceShowHideAnimation and keeps a
 * running flag while it plays.
 */
package com.almero.launcher3;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.content.ComponentName;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class WorkspaceHelper {
	private static String TAG = "WorkspaceHelper";
	private static boolean LOGD = false;

	private Launcher		mLauncher = null;
	private LauncherHelper	mLauncherHelper = null;
	private Workspace		mWorkspace = null;

	private Point	mTmpPoint = new Point();
	/**
	 * Scratch array reused by addItemByWidgetTray to receive the grid's column and row counts, so
	 * each call overwrites it instead of allocating a new one.
	 */
	private int[]	mTempCell = new int[2];

	/**
	 * The three mode values choose which views getWorkspaceShowHideAnimation moves; any value
	 * other than 0 or 1 falls into the last branch.
	 */
	public static int MODE_WORKSPACE_TO_CANVAS_SWICHER_ANIMATION = 0;
	public static int MODE_LOCKSCREEN_TO_WORKSPACE_ANIMATION = 1;
	public static int MODE_WORKSPACE_AND_APPS_ANIMATION = 2;

	/**
	 * Holds the set most recently started by workspaceShowHideAnimation; the flag below is true
	 * from its onAnimationStart until its end or cancel.
	 */
	private AnimatorSet		mWorkspaceHideAnimatorSet = null;
	protected boolean		mbRunningWorkspaceHideAnimator = false;
	
	private TransitionManager mTransition = null;

	/**
	 * Only the workspace is stored here; mLauncher and mLauncherHelper stay null until setLauncher
	 * runs.
	 */
	WorkspaceHelper(Workspace workspace){
		mWorkspace = workspace;
	}

	/**
	 * The transition manager of this workspace; made on first use, since its constructor reads
	 * this helper back from the workspace.
	 */
	public TransitionManager getTransition() {
		if (mTransition == null) {
			mTransition = new TransitionManager(mWorkspace);
		}
		return mTransition;
	}

	/**
	 * The page whose centre is nearest to the centre of the screen.
	 */
	public int getExactCurrentPage() {
		return mWorkspace.getPageNearestToCenterOfScreen();
	}

	/**
	 * Dereferences mLauncherHelper, so calling this before setLauncher throws a
	 * NullPointerException.
	 */
	public boolean isPortrait() {
		return !mLauncherHelper.isLandscape();
	}

	/**
	 * With immediately set, alpha changes at once; otherwise a view property animation with its
	 * default duration fades it. A workspace without an indicator makes this a no-op.
	 */
	public void hideScrollingIndicator(boolean immediately) {
		PageIndicator indicator = mWorkspace.getPageIndicator();
		if (indicator != null) {
			if (immediately) {
				indicator.setAlpha(0f);
			} else {
				indicator.animate().alpha(0f);
			}
		}
	}

	public void showScrollingIndicator(boolean immediately) {
		PageIndicator indicator = mWorkspace.getPageIndicator();
		if (indicator != null) {
			if (immediately) {
				indicator.setAlpha(1f);
			} else {
				indicator.animate().alpha(1f);
			}
		}
	}

	/**
	 * Caches the launcher's helper so later calls do not fetch it again.
	 */
	public void setLauncher(Launcher launcher) {
		mLauncher = launcher;
		mLauncherHelper = mLauncher.getLauncherHelper();
		setResData();
	}
	
	public void setResData() {
		if(mLauncher != null) {
			mLauncher.getResources();
		}
	}
	
	public boolean isEnterTopCancelRect(int y) {
		return false;
	}
	
	public boolean isEnterBottomFloatingRect(int y) {
		return false;
	}

	/**
	 * Passes page index -1 and no workspace, so the counts always come from the device profile's
	 * main-screen columns and rows.
	 */
	public static int[] getCellCountXY(int[] xy) {
		return getCellCountXY(xy, -1, null, false);
	}
	
	/**
	 * Fills xy with columns then rows and returns that same array, allocating one when xy is null.
	 * For example, page 2 present in the workspace gives that page's own counts. Page -1 gives the
	 * profile's numColumns and numRows truncated to int, or the header-screen counts when
	 * isHeaderScreen is set. With no app state or grid, the result is {0, 0}.
	 */
	public static int[] getCellCountXY(int[] xy, int pageIndex, Workspace workspace, boolean isHeaderScreen) {
		if (xy == null) {
            xy = new int[2];
        }

		CellLayout child = (workspace == null) ? null : (CellLayout) workspace.getPageAt(pageIndex, isHeaderScreen);

		// Use the grid size of the given page when available, otherwise the device profile.
		if (pageIndex >= 0 && child != null) {
			xy[0] = child.getCountX();
			xy[1] = child.getCountY();
		} else {
			final LauncherAppState app = LauncherAppState.getInstance();
			if (app != null && app.getDynamicGrid() != null) {
				DeviceProfile grid = app.getDynamicGrid().getDeviceProfile();
				xy[0] = (int) (isHeaderScreen ? grid.headerScreenNumColumns :
					grid.numColumns);
				xy[1] = (int) (isHeaderScreen ? grid.headerScreenNumRows :
					grid.numRows);
			} else {
				xy[0] = xy[1] = 0;
			}
		}
		
		return xy;
	}
	
	/**
	 * Returns -1 for a null layout, so callers must treat negative widths as "no layout".
	 */
	public int getCellWidth(CellLayout cellLayout_, boolean flag) {
		int cw = -1;
		if(cellLayout_!=null)
			cw = cellLayout_.getCellWidth();

		return cw;
	}
	
	public int getCellHeight(CellLayout cellLayout_, boolean flag) {
		int ch = -1;
		
		if(cellLayout_!=null)
			ch = cellLayout_.getCellHeight();
		
		return ch;
	}
	
	public static Object invoke(Object owner, String methodName, Class[] parameterTypes, Object[] parameters) {
		return invoke(owner, methodName, parameterTypes, parameters, null, null, null);
	}
	
	/**
	 * getMethod only finds public methods, inherited ones included, matching the exact parameter
	 * types. If the primary name is missing and a fallback name is given, the fallback is looked
	 * up and called with its own arguments. The result is null for a null owner or name, a missing
	 * method, a void method or any thrown exception. If the primary is missing and no fallback is
	 * given, method stays null and only the "not found" error is logged.
	 */
	public static Object invoke(Object owner, String methodName, Class[] parameterTypes, Object[] parameters, String fallbackMethodName, Class[] fallbackParameterTypes, Object[] fallbackParameters) {
		Object result = null;
		
		if (owner == null || methodName == null) {
			Log.e(TAG, "invoke error: parameter null!");
			return result;
		}
		
		Method method = null;
		Object[] Params = null;
		Class cls = owner.getClass();
		boolean isNull = false;

		try {
			method = cls.getMethod(methodName, parameterTypes);
			if (method != null) Params = parameters;
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "invoke error[1]: No such method " + methodName + " in object " + owner.getClass().getName(), e);
			isNull = true;
		}
		
		if (isNull && fallbackMethodName != null) {
			try {
				method = cls.getMethod(fallbackMethodName, fallbackParameterTypes);
				if (method != null) Params = fallbackParameters;
			} catch (NoSuchMethodException e) {
				Log.e(TAG, "invoke error[2]: No fallback method " + fallbackMethodName + " in object " + owner.getClass().getName(), e);
				return result;
			}
		}
			
		try {
			if (method != null) {
				// Compares the return type name so that a void method's null return is never taken
				// as a result.
				if (method.getReturnType().getName().equals("void")) {
					method.invoke(owner, Params);
				} else {
					result = method.invoke(owner, Params);
				}
			} else {
				Log.e(TAG, "invoke error: method not found!");
			}
		} catch (Exception e) {
			Log.e(TAG, "invoke error:", e);
		}
		
		return result;
	}	
	
	
	/**
	 * Fails at once with the out-of-space message when the current page has no CellLayout. The
	 * grid counts in xY come from the device profile, not from this page.
	 */
	public void addItemByWidgetTray(RelativeLayout parent, PendingAddItemInfo pai) {
		
		CellLayout cellLayout = mLauncher.getCellLayout(LauncherSettings.Favorites.CONTAINER_DESKTOP, mWorkspace.getScreenIdForCurrentPage());
		
		if(cellLayout==null) {
			mLauncher.showOutOfSpaceMessage(false);
			mLauncher.getLauncherHelper().setInstallAnimationEnd();
			return;
		}

		final int[] xY = mTempCell;
		getCellCountXY(xY);

		// A widget's preferred span is clamped to the grid; for example, a 5x2 widget on a
		// 4-column, 5-row grid becomes 4x2. Anything else is forced to a 1x1 span.
		if (pai.itemType == LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET) {
			int[] size = Launcher.getSpanForWidget(mLauncher, (PendingAddWidgetInfo) pai);
			pai.spanX = Math.min(size[0], xY[0]);
			pai.spanY = Math.min(size[1], xY[1]);
		} else {
			pai.spanX = 1;
			pai.spanY = 1;
			pai.minSpanX = 1;
			pai.minSpanY = 1;
		}

		boolean foundCellSpan = false;
		// When it succeeds, findCellForSpan writes the free top-left cell into
		// mWorkspace.mTargetCell, which every later drop call reads.
		foundCellSpan = cellLayout.findCellForSpan(mWorkspace.mTargetCell, pai.spanX, pai.spanY);
		// The reorder needs a centre point. It takes one from a cell that fits the minimum span,
		// or else any single free cell; when neither exists, currentPosition stays at (0, 0).
		// performReorder returns the new target cell and writes the span it settled on into
		// reordered.
		if (!foundCellSpan) {
        	int[] reordered = new int[2];
        	int spanX = pai.spanX;
        	int spanY = pai.spanY;
        	if (pai.minSpanX > 0 && pai.minSpanY > 0) {
        		spanX = pai.minSpanX;
        		spanY = pai.minSpanY;
        	}
        	
        	int[] currentPosition = new int[2];
        	if (cellLayout.findCellForSpan(mWorkspace.mTargetCell, spanX, spanY)) {
            	cellLayout.regionToCenterPoint(mWorkspace.mTargetCell[0], mWorkspace.mTargetCell[1], spanX, spanY, currentPosition);    
        	} else if (cellLayout.findCellForSpan(mWorkspace.mTargetCell, 1, 1)) {		// Case of out of grid space
        		cellLayout.regionToCenterPoint(mWorkspace.mTargetCell[0], mWorkspace.mTargetCell[1], 1, 1, currentPosition);    
        	}
    		mWorkspace.mTargetCell = cellLayout.performReorder(currentPosition[0], currentPosition[1], 
    				spanX, spanY, pai.spanX, pai.spanY, null, mWorkspace.mTargetCell, reordered, 3);
    		
    		// A reorder only counts as success when both reordered sizes are positive and a cell
    		// of that size is then actually found; the item then takes that smaller span.
    		if(reordered[0]>0 && reordered[1]>0) {
    			if(cellLayout.findCellForSpan(mWorkspace.mTargetCell, reordered[0], reordered[1]) ) {
    				foundCellSpan = true;
    				pai.spanX = reordered[0];
    				pai.spanY = reordered[1];
    			}
    		} else {
    			foundCellSpan = false;
    		}
		}
		
		if (!foundCellSpan) {
			final int countX = xY[0];
			final int countY = xY[1];

            // A span wider or taller than the whole grid cannot fit on any page, so only the toast
            // is shown.
            if (pai.spanX > countX || pai.spanY > countY) {
            	mLauncher.getLauncherHelper().showToastMessage(R.string.out_of_space, -1);
            } else if (mLauncher.getLauncherHelper().isTrayOpen() == true) {
            	// With the tray open, checkDropEnabledForAllDesktopPage records a page that has
            	// room in mDropEnabledDesktopPage. A value equal to the page count means one past
            	// the last page, so a new screen is added before scrolling to it.
            	if (mLauncher.getLauncherHelper().checkDropEnabledForAllDesktopPage(pai.spanX, pai.spanY, null) == true) {			
				    if (mLauncher.getLauncherHelper().mDropEnabledDesktopPage == mWorkspace.getPageCount()) {				
				    	mLauncher.mPanelManager.addScreenForObjectArrange(mLauncher.getLauncherHelper().mDropEnabledDesktopPage);
				    }
				    
				    if (mWorkspace.getPageCount() > mLauncher.getLauncherHelper().mDropEnabledDesktopPage) {
				    	// Touch is ignored while the workspace scrolls for 400 ms to the target
				    	// page. The drop animation runs 500 ms later and turns touch back on,
				    	// using the target cell found on that page.
				    	mLauncher.getDragController().setIgnoreTouchEvent(true);			    	
				    	mLauncher.getLauncherHelper().showToastMessage(R.string.out_of_space2, -1);
					    mWorkspace.scrollToScreen(mLauncher.getLauncherHelper().mDropEnabledDesktopPage, 400);
					    final long lScreenID = mWorkspace.getScreenIdForPageIndex(mLauncher.getLauncherHelper().mDropEnabledDesktopPage);
						cellLayout = mLauncher.getCellLayout(LauncherSettings.Favorites.CONTAINER_DESKTOP, lScreenID);
						cellLayout.findCellForSpan(mWorkspace.mTargetCell, pai.spanX, pai.spanY);
						final PendingAddItemInfo pendingInfo = pai;
						
						// This Handler binds to the calling thread's Looper, so the delayed
						// runnable runs on that same thread.
						Handler delayHandler = new Handler();
						delayHandler.postDelayed(new Runnable() {
							public void run() {
								int xy[] = {pendingInfo.spanX, pendingInfo.spanY};
								mLauncher.getLauncherHelper().runDropAnimation(parent, mWorkspace, pendingInfo, mWorkspace.mTargetCell, xy);
								mLauncher.getDragController().setIgnoreTouchEvent(false);							    	
							}
						}, 500);
				    } else {
				    	mLauncher.showOutOfSpaceMessage(false);
				    	mLauncher.getLauncherHelper().setInstallAnimationEnd();
				    }
            	} else {
            		// With the tray closed, a toast is shown and the install animation ends
            		// without placing the item.
            		mLauncher.getLauncherHelper().showToastMessage(2131492968, -1);
            		mLauncher.getLauncherHelper().setInstallAnimationEnd();
            	}
            } else {
            	mLauncher.showOutOfSpaceMessage(false);
            	mLauncher.getLauncherHelper().setInstallAnimationEnd();
            }
		} else {
			// Each item is placed on the current page at mWorkspace.mTargetCell. Any item type
			// other than application, shortcut or app widget throws IllegalStateException.
			switch (pai.itemType) {
			case LauncherSettings.Favorites.ITEM_TYPE_APPLICATION:
				processApplicationDrop(pai.componentName,
					LauncherSettings.Favorites.CONTAINER_DESKTOP,
					mWorkspace.getScreenIdForCurrentPage(), mWorkspace.mTargetCell);
				mLauncher.getLauncherHelper().setInstallAnimationEnd();
				break;
			case LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT:
				mLauncher.processShortcutFromDrop(pai.componentName,
					LauncherSettings.Favorites.CONTAINER_DESKTOP,
					mWorkspace.getScreenIdForCurrentPage(), mWorkspace.mTargetCell, null);
				mLauncher.getLauncherHelper().setInstallAnimationEnd();
				break;
			case LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET:
				int spanXY[] = new int[2];
				spanXY[0] = pai.spanX;
				spanXY[1] = pai.spanY;
				mLauncher.addAppWidgetFromDrop((PendingAddWidgetInfo) pai,
							LauncherSettings.Favorites.CONTAINER_DESKTOP,
							mWorkspace.getScreenIdForCurrentPage(), mWorkspace.mTargetCell, spanXY, null);
                mLauncher.getLauncherHelper().setInstallAnimationEnd();
				break;
			default:
				throw new IllegalStateException("Unknown item type: " + pai.itemType);
			}
		}
	}

	/**
	 * Only the first app whose component matches is handled, and the method returns after it even
	 * if nothing was added. A shortcut is made only when that app's container is NO_ID. The view
	 * goes to mWorkspace.mTargetCell, while the database row uses pos; the only caller passes that
	 * same array, so both positions agree.
	 */
	private void processApplicationDrop(
			ComponentName componentName, int container, long screenId, int[] pos) {
		ArrayList<AppInfo> apps = mLauncher.getAppsManager().getAppsList();
		for (AppInfo app : apps) {
			if (app.getComponentName().equals(componentName)) {
				ShortcutInfo shInfo = null;

				if (app.container == ItemInfo.NO_ID) {
					shInfo = new ShortcutInfo(app);
				}

				if (shInfo != null) {
					CellLayout cellLayout = mWorkspace.getScreenWithId(screenId);
					View view = mLauncher.createShortcut(R.layout.application, cellLayout, shInfo);

					if (view != null) {
						mWorkspace.addInScreen(view, container, screenId,
								mWorkspace.mTargetCell[0], mWorkspace.mTargetCell[1], shInfo.spanX, shInfo.spanY, false);
						
						LauncherModel.addOrMoveItemInDatabase(
								mLauncher, shInfo, container, screenId, pos[0], pos[1]);						
					}
				}
				return;
			}
		}
	}
	
	public void workspaceShowHideAnimation(boolean isShow, int mode) {
		if (mWorkspace == null || mLauncher == null) {
    		return;
		}

		// The lock-screen mode runs for 1000 ms; every other mode runs for 200 ms. All modes start
		// with no delay.
		long duration = 200;
		long delay = 0;
		if (mode == MODE_WORKSPACE_TO_CANVAS_SWICHER_ANIMATION) {
			duration = 200;
			delay = 0;
		} else if (mode == MODE_LOCKSCREEN_TO_WORKSPACE_ANIMATION) {
			duration = 1000;
			delay = 0;
		} else {
			duration = 200;
			delay = 0;
		}

		mWorkspaceHideAnimatorSet = getWorkspaceShowHideAnimation(isShow, mode);

		if (mWorkspaceHideAnimatorSet != null) {
			// Clears the running flag on cancel as well as on end, so a cancelled animation does
			// not leave it stuck at true.
			mWorkspaceHideAnimatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    mbRunningWorkspaceHideAnimator = false;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mbRunningWorkspaceHideAnimator = false;

					if(mode == MODE_WORKSPACE_TO_CANVAS_SWICHER_ANIMATION) {

					} else if (mode == MODE_LOCKSCREEN_TO_WORKSPACE_ANIMATION) {

					} else {

					}
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    mbRunningWorkspaceHideAnimator = true;

					if(mode == MODE_WORKSPACE_TO_CANVAS_SWICHER_ANIMATION) {

					} else if (mode == MODE_LOCKSCREEN_TO_WORKSPACE_ANIMATION) {

					} else {

					}
                }
            });
			mWorkspaceHideAnimatorSet.setDuration(duration);
			mWorkspaceHideAnimatorSet.setStartDelay(delay);
			mWorkspaceHideAnimatorSet.start();
		}
	}
	public AnimatorSet getWorkspaceShowHideAnimation(boolean isShow, int mode) {
		return getWorkspaceShowHideAnimation(isShow, mode, true);
	}
	
	/**
	 * Showing slides views up from 250 px below to 0 and fades them from 0 to 1; hiding does the
	 * reverse. With animate false, every view jumps to its end value and the returned set has
	 * nothing to play.
	 */
	public AnimatorSet getWorkspaceShowHideAnimation(boolean isShow, int mode, boolean animate) {
		float fromY = (!isShow) ? 0 : 250;
		float toY = isShow ? 0 : 250;
		float fromAlpha = (!isShow) ? 1 : 0;
		float toAlpha = isShow ? 1 : 0;
		
		Animator animator;
		TimeInterpolator interPolator;
		
		// Takes the current page's header CellLayout. With no header or container, itemCount is 0
		// and the lock-screen loop moves nothing.
		int currentScreen = mWorkspace.getCurrentPage();
    	CellLayout header = (CellLayout)mWorkspace.getPageAt(currentScreen, true);
    	ShortcutAndWidgetContainer container = (header != null) ? header.getShortcutsAndWidgets() : null;
    	int itemCount = (container != null) ? container.getChildCount() : 0;
		
		// The zoom-out interpolator is used when showing and the zoom-in one when hiding; the same
		// instance is shared by every child animator.
		if (isShow) {
			interPolator = new Workspace.ZoomOutInterpolator();
        } else {        	
        	interPolator = new Workspace.ZoomInInterpolator();
        }

		AnimatorSet animSet = LauncherAnimUtils.createAnimatorSet();
    	// Canvas-switcher mode moves the bottom divider, fades the page indicator and sets the
    	// hotseat bar to state 2 when showing or 4 when hiding. The hotseat is left alone while
    	// the tray is forced open.
    	if (mode == MODE_WORKSPACE_TO_CANVAS_SWICHER_ANIMATION) {
			ImageView bottomDivider = mLauncher.getWorkspaceBottomDivider();		
			if (bottomDivider != null) {
				if (animate) {
					bottomDivider.setTranslationY(fromY);
			        animator = new LauncherViewPropertyAnimator(bottomDivider).translationY(toY).withLayer();
			        animator.setInterpolator(interPolator);	        
			        animSet.play(animator);		
				} else {
					bottomDivider.setTranslationY(toY);
				}
			}
			
			PageIndicator pageIndicator = mWorkspace.getPageIndicator();
			if (pageIndicator != null) {
				if (animate) {
					pageIndicator.setAlpha(fromAlpha);
					animator = new LauncherViewPropertyAnimator(pageIndicator).alpha(toAlpha).withLayer();
					animator.setInterpolator(interPolator);	        
					animSet.play(animator);		
				} else {
					pageIndicator.setAlpha(toAlpha);
				}
			}
			
	    	boolean isForceOpenTray = mLauncher.getLauncherHelper().isForceOpenTray();
	    	if (!isForceOpenTray) {
		    	Hotseat hotseat = mLauncher.getHotseat();
				if (hotseat != null) {
					int state = (isShow) ? 2 : 4;
					animator = LauncherHelper.getLauncherBarStateAnimation(mLauncher, 
						hotseat.getLayout(), state, animate, null);
					if (animate) {
						animator.setInterpolator(interPolator);	        
						animSet.play(animator);
					}
				}
	    	}
    	} else if (mode == MODE_LOCKSCREEN_TO_WORKSPACE_ANIMATION) {
    		// Lock-screen mode slides each header item by itself, then always asks for hotseat
    		// state 1, whether showing or hiding.
    		for (int i = 0; i < itemCount; i++) {
				View v = container.getChildAt(i);
				if (v != null) {
					if (animate) {
						v.setTranslationY(fromY);
				        animator = new LauncherViewPropertyAnimator(v).translationY(toY).withLayer();
				        animator.setInterpolator(interPolator);	        
						animSet.play(animator);
					} else {
						v.setTranslationY(toY);
					}
				}
			}
    		
	    	boolean isForceOpenTray = mLauncher.getLauncherHelper().isForceOpenTray();
	    	if (!isForceOpenTray) {
		    	Hotseat hotseat = mLauncher.getHotseat();
				if (hotseat != null) {
					int state = 1;
					Animator a = LauncherHelper.getLauncherBarStateAnimation(mLauncher, 
						hotseat.getLayout(), state, animate, null);
					if (animate) {
						a.setInterpolator(interPolator);	        
						animSet.play(a);
					}
				}
	    	}
    	} else {
    		// MODE_WORKSPACE_AND_APPS_ANIMATION
	    	boolean isForceOpenTray = mLauncher.getLauncherHelper().isForceOpenTray();
	    	// In the remaining mode, only the hotseat bar animates, using the same 2-or-4 state
	    	// choice as canvas-switcher mode.
	    	if (!isForceOpenTray) {
		    	Hotseat hotseat = mLauncher.getHotseat();
				if (hotseat != null) {
					int state = (isShow) ? 2 : 4;
					Animator a = LauncherHelper.getLauncherBarStateAnimation(mLauncher, 
						hotseat.getLayout(), state, animate, null);
					if (animate) {
						a.setInterpolator(interPolator);	        
						animSet.play(a);
					}
				}
			}
    	}
    	
    	// The returned set is not started; workspaceShowHideAnimation sets its duration and delay
    	// before starting it, and any other caller must do the same.
    	return animSet;
	}
}
