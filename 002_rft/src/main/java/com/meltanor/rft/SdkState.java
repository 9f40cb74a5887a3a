/*
 * Static state shared by RFTSdk and CameraView: the caller's activity, the one pending capture
 * callback, and display names for document-type keys.
 */
package com.meltanor.rft;

import android.app.Activity;

import java.util.HashMap;

public class SdkState {

    public static Activity currentActivity;
    public static RftSdkCallbackInterface callback;

    /**
     * A key missing from this table makes CameraView show the name "Document".
     */
    public static HashMap<String, String> docTypeNames;

    static {
        docTypeNames = new HashMap<>();

        docTypeNames.put("ind_aadhaar", "Aadhaar");
        docTypeNames.put("ind_pan", "Pan");
        docTypeNames.put("ind_voter", "Voter");
        docTypeNames.put("ind_driving_license", "Driving license");
        docTypeNames.put("face_image", "Face image");

    }

}
