/*
 * Tests drag and drop on the home screen of a started launcher. The view tests long-press an icon
 * with press(), move and lift the finger with move() and release(), then check the result in the
 * view tree through assertPlaced and in the favorites table through row(). The controller tests
 * skip the icons: they register recording Target drop targets and a Source, start a drag directly
 * on the DragController, and compare the ordered list of callbacks. Every touch goes straight to
 * the DragLayer in its own coordinates. downTime is set when a gesture starts and is shared by the
 * events that follow, while idle advances the main looper's clock.
 */
package com.almero.launcher3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.almero.launcher3.LauncherSettings.Favorites;

/** Drag and drop on the home screen, driven by touches on the DragLayer of a started launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class DragDropTest {
    private Launcher launcher;
    private DragLayer dragLayer;
    private Workspace workspace;
    /**
     * Set by press and startDrag, not by touch, so MOVE and UP events reuse the down time of their
     * gesture.
     */
    private long downTime;

    @Before
    public void startLauncher() throws Exception {
        launcher = LauncherHost.start().get();
        dragLayer = launcher.getDragLayer();
        workspace = launcher.getWorkspace();
    }

    // ---- the jobs

    @Test
    public void longPress_startsDragAndDropOnEmptyCellMovesItAndItsRow() {
        View settings = LauncherHost.homeIcon(launcher, "Settings");
        long id = ((ItemInfo) settings.getTag()).id;
        // Computed before the drag, while the layout is unchanged.
        int[] to = cellCenter(workspace.getScreenWithId(0), 1, 1);

        int[] from = center(settings);
        press(settings);
        DragView dragView = launcher.getDragController().getDragView();
        assertTrue(launcher.getDragController().isDragging());
        assertSame(dragLayer, dragView.getParent());
        // The drag view starts centered on the finger, which is the icon's center.
        assertArrayEquals(from, center(dragView));
        // The source icon is hidden during the drag rather than removed, so it can be shown again
        // in its new cell.
        assertEquals(View.INVISIBLE, settings.getVisibility());
        release(to);

        assertFalse(launcher.getDragController().isDragging());
        assertNull(dragView.getParent());
        assertPlaced(settings, workspace.getScreenWithId(0), 1, 1);
        // The row holds container, screen, cellX and cellY, so the drop is stored as desktop,
        // screen 0, cell (1, 1).
        assertEquals(Arrays.asList((long) Favorites.CONTAINER_DESKTOP, 0L, 1L, 1L), row(id));
    }

    @Test
    public void dragHeldAtTheRightEdge_dropsOnTheNextPage() {
        View camera = LauncherHost.homeIcon(launcher, "Camera");
        long id = ((ItemInfo) camera.getTag()).id;

        press(camera);
        // Two pixels from the right edge, at half height, keeps the finger in the edge zone; the
        // 1500 ms idle gives the page time to scroll.
        move(new int[] {dragLayer.getWidth() - 2, dragLayer.getHeight() / 2});
        idle(1500);
        // The page must have turned to screen 1 before the drop, or the release below would land
        // on screen 0.
        assertSame(workspace.getScreenWithId(1), workspace.getPageAt(workspace.getCurrentPage()));
        release(cellCenter(workspace.getScreenWithId(1), 3, 1));

        assertPlaced(camera, workspace.getScreenWithId(1), 3, 1);
        assertEquals(Arrays.asList((long) Favorites.CONTAINER_DESKTOP, 1L, 3L, 1L), row(id));
    }

    @Test
    public void dropOnAFullHotseat_returnsTheItemToItsCell() {
        View gallery = LauncherHost.homeIcon(launcher, "Gallery");
        long id = ((ItemInfo) gallery.getTag()).id;

        press(gallery);
        // The hotseat has no free cell, so the drop fails and the icon must be back at its old
        // cell (2, 3), visible and with an unchanged row.
        release(center(launcher.getHotseat().getLayout()));

        assertPlaced(gallery, workspace.getScreenWithId(0), 2, 3);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        assertEquals(Arrays.asList((long) Favorites.CONTAINER_DESKTOP, 0L, 2L, 3L), row(id));
    }

    @Test
    public void dragBetweenHotseatAndWorkspace_movesItemAndItsContainer() {
        CellLayout hotseat = launcher.getHotseat().getLayout();
        View browser = LauncherHost.homeIcon(launcher, "Browser");
        long browserId = ((ItemInfo) browser.getTag()).id;
        press(browser);
        release(cellCenter(workspace.getScreenWithId(0), 0, 0));
        // The idle lets the drop animation finish before the placement is checked.
        idle(1000);
        assertPlaced(browser, workspace.getScreenWithId(0), 0, 0);
        assertEquals(Arrays.asList((long) Favorites.CONTAINER_DESKTOP, 0L, 0L, 0L), row(browserId));

        View calendar = LauncherHost.homeIcon(launcher, "Calendar");
        long calendarId = ((ItemInfo) calendar.getTag()).id;
        press(calendar);
        // The last column in row 0 of the hotseat, freed when the browser was moved out.
        release(cellCenter(hotseat, hotseat.getCountX() - 1, 0));
        idle(1000);
        assertSame(hotseat, workspace.getParentCellLayoutForView(calendar));
        // Only the container is checked, since the hotseat's position values are not asserted
        // here.
        assertEquals((long) Favorites.CONTAINER_HOTSEAT, (long) row(calendarId).get(0));
    }

    @Test
    public void dropOnInfo_opensTheAppDetailsAndKeepsTheItem() {
        View camera = LauncherHost.homeIcon(launcher, "Camera");
        long id = ((ItemInfo) camera.getTag()).id;

        press(camera);
        // drag_target_up is the info target; a drop there starts the app-details settings for the
        // camera's package and leaves the icon in place.
        release(center(launcher.findViewById(R.id.drag_target_up)));

        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals(Uri.parse("package:com.android.camera"), started.getData());
        assertPlaced(camera, workspace.getScreenWithId(0), 1, 3);
        assertEquals(Arrays.asList((long) Favorites.CONTAINER_DESKTOP, 0L, 1L, 3L), row(id));

        // The Apps button names no app: nothing starts and it stays in the hotseat.
        View apps = launcher.getHotseat().getAllAppsButtonView();
        press(apps);
        release(center(launcher.findViewById(R.id.drag_target_up)));
        // An empty result means no activity was started for the Apps button.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertSame(launcher.getHotseat().getLayout(), workspace.getParentCellLayoutForView(apps));
    }

    @Test
    public void dropOnDelete_removesTheItemAndItsRow() {
        View camera = LauncherHost.homeIcon(launcher, "Camera");
        long id = ((ItemInfo) camera.getTag()).id;

        press(camera);
        // A drop on drag_target_delete both detaches the view and deletes the favorites row.
        release(center(launcher.findViewById(R.id.drag_target_delete)));

        assertNull(camera.getParent());
        assertNull(row(id));
    }

    // ---- the controller's rules

    @Test
    public void controller_dropsOnTheLastAddedEnabledTargetThenTellsTheSource() {
        List<String> calls = new ArrayList<String>();
        // (300, 600) lies inside this area, which spans x 100 to 500 and y 400 to 800, and outside
        // the elsewhere target's 50 by 50 area.
        Rect area = new Rect(100, 400, 500, 800);
        Target under = new Target(calls, "under", area, true);
        Target disabled = new Target(calls, "disabled", area, true);
        // Disabled while sharing the area with under; the expected calls show it gets no callbacks
        // even though it was added later.
        disabled.enabled = false;
        Target elsewhere = new Target(calls, "elsewhere", new Rect(0, 0, 50, 50), true);
        DragController controller = launcher.getDragController();
        controller.addDropTarget(under);
        controller.addDropTarget(disabled);
        controller.addDropTarget(elsewhere);

        startDrag(new Source(calls), 300, 600);
        release(new int[] {300, 600});

        // Over is logged once by Target, exit is marked complete, accept comes before drop, and
        // the source then gets the target's tag, false for fling and true for success.
        assertEquals(Arrays.asList("under.enter", "under.over", "under.exit complete", "under.accept",
                "under.drop", "source.completed under false true"), calls);
        assertFalse(controller.isDragging());
    }

    @Test
    public void controller_refusedDropTellsTheSourceItFailedAndRemovesTheDragView() {
        List<String> calls = new ArrayList<String>();
        // accepts is false, so acceptDrop is called and answers no.
        Target refusing = new Target(calls, "refusing", new Rect(100, 400, 500, 800), false);
        launcher.getDragController().addDropTarget(refusing);

        startDrag(new Source(calls), 300, 600);
        DragView dragView = launcher.getDragController().getDragView();
        release(new int[] {300, 600});

        assertTrue(calls.contains("refusing.accept"));
        assertFalse(calls.contains("refusing.drop"));
        // When acceptDrop refuses, the target gets no onDrop, and the source is told the drop
        // failed, with success false.
        assertEquals("source.completed refusing false false", calls.get(calls.size() - 1));
        assertNull(dragView.getParent());
    }

    // ---- touches

    /** Holds a finger on the view's center for the long-press time. */
    private void press(View v) {
        int[] at = center(v);
        downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, at);
        // 100 ms more than the long-press timeout, so the long-press callback is due and runs
        // inside this idle.
        idle(ViewConfiguration.getLongPressTimeout() + 100);
    }

    /** Puts a finger down at (x, y) and starts a drag of a small image under it. */
    private void startDrag(DragSource source, int x, int y) {
        downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, new int[] {x, y});
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // The 40 by 40 image's top-left is offset by 20, so it is centered on the finger: (300,
        // 600) gives (280, 580).
        launcher.getDragController().startDrag(b, x - 20, y - 20, source, new Object(), null, null);
    }

    private void move(int[] at) {
        touch(MotionEvent.ACTION_MOVE, at);
        idle(50);
    }

    /** Moves the finger to the point and lifts it there. */
    private void release(int[] at) {
        // The MOVE comes before the UP so the targets see the finger at the drop point before the
        // drag ends.
        move(at);
        touch(MotionEvent.ACTION_UP, at);
        idle(50);
    }

    private void touch(int action, int[] at) {
        MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at[0], at[1], 0);
        // Sent to the DragLayer rather than the window, so coordinates are DragLayer-relative.
        dragLayer.dispatchTouchEvent(ev);
        ev.recycle();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // ---- where things are

    /** The center of v in DragLayer coordinates, from the window positions. */
    private int[] center(View v) {
        int[] loc = new int[2];
        int[] origin = new int[2];
        v.getLocationInWindow(loc);
        dragLayer.getLocationInWindow(origin);
        // Both positions are in window coordinates, so subtracting the DragLayer's origin maps to
        // its space: a view at (60, 300) that is 120 wide and 150 high, under a layer at (0, 72),
        // gives (120, 303).
        return new int[] {loc[0] - origin[0] + v.getWidth() / 2, loc[1] - origin[1] + v.getHeight() / 2};
    }

    private int[] cellCenter(CellLayout layout, int cellX, int cellY) {
        int[] at = center(layout);
        Rect r = new Rect();
        layout.cellToRect(cellX, cellY, 1, 1, r);
        // The layout's center minus half its size gives its top-left in DragLayer space, and the
        // cell rect is added to it relative to that corner.
        return new int[] {at[0] - layout.getWidth() / 2 + r.centerX(), at[1] - layout.getHeight() / 2 + r.centerY()};
    }

    private void assertPlaced(View v, CellLayout layout, int cellX, int cellY) {
        assertSame(layout, workspace.getParentCellLayoutForView(v));
        CellLayout.LayoutParams lp = (CellLayout.LayoutParams) v.getLayoutParams();
        // Compared as one "x,y" string so a failure shows both coordinates together.
        assertEquals(cellX + "," + cellY, lp.cellX + "," + lp.cellY);
    }

    /** container, screen, cellX, cellY of the item's favorites row, or null when it is gone. */
    private List<Long> row(long id) {
        String[] columns = {Favorites.CONTAINER, Favorites.SCREEN, Favorites.CELLX, Favorites.CELLY};
        try (Cursor c = launcher.getContentResolver().query(Favorites.CONTENT_URI, columns,
                Favorites._ID + "=?", new String[] {String.valueOf(id)}, null)) {
            // No row for the id means the item was deleted, reported as null.
            if (!c.moveToFirst()) {
                return null;
            }
            return Arrays.asList(c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3));
        }
    }

    // ---- recording source and targets

    private static class Source implements DragSource {
        private final List<String> calls;

        Source(List<String> calls) {
            this.calls = calls;
        }

        public boolean supportsFlingToDelete() {
            return false;
        }

        public boolean supportsAppInfoDropTarget() {
            return false;
        }

        public boolean supportsDeleteDropTarget() {
            return false;
        }

        public float getIntrinsicIconScaleFactor() {
            return 1f;
        }

        public void onFlingToDeleteCompleted() {
        }

        public void onDropCompleted(View target, DropTarget.DragObject d, boolean isFlingToDelete,
                boolean success) {
            calls.add("source.completed " + (target != null ? target.getTag() : null) + " "
                    + isFlingToDelete + " " + success);
        }
    }

    /**
     * A View subclass so it can be handed back as the drop target and carry its name as a tag; its
     * hit area is the fixed rect, not its layout.
     */
    private class Target extends View implements DropTarget {
        private final List<String> calls;
        final String name;
        private final Rect area;
        private final boolean accepts;
        boolean enabled = true;

        Target(List<String> calls, String name, Rect area, boolean accepts) {
            super(launcher);
            this.calls = calls;
            this.name = name;
            setTag(name);
            this.area = area;
            this.accepts = accepts;
        }

        public boolean isDropEnabled() {
            return enabled;
        }

        public void onDrop(DragObject d) {
            calls.add(name + ".drop");
        }

        public void onDragEnter(DragObject d) {
            calls.add(name + ".enter");
        }

        public void onDragOver(DragObject d) {
            // Over fires on each move, so only the first one is recorded to keep the expected list
            // fixed.
            if (!calls.contains(name + ".over")) {
                calls.add(name + ".over");
            }
        }

        public void onDragExit(DragObject d) {
            // dragComplete tells the exit that comes with the drop apart from an exit caused by
            // moving away.
            calls.add(name + ".exit" + (d.dragComplete ? " complete" : ""));
        }

        public void onFlingToDelete(DragObject d, int x, int y, PointF vec) {
        }

        public boolean acceptDrop(DragObject d) {
            calls.add(name + ".accept");
            return accepts;
        }

        public void getHitRectRelativeToDragLayer(Rect outRect) {
            outRect.set(area);
        }
    }
}
