/*
 * Tests the page-overview switcher in a started launcher by opening it through the settings
 * activity's result and driving it with synthesized touches sent to the window's decor view. Each
 * touch or tap is followed by settle(), which draws frames and idles the main looper until the
 * switcher's animation ends. Results are checked in three places: the workspace's child views, the
 * workspaceScreens table read through the content resolver, and the "screen_count" shared
 * preference. The fields launcher and workspace are taken again after a recreate. downTime links
 * the events of one gesture, and the static home page is reset after every test.
 */
package com.almero.launcher3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import com.almero.launcher3.LauncherSettings.Favorites;
import com.almero.launcher3.LauncherSettings.WorkspaceScreens;

/**
 * The canvas switcher (page overview), opened by the HomeSettings result 13 and driven by touches:
 * "+" adds a page, a long press and drag moves one. Robolectric draws no frames of its own, and the
 * switcher's animations advance only when drawn, so the window is drawn here as a device would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CanvasSwitcherTest {
    private ActivityController<Launcher> controller;
    private Launcher launcher;
    private Workspace workspace;
    /**
     * 1080 x 1920 pixels matches the configured screen: 360dp x 640dp at xxhdpi, which is three
     * pixels per dp.
     */
    private final Canvas frame = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
    /**
     * Set only on ACTION_DOWN and reused by the MOVE and UP events that follow, so every event of
     * a gesture carries the same down time.
     */
    private long downTime;

    @Before
    public void startLauncher() throws Exception {
        controller = LauncherHost.start();
        launcher = controller.get();
        workspace = launcher.getWorkspace();
    }

    /** The home page is static launcher state; later tests start from page 0 again. */
    @After
    public void resetHomePage() {
        Launcher.DEFAULT_SCREEN = 0;
    }

    @Test
    public void plusAddsPagesUpToSix_andTheScreenCountIsStored() throws Exception {
        openSwitcher();
        // The launcher starts with two pages, so the first tap hits slot 2 and makes page 3; the
        // loop taps four times and ends at six pages.
        for (int pages = 3; pages <= 6; pages++) {
            tap(slotCenter(workspace.getPageCount()));    // the "+" slot follows the last page
            assertEquals(pages, workspace.getPageCount());
        }
        // The page count staying at 6 after this call is what shows the cap.
        launcher.mPanelManager.addScreenForSwitcher();    // what "+" does; there is no "+" at six
        assertEquals(6, workspace.getPageCount());

        // Rows come back sorted by rank, so index i must name the screen shown as page i.
        ArrayList<Long> order = screenRows();
        assertEquals(6, order.size());
        for (int i = 0; i < 6; i++) {
            // getPageAt(i, true) gives the header layout that belongs to page i, not the page
            // itself.
            CellLayout header = (CellLayout) workspace.getPageAt(i, true);
            assertTrue(header.isHeaderScreen());
            assertSame(workspace.getScreenWithId(order.get(i)), workspace.getPageAt(i));
            // A header's id is derived from its page's id through getHeaderScreenId, never stored
            // as a row of its own.
            assertEquals(Workspace.getHeaderScreenId(order.get(i)), workspace.getIdForScreen(header));
        }

        // Closing the switcher is what triggers the screen count to be written, so the preference
        // is read only after back and settle.
        launcher.onBackPressed();
        settle();
        assertFalse(launcher.isSwitcherEnabled());
        assertEquals(6, awaitStoredScreenCount(6));
    }

    @Test
    public void dragMovesAPageWithItsHeader_andTheItemsFollowAfterARestart() throws Exception {
        // An item on the header of page 0, stored with the header's screen id.
        CellLayout header0 = (CellLayout) workspace.getPageAt(0, true);
        // The shortcut is made from the first installed app and is placed on the header, not the
        // page, so the test can check that header items move with their page.
        ShortcutInfo note = new ShortcutInfo(launcher.getAppsManager().getAppsList().get(0));
        long headerId = Workspace.getHeaderScreenId(0);
        // The database row and the view below use the same header id and cell (2, 0), so the state
        // the view shows matches the stored state after the restart.
        LauncherModel.addItemToDatabase(launcher, note, Favorites.CONTAINER_DESKTOP, headerId, 2, 0, false);
        workspace.addInScreen(launcher.createShortcut(R.layout.application, header0, note),
                Favorites.CONTAINER_DESKTOP, headerId, 2, 0, 1, 1);
        // The views are captured before the drag so the new child order can be compared by
        // identity.
        CellLayout page0 = (CellLayout) workspace.getPageAt(0);
        CellLayout page1 = (CellLayout) workspace.getPageAt(1);
        CellLayout header1 = (CellLayout) workspace.getPageAt(1, true);

        openSwitcher();
        int[] from = slotCenter(0);
        touch(MotionEvent.ACTION_DOWN, from);
        // Holding past the long-press timeout starts a page drag; a shorter hold would be a tap.
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        assertTrue(launcher.getDragController().isDragging());
        touch(MotionEvent.ACTION_MOVE, slotCenter(1));
        settle();
        touch(MotionEvent.ACTION_UP, slotCenter(1));
        settle();

        // The workspace children alternate page and header for each screen, so moving a page must
        // carry its header next to it.
        assertEquals(Arrays.asList(page1, header1, page0, header0), children());
        assertEquals(Arrays.asList(1L, 0L), screenRows());
        assertEquals(1, Launcher.DEFAULT_SCREEN);         // the home page moved with its page

        launcher.onBackPressed();
        settle();
        // Recreating the activity rebuilds the workspace from the database, and awaitLoaded blocks
        // until that load is done, so what follows checks the stored order and not the old views.
        controller.recreate();
        launcher = controller.get();
        LauncherHost.awaitLoaded(launcher);
        workspace = launcher.getWorkspace();
        assertSame(workspace.getScreenWithId(1), workspace.getPageAt(0));
        assertEquals(3, ((CellLayout) workspace.getPageAt(0)).getShortcutsAndWidgets().getChildCount());
        CellLayout header = (CellLayout) workspace.getPageAt(1, true);
        // Cell (2, 0) of the header now at page index 1 must still hold the shortcut added at the
        // start.
        assertEquals(note.id, ((ItemInfo) header.getVisibleChildAt(2, 0, null).getTag()).id);
    }

    @Test
    public void doneTappedWhileTheSwitcherOpens_isIgnoredAndPlusStillAdds() throws Exception {
        // The same steps as openSwitcher, but without settle, so the fade-in has started and not
        // finished.
        launcher.showLauncherOptionMenu(false);
        Intent settings = shadowOf(launcher).getNextStartedActivityForResult().intent;
        shadowOf(launcher).receiveResult(settings, Launcher.RESULT_SHOW_CANVAS_SWITCHER, null);
        launcher.getWindow().getDecorView().draw(frame);    // the first frame of the fade-in
        assertTrue(launcher.mPanelManager.isInSwitcherAnimation());
        // Done is clicked while the animation still runs; the switcher must stay open.
        launcher.findViewById(R.id.cs_done).performClick();
        settle();
        assertTrue(launcher.isSwitcherEnabled());
        // With two pages the "+" slot is slot 2, so a working "+" brings the count to 3.
        tap(slotCenter(workspace.getPageCount()));
        assertEquals(3, workspace.getPageCount());
    }

    @Test
    public void infoTargetShowsItsOwnIconAgainAfterADragInTheSwitcher() throws Exception {
        TextView info = (TextView) launcher.findViewById(R.id.drag_target_up);
        // Index 1 of the relative compound drawables is the top drawable; the same instance is
        // compared after the drags.
        Drawable icon = info.getCompoundDrawablesRelative()[1];
        openSwitcher();
        touch(MotionEvent.ACTION_DOWN, slotCenter(1));
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        assertTrue(launcher.getDragController().isDragging());
        // Lifting in the slot where the drag began drops the page back in place, so only the drag
        // itself has run.
        touch(MotionEvent.ACTION_UP, slotCenter(1));        // the page stays in its slot
        settle();
        launcher.onBackPressed();
        settle();

        View settingsIcon = LauncherHost.homeIcon(launcher, "Settings");
        int[] at = new int[2];
        settingsIcon.getLocationInWindow(at);
        // getLocationInWindow gives the top-left corner; half the size is added to reach the
        // icon's center.
        at = new int[] {at[0] + settingsIcon.getWidth() / 2, at[1] + settingsIcon.getHeight() / 2};
        touch(MotionEvent.ACTION_DOWN, at);
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        assertTrue(launcher.getDragController().isDragging());
        assertSame(icon, info.getCompoundDrawablesRelative()[1]);
        touch(MotionEvent.ACTION_UP, at);
        settle();
    }

    // ---- the switcher

    private void openSwitcher() {
        launcher.showLauncherOptionMenu(false);
        Intent settings = shadowOf(launcher).getNextStartedActivityForResult().intent;
        shadowOf(launcher).receiveResult(settings, Launcher.RESULT_SHOW_CANVAS_SWITCHER, null);
        settle();
        assertTrue(launcher.isSwitcherEnabled());
    }

    /** Draws frames until the switcher's animation is over, as the window would be drawn. */
    private void settle() {
        // At most 40 rounds of a frame plus 50 ms, so at most 2 seconds of looper time, and it
        // stops early once the animation reports done.
        for (int i = 0; i < 40; i++) {
            launcher.getWindow().getDecorView().draw(frame);
            idle(50);
            if (!launcher.mPanelManager.isInSwitcherAnimation()) {
                break;
            }
        }
        // One more frame and idle runs even after an early stop, so work posted by the last
        // animation frame is drawn and run before the test goes on.
        launcher.getWindow().getDecorView().draw(frame);
        idle(50);
    }

    /** The center of the switcher slot, in window coordinates. */
    private int[] slotCenter(int slot) {
        // The slot rect is relative to the workspace, so the workspace's window position is added:
        // a slot centered at (180, 300) in a workspace at (0, 72) gives (180, 372).
        Rect r = launcher.mPanelManager.mSwitcherLayoutInfo.getItemLayoutInfo(slot).getRect();
        int[] at = new int[2];
        workspace.getLocationInWindow(at);
        return new int[] {at[0] + r.centerX(), at[1] + r.centerY()};
    }

    /**
     * Direct children in drawing order, headers included, unlike getPageCount.
     */
    private List<View> children() {
        List<View> children = new ArrayList<View>();
        for (int i = 0; i < workspace.getChildCount(); i++) {
            children.add(workspace.getChildAt(i));
        }
        return children;
    }

    // ---- touches

    private void tap(int[] at) {
        touch(MotionEvent.ACTION_DOWN, at);
        // 50 ms is far below the long-press timeout, so this is a tap and not a drag.
        idle(50);
        touch(MotionEvent.ACTION_UP, at);
        settle();
    }

    private void touch(int action, int[] at) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        // A single pointer with meta state 0; the event is recycled once it has been dispatched.
        MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at[0], at[1], 0);
        launcher.getWindow().getDecorView().dispatchTouchEvent(ev);
        ev.recycle();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs everything that falls due, including
        // delayed long-press callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // ---- what is stored

    /** The desktop screen ids of the workspaceScreens table, by rank. */
    private ArrayList<Long> screenRows() {
        ArrayList<Long> ids = new ArrayList<Long>();
        // Sorted on SCREEN_RANK with SQLite's default ascending order, so lower ranks come first.
        try (Cursor c = launcher.getContentResolver().query(WorkspaceScreens.CONTENT_URI,
                new String[] {WorkspaceScreens._ID}, null, null, WorkspaceScreens.SCREEN_RANK)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    /** The preferences are written by an AsyncTask; waits for the expected value. */
    private int awaitStoredScreenCount(int expected) throws InterruptedException {
        // Real wall-clock time is used here, because the write happens on a background thread that
        // looper time does not drive.
        long end = System.currentTimeMillis() + 10000;
        // -1 is also the default when the key is missing, so a count that is never written comes
        // back as -1 and shows in the assertion.
        int count = -1;
        while (System.currentTimeMillis() < end) {
            count = launcher.getSharedPreferences("launcher.screens.preferences", Context.MODE_PRIVATE)
                    .getInt("screen_count", -1);
            if (count == expected) {
                break;
            }
            // Idling the looper lets the task's posted results run, and the short real sleep gives
            // the background thread time to write.
            idle(50);
            Thread.sleep(20);
        }
        return count;
    }
}
