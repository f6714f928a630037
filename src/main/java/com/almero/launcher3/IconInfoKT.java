/*
 * Declares a fixed table of icon entries: each entry pairs an icon name string with an array of
 * one or more component strings written as {package/class}, and all entries are then collected
 * into ICONINFO_KTCATEGORY. Everything is built once during static initialization in the order
 * written, so each String[] must be declared before the IconUtils.IconInfo that takes it, and each
 * IconInfo before the category array that lists it. The class has no methods and no instance
 * state; all its fields are package-private static finals.
 */
package com.almero.launcher3;

public class IconInfoKT {

	/**
	 * Each component string keeps the braces and a single slash between the package name and the
	 * full class name; a one-element array may still end with a trailing comma, which Java ignores
	 * in array initializers.
	 */
	final static String[] MENU_KT_CUSTOMER = {"{com.ktshow.cs/com.ktshow.cs.Main}",};
	final static IconUtils.IconInfo ICON_KT_CUSTOMER = new IconUtils.IconInfo("apps_icon_ktmobile", MENU_KT_CUSTOMER);

	final static String[] MENU_KT_WIFI = {"{com.kt.wificm/com.kt.wificm.tab.FragmentTabs}",};
	final static IconUtils.IconInfo ICON_KT_WIFI = new IconUtils.IconInfo("apps_icon_ktwifi", MENU_KT_WIFI);
	
	final static String[] MENU_KT_MARKER = {"{com.kt.olleh.storefront/com.kt.olleh.storefront.framework.Canvas}",};
	final static IconUtils.IconInfo ICON_KT_MARKET = new IconUtils.IconInfo("apps_icon_ktmarket", MENU_KT_MARKER);
	
	final static String[] MENU_KT_APP = {"{com.olleh.ollehapp.android/com.olleh.ollehapp.android.Main}",};
	final static IconUtils.IconInfo ICON_KT_APP = new IconUtils.IconInfo("apps_icon_ktapp", MENU_KT_APP);
	
	final static String[] MENU_KT_NAVI = {"{kt.navi/kt.navi.activity.Intro_Activity}",};
	final static IconUtils.IconInfo ICON_KT_NAVI = new IconUtils.IconInfo("apps_icon_ktnavi", MENU_KT_NAVI);
	
	final static String[] MENU_KT_NFC = {"{com.kt.nfc.mgr/com.kt.nfc.mgr.MainActivity}",};
	final static IconUtils.IconInfo ICON_KT_NFC = new IconUtils.IconInfo("apps_icon_ktnfc", MENU_KT_NFC);
	
	/**
	 * An entry may list several components, here three; the third sits in a different package from
	 * the first two, and that same package appears again in MENU_KT_SMART_BELLING below.
	 */
	final static String[] MENU_KT_SMART_BILL = {"{com.show.greenbill/com.show.greenbill.Intro}",
		"{com.show.greenbill/com.show.greenbill.view.Intro}","{com.kt.bellringolleh/com.kt.bellringolleh.activitys.IntroActivity}",};
	final static IconUtils.IconInfo ICON_KT_SMART_BILL = new IconUtils.IconInfo("apps_icon_ktbill", MENU_KT_SMART_BILL);
	
	final static String[] MENU_KT_SMART_GUARD = {"{com.kt.olleh.smartguard/com.kt.olleh.smartguard.Main}",};
	final static IconUtils.IconInfo ICON_KT_SMART_GUARD = new IconUtils.IconInfo("apps_icon_ktsos", MENU_KT_SMART_GUARD);
	
	final static String[] MENU_KT_EBOOK = {"{com.kt.olleh.bookcafe/com.kt.olleh.bookcafe.activity.SplashActivity}",};
	final static IconUtils.IconInfo ICON_KT_EBOOK = new IconUtils.IconInfo("apps_icon_ktebook", MENU_KT_EBOOK);
	
	final static String[] MENU_KT_TVNOW = {"{com.kt.otv/com.kt.otv.HomeLauncher}",};
	final static IconUtils.IconInfo ICON_KT_TVNOW = new IconUtils.IconInfo("apps_icon_kttvnow", MENU_KT_TVNOW);
	
	/**
	 * Two class names under the same package are listed for one icon, so a single IconInfo holds
	 * both.
	 */
	final static String[] MENU_KT_COMICS = {"{com.olleh.comics/com.olleh.comics.ComicsLoadingActivity}",
		"{com.olleh.comics/com.olleh.comics.ComicsIntro}",};
	final static IconUtils.IconInfo ICON_KT_COMICS = new IconUtils.IconInfo("apps_icon_ktcomics", MENU_KT_COMICS);
	
	final static String[] MENU_KT_MUSIC = {"{com.ktmusic.dosirak/com.ktmusic.dosirak.IntroActivity}",};
	final static IconUtils.IconInfo ICON_KT_MUSIC = new IconUtils.IconInfo("apps_icon_ktmusic", MENU_KT_MUSIC);
	
	/**
	 * The second component differs from the first only by the _720 suffix on both the package and
	 * the class path.
	 */
	final static String[] MENU_KT_CLUB = {"{com.olleh.android.oc2/com.olleh.android.oc2.OllehActivity}",
		"{com.olleh.android.oc2_720/com.olleh.android.oc2_720.OllehActivity}",};
	final static IconUtils.IconInfo ICON_KT_CLUB = new IconUtils.IconInfo("apps_icon_ktclub", MENU_KT_CLUB);
	
	final static String[] MENU_KT_GENIE = {"{com.ktmusic.geniemusic/com.ktmusic.geniemusic.DummyActivity}",};
	final static IconUtils.IconInfo ICON_KT_GENIE = new IconUtils.IconInfo("apps_icon_ktgenie", MENU_KT_GENIE);
	
	final static String[] MENU_KT_MOCA = {"{com.kt.android.showtouch/com.kt.android.showtouch.Loading}",};
	final static IconUtils.IconInfo ICON_KT_MOCA = new IconUtils.IconInfo("apps_icon_ktmoca", MENU_KT_MOCA);
	
	final static String[] MENU_KT_MYSYNC = {"{com.kt.pims.android/com.kt.pims.android.Intro}",};
	final static IconUtils.IconInfo ICON_KT_MYSYNC = new IconUtils.IconInfo("apps_icon_ktmysync", MENU_KT_MYSYNC);
	
	final static String[] MENU_KT_CLOUD = {"{com.kth.widgets.uucloud/com.kth.widgets.uucloud.LauncherActivity}",};
	final static IconUtils.IconInfo ICON_KT_CLOUD = new IconUtils.IconInfo("apps_icon_ktucloud", MENU_KT_CLOUD);
	
	final static String[] MENU_KT_ZOO_MONEY = {"{com.kt.android.ocash/com.kt.android.ocash.activities.AppLoadingActivity}",};
	final static IconUtils.IconInfo ICON_KT_ZOO_MONEY = new IconUtils.IconInfo("apps_icon_ktzoomoney", MENU_KT_ZOO_MONEY);
	
	/**
	 * From this entry down to ICON_KT_WHOWHO, seven entries pass an empty string as the icon name
	 * instead of an apps_icon_ name.
	 */
	final static String[] MENU_KT_APPFEE = {"{com.olleh.appfree/com.olleh.appfree.MainActivity}",
		"{com.olleh.appfree/com.olleh.appfree.Activities.IntroActivity}",}; 
	final static IconUtils.IconInfo ICON_KT_APPFREE = new IconUtils.IconInfo("", MENU_KT_APPFEE);

	final static String[] MENU_KT_SMART_BELLING = {"{com.kt.bellringolleh/com.kt.bellringolleh.Splash_loading}",};
	final static IconUtils.IconInfo ICON_KT_SMART_BELLING = new IconUtils.IconInfo("", MENU_KT_SMART_BELLING);
	
	final static String[] MENU_KT_SHOW_ME = {"{com.mtelo.ktAPP/com.mtelo.ktAPP.MainActivity}",
		"{com.mtelo.ktAPP/com.mtelo.ktAPP.Intro_ShowME}",};
	final static IconUtils.IconInfo ICON_KT_SHOW_ME = new IconUtils.IconInfo("", MENU_KT_SHOW_ME);
	
	final static String[] MENU_KT_SMISHING = {"{com.kt.ollehsmishingfree/com.kt.ollehsmishingfree.SmishingFreeSplash}",};
	final static IconUtils.IconInfo ICON_KT_SMISHING = new IconUtils.IconInfo("", MENU_KT_SMISHING);
	
	final static String[] MENU_KT_ACCESSORY_SHOP = {"{com.kt.accessory/com.kt.accessory.app.common.SplashActivity}",};
	final static IconUtils.IconInfo ICON_KT_ACCESSORY_SHOP = new IconUtils.IconInfo("", MENU_KT_ACCESSORY_SHOP);
	
	/**
	 * The class part need not share the package prefix: here the package is com.kt.mtmoney while
	 * the class lives under com.kt.tmoney.
	 */
	final static String[] MENU_KT_MOBILE_T_MONEY = {"{com.kt.mtmoney/com.kt.tmoney.activity.IntroActivity}",};
	final static IconUtils.IconInfo ICON_KT_MOBILE_T_MONEY = new IconUtils.IconInfo("", MENU_KT_MOBILE_T_MONEY);
	
	final static String[] MENU_KT_WHOWHO = {"{com.ktcs.whowho/com.ktcs.whowho.atv.AtvIntro}",};
	final static IconUtils.IconInfo ICON_KT_WHOWHO = new IconUtils.IconInfo("", MENU_KT_WHOWHO);

	/**
	 * Lists all 25 IconInfo fields above in declaration order; it must stay below them, because
	 * static fields initialize top to bottom and a reference to a later field would put null into
	 * the array. The final modifier fixes only the array reference, so its elements can still be
	 * reassigned from within the package.
	 */
	final static IconUtils.IconInfo ICONINFO_KTCATEGORY[] = {
			ICON_KT_CUSTOMER, ICON_KT_WIFI, ICON_KT_MARKET, ICON_KT_APP,
			ICON_KT_NAVI, ICON_KT_NFC, ICON_KT_SMART_BILL, ICON_KT_SMART_GUARD,
			ICON_KT_EBOOK, ICON_KT_TVNOW, ICON_KT_COMICS, ICON_KT_MUSIC,
			ICON_KT_CLUB, ICON_KT_GENIE, ICON_KT_MOCA, ICON_KT_MYSYNC, 
			ICON_KT_CLOUD, ICON_KT_ZOO_MONEY, ICON_KT_APPFREE, 
			ICON_KT_SMART_BELLING, ICON_KT_SHOW_ME, ICON_KT_SMISHING,
			ICON_KT_ACCESSORY_SHOP,	ICON_KT_MOBILE_T_MONEY, ICON_KT_WHOWHO
	};
}
