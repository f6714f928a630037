/*
 * Activity subclass that declares nothing, so everything comes from Activity itself.
 */
package com.almero.launcher3;

import android.app.Activity;

public class ToggleWeightWatcher extends Activity {
}
