/*
 * Tests that send the preload-workspace broadcast and read the favorites table back through the
 * content provider. setUp installs the default workspace apps, registers LauncherProvider under
 * its authority and routes AsyncTask work to a single-thread executor. preload sends the
 * broadcast, drains the main looper, waits until that executor has run everything queued before
 * it, then drains the looper again so the results are visible. rows renders each row as one string
 * in _ID order, so the assertions can check exact positions.
 */
package com.almero.launcher3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.almero.launcher3.LauncherSettings.Favorites;

/** The preload broadcast fills an empty home screen from a workspace XML, once. */
@RunWith(RobolectricTestRunner.class)
public class PreloadReceiverTest {
    private Application app;
    /** Runs the receiver's background task on a real thread the test can wait for. */
    private ExecutorService background;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DefaultWorkspaceApps.install(app);
        // The system creates the manifest's provider when the process starts.
        Robolectric.setupContentProvider(LauncherProvider.class, LauncherProvider.AUTHORITY);
        // With a single thread, the empty task that preload submits finishes only after every task
        // queued before it.
        background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void tearDown() {
        // Removing the override keeps the executor from reaching later tests; shutdownNow then
        // stops its thread.
        ShadowPausedAsyncTask.overrideExecutor(null);
        background.shutdownNow();
    }

    private void preload(String workspaceName) throws Exception {
        Intent intent = new Intent("com.almero.launcher3.action.PRELOAD_WORKSPACE");
        if (workspaceName != null) {
            intent.putExtra("com.almero.launcher3.action.EXTRA_WORKSPACE_NAME", workspaceName);
        }
        app.sendBroadcast(intent);
        // The first idle delivers the broadcast so the receiver can start its task on the
        // executor; the second idle runs whatever that task posts back to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The wait is bounded at ten seconds so a stuck task fails the test instead of hanging it.
        background.submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** "itemType container screen cellX cellY title" of every row. */
    private List<String> rows() {
        ContentResolver cr = app.getContentResolver();
        List<String> rows = new ArrayList<String>();
        try (Cursor c = cr.query(Favorites.CONTENT_URI, new String[] { Favorites.ITEM_TYPE,
                Favorites.CONTAINER, Favorites.SCREEN, Favorites.CELLX, Favorites.CELLY,
                Favorites.TITLE }, null, null, Favorites._ID)) {
            while (c.moveToNext()) {
                long container = c.getLong(1);
                // Any positive container is printed as "folder"; other container values are
                // printed as numbers, such as -100 and -101 in the assertions.
                rows.add(c.getInt(0) + " " + (container > 0 ? "folder" : container) + " "
                        + c.getLong(2) + " " + c.getInt(3) + " " + c.getInt(4) + " "
                        + c.getString(5));
            }
        }
        return rows;
    }

    @Test
    public void withoutExtra_fillsFavoritesFromDefaultWorkspace() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Allowing widget binding lets the widget row be inserted, giving 15 rows here against 14
        // in the test without it.
        shadowOf(widgets).setAllowedToBindAppWidgets(true);

        preload(null);

        List<String> rows = rows();
        assertEquals(15, rows.size());
        assertEquals("0 -100 0 0 3 com.android.settings.Settings", rows.get(0));
        assertEquals("4 -100 1 0 0 null", rows.get(4));
        assertEquals("2 -100 1 0 3 Tools", rows.get(5));
        assertEquals("0 folder 0 2 0 com.android.soundrecorder.SoundRecorder", rows.get(8));
        assertEquals("2000 -101 2 2 0 Apps", rows.get(12));
        assertEquals("0 -101 4 4 0 com.android.browser.BrowserActivity", rows.get(14));
        // Screens 0 and 1 are recorded in the screens table.
        assertEquals(Arrays.asList(0L, 1L), LauncherModel.loadWorkspaceScreensDb(app));
    }

    @Test
    public void withWorkspaceName_fillsFavoritesFromThatFile() throws Exception {
        preload("default_workspace");

        List<String> rows = rows();
        // Binding widgets is not allowed here, so the widget is left out.
        assertEquals(14, rows.size());
        assertTrue(rows.contains("0 -101 0 0 0 com.android.dialer.DialtactsActivity"));
    }

    @Test
    public void secondBroadcast_leavesFilledTableAsItIs() throws Exception {
        preload(null);
        List<String> first = rows();
        // Deleting the hotseat rows leaves the table non-empty, so the second preload should treat
        // it as already filled.
        app.getContentResolver().delete(Favorites.CONTENT_URI, Favorites.CONTAINER + "=?",
                new String[] { String.valueOf(Favorites.CONTAINER_HOTSEAT) });

        preload("default_workspace");

        // The count stays five lower than the first result, which shows the second preload did not
        // insert the deleted rows again.
        assertEquals(first.size() - 5, rows().size());
    }
}
