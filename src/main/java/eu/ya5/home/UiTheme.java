/*
 * Theme helpers that reread "theme" from the "home" preferences on every call, defaulting to dark;
 * each returns its dark input unchanged unless the value is "light".
 */
package eu.ya5.home;

import android.content.Context;

final class UiTheme {
    static boolean light(Context c){return "light".equals(c.getSharedPreferences("home",Context.MODE_PRIVATE).getString("theme","dark"));}
    // Maps the dark palette colors to their light theme counterparts
    static int color(Context c,int dark){if(!light(c))return dark;switch(dark&0xFFFFFF){case 0xFFFFFF:case 0xF2F4F8:case 0xF5F6F8:case 0xDCE5F0:return 0xFF11151D;case 0xEFC36B:case 0xFFCE87:case 0xEBC37D:case 0xFFD27A:case 0x94B9FF:return 0xFF0674F9;case 0x91A6C2:case 0xB5C4D8:case 0xA4AEBA:return 0xFF59677C;case 0x526981:case 0x50617A:case 0x4F6077:case 0x3A4453:return 0xFFDBE3ED;case 0x29374A:case 0x645136:case 0x354054:case 0x4A3D25:return 0xFFDBEAFF;case 0x121C2A:case 0x30415B:case 0x223149:case 0x202936:return 0xFFFFFFFF;case 0x24344B:case 0x0F1829:case 0x18283E:case 0x10151D:case 0x132338:return 0xFFF9FBFE;default:return dark;}}
    static int surface(Context c,int dark){return light(c)?0xFFFFFFFF:dark;}
    static int ink(Context c,int dark){return light(c)?0xFF11151D:dark;}
    static int accent(Context c,int dark){return light(c)?0xFF0674F9:dark;}
    /**
     * Appending "Light" gives the light theme its own preference keys, separate from the dark
     * ones.
     */
    static String key(Context c,String base){return light(c)?base+"Light":base;}
}
