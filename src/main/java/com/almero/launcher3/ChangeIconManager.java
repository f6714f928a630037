/*
 * Loads the replacement bitmap for a launcher shortcut, choosing the source from the shortcut's
 * crop id. There are three sources: preloaded drawables in the icon editor package, addressed as
 * Integer.MAX_VALUE minus an index; named drawables in a downloaded icon package; or image blobs
 * read from the icon editor's content provider. getChangeIcon is the entry point: it sends the
 * request to getPreloadIcon, to getDownloadIcon or to the provider query, then scales the result
 * to the Utilities icon texture size. The only shared state is the Launcher given to the
 * constructor, and load failures give null rather than an exception.
 */
package com.almero.launcher3;

import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

public class ChangeIconManager {
    /**
     * The OEM block size sets where the "ext" block starts in getPreloadIcon, so a change here
     * shifts every later white and black index.
     */
    public static final int PRELOAD_OEM_ICON_COUNT = (Model.is(8448) ? 56 : 58);
    public static final int PRELOAD_SKT_ICON_COUNT = (Model.is(8448) ? 27 : 28);
    /**
     * Size of the operator block, which ends the preload layout; it is 0 when none of Model.is(1),
     * Model.is(2) or Model.is(3) holds.
     */
    public static final int PRELOAD_OPERATOR_ICON_COUNT =
            (Model.is(1) ? PRELOAD_SKT_ICON_COUNT : Model.is(2) ? 19 : Model.is(3) ? 20 : 0);

    /**
     * The 29 is the "ext" block size that getPreloadIcon also hard-codes in its bounds. For
     * example, with Model.is(8448) false and Model.is(1) true the total is 58 + 29 + 28 = 115.
     */
    public static final int PRELOAD_TOTAL_ICON_COUNT = PRELOAD_OEM_ICON_COUNT + 29 + PRELOAD_OPERATOR_ICON_COUNT;

    /**
     * White and black share one count because getPreloadIcon uses the same block layout for both,
     * with the black one shifted by 200.
     */
    public static final int PRELOAD_TOTAL_ICON_COUNT_WHITE_THEME = PRELOAD_TOTAL_ICON_COUNT;
    public static final int PRELOAD_TOTAL_ICON_COUNT_BLACK_THEME = PRELOAD_TOTAL_ICON_COUNT_WHITE_THEME;

    /**
     * Supplies the PackageManager, the ContentResolver, the icon cache and the rounding helper
     * used by every lookup.
     */
    private Launcher mLauncher = null;

    public ChangeIconManager(final Launcher launcher) {
        mLauncher = launcher;
    }

    /**
     * Turns a preload crop id into a drawable name with a two-digit zero-padded suffix and loads
     * it from the icon editor package's resources; any failure is printed and gives null.
     */
    private Bitmap getPreloadIcon(int cropId) {
        Bitmap change_icon = null;
        final PackageManager pm = mLauncher.getPackageManager();
        try {
            String iconEditorPackage = "com.almero.app.IconEditor";
            Resources res = pm.getResourcesForApplication(iconEditorPackage);
            int iconId = 0;

            // Preloaded icons are stored as Integer.MAX_VALUE minus their index:
            // below 200 white icons, below 400 black icons, the rest small icons.
            int preloadIndex = Integer.MAX_VALUE - cropId;

            if (preloadIndex < 200) {

                // OEM icons take indexes 1 to PRELOAD_OEM_ICON_COUNT, so index 3 loads
                // "my_icon_w_03".
                if (preloadIndex <= PRELOAD_OEM_ICON_COUNT) {
                    String currentId = String.format("%02d", preloadIndex);
                    iconId = res.getIdentifier("my_icon_w_" + currentId, "drawable", iconEditorPackage);

                } else if (preloadIndex <= (PRELOAD_OEM_ICON_COUNT + 29)){
                    String currentId = String.format("%02d", preloadIndex - PRELOAD_OEM_ICON_COUNT);
                    iconId = res.getIdentifier("my_icon_ext_w_" + currentId, "drawable", iconEditorPackage);

                } else {
                    // The prefix stays null if no Model check matches, so the lookup fails and
                    // null is returned.
                    String operatorPrefix = null;
                    if(Model.is(1)) {
                        operatorPrefix = "my_icon_skt_w_";
                    } else if(Model.is(2)) {
                        operatorPrefix = "my_icon_kt_w_";
                    } else if(Model.is(3)) {
                        operatorPrefix = "my_icon_lgt_w_";
                    }
                    // With an OEM count of 58, index 58 + 29 + 5 = 92 gives suffix "05".
                    String currentId = String.format("%02d", preloadIndex -  (PRELOAD_OEM_ICON_COUNT + 29));
                    iconId = res.getIdentifier(operatorPrefix + currentId, "drawable", iconEditorPackage);
                }

            } else if(preloadIndex < 400) {

                // Same layout as the white block, offset by 200: index 205 loads "my_icon_b_05".
                if (preloadIndex <= (200 + PRELOAD_OEM_ICON_COUNT)) {
                    String currentId = String.format("%02d", preloadIndex - 200);
                    iconId = res.getIdentifier("my_icon_b_" + currentId, "drawable", iconEditorPackage);

                } else if (preloadIndex <= (200 + PRELOAD_OEM_ICON_COUNT + 29)){
                    String currentId = String.format("%02d", preloadIndex - (200 + PRELOAD_OEM_ICON_COUNT));
                    iconId = res.getIdentifier("my_icon_ext_b_" + currentId, "drawable", iconEditorPackage);

                } else {
                    String operatorPrefix = null;
                    if(Model.is(1)) {
                        operatorPrefix = "my_icon_skt_b_";
                    } else if(Model.is(2)) {
                        operatorPrefix = "my_icon_kt_b_";
                    } else if(Model.is(3)) {
                        operatorPrefix = "my_icon_lgt_b_";
                    }
                    String currentId = String.format("%02d", preloadIndex - (200 + PRELOAD_OEM_ICON_COUNT + 29));
                    iconId = res.getIdentifier(operatorPrefix + currentId, "drawable", iconEditorPackage);
                }

            } else {
                // getChangeIcon only passes indexes up to 472, so small icon suffixes run from 00
                // up to 72.
                String currentId = String.format("%02d", preloadIndex - 400);
                iconId = res.getIdentifier("my_icon_s_" + currentId, "drawable", iconEditorPackage);
            }

            // getIdentifier returns 0 for an unknown name and getDrawable(0) then throws; that
            // exception, or a ClassCastException for a drawable that isn't a bitmap, lands in the
            // catch.
            BitmapDrawable bd = ((BitmapDrawable) res.getDrawable(iconId));
            if (bd != null) {
                change_icon = bd.getBitmap();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return change_icon;
    }

    /**
     * cropId is a 1-based position that runs through COMMON_ICONS_TABLE first and then through the
     * operator table; the names are looked up as drawables in pName's resources.
     */
    private Bitmap getDownloadIcon(int cropId, String pName) {
    	
		String[] COMMON_ICONS_TABLE = {
			    "apps_icon_alarm",
			    "apps_icon_appsplay",
			    "apps_icon_backup",
			    "apps_icon_browser",
			    "apps_icon_calculator",
			    "apps_icon_calendar",
			    "apps_icon_calllog",
			    "apps_icon_camera",
			    "apps_icon_camnote",
			    "apps_icon_canvastalk",
			    "apps_icon_chrome",
			    "apps_icon_cloudlive",
			    "apps_icon_contacts",
			    "apps_icon_dmb",
			    "apps_icon_downloads",
			    "apps_icon_edictionary",
			    "apps_icon_email",
			    "apps_icon_filemanager",
			    "apps_icon_gallery",
			    "apps_icon_gmail",
			    "apps_icon_google",
			    "apps_icon_googleplus",
			    "apps_icon_googlesetting",
			    "apps_icon_local",
			    "apps_icon_lots",
			    "apps_icon_maps",
			    "apps_icon_medialink",
			    "apps_icon_memo",
			    "apps_icon_message",
			    "apps_icon_movie",
			    "apps_icon_moviestudio",
			    "apps_icon_music",
			    "apps_icon_navigation",
			    "apps_icon_phone",
			    "apps_icon_playbooks",
			    "apps_icon_playgame",
			    "apps_icon_playmovie",
			    "apps_icon_playstore",
			    "apps_icon_plustalk",
			    "apps_icon_secretbox",
			    "apps_icon_settings",
			    "apps_icon_simplenote",
			    "apps_icon_smartvoice",
			    "apps_icon_talk",
			    "apps_icon_textaction",
			    "apps_icon_thinkfreeoffice",
			    "apps_icon_todolist",
			    "apps_icon_userguide",
			    "apps_icon_vaccine",
			    "apps_icon_vaccineinstall",
			    "apps_icon_vegacenter",
			    "apps_icon_vegaremoteshot",
			    "apps_icon_vegastation",
			    "apps_icon_vnote",
			    "apps_icon_voicerecord",
			    "apps_icon_voicesearch",
			    "apps_icon_weather",
			    "apps_icon_youtube",
			    "hotseat_apps",
			    "apps_icon_frame"
		};
		String[] SKT_ICONS_TABLE = {
		    "apps_icon_skt11street",
		    "apps_icon_sktappguide",
		    "apps_icon_sktbill",
		    "apps_icon_sktbtvmobile",
		    "apps_icon_sktcloud",
		    "apps_icon_sktcyworld",
		    "apps_icon_sktdial",
		    "apps_icon_sktdmb",
		    "apps_icon_skthoppin",
		    "apps_icon_sktjoyn",
		    "apps_icon_sktlauncher",
		    "apps_icon_sktltepack",
		    "apps_icon_sktmap",
		    "apps_icon_sktmelon",
		    "apps_icon_sktmembership",
		    "apps_icon_sktmoney",
		    "apps_icon_sktnate",
		    "apps_icon_sktnateonuc",
		    "apps_icon_sktphotopunch",
		    "apps_icon_sktremote",
		    "apps_icon_sktservice",
		    "apps_icon_sktstore",
		    "apps_icon_sktstouch",
		    "apps_icon_skttfreemium",
		    "apps_icon_skttmode",
		    "apps_icon_sktwallet",
		    "apps_icon_sktworld"
		};
		String[] LGT_ICONS_TABLE = {
		    "apps_icon_lgtafrica",
		    "apps_icon_lgtapp",
		    "apps_icon_lgtbell",
		    "apps_icon_lgtbox",
		    "apps_icon_lgtcgames",
		    "apps_icon_lgtgamestore",
		    "apps_icon_lgtmnet",
		    "apps_icon_lgtnavi",
		    "apps_icon_lgtservicecenter",
		    "apps_icon_lgtsetting",
		    "apps_icon_lgtshopping",
		    "apps_icon_lgtstore",
		    "apps_icon_lgttag",
		    "apps_icon_lgttmoney",
		    "apps_icon_lgttv",
		    "apps_icon_lgtuwa",
		    "apps_icon_lgtvolte",
		    "apps_icon_lgtwallet",
		    "apps_icon_lgtwebtoon"
		};
    	
    	Bitmap change_icon = null;
        final PackageManager pm = mLauncher.getPackageManager();
        try {
            Resources res = pm.getResourcesForApplication(pName);
            
            // Positions past the common table continue into the operator table: cropId =
            // COMMON_ICONS_TABLE.length + 1 maps to operator index 0. When neither Model.is(1) nor
            // Model.is(3) holds, the icon stays null.
            if(cropId > COMMON_ICONS_TABLE.length) {
                if(Model.is(1)) {
                    change_icon = ((BitmapDrawable)res.getDrawable(res.getIdentifier(SKT_ICONS_TABLE[cropId-1-COMMON_ICONS_TABLE.length], "drawable", pName))).getBitmap();
                } else if(Model.is(3)) {
                    change_icon = ((BitmapDrawable)res.getDrawable(res.getIdentifier(LGT_ICONS_TABLE[cropId-1-COMMON_ICONS_TABLE.length], "drawable", pName))).getBitmap();                    
                }
            } else {
                // cropId 1 loads "apps_icon_alarm". An out-of-range index or a missing drawable
                // throws, and the exception is swallowed silently, so null is returned.
                change_icon = ((BitmapDrawable)res.getDrawable(res.getIdentifier(COMMON_ICONS_TABLE[cropId-1], "drawable", pName))).getBitmap();
            }    
        
        } catch (Exception e) {
        }
        return change_icon;
    }

    /**
     * Gives null when nothing can be loaded. When isRestore is true and no custom icon exists, it
     * falls back to the item's normal cached icon.
     */
    public Bitmap getChangeIcon(ShortcutInfo item, Boolean isRestore) {
        Bitmap bitmap = null;
        boolean needToCreateCopyBitmap = true;

        // 2147483175 is Integer.MAX_VALUE − 472, so preload indexes run from 1 to 472;
        // Integer.MAX_VALUE itself, which would be index 0, is excluded.
        if (item.mCropDBId >= 2147483175 &&
                item.mCropDBId <= Integer.MAX_VALUE - 1) {
            // This bitmap belongs to a drawable loaded from another package's resources, so the
            // scaling step must not recycle it.
            needToCreateCopyBitmap = false;
            bitmap = getPreloadIcon(item.mCropDBId);
        } else if (item.mCropDBId == 0) {
            if (isRestore) {
                bitmap = item.getIcon(mLauncher.getIconCache(), true);
                bitmap = mLauncher.getRoundedIconIfWhiteTheme(item, bitmap, true);
            } else {
                bitmap = null;
            }
            return bitmap;
        } else if(item.mDownloadPackageName != null){
            // Download bitmaps also come from resource drawables, so they are not recycled either.
            needToCreateCopyBitmap = false;
            bitmap = getDownloadIcon(item.mCropDBId, item.mDownloadPackageName);
        } else {
            ContentResolver cr = mLauncher.getContentResolver();
            Uri ICONEDITOR_DATA_URI = Uri.parse("content://com.almero.app.IconEditor/");
            // Looks up the single provider row whose _id equals the crop id.
            Cursor c = cr.query(ICONEDITOR_DATA_URI, null, "_id = " +item.mCropDBId, null, null);
            if (c == null) {
                // No icon editor installed: as an empty table.
                c = new MatrixCursor(new String[] { "_id", "icon" });
            }

            // An empty cursor makes moveToFirst return false, so the row count below decides which
            // path runs.
            c.moveToFirst();
            final int rowCount = c.getCount();
            if(rowCount > 0){
                final int iconColumn = c.getColumnIndexOrThrow("icon");
                // A null blob throws inside the try and undecodable data makes decodeByteArray
                // return null; either way bitmap stays null.
                final byte[] icondata = c.getBlob(iconColumn);
                try{
                    bitmap = BitmapFactory.decodeByteArray(icondata, 0, icondata.length);
                } catch (Exception e){
                }
            } else if (isRestore) {
                // With no stored row, a restore falls back to the cached icon, rounded by the
                // launcher helper.
                bitmap = item.getIcon(mLauncher.getIconCache(), true);
                bitmap = mLauncher.getRoundedIconIfWhiteTheme(item, bitmap);
            } else {
                bitmap = null;
            }
            c.close();
        }

        // Only a bitmap whose size differs from the texture size is rescaled, with filtering on;
        // for example, 144×144 becomes sIconTextureWidth × sIconTextureHeight.
        if (bitmap != null && (bitmap.getWidth() != Utilities.sIconTextureWidth || bitmap.getHeight() != Utilities.sIconTextureHeight)) {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                    Utilities.sIconTextureWidth, Utilities.sIconTextureHeight, true);

            // The unscaled original is recycled only when it came from the provider path during a
            // normal load. Resource-owned bitmaps and any bitmap produced while restoring are left
            // alone.
            if (!isRestore && needToCreateCopyBitmap) {
                bitmap.recycle();
            }
            bitmap = scaledBitmap;
        }

        return bitmap;
    }

}
