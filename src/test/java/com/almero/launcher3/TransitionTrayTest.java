/*
 * Robolectric tests that drive the launcher's page-transition tray from end to end. Each test
 * starts the launcher and opens the tray through openTray, which presses the menu key and then
 * fakes a settings result. It then taps items with tapItem and checks the saved preference indexes
 * and how the workspace turns its pages. mLauncher and mPrefs are set fresh before each test and
 * are shared by the helpers. The tests call idle after each step that posts work, so that step has
 * run before the next assert.
 */
package com.almero.launcher3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TabHost;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The launcher opens the page-transition tray when HomeSettings returns
 * RESULT_SHOW_TRANSITION_EFFECT (the menu key starts HomeSettings); a tap on an item of either tab
 * saves it to launchersettings.preferences.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class TransitionTrayTest {
    private Launcher mLauncher;
    private SharedPreferences mPrefs;

    @Before
    public void startLauncher() throws Exception {
        mLauncher = LauncherHost.start().get();
        // The settings file that the tray writes its picks to; the tests read its keys directly
        // instead of asking the launcher.
        mPrefs = mLauncher.getSharedPreferences("launchersettings.preferences", Context.MODE_PRIVATE);
    }

    @Test
    public void transitionEffectResultOpensTrayAndPickedEffectTurnsPages() {
        TabHost host = openTray();
        // The tray's TabHost holds both tabs, tagged effect and speed, and the effect tab is the
        // one shown first.
        assertNotNull(shadowOf(host).getSpecByTag("effect"));
        assertNotNull(shadowOf(host).getSpecByTag("speed"));
        TransitionTray effects = (TransitionTray) host.findViewById(R.id.tab_screen_transition_effect);
        assertEquals(View.VISIBLE, effects.getVisibility());

        // The tap saves the item's position in the list as is: index 2 is stored as 2, with no
        // offset.
        tapItem(effects, 2);
        assertEquals(2, mPrefs.getInt("screentransitioneffectindex", -1));

        mLauncher.onBackPressed();
        idle();
        // After BACK and idle the TabHost has no parent, so the tray was taken out of the window,
        // not just hidden.
        assertNull(host.getParent());

        Workspace workspace = mLauncher.getWorkspace();
        assertEquals(2, workspace.getPageCount());
        // step is the scroll distance from page 0 to page 1; with two pages it must be positive
        // for the half-page scroll below.
        int step = workspace.getScrollForPage(1) - workspace.getScrollForPage(0);
        assertTrue(step > 0);
        // The workspace calls screenScrolledTransitionUI from its scroll change.
        workspace.scrollTo(workspace.getScrollForPage(0) + step / 2, 0);
        // Halfway between the two pages, the effect saved at index 2 turns every page about 40
        // degrees around Y, within the 0.5 tolerance.
        assertPagesTurnedAlike(workspace, 40f);

        // Turning looping off clears the transition from desktop and header pages alike.
        HomeSettingsManager settings = mLauncher.getLauncherHelper().getHomeSettingsManager();
        // Looping is on by default here, so the toggle below is a real change.
        assertTrue(settings.getHomeScreenLooping());
        settings.setHomeScreenLooping(false);
        // No scroll happens between the toggle and this check, so the reset to 0 comes from the
        // setter itself.
        assertPagesTurnedAlike(workspace, 0f);

        // Scrolling to page 0 first makes the next scrollTo a real change; View.scrollTo to the
        // same offset does nothing, so no transition would be computed.
        workspace.scrollTo(workspace.getScrollForPage(0), 0);
        workspace.scrollTo(workspace.getScrollForPage(0) + step / 2, 0);
        // With looping off, the effect still applies between pages 0 and 1, so the rotation is
        // back at 40.
        assertPagesTurnedAlike(workspace, 40f);
    }

    @Test
    public void speedTabPicksSpeed() {
        TabHost host = openTray();
        host.setCurrentTabByTag("speed");
        // idle lets the tab switch settle before the speed list's visibility is checked.
        idle();
        TransitionTray speeds = (TransitionTray) host.findViewById(R.id.tab_screen_transition_speed);
        assertEquals(View.VISIBLE, speeds.getVisibility());

        // Speed taps save their index the same way as effect taps, under their own key.
        tapItem(speeds, 1);
        assertEquals(1, mPrefs.getInt("screentransitionspeedindex", -1));

        // Index 3 is the custom entry: besides its index it sets screentransitioncustomset and
        // opens the popup read below.
        tapItem(speeds, 3);
        assertEquals(3, mPrefs.getInt("screentransitionspeedindex", -1));
        assertTrue(mPrefs.getBoolean("screentransitioncustomset", false));

        // The custom entry opens the speed popup; its bar at 80 stores 100 + 0.2 * 500 ms.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        SeekBar bar = (SeekBar) popup.getContentView().findViewById(R.id.screen_transition_popup_seekbar);
        bar.setProgress(80);
        // idle runs any work that the bar change posts before the stored speed is read.
        idle();
        assertEquals(200, mPrefs.getInt("screentransitioncustomspeed", -1));
    }

    /** Landscape stacks four effects a page: the saved fifth one opens on page 2, at the top. */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
    public void trayOpensOnThePageOfTheSavedEffect() {
        // commit() writes synchronously, so the tray already sees index 4 when it opens.
        mPrefs.edit().putInt("screentransitioneffectindex", 4).commit();
        TransitionTray effects = (TransitionTray) openTray().findViewById(R.id.tab_screen_transition_effect);
        View saved = effects.getArrImageController().get(4);
        assertTrue(saved.isSelected());
        // A top of at least 0 and a bottom within the tray's height mean the item is fully on
        // screen, not scrolled past.
        assertTrue(saved.getTop() >= 0 && saved.getBottom() <= effects.getHeight());
    }

    /** Each desktop page has the Y rotation; its header page has the desktop page's transform. */
    private static void assertPagesTurnedAlike(Workspace workspace, float rotationY) {
        for (int i = 0; i < workspace.getPageCount(); i++) {
            View desktop = workspace.getPageAt(i);
            // getPageAt(i, true) gives the header page paired with desktop page i; each desktop
            // page must have one.
            View header = workspace.getPageAt(i, true);
            assertNotNull(header);
            // Only the desktop rotation is held to the expected value, within half a degree; the
            // header's values must then match the desktop's exactly.
            assertEquals("page " + i, rotationY, desktop.getRotationY(), 0.5f);
            assertEquals(desktop.getRotationY(), header.getRotationY(), 0f);
            assertEquals(desktop.getRotationX(), header.getRotationX(), 0f);
            assertEquals(desktop.getRotation(), header.getRotation(), 0f);
            assertEquals(desktop.getScaleX(), header.getScaleX(), 0f);
            assertEquals(desktop.getScaleY(), header.getScaleY(), 0f);
            assertEquals(desktop.getTranslationX(), header.getTranslationX(), 0f);
            assertEquals(desktop.getTranslationY(), header.getTranslationY(), 0f);
            assertEquals(desktop.getPivotX(), header.getPivotX(), 0f);
            assertEquals(desktop.getPivotY(), header.getPivotY(), 0f);
            // Camera distance alone gets a small tolerance; every other property must be equal.
            assertEquals(desktop.getCameraDistance(), header.getCameraDistance(), 0.01f);
            // The pages are CellLayouts, and the alpha of their child container must match as
            // well.
            assertEquals(((CellLayout) desktop).getShortcutsAndWidgets().getAlpha(),
                    ((CellLayout) header).getShortcutsAndWidgets().getAlpha(), 0f);
        }
    }

    /** Menu key → HomeSettings, answered as its transition-effect entry does. */
    private TabHost openTray() {
        // The menu key does not show the tray itself; it starts HomeSettings, whose intent is
        // taken from the shadow below.
        mLauncher.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ShadowActivity shadow = shadowOf(mLauncher);
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(HomeSettings.class.getName(), settings.getComponent().getClassName());
        // The launcher receives the settings result as if the transition entry were picked, and it
        // builds the tray on this result.
        shadow.receiveResult(settings, Launcher.RESULT_SHOW_TRANSITION_EFFECT, new Intent());
        idle();
        View effects = mLauncher.getWindow().getDecorView().findViewById(R.id.tab_screen_transition_effect);
        assertNotNull(effects);
        // Walks up from the effect list to its nearest TabHost ancestor, which the tests then
        // drive.
        View host = effects;
        while (!(host instanceof TabHost)) {
            host = (View) host.getParent();
        }
        return (TabHost) host;
    }

    /** A short press on the item; the tray is its touch listener and calls onClick on the up. */
    private void tapItem(TransitionTray tray, int index) {
        View item = tray.getArrImageController().get(index);
        long t = SystemClock.uptimeMillis();
        // DOWN and UP share the down time t, and the UP comes 50 ms later, which keeps it a short
        // press at a point inside the item.
        item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        item.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
    }

    private static void idle() {
        // Advances the main looper's clock by one second and runs whatever falls due, so posted
        // work and short animations finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
