/*
 * Holds one-entry lists of component strings, each a package and class joined by a slash inside
 * braces.
 */
package com.almero.launcher3;

public class OperatorApps {

    static final String[] MENU_TSTORE = {
          "{com.skt.skaf.A000Z00040/com.skt.skaf.A000Z00040.A000Z00040}"
    };

    static final String[] MENU_VOICEMAIL = {
          "{com.android.dialer/com.android.dialer.app.calllog.CallLogActivity}"
    };

    static final  String[] MENU_TALK = {
          "{com.almero.talk/com.almero.talk.MainActivity}"
    };
}
