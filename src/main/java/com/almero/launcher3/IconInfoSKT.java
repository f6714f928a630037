/*
 * Builds a fixed table that maps launcher activities, given as "{package/class}" component
 * strings, to icon name keys. Each String[] is wrapped in an IconInfo with its key, and all
 * twenty-six entries are gathered into ICONINFO_SKTCATEGORY. Some entries carry two alternative
 * components under one key. The array's order differs from declaration order in one place.
 */
package com.almero.launcher3;

import com.almero.launcher3.IconUtils.IconInfo;

/**
 * Static data only, with package access. Nothing here computes anything at runtime beyond the
 * class initializer building these objects.
 */
public class IconInfoSKT {
    /**
     * Two components from different packages share one name key, so either app maps to the same
     * icon entry. Their order in the array is kept as written.
     */
    static final String[] MENU_SKT_TSERVICE = { "{com.almero.apps.tservice/com.almero.apps.tservice.TServiceActivity}",
            "{com.skt.tservice/com.skt.tservice.TServiceMainActivity}" };
    static final IconInfo ICON_SKT_TSERVICE = new IconInfo("apps_icon_sktservice", MENU_SKT_TSERVICE);
    /**
     * Most entries here are one-element arrays, so each of those keys covers exactly one
     * package/class pair.
     */
    static final String[] MENU_SKT_TSTORE = { "{com.skt.skaf.A000Z00040/com.skt.skaf.A000Z00040.A000Z00040}" };
    static final IconInfo ICON_SKT_TSTORE = new IconInfo("apps_icon_sktstore", MENU_SKT_TSTORE);
    /**
     * Both components use the same package and differ only in the activity class, letting one key
     * cover either entry activity of that package.
     */
    static final String[] MENU_SKT_TMAP = { "{com.skt.skaf.l001mtm091/com.skt.tmap.activity.TmapIntroActivity}",
            "{com.skt.skaf.l001mtm091/com.skt.skaf.l001mtm091.IntroActivity}" };
    static final IconInfo ICON_SKT_TMAP = new IconInfo("apps_icon_sktmap", MENU_SKT_TMAP);
    static final String[] MENU_SKT_NATE = { "{com.nate.android.portalmini/com.nate.android.portalmini.Portal}" };
    static final IconInfo ICON_SKT_NATE = new IconInfo("apps_icon_sktnate", MENU_SKT_NATE);
    /**
     * Same arrangement as MENU_SKT_TMAP: one package with two possible activity classes under a
     * single name key.
     */
    static final String[] MENU_SKT_APPGUIDE = { "{com.skt.skaf.OA00197241/com.skt.skaf.OA00197241.Main}",
            "{com.skt.skaf.OA00197241/com.skp.appguide.Main}" };
    static final IconInfo ICON_SKT_APPGUIDE = new IconInfo("apps_icon_sktappguide", MENU_SKT_APPGUIDE);
    static final String[] MENU_SKT_HOPPIN = { "{com.sktelecom.hoppin.mobile/com.sktelecom.pmdevice.home.PMDHome}" };
    static final IconInfo ICON_SKT_HOPPIN = new IconInfo("apps_icon_skthoppin", MENU_SKT_HOPPIN);
    static final String[] MENU_SKT_MELON = { "{com.iloen.melon/com.iloen.melon.MusicBrowserActivity}" };
    static final IconInfo ICON_SKT_MELON = new IconInfo("apps_icon_sktmelon", MENU_SKT_MELON);
    static final String[] MENU_SKT_11ST = { "{com.elevenst/com.elevenst.intro.Intro}" };
    static final IconInfo ICON_SKT_11ST = new IconInfo("apps_icon_skt11street", MENU_SKT_11ST);
    static final String[] MENU_SKT_NATEON = { "{Uxpp.UC/com.nate.android.nateon.uc.NateOnUCIntroActivity}" };
    static final IconInfo ICON_SKT_NATEON = new IconInfo("apps_icon_sktnateonuc", MENU_SKT_NATEON);
    static final String[] MENU_SKT_MOBILE_TWORLD = { "{Com.sktelecom.minit/Com.sktelecom.minit.IntroActivity}" };
    static final IconInfo ICON_SKT_MOBILE_TWORLD = new IconInfo("apps_icon_sktworld", MENU_SKT_MOBILE_TWORLD);
    static final String[] MENU_SKT_TMONEY = { "{com.skt.skaf.a000as00tm/com.skt.skaf.a000as00tm.activity.IntroActivity}" };
    static final IconInfo ICON_SKT_TMONEY = new IconInfo("apps_icon_sktmoney", MENU_SKT_TMONEY);
    static final String[] MENU_SKT_SMART_BILL = { "{com.skt.smartbill/com.skt.smartbill.ui.Ebill_S0000_IntroPage}" };
    static final IconInfo ICON_SKT_SMART_BILL = new IconInfo("apps_icon_sktbill", MENU_SKT_SMART_BILL);
    static final String[] MENU_SKT_SMART_WALLET = { "{com.skt.skaf.OA00026910/com.skt.skaf.OA00026910.SmartWalletMain2}" };
    static final IconInfo ICON_SKT_SMART_WALLET = new IconInfo("apps_icon_sktwallet", MENU_SKT_SMART_WALLET);
    static final String[] MENU_SKT_CYWORLD = { "{com.btb.minihompy/com.nate.android.cyworld.mycy.MyCyworldActivity}" };
    static final IconInfo ICON_SKT_CYWORLD = new IconInfo("apps_icon_sktcyworld", MENU_SKT_CYWORLD);
    static final String[] MENU_SKT_REMOTE_TALK = { "{com.skt.RInstallAgent/com.skt.RInstallAgent.RInstallAgent}" };
    static final IconInfo ICON_SKT_REMOTE_TALK = new IconInfo("apps_icon_sktremote", MENU_SKT_REMOTE_TALK);
    static final String[] MENU_SKT_SMART_TOUCH = { "{com.skplanet.nfc.smarttouch/com.skplanet.nfc.smarttouch.page.shown.STIntroPage}" };
    static final IconInfo ICON_SKT_SMART_TOUCH = new IconInfo("apps_icon_sktstouch", MENU_SKT_SMART_TOUCH);
    static final String[] MENU_SKT_TMEMBERSHIP = { "{com.tms/com.tms.TMS_Splash}" };
    static final IconInfo ICON_SKT_TMEMBERSHIP = new IconInfo("apps_icon_sktmembership", MENU_SKT_TMEMBERSHIP);
    /**
     * A third two-class entry in a single package. As with the others, the closing brace after the
     * extra spaces ends the array at two elements.
     */
    static final String[] MENU_SKT_TCLOUD = { "{com.skt.tbagplus/com.skt.tbagplus.TcloudIntro}",
            "{com.skt.tbagplus/com.skt.tbagplus.Launcher}"  };
    static final IconInfo ICON_SKT_TCLOUD = new IconInfo("apps_icon_sktcloud", MENU_SKT_TCLOUD);
    static final String[] MENU_SKT_LTEPACK = { "{com.skt.android.ltepack/com.skt.android.ltepack.LTEPackIntroActivity}" };
    static final IconInfo ICON_SKT_LTEPACK = new IconInfo("apps_icon_sktltepack", MENU_SKT_LTEPACK);
    /**
     * Declared between LTEPACK and T_EASYMODE, but listed later in ICONINFO_SKTCATEGORY, after
     * TFREEMIUM. Code that walks the category array sees array order, not this declaration order.
     */
    static final String[] MENU_SKT_TLAUNCHER = { "{com.skt.tlauncherpack/com.skt.tlauncherpack.TLauncherMainActivity}" };
    static final IconInfo ICON_SKT_TLAUNCHER = new IconInfo("apps_icon_sktlauncher", MENU_SKT_TLAUNCHER);
    static final String[] MENU_SKT_T_EASYMODE = { "{com.skt.tmode/com.skt.tmode.TmodeMainActivity}" };
    static final IconInfo ICON_SKT_T_EASYMODE = new IconInfo("apps_icon_skttmode", MENU_SKT_T_EASYMODE);
    static final String[] MENU_SKT_BTV_MOBILE = { "{com.skb.btvmobile/com.skb.btvmobile.activity.MTVIntroActivity}" };
    static final IconInfo ICON_SKT_BTV_MOBILE = new IconInfo("apps_icon_sktbtvmobile", MENU_SKT_BTV_MOBILE);
    static final String[] MENU_SKT_PHOTOPUNCH = { "{com.skp.adf.photopunch/com.skp.adf.photopunch.MainActivity}" };
    static final IconInfo ICON_SKT_PHOTOPUNCH = new IconInfo("apps_icon_sktphotopunch", MENU_SKT_PHOTOPUNCH);
    static final String[] MENU_SKT_TFREEMIUM = { "{com.skt.tgift/com.skt.tgift.ui.activity.TgiftActivity}" };
    static final IconInfo ICON_SKT_TFREEMIUM = new IconInfo("apps_icon_skttfreemium", MENU_SKT_TFREEMIUM);
    /**
     * TPHONE and TCONTACTS come last both in declaration and in the category array.
     */
    static final String[] MENU_SKT_TPHONE = { "{com.skt.prod.dialer/com.skt.prod.dialer.activities.main.MainActivity}" };
    static final IconInfo ICON_SKT_TPHONE = new IconInfo("apps_icon_skttphone", MENU_SKT_TPHONE);
    static final String[] MENU_SKT_TCONTACTS = { "{com.skt.prod.phonebook/com.skt.prod.phonebook.activity.main.MainActivity}" };
    static final IconInfo ICON_SKT_TCONTACTS = new IconInfo("apps_icon_skttcontacts", MENU_SKT_TCONTACTS);

    /**
     * Holds all twenty-six IconInfo fields above, each exactly once. Only ICON_SKT_TLAUNCHER is
     * out of declaration order. It must stay after every field it names, because Java forbids
     * simple-name forward references in static initializers and builds these fields in textual
     * order. The trailing comma adds no element.
     */
    static final IconInfo[] ICONINFO_SKTCATEGORY = {
        ICON_SKT_TSERVICE,
        ICON_SKT_TSTORE,
        ICON_SKT_TMAP,
        ICON_SKT_NATE,
        ICON_SKT_APPGUIDE,
        ICON_SKT_HOPPIN,
        ICON_SKT_MELON,
        ICON_SKT_11ST,
        ICON_SKT_NATEON,
        ICON_SKT_MOBILE_TWORLD,
        ICON_SKT_TMONEY,
        ICON_SKT_SMART_BILL,
        ICON_SKT_SMART_WALLET,
        ICON_SKT_CYWORLD,
        ICON_SKT_REMOTE_TALK,
        ICON_SKT_SMART_TOUCH,
        ICON_SKT_TMEMBERSHIP,
        ICON_SKT_TCLOUD,
        ICON_SKT_LTEPACK,
        ICON_SKT_T_EASYMODE,
        ICON_SKT_BTV_MOBILE,
        ICON_SKT_PHOTOPUNCH,
        ICON_SKT_TFREEMIUM,
        ICON_SKT_TLAUNCHER,
        ICON_SKT_TPHONE,
        ICON_SKT_TCONTACTS,
    };
}
