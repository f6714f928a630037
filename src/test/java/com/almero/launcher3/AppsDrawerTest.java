package com.almero.launcher3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import com.almero.launcher3.LauncherSettings.Favorites;

/**
 * The apps drawer, opened with the hotseat's Apps button: favourites kept in AppsDb, drawer
 * folders made and removed, the sort dialogs, unread counts and apps added to a home folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppsDrawerTest {
    private static final String CAMERA = "{com.android.camera/com.android.camera.Camera}";
    private static final String EMAIL = "{com.android.email/com.android.email.activity.Welcome}";

    private ActivityController<Launcher> controller;
    private Launcher launcher;
    private long downTime;

    @Before
    public void startLauncher() throws Exception {
        start();
    }

    /** The tab is process-wide too: the tests of other classes also find the All tab. */
    @After
    public void leaveOnTheAllTab() {
        AppsInfo.setCagegory(AppsInfo.CATEGORY_ALL);
    }

    private void start() throws Exception {
        controller = LauncherHost.start();
        launcher = controller.get();
        // The drawer's tab and sort are process-wide; every test starts on the All tab.
        AppsInfo.setCagegory(AppsInfo.CATEGORY_ALL);
    }

    // ---- the jobs

    @Test
    public void favourite_staysAfterRestartRearrangeAndSort() throws Exception {
        openDrawer();
        View camera = drawerIcon("Camera");
        press(camera);
        // Edit mode shows the edit bar; its first part is the favourite target.
        release(center(((ViewGroup) launcher.findViewById(R.id.apps_editbar)).getChildAt(0)));
        awaitAppsRow(CAMERA, null, 2);

        controller.pause().stop().destroy();
        start();
        openDrawer();
        // Rearrange: Camera goes onto the cell of the last app, edit mode ends with BACK.
        View last = lastDrawerIcon();
        press(drawerIcon("Camera"));
        release(center(last));
        assertEquals("Camera", ((TextView) lastDrawerIcon()).getText().toString());
        launcher.onBackPressed();
        idle(500);
        assertTrue(launcher.getAppsManager().isUserRearranged());
        // Sort by name (third row of dialog 17).
        pickSort(0, 2);
        awaitAppsRow(CAMERA, 0, 2);

        tap(launcher.findViewById(R.id.apps_bottomsort_favorite_button));
        assertNotNull(drawerIcon("Camera"));
        assertEquals(1, drawerTitles().size());
    }

    @Test
    public void drawerFolder_isRemovedAndItsAppsGoBack() throws Exception {
        openDrawer();
        makeDrawerFolder("Work", "Camera", "Email");
        awaitAppsRow(CAMERA, 400, null);
        assertEquals(1, appsRows(AppsDb.FOLDER).size());
        assertFalse(drawerTitles().contains("Camera"));
        assertTrue(drawerTitles().contains("Work"));

        drawerIcon("Work").performLongClick();
        idle(300);
        AlertDialog remove = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(remove.isShowing());
        remove.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(500);

        assertFalse(drawerTitles().contains("Work"));
        assertTrue(drawerTitles().containsAll(Arrays.asList("Camera", "Email")));
        awaitAppsRow(CAMERA, 0, null);
        awaitAppsRow(EMAIL, 0, null);
        assertEquals(0, appsRows(AppsDb.FOLDER).size());
    }

    @Test
    public void sortDialog_opensOnTheCurrentSort() {
        openDrawer();
        // All tab (dialog 17): user arrangement, by time, by name.
        pickSort(0, 2);
        assertEquals(AppsInfo.SORT_NAME, AppsInfo.getSortType());
        // Downloaded tab (dialog 19): by time, by name.
        tap(launcher.findViewById(R.id.apps_bottomsort_download_button));
        pickSort(1, 0);
        assertEquals(AppsInfo.SORT_TIME, AppsInfo.getSortType());
        tap(launcher.findViewById(R.id.apps_bottomsort_all_button));
        pickSort(1, 0);
        assertEquals(AppsInfo.SORT_USER, AppsInfo.getSortType());
    }

    @Test
    public void unreadCount_showsOnTheDrawerIconAndAfterAPausedUpdateOnResume() {
        openDrawer();
        View messaging = drawerIcon("Messaging");
        View page = (View) messaging.getParent();
        TextView badge = (TextView) LauncherHost.homeIcon(launcher, "Messaging").findViewById(R.id.icon_info);

        shadowOf(page).clearWasInvalidated();
        launcher.getAppsManager().updateMsgCount(3);
        assertEquals(3, ((AppInfo) messaging.getTag()).countInfo);
        assertTrue(shadowOf(page).wasInvalidated());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());

        controller.pause();
        shadowOf(page).clearWasInvalidated();
        launcher.getAppsManager().updateMsgCount(5);
        assertFalse(shadowOf(page).wasInvalidated());
        assertEquals("3", badge.getText().toString());

        controller.resume();
        assertEquals(5, ((AppInfo) messaging.getTag()).countInfo);
        assertTrue(shadowOf(page).wasInvalidated());
        assertEquals("5", badge.getText().toString());
        assertFalse(launcher.getAppsManager().needUpdateAllAppsAppCount());
    }

    @Test
    public void homeFolder_addAppsJoinTheFolderAndItsRows() {
        launcher.getWorkspace().snapToPage(1);
        idle(500);
        tap(launcher.getCellLayout(Favorites.CONTAINER_DESKTOP, 1).getVisibleChildAt(0, 3, null));
        Folder folder = launcher.getWorkspace().getOpenFolder();
        assertTrue(folder.hasDefaultShortcutItem());
        ViewGroup content = folder.findViewById(R.id.folder_content);
        content.getChildAt(content.getChildCount() - 1).performClick();
        idle(500);
        assertTrue(launcher.getAppsManager().isMulticheckingMode());

        checkInMultiSelect("Camera", "Email");

        assertFalse(launcher.getAppsManager().isMulticheckingMode());
        FolderInfo info = folder.getInfo();
        assertEquals(5, info.contents.size());
        assertEquals(6, folder.getItemCount());
        List<String> intents = new ArrayList<String>();
        try (Cursor c = launcher.getContentResolver().query(Favorites.CONTENT_URI,
                new String[] {Favorites.INTENT}, Favorites.CONTAINER + "=?",
                new String[] {String.valueOf(info.id)}, null)) {
            while (c.moveToNext()) {
                intents.add(c.getString(0));
            }
        }
        assertEquals(5, intents.size());
        assertTrue(intents.toString().contains("com.android.camera/.Camera"));
        assertTrue(intents.toString().contains("com.android.email/.activity.Welcome"));
    }

    // ---- the rules they rest on

    @Test
    public void favouriteWrites_changeOnlyTheFavouriteBit() throws Exception {
        AppsManager apps = launcher.getAppsManager();
        AppInfo camera = apps.getAppsList().get(AppsManager.findAppByComponent(apps.getAppsList(), CAMERA));
        apps.insertSecretDBFromSecretPanel(camera.makeShortcut());
        apps.storeAppToFavorite(camera);
        awaitAppsRow(CAMERA, null, 3);
        apps.updateAppToDb(camera, 1, 4);
        awaitAppsRow(CAMERA, 1, 3);
        apps.restoreFavorite(camera);
        awaitAppsRow(CAMERA, 1, AppsDb.SECRET_APP);
    }

    @Test
    public void removeFolderDialog_cancelKeepsTheFolder() {
        openDrawer();
        makeDrawerFolder("Work", "Camera", "Email");

        drawerIcon("Work").performLongClick();
        idle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(300);
        assertTrue(drawerTitles().contains("Work"));
        assertNull(launcher.getAppsManager().mRemoveAppsFolderInfo);
        assertEquals(1, appsRows(AppsDb.FOLDER).size());
    }

    @Test
    public void homeKey_closesAHomeFolderWithItsMultiSelectList() {
        launcher.getWorkspace().snapToPage(1);
        idle(500);
        tap(launcher.getCellLayout(Favorites.CONTAINER_DESKTOP, 1).getVisibleChildAt(0, 3, null));
        ViewGroup content = launcher.getWorkspace().getOpenFolder().findViewById(R.id.folder_content);
        tap(content.getChildAt(content.getChildCount() - 1));

        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        idle(500);
        assertNull(launcher.getWorkspace().getOpenFolder());
        assertFalse(launcher.getAppsManager().isMulticheckingMode());
        assertNull(launcher.findViewById(R.id.apps_todrop_folder_listview));
    }

    // ---- drawer helpers

    private void openDrawer() {
        tap(launcher.getHotseat().getAllAppsButtonView());
        assertTrue(launcher.isAllAppsVisible());
    }

    private AppsCustomizePagedView pages() {
        return (AppsCustomizePagedView) launcher.findViewById(R.id.apps_customize_pane_content);
    }

    private List<PagedViewIcon> drawerIcons() {
        List<PagedViewIcon> icons = new ArrayList<PagedViewIcon>();
        AppsCustomizePagedView pages = pages();
        for (int p = 0; p < pages.getChildCount(); p++) {
            ViewGroup page = (ViewGroup) pages.getPageAt(p);
            for (int i = 0; i < page.getChildCount(); i++) {
                if (page.getChildAt(i) instanceof PagedViewIcon) {
                    icons.add((PagedViewIcon) page.getChildAt(i));
                }
            }
        }
        return icons;
    }

    private List<String> drawerTitles() {
        List<String> titles = new ArrayList<String>();
        for (PagedViewIcon icon : drawerIcons()) {
            titles.add(icon.getText().toString());
        }
        return titles;
    }

    private View drawerIcon(String title) {
        for (PagedViewIcon icon : drawerIcons()) {
            if (title.equals(icon.getText().toString())) {
                return icon;
            }
        }
        throw new AssertionError("no drawer icon " + title + " in " + drawerTitles());
    }

    private View lastDrawerIcon() {
        List<PagedViewIcon> icons = drawerIcons();
        return icons.get(icons.size() - 1);
    }

    /** Taps the drawer's menu button and picks the item. */
    private void menu(int itemId) {
        tap(launcher.findViewById(R.id.apps_menu_button));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(itemId).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        popup.dismiss();
        idle(300);
    }

    private AlertDialog openSortDialog() {
        menu(R.id.apps_menu_setting);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Opens the sort dialog, which must check the row of the current sort, and picks row. */
    private void pickSort(int checked, int row) {
        AlertDialog dialog = openSortDialog();
        assertEquals(checked, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(row);
        idle(300);
        assertFalse(dialog.isShowing());
    }

    /** "Manage folders": names the folder, then checks its apps in the multi-select list. */
    private void makeDrawerFolder(String title, String... apps) {
        menu(R.id.apps_menu_folder_manage);
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(name.getWindow().getDecorView()).setText(title);
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(500);
        checkInMultiSelect(apps);
    }

    /** Checks the apps in the multi-select list and taps its OK button. */
    private void checkInMultiSelect(String... titles) {
        AppsFunctionListView list = (AppsFunctionListView) launcher.findViewById(R.id.apps_todrop_folder_listview);
        ListAdapter adapter = list.getAdapter();
        for (String title : titles) {
            int position = -1;
            for (int i = 0; i < adapter.getCount(); i++) {
                if (title.equals(String.valueOf(((AppInfo) adapter.getItem(i)).title))) {
                    position = i;
                }
            }
            assertTrue("no row " + title, position >= 0);
            list.performItemClick(null, position, position);
        }
        launcher.findViewById(R.id.apps_todropfolder_ok_button).performClick();
        idle(500);
    }

    private static EditText findEditText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- the apps table

    /** screen, secretappinfo (the favourite and secret bits) of the rows with this packagename. */
    private List<int[]> appsRows(String key) {
        List<int[]> rows = new ArrayList<int[]>();
        try (Cursor c = launcher.getContentResolver().query(AppsProvider.CONTENT_URI,
                new String[] {AppsProvider.COLUMN_SCREEN, AppsProvider.COLUMN_SECRETAPPINFO},
                AppsProvider.COLUMN_PACKAGENAME + "=?", new String[] {key}, null)) {
            while (c.moveToNext()) {
                rows.add(new int[] {c.getInt(0), c.getInt(1)});
            }
        }
        return rows;
    }

    /** Waits for AppsDb's background writes to give the row the screen and bits (null: any). */
    private void awaitAppsRow(String key, Integer screen, Integer bits) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        String last = "none";
        while (System.currentTimeMillis() < end) {
            idle(50);
            List<int[]> rows = appsRows(key);
            if (rows.size() == 1) {
                int[] r = rows.get(0);
                last = Arrays.toString(r);
                if ((screen == null || r[0] == screen) && (bits == null || r[1] == bits)) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError(key + ": row " + last + ", wanted screen " + screen + " bits " + bits);
    }

    // ---- touches

    private void tap(View v) {
        v.performClick();
        idle(500);
    }

    /** Holds a finger on the view's center for the long-press time. */
    private void press(View v) {
        downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, center(v));
        idle(ViewConfiguration.getLongPressTimeout() + 300);
    }

    /** Moves the finger to the point and lifts it there. */
    private void release(int[] at) {
        touch(MotionEvent.ACTION_MOVE, at);
        idle(50);
        touch(MotionEvent.ACTION_MOVE, at);
        idle(50);
        touch(MotionEvent.ACTION_UP, at);
        idle(300);
    }

    private void touch(int action, int[] at) {
        MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at[0], at[1], 0);
        launcher.getDragLayer().dispatchTouchEvent(ev);
        ev.recycle();
    }

    private int[] center(View v) {
        int[] loc = new int[2];
        int[] origin = new int[2];
        v.getLocationInWindow(loc);
        launcher.getDragLayer().getLocationInWindow(origin);
        return new int[] {loc[0] - origin[0] + v.getWidth() / 2, loc[1] - origin[1] + v.getHeight() / 2};
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
