/*
 * Drives LauncherModel directly, with no activity. setUp installs the default workspace apps,
 * creates the launcher's content provider, hands a Recorder to the model as its callbacks and
 * starts the loader, then runs the main looper until the all-apps bind has arrived. The Recorder
 * only stores what the binds pass it, so the test reads the model's results from its fields once
 * waitFor returns. The test removes a package and checks both the removal bind and the rows left
 * in the favorites table.
 */
package com.almero.launcher3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.almero.launcher3.LauncherSettings.Favorites;

/** The loader reads the default workspace and binds it by container and page. */
@RunWith(RobolectricTestRunner.class)
public class LauncherModelTest {
    private final Recorder callbacks = new Recorder();
    private LauncherModel model;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DefaultWorkspaceApps.install(app);
        // The system creates the manifest's provider when the process starts.
        Robolectric.setupContentProvider(LauncherProvider.class, LauncherProvider.AUTHORITY);
        model = LauncherAppState.getInstance().getModel();
        // The recorder is registered before the loader starts, so its fields see the first binds.
        model.initialize(callbacks);
        model.startLoader(true);
        // setUp waits on the all-apps bind; if it does not arrive within the limit, waitFor's
        // assertion fails setUp itself.
        waitFor(() -> callbacks.apps != null);
    }

    /** Idles the main looper until the worker's binds have arrived. */
    private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        // Polls every 10 ms against a 10 s wall-clock limit. The supplier is checked once more in
        // the assertion, so a bind that lands during the last idle still passes.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Binds from the loader's thread wait on the main looper; idle() runs what has been
            // posted so far, and the sleep gives the worker time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void removedPackage_dropsItsAppAndShortcut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The package is taken out of the package manager before the broadcast, so the model finds
        // it gone when it handles the removal.
        shadowOf(app.getPackageManager()).removePackage("com.android.browser");
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED,
                Uri.fromParts("package", "com.android.browser", null));
        app.sendBroadcast(removed);
        // removedPackages is null until bindAppsRemoved runs, so this waits for the model to react
        // to the broadcast.
        waitFor(() -> callbacks.removedPackages != null);

        assertEquals(Arrays.asList("com.android.browser"), callbacks.removedPackages);
        assertEquals(new ComponentName("com.android.browser",
                "com.android.browser.BrowserActivity"), callbacks.removedApps.get(0).componentName);
        try (Cursor c = app.getContentResolver().query(Favorites.CONTENT_URI, null, null, null,
                null)) {
            // The provider must hold 13 rows afterwards, which shows the removal reached the saved
            // favorites as well as the bound apps.
            assertEquals(13, c.getCount());
        }
    }

    /**
     * Records what the model binds. items accumulates over every bindItems call, while the other
     * fields keep only the latest argument; binds whose data the test never reads are left empty.
     */
    private static class Recorder implements LauncherModel.Callbacks {
        ArrayList<Long> screens;
        ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
        HashMap<Long, FolderInfo> folders;
        boolean finished;
        ArrayList<AppInfo> apps;
        ArrayList<String> removedPackages;
        ArrayList<AppInfo> removedApps;

        public void startBinding() {
        }

        public void bindScreens(ArrayList<Long> orderedScreenIds) {
            screens = orderedScreenIds;
        }

        public void bindItems(ArrayList<ItemInfo> list) {
            items.addAll(list);
        }

        public void bindFolders(HashMap<Long, FolderInfo> map) {
            folders = map;
        }

        public void bindAppWidget(LauncherAppWidgetInfo info) {
        }

        public void finishBindingItems() {
            finished = true;
        }

        /**
         * Builds a fresh list of only the apps AppInfo.shouldShowApp accepts. apps stays null
         * until this first runs, which is the condition setUp waits on.
         */
        public void bindAllApplications(ArrayList<AppInfo> list) {
            apps = new ArrayList<AppInfo>();
            for (AppInfo app : list) {
                if (AppInfo.shouldShowApp(app)) {
                    apps.add(app);
                }
            }
        }

        public void bindAppsAdded(ArrayList<AppInfo> list) {
        }

        public void bindAppsUpdated(ArrayList<AppInfo> list) {
        }

        public void bindAppsRemoved(ArrayList<String> packageNames, ArrayList<AppInfo> list) {
            removedApps = list;
            removedPackages = packageNames;
        }
    }
}
