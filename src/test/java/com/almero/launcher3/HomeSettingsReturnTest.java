/*
 * Drives a running Launcher through its settings screens and checks that each saved change shows
 * when the user comes back. Every test opens HomeSettings with MENU and builds the started
 * activity from the captured intent. Preferences are changed by calling its listener methods
 * directly. The finished screen's result code is then handed back to the launcher by hand, because
 * no system is there to route it. Sub-screens (the hotseat style chooser and the label editor) are
 * chained the same way: their result goes to HomeSettings first, and HomeSettings' result goes to
 * the launcher.
 */
package com.almero.launcher3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import com.almero.launcher3.LauncherSettings.Favorites;

/**
 * What HomeSettings and its sub-screens save reaches the running launcher when the user
 * comes back, with BACK or with a result, without a restart (a new grid restarts it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class HomeSettingsReturnTest {
    /**
     * Kept so that awaitRecreated can return the new Launcher after a grid or label change
     * restarts the activity.
     */
    private ActivityController<Launcher> controller;
    /**
     * Reassigned after each restart; every helper reads this field, so it always acts on the
     * current instance.
     */
    private Launcher launcher;
    /**
     * Set by openSettings and read by deliver; a second openSettings overwrites it, so a result
     * must be delivered before settings are opened again.
     */
    private IntentForResult request;

    @Before
    public void setUp() throws Exception {
        // Each test starts on a fresh launcher.
        controller = LauncherHost.start();
        launcher = controller.get();
    }

    @Test
    public void switchesLeftWithBack_lockLocatorAndRotationTakeEffect() {
        // Baseline before any change: the indicator is shown and the orientation is fixed, so the
        // later asserts show that the switches had an effect.
        assertEquals(View.VISIBLE, launcher.getWorkspace().getPageIndicator().getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, launcher.getRequestedOrientation());

        HomeSettings settings = openSettings();
        // All three changes are made in one visit and must reach the launcher through a single
        // BACK return.
        toggle(settings, "display_locator");
        toggle(settings, "home_screen_items_lock_switch");
        toggle(settings, "auto_screen_rotation_switch");
        back(settings);

        assertEquals(View.INVISIBLE, launcher.getWorkspace().getPageIndicator().getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, launcher.getRequestedOrientation());
        // The icon at cell (1, 3) of screen 0 serves as the drag target for the lock check.
        View camera = launcher.getCellLayout(Favorites.CONTAINER_DESKTOP, 0).getVisibleChildAt(1, 3, null);
        assertFalse("a locked home screen refuses the drag", launcher.onLongClick(camera));
        // The lock image appears on the home screen while the lock is on.
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.screen_lock_image).getVisibility());

        // Changing the lock switch a second time frees the same icon, so its long click is
        // accepted again.
        settings = openSettings();
        toggle(settings, "home_screen_items_lock_switch");
        back(settings);
        assertTrue(launcher.onLongClick(camera));
    }

    @Test
    public void loopingListLeftWithBack_swipeBeforePageZeroReachesTheLastPage() {
        Workspace workspace = launcher.getWorkspace();
        HomeSettings settings = openSettings();
        toggle(settings, "screen_looping_switch");          // on by default: now off
        back(settings);
        // Drags toward the page before page 0; with looping off, the workspace must stay on page
        // 0.
        LauncherHost.swipe(launcher, 100, 900, 500, 500);
        assertEquals(0, workspace.getCurrentPage());

        settings = openSettings();
        toggle(settings, "screen_looping_switch");          // on again: the list asks where
        // Turning looping back on raises a list dialog; item 1 is picked, and BACK must still
        // carry the choice.
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        list.getListView().performItemClick(null, 1, 1);     // home screen only
        back(settings);
        LauncherHost.swipe(launcher, 100, 900, 500, 500);
        assertEquals(workspace.getPageCount() - 1, workspace.getCurrentPage());
        // Checking scrollX as well as the page index shows the workspace really scrolled to the
        // last page, not only that it changed its index.
        assertEquals(workspace.getScrollForPage(workspace.getPageCount() - 1), workspace.getScrollX());
        LauncherHost.swipe(launcher, 900, 100, 500, 500);    // and on from the last page to the first
        assertEquals(0, workspace.getCurrentPage());
    }

    @Test
    public void gridListPick_restartsOnTheNewGridAndSavesTheHotseat() throws Exception {
        // The starting grid has four columns per desktop page.
        assertEquals(4, launcher.getCellLayout(Favorites.CONTAINER_DESKTOP, 0).getCountX());
        HomeSettings settings = openSettings();
        // The grid pick finishes HomeSettings by itself, without BACK, as the next assert checks.
        settings.onPreferenceClick(settings.findPreference("home_screen_grid_style"));
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        list.getListView().performItemClick(null, 1, 1);     // the dense grid
        assertTrue(settings.isFinishing());
        deliver(settings);

        // The grid change recreates the launcher; the new instance replaces the field so that
        // later lookups use it.
        launcher = LauncherHost.awaitRecreated(controller, launcher);
        assertEquals(5, launcher.getCellLayout(Favorites.CONTAINER_DESKTOP, 0).getCountX());
        // The hotseat snapshot is written to restore_f.xml in the app's files directory before the
        // restart.
        String saved = new String(java.nio.file.Files.readAllBytes(
                new java.io.File(launcher.getFilesDir(), "restore_f.xml").toPath()));
        // The snapshot is the hotseat as it was, not the seeded table (com.almero.app.mms).
        assertTrue(saved, saved.contains("com.android.mms.ui.ConversationList"));
        assertFalse(saved, saved.contains("com.almero.app.mms"));
    }

    @Test
    public void hotseatStylePicked_hotseatTakesThatBackground() {
        // The hotseat view stays the same object across style changes, so its background can be
        // read again after each pick.
        View hotseat = launcher.getHotseat();
        assertNotNull(hotseat.getBackground());               // 0: transparent

        pickHotseatStyle(R.id.SelectHotseatBGStyleImage4);    // 3: translucent
        // The constant states are compared because each getDrawable call returns a new Drawable; a
        // shared state shows that the same resource is in use.
        assertEquals(launcher.getResources().getDrawable(R.drawable.hotseat_bg_translucent, null)
                .getConstantState(), hotseat.getBackground().getConstantState());

        pickHotseatStyle(R.id.SelectHotseatBGStyleImage3);    // 2: none
        // Style "none" leaves no background at all, unlike the transparent style, which still sets
        // a drawable.
        assertNull(hotseat.getBackground());
    }

    @Test
    public void labelEditorApplied_colourOnHomeAndFolderLabels_andInTheDrawerAsTheOptionSays() throws Exception {
        // The arguments are the shown parts, the colour slot index, the spinner position and the
        // shadow switch; each call restarts the launcher, so the labels are looked up anew
        // afterwards.
        applyLabels(R.id.icon_and_label, 3, 0, false);        // red, home screen and apps
        assertEquals(0xFFFF0008, homeLabel().getCurrentTextColor());
        assertEquals(0xFFFF0008, drawerLabel().getCurrentTextColor());
        assertEquals(0xFFFF0008, folderLabel().getCurrentTextColor());
        // Recolouring must leave the folder's title text untouched.
        assertEquals("Tools", folderLabel().getText().toString());

        applyLabels(R.id.only_label, 5, 1, true);             // label only in blue, no shadow, home screen only
        assertTrue(((ShortcutIcon) homeLabel().getParent()).isTextIcon());
        assertEquals(0xFF005ED2, homeLabel().getCurrentTextColor());
        assertEquals(0xFF005ED2, folderLabel().getCurrentTextColor());
        assertEquals(0f, folderLabel().getShadowRadius(), 0f);
        assertEquals("Tools", folderLabel().getText().toString());
        // With the home-screen-only option, the drawer keeps a colour of its own.
        assertTrue(drawerLabel().getCurrentTextColor() != 0xFF005ED2);
        assertEquals(((AppInfo) drawerLabel().getTag()).title, drawerLabel().getText().toString());

        applyLabels(R.id.only_label, 5, 2, false);            // the same, apps only
        assertFalse(((ShortcutIcon) homeLabel().getParent()).isTextIcon());
        // Once the option excludes the home screen, its labels return to the layout's default
        // shadow radius of 4.
        assertEquals(4f, homeLabel().getShadowRadius(), 0f);  // the layout's own colour and shadow
        assertEquals(0xFFFFFFFF, folderLabel().getCurrentTextColor());
        assertEquals(4f, folderLabel().getShadowRadius(), 0f);
        TextView app = drawerLabel();                         // the title drawn as the icon, no label
        assertEquals("", app.getText().toString());
        // The drawer's top compound drawable is a new bitmap, not the app's cached icon bitmap,
        // since the title is drawn in its place.
        assertNotSame(((AppInfo) app.getTag()).geticonBitmap(),
                ((FastBitmapDrawable) app.getCompoundDrawables()[1]).getBitmap());

        applyLabels(R.id.only_icon, 5, 0, false);             // icon only: the folder shows no label
        // With icons only, even the folder loses its title text.
        assertEquals("", folderLabel().getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void labelEditorPalette_theStripColourUnderTheThumbIsTheColourPicked() {
        Activity editor = openSub(openSettings(), "icon_label", HomeSettingsChangeIconLabelInfo.class);
        editor.findViewById(R.id.default_color_selecter_group).findViewById(7).performClick();  // the picker
        // Idling lets the palette be laid out before its size is used for the bitmap.
        idle();
        ColorPalette palette = editor.findViewById(R.id.palette);
        Bitmap shown = Bitmap.createBitmap(palette.getWidth(), palette.getHeight(), Bitmap.Config.ARGB_8888);
        // The strip is captured as shown before the touch moves the thumb.
        palette.draw(new Canvas(shown));
        // A quarter along the strip (30 px margin, 720 px wide, 516 px down, 72 px high), off the thumb.
        int x = 30 + 720 / 4, y = 516 + 36;
        // A DOWN followed by an UP at the same point forms one tap.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            palette.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        // The picked colour is read from the preview label shortcut1.
        int picked = ((TextView) editor.findViewById(R.id.shortcut1)).getCurrentTextColor();
        int under = shown.getPixel(x, y);
        assertTrue(Integer.toHexString(picked) + " vs " + Integer.toHexString(under),
                Math.abs(Color.red(picked) - Color.red(under)) <= 4);
    }

    // ---- steps

    /** MENU starts HomeSettings for a result; it is created as Android would. */
    private HomeSettings openSettings() {
        // Both DOWN and UP are sent, as a real key press delivers them.
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        // Idling runs the work the key press posted, including the activity start.
        idle();
        request = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(HomeSettings.class.getName(), request.intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, as a real launch would.
        return Robolectric.buildActivity(HomeSettings.class, request.intent).setup().get();
    }

    /** A tap on the switch: the preference asks its listener, HomeSettings, to save the change. */
    private static void toggle(HomeSettings settings, String key) {
        Preference switchPref = settings.findPreference(key);
        // The value passed is always TRUE; the listener must return true, meaning it accepted the
        // change.
        assertTrue(settings.onPreferenceChange(switchPref, Boolean.TRUE));
    }

    private void back(HomeSettings settings) {
        settings.onBackPressed();
        // BACK leaves RESULT_CANCELED, so the launcher has to apply the saved changes even on a
        // cancelled result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        deliver(settings);
    }

    /** The finished screen's result goes back to the activity that started it. */
    private void deliver(Activity finished) {
        // Only a finishing screen has a result to pass on.
        assertTrue(finished.isFinishing());
        ShadowActivity shadow = shadowOf(finished);
        // Answers the request stored by openSettings with the screen's code and data.
        shadowOf(launcher).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        // Idling lets the launcher handle the result and run any restart it posts.
        idle();
    }

    /** HomeSettings' launcher-bar entry opens the chooser; its tile's result comes back through it. */
    private void pickHotseatStyle(int tileId) {
        HomeSettings settings = openSettings();
        Activity chooser = openSub(settings, "launcher_bar_style", HomeSettingsSelectHotseatBGStyle.class);
        // Clicking a tile is enough to finish the chooser; finishSub asserts that.
        chooser.findViewById(tileId).performClick();
        finishSub(settings, chooser);
    }

    /**
     * The label editor: the shown parts, a colour slot, the apply option (as a user can: its spinner
     * is locked in icon-and-label mode), the shadow switch if asked, then apply; the launcher restarts.
     */
    private void applyLabels(int shownParts, int slot, int applyOption, boolean toggleShadow) throws Exception {
        HomeSettings settings = openSettings();
        Activity editor = openSub(settings, "icon_label", HomeSettingsChangeIconLabelInfo.class);
        editor.findViewById(shownParts).performClick();
        editor.findViewById(R.id.default_color_selecter_group).findViewById(slot).performClick();
        android.widget.Spinner spinner = editor.findViewById(R.id.home_settings_change_icon_label_apply_option_spinner);
        // A disabled spinner must already sit on the wanted option, as a user could not move it;
        // the selection is then set anyway.
        assertTrue(spinner.isEnabled() || spinner.getSelectedItemPosition() == applyOption);
        spinner.setSelection(applyOption);
        if (toggleShadow) {
            editor.findViewById(R.id.icon_label_shadow_btn).performClick();
        }
        // Idling lets the editor's click and selection handlers run before apply.
        idle();
        editor.findViewById(R.id.apply).performClick();
        finishSub(settings, editor);
        // Apply restarts the launcher, so the field is replaced with the new instance.
        launcher = LauncherHost.awaitRecreated(controller, launcher);
    }

    private <T extends Activity> T openSub(HomeSettings settings, String key, Class<T> cls) {
        // Clicking the preference starts the sub-screen for a result from HomeSettings.
        settings.onPreferenceClick(settings.findPreference(key));
        IntentForResult sub = shadowOf(settings).getNextStartedActivityForResult();
        // Checks that the key opened the expected screen before it is built.
        assertEquals(cls.getName(), sub.intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, sub.intent).setup().get();
    }

    private void finishSub(HomeSettings settings, Activity sub) {
        assertTrue(sub.isFinishing());
        ShadowActivity shadow = shadowOf(sub);
        // The first hop returns the sub-screen's result to HomeSettings; deliver then requires
        // HomeSettings to be finishing and forwards its own result to the launcher.
        shadowOf(settings).receiveResult(sub.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        deliver(settings);
    }

    private TextView homeLabel() {
        // The same cell that the lock test treats as the camera icon.
        View camera = launcher.getCellLayout(Favorites.CONTAINER_DESKTOP, 0).getVisibleChildAt(1, 3, null);
        return camera.findViewById(R.id.icon_title);
    }

    private TextView folderLabel() {
        // Cell (0, 3) on screen 1 holds the folder whose title is checked as "Tools".
        return launcher.getCellLayout(Favorites.CONTAINER_DESKTOP, 1).getVisibleChildAt(0, 3, null)
                .findViewById(R.id.icon_title);
    }

    /** The first app label on the drawer's first page. */
    private TextView drawerLabel() {
        AppsCustomizePagedView apps = launcher.findViewById(R.id.apps_customize_pane_content);
        android.view.ViewGroup page = (android.view.ViewGroup) apps.getPageAt(0);
        for (int i = 0; i < page.getChildCount(); i++) {
            // Only an icon that carries an AppInfo tag counts; other children of the page are
            // skipped.
            if (page.getChildAt(i) instanceof PagedViewIcon && page.getChildAt(i).getTag() instanceof AppInfo) {
                return (TextView) page.getChildAt(i);
            }
        }
        // Fails loudly rather than returning null when the page has no app icon.
        throw new AssertionError("no app on the drawer's first page");
    }

    private static void idle() {
        // Advances the main looper by 2 s, so tasks delayed within that window also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
