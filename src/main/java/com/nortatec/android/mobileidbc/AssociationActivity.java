/*
 * Shows a form for a capture's moniker and description, with the photo checkbox preset from the
 * caller's extra, and hands the three values back in the result intent when OK is pressed.
 */
package com.nortatec.android.mobileidbc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * What a capture is about: moniker, description and whether to take a photo first.
 * CaptureAssociationPhoto in; Moniker, Description and CapturePhoto out.
 */
public class AssociationActivity extends Activity {
    private EditText m_txtMoniker;
    private EditText m_txtDescription;
    private CheckBox m_chkCapturePhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_association);

        m_txtMoniker = (EditText) findViewById(R.id.txtMoniker);
        m_txtDescription = (EditText) findViewById(R.id.txtDescription);
        m_chkCapturePhoto = (CheckBox) findViewById(R.id.chkCapturePhoto);
        // A missing extra leaves the box unchecked.
        m_chkCapturePhoto.setChecked(getIntent().getBooleanExtra("CaptureAssociationPhoto", false));
    }

    public void btnOK_Click(View view) {
        Intent oIntent = new Intent();
        // Both texts are returned as typed, without trimming, and may be empty.
        oIntent.putExtra("Moniker", m_txtMoniker.getText().toString());
        oIntent.putExtra("Description", m_txtDescription.getText().toString());
        oIntent.putExtra("CapturePhoto", m_chkCapturePhoto.isChecked());
        setResult(RESULT_OK, oIntent);
        finish();
    }

    public void btnCancel_Click(View view) {
        // Cancel sets an empty intent, so the caller sees RESULT_CANCELED with no extras.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
}
