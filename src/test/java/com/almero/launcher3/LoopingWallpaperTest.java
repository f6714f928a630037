package com.almero.launcher3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * With the looping wallpaper on (the default settings: looping home screen, wallpaper not
 * fixed), the workspace draws through LoopingWallpaper past its last page and wraps to the first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LoopingWallpaperTest {
    @Test
    public void scrollPastTheLastPage_drawsThroughTheLoopingWallpaperAndWraps() throws Exception {
        Launcher launcher = LauncherHost.start().get();
        Workspace workspace = launcher.getWorkspace();
        assertNotNull(workspace.mLoopingWallpaper);
        workspace.snapToPage(1);
        idle();
        assertEquals(0.5f, workspace.getWallpaperOffsets().getCurrX(), 0f);

        // Held past the last page: the side wall's draw moves the wallpaper offset to its end.
        long t = SystemClock.uptimeMillis();
        float y = 500;
        launcher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900, y, 0));
        for (int i = 1; i <= 10; i++) {
            launcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, 900 - 80 * i, y, 0));
        }
        assertTrue(workspace.getScrollX() > workspace.getScrollForPage(1));
        Bitmap screen = Bitmap.createBitmap(workspace.getWidth(), workspace.getHeight(), Bitmap.Config.ARGB_8888);
        workspace.draw(new Canvas(screen));
        assertTrue(workspace.getWallpaperOffsets().getCurrX() != 0.5f);

        launcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 550, MotionEvent.ACTION_UP, 100, y, 0));
        idle();
        assertEquals(0, workspace.getCurrentPage());
        assertEquals(0, workspace.getScrollX());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
