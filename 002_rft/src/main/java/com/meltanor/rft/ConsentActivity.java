/*
 * A consent screen showing an HTML-formatted notice that names the document type passed in the
 * "doc_type" extra. Agreeing stores that type in RFTSdk.documentType and closes the screen.
 * Declining only closes it and leaves the stored value as it was.
 */
package com.meltanor.rft;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

public class ConsentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consent);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));

        setTitle("User Consent");

        // The launching intent must carry extras, because getExtras is read without a check.
        Bundle bd =  getIntent().getExtras();

        final String docType = bd.getString("doc_type");

        TextView agree = findViewById(R.id.agree);
        TextView disagree = findViewById(R.id.disagree);

        TextView consentText = findViewById(R.id.consent_text);

        // Html.fromHtml renders the <b> tags as bold, so the document type stands out in the
        // notice.
        consentText.setText(Html.fromHtml("I, consent to <b> Example Telecom </b> and Sample Verification Co collecting my <b> " + docType + " </b> and storing and using the same for the purpose of KYC. I understand that the submission of my Aadhaar number is not mandatory and that I may submit any of the following in its place: Driving License/Voter ID/Passport."));

        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A package-level static, so the choice stays visible to the rest of the SDK after
                // this activity finishes.
                RFTSdk.documentType = docType;
                finish();
            }
        });

        disagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 finish();
            }
        });


    }
}
