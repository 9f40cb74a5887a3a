package com.meltanor.rft;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class PrefsStore {

    private static SharedPreferences prefs;
    public static HashMap<String, String> extras = new HashMap<>();



    /**
     * Writes synchronously with commit() to the "RFTDATA" preferences file. Mode 0 is
     * MODE_PRIVATE.
     */
    public static void saveFlag(Context c, String key, boolean val){
        prefs = c.getSharedPreferences("RFTDATA", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, val);
        editor.commit();
    }



}
