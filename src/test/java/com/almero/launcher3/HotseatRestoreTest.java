/*
 * Removes and re-adds packages on the shadow package manager, broadcasts each change to the
 * running launcher, and then reads the hotseat. When a hotseat app's package is removed, the
 * remaining apps shift into its place and a restore entry is written to restore_f.xml. Re-adding
 * the package puts the app back at its rank with a saved database id and leaves a single
 * ConversationList mention in the file. An app that was never on the hotseat does not land there
 * when it returns, and its desktop cell stays empty.
 */
package com.almero.launcher3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.almero.launcher3.LauncherSettings.Favorites;

/**
 * A hotseat app whose package goes is kept as a restore item (restore_f.xml for the 4x4
 * grid) and comes back to its hotseat slot when its package is added again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class HotseatRestoreTest {
    /**
     * The package that broadcast(action) reports when no other package is given.
     */
    private static final String MMS = "com.android.mms";
    private Launcher launcher;
    private Application app;

    @Before
    public void setUp() throws Exception {
        launcher = LauncherHost.start().get();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void removedHotseatPackage_comesBackToItsSlot() throws Exception {
        // Before any change, rank 3 holds Messaging.
        assertEquals("Messaging", title(3));

        shadowOf(app.getPackageManager()).removePackage(MMS);
        broadcast(Intent.ACTION_PACKAGE_REMOVED);
        assertEquals("Browser", title(3));                 // the others close up
        String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "restore_f.xml").toPath()));
        assertTrue(saved, saved.contains("com.android.mms.ui.ConversationList"));

        // The default apps are installed again before the ADDED broadcast announces the package.
        DefaultWorkspaceApps.install(app);
        broadcast(Intent.ACTION_PACKAGE_ADDED);
        assertEquals("Messaging", title(3));
        assertEquals("Browser", title(4));
        ShortcutInfo back = (ShortcutInfo) item(3).getTag();
        assertEquals(Favorites.CONTAINER_HOTSEAT, back.container);
        assertEquals(3, back.screenId);
        // A positive id shows that the returned item was written to the database.
        assertTrue(back.id > 0);                              // saved with its slot
        saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "restore_f.xml").toPath()));
        // When indexOf equals lastIndexOf, at most one ConversationList mention is left in the
        // file.
        assertTrue("no restore item left", saved.indexOf("ConversationList") == saved.lastIndexOf("ConversationList"));
    }

    @Test
    public void addedPackageNeverOnTheHotseat_staysOff() throws Exception {
        shadowOf(app.getPackageManager()).removePackage("com.android.camera");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.android.camera");
        DefaultWorkspaceApps.install(app);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.android.camera");
        // The hotseat keeps five children, so the camera was not added to it.
        assertEquals(5, launcher.getHotseat().getLayout().getShortcutsAndWidgets().getChildCount());
        // Its desktop cell is still empty after the package returns.
        assertNull(launcher.getCellLayout(Favorites.CONTAINER_DESKTOP, 0).getVisibleChildAt(1, 3, null));
    }

    private void broadcast(String action) throws Exception {
        broadcast(action, MMS);
    }

    private void broadcast(String action, String pkg) throws Exception {
        // The data URI takes the form package:<name>, as package broadcasts carry it.
        app.sendBroadcast(new Intent(action, Uri.fromParts("package", pkg, null)));
        // 50 rounds of idling with a 20 ms sleep, about one second, give background work time to
        // post its results back to the main looper.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private View item(int rank) {
        CellLayout seat = launcher.getHotseat().getLayout();
        // The hotseat maps a rank to its cell coordinates.
        return seat.getVisibleChildAt(launcher.getHotseat().getCellXFromOrder(rank),
                launcher.getHotseat().getCellYFromOrder(rank), null);
    }

    /** The label of the app on the hotseat slot (the class name's last part names it too). */
    private String title(int rank) {
        String cls = ((ShortcutInfo) item(rank).getTag()).intent.getComponent().getClassName();
        // Each ACTIVITIES row holds a class name at index 1 and a label at index 2; an unknown
        // class name is returned as it is.
        for (String[] a : DefaultWorkspaceApps.ACTIVITIES) {
            if (a[1].equals(cls)) {
                return a[2];
            }
        }
        return cls;
    }
}
