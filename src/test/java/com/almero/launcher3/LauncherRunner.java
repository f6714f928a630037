package com.almero.launcher3;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Starts the launcher as the home activity of a Robolectric device, prints what it shows and
 * saves a picture of the screen to target/launcher.png. It does the host's part only: the apps
 * and the clock widget of res/xml/default_workspace.xml are installed and the app's providers are
 * created, as the system does when the process starts; the launcher does the rest.
 * Run with {@code mvn -q test -Dtest=LauncherRunner}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LauncherRunner {
    /** package, activity, label: the apps res/xml/default_workspace.xml places. */
    private static final String[][] APPS = {
        {"com.android.settings", "com.android.settings.Settings", "Settings"},
        {"com.android.camera", "com.android.camera.Camera", "Camera"},
        {"com.android.gallery3d", "com.android.gallery3d.app.GalleryActivity", "Gallery"},
        {"com.android.calendar", "com.android.calendar.AllInOneActivity", "Calendar"},
        {"com.android.calculator2", "com.android.calculator2.Calculator", "Calculator"},
        {"com.android.deskclock", "com.android.deskclock.DeskClock", "Clock"},
        {"com.android.soundrecorder", "com.android.soundrecorder.SoundRecorder", "Sound Recorder"},
        {"com.android.email", "com.android.email.activity.Welcome", "Email"},
        {"com.android.dialer", "com.android.dialer.DialtactsActivity", "Phone"},
        {"com.android.contacts", "com.android.contacts.ContactsActivity", "Contacts"},
        {"com.android.mms", "com.android.mms.ui.ConversationList", "Messaging"},
        {"com.android.browser", "com.android.browser.BrowserActivity", "Browser"},
    };
    private static final int WIDTH = 1080;
    private static final int HEIGHT = 1920;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(LauncherRunner.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        for (String[] a : APPS) {
            install(packages, a[0], a[1], a[2]);
        }

        // The clock widget of page 1, which the launcher is allowed to bind.
        ComponentName clock = new ComponentName("com.android.deskclock",
                "com.android.alarmclock.AnalogAppWidgetProvider");
        packages.addReceiverIfNotPresent(clock);
        AppWidgetProviderInfo widget = new AppWidgetProviderInfo();
        widget.provider = clock;
        widget.label = "Clock";
        widget.minWidth = 330;
        widget.minHeight = 330;
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgets.addInstalledProvider(widget);
        widgets.setAllowedToBindAppWidgets(true);

        // As the system does when the process starts, the app's providers exist before it runs.
        Robolectric.setupContentProvider(LauncherProvider.class, LauncherProvider.AUTHORITY);
        Robolectric.setupContentProvider(AppsProvider.class, AppsProvider.AUTHORITY);

        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        Launcher launcher = Robolectric.buildActivity(Launcher.class, home).setup().get();

        // The loader works on its own thread and posts the binds to the main looper.
        long end = System.currentTimeMillis() + 30000;
        while (launcher.isWorkspaceLoading() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse("the workspace did not finish loading", launcher.isWorkspaceLoading());

        Workspace workspace = launcher.getWorkspace();
        System.out.println("Pages: " + workspace.getPageCount() + " (current " + workspace.getCurrentPage() + ")");
        for (int i = 0; i < workspace.getPageCount(); i++) {
            System.out.println("Page " + i + ":");
            printItems((CellLayout) workspace.getPageAt(i));
        }
        System.out.println("Hotseat:");
        printItems(launcher.getHotseat().getLayout());
        System.out.println("Apps in the drawer: " + launcher.getAppsManager().getAppsList().size());

        File png = new File("target/launcher.png");
        savePicture(launcher.getWindow().getDecorView(), png);
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void install(ShadowPackageManager packages, String pkg, String cls, String label)
            throws Exception {
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = pkg;
        appInfo.nonLocalizedLabel = label;
        appInfo.enabled = true;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = appInfo;
        packages.installPackage(info);

        ComponentName component = new ComponentName(pkg, cls);
        ActivityInfo activity = packages.addActivityIfNotPresent(component);
        activity.nonLocalizedLabel = label;
        activity.exported = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(component, filter);
    }

    private static void printItems(CellLayout layout) {
        if (layout == null || layout.getShortcutsAndWidgets() == null) {
            return;
        }
        ShortcutAndWidgetContainer container = layout.getShortcutsAndWidgets();
        List<ItemInfo> items = new ArrayList<ItemInfo>();
        for (int i = 0; i < container.getChildCount(); i++) {
            Object tag = container.getChildAt(i).getTag();
            if (tag instanceof ItemInfo) {
                items.add((ItemInfo) tag);
            }
        }
        Collections.sort(items, new Comparator<ItemInfo>() {
            @Override
            public int compare(ItemInfo a, ItemInfo b) {
                return (a.cellY != b.cellY) ? a.cellY - b.cellY : a.cellX - b.cellX;
            }
        });
        for (ItemInfo info : items) {
            String label;
            if (info instanceof ShortcutInfo) {
                label = String.valueOf(((ShortcutInfo) info).title);
            } else if (info instanceof FolderInfo) {
                label = "folder " + ((FolderInfo) info).title + " " + ((FolderInfo) info).contents.size() + " items";
            } else if (info instanceof LauncherAppWidgetInfo) {
                label = "widget " + ((LauncherAppWidgetInfo) info).providerName.flattenToShortString()
                        + " " + info.spanX + "x" + info.spanY;
            } else {
                label = info.getClass().getSimpleName();
            }
            System.out.println("  " + label + " @ (" + info.cellX + "," + info.cellY + ")");
        }
    }

    /** Lays the window out at 1080x1920 over a dark backdrop (no wallpaper here) and saves it. */
    private static void savePicture(View decor, File file) throws Exception {
        decor.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, WIDTH, HEIGHT);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(38, 50, 72));
        decor.draw(canvas);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
