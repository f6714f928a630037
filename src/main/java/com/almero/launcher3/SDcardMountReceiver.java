package com.almero.launcher3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

/**
 * Tracks whether a removable SD card is mounted. Until a media broadcast arrives the state is
 * read from Environment; afterwards the last broadcast decides.
 */
public class SDcardMountReceiver extends BroadcastReceiver {
    private static Boolean sMounted = null;

    public static boolean isSdcardEnable() {
        if (sMounted != null) {
            return sMounted;
        }
        return Environment.isExternalStorageRemovable()
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            // The built-in primary storage is no SD card.
            if (!isPrimaryBuiltIn(intent)) {
                sMounted = true;
            }
        } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action) || Intent.ACTION_MEDIA_REMOVED.equals(action)
                || Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action) || Intent.ACTION_MEDIA_EJECT.equals(action)) {
            if (!isPrimaryBuiltIn(intent)) {
                sMounted = false;
            }
        }
    }

    private static boolean isPrimaryBuiltIn(Intent intent) {
        String path = (intent.getData() != null) ? intent.getData().getPath() : null;
        return path != null && !Environment.isExternalStorageRemovable()
                && path.equals(Environment.getExternalStorageDirectory().getPath());
    }
}
