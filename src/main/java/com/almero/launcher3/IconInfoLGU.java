/*
 * Builds a static table of icon entries, each pairing an icon name string with the component
 * strings, in {package/class} form, that belong to it, and gathers all of them into
 * ICONINFO_LGUCATEGORY. Initialization runs once, top to bottom, so the order of declarations
 * matters: arrays before the IconInfo that uses them, IconInfo fields before the category array.
 * No methods or instance state exist; every field is a package-private static final.
 */
package com.almero.launcher3;

public class IconInfoLGU {

	/**
	 * Two class names under one package share a single icon entry; every array here keeps the
	 * {package/class} form with one slash.
	 */
	final static String[] MENU_LGU_CUSTOMER = {"{com.lguplus.mobile.cs/com.lguplus.mobile.cs.Main}",
		"{com.lguplus.mobile.cs/com.lguplus.mobile.cs.activity.MainActivity}",};
	final static IconUtils.IconInfo ICON_LGU_CUSTOMER = new IconUtils.IconInfo("apps_icon_lgtservicecenter", MENU_LGU_CUSTOMER);
	
	final static String[] MENU_LGU_MUSICBELL = {"{com.lgu/com.lgu.page.LoadingPage}",};
	final static IconUtils.IconInfo ICON_LGU_MUSICBELL = new IconUtils.IconInfo("apps_icon_lgtbell", MENU_LGU_MUSICBELL);
	
	final static String[] MENU_LGU_SMARTWALLET = {"{com.lguplus.usimsvcm/com.lguplus.usimsvcm.ui.RootActivity}",};
	final static IconUtils.IconInfo ICON_LGU_SMARTWALLET = new IconUtils.IconInfo("apps_icon_lgtwallet", MENU_LGU_SMARTWALLET);
	
	final static String[] MENU_LGU_GAMESTORE = {"{kr.co.mobine.gameStore/kr.co.mobine.gameStore.MainActivity}",};
	final static IconUtils.IconInfo ICON_LGU_GAMESTORE = new IconUtils.IconInfo("apps_icon_lgtgamestore", MENU_LGU_GAMESTORE);
	
	final static String[] MENU_LGU_AFRICA = {"{kr.co.nowcom.mobile.afreeca/kr.co.nowcom.mobile.afreeca.IntroActivity}",};
	final static IconUtils.IconInfo ICON_LGU_AFRICA = new IconUtils.IconInfo("apps_icon_lgtafrica", MENU_LGU_AFRICA);
	
    final static String[] MENU_LGU_VOLTE = {"{lgt.call/lgt.call.Main}",}; 
    final static IconUtils.IconInfo ICON_LGU_VOLTE = new IconUtils.IconInfo("apps_icon_lgtvolte", MENU_LGU_VOLTE);

    final static String[] MENU_LGU_SCREENSHARE = {"{com.lguplus.rms/com.lguplus.rms.RmsSettings}",};
    final static IconUtils.IconInfo ICON_LGU_SCREENSHARE = new IconUtils.IconInfo("apps_icon_lgtsetting", MENU_LGU_SCREENSHARE);

    final static String[] MENU_LGU_CGAMES = {"{com.lguplus.cgames/com.lguplus.cgames.UpgradeCheck}",};
    final static IconUtils.IconInfo ICON_LGU_CGAMES = new IconUtils.IconInfo("apps_icon_lgtcgames", MENU_LGU_CGAMES);
  
    /**
     * The class part is written as a full name and does not have to sit under the package before
     * the slash, as with com.nable.rcs here.
     */
    final static String[] MENU_LGU_JOYN = {"{com.lguplus.lte.mediashare/com.nable.rcs.RcsClientStartup}",};
    final static IconUtils.IconInfo ICON_LGU_JOYN = new IconUtils.IconInfo("apps_icon_sktjoyn", MENU_LGU_JOYN);

    final static String[] MENU_LGU_TMONEY = {"{com.lgt.tmoney/com.lgt.tmoney.usim.main.Tmoney}", 
    	"{com.lgt.tmoney/com.lgt.tmoney.activity.IntroActivity}",};
    final static IconUtils.IconInfo ICON_LGU_TMONEY = new IconUtils.IconInfo("apps_icon_lgttmoney", MENU_LGU_TMONEY);	

    final static String[] MENU_LGU_MNET = {"{com.mnet.app/com.mnet.app.InitApp}",}; 
    final static IconUtils.IconInfo ICON_LGU_MNET = new IconUtils.IconInfo("apps_icon_lgtmnet", MENU_LGU_MNET); 	
    
    final static String[] MENU_LGU_SMARTTAG = {"{com.lguplus.smarttag/com.lguplus.smarttag.ui.SmartTagIntroActivity}",};
    final static IconUtils.IconInfo ICON_LGU_SMARTTAG = new IconUtils.IconInfo("apps_icon_lgttag", MENU_LGU_SMARTTAG); 
    
    final static String[] MENU_LGU_HDTV = {"{com.uplus.onphone/com.uplus.onphone.page.LoadingPage}", };
    final static IconUtils.IconInfo ICON_LGU_HDTV = new IconUtils.IconInfo("apps_icon_lgttv", MENU_LGU_HDTV);

    final static String[] MENU_LGU_STORE = {"{com.lguplus.appstore/com.lguplus.appstore.StoreMain}",};
    final static IconUtils.IconInfo ICON_LGU_STORE = new IconUtils.IconInfo("apps_icon_lgtstore", MENU_LGU_STORE);

    final static String[] MENU_LGU_APPTOWN = {"{com.lgu.app.appbundle/com.lgu.app.appbundle.LoadingPage}",};
    final static IconUtils.IconInfo ICON_LGU_APPTOWN = new IconUtils.IconInfo("apps_icon_lgtapp", MENU_LGU_APPTOWN);
    
    final static String[] MENU_LGU_BOX = {"{lg.uplusbox/lg.uplusbox.TitleActivity}",};
    final static IconUtils.IconInfo ICON_LGU_BOX = new IconUtils.IconInfo("apps_icon_lgtbox", MENU_LGU_BOX);
    
    final static String[] MENU_LGU_SHOPPING = {"{com.lguplus.uplusshopping/com.lguplus.uplusshopping.SplashScreenActivity}",
    	"{com.lguplus.uplusshopping/com.lguplus.uplusshopping.UpdateCheck}",};
    final static IconUtils.IconInfo ICON_LGU_SHOPPING = new IconUtils.IconInfo("apps_icon_lgtshopping", MENU_LGU_SHOPPING);
    
    /**
     * Three components in two packages back this one entry, the longest list in the file; the last
     * two share the com.mnsoft.lgunavi package but name different activity classes.
     */
    final static String[] MENU_LGU_NAVI = {"{com.mnsoft.mappy/com.mnsoft.mappy.activities.etc.IntroActivity}",
    	"{com.mnsoft.lgunavi/com.mnsoft.offboardnavi.DispatcherActivity}",
    	"{com.mnsoft.lgunavi/com.mnsoft.offboardnavi.intro.IntroActivity}",};
    final static IconUtils.IconInfo ICON_LGU_NAVI = new IconUtils.IconInfo("apps_icon_lgtnavi", MENU_LGU_NAVI);

	/**
	 * Unlike the other arrays, this initializer has no trailing comma; Java treats both forms the
	 * same, giving a one-element array either way.
	 */
	final static String[] MENU_LGU_UWA = {"{com.uplus.ipagent/com.uplus.ipagent.install.AgentActivity}"};
	final static IconUtils.IconInfo ICON_LGU_UWA = new IconUtils.IconInfo("apps_icon_lgtuwa", MENU_LGU_UWA);	

	/**
	 * The trailing underscore is part of the class name and stays in the string exactly as
	 * written.
	 */
	final static String[] MENU_LGU_WEBTOON = {"{net.daum.android.webtoon/net.daum.android.webtoon.gui.LaunchingActivity_}",};
	final static IconUtils.IconInfo ICON_LGU_WEBTOON = new IconUtils.IconInfo("apps_icon_lgtwebtoon", MENU_LGU_WEBTOON);
	

	/**
	 * Holds all 20 IconInfo fields above in the order they are declared; placing it before any of
	 * them would store null for that slot, since static initializers run in textual order. Only
	 * the reference is final, so elements remain writable by code in the same package.
	 */
	final static IconUtils.IconInfo ICONINFO_LGUCATEGORY[] = {
			ICON_LGU_CUSTOMER, ICON_LGU_MUSICBELL, ICON_LGU_SMARTWALLET, 
			ICON_LGU_GAMESTORE, ICON_LGU_AFRICA, ICON_LGU_VOLTE,
			ICON_LGU_SCREENSHARE, ICON_LGU_CGAMES, ICON_LGU_JOYN, ICON_LGU_TMONEY,
			ICON_LGU_MNET, ICON_LGU_SMARTTAG, ICON_LGU_HDTV, ICON_LGU_STORE, 
			ICON_LGU_APPTOWN, ICON_LGU_BOX, ICON_LGU_SHOPPING, ICON_LGU_NAVI,
			ICON_LGU_UWA,ICON_LGU_WEBTOON
	};

}
