/*
 * Keeps the launcher's home-screen settings in memory and stores them in a private
 * SharedPreferences file. On first run, initHomeSettingsInfo reads a default-settings XML resource
 * chosen by device model, stores every value along with an "init" flag, and publishes the icon
 * style package to a system property. On later runs it only rechecks the stored icon style package
 * against installed packages and an icon style content provider. setHomeSettingsInfo then copies
 * the stored values into the fields through the setters, and some setters push the change straight
 * into the Launcher, Workspace or Hotseat. Initialization and loading do nothing without a
 * non-null Launcher, and setters that touch the workspace only reach it after setWorkspace.
 */
package com.almero.launcher3;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;
import android.util.Log;

import com.android.internal.util.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HomeSettingsManager
{
    /*--------------------------------------------------------------------------------------
     * define
     *-------------------------------------------------------------------------------------*/
	private static String TAG								= HomeSettingsManager.class.getSimpleName();
	/**
	 * Gates the debug log written after a successful icon style insert.
	 */
	private static boolean LOGD								= false;
	
	/*--------------------------------------------------------------------------------------
     * variable
     *-------------------------------------------------------------------------------------*/
    private static boolean mbAllAppsLooping 					= false;
    /**
     * Static so that getStaticScreenTransitionEffectIndex can read it without an instance; every
     * instance writes the same slot.
     */
    private static int mTransitionEffectIdx 					= 0; 
    
    /**
     * Stays null when the constructor gets null, which turns initHomeSettingsInfo and
     * setHomeSettingsInfo into no-ops.
     */
    private Launcher mLauncher 									= null;
    /**
     * Set only through setWorkspace; until then the looping and transition-speed setters only
     * store their values.
     */
    private Workspace mWorkspace 								= null;
    /**
     * Opened in the constructor and reopened lazily if still null; all three places use the same
     * file name, so changing one would split the settings.
     */
    private SharedPreferences mHomeSettingsPreferences  		= null;
    
    private boolean mbFixedWallpaper 							= false;
    private boolean mbHomescreenLooping 						= false;
    private boolean mbLauncherBarLooping                        = false;
    private boolean mbAutoScreenRotation 						= false;
    /**
     * Raw stored flag; getHomeScreenLock also requires the launcher's sub-lock state.
     */
    private boolean mbHomescreenLock 							= false;

    private boolean bUseDefaultEffect 							= false;
    /**
     * Index 0, 1 and 2 select preset speeds in setScreenTransitionSpeedIndex; 3 means a custom
     * speed supplied separately.
     */
    private int mTransitionSpeedIdx 							= 0; 
    /**
     * The speed last applied, which is also forwarded to the workspace's looping wallpaper.
     */
    private int mTransitionCurrentSpeed 						= 0; 
	private String mIconStylePackage							= null;

	// Home screen icon size/grid style option
	private int mHomeScreenGridStyleIdx                         = 0;

	// Show locator option
	private boolean mbShowLocator                               = false;

	// Hotseat BG style option
	private int mHotseatBGStyleIndex                            = 0;
	
    // show icon label
    private boolean mbShowIconLabel                             = false;
    
    // show icon label shadow
    private boolean mbShowIconLabelShadow                       = false;
    
    // TODO support icon label color option
    private int mIconLabelColor                                 = 0xFFFFFFFF;
    
    // show icon label option
    private int mIconLabelApplyOption                           = 0;
    
    // show app icon
    private boolean mbShowAppIcon                               = true;
    
    // show icon label background
    private boolean mbShowIconLabelBackground                   = false;
    
    // show hotseat extended pages
    private boolean mbShowHotseatExtendedPages                  = true;

	// Support of Icon Style Settings
	private boolean mbIconStyleBgOption							= false;
	private int mIconStyleShapeIndex							= -1;
	private int mIconStyleOpacity								= 100;
	private int mIconStyleTextSize								= -1;
	private boolean mbIconStyleShadow							= true;
	private int mIconStyleTextColor								= -1;
    
    /*--------------------------------------------------------------------------------------
	 * Constructor
	 *-------------------------------------------------------------------------------------*/
    HomeSettingsManager(Launcher launcher)
    {
        // With a null launcher both fields stay null and no preferences file is opened.
        if(launcher != null)
        {
            mLauncher = launcher;
            mHomeSettingsPreferences = mLauncher.getSharedPreferences("launchersettings.preferences", Context.MODE_PRIVATE);
        }      
    }

	/**
	 * Call before setHomeSettingsInfo so that setHomeScreenLooping and
	 * setScreenTransitionCurrentSpeed can reach the workspace.
	 */
	public void setWorkspace(Workspace workspace)
	{
		mWorkspace = workspace;
	}

    /**
     * Call before setHomeSettingsInfo: this method only writes preferences and the system
     * property, and the fields are filled from the preferences afterwards.
     */
    public void initHomeSettingsInfo()
    {
        if(mLauncher != null)
        {
            if(mHomeSettingsPreferences == null)
                mHomeSettingsPreferences = mLauncher.getSharedPreferences("launchersettings.preferences", Context.MODE_PRIVATE);

			// The "init" flag is written true after parsing even if parsing stopped early, so the
			// XML resource is read at most once per preferences file.
			boolean bPrefInit = mHomeSettingsPreferences.getBoolean("init", false);
			if(!bPrefInit)
			{
				// These locals are what gets stored for any setting the XML omits or never reaches
				// because a parse error ended the loop.
				boolean bFixedWallpaper = false;
				boolean bHomescreenLooping = false;
				boolean bAllAppsLooping = false;
                boolean bLauncherBarLooping = false;
				boolean bHomescreenLock = false;
				boolean bUseDefaultEffect = false;
				boolean bAutoScreenRotation = false;
				int transitionEffectIdx = 0;

				int transitionSpeedIdx = 0;
				int transitionCustomSpeed = 0;
				
				String iconStylePackage = null;
				
				// Home screen icon size/grid style option
				int homescreenGridStyleIdx = 0;

				// Show locator option
				boolean bShowLocator = false;

				// Hotseat BG style option
				int hotseatBGStyleIndex = 0;
				
				// show icon label
				boolean bShowIconLabel = false;
				
				// show icon label shadow
				boolean bShowIconLabelShadow = false;

				// TODO support icon label color option
				int iconLabelColor = 0;
				
				// show hotseat extended pages
				boolean bShowHotseatExtendedPages = true;
				
				// Support of Icon Style Settings				
				boolean bIconStyleBgOption = false;
				int iconStyleShapeIndex = -1;
				int iconStyleOpacity = 100;
				int iconStyleTextSize = -1;
				boolean bIconStyleShadow = true;
				int iconStyleTextColor = -1;
				
				// show icon label option
                int iconLabelApplyOption = 0; 
                
                // show application icon
                boolean bShowAppIcon = true;
                
                // show icon label background
                boolean bShowIconLabelBackground = false;

				XmlResourceParser parser = null;
				try
				{
					// Pick the default settings file for the device model
					int resId = 0;
					// The first matching model check picks the resource; any other device uses the
					// generic default file.
					if( Model.is(7424) )
						resId = R.xml.defaultsetup_vega;
					else if( Model.is(8448) || Model.is( 9216 ) )
						resId = R.xml.defaultsetup_vegaonyx;
					else if( Model.is(9472) || Model.is( 9728 ) || Model.is( 9984 ) )
						resId = R.xml.defaultsetup_vegaeclipse;
					else
						resId = R.xml.defaultsetup_homesettings;

					parser = mLauncher.getResources().getXml(resId);
					// Moves to the root element and throws XmlPullParserException if it is not
					// named "homesettings", which the catch below logs.
					XmlUtils.beginDocument(parser, "homesettings");
					// Depth of the root element, used to stop at the root's own end tag instead of
					// a child's.
					final int depth = parser.getDepth();

					int type;
					// Keeps reading until an END_TAG at or above the root depth, so nested end
					// tags do not end the loop.
					while ((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
					{
						if (type != XmlPullParser.START_TAG)
						{
							// next() keeps returning END_DOCUMENT once reached, so without this
							// break a truncated file would spin forever.
							if(type == XmlPullParser.END_DOCUMENT)
								break;

							continue;
						}

						String name = parser.getName();

						// Each setting's value is the text node following its start tag
						if("fixedwallpaper".equals(name))
						{
							// Moves onto the element's text; for an empty element next() lands on
							// the END_TAG, getText returns null, and parseBoolean then gives
							// false.
							parser.next();

							// Boolean.parseBoolean ignores case, so "TRUE" and "true" both give
							// true and any other text gives false.
							bFixedWallpaper = Boolean.parseBoolean( parser.getText() );
						}
						else if("homescreenlooping".equals(name))
						{
							parser.next();

							bHomescreenLooping = Boolean.parseBoolean( parser.getText() );
						}
						else if("allappslooping".equals(name))
						{
							parser.next();

							bAllAppsLooping = Boolean.parseBoolean( parser.getText() );
						}
                        else if("launcherbarlooping".equals(name))
                        {
                            parser.next();

                            bLauncherBarLooping = Boolean.parseBoolean( parser.getText() );
                        }
						else if("homescreenlock".equals(name))
						{
							parser.next();

							bHomescreenLock = Boolean.parseBoolean( parser.getText() );
						}
						else if("screentransitioneffectindex".equals(name))
						{
							parser.next();

							// Non-numeric or missing text makes parseInt throw
							// NumberFormatException, which the RuntimeException catch logs; every
							// later setting then keeps its local default.
							transitionEffectIdx = Integer.parseInt( parser.getText() );
						}
						else if("screentransitionspeedindex".equals(name))
						{
							parser.next();

							transitionSpeedIdx = Integer.parseInt( parser.getText() );
						}
						else if("screentransitioncustomspeed".equals(name))
						{
							parser.next();
							transitionCustomSpeed = Integer.parseInt( parser.getText() );
						}
						else if("usedefaulteffect".equals(name))
						{
							parser.next();							
							bUseDefaultEffect = Boolean.parseBoolean( parser.getText() );

						}
						else if("iconstylepackage".equals(name))
						{
							parser.next();
							iconStylePackage = parser.getText();
							// A non-empty setup property overrides the XML value and is used only
							// once: it is cleared and copied into the icon package property.
							String setupIconStyle = SystemProperties.get("persist.launcher2.iconsetup");
							if (setupIconStyle != null && setupIconStyle.length() > 0) {
								iconStylePackage = setupIconStyle;
								SystemProperties.set("persist.launcher2.iconsetup", "");
								SystemProperties.set("persist.launcher2.iconpackage", setupIconStyle);
							}
						}
						else if("autoscreenrotation".equals(name))
						{
							parser.next();
							bAutoScreenRotation = Boolean.parseBoolean( parser.getText() );
						}

						// Home screen icon size/grid style option
						else if("homescreengridstyleindex".equals(name))
						{
							parser.next();
							int gridStyle = Integer.parseInt( parser.getText() );
							// Only two grid styles are stored: 0 stays 0 and any other value, for
							// example 2, becomes 1.
							if (gridStyle == 0) {
								homescreenGridStyleIdx = 0;
							} else {
								homescreenGridStyleIdx = 1;
							}

							// The grid style is applied to the launcher while parsing is still
							// going on, before anything is stored.
							if (mLauncher != null)
								mLauncher.setHomeScreenGridStyle(homescreenGridStyleIdx);
						}

						// Show locator option
						else if("showlocator".equals(name))
						{
							parser.next();
							bShowLocator = Boolean.parseBoolean( parser.getText() );
						}

						// Hotseat BG style option
						else if("hotseatbgstyleindex".equals(name))
						{
							parser.next();
							hotseatBGStyleIndex = Integer.parseInt( parser.getText() );
						}

                        // show icon label
                        else if("showiconlabel".equals(name))
                        {
                            parser.next();
                            bShowIconLabel = Boolean.parseBoolean( parser.getText() );
                        }

                        // show icon label shadow
                        else if("showiconlabelshadow".equals(name))
                        {
                            parser.next();
                            bShowIconLabelShadow = Boolean.parseBoolean( parser.getText() );
                        }

                        // TODO support icon label color option
                        else if("iconlabelcolor".equals(name))
                        {
                            parser.next();
                            iconLabelColor = 0xFFFFFFFF;
                        }
                        
                        // show hotseat extended pages
                        else if("showhotseatextendedpages".equals(name))
                        {
                            parser.next();
                            bShowHotseatExtendedPages = Boolean.parseBoolean( parser.getText() );
                        }
                        
                        // show icon label apply option
                        else if("iconlabelapplyoption".equals(name))
                        {
                            parser.next();
                            iconLabelApplyOption = Integer.parseInt( parser.getText() );
                            // A stored -1 is turned into 0, so the option is never written as -1.
                            if(iconLabelApplyOption == -1)
                                iconLabelApplyOption = 0;
                        }
                        
                        // show application icon
                        else if("showappicon".equals(name))
                        {
                            parser.next();
                            bShowAppIcon = Boolean.parseBoolean( parser.getText() );
                        }
                        
                        // show icon label background
                        else if("showiconlabelbackground".equals(name))
                        {
                            parser.next();
                            bShowIconLabelBackground = Boolean.parseBoolean( parser.getText() );
                        }
						
						// Support of Icon Style Settings
						else if("iconstylebgoption".equals(name))
						{
							parser.next();
							bIconStyleBgOption = Boolean.parseBoolean( parser.getText() );
						}
						else if("iconstyleshape".equals(name))
						{
							parser.next();
							iconStyleShapeIndex = Integer.parseInt( parser.getText() );
						}
						else if("iconstyleopacity".equals(name))
						{
							parser.next();
							iconStyleOpacity = Integer.parseInt( parser.getText() );
						}
						else if("iconstyletextsize".equals(name))
						{
							parser.next();
							iconStyleTextSize = Integer.parseInt( parser.getText() );
						}
						else if("iconstyleshadow".equals(name))
						{
							parser.next();
							bIconStyleShadow = Boolean.parseBoolean( parser.getText() );
						}
						else if("iconstyletextcolor".equals(name))
						{
							parser.next();
							iconStyleTextColor = Integer.parseInt( parser.getText() );
						}							
					}
				}
				catch ( XmlPullParserException e )
				{
					// Every parse failure is logged and swallowed, and execution carries on to
					// store whatever values have been read so far.
					Log.w(TAG, "Got exception parsing homesettings.", e);
				}
				catch ( IOException e )
				{
					Log.w(TAG, "Got exception parsing homesettings.", e);
				}
				catch ( RuntimeException e )
				{
					Log.w(TAG, "Got exception parsing homesettings.", e);
				}
				finally
				{
					// Runs on every path, so the resource parser is released even after an
					// exception.
					if (parser != null)
						parser.close();
				}
				
				SharedPreferences.Editor editor = mHomeSettingsPreferences.edit();
				editor.putBoolean("init", true);
				editor.putBoolean("fixedwallpaper", bFixedWallpaper);
				editor.putBoolean("homescreenlooping", bHomescreenLooping);
				editor.putBoolean("allappslooping", bAllAppsLooping);
                editor.putBoolean("launcherbarlooping", bLauncherBarLooping);
				editor.putBoolean("homescreenlock", bHomescreenLock);
				editor.putInt("screentransitioneffectindex", transitionEffectIdx);
				editor.putInt("screentransitionspeedindex", transitionSpeedIdx);
				editor.putInt("screentransitioncustomspeed", transitionCustomSpeed);
				editor.putBoolean("usedefaulteffect", bUseDefaultEffect);
				editor.putString("iconstylepackage", iconStylePackage);
				
				// Support of Icon Style Settings
				editor.putBoolean("iconstylebgoption", bIconStyleBgOption);
				editor.putInt("iconstyleshape", iconStyleShapeIndex);
				editor.putInt("iconstyleopacity", iconStyleOpacity);
				editor.putInt("iconstyletextsize", iconStyleTextSize);
				editor.putBoolean("iconstyleshadow", bIconStyleShadow);
				editor.putInt("iconstyletextcolor", iconStyleTextColor);
				
				// These two keys have no XML element and are always initialized to false.
				editor.putBoolean("showswitcher", false);
				editor.putBoolean("showtips", false);
				
				editor.putBoolean("autoscreenrotation", bAutoScreenRotation);

				// Home screen icon size/grid style option
				editor.putInt("homescreengridstyleindex", homescreenGridStyleIdx);
				// The previous grid index starts equal to the current one.
				editor.putInt("homescreengridstylepreviousindex", homescreenGridStyleIdx);

				// Show locator option
				editor.putBoolean("showlocator", bShowLocator);

				// Hotseat BG style option
				editor.putInt("hotseatbgstyleindex", hotseatBGStyleIndex);
				
				// show icon label
				editor.putBoolean("showiconlabel", bShowIconLabel);
				
				// show icon label shadow
                editor.putBoolean("showiconlabelshadow", bShowIconLabelShadow);

                // TODO support icon label color option
                editor.putInt("iconlabelcolor", iconLabelColor);
                
                // show hotseat extended pages
                editor.putBoolean("showhotseatextendedpages", bShowHotseatExtendedPages);

                // show icon label apply option
                editor.putInt("iconlabelapplyoption", iconLabelApplyOption);

                // show application icon
                editor.putBoolean("showappicon", bShowAppIcon);

                // show icon label background
                editor.putBoolean("showiconlabelbackground", bShowIconLabelBackground);

				// commit writes synchronously, and the getString below reads back the value just
				// stored.
				editor.commit();
				SystemProperties.set("persist.launcher2.iconpackage", iconStylePackage);
				// Putting a null string removes the key, so when the XML has no iconstylepackage
				// element the launcher gets Launcher.ICON_STYLE_DEFAULT.
				mLauncher.setCurrentIconStylePackage(mHomeSettingsPreferences.getString("iconstylepackage", Launcher.ICON_STYLE_DEFAULT));
			}
			else
			{				
				// On later runs only the icon style package is checked; the other stored settings
				// are left as they are.
				String iconPackage = mHomeSettingsPreferences.getString("iconstylepackage", Launcher.ICON_STYLE_DEFAULT);

				// check setup package for to enable iconpackage settings from setup
				String setupIconStyle = SystemProperties.get("persist.launcher2.iconsetup");
				// Same one-shot setup override as during first-run parsing, for a setup property
				// set after initialization.
				if (setupIconStyle != null && setupIconStyle.length() > 0)
				{
					iconPackage = setupIconStyle;
					SystemProperties.set("persist.launcher2.iconsetup", "");
					SystemProperties.set("persist.launcher2.iconpackage", setupIconStyle);
				}

				boolean installed = false;
				try {
					// getApplicationInfo throws NameNotFoundException for a package that is not
					// installed, which leaves installed false.
					ApplicationInfo appInfo = mLauncher.getPackageManager().getApplicationInfo(iconPackage, 0);
					if (appInfo != null)
						installed = true;
				} catch (PackageManager.NameNotFoundException e) {
					Log.e(TAG, "setHomeSettingsInfo(): Package not installed " + iconPackage +". Reset to default.");
				}

				boolean database_ready = false;
				if (installed)
				{
					// Packages with this built-in prefix count as ready without querying the icon
					// style provider.
					if (iconPackage != null && iconPackage.startsWith("com.almero.vegaicontheme")) {
						database_ready = true;
					} else {
						// The list is empty when the provider query fails, in which case the
						// package goes on to be inserted.
						ArrayList<String> dbList = getDownloadIconStyleList();
						if (dbList.contains(iconPackage)) {
							database_ready = true;
						} else {
							// The package is installed but not yet registered in the database, so register it.
							database_ready = insertDownloadIconStyle(iconPackage);
						}
					}
				}

				// If the package is missing or DB is not ready, use the default icon package.
				if (!installed || !database_ready) {
					// Example: a stored package that has since been uninstalled is replaced here
					// by Launcher.ICON_STYLE_DEFAULT and stored again below.
					iconPackage = Launcher.ICON_STYLE_DEFAULT;
				}

				SharedPreferences.Editor editor = mHomeSettingsPreferences.edit();
				editor.putString("iconstylepackage", iconPackage);
				// Rewrites the key with its current value, default true, so the key exists after
				// this run even if it was missing before.
				boolean bShowHotseatExtendedPages = mHomeSettingsPreferences.getBoolean("showhotseatextendedpages", true);
				editor.putBoolean("showhotseatextendedpages", bShowHotseatExtendedPages);
				editor.commit();

				// Keeps the system property in step with the package just stored.
				SystemProperties.set("persist.launcher2.iconpackage", iconPackage);

				if(mLauncher != null)
				{
				    // Applies the stored grid style, defaulting to 0, the same way first-run
				    // parsing does.
				    mLauncher.setHomeScreenGridStyle( mHomeSettingsPreferences.getInt("homescreengridstyleindex", 0) );
				    mLauncher.setCurrentIconStylePackage(iconPackage);
				}
			}
        }
    }

	/**
	 * The fallback values here only matter for keys that were never written; after first-run
	 * initialization every key read here is present, except iconstylepackage when no value was
	 * found for it.
	 */
	public void setHomeSettingsInfo()
    {
        if( mLauncher != null )
        {
            if( mHomeSettingsPreferences == null )
				mHomeSettingsPreferences = mLauncher.getSharedPreferences("launchersettings.preferences", Context.MODE_PRIVATE);

            // These setters run in order and some have side effects: the lock shows or hides the
            // lock image, and looping or speed changes reach the workspace only if it is already
            // set.
            setHomeScreenLock( mHomeSettingsPreferences.getBoolean("homescreenlock", false) );
            setIconStylePackage(mHomeSettingsPreferences.getString("iconstylepackage", Launcher.ICON_STYLE_DEFAULT));
            setFixedWallpaper( mHomeSettingsPreferences.getBoolean("fixedwallpaper", true) );
            setHomeScreenLooping( mHomeSettingsPreferences.getBoolean("homescreenlooping", false) );
			setAllAppsLooping( mHomeSettingsPreferences.getBoolean("allappslooping", true) );
			setLauncherBarLooping( mHomeSettingsPreferences.getBoolean("launcherbarlooping", false) );
			setAutoScreenRotation( mHomeSettingsPreferences.getBoolean("autoscreenrotation", true) );
			setHomeScreenGridStyleIndex( mHomeSettingsPreferences.getInt("homescreengridstyleindex", 0) );
			setShowLocator( mHomeSettingsPreferences.getBoolean("showlocator", true) );
			setHotseatBGStyleIndex( mHomeSettingsPreferences.getInt("hotseatbgstyleindex", 0) );
            setShowIconLabel( mHomeSettingsPreferences.getBoolean("showiconlabel", true) );
            setShowIconLabelShadow( mHomeSettingsPreferences.getBoolean("showiconlabelshadow", true) );
            setIconLabelColor( mHomeSettingsPreferences.getInt("iconlabelcolor", 0xFFFFFFFF) );
            setShowHotseatExtendedPages( mHomeSettingsPreferences.getBoolean("showhotseatextendedpages", true) );
            setUseScreenTransitionDefaultEffect( mHomeSettingsPreferences.getBoolean("usedefaulteffect", true) );
			setScreenTransitionEffectIndex( mHomeSettingsPreferences.getInt("screentransitioneffectindex", 0) );

			// setScreenTransitionSpeedIndex sets the speed for indexes 0 to 2 but leaves it
			// unchanged for 3, so the custom speed is applied separately here.
			int transitionSpeedIdx = mHomeSettingsPreferences.getInt("screentransitionspeedindex", 0);
			setScreenTransitionSpeedIndex(transitionSpeedIdx);
			// Example: index 2 gives 225 through the setter, while index 3 with a stored custom
			// speed of 500 gives 500, or 350 if none is stored.
			if(transitionSpeedIdx == 3)
			{
				setScreenTransitionCurrentSpeed(mHomeSettingsPreferences.getInt("screentransitioncustomspeed", 350));

			}

			// Support of Icon Style Settings
			setIconStyleBgOption( mHomeSettingsPreferences.getBoolean("iconstylebgoption", false) );
			setIconStyleShapeIndex( mHomeSettingsPreferences.getInt("iconstyleshape", -1) );
			setIconStyleOpacity( mHomeSettingsPreferences.getInt("iconstyleopacity", 100) );
			setIconStyleTextSize( mHomeSettingsPreferences.getInt("iconstyletextsize", -1) );
			setIconStyleShadow( mHomeSettingsPreferences.getBoolean("iconstyleshadow", true) );
			setIconStyleTextColor( mHomeSettingsPreferences.getInt("iconstyletextcolor", -1) );

            setIconLabelApplyOption(mHomeSettingsPreferences.getInt("iconlabelapplyoption", 0));

            setShowAppIcon(mHomeSettingsPreferences.getBoolean("showappicon", true));
            
            setShowIconLabelBackground(mHomeSettingsPreferences.getBoolean("showiconlabelbackground", false));
        }
	}
	
    /**
     * Enabling shows the lock image and sets the launcher's sub-lock flag; disabling only hides
     * the image and does not clear that flag.
     */
    public void setHomeScreenLock(boolean bSet)
    {
        mbHomescreenLock = bSet;

        if(mLauncher != null)
        {
        	if(bSet)
        	{
        		mLauncher.showScreenLockImage(true);
        		mLauncher.setIsHomeScreenLockSub(true);
        	}
        	else
        	{
        		mLauncher.hideScreenLockImage(true);
        	}
        }
    }

    /**
     * Reports true only when the stored flag, a launcher and the launcher's sub-lock state are all
     * true; for example, a stored true with the sub-lock false gives false.
     */
    public boolean getHomeScreenLock()
    {
        if( mbHomescreenLock && mLauncher != null && mLauncher.getIshomeScreenLockSub() )
            return mbHomescreenLock;
        else
            return false;
    }

	// Returns the stored lock flag without checking the launcher's sub lock state.
	public boolean getOnlyHomeScreenLockVariable()
	{
		return mbHomescreenLock;
	}

    public void setIconStylePackage(String value)
    {
        mIconStylePackage = value;
    }

	public String getIconStylePackage()
	{
		return mIconStylePackage;
	}

    public void setFixedWallpaper(boolean bSet)
    {
        mbFixedWallpaper = bSet;
    }

    public boolean getFixedWallpaper()
    {
        return mbFixedWallpaper;
    }

    /**
     * Turning looping off clears all three kinds of pending transition in the workspace's
     * transition manager; turning it on changes nothing there.
     */
    public void setHomeScreenLooping(boolean bSet)
    {
        mbHomescreenLooping = bSet;

		if(!bSet)
		{
			// With no workspace yet, only the flag is stored.
			TransitionManager transition = ( mWorkspace == null ) ? null : mWorkspace.getWorkspaceHelper().getTransition();
			if(transition != null){
				transition.clearTransition(true, true, true);
			}
		}
    }

    /**
     * Looping is reported only when the workspace has more than one screen (a desktop page and its
     * header page count as one). With no workspace it is always false.
     */
    public boolean getHomeScreenLooping()
    {
        if( mbHomescreenLooping && mWorkspace!= null && mWorkspace.getPageCount() > 1)
            return mbHomescreenLooping;
        else
            return false;
    }

    public void setAllAppsLooping(boolean bSet)
    {
		mbAllAppsLooping = bSet;
    }

    public boolean getAllAppsLooping()
    {
        return mbAllAppsLooping;
    }

	/**
	 * Mirrors the flag into the hotseat's over-scroll rotation; before the hotseat exists only the
	 * field is set.
	 */
	public void setLauncherBarLooping(boolean bSet)
    {
		mbLauncherBarLooping = bSet;

		Hotseat hotseat = (mLauncher == null) ? null : mLauncher.getHotseat();
		if(hotseat != null)
			hotseat.setEnableFeatureOverScrollRotation(bSet);
    }

	public boolean getLauncherBarLooping()
    {
        return mbLauncherBarLooping;
    }

	public void setAutoScreenRotation(boolean bSet)
    {
        mbAutoScreenRotation = bSet;
    }

	public boolean getAutoScreenRotation()
    {
        return mbAutoScreenRotation;
    }

	// Home screen icon size/grid style option
	public void setHomeScreenGridStyleIndex(int value)
	{
		// When the flexible grid feature is off, any value is stored as 0.
		if (Launcher.USE_FLEXIBLE_GRID_STYLE) {
			mHomeScreenGridStyleIdx = value;
		} else {
			mHomeScreenGridStyleIdx = 0;
		}
	}

	/**
	 * Also returns 0 when the feature is off, whatever the field holds.
	 */
	public int getHomeScreenGridStyleIndex()
	{
		if (Launcher.USE_FLEXIBLE_GRID_STYLE) {
			return mHomeScreenGridStyleIdx;
		} else {
			return 0;
		}
	}

	// Show locator option
	public void setShowLocator(boolean bShow)
	{
		mbShowLocator = bShow;
	}

	public boolean getShowLocator()
	{
		return mbShowLocator;
	}

	// Hotseat BG style option
	public void setHotseatBGStyleIndex(int value)
	{
		mHotseatBGStyleIndex = value;
	}

	public int getHotseatBGStyleIndex()
	{
		return mHotseatBGStyleIndex;
	}
	
    public void setShowIconLabel(boolean bShow)
    {
        mbShowIconLabel = bShow;
    }

    public boolean getShowIconLabel()
    {
        return mbShowIconLabel;
    }

    public void setShowIconLabelShadow(boolean bShow)
    {
        mbShowIconLabelShadow= bShow;
    }

    public boolean getShowIconLabelShadow()
    {
        return mbShowIconLabelShadow;
    }

    // TODO support icon label color option
    public void setIconLabelColor(int color)
    {
        mIconLabelColor = color;
    }

    public int getIconLabelColor()
    {
        return mIconLabelColor;
    }
    
    public void setIconLabelApplyOption(int value)
    {
        mIconLabelApplyOption = value;
    }
    
    public int getIconLabelApplyOption()
    {
        return mIconLabelApplyOption;
    }

    public void setShowAppIcon(boolean bShow){

        mbShowAppIcon = bShow;
    }

    public boolean getShowAppIcon(){

        return mbShowAppIcon;
    }

    public void setShowIconLabelBackground(boolean bShow)
    {
        mbShowIconLabelBackground = false; // not in use now, always off
    }
    
    /**
     * Combines the two flags into one index: icon without label gives 1, label without icon gives
     * 2, and both shown or both hidden gives 0.
     */
    public int getShowIconLabelOptionIndex()
    {
        int showIconLabelOption = 0;
        if (mbShowAppIcon && !mbShowIconLabel) {
            showIconLabelOption = 1;
        } else if (!mbShowAppIcon && mbShowIconLabel) {
            showIconLabelOption = 2;
        }
        return showIconLabelOption;
    }

    /**
     * Also pushes the flag into the hotseat's extended-pages feature when a hotseat exists.
     */
    public void setShowHotseatExtendedPages(boolean bShow)
    {
        mbShowHotseatExtendedPages= bShow;
        Hotseat hotseat = (mLauncher == null) ? null : mLauncher.getHotseat();
        if (hotseat != null) {
            hotseat.setEnableFeatureExtendedPages(bShow);
        }
    }

    public boolean getShowHotseatExtendedPages()
    {
        return mbShowHotseatExtendedPages;
    }
    
    public void setUseScreenTransitionDefaultEffect(boolean bSet)
    {
        bUseDefaultEffect = bSet;
    }

    public boolean getUseScreenTransitionDefaultEffect()
    {
        return bUseDefaultEffect;
    }

    /**
     * Writes the static field, so the new index is seen by every instance and by
     * getStaticScreenTransitionEffectIndex.
     */
    public void setScreenTransitionEffectIndex(int idx)
    {
        mTransitionEffectIdx = idx;
    }

    public static int getStaticScreenTransitionEffectIndex()
    {
        return mTransitionEffectIdx;
    }

    public int getScreenTransitionEffectIndex()
    {
        return mTransitionEffectIdx;
    }

    /**
     * Maps index 0 to 475, 1 to 350 and 2 to 225; any other index, including the custom index 3,
     * leaves the current speed as it was.
     */
    public void setScreenTransitionSpeedIndex(int idx)
    {
        mTransitionSpeedIdx = idx;

        if(mTransitionSpeedIdx == 1)
			setScreenTransitionCurrentSpeed(350);
		else if(mTransitionSpeedIdx == 2)
			setScreenTransitionCurrentSpeed(225);
		else if(mTransitionSpeedIdx == 0)
			setScreenTransitionCurrentSpeed(475);
    }

    public int getScreenTransitionSpeedIndex()
    {
        return mTransitionSpeedIdx;
    }

    /**
     * Forwards the speed to the workspace's looping wallpaper when both exist; otherwise the value
     * is only stored.
     */
    public void setScreenTransitionCurrentSpeed(int speed)
    {
        mTransitionCurrentSpeed = speed;

		if( mWorkspace != null && mWorkspace.mLoopingWallpaper != null )
			mWorkspace.mLoopingWallpaper.setScreenTransitionCurrentSpeed(speed);
    }

    public int getScreenTransitionCurrentSpeed()
    {
        return mTransitionCurrentSpeed;
    }
    
	// Support of Icon Style Settings
	public void setIconStyleBgOption(boolean bSet)
	{
		mbIconStyleBgOption = bSet;
	}

	public boolean getIconStyleBgOption()
	{
		return mbIconStyleBgOption;
	}

	public void setIconStyleShapeIndex(int idx)
	{
		mIconStyleShapeIndex = idx;
	}

	public int getIconStyleShapeIndex()
	{
		return mIconStyleShapeIndex;
	}

	public void setIconStyleOpacity(int value)
	{
		mIconStyleOpacity = value;
	}

	public int getIconStyleOpacity()
	{
		return mIconStyleOpacity;
	}

	public void setIconStyleTextSize(int value)
	{
		mIconStyleTextSize = value;
	}

	public void setIconStyleShadow(boolean bSet)
	{
		mbIconStyleShadow = bSet;
	}

	public void setIconStyleTextColor(int value)
	{
		mIconStyleTextColor = value;
	}
	
	/*--------------------------------------------------------------------------------------
	 * Download IconStyle Service
	 *-------------------------------------------------------------------------------------*/
	public  ArrayList<String> getDownloadIconStyleList() {

		ArrayList<String> downloadIconList = null;

		if (mLauncher != null) {

			downloadIconList = new ArrayList<String>();
			
			Uri uriIconStyle = Uri.parse("content://com.almero.app.iconstyleagent.IconStyleProvider/iconstyles");
			ContentResolver cr = mLauncher.getContentResolver();
			Cursor c = null;
			try{
				String[] projection = { "package" };
				c = cr.query(uriIconStyle, projection, null, null, null);
				if(c != null) {
					int count = c.getCount();
					if( count > 0 ) {
						// count > 0 guarantees a first row, so the do-while reads it before
						// moveToNext is tried.
						c.moveToFirst();
						do{	
							downloadIconList.add(c.getString(0));												
						} while (c.moveToNext());
    				}
    			}
    		}catch( Exception e){
    			// Any provider failure is logged and leaves whatever packages were read so far.
    			Log.e(TAG, "getDownloadIconStyleList(): " + "Error - " + e);
	    		
    		}finally {
				if( c != null ) {
						c.close();
				}
    		}

		}

		return downloadIconList;
	}

	/**
	 * Asks the provider for the largest _id with an aggregate projection; the result stays -1
	 * without a launcher, when no cursor or row comes back, or when the query throws.
	 */
	public int getDownloadIconStyleMaxId() {

		int maxId = -1;

		if (mLauncher != null) {
		
			Uri uriIconStyle = Uri.parse("content://com.almero.app.iconstyleagent.IconStyleProvider/iconstyles");
			ContentResolver cr = mLauncher.getContentResolver();
			Cursor c = null;
			try{
				String[] projection = { "max(_id)" };
				c = cr.query(uriIconStyle, projection, null, null, null);
				if(c != null) {
					int count = c.getCount();
					if( count > 0 ) {
						c.moveToFirst();
						maxId = c.getInt(0);				
						// Returning inside the try still runs the finally block, so the cursor is
						// closed.
						return maxId;
    				}
    			}
    		}catch( Exception e){
    			Log.e(TAG, "getDownloadIconStyleList(): " + "Error - " + e);
	    		
    		}finally {
				if( c != null ) {
					c.close();
				}
    		}
		}
		
		return maxId;
	}

	/**
	 * Adds a row with id one above the current maximum, for example max 7 gives a new row with _id
	 * 8.
	 */
	public boolean insertDownloadIconStyle(String packageName){

		boolean result = false;
		
		if (mLauncher != null) {

			Uri uriIconStyle = Uri.parse("content://com.almero.app.iconstyleagent.IconStyleProvider/iconstyles");
			ContentResolver cr = mLauncher.getContentResolver();

			int maxId = getDownloadIconStyleMaxId();
			
			// -1 means the maximum could not be read, so nothing is inserted and false is
			// returned.
			if( maxId == -1 ) {

				result = false;
				
			} else {
				
				maxId += 1;
				
				try{
					ContentValues values = new ContentValues();
					values.put("_id", maxId);
					values.put("package", packageName);
					
					// The result counts as success whenever insert does not throw, whatever Uri it
					// returns.
					Uri uri = cr.insert(uriIconStyle, values);
					if( LOGD ) Log.e(TAG, "insertDownloadIconStyle(" + packageName +") inserted. "+uri);
					result = true;
					
				} catch( Exception e) {
					// A failed insert is logged and leaves the result false, which makes
					// initHomeSettingsInfo fall back to the default package.
					Log.d(TAG, "insertDownloadIconStyle(" + packageName +"): Insert into IconStyleAgent interrupted : " + e);
				}
			}
		}

		return result;

	}

}
