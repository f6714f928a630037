/*
 * Static switches for home screen behaviour, such as grid style, live icons, a fixed wallpaper,
 * looping and label layout, plus a wallpaper colour style read from a system property.
 */
package com.almero.launcher3;

import android.os.SystemProperties;

public class HomeSettingsInfo {

	public static boolean USE_FLEXIBLE_GRID_STYLE = true;
	// 1: flexible grid, 0: fixed grid
	public static int sCurrentWorkspaceGridStyle = 1;
	
	public static int getHomeScreenGridStyle() {
		// With USE_FLEXIBLE_GRID_STYLE off, this returns 0 whatever sCurrentWorkspaceGridStyle
		// holds.
		return USE_FLEXIBLE_GRID_STYLE ? sCurrentWorkspaceGridStyle : 0;
	}
	
	public static boolean isFlexibleGridStyle() {
		return (getHomeScreenGridStyle() == 1) ? true : false;
	}
	
	public static boolean USE_LIVE_ICON = true;
	
	public static boolean USE_FIXED_WALLPAPER = true;
	
	public static boolean USE_WORKSPACE_LOOPING = true;
	
	public static boolean getHomeScreenLooping() {
		return USE_WORKSPACE_LOOPING;
	}
	
	public static boolean USE_WORKSPACE_ICON_MULTILINE_LABEL = true;
	
	public static boolean USE_WORKSPACE_ICON_FIXED_FONT_SIZE_LABEL = false;

    private static final String COLOR_WHITE = "#FFFFFF";
    private static final String COLOR_BLACK = "#000000";
    
    // 1: white, 0: black, -1: undefined
    public static int getWallpaperColorStyle() {
    	
    	int lWallpaperColorStyle = -1;
    	
    	// Only the exact strings "#FFFFFF" and "#000000" map to 1 and 0; any other property value
    	// leaves -1.
    	String colorHexString = SystemProperties.get("persist.launcher2.colortype");
    	if (COLOR_WHITE.equals(colorHexString)) {
    		lWallpaperColorStyle = 1;
    	} else if (COLOR_BLACK.equals(colorHexString)) {
    		lWallpaperColorStyle = 0;
    	}
    	
    	return lWallpaperColorStyle;
    }
}
