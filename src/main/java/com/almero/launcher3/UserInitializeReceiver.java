/*
 * Broadcast receiver whose onReceive ignores the given context and intent and does nothing.
 */
package com.almero.launcher3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UserInitializeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
}
