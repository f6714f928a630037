package com.almero.launcher3;

import android.content.Context;

/**
 * Holds the device profile and keeps its grid in step with the home-screen grid style setting.
 */
public class DynamicGrid {
    private final DeviceProfile mProfile;

    public DynamicGrid(Context context) {
        mProfile = new DeviceProfile(context);
    }

    public DeviceProfile getDeviceProfile() {
        mProfile.setGridStyle(HomeSettingsInfo.getHomeScreenGridStyle());
        return mProfile;
    }
}
