package com.almero.launcher3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

public class PreloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final LauncherProvider provider = LauncherAppState.getLauncherProvider();
        // With no provider available, the broadcast is ignored.
        if (provider == null) {
            return;
        }
        
        // read the custom workspace file resource name and id from the extra.
        final int workspaceResId;

        final String workspaceName =
                intent.getStringExtra("com.almero.launcher3.action.EXTRA_WORKSPACE_NAME");

        if (!TextUtils.isEmpty(workspaceName)) {
            // get the workspace resource id from the name
            workspaceResId = context.getResources().getIdentifier(
                workspaceName,
                "xml",
                "com.almero.launcher3");
        } else {
            workspaceResId = 0;
        }

        // load the custom workspace if requested.
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... unused) {
                provider.loadDefaultFavoritesIfNecessary(workspaceResId);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
      
    }
    
}
