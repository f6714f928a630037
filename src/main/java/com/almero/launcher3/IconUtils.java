/*
 * Holds static lookup tables that tie theme icon resource names to lists of component names, with
 * helpers that search those tables. It also fetches themed icon background shapes and loads
 * folder-icon animation values from resources. Lookups are linear scans over String arrays using
 * exact string equality, so a component name only matches when spelled exactly as listed.
 * findThemeIconName walks ICONINFO_CATEGORIES in order and returns on the first hit, so when
 * tables list a component more than once the earlier table decides. initAppsFolderIconResource
 * writes static fields of AppsFolderIcon, so each call overwrites the values left by the previous
 * one.
 */
package com.almero.launcher3;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

public final class IconUtils {
    /**
     * Each element is itself a String array taken from the IconInfo classes, so a group is a list
     * of menus rather than a flat list of names.
     */
    static final String[][] GROUP_MULTIMEDIA = {
    	IconInfoVega.MENU_MOVIE, IconInfoVega.MENU_MUSIC, IconInfoVega.MENU_SKYDLNA, IconInfoVega.MENU_GALLERY,
    	IconInfoGoogle.MENU_YOUTUBE, IconInfoVega.MENU_CAMERA, IconInfoVega.MENU_SKYCAMNOTE, IconInfoVega.MENU_TDMB,
    	IconInfoGoogle.MENU_G_VIDEO, IconInfoVega.MENU_REMOTE_CAMERA
    };

    static final String[][] GROUP_COMM = {
    	IconInfoVega.MENU_DIAL, IconInfoVega.MENU_MESSAGE, IconInfoVega.MENU_EMAIL,
    	IconInfoVega.MENU_ADDRESS, IconInfoGoogle.MENU_G_TALK, IconInfoVega.MENU_CALLLOG,
    	IconInfoGoogle.MENU_G_MAIL, IconInfoGoogle.MENU_G_PLUS
    };

    static final String[][] GROUP_NET = {
        	IconInfoGoogle.MENU_G_SEARCH, IconInfoVega.MENU_WEATHER, IconInfoGoogle.MENU_G_MAP, IconInfoGoogle.MENU_G_DOWNLOADLIST, IconInfoVega.MENU_G_BROWSER, IconInfoGoogle.MENU_G_MARKET
            };
        
    
    static final String[][] GROUP_MANAGE = {
    	IconInfoVega.MENU_VACCINEINSTALLER, IconInfoVega.MENU_EZ_MANUAL,
    	IconInfoVega.MENU_SETTING, IconInfoVega.MENU_SKYBACKUP, IconInfoVega.MENU_SKYSTATION,
    	IconInfoVega.MENU_FILEMANAGER, IconInfoVega.MENU_TODO 
    };
    
    /**
     * Empty, so the category at index 0 of GROUP_CATEGORY contributes nothing when iterated.
     */
    static final String[][] GROUP_RECOMMAND = {};
    
    static final String[][] GROUP_UTIL = {};
    
    /**
     * Index order is recommended 0, multimedia 1, communication 2, network 3, manage 4, util 5;
     * both ends are empty arrays.
     */
    static final String[][][] GROUP_CATEGORY = {
    	GROUP_RECOMMAND,
    	GROUP_MULTIMEDIA,
    	GROUP_COMM,
    	GROUP_NET,
    	GROUP_MANAGE,
    	GROUP_UTIL
    };
    
    /**
     * Six drawable names, looked up by position in getDnIconBgImage, so valid indexes run from 0
     * to 5.
     */
    static final String[] FACADE_SHAPE_ICON_NOR = {
		"shape_icon_01_nor",
		"shape_icon_02_nor",
		"shape_icon_03_nor",
	    "shape_icon_04_nor",
	    "shape_icon_05_nor",
	    "shape_icon_06_nor",
    };
    

    /**
     * Plain string literals rather than references to the IconInfoVega arrays, so nothing in the
     * code keeps this list in step with those fields.
     */
    static final String[] SKYCATEGORY_NAME ={"MENU_ADDRESS","MENU_CALCULATOR","MENU_BLOG",
    	"MENU_CLOCK_EF47","MENU_COMPASS","MENU_DATAMANAGER","MENU_DOCVIEW","MENU_EMAIL","MENU_NOTEPAD",
    	"MENU_ME2DAY","MENU_MUSIC","MENU_MYROOM","MENU_NEONSIGN","MENU_PANDORA","MENU_PLANNER",
    	"MENU_RANKING","MENU_RECODER","MENU_RSS","MENU_SETTING","MENU_SKYSEARCH",
    	"MENU_SKYSTATION","MENU_SMARTNOTE","MENU_SUBWAY","MENU_TDMB","MENU_TWITTER",
    	"MENU_UNITCONVERTER","MENU_WEATHER", "MENU_VIDEOEDITOR","MENU_MESSAGE", "MENU_DIAL", "MENU_ALARM", "MENU_SURFACELEVEL",
    	"MENU_SNSMANAGER", "MENU_CALLLOG", "MENU_CAMERA", "MENU_SKYFRIENDS", "MENU_DICTINARY",
    	"MENU_MOVIE", "MENU_SKYTRANSFER", "MENU_MOBILEMESSENGER", "MENU_VOIP", "MENU_VOIP_LGU",
    	"MENU_POKET", "MENU_GAME", "MENU_GAME2", "MENU_DIVXVOD", "MENU_VACCINEINSTALLER", 
    	"MENU_PHOTOEDITOR", "MENU_SKYDLNA", "MENU_SMARTCODE", "MENU_KYOBO", "MENU_TASKMANAGER",
    	"MENU_FITNESS", "MENU_GALLERY", "MENU_G_BROWSER", "MENU_MIRROR", "MENU_CARMODE",
    	"MENU_GAME3", "MENU_SKYME", "MENU_SKYBACKUP", "MENU_SPEEDDIAL", "MENU_SNSGALLERY",
    	"MENU_SKYEBOOK", "MENU_SKYCAMNOTE","MENU_EZ_MANUAL","MENU_PHOTOFRAME_EF48", "MENU_FILEMANAGER", "MENU_PILL_REMINDER_ATT", "MENU_TIP_CAL_ATT",
    	"MENU_MINI_WINDOW","MENU_V_NOTE","MENU_SMART_ACTION_EF48","MENU_SCREEN_LINK_EF48","MENU_SMART_VOICE_EF48","MENU_LIVE_CANVAS",
    	"MENU_TODO_EF51_Bluebird", "MENU_REMOTE_CAMERA_EF51"
     };
  
    /**
     * Returns true on the first element equal to componentname and false for an empty array. A
     * null componentname throws as soon as the array has an element, and so does a null element
     * reached before a match.
     */
    public static boolean isAppInThisMenu(String[] info, String componentname)
    {
    	boolean check = false;
    	for(int i=0; i<info.length; i++)
    	{
			if( componentname.equals(info[i].toString()) ) 
            {
            	check = true;
            	break;
            }
    	}
    	return check;
    }
    
    /**
     * Pairs one theme resource name with every component name that should be drawn with it; the
     * constructor stores the caller's array itself.
     */
    public static class IconInfo {

        public IconInfo(String resName, String[] componentName) {
            mResName = resName;
            mComponentName = componentName;
        }

        String mResName;
        String[] mComponentName;
    }

    /**
     * Integer resources hold hundredths and are divided by 100, so a stored 85 becomes 0.85f. Grid
     * style 1 selects the 5x5 resources and any other value selects the 4x4 set. The black icon
     * theme adds an extra create-cell offset on top of the normal one.
     */
    public static void initAppsFolderIconResource(Context context) {
		// Starting at zero means that without the black theme only the normal create-cell offsets
		// are applied.
		float createCellItemOffsetX = 0.0f;
    	float createCellItemOffsetY = 0.0f;
    	Resources r = context.getResources();
    	int gridStyle = HomeSettingsInfo.getHomeScreenGridStyle();
    	
    	// grid style 1 is the 5x5 home screen grid
    	if (gridStyle == 1) {
			if (Folder.USE_BLACK_ICON_THEME) {
				createCellItemOffsetX = (float) r.getInteger(R.integer.ididx_folder_createCelltoIconOffsetX_5x5_black) / 100.0f;
		    	createCellItemOffsetY = (float) r.getInteger(R.integer.ididx_folder_createCelltoIconOffsetY_5x5_black) / 100.0f;
			}
    		AppsFolderIcon.APPS_FOLDER_ICON_ANIM_SCALE = (float) r.getInteger(R.integer.ididx_folder_iconAnimScale_5x5) / 100.0f;
    		AppsFolderIcon.APPS_FOLDER_ICON_ANIM_OFFSET_Y = (float) r.getInteger(R.integer.ididx_folder_iconAnimOffsetY_5x5) / 100.0f;
    		// Example: a normal offset of 10 plus a black offset of 5 gives 0.10f + 0.05f = 0.15f.
    		AppsFolderIcon.APPS_FOLDER_ICON_ANIM_CREATE_CELLITEM_OFFSET_X = (float) r.getInteger(R.integer.ididx_folder_createCelltoIconNormalOffsetX_5x5) / 100.0f + createCellItemOffsetX;
			AppsFolderIcon.APPS_FOLDER_ICON_ANIM_CREATE_CELLITEM_OFFSET_Y = (float) r.getInteger(R.integer.ididx_folder_createCelltoIconNormalOffsetY_5x5) / 100.0f + createCellItemOffsetY;
    	} else {
			if (Folder.USE_BLACK_ICON_THEME) {
				createCellItemOffsetX = (float) r.getInteger(R.integer.ididx_folder_createCelltoIconOffsetX_4x4_black) / 100.0f;
		    	createCellItemOffsetY = (float) r.getInteger(R.integer.ididx_folder_createCelltoIconOffsetY_4x4_black) / 100.0f;
			}
    		AppsFolderIcon.APPS_FOLDER_ICON_ANIM_SCALE = (float) r.getInteger(R.integer.ididx_folder_iconAnimScale_4x4) / 100.0f;
    		AppsFolderIcon.APPS_FOLDER_ICON_ANIM_OFFSET_Y = (float) r.getInteger(R.integer.ididx_folder_iconAnimOffsetY_4x4) / 100.0f;
    		AppsFolderIcon.APPS_FOLDER_ICON_ANIM_CREATE_CELLITEM_OFFSET_X = (float) r.getInteger(R.integer.ididx_folder_createCelltoIconNormalOffsetX_4x4) / 100.0f + createCellItemOffsetX;
			AppsFolderIcon.APPS_FOLDER_ICON_ANIM_CREATE_CELLITEM_OFFSET_Y = (float) r.getInteger(R.integer.ididx_folder_createCelltoIconNormalOffsetY_4x4) / 100.0f + createCellItemOffsetY;
    	}
    	
    	// These values are the same for every grid style. The drop corrections are whole pixels
    	// from dimension resources, not hundredths.
    	AppsFolderIcon.APPS_FOLDER_ICON_ANIM_SCALE_OFFSET_Y = (float) r.getInteger(R.integer.ididx_folder_iconScaleOffsetY) / 100.0f;
    	AppsFolderIcon.APPS_FOLDER_ICON_ANIM_DROP_CORRECTION_X = r.getDimensionPixelSize(R.dimen.ididim_folder_dropCorrectionX);
    	AppsFolderIcon.APPS_FOLDER_ICON_ANIM_DROP_CORRECTION_Y = r.getDimensionPixelSize(R.dimen.ididim_folder_dropCorrectionY);
    }

    public static int getDefaultAllAppsIconResourceId() {
    	return R.drawable.sky_more_01_nor;
    }
    
    /**
     * Searches only the Vega table and matches on resource name. It returns the matching entry's
     * own component array, or null when no entry has that name.
     */
    public static String[] findSKYIconComponentName(String resName) {
        for(int i=0; i < IconInfoVega.ICONINFO_VEGACATEGORY.length; i++ ) {
            if (IconInfoVega.ICONINFO_VEGACATEGORY[i].mResName.equals(resName))
                return IconInfoVega.ICONINFO_VEGACATEGORY[i].mComponentName;
        }
        return null;
    }

    /**
     * The icon background shape of the given index (FACADE_SHAPE_ICON_NOR) in the current theme
     * package, or null when the index is out of range or the theme has no such drawable.
     */
    public static Bitmap getDnIconBgImage(int index) {
        // Guards the array access; for example, index 6 or -1 yields null instead of throwing.
        if (index < 0 || index >= FACADE_SHAPE_ICON_NOR.length) {
            return null;
        }
        return LauncherAppState.getInstance().getThemeManager().getThemeIconImage(FACADE_SHAPE_ICON_NOR[index]);
    }

    /** The tables naming the theme icon of each component they list. */
    static final IconInfo[][] ICONINFO_CATEGORIES = {
        IconInfoVega.ICONINFO_VEGACATEGORY, IconInfoGoogle.ICONINFO_GMSCATEGORY,
        IconInfoSKT.ICONINFO_SKTCATEGORY, IconInfoKT.ICONINFO_KTCATEGORY,
        IconInfoLGU.ICONINFO_LGUCATEGORY, IconInfoVega.ICONINFO_DOWNLOADCATEGORY
    };

    /** The theme icon name of the component ("{pkg/cls}"), or null when no table lists it. */
    public static String findThemeIconName(String componentName) {
        // Table order sets priority, so a component listed in both the Vega and Google tables gets
        // the Vega resource name.
        for (IconInfo[] category : ICONINFO_CATEGORIES) {
            for (IconInfo info : category) {
                if (isAppInThisMenu(info.mComponentName, componentName)) {
                    return info.mResName;
                }
            }
        }
        return null;
    }
}
