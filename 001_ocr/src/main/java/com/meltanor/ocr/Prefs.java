/*
 * Reads and writes string and boolean values in the private "RFTDATA" preferences file. Each call
 * looks the file up through SdkState.currentActivity, so that must be set first, as RFTSdk.init
 * does. Writes use commit, which blocks until the value is stored.
 */
package com.meltanor.ocr;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class Prefs {
    private static SharedPreferences prefs;
    public static HashMap<String, String> cache = new HashMap<>();

    public static String readValue(String key) {
        Activity activity = SdkState.currentActivity;
        prefs = activity.getSharedPreferences("RFTDATA", Context.MODE_PRIVATE);
        // A missing key reads as an empty string.
        return prefs.getString(key, "");
    }

    public static void writeValue(String key, String value) {
        Activity activity = SdkState.currentActivity;
        prefs = activity.getSharedPreferences("RFTDATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void writeBoolean(String key, boolean value) {
        Activity activity = SdkState.currentActivity;
        prefs = activity.getSharedPreferences("RFTDATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
}
