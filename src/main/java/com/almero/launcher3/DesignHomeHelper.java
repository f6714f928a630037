/*
 * Launches design-list, editor, import/export and store activities through intents, and forwards
 * broadcasts about saved designs and widget areas to DesignFileDb, DecoDb or the launcher. The
 * import/export menu depends on the saved and downloaded design counts and on whether a home
 * widget is on screen. Each menu entry first checks free internal storage. It then clears the menu
 * through removeListDialog and starts an activity. Export may first show a storage-choice dialog,
 * whose selection is kept in mChoiceIndex until its positive button reads it.
 */
package com.almero.launcher3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.StatFs;

import java.util.ArrayList;

public class DesignHomeHelper {
   private Launcher mLauncher;
   private LauncherHelper mLauncherHelper;

   private Dialog mStorageDialog;
   /**
    * Position picked in the storage single-choice list: 0 exports internally, 1 externally. It is
    * reset to 0 each time that dialog is built, to match the preselected item.
    */
   private int mChoiceIndex;
   /**
    * Extra keys read from the UPDATE and SAVE_COMPLETE broadcasts handled by DesignHomeReceiver.
    */
   private final String DESIGN_FILE_LIST_DB_KEY = "design_file_db_mode";
   private final String DESIGN_FILE_LIST_DATA_NAME_KEY = "design_file_data_name";
   private final String DESIGN_FILE_LIST_DATA_GROUP_KEY = "design_file_data_group";
   private final String DESIGN_FILE_UPDATE_GROUPID_KEY = "design_file_update_groupid";
   /**
    * Count used by checkFreeInternalMemroy in mode 1, so that mode needs more than 5 * 10 = 50 MB
    * free.
    */
   private final int DESIGN_FILE_UPLOAD_MAX_COUNT = 5;
   /**
    * Example: a check for 3 files needs more than 30 MB free.
    */
   private final int DESIGN_FILE_MAX_SIZE = 10; //free internal memory required per file, in MB

   /**
    * Created once in the constructor and handed out by getDesignHomeReceiver, so the same instance
    * can be registered and later unregistered.
    */
   private final BroadcastReceiver mDesignHomeReceiver;

   public enum DesignFileListState {
       ADD,
       SAVED,
       UPDATE,
       UPDATE_NEW,
       DELETED
   }

   /**
    * The launcher must be non-null here, because its helper is fetched at once and later used by
    * getMyHomeTrayIndex.
    */
   DesignHomeHelper(Launcher launcher) {
       mLauncher = launcher;
       mLauncherHelper = mLauncher.getLauncherHelper();
       mDesignHomeReceiver = new DesignHomeReceiver();
   }

   /**
    * Targets a fixed component in another package with MODE 2 and ImportMode 1. Nothing starts
    * when launcher is null.
    */
   public void startDesignHomeImportActivity(Launcher launcher) {
       Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

       intent.putExtra("MODE", 2);
       intent.putExtra("ImportMode", 1);
       intent.setComponent(new ComponentName("com.almero.homedeco", "com.almero.homedeco.paneleditor.PanelImportExportActivity"));
       if (launcher != null) {
           launcher.startActivity(intent);
       }
   }

   /**
    * Opens the tabbed design list at offset idx for a result under REQUEST_DESIGN_FILE_LIST. The
    * transition is overridden right after the start so it applies to that launch.
    */
   public void startDesignFileListActivity(Launcher launcher, int idx) {
       int[] xy = new int[2];
       WorkspaceHelper.getCellCountXY(xy);
       Intent dintent = new Intent("com.almero.homedeco.designfilelist.action.TAB_VIEW");
       dintent.putExtra("design_list_offset", idx);
       Utilities.startActivityForResultSafely(launcher, dintent, Launcher.REQUEST_DESIGN_FILE_LIST);
       if (launcher != null){
           launcher.overridePendingTransition(R.anim.design_contents_in, R.anim.design_contents_hold);
       }
   }

   /**
    * Nothing is launched when mLauncher is null.
    */
   public void startAppsPlay() {
       Intent oIntent = new Intent("com.almero.app.appsplay.action.VIEW");
       oIntent.putExtra("ENTRY_TYPE", 5);
       if (mLauncher != null) {
           mLauncher.startActivity(oIntent);
       }
   }

   /**
    * The four MULTI_VIEW launchers share the action and FLAG_ACTIVITY_CLEAR_TASK and differ by
    * multi_mode: 1 here, 2 export, 3 delete, 4 import.
    */
   public void uploadOnAppsPlay(Activity activity) {
       Intent intent = new Intent("com.almero.homedeco.designfilelist.action.MULTI_VIEW");
       intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
       intent.putExtra("multi_mode", 1);
       activity.startActivity(intent);
   }

   public void startDesignFileListDelete(Activity activity) {
       Intent intent = new Intent("com.almero.homedeco.designfilelist.action.MULTI_VIEW");
       intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
       intent.putExtra("multi_mode", 3);
       // multi_call carries the open tray tab, which is -1 when no known tab is showing.
       intent.putExtra("multi_call", getMyHomeTrayIndex());
       activity.startActivity(intent);
   }

   private void exportAsFiles(Activity activity, boolean externalStorage) {
       Intent intent = new Intent("com.almero.homedeco.designfilelist.action.MULTI_VIEW");
       intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
       intent.putExtra("multi_mode", 2);
       intent.putExtra("multi_call", getMyHomeTrayIndex());
       // true when the user picked the second storage entry in showSelectStorageDialog.
       intent.putExtra("export_storage", externalStorage);
       activity.startActivity(intent);
   }

   private void importHomeScreens(Activity activity) {
       Intent intent = new Intent("com.almero.homedeco.designfilelist.action.MULTI_VIEW");
       intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
       intent.putExtra("multi_mode", 4);
       activity.startActivity(intent);
   }
   
   public BroadcastReceiver getDesignHomeReceiver() {
       return mDesignHomeReceiver;
   }

   /**
    * Dispatches on the action string. Each branch checks its extras and returns silently when a
    * required value is missing or out of range.
    */
   private class DesignHomeReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          LauncherAppState app = LauncherAppState.getInstance();

          if (action.equals("com.almero.homedeco.action.UPDATE")) {
              int offset = intent.getIntExtra("design_list_offset", -1);
              int mode = intent.getIntExtra(DESIGN_FILE_LIST_DB_KEY, -1);
              ArrayList<String> uriArray = intent.getStringArrayListExtra(DESIGN_FILE_LIST_DATA_NAME_KEY);
              ArrayList<Integer> groupArray = intent.getIntegerArrayListExtra(DESIGN_FILE_LIST_DATA_GROUP_KEY);

              // Missing ints default to -1, so an absent or zero offset or mode drops the
              // broadcast, as does a missing name list.
              if (offset <= 0 || mode <= 0 || uriArray == null) {
                  return;
              }
              // Only mode 1 also requires the group list. Other positive modes pass groupArray to
              // processUpdateList even when it is null.
              if (mode == 1 && groupArray == null) {
                  return;
              }
              DesignFileDb designFileDb = app.getDesignFileDb();
              designFileDb.processUpdateList(offset, mode, uriArray, groupArray);
          }
          else if (action.equals("com.almero.homedeco.action.SAVE_COMPLETE")) {
              int groupId = intent.getIntExtra(DESIGN_FILE_UPDATE_GROUPID_KEY, -1);
              // Only group ids of 1000 or more are marked saved. The -1 default and smaller ids
              // are ignored.
              if (groupId >= 1000) {
                  DesignFileDb designFileDb = app.getDesignFileDb();
                  designFileDb.saveComplete(groupId);
              }
          }
          else if (action.equals("com.almero.homedeco.action.NEW_CONFIRM")) {
              DesignFileDb designFileDb = app.getDesignFileDb();
              int groupId = intent.getIntExtra("groupId", -1);
              // Unlike SAVE_COMPLETE, any positive group id is accepted here.
              if (groupId > 0) {
                  designFileDb.confirmNew(groupId);
              }
          }
          else if (action.equals("com.almero.homedeco.action.WIDGETAREA_CHANGED")) {
              DecoDb db = app.getDecoDb();
              if (db != null) {
                  int groupId = intent.getIntExtra("group_index", -1);
                  int widgetId = intent.getIntExtra("appWidgetId", -1);
                  String cellList = intent.getStringExtra("cell_list");
                  String changedCellList = intent.getStringExtra("changed_list");
                  // Runs before removeGroupItemsFromDb, so the group is still present in db when
                  // the changed cells are looked up.
                  handleWidgetAreaChanged(db, groupId, widgetId, changedCellList);
                  db.removeGroupItemsFromDb(groupId);
              }
          }
          else if (action.equals("com.almero.homedeco.action.DELETE_WIDGET")) {
              int widgetId = intent.getIntExtra("appWidgetId", -1);
              // The widget is deleted only for a positive id while a launcher is attached.
              if (widgetId > 0 && mLauncher != null) {
                  mLauncher.deleteAppWidgetById(widgetId, true);
              }
          }
          else if (action.equals("com.almero.homedeco.action.DELETE_DATA")) {
              // Clears the user data in both databases.
              clearDesignHomeDbAndRefreshTray();
          }
      }
   }

   /**
    * A widgetId of 0 also asks the editor to open its panel maker. The current wallpaper X offset
    * is passed, and Y is always 0.
    */
   public void startMyHomeEdit(int widgetId, ArrayList<LauncherAppWidgetInfo> infos) {
       if(mLauncher != null) {
       Intent intent = new Intent("com.almero.homedeco.myhomeeditor");
       if(widgetId == 0) {
           intent.putExtra("launch_panel_maker", true);
       }

       intent.putExtra("appWidgetId", widgetId);
       intent.putExtra("WallpaperOffsetX",
               mLauncher.getWorkspace().getWallpaperOffsets().getCurrX());
           intent.putExtra("WallpaperOffsetY", 0);

           if (infos != null) {
               String extraCellinfo = new String();
               for (LauncherAppWidgetInfo info : infos) {
                   if (info != null) {
                       // Each non-null widget adds "cellX/cellY/spanX/spanY " with a trailing
                       // space. For example, a widget at cell 1,2 spanning 4x2 adds "1/2/4/2 ".
                       extraCellinfo += info.cellX + "/"
                               + info.cellY + "/" + info.spanX + "/"
                               + info.spanY + " ";
                   }
               }
               // The extra is omitted when there were no non-null infos.
               if (extraCellinfo.length() > 0) {
                   intent.putExtra("widgetcellinfos", extraCellinfo);
               }
           }

       Utilities.startActivityForResultSafely(mLauncher, intent, Launcher.REQUEST_MYHOME_EDIT);
       // The pending transition and the scroll lock on new intents are both set after the start
       // call.
       mLauncher.setMyHomePendingTransition();

       mLauncher.setDisallowScrollOnNewIntent();
       }
    }

  /**
   * Start panelMaker
   */
  public void startPanelMaker() {
      // Builds the same editor intent that startMyHomeEdit builds for widget 0, adding
      // panel_call_from 2 and reporting under REQUEST_PANEL_MAKER. mLauncher must be non-null.
      Intent intent = new Intent("com.almero.homedeco.myhomeeditor");
      intent.putExtra("launch_panel_maker", true);
      intent.putExtra("appWidgetId", 0);
      intent.putExtra("WallpaperOffsetX", mLauncher.getWorkspace().getWallpaperOffsets().getCurrX());
      intent.putExtra("WallpaperOffsetY", 0);
      intent.putExtra("panel_call_from", 2);
      Utilities.startActivityForResultSafely(mLauncher, intent, Launcher.REQUEST_PANEL_MAKER);
      mLauncher.setMyHomePendingTransition();

      mLauncher.setDisallowScrollOnNewIntent();
   }

   /**
    * Broadcasts the widget id, its group and a file path to the other package. Nothing is
    * returned.
    */
   public void sendMyHomeConfigure(Context context, int appWidgetId, int groupIndex, String path) {
       Intent intent = new Intent("com.almero.homedeco.action.CONFIGURE");
       intent.putExtra("appWidgetId", appWidgetId);
       intent.putExtra("group_index", groupIndex);
       intent.putExtra("filePath", path);
       context.sendBroadcast(intent);
   }

   public void sendMyHomeDataCleared(Context context) {
       Intent intent = new Intent("com.almero.homedeco.action.DATA_CLEARED");
       context.sendBroadcast(intent);
   }

   /**
    * Removes user data from DecoDb first, then DesignFileDb. The DELETE_DATA broadcast also
    * arrives here.
    */
   public void clearDesignHomeDbAndRefreshTray() {
       LauncherAppState app = LauncherAppState.getInstance();
       DecoDb db = app.getDecoDb();
       db.removeUserDb();
       DesignFileDb designFileDb = app.getDesignFileDb();
       designFileDb.removeUserDb();
   }

   public void sendLauncherRestarted(Context context) {
       Intent intent = new Intent("com.almero.homedeco.action.LAUNCHER_RESTARTED");
       context.sendBroadcast(intent);
   }

   /**
    * Maps the open tray tab tag to 0 for basic, 1 for custom and 2 for download. Returns -1 when
    * tray 3 is not open, the manager is null, or the tag is some other value.
    */
   public int getMyHomeTrayIndex() {
       boolean hasMyHome = mLauncherHelper.isTrayOpen(3);

       if (hasMyHome) {
           MyHomeTrayManager trayManager = mLauncher.getLauncherHelper().getMyHomeTrayManager();
           if (trayManager != null) {
               String tag = trayManager.getTabHost().getCurrentTabTag();
               if (tag.equals("basic")) {
                   return 0;
               }
               else if (tag.equals("custom")) {
                   return 1;
               }
               else if (tag.equals("download")) {
                   return 2;
               }
           }
       }
       return -1;
   }

   public Dialog showImportExportListDialog(final Launcher launcher) {
       LauncherAppState app = LauncherAppState.getInstance();
       DesignFileDb db = app.getDesignFileDb();
       int count = db.getMyDesignCount();
       int downCount = db.getDownloadCount();
       // The free slot count assumes a cap of 30 own designs. For example, 26 saved designs leave
       // 4 free slots.
       int myFreeCount = 30 - count;
       Dialog dlg = null;

       // With free slots, there are four menus: with or without export (no saved or downloaded
       // designs means no export) and with or without the import entry that needs a home widget on
       // screen.
       if (myFreeCount > 0) {
           boolean hasWidget = LauncherModel.isMyHomeWidgetOnScreen();
           if ((count <= 0 && downCount <= 0)) {
               if (hasWidget) {
                   //import / import by editor
                   DialogInterface.OnClickListener listItemListener = new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           switch (which) {
                           case 0:
                               // Item positions must match the order of the chosen array resource.
                               // Mode 4 needs room for every free slot, for example more than 40
                               // MB when 4 slots are free.
                               if (checkFreeInternalMemroy(4)) {
                                   removeListDialog();
                                   importHomeScreens(launcher);
                               }
                               break;

                           case 1:
                               if (checkFreeInternalMemroy(4)) {
                                   removeListDialog();
                                   startDesignHomeImportActivity(launcher);
                               }
                               break;

                           default:
                               break;
                           }
                       }

                   };

                   dlg = showListCancelButton(launcher, listItemListener, R.string.editor_menu, R.array.myhomemenu_list);
               }
               else {
                   //import by editor
                   DialogInterface.OnClickListener listItemListener = new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           switch (which) {
                           case 0:
                               if (checkFreeInternalMemroy(4)) {
                                   removeListDialog();
                                   startDesignHomeImportActivity(launcher);
                               }
                               break;

                           default:
                               break;

                           }
                       }

                   };

                   dlg = showListCancelButton(launcher, listItemListener, R.string.editor_menu, R.array.myhomemenu_list_not_edit);
               }
           }
           else {
               if (hasWidget) {
                   //import / import by editor / export
                   DialogInterface.OnClickListener listItemListener = new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           switch (which) {
                           case 0:
                               if (checkFreeInternalMemroy(4)) {
                                   removeListDialog();
                                   importHomeScreens(launcher);
                               }
                               break;

                           case 1:
                               if (checkFreeInternalMemroy(4)) {
                                   removeListDialog();
                                   startDesignHomeImportActivity(launcher);
                               }
                               break;

                           case 2:
                               // Mode 2 scales with the current design count, so 7 designs need
                               // more than 70 MB. The menu stays open here, and
                               // showSelectStorageDialog removes it once export starts.
                               if (checkFreeInternalMemroy(2)) {
                                   showSelectStorageDialog(launcher);
                               }
                               break;
                           default:
                               break;
                           }
                       }
                   };

                   dlg = showListCancelButton(launcher, listItemListener, R.string.editor_menu, R.array.myhomemenu_list_2);
               }
               else {
                   //import by editor / export
                   DialogInterface.OnClickListener listItemListener = new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           switch (which) {
                           case 0:
                               if (checkFreeInternalMemroy(4)) {
                                   removeListDialog();
                                   startDesignHomeImportActivity(launcher);
                               }
                               break;

                           case 1:
                               if (checkFreeInternalMemroy(2)) {
                                   showSelectStorageDialog(launcher);
                               }
                               break;
                           default:
                               break;

                           }
                       }
                   };

                   dlg = showListCancelButton(launcher, listItemListener, R.string.editor_menu, R.array.myhomemenu_list_not_edit_2);

               }

           }
       }
       else if (count > 0 || downCount > 0) { //no free slot: export only
           DialogInterface.OnClickListener listItemListener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   switch (which) {
                   case 0:
                       if (checkFreeInternalMemroy(2)) {
                           showSelectStorageDialog(launcher);
                       }
                       break;

                   default:
                       break;
                   }
               }

           };

           dlg = showListCancelButton(launcher, listItemListener, R.string.editor_menu, R.array.myhomemenu_list_size_full_2);
       }

       return dlg;
   }

   /**
    * The reference is cleared only when the dialog was showing. Otherwise it is kept.
    */
   public void closeStorageDialog() {
       if (mStorageDialog != null && mStorageDialog.isShowing()) {
           mStorageDialog.dismiss();
           mStorageDialog = null;
       }
   }

   private void showSelectStorageDialog(final Launcher launcher) {
       mChoiceIndex = 0; //set Internal as default
       // Without a usable SD card, no choice is offered and the export goes straight to internal
       // storage.
       if (!SDcardMountReceiver.isSdcardEnable()) {
           removeListDialog();
           exportAsFiles(launcher, false);
           return;
       }

       DialogInterface.OnClickListener listItemListener = new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
               // Only records the selection. The export waits for the positive button.
               mChoiceIndex = which;
           }
       };

       DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
               removeListDialog();
               // An index other than 0 or 1 starts no export, but the menu is still removed.
               switch (mChoiceIndex) {
               case 0: //Internal selected
                   exportAsFiles(launcher, false);
                   break;
               case 1: //External selected
                   exportAsFiles(launcher, true);
                   break;
               }
           }
       };

       DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface arg0, int arg1) {
               removeListDialog();
           }
       };

       // Kept in mStorageDialog so closeStorageDialog can dismiss it later.
       mStorageDialog = new AlertDialog.Builder(launcher,
               AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
               .setTitle(R.string.dialog_choose_storage)
               .setSingleChoiceItems(R.array.storagePosition, 0, listItemListener)
               .setPositiveButton(
                       R.string.dialog_choose_storage_positive_button,
                       positiveListener)
                .setNegativeButton(
                        R.string.dialog_choose_storage_negative_button,
                        negativeListener).create();

       // Cancelling by back or an outside touch also drops the stored reference. The button paths
       // leave it for closeStorageDialog.
       mStorageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

           @Override
           public void onCancel(DialogInterface arg0) {
               removeListDialog();
               mStorageDialog = null;
           }
       });
       mStorageDialog.show();
   }   

   /**
    * The cancel button and a cancel gesture both call removeListDialog. Item taps go only to the
    * caller's listener, which decides whether to remove the menu. The dialog is shown before it is
    * returned.
    */
   private Dialog showListCancelButton(final Context context,
           DialogInterface.OnClickListener listItemListener, int title, int listitem) {

       DialogInterface.OnClickListener OnClickListener = new DialogInterface.OnClickListener() {

           @Override
           public void onClick(DialogInterface arg0, int arg1) {
               removeListDialog();
           }
       };

       AlertDialog dialog = null;
       dialog = new AlertDialog.Builder(context).setTitle(title)
               .setItems(listitem, listItemListener)
               .setNegativeButton(R.string.cancel, OnClickListener)
               .setCancelable(true)
               .create();

       dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

           @Override
           public void onCancel(DialogInterface arg0) {
               removeListDialog();
           }
       });

       dialog.show();

       return dialog;
   }

   /**
    * Clears the launcher's waiting-for-result flag and removes the managed import/export dialog.
    * Any exception from removeDialog is swallowed so the following launch still happens.
    */
   private void removeListDialog() {
       if (mLauncher != null) {
           mLauncher.setWaitingForResult(false);
           try {
               mLauncher.removeDialog(Launcher.DIALOG_DESIGN_IMPORT_EXPORT);
           } catch (Exception e) {
           }
       }
   }

   /**
    * Converts a mode into a file count: 1 gives the upload maximum of 5, 2 the current design
    * count, and 4 the free slots (30 minus that count). Any other mode gives 0, which passes
    * whenever at least 1 MB is free.
    */
   private boolean checkFreeInternalMemroy(int mode) {
       LauncherAppState app = LauncherAppState.getInstance();
       DesignFileDb db = app.getDesignFileDb();

       int count = 0;

       switch (mode) {
       case 1:
           count = DESIGN_FILE_UPLOAD_MAX_COUNT;
            break;

       case 2:
           count = db.getMyDesignCount();
           break;

       case 4:
           count = 30 - db.getMyDesignCount();
           break;

       default:
           break;
       }

       return isCanWirteDesignFile(count);
   }

   private boolean isCanWirteDesignFile(int selectCount) {
       boolean canwrite = false;
       long freeSize = getFreeInternalSpace();

       // The comparison is strict. With 3 files the threshold is 30 MB, and exactly 30 MB free
       // fails.
       if(freeSize > (selectCount * DESIGN_FILE_MAX_SIZE)) {
           canwrite = true;
       }
       return canwrite;
   }

   /**
    * Returns whole megabytes available on the data partition. The block count and size are widened
    * to long before multiplying. For example, 25,000 blocks of 4096 bytes is 102,400,000 bytes,
    * which becomes 97 after two truncating divisions by 1024.
    */
   private static long getFreeInternalSpace() {
       StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
       return ((long) stat.getAvailableBlocks() * (long) stat.getBlockSize())/1024/1024;
   }

   /**
    * Returns without effect for a null db, an unavailable group, or a null or empty change list.
    * The group info is loaded before the changed-cell string is converted, and the resulting items
    * go to the launcher with the widget id.
    */
   public void handleWidgetAreaChanged(DecoDb db, int groupIndex, int appWidgetId, String changedList) {
       if (db == null || !db.isGroupAvailable(groupIndex) || changedList == null || changedList.length() <= 0) {
           return;
       }

       db.loadDecoGroupInfoFromDb(groupIndex);
       ArrayList<DecoItemInfo> celllist = db.getDecoItemsFromCellString(groupIndex, changedList);
       mLauncher.handleMyHomeWidgetAreaChanged(appWidgetId, celllist);
   }

}
