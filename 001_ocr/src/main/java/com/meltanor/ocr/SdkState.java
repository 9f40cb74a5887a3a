/*
 * Holds static state shared across the SDK: the activity through which Prefs reaches storage, the
 * callback for the current capture, and display labels for document-type keys, filled once when
 * the class loads.
 */
package com.meltanor.ocr;

import android.app.Activity;

import java.util.HashMap;

public class SdkState {

    public static Activity currentActivity;
    /**
     * Replaced by each capture call, so only the latest caller is notified.
     */
    public static RftSdkCallbackInterface captureCallback;
    public static HashMap<String,String> docTypeLabels = new HashMap<>();

    static {
        docTypeLabels.put("ind_aadhaar","Aadhaar");
        docTypeLabels.put("ind_pan","Pan");
        docTypeLabels.put("ind_voter","Voter");
        docTypeLabels.put("ind_driving_license","Driving license");
        docTypeLabels.put("face_image","Face image");
        docTypeLabels.put("other_doc","Document");
        docTypeLabels.put("ind_aadhaar_front","Aadhaar - Front");
        docTypeLabels.put("ind_aadhaar_back","Aadhaar - Back");
        docTypeLabels.put("ind_voter_front","Voter - Front");
        docTypeLabels.put("ind_voter_back","Voter - Back");
        docTypeLabels.put("ind_passport_front","Passport - Front");
        docTypeLabels.put("ind_passport_back","Passport - Back");
    }
}
