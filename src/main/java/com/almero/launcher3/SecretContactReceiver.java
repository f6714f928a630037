/*
 * Listens for broadcasts that move contacts between the secret and normal lists and mirrors each
 * change into the launcher's secret-contact preferences through LauncherHelper. A static flag lets
 * one broadcast be skipped: while it is set, the next call only clears it.
 */
package com.almero.launcher3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;

public class SecretContactReceiver extends BroadcastReceiver {

    /**
     * Set from outside this class; each time it is true, exactly one following broadcast is
     * ignored before normal handling resumes.
     */
    public static boolean isSourceReceiverProessedAlready = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        if(isSourceReceiverProessedAlready == false) {

            String action = intent.getAction();

            // Defaults to true, so any action other than the normal-contact one is handled as a
            // move into the secret list.
            boolean secretAction = true;
            if ("com.android.contacts.MOVE_SECRET_CONTACT".equals(action)) {
                secretAction = true;
            } else if ("com.android.contacts.MOVE_NORMAL_CONTACT".equals(action)) {
                secretAction = false;
            }

            ArrayList<Uri> uriList = intent.getParcelableArrayListExtra("lookupUri");
            // A missing or empty lookupUri list leaves the preferences unchanged.
            if (uriList != null && uriList.size() > 0) {
                SharedPreferences pref = context.getSharedPreferences("launcher.secret.contact_list.preferences", 0);
                LauncherHelper.updateSecretContactListPref(secretAction, uriList, pref);
            }
        }else {
            isSourceReceiverProessedAlready = false;
        }
    }
}
