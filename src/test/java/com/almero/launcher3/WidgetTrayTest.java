/*
 * Robolectric tests for the widget tray's data and view. Some tests register widget providers and
 * packages through the shadows, send ACTION_PACKAGE_ADDED, and poll the tray data until the widget
 * appears. Others open the tray with a long press on the workspace and check its shortcut and
 * all-apps groups, taps and key handling. launcher and data are set before each test, and setup
 * waits until the data reports ready, because every check reads the list directly. The polling
 * helpers mix main-looper idling with real sleeps, so work that finishes off the main looper also
 * has time to progress.
 */
package com.almero.launcher3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The widget tray follows widget-only packages and shows its all-apps group. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class WidgetTrayTest {
    /**
     * Package of the widget-only app; the provider's class name is built from it.
     */
    private static final String WEATHER = "com.example.weather";

    private Launcher launcher;
    /**
     * The tray's list source, which every check reads with getWidgetsList(0).
     */
    private WidgetTrayData data;

    @Before
    public void startLauncher() throws Exception {
        launcher = LauncherHost.start().get();
        data = LauncherAppState.getInstance().getWidgetTrayData();
        // Blocks until the tray data is built, and fails setup if it never is.
        await();
    }

    @Test
    public void installingAWidgetOnlyPackageAddsItsWidget() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        addWidgetProvider(WEATHER, WEATHER + ".WeatherWidget", "Weather");
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = WEATHER;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = WEATHER;
        shadowOf(app.getPackageManager()).installPackage(pkg);
        // The provider is registered and the package is installed, yet the widget is still absent:
        // the data picks up the package only when the broadcast arrives.
        assertFalse(inTray(WEATHER + ".WeatherWidget"));

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + WEATHER)));
        awaitInTray(WEATHER + ".WeatherWidget");
        // awaitInTray gives up after 20 s without failing, so this assert is what fails on a
        // timeout.
        assertTrue(inTray(WEATHER + ".WeatherWidget"));
    }

    @Test
    public void installingAnAppWithTwoActivitiesAndAWidgetAddsTheWidgetOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String notes = "com.example.notes";
        addWidgetProvider(notes, notes + ".NotesWidget", "Notes");
        // Two launchable activities, each with a MAIN/LAUNCHER filter, so one package add covers
        // two components of the same package.
        for (String activity : new String[] { ".Notes", ".Lists" }) {
            ComponentName cn = new ComponentName(notes, notes + activity);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, launcher);
        }

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + notes)));
        awaitInTray(notes + ".NotesWidget");
        // The extra idle after the widget appears gives any second handling of the package time to
        // add a duplicate before the count.
        idle(2000);
        int count = 0;
        for (AlmeroWidgetInfo item : data.getWidgetsList(0)) {
            if ((notes + ".NotesWidget").equals(item.className)) {
                count++;
            }
        }
        // Exactly one entry: the widget is listed once for its provider, not once per activity.
        assertEquals(1, count);
    }

    @Test
    public void allAppsGroupFollowsShortcutsAndOpensTheApps() {
        // The first two group entries are, in order, the shortcut group and the all-apps group.
        assertEquals("SHORTCUT", data.getWidgetsList(0).get(0)._id);
        assertEquals("ALLAPPS", data.getWidgetsList(0).get(1)._id);

        // A long press on empty home space opens the tray; a tap on the group lists the apps.
        launcher.onLongClick(launcher.getWorkspace());
        idle(1000);
        WidgetTray tray = launcher.getWidgetTrayView();
        assertEquals(4, tray.getTrayState());
        // Index 1 is the all-apps group checked above.
        tap(tray.getArrImageController().get(1));
        assertFalse(tray.isObjectTrayTop());
        assertTrue(tray.getArrImageController().size() > 0);
        // Each listed item's tag must be an AppInfo, so only apps are shown in the group.
        for (View item : tray.getArrImageController()) {
            assertTrue(item.getTag() instanceof AppInfo);
        }

        // With the keypad (not touch mode) a tap places the app; BACK closes the tray whole.
        assertFalse(tray.isInTouchMode());
        tap(tray.getArrImageController().get(0));
        // BACK is sent as a full down and up pair through the activity's key dispatch.
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(1000);
        // isTrayOpen(1) is false after one BACK, so the whole tray closed, not only the app list.
        assertFalse(launcher.getLauncherHelper().isTrayOpen(1));
    }

    @Test
    public void dpadDownOnTheButtonOfAnEmptyGroup_isConsumed() {
        launcher.onLongClick(launcher.getWorkspace());
        idle(1000);
        WidgetTray tray = launcher.getWidgetTrayView();
        tap(tray.getArrImageController().get(0));   // SHORTCUT: no app here makes shortcuts
        // No app here makes shortcuts, so the group opens with no items.
        assertEquals(0, tray.getArrImageController().size());
        // Focus is put on the tray button so that DPAD_DOWN starts from a focused view.
        assertTrue(tray.findViewById(R.id.tv_widget_tray_button).requestFocus());
        // The key is reported as handled even with no item below, and the tray stays open.
        assertTrue(launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertTrue(launcher.getLauncherHelper().isTrayOpen(1));
    }

    /**
     * A linear search by provider class name over the current list; it does no idling, so callers
     * idle first.
     */
    private boolean inTray(String className) {
        for (AlmeroWidgetInfo item : data.getWidgetsList(0)) {
            if (className.equals(item.className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registers an installed provider with AppWidgetManager's shadow and gives it a label and
     * minimum sizes.
     */
    private static void addWidgetProvider(String packageName, String className, String label) {
        AppWidgetProviderInfo widget = new AppWidgetProviderInfo();
        widget.provider = new ComponentName(packageName, className);
        widget.label = label;
        widget.minWidth = 100;
        widget.minHeight = 100;
        shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).addInstalledProvider(widget);
    }

    /** A package broadcast reaches the tray through the model's and the tray data's tasks. */
    private void awaitInTray(String className) throws InterruptedException {
        // Polls for up to 20 s of wall time: each round runs 500 ms of main-looper time, then
        // sleeps 20 ms so that other threads can progress, and it returns quietly on timeout.
        long end = System.currentTimeMillis() + 20000;
        while (!inTray(className) && System.currentTimeMillis() < end) {
            idle(500);
            Thread.sleep(20);
        }
    }

    /** The tray data is built by tasks on the serial executor. */
    private void await() throws InterruptedException {
        // The same polling as awaitInTray, with shorter looper steps, but it asserts readiness at
        // the end.
        long end = System.currentTimeMillis() + 20000;
        while (!data.isDataReady() && System.currentTimeMillis() < end) {
            idle(100);
            Thread.sleep(20);
        }
        assertTrue(data.isDataReady());
    }

    private void tap(View item) {
        long t = SystemClock.uptimeMillis();
        item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        item.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // 1.5 s of idling lets the tray's reaction to the tap finish before the next check.
        idle(1500);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms milliseconds and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
