/*
 * Saves boolean flags in the app-private "RFTDATA" shared preferences. It also holds a
 * process-wide string map; RFTSdk.init uses it to record that initialisation ran.
 */
package com.meltanor.rft;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class PrefsStore {

    /**
     * Reassigned on every saveFlag call from the context passed in.
     */
    private static SharedPreferences prefs;
    public static HashMap<String, String> extras = new HashMap<>();



    /**
     * Writes synchronously with commit() to the private "RFTDATA" preferences file.
     */
    public static void saveFlag(Context c, String key, boolean val){
        prefs = c.getSharedPreferences("RFTDATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, val);
        editor.commit();
    }



}
