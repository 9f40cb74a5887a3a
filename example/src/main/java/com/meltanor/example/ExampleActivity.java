/*
 * Wires both SDK parts into one screen. onCreate initialises each part once and keeps it for the
 * button listeners, and every capture passes this activity as the callback. Whichever part
 * finishes reports through the same two methods, which one implementation can serve because both
 * callback interfaces declare them alike.
 */
package com.meltanor.example;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltanor.rft.ConsentActivity;

import org.json.JSONObject;

/**
 * A host app of the SDK: it starts both parts, and its buttons capture a document (of the type in
 * the text field) or a face with either part, or ask for consent to that type. It shows the image
 * that a capture hands back, and its size.
 */
public class ExampleActivity extends AppCompatActivity implements com.meltanor.ocr.RftSdkCallbackInterface, com.meltanor.rft.RftSdkCallbackInterface {

    private TextView result;
    private ImageView captured;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_example);
        result = findViewById(R.id.result);
        captured = findViewById(R.id.captured);
        // The listeners read this field only at click time, so a type entered after start-up is
        // the one sent.
        final EditText docType = findViewById(R.id.doc_type);

        // Both parts are locals captured by the listeners; a capture from either one ends up in
        // the same result and captured views.
        final com.meltanor.ocr.RFTSdk ocr = com.meltanor.ocr.RFTSdk.init(this, "example-account", "example-token");
        final com.meltanor.rft.RFTSdk rft = com.meltanor.rft.RFTSdk.init(this);

        findViewById(R.id.ocr_document).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ocr.CaptureDocImage(ExampleActivity.this, docType.getText().toString(), ExampleActivity.this);
            }
        });
        findViewById(R.id.ocr_face).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ocr.CaptureFaceImage(ExampleActivity.this, ExampleActivity.this);
            }
        });
        findViewById(R.id.rft_document).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rft.CaptureDocImage(ExampleActivity.this, docType.getText().toString(), ExampleActivity.this);
            }
        });
        findViewById(R.id.rft_face).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rft.CaptureFaceImage(ExampleActivity.this, ExampleActivity.this);
            }
        });
        findViewById(R.id.consent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consent is started as a plain activity with the type in the doc_type extra, and
                // nothing comes back from it to this screen.
                Intent consent = new Intent(ExampleActivity.this, ConsentActivity.class);
                consent.putExtra("doc_type", docType.getText().toString());
                startActivity(consent);
            }
        });
    }

    @Override
    public void onImageCaptureSuccess(Bitmap image) {
        // Shows the returned bitmap and its pixel size, for example "Got an image of 1080x1920".
        captured.setImageBitmap(image);
        result.setText("Got an image of " + image.getWidth() + "x" + image.getHeight());
    }

    @Override
    public void onImageCaptureFaliure(JSONObject failure) {
        // The failure JSON is shown as its toString text after the prefix.
        result.setText("Capture failed: " + failure);
    }
}
