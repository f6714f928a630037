/*
 * Answers test broadcasts by checking the default workspace layout XML against the installed
 * packages and sending back a result broadcast. onReceive dispatches on the action. For the
 * launcher package test it calls checkFavorites, which walks the favorites XML and resolves each
 * favorite (including those inside folders) as an activity and each appwidget as a receiver
 * through PackageManager. Failures are recorded in the shared fields success, strResult and
 * errorList, and onReceive then copies those fields into the reply intent. The home theme test
 * parses nothing and only reports.
 */
package com.almero.launcher3;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import com.android.internal.util.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LauncherPackageTestReceiver extends BroadcastReceiver {
    
    /**
     * Outcome of the latest check: checkFavorites resets it to true, any failure sets it false,
     * and onReceive sends it as the success extra.
     */
    private boolean success;
    /**
     * Reply message: null after the reset, overwritten by each failure so only the last failing
     * class name remains, or replaced by the completion text when everything passed.
     */
    private String strResult;
    /**
     * Class names of the components that failed to resolve, appended by checkFavorites and copied
     * into the test array extra when the check fails.
     */
    private ArrayList<String>errorList = new ArrayList<String>();
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("LauncherPackageTestReceiver", "Launcher Package Test onReceive");
        
        // Broadcasts with a null intent or null action are ignored, and any other action is only
        // logged.
        if(intent != null) {
            if(intent.getAction() != null) {
                if(intent.getAction().equals("com.almero.launcher.action.LAUNCHER_PACKAGE_TEST")) {
                    
                    // The resource id comes from LauncherProvider; checkFavorites resets success
                    // and strResult before it starts, so earlier values do not leak into this
                    // result.
                    success = checkFavorites(context, LauncherProvider.getDefaultWorkspaceXml());
                    
                    if(success) {
                        strResult = "DefaultWorkspace Test Complete";
                    }
                    
                    Intent intent_res = new Intent("com.almero.app.homepackagetest.action.RESULT_PACKAGE_TEST");
                    intent_res.putExtra("success", success);
                    intent_res.putExtra("message", strResult);
                    
                    // On failure the message holds only the last failure, or null if parsing threw
                    // before any lookup failed, so every failed class name is sent as a String
                    // array instead.
                    if(success == false)
                    {
                        String [] error = new String[errorList.size()];
                        
                        for(int i=0; i<errorList.size(); i++){
                            error[i] = errorList.get(i);
                        }
                        intent_res.putExtra("test", error);
                    }
                    
                    context.sendBroadcast(intent_res);
                    Log.i("LauncherPackageTestReceiver", "DefaultWorkspace onReceive!! strResult=" + strResult);
                    
                } else if(intent.getAction().equals("com.almero.launcher.action.HOMETHEME_PACKAGE_TEST")) {
                    // When the operator info equals 5, neither field is assigned here, so the
                    // reply carries whatever success and strResult already hold.
                    if (Model.getOperatorInfo() != 5) {
                        success = true;
                        strResult = "not supported";
                    }
                    
                    Intent intent_res = new Intent("com.almero.app.homepackagetest.action.RESULT_PACKAGE_TEST");
                    intent_res.putExtra("success", success);
                    intent_res.putExtra("message", strResult);
                    
                    context.sendBroadcast(intent_res);
                    Log.i("LauncherPackageTestReceiver", "HomeTheme onReceive!! strResult=" + strResult);
                    
                }else {
                    Log.i("LauncherPackageTestReceiver", "intent received:" + intent);
                }
            
            }
        }
    }
    
    /**
     * Checks that every favorite, folder favorite and appwidget listed in the
     * default workspace xml resolves to an installed component.
     *
     * @param resId The resource id of the xml file to check.
     *
     * @return true if the whole file was read and all listed components were found.
     */
    private boolean checkFavorites(Context context, int resId) {
    	Log.i("LauncherPackageTestReceiver","checkFavorites(); , resid= " + resId);
        success = true;
        strResult = null;        
        PackageManager pkgMng = context.getPackageManager();
        
        XmlResourceParser parser = null;
        try {
            parser = context.getResources().getXml(resId);
            AttributeSet attrs = Xml.asAttributeSet(parser);
            // beginDocument advances to the first start tag and requires it to be named favorites;
            // otherwise it throws XmlPullParserException, which the handler below turns into a
            // failed result.
            XmlUtils.beginDocument(parser, "favorites");

            // Depth of the favorites element: the loop stops at its closing tag or at the end of
            // the document, so start tags at any depth below it reach the checks.
            final int depth = parser.getDepth();
            int type;

            while (((type = parser.next()) != XmlPullParser.END_TAG ||
                    parser.getDepth() > depth)
                    && type != XmlPullParser.END_DOCUMENT) {
                if(type == XmlPullParser.START_TAG) {
                    final String name = parser.getName();
                    // The Favorite styleable is read for every start tag, and each TypedArray is
                    // recycled exactly once: in the else branch for unchecked tags, or after the
                    // if chain for the three checked ones.
                    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Favorite);
                    final String pkgName = a.getString(R.styleable.Favorite_packageName);
                    final String className = a.getString(R.styleable.Favorite_className);
                    ComponentName cName;
                    // Favorites must resolve to an activity. A null package or class name makes
                    // the ComponentName constructor throw NullPointerException, which only the
                    // outer RuntimeException handler catches, ending the whole scan as a failure.
                    if ("favorite".equals(name)) {
                        try {
                            cName = new ComponentName(pkgName, className);
                            pkgMng.getActivityInfo(cName, 0);
                            Log.i("LauncherPackageTestReceiver"," Favorite OK!!  <" + className + ">" );
                        } catch (PackageManager.NameNotFoundException e) {
                            strResult = " Favorite Fail!!\n<" + className + ">";
                            errorList.add(className);
                            success = false;
                            Log.i("LauncherPackageTestReceiver", " " + strResult);
                        }
                    } else if("appwidget".equals(name)){
                        try {
                            cName = new ComponentName(pkgName, className);
                            pkgMng.getReceiverInfo(cName, 0);
                            Log.i("LauncherPackageTestReceiver"," AppWidget OK!!  <" + className + ">" );
                        } catch(Exception e ) {
                            strResult = " AppWidget Fail!!\n<" + className + ">";
                            errorList.add(className);
                            success = false;
                            Log.i("LauncherPackageTestReceiver", " " + strResult);
                        }
                    } else if("folder".equals(name)) {
                        // The inner loop consumes every event up to the folder's own end tag, so
                        // folder children never reach the outer loop; only favorite children are
                        // checked, and other child tags are skipped.
                        final int folderDepth = parser.getDepth();
                        while((type = parser.next()) != XmlPullParser.END_TAG ||
                                parser.getDepth() > folderDepth) {
                            if(type == XmlPullParser.START_TAG) {
                                final String folder_item_name = parser.getName();
                                TypedArray ar = context.obtainStyledAttributes(attrs, R.styleable.Favorite);
                                final String folderPkgName = ar.getString(R.styleable.Favorite_packageName);
                                final String folderClassName = ar.getString(R.styleable.Favorite_className);
                                if ("favorite".equals(folder_item_name)) {
                                    try {
                                        cName = new ComponentName(folderPkgName, folderClassName);
                                        pkgMng.getActivityInfo(cName, 0);
                                        Log.i("LauncherPackageTestReceiver"," Folder Favorite OK!!  <" + folderClassName + ">" );
                                    } catch (PackageManager.NameNotFoundException e) {
                                        strResult = " Folder Favorite Fail!!\n<" + folderClassName + ">";
                                        errorList.add(folderClassName);
                                        success = false;
                                        Log.i("LauncherPackageTestReceiver", " " + strResult);
                                    }
                                }
                                ar.recycle();
                            }
                        }
                    } else {
                        // other tags are not checked
                        a.recycle();
                        continue;
                    }
                    a.recycle();
                }
            }
        } catch (XmlPullParserException e) {
            success = false;
            Log.w("LauncherPackageTestReceiver", "Got exception parsing favorites.", e);
        } catch (IOException e) {
            success = false;
            Log.w("LauncherPackageTestReceiver", "Got exception parsing favorites.", e);
        } catch (RuntimeException e) {
            success = false;
            Log.w("LauncherPackageTestReceiver", "Got exception parsing favorites.", e);
        } finally {
            // The parser is closed on every path, including after an exception.
            if (parser != null) {
                parser.close();
            }
        }
        
        return success;
    }
}
