/*
 * Prefills a text field from the caller's extra and returns it trimmed on OK; Cancel returns
 * RESULT_CANCELED with an empty intent.
 */
package com.nortatec.android.mobileidbc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for the URL of the FPS service: URL in, URL out.
 */
public class CheckURLActivity extends Activity {
    private EditText m_txtURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_url);

        m_txtURL = (EditText) findViewById(R.id.txtURL);
        m_txtURL.setText(getIntent().getStringExtra("URL"));
    }

    public void btnOK_Click(View view) {
        Intent oIntent = new Intent();
        // Only surrounding spaces are removed; the text is not checked as a URL, so an empty
        // string can come back.
        oIntent.putExtra("URL", m_txtURL.getText().toString().trim());
        setResult(RESULT_OK, oIntent);
        finish();
    }

    public void btnCancel_Click(View view) {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
}
