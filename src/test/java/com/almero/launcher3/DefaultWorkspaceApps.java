/*
 * Registers, in Robolectric's shadow package manager, each activity listed in ACTIVITIES with a
 * MAIN/LAUNCHER intent filter, along with the one widget receiver. The launcher then finds them
 * when it resolves its default workspace. Callers pass class names to leave some of them out,
 * which lets a test run with an app or the widget absent.
 */
package com.almero.launcher3;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowPackageManager;

/** Installs the apps res/xml/default_workspace.xml names into Robolectric's package manager. */
final class DefaultWorkspaceApps {
    /** Every activity of the default workspace, in the file's order (package, class, label). */
    static final String[][] ACTIVITIES = {
        { "com.android.settings", "com.android.settings.Settings", "Settings" },
        { "com.android.camera", "com.android.camera.Camera", "Camera" },
        { "com.android.gallery3d", "com.android.gallery3d.app.GalleryActivity", "Gallery" },
        { "com.android.calendar", "com.android.calendar.AllInOneActivity", "Calendar" },
        { "com.android.calculator2", "com.android.calculator2.Calculator", "Calculator" },
        { "com.android.deskclock", "com.android.deskclock.DeskClock", "Clock" },
        { "com.android.soundrecorder", "com.android.soundrecorder.SoundRecorder", "Sound Recorder" },
        { "com.android.email", "com.android.email.activity.Welcome", "Email" },
        { "com.android.dialer", "com.android.dialer.DialtactsActivity", "Phone" },
        { "com.android.contacts", "com.android.contacts.ContactsActivity", "Contacts" },
        { "com.android.mms", "com.android.mms.ui.ConversationList", "Messaging" },
        { "com.android.browser", "com.android.browser.BrowserActivity", "Browser" },
    };
    /**
     * The widget is skipped by its class name, the same way activities are.
     */
    static final ComponentName WIDGET = new ComponentName("com.android.deskclock",
            "com.android.alarmclock.AnalogAppWidgetProvider");

    /**
     * Only static members, so no instance is made.
     */
    private DefaultWorkspaceApps() {
    }

    /** Installs every activity (launchable) and the widget receiver, except the named classes. */
    static void install(Context context, String... skippedClasses) {
        // Names are matched against the class column, not the package: passing
        // "com.android.camera.Camera" leaves Camera out and keeps every other entry.
        List<String> skipped = Arrays.asList(skippedClasses);
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        for (String[] activity : ACTIVITIES) {
            if (skipped.contains(activity[1])) {
                continue;
            }
            ComponentName cn = new ComponentName(activity[0], activity[1]);
            // The activity is added only when absent, but the filter below is added on every call.
            pm.addActivityIfNotPresent(cn);
            // Without MAIN and LAUNCHER the activity would not match a launcher-intent query and
            // would not count as launchable.
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(cn, filter);
        }
        if (!skipped.contains(WIDGET.getClassName())) {
            pm.addReceiverIfNotPresent(WIDGET);
        }
    }
}
