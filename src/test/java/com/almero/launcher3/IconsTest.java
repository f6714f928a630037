/*
 * Changes icon-related state, then starts, restarts or drives the launcher and reads icon bitmaps
 * off desktop cells. The changed state covers installed style APKs, stored preferences, rows in
 * the icon editor and live icon providers, and crop ids in the favourites table. Icons are
 * compared by pixel, by sameAs and by object identity, which tells a reloaded icon apart from a
 * changed one. Live icon checks poll the main looper with a deadline, because the provider query
 * runs on other threads. The process-exit path is caught by a SecurityManager, so the JVM lives on
 * after the style receiver exits.
 */
package com.almero.launcher3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;

import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;

import com.almero.app.iconeditor.IconEditorProvider;
import com.almero.app.provider.liveicon2.LiveIconProvider;
import com.almero.launcher3.LauncherSettings.Favorites;

/**
 * Icon styles (also with the icon-style agent), changed icons and live icons, from
 * the launcher's start. The style packages are installed with the APKs pom.xml builds from
 * src/test/theme, so ThemeManager reads their resources as it would on a device: an app the style
 * has an icon for shows that icon, the others keep their own (on the facade style's shape, if chosen).
 * A style installed without its APK has no resources here: it is not listed and the icons fall back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconsTest {
    private static final long DESK = Favorites.CONTAINER_DESKTOP;
    /**
     * The "{package/class}" form, as ComponentName.toShortString writes it, used as the component
     * column of live icon rows.
     */
    private static final String CALENDAR = "{com.android.calendar/com.android.calendar.AllInOneActivity}";
    /** The colour of apps_icon_calendar in the style packages (src/test/theme/res). */
    private static final int THEME_COLOR = Color.rgb(0x10, 0x60, 0xa0);

    private ActivityController<Launcher> controller;
    private Launcher launcher;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        controller = LauncherHost.start();
        launcher = controller.get();
        // The launcher's preference file, where the style choices are stored.
        prefs = launcher.getSharedPreferences("launchersettings.preferences", Context.MODE_PRIVATE);
    }

    @Test
    public void styleResultFromHomeSettings_setsThemeAndReloadsEveryIcon() throws Exception {
        String style = "com.almero.iconstyle.ocean";   // a downloaded style, not yet in the agent's list
        install(style);
        // Captured before the style change, to be compared by identity and by pixels afterwards.
        Bitmap settingsBefore = iconOf(0, 0, 3);

        pressKey(KeyEvent.KEYCODE_MENU);
        IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(HomeSettings.class.getName(), request.intent.getComponent().getClassName());
        HomeSettings settings = Robolectric.buildActivity(HomeSettings.class, request.intent).setup().get();
        // The result broadcast alone makes HomeSettings store the style and finish.
        settings.sendBroadcast(new Intent("com.almero.launcher2.action.RESULT_ICON_STYLE")
                .putExtra("iconstylepackage", style).putExtra("changeallicons", true));
        idle();
        assertTrue(settings.isFinishing());
        assertEquals(style, prefs.getString("iconstylepackage", null));
        // The result is handed to the launcher by hand, which then restarts.
        shadowOf(launcher).receiveResult(request.intent, shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
        launcher = LauncherHost.awaitRecreated(controller, launcher);

        assertEquals(style, launcher.getIconStylePackage());
        assertTrue("the agent lists the style", agentStyles().contains(style));
        Bitmap calendar = iconOf(0, 3, 3);
        assertEquals("the theme's apps_icon_calendar", THEME_COLOR,
                calendar.getPixel(calendar.getWidth() / 2, calendar.getHeight() / 2));
        Bitmap settingsAfter = iconOf(0, 0, 3);
        assertNotSame("the icon was taken anew", settingsBefore, settingsAfter);
        // A different object with the same pixels shows that the icon was reloaded, not restyled.
        assertTrue("an app the theme has no icon for keeps its own", settingsBefore.sameAs(settingsAfter));
    }

    @Test
    public void launchersOwnStyle_isNamedInHomeSettings() throws Exception {
        // commit writes synchronously, so the restart reads the new value.
        prefs.edit().putString("iconstylepackage", launcher.getPackageName()).commit();
        restart();

        pressKey(KeyEvent.KEYCODE_MENU);
        IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
        HomeSettings settings = Robolectric.buildActivity(HomeSettings.class, request.intent).setup().get();
        // The launcher's own package is named as the default style.
        assertEquals("Applied: Default", settings.findPreference("icon_style").getSummary());
    }

    @Test
    public void applyIconStyleBroadcast_savesFacadeStyleAndExits_nextStartAppliesIt() throws Exception {
        String facade = "com.almero.vegaicontheme.facade";
        install(facade);
        // The previous manager is saved and put back in finally, so later tests run without the
        // trap.
        SecurityManager host = System.getSecurityManager();
        System.setSecurityManager(new ExitTrap());
        try {
            launcher.sendBroadcast(new Intent("com.almero.launcher2.action.APPLY_ICON_STYLE")
                    .putExtra("iconstylepackage", facade).putExtra("iconstylebgoption", true)
                    .putExtra("iconstyleshape", 2).putExtra("iconstyleopacity", 60));
            idle();
            // This line is reached only if no exit was attempted.
            fail("the changed style did not end the process");
        } catch (RuntimeException e) {
            // HomeSettingsIconStyleReceiver restarts the process to apply the style.
            Throwable t = e;
            // The Exit may arrive wrapped in other exceptions, so the cause chain is walked to
            // find it.
            while (!(t instanceof ExitTrap.Exit) && t.getCause() != null) {
                t = t.getCause();
            }
            if (!(t instanceof ExitTrap.Exit)) {
                // Any failure other than the trapped exit is rethrown unchanged.
                throw e;
            }
        } finally {
            System.setSecurityManager(host);
        }
        assertEquals(facade, prefs.getString("iconstylepackage", null));
        assertTrue(prefs.getBoolean("iconstylebgoption", false));
        assertEquals(2, prefs.getInt("iconstyleshape", -1));
        assertEquals(60, prefs.getInt("iconstyleopacity", -1));

        // Taken before the restart, while the facade style is stored but not yet applied.
        Bitmap own = iconOf(0, 0, 3);   // Settings: the style has no icon for it
        restart();
        assertEquals(facade, launcher.getIconStylePackage());
        Bitmap styled = iconOf(0, 0, 3);
        int mid = own.getWidth() / 2;
        // The app's own icon has a transparent corner, so a coloured corner after the restart can
        // come only from the shape.
        assertEquals(Color.TRANSPARENT, own.getPixel(0, 0));
        // src/test/theme/res's shape_icon_03_nor (0xe04020) at 60% opacity behind the app's icon
        assertEquals(153, Color.alpha(styled.getPixel(0, 0)));
        assertEquals(0xe0, Color.red(styled.getPixel(0, 0)), 1);
        // The centre is unchanged, so the app's icon is drawn over the shape.
        assertEquals(own.getPixel(mid, mid), styled.getPixel(mid, mid));
    }

    @Test
    public void rowWithCropId_showsTheIconEditorsBlob() throws Exception {
        ContentValues edited = new ContentValues();
        // Row 5 of the icon editor provider holds a solid red 96 px icon.
        edited.put("_id", 5);
        edited.put("icon", ShortcutInfo.flattenBitmap(solid(Color.RED, 96)));
        launcher.getContentResolver().insert(Uri.parse("content://" + IconEditorProvider.AUTHORITY + "/"), edited);
        // Settings points at row 5; Camera points at row 7, which is absent.
        setCropId((ShortcutInfo) iconView(0, 0, 3).getTag(), 5);   // Settings
        setCropId((ShortcutInfo) iconView(0, 1, 3).getTag(), 7);   // Camera: no such edited icon
        restart();

        Bitmap settings = iconOf(0, 0, 3);
        // The edited blob is shown at the launcher's icon texture width, not at its stored 96 px.
        assertEquals(Utilities.sIconTextureWidth, settings.getWidth());
        assertEquals(Color.RED, settings.getPixel(settings.getWidth() / 2, settings.getHeight() / 2));
        assertTrue("a missing edited icon keeps the app's icon", iconOf(0, 1, 3).sameAs(ownIcon(0, 1, 3)));
    }

    @Test
    public void iconEditorUninstalled_itemWithCropIdKeepsTheAppsIcon() throws Exception {
        // Registering null for the authority leaves no provider to answer crop id lookups.
        ShadowContentResolver.registerProviderInternal(IconEditorProvider.AUTHORITY, null);
        setCropId((ShortcutInfo) iconView(0, 0, 3).getTag(), 5);
        restart();
        assertTrue(iconOf(0, 0, 3).sameAs(ownIcon(0, 0, 3)));
    }

    @Test
    public void newLiveIconRow_animatesItsIconOnTheCurrentPage_andIsNewIsCleared() throws Exception {
        ShortcutIcon calendar = iconView(0, 3, 3);
        assertEquals(0, launcher.getWorkspace().getCurrentPage());
        // No animation runs before any live icon row exists.
        assertNull(calendar.mLiveIconAnimation);

        publishLiveIcon(4, CALENDAR);
        awaitAnimation(calendar, true);
        // Once the row has been picked up, its isnew flag is reset to 0.
        assertEquals(0, isNew(4));
    }

    @Test
    public void liveIcon_restsWhilePausedOrOnAnotherPage() throws Exception {
        ShortcutIcon calendar = iconView(0, 3, 3);
        publishLiveIcon(4, CALENDAR);
        awaitAnimation(calendar, true);

        // Pausing the activity must stop the animation, and resuming must start it again.
        controller.pause();
        awaitAnimation(calendar, false);
        controller.resume();
        awaitAnimation(calendar, true);

        // The animation also stops while its page is not shown, and starts again when the page
        // returns.
        launcher.getWorkspace().snapToPage(1);
        awaitAnimation(calendar, false);
        launcher.getWorkspace().snapToPage(0);
        awaitAnimation(calendar, true);
    }

    @Test
    public void liveIconRowNamingFramesTheAppLacks_isClearedAndTheIconStays() throws Exception {
        ShortcutIcon calendar = iconView(0, 3, 3);
        ContentValues row = new ContentValues();
        row.put("_id", 4);
        row.put("component", CALENDAR);
        row.put("framecount", 2);
        row.put("isnew", 2);   // frames are drawables of the calendar app: cal_1, cal_2
        row.put("prefix", "cal_");
        // No frame blobs are given; the prefix names drawables that the calendar app must supply.
        launcher.getContentResolver().insert(LiveIconProvider.URI_DEFAULT, row);
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s until the launcher clears the flag.
        while (isNew(4) != 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(0, isNew(4));
        // The row is cleared, yet no animation is attached and the icon stays as it was.
        assertNull(calendar.mLiveIconAnimation);
    }

    private int isNew(int id) {
        try (Cursor c = launcher.getContentResolver().query(LiveIconProvider.URI_DEFAULT,
                new String[] { "isnew" }, "_id=?", new String[] { String.valueOf(id) }, null)) {
            // The row must exist; a missing row fails here rather than reading an empty cursor.
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }

    /** Frames of the live-icon app: two solid images, flagged new. */
    private void publishLiveIcon(int id, String component) {
        ContentValues row = new ContentValues();
        row.put("_id", id);
        row.put("component", component);
        row.put("framecount", 2);
        row.put("isnew", 1);
        row.put("frame1", ShortcutInfo.flattenBitmap(solid(Color.GREEN, 64)));
        row.put("frame2", ShortcutInfo.flattenBitmap(solid(Color.BLUE, 64)));
        launcher.getContentResolver().insert(LiveIconProvider.URI_DEFAULT, row);
    }

    /** The live-icon query runs from a timer thread and a query thread; their results come back by the main looper. */
    private static void awaitAnimation(ShortcutIcon icon, boolean running) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s until the animation's presence matches the wanted state.
        while ((icon.mLiveIconAnimation != null) != running && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals("live icon running", running, icon.mLiveIconAnimation != null);
    }

    private void setCropId(ShortcutInfo info, int cropId) {
        ContentValues values = new ContentValues();
        // CROP_DB_ID links the favourite to a row of the icon editor provider.
        values.put(Favorites.CROP_DB_ID, cropId);
        launcher.getContentResolver().update(Favorites.CONTENT_URI, values, Favorites._ID + "=?",
                new String[] { String.valueOf(info.id) });
    }

    private List<String> agentStyles() {
        List<String> styles = new ArrayList<String>();
        try (Cursor c = launcher.getContentResolver().query(
                Uri.parse("content://com.almero.app.iconstyleagent.IconStyleProvider/iconstyles"),
                new String[] { "package" }, null, null, null)) {
            while (c.moveToNext()) {
                styles.add(c.getString(0));
            }
        }
        return styles;
    }

    /** An installed style app (target/ocean.apk or facade.apk, which pom.xml builds), as the system knows it. */
    private static void install(String packageName) {
        // Worked: "com.almero.iconstyle.ocean" becomes "target/ocean.apk", the text after the last
        // dot.
        String apk = "target/" + packageName.substring(packageName.lastIndexOf('.') + 1) + ".apk";
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        // Both source paths point at the built APK, so the style's resources can be read from it.
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir =
                new File(apk).getAbsolutePath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static Bitmap solid(int color, int size) {
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    private ShortcutIcon iconView(long screen, int x, int y) {
        return (ShortcutIcon) launcher.getCellLayout(DESK, screen).getVisibleChildAt(x, y, null);
    }

    private Bitmap iconOf(long screen, int x, int y) {
        ImageView image = (ImageView) iconView(screen, x, y).findViewById(R.id.icon);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private Bitmap ownIcon(long screen, int x, int y) {
        // The icon cache's icon for the item's intent stands for the app's own icon.
        return launcher.getIconCache().getIcon(((ShortcutInfo) iconView(screen, x, y).getTag()).intent);
    }

    private void restart() throws InterruptedException {
        // recreate rebuilds the activity, which then reads the preferences and database again;
        // awaitLoaded waits until its loading finishes.
        controller.recreate();
        launcher = controller.get();
        LauncherHost.awaitLoaded(launcher);
    }

    private void pressKey(int keyCode) {
        // Calls onKeyDown directly with only the DOWN event.
        launcher.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle();
    }

    private static void idle() {
        // Advances the main looper by one second of posted and delayed work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Turns System.exit into an exception, so the test's JVM lives on. */
    private static final class ExitTrap extends SecurityManager {
        /**
         * A distinct subclass lets the catch block tell the trapped exit from other security
         * errors.
         */
        static final class Exit extends SecurityException {
        }

        @Override
        public void checkExit(int status) {
            // Every exit attempt throws, whatever its status.
            throw new Exit();
        }

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }
    }
}
