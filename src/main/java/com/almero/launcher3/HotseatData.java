/*
 * Keeps, per grid type, a persisted list of hotseat components to restore plus a snapshot of the
 * components last seen on the hotseat, stored as XML in the app's files directory. The constructor
 * loads state at once: if the file does not exist yet, savedStateFile creates it, seeds the
 * snapshot with the fixed priority components and writes it, and readXml then reloads both lists
 * from disk. Callers change the in-memory restore list through addRestoreItem and
 * removeRestoreItem, then persist it with commit, which sorts by priority before writeXml runs.
 * The static helpers match saved entries against package names and priority classes without
 * touching instance state.
 */
package com.almero.launcher3;

import android.content.ComponentName;
import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;
import android.util.Xml;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class HotseatData {
    private Context mContext;
    /**
     * After the constructor this is 0 or 1: 0 selects restore_s.xml and the "[5X6]" log tag, 1
     * selects restore_f.xml and "[4X5]".
     */
    private int mType;
    /**
     * Overwritten in the constructor; it prefixes every log message so the two per-type instances
     * can be told apart.
     */
    public String DEBUG_TYPE_TAG = "[5X6]";
    private static final String TAG_RESTORE_FILE = "restore_s.xml";
    private static final String TAG_RESTORE_FILE_4X5 = "restore_f.xml";

    /**
     * One entry of either list; priority and order stay -1 when unset, and snapshot entries carry
     * only package and class.
     */
    public static class HotseatDataInfo {
        public String packageName = null;
        public String className = null;
        public int order = -1;
        public int priority = -1;
        public boolean bRestore = false;

        HotseatDataInfo() {
        }

        HotseatDataInfo(String packageName, String className, int priority, int order, boolean isRestored) {
            set(packageName, className, priority, order, isRestored);
        }

        /**
         * Going through ComponentName first means a null package or class name throws here instead
         * of being stored.
         */
        public void set(String packageName, String className, int priority, int order, boolean isRestored)  {
            ComponentName cn = new ComponentName(packageName, className);
            this.packageName = cn.getPackageName();
            this.className = cn.getClassName();
            this.priority = priority;
            this.order = order;
            this.bRestore = isRestored;
        }

        /**
         * Equality looks only at package and class; priority, order and the restore flag are
         * ignored.
         */
        public boolean isContentEqualsWith(HotseatDataInfo info) {
            if (this.packageName.equals(info.packageName) && this.className.equals(info.className)) {
                return true;
            }
            return false;
        }

        /**
         * Returns null when there is no package; a missing class becomes an empty string instead
         * of failing.
         */
        public ComponentName toComponentName() {
            ComponentName name = null;

            if (packageName != null) {
                String cls = (className != null) ? className : "";
                name = new ComponentName(packageName, cls);
            }

            return name;
        }

        @Override
        public String toString() {
            return "packageName=" + packageName + " className=" + className + " priority=" + priority + " order=" + order + " isRestore=" + bRestore;
        }
    }

    /**
     * The row index is the priority, matched on the class name in column 1: the dialer class gives
     * 0, the browser class 3.
     */
    public static final String[][] PRIORITY_OF_COMPONENTS = {
        {"com.android.dialer", "com.android.dialer.PCUDialtactsActivity"},
        {"com.android.contacts", "com.android.contacts.activities.PeopleActivity"},
        {"com.almero.app.mms", "com.almero.app.mms.ui.EntryActivity"},
        {"com.android.browser", "com.android.browser.BrowserActivity"}
    };

    /**
     * Equals 4, one past the last index, so unlisted components sort after every listed one.
     */
    public static final int PRIORITY_NONE = PRIORITY_OF_COMPONENTS.length;

    /**
     * Kept newest first by addFirst until commit re-sorts it by priority.
     */
    private LinkedList<HotseatDataInfo> mRestoreList;
    /**
     * Snapshot of the hotseat in on-screen order; entries hold only package and class.
     */
    private LinkedList<HotseatDataInfo> mPrevHotseatList;

    HotseatData(Context context, int type) {
        mContext = context;
        mRestoreList = new LinkedList<HotseatData.HotseatDataInfo>();
        mPrevHotseatList = new LinkedList<HotseatData.HotseatDataInfo>();
        mType = type;
        // Any type other than 0 or 1 falls back to 0.
        if (mType != 0 && mType != 1) {
            mType = 0;
        }
        DEBUG_TYPE_TAG = mType == 0 ? "[5X6]" : "[4X5]";
        // Must run after both lists are allocated and the tag is set, because savedStateFile may
        // seed mPrevHotseatList and every path logs with the tag.
        loadStateLocked();
    }

    public void addRestoreItem(HotseatDataInfo info) {
        // If either list is missing, state is reloaded from disk before the change, the same guard
        // used by the other public methods.
        if (mRestoreList == null || mPrevHotseatList == null) {
            loadStateLocked();
        }

        // Removing every entry with the same class first, whatever its package, leaves that class
        // at most once and at the head of the list.
        removeAllRestoreItemByClassName(info.className);
        mRestoreList.addFirst(info);
    }

    public void addRestoreItem(ComponentName componentName, int order) {
        // Priority comes from the class name, for example PeopleActivity gives 1 and an unlisted
        // class gives 4; the entry is marked as not restored.
        HotseatDataInfo info = new HotseatDataInfo(componentName.getPackageName(), componentName.getClassName(), getRestoreItemPriority(componentName.getClassName()), order, false);
        addRestoreItem(info);
    }

    public void removeRestoreItem(HotseatDataInfo info) {
        if (mRestoreList == null || mPrevHotseatList == null) {
            loadStateLocked();
        }
        // Only the first entry matching on package and class is removed; nothing happens when
        // there is no match.
        int index = getLatestRestoreItemIndexFor(info);

        if (index >= 0) {
            mRestoreList.remove(index);
        }
    }

    public void removeAllRestoreItemByClassName(String className) {
        if (mRestoreList == null || mPrevHotseatList == null) {
            loadStateLocked();
        }

        if (mRestoreList.isEmpty() == false) {
            ArrayList<HotseatDataInfo> removes = new ArrayList<HotseatData.HotseatDataInfo>();
            Iterator<HotseatDataInfo> iter = mRestoreList.listIterator();
            HotseatDataInfo info;
            while (iter.hasNext()) {
                info = iter.next();
                // A null className argument never matches, since equals(null) is false.
                if (info != null && info.className.equals(className)) {
                    removes.add(info);
                }
            }

            // Each collected entry is removed by a fresh index lookup, so the list is only changed
            // after the iteration above has finished.
            if (removes.isEmpty() == false) {
                for (HotseatDataInfo hdi : removes) {
                    removeRestoreItem(hdi);     // put into another loop to avoid concurrent exception
                }
            }
        }
    }

    public void commit() {
        if (mRestoreList == null || mPrevHotseatList == null) {
            loadStateLocked();
        }

        // Collections.sort is stable, so entries with equal priority keep their newest-first order
        // from addFirst.
        sortRestoreItemListByPriority(mRestoreList);
        saveStateLocked();
    }

    /**
     * Returns null, not an empty list, when nothing is stored; null entries are skipped and the
     * same info objects are returned.
     */
    public ArrayList<HotseatDataInfo> getAllRestoreItemList() {
        ArrayList<HotseatDataInfo> list = null;
        HotseatDataInfo info;
        int i = 0, size = 0;

        if (mRestoreList == null || mRestoreList.isEmpty()) {
            list = null;
        } else {
            list = new ArrayList<HotseatData.HotseatDataInfo>();

            size = mRestoreList.size();
            for (i = 0; i < size; i++) {
                info = mRestoreList.get(i);
                if (info != null) {
                    list.add(info);
                }
            }
        }

        return list;
    }

    /**
     * Results are grouped by the order of packageList, then by source order: packages [b, a] with
     * source [a1, b1, a2] give [b1, a1, a2]. Returns null when the source is empty or nothing
     * matches.
     */
    public static ArrayList<ComponentName> queryMatchedRestoreItems(ArrayList<HotseatDataInfo> source, ArrayList<String> packageList) {
        if (source == null || source.isEmpty()) {
            return null;
        }

        ArrayList<ComponentName> list = new ArrayList<ComponentName>();
        for (String packageName : packageList) {
            for (HotseatDataInfo info : source) {
                if (info != null) {
                    if (!info.packageName.equals(packageName)) {
                        continue;
                    }
                    ComponentName cn = info.toComponentName();
                    if (cn != null) {
                        list.add(cn);
                    }
                }
            }
        }

        if (list.isEmpty()) {
            list = null;
        }

        return list;
    }

    /**
     * Keeps only components whose class appears in the priority table; returns null when none are
     * left.
     */
    public static ArrayList<ComponentName> filterPriorityRestoreItemsByComponentName(ArrayList<ComponentName> source) {
        if (source == null || source.isEmpty()) {
            return null;
        }

        ArrayList<ComponentName> list = new ArrayList<ComponentName>();
        for (ComponentName componentName : source) {
            if (componentName != null) {
                if (PRIORITY_NONE != getRestoreItemPriority(componentName.getClassName())) {
                    list.add(componentName);
                }
            }
        }

        if (list.isEmpty()) {
            list = null;
        }

        return list;
    }

    /**
     * The counter advances for every element, null ones included, so the result is a true list
     * position usable by remove(index); -1 means no match.
     */
    private int getLatestRestoreItemIndexFor(HotseatDataInfo restoreInfo) {
        int index = -1, i = 0;
        HotseatDataInfo info = null;
        Iterator<HotseatDataInfo> iter;

        if (mRestoreList == null || mPrevHotseatList == null) {
            loadStateLocked();
        }

        if (!mRestoreList.isEmpty()) {
            iter = mRestoreList.listIterator();
            while (iter.hasNext()) {
                info = iter.next();
                if (info != null && info.isContentEqualsWith(restoreInfo)) {
                    index = i;
                    break;
                }
                i++;
            }
        }

        return index;
    }

    /**
     * Falls back to PRIORITY_NONE when the shortcut has no intent or component.
     */
    public static int getRestoreItemPriority(ShortcutInfo info) {
        if (info != null && info.intent != null) {
            ComponentName cn = info.intent.getComponent();
            if (cn != null && cn.getPackageName() != null && cn.getClassName() != null) {
                return getRestoreItemPriority(cn.getClassName());
            }
        }
        return PRIORITY_NONE;
    }

    /**
     * Linear, case-insensitive scan of the table; a null or unlisted class yields PRIORITY_NONE.
     */
    public static int getRestoreItemPriority(String className) {
        int i = 0, priority = -1;
        int count = PRIORITY_OF_COMPONENTS.length;
        priority = PRIORITY_NONE;

        if (className != null) {
            for (i = 0; i < count; i++) {
                if (className.equalsIgnoreCase(PRIORITY_OF_COMPONENTS[i][1])) {
                    priority = i;
                    break;
                }
            }
        }
        return priority;
    }

    private void sortRestoreItemListByPriority(LinkedList<HotseatDataInfo> list) {
        java.util.Collections.sort(list ,new Comparator<HotseatDataInfo>(){
            @Override
            public int compare(HotseatDataInfo lhs, HotseatDataInfo rhs) {
                // Priorities here range from -1 to 4, so the subtraction cannot overflow; loaded
                // entries without a priority attribute are -1 and sort first.
                return lhs.priority - rhs.priority;
            }
        });
    }

    /**
     * Reads page 1 of the hotseat and replaces the snapshot only when that page has items;
     * otherwise the old snapshot is kept, but commit always runs.
     */
    public void saveCurrentHotseatItems(Hotseat hotseat) {
        if (hotseat != null) {
            if (mRestoreList == null || mPrevHotseatList == null) {
                loadStateLocked();
            }

            HotseatDataInfo hinfo = null;
            ArrayList<View> hotseatItems = hotseat.getAllChildItemFromPage(1);

            if (hotseatItems != null && !hotseatItems.isEmpty()) {
                ShortcutInfo info = null;
                mPrevHotseatList.clear();
                for (View view : hotseatItems) {
                    if (view instanceof ShortcutIcon) {
                        info = (ShortcutInfo)view.getTag();
                        // The all-apps button and shortcuts without an intent are left out of the
                        // snapshot.
                        if (view == hotseat.getAllAppsButtonView() || info.intent == null) {
                            continue;
                        }

                        ComponentName cn = info.intent.getComponent();
                        if (cn != null && cn.getPackageName() != null && cn.getClassName() != null) {
                            // Snapshot entries keep the default priority and order of -1 and are
                            // written without them.
                            hinfo = new HotseatDataInfo();
                            hinfo.packageName = info.intent.getComponent().getPackageName();
                            hinfo.className = info.intent.getComponent().getClassName();
                            mPrevHotseatList.add(hinfo);
                        }
                    }
                }
            }

            commit();
        }
    }

    /**
     * Returns a new list container whose entries are the same objects as the snapshot.
     */
    public ArrayList<HotseatDataInfo> getSavedHotseatItems() {
        if (mRestoreList == null || mPrevHotseatList == null) {
            loadStateLocked();
        }

        ArrayList<HotseatDataInfo> list = new ArrayList<HotseatDataInfo>();
        for (HotseatDataInfo hdata : mPrevHotseatList) {
            list.add(hdata);
        }

        return list;
    }

    public boolean hasBackupComponent(ComponentName componentName) {
        return hasBackupComponent(componentName.getPackageName(), componentName.getClassName());
    }

    /**
     * Only the snapshot is searched, not the restore list; a null or empty className matches any
     * class in the package.
     */
    public boolean hasBackupComponent(String packageName, String className) {
        if (mRestoreList == null || mPrevHotseatList == null) {
            loadStateLocked();
        }

        boolean found = false;

        if (mPrevHotseatList != null && mPrevHotseatList.isEmpty() == false) {
            Iterator<HotseatDataInfo> iter = mPrevHotseatList.listIterator();
            HotseatDataInfo info = null;
            while (iter.hasNext()) {
                info = iter.next();
                if (info != null) {
                    if (info.packageName.equals(packageName)) {
                        if (className != null && className.length() > 0) {
                            if (info.className.equals(className)) {
                                found = true;
                                break;
                            }
                        } else {
                            found = true;
                            break;
                        }
                    }
                }
            }
        }

        return found;
    }

    /**
     * When the file cannot be opened the lists are left as they were; the readXml result is
     * ignored, so a parse error keeps whatever was read before it.
     */
    private void loadStateLocked() {
        // May create and seed the file before it is read.
        AtomicFile file = savedStateFile(mContext, mType);

        if (file != null) {
            try {
                FileInputStream stream = file.openRead();
                if (stream != null) {
                    readXml(stream);

                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException ex) {
                            Log.w("HotseatData", DEBUG_TYPE_TAG + " Failed to close state FileInputStream " + ex);
                        }
                    }
                } else {
                    Log.e("HotseatData", DEBUG_TYPE_TAG + "FileInputStream is null.");
                }
            }
            catch (FileNotFoundException e) {
                Log.w("HotseatData", DEBUG_TYPE_TAG + " Failed to read state: " + e);
            }
        }
    }

    /**
     * AtomicFile writes to a temporary stream: finishWrite makes it the saved file, while
     * failWrite discards it and leaves the previous contents in place.
     */
    private void saveStateLocked() {
        final AtomicFile file = savedStateFile(mContext, mType);
        if (mRestoreList != null && mPrevHotseatList != null) {
            try {
                FileOutputStream stream = file.startWrite();
                if (writeXml(stream)) {
                    file.finishWrite(stream);
                } else {
                    file.failWrite(stream);
                    Log.w("HotseatData", DEBUG_TYPE_TAG + " Failed to save state, restoring backup.");
                }
            }
            catch (IOException e) {
                Log.w("HotseatData", DEBUG_TYPE_TAG + " Failed open state file for write: " + e);
            }
        } else {
            Log.e("HotseatData", DEBUG_TYPE_TAG + " RestoreList is null");
        }
    }

    /**
     * Returns null only when the file still does not exist after createNewFile; after an
     * IOException it still returns a wrapper for the path.
     */
    private AtomicFile savedStateFile(Context context, int type) {
                String dirPath = context.getFilesDir().getAbsolutePath();
                File dir = context.getFilesDir();
                String filePath = type == 1 ? dirPath + "/" + TAG_RESTORE_FILE_4X5 : dirPath + "/" + TAG_RESTORE_FILE;
                File settingsFile = new File(filePath);

                if (!settingsFile.exists()) {
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    try {
                        settingsFile.createNewFile();
                        if (settingsFile != null && settingsFile.exists()) {
                            Log.d("HotseatData", "Setting file " + DEBUG_TYPE_TAG + " is now created. Initialize data.");
                            // On first creation the snapshot is seeded and saved at once;
                            // saveStateLocked calls back into this method, which now finds the
                            // file and returns without creating it again.
                            initializeSavedStateFile();
                            saveStateLocked();
                        } else {
                            return null;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

        return new AtomicFile(settingsFile);
    }

    /**
     * Only the snapshot is reset, to the four table components in priority order; the restore list
     * is left untouched.
     */
    private void initializeSavedStateFile() {
        HotseatDataInfo hinfo = null;
        int count = 0, i = 0;
        count = PRIORITY_OF_COMPONENTS.length;
        String[] component = null;

        if (mRestoreList != null && mPrevHotseatList != null) {
            mPrevHotseatList.clear();
            for (i = 0; i < count; i++) {
                component = PRIORITY_OF_COMPONENTS[i];
                if (component != null) {
                    hinfo = new HotseatDataInfo();
                    hinfo.packageName = component[0];
                    hinfo.className = component[1];
                    mPrevHotseatList.add(hinfo);
                }
            }
        }
    }

    /**
     * Document layout: a root element holding restore elements with pkg, cls, priority and order,
     * then current elements with pkg and cls only.
     */
    private static final String ATTR_VALUE_PACKAGE = "pkg";
    private static final String ATTR_VALUE_CLASS = "cls";
    private static final String ATTR_VALUE_PRIORITY = "priority";
    private static final String ATTR_VALUE_ORDER = "order";
    private static final String TAG_VALUE_ROOT = "hotseatrestoredata";
    private static final String TAG_VALUE_CHILD = "restore";
    private static final String TAG_VALUE_PREV = "current";

    /**
     * Returns true only after the whole document is serialized and flushed; on false the caller
     * discards the partial write.
     */
    private boolean writeXml(FileOutputStream stream) {
        boolean result = false;
        try {
            XmlSerializer out = Xml.newSerializer();
            out.setOutput(stream, "utf-8");
            out.startDocument(null, true);
            out.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            out.startTag(null, TAG_VALUE_ROOT);

            HotseatDataInfo data = null;
            int itemCount = 0, i = 0;

            // Save restore items in list order
            itemCount = mRestoreList.size();
            for (i = 0; i < itemCount; i++) {
                data = mRestoreList.get(i);
                out.startTag(null, TAG_VALUE_CHILD);
                out.attribute(null, ATTR_VALUE_PACKAGE, data.packageName);
                out.attribute(null, ATTR_VALUE_CLASS, data.className);
                out.attribute(null, ATTR_VALUE_PRIORITY, String.valueOf(data.priority));
                out.attribute(null, ATTR_VALUE_ORDER, String.valueOf(data.order));
                out.endTag(null, TAG_VALUE_CHILD);
            }

            // Save current hotseat items in hotseat order
            itemCount = mPrevHotseatList.size();
            for (i = 0; i < itemCount; i++) {
                data = mPrevHotseatList.get(i);
                out.startTag(null, TAG_VALUE_PREV);
                out.attribute(null, ATTR_VALUE_PACKAGE, data.packageName);
                out.attribute(null, ATTR_VALUE_CLASS, data.className);
                out.endTag(null, TAG_VALUE_PREV);
            }

            out.endTag(null, TAG_VALUE_ROOT);
            out.endDocument();
            out.flush();
            result = true;
        }
        catch (NullPointerException e) {
            Log.w("HotseatData", DEBUG_TYPE_TAG + " failed parsing " + e);
        }
        catch (IOException e) {
            Log.w("HotseatData", DEBUG_TYPE_TAG + " failed parsing " + e);
        }
        catch (IndexOutOfBoundsException e) {
            Log.w("HotseatData", DEBUG_TYPE_TAG + " failed parsing " + e);
        }
        return result;
    }

    /**
     * Every start tag is checked by name until END_DOCUMENT, whatever its nesting; missing
     * attributes leave null names or -1 numbers, and the restore flag is never read, so it stays
     * false.
     */
    private boolean readXml(FileInputStream stream) {
        XmlPullParser parser = null;
        int type = -1;
        boolean result = false;
        try {
            parser = Xml.newPullParser();
            parser.setInput(stream, null);

            // The lists are cleared so a read replaces the in-memory state instead of appending to
            // it.
            if (mRestoreList == null || mPrevHotseatList == null) {
                mRestoreList = new LinkedList<HotseatData.HotseatDataInfo>();
                mPrevHotseatList = new LinkedList<HotseatData.HotseatDataInfo>();
            }
            mRestoreList.clear();
            mPrevHotseatList.clear();

            do {
                type = parser.next();
                if (type == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if (tag.equals(TAG_VALUE_CHILD)) {
                        String pkg = parser.getAttributeValue(null, ATTR_VALUE_PACKAGE);
                        String cls = parser.getAttributeValue(null, ATTR_VALUE_CLASS);
                        String priorityStr = parser.getAttributeValue(null, ATTR_VALUE_PRIORITY);
                        String orderStr = parser.getAttributeValue(null, ATTR_VALUE_ORDER);
                        HotseatDataInfo info = new HotseatDataInfo();
                        if (pkg != null) info.packageName = pkg;
                        if (cls != null) info.className = cls;
                        // A non-numeric priority or order throws NumberFormatException, which is
                        // caught below, so the method returns false.
                        if (priorityStr != null) info.priority = Integer.parseInt(priorityStr);
                        else info.priority = -1;
                        if (orderStr != null) info.order = Integer.parseInt(orderStr);
                        else info.order = -1;
                        mRestoreList.add(info);
                    } else if (tag.equals(TAG_VALUE_PREV)) {
                        String pkg = parser.getAttributeValue(null, ATTR_VALUE_PACKAGE);
                        String cls = parser.getAttributeValue(null, ATTR_VALUE_CLASS);
                        HotseatDataInfo info = new HotseatDataInfo();
                        if (pkg != null) info.packageName = pkg;
                        if (cls != null) info.className = cls;
                        mPrevHotseatList.add(info);
                    }
                }
            } while (type != XmlPullParser.END_DOCUMENT);
            result = true;
        } catch (NullPointerException e) {
            Log.w("HotseatData", DEBUG_TYPE_TAG + " failed parsing " + e);
        } catch (NumberFormatException e) {
            Log.w("HotseatData", DEBUG_TYPE_TAG + " failed parsing " + e);
        } catch (XmlPullParserException e) {
            Log.w("HotseatData", DEBUG_TYPE_TAG + " failed parsing " + e);
        } catch (IOException e) {
            Log.w("HotseatData", DEBUG_TYPE_TAG + " failed parsing " + e);
        } catch (IndexOutOfBoundsException e) {
            Log.w("HotseatData", DEBUG_TYPE_TAG + " failed parsing " + e);
        }
        return result;
    }
}
