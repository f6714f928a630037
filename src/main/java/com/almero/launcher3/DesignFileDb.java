/*
 * Keeps two in-memory lists of design items, one for my designs and one for downloads, read from a
 * content provider. It loads preview bitmaps for them on a background task and pushes changed
 * items to the launcher's home tray manager. A list is filled the first time getGroupListFromDb
 * sees it empty. After that, processUpdateList, saveComplete and the confirm methods change the
 * items in place and report them to the tray. The offsets 1000 and 2000 pick the my-design and
 * download lists. setLauncher must be called before any tray update can reach the launcher.
 */
package com.almero.launcher3;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class DesignFileDb {
    /**
     * The two provider URIs double as keys: getItemsDb(Uri) and runAsyncPreviewLoadTask match on
     * them to choose a list and an offset.
     */
    public static final Uri CONTENT_URI_MYDESIGN = Uri.parse("content://com.almero.homedeco.provider.designfile/mydesign");
    public static final Uri CONTENT_URI_DOWNLOAD = Uri.parse("content://com.almero.homedeco.provider.designfile/download");

    /**
     * Both lists are shared with the background preview task and with the update methods, which
     * lock on the list object itself while they change or walk it.
     */
    private ArrayList<DecoItemInfo> mMyDesignItemsDb = null;
    private ArrayList<DecoItemInfo> mDownloadItemsDb = null;
    private Context mContext = null;
    private Launcher mLauncher = null;
    private final boolean DEBUG = true;
    
    DesignFileDb(final Context context) {
        mMyDesignItemsDb = new ArrayList<DecoItemInfo>();
        mDownloadItemsDb = new ArrayList<DecoItemInfo>();
        mContext = context;
    }

    public void setLauncher(Launcher launcher) {
        mLauncher = launcher;
    }
    
    public ArrayList<DecoItemInfo> getMyDesignGroupListFromDb() {
        return getGroupListFromDb(DesignFileDb.CONTENT_URI_MYDESIGN, false);
    }

    public ArrayList<DecoItemInfo> getDownloadGroupListFromDb() {
        return getGroupListFromDb(DesignFileDb.CONTENT_URI_DOWNLOAD, false);
    }
    
    /**
     * Returns a new list holding the cached items without null entries, or null when the URI is
     * neither of the two known ones.
     */
    public ArrayList<DecoItemInfo> getGroupListFromDb(Uri uri, boolean callRef) {
        ArrayList<DecoItemInfo> items = getItemsDb(uri);
        ArrayList<DecoItemInfo> decoItems = null;
        
        if (items != null) {
            decoItems = new ArrayList<DecoItemInfo>();
            int len = items.size();
            // callRef stops the recursion: the second call skips this branch even if the provider
            // returned no rows. For example, an empty provider gives load, then a recursive call
            // that sees size 0 with callRef true and returns an empty list.
            if(items.size() == 0 && callRef == false) {
                // Nothing cached yet: load from the provider once, then read the list again
                loadGroupInfoFromDb(uri);
                // Preview decoding starts here with no file-name filter, so the task decodes a
                // bitmap for every item just loaded. The returned list is built before those
                // bitmaps arrive, and the tray learns of them later in onPostExecute.
                runAsyncPreviewLoadTask(getItemsDb(uri), null, uri);
                decoItems = getGroupListFromDb(uri, true);
            }else{
                for (int i = 0; i < len; i++) {
                    final DecoItemInfo decoItemInfo = items.get(i);
                    if (decoItemInfo == null)
                        continue;
                    decoItems.add(decoItemInfo);
                }
            }
        }
        return decoItems;
    }

    private void loadGroupInfoFromDb(Uri uri) {
        final long t = SystemClock.uptimeMillis();

        if (DEBUG) {
            Log.d("DesignFileDb", " loadGroupInfoFromDb() uri : " + uri);
        }            
        final ArrayList<DecoItemInfo> items = getItemsDb(uri);
        // Clears the target list and recycles its bitmaps first, so a reload replaces the cached
        // items rather than adding to them.
        resetDb(items);
        
        final ContentResolver cr = mContext.getContentResolver();
        try {
            final Cursor c = cr.query(uri, null, null, null, null);
            try {
                final int indexGroupId = c.getColumnIndex("groupId");
                // Only the sequence column is required up front; a missing groupId or filePath
                // column yields index -1, so each row read fails inside the per-row handler and is
                // logged and skipped.
                final int indexSequenceId = c.getColumnIndexOrThrow("sequence");
                final int indexFilePath = c.getColumnIndex("filePath");
   
                while (c.moveToNext()) {
                    try {
                        DecoItemInfo decoItemInfo = new DecoItemInfo();
                        decoItemInfo.group = c.getInt(indexGroupId);
                        decoItemInfo.sequence = c.getLong(indexSequenceId);
                        decoItemInfo.filePath = c.getString(indexFilePath);

                        items.add(decoItemInfo);
                        
                        if (DEBUG){
                            Log.d("DesignFileDb", "Loaded " + uri +
                                    " item id " + decoItemInfo.id +
                                    " group " + decoItemInfo.group +
                                    " filePath " + decoItemInfo.filePath);
                        }
                    } catch (Exception e) {
                        Log.w("DesignFileDb", uri + " items loading interrupted: " + e);
                    }
                }
            } finally {
                c.close();
            }
            
            if (items.size() > 1) {
                // Sorting happens only after the cursor is closed. It is skipped for zero or one
                // item, where order cannot change.
                Collections.sort(items, DecoDb.GROUP_COMPARATOR);
            }
        } catch (Exception e) {
            Log.w("DesignFileDb", uri + " loading cursor interrupted: " + e);
        }
        
        if (DEBUG) {
            Log.d("DesignFileDb",  "Loaded " + uri +
                    " in " + (SystemClock.uptimeMillis()-t) + "ms" +
                    " size()=" + items.size());
        }
    }

    public void removeUserDb(){
        resetDb(mMyDesignItemsDb);
        resetDb(mDownloadItemsDb);
    }

    private ArrayList<DecoItemInfo> getItemsDb(Uri uri) {
        if(uri.equals(CONTENT_URI_MYDESIGN)){
            return mMyDesignItemsDb;
        }else if(uri.equals(CONTENT_URI_DOWNLOAD)){
            return mDownloadItemsDb;
        }
        return null;
    }

    /**
     * Maps the numeric offsets to lists: 1000 gives my designs, 2000 gives downloads, and any
     * other value gives null.
     */
    private ArrayList<DecoItemInfo> getItemsDb(int offset) {
        if(offset == 1000){
            return mMyDesignItemsDb;
        }else if(offset == 2000){
            return mDownloadItemsDb;
        }
        return null;
    }

    /**
     * Group ids from 2000 belong to downloads, from 1000 to my designs.
     */
    private ArrayList<DecoItemInfo> getItemsDbByGroupId(int groupId) {
        // Downloads are tested first because their range also meets the my-design test. For
        // example, 2005 gives downloads, 1500 gives my designs, and 999 gives null.
        if(groupId >= 2000){
            return mDownloadItemsDb;
        }else if(groupId >= 1000){
            return mMyDesignItemsDb;
        }
        return null;
    }

    
    /**
     * Bitmaps are recycled before the list is cleared, so their pixel memory is released rather
     * than left to the items that drop out.
     */
    private void resetDb(ArrayList<DecoItemInfo> items) {
        if(items!=null){
            for (int i = 0; i < items.size(); i++){
                recycleBitmap(items.get(i));
            }
            items.clear();
        }
    }

    /**
     * Unlike removeUserDb, this also sets both list fields to null, so the size getters and update
     * methods cannot be used afterwards.
     */
    public void destroy() {
        if(mMyDesignItemsDb != null){
            for(int i = 0; i<mMyDesignItemsDb.size() ; i++ ){
                recycleBitmap(mMyDesignItemsDb.get(i));
            }
            mMyDesignItemsDb.clear();
            mMyDesignItemsDb = null;
        }

        if(mDownloadItemsDb != null){
            for(int i = 0; i<mDownloadItemsDb.size() ; i++ ){
                recycleBitmap(mDownloadItemsDb.get(i));
            }
            mDownloadItemsDb.clear();
            mDownloadItemsDb = null;
        }
    }

    private void recycleBitmap(DecoItemInfo decoItemInfo) {
        if(decoItemInfo!=null && decoItemInfo.imageBitmap!=null){
            decoItemInfo.imageBitmap.recycle();
            decoItemInfo.imageBitmap = null;
        }
    }

    /**
     * Turns the URI into the offset the task uses to name the deco type. A URI that matches
     * neither list keeps offset 0, for which getDecoType returns null.
     */
    private void runAsyncPreviewLoadTask(ArrayList<DecoItemInfo> itemsDb, ArrayList<String> fileNames, Uri uri) {
        int offset = 0;

        if(uri.equals(CONTENT_URI_MYDESIGN)){
            offset = 1000;
        }else if(uri.equals(CONTENT_URI_DOWNLOAD)){
            offset = 2000;
        }
        
        runAsyncPreviewLoadTask(itemsDb, fileNames, offset, DesignHomeHelper.DesignFileListState.UPDATE);
    }

    private void runAsyncPreviewLoadTask(ArrayList<DecoItemInfo> itemsDb,
            ArrayList<String> fileNames, int offset, DesignHomeHelper.DesignFileListState designFileListState) {

        DesignHomeFile designHomeFile = new DesignHomeFile(itemsDb, fileNames, offset, designFileListState);
        AsyncFileLoadTask afLoadTask = new AsyncFileLoadTask();
        afLoadTask.execute(new DesignHomeFile[]{designHomeFile});
    }
    
    /**
     * Carries one task's input: the list to scan, an optional filter of file paths, the offset and
     * the tray state to report.
     */
    private class DesignHomeFile {
        ArrayList<DecoItemInfo> mItemInfos;
        ArrayList<String> mFileNames;
        int mOffset;
        DesignHomeHelper.DesignFileListState mDesignFileListState;
        
        public DesignHomeFile(ArrayList<DecoItemInfo> itemsDb, ArrayList<String> fileNames, int offset, DesignHomeHelper.DesignFileListState designFileListState) {
            mItemInfos = itemsDb;
            mFileNames = fileNames;
            mOffset = offset;
            mDesignFileListState = designFileListState;
        }
    }

    private class AsyncFileLoadTask extends AsyncTask<DesignHomeFile, Void, Void> {
        DesignHomeFile mDesignHomeFile;
        /**
         * Set once any item gets a bitmap decoded; onPostExecute sends nothing to the tray unless
         * it is set.
         */
        boolean mUpdated;
        ArrayList<DecoItemInfo> updateItems;

        @Override
        protected Void doInBackground(DesignHomeFile... params) {
            synchronized(this) {
                final long t = SystemClock.uptimeMillis();
                Log.d("DesignFileDb", "AsyncFileLoadTask doInBackground()");
                mDesignHomeFile = params[0];
                ArrayList<DecoItemInfo> designFileList = mDesignHomeFile.mItemInfos;
                ArrayList<String> fileNames = mDesignHomeFile.mFileNames;
                Context homeDecoContext;
                
                try {
                    homeDecoContext = mContext.createPackageContext("com.almero.homedeco", 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                updateItems = new ArrayList<DecoItemInfo>();
                // Locks the same list object that processUpdateList locks, so an insert or rename
                // cannot change the list while it is being walked.
                synchronized (designFileList) {
                    for(DecoItemInfo item : designFileList) {
                        // With a null filter, every item is decoded. With a filter, only items
                        // whose path is listed are decoded, and each match is removed from the
                        // filter. Because that filter is the caller's own paths list, the caller
                        // sees it shrink.
                        if(fileNames != null && !fileNames.contains(item.filePath))
                            continue;
                        
                        if(fileNames != null) {
                            fileNames.remove(item.filePath);
                        }
                        // The preview path is the other package's files directory plus the item's
                        // file name without extension plus ".png". For example, "/a/b/room.dsg"
                        // becomes "<filesDir>/room.png".
                        String fileName = homeDecoContext.getFilesDir() + File.separator + DesignFileDb.getFileName(DesignFileDb.getFileFullName(item.filePath)) + PNG_SUFFIX;
                        item.imageBitmap = BitmapFactory.decodeFile(fileName);
                        // Inserting at index 0 hands items to the tray in the reverse of list
                        // order.
                        updateItems.add(0, item);
                        mUpdated = true;
                        // Stops the scan once every filtered path has been matched, so the rest of
                        // the list is not walked.
                        if(fileNames != null && fileNames.size() <= 0)
                            break;
                    }
                }
                Log.e("DesignFileDb", "Load preview image in " + (SystemClock.uptimeMillis() - t) + "ms");
                return null;
            }
        }

        @Override
        protected void onPostExecute(Void params) {
            if (mUpdated && mLauncher != null) {
                String decoType = getDecoType(mDesignHomeFile.mOffset);
                if (updateItems.size() > 0) {
                    final MyHomeTrayManager myHomeTrayManager = mLauncher.getLauncherHelper().getMyHomeTrayManager();
                    myHomeTrayManager.updateMyHomeTrayContents(decoType, updateItems, mDesignHomeFile.mDesignFileListState);
                }
            }
        }
    }
    
    public static String getFileFullName(final String pathName) {
        File file = new File(pathName);
        return file.getName();
    }
    
    private static final String PNG_SUFFIX = ".png";
    /**
     * Strips the text from the last dot onward, so "room.v2.dsg" gives "room.v2". A null name
     * gives null.
     */
    public static String getFileName(final String fileName) { 
        String ret = null; 
        if (fileName != null) { 
            ret = fileName.substring(0, fileName.lastIndexOf(".")); 
        } 
        return ret; 
    }

    /**
     * The type selects the change: 1 adds items, 2 renames one item, and 3 deletes items. Any
     * other type does nothing.
     */
    public void processUpdateList(int offset, int type, ArrayList<String> paths, ArrayList<Integer> ids) {
        ArrayList<DecoItemInfo> items = getItemsDb(offset);
        switch (type) {
            case 1 : {
                // paths and ids are read in parallel: paths[i] pairs with ids[i] as the new item's
                // file path and group.
                int size = paths.size();
                synchronized (items) {
                    for (int i = 0; i < size; i++) {
                        DecoItemInfo decoItem = new DecoItemInfo();
                        decoItem.group = ids.get(i);
                        decoItem.filePath = paths.get(i);
                        // A new my-design item starts in the saving state until saveComplete
                        // clears it, while a new download starts marked as new for its badge.
                        if (offset == 1000) {
                            decoItem.isSaving = true;
                        } else if (offset == 2000) {
                            decoItem.isNew = true;
                        }
                        // New items go to the front of the list. The preview task below then
                        // decodes only the added paths, because paths is passed as its filter.
                        items.add(0, decoItem);
                    }
                }
                runAsyncPreviewLoadTask(items, paths, offset, DesignHomeHelper.DesignFileListState.ADD);
            }
            break;

            case 2 : {
                // paths holds the new path at index 0 and the old path at index 1
                synchronized (items) {
                    for (DecoItemInfo item : items) {
                        if (item.filePath.equals(paths.get(1))) {
                            item.filePath = paths.get(0);
                            // Dropping the old path leaves only the new one, so the preview task
                            // decodes just the renamed item. If no item matches, both paths stay
                            // in the filter.
                            paths.remove(1);
                            break;
                        }
                    }
                }
                runAsyncPreviewLoadTask(items, paths, offset, DesignHomeHelper.DesignFileListState.UPDATE);
            }
            break;
            
            case 3 : {
                ArrayList<DecoItemInfo> updateItems = new ArrayList<DecoItemInfo>();
                int count = items.size();
                // Walks from the end and removes each matched path, so matching stops as soon as
                // every requested path is found. A path given twice in the list can match two
                // items.
                for (int i = count - 1; i >= 0; i--) {
                        DecoItemInfo item = items.get(i);
                    if (item != null && paths.contains(item.filePath)) {
                        paths.remove(item.filePath);
                        updateItems.add(item);
                        if (paths.size() <= 0) {
                            break;
                        }
                    }
                }
                
                final String decoType = getDecoType(offset);
                final MyHomeTrayManager myHomeTrayManager = mLauncher.getLauncherHelper().getMyHomeTrayManager();
                // The tray is told about the deletion before the items are removed and their
                // bitmaps recycled, so it still receives the items with their bitmaps.
                myHomeTrayManager.updateMyHomeTrayContents(decoType, updateItems, DesignHomeHelper.DesignFileListState.DELETED);
                synchronized (items) {
                    for (DecoItemInfo item : updateItems) {
                        items.remove(item);
                        recycleBitmap(item);
                    }
                }
            }
            break;
            
            default : {
            }
            break;
        }
    }

    /**
     * The group id picks the list by range, and only the first item with that group has isSaving
     * cleared. The tray is always told with the "custom" type.
     */
    public void saveComplete(int groupId) {
        ArrayList<DecoItemInfo> items = getItemsDbByGroupId(groupId);
        ArrayList<DecoItemInfo> updateList = new ArrayList<DecoItemInfo>();
        for(DecoItemInfo item : items) {
            if(item.group == groupId) {
                item.isSaving = false;
                updateList.add(item);
                break;
            }
        }
        if(mLauncher != null && updateList.size() > 0) {
            final MyHomeTrayManager myHomeTrayManager = mLauncher.getLauncherHelper().getMyHomeTrayManager();
            myHomeTrayManager.updateMyHomeTrayContents("custom", updateList, DesignHomeHelper.DesignFileListState.SAVED);
        }
    }

    /**
     * Broadcasts the group id of the confirmed item, then clears its new flag locally and updates
     * the tray.
     */
    public void notifyNewBadge(DecoItemInfo item) {
        final Intent intent = new Intent("com.almero.homedeco.action.DESIGN_FILE_NEW_CONFIRM");
        intent.putExtra("groupId", item.group);
        mLauncher.sendBroadcast(intent);
        confirmNew(item);
    }

    private void confirmNew(DecoItemInfo item) {
        ArrayList<DecoItemInfo> updateList = new ArrayList<DecoItemInfo>();

        // An item already confirmed leaves updateList empty, so the tray is not called again.
        if(item.isNew) {
            item.isNew = false;
            updateList.add(item);
        }
        if(mLauncher != null && updateList.size() > 0) {
            final MyHomeTrayManager myHomeTrayManager = mLauncher.getLauncherHelper().getMyHomeTrayManager();
            myHomeTrayManager.updateMyHomeTrayContents("download", updateList, DesignHomeHelper.DesignFileListState.UPDATE_NEW);
        }
    }

    /**
     * Looks only in the download list and stops at the first item with the group. An item already
     * confirmed is found but not reported.
     */
    public void confirmNew(int groupId) {
        ArrayList<DecoItemInfo> items = getItemsDb(2000);
        ArrayList<DecoItemInfo> updateList = new ArrayList<DecoItemInfo>();
        for(DecoItemInfo item : items) {
            if(item.group == groupId) {
                if(item.isNew) {
                    item.isNew = false;
                    updateList.add(item);
                }
                break;
            }
        }
        
        if(mLauncher != null && updateList.size() > 0) {
            final MyHomeTrayManager myHomeTrayManager = mLauncher.getLauncherHelper().getMyHomeTrayManager();
            myHomeTrayManager.updateMyHomeTrayContents("download", updateList, DesignHomeHelper.DesignFileListState.UPDATE_NEW);
        }
    }
    
    /**
     * 1000 maps to "custom" and 2000 maps to "download"; any other offset returns null.
     */
    private String getDecoType(int offset) {
        String decoType = null;
        if (offset == 1000) {
            decoType = "custom";
        } else if (offset == 2000) {
            decoType = "download";
        }
        return decoType;
    }
    
    public int getMyDesignCount() {
        return mMyDesignItemsDb.size();
    }
        
    public int getDownloadCount() {
        return mDownloadItemsDb.size();
    }

    /**
     * Clears the new flag on every download item in memory without notifying the tray or sending
     * any broadcast.
     */
    public void removeAllNewBadges() {
        ArrayList<DecoItemInfo> items = getItemsDb(2000);
        for (DecoItemInfo decoItemInfo : items) {
            if(decoItemInfo.isNew){
                decoItemInfo.isNew = false;
            }
        }
    }
}
