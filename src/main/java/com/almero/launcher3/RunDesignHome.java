/*
 * Handles a launch intent carrying a data URI and forwards it into a design-home import flow, but
 * only when the launcher is already loaded and some page has room for a design-home block.
 * onCreate checks the live launcher and free space, then starts an external import/export activity
 * with request code 10. onActivityResult takes the returned group index and passes it to
 * addWidgetInHomeScreen. That method re-checks free space and sends the group to the Launcher
 * activity. Each failure path ends in a dialog or in finishing this activity.
 */
package com.almero.launcher3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class RunDesignHome extends Activity{

    private final String TAG = "RunDesignHome";
    private final boolean LOGD = false;
    /**
     * Set in onCreate when the app-state singleton exists and already holds a Launcher; it decides
     * between the import flow and the not-ready dialog.
     */
    private boolean isVegaHomeRunning = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri uri = intent.getData();

        // May be null, which is checked here and again below, so a process without loaded launcher
        // state falls through to the not-ready dialog.
        LauncherAppState las = LauncherAppState.getInstanceNoCreate();
        if ( las != null && las.getLauncher() != null )
            isVegaHomeRunning = true;

        // A non-null bundle means the activity is being recreated, for example after rotation;
        // skipping the block then keeps a second dialog or a second import activity from starting.
        if(savedInstanceState == null) {
            if (isVegaHomeRunning) {
                if ( las != null ) {
                    Launcher launcher = las.getLauncher();
                    if ( launcher != null ) {
                        boolean dropEnabled = false;
                        // The grid size checked for free space is either the fixed design-home
                        // constants or the workspace's current cell counts, which getCellCountXY
                        // writes into cellXY as [columns, rows].
                        if (Launcher.USE_CUSTOM_GRID) {
                            dropEnabled = launcher.getLauncherHelper().checkDropEnabledForAllPage(Workspace.DESIGN_HOME_CELL_COUNT_X, Workspace.DESIGN_HOME_CELL_COUNT_Y, null, true);
                        } else {
                            int[] cellXY = new int[2];
                            WorkspaceHelper.getCellCountXY(cellXY);
                            dropEnabled = launcher.getLauncherHelper().checkDropEnabledForAllPage(cellXY[0], cellXY[1], null, true);
                        }
                        // When no page has room for the block, the user gets the no-empty-page
                        // dialog instead of the import screen.
                        if ( dropEnabled )
                            startDesignHomeImportActivity(uri);
                        else
                            createEmptyPageExistDialog();
                    }
                }
            } else {
                createVegaHomeIsLaunchingDialog();
            }
        }
    }

    /**
     * Both buttons and cancellation (back or outside touch) finish the activity, so it never stays
     * open behind the dialog.
     */
    private void createVegaHomeIsLaunchingDialog(){
        AlertDialog.Builder infoDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.runDesignHome_IsLauncingTitle)
                .setMessage(R.string.runDesignHome_IsLauncing)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        RunDesignHome.this.finish();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RunDesignHome.this.finish();
                    }
                });
        AlertDialog dialog = infoDialog.create();
        dialog.show();
    }

    private void createEmptyPageExistDialog(){
        AlertDialog.Builder infoDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.runDesignHome_IsLauncingTitle)
                .setMessage(R.string.runDesignHome_NoEmptyPage)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        RunDesignHome.this.finish();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RunDesignHome.this.finish();
                    }
                });
        AlertDialog dialog = infoDialog.create();
        dialog.show();
    }

    /**
     * Targets the import/export activity by explicit component and passes MODE 1 and the original
     * URI. Request code 10 must match the check in onActivityResult. If that package is not
     * installed, the exception is logged and the activity finishes.
     */
    private void startDesignHomeImportActivity(Uri uri){
        Intent intent_dh = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        intent_dh.putExtra("MODE", 1);
        intent_dh.putExtra("RUNDESIGNHOMEURI", uri);
        intent_dh.setComponent(new ComponentName("com.almero.homedeco", "com.almero.homedeco.paneleditor.PanelImportExportActivity"));
        try {
            startActivityForResult(intent_dh, 10);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "startActivity error intent = " + intent_dh);
            finish();
        }
    }

    /**
     * Called after the import returns; -1 means no group was chosen. Free space is checked again
     * because the workspace may have changed while the import screen was open. On success,
     * all-apps is closed and an explicit intent carries the group id and file path (null from
     * onActivityResult) to the Launcher. The activity then finishes even if that start failed.
     */
    private void addWidgetInHomeScreen(int groupId, String filePath){
        if( groupId != -1 ){
            LauncherAppState las = LauncherAppState.getInstanceNoCreate();
            if ( las != null ) {
                Launcher launcher = las.getLauncher();
                if ( launcher != null ) {
                    boolean dropEnabled = false;
                    if (Launcher.USE_CUSTOM_GRID) {
                        dropEnabled = launcher.getLauncherHelper().checkDropEnabledForAllPage(Workspace.DESIGN_HOME_CELL_COUNT_X, Workspace.DESIGN_HOME_CELL_COUNT_Y, null, true);
                    } else {
                        int[] cellXY = new int[2];
                        WorkspaceHelper.getCellCountXY(cellXY);
                        dropEnabled = launcher.getLauncherHelper().checkDropEnabledForAllPage(cellXY[0], cellXY[1], null, true);
                    }
                    if ( dropEnabled ) {
                        if( launcher.isAllAppsVisible()) {
                            launcher.showWorkspace(false);
                        }
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.almero.launcher3", "com.almero.launcher3.Launcher"));
                        intent.putExtra("DESIGNHOME_GROUPID", groupId);
                        intent.putExtra("filePath", filePath);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.d(TAG, "startActivity error intent = " + intent);
                        }
                        finish();
                    }else{
                        createEmptyPageExistDialog();
                    }
                }
            }
        }
    }


    /**
     * Only request 10 is handled. A cancelled or failed result finishes at once. An OK result with
     * no group_index yields -1, which addWidgetInHomeScreen ignores, so the activity is finished
     * here instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                int groupId = data.getIntExtra("group_index", -1);
                addWidgetInHomeScreen(groupId, null);
                if (groupId == -1) {
                    finish();
                }
            } else {
                finish();
            }
        }
    }
}
