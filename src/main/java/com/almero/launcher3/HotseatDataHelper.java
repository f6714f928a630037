/*
 * Holds one HotseatData per grid type (1 for 4X5, 0 for 5X6) and sends each operation to the
 * current store chosen by setCurrentHotseatDataType, with the other store acting as secondary.
 * Adding a restore item also copies it into the secondary store when that store's snapshot holds
 * the same component, and commit persists both stores.
 */
package com.almero.launcher3;

import android.content.ComponentName;
import android.content.Context;

import java.util.ArrayList;

public class HotseatDataHelper {
    private HotseatData mHotseatData_4X5;
    private HotseatData mHotseatData_5X6;
    /**
     * Starts at 0, so the 5X6 store is current until a type is set.
     */
    private int mCurrentType;

    HotseatDataHelper(Context context) {
        mCurrentType = 0;
        // Both stores load, or create and seed, their own files while this constructor runs.
        mHotseatData_4X5 = new HotseatData(context, 1);
        mHotseatData_5X6 = new HotseatData(context, 0);
    }

    public void setCurrentHotseatDataType(int type) {
        mCurrentType = type;

        // Any value other than 0 or 1 falls back to 0.
        if (type != 1 && type != 0) {
            mCurrentType = 0;
        }
    }

    public final HotseatData getCurrentHotseatData() {
        return mCurrentType == 1 ? mHotseatData_4X5 : mHotseatData_5X6;
    }

    public final HotseatData getSecondaryHotseatData() {
        return mCurrentType == 1 ? mHotseatData_5X6 : mHotseatData_4X5;
    }

    /*
     * This method is for adding restore item for current hotseat data
     */
    public void addRestoreItem(ComponentName componentName, int order) {
        getCurrentHotseatData().addRestoreItem(componentName, order);
        HotseatData secondaryData = getSecondaryHotseatData();
        // The item is copied only when the secondary snapshot holds the exact package and class.
        if (secondaryData.hasBackupComponent(componentName.getPackageName(), componentName.getClassName())) {
            secondaryData.addRestoreItem(componentName, order);
        }
    }

    public void addRestoreItemIntoSecondaryData(ComponentName componentName, int order) {
        getSecondaryHotseatData().addRestoreItem(componentName, order);
    }

    /**
     * Adds every secondary snapshot entry of the package to that store's restore list with order
     * -1; nothing is added when no entry matches.
     */
    public void addRestoreItemIntoSecondaryData(String packageName) {
        ArrayList<HotseatData.HotseatDataInfo> savedList = getSecondaryHotseatData().getSavedHotseatItems();
        ArrayList<String> packageList = new ArrayList<String>();
        packageList.add(packageName);
        ArrayList<ComponentName> queriedList = HotseatData.queryMatchedRestoreItems(savedList, packageList);

        if (queriedList != null) {
            for (ComponentName cn : queriedList){
                getSecondaryHotseatData().addRestoreItem(cn, -1);
            }
        }
    }

    /*
     * This method is for removing restore item in current hotseat data
     */
    public void removeRestoreItem(HotseatData.HotseatDataInfo info) {
        // Only the current store is changed; the secondary store keeps any copy of the item.
        getCurrentHotseatData().removeRestoreItem(info);
    }

    /**
     * Both stores are sorted and written, so changes copied into the secondary store are saved
     * too.
     */
    public void commit() {
        getCurrentHotseatData().commit();
        getSecondaryHotseatData().commit();
    }

    /*
     * This method is for saving current hotseat item in current hotseat data
     */
    public void saveCurrentHotseatItems(Hotseat hotseat) {
        getCurrentHotseatData().saveCurrentHotseatItems(hotseat);
    }

    public boolean hasBackupComponentInSecondaryData(String packageName, String className) {
        return getSecondaryHotseatData().hasBackupComponent(packageName, className);
    }

    public boolean hasBackupComponentInSecondaryData(ComponentName componentName) {
        return getSecondaryHotseatData().hasBackupComponent(componentName);
    }
}
