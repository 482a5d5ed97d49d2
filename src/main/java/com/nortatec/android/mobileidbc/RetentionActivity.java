/*
 * Shows the retention choices as radio buttons and checks the one whose label equals the caller's
 * value. On OK it returns the checked label as the new value.
 */
package com.nortatec.android.mobileidbc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * How many transactions to keep: 10, 20 or 50 transactions, or 12 hours. Retention in, Retention out.
 */
public class RetentionActivity extends Activity {
    private RadioGroup m_rgRetention;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retention);

        m_rgRetention = (RadioGroup) findViewById(R.id.rgRetention);
        String sRetention = getIntent().getStringExtra("Retention");
        for (int i = 0; i < m_rgRetention.getChildCount(); i++) {
            RadioButton oButton = (RadioButton) m_rgRetention.getChildAt(i);
            // Exact text match; an unknown or missing value leaves every button unchecked.
            oButton.setChecked(oButton.getText().toString().equals(sRetention));
        }
    }

    public void btnOK_Click(View view) {
        RadioButton oChecked = (RadioButton) findViewById(m_rgRetention.getCheckedRadioButtonId());
        Intent oIntent = new Intent();
        // With nothing checked the id is -1, findViewById finds no view, and an empty string is
        // returned.
        oIntent.putExtra("Retention", oChecked == null ? "" : oChecked.getText().toString());
        setResult(RESULT_OK, oIntent);
        finish();
    }

    public void btnCancel_Click(View view) {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
}
