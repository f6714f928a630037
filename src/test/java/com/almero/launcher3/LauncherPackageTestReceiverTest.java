/*
 * Checks the launcher's replies to QA broadcasts. ask sends an action, runs the main looper so the
 * manifest receiver handles it, then picks the RESULT_PACKAGE_TEST intent out of the broadcasts
 * the application has sent. The workspace tests install either every default-workspace entry or
 * all but named ones, and read the reply's success flag, message and list of missing entries.
 */
package com.almero.launcher3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The QA broadcasts are answered with RESULT_PACKAGE_TEST. */
@RunWith(RobolectricTestRunner.class)
public class LauncherPackageTestReceiverTest {
    private static final String RESULT = "com.almero.app.homepackagetest.action.RESULT_PACKAGE_TEST";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Sends the action to the manifest receiver and returns its answer. */
    private Intent ask(String action) {
        app.sendBroadcast(new Intent(action));
        // Idling delivers the broadcast to the receiver and lets its reply be sent and recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // The recorded broadcasts also include the request itself, hence the filter by action; the
        // first reply found is returned.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (RESULT.equals(sent.getAction())) {
                return sent;
            }
        }
        // fail throws, so the return below is never reached.
        fail("no " + RESULT);
        return null;
    }

    @Test
    public void workspaceTest_succeedsWhenEveryEntryIsInstalled() {
        DefaultWorkspaceApps.install(app);

        Intent result = ask("com.almero.launcher.action.LAUNCHER_PACKAGE_TEST");

        assertTrue(result.getBooleanExtra("success", false));
        assertEquals("DefaultWorkspace Test Complete", result.getStringExtra("message"));
        // A successful check attaches no list of missing entries.
        assertNull(result.getStringArrayExtra("test"));
    }

    @Test
    public void workspaceTest_listsMissingWidgetAndFolderApp() {
        // Leaves out the Calculator, a folder entry, and the clock widget's provider class.
        DefaultWorkspaceApps.install(app, "com.android.calculator2.Calculator",
                DefaultWorkspaceApps.WIDGET.getClassName());

        Intent result = ask("com.almero.launcher.action.LAUNCHER_PACKAGE_TEST");

        assertFalse(result.getBooleanExtra("success", true));
        // The missing entries come widget first, then the folder app, while the message names only
        // the folder entry.
        assertArrayEquals(new String[] { DefaultWorkspaceApps.WIDGET.getClassName(),
                "com.android.calculator2.Calculator" }, result.getStringArrayExtra("test"));
        assertEquals(" Folder Favorite Fail!!\n<com.android.calculator2.Calculator>",
                result.getStringExtra("message"));
    }

    @Test
    public void homeThemeTest_answersNotSupported() {
        Intent result = ask("com.almero.launcher.action.HOMETHEME_PACKAGE_TEST");

        assertTrue(result.getBooleanExtra("success", false));
        assertEquals("not supported", result.getStringExtra("message"));
    }
}
