package com.almero.launcher3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.almero.app.iconeditor.IconEditorProvider;
import com.almero.app.iconstyleagent.IconStyleProvider;
import com.almero.app.provider.liveicon2.LiveIconProvider;

import java.io.File;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import com.almero.homedeco.provider.DecoProvider;
import com.almero.homedeco.provider.DesignFileProvider;
import com.almero.homedeco.provider.PresetProvider;

/**
 * The host's part of a launcher start: the apps (with their labels) and the clock widget of
 * res/xml/default_workspace.xml are installed, the decoration app's widget and providers
 * (stand-ins in stubs/) registered and the app's providers created, as the system does when the
 * process starts; then the launcher is started with the HOME intent and its loader awaited.
 */
final class LauncherHost {
    static final ComponentName DECO_WIDGET = new ComponentName("com.almero.homedeco",
            "com.almero.homedeco.widget.DecoWidgetProvider");

    private LauncherHost() {
    }

    static ActivityController<Launcher> start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        DefaultWorkspaceApps.install(app);
        for (String[] a : DefaultWorkspaceApps.ACTIVITIES) {
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(a[0], a[1]))
                    .nonLocalizedLabel = a[2];
        }
        AppWidgetProviderInfo widget = new AppWidgetProviderInfo();
        widget.provider = DefaultWorkspaceApps.WIDGET;
        widget.label = "Clock";
        widget.minWidth = 330;
        widget.minHeight = 330;
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgets.addInstalledProvider(widget);
        widgets.setAllowedToBindAppWidgets(true);
        // The decoration app: its widget provider and its providers (stand-ins in stubs/).
        AppWidgetProviderInfo deco = new AppWidgetProviderInfo();
        deco.provider = DECO_WIDGET;
        deco.label = "Design home";
        widgets.addInstalledProvider(deco);
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(DECO_WIDGET);
        // An installed app has a data dir (where its design previews would be).
        PackageInfo decoApp = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(DECO_WIDGET.getPackageName());
        decoApp.applicationInfo.dataDir = new File(app.getDataDir().getParentFile(), DECO_WIDGET.getPackageName()).getPath();
        // Signed as the launcher is, it holds the permission that its broadcasts need.
        decoApp.requestedPermissions = new String[] { "com.almero.launcher3.permission.DESIGN_HOME" };
        decoApp.requestedPermissionsFlags = new int[] { PackageInfo.REQUESTED_PERMISSION_GRANTED };
        Robolectric.setupContentProvider(PresetProvider.class, "com.almero.homedeco.provider.preset");
        Robolectric.setupContentProvider(DecoProvider.class, "com.almero.homedeco.provider.deco");
        Robolectric.setupContentProvider(DesignFileProvider.class, "com.almero.homedeco.provider.designfile");

        Robolectric.setupContentProvider(LauncherProvider.class, LauncherProvider.AUTHORITY);
        Robolectric.setupContentProvider(AppsProvider.class, AppsProvider.AUTHORITY);
        // Providers of the installed outside apps (stand-ins in stubs/).
        Robolectric.setupContentProvider(IconStyleProvider.class, IconStyleProvider.AUTHORITY);
        Robolectric.setupContentProvider(IconEditorProvider.class, IconEditorProvider.AUTHORITY);
        Robolectric.setupContentProvider(LiveIconProvider.class, LiveIconProvider.AUTHORITY);

        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class, home).setup();
        awaitLoaded(controller.get());
        return controller;
    }

    /** The loader works on its own thread and posts the binds to the main looper. */
    static void awaitLoaded(Launcher launcher) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (launcher.isWorkspaceLoading() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse("the workspace did not finish loading", launcher.isWorkspaceLoading());
    }

    /** A restart recreates the launcher on a later turn of the main looper; returns the new one, loaded. */
    static Launcher awaitRecreated(ActivityController<Launcher> controller, Launcher old) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (controller.get() == old && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotSame("the launcher was not recreated", old, controller.get());
        awaitLoaded(controller.get());
        return controller.get();
    }

    /** A horizontal drag across the window from fromX to toX in ten moves over duration ms, then two seconds idled. */
    static void swipe(Launcher launcher, float fromX, float toX, float y, long duration) {
        long t = SystemClock.uptimeMillis();
        launcher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            float x = fromX + (toX - fromX) * i / 10;
            launcher.dispatchTouchEvent(MotionEvent.obtain(t, t + duration * i / 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        launcher.dispatchTouchEvent(MotionEvent.obtain(t, t + duration, MotionEvent.ACTION_UP, toX, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The shortcut view with this label on a home page or in the hotseat. */
    static View homeIcon(Launcher launcher, String title) {
        for (ShortcutAndWidgetContainer c : launcher.getWorkspace().getAllShortcutAndWidgetContainers()) {
            for (int i = 0; i < c.getChildCount(); i++) {
                Object tag = c.getChildAt(i).getTag();
                if (tag instanceof ShortcutInfo && title.equals(String.valueOf(((ShortcutInfo) tag).title))) {
                    return c.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no home icon " + title);
    }
}
