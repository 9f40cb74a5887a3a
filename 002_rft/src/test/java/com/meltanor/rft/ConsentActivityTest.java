/*
 * Opens ConsentActivity with an Aadhaar doc_type extra and checks both answers. Agree stores the
 * type in the static RFTSdk.documentType, disagree leaves it null, and either answer closes the
 * screen.
 */
package com.meltanor.rft;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConsentActivityTest {

    private ConsentActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConsentActivity.class).putExtra("doc_type", "Aadhaar");
        return Robolectric.buildActivity(ConsentActivity.class, intent).setup().get();
    }

    @Test
    public void consentNamesTheTypeAndAgreeStoresIt() {
        // documentType is static and outlives a test, so it is cleared first to keep one test's
        // value out of the other.
        RFTSdk.documentType = null;
        ConsentActivity screen = open();
        assertEquals("User Consent", screen.getSupportActionBar().getTitle().toString());
        String consent = ((TextView) screen.findViewById(R.id.consent_text)).getText().toString();
        // The consent wording is built from the doc_type extra.
        assertTrue(consent, consent.contains("collecting my Aadhaar and storing"));

        screen.findViewById(R.id.agree).performClick();
        assertEquals("Aadhaar", RFTSdk.documentType);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void disagreeClosesAndStoresNothing() {
        RFTSdk.documentType = null;
        ConsentActivity screen = open();
        screen.findViewById(R.id.disagree).performClick();
        // Disagreeing must not touch documentType, so it stays as the test left it.
        assertNull(RFTSdk.documentType);
        assertTrue(screen.isFinishing());
    }
}
