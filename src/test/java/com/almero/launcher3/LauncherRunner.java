/*
 * A single Robolectric test that starts the launcher through LauncherHost, then prints its pages,
 * hotseat and drawer size and renders the decor view into a PNG. main runs the test with
 * JUnitCore, so it can be started as a plain program, and turns the result into an exit code.
 * printItems reports what was actually bound by reading the ItemInfo tagged on each child view of
 * a layout, sorted top row first and left to right within a row.
 */
package com.almero.launcher3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the launcher as the home activity of a Robolectric device (LauncherHost does the host's
 * part), prints what it shows and saves a picture of the screen to target/launcher.png.
 * Run with {@code mvn -q test -Dtest=LauncherRunner}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LauncherRunner {
    private static final int WIDTH = 1080;
    private static final int HEIGHT = 1920;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(LauncherRunner.class);
        // Failures are printed as stack traces; the exit status is 0 only when the run succeeded,
        // and 1 otherwise.
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // start has already waited for the workspace to load, so the pages and hotseat are bound
        // by now.
        Launcher launcher = LauncherHost.start().get();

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

    private static void printItems(CellLayout layout) {
        // A layout without a child container prints nothing instead of throwing.
        if (layout == null || layout.getShortcutsAndWidgets() == null) {
            return;
        }
        ShortcutAndWidgetContainer container = layout.getShortcutsAndWidgets();
        List<ItemInfo> items = new ArrayList<ItemInfo>();
        for (int i = 0; i < container.getChildCount(); i++) {
            Object tag = container.getChildAt(i).getTag();
            // Child views without an ItemInfo tag are skipped.
            if (tag instanceof ItemInfo) {
                items.add((ItemInfo) tag);
            }
        }
        Collections.sort(items, new Comparator<ItemInfo>() {
            @Override
            public int compare(ItemInfo a, ItemInfo b) {
                // Row-major order: cellY first, then cellX within a row, so (3,0) comes before
                // (0,1).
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
                // Any other item type is shown by its class name alone.
                label = info.getClass().getSimpleName();
            }
            System.out.println("  " + label + " @ (" + info.cellX + "," + info.cellY + ")");
        }
    }

    /** Lays the window out at 1080x1920 over a dark backdrop (no wallpaper here) and saves it. */
    private static void savePicture(View decor, File file) throws Exception {
        // Measuring EXACTLY at 1080x1920 and laying out at the origin fixes the view tree to the
        // bitmap's size before drawing.
        decor.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, WIDTH, HEIGHT);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The backdrop is filled first so the decor's transparent areas come out dark in the PNG.
        canvas.drawColor(Color.rgb(38, 50, 72));
        decor.draw(canvas);
        // Creates target/ when it does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; Bitmap.compress ignores the quality value 100 for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
