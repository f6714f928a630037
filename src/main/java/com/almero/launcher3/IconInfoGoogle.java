/*
 * Builds a fixed table that links launcher activities to icon name keys. Each entry is a String[]
 * of one or more component strings in the "{package/class}" form that ComponentName.toShortString
 * produces, wrapped in an IconInfo together with a name key. All nineteen IconInfo entries are
 * then collected, in declaration order, into ICONINFO_GMSCATEGORY. No methods run here; everything
 * is built once, in textual order, when the class is initialized.
 */
package com.almero.launcher3;

import com.almero.launcher3.IconUtils.IconInfo;

/**
 * Holds only static data. The fields have no access modifier, so only classes in
 * com.almero.launcher3 can read them.
 */
public class IconInfoGoogle {
    /**
     * Each MENU_ array is handed to the IconInfo constructor on the next line, together with the
     * name key that entry uses.
     */
    static final String[] MENU_G_MARKET = { "{com.android.vending/com.android.vending.AssetBrowserActivity}"};
    static final IconInfo ICON_G_MARKET = new IconInfo("apps_icon_playstore", MENU_G_MARKET);
    static final String[] MENU_G_PLUSTALK = { "{com.google.android.apps.plus/com.google.android.apps.plus.phone.ConversationListActivity}"};
    static final IconInfo ICON_G_PLUSTALK = new IconInfo("apps_icon_plustalk", MENU_G_PLUSTALK);
    /**
     * NAVI, LOCAL and MAP share one package and differ only in the class after the slash, so each
     * activity gets its own entry and name key.
     */
    static final String[] MENU_G_NAVI = { "{com.google.android.apps.maps/com.google.android.maps.driveabout.app.DestinationActivity}"};
    static final IconInfo ICON_G_NAVI = new IconInfo("apps_icon_navigation", MENU_G_NAVI);
    static final String[] MENU_G_VIDEO = { "{com.android.videoeditor/com.android.videoeditor.ProjectsActivity}" };
    static final IconInfo ICON_G_VIDEO = new IconInfo("apps_icon_moviestudio", MENU_G_VIDEO);
    static final String[] MENU_G_LOCAL = { "{com.google.android.apps.maps/com.google.android.maps.PlacesActivity}"};
    static final IconInfo ICON_G_LOCAL = new IconInfo("apps_icon_local", MENU_G_LOCAL);
    /**
     * VOICESEARCH and SEARCH likewise share a package, so the activity class is what tells these
     * two entries apart.
     */
    static final String[] MENU_G_VOICESEARCH = { "{com.google.android.googlequicksearchbox/com.google.android.googlequicksearchbox.VoiceSearchActivity}"};
    static final IconInfo ICON_G_VOICESEARCH = new IconInfo("apps_icon_voicesearch", MENU_G_VOICESEARCH);
    static final String[] MENU_G_MAP = { "{com.google.android.apps.maps/com.google.android.maps.MapsActivity}"};
    static final IconInfo ICON_G_MAP = new IconInfo("apps_icon_maps", MENU_G_MAP);
    static final String[] MENU_G_TALK = { "{com.google.android.talk/com.google.android.talk.SigningInActivity}"};
    static final IconInfo ICON_G_TALK = new IconInfo("apps_icon_talk", MENU_G_TALK);
    static final String[] MENU_G_CHROME = { "{com.android.chrome/com.google.android.apps.chrome.Main}"};
    static final IconInfo ICON_G_CHROME = new IconInfo("apps_icon_chrome", MENU_G_CHROME);
    static final String[] MENU_G_MAIL = { "{com.google.android.gm/com.google.android.gm.ConversationListActivityGmail}"};
    static final IconInfo ICON_G_MAIL = new IconInfo("apps_icon_gmail", MENU_G_MAIL);
    static final String[] MENU_G_SEARCH = { "{com.google.android.googlequicksearchbox/com.google.android.googlequicksearchbox.SearchActivity}"};
    static final IconInfo ICON_G_SEARCH = new IconInfo("apps_icon_google", MENU_G_SEARCH);
    /**
     * PLUS and PLUSTALK are a third pair that share a package and differ only by activity class.
     */
    static final String[] MENU_G_PLUS = { "{com.google.android.apps.plus/com.google.android.apps.plus.phone.HomeActivity}"};
    static final IconInfo ICON_G_PLUS = new IconInfo("apps_icon_googleplus", MENU_G_PLUS);
    static final String[] MENU_G_PLAYMOVIE = { "{com.google.android.videos/com.google.android.youtube.videos.EntryPoint}"};
    static final IconInfo ICON_G_PLAYMOVIE = new IconInfo("apps_icon_playmovie", MENU_G_PLAYMOVIE);
    static final String[] MENU_G_PLAYBOOK = {"{com.google.android.apps.books/com.google.android.apps.books.app.BooksActivity}"};
    static final IconInfo ICON_G_PLAYBOOK = new IconInfo("apps_icon_playbooks", MENU_G_PLAYBOOK);
    static final String[] MENU_G_DOWNLOADLIST = { "{com.android.providers.downloads.ui/com.android.providers.downloads.ui.DownloadList}"};
    static final IconInfo ICON_G_DOWNLOADLIST = new IconInfo("apps_icon_downloads", MENU_G_DOWNLOADLIST);
    /**
     * This entry keeps two alternative components under one name key. The trailing comma after the
     * second string is legal Java and adds no element, so the array length is 2.
     */
    static final String[] MENU_G_SETTING = { "{com.google.android.gms/com.google.android.gms.common.settings.GoogleSettingsActivity}",
            "{com.google.android.gms/com.google.android.gms.app.settings.GoogleSettingsActivity}",
    };
    static final IconInfo ICON_G_SETTING = new IconInfo("apps_icon_googlesetting", MENU_G_SETTING);
    static final String[] MENU_G_PLAYGAME = { "{com.google.android.play.games/com.google.android.gms.games.ui.destination.main.MainActivity}"};
    static final IconInfo ICON_G_PLAYGAME = new IconInfo("apps_icon_playgame", MENU_G_PLAYGAME);
    static final String[] MENU_YOUTUBE = { "{com.google.android.youtube/com.google.android.youtube.app.honeycomb.Shell$HomeActivity}"};
    static final IconInfo ICON_YOUTUBE = new IconInfo("apps_icon_youtube", MENU_YOUTUBE);
    static final String[] MENU_DRIVE = { "{com.google.android.apps.docs/com.google.android.apps.docs.app.NewMainProxyActivity}"};
    static final IconInfo ICON_DRIVE = new IconInfo("apps_icon_googledrive", MENU_DRIVE);

    /**
     * Lists all nineteen IconInfo fields declared above, each once and in declaration order. It
     * must stay below them: Java rejects a forward reference by simple name in a static
     * initializer, and textual order guarantees every entry is already built when this array is
     * filled. The trailing comma adds no element.
     */
    static final IconInfo[] ICONINFO_GMSCATEGORY = {
        ICON_G_MARKET,
        ICON_G_PLUSTALK,
        ICON_G_NAVI,
        ICON_G_VIDEO,
        ICON_G_LOCAL,
        ICON_G_VOICESEARCH,
        ICON_G_MAP,
        ICON_G_TALK,
        ICON_G_CHROME,
        ICON_G_MAIL,
        ICON_G_SEARCH,
        ICON_G_PLUS,
        ICON_G_PLAYMOVIE,
        ICON_G_PLAYBOOK,
        ICON_G_DOWNLOADLIST,
        ICON_G_SETTING,
        ICON_G_PLAYGAME,
        ICON_YOUTUBE,
        ICON_DRIVE,
    };
}
