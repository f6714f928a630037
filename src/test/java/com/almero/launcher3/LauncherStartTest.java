/*
 * Each test starts the launcher fresh through LauncherHost, then acts on it with touches and key
 * presses dispatched to the activity and checks views, model state and started intents. item finds
 * a view by container, page or hotseat rank, and cell. tap, pressKey and idle each end by running
 * the main looper for two seconds, so posted animations and binds have settled before the
 * assertions. The settings tests open HomeSettings with the menu key and feed results back, some
 * of which make the launcher recreate itself, after which the controller holds a new activity.
 */
package com.almero.launcher3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import com.almero.launcher3.LauncherSettings.Favorites;

/** The launcher started as HOME on the default workspace, and its first jobs, run as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LauncherStartTest {
    private static final long DESK = Favorites.CONTAINER_DESKTOP;
    private static final long SEAT = Favorites.CONTAINER_HOTSEAT;

    /**
     * Kept because a restart replaces the activity; awaitRecreated compares controller.get() with
     * the old launcher to see it.
     */
    private ActivityController<Launcher> controller;
    private Launcher launcher;

    @Before
    public void setUp() throws Exception {
        controller = LauncherHost.start();
        launcher = controller.get();
    }

    @Test
    public void start_showsDefaultWorkspaceItemsOnTheirCells() {
        // container, page (hotseat: rank), x, y, title; as res/xml/default_workspace.xml places them
        Object[][] shown = {
            {DESK, 0, 0, 3, "Settings"}, {DESK, 0, 1, 3, "Camera"}, {DESK, 0, 2, 3, "Gallery"},
            {DESK, 0, 3, 3, "Calendar"}, {DESK, 1, 0, 3, "Tools"}, {DESK, 1, 1, 3, "Email"},
            {SEAT, 0, 0, 0, "Phone"}, {SEAT, 1, 1, 0, "Contacts"}, {SEAT, 2, 2, 0, "Apps"},
            {SEAT, 3, 3, 0, "Messaging"}, {SEAT, 4, 4, 0, "Browser"},
        };
        assertEquals(2, launcher.getWorkspace().getPageCount());
        assertEquals(0, launcher.getWorkspace().getCurrentPage());
        for (Object[] s : shown) {
            // For the hotseat the second value is the rank, which equals x in each hotseat entry
            // of the table.
            CellLayout layout = launcher.getCellLayout((Long) s[0], (Integer) s[1]);
            View v = item((Long) s[0], (Integer) s[1], (Integer) s[2], (Integer) s[3]);
            TextView title = v.findViewById(R.id.icon_title);
            assertEquals(s[4], title.getText().toString());
            ImageView icon = v.findViewById(R.id.icon);
            // An icon counts as drawn when it is shown and its drawable has a positive intrinsic
            // width.
            assertTrue(s[4] + " icon", icon.isShown() && icon.getDrawable().getIntrinsicWidth() > 0);
            // the label right under its icon, the two centred in the cell
            assertEquals(s[4] + " label", icon.getBottom(), title.getTop());
            // Equal gaps above and below mean icon top plus title bottom equals the view height:
            // height 200, icon top 30, title bottom 170. The tolerance of 1 allows for rounding.
            assertEquals(s[4] + " centred", v.getHeight(), icon.getTop() + title.getBottom(), 1);
            // Cells start at x times the cell width with no gap, so Camera at x=1 begins one cell
            // width in.
            assertEquals(s[4] + " left", (Integer) s[2] * layout.getCellWidth(), v.getLeft());
            assertEquals(s[4] + " top", (Integer) s[3] * layout.getCellHeight(), v.getTop());
        }
        // Tools at (0,3) on page 1 is a folder, hotseat rank 2 is the all-apps button, and the
        // clock widget at (0,0) on page 1 spans 2x2.
        assertTrue(item(DESK, 1, 0, 3) instanceof FolderIcon);
        assertTrue(((ItemInfo) item(SEAT, 2, 2, 0).getTag()).isAllAppsIconInfo());
        View clock = item(DESK, 1, 0, 0);
        assertTrue(clock instanceof AppWidgetHostView);
        assertEquals(2, ((CellLayout.LayoutParams) clock.getLayoutParams()).cellHSpan);
        assertEquals(2, ((CellLayout.LayoutParams) clock.getLayoutParams()).cellVSpan);
    }

    @Test
    public void tapOnShortcut_startsItsApp() {
        tap(item(DESK, 0, 0, 3));
        // getNextStartedActivity hands out the started intents one by one, so null would mean the
        // tap launched nothing.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(new ComponentName("com.android.settings", "com.android.settings.Settings"),
                started.getComponent());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void tapOnFolder_opensItsItems_backClosesIt() {
        // Tools is on page 1, so the workspace is snapped there and idled before the tap lands on
        // its view.
        launcher.getWorkspace().snapToPage(1);
        idle();
        tap(item(DESK, 1, 0, 3));
        Folder folder = launcher.getWorkspace().getOpenFolder();
        assertNotNull(folder);
        assertTrue(folder.isShown());
        assertEquals("Tools", ((TextView) folder.findViewById(R.id.folder_name)).getText().toString());
        List<String> titles = new ArrayList<String>();
        ViewGroup content = folder.findViewById(R.id.folder_content);
        // The last child is the folder's "add apps" item.
        for (int i = 0; i < content.getChildCount() - 1; i++) {
            TextView title = content.getChildAt(i).findViewById(R.id.icon_title);
            titles.add(title.getText().toString());
        }
        assertEquals(Arrays.asList("Calculator", "Clock", "Sound Recorder"), titles);

        pressKey(KeyEvent.KEYCODE_BACK);
        assertNull(launcher.getWorkspace().getOpenFolder());
        // Closing clears the open-folder reference and also detaches the folder view.
        assertNull(folder.getParent());
    }

    @Test
    public void swipeAndSnap_movePagesAndTheIndicatorFollows() {
        Workspace workspace = launcher.getWorkspace();
        // Drags from x=900 to x=200 at y=500 over 500 ms, a leftward move of 700 px that brings
        // page 1 in.
        LauncherHost.swipe(launcher, 900, 200, 500, 500);
        assertEquals(1, workspace.getCurrentPage());
        // After the settle the scroll sits exactly on page 1's offset, so no snap is left half
        // done.
        assertEquals(workspace.getScrollForPage(1), workspace.getScrollX());
        assertEquals(1, workspace.getPageIndicator().getCurrentPage());

        workspace.snapToPage(0);
        idle();
        assertEquals(0, workspace.getCurrentPage());
        assertEquals(0, workspace.getScrollX());
        assertEquals(0, workspace.getPageIndicator().getCurrentPage());

        // A short quick flick turns the page by its speed.
        LauncherHost.swipe(launcher, 600, 480, 500, 40);
        // 600 to 480 is only 120 px, yet covered in 40 ms it still lands on page 1.
        assertEquals(1, workspace.getCurrentPage());
    }

    @Test
    public void jumpToTheDefaultPageDuringASnap_endsThePageMove() {
        Workspace workspace = launcher.getWorkspace();
        workspace.snapToPage(1);
        // snapToPage only starts a move; moveToDefaultScreen(false) runs before the looper has
        // played it, so it cuts into a snap still in flight.
        workspace.moveToDefaultScreen(false);
        idle();
        assertEquals(0, workspace.getCurrentPage());
        // No page move is left behind by the interrupted snap.
        assertFalse(workspace.isPageMoving());
    }

    @Test
    public void optionsKey_opensHomeSettings_tipsAndRestartResults() throws Exception {
        IntentForResult request = openHomeSettings();
        // RESULT_SHOW_TIPS is answered with the home_tips toast.
        shadowOf(launcher).receiveResult(request.intent, Launcher.RESULT_SHOW_TIPS, null);
        assertEquals(launcher.getString(R.string.home_tips), ShadowToast.getTextOfLatestToast());

        request = openHomeSettings();
        // The restarthomescreen extra recreates the launcher, and the new one comes up with the
        // same two pages.
        shadowOf(launcher).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("restarthomescreen", true));
        Launcher restarted = LauncherHost.awaitRecreated(controller, launcher);
        assertEquals(2, restarted.getWorkspace().getPageCount());
    }

    @Test
    public void resetHomeScreenResult_reloadsTheDefaultWorkspace() throws Exception {
        View settings = item(DESK, 0, 0, 3);
        // Settings is deleted from both the database and the page, so only a real reset of the
        // workspace can bring it back.
        LauncherModel.deleteItemFromDatabase(launcher, (ItemInfo) settings.getTag());
        launcher.getCellLayout(DESK, 0).removeView(settings);

        IntentForResult request = openHomeSettings();
        shadowOf(launcher).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("resethomescreen", true));
        // The field is replaced because item() reads it and the old activity is gone.
        launcher = LauncherHost.awaitRecreated(controller, launcher);
        assertEquals("Settings", ((ShortcutInfo) item(DESK, 0, 0, 3).getTag()).title.toString());
    }

    @Test
    public void cellLayout_marksItemCells_andFindsTheFirstFreeSpanRowByRow() {
        CellLayout page0 = launcher.getCellLayout(DESK, 0);
        for (CellLayout layout : new CellLayout[] {page0, launcher.getCellLayout(DESK, 1),
                launcher.getHotseat().getLayout()}) {
            for (int x = 0; x < layout.getCountX(); x++) {
                for (int y = 0; y < layout.getCountY(); y++) {
                    // Every cell of both pages and of the hotseat is checked, so the occupied grid
                    // must match the child views exactly.
                    boolean hasItem = layout.getVisibleChildAt(x, y, null) != null;
                    assertEquals(x + "," + y, hasItem, layout.isOccupied(x, y));
                }
            }
        }
        int[] cell = new int[2];
        // Page 0 holds only the row-3 icons, so a 4x3 span fits from (0,0).
        assertTrue(page0.findCellForSpan(cell, 4, 3));
        assertArrayEquals(new int[] {0, 0}, cell);
        // A full-height 1x4 span fails while each column has an icon in row 3, and the cell is set
        // to -1,-1.
        assertFalse(page0.findCellForSpan(cell, 1, 4));
        assertArrayEquals(new int[] {-1, -1}, cell);

        page0.removeView(item(DESK, 0, 1, 3));   // Camera's column is free from top to bottom now
        assertTrue(page0.findCellForSpan(cell, 1, 4));
        // With Camera's view removed, column 1 is the first whose cells are free from top to
        // bottom, so the search stops at (1,0).
        assertArrayEquals(new int[] {1, 0}, cell);
        View extra = new View(launcher);
        // Cell (2,3), where Gallery stands, is taken, so the add is refused and the view stays
        // unattached.
        assertFalse(page0.addViewToCellLayout(extra, -1, 0, new CellLayout.LayoutParams(2, 3, 1, 1), true));
        assertNull(extra.getParent());
    }

    @Test
    public void dropSearch_triesCurrentPageThenOthersByIndexThenANewPageUpToSix() {
        Workspace workspace = launcher.getWorkspace();
        LauncherHelper helper = launcher.getLauncherHelper();
        // The search starts from the current page, 1.
        workspace.setCurrentPage(1);
        assertTrue(helper.checkDropEnabledForAllDesktopPage(2, 2, null));
        assertEquals(1, helper.mDropEnabledDesktopPage);          // page 0 has room too
        // No 4x2 span fits on page 1 between the 2x2 clock and the row-3 icons, so page 0 is
        // taken.
        assertTrue(helper.checkDropEnabledForAllDesktopPage(4, 2, null));
        assertEquals(0, helper.mDropEnabledDesktopPage);
        assertTrue(helper.checkDropEnabledForAllDesktopPage(4, 2, item(DESK, 1, 0, 0)));
        assertEquals(1, helper.mDropEnabledDesktopPage);          // the clock's own cells count as free
        assertTrue(launcher.getCellLayout(DESK, 1).isOccupied(0, 0));    // and are taken again after
        // A 4x4 span fits on neither page, so the next index, a new page 2, is reported.
        assertTrue(helper.checkDropEnabledForAllDesktopPage(4, 4, null));
        assertEquals(2, helper.mDropEnabledDesktopPage);          // a new page

        // Adds pages up to getScreenMaxCount, each filled by one 4x4 view, so no page has any
        // room.
        for (long id = 10; workspace.getPageCount() < helper.getScreenMaxCount(); id++) {
            workspace.insertNewWorkspaceScreen(id);
            launcher.getCellLayout(DESK, id).addViewToCellLayout(new View(launcher), -1, 0,
                    new CellLayout.LayoutParams(0, 0, 4, 4), true);
        }
        // With every page full and no room for another page, the search fails and reports -1.
        assertFalse(helper.checkDropEnabledForAllDesktopPage(4, 4, null));
        assertEquals(-1, helper.mDropEnabledDesktopPage);
    }

    private IntentForResult openHomeSettings() {
        pressKey(KeyEvent.KEYCODE_MENU);
        // The pending request is taken here, so the caller's receiveResult answers this very
        // intent.
        IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
        assertNotNull("no activity started for a result", request);
        assertEquals(HomeSettings.class.getName(), request.intent.getComponent().getClassName());
        return request;
    }

    /** The item view standing on the cell (page or hotseat rank as the model keeps it). */
    private View item(long container, long screen, int x, int y) {
        CellLayout layout = launcher.getCellLayout(container, screen);
        assertNotNull("no layout " + container + "/" + screen, layout);
        View v = layout.getVisibleChildAt(x, y, null);
        assertNotNull("nothing at " + x + "," + y, v);
        return v;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void tap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Taps the view's centre in window coordinates, which is where the activity's
        // dispatchTouchEvent expects them.
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        launcher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // UP follows DOWN by 40 ms at the same point, a tap rather than a drag.
        launcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private void pressKey(int keyCode) {
        // A full press, DOWN then UP, since the key may be handled on either event.
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }
}
