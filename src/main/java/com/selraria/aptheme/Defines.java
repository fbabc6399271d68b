/*
 * Shared constants: the what codes that MainActivity's handler switches on, and the preference
 * keys that openURL writes page settings under.
 */
package com.selraria.aptheme;

public class Defines {

    public static final int DISCONNECTED = -1;
    public static final int CONNECTED = 0;

    public static final int SEND_MESSAGE = 1;
    public static final int RECV_MESSAGE = 2;

    public static final String TOKEN_ID = "APTHEME_TOKEN_ID";


    public static final int AGREE_NONE = 0;
    public static final int AGREE_YES  = 1;

    public static final String AGREE = "AGREE";

    /**
     * These strings are the stored preference keys, so changing one leaves values already saved
     * under the old key unread.
     */
    public static final String CFG_NOTIFICATION="APTHEME_SETTING_NOTIFICATiON";
    public static final String CFG_SOUND="APTHEME_SETTING_SOUND";
    public static final String CFG_VIBRATE="APTHEME_SETTING_VIBRATE";
    public static final String CFG_SHOW_POPUP="APTHEME_SETTING_SHOW_POPUP";
}
