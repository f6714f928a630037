/*
 * Holds public, mutable static haptic feedback identifiers: LONG_PRESS starts at 1 and every other
 * identifier starts at -1, and no code in this class changes them.
 */
package com.almero.launcher3;

public class Haptic {

    public static int LONG_PRESS = 1;
    
    /**
     * These fields are public and not final, so code outside this class can reassign any of them.
     */
    public static int BUTTON_CLICK                  = -1;
    public static int BUTTON_PRESS                  = -1;
    public static int WORKSPACE_FLING_EDGE         = -1;
    public static int WORKSPACE_FLING_START        = -1;
    public static int WORKSPACE_FLING_END          = -1;
    public static int LAUNCHER_ALLAPPSDRAWER_CLICK  = -1;
    public static int LAUNCHER_ALLAPPSDRAWER_PRESS  = -1;
    public static int LAUNCHER_FOLDER_PRESS         = -1;
    public static int LAUNCHER_SHORTCUT_CLICK       = -1;
    public static int LAUNCHER_SHORTCUT_PRESS       = -1;
    public static int LAUNCHER_WIDGET_RESIZE_START  = -1;
    public static int LAUNCHER_WIDGET_RESIZE_END    = -1;
    public static int LAUNCHER_WIDGET_RESIZE_SNAP   = -1;
    public static int LAUNCHER_SHORTCUT_REMOVE      = -1;
    public static int HOMESCREEN_ICON_DROP          = -1;
    public static int HOMESCREEN_ICON_SNAP          = -1;
    public static int VIRTUAL_KEY                   = -1;
    
    private static boolean mLoaded = false;
}
