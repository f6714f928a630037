/*
 * Builds a fixed table that ties launcher icon name strings to lists of app entry points. Each
 * entry point is written as "{package/class}", the same form Android's
 * ComponentName.toShortString() produces. Each MENU_ string array lists the alternative package
 * and activity pairs that share one icon. The ICON_ field after it passes a name string and that
 * array to the IconUtils.IconInfo constructor. ICONINFO_VEGACATEGORY then gathers every ICON_
 * field into one array, and ICONINFO_DOWNLOADCATEGORY is an empty one. There are no methods, so
 * the whole table is set up once, during static initialization, in the order the fields are
 * written.
 */
package com.almero.launcher3;

/**
 * Fields are package-private except MENU_MESSAGE, MENU_DIAL and MENU_CALLLOG, which are public.
 * Edits to those three arrays can therefore reach code outside this package.
 */
public class IconInfoVega {

    /**
     * In each entry, the text between '{' and '/' is a package name and the rest up to '}' is a
     * fully qualified activity class. In the first line these are com.android.contacts and
     * com.android.contacts.activities.PeopleActivity. This array feeds ICON_CONTACTS.
     */
    static final String[] MENU_ADDRESS = {
            "{com.android.contacts/com.android.contacts.activities.PeopleActivity}",
            "{com.android.contacts/com.android.contacts.DialtactsContactsEntryActivity}",
    };
    /**
     * Static fields initialize top to bottom, and a forward reference by simple name in an
     * initializer does not compile. So each MENU_ array must stay above the ICON_ field that uses
     * it.
     */
    static final IconUtils.IconInfo ICON_CONTACTS = new IconUtils.IconInfo("apps_icon_contacts", MENU_ADDRESS);

    /**
     * The last three entries all name a SkyEngCalculator class, but each pairs the package and the
     * class path differently, so each combination is a separate string.
     */
    static final String[] MENU_CALCULATOR = {
            "{com.android.calculator2/com.android.calculator2.Calculator}",
            "{com.almero.app.pcalculator/com.almero.app.pcalculator.PCalculator}",
            "{com.almero.app.skyengcalculator/com.almero.app.skyengcalculator.SkyEngCalculator}",
            "{com.almero.app.calculator/com.almero.app.calculator.SkyEngCalculator}",
            "{com.almero.app.skyengcalculator/com.almero.app.calculator.SkyEngCalculator}",
    };
    static final IconUtils.IconInfo ICON_CALCULATOR = new IconUtils.IconInfo("apps_icon_calculator", MENU_CALCULATOR);

    static final String[] MENU_EMAIL = {
            "{com.android.email/com.android.email.activity.Welcome}",
    };
    static final IconUtils.IconInfo ICON_EMAIL = new IconUtils.IconInfo("apps_icon_email", MENU_EMAIL);

    /**
     * All three entries share one package and differ only in the activity class.
     */
    static final String[] MENU_NOTEPAD = {
            "{com.almero.app.notepad/com.almero.app.notepad.NoteMain}",
            "{com.almero.app.notepad/com.almero.app.notepad.NoteFolderMain}",
            "{com.almero.app.notepad/com.almero.app.notepad.NotePadLauncher}",
    };
    /**
     * A name string need not echo its MENU_ field name; here the NOTEPAD array goes with
     * apps_icon_memo.
     */
    static final IconUtils.IconInfo ICON_NOTEPAD = new IconUtils.IconInfo("apps_icon_memo", MENU_NOTEPAD);

    /**
     * Eleven pairs over six packages. In most lines the class path starts with its package, as
     * with com.almero.app.music.skt and com.almero.app.music.skt.library.MusicLibraryList. The
     * smartplayer line instead pairs its package with a class outside that prefix.
     */
    static final String[] MENU_MUSIC = {
            "{com.almero.app.music.skt/com.almero.app.music.skt.library.MusicLibraryList}",
            "{com.almero.app.music.kt/com.almero.app.music.kt.library.MusicLibraryList}",
            "{com.almero.app.music/com.almero.app.music.request.GateActivity}",
            "{com.almero.app.music.skt/com.almero.app.music.skt.request.GateActivity}",
            "{com.almero.app.music.kt/com.almero.app.music.kt.request.GateActivity}",
            "{com.android.music/com.android.music.MusicBrowserActivity}",
            "{com.almero.app.smartplayer/com.nextreaming.nexui.movielist.xcom_movielist}",
            "{com.almero.app.music.lgu/com.almero.app.music.lgu.library.MusicLibraryList}",
            "{com.almero.app.music/com.almero.app.music.library.MusicLibraryTabHost}",
            "{com.almero.app.music.skt/com.almero.app.music.skt.library.MusicLibraryTabHost}",
            "{com.almero.app.music/com.almero.app.music.MusicStarter}",
    };
    static final IconUtils.IconInfo ICON_MUSIC = new IconUtils.IconInfo("apps_icon_music", MENU_MUSIC);

    /**
     * One planner entry and two com.android.calendar activities are listed together, so all three
     * sit under the apps_icon_calendar name string.
     */
    static final String[] MENU_PLANNER = {
            "{com.almero.app.planner/com.almero.app.planner.PlannerStarter}",
            "{com.android.calendar/com.android.calendar.LaunchActivity}",
            "{com.android.calendar/com.android.calendar.AllInOneActivity}",
    };
    static final IconUtils.IconInfo ICON_PLANNER = new IconUtils.IconInfo("apps_icon_calendar", MENU_PLANNER);

    /**
     * The third entry pairs the com.almero.app.pvm package with a class named under
     * com.almero.app.voicerecorder. The part before the slash need not prefix the class name.
     */
    static final String[] MENU_RECODER = {
            "{com.almero.app.voicerecorder/com.almero.app.voicerecorder.voicememo}",
            "{com.almero.app.voicerecorder/com.almero.app.voicerecorder.activity.RecorderActivity}",
            "{com.almero.app.pvm/com.almero.app.voicerecorder.activity.RecorderActivity}",
    };
    /**
     * Renaming this field also means editing its entry in ICONINFO_VEGACATEGORY, which refers to
     * it by this exact spelling.
     */
    static final IconUtils.IconInfo ICON_RECODER = new IconUtils.IconInfo("apps_icon_voicerecord", MENU_RECODER);

    /**
     * Two settings activities from different packages share one name string.
     */
    static final String[] MENU_SETTING = {
            "{com.almero.app.skysettings/com.almero.app.skysettings.SKYSettings}",
            "{com.android.settings/com.android.settings.Settings}",
    };
    static final IconUtils.IconInfo ICON_SETTING = new IconUtils.IconInfo("apps_icon_settings", MENU_SETTING);

    static final String[] MENU_SKYSTATION = {
            "{com.almero.app.apkmanager/com.almero.app.apkmanager.APKMainActivity}",
            "{com.almero.app.apkmanager/com.almero.app.apkmanager.activity.APKMainActivity}",
            "{com.almero.app.apkmanager/com.almero.app.apkmanager.APKMainActivity}",
    };
    static final IconUtils.IconInfo ICON_SKYSTATION = new IconUtils.IconInfo("apps_icon_vegastation", MENU_SKYSTATION);

    /**
     * A one-entry array still reaches IconInfo as an array, the same argument type that the
     * multi-entry lists use.
     */
    static final String[] MENU_TDMB = {
            "{com.almero.app.tdmb/com.almero.app.tdmb.DMBPlayer}",
    };
    static final IconUtils.IconInfo ICON_TDMB = new IconUtils.IconInfo("apps_icon_dmb", MENU_TDMB);

    /**
     * Four pairs split between com.almero.app.weather and com.almero.weather, with each class path
     * starting with its own package.
     */
    static final String[] MENU_WEATHER = {
            "{com.almero.app.weather/com.almero.app.weather.Weather}",
            "{com.almero.app.weather/com.almero.app.weather.WeatherViewPager}",
            "{com.almero.weather/com.almero.weather.app.WeatherListActivity}",
            "{com.almero.weather/com.almero.weather.app.WeatherDetail}",
    };
    static final IconUtils.IconInfo ICON_WEATHER = new IconUtils.IconInfo("apps_icon_weather", MENU_WEATHER);

    /**
     * One of the three public arrays. It holds seven pairs over four packages: com.almero.app.mms,
     * com.almero.app.mms.skt, com.android.mms and com.kt.mmsclient.
     */
    public static final String[] MENU_MESSAGE = {
            "{com.almero.app.mms/com.almero.app.mms.ui.EntryActivity}",
            "{com.almero.app.mms.skt/com.almero.app.mms.skt.ui.XnewmessageBox}",
            "{com.android.mms/com.android.mms.ui.ConversationList}",
            "{com.almero.app.mms.skt/com.almero.app.mms.skt.ui.MMSTopMenu}",
            "{com.almero.app.mms/com.almero.app.mms.ui.TopMenuActivity}",
            "{com.kt.mmsclient/com.kt.mmsclient.ui.ConversationList}",
            "{com.almero.app.mms/com.almero.app.mms.ui.msgbox.ConversationList}",
    };
    static final IconUtils.IconInfo ICON_MESSAGE = new IconUtils.IconInfo("apps_icon_message", MENU_MESSAGE);

    /**
     * Public; five dialer pairs across com.android.contacts and com.android.dialer. In
     * com.android.dialer, PCUDialtactsActivity appears both with and without the activities
     * subpackage, so each spelling has its own line.
     */
    public static final String[] MENU_DIAL = {
            "{com.android.contacts/com.android.contacts.DialtactsActivity}",
            "{com.android.contacts/com.android.contacts.activities.DialtactsActivity}",
            "{com.android.contacts/com.android.contacts.activities.PCUDialtactsActivity}",
            "{com.android.dialer/com.android.dialer.activities.PCUDialtactsActivity}",
            "{com.android.dialer/com.android.dialer.PCUDialtactsActivity}",
    };
    static final IconUtils.IconInfo ICON_DIAL = new IconUtils.IconInfo("apps_icon_phone", MENU_DIAL);

    /**
     * The last entry puts a class named under com.almero.app.clock in the com.android.deskclock
     * package. It is matched as its own pair, separate from the fourth entry.
     */
    static final String[] MENU_ALARM = {
            "{com.android.alarmclock/com.android.alarmclock.AlarmClock}",
            "{com.android.deskclock/com.android.deskclock.DeskClock}",
            "{com.android.deskclock/com.android.deskclock.AlarmClock}",
            "{com.almero.app.clock/com.almero.app.clock.ClockLauncher}",
            "{com.android.deskclock/com.almero.app.clock.ClockLauncher}",
    };
    static final IconUtils.IconInfo ICON_ALARM = new IconUtils.IconInfo("apps_icon_alarm", MENU_ALARM);

    /**
     * Public; one call log pair for each of com.android.contacts and com.android.dialer, with the
     * same simple class name in both.
     */
    public static final String[] MENU_CALLLOG = {
            "{com.android.contacts/com.android.contacts.DialtactsCallLogEntryActivity}",
            "{com.android.dialer/com.android.dialer.DialtactsCallLogEntryActivity}",
    };
    static final IconUtils.IconInfo ICON_CALLLOG = new IconUtils.IconInfo("apps_icon_calllog", MENU_CALLLOG);

    /**
     * The last entry has no trailing comma. Java accepts either form in an array initializer, but
     * adding an entry after it needs a comma on this last line.
     */
    static final String[] MENU_CAMERA = {
            "{com.android.camera/com.android.camera.Camera}",
            "{com.android.camera/com.android.camera.VideoCamera}",
            "{com.almero.app.camera/com.almero.app.camera.Camera}",
            "{com.almero.app.skycamera/com.almero.app.skycamera.Camera}",
            "{com.almero.app.vegacamera/com.almero.app.vegacamera.Camera}"
    };
    static final IconUtils.IconInfo ICON_CAMERA = new IconUtils.IconInfo("apps_icon_camera", MENU_CAMERA);

    /**
     * Eight pairs over four packages. In three of them, including the first line, the class path
     * does not start with the package name.
     */
    static final String[] MENU_DICTINARY = {
            "{com.almero.app.diodict2/com.diotek.diodict.NoMediaActivity}",
            "{com.almero.app.diodict2/com.almero.app.diodict2.NoMediaActivity}",
            "{com.almero.app.diodict2/com.almero.app.diodict2.DioDictActivity}",
            "{com.almero.app.diodict2/com.almero.app.diodict2.InitActivity}",
            "{com.diotek.diodict3.phone.almero.skydict/com.diotek.diodict3.phone.DioAuthActivity}",
            "{com.almero.app.diodict2_ef10/com.almero.app.diodict2_ef10.DioDictActivity}",
            "{com.almero.app.diodict2_ef10/com.almero.app.diodict2_ef10.NoMediaActivity}",
            "{com.diotek.diodict4.EDictionary/com.diotek.diodict4.main.DioAuthMainActivity}",
    };
    static final IconUtils.IconInfo ICON_DICTINARY = new IconUtils.IconInfo("apps_icon_edictionary", MENU_DICTINARY);

    /**
     * Four packages all point at a VideoListActivity. Three use the
     * com.almero.app.video.ui.playlist path; the second line uses com.almero.app.video.playlist,
     * without the ui segment. Like the camera list, it ends without a trailing comma.
     */
    static final String[] MENU_MOVIE = {
            "{com.almero.app.skymovie/com.almero.app.video.ui.playlist.VideoListActivity}",
            "{com.almero.app.pantechmovie/com.almero.app.video.playlist.VideoListActivity}",
            "{com.almero.app.video/com.almero.app.video.ui.playlist.VideoListActivity}",
            "{com.almero.app.movie/com.almero.app.video.ui.playlist.VideoListActivity}"
    };
    static final IconUtils.IconInfo ICON_MOVIE = new IconUtils.IconInfo("apps_icon_movie", MENU_MOVIE);

    static final String[] MENU_VACCINEINSTALLER = {
            "{com.almero.apps.vaccineinstaller/com.almero.apps.vaccineinstaller.VaccineInstaller}",
    };
    static final IconUtils.IconInfo ICON_VACCINEINSTALLER = new IconUtils.IconInfo("apps_icon_vaccineinstall", MENU_VACCINEINSTALLER);

    static final String[] MENU_SKYDLNA = {
            "{com.almero.app.dlna/com.almero.app.dlna.DlnaMain}",
            "{com.almero.app.dlna/com.almero.app.dlna.DlnaStart}",
    };
    static final IconUtils.IconInfo ICON_SKYDLNA = new IconUtils.IconInfo("apps_icon_medialink", MENU_SKYDLNA);

    /**
     * Three gallery pairs. The last two use the same class, com.android.gallery3d.app.Gallery,
     * under two different package names.
     */
    static final String[] MENU_GALLERY = {
            "{com.cooliris.media/com.cooliris.media.Gallery}",
            "{com.android.gallery3d/com.android.gallery3d.app.Gallery}",
            "{com.google.android.gallery3d/com.android.gallery3d.app.Gallery}",
    };
    static final IconUtils.IconInfo ICON_GALLERY = new IconUtils.IconInfo("apps_icon_gallery", MENU_GALLERY);

    static final String[] MENU_G_BROWSER = {
            "{com.android.browser/com.android.browser.BrowserActivity}",
    };
    static final IconUtils.IconInfo ICON_G_BROWSER = new IconUtils.IconInfo("apps_icon_browser", MENU_G_BROWSER);

    /**
     * Two backup pairs, each with its class path under its own package.
     */
    static final String[] MENU_SKYBACKUP = {
            "{com.almero.app.skybackup/com.almero.app.skybackup.SBAActivity}",
            "{com.almero.app.backup/com.almero.app.backup.AlmeroSkyBackupActivity}",
    };
    static final IconUtils.IconInfo ICON_SKYBACKUP = new IconUtils.IconInfo("apps_icon_backup", MENU_SKYBACKUP);

    static final String[] MENU_SKYCAMNOTE = {
            "{com.almero.app.camnote/com.almero.app.camnote.CamNote}",
    };
    static final IconUtils.IconInfo ICON_SKYCAMNOTE = new IconUtils.IconInfo("apps_icon_camnote", MENU_SKYCAMNOTE);

    /**
     * Two manual viewer pairs whose packages differ only by the app segment; both end in
     * EmanualViewer.
     */
    static final String[] MENU_EZ_MANUAL = {
            "{com.almero.emanual/com.almero.emanual.EmanualViewer}",
            "{com.almero.app.emanual/com.almero.app.emanual.EmanualViewer}",
    };
    static final IconUtils.IconInfo ICON_EZ_MANUAL = new IconUtils.IconInfo("apps_icon_userguide", MENU_EZ_MANUAL);

    /**
     * Both entries share com.almero.filemanager, which has no app segment, unlike most com.almero
     * packages in this table.
     */
    static final String[] MENU_FILEMANAGER = {
            "{com.almero.filemanager/com.almero.filemanager.MainView}",
            "{com.almero.filemanager/com.almero.filemanager.MainMenu}",
    };
    static final IconUtils.IconInfo ICON_FILE_MANAGER = new IconUtils.IconInfo("apps_icon_filemanager", MENU_FILEMANAGER);

    /**
     * Pairs from two different packages share the apps_icon_vnote name string.
     */
    static final String[] MENU_V_NOTE = {
            "{com.almero.app.skypen/com.almero.app.skypen.page.SkyPenLauncher}",
            "{com.almero.app.vnote/com.almero.app.vnote.page.VnoteMain}",
    };
    static final IconUtils.IconInfo ICON_V_NOTE = new IconUtils.IconInfo("apps_icon_vnote", MENU_V_NOTE);

    /**
     * Three activities in one package, so any of the three is listed under apps_icon_textaction.
     */
    static final String[] MENU_SMART_ACTION = {
            "{com.almero.app.textaction/com.almero.app.textaction.MainActivity}",
            "{com.almero.app.textaction/com.almero.app.textaction.Welcome}",
            "{com.almero.app.textaction/com.almero.app.textaction.QuickLauncherActivity}",
    };
    static final IconUtils.IconInfo ICON_SMART_ACTION = new IconUtils.IconInfo("apps_icon_textaction", MENU_SMART_ACTION);

    static final String[] MENU_SMART_VOICE = {
            "{com.vlingo.odyssey/com.vlingo.odyssey.gui.ConversationActivity}",
    };
    static final IconUtils.IconInfo ICON_SMART_VOICE = new IconUtils.IconInfo("apps_icon_smartvoice", MENU_SMART_VOICE);

    static final String[] MENU_LIVE_CANVAS = {
            "{com.almero.app.livecanvas/com.almero.app.livecanvas.CanvasActivity}",
    };
    static final IconUtils.IconInfo ICON_LIVE_CANVAS = new IconUtils.IconInfo("apps_icon_canvastalk", MENU_LIVE_CANVAS);

    static final String[] MENU_TODO = {
            "{com.almero.app.skytodo/com.almero.app.skytodo.main.MainActivity}",
            "{com.almero.app.tasks/com.almero.app.tasks.activity.TasksListActivity}",
    };
    static final IconUtils.IconInfo ICON_TODO = new IconUtils.IconInfo("apps_icon_todolist", MENU_TODO);

    static final String[] MENU_REMOTE_CAMERA = {
            "{com.almero.app.vegaremoteshot/com.almero.app.vegaremoteshot.RemoteBeamActivity}",
    };
    static final IconUtils.IconInfo ICON_REMOTE_CAMERA = new IconUtils.IconInfo("apps_icon_vegaremoteshot", MENU_REMOTE_CAMERA);

    static final String[] MENU_APPSPLAY = {
            "{com.almero.app.appsplay/com.almero.app.appsplay.ui.activity.MainActivity}",
    };
    static final IconUtils.IconInfo ICON_APPSPLAY = new IconUtils.IconInfo("apps_icon_appsplay", MENU_APPSPLAY);

    /**
     * The package name keeps its capital letters, SimpleMode, exactly as written in both halves of
     * the pair.
     */
    static final String[] MENU_SIMPLEMODE = {
            "{com.almero.apps.SimpleMode/com.almero.apps.SimpleMode.SimpleModeSettingShortCutActivity}",
    };
    static final IconUtils.IconInfo ICON_SIMPLEMODE = new IconUtils.IconInfo("apps_icon_simplenote", MENU_SIMPLEMODE);

    static final String[] MENU_VEGA_CUSTOMER = {
            "{com.almero.app.skyservice/com.almero.app.skyservice.phone.StartActivity}",
    };
    static final IconUtils.IconInfo ICON_VEGA_CUSTOMER = new IconUtils.IconInfo("apps_icon_vegacenter", MENU_VEGA_CUSTOMER);

    static final String[] MENU_THINKFREE = {
            "{com.tf.thinkdroid.almero/com.tf.thinkdroid.manager.activity.StartActivity}",
    };
    static final IconUtils.IconInfo ICON_THINKFREE = new IconUtils.IconInfo("apps_icon_thinkfreeoffice", MENU_THINKFREE);

    static final String[] MENU_CLOUD_LIVE = {
            "{com.almero.app.cloudlive/com.almero.app.cloudlive.activity.SettingSelectUseActivity}",
    };
    static final IconUtils.IconInfo ICON_CLOUD_LIVE = new IconUtils.IconInfo("apps_icon_cloudlive", MENU_CLOUD_LIVE);

    static final String[] MENU_SAFEBOX = {
            "{com.almero.app.safebox/com.almero.app.safebox.activity.LaunchActivity}",
    };
    static final IconUtils.IconInfo ICON_SAFEBOX = new IconUtils.IconInfo("apps_icon_secretbox", MENU_SAFEBOX);

    /**
     * Two activities in one package are listed, so either class sits under apps_icon_lots.
     */
    static final String[] MENU_LOTS = {
            "{com.lots.mall/com.lots.mall.TestActivity}",
            "{com.lots.mall/com.lots.mall.MainActivity}",
    };
    static final IconUtils.IconInfo ICON_LOTS = new IconUtils.IconInfo("apps_icon_lots", MENU_LOTS);

    static final String[] MENU_SMART_DMB = {
            "{com.omnitel.android.dmb/com.omnitel.android.dmb.Intro}",
    };
    static final IconUtils.IconInfo ICON_SMART_DMB = new IconUtils.IconInfo("apps_icon_sktdmb", MENU_SMART_DMB);

    static final String[] MENU_DL_VACCINE = {
            "{com.hauri.VrmaProLite/com.hauri.VrmaProLite.LoginActivity}",
    };
    static final IconUtils.IconInfo ICON_DL_VACCINE = new IconUtils.IconInfo("apps_icon_vaccine", MENU_DL_VACCINE);

    /**
     * Holds all 41 ICON_ fields declared above, each exactly once. The order follows the
     * declarations except at the end, where ICON_DL_VACCINE comes before ICON_SAFEBOX, ICON_LOTS
     * and ICON_SMART_DMB. This array must stay below every ICON_ field because static initializers
     * run top to bottom. A new ICON_ field is only part of this list once it is added here by
     * hand. The trailing comma after ICON_SMART_DMB is legal Java.
     */
    static final IconUtils.IconInfo[] ICONINFO_VEGACATEGORY = {

            ICON_CONTACTS, ICON_CALCULATOR, ICON_EMAIL, ICON_NOTEPAD, ICON_MUSIC,
            ICON_PLANNER, ICON_RECODER, ICON_SETTING, ICON_SKYSTATION, ICON_TDMB,
            ICON_WEATHER, ICON_MESSAGE, ICON_DIAL, ICON_ALARM, ICON_CALLLOG,
            ICON_CAMERA, ICON_DICTINARY, ICON_MOVIE, ICON_VACCINEINSTALLER, ICON_SKYDLNA,
            ICON_GALLERY, ICON_G_BROWSER, ICON_SKYBACKUP, ICON_SKYCAMNOTE, ICON_EZ_MANUAL,
            ICON_FILE_MANAGER, ICON_V_NOTE, ICON_SMART_ACTION, ICON_SMART_VOICE, ICON_LIVE_CANVAS,
            ICON_TODO, ICON_REMOTE_CAMERA, ICON_APPSPLAY, ICON_SIMPLEMODE, ICON_VEGA_CUSTOMER,
            ICON_THINKFREE, ICON_CLOUD_LIVE, ICON_DL_VACCINE, ICON_SAFEBOX, ICON_LOTS, ICON_SMART_DMB,

    };

    /**
     * A zero-length array rather than null, so code can read its length or loop over it without a
     * null check; such a loop runs zero times.
     */
    static final IconUtils.IconInfo[] ICONINFO_DOWNLOADCATEGORY = {};

}
