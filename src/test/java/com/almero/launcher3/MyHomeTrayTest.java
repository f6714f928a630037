/*
 * Robolectric tests that drive the launcher through intents, taps, key events and broadcasts, then
 * check the decoration tray, the decoration and design-file content providers, and the favorites
 * table. Each test starts from the same launcher with the rows that startLauncher seeds. The
 * helpers openTray, tap, broadcast and openDesignFile each advance the main looper with idle, so
 * posted work has run before any assertion. Results are read back in two ways: decoWidgetRows, row
 * and decoWidgetScreens query the favorites provider directly, and decoWidgetGroups reads the
 * broadcasts the application has sent.
 */
package com.almero.launcher3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import com.almero.launcher3.LauncherSettings.Favorites;

/**
 * The my-home tray lists the decoration app's rows (stand-ins in stubs/) and places
 * decoration widgets; the decoration app's broadcasts act on the launcher; a design file opened
 * through RunDesignHome is placed on a page with room.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MyHomeTrayTest {
    /**
     * The controller is kept so that tests can deliver new intents to the same launcher instance
     * and cycle it through pause and resume.
     */
    private ActivityController<Launcher> controller;
    private Launcher launcher;

    @Before
    public void startLauncher() throws Exception {
        controller = LauncherHost.start();
        launcher = controller.get();
        // What the decoration app holds: two presets, one own design, one download, and the
        // cells of group 100.
        insert(DecoDb.CONTENT_URI_PRESET, "groupId", 1, "type", 0);
        // Two preset rows; the basic tab later lists exactly these two items.
        insert(DecoDb.CONTENT_URI_PRESET, "groupId", 2, "type", 0);
        // One own design under group 1000, so getMyDesignCount starts at 1 in the broadcast test.
        insert(DesignFileDb.CONTENT_URI_MYDESIGN, "groupId", 1000, "sequence", 1, "filePath", "/d/room.dsn");
        insert(DesignFileDb.CONTENT_URI_DOWNLOAD, "groupId", 2000, "sequence", 1, "filePath", "/d/sea.dsn");
        insert(DecoDb.CONTENT_URI_DECO, "groupId", 100, "type", 0, "sequence", 0);
        // The second group 100 row carries a cell position and a 2 by 2 span, which is the area
        // the decoration widget for group 100 gets placed into.
        insert(DecoDb.CONTENT_URI_DECO, "groupId", 100, "type", 1, "cellId", 1, "subInfo", 0,
                "cellX", 0, "cellY", 0, "spanX", 2, "spanY", 2);
    }

    @Test
    public void trayListsTheTabsAndEachTapPlacesADecorationWidget() {
        openTray(0);
        MyHomeTrayManager manager = launcher.getLauncherHelper().getMyHomeTrayManager();
        assertTrue(launcher.getLauncherHelper().isTrayOpen(3));
        // Offset 0 from openTray selects tray index 0.
        assertEquals(0, launcher.mDesignHomeHelper.getMyHomeTrayIndex());
        assertEquals(2, manager.getTray().getArrImageController().size());
        // Custom and Download: the add / download button, then the provider's row.
        manager.getTabHost().setCurrentTabByTag("custom");
        // Idling after each tab switch lets the new tab's list be rebuilt before its size is read.
        idle(500);
        assertEquals(2, manager.getTray().getArrImageController().size());
        manager.getTabHost().setCurrentTabByTag("download");
        idle(500);
        assertEquals(2, manager.getTray().getArrImageController().size());
        manager.getTabHost().setCurrentTabByTag("basic");
        idle(500);

        // No page has room for a whole-grid widget: each tap adds a page and places one there.
        tap(manager.getTray().getArrImageController().get(0));
        // After one tap, exactly one CONFIGURE broadcast has gone out, and it carries group 1.
        assertEquals(Arrays.asList(1L), decoWidgetGroups());
        // Each tap adds one page: the count goes to 3 here and to 4 after the second tap.
        assertEquals(3, launcher.getWorkspace().getPageCount());
        tap(manager.getTray().getArrImageController().get(1));
        assertEquals(2, decoWidgetRows().size());
        assertEquals(4, launcher.getWorkspace().getPageCount());
        // Placing a widget leaves the tray open.
        assertTrue(launcher.getLauncherHelper().isTrayOpen(3));
    }

    /** Landscape adds the tabs right to left (download, custom, basic). */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
    public void landscapeOpensTheDownloadTrayOfItsOffset() {
        // In landscape, offset 2000 opens the download tray, which lists the add or download
        // button plus the one downloaded row.
        openTray(2000);
        MyHomeTray tray = launcher.getLauncherHelper().getMyHomeTrayManager().getTray();
        assertEquals(R.id.tray_download, tray.getId());
        assertEquals(2, tray.getArrImageController().size());
    }

    @Test
    public void addButtonStartsTheEditorAndMenuOpensTheDesignMenu() {
        // Offset 1000 selects the custom tab, as the next assertion checks.
        openTray(1000);
        MyHomeTrayManager manager = launcher.getLauncherHelper().getMyHomeTrayManager();
        assertEquals("custom", manager.getTabHost().getCurrentTabTag());
        // On the custom tab, item 0 is the add button; tapping it starts the editor for a result
        // under REQUEST_PANEL_MAKER.
        tap(manager.getTray().getArrImageController().get(0));
        ShadowActivity.IntentForResult editor = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals("com.almero.homedeco.myhomeeditor", editor.intent.getAction());
        assertEquals(Launcher.REQUEST_PANEL_MAKER, editor.requestCode);

        // MENU with the tray open: the design-home menu, not the home settings.
        launcher.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // A dialog is showing and no further activity was started, so MENU did not open the home
        // settings.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(launcher).peekNextStartedActivityForResult());
    }

    /** The data partition has room: "Import with editor" starts the decoration app's import. */
    @Test
    public void designMenuImportsWhenTheDataPartitionHasRoom() {
        // Registering large block counts for the data directory's StatFs lets the menu's space
        // check pass.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 1000000, 1000000);
        openTray(1000);
        launcher.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // Item 0 of the design menu is "Import with editor".
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals("com.almero.homedeco.paneleditor.PanelImportExportActivity",
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void decorationBroadcastsActOnTheLauncher() throws Exception {
        openTray(1000);
        DesignFileDb files = LauncherAppState.getInstance().getDesignFileDb();
        DecoDb deco = LauncherAppState.getInstance().getDecoDb();
        assertEquals(1, files.getMyDesignCount());

        // UPDATE adds a design being saved; SAVE_COMPLETE ends its saving.
        broadcast(new Intent("com.almero.homedeco.action.UPDATE").putExtra("design_list_offset", 1000)
                .putExtra("design_file_db_mode", 1)
                .putStringArrayListExtra("design_file_data_name", list("/d/new.dsn"))
                .putIntegerArrayListExtra("design_file_data_group", new ArrayList<Integer>(Arrays.asList(1001))));
        // An UPDATE in mode 1 with one name and one group adds one design, so the count goes from
        // 1 to 2 and the new row is marked as saving until SAVE_COMPLETE names its group.
        assertEquals(2, files.getMyDesignCount());
        assertTrue(design(files.getMyDesignGroupListFromDb(), 1001).isSaving);
        broadcast(new Intent("com.almero.homedeco.action.SAVE_COMPLETE").putExtra("design_file_update_groupid", 1001));
        assertFalse(design(files.getMyDesignGroupListFromDb(), 1001).isSaving);

        // NEW_CONFIRM clears the new badge of a download.
        files.getDownloadGroupListFromDb();
        // The same UPDATE sent with offset 2000 adds to the downloads, where the new entry starts
        // flagged as new.
        broadcast(new Intent("com.almero.homedeco.action.UPDATE").putExtra("design_list_offset", 2000)
                .putExtra("design_file_db_mode", 1)
                .putStringArrayListExtra("design_file_data_name", list("/d/new2.dsn"))
                .putIntegerArrayListExtra("design_file_data_group", new ArrayList<Integer>(Arrays.asList(2001))));
        assertTrue(design(files.getDownloadGroupListFromDb(), 2001).isNew);
        broadcast(new Intent("com.almero.homedeco.action.NEW_CONFIRM").putExtra("groupId", 2001));
        assertFalse(design(files.getDownloadGroupListFromDb(), 2001).isNew);

        // WIDGETAREA_CHANGED moves and resizes the widget and its row; DELETE_WIDGET removes it.
        AppWidgetHost host = ReflectionHelpers.getField(launcher, "mAppWidgetHost");
        // The widget host hands out id 7 on its next allocation, so the placed widget's favorites
        // row can be matched by that id.
        shadowOf(host).setAppWidgetIdToAllocate(7);
        // An intent with DESIGNHOME_GROUPID 100 places the design of group 100 as a decoration
        // widget.
        controller.newIntent(new Intent().putExtra("DESIGNHOME_GROUPID", 100));
        idle(1000);
        // Index 0 is the appWidgetId and index 1 is the favorites _id.
        long[] row = decoWidgetRows().get(0);
        assertEquals(7L, row[0]);
        broadcast(new Intent("com.almero.homedeco.action.WIDGETAREA_CHANGED").putExtra("group_index", 100)
                .putExtra("appWidgetId", (int) row[0]).putExtra("changed_list", "0/0/2/2"));
        // row returns cellX, cellY, spanX, spanY and screen; the first four must equal the four
        // numbers in changed_list.
        assertEquals(Arrays.asList(0L, 0L, 2L, 2L), Arrays.asList(row(row[1])).subList(0, 4));
        // The screens and page count are captured before the delete so the re-placement can be
        // compared against them.
        List<Long> screens = decoWidgetScreens();
        int pages = launcher.getWorkspace().getPageCount();
        broadcast(new Intent("com.almero.homedeco.action.DELETE_WIDGET").putExtra("appWidgetId", (int) row[0]));
        assertTrue(decoWidgetRows().isEmpty());
        // Its cells are free again: the next design takes the emptied page.
        controller.newIntent(new Intent().putExtra("DESIGNHOME_GROUPID", 100));
        idle(1000);
        // Neither the page count nor the screen changes, which shows the freed cells were reused
        // instead of a page being added.
        assertEquals(pages, launcher.getWorkspace().getPageCount());
        assertEquals(screens, decoWidgetScreens());

        // DELETE_DATA drops the user groups of both databases.
        assertTrue(deco.isGroupAvailable(100));
        // From a sender without the decoration app's permission it is ignored.
        launcher.sendBroadcast(new Intent("com.almero.homedeco.action.DELETE_DATA"));
        // Idling delivers the broadcast, so the unchanged count shows it had no effect.
        idle(500);
        assertEquals(2, files.getMyDesignCount());
        broadcast(new Intent("com.almero.homedeco.action.DELETE_DATA"));
        assertEquals(0, files.getMyDesignCount());
        assertEquals(0, files.getDownloadCount());
        assertEquals(0, deco.getGroupCountFromDb(20, Integer.MAX_VALUE));
    }

    @Test
    public void designFileGoesToAPageWithRoomElseToANewPage() {
        Workspace workspace = launcher.getWorkspace();
        // This brings the workspace to three pages before any design file is opened.
        launcher.mPanelManager.addScreenForObjectArrange(2);
        assertEquals(3, workspace.getPageCount());

        // The first design fits on the page at index 2, so no page is added.
        openDesignFile(1000);
        assertEquals(3, workspace.getPageCount());
        assertEquals(Arrays.asList(workspace.getScreenIdForPageIndex(2)), decoWidgetScreens());

        // The second design finds no room on the existing pages, so a fourth page is added and the
        // widget is placed at index 3.
        openDesignFile(1001);
        assertEquals(4, workspace.getPageCount());
        assertEquals(Arrays.asList(workspace.getScreenIdForPageIndex(2), workspace.getScreenIdForPageIndex(3)),
                decoWidgetScreens());
    }

    @Test
    public void designFileWithoutTheDecorationAppClosesItsScreen() {
        // With checkActivities on, starting an activity that nothing resolves fails; the design
        // screen is expected to finish in that case.
        shadowOf(launcher.getApplication()).checkActivities(true);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///d/home.dsn"));
        assertTrue(Robolectric.buildActivity(RunDesignHome.class, view).setup().get().isFinishing());
    }

    // ---- rules the jobs rest on

    @Test
    public void allPageSearchCountsANewPageOnlyWhenAllowed() {
        // The grid's column and row counts are passed in, so the query asks for room for an item
        // the size of the whole grid.
        int[] grid = new int[2];
        WorkspaceHelper.getCellCountXY(grid);
        LauncherHelper helper = launcher.getLauncherHelper();
        // When new pages are not allowed, no page has room, so the call returns false and the page
        // field is set to -1.
        assertFalse(helper.checkDropEnabledForAllPage(grid[0], grid[1], null, false));
        assertEquals(-1, helper.mDropEnabledDesktopPage);
        // When a new page is allowed, the result is the current page count, which is the index a
        // page appended at the end would take.
        assertTrue(helper.checkDropEnabledForAllPage(grid[0], grid[1], null, true));
        assertEquals(launcher.getWorkspace().getPageCount(), helper.mDropEnabledDesktopPage);
    }

    // ---- helpers

    /** The design list hands back an offset: the launcher opens the my-home tray on its tab. */
    private void openTray(int offset) {
        // The intent is delivered, then a pause and resume cycle follows, as happens when an
        // activity is brought back to the front.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("design_list_offset", offset));
        controller.pause().resume();
        idle(1000);
        // A non-null tab host shows that the tray was built.
        assertNotNull(launcher.getLauncherHelper().getMyHomeTrayManager().getTabHost());
    }

    /** RunDesignHome with a data Uri; the import screen answers with the group. */
    private void openDesignFile(int group) {
        // Each group gets its own file name.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///d/home" + group + ".dsn"));
        RunDesignHome run = Robolectric.buildActivity(RunDesignHome.class, view).setup().get();
        ShadowActivity shadow = shadowOf(run);
        Intent importer = shadow.getNextStartedActivity();
        assertEquals("com.almero.homedeco.paneleditor.PanelImportExportActivity", importer.getComponent().getClassName());
        // This feeds RESULT_OK with group_index back, as if the import screen had finished.
        shadow.receiveResult(importer, Activity.RESULT_OK, new Intent().putExtra("group_index", group));
        // RunDesignHome then starts the launcher with DESIGNHOME_GROUPID; Robolectric does not
        // route started activities, so the test hands this intent to the launcher's controller
        // itself.
        Intent home = shadow.getNextStartedActivity();
        assertEquals(group, home.getIntExtra("DESIGNHOME_GROUPID", -1));
        controller.newIntent(home);
        idle(1000);
    }

    /** A short press; the tray is the item's touch listener and calls onClick on the up. */
    private void tap(View item) {
        long t = SystemClock.uptimeMillis();
        // The up comes 50 ms after the down, well under the long-press timeout, so the gesture
        // counts as a press.
        item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        item.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Three seconds gives placement and any page addition time to finish before the assertions
        // run.
        idle(3000);
    }

    /** Sends the intent as the decoration app does. */
    private void broadcast(Intent intent) throws Exception {
        // The broadcast is sent from a context for the decoration widget's package, so it arrives
        // as that app's own broadcast; a plain launcher.sendBroadcast is ignored by the receiver.
        launcher.createPackageContext(LauncherHost.DECO_WIDGET.getPackageName(), 0).sendBroadcast(intent);
        idle(500);
    }

    private void insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            // Each value is stored as its String.valueOf form, so numbers arrive at the provider
            // as strings such as "1000".
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        launcher.getContentResolver().insert(uri, values);
    }

    private static ArrayList<String> list(String s) {
        return new ArrayList<String>(Arrays.asList(s));
    }

    /**
     * This is a linear search by group; a missing group throws AssertionError so the test fails
     * and names that group.
     */
    private static DecoItemInfo design(List<DecoItemInfo> items, int group) {
        for (DecoItemInfo item : items) {
            if (item.group == group) {
                return item;
            }
        }
        throw new AssertionError("no design " + group);
    }

    /** appWidgetId and _id of each decoration widget's favorites row. */
    private List<long[]> decoWidgetRows() {
        List<long[]> rows = new ArrayList<long[]>();
        // The query is filtered by the decoration provider's flattened component and ordered by
        // _ID, so index 0 is the earliest placed widget.
        try (Cursor c = launcher.getContentResolver().query(Favorites.CONTENT_URI,
                new String[] {Favorites.APPWIDGET_ID, Favorites._ID}, Favorites.APPWIDGET_PROVIDER + "=?",
                new String[] {LauncherHost.DECO_WIDGET.flattenToString()}, Favorites._ID)) {
            while (c.moveToNext()) {
                rows.add(new long[] {c.getLong(0), c.getLong(1)});
            }
        }
        return rows;
    }

    private List<Long> decoWidgetScreens() {
        List<Long> screens = new ArrayList<Long>();
        for (long[] r : decoWidgetRows()) {
            // Index 4 of row is the screen.
            screens.add(row(r[1])[4]);
        }
        return screens;
    }

    /** The design groups the placed decoration widgets were told by CONFIGURE. */
    private List<Long> decoWidgetGroups() {
        List<Long> groups = new ArrayList<Long>();
        for (Intent sent : shadowOf(launcher.getApplication()).getBroadcastIntents()) {
            if ("com.almero.homedeco.action.CONFIGURE".equals(sent.getAction())) {
                // -1 is recorded when a CONFIGURE intent has no group_index.
                groups.add((long) sent.getIntExtra("group_index", -1));
            }
        }
        return groups;
    }

    /** cellX, cellY, spanX, spanY, screen of a favorites row. */
    private Long[] row(long id) {
        try (Cursor c = launcher.getContentResolver().query(Favorites.CONTENT_URI,
                new String[] {Favorites.CELLX, Favorites.CELLY, Favorites.SPANX, Favorites.SPANY, Favorites.SCREEN},
                Favorites._ID + "=?", new String[] {String.valueOf(id)}, null)) {
            // The assertion fails the test if the _id has no row, before any column is read.
            assertTrue(c.moveToFirst());
            return new Long[] {c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3), c.getLong(4)};
        }
    }

    private static void idle(long ms) {
        // idleFor advances the paused main looper's clock and runs every posted or delayed task
        // that falls due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
