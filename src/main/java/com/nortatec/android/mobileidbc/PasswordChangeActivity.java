/*
 * Checks on the device that the new password and its confirmation match. It then asks the server
 * to change the password on a background task, using the URL and Username the caller passed. On
 * failure the server's error is shown and the form stays open for another try. On success the
 * activity finishes with the OK flag set.
 */
package com.nortatec.android.mobileidbc;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.nortatec.android.fpslibrary.FPS;
import com.nortatec.android.fpslibrary.FPSPasswordChangeObj;

/**
 * Changes the user's password on the server: old, new and its confirmation. URL and Username in;
 * RESULT_OK with OK when changed.
 */
public class PasswordChangeActivity extends Activity {
    private EditText m_txtOldPassword;
    private EditText m_txtNewPassword;
    private EditText m_txtConfirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_change);

        m_txtOldPassword = (EditText) findViewById(R.id.txtOldPassword);
        m_txtNewPassword = (EditText) findViewById(R.id.txtNewPassword);
        m_txtConfirmPassword = (EditText) findViewById(R.id.txtConfirmPassword);
    }

    public void btnOK_Click(View view) {
        // The comparison is exact, case- and space-sensitive; a mismatch stops before any server
        // call.
        if (!m_txtNewPassword.getText().toString().equals(m_txtConfirmPassword.getText().toString())) {
            Alert.showInfo(this, getResources().getString(R.string.app_name), "The new password and its confirmation do not match.");
            return;
        }
        FPSPasswordChangeObj oPasswordChangeObj = new FPSPasswordChangeObj();
        oPasswordChangeObj.setUserName(getIntent().getStringExtra("Username"));
        // Passwords are sent untrimmed, exactly as typed.
        oPasswordChangeObj.setOldPassword(m_txtOldPassword.getText().toString());
        oPasswordChangeObj.setNewPassword(m_txtNewPassword.getText().toString());
        new PasswordChangeTask().execute(oPasswordChangeObj);
    }

    public void btnCancel_Click(View view) {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    private class PasswordChangeTask extends AsyncTask<FPSPasswordChangeObj, Void, String> {
        @Override
        protected String doInBackground(FPSPasswordChangeObj... aObjs) {
            FPS oFPS = new FPS(getIntent().getStringExtra("URL"));
            // A nonzero return is taken as failure, with LastError as the message; null signals
            // success to onPostExecute.
            return oFPS.PasswordChange(aObjs[0]) != 0 ? oFPS.LastError() : null;
        }

        @Override
        protected void onPostExecute(String sError) {
            if (sError != null) {
                // No result is set after an error, so the user can correct the entries and press
                // OK again.
                Alert.showInfo(PasswordChangeActivity.this, getResources().getString(R.string.app_name), "Password change failed: " + sError);
            } else {
                Intent oIntent = new Intent();
                oIntent.putExtra("OK", true);
                setResult(RESULT_OK, oIntent);
                finish();
            }
        }
    }
}
