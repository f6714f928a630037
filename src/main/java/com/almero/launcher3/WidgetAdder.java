/*
 * An Activity subclass that adds no members or behaviour.
 */
package com.almero.launcher3;

import android.app.Activity;

public class WidgetAdder extends Activity {

}
