/*
 * Shows a text field preset from the caller's SerialNumber extra and returns the trimmed entry on
 * OK, or RESULT_CANCELED with no extras on Cancel.
 */
package com.nortatec.android.mobileidbc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for the BlueCheck serial number (the device id): SerialNumber in, SerialNumber out.
 */
public class CheckSerialNumberActivity extends Activity {
    private EditText m_txtSerialNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_serial_number);

        m_txtSerialNumber = (EditText) findViewById(R.id.txtSerialNumber);
        // A missing extra leaves the field empty.
        m_txtSerialNumber.setText(getIntent().getStringExtra("SerialNumber"));
    }

    public void btnOK_Click(View view) {
        Intent oIntent = new Intent();
        // Trimming drops spaces typed around the number; an empty entry still comes back as
        // RESULT_OK.
        oIntent.putExtra("SerialNumber", m_txtSerialNumber.getText().toString().trim());
        setResult(RESULT_OK, oIntent);
        finish();
    }

    public void btnCancel_Click(View view) {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
}
